/*
 * Encrypts and decrypts text with AES in GCM mode, so a changed or wrongly keyed text fails its
 * tag check instead of decrypting to garbage. encryptStr draws a fresh random IV on each call,
 * prefixes it to the cipher text and its 128-bit tag, and Base64-encodes the result. cipher()
 * splits that same layout apart again. The two public decrypt paths differ only when they fail:
 * decrypt throws, while decryptStr traces the failure and returns an empty string.
 */
package oracle.rat.tfa.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the JDK's ciphers. encrypt/decrypt keep the secrets stored in the TFA home's files
 * (keystore password, collector keys) under the application's own key; encryptStr/decryptStr are
 * the session cipher of the collector handshake, under a key both sides hold. A text is
 * Base64(12-byte IV + cipher text); the AES key is the first 16 bytes of SHA-256 of the key string.
 */
public class EncryptionUtil {

    private static final String APP_KEY = "tfa.home.stored.secrets";
    /**
     * Shared by all calls; SecureRandom can be used from several threads.
     */
    private static final SecureRandom random = new SecureRandom();

    public static String encrypt(String text)
    {
        return encryptStr(text, APP_KEY);
    }

    public static String decrypt(String text)
    {
        try
        {
            return cipher(text, APP_KEY);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("EncryptionUtil : cannot decrypt stored value", e);
        }
    }

    public static String encryptStr(String text, String key)
    {
        try
        {
            // A new IV for each call, because GCM must never reuse an IV under the same key; it
            // also makes equal texts encrypt differently.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(128, iv));
            byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte text gives 5 cipher bytes plus a 16-byte tag, so 12 + 21 = 33
            // bytes are Base64-encoded.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + enc.length).put(iv).put(enc).array());
        }
        catch (Exception e)
        {
            throw new IllegalStateException("EncryptionUtil : cannot encrypt", e);
        }
    }

    /** The text, or "" where it was not encrypted under key (a wrong key or a damaged text). */
    public static String decryptStr(String text, String key)
    {
        try
        {
            return cipher(text, key);
        }
        catch (Exception e)
        {
            Output.printTrace("EncryptionUtil : decryptStr failed: " + e.getMessage(), 3);
            return "";
        }
    }

    private static String cipher(String text, String key) throws Exception
    {
        // trim() drops a line end that a stored value may carry; the first 12 bytes are the IV,
        // and the rest is cipher text and tag.
        byte[] all = Base64.getDecoder().decode(text.trim());
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(128, all, 0, 12));
        // doFinal checks the tag and throws on a wrong key, on changed bytes or on text shorter
        // than the IV, and both callers turn that into their own error result.
        return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec aesKey(String key) throws Exception
    {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // Cutting the 32-byte digest down to 16 bytes selects AES-128.
        return new SecretKeySpec(Arrays.copyOf(h, 16), "AES");
    }

    /** Prints encrypt(args[0]): the installer stores secrets in this form. */
    public static void main(String[] args)
    {
        System.out.println(encrypt(args[0]));
    }
}
