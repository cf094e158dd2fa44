package oracle.rat.tfa.receiver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the metadata index that MetadataIndexer writes.
 */
public class MetadataSearcher {

    private final File file;

    public MetadataSearcher(String mpath)
    {
        this.file = new File(mpath, "metadata.txt");
    }

    /** Each document's fields (id, source, type, time, lines), by id. */
    public Map<String, String[]> all() throws IOException
    {
        Map<String, String[]> m = new HashMap<String, String[]>();
        if (file.exists())
            for (String l : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            {
                String[] fields = l.split("\t");
                m.put(fields[0], fields);
            }
        return m;
    }
}
