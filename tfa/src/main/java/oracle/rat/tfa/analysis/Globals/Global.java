/*
 * Process-wide settings held in static fields with plain getters and setters, read by every
 * thread; only getPortMapping is synchronized. getPortMapping loads the name=port file lazily into
 * one shared concurrent map and reloads it only when Properties.portMappingFile names another
 * path; callers that put into the returned map change it for everyone.
 */
package oracle.rat.tfa.analysis.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.util.Properties;

/**
 * Settings shared by the threads of the process.
 */
public class Global {

    /**
     * Master node's host name, set by TFAHostManager.setMasterNode or by another host's setmaster
     * line; null until then.
     */
    public static String master_node;
    public static boolean printAllEntities = false;

    /**
     * Default used until TFAMain reads TRACE_LEVEL.
     */
    private static int traceLevel = 1;
    /**
     * 50 MB, 52428800 bytes: the size past which TFALogMonitorThread rotates a log file.
     */
    private static int maxLogSize = 50 * 1024 * 1024;
    /**
     * Number of rotated copies kept, name.1 to name.10 by default.
     */
    private static int maxLogCount = 10;

    public static int getTraceLevel()
    {
        return traceLevel;
    }

    public static void setTraceLevel(int level)
    {
        traceLevel = level;
    }

    public static int getMaxLogSize()
    {
        return maxLogSize;
    }

    public static void setMaxLogSize(int size)
    {
        maxLogSize = size;
    }

    public static int getMaxLogCount()
    {
        return maxLogCount;
    }

    public static void setMaxLogCount(int count)
    {
        maxLogCount = count;
    }

    // Collector: the port TFA listens on in every host, and the TFA port of each host (and
    // receiver) by name, read from Properties.portMappingFile on first use.
    private static int socketPort = 5001;
    /**
     * Loaded lazily; portMappingRead is the path it was loaded from, so a changed
     * Properties.portMappingFile forces a reload.
     */
    private static Map<String, Integer> portMapping;
    private static String portMappingRead;

    public static int getSocketPort()
    {
        return socketPort;
    }

    public static void setSocketPort(int port)
    {
        socketPort = port;
    }

    public static synchronized Map<String, Integer> getPortMapping()
    {
        // Properties.portMappingFile must be set before the first call, since new File(null) below
        // throws NullPointerException.
        if (portMapping != null && Properties.portMappingFile.equals(portMappingRead))
            return portMapping;
        // A reload builds a fresh map, so entries put into the old one but not written to the file
        // are lost.
        portMapping = new ConcurrentHashMap<String, Integer>();
        portMappingRead = Properties.portMappingFile;
        if (new File(portMappingRead).exists())
        {
            try (BufferedReader br = new BufferedReader(new FileReader(portMappingRead)))
            {
                String line;
                // hostA = 5000 gives hostA mapped to 5000 after trimming; lines with no = or
                // starting with = are skipped, and a port that is not a number stops reading
                // there, keeping the entries before it.
                while ((line = br.readLine()) != null)
                    if (line.indexOf('=') > 0)
                        portMapping.put(line.substring(0, line.indexOf('=')).trim(),
                                        Integer.valueOf(line.substring(line.indexOf('=') + 1).trim()));
            }
            catch (IOException | NumberFormatException e)
            {
                // Goes to standard output rather than Output, and the partly filled map is still
                // returned.
                System.out.println("Global : cannot read " + portMappingRead + ": " + e.getMessage());
            }
        }
        return portMapping;
    }

    // Scan settings (TFAMain reads them from tfa_setup.txt)
    private static boolean saveRestartPoint = true;
    private static long skipScanThreshold = 500;
    private static boolean allowZips = false;
    private static boolean fireZipsInRT = true;
    private static boolean fireZipsInOD = true;
    private static boolean internalSearchString = true;

    /** Events that call for a collection of the files around them. */
    public static Vector<EventMapEntity> criticalEvents = new Vector<EventMapEntity>();

    public static boolean getSaveRestartPoint()
    {
        return saveRestartPoint;
    }

    public static void setSaveRestartPoint(boolean b)
    {
        saveRestartPoint = b;
    }

    /** Files larger than this many MB are only scanned from their end. */
    public static long getSkipScanThreshold()
    {
        return skipScanThreshold;
    }

    public static void setSkipScanThreshold(long mb)
    {
        skipScanThreshold = mb;
    }

    public static boolean isAllowZips()
    {
        return allowZips;
    }

    public static void setAllowZips(boolean b)
    {
        allowZips = b;
    }

    public static boolean isFireZipsInRT()
    {
        return fireZipsInRT;
    }

    public static void setFireZipsInRT(boolean b)
    {
        fireZipsInRT = b;
    }

    public static boolean isFireZipsInOD()
    {
        return fireZipsInOD;
    }

    public static void setFireZipsInOD(boolean b)
    {
        fireZipsInOD = b;
    }

    public static boolean isInternalSearchString()
    {
        return internalSearchString;
    }

    public static void setInternalSearchString(boolean b)
    {
        internalSearchString = b;
    }

    /**
     * Vector is synchronized, so events can be added from several threads.
     */
    public static void addToCriticalEvents(EventMapEntity event)
    {
        criticalEvents.add(event);
    }
}
