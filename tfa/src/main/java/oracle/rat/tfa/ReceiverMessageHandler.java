/*
 * Serves one TLS connection from a collector node: it runs a key-based mutual check, then reads
 * colon-separated command lines and answers each on the same socket until the peer closes, says
 * Bye or asks for a health check. The collector's stored key and a set of administrative commands
 * are handled by CommandLine on the non-root port, which is read from a file under the TFA home.
 * File and data transfers run on worker threads that read the socket's raw input stream directly,
 * sharing it with the command loop's reader. The handler always closes its writer, reader and
 * socket when it finishes.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.Bugfiles;
import oracle.rat.tfa.receiver.MetadataIndexer;
import oracle.rat.tfa.receiver.MetadataSearcher;
import oracle.rat.tfa.receiver.ProcessCollection;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.RequestHelperString;
import oracle.rat.tfa.receiver.SearchJsonReceiver;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.receiver.TransferData;
import oracle.rat.tfa.receiver.TransferFile;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.RandomString;

/**
 * Handles one accepted socket per instance; the static tfaHome and nonRootPort are shared by every
 * handler, so the most recent constructor call or handshake decides their values.
 */
public class ReceiverMessageHandler implements Runnable {

  private SSLSocket socket = null;
  private String repos = null;
  private String ipath = null;
  private String mpath = null;
  private SearchJsonReceiver sjr = null;
  private MetadataIndexer mi = null;
  private MetadataSearcher ms = null;
  private static String tfaHome = null;

  /**
   * Set from the port file at the start of each handshake, before getCollectorKey reads it; it
   * stays -1 if no usable port was found.
   */
  public static int nonRootPort;

  /**
   * Both index paths sit under the configured repository and this host's name, for example
   * <repository>/receiver/<host>/index/dataindex; the repository setting must already be present
   * in RGlobal.kvStr, since it is trimmed here.
   */
  public ReceiverMessageHandler(SSLSocket socket, SearchJsonReceiver sjr, MetadataIndexer mi, MetadataSearcher ms, String tfaHome) {
    this.socket = socket;
    this.repos = RGlobal.kvStr.get("r.repository");
    String hostname = new Host().getHostname().trim();
    this.mpath = this.repos.trim() + File.separator + "receiver" + File.separator + hostname + File.separator + "index" + File.separator + "metadataindex";
    this.ipath = this.repos.trim() + File.separator + "receiver" + File.separator + hostname + File.separator + "index" + File.separator + "dataindex";
    this.sjr = null;
    this.mi = mi;
    this.ms = ms;
    ReceiverMessageHandler.tfaHome = tfaHome;
  }

