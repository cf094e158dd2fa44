/*
 * Builds the whole message once, in the constructor. For example, dir /tmp, file a.tar, entry
 * x.log and exception "EOF" give "ERROR! Unable to read /tmp/a.tar entry x.log: EOF".
 */
package oracle.rat.tfa.tnt;

/**
 * A file (or a tar entry) that could not be read to its end.
 */
public class FatalReadMessage implements Renderable {

	private final String text;

	/**
	 * @param dir the directory of the file
	 * @param file the name of the file
	 * @param entry the tar entry, or null for a plain file
	 * @param exception the text of the failure
	 */
	public FatalReadMessage(String dir, String file, String entry, String exception) {
		this.text="ERROR! Unable to read " + dir + "/" + file + (entry!=null ? " entry " + entry : "") + ": " + exception;
	}

	public String toString() {
		return text;
	}
}
