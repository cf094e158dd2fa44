/*
 * Small helpers: a local timestamp, and a probe of the cluster stack that runs its control tool
 * under Properties.crsHome and reads the output.
 */
package oracle.rat.tfa.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utilities {

    public static String getDateTime()
    {
        // Uses the JVM default zone and a 24-hour clock; a new formatter per call, as
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** True when "crsctl check crs" of Properties.crsHome reports the cluster stack online. */
    public static boolean isCRSRunning()
    {
        java.io.File crsctl = new java.io.File(Properties.crsHome + java.io.File.separator + "bin" + java.io.File.separator + "crsctl");
        if (Properties.crsHome == null || !crsctl.exists())
            return false;
        try
        {
            Process p = new ProcessBuilder(crsctl.getPath(), "check", "crs").redirectErrorStream(true).start();
            // All output, stderr merged in, is read before waitFor so the child cannot block on a
            // full pipe; a zero exit and "is online" in any case are both required.
            String out = new String(p.getInputStream().readAllBytes());
            return p.waitFor() == 0 && out.toLowerCase().contains("is online");
        }
        catch (Exception e)
        {
            Output.printTrace("Utilities : crsctl check crs failed: " + e.getMessage(), 3);
            return false;
        }
    }
}