  /**
   * The first line must have the form collector:randomkey:sessionKey; anything else gets a single
   * FAILED reply and the socket is closed.
   */
  public void run() {

    Thread.currentThread().setName("ReceiverMessageHandler");
    Output.printTrace("Starting : ReceiverMessageHandler", 3);
    PrintWriter outWriter = null;
    BufferedReader inReader = null;
    boolean handledByNonRoot = false;
    String runMode = "receiver";

    String hostname = new Host().getHostname().trim();

    Output.printTrace("Starting : ReceiverMessageHandler - 2", 3);

    try {

      outWriter = new PrintWriter(socket.getOutputStream(),
                                  true);

      Output.printTrace("Starting : ReceiverMessageHandler - 3", 3);
      InputStream is = socket.getInputStream();
      Output.printTrace("Starting : ReceiverMessageHandler - 4", 3);
      inReader = new BufferedReader(new InputStreamReader(is));
      Output.printTrace("Starting : ReceiverMessageHandler - 5", 3);

      String inputLine = null;
      String outputLine;
      boolean closeSocket = false;

      inputLine = inReader.readLine();

      // A peer that disconnects without sending anything gets no reply.
      if (inputLine == null) {
        Output.printTrace("ReceiverMessageHandler : connection closed before a request", 3);
      } else if (inputLine.contains("randomkey")) {

        String arr[] = inputLine.split(":");

        // A line that contains "randomkey" but is not exactly three fields with randomkey in the
        // middle, such as a:b:randomkey, is rejected as invalid.
        if (arr.length == 3 && arr[1].equals("randomkey")) {
          String collector = arr[0];
          String key = arr[2];
          // The port must be stored before getCollectorKey, because that lookup sends its request
          // to the static nonRootPort.
          int nonRootPort = getNonRootPort(tfaHome);
          ReceiverMessageHandler.nonRootPort = nonRootPort;
          String actualKey = getCollectorKey(collector);

          if (actualKey != null) {
            Output.printTrace("collector found", 3);
            // The stored key is kept encrypted, so it is decrypted before use; the collector's
            // session key is then returned encrypted under the stored key, which only a holder of
            // the stored key can read.
            actualKey = EncryptionUtil.decrypt(actualKey);
            String encryptKey = EncryptionUtil.encryptStr(key, actualKey);

            outWriter.println(encryptKey);

            // Challenge: the collector must return this random message encrypted with its session key
            String messageToCollector = new RandomString(16).nextString();
            // The challenge goes out encrypted under the stored key, but the reply is decrypted
            // with the session key, so the collector must be able to both decrypt and re-encrypt
            // correctly.
            String encMessage = EncryptionUtil.encryptStr(messageToCollector, actualKey);
            outWriter.println(encMessage);
            String decryMessage = inReader.readLine();

            decryMessage = EncryptionUtil.decryptStr(decryMessage.trim(), key).trim();

            if (!decryMessage.trim().equals(messageToCollector)) {
              inputLine = "FAILED - Collector server session authetication failed";
              Output.printTrace("FAILED - Collector " + collector + " server session authetication failed", 3);
              outWriter.println(inputLine);
              key = null;
              inputLine = null;
            } else {
              // After the challenge succeeds, the collector must also send the stored key itself,
              // encrypted with the session key; only then is OK sent and the command loop entered.
              decryMessage = inReader.readLine();
              decryMessage = EncryptionUtil.decryptStr(decryMessage.trim(), key).trim();
              if (!decryMessage.trim().equals(actualKey)) {
                inputLine = "FAILED - Collector key did not match";
                Output.printTrace("FAILED - Collector " + collector + " key did not match ", 3);
                outWriter.println(inputLine);
              } else {
                inputLine = "OK";
                outWriter.println(inputLine);
                inputLine = inReader.readLine();
                // Each request line has the form agent:keyword[:options]; the loop ends when the
                // peer closes the stream or a branch sets closeSocket.
                while (inputLine != null) {
                  // Despite its name, this flag marks any request that was answered, so the
                  // unknown-action reply is skipped for it.
                  handledByNonRoot = false;
                  String fromAgent = null;
                  String keyword = null;
                  String options = null;
                  String[] argsAry = inputLine.split(":");
                  if (argsAry.length > 0) {
                    fromAgent = argsAry[0].trim();
                  }
                  if (argsAry.length > 1) {
                    keyword = argsAry[1].trim();
                  }
                  if (argsAry.length > 2) {
                    options = argsAry[2];
                  }
                  if (argsAry.length > 3) {
                    // With more than three fields, options becomes everything after the first
                    // occurrence of the keyword and its colon, so a:transferfile:/d:t1:nodeB gives
                    // /d:t1:nodeB.
                    options = inputLine.substring(inputLine.indexOf(argsAry[1]) + argsAry[1].length() + 1);
                  }

                  // The nine administrative keywords are passed, whole line included, to the
                  // non-root handler, which may also write to the collector through outWriter
                  // before its return value is sent.
                  if (isHandledByNonRoot(keyword)) {
                    outputLine = sendToNonRootMessageHandler(inputLine, Integer.toString(nonRootPort), outWriter);
                    try {
                      outWriter.println(outputLine);
                    } catch (Exception e) {
                      Output.printTrace("socket closed by collector node", 3);
                    }
                    handledByNonRoot = true;
                  } //handle the Action Command
                  else if (keyword.equals("checkTFAMain")) { //Routine check of communication health
                    outputLine = "CheckOK";
                    outWriter.println(outputLine);
                    closeSocket = true;
                  } else if (keyword.equals("getTFARunMode")) {
                    outputLine = "TFA_RUN_MODE:" + runMode;
                    outWriter.println(outputLine);
                    inputLine = "DONE";
                    outWriter.println(inputLine);
                    handledByNonRoot = true;
                  } else if (keyword.equals("Bye")) { //Bye message received
                    inputLine = "Bye";
                    outWriter.println(inputLine);
                    closeSocket = true;
                  } else if (Thread.interrupted()) { // Interrupting Thread
                    inputLine = "Closing due to Interruption";
                    outWriter.println(inputLine);
                    inputLine = "Bye";
                    outWriter.println(inputLine);
                    closeSocket = true;
                    Output.printTrace("Received Message to shutdown through Interrupt", 2);
                  } else if (keyword.equals("transferfile")) {
                    Output.printTrace("Inside transferfile " + options, 3);
                    Output.printTrace("Inside transferfile coming from " + fromAgent, 3);

                    // For the options /d:t1:nodeB the directory is /d, the tag is t1 and the
                    // sending node is nodeB; with only two fields the sending node defaults to the
                    // agent that sent the line.
                    String[] str = options.split(":");
                    String dirSelected = str[0];
                    String tag = str[1];
                    String sendingNodeName = fromAgent;

                    if (str.length > 2) {
                      sendingNodeName = str[2];
                    }

                    inputLine = "READY_TO_RECIVE_FILE";
                    outWriter.println(inputLine);
                    Thread tfThread = new Thread(new TransferFile(fromAgent, dirSelected, tag, is, sendingNodeName), "TransferFileThread");
                    tfThread.start();

                    // TransferFile reads the file from the same raw stream as the command loop, so
                    // joining keeps the loop from reading file bytes as commands; SUCCESS is sent
                    // only after the thread ends.
                    tfThread.join();
                    inputLine = "SUCCESS";
                    outWriter.println(inputLine);
                    handledByNonRoot = true;
                  } else if (keyword.equals("processbug")) {
                    System.out.println(" processbug in ReceiverMessageHandler");
                    // The first ~-separated field is skipped and the rest are key=value pairs, so
                    // x~processbug=f.txt~nthreads=4 gives file f.txt and bugid 4; a pair without =
                    // throws and ends the connection through the outer catch.
                    String[] args = options.split("~");
                    Map<String, String> optionsMap = new HashMap<String, String>();
                    for (int i = 1; i < args.length; i++) {
                      optionsMap.put(args[i].split("=")[0].trim(), args[i].split("=")[1].trim());
                    }
                    String file = optionsMap.get("processbug");
                    int bugid = Integer.parseInt(optionsMap.get("nthreads"));
                    Bugfiles receiverHandler = new Bugfiles(file, bugid);
                    receiverHandler.sendToReceiver();
                    outWriter.println("DONE");
                    handledByNonRoot = true;
                  } else if (inputLine.contains("sendsysinfo")) {

                    String[] args = options.split("~");
                    Map<String, String> optionsMap = new HashMap<String, String>();
                    for (int i = 1; i < args.length; i++) {
                      optionsMap.put(args[i].split("=")[0].trim(), args[i].split("=")[1].trim());
                    }
                    String node = optionsMap.get("node");
                    String cluster = optionsMap.get("cluster_name").trim();
                    String tfainfo = node + ".tfainfo";
                    Output.printTrace("sending " + hostname + " " + tfainfo, 3);
                    outWriter.println("DONE");
                    handledByNonRoot = true;
                  } else if (keyword.equals("transferdata")) {

                    try {
                      Output.printTrace("staring tranfer of data", 3);
                      // TransferData is started on the raw stream without a join and with no reply
                      // line; a failure to start is only logged and the request still counts as
                      // answered.
                      TransferData td = new TransferData(is);
                      td.start();
                    } catch (Exception exc) {
                      Output.printTrace("Can not transfer data", 1);
                    }

                    handledByNonRoot = true;
                  } else if (keyword.equals("sendfiletor")) {
                    Output.printTrace("actionArgs in sendfiletor: " + options, 3);
                    String dirSelected = options.split(":")[0].trim();
                    String topic = TopicManager.getTopic();
                    String bootStrapServers = topic + ":9092";

                    outWriter.println("DONE");
                    handledByNonRoot = true;

                  } else if (keyword.equals("jsonsearch")) {
                    // Pairs here use :: instead of =, so q~query::abc gives the query abc; a
                    // missing query key makes the trim below throw.
                    String[] args = options.split("~");
                    Output.printTrace("jsonsearch args: " + options, 3);
                    Map<String, String> optionsMap = new HashMap<String, String>();
                    for (int i = 1; i < args.length; i++) {
                      Output.printTrace((i) + ": " + args[i].split("::")[0].trim() + " : " + args[i].split("::")[1].trim(), 3);
                      optionsMap.put(args[i].split("::")[0].trim(), args[i].split("::")[1].trim());
                    }
                    String query = optionsMap.get("query");
                    Output.printTrace("query: " + query, 3);

                    // The search receiver is created on the first jsonsearch and reused for later
                    // searches on this connection.
                    if (this.sjr == null) {

                      Output.printTrace("Setting ipath " + this.ipath, 3);
                      this.sjr = new SearchJsonReceiver(this.ipath);
                    }

                    RequestHelperString reqStr = new RequestHelperString(sjr, mi, ms);
                    Output.printTrace("Fetching result for query " + query.trim(), 3);
                    outWriter.println(reqStr.get_result(query.trim()));
                    outputLine = "DONE";
                    outWriter.println(outputLine);
                    handledByNonRoot = true;

                  } else if (keyword.equals("processcollection")) {

                    // The collection runs in the background, so DONE only confirms that it
                    // started; the Action is marked RUNNING before the thread starts.
                    Action action = new Action("processcollection", hostname, "Collector", options);
                    action.setActionStatus("RUNNING");
                    new Thread(new ProcessCollection(action), "ProcessCollectionThread").start();

                    outWriter.println("DONE");
                    handledByNonRoot = true;

                  }

                  // Breaking here skips the unknown-action reply for checkTFAMain, Bye and the
                  // interrupt reply, none of which set the answered flag.
                  if (closeSocket)
                    break;

                  // An unrecognised keyword gets two lines, a message and FAIL, and the loop goes
                  // on to the next request.
                  if (!handledByNonRoot) {
                    Output.printTrace("Unknown Action received", 3);
                    outWriter.println("Unknown Action received");
                    outWriter.println("FAIL");
                  }

                  inputLine = inReader.readLine();
                }
                Output.printTrace("ReceiverMessageHandler : Closing and Exiting", 3);
              }
            }
          } else {

            outWriter.println("FAILED - Collector not registered ");
            Output.printTrace(" Collector " + collector + " not registered ", 3);
          }

        } else {
          Output.printTrace("received invalid request", 3);
          outWriter.println("FAILED - Invalid request ");
        }
      } else {
        outWriter.println("FAILED - Key expected to start Communication");
      }


    } catch (SSLHandshakeException ssle) {
      // A failed TLS handshake returns after the message; the finally block still closes the
      // streams and socket.
      Output.print("ReceiverMessageHandler: Certificate not found on collector, exporting certificate and reconnecting...");
      return;
    } catch (Exception ex) {
      Output.print("ReceiverMessageHandler : IOException in running ReceiverMessageHandler thread");
      ex.printStackTrace();
    } finally {
      try {
        // Closing the writer and reader first also closes the socket streams they wrap; the socket
        // is then closed too.
        if (null != outWriter)
          outWriter.close();
        if (null != inReader)
          inReader.close();
        if (null != socket)
          socket.close();
      } catch (IOException e1) {
        Output.print("ReceiverMessageHandler : Exception while closing resources: " + e1.getMessage());
      }
    }
  }

