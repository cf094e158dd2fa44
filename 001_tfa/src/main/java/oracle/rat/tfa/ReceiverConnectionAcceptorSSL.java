package oracle.rat.tfa;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.receiver.ManageReceiver;
import oracle.rat.tfa.receiver.MetadataIndexer;
import oracle.rat.tfa.receiver.MetadataSearcher;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Listens with SSL on r.port, with the receiver's keystore (Properties.receiverKeyStore), and gives
 * each accepted connection a ReceiverMessageHandler thread.
 */
public class ReceiverConnectionAcceptorSSL implements Runnable {

    public void run()
    {
        try
        {
            char[] pass = Properties.receiverKeyStorePassword.toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(Properties.receiverKeyStore))
            {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            MetadataIndexer mi = new MetadataIndexer(ManageReceiver.indexPath("metadataindex"));
            MetadataSearcher ms = new MetadataSearcher(ManageReceiver.indexPath("metadataindex"));
            try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(RGlobal.kvInt.get("r.port")))
            {
                Output.printTrace("ReceiverConnectionAcceptorSSL : listening on port " + server.getLocalPort(), 1);
                while (true)
                {
                    SSLSocket socket = (SSLSocket) server.accept();
                    new Thread(new ReceiverMessageHandler(socket, null, mi, ms, Properties.tfaHome), "ReceiverMessageHandler").start();
                }
            }
        }
        catch (Exception e)
        {
            Output.printTrace("ReceiverConnectionAcceptorSSL : cannot accept connections: " + e, 1);
            Output.print("Receiver cannot listen on port " + RGlobal.kvInt.get("r.port") + ": " + e.getMessage());
        }
    }
}
