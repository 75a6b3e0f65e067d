package lenz.htw.kipifub;

import lenz.htw.kipifub.net.GameServer;

/**
 * Runs one round of the game.
 * <p>The round: <ol>
 * <li>accepts the client connections when created,
 * <li>applies each ready client's command to its units about every 33 ms,
 * <li>passes each unit's position on to the game server,
 * <li>stops when the play time is up or no client is ready any more,
 * <li>and identifies the winner by territory.
 * </ol>
 * The remaining play time and the winner are displayed by the GUI.
 *
 * @see Server#main(String[])
 */
public final class Round implements Runnable {

    /* how long to play (in seconds) */
    private final int durationSeconds;
    /* moment when the round ends (in milliseconds), 0 before the start */
    private long endTime;
    /* game data including crawler movements and territory gain */
    private Terrain terrain;
    /* handling incoming commands and connection states */
    private final GameServer match;
    /* after end of round: identified winner or draw (1, 2 or 3 for red, green, blue, -1 for draw) */
    public volatile int winner = 0; // accessed by the GUI, hence `volatile'

    /**
     * Initialize the server and wait for players to connect.
     *
     * @param playDurationSeconds how long to play the game
     * @param seed                the level seed, passed on to the game server
     * @param terrain             the level to play on
     * @see Server
     */
    public Round(int playDurationSeconds, long seed, Terrain terrain) {
        durationSeconds = playDurationSeconds;
        this.terrain = terrain;

        match = new GameServer();
        match.acceptConnections(seed);
    }

    /**
     * Run the game play and print the final result.
     */
    @Override
    public final void run() {

        // apply the commands of the ready players
        long t;
        int activePlayers;
        Command command;
        match.startSendTimers();
        // endTime stays 0 until here, which getRemainingTime reads as not yet started.
        endTime = System.currentTimeMillis() + durationSeconds * 1000;
        // t advances by a fixed 33 ms per frame, not by the measured time. After a slow frame, the
        // next frames skip their sleep until the schedule catches up.
        t = System.currentTimeMillis();
        do {
            // Reset every frame and decremented for each player whose connection is not running,
            // so the loop ends once none is.
            activePlayers = Terrain.PLAYERS;
            for (int player = 0; player < Terrain.PLAYERS; player++) {
                if (match.connections[player].running) {
                    command = match.connections[player].moveDirections;

                    for (int unit = 0; unit < Terrain.UNITS; unit++) {
                        terrain.applyCommand(player, unit, command);

                        // Exactly one colour change per unit, in player-major order; positions are
                        // truncated to whole pixels.
                        match.addColorChange((int) terrain.posX[player][unit], (int) terrain.posY[player][unit]);
                    }
                } else {
                    activePlayers--;
                    for (int unit = 0; unit < Terrain.UNITS; unit++) {
                        // no position (x beyond the level), so that the clients keep counting player * 3 + unit
                        match.addColorChange(Terrain.LEVEL_SIZE, 0);
                    }
                }
            }
            long dt = System.currentTimeMillis() - t;
            if (dt < 33) { // keep a frame time of about 33 ms
                try {
                    Thread.sleep(33 - dt);
                } catch (InterruptedException x) {
                    // ignored
                }
            }
            t += 33;
        } while (activePlayers > 0 && System.currentTimeMillis() < endTime);

        // the game is over (no player ready any more, or time is up):
        // count the territories the players grabbed
        System.out.println("\nFinal result:");
        // Starting below any score lets player 0 always set the first winner. A tie with the best
        // so far gives -1, but a later higher score overrides it: 3,5,5 ends as a draw, 5,5,7 as
        // player 3.
        long bestTerritory = -1;
        for (int player = 0; player < Terrain.PLAYERS; player++) {
            if (terrain.territory[player] > bestTerritory) {
                winner = player + 1;
                bestTerritory = terrain.territory[player];
            } else if (terrain.territory[player] == bestTerritory) {
                winner = -1; // equal territory --> draw
            }
            System.out.println(playerName(player) + ": " + terrain.territory[player]);

            // let the client know that the game is over
            match.closeConnection(player);
        }
    }

    /**
     * Return the given client process' name.
     *
     * @param client client index (0 to 2 for the three colours)
     * @return name of this client process
     */
    public final String playerName(int client) {
        return match.connections[client].name;
    }

    /**
     * Get the total play time.
     *
     * @return round duration in seconds
     */
    public final int getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Get the remaining play time.
     *
     * @return time left to play (in milliseconds) or total time if the round has not yet started
     */
    public final int getRemainingTime() {
        if (endTime == 0) {
            return durationSeconds * 1000;
        } else {
            // Never negative, also when read after the round has ended.
            int remaining = (int) (endTime - System.currentTimeMillis());
            return remaining > 0 ? remaining : 0;
        }
    }

}
