package lenz.htw.kipifub;

import java.util.Random;

/**
 * One squared drawing area for crawler movements and colouring, where the territory gain is calculated.
 * <p>The level is a white ring around a black centre, widened by white circles at random nodes (170 to 340 pixels
 * from the centre). Black Bezier curves are then drawn across it.
 */
public final class Terrain {

    // size = edge length of the (squared) game level
    public final static int LEVEL_SIZE = 1024;
    public final static int HALF_LEVEL = LEVEL_SIZE / 2;

    // players = number of opponents
    public final static int PLAYERS = 3;
    // units = crawler processes per player (so the total number of crawlers is PLAYERS * UNITS)
    public final static int UNITS = 3;

    /* pushScale[unit] = scaling coefficient converting the command impulse into a position change */
    private final static float[] pushScale = {1075.2f, 512, 348.16f};
    /* radius[unit] = radius of the area coloured around the unit */
    private final static int[] radius = {40, 15, 30};
    /* colour strength of each unit, divided by radius^4 */
    private final static float[] pushStrength = {
            30f / (radius[0] * radius[0] * radius[0] * radius[0]),
            160f / (radius[1] * radius[1] * radius[1] * radius[1]),
            75f / (radius[2] * radius[2] * radius[2] * radius[2])
    };

    /**
     * All pixel values used to manage colouring by the clients.
     * <p>Each 32-bit integer is interpreted as 3x8-bit RGB values. (Each group of 8 bits belongs to another colour.)
     * For example: bits 0 to 7 are the "blue" bits; bits 8 to 15 are "green", and bits 16 to 23 are "red".
     * The highest byte is not used.
     */
    public final int[] pixels = new int[LEVEL_SIZE * LEVEL_SIZE];
    /**
     * X coordinates for all crawlers.
     * <p>For example: posX[1][2] is the x coordinate of unit 2 of player 1.
     *
     * @see #posY
     */
    public final float[][] posX = new float[PLAYERS][UNITS];

    /**
     * Y coordinates for all crawlers.
     * <p>For example: posY[0][0] is the y coordinate of unit 0 of player 0.
     *
     * @see #posX
     */
    public final float[][] posY = new float[PLAYERS][UNITS];

    /**
     * Territory score of each player.
     * <p>Index 0 is red, index 1 is green, index 2 is blue.
     */
    public final long[] territory = new long[PLAYERS];

    /**
     * Generate the level using a random seed and positioning the crawlers.
     *
     * @param seed random seed; the same seed results in the same level.
     */
    public Terrain(long seed) {
        // All random draws come from this one generator in a fixed order, so the same seed
        // reproduces level and start positions; reordering any draw changes every level.
        Random rnd = new Random(seed);

        // ring around the centre, widened by circles at random nodes
        double segment = 2 * Math.PI - rnd.nextDouble() / 4;
        int x, y, size, px, py;
        double centreDistance;
        while (segment > 0) {
            double nodeDistance = 170 + rnd.nextInt(170);
            x = LEVEL_SIZE / 2 + (int) (Math.cos(segment) * nodeDistance);
            y = LEVEL_SIZE / 2 + (int) (Math.sin(segment) * nodeDistance);
            // The node circle's radius is its distance to the nearest border minus 8, capped at
            // 256, so it never reaches the edge. Example: a node at (900, 300) gives min(123, 300)
            // - 8 = 115.
            size = 512 - (LEVEL_SIZE / 2);
            px = Math.min(x, LEVEL_SIZE - x - 1);
            py = Math.min(y, LEVEL_SIZE - y - 1);
            size += Math.min(px, py);
            size = Math.min(LEVEL_SIZE / 4, size - 8);
            // Every node pass rescans the whole level and redraws the ring, black below 81.92 px
            // and white up to 341.33 px from the centre. Pixels outside the ring and the circles
            // keep the array's initial 0, i.e. black.
            for (py = 0; py < LEVEL_SIZE; py++) {
                for (px = 0; px < LEVEL_SIZE; px++) {
                    if ((centreDistance = distance(px, py, LEVEL_SIZE / 2, LEVEL_SIZE / 2)) < LEVEL_SIZE / 3f) {
                        if (centreDistance < LEVEL_SIZE * 0.08f) {
                            setPixel(px, py, 0);
                        } else {
                            setPixel(px, py, 0xffffff);
                        }
                    } else if (distance(px, py, x, y) < size) {
                        setPixel(px, py, 0xffffff);
                    }
                }
            }
            segment -= Math.PI / 8 + rnd.nextDouble() / 4;
        }
        // add short curves for a more detailed and interesting background
        drawCurve(rnd, rnd.nextInt(312) + 150, rnd.nextInt(312) + 150);
        drawCurve(rnd, rnd.nextInt(312) + 50 + HALF_LEVEL, rnd.nextInt(312) + 100);
        drawCurve(rnd, rnd.nextInt(312) + 100, rnd.nextInt(312) + 50 + HALF_LEVEL);
        drawCurve(rnd, rnd.nextInt(312) + 50 + HALF_LEVEL, rnd.nextInt(312) + 50 + HALF_LEVEL);
        // position crawlers on non-black pixels around the centre
        for (int player = 0; player < PLAYERS; player++) {
            // Scores start at 1, so their sum is not 0 when play begins.
            territory[player] = 1;
            for (int unit = 0; unit < UNITS; unit++) {
                do {
                    double angle = 2 * rnd.nextDouble() * Math.PI;
                    // The start distance ranges from 1/9 to 3/9 of the level (about 114 to 341
                    // px), inside the white ring; positions are redrawn until the pixel is not
                    // black.
                    float dist = (rnd.nextFloat() * 2 + 1) * LEVEL_SIZE / 9f;
                    posX[player][unit] = HALF_LEVEL + (float) Math.cos(angle) * dist;
                    posY[player][unit] = HALF_LEVEL + (float) Math.sin(angle) * dist;
                } while (getPixel((int) posX[player][unit], (int) posY[player][unit]) == 0);
            }
        }
    }

