/*
 * Gives each subclass its own TFA home and database under a static temp directory: openHome points
 * the Properties singleton at that home and reopens the DbManager singleton before any test runs,
 * and closeHome closes it after all tests have run. Its helpers write alert log lines dated a
 * whole number of minutes before NOW, poll a condition, pick a free port, run the installer
 * script, and start TFARMain in a separate JVM that shares the test's classpath.
 */
package oracle.rat.tfa;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;

/**
 * A TFA home of its own for each test class that extends this one, alert log lines dated minutes
 * ago, and the installer and receiver run as their users run them.
 */
public class TestHome {

    @TempDir
    protected static Path dir;

    @BeforeAll
    static void openHome()
    {
        // Properties must point at this class's home before DbManager is used again.
        Properties.getInstance(dir.resolve("tfa_home").toString());
        // Whatever the singleton holds from an earlier class is closed before getInstance is
        // called with this home in place.
        DbManager.getInstance().closeConnections();
        DbManager.getInstance();
    }

    @AfterAll
    static void closeHome()
    {
        DbManager.getInstance().closeConnections();
    }

    /** A database alert log date line, minutes ago. */
    public static String db(int minutesAgo)
    {
        // Gives lines such as "Mon Dec 14 10:00:00 2026"; Locale.US keeps the day and month names
        // in English whatever the machine's locale.
        return new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).format(ago(minutesAgo));
    }

    /** A cluster alert log line, minutes ago. */
    public static String crs(int minutesAgo, String text)
    {
        // The text follows "[cssd(1)]" directly, with no space.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(ago(minutesAgo)) + " [cssd(1)]" + text;
    }

    /** Now, in whole seconds, once for the whole run. */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    public static Date ago(int minutes)
    {
        // 60000L keeps the product in long arithmetic.
        return new Date(NOW - minutes * 60000L);
    }

    public static Path write(Path file, String... lines) throws IOException
    {
        Files.createDirectories(file.getParent());
        // Appends to the file, creating it if needed; the lines are joined with \n and always end
        // with one, so later calls add whole lines.
        Files.write(file, (String.join("\n", lines) + "\n").getBytes(), java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        return file;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Up to 200 tries, 100 ms apart (about 20 s), before the AssertionError.
        for (int i = 0; i < 200; i++, Thread.sleep(100))
            if (condition.call())
                return;
        throw new AssertionError("condition not met");
    }

    static int freePort() throws IOException
    {
        // Port 0 lets the system pick a free port; the socket is closed before the number is
        // returned.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** Runs stubs/install_tfa_home.sh with args; returns what it printed. */
    static String install(String... args) throws Exception
    {
        // The path is relative, so the tests must run from a directory that sits next to stubs.
        ProcessBuilder pb = new ProcessBuilder("bash", "../stubs/install_tfa_home.sh");
        pb.command().addAll(List.of(args));
        // Standard error is merged so that the output, or the failure message, shows everything
        // the script printed.
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new AssertionError(out);
        return out;
    }

    /** TFARMain on home, in its own process, its output in log. */
    static ProcessBuilder receiver(String home, Path log, String... opts)
    {
        // Uses the same java binary and classpath as the running tests; opts are JVM options
        // placed before the main class.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"));
        for (String o : opts)
            pb.command().add(o);
        pb.command().add("oracle.rat.tfa.TFARMain");
        pb.command().add(home);
        // Standard error is merged into standard output, and both go to log.
        return pb.redirectErrorStream(true).redirectOutput(log.toFile());
    }

    /** Starts the receiver on home and returns once it listens on port. */
    static Process startReceiver(String home, int port, Path log) throws Exception
    {
        Process p = receiver(home, log).start();
        try
        {
            // Polls with plain TCP connects until one succeeds; the AssertionError from waitFor is
            // replaced by one that carries the receiver's output.
            waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", port))
                {
                    return true;
                }
                catch (IOException e)
                {
                    return false;
                }
            });
        }
        catch (AssertionError e)
        {
            throw new AssertionError("receiver did not listen: " + Files.readString(log));
        }
        return p;
    }
}
