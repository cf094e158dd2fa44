/*
 * Compares the offset of the zone named by the TZ environment variable with the JVM default zone's
 * at the current instant, so daylight saving in either zone counts.
 */
package oracle.rat.tfa.util;

import java.util.TimeZone;

/**
 * The session time zone is the TZ of the environment; the default one is the JVM's.
 */
public class TimeZoneUtil {

    /** Whole hours to add to a default-zone time to get the session-zone time; 0 without TZ. */
    public static int getDifferenceBetweenDefaultAndSessionTZ()
    {
        String tz = System.getenv("TZ");
        if (tz == null || tz.length() == 0)
            return 0;
        long now = System.currentTimeMillis();
        int diff = TimeZone.getTimeZone(tz).getOffset(now) - TimeZone.getDefault().getOffset(now);
        // Integer division truncates toward zero: TZ at +05:30 against a UTC default gives
        // 19800000 ms, so 5; at −03:30 it gives −3.
        return diff / (60 * 60 * 1000);
    }
}
