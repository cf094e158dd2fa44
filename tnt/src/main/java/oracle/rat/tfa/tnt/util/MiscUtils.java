/*
 * Static helpers for the host name, a minutes-ago date window and handing configuration to objects
 * that accept it.
 */
package oracle.rat.tfa.tnt.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import oracle.rat.tfa.tnt.ConfigurationAware;

public class MiscUtils {

	/**
	 * The name of this host, or "localhost" when it cannot be resolved.
	 */
	public static String getHostName() {
		try {
			// getLocalHost can fail on a host whose own name does not resolve; the fallback keeps
			// callers from seeing that exception.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * True when date lies in the minutesAgo minutes up to baseDate, both ends included. A null
	 * baseDate means now.
	 */
	public static boolean isDateInRange(Date baseDate, Date date, int minutesAgo) {
		long end = baseDate != null ? baseDate.getTime() : System.currentTimeMillis();
		// The 60000L literal makes the product a long, so a large minutesAgo cannot overflow int.
		// E.g. base 05:20 and 10 minutes give 05:10 to 05:20, and both 05:10 and 05:20 pass.
		long start = end - minutesAgo * 60000L;
		return date.getTime() >= start && date.getTime() <= end;
	}

	/**
	 * Hands the configuration to target if it is ConfigurationAware; other objects are left alone.
	 */
	public static void setConfigurationAwareProperties(Object target, Properties props, File configFile) {
		if (target instanceof ConfigurationAware) {
			((ConfigurationAware)target).setConfigurationProperties(props);
			((ConfigurationAware)target).setConfigurationFile(configFile);
		}
	}
}
