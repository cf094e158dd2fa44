package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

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
    Properties.getInstance(args[0]);
    Properties.setTraceLogFile();
    Properties.setSysLogFile(Properties.getSysLogFile());
    loadSettings();
    DbManager.getInstance();
    LogFile.writeLog("TFAMain: Start : " + Utilities.getDateTime());
    for (int i = 1; i < args.length; i++)
      markForScanning(args[i]);
    startScanning();
  }

  /** Scan settings: optional keys of tfa_setup.txt. */
  private static void loadSettings() {
    java.util.Properties p = new java.util.Properties();
    try (FileInputStream in = new FileInputStream(Properties.tfaPropertiesFile)) {
      p.load(in);
    } catch (IOException e) {
      Output.printTrace("TFAMain : no settings read from " + Properties.tfaPropertiesFile, 2);
    }
    Global.setTraceLevel(Integer.parseInt(p.getProperty("TRACE_LEVEL", "1").trim()));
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
    List<String> segs = Arrays.asList(f.getPath().split(Pattern.quote(File.separator)));
    int r = segs.indexOf("rdbms");
    String type = null, component = null, database = null, instance = null;
    if (r >= 0 && r + 2 < segs.size() - 1) {
      component = "rdbms";
      database = segs.get(r + 1);
      instance = segs.get(r + 2);
    }
    if (name.matches("alert_.+\\.log")) {
      type = "DBALERT";
      component = "rdbms";
      instance = name.substring(6, name.length() - 4);
      if (database == null)
        database = instance;
    } else if (segs.contains("crs") && name.startsWith("alert")) {
      type = "CRSALERT";
      component = "crs";
    }
    FileEntityDA da = new FileEntityDA();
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
}
