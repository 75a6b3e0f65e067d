package lenz.htw.kipifub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import lenz.htw.kipifub.net.NetworkClient;

public class ServerTest {

    @Test
    public void startWithOneOptionPrintsTheUsageAndHandsTheSeedToTheClients() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        AtomicReference<Throwable> stop = new AtomicReference<>();
        Thread server = new Thread(() -> Server.main(new String[] {"800"}));
        server.setUncaughtExceptionHandler((thread, failure) -> stop.set(failure));
        ExecutorService pool = Executors.newCachedThreadPool();
        NetworkClient client;
        try {
            server.start();
            Future<NetworkClient> join = pool.submit(() -> RoundTest.whenListening(() -> new NetworkClient("localhost", "one")));
            pool.submit(() -> RoundTest.whenListening(() -> new NetworkClient("localhost", "two")));
            pool.submit(() -> RoundTest.whenListening(() -> new NetworkClient("localhost", "three")));
            client = join.get(10, TimeUnit.SECONDS);
            server.join(10000);
        } finally {
            System.setOut(stdout);
            pool.shutdown();
        }
        String output = captured.toString();
        assertTrue(output.startsWith("Start with 2-4 integer parameters:"));
        assertTrue(output.contains("Server listening on ") && output.contains(":22135\n"));
        Matcher seed = Pattern.compile("Seed for this level: (-?\\d+)").matcher(output);
        assertTrue(seed.find());
        Terrain level = new Terrain(Long.parseLong(seed.group(1)));
        for (int y = 0; y < Terrain.LEVEL_SIZE; y += 7) {
            for (int x = 0; x < Terrain.LEVEL_SIZE; x += 7) {
                assertEquals(level.getPixel(x, y), client.getBoard(x, y));
            }
        }
        // all three joined, so the server went on to open its window, which a headless JVM refuses
        assertTrue(stop.get() instanceof HeadlessException);
    }
}
