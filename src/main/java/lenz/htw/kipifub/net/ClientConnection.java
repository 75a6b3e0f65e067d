package lenz.htw.kipifub.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import lenz.htw.kipifub.Command;

/**
 * Repräsentiert die Verbindung zu einem Spieler.
 */
public final class ClientConnection {
    /** Der Name, unter dem sich der Spieler beim Server angemeldet hat. */
    public String name;
    /** Kontrolliert die Ausführung des {@link PositionSyncTask} */
    public volatile boolean running = true;
    /** Zu welchem Ende des Farbwechseldatenpuffers wurden die Farbwechsel bereits zu diesem Spieler synchronisiert */
    public int sentIndex = 0;
    /** Der Stream zum Empfang von Objekten vom Client */
    public final DataInputStream input;
    /** Der Stream zum Senden von Objekten an den Client */
    public final DataOutputStream output;
    /** Die Richtung, die der Client in diesem Tick simuliert haben will */
    public final Command moveDirections = new Command();

    /** Der Socket der Netzwerkverbindung zum Client */
    public final Socket socket;

    /**
     * Erzeugt eine neue ClientConnection.
     * @param socket Die bereits akzeptierte Socket-Verbindung zum Client
     */
    public ClientConnection(Socket socket) throws IOException {
        // The output stream is set up before the input stream; both are buffered, so nothing
        // reaches the client until flush() is called.
        this.socket = socket;
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    }
}
