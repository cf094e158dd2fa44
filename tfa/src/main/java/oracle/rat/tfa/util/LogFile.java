/*
 * Writes each message with a timestamp to the system log, or hands it to the trace output at level
 * 3 while no system log file has been set.
 */
package oracle.rat.tfa.util;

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
        Output.appendLine(Properties.sysLogFile, line);
    }
}
