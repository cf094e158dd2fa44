/*
 * Starts the collector process in a fixed order: Properties from the home, log files,
 * tfa_setup.txt values into Global, then the store, then the named files, and only then the
 * scanner and collector threads. startCollector loads keys, the trust store password,
 * configuration and receivers into RGlobal and Properties before starting the SSL listener, which
 * answers other hosts' one-line commands, and the background threads. producerAction lets this
 * host repeat the master's producer commands locally.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;

/**
 * Starts the collector: TFAMain <tfa_home> [file ...]. Loads the TFA home, opens its store, marks
 * the named files for scanning and starts the collector threads.
 */
public class TFAMain {

  public static void main(String[] args) {
    if (args.length < 1) {
      Output.print("Usage: TFAMain <tfa_home> [file ...]");
      System.exit(1);
    }
    // Properties is set up from the home first; every later step reads its paths from it.
    Properties.getInstance(args[0]);
    Properties.setTraceLogFile();
    Properties.setSysLogFile(Properties.getSysLogFile());
    loadSettings();
    DbManager.getInstance();
    LogFile.writeLog("TFAMain: Start : " + Utilities.getDateTime());
    // Arguments after the home are log files; each is stored before the scanner starts.
    for (int i = 1; i < args.length; i++)
      markForScanning(args[i]);
    startScanning();
    startCollector();
  }

  /** Scan settings: optional keys of tfa_setup.txt. */
  private static void loadSettings() {
    // Missing keys take the defaults shown; a value that is not a number makes parseInt or
    // parseLong throw and ends startup, while parseBoolean reads anything but true, in any case,
    // as false.
    java.util.Properties p = Properties.loadFile(Properties.tfaPropertiesFile);
    Global.setTraceLevel(Integer.parseInt(p.getProperty("TRACE_LEVEL", "1").trim()));
    Global.setSocketPort(Integer.parseInt(p.getProperty("SOCKET_PORT", "5001").trim()));
    Global.setSaveRestartPoint(Boolean.parseBoolean(p.getProperty("SAVE_RESTART_POINT", "true").trim()));
    Global.setSkipScanThreshold(Long.parseLong(p.getProperty("SKIP_SCAN_THRESHOLD", "500").trim()));
    Global.setAllowZips(Boolean.parseBoolean(p.getProperty("ALLOW_ZIPS", "false").trim()));
    Global.setFireZipsInRT(Boolean.parseBoolean(p.getProperty("FIRE_ZIPS_IN_RT", "true").trim()));
    Global.setFireZipsInOD(Boolean.parseBoolean(p.getProperty("FIRE_ZIPS_IN_OD", "true").trim()));
    Global.setInternalSearchString(Boolean.parseBoolean(p.getProperty("INTERNAL_SEARCH_STRING", "true").trim()));
  }

  /**
   * Records the file (once: a known file keeps its analysis point) and marks it for scanning.
   * alert_<SID>.log is a database alert log (DBALERT); other files under .../rdbms/<db>/<SID>/
   * belong to that instance; an alert*.log under a crs directory is the cluster alert log (CRSALERT).
   */
  public static void markForScanning(String path) {
    File f = new File(path).getAbsoluteFile();
    String name = f.getName();
    // Splitting on the quoted separator gives the path segments; an absolute path starts with an
    // empty one.
    List<String> segs = Arrays.asList(f.getPath().split(Pattern.quote(File.separator)));
    int r = segs.indexOf("rdbms");
    String type = null, component = null, database = null, instance = null;
    // The rdbms directory must be followed by a database, an instance and at least one more
    // segment before the file name: for /u01/diag/rdbms/orcl/orcl1/trace/x.trc, database is orcl
    // and instance orcl1, while in /x/rdbms/orcl/orcl1.trc nothing is set.
    if (r >= 0 && r + 2 < segs.size() - 1) {
      component = "rdbms";
      database = segs.get(r + 1);
      instance = segs.get(r + 2);
    }
    if (name.matches("alert_.+\\.log")) {
      type = "DBALERT";
      component = "rdbms";
      // Strips alert_ and .log, so alert_orcl1.log gives orcl1; the file name wins over the
      // directory for the instance, and without an rdbms directory the database is taken to be the
      // instance.
      instance = name.substring(6, name.length() - 4);
      if (database == null)
        database = instance;
    } else if (segs.contains("crs") && name.startsWith("alert")) {
      type = "CRSALERT";
      component = "crs";
    }
    FileEntityDA da = new FileEntityDA();
    // Only an unknown path gets a new entity with its size, modification time and first date; a
    // known one keeps its stored record, while the ScanFileEntity below is stored on every call.
    if (da.pIdx.get(f.getPath()) == null) {
      FileEntity fe = new FileEntity(f.getPath(), name, type, component, database, instance, new Host().getHostname(),
                                     f.length(), new Date(f.lastModified()), 0);
      fe.setFirstTimestamp(firstDate(f, fe));
      fe.store(da);
    }
    new ScanFileEntity(f.getPath()).store();
    LogFile.writeLog("TFAMain: Marked for scanning : " + f.getPath() + " type " + type + " instance " + instance);
  }

