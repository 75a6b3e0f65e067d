/*
 * Plays one shared round once for the whole class, and each test checks its outcome from a
 * different side. playRound starts the Round on a pool thread, connects the old-version socket and
 * the three NetworkClients, and records each player's bot 0 start and a free axis to steer along.
 * It then runs the round with stdout captured and closes client 0's socket after one second. The
 * static fields are filled only there and then read by the tests; the colour-change queues of
 * clients 1 and 2 are the exception, since one test each drains them.
 */
package lenz.htw.kipifub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lenz.htw.kipifub.net.NetworkClient;

/**
 * Plays one short round on loopback port 22135: a client with an old protocol version, then three real clients join,
 * each steers its bot 0 along a free axis, the first of them leaves halfway, and the round runs until its time is up.
 */
public class RoundTest {

    /**
     * The server's Terrain and the clients' levels must come from this same seed, which
     * clientBuildsTheServersLevelFromTheSeed checks pixel by pixel.
     */
    private static final long SEED = 42;
    private static final String[] NAMES = {"red", "green", "verylongname_with_more"};
    /**
     * The names the server is expected to store for NAMES, index by index: upper-cased and cut to
     * 15 characters, with the third name's underscore arriving as a space.
     */
    private static final String[] SENT_AS = {"RED", "GREEN", "VERYLONGNAME WI"};

    private static final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * This Terrain is handed to the Round, so the tests read positions, pixels and territory
     * straight from the server's own state once the round is over.
     */
    private static final Terrain terrain = new Terrain(SEED);
    private static final NetworkClient[] clients = new NetworkClient[3];
    /**
     * direction and start are indexed by player number, not by client index, because a client
     * learns its number only after it joins.
     */
    private static final int[][] direction = new int[3][];
    private static final float[][] start = new float[3][];
    private static Socket oldClient;
    private static Round round;
    private static String output;

    @BeforeClass
    public static void playRound() throws Exception {
        // The Round is built on a pool thread, and its result is awaited only after the old socket
        // has connected and all three joins are submitted, with a 10 s limit.
        Future<Round> server = pool.submit(() -> new Round(2, SEED, terrain));
        oldClient = whenListening(() -> new Socket("localhost", 22135));
        DataOutputStream old = new DataOutputStream(oldClient.getOutputStream());
        // A version byte of 2 and then a name; the three real clients are expected to take numbers
        // 0, 1 and 2, leaving none for this one.
        old.write(2);
        old.writeUTF("old");
        old.flush();
        @SuppressWarnings("unchecked")
        Future<NetworkClient>[] joins = new Future[3];
        for (int i = 0; i < 3; i++) {
            final String name = NAMES[i];
            joins[i] = pool.submit(() -> new NetworkClient("localhost", name));
        }
        round = server.get(10, TimeUnit.SECONDS);
        for (int i = 0; i < 3; i++) {
            clients[i] = joins[i].get(10, TimeUnit.SECONDS);
            int player = clients[i].getMyPlayerNumber();
            // start must be set before freeAxis, which reads start[player], and it is taken before
            // the round thread runs, so it holds bot 0's starting point.
            start[player] = new float[] {terrain.posX[player][0], terrain.posY[player][0]};
            direction[player] = freeAxis(player);
            clients[i].setMoveDirection(0, direction[player][0], direction[player][1]);
        }

        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Everything the round prints is captured for the final-result checks; the finally block
        // restores stdout even if the round or the reflection fails.
        System.setOut(new PrintStream(captured, true));
        try {
            Thread game = new Thread(round);
            game.start();
            Thread.sleep(1000);
            // Closing client 0's private socket after 1 s of the 2 s round makes that player leave
            // halfway, while the round still has to finish.
            Field socket = NetworkClient.class.getDeclaredField("socket");
            socket.setAccessible(true);
            ((Socket) socket.get(clients[0])).close();
            game.join(10000);
        } finally {
            System.setOut(stdout);
        }
        output = captured.toString();
        // Waits at most 100 × 50 ms = 5 s for every client to notice its closed connection, so the
        // isAlive checks do not race the shutdown.
        for (int wait = 0; wait < 100 && (clients[0].isAlive() || clients[1].isAlive() || clients[2].isAlive()); wait++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void closeOldClient() throws IOException {
        oldClient.close();
        pool.shutdownNow();
    }

    /** Connects as soon as the server listens. */
    static <T> T whenListening(Callable<T> connect) throws Exception {
        // Each IOException counts as not listening yet and is retried after 50 ms; on the 102nd
        // failure, once attempt exceeds 100 after about 5 s of sleeping, it is rethrown, and any
        // other exception passes through at once.
        for (int attempt = 0; ; attempt++) {
            try {
                return connect.call();
            } catch (IOException notYetListening) {
                if (attempt > 100) {
                    throw notYetListening;
                }
                Thread.sleep(50);
            }
        }
    }

    /** An axis direction in which bot 0 of the player can take at least one step (16.8 pixels). */
    private static int[] freeAxis(int player) {
        // Tried as +x, -x, +y, -y; the first axis whose pixel 17 away is not 0 wins, so the
        // 16.8-pixel step lands on ground that isWalkable also reports as free.
        int[][] axes = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] axis : axes) {
            if (terrain.getPixel((int) (start[player][0] + 17 * axis[0]), (int) (start[player][1] + 17 * axis[1])) != 0) {
                return axis;
            }
        }
        throw new AssertionError("bot 0 of player " + player + " is walled in");
    }

