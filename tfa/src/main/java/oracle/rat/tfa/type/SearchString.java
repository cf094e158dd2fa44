/*
 * Holds the settings of one search string behind plain accessors and answers two questions about a
 * line: whether it matches the expression, and whether the shared state in its global wrapper
 * still marks lines as part of this string's event. Fields that are never set keep their defaults:
 * an empty end string, "0" lines to process, "NONE" as the global class, no extra files and no
 * search files.
 */
package oracle.rat.tfa.type;

import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.GlobalWrapper;

/**
 * A search string: the expression a whole line must match, the file types it applies to, the
 * handler class (useClass) and state wrapper class (useGlobalClass) it is dispatched with, and
 * the settings of the event it raises.
 */
public class SearchString {

    private String searchString;
    /**
     * Defaults to an empty string, not null.
     */
    private String searchEndString = "";
    private String eventId;
    /**
     * Kept as text, with "0" as the default count.
     */
    private String linesToProcess = "0";
    private String useClass;
    /**
     * "NONE" is the value when no global class is set.
     */
    private String useGlobalClass = "NONE";
    /**
     * Has no getter; only isLineAfterEvent reads it, and it stays null until setGlobalWrapper is
     * called.
     */
    private GlobalWrapper globalWrapper;
    private Vector<String> searchFiles = new Vector<String>();
    private boolean generateTrim;
    private int eventStartTrimBuffer;
    private int eventEndTrimBuffer;
    private String extraFilesToCollect = "";
    private boolean disableInADE;
    private boolean notify;
    private boolean clusterwide;
    private int score;

    public String getSearchString() { return searchString; }
    public void setSearchString(String s) { searchString = s; }
    public String getSearchEndString() { return searchEndString; }
    public void setSearchEndString(String s) { searchEndString = s; }
    public String getEventId() { return eventId; }
    public void setEventId(String s) { eventId = s; }
    public String getLinesToProcess() { return linesToProcess; }
    public void setLinesToProcess(String s) { linesToProcess = s; }
    public String getUseClass() { return useClass; }
    /**
     * setClass and setGlobalClass write useClass and useGlobalClass, so these setter names do not
     * follow their getters.
     */
    public void setClass(String s) { useClass = s; }
    public String getUseGlobalClass() { return useGlobalClass; }
    public void setGlobalClass(String s) { useGlobalClass = s; }
    public void setGlobalWrapper(GlobalWrapper g) { globalWrapper = g; }
    public Vector<String> getSearchFiles() { return searchFiles; }
    public void setSearchFiles(Vector<String> v) { searchFiles = v; }
    public boolean getGenerateTrim() { return generateTrim; }
    public void setGenerateTrim(boolean b) { generateTrim = b; }
    public int getEventStartTrimBuffer() { return eventStartTrimBuffer; }
    public void setEventStartTrimBuffer(int i) { eventStartTrimBuffer = i; }
    public int getEventEndTrimBuffer() { return eventEndTrimBuffer; }
    public void setEventEndTrimBuffer(int i) { eventEndTrimBuffer = i; }
    public String getExtraFilesToCollect() { return extraFilesToCollect; }
    public void setExtraFilesToCollect(String s) { extraFilesToCollect = s; }
    public boolean isDisableInADE() { return disableInADE; }
    public void setDisableInADE(boolean b) { disableInADE = b; }
    public boolean isNotify() { return notify; }
    public void setNotify(boolean b) { notify = b; }
    public boolean isClusterwide() { return clusterwide; }
    public void setClusterwide(boolean b) { clusterwide = b; }
    public int getScore() { return score; }
    public void setScore(int i) { score = i; }

    /**
     * True while the global wrapper says "TRUE" for this string's event: the lines after a
     * matched line still belong to its event (a generic event, the parameter block).
     */
    public boolean isLineAfterEvent()
    {
        // A missing wrapper and any value other than exactly "TRUE" both give false; the test is
        // case-sensitive, so "true" also gives false.
        return globalWrapper != null && "TRUE".equals(globalWrapper.getParamValue(eventId));
    }

    /** The whole line matches the expression. */
    public boolean ismatchString(String line)
    {
        // The expression must cover the whole line, and it is compiled again on each call.
        return line.matches(searchString);
    }
}