  /** The first date in the file, where its analysis starts; null when it has none. */
  private static Date firstDate(File f, FileEntity fe) {
    // Reads line by line until MatchDates finds a date, so a file without one is read to its end;
    // a read error also gives null.
    try (BufferedReader br = new BufferedReader(new FileReader(f))) {
      String line;
      while ((line = br.readLine()) != null) {
        DateSearchResult dsr = MatchDates.getInstance().searchForDate(line.trim(), fe);
        if (dsr != null)
          return dsr.getDateFound();
      }
    } catch (IOException e) {
      Output.printTrace("TFAMain : cannot read " + f, 2);
    }
    return null;
  }

  /** The instance monitor and the real-time scanner; at exit the scanner saves its restart points. */
  private static void startScanning() {
    new InstanceMonitor().start();
    final TFAScanningMainRT scanner = new TFAScanningMainRT();
    scanner.start();
    // The hook stops the real-time scanner and waits at most 30 seconds for its thread to end; an
    // interrupt cuts the wait short.
    DbManager.beforeClose = new Runnable() {
      public void run() {
        scanner.stopRTScanner();
        try {
          scanner.join(30000);
        } catch (InterruptedException ie) {
          // exit anyway
        }
      }
    };
  }

  /**
   * The collector: its keys (internal/rcollectorkey.store, name=encryptedKey), the password of its
   * key and trust store (internal/ssl.properties), its settings, main receiver and hosts come from
   * the home; then the listener and the collector threads start.
   */
  static void startCollector() {
    Integer port = loadCollector();
    try {
      // A listener failure is only reported; the other collector threads still start.
      startListener();
    } catch (Exception e) {
      Output.print("TFAMain : cannot listen on port " + Global.getSocketPort() + ": " + e.getMessage());
    }
    new AddNodesThread().start();
    new Thread(new TFAPollingThread(), "TFAPollingThread").start();
    new CellDiscoveryThread().start();
    // FileMonitor15 only starts when the main receiver's port is known; a missing
    // r.send.data.realtime counts as false.
    if (port != null)
      new Thread(new FileMonitor15(RGlobal.mainReceiver, port, RGlobal.collectorKeys.get(new Host().getHostname().trim()),
                                   Boolean.TRUE.equals(RGlobal.kvBool.get("r.send.data.realtime"))), "FileMonitor15").start();
  }

  /** Loads what the collector threads need; returns the main receiver's port (null when unknown). */
  static Integer loadCollector() {
    String localhost = new Host().getHostname().trim();
    String internal = Properties.tfaHome + File.separator + "internal" + File.separator;
    // The file keeps name=encryptedKey; every key is decrypted into RGlobal.collectorKeys, while
    // keys itself stays encrypted.
    java.util.Properties keys = Properties.loadFile(internal + "rcollectorkey.store");
    for (String name : keys.stringPropertyNames())
      RGlobal.collectorKeys.put(name, EncryptionUtil.decrypt(keys.getProperty(name)));
    String pass = Properties.loadFile(internal + "ssl.properties").getProperty("trustStorePass");
    if (pass != null)
      Properties.trustStorePassword = EncryptionUtil.decrypt(pass);
    ConfigManager.load();
    // A fresh store then lists at least this host.
    if (TFAHost.getHostsInTFA().isEmpty())
      TFAHostManager.addHost(localhost, "", "", Properties.tfaHome);
    TopicManager.get_mainreceiver();
    // The port is the main receiver's entry in Global's port mapping; with no main receiver or no
    // entry it is null and no receiver is added.
    Integer port = RGlobal.mainReceiver == null ? null : Global.getPortMapping().get(RGlobal.mainReceiver);
    // A receiver is only stored when none is, and it gets its key still encrypted, as read from
    // rcollectorkey.store.
    if (port != null && new TFAReceiverDA().pIdx.count() == 0)
      TFAReceiverManager.addReceiver(localhost, RGlobal.mainReceiver, port, keys.getProperty(RGlobal.mainReceiver));
    return port;
  }

