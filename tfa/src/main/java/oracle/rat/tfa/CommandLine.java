/*
 * Serves the receiver's admin commands by reading and rewriting small line-based state files, one
 * whole file per change. processCommandFromReceiver parses the message, picks a branch by the
 * command word and builds a reply list that ends with DONE; getcollectorkey and unknown commands
 * return at once instead. The private helpers share one pattern: read() loads trimmed non-blank
 * lines, find() and put() look a name up by the prefix name plus separator, and write() replaces
 * the file. Receiver changes queue an updatereceivers action for each collector in actions.txt,
 * which each collector then takes one at a time with getpollingthreadaction.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Output;

/**
 * The admin commands a receiver carries out in its own process. The receiver keeps its state in
 * plain files under the TFA home:
 * internal/rcollectorkey.store (name=encryptedKey, a line a collector),
 * receiver/internal/collectors.txt (name:port), receiver/internal/receivers.txt (name:port, the
 * receivers besides this one) and receiver/internal/actions.txt (collector:action, oldest first).
 */
public class CommandLine {

    /**
     * This receiver's own host name; receivers() puts hostname:r.port at the head of every
     * receiver list it builds.
     */
    public static String hostname;
    public static String logDir;
    public static String logFile;
    public static String userName;
    public static String escapedUserName;

    /**
     * Carries out msg, "sender:command[:arguments]". Every reply line but the last goes to out (when
     * given); the last one is returned, for the caller to send. Null for an unknown command or a
     * collector that has no key.
     */
    public static synchronized String processCommandFromReceiver(PrintWriter out, String msg, String tfaHome, String port)
    {
        // cmd and arg fall back to empty strings when fields are missing, so a short message ends
        // as an unknown command (null) rather than an index error.
        String[] a = msg.split(":");
        String cmd = a.length > 1 ? a[1].trim() : "";
        String arg = a.length > 2 ? a[2].trim() : "";
        List<String> reply = new ArrayList<String>();
        String keyStore = tfaHome + File.separator + "internal" + File.separator + "rcollectorkey.store";
        String dir = tfaHome + File.separator + "receiver" + File.separator + "internal" + File.separator;
        String collectors = dir + "collectors.txt", receivers = dir + "receivers.txt", actions = dir + "actions.txt";
        try
        {
            if (cmd.equals("getcollectorkey"))
            {
                // Returns the stored value as it is, still encrypted, straight to the caller, with
                // no reply lines and no DONE: for collector c1 and the line c1=XYZ the answer is
                // c1:XYZ.
                String key = find(read(keyStore), arg, "=");
                return key == null ? null : arg + ":" + key;
            }
            else if (cmd.equals("addcollectornode"))
            {
                // Needs name, port and key in a[2], a[3] and a[4];
                // sender:addcollectornode:c1:9000:k splits into exactly 5 fields.
                if (a.length < 5)
                    reply.add("FAILED - usage addcollectornode:<name>:<port>:<key>");
                else
                {
                    // The key is stored encrypted and the port goes to collectors.txt; put() drops
                    // any older line of the same name first, so adding a collector again replaces
                    // it.
                    put(keyStore, arg, "=", EncryptionUtil.encrypt(a[4].trim()));
                    put(collectors, arg, ":", a[3].trim());
                    reply.add("Collector " + arg + " added");
                }
            }
            else if (cmd.equals("getcollectornodes"))
            {
                // Only the names go out, one reply line each; an empty or missing collectors.txt
                // gives just DONE.
                for (String l : read(collectors))
                    reply.add(l.split(":")[0]);
            }
            else if (cmd.equals("syncreceivernodes"))
            {
                // Full name:port lines, with this receiver first.
                reply.addAll(receivers(receivers));
            }
            else if (cmd.equals("printreceivers"))
            {
                for (String l : receivers(receivers))
                    reply.add(l.split(":")[0]);
            }
            else if (cmd.equals("printhosts") || cmd.equals("printhostsandport"))
            {
                // Receivers, this one first, come before collectors; printhosts strips the port,
                // printhostsandport keeps name:port.
                List<String> hosts = receivers(receivers);
                hosts.addAll(read(collectors));
                for (String l : hosts)
                    reply.add(cmd.equals("printhosts") ? l.split(":")[0] : l);
            }
            else if (cmd.equals("updaternodes") || cmd.equals("removereceiver"))
            {
                // removereceiver only needs a name; updaternodes also needs the port in a[3].
                if (arg.isEmpty() || (cmd.equals("updaternodes") && a.length < 4))
                    reply.add("FAILED - usage " + cmd + (cmd.equals("updaternodes") ? ":<name>:<port>" : ":<name>"));
                else if (cmd.equals("updaternodes"))
                {
                    // put() moves the receiver to the end of receivers.txt whether it was new or
                    // already listed.
                    put(receivers, arg, ":", a[3].trim());
                    reply.add("Receiver " + arg + " updated");
                }
                else if (find(read(receivers), arg, ":") == null)
                    reply.add("Receiver " + arg + " not found");
                else
                {
                    put(receivers, arg, ":", null);
                    reply.add("Receiver " + arg + " removed");
                }
                // Here reply holds exactly one line; only a real change, updated or removed,
                // queues updatereceivers for every collector behind any actions already waiting.
                // An IOException above skips this, as control jumps to the catch.
                if (!reply.get(0).startsWith("FAILED") && !reply.get(0).endsWith("not found"))
                    for (String l : read(collectors))
                        append(actions, l.split(":")[0] + ":updatereceivers");
            }
            else if (cmd.equals("getpollingthreadaction"))
            {
                // Takes the oldest action queued for collector arg: the first line starting with
                // arg: is removed and the file rewritten, so each action is handed out once. With
                // c1:updatereceivers and c2:updatereceivers queued, arg c1 yields updatereceivers
                // and leaves only the c2 line; with nothing for arg the reply is NONE.
                List<String> queued = read(actions);
                String action = "NONE";
                for (int i = 0; i < queued.size(); i++)
                    if (queued.get(i).startsWith(arg + ":"))
                    {
                        action = queued.remove(i).substring(arg.length() + 1);
                        write(actions, queued);
                        break;
                    }
                reply.add(action);
            }
            else
                return null;
        }
        catch (IOException e)
        {
            // A failed file operation still ends in DONE, with the FAILED line sent before it.
            Output.printTrace("CommandLine : " + cmd + " failed: " + e.getMessage(), 1);
            reply.add("FAILED - " + e.getMessage());
        }
        // DONE is always the last entry and becomes the return value; every line before it is
        // written to out, and with a null out those lines are not sent anywhere.
        reply.add("DONE");
        if (out != null)
            for (int i = 0; i < reply.size() - 1; i++)
                out.println(reply.get(i));
        return reply.get(reply.size() - 1);
    }

