/*
 * Resolves the local host name on every call and returns "localhost" when the name cannot be
 * resolved.
 */
package oracle.rat.tfa.entity;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This machine, as the other TFA hosts know it.
 */
public class Host {

    public String getHostname()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }
}
