package lenz.htw.kipifub.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import lenz.htw.kipifub.ColorChange;
import lenz.htw.kipifub.Command;
import lenz.htw.kipifub.Terrain;

/**
 * Verwaltet die Kommunikation mit dem zentralen Spielserver und stellt die abgestimmten Daten der Spielwelt zur Verfügung.
 */
public class NetworkClient {

    /** Die Netzwerkverbindung zum Spielserver */
    private final Socket socket;

    /** Der Eingabestream vom Server */
    final DataInputStream input;
    /** Der Ausgabestream zum Server */
    final DataOutputStream output;
    /** Wenn {@code false}, ist die Verbindung zum Spielserver ausgefallen. */
    volatile boolean running = true;

    /** Die Spielernummer des eigenen Spielers auf diesem Rechner */
    private int playerNumber;
    /** Die letzte Richtung, die der eigene Spieler gesetzt hat */
    final Command moveDirections = new Command();

    /** Anzahl der bisher empfangenen Farbwechsel im Array */
    int colorChangeCount;
    /** Index der nächsten zu meldenden Farbwechsel im Array */
    private int colorChangeIndex;
    /** Jeder Eintrag enthält in den unteren 4 Bit Spieler * 3 + Bot, ab Bit 4 die y-Koordinate und ab Bit 15 die
     * x-Koordinate. Nur "colorChangeCount" viele Einträge sind gültig. */
    final int[] colorChanges = new int[8192];

    /** Wird bei jedem Aufruf von {@link #pullNextColorChange()} wiederverwendet */
    private final ColorChange colorChange = new ColorChange();

    /** Das Spielfeld des Servers, welches vom Input-Thread fortgehend aktualisiert wird */
    Terrain board;

    /**
     * Erzeugt einen neuen NetworkClient.
     * 
     * @param hostname Der Rechnername des Servers
     * @param teamName Der Name unseres Teams um sich beim Server anzumelden
     * @throws IOException falls ein Fehler beim Verbinden des Servers auftritt.
     */
    public NetworkClient(String hostname, String teamName) throws IOException {
        // Must match the port the server listens on.
        socket = new Socket(hostname, 22135);
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        
        // Server die Protokollversion mitteilen
        output.write(1);
        // Server informieren unter welchem Namen wir uns anmelden
        output.writeUTF(teamName);
        // The server blocks on the version byte until this flush; the following read blocks until
        // all three players are connected.
        output.flush();
        // Wie lautet unsere Spielernummer?
        playerNumber = input.read();

        // Lokale Kopie des Spielfelds aus dem vom Server gesendeten Wert anlegen
        board = new Terrain(input.readLong());
        
        // Starte den Thread, der die Verbindung zum Server hält und die empfangenen Nachrichten verarbeitet
        final Thread thread = new Thread(new ServerReader(this));
        // Daemon thread, so the reader does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Bewegt einen der 3 Bots dieses Spielers in gegebene Bewegungsrichtung
     * @param botNr Bot Nummer [0,2]
     * @param xDirection Bewegung in X Richtung
     * @param yDirection Bewegung in Y Richtung
     */
    public void setMoveDirection(int botNr, float xDirection, float yDirection) {
        float scale = 0;
        // The zero vector stays zero, which avoids dividing by a zero length.
        if (xDirection != 0 || yDirection != 0)
            scale = (float) (1 / (64 * Math.sqrt(xDirection * xDirection + yDirection * yDirection)));
        moveDirections.dx[botNr] = xDirection * scale;
        moveDirections.dy[botNr] = yDirection * scale;
    }

    /**
     * Erfragt die Spielernummer des aktuellen Spielers.
     *
     * @return Die Nummer unseres Spielers [0,2]
     */
    public int getMyPlayerNumber() {
        return playerNumber;
    }

    /**
     * Erfragt ob das Feld an gegebener Position betretbar ist.
     * @param x x-Koordinate
     * @param y y-Koordinate
     * @return true wenn Feld betretbar ist, sonst false
     */
    public boolean isWalkable(int x, int y) {
        // A pixel value of 0 means the field cannot be entered.
        return board.getPixel(x, y) != 0;
    }

    /**
     * Erfragt den Wert des Spielfelds an Position (x|y).
     *
     * @param x x-Koordinate
     * @param y y-Koordinate
     * @return Wert des Spielfelds
     */
    public int getBoard(int x, int y) {
        return board.getPixel(x, y);
    }
    
    
    /**
     * Erfragt den Punktestand eines Spielers auf dem Spielfeld.
     *
     * @param player Nummer des Spielers
     * @return Der Punktestand des Spielers
     */
    public long getScore(int player) {
        return board.territory[player];
    }

    /**
     * Erfragt den Einflussradius des gegebenen Bots.
     */
    public int getInfluenceRadiusForBot(int botNr) {
        return Terrain.getRadius(botNr);
    }

    /**
     * Besorgt die nächste Farbe, mit welcher sich das Spielfeld geändert hat.
     *
     * @return Farbwechselobjekt, oder null wenn kein Farbwechsel mehr vorliegt. Das gleiche Objekt wird immer
     *         zurückgegeben.
     */
    public ColorChange pullNextColorChange() {
        // If more than 8192 changes are unread, the oldest have been overwritten; skip to the
        // oldest one still held. Example: count 10000, index 1000 gives index 1808.
        if (colorChangeCount - colorChangeIndex > colorChanges.length)
            colorChangeIndex = colorChangeCount - colorChanges.length;
        if (colorChangeIndex < colorChangeCount) {
            // floorMod keeps the slot non-negative even after the int counters overflow.
            final int packed = colorChanges[Math.floorMod(colorChangeIndex++, colorChanges.length)];
            // The low 4 bits hold player*3+bot (0..8); 7 gives player 2, bot 1.
            colorChange.player = ((packed & 0b1111) / 3) & 0b11;
            colorChange.bot = (packed & 0b1111) % 3;
            // x sits at bit 15 and y at bit 4, because the reader shifted the server value left by
            // 4.
            colorChange.x = (packed >> 15) & 0b1111111111;
            colorChange.y = (packed >> 4) & 0b1111111111;
            // The same instance is reused, so its fields change on the next call.
            return colorChange;
        }
        return null;
    }

    /**
     * Erfragt ob die Verbindung zum Server noch besteht. Falls die Kommunikation mit dem Server fehlschlägt (IOException),
     * können keine weiteren Nachrichten mehr gesendet und empfangen werden.
     * @return {@code true} solange die Verbindung zum Server noch besteht.
     */
    public boolean isAlive() {
        return running;
    }

}
