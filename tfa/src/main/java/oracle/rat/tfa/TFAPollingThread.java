/*
 * Runs a background poll loop that, only on the node named as master, asks the known receivers
 * over authenticated SSL sockets whether an action is pending and carries out the first one
 * returned. Each 25-second cycle goes run → getTask → isTaskAvailable per receiver →
 * process_action. The actions rebuild the receiver table, stop or start the file monitor and its
 * worker threads, remove a collector, or reset the monitor, and most then broadcast the same
 * action to other nodes. State is shared through static fields in RGlobal, Global and
 * FileMonitor15 rather than held in this class.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class TFAPollingThread implements Runnable {
	/**
	 * Volatile so that another thread setting it to false is seen by the loop in run, which then
	 * exits after at most one more 25-second sleep.
	 */
	public static volatile boolean keeprunning = true;
	
	public TFAPollingThread() {}
	
	public void run()
	{
        Output.printTrace("Started TFAPollingThread:",1);
		String localhostname = new Host().getHostname().trim();
		while(keeprunning)
		{
			Output.printTrace("Check TFAPollingThread:",3);
			// The master check is repeated each cycle, so a node that becomes master later starts
			// polling without a restart, and a null master_node means no polling at all.
			if(Global.master_node != null && Global.master_node.equals(localhostname)){
				Output.printTrace("Check TFAPollingThread ok:",3);
				String action = getTask();	
				if(!action.equals("NONE"))
				{
					process_action(action);	
				}
			}
			//Check every 25 sec
			try {
				Thread.sleep(25000);
			} catch (InterruptedException e) {
				// An interrupt is only printed; the loop carries on and keeps running until
				// keeprunning is false.
				e.printStackTrace();
			}
		
		}
	}
	
	public String getTask(){
		EntityCursor<TFAReceiver> cursor = null;
		CursorConfig cc = new CursorConfig();
		TFAReceiver mr = null;
		String  task = "NONE";
		// Group stays null here, so the group test below passes for every receiver and each one
		// with a real port is queried.
		String group = null;
		Output.printTrace("getTopic: Input group is "+group,3);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAReceiver.class).entities(null,cc);
			Iterator<TFAReceiver> i = cursor.iterator();
			while(i.hasNext()){
				mr = i.next(); 
				String node=null, grp=null;
				int load=0, port=0;
				node = mr.getAttr("receivername");
				grp=mr.getAttr("group");
				load=mr.getAttrI("load");
				port=mr.getAttrI("port");		
				Output.printTrace("TopicManager: Load of "+node+" is "+load,3);
				// A port of -1 marks a receiver that cannot be contacted, so it is skipped without
				// opening a socket.
				if( port != -1){
					if(group ==null || (group!= null && group.equals(grp))){   //take host based only on the group name passed
						task = isTaskAvailable(node,port);
						Output.printTrace("got task:"+task+" from node:"+node,3);
						// The loop stops at the first receiver that reports a task, so at most one
						// action is handled per 25-second cycle, and later receivers are not asked
						// in that cycle.
						if (!"NONE".equals(task)){							
							break;
						}
					}		
				}
			}
		}catch(Exception e){
			Output.printTrace("Exception in TopicManager.getTopic()",3);
			e.printStackTrace();
		}finally{
			try{
				cursor.close();
			}catch(Exception e){
				Output.printTrace("TopicManager: Exception while closing cursor",1);
				e.printStackTrace();
			}
		}
		Output.printTrace("TaskManager: task="+task,3);
		return task;
	}
	
	/**
	 * Opens an authenticated SSL connection to one receiver, using the collector key stored for
	 * this host, and sends a single request naming this host. It reads reply lines until DONE or
	 * end of stream. Each non-DONE line overwrites the result, so for the reply "a", "b", "DONE"
	 * it returns "b". If no socket could be made, it returns NONE.
	 */
	public static String isTaskAvailable(String node,int port)
	{
		String res = "NONE";
		SSLSocket socket=null;
		BufferedReader reader=null;
		String localhostname = new Host().getHostname().trim();
		// The key is looked up by this host's own name, not by the receiver's name, so every
		// receiver is contacted with the same key.
		String reckey = RGlobal.collectorKeys.get(localhostname);
		socket = SocketManager.getAuthenticatedSocketConnectionR(node,port,reckey);
		if(null == socket)
		{
			res = "NONE";
		}else{	
			try
			{
				String request = localhostname+":getpollingthreadaction:"+localhostname;

	            PrintWriter writer = new PrintWriter(socket.getOutputStream(),true);
	            writer.println(request);

	            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	            String record=null;
	            // The reply is read to DONE rather than stopping at the first line, so every line
	            // the receiver sends is consumed before the socket is closed.
	            while((record=reader.readLine()) != null)
	            {
	                if(record.contentEquals("DONE"))
	                {
	                    Output.printTrace("Received Done for the request",3);
	                    break;
	                }
	                if(record != "NONE")
	                {
	                	Output.printTrace("setting retval:"+record.trim(),3);
	                	res = record.trim();
	                }
	                else 
	                {
	                	Output.printTrace("setting retval:NONE",3);
	                	res = "NONE";
	                }
	            }
	            reader.close();
	            reader = null;
			}
			catch(Exception e)
			{
				Output.print("Exception in isTaskAvailable"+e.getMessage());
			}finally
			{
			    try
			    {
			        if(null != reader)
			            reader.close();
			    }
			    catch(IOException e)
			    {
			        Output.print("TFAPollingThread : Exception in isTaskAvailable while closing resources: "+e.getMessage());
			    }
			}
		}
		// The socket is closed outside the try so it is released whether the exchange worked or
		// threw.
		try {
			if (null != socket && !socket.isClosed()){
				socket.close();
			}
		} catch (Exception e1) {
			Output.print(" Can not close socket "+e1.getMessage());
		}
        
		return res;
	}
	
	/**
	 * Branches are tested in order with contains, so the first action name found anywhere in the
	 * string wins; a string holding both updatereceivers and stopproducer runs only the receiver
	 * rebuild.
	 */
	public void process_action(String act)
	{
		String localhostname = new Host().getHostname().trim();
    	Output.printTrace("polling process_action:"+act,1);
        if(act.contains("updatereceivers"))
        {

        	CursorConfig cc = new CursorConfig();
        	// Read-uncommitted lets the cursor walk the table without waiting on locks held by
        	// other writers while entries are deleted one by one.
        	cc.setReadUncommitted(true);
            PrimaryIndex<String, TFAReceiver> pIndex = DbManager.getInstance().getAllEntities(TFAReceiver.class);

            EntityCursor<TFAReceiver> cursor=null;
            try{
            	cursor = pIndex.entities(null,cc);
                TFAReceiverDA rda = new TFAReceiverDA();
            	Iterator<TFAReceiver> i = cursor.iterator();
                while(i.hasNext()){
                	TFAReceiver r=i.next(); 
                    String rname = r.getAttr("receivername");
                    // Every receiver entry is removed by its receivername key, leaving the table
                    // empty until the main receiver is added back below.
                    rda.pIdx.delete(rname);
                } 

            }catch(DatabaseException e){
            	e.printStackTrace();
            	// The main receiver is not re-added when deletion fails; polling goes on.
            	return;
            }finally{
            	if(null != cursor )
                        cursor.close();
            }
            // get main receiver
            int port  = -1;
            String key = "";
            String ip="";
            String main_receiver_name="";

            String keystorelocation =Properties.tfaHome + File.separator +"internal"+ File.separator +"rcollectorkey.store";
            // The main receiver name is resolved lazily the first time it is needed and then
            // cached in RGlobal.mainReceiver.
            if(RGlobal.mainReceiver==null)
            		TopicManager.get_mainreceiver();
            main_receiver_name = RGlobal.mainReceiver;

            key = getKey(main_receiver_name,keystorelocation);
        	// The port map must hold an entry for the main receiver; a missing entry yields null,
        	// and unboxing it into an int throws NullPointerException.
        	port = Global.getPortMapping().get(main_receiver_name);
			ip = new Host().getHostname();
	    	Output.printTrace("process_action:"+ip+main_receiver_name+port+key,3);
	    	// The re-added entry uses this host's name as its address, so after an update the
	    	// table holds only the main receiver reached through the local host.
	    	TFAReceiverManager.addReceiver(ip,main_receiver_name,port,key);
        	

        }
        else if(act.contains("stopproducer"))
        {
            stopProducer();

        	// Turning off real-time sending in the config comes after the local threads are
        	// stopped, and the broadcast follows so other nodes do the same.
        	ConfigManager.set("r.send.data.realtime", "false", "BOOLEAN");
            String action = localhostname + ":stopproducer:"+localhostname;

            BroadcastMessage bm = new BroadcastMessage(action);
            bm.broadcast();
        }
        else if(act.contains("startmonitor"))
        {
            FileMonitor15.keeprunning = true;
        	ConfigManager.set("r.send.data.realtime", "true", "BOOLEAN");
            startProducer();

            String action = localhostname + ":startmonitor:"+localhostname;

            BroadcastMessage bm = new BroadcastMessage(action);
            bm.broadcast();
        }
        else if(act.contains("removecollector"))
        {

            // The target host is the text before the first "~", trimmed; for "nodeA ~
            // removecollector" it is "nodeA".
            String host = act.split("~")[0].trim();
            
            //  first stop the producer
            stopProducer();
        	ConfigManager.set("r.send.data.realtime", "false", "BOOLEAN");
            TFAReceiverManager.removeGroup_collector(host,localhostname);            
        }
        else if(act.contains("resetoosmonitor"))
        {
            Output.printTrace("actionArgs in resetoosmonitor: ",3);
        	ConfigManager.set("r.send.data.realtime", "true", "BOOLEAN");
            // keeprunning on FileMonitor15 is set before the new monitor thread is started in
            // resetAndStartMonitor.
            FileMonitor15.keeprunning = true;
            resetAndStartMonitor();

            String action = localhostname + ":resetoosmonitor:"+localhostname;

            BroadcastMessage bm = new BroadcastMessage(action);
            bm.broadcast();
        }
	}

	/**
	 * Returns the text after the first "=" on the first keystore line that starts with the
	 * receiver name; for "rcv1=abc" it returns "abc". It returns null when no line matches or the
	 * file cannot be read.
	 */
	private String getKey(String receiverName,String keyStoreLocation){

        String key = null;

        BufferedReader keyReader = null;
        String curLine;

        try{
        	keyReader =  new BufferedReader(new FileReader(keyStoreLocation));

        	while ((curLine = keyReader.readLine()) != null ){

        		if (curLine.startsWith(receiverName)){

        			// split("=")[1] keeps only the part between the first and second "=", so a
        			// line such as "r=a=b" gives "a". A matching line with no "=" throws
        			// ArrayIndexOutOfBoundsException, which the IOException catches below do not
        			// handle.
        			curLine = curLine.split("=")[1];
        			key = curLine;

        			break;
        		}
        	}
        }
        catch(FileNotFoundException ne){
        	Output.printTrace("Pollingthread : File "+keyStoreLocation+" not found",3);
        	ne.printStackTrace();
        }
        catch(IOException ie){
        	Output.printTrace("Pollingthread : IOException in getKey call",3);
        	ie.printStackTrace();
        }
        finally
        {
            try
            {
                if(null != keyReader)
                	keyReader.close();
            }
            catch(IOException e)
            {
                Output.print("TFAPollingthread : Exception in getKey while closing resources: "+e.getMessage());
            }
        }

        return key;
    }

	/**
	 * Stops the shared file monitor first, then cancels each worker in activeThreads and stops
	 * each entry in activeFAMThreads. The first exception ends the whole sequence and is only
	 * printed, so later workers may be left running.
	 */
	void stopProducer()
    {
        try{
            int filethreads = RGlobal.activeThreads.size();
            Output.printTrace("No of activeThreads before stop="+filethreads,3);

            Output.printTrace("stopping monitor",3);
            FileMonitor15.monitor.stop();

            if(filethreads > 0){
                Iterator<String> it = RGlobal.activeThreads.keySet().iterator();
                while(it.hasNext()){
                    String key = it.next();
                    RGlobal.activeThreads.get(key).cancel();
                }
            }
            filethreads = RGlobal.activeFAMThreads.size();
            Output.printTrace("No of activeFAMThreads before stop="+filethreads,3);
            if(filethreads > 0){
                Iterator<String> it = RGlobal.activeFAMThreads.keySet().iterator();
                while(it.hasNext()){
                    String key = it.next();
                    Output.printTrace("(Key,Value)="+key+","+RGlobal.activeFAMThreads.get(key),3);
                    RGlobal.activeFAMThreads.get(key).stop();
                }
            }
        }catch(Exception e){
            e.printStackTrace(System.out);
        }
    }

	/**
	 * Restarts only the shared monitor; the worker threads cancelled by stopProducer are not
	 * recreated here.
	 */
	void startProducer()
    {
        try{
        	 int filethreads = RGlobal.activeThreads.size();
             Output.printTrace("In startProducer="+filethreads,1);
             FileMonitor15.monitor.start();
        }catch(Exception e){
            e.printStackTrace(System.out);
        }
    }

	/**
	 * Builds a fresh FileMonitor15 aimed at the main receiver with forcestart false, runs it on
	 * its own thread, and then starts the shared monitor. Port lookup has the same requirement as
	 * in process_action.
	 */
	void resetAndStartMonitor()
    {
        if(RGlobal.mainReceiver==null)
        	TopicManager.get_mainreceiver();
        String main_receiver_name=RGlobal.mainReceiver;
        boolean forcestart=false;
        int port = Global.getPortMapping().get(main_receiver_name);

        String localhostname = new Host().getHostname().trim();
        String reckey = RGlobal.collectorKeys.get(localhostname);

        FileMonitor15 fm = new FileMonitor15(main_receiver_name, port, reckey,forcestart);
        Thread r = new Thread(fm);
        r.start();
        try{
            Output.printTrace("In resetAndStartMonitor:start",3);
            FileMonitor15.monitor.start();
        }catch(Exception e){
            e.printStackTrace(System.out);
        }
        Output.printTrace("In resetAndStartMonitor:end",3);
    }


}
