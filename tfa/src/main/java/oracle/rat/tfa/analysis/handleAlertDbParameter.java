/*
 * Captures the block of non-default parameters that an alert log lists at instance startup and
 * stores each one as a DatabaseParameter. The stored parameters are then written out as console
 * output, XML and timeline event data. run keeps a flag in the shared hAlrtDbParam state: the
 * header line turns it on, each following line with "=" is stored, and the first line without "="
 * turns it off. Each parameter is tied to the startup saved in hAlrtDbStartShut when its found
 * flag is "TRUE", otherwise to one built from the log file name and the line's date. The static
 * methods read the parameter index through a DatabaseParameterDA cursor and close it in finally.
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
import oracle.rat.tfa.analysis.Globals.hAlrtDbParam;
import oracle.rat.tfa.analysis.Globals.hAlrtDbStartShut;
import oracle.rat.tfa.db.DataAccessor.DatabaseParameterDA;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class handleAlertDbParameter extends ClassWrapper {

	@Override
	public void run(FileEntity fe, String line, Date date,
			SearchString searchString, hAlrtDbParam inParams, hAlrtDbStartShut inStartup) {

		
		
		String fileName=fe.getFileName();
		// Used when no startup has been flagged as found. Parameters are then filed under the log
		// file name, with the line's date as their startup time.
		InstanceStartup dummyStartup = new InstanceStartup(fileName, date, "FALSE"); 
		InstanceStartup tempStartup=null;
		
		try {
			Output.printTrace("inparams : "+inParams.getParamValue(),4);
			Output.printTrace(line,3);
			if(inStartup.isStartupFound()!=null && inStartup.isStartupFound().equals("TRUE")) {
				//Get saved startup from Global
				tempStartup=inStartup.getStartup();
				Output.printTrace("Loaded startup from saved Global",4);
			} else {
				tempStartup=dummyStartup;
			}
			
			String hParamValue = inParams.getParamValue();
			// While the flag is "TRUE", every line is read as part of the parameter block.
			if (hParamValue.equals("TRUE")) {	
				Output.printTrace("Inside the TRUE loop"+line+line.contains("=")+inParams.getParamValue(),3);
				String paramKey ="", paramValue ="";
					if (line.contains("=")) {    
					
						// Splits at the first "=" only, with no trimming. "processes = 300" gives
						// the key "processes " and the value " 300", while "a=b=c" gives "a" and
						// "b=c".
						paramKey = line.substring(0,line.indexOf('='));
						paramValue = line.substring(line.indexOf('=')+1,line.length());
						DatabaseParameter paramsEntity = new DatabaseParameter(
								tempStartup.getFileName(), tempStartup.getStartupTime(), 
								paramKey, paramValue, "TRUE");
					
						paramsEntity.store();
						Output.printTrace("Creating and storing DatabaseParameter : ",3);

						if (Global.printAllEntities || inParams.isPrintEntity()) {
							paramsEntity.print();
						}
					}
					else
					{
						//Turn off params in global
						inParams.setParamValue("FALSE");
						Output.printTrace("Stopped Params",3);
					}
			}

			// Checked after the block above so the header line is not read as a parameter. If the
			// two checks were swapped, the header, which has no "=", would clear the flag in the
			// same call that set it.
			if (line.contains("System parameters with non-default values")) 
			{
				//Turn on params in global.
				Output.printTrace("Inside System parameters with non-default values : "+inParams.getParamValue(),3);
				inParams.setParamValue("TRUE");
				Output.printTrace("Found Start Params : "+inParams.getParamValue(),3);

			}
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void printAll()
	{
		printParams();
	}

	/**
	 * Creates or truncates Properties.alertlogXMLFile, the same path the error handler's dumpXml
	 * writes. Whichever of the two runs later replaces the other's output.
	 */
	public static void dumpXml()
	{
		FileWriter fstream = null;
		BufferedWriter br = null;
		try
		{
			fstream = new FileWriter(Properties.alertlogXMLFile);
			br = new BufferedWriter(fstream);
			dumpXml(br);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != br)
					br.close();
				if (null != fstream)
					fstream.close();
			} catch (IOException ioe) {
				Output.print("handleAlertDbParameter : Exception in dumpXml while closing resources: " + ioe.getMessage());
			}
		}
	}
	/**
	 * Groups all parameters by their set time, a Date key, so parameters from one startup share
	 * one event. One JSON event titled "Non-Def Params" is written per time, in HashMap order.
	 */
	public static void dumpSimileData(BufferedWriter br)
	{
		Map<Date, List<String>> paramMap =  new HashMap<Date,List<String>>();
		EntityCursor<DatabaseParameter> locations = new DatabaseParameterDA().pIdx.entities();
		try
		{
			Iterator<DatabaseParameter> i = locations.iterator();
			DatabaseParameter param;
			while (i.hasNext())
			{
				param = i.next();
				Date startTime = param.getSetTime();
				if (paramMap.containsKey(startTime))
				{
					paramMap.get(startTime).add(param.getParameterName() + " : " + param.getParameterValue());
				}
				else
				{
					List<String> eList = new ArrayList<String>();
					eList.add(param.getParameterName() + " : " + param.getParameterValue());
					paramMap.put(startTime, eList);
				}
			}
			for (Date date : paramMap.keySet())
			{
				String line = "";
				String desc = "";
				String elements = "";

				List<String> eList = paramMap.get(date);
				for (String e:eList)
				{
					// Angle brackets become entities and double quotes become single quotes, so
					// the text cannot end the JSON string early. Entries are joined with the
					// escaped text " &lt;br/&gt;".
					e = e.replaceAll("<", "&lt;");
					e = e.replaceAll(">", "&gt;");
					e = e.replaceAll("\"", "'");
					elements = elements + e + " &lt;br/&gt;";
				}

				// Each object ends with a comma, and no array brackets are written here.
				line += "{\"start\":\""+date+"\", \"icon\":\"gray-circle.png\", \"title\":\"Non-Def Params\"," +
						" \"description\":\""+elements+"\", \"caption\":\""+elements+"\"},";
				br.write(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			locations.close();
		}
	}

	/**
	 * Same grouping by set time as dumpSimileData. Writes one XML event per time, with each entry
	 * on its own line and angle brackets escaped.
	 */
	public static void dumpSimileXml(BufferedWriter br)
	{
		Map<Date, List<String>> paramMap =  new HashMap<Date,List<String>>();
		EntityCursor<DatabaseParameter> locations = new DatabaseParameterDA().pIdx.entities();
		try
		{
			Iterator<DatabaseParameter> i = locations.iterator();
			DatabaseParameter param;
			while (i.hasNext())
			{
				param = i.next();
				Date startTime = param.getSetTime();
				if (paramMap.containsKey(startTime))
				{
					paramMap.get(startTime).add(param.getParameterName() + " : " + param.getParameterValue());
				}
				else
				{
					List<String> eList = new ArrayList<String>();
					eList.add(param.getParameterName() + " : " + param.getParameterValue());
					paramMap.put(startTime, eList);
				}
			}
			for (Date date : paramMap.keySet())
			{
				String line = "";

				List<String> eList = paramMap.get(date);
				line+="<event start=\""+date+"\" icon=\"gray-circle.png\" title=\"Non-Def Params\">\n";
				for (String e:eList)
				{
					e = e.replaceAll("<", "&lt;");
					e = e.replaceAll(">", "&gt;");
					line = line + e + " &lt;br/&gt;\n";
				}

				line+="</event>\n";
				br.write(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			locations.close();
		}
	}

	public static void dumpXml(BufferedWriter br) throws IOException
	{
		br.write("<databaseparameters>\n");
		dumpParamsXml(br);
		br.write("</databaseparameters>\n");
	}

	public static void printParams() throws DatabaseException
	{
		EntityCursor<DatabaseParameter> locations = new DatabaseParameterDA().pIdx.entities();
		try 
		{
			Iterator<DatabaseParameter> i = locations.iterator();
			DatabaseParameter param;
			while (i.hasNext()) 
			{
				param = i.next();
				param.print();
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
	 * Expects parameters grouped by file name, as the cursor returns them. A file element opens
	 * each time the name changes (case ignored), and the last one is closed after the loop. No
	 * file element is written when the store is empty.
	 */
	public static void dumpParamsXml(BufferedWriter br) throws DatabaseException
	{
		String previousFileName = "EMPTY";
		Boolean firstTimeFileTag = true;
		EntityCursor<DatabaseParameter> locations = new DatabaseParameterDA().pIdx.entities();
		try 
		{
			Iterator<DatabaseParameter> i = locations.iterator();
			DatabaseParameter param;
			while (i.hasNext()) 
			{
				param = i.next();
				if (!previousFileName.equalsIgnoreCase(param.getFileName()))
				{
					if (!firstTimeFileTag)
						br.write("</file>\n");
					else
						firstTimeFileTag = false;
					previousFileName = param.getFileName();
					br.write("<file name='" + previousFileName + "'>" + "\n");
				}
				br.write(param.dumpXml());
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
	 * Loads properties from a fixed home path, prints and dumps all parameters, then closes the
	 * database connections.
	 */
	public static void main(String args[])
	{
		Properties.getInstance("C:" + File.separator + "tfa_home");
		printAll();
		dumpXml();
		DbManager.getInstance().closeConnections();
	}
}
