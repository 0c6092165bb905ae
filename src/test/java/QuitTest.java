import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

// Runs in a JVM of its own (see the pom), since it ends the game.
public class QuitTest extends GameHarness {
    @Test
    public void leftSoftKeyOnTheMenuEndsTheMidlet() throws Exception {
        start();
        softKey(-6);
        assertFalse(RaceCanvas.running);
        assertNotSame(Main.instance, MIDletBridge.getCurrentMIDlet());
    }
}
