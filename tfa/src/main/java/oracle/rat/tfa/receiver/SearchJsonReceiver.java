package oracle.rat.tfa.receiver;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Searches the data index (a text file a document): a line matches when it holds every word of
 * the query, in any case.
 */
public class SearchJsonReceiver {

    private final File dir;

    public SearchJsonReceiver(String ipath)
    {
        this.dir = new File(ipath);
    }

    /** The matching lines, as {document id, line number, line}, in document order. */
    public List<String[]> search(String query) throws IOException
    {
        List<String[]> hits = new ArrayList<String[]>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        File[] docs = dir.listFiles(new FilenameFilter() {
            public boolean accept(File d, String n)
            {
                return n.endsWith(".txt");
            }
        });
        if (docs == null || words[0].isEmpty())
            return hits;
        Arrays.sort(docs);
        for (File doc : docs)
        {
            List<String> lines = Files.readAllLines(doc.toPath(), StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++)
            {
                String l = lines.get(i).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words)
                    all &= l.contains(w);
                if (all)
                    hits.add(new String[] { doc.getName().replace(".txt", ""), Integer.toString(i + 1), lines.get(i) });
            }
        }
        return hits;
    }
}
