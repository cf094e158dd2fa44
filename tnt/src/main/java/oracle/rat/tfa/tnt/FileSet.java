package oracle.rat.tfa.tnt;

import framework.Task;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.parsers.AccessLogParser;
import oracle.rat.tfa.tnt.parsers.AccessWlsLogParser;
import oracle.rat.tfa.tnt.parsers.CRSAlertLogParser;
import oracle.rat.tfa.tnt.parsers.ConfluenceLogParser;
import oracle.rat.tfa.tnt.parsers.DBAlertLogParser;
import oracle.rat.tfa.tnt.parsers.DBAuditLogParser;
import oracle.rat.tfa.tnt.parsers.DBTraceFileParser;
import oracle.rat.tfa.tnt.parsers.EMGCLogParser;
import oracle.rat.tfa.tnt.parsers.EmailLogParser;
import oracle.rat.tfa.tnt.parsers.EmctlLogParser;
import oracle.rat.tfa.tnt.parsers.ErrorLogParser;
import oracle.rat.tfa.tnt.parsers.JDKLogParser;
import oracle.rat.tfa.tnt.parsers.Log4jMosfmLogParser;
import oracle.rat.tfa.tnt.parsers.LogFileParser;
import oracle.rat.tfa.tnt.parsers.LogStreamParser;
import oracle.rat.tfa.tnt.parsers.OBICatCrawlParser;
import oracle.rat.tfa.tnt.parsers.ODLParser;
import oracle.rat.tfa.tnt.parsers.ODLTextParser;
import oracle.rat.tfa.tnt.parsers.OIDODLTextParser;
import oracle.rat.tfa.tnt.parsers.OPMNParser;
import oracle.rat.tfa.tnt.parsers.OSWatcherLogParser;
import oracle.rat.tfa.tnt.parsers.SSLEngineLogParser;
import oracle.rat.tfa.tnt.parsers.SSLRequestLogParser;
import oracle.rat.tfa.tnt.parsers.SSOLogParser;
import oracle.rat.tfa.tnt.parsers.TarLogParser;
import oracle.rat.tfa.tnt.parsers.UnixSystemLogParser;
import oracle.rat.tfa.tnt.parsers.WLSStdOutParser;
import oracle.rat.tfa.tnt.parsers.WebGateParser;
import oracle.rat.tfa.tnt.parsers.WebLogicParser;
import oracle.rat.tfa.tnt.parsers.XMLParser;
import oracle.rat.tfa.tnt.processors.MessageProcessor;
import oracle.rat.tfa.tnt.util.FileUtils;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.io.filefilter.WildcardFilter;

/**
 * The FileSet class represents a bit of configuration. It defines a set of files
 * that has to be parsed and provides methods to do so. It tracks some things
 * that has to be shared between multiple parsers.
 */
public class FileSet implements ConfigurationAware
{

  /**
   * Constant.
   */
  public static final String ERROR_NOT_DIR = "Error, {0} is not a directory!";

  /**
   * Constant.
   */
  public static final String ERROR_NOT_EXIST = "Error, {0} does not exist!";

  /**
   * Constant.
   */
  public static final String ERROR_NO_PROCESSOR = "Fatal programming error, you must call the setMessageProcesor method before calling the parse method!";

  /**
   * Constant.
   */
  public static final String ERROR_TYPE_INVALID = "Error, type {0} is invalid, exception: {1}";

  /**
   * Constant.
   */
  public static final String ERROR_NESTED_TYPE_INVALID = "Error, nested type {0} is invalid, exception: {1}";

  /**
   * Constant.
   */
  public static final String ANALYZING_FILE_PREFIX = "analyzing file: ";

  /**
   * Constant.
   */
  public static final int ODL_TYPE = 0;

  /**
   * Constant.
   */
  public static final int JDK_TYPE = 1;

  /**
   * Constant.
   */
  public static final int EMAIL_TYPE = 2;

  /**
   * Constant.
   */
  public static final int TAR_TYPE = 3;

  /**
   * Constant.
   */
  public static final int EMGC_TYPE = 4;

  /**
   * Constant.
   */
  public static final int OSW_TYPE = 5;

  /**
   * Constant.
   */
  public static final int UNIX_TYPE = 6;

  /**
   * Constant.
   */
  public static final int ODLTEXT_TYPE = 7;

  /**
   * Constant.
   */
  public static final int OIDODLTEXT_TYPE = 8;

  /**
   * Constant.
   */
  public static final int DYNAMIC_TYPE = 9;

  /**
   * Constant.
   */
  public static final int WEBLOGIC_TYPE = 10;

  /**
   * Constant.
   */
  public static final int EMCTL_TYPE = 11;

  /**
   * Constant.
   */
  public static final int SSO_TYPE = 12;

  /**
   * Constant.
   */
  public static final int DBALERT_TYPE = 13;

  /**
   * Constant.
   */
  public static final int OPMN_TYPE = 14;

  /**
   * Constant.
   */
  public static final int OHS_ACCESS_TYPE = 15;

