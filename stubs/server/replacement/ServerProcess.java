package replacement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the replacement server (a stand-in for the app's servers, which can't be reached here) in
 * a JVM of its own on free ports, once per JVM, and points the app's hosts (util.Constants reads
 * the system properties api.host, backend.host and backend.port) at it. Its log is a file, so that
 * the codes it prints can be read from any class loader. The SFU serves TLS with a certificate the
 * server makes at start: this JVM's default trust is set to the truststore holding it, before any
 * TLS use. Rooms named "sfu-..." are served through the SFU (the server's default).
 */
public final class ServerProcess {
    private static final String LOG_PROPERTY = "replacement.log";
    private static final String PID_PROPERTY = "replacement.pid";
    private static final String PAUSED_PROPERTY = "replacement.paused";

    private ServerProcess() {
    }

    public static synchronized void start(String... options) {
        if (System.getProperty(LOG_PROPERTY) != null) {
            return;
        }
        try {
            File log = File.createTempFile("replacement-server", ".log");
            log.deleteOnExit();
            List<String> command = new ArrayList<>();
            command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add(ReplacementServer.class.getName());
            command.add("--api-port");
            command.add("0");
            command.add("--socket-port");
            command.add("0");
            for (String option : options) {
                command.add(option);
            }
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(log).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            Matcher ready = waitFor(log, Pattern.compile(
                    "READY api=(\\d+) socket=(\\d+) sfu=\\d+ truststore=(\\S+) storepass=(\\S+)"), 30);
            trust(ready.group(3), ready.group(4));
            System.setProperty("api.host", "http://127.0.0.1:" + ready.group(1));
            System.setProperty("backend.host", "http://127.0.0.1");
            System.setProperty("backend.port", ready.group(2));
            System.setProperty(LOG_PROPERTY, log.getPath());
            System.setProperty(PID_PROPERTY, String.valueOf(process.pid()));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    /**
     * Makes the truststore holding the SFU's certificate this JVM's default trust: the properties
     * for what reads them later, and the default context, which an earlier TLS use has fixed.
     */
    private static void trust(String trustStore, String password) throws IOException, GeneralSecurityException {
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore)) {
            keyStore.load(in, password.toCharArray());
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
    }

    /** Stops the server in its tracks, as an unreachable host: requests wait and time out. */
    public static void pause() {
        signal("-STOP");
        System.setProperty(PAUSED_PROPERTY, "true");
    }

    public static void resume() {
        signal("-CONT");
        System.clearProperty(PAUSED_PROPERTY);
    }

    public static boolean isPaused() {
        return System.getProperty(PAUSED_PROPERTY) != null;
    }

    private static void signal(String signal) {
        try {
            new ProcessBuilder("kill", signal, System.getProperty(PID_PROPERTY)).start().waitFor();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last code the server "sent" to this phone number, e-mail or room name. */
    public static String lastCode(String contactPoint) {
        return waitFor(new File(System.getProperty(LOG_PROPERTY)),
                Pattern.compile("CODE " + Pattern.quote(contactPoint) + " (\\S+)"), 10).group(1);
    }

    /** Waits for the server to log a line matching regex; returns the last match. */
    public static String logged(String regex) {
        return waitFor(new File(System.getProperty(LOG_PROPERTY)), Pattern.compile(regex), 10).group();
    }

    private static Matcher waitFor(File log, Pattern pattern, int seconds) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        try {
            while (System.nanoTime() < end) {
                Matcher last = null;
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        last = matcher;
                    }
                }
                if (last != null) {
                    return last;
                }
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no line matching " + pattern + " in " + log);
    }
}
