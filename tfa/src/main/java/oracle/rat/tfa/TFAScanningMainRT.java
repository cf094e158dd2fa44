/*
 * Runs the real-time scan: it waits until InstanceMonitor lists at least one instance, then walks
 * the ScanFileEntity records and starts one DriverClassMT worker for each file to tail. Every
 * worker shares the same search-string vector and MatchDates instance. Scan records that have no
 * matching FileEntity, whose file is gone from disk, that are asmcmd or asmtool logs, or that are
 * non-alert logs of a running non-crs instance are collected and deleted once the cursor is
 * closed. The thread then polls the workers every 5 seconds until none is alive, interrupting them
 * once stopThreads is set.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Utilities;

/**
 * TFAScanningMainRT
 * Runnable class for RealTime Scanning
 * 
 */


public class TFAScanningMainRT extends Thread {
  /**
   * Volatile because stopRTScanner sets it from another thread while run reads it in both wait
   * loops.
   */
  private volatile boolean stopThreads = false;
  /**
   * Facility tag passed to this class's trace calls.
   */
  private String printfac ="SCAN";
    


  public TFAScanningMainRT() {
    super();
  }

  /**
   * The arguments are ignored.
   */
  public TFAScanningMainRT(String[] args) {
    super();
  }

  /**
   * Copies the existing references into a larger array whose extra slots are null, so the caller's
   * first-free-slot search lands at the old length. For example, growing 5 to 10 copies indices 0
   * to 4 and the next worker goes into index 5. expandedSize must not be smaller than the current
   * length, or arraycopy throws.
   */
  private Thread[] expandThreads(Thread [] currThreads, int expandedSize)
  {
      Thread[] newThreads = new Thread[expandedSize];
      System.arraycopy(currThreads, 0, newThreads, 0, currThreads.length);
      return newThreads;
  }