  /**
   * Constant.
   */
  public static final int OHS_ERROR_TYPE = 16;

  /**
   * Constant.
   */
  public static final int OHS_SSL_TYPE = 17;

  /**
   * Constant.
   */
  public static final int CRSALERT_TYPE = 18;

  /**
   * Constant.
   */
  public static final int OHS_SSLENGINE_TYPE = 19;

  /**
   * Constant.
   */
  public static final int LOG4JCONF_TYPE = 20;

  /**
   * Constant.
   */
  public static final int DBAUDIT_TYPE = 21;

  /**
   * Constant.
   */
  public static final int LOG4JMOSFM_TYPE = 22;

  /**
   * Constant.
   */
  public static final int WEBGATE_TYPE = 23;

  /**
   * Constant.
   */
  public static final int WLS_STDOUT_TYPE = 24;

  /**
   * Constant.
   */
  public static final int WLS_ACCESS_TYPE = 25;

  /**
   * Constant.
   */
  public static final int OBI_CAT_CRAWL_TYPE = 26;

  /**
   * Constant.
   */
  public static final int DB_TRACE_FILE_TYPE = 27;

  /**
   * Constant.
   */
  public static final int XML_FILE_TYPE = 28;

  /**
   * The Message processor does something with the message data.
   */
  private MessageProcessor processor;

  /**
   * The directory to process.
   */
  private File directory;

  /**
   * The name of the file(s) to process.
   */
  private String filename;

  /**
   * The hostname on which the file(s) to be processed reside.
   */
  private String hostname;

  /**
   * The timezone.
   */
  private String timezone;

  /**
   * The actual files to be handled.
   */
  private File[] files;

  /**
   * If the file is a tar balls, the name of directory to extract the files to.
   */
  private String nestedDirectory;

  /**
   * If the file is a tar balls, the name of the file(s) to process.
   */
  private String nestedFilename = "";

  /**
   * The subdirectory recursionLevel.
   */
  private int recursionLevel = 0;

  /**
   * The type of file to parse.
   */
  private int type;

  /**
   * The parser used for processing the (main) file(s).
   */
  private LogFileParser fileParser;

  /**
   * The type for the nested file(s).
   */
  private int nestedType;

  /**
   * The parser used for processing the nested file(s).
   */
  private LogStreamParser nestedParser;

  /**
   * Do we ignore old files.
   */
  private boolean ignoreOldFiles = false;

  /**
   * Do we ignore file timestamps.
   */
  private boolean ignoreFileTimestamps = true;

  /**
   * Time start for comparison.
   */
  private Date timestampCompareStartTime;

  /**
   * The config file we should use.
   */
  private File configurationFile;

  /**
   * Properties, loaded from the config file.
   */
  private Properties configurationProperties;

  /**
   * String holding the pattern for selecting which directories to include. Can
   * be null.
   */
  private String directoryPatternStr;

  /**
   * Compiled pattern for selecting which directories to include. Can be null.
   */
  private Pattern directoryPattern;

  /**
   * The task we are currently running.
   */
  private Task task;

  /**
   * Constructor that accepts an array of files.
   * 
   * @param files array of Strings. Each string represents full path and filename
   *          to a file to process.
   */
  public FileSet(String[] files)
  {
    List<File> tmpFiles = new ArrayList<File>();
    for (int i = 0; i < files.length; i++)
    {
      // Null and empty paths are dropped. A null array, however, throws NullPointerException on
      // its length.
      if ((files[i] != null) && (!"".equals(files[i])))
      {
        tmpFiles.add(new File(files[i]));
      }
    }
    // The array is sized to the kept paths only, so it holds no null slots, unlike the
    // directory-scan result.
    this.files = new File[tmpFiles.size()];
    for (int i = 0; i < this.files.length; i++)
    {
      this.files[i] = tmpFiles.get(i);
    }
    // setType runs before setNestedType, so no nested parser exists yet when setType tries to pass
    // on the task. Task and configuration are still null here, so these default ODL parsers get
    // neither. Call setType or setNestedType again after setTask and the configuration setters.
    setType("ODL");
    setNestedType("ODL");
  }

  public void setTask(Task task)
  {
    this.task = task;
  }

  public Task getTask()
  {
    return task;
  }
  
  /**
   * Returns the pattern string for selecting which directories to include.
   * Can be null
   * @return The string holding the directory pattern.
   */
  public String getDirectoryPatternString()
  {
    return directoryPatternStr;  
  }


  /**
   * Sets the pattern string for selecting which directories to include.
   * Can be null
   * @param dirPatternStr - The string holding the directory pattern.
   */
  public void setDirectoryPattern(String dirPatternStr)
  {
    directoryPatternStr = dirPatternStr;
    if (directoryPatternStr != null)
    {
      // The pattern is compiled here, so an invalid regex throws PatternSyntaxException from this
      // setter rather than during a scan. Passing null turns directory filtering off.
      directoryPattern = Pattern.compile(directoryPatternStr);      
    }
    else
    {
      directoryPattern = null;
    }
  }  

