package com.belriza;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the server stand-in (stubs/server) as its own JVM process, as a client JVM meets it, and
 * keeps the lines it prints.
 */
public class ServerProcess {
    private final Process process;
    private final List<String> lines = new ArrayList<String>();
    private int mark;
    public final int streamPort;

    public ServerProcess(String dataFile) throws Exception {
        // Uses the same JRE as this JVM. Stderr is merged so that startup errors also show up in
        // lines.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.keyStore=target/stub-server.p12", "-Djavax.net.ssl.keyStorePassword=changeit",
                "-cp", "target/server", "StubServer", dataFile).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[server] " + line);
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        // A daemon, so it never holds the JVM open once the run ends.
        reader.setDaemon(true);
        reader.start();
        String ready = null;
        // Waits up to 2000 × 10 ms = 20 s for the ready line, and less if the process dies.
        for (int i = 0; i < 2000 && ready == null && process.isAlive(); i++) {
            Thread.sleep(10);
            ready = find("listening on");
        }
        if (ready == null) {
            throw new IllegalStateException("the server stand-in did not start: " + lines);
        }
        // The port is the line's last word, e.g. "listening on 4433" gives 4433.
        streamPort = Integer.parseInt(ready.substring(ready.lastIndexOf(' ') + 1));
    }

    /**
     * The first line since the last mark() that holds part, waiting for it while the main looper
     * runs.
     */
    public String await(String part) {
        String[] found = new String[1];
        // The one-element array carries the match out of the lambda.
        waitUntil(() -> (found[0] = find(part)) != null);
        return found[0];
    }

    /**
     * The first line since the last mark() that holds part, or null.
     */
    public String find(String part) {
        // The reader thread appends concurrently, hence the lock.
        synchronized (lines) {
            for (String line : lines.subList(mark, lines.size())) {
                if (line.contains(part)) {
                    return line;
                }
            }
        }
        return null;
    }

    /**
     * From now on, find and await see only the lines that come after this call.
     */
    public void mark() {
        synchronized (lines) {
            mark = lines.size();
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    /**
     * Runs the main looper, as Android would, until the condition holds or 20 s pass.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is checked before each idle, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws, ending the wait with a JUnit failure.
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
