package oracle.rat.tfa.receiver;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.monitor.FileAlterationMonitor;

/**
 * Settings of the receiver, typed as rconfig.properties gives them (kvStr, kvInt, kvBool), and the
 * state the collector side shares between its threads.
 */
public class RGlobal {

    public static Map<String, String> kvStr = new ConcurrentHashMap<String, String>();
    public static Map<String, Integer> kvInt = new ConcurrentHashMap<String, Integer>();
    public static Map<String, Boolean> kvBool = new ConcurrentHashMap<String, Boolean>();

    /** Key of each host, by host name. */
    public static Map<String, String> collectorKeys = new ConcurrentHashMap<String, String>();
    public static String mainReceiver;
    public static Map<String, TimerTask> activeThreads = new ConcurrentHashMap<String, TimerTask>();
    public static Map<String, FileAlterationMonitor> activeFAMThreads = new ConcurrentHashMap<String, FileAlterationMonitor>();

    static
    {
        kvInt.put("r.port", 5000);
        kvBool.put("r.send.collections", false);
        kvBool.put("r.send.data.realtime", false);
    }

    /**
     * Sets name to value as type STRING, INTEGER or BOOLEAN; a null value leaves the setting as it
     * was.
     */
    public static void setProperty(String name, String value, String type)
    {
        if (value == null)
            return;
        if ("INTEGER".equals(type))
            kvInt.put(name, Integer.parseInt(value.trim()));
        else if ("BOOLEAN".equals(type))
            kvBool.put(name, Boolean.parseBoolean(value.trim()));
        else
            kvStr.put(name, value);
    }
}