  /**
   * Returns the compiled pattern for selecting which directories to include.
   * Can be null
   * @return The compiled pattern for selecting which directories to include.
   */
  public Pattern getDirectoryPattern()
  {
    return directoryPattern;  
  }

  public Date getTimestampCompareStartTime()
  {
    return timestampCompareStartTime;
  }


  public void setTimestampCompareStartTime(Date timestampCompareStartTime)
  {
    this.timestampCompareStartTime = timestampCompareStartTime;
  }


  /**
   * Constructor.
   * 
   * @param directory directory to process.
   * @param filename filename to process.
   * @param hostname hostname to process.
   */
  public FileSet(File directory, String filename, String hostname)
  {
    this.directory = directory;
    // Existence is checked before isDirectory so the message can tell a missing path from a plain
    // file. A null directory throws NullPointerException here.
    if (!this.directory.exists())
    {
      MessageFormat format = new MessageFormat(ERROR_NOT_EXIST);
      throw new IllegalArgumentException(format.format(new Object[]
      { directory }));
    }
    if (!this.directory.isDirectory())
    {
      MessageFormat format = new MessageFormat(ERROR_NOT_DIR);
      throw new IllegalArgumentException(format.format(new Object[]
      { directory }));
    }
    // A null filename is stored as "", so getFilename falls back to "*.log".
    if (filename != null)
    {
      this.filename = filename;
    }
    else
    {
      this.filename = "";
    }
    this.hostname = hostname;
    this.setType("ODL");
    this.setNestedType("ODL");
  }

  /**
   * Set the nested filename. This will be the actual file that is to processed 
   * inside the outer "container" file (such as tar ball).
   * 
   * @param nestedFilename the actual file that is to processed inside the outer 
   *                       "container" file (such as tar ball).
   */
  public void setNestedFilename(String nestedFilename)
  {
    if (nestedFilename == null)
    {
      this.nestedFilename = "";
    }
    else
    {
      this.nestedFilename = nestedFilename;
    }
  }

  /**
   * Set the nested directory. This will be the directory that is to processed 
   * inside the outer "container" file (such as tar ball).
   * 
   * @param nestedDirectory the actual directory that is to processed inside the 
   *                        outer "container" file (such as tar ball).
   */
  public void setNestedDir(String nestedDirectory)
  {
    this.nestedDirectory = nestedDirectory;
  }
  
  /**
   * Returns the nested directory
   * 
   * @return the nested directory
   */
  public String getNestedDir()
  {
    return nestedDirectory;
  }
  

  /**
   * Sets the timezone
   * @param timezone
   */
  public void setTimezone (String timezone)
  {
    this.timezone = timezone;
  }

  /**
   * Returns the timezone
   * @return the timezone
   */
  public String getTimezone()
  {
    return this.timezone;
  }
  
  
  /**
   * Set if file timestamps should be ignored
   * 
   * @param flag true if all matching files will be processed, regardless of their timestamps
   */
  public void ignoreFilestamps(boolean flag)
  {
    this.ignoreFileTimestamps = flag;
  }

  /**
   * Tell if file timestamps should be ignored
   * 
   * @return true if all matching files will be processed, regardless of their timestamps
   */
  public boolean fileTimestampsIgnored()
  {
    return this.ignoreFileTimestamps;
  }

  /**
   * Tell if old files are ignored
   * 
   * @return true if old files should be ignored
   */
  public boolean oldFilesIgnored()
  {
    return ignoreOldFiles;
  }

  /**
   * Tell if old files should be ignored
   * 
   * @param value if equal to the string <code>"true"</code> (ignoring 
   *        character case) it is set to true
   */
  public void setOldFilesIgnored(String value)
  {
    // The flag is cleared first, so any value other than "true" in any letter case, including
    // null, turns it off.
    ignoreOldFiles = false;
    if ("true".equalsIgnoreCase(value))
    {
      ignoreOldFiles = true;
    }
  }

  /**
   * Retrieve the hostname.
   * 
   * @return hostname
   */
  public String getHostname()
  {
    return hostname;
  }

  /**
   * Retrieve the absolute path to the directory.
   * 
   * @return absolute dir
   */
  public String getAbsoluteDir()
  {
    return directory.getAbsolutePath();
  }

  /**
   * Set the message processor.
   * 
   * @param processor the MessageProcessor to use.
   */
  public void setMessageProcessor(MessageProcessor processor)
  {
    this.processor = processor;
  }

  /**
   * Overloaded with filename and hostname set to <code>null</code>.
   * 
   * @param directory to process.
   */
  public FileSet(File directory)
  {
    this(directory, null, null);
  }

  /**
   * Get the filename(s).
   * 
   * @return filename(s) or <code>*.log</code> if empty.
   */
  public String getFilename()
  {
    // An empty filename means "*.log", so a FileSet built without a filename matches only .log
    // files.
    return !"".equals(filename) ? filename : "*.log";
  }

