/*
 * Derives a cluster-wide identifier from the peer profile under Properties.crsHome: the root
 * element's two attributes are joined with a colon, hashed and written as 64 hex digits. The
 * single instance holds no state, so every call reads the file afresh and a changed crsHome takes
 * effect at once.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * The GPnP profile of this node (<crs_home>/gpnp/profiles/peer/profile.xml). Its hash key, the
 * SHA-256 of the root element's ClusterName and ClusterUId, is the same on every node of one
 * cluster.
 */
public class GPNPProfileXMLReader {

    private static GPNPProfileXMLReader instance;

    /**
     * Synchronized so two first callers cannot each create an instance.
     */
    public static synchronized GPNPProfileXMLReader getInstance()
    {
        if (instance == null)
            instance = new GPNPProfileXMLReader();
        return instance;
    }

    /** The hash key, or null when the profile cannot be read. */
    public String getHashKey()
    {
        File profile = new File(Properties.crsHome + File.separator + "gpnp" + File.separator + "profiles"
                                + File.separator + "peer" + File.separator + "profile.xml");
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(profile).getDocumentElement();
            String id = root.getAttribute("ClusterName") + ":" + root.getAttribute("ClusterUId");
            byte[] h = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, h) reads the digest as positive; %064x pads with zeros, so a digest
            // starting with byte 00 still gives 64 digits instead of 62.
            return String.format("%064x", new BigInteger(1, h));
        }
        catch (Exception e)
        {
            // A missing file, bad XML or unset crsHome all end here, traced at level 1.
            Output.printTrace("GPNPProfileXMLReader : cannot read " + profile + ": " + e.getMessage(), 1);
            return null;
        }
    }
}
