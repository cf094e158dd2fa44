package oracle.rat.tfa.receiver;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.rat.tfa.util.Output;

/**
 * A file a collector sends after READY_TO_RECIVE_FILE: a line holding its byte count, then exactly
 * that many bytes. It is stored as dir/tag (tag taken as a plain file name).
 */
public class TransferFile implements Runnable {

    private final String fromAgent;
    private final String dir;
    private final String tag;
    private final InputStream is;
    private final String sendingNodeName;

    public TransferFile(String fromAgent, String dir, String tag, InputStream is, String sendingNodeName)
    {
        this.fromAgent = fromAgent;
        this.dir = dir;
        this.tag = tag;
        this.is = is;
        this.sendingNodeName = sendingNodeName;
    }

    public void run()
    {
        File target = new File(dir, new File(tag.trim()).getName());
        try
        {
            long left = Long.parseLong(TransferData.readLine(is));
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target))
            {
                byte[] buf = new byte[65536];
                while (left > 0)
                {
                    int n = is.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0)
                        throw new EOFException(left + " bytes missing");
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
            Output.printTrace("TransferFile : " + target + " received from " + sendingNodeName + " (via " + fromAgent + ")", 3);
        }
        catch (Exception e)
        {
            Output.printTrace("TransferFile : cannot receive " + target + ": " + e.getMessage(), 1);
        }
    }
}
