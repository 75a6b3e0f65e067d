package lenz.htw.kipifub;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Draw the game level and info about the present status on screen.
 * <p>The image is connected to a MemoryImageSource that uses the Terrain's pixel array directly, so changes to the
 * level are shown on the next repaint.
 */
public final class BoardView extends JComponent {

    private final Terrain world;
    private final Round round;
    private final MemoryImageSource pixelSource;
    private final Image image;
    private final Image sprites;

    private final Font smallFont = new Font("Sans Serif", Font.BOLD, 16);
    private final Font bigFont = new Font("Sans Serif", Font.BOLD, 112);
    private final GradientPaint titlePaint = new GradientPaint(0, 0, Color.LIGHT_GRAY, 200, 100, Color.DARK_GRAY, true);

    /**
     * Set up the pixel source and load the sprite sheet.
     *
     * @param terrain the terrain, containing level definition and our units' positions and territory
     * @param round   for displaying the player names, the remaining time and the winner
     */
    public BoardView(Terrain terrain, Round round) {
        this.world = terrain;
        this.round = round;

        // get image and set up pixel source
        pixelSource = new MemoryImageSource(
                Terrain.LEVEL_SIZE,
                Terrain.LEVEL_SIZE,
                new DirectColorModel(24, 0xff0000, 0xff00, 0xff),
                terrain.pixels,
                0,
                Terrain.LEVEL_SIZE);
        // Both flags are needed for newPixels() in paint to push the changed terrain pixels into
        // the image; a source that is not animated sends its pixels only once.
        pixelSource.setAnimated(true);
        pixelSource.setFullBufferUpdates(true);
        image = createImage(pixelSource);
        try {
            sprites = ImageIO.read(getClass().getResourceAsStream("/res/sprites.png"));
        } catch (IOException iox) {
            throw new RuntimeException("Unable to read sprite sheet", iox);
        }
    }

