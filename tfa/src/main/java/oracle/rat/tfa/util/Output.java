/*
 * Routes messages either straight to standard output or, for trace messages, through a level
 * filter to the trace log. printTrace drops any message whose level is above the current trace
 * level and builds one line from the time, the thread name, an optional facility and the message.
 * appendLine opens and closes the file for every line and falls back to standard output when it
 * cannot write.
 */
package oracle.rat.tfa.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Console output and the trace log. A trace line is written when its level is at or below the
 * trace level (Global.getTraceLevel()); it goes to Properties.traceLogFile once that is set, to
 * standard output before.
 */
public class Output {

    public static void print(String msg)
    {
        System.out.println(msg);
    }

    public static void printTrace(String msg, int level)
    {
        printTrace(msg, null, level);
    }

    /**
     * facility names the part that traces (SCAN, ...); it prefixes the line.
     */
    public static synchronized void printTrace(String msg, String facility, int level)
    {
        // Example: at trace level 1, level 1 messages are written and level 3 messages are
        // dropped.
        if (level > Global.getTraceLevel())
            return;
        String line = Properties.getLogTime() + " " + Thread.currentThread().getName() + " "
                      + (facility == null ? "" : facility + " ") + msg;
        if (Properties.traceLogFile == null)
            System.out.println(line);
        else
            appendLine(Properties.traceLogFile, line);
    }

    /** Appends line to file; prints it where the file cannot be written. */
    static void appendLine(String file, String line)
    {
        // Opened in append mode and closed after each line, so no file handle is held between
        // calls.
        try (PrintWriter pw = new PrintWriter(new FileWriter(file, true)))
        {
            pw.println(line);
        }
        catch (IOException e)
        {
            System.out.println(line);
        }
    }
}
