package lenz.htw.kipifub.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stellt die Verbindungen zu den drei Spielern her und übernimmt die Spielzustandsübertragung.
 */
public final class GameServer {
    /** Die Netzwerkverbindungen zu den drei Spielern. */
    public final ClientConnection[] connections = new ClientConnection[3];
    /** Nächste Schreibposition im Änderungspuffer. */
    volatile int writeIndex = 0;
    /** Ringpuffer der Änderungen (x ab Bit 11, y in den unteren Bits), die an die Clients gesendet werden. */
    final int[] changeBuffer = new int[512];

    /**
     * Nimmt die Verbindungen von 3 Spielern über einen ServerSocket entgegen.
     * @throws RuntimeException Wenn einer der Clients sich nicht verbinden kann.
     */
    public final void acceptConnections(long terrainSeed) {
        // Any IOException from accepting, the handshake or the first send aborts the whole setup
        // as a RuntimeException.
        try {
            // 'Try with resources' statement
            try (ServerSocket server = new ServerSocket(22135)) {
                System.out.println("Server listening on " + findLocalAddress() + ":22135");
                for (int i = 0; i < 3; i++) {
                    // Wir warten auf Verbindungen bis der Benutzer den Client mit korrekter Version gestartet hat
                    whileloop:
                    while (true) {
                        System.out.println("Server waiting for " + (3 - i) + " connections...");
                        // A client rejected for its version is replaced in the same slot, so slot
                        // i only advances after a version-1 handshake.
                        connections[i] = new ClientConnection(server.accept());
                        System.out.println("Incoming connection from " + connections[i].socket.getInetAddress().getHostAddress());
                        // Vor Spielbeginn werden die Version des Clients und der Spielername gelesen
                        byte version = (byte) connections[i].input.read();
                        // The name is read before the version check so that a rejected client can
                        // be named in the error message.
                        connections[i].name = sanitizeName(connections[i].input.readUTF());
                        switch (version) {
                            case 1:
                                break whileloop;
                            default:
                                System.err.println(connections[i].name + " uses outdated software version!");
                                continue whileloop;
                        }
                    }
                    // Spielername wurde bereits ausgetauscht
                    System.out.println(connections[i].name + " successfully connected");
                }

                // Die Spielernummern werden zufällig verteilt
                final Random random = new Random();
                // Each slot swaps with a random slot, and the final slot index becomes that
                // client's player number.
                for (int i = 0; i < 3; ++i) {
                    final int other = random.nextInt(3);
                    final ClientConnection tmp = connections[i];
                    connections[i] = connections[other];
                    connections[other] = tmp;
                }

                // Jedem Spieler seine Spielernummer und den Seed mitteilen
                for (int i = 0; i < 3; ++i) {
                    // Player number as one byte, then the seed; the client reads them in exactly
                    // this order.
                    connections[i].output.write(i);
                    connections[i].output.writeLong(terrainSeed);
                    connections[i].output.flush();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("A client failed to connect", e);
        }
    }

    /**
     * Example: "kipi_fub" becomes "KIPI FUB", since '_' is above '\\' after uppercasing and turns
     * into a space.
     */
    private static String sanitizeName(String string) {
        // Truncate name to 15 characters
        if (string.length() > 15)
            string = string.substring(0, 15);
        // Names are converted to uppercase
        string = string.toUpperCase();
        // Zeichen außerhalb von ' ' bis '\\' durch Leerzeichen ersetzen
        for (int i = 0; i < string.length(); ++i) {
            if (string.charAt(i) < ' ' || string.charAt(i) > '\\')
                string = string.substring(0, i) + " " + string.substring(i + 1, string.length());
        }
        return string;
    }

    /**
     * Versucht die Adresse dieses Rechners im Netzwerk zu finden, um sie ausgeben zu können.
     * @return Die IP-Adresse
     */
    private static String findLocalAddress() throws SocketException {
        // Prefers the first site-local address, then the first other non-loopback address, and
        // falls back to loopback.
        InetAddress bestAddress = null;
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
            Enumeration<InetAddress> iaddrs = ifaces.nextElement().getInetAddresses();
            while (iaddrs.hasMoreElements()) {
                InetAddress addr = iaddrs.nextElement();
                if (addr.isLoopbackAddress())
                    continue;
                else if (addr.isSiteLocalAddress())
                    return addr.getHostAddress();
                else if (bestAddress == null)
                    bestAddress = addr;
            }
        }
        return (bestAddress != null ? bestAddress : InetAddress.getLoopbackAddress()).getHostAddress();
    }

    /**
     * Schließt die Verbindung zu einem Client, woraufhin er nicht mehr bedient wird.
     * 
     * @param clientNumber Der zu trennende Client mit Nummer [0...2]
     */
    public final void closeConnection(int clientNumber) {
        // Cleared before closing so that later timer runs return at once instead of using the
        // closed socket.
        connections[clientNumber].running = false;
        try {
            connections[clientNumber].socket.close();
        } catch (IOException e) {
            // Fehler beim Schließen ignorieren
        }
    }

    /**
     * Fügt eine Änderung im Spiel in den Ausgabespeicher ein.
     * 
     * @param x x-Koordinate
     * @param y y-Koordinate
     */
    public final void addColorChange(int x, int y) {
        // Entry is written before writeIndex advances; writeIndex is volatile, so timer threads
        // that see the new index also see the entry.
        final int index = writeIndex;
        // x ab Bit 11, y in den unteren Bits
        changeBuffer[index] = x << 11 | y;
        // At most 511 changes may be added between two sends to one client, or unsent entries are
        // overwritten.
        writeIndex = (index + 1) % changeBuffer.length;
    }

    /**
     * Startet pro Spieler einen Timer, der alle 20 ms die Änderungen sendet und die Bewegungsrichtungen empfängt.
     */
    public final void startSendTimers() {
        // One daemon Timer per player, so a client that is slow to answer only delays its own task
        // and no timer keeps the JVM alive.
        for (int i = 0; i < 3; ++i) {
            final TimerTask sendTask = new PositionSyncTask(this, i);
            // Starten mit 50 Hz
            new Timer(true).scheduleAtFixedRate(sendTask, 0, 20);
        }
    }
}
