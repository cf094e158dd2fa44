/*
 * Starts the receiver process. It takes the TFA home from the first argument, reads tfa_setup.txt
 * for install type and paths, and derives log, config and keystore locations from them. It then
 * loads the receiver and SSL property files into shared static settings and checks that a non-root
 * user has a key file. Finally it starts the SSL connection acceptor thread and the consumer, and
 * blocks until the acceptor ends. readPropertiesFile has to run before the install type is used,
 * and the log locations are set before anything else writes traces.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLServerSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.receiver.ManageReceiver;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class TFARMain {
    public TFARMain() {}
    
    public static void main(String[] args) { 
        // args[0] must be given; with no arguments this throws ArrayIndexOutOfBoundsException
        // before any logging is set up.
        String tfa_home = args[0];
        String hname;
        
        // get hostname
        hname = getHostName(); 

        Properties.tfaHome = tfa_home;
        Properties.tfaPropertiesFile = tfa_home + File.separator + "tfa_setup.txt";
        readPropertiesFile();
        
        // installType comes only from tfa_setup.txt, so a file without an INSTALL_TYPE line leaves
        // it null and this equals call throws.
        if ( Properties.installType.equals("GI") || Properties.installType.equals("DB") )
        {
            // For GI and DB installs, logs go under ORACLE_BASE/tfa/<host>/log/receiver; otherwise
            // they go under the TFA home.
            Properties.logDir = Properties.oracleBase + File.separator + "tfa" + File.separator + hname + File.separator + "log" + File.separator + "receiver";    
        }
        else
        {
            Properties.logDir = tfa_home + File.separator + "log" + File.separator + "receiver";
        }
            
        Properties.setTraceLogFile();
        Properties.rconfigPropertiesFile = tfa_home+ File.separator + "receiver" + File.separator + "internal" + File.separator + "rconfig.properties";
        Properties.receiverKeyStore = tfa_home + File.separator + "receiver" + File.separator + "receiver.jks";
        Properties.setSysLogFile(Properties.getSysLogFile());
        LogFile.writeLog("System Error Log is set to " + new File(Properties.sysLogFile).getName());
        readRConfigPropertiesFile();
        
        readSSLConfigR(tfa_home+ File.separator + "receiver" + File.separator + "internal" + File.separator + "r.ssl.properties");

        Properties.platform = (System.getProperty("os.name").toLowerCase());

        CommandLine.hostname = hname;
        if ( Properties.installType.equals("GI") || Properties.installType.equals("DB") )
        {
            CommandLine.logDir = Properties.oracleBase + File.separator + "tfa" + File.separator + hname; 
        }
        else
        {
            // Takes the parent of the TFA home; for "/opt/tfa/home" this gives "/opt/tfa".
            CommandLine.logDir = tfa_home.substring(0, tfa_home.lastIndexOf(File.separator));    
        }
        CommandLine.userName = Properties.getUserName();
        CommandLine.escapedUserName = Properties.getEscapedUserName(CommandLine.userName);
        String dateFormat = "MMM.yyyy";
        SimpleDateFormat sdfObj = new SimpleDateFormat(dateFormat);        
        // The client log name embeds the escaped user name and the current month abbreviation with
        // a four-digit year, so a new file is used each month.
        CommandLine.logFile = CommandLine.logDir + File.separator + "diag" + File.separator + "tfa"
                              + File.separator + "tfactl" + File.separator + "user_" + CommandLine.escapedUserName +
                              File.separator + "tfa.client." + CommandLine.escapedUserName + "." + sdfObj.format(new Date()) + ".log" ;
        
        new TFALogMonitorThread().start();

        if(!CommandLine.userName.equals("root"))
        {
            String senderUJKFile = tfa_home + File.separator + "." + CommandLine.escapedUserName + File.separator + CommandLine.escapedUserName + "_mykey.rsa.pub";
            if(!new File(senderUJKFile).exists())
            {
                Output.printTrace("Missing KeyFile : " + senderUJKFile,3);
                System.out.println("User '" + CommandLine.userName + "' does not have keys to run TFA. Please check with TFA Admin(root).");
                // A non-root user with no public key file stops the process with exit status 0
                // before any listener starts.
                System.exit(0);
            }
        }
        try
        {
            Thread t = new Thread(new ReceiverConnectionAcceptorSSL(), "ReceiverConnectionAcceptor");
            t.start();
            ManageReceiver.startConsumer();
            // Joining the acceptor keeps main alive for as long as connections are being accepted;
            // the shutdown trace is written when it ends or fails.
            t.join();
            
       }
        catch(Exception e)
        {
            Output.printTrace("ReceiverConnectionAcceptor: Exception",1);
            e.printStackTrace();
       }
        finally
        {
            Output.printTrace("TFA Receiver main shutting down",1);
       }
        
    }

    /**
     * Loads rconfig.properties into RGlobal and Global settings; if the file is missing the
     * current values are left unchanged. A non-numeric trace level, size or count throws
     * NumberFormatException, which these catches do not handle.
     */
    private static void readRConfigPropertiesFile()
    {
       if(!new File(Properties.rconfigPropertiesFile).exists())
           return;
        
       try 
       {
         java.util.Properties p = new java.util.Properties();
         FileInputStream is = new FileInputStream(Properties.rconfigPropertiesFile);
         p.load(is);
         is.close();
         
         RGlobal.setProperty("r.repository", Properties.getTFAProperty(p, "r.repository"), "STRING");
         RGlobal.setProperty("r.port", Properties.getTFAProperty(p, "r.port"), "INTEGER");
         
         RGlobal.setProperty("r.send.collections", Properties.getTFAProperty(p, "r.send.collections"), "BOOLEAN");
         RGlobal.setProperty("r.send.data.realtime", Properties.getTFAProperty(p, "r.send.data.realtime"), "BOOLEAN");
                 
         int reportlev = Integer.parseInt(Properties.getTFAProperty(p, "r.tracelevel"));  
         Global.setTraceLevel(reportlev);
         
         // The size is given in megabytes and stored in bytes; 10 becomes 10 × 1024 × 1024 =
         // 10485760.
         int maxsize =  Integer.parseInt(Properties.getTFAProperty(p, "r.maxLogSize")) * 1024 * 1024;
         Global.setMaxLogSize(maxsize);
         
         int numLog = Integer.parseInt(Properties.getTFAProperty(p, "r.maxLogCount"));
         Global.setMaxLogCount(numLog); 
         
       } 
       catch (FileNotFoundException e) 
       {
         e.printStackTrace();
       } 
       catch (IOException e) 
       {
         e.printStackTrace();
       }
    }
    
    
    /**
     * Decrypts the stored serverKeyStorePass into receiverKeyStorePassword; any failure is only
     * printed and leaves the password as it was.
     */
    public static void readSSLConfigR(String sslConfigFile) {
        java.util.Properties p;
        try {
           p = new java.util.Properties();
           FileInputStream is = new FileInputStream(sslConfigFile);
           p.load(is);
           is.close();
           Properties.receiverKeyStorePassword =  EncryptionUtil.decrypt(Properties.getTFAProperty(p, "serverKeyStorePass"));
        } catch (FileNotFoundException e) {
           e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
     }
    
    /**
     * Writes the socket's address, port and client-auth flags at trace level 4, so they appear
     * only at that level.
     */
    private static void printServerSocketInfo(SSLServerSocket s) { 
        Output.printTrace("Server socket class: " + s.getClass(), 4); 
        Output.printTrace("   Socker address = " + s.getInetAddress().toString(), 4); 
        Output.printTrace("   Socker port = " + s.getLocalPort(), 4); 
        Output.printTrace("   Need client authentication = " + s.getNeedClientAuth(), 4); 
        Output.printTrace("   Want client authentication = " + s.getWantClientAuth(), 4); 
        Output.printTrace("   Use client mode = " + s.getUseClientMode(), 4); 
    } 
    
    public static String getHostName()
    {
        return new Host().getHostname();
    }

    /**
     * Each value is the text after the key's length, which assumes the key starts the line;
     * "ORACLE_BASE=/u01/app" gives "/u01/app". A line holding several keys only sets the first one
     * tested, and a later line for the same key overwrites an earlier one.
     */
    private static void readPropertiesFile()
    {
        BufferedReader br = null;
        String line;
        
        try
        {
            br = new BufferedReader(new FileReader(Properties.tfaPropertiesFile));
            while ((line = br.readLine()) != null) 
            {
                if ( line.contains("CRS_HOME=") )
                    Properties.crsHome = line.substring("CRS_HOME=".length());
                else if ( line.contains("ORACLE_BASE=") )
                    Properties.oracleBase = line.substring("ORACLE_BASE=".length());
                else if ( line.contains("INSTALL_TYPE=") )
                    Properties.installType = line.substring("INSTALL_TYPE=".length());
            }            
        }
        catch(IOException e)
        {
            Output.print("Properties : IOException in readPropertiesFile: "+e.getMessage());
        }
        finally
        {
            try
            {
                if(null != br)
                    br.close();
            }
            catch(IOException e)
            {
                Output.print("Properties : Exception in readPropertiesFile while closing resources: "+e.getMessage());
            }
        }
    }
}
