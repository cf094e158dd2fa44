/*
 * Builds strings of a fixed length, each character drawn uniformly from 62 letters and digits, so
 * a length of 16 gives one of 62^16 strings; the one SecureRandom is static and shared by every
 * instance.
 */
package oracle.rat.tfa.util;

import java.security.SecureRandom;

/**
 * Random letters and digits of a fixed length, from a SecureRandom.
 */
public class RandomString {

    private static final String SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    private final char[] buf;

    public RandomString(int length)
    {
        buf = new char[length];
    }

    public String nextString()
    {
        // Every call overwrites the same buffer; new String copies it, so strings already returned
        // stay as they were.
        for (int i = 0; i < buf.length; i++)
            buf[i] = SYMBOLS.charAt(random.nextInt(SYMBOLS.length()));
        return new String(buf);
    }
}
