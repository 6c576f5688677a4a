import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts Currex once in MicroEmulator's headless host, its MIDlet-Info-URL pointed at a small site on a free loopback port. */
final class Phone {
    /** What the site answers to cur.php and upd.php; null answers 404. */
    static volatile String rates, update;
    /**
     * Written on the server's thread and read by the tests, hence volatile.
     */
    static volatile String lastQuery;
    static volatile int rateRequests;
    private static Currex midlet;

    static synchronized Currex start() throws Exception {
        // One MIDlet per JVM, shared by all test classes.
        if (midlet != null) {
            return midlet;
        }
        // Port 0 picks a free port.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith("/cur.php") ? rates : path.endsWith("/upd.php") ? update : null;
            if (path.endsWith("/cur.php")) {
                rateRequests++;
            } else {
                // Every request other than cur.php is recorded here, upd.php included.
                lastQuery = exchange.getRequestURI().getQuery();
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // -1 sends no body at all. A length of 0 would make HttpServer use chunked encoding.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        site.start();
        // The trailing "/" is needed because Updater appends "upd.php" straight to this URL.
        String jad = new String(Files.readAllBytes(Paths.get("Currex.jad")), "UTF-8").replaceAll("MIDlet-Info-URL: .*",
                "MIDlet-Info-URL: http://127.0.0.1:" + site.getAddress().getPort() + "/");
        Path testJad = Files.write(Paths.get("target", "test.jad"), jad.getBytes("UTF-8"));
        // "--rms memory" keeps record stores only in this JVM, so each test run starts from the
        // defaults.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", testJad.toString(), "Currex"});
        // the start refreshes the rates of 2008 (autorefresh daily): wait until that has failed against the empty site
        return started(() -> rateRequests > 0);
    }

    /** Starts Currex again from the host's launcher, after it has ended; the host keeps its record stores. */
    static synchronized Currex restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // After a restart no fetch is awaited, only readiness with no refresh running.
        return started(() -> true);
    }

    private static Currex started(Condition refreshed) throws Exception {
        midlet = (Currex) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> midlet.ready && refreshed.holds() && !Currex.refreshing);
        return midlet;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        // Gives up after 10 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the host to show the screen with this title (null: the main screen) and returns it. */
    static Displayable shows(String title) throws InterruptedException {
        Display display = Currex.getDisplay(midlet);
        waitFor(() -> display.getCurrent() != null && (title == null ? display.getCurrent() == Currex.getMainScreen(midlet)
                : title.equals(display.getCurrent().getTitle())));
        return display.getCurrent();
    }

    /** The amounts the main screen shows, in hundredths (-1: too large). */
    static long[] shown(RateCanvas screen) {
        try {
            // valuev is not public, hence reflection.
            Field values = RateCanvas.class.getDeclaredField("valuev");
            values.setAccessible(true);
            return (long[]) values.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
