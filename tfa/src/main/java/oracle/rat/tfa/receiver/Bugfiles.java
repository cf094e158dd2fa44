package oracle.rat.tfa.receiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.rat.tfa.util.Output;

/**
 * A bug's file on the receiver, handed to the consumer to be indexed (type "bug-<bugId>").
 */
public class Bugfiles {

    private final String file;
    private final int bugId;

    public Bugfiles(String file, int bugId)
    {
        this.file = file;
        this.bugId = bugId;
    }

    public void sendToReceiver()
    {
        try
        {
            ManageReceiver.submit(file, "bug-" + bugId, new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            Output.printTrace("Bugfiles : cannot read " + file + ": " + e.getMessage(), 1);
        }
    }
}
