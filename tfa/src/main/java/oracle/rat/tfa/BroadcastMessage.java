/*
 * Sends a one-line text message to every other TFA node: it opens an SSL socket to each, writes
 * the message and closes the socket. No reply is read. The cluster field picks the source of host
 * names, TFAReceiver records for "receiver" and TFAHost records otherwise. Peers that cannot be
 * reached are skipped, and the rest still receive the message.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class BroadcastMessage
{
  private String message;
  /**
   * Must be set before broadcast, which calls equalsIgnoreCase on it; any value other than
   * "receiver", including the default "collector", sends to TFA hosts.
   */
  private String cluster;
  private boolean ack;

  public BroadcastMessage()
  {
  }

  /**
   * @param message
   */
  public BroadcastMessage(String message)
  {
    // Defaults to the collector path with ack false.
    this(message, "collector", false);
  }

  /**
   * @param message
   * @param cluster
   */
  public BroadcastMessage(String message, String cluster)
  {
    this(message, cluster, false);
  }

  /**
   * @param message
   * @param ack
   */
  public BroadcastMessage(String message, boolean ack)
  {
    this(message, "collector", ack);
  }

  /**
   * @param message
   * @param cluster
   * @param ack
   */
  public BroadcastMessage(String message, String cluster, boolean ack)
  {
    this.message = message;
    this.cluster = cluster;
    this.ack = ack;
  }

  public void broadcast()
  {
    if (cluster.equalsIgnoreCase("receiver"))
    {
      broadcastInR();
    }
    else
    {
      broadcastInC();
    }
  }

  public void broadcastInC()
  {
    SSLSocket   socket     = null;
    PrintWriter out        = null;
    EntityCursor<TFAHost>       cursor     = null;
    String      nodeName   = null;
    String      localhost  = (new Host()).getHostname().trim();
    CursorConfig cursorConfig = new CursorConfig();
    // Read-uncommitted lets the cursor see host records that other writers have not yet committed,
    // without waiting on their locks.
    cursorConfig.setReadUncommitted(true);

    try
    {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
      for (Iterator<TFAHost> iterator = cursor.iterator(); iterator.hasNext();)
       {
         TFAHost h = iterator.next();
        nodeName = h.getHostname().trim();

        Output.printTrace("BroadcastMessage.broadcastInC: NodeName=" + nodeName, 3);

        // Do not send any message to yourself.
        if (nodeName.equalsIgnoreCase(localhost) == true) continue;

        Output.printTrace("BroadcastMessage.broadcastInC: Make socket con to: " + nodeName, 3);
        // Every peer is reached on the one global socket port; a null socket means the host could
        // not be reached, so it is skipped.
        socket = SocketManager.getSecureSocketConnection(nodeName, Global.getSocketPort(), Properties.trustStore,
                                       Properties.trustStorePassword);
        if (null == socket)
         continue;

        // A peer that fails is logged and the others still get the message.
        try
        {
          out = new PrintWriter(socket.getOutputStream(), true);
          // With autoflush, println sends the line at once; the socket is closed right after, so
          // the peer gets exactly one line per broadcast.
          out.println(message);

          if (!socket.isClosed())
            socket.close();
        }
        catch (UnknownHostException e)
        {
          Output.printTrace("Don't know about host: " + nodeName, 1);
        }
        catch (IOException e)
        {
          Output.printTrace("Couldn't get I/O for the connection to " + "Host : " + nodeName, 1);
          e.printStackTrace();
        }
      }
    }
    finally
    {
      if (null != out)
        out.close();

      // Closing the cursor here runs even when a send throws an unchecked exception, so the cursor
      // is released in every case.
      if (null != cursor)
        cursor.close();
    }
  }

  /**
   * Works like broadcastInC, but names come from each TFAReceiver's receivername attribute; its
   * trace lines still carry the broadcastInC label.
   */
  public void broadcastInR()
  {
    SSLSocket   socket     = null;
    PrintWriter out        = null;
    EntityCursor<TFAReceiver> cursor   = null;
    String      nodeName   = null;
    String      localhost  = (new Host()).getHostname().trim();
    CursorConfig cursorConfig = new CursorConfig();
    cursorConfig.setReadUncommitted(true);

    try
    {
      cursor = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(null, cursorConfig);
      for (Iterator<TFAReceiver> iterator = cursor.iterator(); iterator.hasNext();)
       {
         TFAReceiver h = iterator.next();
        nodeName = h.getAttr("receivername").trim();

        Output.printTrace("BroadcastMessage.broadcastInC: NodeName=" + nodeName, 3);

        // Do not send any message to yourself.
        if (nodeName.equalsIgnoreCase(localhost) == true) 
        {
          continue;
        }

        Output.printTrace("BroadcastMessage.broadcastInC: Make socket con to: " + nodeName, 3);
        socket = SocketManager.getSecureSocketConnection(nodeName, Global.getSocketPort(), Properties.trustStore,
                                       Properties.trustStorePassword);
        if (null == socket)
          continue;

        try
        {
          out = new PrintWriter(socket.getOutputStream(), true);
          out.println(message);

          if (!socket.isClosed())
            socket.close();
        }
        catch (UnknownHostException e)
        {
          Output.printTrace("Don't know about host: " + nodeName, 1);
        }
        catch (IOException e)
        {
          Output.printTrace("Couldn't get I/O for the connection to " + "Host : " + nodeName, 1);
          e.printStackTrace();
        }
      }
    }
    finally
    {
      if (null != out)
        out.close();

      if (null != cursor)
        cursor.close();

    }
  }
}
