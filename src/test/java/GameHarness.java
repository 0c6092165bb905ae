/*
 * Boots MicroEmulator once per JVM with no window, a 176 by 208 device and in-memory record
 * stores, and keeps Main's current canvas in the shared static canvas. Every other helper acts on
 * that canvas, so start must run first. The key helpers call its handlers directly, and the waits
 * poll a condition or raceTicks.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the game in MicroEmulator without a window, as Main joins it, and drives the RaceCanvas
 * that Main made current through its own key handlers.
 */
class GameHarness {
    static RaceCanvas canvas;

    static RaceCanvas start() throws InterruptedException {
        // Later calls return the same canvas, so game state carries over from one test to the
        // next.
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--resizableDevice", "176", "208", "--rms", "memory",
                    "--appclassloader", "system", "Main"});
            Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
            waitFor("Main to make its canvas current", () -> display.getCurrent() != null);
            canvas = (RaceCanvas) display.getCurrent();
        }
        return canvas;
    }

    static void hold(int gameAction) {
        // Sends only the press, so the key stays held until release.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    static void press(int gameAction) {
        hold(gameAction);
        release(gameAction);
    }

    static void softKey(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    // Runs the change between two frames, under paint's lock.
    static void set(Runnable change) {
        synchronized (canvas) {
            change.run();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds and checks every 2 ms; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(2L);
        }
    }

    static void waitFrames(int frames) throws InterruptedException {
        // Counts from raceTicks at the time of the call, so frames that have already run do not
        // count.
        int start = RaceCanvas.raceTicks;
        waitFor(frames + " race frames", () -> RaceCanvas.raceTicks >= start + frames);
    }
}
