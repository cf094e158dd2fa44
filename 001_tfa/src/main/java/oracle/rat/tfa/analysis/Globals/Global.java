package oracle.rat.tfa.analysis.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.rat.tfa.util.Properties;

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

    // Collector: the port TFA listens on in every host, and the TFA port of each host (and
    // receiver) by name, read from Properties.portMappingFile on first use.
    private static int socketPort = 5001;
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
        if (portMapping != null && Properties.portMappingFile.equals(portMappingRead))
            return portMapping;
        portMapping = new ConcurrentHashMap<String, Integer>();
        portMappingRead = Properties.portMappingFile;
        if (new File(portMappingRead).exists())
        {
            try (BufferedReader br = new BufferedReader(new FileReader(portMappingRead)))
            {
                String line;
                while ((line = br.readLine()) != null)
                    if (line.indexOf('=') > 0)
                        portMapping.put(line.substring(0, line.indexOf('=')).trim(),
                                        Integer.valueOf(line.substring(line.indexOf('=') + 1).trim()));
            }
            catch (IOException | NumberFormatException e)
            {
                System.out.println("Global : cannot read " + portMappingRead + ": " + e.getMessage());
            }
        }
        return portMapping;
    }
}
