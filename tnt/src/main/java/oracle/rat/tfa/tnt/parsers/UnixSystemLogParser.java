/*
 * Configures the line parser for syslog lines and overrides toDate to supply the missing year
 * before the shared date parsing runs.
 */
package oracle.rat.tfa.tnt.parsers;

import java.util.Calendar;
import java.util.Date;

/**
 * Unix syslog (BSD form): "MMM d HH:mm:ss host text". The year is not in the line: it is taken as this year, or the last one for dates more than a day ahead.
 * <pre>
 * Dec 15 05:42:15 node1 kernel: eth0: link down
 * </pre>
 */
public class UnixSystemLogParser extends LineLogParser {

	/**
	 * Appends the current year and parses; a result more than 86400000 ms (one day) past now is
	 * parsed again with the year before, so 'Dec 31' read on 3 January falls in the past year. A
	 * null result from the first parse is returned as is.
	 */
	protected Date toDate(String ts) {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		Date d = super.toDate(ts + " " + year);
		if (d != null && d.getTime() > now.getTimeInMillis() + 86400000L)
			d = super.toDate(ts + " " + (year - 1));
		return d;
	}

	public UnixSystemLogParser() {
		// The host field is matched and dropped; the date pattern ends in yyyy to take the year
		// that toDate appends.
		super("^(?<ts>\\w{3} +\\d{1,2} \\d{2}:\\d{2}:\\d{2}) \\S+ (?<text>.*)$", "MMM d HH:mm:ss yyyy");
	}
}