    /**
     * Control points are random steps of up to 200 px from the previous point, clamped to
     * 20..1004. With the start points used and a brush radius of at most 12, every stamped pixel
     * stays inside the level.
     */
    private void drawCurve(Random rnd, int x0, int y0) {
        int x1 = Math.max(20, Math.min(LEVEL_SIZE - 20, x0 + rnd.nextInt(401) - 200));
        int y1 = Math.max(20, Math.min(LEVEL_SIZE - 20, y0 + rnd.nextInt(401) - 200));
        int x2 = Math.max(20, Math.min(LEVEL_SIZE - 20, x1 + rnd.nextInt(401) - 200));
        int y2 = Math.max(20, Math.min(LEVEL_SIZE - 20, y1 + rnd.nextInt(401) - 200));
        int x3 = Math.max(20, Math.min(LEVEL_SIZE - 20, x2 + rnd.nextInt(401) - 200));
        int y3 = Math.max(20, Math.min(LEVEL_SIZE - 20, y2 + rnd.nextInt(401) - 200));
        for (float t = 0; t < 1; t += 0.01f) {
            // xb, yb interpolate between p1 and p2 and are shared by both halves of the Bezier
            // evaluation below.
            float xb = (1 - t) * x1 + t * x2;
            float yb = (1 - t) * y1 + t * y2;
            // The brush radius is 12 at mid-curve and shrinks to 8 at both ends.
            int radius = (int) (12 - Math.abs(t - 0.5f) * 8);

            // cubic Bezier point by repeated interpolation
            int y = (int) ((1 - t) * ((1 - t) * ((1 - t) * y0 + t * y1) + t * yb)
                    + t * ((1 - t) * yb + t * ((1 - t) * y2 + t * y3)));
            int x = (int) ((1 - t) * ((1 - t) * ((1 - t) * x0 + t * x1) + t * xb)
                    + t * ((1 - t) * xb + t * ((1 - t) * x2 + t * x3)));

            for (int dy = -radius; dy < radius; dy++) {
                for (int dx = -radius; dx < radius; dx++) {
                    if (dx * dx + dy * dy <= radius * radius) {
                        setPixel(x + dx, y + dy, 0);
                    }
                }
            }
        }
    }

