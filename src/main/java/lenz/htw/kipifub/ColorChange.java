/*
 * Mutable holder pairing a player and bot index with an x, y position, rendered as one readable
 * line.
 */
package lenz.htw.kipifub;

public class ColorChange {
    public int x;
    public int y;

    public int player;
    public int bot;

    @Override
    public String toString() {
        return "player " + player + " bot " + bot + ": x=" + x + " y=" + y;
    }
}