    @Test
    public void joinCutsAndUpperCasesNamesAndRefusesOtherVersions() {
        Set<Integer> numbers = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            int player = clients[i].getMyPlayerNumber();
            numbers.add(player);
            assertEquals(SENT_AS[i], round.playerName(player));
        }
        // Three distinct numbers 0 to 2 show that the old-version socket got no player slot.
        assertEquals(Set.of(0, 1, 2), numbers);
    }

    @Test
    public void clientBuildsTheServersLevelFromTheSeed() {
        for (int y = 0; y < Terrain.LEVEL_SIZE; y += 7) {
            for (int x = 0; x < Terrain.LEVEL_SIZE; x += 7) {
                assertEquals(terrain.getPixel(x, y) != 0, clients[0].isWalkable(x, y));
            }
        }
        assertEquals(40, clients[1].getInfluenceRadiusForBot(0));
        assertEquals(15, clients[1].getInfluenceRadiusForBot(1));
        assertEquals(30, clients[1].getInfluenceRadiusForBot(2));
    }

    @Test
    public void steeredBotMovesThatWayOnTheServer() {
        for (int player = 0; player < 3; player++) {
            float movedX = terrain.posX[player][0] - start[player][0];
            float movedY = terrain.posY[player][0] - start[player][1];
            // The move along the axis must cover one 16.8-pixel step, and the off-axis move must
            // stay within 0.01; e.g. direction (-1, 0) and a move of (-20, 0.005) give 20 and
            // -0.005.
            assertTrue(movedX * direction[player][0] + movedY * direction[player][1] >= 16.8f);
            assertEquals(0, movedX * direction[player][1] + movedY * direction[player][0], 0.01f);
        }
    }

    @Test
    public void clientFollowsTheBotPositionsAndTerritory() {
        // Only this test drains client 2's queue; the last change for each player and bot must
        // equal the server's final position cut to whole pixels.
        NetworkClient client = clients[2];
        int[][][] last = new int[3][3][];
        ColorChange change;
        while ((change = client.pullNextColorChange()) != null) {
            last[change.player][change.bot] = new int[] {change.x, change.y};
        }
        assertNull(client.pullNextColorChange());
        for (int player = 0; player < 3; player++) {
            for (int bot = 0; bot < 3; bot++) {
                assertEquals((int) terrain.posX[player][bot], last[player][bot][0]);
                assertEquals((int) terrain.posY[player][bot], last[player][bot][1]);
            }
            assertEquals(terrain.territory[player], client.getScore(player));
        }
    }

    @Test
    public void everyBotIsReportedAboutEvery33Milliseconds() {
        int me = clients[1].getMyPlayerNumber();
        int reports = 0;
        ColorChange change;
        while ((change = clients[1].pullNextColorChange()) != null) {
            // Counts only the reports of this client's own bot 0, draining client 1's queue, which
            // no other test reads.
            reports += change.player == me && change.bot == 0 ? 1 : 0;
        }
        assertTrue(reports >= 45); // the 2 s round has 60 frames
    }

    @Test
    public void roundEndsWithTheWinnerByTerritoryAndClosesEveryConnection() {
        long[] territory = terrain.territory;
        int best = 0;
        // Strict > keeps the lower player number on a tie; winner is 1-based, so player 0 winning
        // is expected as 1.
        for (int player = 1; player < 3; player++) {
            best = territory[player] > territory[best] ? player : best;
        }
        assertEquals(best + 1, round.winner);
        assertEquals(0, round.getRemainingTime());
        assertTrue(output.contains("Final result:"));
        for (int i = 0; i < 3; i++) {
            assertTrue(output.contains(round.playerName(i) + ": " + territory[i]));
            assertFalse(clients[i].isAlive());
        }
    }

    @Test
    public void boardViewPaintsTheFinishedRound() {
        BufferedImage image = new BufferedImage(1096, 1024, BufferedImage.TYPE_INT_RGB);
        // Passes as long as painting the finished round onto an off-screen image throws nothing.
        new BoardView(terrain, round).paint(image.getGraphics());
    }
}
