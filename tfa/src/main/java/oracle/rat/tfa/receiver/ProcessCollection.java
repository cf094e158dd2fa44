package oracle.rat.tfa.receiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.util.Output;

/**
 * Processes a collection the receiver holds (a directory or a .zip, named by the action's
 * arguments): each file in it goes to the consumer as a document of type "collection". The action
 * ends COMPLETED or FAILED.
 */
public class ProcessCollection implements Runnable {

    private final Action action;

    public ProcessCollection(Action action)
    {
        this.action = action;
    }

    public void run()
    {
        File coll = new File(action.getActionArgs().trim());
        try
        {
            if (coll.isDirectory())
            {
                List<File> files = new ArrayList<File>(FileUtils.listFiles(coll, null, true));
                Collections.sort(files);
                for (File f : files)
                    submit(coll.getName() + "/" + coll.toPath().relativize(f.toPath()), Files.readAllBytes(f.toPath()));
            }
            else
            {
                try (ZipFile zip = new ZipFile(coll))
                {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
                    {
                        ZipEntry z = e.nextElement();
                        if (!z.isDirectory())
                            submit(coll.getName() + "/" + z.getName(), zip.getInputStream(z).readAllBytes());
                    }
                }
            }
            action.setActionStatus("COMPLETED");
        }
        catch (Exception e)
        {
            Output.printTrace("ProcessCollection : cannot process " + coll + ": " + e.getMessage(), 1);
            action.setActionStatus("FAILED");
        }
    }

    private static void submit(String source, byte[] content)
    {
        ManageReceiver.submit(source, "collection", new String(content, StandardCharsets.UTF_8));
    }
}
