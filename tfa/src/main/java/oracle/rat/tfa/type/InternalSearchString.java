/*
 * Holds a regular expression, the file type it applies to and the script to run, and tests log
 * lines against the expression.
 */
package oracle.rat.tfa.type;

/**
 * A search string that runs a script of the TFA home (internal/scripts/.<script>) when a line of
 * a file of its type matches it.
 */
public class InternalSearchString {

    private String searchString;
    private String searchFile;
    private String script;

    public InternalSearchString(String searchString, String searchFile, String script)
    {
        this.searchString = searchString;
        this.searchFile = searchFile;
        this.script = script;
    }

    public String getSearchString()
    {
        return searchString;
    }

    public String getSearchFile()
    {
        return searchFile;
    }

    public String getScript()
    {
        return script;
    }

    /** The whole line matches the expression. */
    public boolean ismatch(String line)
    {
        // String.matches compiles searchString on every call and needs it to cover the whole line,
        // so a fragment needs a leading and trailing .* to match.
        return line.matches(searchString);
    }
}