  public void run() {

    // Starting capacity. Slots are never cleared when workers finish, so each file takes a slot
    // for the whole run, and the sixth file forces growth to 10.
    int maxthreads = 5 ;
    Thread[] threads = new Thread[maxthreads];

    try {
      LogFile.writeLog("RT SCAN: Start : " + Utilities.getDateTime());
      Output.printTrace("RT SCAN: Start : " + Utilities.getDateTime(), printfac, 3);
      Output.print("Scanner Start : " + Utilities.getDateTime());

      MatchDates md = MatchDates.getInstance();
      
      Output.printTrace("RT SCAN: Loading All Seach Strings",printfac,3);
      Vector v = AllSearchStrings.getInstance().getSearchStrings();
      Output.printTrace("RT SCAN: Completed Loading All Seach Strings",printfac,3);
      
      
      // Blocks until at least one instance is registered, polling every 3 seconds; a stop request
      // or an interrupt during this wait ends the scan before it starts.
      while(InstanceMonitor.instances.size() == 0 && !stopThreads)
      {
          try
          { 
              Thread.sleep(3000); 
          }
          catch(Exception e) 
          { 
              stopThreads = true;
          }
      }
      // Returns before any cursor is opened, so no workers exist to wait for.
      if (stopThreads) return;
  
      // Work on all files in database
      CursorConfig cc = new CursorConfig();
      // Read-uncommitted lets the scan read records without read locks, at the cost of possibly
      // seeing uncommitted changes.
      cc.setReadUncommitted(true);        
      
      EntityCursor<ScanFileEntity> cursor = DbManager.getInstance().getEntityStore().
          getPrimaryIndex(String.class, ScanFileEntity.class).entities(null,cc);
      
      try {
            Iterator<ScanFileEntity> scanFileEntityIterator = cursor.iterator();
            // Deletions are gathered here and applied only after the cursor closes, instead of
            // changing the store during iteration.
            Vector<String> filesToDelete = new Vector<String>();
            while(scanFileEntityIterator.hasNext()) {
              ScanFileEntity scanfileentity = scanFileEntityIterator.next();
              // Looks up the file record by the scan entry's file name. A null result sends the
              // entry to deletion below.
              FileEntity fileEntity = new FileEntityDA().pIdx.get(scanfileentity.getFileName());
              boolean threadstarted = false;
              if(fileEntity!=null)
              {
                boolean istrimfile = fileEntity.isTrimFile;
                
                Output.printTrace("Found File in database: " + fileEntity.getFileName() 
                        + " -- Size: "  + fileEntity.getFileSize()  
                        + " -- Last Modified: " + fileEntity.getLastModified().toString() 
                        + " -- Lines: " + fileEntity.getNumberOfLines() 
                        + " -- Type: " + fileEntity.getType(),printfac,3);
                Output.printTrace("Check if we want to Tail this file",printfac,3);
                
                // Files with no component or with component crs are always considered. Other
                // components are considered only when their instance is among those currently
                // running.
                if ( ( fileEntity.getComponent() == null ||
                   fileEntity.getComponent().equalsIgnoreCase("crs") ) ||
                    InstanceMonitor.instances.contains(fileEntity.getInstance()))
                {
                    
                   String shortname = fileEntity.getShortName();
                   String instancename = fileEntity.getInstance();
                   String alert_log_name = "alert_" + instancename + ".log";
                   // For a running non-crs instance, only its alert log is tailed. With instance
                   // orcl1, alert_orcl1.log continues, while any other file of that instance is
                   // queued for deletion and skipped.
                   if ( ( fileEntity.getComponent() != null &&
                           !fileEntity.getComponent().equalsIgnoreCase("crs") ) &&
                           !shortname.equals(alert_log_name) )
                   {
                       Output.printTrace("Not tailing alert log " + fileEntity.getFileName() + " since inactive",printfac,3);
                       filesToDelete.add(scanfileentity.getFileName());
                       continue;
                   }
                   
                   if( fileEntity.getFileName().contains("asmcmd") 
                           || fileEntity.getFileName().contains("asmtool")) {
                       // ASMCMD and ASM tool logs are not tailed
                       filesToDelete.add(scanfileentity.getFileName());
                   }
                   else if (!(new File(scanfileentity.getFileName()).exists())) {
                           filesToDelete.add(scanfileentity.getFileName());
                   }
                   else
                   {
                       // Trim files are neither tailed nor deleted; they are simply passed over.
                       if(!istrimfile)
                       {
                           LogFile.writeLog("SCAN: File to process: " + fileEntity.getFileName() + " : " + fileEntity.getInstance() );

                           // Takes the first null slot. Because finished workers keep their slots,
                           // this only succeeds while fewer files have been started than the array
                           // holds.
                           for(int i = 0; i< threads.length; i++){
                               if( threads[i] == null){
                                   threads[i] = new DriverClassMT(fileEntity, v, md, "RT");
                                   threads[i].start();
                                   Output.printTrace("Started New Thread : " + threads[i].getName(), printfac,3);
                                   threadstarted = true;
                                   break;
                               }
                           }

                           // Every slot was taken, so the array grows by 5 and the worker goes
                           // into the first new slot.
                           if(!threadstarted){
                                int threadincInt = threads.length + 5;
                                Output.printTrace("All threads were started :: Expanding array to : "+ threadincInt, printfac,3);
                                threads = expandThreads(threads,threadincInt);
                                for(int i = 0; i< threads.length; i++){
                                    if( threads[i] == null){
                                        threads[i] = new DriverClassMT (fileEntity, v, md, "RT");
                                        threads[i].start();
                                        Output.printTrace("Started New Thread : " + threads[i].getName(), printfac,3);
                                        threadstarted = true;
                                        break;
                                    }
                                }
                                
                                Output.printTrace("In TFAScanningMainRT for increasing the size of thread array. New Size : " + threads.length, 1);
                           }
                       }
                   }
                }
                else
                {
                    LogFile.writeLog("Not tailing alert log " + fileEntity.getFileName() + " since instance " + fileEntity.getInstance() + " is not running");
                }
              } 
              else 
              {
                filesToDelete.add(scanfileentity.getFileName());
              }
            } /* end of while loop through files in database */
            
            // Nulling the cursor after closing keeps the finally block from closing it a second
            // time. On an exception, the finally block closes it instead.
            cursor.close();
            cursor = null;

            if (filesToDelete.size() > 0)
            {
                // Delete scan file entities from the database
                ScanFileEntity.deleteScanEntities(filesToDelete);
            }
        }  catch (Exception e) {
            // A failure during the walk still falls through to the wait loop, so workers already
            // started are waited for.
            e.printStackTrace();
        } finally {
            if(null != cursor) cursor.close();
        }


    /*  Wait for the scanner threads to finish */
        Boolean running = true;
        Integer runningthreads = 0;
        // Each pass counts the live workers. The loop ends after a pass that finds none, though it
        // still sleeps once more before exiting.
        while (running) {
            try {
                for (int k = 0; k<threads.length; k++) {
                    // Once a stop is requested, every started worker is interrupted again on each
                    // pass until all have exited.
                    if (stopThreads && threads[k] != null) {
                        Output.printTrace("Waiting for Real Time Scanner to stop...", printfac, 3);
                        ((DriverClassMT)threads[k]).interruptRTScan();
                    }
                    if (threads[k] != null && threads[k].isAlive()) {
                        Output.printTrace("Thread :: " + threads[k].getName() + " is Alive", printfac, 4);        
                        runningthreads++;
                    }
                } // forloop ended

                if (runningthreads == 0) { running = false;   }

                Output.printTrace("Threads Still runnning", printfac, 4);
                // The counter is reset so each pass counts from zero.
                runningthreads = 0;
                Thread.sleep(5000);
            } catch (InterruptedException ie) {
                Output.printTrace("Received Message to shutdown through Interrupt - waiting for Threads to stop", printfac, 3);
                // An interrupt of this thread is turned into a stop request, so the loop goes on
                // to shut the workers down rather than abandoning them.
                stopThreads = true;
            }
        }
        
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        Output.printTrace("RT SCAN: Finish : " + Utilities.getDateTime(), printfac, 3);
        Output.print("Scanner Finish : " + Utilities.getDateTime());
    }
    
  }

  
  /**
   * Read by the waits in run, so it takes effect on their next pass, up to 5 seconds later.
   */
  public void stopRTScanner() {
      Output.printTrace("Stopping Real Time Scanner", printfac, 3);
      this.stopThreads = true;
  }
  
  /**
   * The scanner object is wrapped as the Runnable of a new Thread, so run executes on teScan and
   * teMt itself is never started.
   */
  public static void main(String[] args) {
    new InstanceMonitor().start();
    TFAScanningMainRT teMt = new TFAScanningMainRT(args);
    Thread teScan = new Thread(teMt);
    teScan.start();
  }
}
