/*
 * Runs on each timer tick for one player. It sends every packed change that GameServer added to
 * the shared ring buffer since this player's last send, ends the batch with -1, then blocks until
 * it has read the player's three dx/dy pairs into its Command. The connection's sentIndex is this
 * task's cursor, chasing the server's writeIndex.
 */
package lenz.htw.kipifub.net;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Diese Aufgabe verwaltet die Kommunikation mit einem bestimmten Spieler.
 */
final class PositionSyncTask extends TimerTask {
    private GameServer server;
    /** Der Index des Spielers (0, 1 oder 2) */
    private final int playerIndex;

    PositionSyncTask(GameServer server, int index) {
        this.server = server;
        playerIndex = index;
    }

    @Override
    public final void run() {
        // Nichts tun, wenn die Verbindung bereits geschlossen wurde
        if (!server.connections[playerIndex].running)
            return;

        try {
            // Daten bis zum Schreibindex des Puffers senden
            int sentIndex = server.connections[playerIndex].sentIndex;
            // The cursor wraps with the buffer length, so sentIndex 510 and writeIndex 2 send
            // entries 510, 511, 0 and 1.
            while (sentIndex != server.writeIndex) {
                server.connections[playerIndex].output.writeInt(server.changeBuffer[sentIndex]);
                sentIndex = (sentIndex + 1) % server.changeBuffer.length;
            }
            // ServerReader takes -1 as the end of a tick and answers with its six floats, which
            // the loop below reads.
            server.connections[playerIndex].output.writeInt(-1);
            server.connections[playerIndex].output.flush();
            // The cursor is stored only after the flush, so a failed write leaves it unchanged.
            server.connections[playerIndex].sentIndex = sentIndex;
        } catch (IOException e) {
            // Verbindung schließen
            server.closeConnection(playerIndex);
            System.err.println(server.connections[playerIndex].name + " failed to receive position data");
        }
        try {
            // Reads dx before dy for each bot, the order in which ServerReader writes them.
            for (int i = 0; i < 3; ++i) {
                float value;
                value = server.connections[playerIndex].input.readFloat();
                // Eingabe unzulässiger Werte verhindern
                server.connections[playerIndex].moveDirections.dx[i] = Float.isFinite(value) ? value : 0;
                value = server.connections[playerIndex].input.readFloat();
                server.connections[playerIndex].moveDirections.dy[i] = Float.isFinite(value) ? value : 0;
            }
        } catch (IOException e) {
            // Verbindung schließen
            server.closeConnection(playerIndex);
            System.err.println(server.connections[playerIndex].name + " failed to send movement data");
        }
    }
}
