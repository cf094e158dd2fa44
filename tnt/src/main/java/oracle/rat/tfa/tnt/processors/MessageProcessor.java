package oracle.rat.tfa.tnt.processors;

/**
 * Receives the messages the parsers read.
 */
public interface MessageProcessor {

	/**
	 * The host the messages come from when they do not name one.
	 */
	void setDefaultHost(String host);

	/**
	 * The SimpleDateFormat pattern in which parsers hand over timestamps.
	 */
	String getDateFormat();

	/**
	 * Takes one message.
	 *
	 * @param timestamp the timestamp, in getDateFormat() when the parser could read it
	 * @param type the type or severity, or null where the format has none
	 * @param text the message text; continuation lines follow after '\n'
	 */
	void processMessage(String timestamp, String type, String text);
}
