package oracle.rat.tfa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/** A TFA home of its own for a test class, and alert log lines dated minutes ago. */
public class TestHome {

    public static void open(Path home)
    {
        Properties.getInstance(home.toString());
        DbManager.getInstance().closeConnections();
        DbManager.getInstance();
    }

    public static void close()
    {
        DbManager.getInstance().closeConnections();
    }

    /** A database alert log date line, minutes ago. */
    public static String db(int minutesAgo)
    {
        return new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).format(ago(minutesAgo));
    }

    /** A cluster alert log line, minutes ago. */
    public static String crs(int minutesAgo, String text)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(ago(minutesAgo)) + " [cssd(1)]" + text;
    }

    /** Now, in whole seconds, once for the whole run. */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    public static Date ago(int minutes)
    {
        return new Date(NOW - minutes * 60000L);
    }

    public static Path write(Path file, String... lines) throws IOException
    {
        Files.createDirectories(file.getParent());
        Files.write(file, (String.join("\n", lines) + "\n").getBytes(), java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        return file;
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
    }
}
