/*
 * Watches each file recorded as a ScanFileEntity and, when one changes or is created, sends the
 * bytes appended since the last send over a new authenticated SSL connection to the receiver. The
 * constructor records each file's current length in sent, builds one observer per file on its
 * parent directory filtered to its name, and swaps the result into the static monitor after
 * stopping the previous one. run() only starts that shared monitor; the monitor's own thread then
 * calls send from the observer callbacks.
 */
package oracle.rat.tfa.tfar15;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.SocketManager;

/**
 * The real-time producer: watches the files marked for scanning and sends what is appended to
 * them to the receiver with transferdata. A new FileMonitor15 replaces the shared monitor and
 * starts from the files' current ends; run() starts it only when forcestart is given and
 * keeprunning is set (TFAPollingThread, which passes false, starts the monitor itself).
 */
public class FileMonitor15 implements Runnable {

    /**
     * Static, so every instance checks the same flag; run() does nothing while it is false.
     */
    public static boolean keeprunning = true;
    /**
     * The one monitor shared by all instances, replaced under the class lock by each new
     * constructor.
     */
    public static FileAlterationMonitor monitor;

    private String receiver;
    private int port;
    private String key;
    private boolean forcestart;
    /** Bytes of each file already sent (or there when watching began). */
    private Map<String, Long> sent = new ConcurrentHashMap<String, Long>();

    public FileMonitor15(String receiver, int port, String key, boolean forcestart)
    {
        this.receiver = receiver;
        this.port = port;
        this.key = key;
        this.forcestart = forcestart;
        // Polls every 1000 ms once started; nothing is watched until start() is called on it.
        FileAlterationMonitor fam = new FileAlterationMonitor(1000);
        EntityCursor<ScanFileEntity> cursor = DbManager.getInstance().getAllEntities(ScanFileEntity.class).entities();
        try
        {
            for (ScanFileEntity sf : cursor)
            {
                File f = new File(sf.getFileName());
                // Starting from the current length means data already in the file is never sent;
                // only later growth is.
                sent.put(f.getPath(), f.length());
                // Observing the parent directory with a name filter also reports the file when it
                // is created later; getAbsoluteFile keeps getParentFile from returning null for a
                // bare file name.
                FileAlterationObserver o = new FileAlterationObserver(f.getAbsoluteFile().getParentFile(), new NameFileFilter(f.getName()));
                o.addListener(new FileAlterationListenerAdaptor() {
                    public void onFileChange(File file) { send(file); }
                    public void onFileCreate(File file) { send(file); }
                });
                fam.addObserver(o);
            }
        }
        finally
        {
            // The cursor is closed even when the loop throws, so the database cursor is not left
            // open.
            cursor.close();
        }
        // The class lock keeps two constructors from both stopping the old monitor and installing
        // theirs at once; the last one constructed wins.
        synchronized (FileMonitor15.class)
        {
            try
            {
                // stop() on a monitor that is not running throws, and the catch below absorbs
                // that.
                if (monitor != null)
                    monitor.stop();
            }
            catch (Exception e)
            {
                // it was stopped already
            }
            monitor = fam;
        }
    }

    public void run()
    {
        // Both must hold: keeprunning may have been cleared to shut down, and without forcestart
        // this call leaves the monitor to be started elsewhere.
        if (!keeprunning || !forcestart)
            return;
        try
        {
            // Starts the static monitor, which belongs to whichever instance was constructed last,
            // not necessarily this one.
            monitor.start();
            Output.printTrace("FileMonitor15 : sending appended data to " + receiver + ":" + port, 1);
        }
        catch (Exception e)
        {
            Output.printTrace("FileMonitor15 : monitor not started: " + e.getMessage(), 3);
        }
    }

    /** Sends the bytes appended since the last send (all of a file that became shorter). */
    private void send(File file)
    {
        String path = file.getPath();
        // Example: sent holds 100 and the file is now 250 bytes long, so bytes 100 to 249, 150 of
        // them, are read and sent.
        long from = sent.getOrDefault(path, 0L);
        long len = file.length();
        // A file shorter than what was already sent was truncated or replaced, so it is sent again
        // from its start.
        if (len < from)
            from = 0;
        // With nothing new, no connection is opened.
        if (len == from)
            return;
        SSLSocket socket = SocketManager.getAuthenticatedSocketConnectionR(receiver, port, key);
        // Without a connection the offset stays where it was, so the same bytes are tried again on
        // the next change.
        if (socket == null)
            return;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            byte[] data = new byte[(int) (len - from)];
            raf.seek(from);
            raf.readFully(data);
            OutputStream out = socket.getOutputStream();
            // The first line names this host and the transferdata command; the second gives the
            // path and byte count, so the receiver knows how many raw bytes follow.
            out.write((new Host().getHostname().trim() + ":transferdata:\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.write((path + ":" + data.length + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.flush();
            // The offset advances only after both writes have succeeded; a failure leaves it
            // unchanged, so the data is resent next time.
            sent.put(path, len);
            Output.printTrace("FileMonitor15 : sent " + data.length + " bytes of " + path, 3);
        }
        catch (Exception e)
        {
            Output.printTrace("FileMonitor15 : cannot send " + path + ": " + e.getMessage(), 1);
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (Exception e)
            {
                // closed already
            }
        }
    }
}
