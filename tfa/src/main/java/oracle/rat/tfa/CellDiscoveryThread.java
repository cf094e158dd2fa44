/*
 * Runs once to set up storage-cell configuration when it is missing. If none is configured, it
 * waits 30 minutes and checks again. Only if still unconfigured does it run "tfactl cell configure
 * -l -silent" through a shell and log each output line. If cells were configured from the start or
 * during the wait, it only logs that fact, and an interrupt during the wait ends the thread
 * without running the command.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class CellDiscoveryThread extends Thread
{
  public CellDiscoveryThread()
  {
  }

  @Override
  public void run()
  {
    Thread.currentThread().setName("CellDiscoveryThread");

    boolean isConfigured = Properties.isExadataConfigured();
    if (!isConfigured)
    {
      Output.print("Cell Discovery Thread Started...");
      BufferedReader reader = null;
      try
      {
        Output.printTrace("Sleeping for 30 minutes...", 3);
        // The check after the sleep skips the command when cells were configured in the meantime.
        Thread.sleep(30 * 60 * 1000);
        isConfigured = Properties.isExadataConfigured();
        if (!isConfigured)
        {
          String tfactlCmd = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
          String cmd = tfactlCmd + " cell configure -l -silent";
          Output.printTrace("Cell Discovery Thread Command : " + cmd, 3);

          // Passing the command through /bin/sh -c lets the shell parse the whole command line;
          // output is read until the process closes stdout, and then the process is destroyed.
          String[] args = {"/bin/sh", "-c", cmd};
          Process proc = Runtime.getRuntime().exec(args);
          reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

          String line = null;
          while ((line = reader.readLine()) != null)
          {
            Output.printTrace("Output : " + line, 3);
            Output.print("LINE : " +line);
          }

          if (proc != null)
          {
            Output.printTrace("Destroying " + proc, 3);
            proc.destroy();
          }
          reader.close();
          reader = null;
          Output.print("Cell Discovery Thread Completed...");
        }
        else
        {
          LogFile.writeLog("CellDiscoveryThread : TFA is configured with Storage Cells after sleeping for 30 min");
          Output.print("TFA is configured with Storage Cells after sleeping for 30 min");
        }
      }
      catch (IOException e1)
      {
        Output.print("CellDiscoveryThread : IOException in CellDiscoveryThread");
        e1.printStackTrace();
      }
      catch (InterruptedException e2)
      {
        Output.print("CellDiscoveryThread : InterruptedException in CellDiscoveryThread");
      }
      finally
      {
        try
        {
          if (null != reader)
            reader.close();
        }
        catch (IOException io)
        {
          io.printStackTrace();
        }
      }
    }
    else
    {
      LogFile.writeLog("CellDiscoveryThread : TFA is already configured with Storage Cells");
      Output.print("TFA is already configured with Storage Cells");
    }
  }
}
