/*
 * Runs Server.main with a single option on its own thread, lets three clients join through
 * whenListening, and then checks the captured output and the exception that ended the thread.
 */
package lenz.htw.kipifub;

import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import lenz.htw.kipifub.net.NetworkClient;

public class ServerTest {

    @Test
    public void startWithOneOptionPrintsTheUsageAndTheSeedAndWaitsForThreeClients() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        AtomicReference<Throwable> stop = new AtomicReference<>();
        Thread server = new Thread(() -> Server.main(new String[] {"800"}));
        // The handler keeps whatever ends the server thread, so it can be asserted on after join.
        server.setUncaughtExceptionHandler((thread, failure) -> stop.set(failure));
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            server.start();
            for (String name : new String[] {"one", "two", "three"}) {
                // whenListening retries each connection until the server accepts on port 22135.
                pool.submit(() -> RoundTest.whenListening(() -> new NetworkClient("localhost", name)));
            }
            server.join(10000);
        } finally {
            System.setOut(stdout);
            pool.shutdown();
        }
        String output = captured.toString();
        // One option is fewer than the usage's 2 to 4, yet the output after the usage shows the
        // server still listening on 22135 and printing its seed.
        assertTrue(output.startsWith("Start with 2-4 integer parameters:"));
        assertTrue(output.contains("Server listening on ") && output.contains(":22135\n"));
        assertTrue(output.matches("(?s).*\nSeed for this level: -?\\d+\n.*"));
        // all three joined, so the server went on to open its window, which a headless JVM refuses
        assertTrue(stop.get() instanceof HeadlessException);
    }
}
