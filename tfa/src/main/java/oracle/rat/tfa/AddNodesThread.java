/*
 * Runs a background loop that keeps the TFA host list in step with the cluster node list. At start
 * it sends a setmaster message to the other TFA hosts. Every five minutes it rebuilds clusterNodes
 * from olsnodes output, or from crsconfig_params, and adds listed nodes that TFA lacks. Each added
 * node must pass a port and hash-key check or be listed by olsnodes with a known TFA port. Hosts
 * that appear in neither list are deleted. On node type "ODA" with an install type other than "GI"
 * the loop never starts, and otherwise only an interrupt ends it.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;

public class AddNodesThread extends Thread
{
  /**
   * Swapped for a new set on every setClusterNodes call, so an empty CRS list leaves it empty, and
   * the removal step then does nothing.
   */
  private Set<String> clusterNodes = new HashSet<String>();
  /**
   * Written only inside run, on ODA or on interrupt; once true, the loop exits after the current
   * pass.
   */
  private boolean     stopThread   = false;

  /**
   * Execution method. Called when the thread starts
   */
  @Override
  public void run()
  {
    Output.printTrace("Started Add Nodes Thread...", 3);
    boolean isOda = false;
    // Both checks must hold; an ODA node with install type GI still runs the sync loop.
    if (Properties.getInstance().getNodeType().equals("ODA") && (!Properties.getInstallType().equals("GI")))
    {
    	isOda = true;
    }

    if (isOda)
    {
      Output.printTrace("Installing on ODA, so stopping AddNodesThread...", 3);
      stopThread = true;
    }
    else
    {
      String localhost = (new Host()).getHostname().trim();

      List<String> hostsInTFA = TFAHost.getHostsInTFA();
      // With more than one host, hosts are synced and the master is set before the broadcast; with
      // exactly one, the local host is master; with none, nothing is sent.
      if (hostsInTFA.size() > 1)
      {
        TFAHostManager.syncHostsOnTFAStart();
        TFAHostManager.setMasterNode(false);

        // The message has the form "<localhost>:setmaster:<master>", e.g. "node1:setmaster:node2",
        // and goes to every other TFA host on the collector path.
        String strBM = localhost + ":setmaster:" + Global.master_node;
        BroadcastMessage bm = new BroadcastMessage(strBM);
        bm.broadcast();
      }
      else if (hostsInTFA.size() == 1)
      {
        Global.master_node = localhost;
        String strBM = localhost + ":setmaster:" + Global.master_node;
        BroadcastMessage bm = new BroadcastMessage(strBM);
        bm.broadcast();
      }

      while (!stopThread)
      {

        try
        {
          // Without a CRS home there is neither an olsnodes binary nor crsconfig_params to read,
          // so the pass is skipped and only the sleep runs.
          if (Properties.crsHome != null)
          {
            setClusterNodes();
  
            // Read after setClusterNodes, so each pass compares the newest cluster set with the
            // current TFA hosts.
            List<String> tfaHosts = TFAHost.getHostsInTFA();
            Output.printTrace("hosts already added to TFA : " + tfaHosts, 3);
  
            // Add cluster nodes that are not yet present in TFA
            for (String node : clusterNodes)
            {
              // The reassignment changes only the loop variable, not the set; the lower-cased name
              // is what gets compared with the TFA host names.
              node = node.trim().toLowerCase();
              
              if (!tfaHosts.contains(node))
              {
                Output.printTrace("Host " + node + " is not present in TFA. Trying to add host to TFA", 3);
                
                // The CRS check runs first and stores the node's port as a side effect; the
                // olsnodes path is only a fallback. On either path, a name in the removed-hosts
                // file is never added.
                if (isHostPartOfCRSCluster(node))
                {
                  Output.printTrace("Node " + node + " is part of CRS cluster", 3);
  
                  if (!isRemovedNode(node))
                  {
                    Output.printTrace("Add Node " + node, 3);
                    TFAHostManager.addHost(node, "blah", "blah", "/blah");
                  }
                }
                else if (isHostInOLSNodes(node))
                {
                  String port = SocketManager.getTFAPort(node);
                  if (port != null)
                  {
                    Output.printTrace("Node " + node + " is part of OLS nodes", 3);
                    if (!isRemovedNode(node))
                    {
                      Output.printTrace("Add Node " + node, 3);
                      TFAHostManager.addHost(node, "blah", "blah", "/blah");
                    }
                  }
                  else
                  {
                    Output.printTrace("Could not determine the port on which TFA is listening in " + node, 3);
                  }
                }
                else
                {
                  Output.printTrace("Could not add host " + node + " as its not part of CRS cluster or OLS nodes", 3);
                }
              }
            }
  
            // Check if nodes are removed from cluster and remove them from TFA
            if (clusterNodes.size() > 0 && tfaHosts.size() > 1 && clusterNodes.size() != tfaHosts.size())
            {
              // Host(s) has been removed from cluster.
              // Check which host is not part of CRS cluster and remove from TFA
              for (String tfaNode : tfaHosts)
              {
                // The local host is never removed. Cluster names, like TFA's, are in lower case.
                if (!clusterNodes.contains(tfaNode) && !tfaNode.equalsIgnoreCase(localhost))
                {
                  // A size mismatch is what starts the removal check. Example: cluster {a,b}, TFA
                  // {a,b,c}, local host a, so only c is examined. c is dropped only if "olsnodes
                  // -f" does not list it either.
                  List<String> olsNodes = getOLSNodeList("-f");
                  if (!(olsNodes.contains(tfaNode)))
                  {
                    // The node is marked removed before the database delete; other nodes are told
                    // only if the delete succeeds.
                    TFAHostManager.updateRemovedNode(tfaNode);
  
                    TFAHostDA hostDA = new TFAHostDA();
                    Output.printTrace("Removing Host: " + tfaNode, 1);
                    // delete reports whether a record existed for the name; when it returns false,
                    // nothing is sent to the other nodes.
                    if (hostDA.pIdx.delete(tfaNode))
                    {
                      Output.printTrace("Host: " + tfaNode + " deleted", 1);
                      TFAHostManager.removeFromOtherNodes(tfaNode);
                    }
                  }
                }
              }
            }
          } // end if block - if CRS is not null
          else
          {
            Output.printTrace("AddNodesThread : CRS Home is not set. Will sleep for 5 minutes and restart", 3);
          }

          Output.printTrace("AddNodes thread sleep begin", 3);
          // 300000 ms is five minutes between passes.
          Thread.sleep(300000);
          Output.printTrace("AddNodes thread sleep end", 3);
        }
        catch (InterruptedException ie)
        {
          // An interrupt is the only way out of the loop. Any other exception is logged, and the
          // thread still sleeps before the next pass.
          Output.printTrace("Caught interrupt signal in AddNodes thread...", 3);
          stopThread = true;
        }
        catch (Exception e)
        {
          // Any other exception ends the pass early, so the remaining add and remove work waits
          // for the next pass after this five-minute sleep.
          Output.printTrace("Exception occurred in AddNodes thread..." + e.getMessage(), 3);
          e.printStackTrace();
          try
          {
            Thread.sleep(300000);
          }
          catch (InterruptedException ie)
          {
            Output.printTrace("Caught interrupt signal in AddNodes thread...", 3);
            stopThread = true;
          }
        }
      } // End of while(!stopThread) block
    } // End of else block - if ODA
  }

  /**
   * While CRS runs, olsnodes output is used unless it is empty or any line contains "failure" or
   * "unable to communicate". Then, and whenever CRS is down, the node list comes from
   * crsconfig_params. Example: olsnodes printing "Node1" and "node2" gives {node1, node2}, and one
   * error line switches to the file.
   */
  public void setClusterNodes() throws IOException
  {
    boolean isOLS = false;
    // Check if CRS is not down.
    if (Utilities.isCRSRunning())
    {
      List<String> olsNodes = getOLSNodeList();
      Output.printTrace("OLS Node List : " + olsNodes, 3);
      if (olsNodes.size() > 0)
      {
        isOLS = true;
      }

      for (String olsNode : olsNodes)
      {
        if ((olsNode.toLowerCase().contains("failure")) || (olsNode.toLowerCase().contains("unable to communicate")))
        {
          isOLS = false;
          break;
        }
      }

      if (isOLS)
      {
        clusterNodes = new HashSet<String>(olsNodes);
      }
    }

    if (!isOLS)
    {
      List<String> crsNodes = getCRSNodeList();
      Output.printTrace("CRS Node List : " + crsNodes, 3);
      clusterNodes = new HashSet<String>(crsNodes);
    }
  }

  /**
   * The node set is loaded only when empty, so a lookup that found nothing is tried again on the
   * next call.
   */
  public Set<String> getClusterNodes() throws IOException
  {
    if (clusterNodes.size() == 0)
    {
      setClusterNodes();
    }
    return clusterNodes;
  }

  /**
   * A host counts as a CRS member only when its TFA port is found and its hash key equals the
   * local one. The port is put into the global port mapping and written to file before the hash
   * check. It is removed and the file rewritten when the check fails.
   */
  private boolean isHostPartOfCRSCluster(String host) throws IOException
  {
    boolean part = false;

    // If TFA port is determined for the host...
    String remotePort = SocketManager.getTFAPort(host);

    if (remotePort == null)
    {
      Output.printTrace("Could not determine the port on which TFA is listening in " + host, 3);
      part = false;
    }
    else
    {
      Output.printTrace("Port on which TFA is listening in node " + host + " : " + remotePort, 3);

      Map<String, Integer> portMapping = Global.getPortMapping();
      portMapping.put(host, Integer.valueOf(remotePort));
      Output.printTrace("AddNodes : Updating portMapping for node " + host + " with port " + remotePort, 3);
      // Write portMapping, as determined remote port...
      Properties.writePortMappingToFile(portMapping);
      Output.printTrace("AddNodes : After determining remotePort, portMapping in Global : " + Global.getPortMapping(),
                        3);

      // Check if hashes match between the nodes...
      String localHash = getHashKey((new Host()).getHostname().trim());
      String remoteHash = getHashKey(host);

      if (remoteHash != null && localHash != null && remoteHash.equals(localHash))
      {
        part = true;
      }
      else
      {
        part = false;
        Global.getPortMapping().remove(host);
        Properties.writePortMappingToFile(portMapping);
      }
    }

    return part;
  }

  /**
   * Returns false while CRS is down, since the list stays empty. The match is exact against
   * trimmed, lower-cased olsnodes lines.
   */
  private boolean isHostInOLSNodes(String host) throws IOException
  {
    boolean part = false;

    List<String> olsNodeList = new ArrayList<String>();
    if (Utilities.isCRSRunning())
    {
      olsNodeList = getOLSNodeList();
    }

    if (olsNodeList.contains(host))
    {
      part = true;
    }

    Output.printTrace("Is " + host + " part of OLSNodes : " + part, 3);
    return part;
  }

  /**
   * Reads the removed-hosts file and returns true only on an exact line match, with no trimming or
   * case folding, so a line "Node1" does not block "node1". A missing file means not removed, and
   * on a read error the lines already read are still checked.
   */
  private boolean isRemovedNode(String node) throws IOException
  {
    BufferedReader reader = null;
    List<String> removedHosts = new ArrayList<String>();
    String line;

    if ((new File(Properties.removedHostsFile)).exists())
    {
      try
      {
        reader = new BufferedReader(new FileReader(Properties.removedHostsFile));
        while ((line = reader.readLine()) != null)
          removedHosts.add(line);
      }
      catch (FileNotFoundException e)
      {
        Output.print("AddNodes : FileNotFoundException encountered in isRemovedNode");
      }
      catch (IOException e)
      {
        Output.print("AddNodes : IOException encountered in isRemovedNode");
      }
      finally
      {
        if (null != reader)
          reader.close();
      }

      if (removedHosts.contains(node))
      {
        Output.printTrace(node + " has been removed from TFA, cannot be added by AddNodesThread", 3);
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the hash key of the given host, or null if it cannot be obtained.
   */
  private String getHashKey(String hostName) throws IOException
  {
    Output.printTrace("Getting hashKey for " + hostName, 3);
    String hashKey = null;
    BufferedReader reader = null;
    String localhost = (new Host()).getHostname().trim();
    // The local key needs no socket; only remote hosts are asked over the network.
    if (hostName.equals(localhost))
    {
      hashKey = GPNPProfileXMLReader.getInstance().getHashKey();
    }
    else
    {

      SSLSocket socket = null;

      try
      {
        String line;
        // The request is "<localhost>:gethashkey:"; the peer answers with lines ending in "DONE".
        String serverMessage = localhost + ":gethashkey:";

        socket = SocketManager.getSecureSocketConnection(hostName.trim(), Global.getSocketPort(), Properties.trustStore,
                                       Properties.trustStorePassword);
        if (socket == null)
        {
          Output.printTrace("Could not connect to socket on " + hostName, 1);
          return hashKey;
        }
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.println(serverMessage);

        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // Each line overwrites the last, so only the final line before DONE or end of stream is
        // kept; an empty reply leaves null.
        while (((line = reader.readLine()) != null) && !line.equals("DONE"))
        {
          hashKey = line;
        }
      }
      catch (Exception e)
      {
        // Connect and read errors are logged here, and null is returned to the caller.
        Output.print("AddNodesThread : Exception in getting hash key for " + hostName);
      }
      finally
      {
        if (null != reader)
          reader.close();
        if (null != socket && !socket.isClosed())
          socket.close();
      }

    }
    return hashKey;
  }

  /**
   * Returns an empty list when the olsnodes binary is absent or cannot be run. Lines are trimmed
   * and lower-cased, as TFA holds host names, and blank lines are kept as empty names.
   */
  private List<String> getOLSNodeList() throws IOException
  {
    List<String> nodes = new ArrayList<String>();
    File olsNodesCmd = new File(Properties.crsHome + File.separator + "bin" + File.separator + "olsnodes");
    BufferedReader reader = null;

    String line = null;
    if (olsNodesCmd.exists())
    {
      String cmd = Properties.crsHome + File.separator + "bin" + File.separator + "olsnodes";

      Process process = null;
      try
      {

        process = Runtime.getRuntime().exec(cmd);
        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        while ((line = reader.readLine()) != null)
        {
          Output.printTrace("OLSNode : " + line, 3);
          nodes.add(line.trim().toLowerCase());
        }
      }
      catch (Exception e)
      {
        Output.print("AddNodesThread : Exception in getting OLS node list");
      }
      finally
      {
        if (null != reader)
          reader.close();
      }
    }

    return nodes;
  }

  /**
   * Like the no-argument form, but it appends args to the command and catches every exception,
   * close errors included, so it declares no IOException. Only the removal step calls it, with
   * "-f".
   */
  private List<String> getOLSNodeList(String args)
  {
    List<String> nodes = new ArrayList<String>();
    File olsNodesCmd = new File(Properties.crsHome + File.separator + "bin" + File.separator + "olsnodes");

    String line = null;
    if (olsNodesCmd.exists())
    {
      // The command is one string, which Runtime.exec splits on whitespace into the binary and its
      // arguments.
      String cmd = Properties.crsHome + File.separator + "bin" + File.separator + "olsnodes " + args;
      Process process = null;
      try
      {
        process = Runtime.getRuntime().exec(cmd);
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        while ((line = reader.readLine()) != null)
        {
          Output.printTrace("OLS Node : " + line, 3);
          nodes.add(line.trim().toLowerCase());
        }

        reader.close();
      }
      catch (Exception e)
      {
        Output.print("AddNodesThread : Exception in getting OLS Node list with arguments");
      }
    }

    return nodes;
  }

  /**
   * Takes the first line starting with NODELIST= or NODE_NAME_LIST=, whichever comes first, splits
   * its value on commas and lower-cases each part without trimming. For example,
   * "NODELIST=Node1,node2" gives [node1, node2], and "a, b" gives "a" and " b". A missing file or
   * key gives an empty list.
   */
  private List<String> getCRSNodeList() throws IOException
  {
    List<String> nodes = new ArrayList<String>();
    File crsParamsFile = new File(Properties.crsHome + File.separator + "crs" + File.separator + "install" +
                                  File.separator + "crsconfig_params");

    Output.printTrace("Getting CRS nodelist from " + crsParamsFile.getAbsolutePath(), 3);

    if (crsParamsFile.exists())
    {
      BufferedReader reader = null;
      String line = null;
      String nodeList = null;
      try
      {
        reader = new BufferedReader(new FileReader(crsParamsFile.getAbsolutePath()));
        
        while ((line = reader.readLine()) != null)
        {
          if (line.startsWith("NODELIST="))
          {
            // 9 and 15 are the lengths of "NODELIST=" and "NODE_NAME_LIST=", so only the value is
            // kept.
            String list = line.substring(9);
            Output.printTrace("Node List : " + list, 3);
            nodeList = list;
            break;
          }
          else if (line.startsWith("NODE_NAME_LIST="))
          {
            String list = line.substring(15);
            Output.printTrace("Node List : " + list, 3);
            nodeList = list;
            break;
          }
        }
      }
      catch (FileNotFoundException e)
      {
        Output.print("AddNodesThread : FileNotFoundException for " + crsParamsFile.getAbsolutePath());
      }
      catch (IOException e)
      {
        Output.print("AddNodesThread : IOException in getting CRS node list");
      }
      finally
      {
        if (null != reader)
          reader.close();
      }

      if (nodeList != null)
      {
        String nodeArray[] = nodeList.split(",");
        for (String node : nodeArray)
        {
          nodes.add(node.toLowerCase());
        }
      }
    }

    return nodes;

  }
}
