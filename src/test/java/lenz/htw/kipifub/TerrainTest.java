/*
 * Steps bot 0 of player 0 to the right on one Terrain and replays its whole-pixel positions on a
 * second Terrain from the same seed, then compares the two.
 */
package lenz.htw.kipifub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TerrainTest {

    @Test
    public void moveOntoBlackLeavesTheBotAndTheClientsReplayColoursTheSame() {
        Terrain terrain = new Terrain(42);
        Terrain replay = new Terrain(42);
        Command right = new Command();
        right.dx[0] = 1 / 64f;
        // After 100 steps the bot must stand on a non-zero pixel with a 0 pixel 16.8 further
        // right, so the move stopped short of black.
        for (int step = 0; step < 100; step++) {
            terrain.applyCommand(0, 0, right);
            // the client replays each reported (whole pixel) position, as ServerReader does
            replay.placeUnit(0, 0, (int) terrain.posX[0][0], (int) terrain.posY[0][0]);
        }
        int x = (int) terrain.posX[0][0];
        int y = (int) terrain.posY[0][0];
        assertTrue(terrain.getPixel(x, y) != 0);
        assertEquals(0, terrain.getPixel((int) (terrain.posX[0][0] + 16.8f), y));
        // colouring raises the mover's territory
        assertTrue(terrain.territory[0] > 1);
        assertEquals(1, terrain.territory[1]);
        // Player 1 never moved and is expected at 1; the replay from truncated positions must end
        // with exactly the same territory and pixels.
        assertArrayEquals(terrain.territory, replay.territory);
        assertArrayEquals(terrain.pixels, replay.pixels);
    }
}
