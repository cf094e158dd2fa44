package oracle.rat.tfa.singletons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;

/**
 * The search strings and internal search strings, read once from searchstrings.txt (shipped with
 * the code): blocks of key=value lines, a blank line between blocks. A block with a script is an
 * internal search string.
 */
public class AllSearchStrings {

    private static AllSearchStrings instance;

    private Vector<SearchString> searchStrings = new Vector<SearchString>();
    private Vector<InternalSearchString> internalSearchStrings = new Vector<InternalSearchString>();

    private AllSearchStrings()
    {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                 AllSearchStrings.class.getResourceAsStream("/searchstrings.txt"), "UTF-8")))
        {
            Map<String, String> block = new HashMap<String, String>();
            String line;
            do
            {
                line = br.readLine();
                if (line == null || line.trim().length() == 0)
                {
                    if (!block.isEmpty())
                        add(block);
                    block = new HashMap<String, String>();
                }
                else if (!line.startsWith("#") && line.indexOf('=') > 0)
                    block.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
            } while (line != null);
        }
        catch (IOException e)
        {
            Output.print("AllSearchStrings : cannot read searchstrings.txt: " + e.getMessage());
        }
    }

    private void add(Map<String, String> b)
    {
        if (b.containsKey("script"))
        {
            internalSearchStrings.add(new InternalSearchString(b.get("searchString"), b.get("searchFile"), b.get("script")));
            return;
        }
        SearchString s = new SearchString();
        s.setSearchString(b.get("searchString"));
        s.setSearchEndString(b.getOrDefault("searchEndString", ""));
        s.setEventId(b.get("eventId"));
        s.setLinesToProcess(b.getOrDefault("linesToProcess", "0"));
        s.setClass(b.get("useClass"));
        s.setGlobalClass(b.getOrDefault("useGlobalClass", "NONE"));
        for (String f : b.getOrDefault("searchFiles", "").split(","))
            if (f.trim().length() > 0)
                s.getSearchFiles().add(f.trim());
        s.setGenerateTrim(Boolean.parseBoolean(b.get("generateTrim")));
        s.setEventStartTrimBuffer(Integer.parseInt(b.getOrDefault("eventStartTrimBuffer", "0")));
        s.setEventEndTrimBuffer(Integer.parseInt(b.getOrDefault("eventEndTrimBuffer", "0")));
        s.setExtraFilesToCollect(b.getOrDefault("extraFilesToCollect", ""));
        s.setDisableInADE(Boolean.parseBoolean(b.get("disableInADE")));
        s.setNotify(Boolean.parseBoolean(b.get("notify")));
        s.setClusterwide(Boolean.parseBoolean(b.get("clusterwide")));
        s.setScore(Integer.parseInt(b.getOrDefault("score", "0")));
        searchStrings.add(s);
    }

    public static synchronized AllSearchStrings getInstance()
    {
        if (instance == null)
            instance = new AllSearchStrings();
        return instance;
    }

    public Vector<SearchString> getSearchStrings()
    {
        return searchStrings;
    }

    public Vector<InternalSearchString> getInternalSearchStrings()
    {
        return internalSearchStrings;
    }
}
