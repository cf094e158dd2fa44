/*
 * Adds and removes stored TFAReceiver records through TFAReceiverDA. A receiver's group is the
 * collector host it was added for, and removeGroup_collector matches on that group.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.util.Output;

/**
 * The stored receivers of this collector.
 */
public class TFAReceiverManager
{
  /** Stores (or replaces) the receiver that serves the collector host ip, in that host's group. */
  public static void addReceiver(String ip, String receiverName, int port, String key)
  {
    // Port and load are kept as string attributes, load starting at 0; ip and group both hold the
    // collector host.
    TFAReceiver r = new TFAReceiver(receiverName);
    r.setAttr("ip", ip);
    r.setAttr("group", ip);
    r.setAttr("port", String.valueOf(port));
    r.setAttr("key", key);
    r.setAttr("load", "0");
    new TFAReceiverDA().pIdx.put(r);
    Output.printTrace("TFAReceiverManager : added receiver " + receiverName + ":" + port + " for " + ip, 1);
  }

  /** Drops the receivers of the collector host's group, so they are no longer polled. */
  public static void removeGroup_collector(String host, String localhostname)
  {
    TFAReceiverDA rda = new TFAReceiverDA();
    List<String> names = new ArrayList<String>();
    EntityCursor<TFAReceiver> cursor = rda.pIdx.entities();
    try
    {
      // Names are gathered while the cursor is open and deleted only after finally has closed it,
      // so the store is not changed under an open cursor and the cursor is released even if
      // iteration fails.
      for (TFAReceiver r : cursor)
        if (host.equals(r.getAttr("group")))
          names.add(r.getAttr("receivername"));
    }
    finally
    {
      cursor.close();
    }
    // A group with no receivers deletes nothing and traces an empty list.
    for (String name : names)
      rda.pIdx.delete(name);
    Output.printTrace("TFAReceiverManager : removed receivers " + names + " of collector " + host, 1);
  }
}
