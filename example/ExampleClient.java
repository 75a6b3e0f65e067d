import java.util.Random;

import lenz.htw.kipifub.ColorChange;
import lenz.htw.kipifub.net.NetworkClient;

/**
 * A short example player for the kipifub client library.
 * <p>Each bot keeps a random direction and picks a new one where {@link NetworkClient#isWalkable} says the way ahead
 * is black. Start it against the built jar: {@code java -cp target/kipifub.jar example/ExampleClient.java localhost RED}
 */
public class ExampleClient {

    /**
     * Arguments are optional: host defaults to localhost and the player name to EXAMPLE.
     */
    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        String name = args.length > 1 ? args[1] : "EXAMPLE";
        NetworkClient client = new NetworkClient(host, name);
        int me = client.getMyPlayerNumber();
        System.out.println(name + " plays as player " + me);

        Random random = new Random();
        // Different starting angles in radians, so the three bots set off in different directions.
        double[] angle = {0, 2, 4};
        // Positions stay 0 until the first report for that bot arrives.
        int[] botX = new int[3];
        int[] botY = new int[3];
        while (client.isAlive()) {
            // follow the reported bot positions, remembering where our own bots are
            ColorChange change;
            // Drain every queued change before steering, so each bot steers from its latest
            // reported position; null means the queue is empty.
            while ((change = client.pullNextColorChange()) != null) {
                if (change.player == me) {
                    botX[change.bot] = change.x;
                    botY[change.bot] = change.y;
                }
            }
            for (int bot = 0; bot < 3; bot++) {
                int aheadX = botX[bot] + (int) (Math.cos(angle[bot]) * 20);
                int aheadY = botY[bot] + (int) (Math.sin(angle[bot]) * 20);
                // Points outside 0..1023 count as blocked and are rejected before isWalkable is
                // asked.
                if (aheadX < 0 || aheadX > 1023 || aheadY < 0 || aheadY > 1023 || !client.isWalkable(aheadX, aheadY)) {
                    angle[bot] = random.nextDouble() * 2 * Math.PI; // turn away from the black
                }
                client.setMoveDirection(bot, (float) Math.cos(angle[bot]), (float) Math.sin(angle[bot]));
            }
            // One steering pass every 50 ms.
            Thread.sleep(50);
        }
        System.out.println("Scores: " + client.getScore(0) + " " + client.getScore(1) + " " + client.getScore(2));
    }
}
