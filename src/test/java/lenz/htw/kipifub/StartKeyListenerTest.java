/*
 * Feeds key-pressed events straight to dispatchKeyEvent and checks the latch count after each one.
 */
package lenz.htw.kipifub;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.util.concurrent.CountDownLatch;

import javax.swing.JPanel;

import org.junit.Test;

public class StartKeyListenerTest {

    @Test
    public void onlySpaceLiftsTheLatch() {
        CountDownLatch latch = new CountDownLatch(1);
        StartKeyListener listener = new StartKeyListener(latch);
        JPanel source = new JPanel();
        // Enter must leave the count at 1; only Space then counts it down to 0.
        listener.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        assertEquals(1, latch.getCount());
        listener.dispatchKeyEvent(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
        assertEquals(0, latch.getCount());
    }
}