  /**
   * Get the nested filename. This will be the actual file that is to processed 
   * inside the outer "container" file (such as tar ball).
   * 
   * @return the actual file that is to processed inside the outer "container" file
   *         (if there is none a default of * is returned).
   */
  public String getNestedFilename()
  {
    // An empty nested filename means "*", every entry inside the container.
    return !"".equals(nestedFilename) ? nestedFilename : "*";
  }

  /**
   * Get the recursionLevel.
   * 
   * @return the recursionLevel.
   */
  public int getRecursionLevel()
  {
    return recursionLevel;
  }

  /**
   * Set the recursionLevel. -1 is infinite, 0 is just the dir, 1 is one level
   * into subdirectories.
   * 
   * @param level the recursionLevel.
   */
  public void setRecursionLevel(String level)
  {
    try
    {
      // A null level throws NullPointerException on trim and is caught like a parse error. Either
      // way the level falls back to 0, meaning the top directory only. Surrounding blanks are
      // allowed: " 2 " gives 2.
      recursionLevel = Integer.parseInt(level.trim());
    }
    catch (Exception noParse)
    {
      recursionLevel = 0;
    }
  }

  /**
   * Returns a File array of all files in the configured directory that match
   * the configured filename(s) pattern. Honours the recursionLevel setting.
   * 
   * @return a File array of the matched files. Length may be zero; entries of
   *         files that fail the validity check are <code>null</code>.
   */
  public File[] getMatchingFiles()
  {
    File[] result;
    if (directory != null)
    {
      long startTimeMillis;
      if (timestampCompareStartTime != null)
      {
        // Use the given timestamp for comparison
        startTimeMillis = timestampCompareStartTime.getTime();
      }
      else
      {
        // No timestamp, so we will ignore that flag
        startTimeMillis = 0;
        // This sets the field for good. Once getMatchingFiles runs without a compare start time,
        // timestamps stay ignored even if a start time is set later, until ignoreFilestamps is
        // called again.
        this.ignoreFileTimestamps = true;
      }
      List<File> acceptedFiles = new ArrayList<File>();
      getDirFiles(acceptedFiles, directory, 0);
      // The array is sized to every accepted file, not to the valid ones. Files that fail
      // isFileValid leave null slots, so callers must skip nulls, as parse does. For example, five
      // accepted files with two rejected give length 5 with two null entries.
      result = new File[acceptedFiles.size()];
      for (int i = 0; i < acceptedFiles.size(); i++)
      {
        File aFile = acceptedFiles.get(i);
        if (FileUtils
          .isFileValid(aFile, startTimeMillis, ignoreFileTimestamps))
        {
          result[i] = aFile;
        }
      }
    }
    else
    {
      // Without a directory, the constructor's own array is returned as is, not a copy. The
      // wildcard, directory pattern and timestamp checks are not applied to it.
      result = files;
    }
    return result;
  }

  /**
   * Populate the Collection with files matching the filename search
   * string in the given path up to a certain given level. Directories are not
   * included.
   * 
   * @param aCollection the Collection to populate.
   * @param dir the directory to get the files in.
   * @param level the current depth of the directory structure (0 is top
   *          navigated directory).
   */
  private void getDirFiles(List<File> aCollection, File dir, int level)
  {
    int count = 0;
    File[] files = dir.listFiles((java.io.FileFilter) new WildcardFilter(getFilename()));
    // listFiles returns null when dir cannot be read, or is not a directory. Treating that as zero
    // entries skips it without failing.
    if (null != files)
    {
      count = files.length;
    }
    for (int c = 0; c < count; c++)
    {
      // filter using directory pattern
      if (directoryPattern != null)
      {
    	if (directoryPattern.matcher(files[c].getAbsolutePath()).matches())
        {
          aCollection.add(files[c]);
        }
      }
      else
      {
        aCollection.add(files[c]);
      }
    }
    // With recursionLevel 1, the top directory (level 0) recurses, because 1 > 0. Its
    // subdirectories (level 1) do not, because 1 > 1 is false. That gives exactly one level down.
    // Only -1 means unlimited; any other negative value means no recursion at all.
    if (recursionLevel == -1 || (recursionLevel > level))
    {
      count = 0;
      // A second, unfiltered listing is needed to find subdirectories, because the wildcard
      // listing only holds names matching the file pattern.
      File theDirs[] = dir.listFiles();
      if (null != theDirs)
      {
        count = theDirs.length;
      }
      for (int c = 0; c < count; c++)
      {
        if (theDirs[c].isDirectory())
        {
          getDirFiles(aCollection, theDirs[c], level + 1);
        }
      }
    }
  }

