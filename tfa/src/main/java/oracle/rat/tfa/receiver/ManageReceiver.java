package oracle.rat.tfa.receiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * The consumer of the receiver: documents handed in with submit (streamed data, bug files,
 * collections) are written, in order, to the data index (a file a document) and recorded in the
 * metadata index.
 */
public class ManageReceiver {

    private static final BlockingQueue<String[]> queue = new LinkedBlockingQueue<String[]>();
    private static Thread consumer;

    /**
     * The index directory which (dataindex or metadataindex):
     * r.repository/receiver/host/index/which; r.repository defaults to tfa_home/receiver/repository.
     */
    public static String indexPath(String which)
    {
        RGlobal.kvStr.putIfAbsent("r.repository", Properties.tfaHome + File.separator + "receiver" + File.separator + "repository");
        return RGlobal.kvStr.get("r.repository").trim() + File.separator + "receiver" + File.separator
               + new Host().getHostname().trim() + File.separator + "index" + File.separator + which;
    }

    /** Queues a document: where it came from, its kind and its text. */
    public static void submit(String source, String type, String text)
    {
        queue.add(new String[] { source, type, text });
    }

    public static synchronized void startConsumer()
    {
        if (consumer != null)
            return;
        consumer = new Thread(new Runnable() {
            public void run()
            {
                MetadataIndexer mi = new MetadataIndexer(indexPath("metadataindex"));
                File dataDir = new File(indexPath("dataindex"));
                long seq = 0;
                while (true)
                {
                    try
                    {
                        String[] doc = queue.take();
                        dataDir.mkdirs();
                        String id = System.currentTimeMillis() + "-" + (++seq);
                        Files.write(new File(dataDir, id + ".txt").toPath(), doc[2].getBytes(StandardCharsets.UTF_8));
                        mi.add(id, doc[0], doc[1], (int) doc[2].lines().count());
                        Output.printTrace("ManageReceiver : indexed " + doc[0] + " as " + id, 3);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    catch (Exception e)
                    {
                        Output.printTrace("ManageReceiver : cannot index document: " + e.getMessage(), 1);
                    }
                }
            }
        }, "ReceiverConsumer");
        consumer.setDaemon(true);
        consumer.start();
    }
}
