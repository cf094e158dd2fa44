/*
 * Drives the collector's side of a receiver session over TLS: construct to connect, handshake or
 * login to authenticate, then ask once per command, and close to end. The reader and writer share
 * the one socket, so each call reads the replies to its own lines before the next call sends.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.RandomString;

/** A collector's side of the receiver protocol (README "## Receiver"), for the tests. */
class ReceiverClient implements AutoCloseable {

    final SSLSocket socket;
    final BufferedReader in;
    final PrintWriter out;
    /**
     * The socket's stream under out, for writing bytes that are not text lines.
     */
    final OutputStream raw;

    /** Connects, trusting the receiver keystore of the home. */
    ReceiverClient(int port, String jks, String pass) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream f = new FileInputStream(jks))
        {
            ks.load(f, pass.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The receiver keystore serves only as trust, so no client certificate is sent.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        // Connects to the loopback address, so the receiver must run on this machine.
        socket = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
        // A 20 s read timeout makes a silent receiver fail the test instead of hanging it.
        socket.setSoTimeout(20000);
        raw = socket.getOutputStream();
        out = new PrintWriter(raw, true);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * The collector's half of the handshake, answering the challenge with wrongAnswer where one is
     * given (then the receiver answers at once) and proving sentKey. Returns the receiver's reply.
     */
    String handshake(String name, String key, String wrongAnswer, String sentKey) throws Exception
    {
        String session = new RandomString(16).nextString();
        out.println(name + ":randomkey:" + session);
        String first = in.readLine();
        // A refusal of the first line is returned as is, and so is a closed stream.
        if (first == null || first.startsWith("FAILED"))
            return first;
        // The session must come back under key, or the receiver holds a different key.
        if (!session.equals(EncryptionUtil.decryptStr(first, key)))
            throw new IllegalStateException("receiver does not hold our key");
        String challenge = EncryptionUtil.decryptStr(in.readLine(), key);
        // With wrongAnswer the key proof is never sent, so the next line read is the receiver's
        // verdict on the wrong answer.
        out.println(EncryptionUtil.encryptStr(wrongAnswer == null ? challenge : wrongAnswer, session));
        if (wrongAnswer == null)
            out.println(EncryptionUtil.encryptStr(sentKey, session));
        return in.readLine();
    }

    String login(String name, String key) throws Exception
    {
        // A login answers the challenge correctly and proves the same key it decrypts with.
        return handshake(name, key, null, key);
    }

    /** Sends a command and reads reply lines up to and with DONE (or FAIL, or the end). */
    String ask(String line) throws Exception
    {
        out.println(line);
        StringBuilder sb = new StringBuilder();
        String l;
        while ((l = in.readLine()) != null)
        {
            sb.append(l).append('\n');
            // FAIL also ends a reply; without DONE or FAIL, reading stops at end of stream and the
            // lines so far are returned, each followed by a newline.
            if (l.equals("DONE") || l.equals("FAIL"))
                break;
        }
        return sb.toString();
    }

    public void close() throws Exception
    {
        socket.close();
    }
}
