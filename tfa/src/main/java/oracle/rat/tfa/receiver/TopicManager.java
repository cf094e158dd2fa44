package oracle.rat.tfa.receiver;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;

/**
 * The receiver that takes the data of this host's collectors.
 */
public class TopicManager {

    /** The main receiver where it is known, else this host. */
    public static String getTopic()
    {
        return RGlobal.mainReceiver != null ? RGlobal.mainReceiver : new Host().getHostname().trim();
    }

    /** Sets RGlobal.mainReceiver from MAIN_RECEIVER= in the collector's tfa_setup.txt. */
    public static void get_mainreceiver()
    {
        String name = Properties.loadFile(Properties.tfaPropertiesFile).getProperty("MAIN_RECEIVER", "").trim();
        if (!name.isEmpty())
            RGlobal.mainReceiver = name;
    }
}
