package oracle.rat.tfa.receiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.rat.tfa.util.Utilities;

/**
 * Writes the metadata index: metadata.txt in its directory, a tab-separated line a document
 * (id, source, type, time indexed, line count).
 */
public class MetadataIndexer {

    private final File file;

    public MetadataIndexer(String mpath)
    {
        this.file = new File(mpath, "metadata.txt");
    }

    public void add(String id, String source, String type, int lines) throws IOException
    {
        synchronized (MetadataIndexer.class)
        {
            file.getParentFile().mkdirs();
            try (PrintWriter pw = new PrintWriter(new FileWriter(file, true)))
            {
                pw.println(id + "\t" + clean(source) + "\t" + clean(type) + "\t" + Utilities.getDateTime() + "\t" + lines);
            }
        }
    }

    private static String clean(String s)
    {
        return s.replaceAll("[\\t\\r\\n]", " ");
    }
}
