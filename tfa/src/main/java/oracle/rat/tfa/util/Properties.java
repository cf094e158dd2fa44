/*
 * Keeps the paths and settings of one home directory in static fields that the rest of the program
 * reads directly; the Properties object itself carries no state. getInstance(home) rebuilds those
 * fields when the home changes: it reads the setup file first, then derives the log, internal and
 * output paths. The trace-log and port-mapping helpers build on these fields, so a home must be
 * loaded before they are used.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Locations and settings of the TFA home this process runs on. getInstance(home) loads the home:
 * the files below it and the keys of its tfa_setup.txt.
 */
public class Properties {

    private static Properties instance;

    /**
     * Set by getInstance(home), and used by getInstance() to load the same home again.
     */
    public static String tfaHome;
    public static String tfaPropertiesFile;
    public static String crsHome;
    public static String oracleBase;
    public static String installType = "TYPICAL";
    public static String nodeType = "";
    /**
     * Lower-cased once when the class loads, so callers compare it with lower-case names.
     */
    public static String platform = System.getProperty("os.name").toLowerCase();
    public static String logDir;
    public static String traceLogFile;
    public static String sysLogFile;
    public static String rconfigPropertiesFile;
    public static String receiverKeyStore;
    public static String receiverKeyStorePassword;
    public static String removedHostsFile;
    public static String alertlogXMLFile;
    public static String alertlogClusterXMLFile;
    public static String genericXMLFile;
    public static boolean isSupportMode = false;

    public static synchronized Properties getInstance()
    {
        // With no instance yet, this loads tfaHome if one was set, otherwise a fixed default path.
        if (instance == null)
            return getInstance(tfaHome != null ? tfaHome : "C:" + File.separator + "tfa_home");
        return instance;
    }

    public static synchronized Properties getInstance(String home)
    {
        // The same home returns the loaded instance without reading the setup file again; any
        // other home reloads the fields.
        if (instance != null && home.equals(tfaHome))
            return instance;
        instance = new Properties();
        tfaHome = home;
        tfaPropertiesFile = home + File.separator + "tfa_setup.txt";
        // Runs before the paths below are derived; keys missing from the file leave their fields
        // as they were.
        readSetupFile();
        // logDir defaults to home/log only when nothing has set it yet.
        if (logDir == null)
            logDir = home + File.separator + "log";
        String internal = home + File.separator + "internal" + File.separator;
        removedHostsFile = internal + ".removedHosts";
        portMappingFile = internal + "portmapping.txt";
        trustStore = internal + "tfa.jks";
        String output = home + File.separator + "output" + File.separator;
        // The output directory is created here, so the XML files named below can be written
        // without further checks.
        new File(output).mkdirs();
        alertlogXMLFile = output + "alertlog.xml";
        alertlogClusterXMLFile = output + "alertlogcluster.xml";
        genericXMLFile = output + "generic.xml";
        return instance;
    }

    /** KEY=value lines; each key begins its line. */
    private static void readSetupFile()
    {
        if (!new File(tfaPropertiesFile).exists())
            return;
        try (BufferedReader br = new BufferedReader(new FileReader(tfaPropertiesFile)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                // Prefix tests mean only a key at the very start of a line counts, and the value
                // is all the text after the equals sign, untrimmed; a repeated key takes its last
                // value.
                if (line.startsWith("CRS_HOME="))
                    crsHome = line.substring("CRS_HOME=".length());
                else if (line.startsWith("ORACLE_BASE="))
                    oracleBase = line.substring("ORACLE_BASE=".length());
                else if (line.startsWith("INSTALL_TYPE="))
                    installType = line.substring("INSTALL_TYPE=".length());
                else if (line.startsWith("NODE_TYPE="))
                    nodeType = line.substring("NODE_TYPE=".length());
            }
        }
        catch (IOException e)
        {
            Output.print("Properties : IOException in readSetupFile: " + e.getMessage());
        }
    }

    public String getNodeType()
    {
        return nodeType;
    }

    public static String getInstallType()
    {
        return installType;
    }

    public static String getLogTime()
    {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; the time is in
        // the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /** The trace log of the process, in logDir. */
    public static void setTraceLogFile()
    {
        // Creates logDir first, so the trace file can be appended to at once.
        new File(logDir).mkdirs();
        traceLogFile = logDir + File.separator + "trace.log";
    }

    public static String getSysLogFile()
    {
        // Only builds the path; setSysLogFile must be called with it before LogFile writes there.
        return logDir + File.separator + "syserror.log";
    }

    public static void setSysLogFile(String file)
    {
        // Creates the parent directories before the path is published in sysLogFile.
        new File(file).getParentFile().mkdirs();
        sysLogFile = file;
    }

    public static String getUserName()
    {
        return System.getProperty("user.name");
    }

    /** The user name as it may stand in a file name: what is not a letter, digit, '.' or '-' becomes '_'. */
    public static String getEscapedUserName(String userName)
    {
        return userName.replaceAll("[^A-Za-z0-9.\\-]", "_");
    }

    /** The key=value settings of file; none where it cannot be read. */
    public static java.util.Properties loadFile(String file)
    {
        java.util.Properties p = new java.util.Properties();
        try (java.io.FileInputStream in = new java.io.FileInputStream(file))
        {
            p.load(in);
        }
        catch (IOException e)
        {
            // A missing or unreadable file gives an empty set rather than an exception.
            Output.printTrace("Properties : cannot read " + file + ": " + e.getMessage(), 1);
        }
        return p;
    }

    /** The trimmed value of key, or null where p lacks it. */
    public static String getTFAProperty(java.util.Properties p, String key)
    {
        String value = p.getProperty(key);
        // Trimmed, so spaces around a value in the file do not reach callers.
        return value == null ? null : value.trim();
    }

    // Collector: the SSL key and trust store of this host (its password is set by TFAMain from
    // internal/ssl.properties), the TFA port of each host (host=port lines).
    public static String trustStore;
    public static String trustStorePassword;
    public static String portMappingFile;

    /** True once cells have been configured ("tfactl cell configure" records it in internal/cells.configured). */
    public static boolean isExadataConfigured()
    {
        // Only the marker file's existence is checked, not its contents.
        return new File(tfaHome + File.separator + "internal" + File.separator + "cells.configured").exists();
    }

    public static synchronized void writePortMappingToFile(Map<String, Integer> portMapping)
    {
        new File(portMappingFile).getParentFile().mkdirs();
        // FileWriter without append truncates the file, so it holds exactly the entries of this
        // map.
        try (java.io.PrintWriter pw = new java.io.PrintWriter(new java.io.FileWriter(portMappingFile)))
        {
            for (Map.Entry<String, Integer> e : portMapping.entrySet())
                pw.println(e.getKey() + "=" + e.getValue());
        }
        catch (IOException e)
        {
            Output.print("Properties : cannot write " + portMappingFile + ": " + e.getMessage());
        }
    }
}
