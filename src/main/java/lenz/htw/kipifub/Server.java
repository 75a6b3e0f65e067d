package lenz.htw.kipifub;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Main application class.
 * <p>Generate the level, open the game window and run the round once the space key has been pressed.
 * <p>Command line options: window size (default 1096x1024), play time in seconds (default 60) and level seed
 * (default random).
 *
 * @see Round#run()
 */
public class Server {

    /**
     * Start the server.
     * <ol>
     * <li>Generate the terrain from the seed
     * <li>Set up the round and open the GUI
     * <li>Wait for the space key
     * <li>Start the game thread
     * <li>Repaint the game view continuously
     * </ol>
     *
     * @param args may contain command line options:<br>
     * {@code <window width> <window height> <play time in seconds> <random seed>}
     * @see #round
     */
    public static void main(String args[]) {

        // get parameters from command line
        long seed = new Random().nextLong();
        int width = 1096;
        int height = 1024;
        int playTime = 60;
        // Only 2 to 4 arguments are parsed, in order; any other count prints the usage and keeps
        // all defaults. Non-numeric values throw NumberFormatException.
        if (args.length >= 2 && args.length <= 4) {
            width = Integer.valueOf(args[0]);
            height = Integer.valueOf(args[1]);
            if (args.length >= 3) {
                playTime = Integer.valueOf(args[2]);

                if (args.length == 4) {
                    seed = Long.valueOf(args[3]);
                }
            }
        } else {
            System.out.println(
                    "Start with 2-4 integer parameters:\n" +
                            "\t<window width> <window height> <play time in seconds> <random seed>\n" +
                            "\tdefaults: 1096 1024 60 random");
        }
        System.out.println("Seed for this level: " + seed);

        // generate terrain definition from seed
        Terrain terrain = new Terrain(seed);

        // set up the round, which accepts the client connections
        round = new Round(playTime, seed, terrain);
        Thread gameThread = new Thread(round);
        gameThread.setDaemon(true); // daemon thread, so it does not keep the JVM alive

        // open GUI
        JFrame frame = new JFrame("kipifub");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setResizable(true);
        BoardView board = new BoardView(terrain, round);
        frame.getContentPane().add(board);
        frame.getContentPane().setPreferredSize(new Dimension(width, height));
        // This minimum leaves a 300x300 level area beside the 72-pixel info bar.
        frame.setMinimumSize(new Dimension(372, 300));
        frame.pack();
        frame.setVisible(true);

        // wait for the space key before starting the game
        System.out.println("Press <space> to start the game...");
        // One space press opens the latch; later presses leave the count at 0 and change nothing.
        CountDownLatch roundLock = new CountDownLatch(1);
        StartKeyListener startKeyListener = new StartKeyListener(roundLock);
        // A dispatcher on the focus manager sees key events whichever component has the focus.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(startKeyListener);
        try {
            roundLock.await();
        } catch (InterruptedException x) {
            // ignored
        }

        // start the game
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(startKeyListener);
        // Starts only after the latch has opened and the dispatcher has been removed; this thread
        // runs the whole round.
        gameThread.start();

        // simple loop for updating the GUI
        while (true) {
            // This loop never exits. The program ends only through the window's EXIT_ON_CLOSE, and
            // the daemon game thread does not hold the JVM.
            board.repaint();
            Thread.yield();
        }
    }

    private static Round round;

}