  /**
   * Given a type of file this sets the fileParser.
   * 
   * @param aType the type to be used for the file parser.
   */
  public void setType(String aType)
  {
    if ("JDK".equalsIgnoreCase(aType))
    {
      type = JDK_TYPE;
      fileParser = new JDKLogParser();
    }
    else if ("LOG4JCONF".equalsIgnoreCase(aType))
    {
      type = LOG4JCONF_TYPE;
      fileParser = new ConfluenceLogParser();
    }
    else if ("LOG4JMOSFM".equalsIgnoreCase(aType))
    {
      type = LOG4JMOSFM_TYPE;
      fileParser = new Log4jMosfmLogParser();
    }
    else if ("WEBGATE".equalsIgnoreCase(aType))
    {
      type = WEBGATE_TYPE;
      fileParser = new WebGateParser();
    }
    else if ("OHSACCESS".equalsIgnoreCase(aType))
    {
      type = OHS_ACCESS_TYPE;
      fileParser = new AccessLogParser();
    }
    else if ("WLSACCESS".equalsIgnoreCase(aType))
    {
      type = WLS_ACCESS_TYPE;
      fileParser = new AccessWlsLogParser();
    }
    else if ("OBICATCRAWL".equalsIgnoreCase(aType))
    {
      type = OBI_CAT_CRAWL_TYPE;
      fileParser = new OBICatCrawlParser();
    }
    else if ("DBTRACE".equalsIgnoreCase(aType))
    {
      type = DB_TRACE_FILE_TYPE;
      fileParser = new DBTraceFileParser();
    }
    else if ("XML".equalsIgnoreCase(aType))
    {
        type = XML_FILE_TYPE;
        fileParser = new XMLParser();
    }
    else if ("OHSERROR".equalsIgnoreCase(aType))
    {
      type = OHS_ERROR_TYPE;
      fileParser = new ErrorLogParser();
    }
    else if ("OHSSSL".equalsIgnoreCase(aType))
    {
      type = OHS_SSL_TYPE;
      fileParser = new SSLRequestLogParser();
    }
    else if ("OHSSSLENGINE".equalsIgnoreCase(aType))
    {
      type = OHS_SSLENGINE_TYPE;
      fileParser = new SSLEngineLogParser();
    }
    else if ("CRSALERT".equalsIgnoreCase(aType))
    {
      type = CRSALERT_TYPE;
      fileParser = new CRSAlertLogParser();
    }
    else if ("OSW".equalsIgnoreCase(aType))
    {
      type = OSW_TYPE;
      fileParser = new OSWatcherLogParser();
    }
    else if ("OPMN".equalsIgnoreCase(aType))
    {
      type = OPMN_TYPE;
      fileParser = new OPMNParser();
    }
    else if ("EMGC".equalsIgnoreCase(aType))
    {
      type = EMGC_TYPE;
      fileParser = new EMGCLogParser();
    }
    else if ("EMAIL".equalsIgnoreCase(aType))
    {
      type = EMAIL_TYPE;
      fileParser = new EmailLogParser();
    }
    else if ("TAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      // Plain TAR leaves the nested parser as it was. After either constructor that is ODL, unless
      // setNestedType was called since.
      fileParser = new TarLogParser();
    }
    else if ("ODLTAR".equalsIgnoreCase(aType))
    {
      // Every TAR variant shares TAR_TYPE. The inner format is told apart only by nestedType, and
      // calling setNestedType here replaces any nested type chosen earlier. A later setNestedType
      // call replaces this one in turn.
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("ODL");
    }
    else if ("UNIXTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("UNIX");
    }
    else if ("WEBLOGICTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("WEBLOGIC");
    }
    else if ("WLSSTDOUTTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("WLSSTDOUT");
    }
    else if ("SSOTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("SSO");
    }
    else if ("DBALERTTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("DBALERT");
    }
    else if ("DBAUDITTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("DBAUDIT");
    }
    else if ("EMCTLTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("EMCTL");
    }
    else if ("ODLTEXTTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("ODLTEXT");
    }
    else if ("OIDODLTEXTTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("OIDODLTEXT");
    }
    else if ("EMAILTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("EMAIL");
    }
    else if ("JDKTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("JDK");
    }
    else if ("LOG4JCONFTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("LOG4JCONF");
    }
    else if ("LOG4JMOSFMTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("LOG4JMOSFM");
    }
    else if ("WEBGATETAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("WEBGATE");
    }
    else if ("WLSACCESSTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("WLSACCESS");
    }
    else if ("OBICATCRAWLTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("OBICATCRAWL");
    }
    else if ("DBTRACETAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("DBTRACE");
    }
    else if ("XMLTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("XML");
    }
    else if ("OHSACCESSTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("OHSACCESS");
    }
    else if ("OHSERRORTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("OHSERROR");
    }
    else if ("OHSSSLTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("OHSSSL");
    }
    else if ("OHSSSLENGINETAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("OHSSSLENGINE");
    }
    else if ("CRSALERTTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("CRSALERT");
    }
    else if ("OPMNTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("OPMN");
    }
    else if ("EMGCTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("EMGC");
    }
    else if ("OSWTAR".equalsIgnoreCase(aType))
    {
      type = TAR_TYPE;
      fileParser = new TarLogParser();
      setNestedType("OSW");
    }
    else if (("ODL".equalsIgnoreCase(aType)) || ("".equalsIgnoreCase(aType))
      || (aType == null))
    {
      // A null or empty type selects ODL. The null test comes last, but that is harmless because
      // equalsIgnoreCase(null) returns false in the earlier branches. Any other unknown non-empty
      // string falls through to class loading.
      type = ODL_TYPE;
      fileParser = new ODLParser();
    }
    else if ("ODLTEXT".equalsIgnoreCase(aType))
    {
      type = ODLTEXT_TYPE;
      fileParser = new ODLTextParser();
    }
    else if ("OIDODLTEXT".equalsIgnoreCase(aType))
    {
      type = OIDODLTEXT_TYPE;
      fileParser = new OIDODLTextParser();
    }
    else if ("UNIX".equalsIgnoreCase(aType))
    {
      type = UNIX_TYPE;
      fileParser = new UnixSystemLogParser();
    }
    else if ("WEBLOGIC".equalsIgnoreCase(aType))
    {
      type = WEBLOGIC_TYPE;
      fileParser = new WebLogicParser();
    }
    else if ("WLSSTDOUT".equalsIgnoreCase(aType))
    {
      type = WLS_STDOUT_TYPE;
      fileParser = new WLSStdOutParser();
    }
    else if ("SSO".equalsIgnoreCase(aType))
    {
      type = SSO_TYPE;
      fileParser = new SSOLogParser();
    }
    else if ("DBALERT".equalsIgnoreCase(aType))
    {
      type = DBALERT_TYPE;
      fileParser = new DBAlertLogParser();
    }
    else if ("DBAUDIT".equalsIgnoreCase(aType))
    {
      type = DBAUDIT_TYPE;
      fileParser = new DBAuditLogParser();
    }
    else if ("EMCTL".equalsIgnoreCase(aType))
    {
      type = EMCTL_TYPE;
      fileParser = new EmctlLogParser();
    }
    else
    {
      // The type is set to DYNAMIC_TYPE before loading is tried. If loading fails, type reads
      // DYNAMIC_TYPE while fileParser still holds the previous parser.
      type = DYNAMIC_TYPE;
      // try to load the class
      try
      {
        // The type string is taken as a fully qualified class name and needs a no-argument
        // constructor. Exception is caught broadly, so a missing class, a failing constructor or a
        // class that is not a LogFileParser (ClassCastException) all come out as
        // IllegalArgumentException.
        this.fileParser = (LogFileParser)Class
          .forName(aType).newInstance();
      }
      catch (Exception e)
      {
        // The text of the cause is put into the message, because the original exception is not
        // attached to the IllegalArgumentException.
        MessageFormat msgFmt = new MessageFormat(ERROR_TYPE_INVALID);
        throw new IllegalArgumentException(msgFmt
          .format(new Object[]
          { aType, e.toString() }));
      }
    }
    // set the file set if required
    if (fileParser instanceof FileSetAware)
    {
      ((FileSetAware)fileParser).setFileSet(this);
    }
    // set the task in the parsers
    fileParser.setTask(task);
    // Parsers get the task held at the moment setType runs, and setTask does not pass a task on to
    // parsers already built. Call setTask before setType so the main parser sees it. The nested
    // parser only gets the task here, not in setNestedType. Configuration properties and file are
    // applied right after this in the same way, so setConfigurationProperties and
    // setConfigurationFile must also come before setType.
    if (nestedParser != null)
    {
      nestedParser.setTask(task);
    }
    // set the configuration properties in the configuration aware components
    MiscUtils.setConfigurationAwareProperties(fileParser, configurationProperties,
      configurationFile);
  }

