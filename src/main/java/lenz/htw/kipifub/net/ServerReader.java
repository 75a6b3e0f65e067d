package lenz.htw.kipifub.net;

import java.io.IOException;

/**
 * Dieser Thread kommuniziert mit dem Server und sorgt dafür, dass alle Änderungen an der Spielwelt in der
 * Share-Warteschlange landen.
 */
final class ServerReader implements Runnable {
    private NetworkClient client;

    ServerReader(NetworkClient networkClient) {
        this.client = networkClient;
    }

    @Override
    public final void run() {
        // Position in the round of nine entries (player*3+bot); it must stay in step with the
        // server's send order, and -1 markers do not advance it.
        int index = 0;
        while (true) {
            try {
                // Blockiert bis die nächste Änderung vom Server gemeldet wird
                int packed = client.input.readInt();
                // -1 markiert das Ende eines Ticks: dann die eigenen Bewegungsrichtungen senden
                if (packed == -1) {
                    for (int i = 0; i < 3; ++i) {
                        client.output.writeFloat(client.moveDirections.dx[i]);
                        client.output.writeFloat(client.moveDirections.dy[i]);
                    }
                    client.output.flush();
                    continue;
                }

                // Änderung in die Warteliste schreiben
                final int x = packed >> 11;
                // Example: 614600 gives x = 300 and y = 200.
                final int y = packed & 1023;
                // Entries with x outside 0..1023 are not stored, but they still advance the round
                // index.
                if (x >= 0 && x <= 1023) {
                    // Stored as x<<15 | y<<4 | index, the layout pullNextColorChange decodes; the
                    // ring overwrites the oldest entries when the reader falls behind.
                    client.colorChanges[Math.floorMod(client.colorChangeCount, client.colorChanges.length)] = packed << 4 | index;
                    client.colorChangeCount++;

                    // Änderung in der lokalen Kopie der Spielwelt eintragen
                    final int player = index / 3;
                    final int bot = index % 3;
                    client.board.placeUnit(player, bot, x, y);
                }

                // Die Änderungen kommen reihum für Spieler * 3 + Bot
                index = (index + 1) % 9;
            } catch (IOException e) {
                System.err.println("Server communication failed");
                // After this, no more movement is sent and isAlive() reports false.
                client.running = false;
                return;
            }
        }
    }
}
