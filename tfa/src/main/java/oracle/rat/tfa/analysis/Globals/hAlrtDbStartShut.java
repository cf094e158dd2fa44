/*
 * Carries the startup and shutdown state of one log from line to line. The found flags are strings
 * that start as "FALSE". The startup and shutdown start as keyless entities rather than null, so
 * the getters return a non-null object until a setter passes null. Calling getFileName,
 * getStartupTime or getShutdownTime on those keyless entities throws NullPointerException, because
 * they read the null key. So a real entity must be set before its key fields are read.
 */
package oracle.rat.tfa.analysis.Globals;

import java.util.Date;

import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;

/**
 * Startup and shutdown state of one alert log: the last startup and shutdown, whether each was
 * found ("TRUE"/"FALSE") and the first timestamp handled.
 */
public class hAlrtDbStartShut extends GlobalWrapper {

	private Date firstTimestamp;
	/**
	 * The flags are plain strings, so a check for a found startup or shutdown must compare against
	 * the exact text "TRUE", not a boolean.
	 */
	private String foundStartup = "FALSE";
	private String foundShutdown = "FALSE";
	private InstanceStartup startup = new InstanceStartup();
	private InstanceShutdown shutdown = new InstanceShutdown();

	public Date getFirstTimestamp() {
		return firstTimestamp;
	}

	public void setFirstTimestamp(Date pFirstTimestamp) {
		firstTimestamp = pFirstTimestamp;
	}

	public String isStartupFound() {
		return foundStartup;
	}

	public void setFoundStartup(String pFound) {
		foundStartup = pFound;
	}

	public String isShutdownFound() {
		return foundShutdown;
	}

	public void setFoundShutdown(String pFound) {
		foundShutdown = pFound;
	}

	public InstanceStartup getStartup() {
		return startup;
	}

	public void setStartup(InstanceStartup pStartup) {
		startup = pStartup;
	}

	public InstanceShutdown getShutdown() {
		return shutdown;
	}

	public void setShutdown(InstanceShutdown pShutdown) {
		shutdown = pShutdown;
	}
}
