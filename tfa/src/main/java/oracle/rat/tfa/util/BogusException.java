/*
 * A checked exception with no state of its own, thrown with or without a message.
 */
package oracle.rat.tfa.util;

/**
 * Thrown to skip the scan of a file (no type, or no search string for its type).
 */
public class BogusException extends Exception {

    public BogusException()
    {
        super();
    }

    public BogusException(String msg)
    {
        super(msg);
    }
}
