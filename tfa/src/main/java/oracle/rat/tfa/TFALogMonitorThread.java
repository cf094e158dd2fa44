/*
 * Checks both log files every 30 seconds from a daemon thread and rotates any that has grown past
 * Global.getMaxLogSize(); an interrupt stops the thread.
 */
package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Keeps the process's log files (trace and system log) within Global's maximum size and count: a
 * file past the size moves to file.1, file.1 to file.2 and so on; what is past the count goes.
 */
public class TFALogMonitorThread extends Thread {

    public TFALogMonitorThread()
    {
        super("TFALogMonitorThread");
        setDaemon(true);
    }

    public void run()
    {
        while (true)
        {
            rotate(Properties.traceLogFile);
            rotate(Properties.sysLogFile);
            try
            {
                Thread.sleep(30000);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    static synchronized void rotate(String name)
    {
        // A null name is skipped, and a missing file has length 0, so it is never rotated.
        if (name == null || new File(name).length() <= Global.getMaxLogSize())
            return;
        int count = Global.getMaxLogCount();
        // With count 10, name.10 is deleted, name.9 down to name.1 each move up one, then name
        // becomes name.1, leaving at most 10 old files; with count 0 the file is simply deleted.
        new File(name + "." + count).delete();
        for (int i = count - 1; i >= 1; i--)
            new File(name + "." + i).renameTo(new File(name + "." + (i + 1)));
        if (count > 0)
            new File(name).renameTo(new File(name + ".1"));
        else
            new File(name).delete();
        Output.printTrace("TFALogMonitorThread : rotated " + name, 3);
    }
}
