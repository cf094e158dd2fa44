package oracle.rat.tfa.entity;

import java.util.HashMap;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * A receiver this collector sends to, with its attributes by name: receivername, ip (the collector
 * host it serves), group (that host, for removeGroup_collector), port, key, load.
 */
@Entity
public class TFAReceiver {

    @PrimaryKey
    private String receivername;
    private HashMap<String, String> attrs = new HashMap<String, String>();

    private TFAReceiver()
    {
    }

    public TFAReceiver(String receivername)
    {
        this.receivername = receivername;
        attrs.put("receivername", receivername);
    }

    public String getAttr(String name)
    {
        return attrs.get(name);
    }

    /** The attribute as a number, -1 where it is not set. */
    public int getAttrI(String name)
    {
        String v = attrs.get(name);
        return v == null ? -1 : Integer.parseInt(v.trim());
    }

    public void setAttr(String name, String value)
    {
        attrs.put(name, value);
    }
}
