package oracle.rat.tfa.receiver;

import oracle.rat.tfa.entity.Host;

/**
 * The receiver that takes the data of this host's collectors.
 */
public class TopicManager {

    /** The main receiver where it is known, else this host. */
    public static String getTopic()
    {
        return RGlobal.mainReceiver != null ? RGlobal.mainReceiver : new Host().getHostname().trim();
    }
}
