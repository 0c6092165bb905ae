/*
 * Drives the shared canvas with key events and checks its static fields across the menus, help,
 * best times, track select, driving, rival contact, crashes, laps and the finish. Before each test
 * the game goes back to the main menu with cursor 0, no key held and no THF1 store. Race tests
 * change state between frames with set, then wait for frames so the render thread acts on it. The
 * tests assert these screenState values: 0 menu, 1 race, 2 help, 3 preview, 4 best times, 5
 * results, 6 credits and 7 track select.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URLConnection;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RaceCanvasTest extends GameHarness {
    /**
     * 25 << 10 is 25600, which the lap tests treat as one lap of trackPos.
     */
    static final int LAP = 25 << 10;

    @Before
    public void backToMenu() throws Exception {
        start();
        set(() -> {
            if (RaceCanvas.screenState != 0) {
                canvas.setScreen(0);
            }
            RaceCanvas.menuCursor = 0;
            // A test that fails while holding a key would otherwise leave that key held for the
            // next test.
            RaceCanvas.upHeld = RaceCanvas.downHeld = RaceCanvas.leftHeld = RaceCanvas.rightHeld = false;
            // The exception thrown when the store does not exist yet is ignored.
            try {
                RecordStore.deleteRecordStore("THF1");
            } catch (Exception ignored) {
            }
        });
    }

    // From the menu: fire, right circuit times, fire for the preview, fire for the race.
    static void startRace(int circuit) throws Exception {
        // Needs the menu cursor at 0 on entry, as the @Before step leaves it.
        press(Canvas.FIRE);
        for (int i = 0; i < circuit; i++) {
            press(Canvas.RIGHT);
        }
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(1, RaceCanvas.screenState);
    }

    // Ends the starting lights and moves the rivals half a lap ahead, out of reach.
    static void skipLights() throws InterruptedException {
        set(() -> {
            // 179 plus the two frames waited below lets the car accelerate, which the lights test
            // shows it cannot do in its first 60 frames.
            RaceCanvas.raceTicks = 179;
            for (int i = 0; i < RaceCanvas.rivalTrackPos.length; i++) {
                // Half a lap is 12800 units ahead.
                RaceCanvas.rivalTrackPos[i] = RaceCanvas.trackPos + LAP / 2;
            }
        });
        waitFrames(2);
    }

    @Test
    public void startShowsTheMainMenuAndRunsTheRenderThread() throws Exception {
        assertEquals(0, RaceCanvas.screenState);
        assertNotNull(RaceCanvas.menuTopImage);
        assertNotNull(RaceCanvas.playButtonSprite);
        assertTrue(RaceCanvas.renderThread.isAlive());
        int tick = RaceCanvas.frameTick;
        waitFor("menu frames", () -> RaceCanvas.frameTick > tick + 3);
    }

    @Test
    public void menuLoadsFromAStreamThatArrivesInChunks() throws Exception {
        // A second copy of the game's classes, whose bundle streams give at most 4096 bytes a read.
        ClassLoader loader = new ClassLoader(RaceCanvas.class.getClassLoader()) {
            // Names without a dot, which are the game's own classes, are defined again by this
            // loader from the parent's class files. Dotted names go to the parent, so the copy
            // uses the emulator's MIDP classes.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.indexOf('.') >= 0) {
                    return super.loadClass(name, resolve);
                }
                // The per-name lock and findLoadedClass define each class once, since a second
                // defineClass of the same name throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try {
                            URLConnection file = getParent().getResource(name + ".class").openConnection();
                            // The content length sizes the array, and readFully fills it
                            // completely.
                            byte[] code = new byte[file.getContentLength()];
                            new DataInputStream(file.getInputStream()).readFully(code);
                            loaded = defineClass(name, code, 0, code.length);
                        } catch (IOException ex) {
                            throw new ClassNotFoundException(name, ex);
                        }
                    }
                    return loaded;
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // read(byte[]) also comes through here, because FilterInputStream routes
                        // it to read(b, 0, b.length).
                        return super.read(b, off, Math.min(len, 4096));
                    }
                };
            }
        };
        // The copy has statics of its own, separate from the emulator's canvas, so its fields are
        // reached by reflection.
        Class<?> copy = loader.loadClass("RaceCanvas");
        Constructor<?> make = copy.getConstructor();
        make.setAccessible(true);
        make.newInstance();
        Field running = copy.getDeclaredField("running");
        running.setAccessible(true);
        Field thread = copy.getDeclaredField("renderThread");
        thread.setAccessible(true);
        while (!running.getBoolean(null)) {
            Thread.sleep(2L);
        }
        // Stopping and joining the copy's thread before the check leaves the emulator's canvas
        // running.
        running.setBoolean(null, false);
        ((Thread) thread.get(null)).join();
        Field menuTop = copy.getDeclaredField("menuTopImage");
        menuTop.setAccessible(true);
        assertNotNull(menuTop.get(null));
    }

    @Test
    public void spriteKeepsItsFrameInsideAShorterOrder() {
        // Four 8 by 8 frames fit in 8 by 32, so three nextFrame calls reach frame 3, past the
        // two-entry order set next.
        SpriteAnimation sprite = new SpriteAnimation(Image.createImage(8, 32), 8, 8);
        sprite.nextFrame();
        sprite.nextFrame();
        sprite.nextFrame();
        sprite.setFrameOrder(new int[]{0, 1});
        sprite.paint(Image.createImage(176, 208).getGraphics());
        assertEquals(1, sprite.getFrame());
    }

    @Test
    public void mainMenuWrapsAtBothEnds() {
        // There are four entries, 0 to 3: UP from 0 wraps to 3, and DOWN from 3 wraps to 0.
        press(Canvas.UP);
        assertEquals(3, RaceCanvas.menuCursor);
        press(Canvas.DOWN);
        assertEquals(0, RaceCanvas.menuCursor);
        press(Canvas.DOWN);
        assertEquals(1, RaceCanvas.menuCursor);
    }

    @Test
    public void helpScrollsWithinItsLimits() {
        // Entry 1 opens help, whose scroll starts at 54 and does not rise above it.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(2, RaceCanvas.screenState);
        press(Canvas.UP);
        assertEquals(54, RaceCanvas.helpScroll);
        int step = 2 * RaceCanvas.fontHeight;
        press(Canvas.DOWN);
        assertEquals(54 - step, RaceCanvas.helpScroll);
        // For example, 20 lines of height 12 give a bottom of -60 and a step of 24, so after 50
        // DOWN presses the scroll must lie between -83 and -60.
        int bottom = -RaceCanvas.helpLines.length * RaceCanvas.fontHeight + 180;
        for (int i = 0; i < 50; i++) {
            press(Canvas.DOWN);
        }
        assertTrue(RaceCanvas.helpScroll <= bottom && RaceCanvas.helpScroll > bottom - step);
        softKey(-6);
        assertEquals(0, RaceCanvas.screenState);
    }

    @Test
    public void bestTimesReadTheStoreAndKeepTheFastest() throws Exception {
        // Entry 2 opens best times, which recreates THF1; listRecordStores returns null while no
        // store exists.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(4, RaceCanvas.screenState);
        waitFor("the best-times screen to read THF1", () -> RecordStore.listRecordStores() != null);
        softKey(-6);
        assertEquals(0, RaceCanvas.screenState);
        RecordStore store = RecordStore.openRecordStore("THF1", false);
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();

        // A time is saved only when it beats the stored one, and a circuit with no time reads 0:
        // 90000 goes in, 95000 is refused and 80000 replaces it.
        assertTrue(RaceCanvas.saveBestTime(1, 90000));
        assertFalse(RaceCanvas.saveBestTime(1, 95000));
        assertEquals(90000, RaceCanvas.loadBestTime(1));
        assertTrue(RaceCanvas.saveBestTime(1, 80000));
        assertEquals(80000, RaceCanvas.loadBestTime(1));
        assertEquals(0, RaceCanvas.loadBestTime(0));
    }

    @Test
    public void creditsOpenAndReturn() {
        // UP wraps to entry 3, which opens the credits.
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertEquals(6, RaceCanvas.screenState);
        softKey(-6);
        assertEquals(0, RaceCanvas.screenState);
    }

    @Test
    public void trackSelectWrapsAndOpensThePreview() {
        // Track select opens on circuit 0 of three. LEFT and UP wrap back to 2, RIGHT wraps
        // forward to 0, and the two DOWN presses go 2, 0, 1.
        press(Canvas.FIRE);
        assertEquals(7, RaceCanvas.screenState);
        press(Canvas.LEFT);
        assertEquals(2, RaceCanvas.menuCursor);
        press(Canvas.RIGHT);
        assertEquals(0, RaceCanvas.menuCursor);
        press(Canvas.UP);
        assertEquals(2, RaceCanvas.menuCursor);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(3, RaceCanvas.screenState);
        assertEquals(1, RaceCanvas.circuitIndex);
        assertNotNull(RaceCanvas.circuitImage);
        // Either soft key leaves the preview for track select, and on track select -7 returns to
        // the menu.
        softKey(-7);
        assertEquals(7, RaceCanvas.screenState);
        press(Canvas.FIRE);
        softKey(-6);
        assertEquals(7, RaceCanvas.screenState);
        softKey(-7);
        assertEquals(0, RaceCanvas.screenState);
    }

    @Test
    public void raceWaitsForTheLightsThenDrives() throws Exception {
        startRace(2);
        assertEquals(43, RaceCanvas.trackCurves.length);
        hold(Canvas.UP);
        // While the lights run, holding UP for 60 frames moves nothing.
        waitFrames(60);
        assertEquals(0, RaceCanvas.speed);
        assertEquals(0, RaceCanvas.trackPos);
        skipLights();
        waitFor("acceleration", () -> RaceCanvas.speed >= 10);
        release(Canvas.UP);

        int x = RaceCanvas.carX;
        hold(Canvas.RIGHT);
        waitFor("steering right", () -> RaceCanvas.carX > x + 8);
        assertEquals(1, RaceCanvas.carSprite.getFrame());
        release(Canvas.RIGHT);
        int x2 = RaceCanvas.carX;
        hold(Canvas.LEFT);
        waitFor("steering left", () -> RaceCanvas.carX < x2 - 8);
        release(Canvas.LEFT);
        assertEquals(0, RaceCanvas.carSprite.getFrame());

        hold(Canvas.DOWN);
        waitFor("braking", () -> RaceCanvas.speed == 0);
        release(Canvas.DOWN);
        set(() -> RaceCanvas.speed = 62);
        hold(Canvas.UP);
        waitFor("the cap", () -> RaceCanvas.speed == 64);
        waitFrames(10);
        assertEquals(64, RaceCanvas.speed);
        release(Canvas.UP);
    }

    @Test
    public void rivalContactFollowsTheRuleAndSlowsThePlayer() throws Exception {
        startRace(0);
        skipLights();
        set(() -> {
            // Rival 0 is placed at each gap from the player at carX 75, with collisionState
            // cleared before every probe. A gap of -10 or 600 gives 0, 40 gives 1 and 2 gives 2.
            int[] answers = new int[5];
            int[] gaps = {-10, 600, 40, 2};
            for (int i = 0; i < gaps.length; i++) {
                RaceCanvas.carX = 75;
                RaceCanvas.collisionState = 0;
                RaceCanvas.rivalTrackPos[0] = RaceCanvas.trackPos + gaps[i];
                answers[i] = RaceCanvas.checkRivalHit(0);
            }
            // Rival 1 drives in lane 24, clear of a car at the left edge.
            RaceCanvas.carX = -78;
            RaceCanvas.rivalTrackPos[1] = RaceCanvas.trackPos + 40;
            answers[4] = RaceCanvas.checkRivalHit(1);
            assertEquals("behind, far ahead, ahead, alongside, other lane", "[0, 0, 1, 2, 0]",
                    java.util.Arrays.toString(answers));

            // Now only rival 0 is near, 100 ahead at speed 20 against the player's 60, so contact
            // within three frames must cut the speed below 30.
            RaceCanvas.carX = 75;
            RaceCanvas.rivalTrackPos[1] = RaceCanvas.trackPos + LAP / 2;
            RaceCanvas.speed = 60;
            RaceCanvas.rivalTrackPos[0] = RaceCanvas.trackPos + 100;
            RaceCanvas.rivalSpeeds[0] = 20;
        });
        waitFrames(3);
        assertTrue("speed " + RaceCanvas.speed, RaceCanvas.speed < 30);
    }

    @Test
    public void rivalOnTheStartStraightHoldsItsSpeed() throws Exception {
        // Circuit 2 starts with four straight segments, where rival 0's target speed is 48.
        startRace(2);
        skipLights();
        set(() -> {
            // A rival that starts at its target speed on the straight must still be at 48 after
            // four frames.
            RaceCanvas.rivalTrackPos[0] = 128;
            RaceCanvas.rivalSpeeds[0] = 48;
        });
        waitFrames(4);
        assertEquals(48, RaceCanvas.rivalSpeeds[0]);
    }

    @Test
    public void crashMenuRestartsOrLeaves() throws Exception {
        startRace(0);
        skipLights();
        set(() -> RaceCanvas.carX = 140);
        // carX 140 is off the right side, and offTrackTicks reads 62 when crashState turns 1.
        waitFor("a crash off the right side", () -> RaceCanvas.crashState == 1);
        assertEquals(62, RaceCanvas.offTrackTicks);
        // The crash menu has two entries; FIRE on entry 0 restarts the race with carX 75 and no
        // crash.
        press(Canvas.RIGHT);
        assertEquals(1, RaceCanvas.menuCursor);
        press(Canvas.LEFT);
        assertEquals(0, RaceCanvas.menuCursor);
        press(Canvas.FIRE);
        assertEquals(0, RaceCanvas.crashState);
        assertEquals(75, RaceCanvas.carX);
        assertEquals(1, RaceCanvas.screenState);

        skipLights();
        set(() -> RaceCanvas.carX = -60);
        // carX -60 is off the left side and gives crashState 2; entry 1 leaves for the menu.
        waitFor("a crash off the left side", () -> RaceCanvas.crashState == 2);
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertEquals(0, RaceCanvas.screenState);
    }

    @Test
    public void offTrackCountRestartsBackOnTheTrack() throws Exception {
        startRace(0);
        skipLights();
        set(() -> RaceCanvas.carX = 140);
        waitFor("time off the track", () -> RaceCanvas.offTrackTicks > 5);
        set(() -> RaceCanvas.carX = 75);
        waitFrames(2);
        // offTrackTicks goes back to 0 once the car is on the track again, without any crash.
        assertEquals(0, RaceCanvas.offTrackTicks);
        assertEquals(0, RaceCanvas.crashState);
    }

    @Test
    public void finishSavesTheBestTimeAndShowsResults() throws Exception {
        startRace(0);
        skipLights();
        set(() -> {
            // The car starts 200 units before the end of the third lap at full speed; racePhase
            // becomes 0 at the finish.
            RaceCanvas.trackPos = 3 * LAP - 200;
            RaceCanvas.speed = 64;
        });
        hold(Canvas.UP);
        waitFor("the finish", () -> RaceCanvas.racePhase == 0);
        release(Canvas.UP);
        // THF1 was emptied before the test, so this finish is a new best and is saved as
        // finishTime.
        assertTrue(RaceCanvas.newBestTime);
        assertEquals(RaceCanvas.finishTime, RaceCanvas.loadBestTime(0));
        press(Canvas.FIRE);
        assertEquals(5, RaceCanvas.screenState);
        softKey(-6);
        assertEquals(0, RaceCanvas.screenState);
    }

    @Test
    public void lapsOneAndTwoAdvanceTheCounterAndFlashTheFinalLap() throws Exception {
        startRace(0);
        skipLights();
        hold(Canvas.UP);
        for (int lap = 1; lap <= 2; lap++) {
            int laps = lap;
            set(() -> {
                // The car is placed 200 units short of the end of lap laps; lapCountSprite then
                // shows that count while racePhase stays 2.
                RaceCanvas.trackPos = laps * LAP - 200;
                RaceCanvas.speed = 64;
            });
            waitFor("lap " + lap, () -> RaceCanvas.lapCountSprite.getFrame() == laps);
            assertEquals(2, RaceCanvas.racePhase);
        }
        release(Canvas.UP);
        assertTrue(RaceCanvas.lapFlashTicks > 0);
    }

    @Test
    public void rightSoftKeyLeavesARace() throws Exception {
        startRace(0);
        // Leaving mid-race returns to the menu with carSprite dropped and the menu image loaded.
        softKey(-7);
        assertEquals(0, RaceCanvas.screenState);
        assertNull(RaceCanvas.carSprite);
        assertNotNull(RaceCanvas.menuTopImage);
    }
}