  /**
   * Given a type of file this sets the nestedParser. This parser is used
   * to process the file data inside a nested structure, ie like when processing
   * a tar ball.
   * 
   * @param aType the type to be used for the nested parser.
   */
  public void setNestedType(String aType)
  {
    if ("JDK".equalsIgnoreCase(aType))
    {
      nestedType = JDK_TYPE;
      nestedParser = new JDKLogParser();
    }
    else if ("LOG4JCONF".equalsIgnoreCase(aType))
    {
      nestedType = LOG4JCONF_TYPE;
      nestedParser = new ConfluenceLogParser();
    }
    else if ("LOG4JMOSFM".equalsIgnoreCase(aType))
    {
      nestedType = LOG4JMOSFM_TYPE;
      nestedParser = new Log4jMosfmLogParser();
    }
    else if ("WEBGATE".equalsIgnoreCase(aType))
    {
      nestedType = WEBGATE_TYPE;
      nestedParser = new WebGateParser();
    }
    else if ("OHSACCESS".equalsIgnoreCase(aType))
    {
      nestedType = OHS_ACCESS_TYPE;
      nestedParser = new AccessLogParser();
    }    
    else if ("WLSACCESS".equalsIgnoreCase(aType))
    {
      nestedType = WLS_ACCESS_TYPE;
      nestedParser = new AccessWlsLogParser();
    }    
    else if ("OBICATCRAWL".equalsIgnoreCase(aType))
    {
      nestedType = OBI_CAT_CRAWL_TYPE;
      nestedParser = new OBICatCrawlParser();
    }    
    else if ("DBTRACE".equalsIgnoreCase(aType))
    {
      nestedType = DB_TRACE_FILE_TYPE;
      nestedParser = new DBTraceFileParser();
    }    
    else if ("XML".equalsIgnoreCase(aType))
    {
        nestedType = XML_FILE_TYPE;
        nestedParser = new XMLParser();
    }
    else if ("OHSERROR".equalsIgnoreCase(aType))
    {
      nestedType = OHS_ERROR_TYPE;
      nestedParser = new ErrorLogParser();
    }
    else if ("OHSSSL".equalsIgnoreCase(aType))
    {
      nestedType = OHS_SSL_TYPE;
      nestedParser = new SSLRequestLogParser();
    }
    else if ("OHSSSLENGINE".equalsIgnoreCase(aType))
    {
      nestedType = OHS_SSLENGINE_TYPE;
      nestedParser = new SSLEngineLogParser();
    }
    else if ("CRSALERT".equalsIgnoreCase(aType))
    {
      nestedType = CRSALERT_TYPE;
      nestedParser = new CRSAlertLogParser();
    }    
    else if ("EMAIL".equalsIgnoreCase(aType))
    {
      nestedType = EMAIL_TYPE;
      nestedParser = new EmailLogParser();
    }
    else if ("EMGC".equalsIgnoreCase(aType))
    {
      nestedType = EMGC_TYPE;
      nestedParser = new EMGCLogParser();
    }
    else if ("OSW".equalsIgnoreCase(aType))
    {
      nestedType = OSW_TYPE;
      nestedParser = new OSWatcherLogParser();
    }
    else if ("OPMN".equalsIgnoreCase(aType))
    {
      nestedType = OPMN_TYPE;
      nestedParser = new OPMNParser();
    }
    else if (("ODL".equalsIgnoreCase(aType)) || ("".equalsIgnoreCase(aType))
      || (aType == null))
    {
      nestedType = ODL_TYPE;
      nestedParser = new ODLParser();
    }
    else if ("UNIX".equalsIgnoreCase(aType))
    {
      nestedType = UNIX_TYPE;
      nestedParser = new UnixSystemLogParser();
    }
    else if ("WEBLOGIC".equalsIgnoreCase(aType))
    {
      nestedType = WEBLOGIC_TYPE;
      nestedParser = new WebLogicParser();
    }
    else if ("WLSSTDOUT".equalsIgnoreCase(aType))
    {
      nestedType = WLS_STDOUT_TYPE;
      nestedParser = new WLSStdOutParser();
    }
    else if ("SSO".equalsIgnoreCase(aType))
    {
      nestedType = SSO_TYPE;
      nestedParser = new SSOLogParser();
    }
    else if ("DBALERT".equalsIgnoreCase(aType))
    {
      nestedType = DBALERT_TYPE;
      nestedParser = new DBAlertLogParser();
    }
    else if ("DBAUDIT".equalsIgnoreCase(aType))
    {
      nestedType = DBAUDIT_TYPE;
      nestedParser = new DBAuditLogParser();
    }
    else if ("EMCTL".equalsIgnoreCase(aType))
    {
      nestedType = EMCTL_TYPE;
      nestedParser = new EmctlLogParser();
    }
    else if ("ODLTEXT".equalsIgnoreCase(aType))
    {
      nestedType = ODLTEXT_TYPE;
      nestedParser = new ODLTextParser();
    }
    else if ("OIDODLTEXT".equalsIgnoreCase(aType))
    {
      nestedType = OIDODLTEXT_TYPE;
      nestedParser = new OIDODLTextParser();
    }
    else
    {
      // As in setType, nestedType becomes DYNAMIC_TYPE before loading, and a failed load keeps the
      // old nestedParser. The loaded class must be a LogStreamParser, not a LogFileParser.
      nestedType = DYNAMIC_TYPE;
      // try to load the class
      try
      {
        nestedParser = (LogStreamParser)Class
          .forName(aType).newInstance();
      }
      catch (Exception e)
      {
        MessageFormat msgFmt = new MessageFormat(ERROR_NESTED_TYPE_INVALID);
        throw new IllegalArgumentException(msgFmt
          .format(new Object[]
          { aType, e.toString() }));
      }
    }
    // set the file set if required
    if (nestedParser instanceof FileSetAware)
    {
      ((FileSetAware)nestedParser).setFileSet(this);
    }
    // set the configuration properties in the configuration aware components
    MiscUtils.setConfigurationAwareProperties(nestedParser, configurationProperties,
      configurationFile);
  }

