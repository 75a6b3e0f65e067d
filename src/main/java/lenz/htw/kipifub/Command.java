package lenz.htw.kipifub;

import java.io.Serializable;

/**
 * The commands that can be sent to server.
 * <p>Each unit's impulse is scaled per unit and added to its position (see {@link Terrain#applyCommand}).
 */
public final class Command implements Serializable {

    /**
     * Impulses in x direction for all crawlers.
     */
    public float[] dx = new float[Terrain.UNITS];
    /**
     * Impulses in y direction for all crawlers.
     */
    public float[] dy = new float[Terrain.UNITS];

}
