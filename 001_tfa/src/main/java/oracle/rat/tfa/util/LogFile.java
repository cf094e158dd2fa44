package oracle.rat.tfa.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The system log of the process (Properties.sysLogFile): one time-stamped line a call.
 */
public class LogFile {

    public static synchronized void writeLog(String msg)
    {
        String line = Properties.getLogTime() + " " + msg;
        if (Properties.sysLogFile == null)
        {
            Output.printTrace(msg, 3);
            return;
        }
        try (PrintWriter pw = new PrintWriter(new FileWriter(Properties.sysLogFile, true)))
        {
            pw.println(line);
        }
        catch (IOException e)
        {
            Output.print(line);
        }
    }
}
