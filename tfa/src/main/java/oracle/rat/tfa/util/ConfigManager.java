/*
 * Changes a runtime setting and persists it in one step. set() applies the value through RGlobal,
 * then rereads the properties file, updates the one entry and rewrites the whole file. load() does
 * the reverse at start and hands every saved entry back to RGlobal. Both methods are synchronized
 * on the class, so two concurrent sets cannot lose each other's entry in the file.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.rat.tfa.receiver.RGlobal;

/**
 * Settings of this host that are changed while it runs: kept in RGlobal and saved in
 * <tfa_home>/internal/config.properties (name=TYPE:value), which load() reads back at start.
 */
public class ConfigManager {

    /** Sets name to value; type is STRING, INTEGER or BOOLEAN (RGlobal.setProperty). */
    public static synchronized void set(String name, String value, String type)
    {
        RGlobal.setProperty(name, value, type);
        java.util.Properties p = read();
        // Example: name debug, value 3 and type INTEGER are stored as debug=INTEGER:3.
        p.setProperty(name, type + ":" + value);
        try (OutputStream out = new FileOutputStream(file()))
        {
            // The in-memory value is already set, so a failed write only loses the setting at the
            // next restart.
            p.store(out, null);
        }
        catch (IOException e)
        {
            Output.print("ConfigManager : cannot save " + name + ": " + e.getMessage());
        }
    }

    public static synchronized void load()
    {
        java.util.Properties p = read();
        for (String name : p.stringPropertyNames())
        {
            String v = p.getProperty(name);
            // Splits at the first colon, so INTEGER:3 gives type INTEGER and value 3; with no
            // colon the type is empty and the value is the whole text.
            RGlobal.setProperty(name, v.substring(v.indexOf(':') + 1), v.substring(0, Math.max(0, v.indexOf(':'))));
        }
    }

    private static java.util.Properties read()
    {
        return file().exists() ? Properties.loadFile(file().getPath()) : new java.util.Properties();
    }

    private static File file()
    {
        File f = new File(Properties.tfaHome + File.separator + "internal" + File.separator + "config.properties");
        // Creates the internal directory on every call, so the file can be written the first time.
        f.getParentFile().mkdirs();
        return f;
    }
}
