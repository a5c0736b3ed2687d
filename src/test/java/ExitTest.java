/*
 * Checks that back on the main menu sets action 1 and leaves the game MIDlet no longer the
 * emulator's current one.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(EmuRunner.class)
public class ExitTest extends Phone {
    @Test
    public void backOnTheMainMenuEndsTheMidlet() throws Exception {
        start();
        canvas.loadMainMenu();
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        key(BACK);
        assertEquals(1, RaceCanvas.currentAction);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
