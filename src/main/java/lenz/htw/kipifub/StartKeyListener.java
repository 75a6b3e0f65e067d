package lenz.htw.kipifub;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;
import java.util.concurrent.CountDownLatch;

/**
 * A simple key listener for the round start.
 * <p>This small class lets the server wait for the space key before starting the game.
 */
final class StartKeyListener implements KeyEventDispatcher {

    private final CountDownLatch roundLock;

    /**
     * Set up specialized KeyEventDispatcher.
     *
     * @param latch to be opened when the game should start
     */
    StartKeyListener(CountDownLatch latch) {
        super();
        roundLock = latch;
    }

    /**
     * Lift the CountDownLatch on a key event of the space bar.
     *
     * @param event the KeyEvent to dispatch
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Key press and key release both carry VK_SPACE, so countDown may run twice; the latch
        // ignores the extra call.
        if (event.getKeyCode() == KeyEvent.VK_SPACE) {
            roundLock.countDown();
        }
        // always return false, as to allow passing the event to other listeners
        return false;
    }

}
