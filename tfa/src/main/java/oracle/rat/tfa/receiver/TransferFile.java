package oracle.rat.tfa.receiver;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.rat.tfa.util.Output;

/**
 * A file a collector sends after READY_TO_RECIVE_FILE: a line holding its byte count, then exactly
 * that many bytes. It is stored as dir/tag (tag taken as a plain file name); where that cannot be
 * opened, the bytes are read and dropped.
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
            OutputStream file = null;
            try
            {
                file = new FileOutputStream(target);
            }
            catch (IOException e)
            {
                Output.printTrace("TransferFile : cannot receive " + target + ": " + e.getMessage(), 1);
            }
            // the bytes belong to the file whether or not it can be written: read them off the stream
            try (OutputStream out = file != null ? file : OutputStream.nullOutputStream())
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
            if (file != null)
                Output.printTrace("TransferFile : " + target + " received from " + sendingNodeName + " (via " + fromAgent + ")", 3);
        }
        catch (Exception e)
        {
            Output.printTrace("TransferFile : cannot receive " + target + ": " + e.getMessage(), 1);
        }
    }
}
