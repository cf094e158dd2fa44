/*
 * Polls /proc every five seconds from a daemon thread and keeps the shared static instances vector
 * equal to the set of SIDs whose pmon process is running. refresh() first builds the current set,
 * then adds newly seen SIDs, tracing each, and drops those that are gone, so readers of instances
 * see it change in place; an interrupt ends the thread.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import oracle.rat.tfa.util.Output;

/**
 * Keeps the list of database instances running on this host: those with a process named
 * ora_pmon_<SID> (the first word of its command line, read from /proc).
 */
public class InstanceMonitor extends Thread {

  public static Vector<String> instances = new Vector<String>();
  private String printfac = "MONITOR";

  public InstanceMonitor() {
    super("InstanceMonitor");
    setDaemon(true);
  }

  public void run() {
    while (true) {
      refresh();
      try {
        Thread.sleep(5000);
      } catch (InterruptedException ie) {
        return;
      }
    }
  }

  /** Brings instances in step with the running ora_pmon_<SID> processes. */
  public void refresh() {
    Vector<String> running = new Vector<String>();
    // Without /proc, listFiles gives null, running stays empty and every known instance is
    // dropped.
    File[] procs = new File("/proc").listFiles();
    for (int i = 0; procs != null && i < procs.length; i++) {
      if (!procs[i].getName().matches("\\d+"))
        continue;
      try {
        String cmd = new String(Files.readAllBytes(new File(procs[i], "cmdline").toPath()));
        // cmdline separates arguments with NUL bytes, so the first word ends at a NUL or
        // whitespace; 9 is the length of ora_pmon_, so ora_pmon_orcl1 gives orcl1 and a bare
        // ora_pmon_ is ignored.
        String name = cmd.split("[\\s\\x00]", 2)[0];
        if (name.startsWith("ora_pmon_") && name.length() > 9 && !running.contains(name.substring(9)))
          running.add(name.substring(9));
      } catch (IOException e) {
        // the process has ended
      }
    }
    for (String sid : running) {
      if (!instances.contains(sid)) {
        Output.printTrace("Instance running : " + sid, printfac, 3);
        instances.add(sid);
      }
    }
    // Changing the Vector in place keeps the same object, which other threads may hold.
    instances.retainAll(running);
  }
}
