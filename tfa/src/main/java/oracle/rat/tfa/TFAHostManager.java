/*
 * Manages cluster membership through the stored TFAHost records, Global's shared port mapping and
 * master node, and the removed-hosts file. A null from SocketManager.getTFAPort leaves a host out,
 * both from the port mapping update and from the master choice. Removal is spread by a broadcast
 * line that the other hosts' TFAMain listeners act on.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * The stored TFA hosts of the cluster: adding, removing and choosing the master node.
 */
public class TFAHostManager
{
  /** Records the TFA port of each stored peer that answers in the port mapping. */
  public static void syncHostsOnTFAStart()
  {
    String localhost = new Host().getHostname().trim();
    Map<String, Integer> portMapping = Global.getPortMapping();
    for (String host : TFAHost.getHostsInTFA())
    {
      // The local host is never probed; a peer whose port lookup gives null keeps whatever mapping
      // entry it already had.
      String port = host.equalsIgnoreCase(localhost) ? null : SocketManager.getTFAPort(host);
      if (port != null)
        portMapping.put(host, Integer.valueOf(port));
    }
    // getPortMapping hands out the cached map itself, so the puts above are visible in memory at
    // once; the file is then rewritten with the whole map.
    Properties.writePortMappingToFile(portMapping);
  }

  /**
   * Unless force is false and the master is a stored host, the master becomes the first by name of
   * this host and the stored hosts that answer on the TFA port, so every node picks the same one.
   */
  public static void setMasterNode(boolean force)
  {
    List<String> hosts = TFAHost.getHostsInTFA();
    if (!force && Global.master_node != null && hosts.contains(Global.master_node))
      return;
    String localhost = new Host().getHostname().trim();
    String master = localhost;
    // Ascending order makes the first answering host below localhost the lowest answering one:
    // with hosts a, b, c on host b, an answering a becomes master, a silent a leaves b, since c
    // sorts after b. The comparison is case-sensitive.
    Collections.sort(hosts);
    for (String host : hosts)
    {
      if (host.compareTo(master) < 0 && SocketManager.getTFAPort(host) != null)
      {
        master = host;
        break;
      }
    }
    Global.master_node = master;
    Output.printTrace("TFAHostManager : master node is " + master, 1);
  }

  public static void addHost(String hostname, String version, String buildId, String tfaHome)
  {
    new TFAHostDA().pIdx.put(new TFAHost(hostname, version, buildId, tfaHome));
    Output.printTrace("TFAHostManager : added host " + hostname, 1);
  }

  /** Adds the host to the removed-hosts file, once. */
  public static synchronized void updateRemovedNode(String hostname)
  {
    File f = new File(Properties.removedHostsFile);
    try
    {
      // An exact whole-line match means the host is already listed; synchronized keeps two callers
      // from both appending it.
      if (f.exists() && Files.readAllLines(f.toPath()).contains(hostname))
        return;
      f.getParentFile().mkdirs();
      try (PrintWriter pw = new PrintWriter(new FileWriter(f, true)))
      {
        pw.println(hostname);
      }
    }
    catch (IOException e)
    {
      Output.print("TFAHostManager : cannot update " + f + ": " + e.getMessage());
    }
  }

  /** Tells the other hosts to drop the host too (answered by their TFAMain listener). */
  public static void removeFromOtherNodes(String hostname)
  {
    // The message is sender:removehost:host, the form TFAMain's listener splits into command and
    // argument.
    new BroadcastMessage(new Host().getHostname().trim() + ":removehost:" + hostname).broadcast();
  }
}
