package oracle.rat.tfa.analysis.Globals;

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
}