    /** This receiver (host:r.port), then the receivers added with updaternodes. */
    private static List<String> receivers(String file) throws IOException
    {
        List<String> l = read(file);
        // r.port comes from RGlobal.kvInt; this entry is only prepended in memory and never
        // written to receivers.txt.
        l.add(0, hostname + ":" + RGlobal.kvInt.get("r.port"));
        return l;
    }

    private static List<String> read(String file) throws IOException
    {
        File f = new File(file);
        List<String> l = new ArrayList<String>();
        // A missing file reads as an empty list; lines are trimmed and blank ones skipped, so
        // callers never see blanks.
        if (f.exists())
            for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                if (!s.trim().isEmpty())
                    l.add(s.trim());
        return l;
    }

    private static void write(String file, List<String> lines) throws IOException
    {
        // Creates the parent directory on first write; the whole file is replaced each time.
        new File(file).getParentFile().mkdirs();
        Files.write(new File(file).toPath(), lines, StandardCharsets.UTF_8);
    }

    private static void append(String file, String line) throws IOException
    {
        // Read-modify-write of the whole file; the new line goes last, keeping oldest-first order.
        List<String> l = read(file);
        l.add(line);
        write(file, l);
    }

    /** The value of name's line ("name" sep "value"), or null. */
    private static String find(List<String> lines, String name, String sep)
    {
        for (String l : lines)
            if (l.startsWith(name + sep))
                return l.substring(name.length() + sep.length());
        return null;
    }

    /** Replaces name's line with name sep value, or drops it where value is null. */
    private static void put(String file, String name, String sep, String value) throws IOException
    {
        List<String> l = read(file);
        // Every line of the name is removed before the new one is added, so duplicates cannot
        // build up through put().
        for (Iterator<String> i = l.iterator(); i.hasNext();)
            if (i.next().startsWith(name + sep))
                i.remove();
        if (value != null)
            l.add(name + sep + value);
        write(file, l);
    }
}
