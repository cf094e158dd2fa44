/*
 * Runs the receiver's accept loop: it opens one metadata indexer and one searcher over the
 * metadataindex directory, shared by every handler thread it starts, then accepts connections
 * without end. Any exception, whether opening the indexes, binding the port or in accept, ends the
 * loop, closes the server socket and is reported in both the trace and the output; nothing here
 * restarts it.
 */
package oracle.rat.tfa;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.receiver.ManageReceiver;
import oracle.rat.tfa.receiver.MetadataIndexer;
import oracle.rat.tfa.receiver.MetadataSearcher;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * Listens with SSL on r.port, with the receiver's keystore (Properties.receiverKeyStore), and gives
 * each accepted connection a ReceiverMessageHandler thread.
 */
public class ReceiverConnectionAcceptorSSL implements Runnable {

    public void run()
    {
        try
        {
            MetadataIndexer mi = new MetadataIndexer(ManageReceiver.indexPath("metadataindex"));
            MetadataSearcher ms = new MetadataSearcher(ManageReceiver.indexPath("metadataindex"));
            try (SSLServerSocket server = SocketManager.getSecureServerSocket(RGlobal.kvInt.get("r.port"),
                     Properties.receiverKeyStore, Properties.receiverKeyStorePassword))
            {
                Output.printTrace("ReceiverConnectionAcceptorSSL : listening on port " + server.getLocalPort(), 1);
                while (true)
                {
                    SSLSocket socket = (SSLSocket) server.accept();
                    // Each connection gets its own thread, so a slow client does not hold up the
                    // next accept.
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