  /**
   * Package friendly method that retrieves the file parser.
   * 
   * @return the file parser.
   */
  LogFileParser getParser()
  {
    return fileParser;
  }
  
  /**
   * Retrieves the nested file parser.
   * 
   * @return the nested file parser.
   */
  public LogStreamParser getNestedParser()
  {
    return nestedParser;
  }


  /**
   * Package friendly method that retrieves the type code.
   * 
   * @return the type code.
   */
  int getType()
  {
    return type;
  }

  /**
   * Package friendly method that retrieves the nested type code.
   * 
   * @return the nested type code.
   */
  int getNestedType()
  {
    return nestedType;
  }

  /**
   * Parse the configured files.
   * 
   * @return the <code>Renderable</code>s.
   * @throws IOException when file problems occur.
   * @throws InterruptedException if the parsing was interrupted
   */
  public Renderable[] parse() throws IOException, InterruptedException
  {
    // We do a little bit of initialization, etc.
    if (processor == null)
    {
      // This check comes first, before any file is touched, so a missing processor fails the call
      // with no partial output.
      throw new IllegalStateException(ERROR_NO_PROCESSOR);
    }
    // The hostname is looked up once and stored. Later parse calls and the analyzing messages
    // reuse the stored value.
    if (hostname == null)
    {
      hostname = MiscUtils.getHostName();
    }
    processor.setDefaultHost(hostname);
    // The processor is attached to the main parser on every call. It may therefore be set at any
    // point before parse, even after setType.
    fileParser.setMessageProcessor(processor);

    // We do the actual work
    ArrayList<Renderable> renderables = new ArrayList<Renderable>();
    Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.FileSet");
    // The directory heading is added before matching starts. It appears even when no file matches.
    createAnalyzingMessages(renderables, logger);
    File[] fileArray = getMatchingFiles();
    for (int c = 0; c < fileArray.length; c++)
    {
      // Null slots are files that getMatchingFiles rejected on validity; they get no heading and
      // are not parsed.
      if (fileArray[c] != null)
      {
        String msg = ANALYZING_FILE_PREFIX + fileArray[c].getAbsolutePath();
        renderables.add(new PlainInfoText(msg));
        /*
         * Now that the actual file info has been written out as a 'heading',
         * normal logging takes place if so configured.
         */
        logger.finer(msg);
        // This starts out empty so that after a read failure the copy loop below adds nothing for
        // that file. Only the FatalReadMessage records it.
        Renderable[] fileRenderables = new Renderable[0];
        try
        {
          fileRenderables = fileParser.parse(fileArray[c]);
        }
        catch (IOException exception)
        {
          // Record the read failure and continue with the next file
          renderables.add(new FatalReadMessage(fileArray[c].getAbsoluteFile().getParent(), fileArray[c]
            .getName(), null, exception.toString()));
        }
        for (int cRend = 0; cRend < fileRenderables.length; cRend++)
        {
          renderables.add(fileRenderables[cRend]);
        }
      }
    }
    Renderable[] result = new Renderable[renderables.size()];
    for (int c = 0; c < renderables.size(); c++)
    {
      result[c] = renderables.get(c);
    }
    return result;
  }