  /**
   * Sends host:getcollectorkey:name on the non-root port with no writer and returns the second
   * colon field of the reply, so KEY:abc gives abc; a null reply gives null, which run treats as
   * an unregistered collector.
   */
  public String getCollectorKey(String name) {
    String action = "getcollectorkey";
    String nodeName = new Host().getHostname().trim();
    String req = nodeName + ":" + action + ":" + name;
    String resp = sendToNonRootMessageHandler(req, Integer.toString(nonRootPort));
    String ret = null;
    if (resp != null) {
      ret = resp.split(":")[1].trim();
    }
    return ret;
  }

  /**
   * The message is trimmed and passed with the shared static tfaHome; the writer may be null when
   * no collector is to receive output directly.
   */
  public static String sendToNonRootMessageHandler(String message, String port, PrintWriter outputWriter) {
    String msg = message.trim();
    Output.printTrace("Command to process: " + msg, 1);
    return CommandLine.processCommandFromReceiver(outputWriter, msg, tfaHome, port);

  }

  public static String sendToNonRootMessageHandler(String message, String port) {
    return sendToNonRootMessageHandler(message, port, null);
  }

  public static String getHostName() {
    Host host = new Host();
    return host.getHostname();
  }

  public static int getNonRootPort(String tfaHome) {

    String filePath = tfaHome + File.separator + "internal" + File.separator + "NonRootport.txt";
    int port = -1;
    File file = new File(filePath);
    BufferedReader br = null;
    try {

      if (file.exists()) {
        String sCurrentLine;
        br = new BufferedReader(new FileReader(file));

        while ((sCurrentLine = br.readLine()) != null) {
          int comp = Integer.parseInt(sCurrentLine);
          if (comp > 0) {
            port = comp;
            break;
          }
        }
      }

    } catch (FileNotFoundException fe) {
      fe.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (br != null) br.close();
      } catch (IOException ex) {
      }
    }

    return port;
  }

  /**
   * Matching is exact and case-sensitive, and a null keyword matches nothing.
   */
  public boolean isHandledByNonRoot(String keyword) {
    boolean yes = false;
    String[] nonRootActions = {"addcollectornode", "getcollectornodes", "syncreceivernodes", "printhosts", "printhostsandport",
                               "updaternodes", "removereceiver", "getpollingthreadaction", "printreceivers"};
    for (String key : nonRootActions) {
      if (key.equals(keyword)) {
        yes = true;
        break;
      }
    }

    return yes;
  }


}
