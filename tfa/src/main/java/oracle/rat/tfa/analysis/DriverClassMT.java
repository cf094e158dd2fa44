/*
 * Scans one log file on its own thread, line by line. It keeps only the search strings whose file
 * list names the file's type, finds dates with the shared date matcher, and hands matching lines
 * to handler classes loaded by name. run picks a tail mode, which keeps polling at end of file, or
 * a one-pass on-demand mode, from the flag given to the constructor. Both modes update
 * lastTimestamp, the latest date read, which is stored as the file's restart point during
 * scanning, when run finishes and when interruptRTScan is called. Matches that ask for trimming
 * also record critical events for zip collection.
 */
package oracle.rat.tfa.analysis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.GlobalWrapper;
import oracle.rat.tfa.analysis.Globals.hAlrtCluEviction;
import oracle.rat.tfa.analysis.Globals.hAlrtDbGenErr;
import oracle.rat.tfa.analysis.Globals.hAlrtDbParam;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.analysis.Globals.hGeneric;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RandomFileReader;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

/**
 * Each instance handles one file; another thread stops it by calling one of the interrupt methods,
 * which clear keepReading.
 */
public class DriverClassMT extends Thread
{
  private FileEntity fileEntity;
  /**
   * Filled in the constructor with new SearchString objects, so the setGlobalWrapper calls made
   * while scanning change only these copies and not the caller's objects.
   */
  private Vector<SearchString> allSearchStrings;
  private MatchDates dateMatcher;
  /**
   * Built in run from allSearchStrings; a string is added once for every entry in its search file
   * list that equals the file type ignoring case, so an entry listed twice adds it twice.
   */
  private Vector<SearchString> mySearchStrings;
  /**
   * Filled only in tail mode and only when Global.isInternalSearchString() is true; otherwise it
   * stays null, which the tail loop checks before matching.
   */
  private Vector<InternalSearchString> internalSearchStrings;
  /**
   * Only the exact, case-sensitive value "RT" selects tail mode in run; any other value runs the
   * on-demand scan.
   */
  private String RTFlag;
  /**
   * Line counts at which a date was found; collected only in support mode and stored on the file
   * entity when run ends.
   */
  private List<Integer> timestampOffset;
  /**
   * Starts at the saved analysis timestamp or the file's first time, then follows each dated line;
   * in tail mode it is shifted by the time zone difference. It stays null until a date is known,
   * and the save steps check for that.
   */
  private Date lastTimestamp;
  /**
   * volatile so that a cleared flag set by an interrupt method on another thread is seen by the
   * scanning loop.
   */
  private volatile boolean keepReading  = true;
  /**
   * Facility tag passed to every Output.printTrace call in this class.
   */
  private String printfac = "SCAN";

  public DriverClassMT(FileEntity file, Vector<SearchString> searchStrings, MatchDates dateMatcher, String RTFlag)
  {
    this.fileEntity = file;
    // Copies are made before the thread starts, so the scan never shares SearchString objects with
    // other drivers.
    createPrivateCopy(searchStrings);
    // Date detection always goes through the shared MatchDates instance.
    this.dateMatcher = MatchDates.getInstance();
    this.RTFlag = RTFlag;

  }

