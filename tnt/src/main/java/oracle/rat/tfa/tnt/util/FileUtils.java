/*
 * Decides whether a path should be parsed from its kind, its readability and, unless that check is
 * turned off, its modification time.
 */
package oracle.rat.tfa.tnt.util;

import java.io.File;

public class FileUtils {

	/**
	 * A file is valid when it is a readable plain file and, unless timestamps are ignored, was
	 * last modified at or after startTimeMillis.
	 */
	public static boolean isFileValid(File file, long startTimeMillis, boolean ignoreTimestamps) {
		return file.isFile() && file.canRead() && (ignoreTimestamps || file.lastModified() >= startTimeMillis);
	}
}
