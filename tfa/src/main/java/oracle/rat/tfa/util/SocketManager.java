/*
 * Opens TLS client and server sockets from JKS stores and runs the collector's key handshake with
 * a receiver on top of a client socket. Every client path goes through getSecureSocketConnection,
 * and every failure goes through close, which traces the reason, closes whatever socket exists and
 * yields null, so callers only test for null. Outgoing links take the trust store and its password
 * from Properties, and the TFA port from Global.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;

/**
 * SSL connections from this host to other TFA hosts and to receivers.
 */
public class SocketManager {

    /**
     * A connected SSL socket that trusts the certificates of the trust store (a JKS), or null when
     * the host cannot be reached or the handshake fails.
     */
    public static SSLSocket getSecureSocketConnection(String host, int port, String trustStore, String trustStorePassword)
    {
        // Declared outside the try so the catch can close a socket that connected but failed its
        // handshake.
        SSLSocket socket = null;
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Only trust managers are set, so this side presents no certificate; a null password
            // is passed on to the load as null.
            tmf.init(loadKeyStore(trustStore, trustStorePassword == null ? null : trustStorePassword.toCharArray()));
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            socket = (SSLSocket) ctx.getSocketFactory().createSocket();
            // Connecting an unconnected socket lets the 5 s connect timeout apply; reads
            // afterwards time out after 60 s.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(60000);
            // Forcing the handshake here makes a rejected certificate land in the catch instead of
            // on the caller's first read or write.
            socket.startHandshake();
            return socket;
        }
        catch (Exception e)
        {
            // An unreachable host, a missing store file or a refused certificate all end here,
            // traced at level 3.
            return close(socket, "no connection to " + host + ":" + port + ": " + e, 3);
        }
    }

    /** An SSL server socket on port that presents the key of the key store (a JKS). */
    public static SSLServerSocket getSecureServerSocket(int port, String keyStore, String keyStorePassword) throws Exception
    {
        // The same password unlocks the store and its key; a null password throws
        // NullPointerException before the file is opened.
        char[] pass = keyStorePassword.toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeyStore(keyStore, pass), pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port);
    }

    private static KeyStore loadKeyStore(String file, char[] password) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("JKS");
        // try-with-resources closes the file even when load throws, for example on a wrong
        // password.
        try (FileInputStream in = new FileInputStream(file))
        {
            ks.load(in, password);
        }
        return ks;
    }

    /** The port TFA listens on in host (Global.getSocketPort()), or null when nothing answers there. */
    public static String getTFAPort(String host)
    {
        SSLSocket socket = getSecureSocketConnection(host, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
        if (socket == null)
            return null;
        try
        {
            // The socket only proved that TLS answers on the port; it is closed at once and the
            // configured port is returned, not one read from the peer.
            socket.close();
        }
        catch (Exception e)
        {
            // the port answered
        }
        return String.valueOf(Global.getSocketPort());
    }

    /**
     * A connection to a receiver after the randomkey handshake: this host sends a session key, checks
     * that the receiver returns it under the collector key, answers the receiver's challenge under the
     * session key and proves the collector key; null unless the receiver answers OK.
     */
    public static SSLSocket getAuthenticatedSocketConnectionR(String node, int port, String collectorKey)
    {
        SSLSocket socket = getSecureSocketConnection(node, port, Properties.trustStore, Properties.trustStorePassword);
        if (socket == null || collectorKey == null)
            return close(socket, "no connection or no collector key for " + node, 1);
        try
        {
            // A new 16-character session key per connection, sent as plain text inside the TLS
            // channel and then used to encrypt this side's answers.
            String session = new RandomString(16).nextString();
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The first line is <hostname>:randomkey:<session>; the receiver has to echo the
            // session encrypted under the collector key, which proves it holds that key.
            out.println(new Host().getHostname().trim() + ":randomkey:" + session);
            String line = in.readLine();
            if (line == null || !session.equals(EncryptionUtil.decryptStr(line, collectorKey)))
                return close(socket, "receiver " + node + " refused the collector: " + line, 1);
            // The challenge arrives under the collector key and goes back under the session key;
            // the collector key itself follows, also under the session key.
            String challenge = EncryptionUtil.decryptStr(in.readLine(), collectorKey);
            out.println(EncryptionUtil.encryptStr(challenge, session));
            out.println(EncryptionUtil.encryptStr(collectorKey, session));
            line = in.readLine();
            // Comparing against the literal also covers a closed stream, where readLine gives
            // null.
            if (!"OK".equals(line))
                return close(socket, "receiver " + node + " answered " + line, 1);
            return socket;
        }
        catch (Exception e)
        {
            return close(socket, "handshake with " + node + " failed: " + e, 1);
        }
    }

    /**
     * Returns null so every caller can end with return close(...); level is the trace level, 1 for
     * handshake failures and 3 for failed connections.
     */
    private static SSLSocket close(SSLSocket socket, String why, int level)
    {
        Output.printTrace("SocketManager : " + why, level);
        try
        {
            // Null when no socket was ever created.
            if (socket != null)
                socket.close();
        }
        catch (Exception e)
        {
            // closed already
        }
        return null;
    }
}