  /**
   * Filters the search strings for this file, picks where reading resumes, runs one scan, then
   * saves the restart point and, in support mode, the date offsets. Exceptions are caught and
   * printed, so the saving steps after the catch blocks still run.
   */
  public void run()
  {
    boolean newAnalysis= true;
    boolean RTScan = RTFlag.contentEquals("RT");
    boolean firstRun = false;
    String fileName = fileEntity.getFileName();
    String fileType = fileEntity.getType();
    this.timestampOffset = new ArrayList<Integer>();

    if(RTScan)
      Output.printTrace("Running in Real Time Tail Mode for :" + fileName, printfac, 3);
    else
      Output.printTrace("Running in On Demand Mode for :" + fileName, printfac, 3);

    try
    { 
      if((fileType == null))
      {
        Output.printTrace("Type is null for : " + fileName, printfac, 3);
        // Jumps to the catch below, skipping both scans; lastTimestamp is still null, so no
        // restart point is stored.
        throw new BogusException("");
      }
      
      Output.printTrace("File Being Processed by Driver : " + fileName, printfac, 3);
      Output.printTrace("Type for this file : " + fileType, printfac, 3);
      //first select only the search strings that apply to this file
      mySearchStrings = new Vector<SearchString>(); 
      for(SearchString mySearchString : allSearchStrings)
      {
        // A search string with an empty search file list never applies to any file.
        if(mySearchString.getSearchFiles().size() > 0)
        {
          for(String mySearchFile : mySearchString.getSearchFiles())
          {
            if(mySearchFile.equalsIgnoreCase(fileType))
              mySearchStrings.add(mySearchString);
          }
        }
      }

      if(mySearchStrings.isEmpty())
      {
        Output.printTrace("Ignoring this file : " + fileName + ". No Search Strings specified "
          + "for this file type : " + fileType, printfac, 3);
        // Thrown when no search string matches the type, so neither scan opens the file.
        throw new BogusException();
      }

      //check if this is the first analysis for this file and get the timestamp if so.

      Output.printTrace("About to check analysis started", printfac, 3);
      // On a restart, reading resumes from the saved timestamp, and newAnalysis false keeps the
      // generic events already stored. On a first run, the file's first time becomes the start,
      // the entity is marked started at once, and firstRun true lets the on-demand scan process
      // lines from the top.
      if(fileEntity.getAnalysisStarted())
      {
        Output.printTrace("We have already started analysis for this file", printfac, 3);
        Output.printTrace("Looping through dates up to : " + fileEntity.getAnalysisTimestamp(), printfac, 3);
        lastTimestamp = fileEntity.getAnalysisTimestamp();
        newAnalysis = false;
      }
      else
      {
        Output.printTrace("First Analysis for this file", printfac, 3);
        lastTimestamp = fileEntity.getFirstTime();
	// Marked only in memory here; it is written when a store call on the entity runs later.
	fileEntity.setAnalysisStarted();
	fileEntity.setAnalysisTimestamp(lastTimestamp);
        firstRun = true;
      }



      if(RTScan)
      {
        boolean processLines = true;
	// Internal search strings are loaded only for tail mode; runODScan never checks them.
	if(Global.isInternalSearchString())
	{
	  internalSearchStrings = new Vector<InternalSearchString>();
	  for(InternalSearchString iss: AllSearchStrings.getInstance().getInternalSearchStrings()){
          // Entries with no search file are skipped instead of compared, so a null file name
          // cannot reach equalsIgnoreCase.
          if(iss.getSearchFile() != null){
            if(iss.getSearchFile().equalsIgnoreCase(fileType)){
              internalSearchStrings.add(iss);
            }
          }
        }
	}

        // processLines is always true in tail mode; lines are filtered by date text instead.
        runRTScan(processLines, newAnalysis);
      }
      else
        runODScan(firstRun, newAnalysis);
    }
    catch(BogusException e) //fileType is null or no search strings apply to it
    {
      // Printed at level 1, so this shows at lower trace settings than the level 3 messages above.
      Output.printTrace("File Type is Null or No Search strings specified for this file type", 1);
      e.printStackTrace();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // Runs after the catch blocks, so the restart point is stored even when the scan threw. It
    // holds the last date seen, or the first time on a fresh start; a file skipped before that, or
    // with no date yet, has none and is not stored as started.
    if(Global.getSaveRestartPoint() && (lastTimestamp != null))
    {
      Output.printTrace("Saving the restart point for this file : " + lastTimestamp, printfac, 3);
      fileEntity.setAnalysisStarted();
      fileEntity.setAnalysisTimestamp(lastTimestamp);
      fileEntity.store(new FileEntityDA());
    }
    
    // Runs whatever the scan's outcome; in on-demand mode the offsets list holds every dated line
    // read before the scan stopped.
    if(Properties.isSupportMode) 
    {
      fileEntity.setTimestampOffset(this.timestampOffset);
      fileEntity.store();
    }
    LogFile.writeLog("DriverMT: Completed : " + Utilities.getDateTime());
    Output.printTrace("DriverMT: Completed : " + Utilities.getDateTime(),printfac,3);

  }


  /**
   * Saves the restart point before clearing keepReading. The tail loop stops at its next check,
   * after it finishes the current line or its one-second sleep, and run then saves the point once
   * more.
   */
  public void interruptRTScan()
  {
    try
    {
      if(Global.getSaveRestartPoint() && (lastTimestamp != null))
      {
	fileEntity.setAnalysisStarted();
	fileEntity.setAnalysisTimestamp(lastTimestamp);
	fileEntity.store(new FileEntityDA());
      }
    }
    catch(Exception ex) {
      Output.print("DriverClassMT : Exception while interrupting RT Scan: " + ex.getMessage());
    }
    keepReading = false;
  }
  /**
   * Only clears the flag; runODScan checks it before each line it reads, and run stores the
   * restart point afterwards.
   */
  public void interruptODScan()
  {
    keepReading = false;
  }
  
  /**
   * Tails the file until keepReading is cleared or the sleep is interrupted, polling once a second
   * at end of file. The handler state objects created here live for the whole scan, so handlers
   * can carry state such as a seen startup or shutdown from one line to the next.
   */
  private void runRTScan(boolean processLines, boolean newAnalysis)
  {
    int counter = 0, lastCounter = 0;
    String line;
    String fileName = fileEntity.getFileName();
    DateFormatType dft = null;
    DateSearchResult dsr = null;
    hAlrtDbStartShut hadst = new hAlrtDbStartShut();
    hAlrtDbGenErr   hadge = new hAlrtDbGenErr();
    hAlrtDbParam    hadp = new hAlrtDbParam();
    hGeneric        hg   = new hGeneric();
    hAlrtCluEviction hadce = new hAlrtCluEviction();
    
    // Resets the handler states to their starting values: the flags hold "FALSE" and the startup
    // and shutdown records are empty.
    hadge.setFileName(null);
    hadge.setParamValue("FALSE");
    hadp.setParamValue("FALSE");
    hadst.setFoundShutdown("FALSE");
    hadst.setFoundStartup("FALSE");
    hadst.setStartup(new InstanceStartup());
    hadst.setShutdown(new InstanceShutdown());
    hadst.setFirstTimestamp(null);
    
    BufferedReader br = null;
    BufferedWriter bWriter = null;


    try
    { 
      br = new BufferedReader(new FileReader(fileName));

      //files larger than skipScanThreshold are only scanned from their end
      long fileSizeInMB = new File(fileEntity.getFileName()).length()/(1024 * 1024);
      Output.printTrace("fileSizeInMB: "+fileSizeInMB, this.printfac, 3);
      // For example, with a threshold of 1 and that 2,621,440-byte file, 2 > 1, so 2,621,440 -
      // 1,000,000 = 1,621,440 characters are skipped and only about the last million are read. If
      // the skip throws, reading goes on from wherever the reader stands.
      if(fileSizeInMB > Global.getSkipScanThreshold()){
	try{
          long fileSize = new File(fileEntity.getFileName()).length();
	  //Start scanning from last 1MB of large file
	  long bytesToSkip = fileSize - (1000 * 1000);
	  Output.printTrace("fileSize start pos: " + bytesToSkip, this.printfac, 3);
          br.skip(bytesToSkip);
	}catch(Exception ex){}
      }else if(!newAnalysis)
      {
        // reading logs from the last reading position saved in fileEntity.getAnalysisTimestamp()
	try{
	  Date analysisTimestamp = fileEntity.getAnalysisTimestamp();
          RandomFileReader rfr = new RandomFileReader(fileEntity);
	  long bytesSkipped = rfr.binarySearch(analysisTimestamp);
	  Output.printTrace("Date Found start pos: " + bytesSkipped, this.printfac, 3);
          br.skip(bytesSkipped);
	}catch(Exception ex){}
      }
      // Each pass counts as one line, including passes that found no data.
      while(keepReading)
      {
        counter += 1;
	line = br.readLine();

        // An empty line is handled like end of file: the thread sleeps one second and then tries
        // to read again.
        if((line == null) || (line.length() == 0) )
        {
          //nothing new in the file yet, wait before reading again
          try
          {
            Thread.sleep(1000);
          }
          catch(InterruptedException ie)
          {
            // An interrupt during the sleep clears keepReading, and continue then leaves the loop
            // at its condition check.
            Output.printTrace("Thread Interrupted will break from Read loop and complete", this.printfac, 3);
            keepReading = false;
            continue;
          }
          continue;
        }

        line = line.trim();

        // The date format is learned from the first line that has a date and is reused for every
        // later line.
        if(dft != null)
          //re-use previous format
          dsr = dateMatcher.searchReuseFormat(line, dft);
        else
        {
	  dsr = dateMatcher.searchForDate(line, fileEntity);
          if(dsr != null) //this is the first string that matches the format
            dft = dsr.getDft();
        }

        Date dt = null;

        if(dsr != null)
          dt = dsr.getDateFound();

        boolean dateChanged = false;

        if(dt != null)
        {
          Output.printTrace("Date Found: " + dt.toString() + fileEntity.getFileName(), this.printfac, 3);
          // True only when the line has text besides the date, so a line that holds nothing but a
          // timestamp is not matched against the search strings.
          dateChanged = checkForValidString(line, dft);
          if(Properties.isSupportMode)
            this.timestampOffset.add(counter);
          lastTimestamp = dt;
          // The first dated line read fills the file's first time if it has none, and that value
          // is stored without the time zone shift below.
          if(fileEntity.getFirstTime() == null) 
          {
            fileEntity.setFirstTimestamp(dt);
            fileEntity.store();
          }
        }
        else
        {
          Output.printTrace(" String: " + line, this.printfac, 4);
          Output.printTrace(" Not Date Found: ", this.printfac, 4);
        }
        
        if(dt != null)
        {
          // diff is in hours; for example, with diff -5 a line dated 10:00 gives a lastTimestamp
          // of 05:00. Each dated line resets lastTimestamp from dt first, so the shifts never add
          // up.
          int diff = TimeZoneUtil.getDifferenceBetweenDefaultAndSessionTZ();
          if(diff != 0)
          {
     	    Calendar tstamp = Calendar.getInstance();
    	    tstamp.setTime(lastTimestamp);
	    Output.printTrace("lastTimestamp: " + lastTimestamp, this.printfac, 4);
	    tstamp.add(Calendar.HOUR_OF_DAY, diff);
    	    lastTimestamp = tstamp.getTime();
    	    Output.printTrace("lastTimestamp after timezone change: " + lastTimestamp, this.printfac, 4);
          }
        }

        // Lines without a date, and dated lines that carry more text, go on to matching.
        if((processLines) && ((dt == null)||(dateChanged)))
        {
	  // Internal strings are checked before the regular ones, and the same line can trigger both.
	  if((Global.isInternalSearchString()) && (internalSearchStrings != null) && (internalSearchStrings.size() > 0)){
	    for(InternalSearchString iss: internalSearchStrings)
            {
              if(iss.ismatch(line))
              {
                Output.printTrace("Match found " + line + " in file:" + fileEntity.getFileName(), this.printfac, 3);
		// The script file name is prefixed with "." under tfaHome/internal/scripts. It runs only
		// if that file exists, through /bin/sh -c, and the process is not waited on; its input is
		// closed and its output discarded.
		String script = Properties.tfaHome + File.separator + "internal" + File.separator + "scripts" + File.separator
                     + "." + iss.getScript();
                if(new File(script).exists()){
                  Output.printTrace("Executing script " + script, this.printfac, 3);
                  String[] cmd = {"/bin/sh", "-c", script};
                  new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
		  String logFileName = Properties.tfaHome + File.separator + "internal" + File.separator + "scripts" + File.separator
                     + "searchStrings_internal.log";
                  File logFile = new File(logFileName);
                  if(!logFile.exists())
                    logFile.createNewFile();
                  // A log larger than 10,485,760 bytes (10 MiB) is overwritten instead of appended
                  // to.
                  if(logFile.length() > 10485760)
                    bWriter = new BufferedWriter(new FileWriter(logFileName, false));
                  else
                    bWriter = new BufferedWriter(new FileWriter(logFileName, true));
		  String log = "Search String : " + iss.getSearchString() + " found in file : " + fileEntity.getFileName() + " at line : " + lastTimestamp + line + ". Script executed : " + iss.getScript();
		  bWriter.write(Properties.getLogTime() + "  " + log);
		  bWriter.newLine();
		  bWriter.close();
		  bWriter = null;
                  LogFile.writeLog(log);
                  // Stored after each script run, whether or not Global.getSaveRestartPoint() is
                  // set.
                  fileEntity.setAnalysisTimestamp(lastTimestamp);
                  fileEntity.store();
                }
              }
            }
	  } 

          for(SearchString mySearchString : mySearchStrings)
          {
            String useClass = mySearchString.getUseClass();
            // On a fresh analysis, the file's stored generic events are deleted at the first
            // processed line that reaches a generic handler; newAnalysis then turns false, so no
            // later line or string deletes them again.
            if((useClass.contains("handleGeneric")) && (newAnalysis))
            {
              Output.printTrace("Deleting Generic Events for : " + fileEntity.getFileName(), this.printfac, 2);
              Generic.deleteAllbyFile(fileEntity.getFileName());
              newAnalysis = false;
            }

            // hg and hadp are shared by every string that uses those global classes, so their
            // state carries across lines. Other strings get a fresh GlobalWrapper on every line,
            // so they keep no state.
            if(mySearchString.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hGeneric"))
              mySearchString.setGlobalWrapper(hg);
            else if(mySearchString.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hAlrtDbParam"))
              mySearchString.setGlobalWrapper(hadp);
            else
              mySearchString.setGlobalWrapper(new GlobalWrapper());
            // Disabled strings skip matching and dispatch but still have their wrapper reset
            // above.
            if(mySearchString.isDisableInADE())
            {
              continue;
            }

            boolean matchString =  mySearchString.ismatchString(line);
            // isLineAfterEvent passes lines to the handler even when they do not match; the
            // critical event check below still needs a real match.
            if (mySearchString.isLineAfterEvent() || matchString)
            {
              // Critical events for zip collection are raised only on real matches with a known
              // time, and only when both the global and the tail-mode zip switches are on.
              if(Global.isAllowZips() && Global.isFireZipsInRT() && mySearchString.getGenerateTrim() && matchString && (lastTimestamp != null))
              {
                 LogFile.writeLog("addCriticalEvent: " + lastTimestamp + ":" +  fileEntity.getFileName() + " " + line);
                 addCriticalEvent(lastTimestamp, line, mySearchString);
              }
              Output.printTrace("We got a Match", this.printfac,4);
              Output.printTrace("Will run Class : " +  mySearchString.getUseClass(), this.printfac, 4);
              // The handler class is loaded and instantiated by name for every matching line. A
              // bad name throws to the catches outside the loop, which ends the whole scan.
              ClassWrapper cwc = (ClassWrapper)Class.forName(mySearchString.getUseClass()).newInstance();
              Date currDate = Calendar.getInstance().getTime();

              // Only events that are in the past and less than 604,800 seconds (7 days) old are
              // dispatched, not those before any date is known. The start/shutdown handler below
              // runs whatever the age, so its state keeps being tracked.
              if((lastTimestamp != null) && currDate.after(lastTimestamp))
              {
                // For example, a lastTimestamp three days ago gives 259,200 seconds, under
                // 604,800, so the line is dispatched; eight days ago gives 691,200, so it is not.
                long diffInSecs = (currDate.getTime() - lastTimestamp.getTime())/1000;
                long secsInAWeek = 60*60*24*7;
                //only events from the last week are handled
                if(diffInSecs < secsInAWeek)
                {
                  // The first branch that matches wins: handleAlertDbGeneralError is checked by
                  // class name before the global class checks. A string that fits no branch is
                  // loaded but never run here.
                  if(useClass.equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertDbGeneralError"))
                    cwc.run(fileEntity, line, lastTimestamp, mySearchString, hadge, hadst);
                  else if (mySearchString.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hGeneric"))
                    cwc.run(fileEntity, line, lastTimestamp, mySearchString, hg);
                  else if(mySearchString.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hAlrtDbParam"))
                    cwc.run(fileEntity, line, lastTimestamp, mySearchString, hadp, hadst);
                  else if(mySearchString.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertClusterEviction"))
                    cwc.run(fileEntity, line, lastTimestamp, mySearchString, hadce);
                  else if(mySearchString.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertClusterReconfiguration"))
                    cwc.run(fileEntity, line, lastTimestamp, mySearchString);
                  else if (mySearchString.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAdrIncident"))
                  {
                    // This handler is built directly, so the cwc instance loaded above is left
                    // unused for it.
                    handleAdrIncident hadh = new handleAdrIncident();
                    hadh.run(fileEntity, line, lastTimestamp, mySearchString);
                  }

                  else if(mySearchString.getUseGlobalClass().equalsIgnoreCase("NONE"))
                    cwc.run(fileEntity, line, lastTimestamp, mySearchString);
                }

              }
              // Called by class name outside the age check, so a start/shutdown handler runs even
              // for old lines; on such a line it can run twice if its global class also matches a
              // branch above.
              if(useClass.equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertDbStartShut"))
                cwc.run(fileEntity, line, lastTimestamp, mySearchString, hadst);
            }
          }

         // Stores the restart point when 500 or more counted lines have passed since the last
         // save. In tail mode the counter also counts empty reads and end-of-file polls.
         if((counter - lastCounter >= 500))
         {
	   Output.printTrace("Saving restart point lastTimestamp: " + lastTimestamp, this.printfac, 3);
           if(Global.getSaveRestartPoint())
           {
             fileEntity.setAnalysisTimestamp(lastTimestamp);
             fileEntity.store();
           }
          lastCounter = counter;
         }
       }

      }
      // Reached only when the loop ends through keepReading; errors skip to the catches and the
      // finally closes the reader.
      br.close();
      br = null;
    }
    catch(FileNotFoundException fnf)
    {
      fnf.printStackTrace();
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
    catch(ClassNotFoundException cnf)
    {
      cnf.printStackTrace();
    }
    catch(InstantiationException ie)
    {
      ie.printStackTrace();
    }
    catch(IllegalAccessException iae)
    {
      iae.printStackTrace();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    } finally {
      try {
        // bWriter is non-null here only if a script log write threw before its close.
        if (null != bWriter) {
          bWriter.close();
        }
        if (null != br) {
          br.close();
        }
      } catch (IOException ioe) {
        Output.print("DriverClassMT : Exception in runRTScan while closing resources: " + ioe.getMessage());
      }
    }
  }



  /**
   * Reads the file once from the start to the end, or until keepReading is cleared. Only undated
   * lines at or after the saved analysis timestamp are matched. processLines starts as firstRun,
   * so on a restart nothing is processed until a dated line reaches the saved time.
   */
  private void runODScan(boolean firstRun, boolean newAnalysis)
  {
    int counter = 0, lastCounter = 0;
    String line;
    boolean processLines = firstRun;  //should we check for matches? Only if we have exceeded the timestamp we are looking for
    String fileName = fileEntity.getFileName();
    DateFormatType dft = null;
    DateSearchResult dsr = null;
    // Handler state objects live for this one pass and start from the same reset values as in tail
    // mode.
    hAlrtDbStartShut hadst = new hAlrtDbStartShut();
    hAlrtDbGenErr    hadge = new hAlrtDbGenErr();
    hAlrtDbParam     hadp = new hAlrtDbParam();
    hGeneric         hg    = new hGeneric();
    hAlrtCluEviction hadce = new hAlrtCluEviction();

    hadge.setFileName(null);
    hadge.setParamValue("FALSE");
    hadp.setParamValue("FALSE");
    hadst.setFoundShutdown("FALSE");
    hadst.setFoundStartup("FALSE");
    hadst.setStartup(new InstanceStartup());
    hadst.setShutdown(new InstanceShutdown());
    hadst.setFirstTimestamp(null);

    BufferedReader br = null;
    try
    {
      br = new BufferedReader(new FileReader(fileName));

      while((line = br.readLine()) != null)
      {
        // Checked after a line is read and before it is counted, so a stop request takes effect at
        // the next line.
        if(!keepReading) break;
        counter += 1;
	Output.printTrace("String is : " + line, this.printfac, 4);
        line = line.trim();

        // Blank lines are skipped after being counted, so they still move the restart checkpoint
        // counter.
        if(line.length() <= 0)
        {
	  continue;
        }

        if(dft != null)
          //re-use previous format
          dsr = dateMatcher.searchReuseFormat(line, dft);
        else
        {
	  dsr = dateMatcher.searchForDate(line, fileEntity);
          if(dsr != null) //this is the first string that matches the format
            dft = dsr.getDft();
        }

        Date dt = null;
        if(dsr != null)
          dt = dsr.getDateFound();

        if(dt != null)
        {
          Output.printTrace("Date Found: " + dt.toString(), this.printfac, 4);
          if(Properties.isSupportMode)
            this.timestampOffset.add(counter);
          lastTimestamp = dt;
          //lines before the saved analysis timestamp have already been processed
          if((!fileEntity.getAnalysisStarted()) || (fileEntity.getAnalysisTimestamp() == null) || (!dt.before(fileEntity.getAnalysisTimestamp())))
            processLines = true;
          else
            processLines = false;
        }
        else
        {
          Output.printTrace(" String: " + line, this.printfac, 4);
          Output.printTrace(" Not Date Found: ", this.printfac, 4);
        }

	Output.printTrace(" Might Process: " + line, this.printfac, 3);

        // Only undated lines are matched here; dated lines only set lastTimestamp and
        // processLines. This differs from tail mode, which also matches dated lines that carry
        // text.
        if(processLines && (dt==null))
        {
          Output.printTrace(" Will Process: ", this.printfac, 3);

          for(SearchString mySearchString : mySearchStrings)
          {
	    String useClass = mySearchString.getUseClass();
       
	    if((useClass.contains("handleGeneric")) && (newAnalysis))
	    {
	      Output.printTrace("Deleting Generic Events for : " + fileEntity.getFileName(), this.printfac, 2);
	      Generic.deleteAllbyFile(fileEntity.getFileName());
	      newAnalysis = false;
	    }

	    if(mySearchString.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hGeneric"))
              mySearchString.setGlobalWrapper(hg);
            else if(mySearchString.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hAlrtDbParam"))
              mySearchString.setGlobalWrapper(hadp);
            else
              mySearchString.setGlobalWrapper(new GlobalWrapper());

            boolean matchString =  mySearchString.ismatchString(line);
            if (mySearchString.isLineAfterEvent() || matchString)
            {
	      // Uses the on-demand zip switch in place of the tail-mode one; the rest of the condition
	      // is the same.
	      if(Global.isAllowZips() && Global.isFireZipsInOD() && mySearchString.getGenerateTrim() && matchString && (lastTimestamp != null))
                addCriticalEvent(lastTimestamp, line, mySearchString);

              Output.printTrace("We got a Match", this.printfac,4);
              Output.printTrace("Will run Class : " +  mySearchString.getUseClass(), this.printfac, 4);
              // A bad class name throws to the catches below and ends the pass.
              ClassWrapper cwc = (ClassWrapper)Class.forName(mySearchString.getUseClass()).newInstance();

              //For debugging purposes
              Output.printTrace("searchString : " + mySearchString.getSearchString() +
                          " string : " + line +
                          " timestamp : " + lastTimestamp, this.printfac,3);
              LogFile.writeLog("searchString : " + mySearchString.getSearchString() +
                          " string : " + line + " timestamp : " + lastTimestamp);
              // There is no age limit here: every match in the processed range is dispatched, and
              // the start/shutdown handler is checked first, so the first matching branch decides
              // which handler state is passed.
              if(mySearchString.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertDbStartShut"))
                cwc.run(fileEntity, line, lastTimestamp, mySearchString, hadst);
              else if(mySearchString.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertDbGeneralError"))
                cwc.run(fileEntity, line, lastTimestamp, mySearchString, hadge, hadst);
	      else if(mySearchString.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hGeneric"))
                cwc.run(fileEntity, line, lastTimestamp, mySearchString, hg);
              else if(mySearchString.getUseGlobalClass().equalsIgnoreCase("oracle.rat.tfa.analysis.Globals.hAlrtDbParam"))
                cwc.run(fileEntity, line, lastTimestamp, mySearchString, hadp, hadst);
              else if(mySearchString.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertClusterEviction"))
                cwc.run(fileEntity, line, lastTimestamp, mySearchString, hadce);
              else if(mySearchString.getUseClass().equalsIgnoreCase("oracle.rat.tfa.analysis.handleAlertClusterReconfiguration"))
                cwc.run(fileEntity, line, lastTimestamp, mySearchString);
              else if(mySearchString.getUseGlobalClass().equalsIgnoreCase("NONE"))
                cwc.run(fileEntity, line, lastTimestamp, mySearchString);
            }
          }

          // Checked only on processed lines, while counter also counts skipped and blank lines, so
          // the gap can exceed 500 by the time a checkpoint is written.
          if((counter - lastCounter >= 500))
          {
	    Output.printTrace("Saving restart point after 500 lines", 3);
            if(Global.getSaveRestartPoint())
            {
              fileEntity.setAnalysisTimestamp(lastTimestamp);
              fileEntity.store();
            }
            lastCounter = counter;
          }
        }

      }
      br.close();
      br = null;
    }
    catch(FileNotFoundException fnf)
    {
      fnf.printStackTrace();
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
    catch(ClassNotFoundException cnf)
    {
      cnf.printStackTrace();
    }
    catch(InstantiationException ie)
    {
      ie.printStackTrace();
    }
    catch(IllegalAccessException iae)
    {
      iae.printStackTrace();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    } finally {
      try {
        if (null != br) {
          br.close();
        }
      } catch (IOException ioe) {
        Output.print("DriverClassMT : Exception in runODScan while closing resources: " + ioe.getMessage());
      }
    }
  }

  public static void main(String args[])
  {

  }

  /**
   * Records a critical event keyed by timestamp, trimmed file name, trimmed line and trimmed
   * search string. A new key creates and stores an entity; an existing one only has its notify and
   * clusterwide flags refreshed and stored again. Either way the entity is added to Global's
   * critical events, so a repeated line is added again.
   */
  private void addCriticalEvent(Date timestamp, String line, SearchString mySearchString)
  {
    //create eventMap entity and add all the pertinent details
    //first check if one doesn't already exist

    EventMapKey pk = new EventMapKey(timestamp, fileEntity.getFileName().trim(), line.trim(),mySearchString.getSearchString().trim());
    // Looks up the key through the EventMapDA primary index; a null result means no event with
    // this exact key is stored yet.
    EventMapEntity tempEME = new EventMapDA().pIdx.get(pk);

    if(tempEME == null) //then we don't have one stored yet
    {
    	// The trim buffers and extra files come from the search string so that later collection
    	// can use them for this event.
    	EventMapEntity eventMapEntity = new EventMapEntity(timestamp,
                                      line.trim(),
                                      mySearchString.getSearchString().trim(),
                                      mySearchString.getEventStartTrimBuffer(),
                                      mySearchString.getEventEndTrimBuffer(),
                                      fileEntity.getFileName().trim(),
                                      mySearchString.getExtraFilesToCollect());
      Output.printTrace("SearchString " + mySearchString.getSearchString(), this.printfac, 3);

      Output.printTrace("Adding critical event to criticalEvents at : " + eventMapEntity.getTimestamp() + ":"
                              + line + ":" + fileEntity.getFileName(), this.printfac, 3);
      Output.printTrace("Storing eventMapEntity", this.printfac, 3);
      eventMapEntity.setNotify(mySearchString.isNotify());
      eventMapEntity.setClusterwide(mySearchString.isClusterwide());
      eventMapEntity.store();
      Global.addToCriticalEvents(eventMapEntity);
    }
    else
    {
      Output.printTrace("eventMapEntity already exists in BDB", this.printfac, 3);	    
      Output.printTrace("SearchString " + mySearchString.getSearchString(), this.printfac, 3);
      Output.printTrace("Adding critical event to criticalEvents at : " + tempEME.getTimestamp() + ":"
            	 	      + line + ":" + fileEntity.getFileName(), this.printfac, 3);
      tempEME.setNotify(mySearchString.isNotify());
      tempEME.setClusterwide(mySearchString.isClusterwide());
      tempEME.store();
      Global.addToCriticalEvents(tempEME);
    }
  }
  
  /**
   * Copies the listed fields into new SearchString objects, each with its own fresh GlobalWrapper;
   * fields not set here keep the SearchString defaults. The same order is kept, so filtering in
   * run sees the strings as given.
   */
  private void createPrivateCopy(Vector<SearchString> searchStrings)
  {
    allSearchStrings = new Vector<SearchString>();

    for(SearchString searchStr : searchStrings)
    {
      SearchString temp = new SearchString();
      temp.setClass(searchStr.getUseClass());
      temp.setEventEndTrimBuffer(searchStr.getEventEndTrimBuffer());
      temp.setEventStartTrimBuffer(searchStr.getEventStartTrimBuffer());
      temp.setEventId(searchStr.getEventId());
      temp.setGenerateTrim(searchStr.getGenerateTrim());
      temp.setGlobalClass(searchStr.getUseGlobalClass());
      temp.setGlobalWrapper(new GlobalWrapper());
      temp.setLinesToProcess(searchStr.getLinesToProcess());
      temp.setSearchFiles(searchStr.getSearchFiles());
      temp.setSearchString(searchStr.getSearchString());
      temp.setSearchEndString(searchStr.getSearchEndString());
      temp.setExtraFilesToCollect(searchStr.getExtraFilesToCollect());
      temp.setDisableInADE(searchStr.isDisableInADE());
      temp.setNotify(searchStr.isNotify());
      temp.setClusterwide(searchStr.isClusterwide());
      temp.setScore(searchStr.getScore());
      allSearchStrings.add(temp);
    }
  }
  /**
   * Tells whether a dated line has text besides its date. For example, a line that is only a
   * timestamp splits into nothing but empty pieces and returns false, while "<timestamp> error
   * text" leaves a non-empty piece and returns true.
   */
  private boolean checkForValidString(String line, DateFormatType dft)
  {
    boolean validString = false;

    // The format's date pattern is used as a regular expression to split the line, so each part
    // that matches the date is removed.
    String[] temp = line.split(dft.getDatePatternExpression());
    for(String str : temp)
    {
      if((str != null) && (str.length() > 0))
      {
        validString = true;
        break;
      }
    }

    return validString;
  }
}