  /**
   * Listens with SSL on Global.getSocketPort() (key store Properties.trustStore) for the lines
   * other hosts send, "sender:command[:argument]", one a connection: gethashkey (answered with the
   * hash key, then DONE), setmaster:<host>, removehost:<host> and the master's stopproducer,
   * startmonitor and resetoosmonitor (producerAction).
   */
  static void startListener() throws Exception {
    final ServerSocket server = SocketManager.getSecureServerSocket(Global.getSocketPort(), Properties.trustStore,
                                                                   Properties.trustStorePassword);
    Thread t = new Thread("TFAListener") {
      public void run() {
        while (true) {
          try (Socket s = server.accept()) {
            // A peer that connects and sends nothing is dropped after 10 seconds, so it cannot
            // hold the single listener thread for long.
            s.setSoTimeout(10000);
            String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            // Only the first line is read and a[0], the sender, is not used; a closed connection
            // gives a null line and an empty cmd, which falls through every branch without a
            // trace.
            String[] a = line == null ? new String[0] : line.split(":");
            String cmd = a.length > 1 ? a[1].trim() : "";
            String arg = a.length > 2 ? a[2].trim() : "";
            if (cmd.equals("gethashkey")) {
              // gethashkey is the only command that gets a reply; the autoflush writer sends each
              // line as printed, before the socket is closed.
              PrintWriter out = new PrintWriter(s.getOutputStream(), true);
              out.println(GPNPProfileXMLReader.getInstance().getHashKey());
              out.println("DONE");
            } else if (cmd.equals("setmaster") && !arg.isEmpty()) {
              // setmaster and removehost with an empty argument fall to the last branch and are
              // only traced.
              Global.master_node = arg;
            } else if (cmd.equals("removehost") && !arg.isEmpty()) {
              // The host is deleted from the store and then recorded in the removed-hosts file;
              // nothing is broadcast again from here.
              new TFAHostDA().pIdx.delete(arg);
              TFAHostManager.updateRemovedNode(arg);
            } else if (cmd.matches("stopproducer|startmonitor|resetoosmonitor")) {
              producerAction(cmd);
            } else if (line != null) {
              Output.printTrace("TFAMain : not served: " + line, 3);
            }
          } catch (Exception e) {
            // A failure ends only this connection; the loop keeps accepting.
            Output.printTrace("TFAMain : listener: " + e.getMessage(), 3);
          }
        }
      }
    };
    // Daemon, so the listener alone does not keep the process alive.
    t.setDaemon(true);
    t.start();
  }

  /**
   * Carries out the master's producer broadcast on this host as TFAPollingThread.process_action
   * does on the master, without broadcasting it again.
   */
  static void producerAction(String cmd) {
    // A fresh TFAPollingThread is made only to call its producer methods; it is not started.
    TFAPollingThread pt = new TFAPollingThread();
    if (cmd.equals("stopproducer")) {
      pt.stopProducer();
      ConfigManager.set("r.send.data.realtime", "false", "BOOLEAN");
      return;
    }
    // Both start paths set keeprunning and turn real-time sending on before starting; stopproducer
    // turns it off only after stopping.
    FileMonitor15.keeprunning = true;
    ConfigManager.set("r.send.data.realtime", "true", "BOOLEAN");
    if (cmd.equals("startmonitor"))
      pt.startProducer();
    else
      pt.resetAndStartMonitor();
  }
}