    private static double distance(int gx, int gy, int cx, int cy) {
        int dx = gx - cx;
        int dy = gy - cy;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Get the pixel color at the given position.
     *
     * @param x x coordinate
     * @param y y coordinate
     * @return pixel color value, 0 (black) where units cannot move to
     */
    public final int getPixel(int x, int y) {
        // (y << 10) equals y * 1024 only while LEVEL_SIZE is 1024. There is no bounds check, so
        // callers keep x and y in 0..1023.
        return pixels[(y << 10) + x];
    }

    /**
     * Set the color for a pixel.
     *
     * @param x     x coordinate
     * @param y     y coordinate
     * @param value color value (red << 16 | green << 8 | blue)
     */
    private void setPixel(int x, int y, int value) {
        pixels[(y << 10) + x] = value;
    }

    /**
     * Apply a command to a moving crawler.
     *
     * @param player  the player: 0 to 2 for first to third player respectively
     * @param crawler index of the target crawler: 0 to 2
     * @param command a command from the controlling client; its impulse is scaled by {@link #pushScale} and added
     *                to the crawler's position
     */
    public final void applyCommand(int player, int crawler, Command command) {
        placeUnit(player, crawler,
                posX[player][crawler] + impulse(command.dx, crawler) * pushScale[crawler],
                posY[player][crawler] + impulse(command.dy, crawler) * pushScale[crawler]
        );
    }

    /**
     * A null array, or one too short for this crawler, means no movement.
     */
    private static float impulse(float[] values, int crawler) {
        return values != null && crawler < values.length ? values[crawler] : 0;
    }

    /**
     * Move a crawler (i.e. set new coordinates) and colour the area around it.
     * <p>The crawler moves only if the target pixel is not black. Around its (possibly unchanged) target position the
     * player's colour channel is raised and the other channels are lowered, which changes the territories.
     *
     * @param player  the player: 0 to 2 for first to third player respectively
     * @param crawler the crawler unit to move and draw: 0 to 2
     * @param x       the x coordinate to move to
     * @param y       the y coordinate to move to
     * @see #setPixel
     */
    public final void placeUnit(int player, int crawler, float x, float y) {

        // check if moving allowed: the target pixel is not black
        int unitX = (int) x;
        int unitY = (int) y;
        // NaN or infinite targets, targets outside the level and black pixels are refused. The
        // crawler then stays put but still colours around its old position.
        if (Float.isFinite(x) && Float.isFinite(y)
                && unitX >= 0 && unitX < LEVEL_SIZE && unitY >= 0 && unitY < LEVEL_SIZE
                && getPixel(unitX, unitY) != 0) {
            posX[player][crawler] = x; // allow unit to move
            posY[player][crawler] = y;
        }
        unitX = (int) posX[player][crawler];
        unitY = (int) posY[player][crawler];
        // draw unit, colouring the pixels, gaining territory
        int crawlerUnitRadius = radius[crawler];
        int distance, rgb, color;
        for (int oy = -crawlerUnitRadius; oy < crawlerUnitRadius; oy++) {
            for (int ox = -crawlerUnitRadius; ox < crawlerUnitRadius; ox++) {
                int pixelX = unitX + ox;
                int pixelY = unitY + oy;
                // Uses > 0, so row 0 and column 0 are never coloured.
                if (pixelX > 0 && pixelX < LEVEL_SIZE && pixelY > 0 && pixelY < LEVEL_SIZE) {
                    // r^2 - d^2 is positive only strictly inside the unit's circle.
                    distance = crawlerUnitRadius * crawlerUnitRadius - ox * ox - oy * oy;
                    if (distance > 0) {
                        // colour strength falls off towards the edge of the unit's circle
                        distance = (int) (pushStrength[crawler] * (distance * distance));

                        // raise the player's colour channel, lower the others (bits 16-23 red, 8-15 green, 0-7 blue)
                        rgb = pixels[(pixelY << 10) + pixelX];
                        // Black pixels are skipped, and a coloured pixel always keeps a non-zero
                        // own channel, so walls stay exactly the initial black pixels.
                        if (rgb != 0) {
                            color = 0;
                            for (int colour = 0; colour < 3; colour++) {
                                color <<= 8;
                                // colour 0, 1 and 2 read bits 16, 8 and 0, i.e. red, green and
                                // blue, matching the player index.
                                int channelValue = (rgb >> (16 - colour * 8)) & 0x000000FF;
                                if (colour == player) {
                                    // current player
                                    color |= Math.min(255, channelValue + distance);
                                    // Every point gained in the player's channel is taken from
                                    // both rivals' scores, and the player is credited with what
                                    // the rival channels lose. Example: green pushing 80 on R100
                                    // G200 B0 costs red and blue 55 each and gains green 80.
                                    territory[(player + 1) % 3] -= (color & 0xFF) - channelValue;
                                    territory[(player + 2) % 3] -= (color & 0xFF) - channelValue;
                                } else {
                                    // other player
                                    color |= Math.max(0, channelValue - distance);
                                    territory[player] += channelValue - (color & 0xFF);
                                }
                            }
                            pixels[(pixelY << 10) + pixelX] = color;
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the radius of a crawler.
     *
     * @param crawler the crawler unit index (0 to 2)
     * @return the radius (40, 15 or 30 pixels)
     */
    public static int getRadius(int crawler) {
        return radius[crawler];
    }

}
