/*
 * Turns alert-log lines into stored database error records, then writes those records back out as
 * console output, an XML document and timeline event data. run is called once per log line. An
 * "Errors in file" line saves the trace file name into the shared hAlrtDbGenErr state. An ORA-
 * line becomes a DatabaseGeneralError tied to the startup saved in hAlrtDbStartShut, or to one
 * built from the log file name and the line's date. The static methods open a cursor over the
 * entity store's DatabaseGeneralError primary index, filter or group the records, write them, and
 * close the cursor in a finally block.
 */
package oracle.rat.tfa.analysis;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.ClassWrapper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.analysis.Globals.hAlrtDbGenErr;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class handleAlertDbGeneralError extends ClassWrapper {

	/**
	 * Handles one alert-log line. State carries across calls: inErrors, which holds the trace file
	 * name saved by an earlier "Errors in file" line, is handed to every error record built here.
	 * Lines must therefore arrive in log order for an error to sit with the right trace file and
	 * startup. Any exception during parsing or storing is printed and the line is dropped.
	 */
	@Override
	public void run(FileEntity fe, String line, Date date,
			SearchString searchString, hAlrtDbGenErr inErrors,
			hAlrtDbStartShut inStartup) {

		String host = fe.getHostname();
		String instance = fe.getInstance();
		String database = fe.getDatabase();
		String fileName = fe.getFileName();
		// Used when the saved startup has no key. The error is then filed under the log file name,
		// with the line's own date as its startup time.
		InstanceStartup dummyStartup = new InstanceStartup(fileName, date, "TRUE");
		InstanceStartup tempStartup=null;
		
		if(inStartup.getStartup().getKey() != null) {
			try {
				//Get saved startup from Global
				tempStartup=inStartup.getStartup();
			} catch (Exception e) {
				Output.printTrace("Using Dummy Startup",2);
				Output.print("Using Dummy Startup due to caught exception");
				tempStartup=dummyStartup;
			}
		} else {
			tempStartup=dummyStartup;
		}

		if (host == null)
			host = "noHost";
		if (instance == null)
			instance = "noInstance";
		if (database == null)
			database = "noDatabase";
		try {
			Output.printTrace(line,3);

			// Strips the prefix and anything after the ".trc" name. For example, "Errors in file
			// /u01/x_ora_12.trc (incident=5):" becomes "/u01/x_ora_12.trc", because "trc\\s.*"
			// cuts from the space after "trc". A name followed directly by a colon is cut by the
			// last pattern instead.
			if (line.contains("Errors in file")) {
				line = line.replaceAll("Errors in file ", "")
						.replaceAll("trc\\s.*", "trc").trim()
						.replaceAll("trc:.*", "trc");
				inErrors.setFileName(line);
				Output.printTrace("Saved Error File : " + line
						+ " to Global",4);
			}

			if (line.contains("ORA-")) {
				String regexStr = "[:\\s].*";
				String regexText = "^ORA-\\d*(:\\s|\\s:\\s)";
				// The code is everything before the first colon or whitespace. "ORA-00600:
				// internal error code" gives "ORA-00600", so the result is an ORA code only when
				// the line starts with one.
				String errorCode = line.replaceAll(regexStr, "");
				// Removes the leading code and its separator, either ": " or " : ". "ORA-00600:
				// internal error code" gives "internal error code". A line not starting with that
				// pattern keeps its full text.
				String errorText = line.replaceAll(regexText, "");
				Output.printTrace("Handling Error Code : " + errorCode,3);
				DatabaseGeneralError dg = new DatabaseGeneralError(
						tempStartup.getFileName(),
						tempStartup.getStartupTime(), date, errorCode,
						errorText, inErrors);
				dg.store();
				if (Global.printAllEntities || inErrors.isPrintEntity()) {
					dg.print();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void printAll()
	{
		printErrors();
	}
	/**
	 * Scans every stored error, since the primary index is not keyed by file name alone. It keeps
	 * those whose file name matches exactly, case included. It returns an empty list when none
	 * match, and the cursor is closed even if iteration throws.
	 */
	public static List<DatabaseGeneralError> getErrorsForFile(String file)
	{
		EntityCursor<DatabaseGeneralError> locations = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class).entities();
		List<DatabaseGeneralError> errors = new ArrayList<DatabaseGeneralError>();
		try
		{
			Iterator<DatabaseGeneralError> i = locations.iterator();
			DatabaseGeneralError error;
			while (i.hasNext())
			{
				error = i.next();
				if (error.getFileName().equals(file))
				{
					errors.add(error);
				}
			}

		} 
		finally 
		{
			locations.close();
		}
		return errors;
	}

	/**
	 * For each file in the map, loads its errors, buckets them by time, and writes one JSON event
	 * per bucket on that file's track. The map must hold a track number for every key it lists.
	 */
	public static void dumpSimileJSON(BufferedWriter br, Map<String, Integer> fileNameToTrackNum)
	{

		for (String fileName : fileNameToTrackNum.keySet())
		{
			int hTrackNum = fileNameToTrackNum.get(fileName);
			List<DatabaseGeneralError> errors = getErrorsForFile(fileName);
			System.out.println("fileName : " + fileName + " errors : " + errors);
			Map<Integer, List<DatabaseGeneralError>> bucketMap = new HashMap<Integer, List<DatabaseGeneralError>>();

			for (DatabaseGeneralError error : errors)
			{
				long time = error.getKey().getErrorTime().getTime();
				// Buckets are two-minute windows counted from the epoch. A time of
				// 1,000,000,000,000 ms gives 1,000,000,000,000 / 120000 = 8333333. Two errors 30
				// seconds apart can still land in different buckets if a window boundary falls
				// between them.
				int bucket=(int) ((time/120000));
				System.out.println("errorTime : " + error.getKey().getErrorTime() + " " + time + " " + bucket);
				if (bucketMap.containsKey(bucket))
				{
					bucketMap.get(bucket).add(error);
				}
				else
				{
					List<DatabaseGeneralError> newErrors = new ArrayList<DatabaseGeneralError>();
					newErrors.add(error);
					bucketMap.put(bucket, newErrors);
				}
			}

			System.out.println("errorBuckets : " + bucketMap);
			// HashMap iteration order applies here, so events are not written in time order. Each
			// event takes its time from the first error added to the bucket.
			for (Integer bucket : bucketMap.keySet())
			{
				List<DatabaseGeneralError> eBucket = bucketMap.get(bucket);
				String desc = "";
				DatabaseGeneralError first = eBucket.get(0);
				for (DatabaseGeneralError e : eBucket)
				{
					System.out.println("--->>> "  + e.getKey().getErrorTime());
					// The Java source "\\r" writes backslash-r into the output, which JSON reads
					// as a carriage-return escape. Backslashes and double quotes of the text are
					// escaped for the JSON string.
					desc = desc + e.getErrorCode() + " : " + e.getErrorText().replace("\\", "\\\\").replace("\"", "\\\"") + "\\r";
				}
				System.out.println("End of bucket");
				String title;
				// A bucket with one error is titled by its code. A mixed bucket gets the generic
				// "ORA-*".
				if (eBucket.size() == 1)
					title = first.getErrorCode();
				else
					title = "ORA-*";
				Date time = first.getKey().getErrorTime();

				String newDesc = desc + "Error Time : "+ time + "\\r";
				newDesc += "TrackNum : " + hTrackNum + "\\r";
				// Start and end are the same Date.toString() value, so the event is an instant.
				// Each object ends with a comma, and no array brackets are written here.
				String jsonToWrite = "{\"start\":\"" + time + "\", \"end\":\"" + time + "\", \"durationEvent\":false, \"trackNum\":\""+hTrackNum+"\", \"title\":\"" + title + "\", \"caption\":\"" + newDesc + "\"}," ;
				try
				{
					br.write(jsonToWrite);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Groups all errors, across every file, by their stored error-time string and writes one JSON
	 * event per distinct time. Entries within a time keep cursor order, but the times come out in
	 * HashMap order. Any exception, including a failed write, stops the remaining events and is
	 * printed.
	 */
	public static void dumpSimileData(BufferedWriter br)
	{

		EntityCursor<DatabaseGeneralError> locations = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class).entities();
		Map<String,List<String>> dgeMap = new HashMap<String,List<String>>();
		try
		{
			Iterator<DatabaseGeneralError> i = locations.iterator();
			DatabaseGeneralError error;
			while (i.hasNext())
			{
				error = i.next();
				String time = error.getErrorTime();
				if (dgeMap.containsKey(time))
				{
					dgeMap.get(time).add(error.getErrorCode() + " : " + error.getErrorText());
				}
				else
				{
					List<String> eList = new ArrayList<String>();
					eList.add(error.getErrorCode() + " : " + error.getErrorText());
					dgeMap.put(time, eList);
				}
			}
			for (String date : dgeMap.keySet())
			{
				String line = "";
				String elements = "";
				String title = "";
				List<String> eList = dgeMap.get(date);
				if(eList.size() ==1)
				{
					// For a single entry, the title is the text before the first colon. The
					// caption is only the part between the first and second colons. As for
					// several entries, backslashes are escaped and double quotes become single ones.
					String[] parts = eList.get(0).replace("\\", "\\\\").replaceAll("\"", "'").split(":");
					title=parts[0];
					elements=parts[1];
				}
				else
				{
					title="ORA-*";
					for (String e:eList)
					{
						e = e.replace("\\", "\\\\").replaceAll("\"", "'");
						elements = elements + e + "&lt;br/&gt;";
					}
				}
				
				// Multi-entry descriptions are separated by the escaped text "&lt;br/&gt;", which
				// the reader decodes into a break tag. Each object ends with a comma and a space.
				line += "{\"start\":\""+date+"\", \"icon\":\"red-circle.png\", \"title\":\""+title+"\", \"caption\":\""+elements+"\", \"description\":\""+elements+"\"}, ";
				br.write(line);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			locations.close();
		}
	}

	/**
	 * Same grouping by error-time string as dumpSimileData, but writes one XML event element per
	 * time, with the entries as element text. Entry text is written without escaping.
	 */
	public static void dumpSimileXml(BufferedWriter br)
	{

		EntityCursor<DatabaseGeneralError> locations = DbManager.getInstance().getEntityStore()
				.getPrimaryIndex(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class).entities();
		Map<String,List<String>> dgeMap = new HashMap<String,List<String>>();
		try
		{
			Iterator<DatabaseGeneralError> i = locations.iterator();
			DatabaseGeneralError error;
			while (i.hasNext())
			{
				error = i.next();
				String time = error.getErrorTime();
				if (dgeMap.containsKey(time))
				{
					dgeMap.get(time).add(error.getErrorCode() + " : " + error.getErrorText());
				}
				else
				{
					List<String> eList = new ArrayList<String>();
					eList.add(error.getErrorCode() + " : " + error.getErrorText());
					dgeMap.put(time, eList);
				}
			}
			for (String date : dgeMap.keySet())
			{
				String line = "";
				String elements = "";
				String title = "";
				List<String> eList = dgeMap.get(date);
				if(eList.size() ==1)
				{
					// As in dumpSimileData, the title is the text before the first colon, so it
					// keeps the trailing space of "code : text". The body is only the text up to
					// the next colon.
					String[] parts = eList.get(0).split(":");
					title=parts[0];
					elements=parts[1];
				}
				else
				{
					title="ORA-*";
					for (String e:eList)
					{
						elements = elements + e + "&lt;br/&gt;";
					}
				}
				
				line += "<event start=\""+date+"\" icon=\"red-circle.png\" title=\""+title+"\">"+elements+"</event>\n";
				br.write(line);
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			locations.close();
		}
	}

	/**
	 * Creates or truncates the configured alert-log XML file and fills it via dumpXml(br).
	 * Failures while writing are printed, and both writers are closed afterwards.
	 */
	public static void dumpXml()
	{
		FileWriter fstream = null;
		BufferedWriter br  = null;
		try
		{
			fstream = new FileWriter(Properties.alertlogXMLFile);
			br = new BufferedWriter(fstream);
			dumpXml(br);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally {
			try {
				if (null != br)
					br.close();
				if (null != fstream)
					fstream.close();
			} catch (IOException ioe) {
				Output.print("handleAlertDbGeneralError : Exception in dumpXml while closing resources: " + ioe.getMessage());
			}
		}
	}

	/**
	 * Wraps the per-file error elements in a single databasegeneralerrors root element.
	 */
	public static void dumpXml(BufferedWriter br) throws IOException
	{
		br.write("<databasegeneralerrors>\n");
		dumpErrorsXml(br);
		br.write("</databasegeneralerrors>\n");
	}

	/**
	 * Prints every stored error through its own print method, reading the store via
	 * getAllEntitiesWithKeyClass. The cursor is always closed.
	 */
	public static void printErrors() throws DatabaseException
	{
		EntityCursor<DatabaseGeneralError> locations = DbManager.getInstance().getAllEntitiesWithKeyClass(
				DatabaseGeneralErrorKey.class, DatabaseGeneralError.class).entities();
		try 
		{
			Iterator<DatabaseGeneralError> i = locations.iterator();
			DatabaseGeneralError error;
			while (i.hasNext()) 
			{
				error = i.next();
				error.print();
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			locations.close();
		}
	}

	public static void dumpErrorsXml(BufferedWriter br) throws DatabaseException
	{
		// Expects errors to come grouped by file name, as the cursor returns them. A file element
		// is opened each time the name changes (ignoring case), closing the previous one. The
		// "EMPTY" start value makes the first error open a tag. The last file element is closed
		// after the loop, and none is written when there are no errors.
		String previousFileName = "EMPTY";
		Boolean firstTimeFileTag = true;
		EntityCursor<DatabaseGeneralError> locations = DbManager.getInstance().getAllEntitiesWithKeyClass(
				DatabaseGeneralErrorKey.class, DatabaseGeneralError.class).entities();
		try 
		{
			Iterator<DatabaseGeneralError> i = locations.iterator();
			DatabaseGeneralError error;
			while (i.hasNext()) 
			{
				error = i.next();
				if (!previousFileName.equalsIgnoreCase(error.getFileName()))
				{
					if (!firstTimeFileTag)
						br.write("</file>\n");
					else
						firstTimeFileTag = false;
					previousFileName = error.getFileName();
					br.write("<file name='" + previousFileName + "'>" + "\n");
				}
				br.write(error.dumpXml());
			}
			if (!firstTimeFileTag)
				br.write("</file>\n");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			locations.close();
		}
	}
	/**
	 * Loads properties from a fixed home path, then prints and dumps all stored errors.
	 */
	public static void main(String args[])
	{
		Properties.getInstance("C:" + File.separator + "tfa_home");
		printAll();
		dumpXml();
	}
}