    /**
     * Draw the level and sprites.
     *
     * @param gfx the graphics context
     */
    @Override
    public final void paint(Graphics gfx) {
        final int INFO_WIDTH = 72;
        // The level fills the area left of the 72-pixel info bar; at the default 1096x1024 window
        // both scales are exactly 1.0.
        final float scaleX = (float) (getWidth() - INFO_WIDTH) / Terrain.LEVEL_SIZE;
        final float scaleY = (float) getHeight() / Terrain.LEVEL_SIZE;

        // update the image from the pixel source
        pixelSource.newPixels();
        gfx.drawImage(image, 0, 0, getWidth() - INFO_WIDTH, getHeight(), null);

        // draw sprites: unit 0 uses a different vertical offset than the others
        int spriteX, spriteY;
        for (int player = 0; player < Terrain.PLAYERS; player++) {
            for (int fighter = 0; fighter < Terrain.UNITS; fighter++) {
                // Sprite cells are 38x64 in the sheet. The cell is shifted 17 pixels left of the
                // unit, and its top sits 10 pixels above unit 0 but 60 above the other units.
                spriteX = (int) ((Math.round(world.posX[player][fighter]) - 17) * scaleX);
                spriteY = (int) ((Math.round(world.posY[player][fighter]) - (fighter == 0 ? 10 : 60)) * scaleY);
                // Source cell: column = unit index times 38, row = player index times 64 (player
                // << 6).
                gfx.drawImage(sprites,
                        spriteX, spriteY,
                        spriteX + (int) (38 * scaleX), spriteY + (int) (64 * scaleY),
                        fighter * 38, player << 6,
                        (fighter + 1) * 38, (player + 1) << 6,
                        null);
            }
        }

        // info about the game play: territory of each player
        long fullTerrainSize = world.territory[0] + world.territory[1] + world.territory[2];
        // Each bar's height is the player's share of the summed scores, computed in long so the
        // product cannot overflow. Example: height 1024 and scores 300/100/100 give red 614.
        int red = (int) (getHeight() * world.territory[0] / fullTerrainSize);
        // Leaders are drawn bright and the others darker; on a tie every leader is bright.
        gfx.setColor(world.territory[0] >= world.territory[1] && world.territory[0] >= world.territory[2]
                ? Color.RED : Color.RED.darker()
        );
        gfx.fillRect(getWidth() - INFO_WIDTH, getHeight() - red, 24, red);
        int green = (int) (getHeight() * world.territory[1] / fullTerrainSize);
        gfx.setColor(world.territory[1] >= world.territory[0] && world.territory[1] >= world.territory[2]
                ? Color.GREEN : Color.GREEN.darker()
        );
        gfx.fillRect(getWidth() - INFO_WIDTH + 24, getHeight() - green, 24, green);
        gfx.setColor(world.territory[2] >= world.territory[0] && world.territory[2] >= world.territory[1]
                ? Color.BLUE : Color.BLUE.darker()
        );
        // Blue takes whatever height red and green leave, so the three bars always fill the full
        // height despite rounding; all three end at the bottom edge.
        gfx.fillRect(getWidth() - INFO_WIDTH + 48, red + green, 24, getHeight() - red - green);

        // info about the game play: names of each player
        Graphics2D gfx2D = (Graphics2D) gfx;
        gfx2D.setColor(Color.WHITE);
        AffineTransform verticalText = new AffineTransform();
        verticalText.rotate(-Math.PI / 2, 0, 0);
        // Rotated by -90 degrees, so names read bottom to top; x = (player + 1) * 24 - 6 puts each
        // name near the right side of its 24-pixel bar.
        gfx2D.setFont(smallFont.deriveFont(verticalText));
        for (int player = 0; player < Terrain.PLAYERS; player++) {
            gfx2D.drawString(round.playerName(player),
                    getWidth() - INFO_WIDTH + (player + 1) * 24 - 6, getHeight() - 10
            );
        }

        // remaining time while playing, winner or draw afterwards
        gfx2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // winner stays 0 until the round has ended; only then is a result drawn instead of the
        // clock.
        if (round.winner == 0) {
            // The clock circle is centred on the level centre: 450.56 + 122.88 / 2 = 512.
            final int BAR_ARC_X = (int) (450.56f * scaleX);
            final int BAR_ARC_Y = (int) (450.56f * scaleY);
            final int BAR_ARC_WIDTH = (int) (122.88f * scaleX);
            final int BAR_ARC_HEIGHT = (int) (122.88f * scaleY);
            int totalTime = round.getDurationSeconds() * 1000;
            int remTime = round.getRemainingTime();
            gfx2D.setColor(Color.WHITE);
            // Starts at 12 o'clock, and a negative extent runs clockwise, so the pie shrinks from
            // a full circle. With 30000 of 60000 ms left it spans -180 degrees.
            gfx2D.fillArc(
                    BAR_ARC_X, BAR_ARC_Y, BAR_ARC_WIDTH, BAR_ARC_HEIGHT,
                    90, remTime * -360 / totalTime
            );
            gfx2D.setColor(Color.BLACK);
            // The black disc, inset by an unscaled 20 pixels, hollows the pie into a ring.
            gfx2D.fillOval(
                    BAR_ARC_X + 20, BAR_ARC_Y + 20, BAR_ARC_WIDTH - 40, BAR_ARC_HEIGHT - 40
            );
        } else {
            AffineTransform title = new AffineTransform();
            if (round.winner > 0) {
                title.rotate(-0.3, 0, 0);
                gfx2D.setFont(bigFont.deriveFont(title));
                String winner = round.playerName(round.winner - 1);
                // Names longer than 7 characters shift left 19 pixels per extra character so they
                // stay on screen.
                drawOutlinedText(gfx2D, winner, -19 * Math.max(0, winner.length() - 7), 550);
                // Rotations add up: -0.3 + 0.4 leaves "WINS!" tilted by +0.1 rad.
                title.rotate(0.4, 0, 0);
                gfx2D.setFont(bigFont.deriveFont(title));
                drawOutlinedText(gfx2D, "WINS!", 400, 600);
            } else if (round.winner == -1) {
                title.rotate(0.15, 0, 0);
                gfx2D.setFont(bigFont.deriveFont(title));
                gfx2D.drawString("DRAW!", 300, 500);
            }
        }
        gfx2D.dispose();
    }

    /**
     * Four black copies offset 4 pixels diagonally form the outline; the gradient text must be
     * drawn last so it sits on top.
     */
    private void drawOutlinedText(Graphics2D gfx, String text, int x, int y) {
        gfx.setColor(Color.BLACK);
        gfx.drawString(text, x - 4, y - 4);
        gfx.drawString(text, x + 4, y - 4);
        gfx.drawString(text, x - 4, y + 4);
        gfx.drawString(text, x + 4, y + 4);
        gfx.setPaint(titlePaint);
        gfx.drawString(text, x, y);
    }

}