  /**
   * Method to create the 'analyzing' messages for logging of timing
   * info.
   * 
   * @param renderables the collection to populate
   * @param logger the logger to use
   */
  private void createAnalyzingMessages(ArrayList<Renderable> renderables, Logger logger)
  {
    // Analyzing messages: these are only added if a directory has been
    // configured.
    if (directory != null)
    {
      String tmp = "analyzing " + getFilename() + " in dir: "
        + getAbsoluteDir();
      renderables.add(new PlainInfoText(tmp));
      /*
       * Now that the actual file info has been written out as a 'heading',
       * normal logging takes place if so configured.
       */
      logger.finer(tmp);
      // The host line is only written together with the directory heading. With no directory
      // configured, nothing is written here.
      if (hostname != null)
      {
        tmp = "analyzing host: " + hostname;
        renderables.add(new PlainInfoText(tmp));
      }
    }
  }

  /* -------------------------------------------
   * Implementation: ConfigurationAware
   * -------------------------------------------
   */

  /**
   * Configuration aware interface method.
   * 
   * @param configFile the config file we should use.
   * @see oracle.rat.tfa.tnt.ConfigurationAware#setConfigurationFile(java.io.File)
   */
  @Override
  public void setConfigurationFile(File configFile)
  {
    configurationFile = configFile;
  }

  /**
   * Configuration aware interface method.
   * 
   * @param configProps properties, loaded from the config file.
   * @see ConfigurationAware#setConfigurationProperties(java.util.Properties)
   */
  @Override
  public void setConfigurationProperties(Properties configProps)
  {
    configurationProperties = configProps;
  }

  /**
   * Get the configuration properties.
   * 
   * @return configProps properties, loaded from the config file.
   * @see ConfigurationAware#getConfigurationProperties()
   */
  @Override
  public Properties getConfigurationProperties()
  {
    return configurationProperties;
  }

  /**
   * Get the configuration file.
   * 
   * @return the config file we should to use.
   * @see ConfigurationAware#getConfigurationFile()
   */
  @Override
  public File getConfigurationFile()
  {
    return configurationFile;
  }
}
