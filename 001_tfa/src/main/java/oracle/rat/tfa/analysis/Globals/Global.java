package oracle.rat.tfa.analysis.Globals;

import java.util.Vector;

import oracle.rat.tfa.entity.EventMapEntity;

/**
 * Settings shared by the threads of the process.
 */
public class Global {

    public static String master_node;
    public static boolean printAllEntities = false;

    private static int traceLevel = 1;
    private static int maxLogSize = 50 * 1024 * 1024;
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

    public static void addToCriticalEvents(EventMapEntity event)
    {
        criticalEvents.add(event);
    }
}
