/*
 * Runs a small racing game on a full-screen canvas: a background thread calls repaint and
 * serviceRepaints in a loop, and paint both advances and draws whichever screen screenState names
 * (0 menu, 1 race, 2 help, 3 circuit preview, 4 best times, 5 results, 6 credits, 7 track select).
 * setScreen moves between screens in a fixed order: it frees the outgoing screen's assets through
 * releaseStage, reads the packed menu or race blob into resourceBytes, cuts images out of it with
 * the offset tables, and only then sets screenState. keyPressed and paint share nearly all state
 * through static fields and both synchronize on the canvas, so a key press never lands in the
 * middle of a frame. Best times live in a three-record store, one four-byte record per circuit.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable lets the canvas itself serve as the render thread started in the constructor.
 */
class RaceCanvas
        extends FullCanvas
        implements Runnable {
    /**
     * Held-key flags: keyPressed sets them, keyReleased clears them, and the race step in paint
     * reads them each frame, so holding a key keeps accelerating or steering without repeated key
     * events.
     */
    static boolean upHeld;
    static boolean rightHeld;
    static boolean leftHeld;
    static boolean downHeld;
    static boolean fireHeld;
    /**
     * Frames since resetRace on the race screen, incremented once per frame in the countdown test.
     * It drives the countdown up to 225, gives the player control from 180 and moves rivals only
     * after 180; its parity and remainders also pace the speed changes.
     */
    static int raceTicks;
    /**
     * Asks paint for a one-off full redraw of a screen's static parts; setScreen and menu cursor
     * moves set it, and paint clears it as soon as it starts that redraw.
     */
    static boolean needsRedraw;

    // Horizontal placement of the sign panels along their approach
    static final int[] panoXs = {67, 58, 47, 33, 19, 0};
    /**
     * Twelve x,y pairs read at frame << 1 and (frame << 1) + 1, one position per frame of the left
     * roadside panel; frame is leftEventTick >> 1, so each pair is held for two ticks.
     */
    static final int[] panoLeftXYs = {78, 50, 76, 50, 74, 51, 72, 51, 70, 51, 67, 51, 63, 51, 58, 51, 48, 50, 29, 48,
            0, 46, 0, 46};
    /**
     * Same layout as panoLeftXYs for the right-hand panel images, again one pair per frame 0 to
     * 11.
     */
    static final int[] panoRightXYs = {101, 50, 102, 50, 104, 51, 106, 51, 109, 51, 111, 51, 114, 51, 118, 51, 124,
            50, 134, 50, 137, 46, 158, 45};
    /**
     * Thirteen x,y path points for the grandstand. Frame f is drawn between point f and point f +
     * 1, which is why there is one more point than the twelve frames.
     */
    static final int[] tribuneXYs = {103, 45, 105, 45, 105, 44, 106, 44, 107, 43, 108, 42, 109, 40, 111, 36, 116, 30,
            123, 17, 130, 0, 156, 0, 176, 15};
    /**
     * Per-point x,y pairs added to the path points before interpolating, with the current frame's
     * pair subtracted afterwards, so the image is placed by a shifted reference point rather than
     * by its top-left corner.
     */
    static final int[] tribuneOffsets = {0, 6, 0, 6, 0, 7, 0, 7, 0, 9, 0, 10, 0, 12, 0, 17, 0, 25, 1, 39, 0, 59, 1,
            66, 1, 66};
    /**
     * Thirteen path points for the tyre wall, interpolated between point frame and point frame + 1
     * in the same way as tribuneXYs.
     */
    static final int[] tyrePathXYs = {102, 48, 104, 48, 106, 48, 108, 48, 109, 47, 111, 46, 114, 44, 116, 38, 118,
            31, 120, 31, 145, 33, 160, 34, 176, 36};
    /**
     * Reference offsets for the tyre wall, used the same way as tribuneOffsets: added before the
     * blend and the current frame's pair removed after it.
     */
    static final int[] tyreOffsets = {0, 2, 0, 2, 0, 3, 0, 3, 0, 4, 0, 6, 0, 9, 0, 15, 0, 24, 0, 21, 0, 30, 0, 39,
            0, 39};
    /**
     * Thirteen path points for the bando images, one per frame plus the end point that frame 11
     * moves toward.
     */
    static final int[] bandoPathXYs = {84, 49, 83, 48, 82, 48, 80, 47, 79, 47, 77, 46, 73, 45, 68, 41, 60, 34, 41,
            25, 0, 9, 0, 0, 0, -23};
    static final int[] postPathXYs = {103, 49, 107, 47, 112, 46, 119, 43, 128, 40, 138, 32, 154, 23, 168, 9, 176,
            9};
    /**
     * Eight x,y pairs for the right-hand posts, indexed by postIndex = frame - 2 while the bando
     * frame is 2 to 9.
     */
    static final int[] postRightXYs = {103, 49, 107, 47, 112, 46, 119, 43, 128, 40, 138, 32, 154, 23, 168, 9};
    /**
     * Left-hand post positions with the same indexing as postRightXYs; each x plus the post width
     * is also where the black fill toward the bando begins.
     */
    static final int[] postLeftXYs = {78, 49, 73, 47, 68, 46, 61, 43, 53, 40, 41, 32, 26, 23, 5, 9};

    /**
     * Menu-stage images, loaded by setScreen(0) or setScreen(5). releaseStage(0) drops the score,
     * help, credit and result images but keeps the header, footer and track-select images, which
     * only releaseStage(7) drops.
     */
    static Image menuBottomImage;
    static Image menuTopImage;
    static Image helpBottomImage;
    static Image helpTopImage;
    static Image trackImage;
    static Image scoreImage;
    static Image helpImage;
    static Image creditImage;
    static Image bandoResultImage;
    static Image resultImage;
    static Image trackSelectImage;
    /**
     * Screen height minus the heights of the top and bottom menu images; the play button and the
     * highlight images for menu entries 1 to 3 are placed relative to it.
     */
    static int menuBottomY;
    /**
     * Selects the branch paint draws and keyPressed acts on. setScreen writes it last, after
     * loading, and a race restart sets it to -1 while resetRace runs so paint's switch falls to
     * default.
     */
    static int screenState;
    static SpriteAnimation playButtonSprite;
    /**
     * Cursor shared by several screens: 0 to 3 on the menu, 0 to 2 on track select, 0 or 1 between
     * the two crash buttons. setScreen resets it to 0, while returning from help, scores or
     * credits keeps the last menu choice.
     */
    static int menuCursor;
    /**
     * Seven sprites over the one chiffre_menu.png strip with 18 by 20 frames; the other six are
     * copies built from this first one.
     */
    static SpriteAnimation menuDigitSprite;
    static SpriteAnimation menuDigit2Sprite;
    static SpriteAnimation menuDigit3Sprite;
    static SpriteAnimation menuDigit4Sprite;
    static SpriteAnimation menuDigit5Sprite;
    static SpriteAnimation menuDigit6Sprite;
    static SpriteAnimation menuDigit7Sprite;
    static Image doublePointImage;
    /**
     * Frame i of this strip is the title for circuit i; the best-times screen moves it for each
     * row and then restores (0, 65) for track select.
     */
    static SpriteAnimation titleCircuitSprite;
    static SpriteAnimation miniCircuitSprite;
    /**
     * Horizontal pan of the circuit preview image, kept between -98 and 0; previewScrollLeft holds
     * the current direction.
     */
    static int previewScrollX;
    static boolean previewScrollLeft;
    /**
     * Plain frame counter on the menu and preview screens. On the race screen it is rebuilt each
     * frame as trackPos >> 5, so frameTick >> 5 equals trackPos >> 10, the index of the segment
     * the player is in.
     */
    static int frameTick;
    /**
     * Player distance in track units, increased by speed each frame; a segment is 1024 units and a
     * lap trackCurves.length << 10. It is never wrapped, so dividing by the lap length counts
     * laps.
     */
    static int trackPos;
    /**
     * Side contact found this frame by checkRivalHit: 0 none, 1 when a rival's left edge lies
     * inside the car span (car pushed left, steering right blocked), 2 when its right edge does
     * (car pushed right, steering left blocked). Cleared before each pass over the rivals.
     */
    static int collisionState;
    /**
     * Digit sprites sharing images: speed uses the 9 by 15 chiffre_km strip, rank and rank total
     * copy it, and the six timer digits copy the 13 by 17 timer strip.
     */
    static SpriteAnimation speedOnesSprite;
    static SpriteAnimation speedTensSprite;
    static SpriteAnimation speedHundredsSprite;
    static SpriteAnimation rankSprite;
    static SpriteAnimation rankTotalSprite;
    static SpriteAnimation hundredthsSprite;
    static SpriteAnimation tenthsSprite;
    static SpriteAnimation secOnesSprite;
    static SpriteAnimation secTensSprite;
    static SpriteAnimation minutesSprite;
    static SpriteAnimation minutesTensSprite;
    /**
     * The car is drawn from a 91 by 64 strip: frame 0 straight, 1 while steering right, 2 while
     * steering left. The crash sprites are drawn over the scene once crashState is set.
     */
    static SpriteAnimation carSprite;
    static SpriteAnimation crashLeftSprite;
    static SpriteAnimation crashRightSprite;
    static Image crashTitleImage;
    /**
     * True while the render loop should run: run sets it and the quit key clears it. setScreen
     * calls releaseStage only when it is true, so on the first construction the constructor's
     * setScreen(0) skips the release because the thread has not started yet.
     */
    static boolean running;
    /**
     * Three crash-screen images: index 0 is the button bar drawn at the bottom, and 1 or 2 is the
     * overlay drawn at x 16 or x 107 for menuCursor 0 or 1.
     */
    static Image[] menuButtonImages;
    static SpriteAnimation steerRightSprite;
    static SpriteAnimation steerLeftSprite;
    static SpriteAnimation steerCenterSprite;
    /**
     * Recomputed each race frame as 1 plus the number of rivals whose total distance exceeds
     * trackPos; rankSprite shows it while racePhase is 2.
     */
    static int playerRank;
    /**
     * Points at one of the three steering sprites; steering in paint switches it, and key release
     * and resetRace put back the centre one.
     */
    static SpriteAnimation steerSprite;
    /**
     * Curvature of each segment of the chosen circuit; its length is the number of segments per
     * lap. Each value is the target for horizonOffset while the player is in that segment and
     * lowers the rivals' target speed there.
     */
    static int[] trackCurves;
    static Image bottomBar;
    /**
     * Clock reading when the race began; resetRace sets it and the countdown sets it again at
     * raceTicks 180. The timer, best time and all finish times are measured from it.
     */
    static long raceStartTime;
    /**
     * Player speed from 0 to 64; the display shows speed * 5, so 64 reads 320.
     */
    static int speed;
    /**
     * Left edge of the 91-pixel-wide car on screen. Drift clamps it to -78 to 165; beyond 110 or
     * below -23 the car rumbles, and beyond 130 or below -45 it counts toward a crash.
     */
    static int carX;
    static int prevCarX;
    /**
     * Current road bend, stepped toward the segment's curvature by 1 or 2 per frame. It shifts the
     * far road rows, scrolls the sky and pushes the car sideways.
     */
    static int horizonOffset;
    static SpriteAnimation arrowSprite;
    /**
     * Triangle vertices for the help screen's scroll markers: row 0 is the upper marker with its
     * tip at (5, 49), row 1 the lower one with its tip at (5, 187).
     */
    static final int[][] arrowXs = {{1, 5, 9, 1}, {1, 5, 9, 1}};
    static final int[][] arrowYs = {{56, 49, 56, 56}, {180, 187, 180, 180}};
    static Image cloudImage;
    static SpriteAnimation lapCountSprite;
    static Image finalLapImage;
    /**
     * Non-zero while the final-lap image flashes: set to 1 when the lap counter reaches frame 2,
     * counted up each frame and cleared at 150.
     */
    static int lapFlashTicks;
    static Image backgroundImage;
    static Image landscapeImage;
    /**
     * Sky scroll accumulator, moved by horizonOffset * speed >> 5 each frame; the background,
     * landscape and clouds divide it by 32, 24 and 16 for their own scroll rates.
     */
    static int scrollX;
    /**
     * Weights for the 14 road rows from the horizon (row 0) downward. Row shift = weight *
     * horizonOffset >> 5, so at horizonOffset 32 the top row moves 56 pixels and the last row 1.
     */
    static final int[] horizonRowWeights = {56, 51, 46, 40, 34, 27, 22, 17, 13, 10, 6, 4, 3, 1};
    /**
     * This frame's row shifts, kept so rivals drawn on those rows can be moved with the bent road.
     */
    static int[] horizonShifts = new int[horizonRowWeights.length];
    static SpriteAnimation startFlagSprite;
    static SpriteAnimation selectArrowSprite;
    static SpriteAnimation flagCountrySprite;
    static Image[] postImages;
    static Image[] bandoImages;
    /**
     * Vertical offset of the help text; entering help sets 54, the top limit, and the keys stop
     * scrolling down once it is no longer above 180 - helpLines.length * fontHeight.
     */
    static int helpScroll;
    static int fontHeight;
    static Font menuFont;
    /**
     * Chosen circuit 0 to 2: picks the record slot, trackCurves, the preview and background
     * images, and the track image (circuit 1 uses piste_monaco.png).
     */
    static int circuitIndex;
    static Image recordImage;
    static boolean newBestTime;
    /**
     * When true, the race HUD lists each rival's distance from the player.
     */
    static boolean debugOverlay;
    static String[] helpLines;
    /**
     * Rival images by distance segment: index 7 is used for a rival 0 to 63 units ahead and is
     * drawn lowest on screen, index 0 for one 448 to 511 units ahead.
     */
    static Image[] rivalImages;
    /**
     * Set by fire on the preview just before setScreen(1) and cleared at the end of setScreen;
     * while true the preview draws a loading text in place of the prompt.
     */
    static boolean loading;
    /**
     * Sideways spread per segment. A rival's x offset is spread * lane >> 5: lane 24 gives 176 *
     * 24 >> 5 = 132 at segment 7 but 18 * 24 >> 5 = 13 at segment 0, so lanes fan out as rivals
     * come closer.
     */
    static final int[] rivalSpreads = {18, 29, 41, 56, 76, 176, 176, 176};
    /**
     * Base x per segment, from which half the rival image width is subtracted before the lane
     * offset is added.
     */
    static int[] rivalBaseX = {81, 75, 67, 58, 42, 0, 0, 0};
    /**
     * Nine y values, one more than the segments, because a rival in segment s is interpolated
     * between rivalBaseY[s] and rivalBaseY[s + 1].
     */
    static final int[] rivalBaseY = {49, 51, 53, 54, 54, 64, 83, 102, 160};
    /**
     * Lane value for each of the five rivals, fed into the spread formula; rivals alternate
     * between 8 and 24.
     */
    static int[] rivalLanes = {8, 24, 8, 24, 8};
    /**
     * Active scenery kind on each side (0 for none, otherwise a case in paint), the per-side event
     * tick counters, and the trackPos at which each side's event started.
     */
    static int eventRight;
    static int eventLeft;
    static int rightEventTick;
    static int leftEventTick;
    static int rightEventStart;
    static int leftEventStart;
    /**
     * Roadside scenery image sets, each indexed by the current event frame and loaded in
     * setScreen(1).
     */
    static Image[] panoImages;
    static Image[] buissRightImages;
    static Image[] panoRightImages;
    static Image[] panoLeftImages;
    static Image[] buissLeftImages;
    /**
     * Per-rival distance, speed and finish time, recreated with five entries by resetRace; a
     * finish time of 0 means the rival has not finished.
     */
    static int[] rivalTrackPos;
    static int[] rivalSpeeds;
    static int[] rivalFinishTimes;
    /**
     * Consecutive frames spent in the crash zone; reset to 0 whenever the car is back inside it.
     */
    static int offTrackTicks;
    /**
     * Bytes of the packed stage file last read by setScreen; loadImage slices images from it by
     * offset, and it is dropped once the race assets are decoded.
     */
    static byte[] resourceBytes;
    static Image[] tyreImages;
    static Image[] tyreFlippedImages;
    static Image[] tribuneImages;
    static Image[] tribuneFlippedImages;
    /**
     * Audio players; releaseStage stops and closes each in its own try, so a missing or closed
     * player does not stop the rest of the release.
     */
    Player menuMusic;
    Player introMusic;
    Player raceMusic;
    Player countdownMusic;
    static Image circuitImage;
    static Image greenLightImage;
    static Image redLightImage;
    /**
     * Step counter and on flag for the line animation started whenever the player is in a lap's
     * first segment.
     */
    static int finishAnimTick;
    static boolean finishAnimating;
    /**
     * Time read at the start of each paint; frame pacing, race timing and finish times all use
     * this one reading.
     */
    static long nowMillis;
    /**
     * Race time in milliseconds when the player completed the third lap, shown on the results
     * screen.
     */
    static int finishTime;
    /**
     * Race stage: resetRace sets 2 (racing) and finishing the third lap sets 1; the next HUD
     * update turns 1 into 0, which freezes the timer and makes keys -7, -6 and fire open the
     * results. Player input needs racePhase > 0 and drift needs > 1.
     */
    static int racePhase;
    // 0 while driving, 1 or 2 after crashing off the right or left side
    static int crashState;
    /**
     * Nokia direct graphics wrapper, created lazily in paint and fetched again on the help screen
     * for its triangle fills.
     */
    static DirectGraphics directGraphics;
    static Thread renderThread;

    /**
     * Shared generator behind randomInt, which picks the scenery events.
     */
    static Random random = new Random();

    // Byte offsets of the packed files inside "/res/menu"
    static int[] menuOffsets = {0, 1778, 2297, 7246, 13560, 13822, 21125, 29171,
            36297, 37941, 38054, 44227, 44463, 44591, 46239, 48169, 51134, 52758,
            52869, 53126, 54795, 55789, 56018};
    // Byte offsets of the packed files inside "/res/race"
    static int[] raceOffsets = {0, 3481, 3587, 3691, 6433, 9623, 9737, 9871,
            10033, 10207, 10430, 10739, 11270, 12314, 13254, 13399, 13557, 13734,
            13906, 14074, 14614, 14729, 14864, 15007, 15221, 15490, 15910, 16619,
            17632, 18740, 23106, 27724, 28047, 28196, 28405, 29033, 32373, 32784,
            36148, 36443, 36985, 37277, 37421, 37637, 37884, 38185, 38535, 38777,
            38855, 38946, 39420, 39698, 39789, 39884, 39979, 40074, 40185, 40298,
            40417, 40727, 40817, 40911, 41427, 41769, 41860, 41954, 42049, 42163,
            42283, 42454, 42660, 42960, 43705, 46753, 49321, 56955, 61521, 61657,
            61822, 62364, 62617, 62785, 62955, 63133, 63336, 63603, 64100, 64694,
            65242, 65322, 65407, 65492, 65583, 65674, 65775, 65876, 65981, 66831,
            67407, 68299, 69685, 70989, 71616, 71762, 71908, 72883, 73259, 73408,
            73558, 73713, 73906, 74116, 74368, 74732, 75533};

    static int titleMenuTick;

    /**
     * Builds the small font, loads the menu stage, then starts the render thread; loading first
     * means the thread's first paint finds screenState and its images ready.
     */
    public RaceCanvas() {
        // Its height is the line step for the help text.
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // fontHeight sets both the help line spacing and the two-line scroll step.
        fontHeight = menuFont.getHeight();
        setScreen(0);

        renderThread = new Thread(this);
        renderThread.start();
    }

    /**
     * Drops references to the assets owned by the screen being left, closes its players, then
     * requests garbage collection. Screens 2, 4, 5 and 6 have no case: 5 shares the menu assets
     * and the others are entered without setScreen.
     */
    void releaseStage(int stateIndex) {
        switch (stateIndex) {
            case 0:
                bandoResultImage = null;
                resultImage = null;
                doublePointImage = null;
                creditImage = null;
                helpImage = null;
                scoreImage = null;
                menuDigit7Sprite = null;
                menuDigit6Sprite = null;
                menuDigit5Sprite = null;
                menuDigit4Sprite = null;
                menuDigit3Sprite = null;
                menuDigit2Sprite = null;
                menuDigitSprite = null;
                playButtonSprite = null;

                // Stop runs in its own try so a failure there still lets deallocate and close run
                // below; a null player just raises an exception that is swallowed.
                try {
                    menuMusic.stop();
                } catch (Exception ignored) {
                }
                try {
                    menuMusic.deallocate();
                    menuMusic.close();
                } catch (Exception ignored) {
                }
                try {
                    introMusic.deallocate();
                    introMusic.close();
                } catch (Exception ignored) {
                }
                menuMusic = null;
                introMusic = null;
                helpLines = null;
                break;
            case 1:
                finalLapImage = null;
                crashTitleImage = null;
                greenLightImage = null;
                redLightImage = null;
                landscapeImage = null;
                cloudImage = null;
                backgroundImage = null;
                bottomBar = null;
                trackImage = null;
                buissLeftImages = null;
                tyreFlippedImages = null;
                tribuneFlippedImages = null;
                menuButtonImages = null;
                postImages = null;
                rivalImages = null;
                tyreImages = null;
                tribuneImages = null;
                bandoImages = null;
                panoLeftImages = null;
                panoRightImages = null;
                buissRightImages = null;
                panoImages = null;
                lapCountSprite = null;
                arrowSprite = null;
                rankTotalSprite = null;
                rankSprite = null;
                speedHundredsSprite = null;
                speedTensSprite = null;
                speedOnesSprite = null;
                carSprite = null;
                steerLeftSprite = null;
                steerRightSprite = null;
                steerCenterSprite = null;
                minutesTensSprite = null;
                minutesSprite = null;
                secTensSprite = null;
                secOnesSprite = null;
                tenthsSprite = null;
                hundredthsSprite = null;
                startFlagSprite = null;
                crashLeftSprite = null;
                crashRightSprite = null;
                try {
                    raceMusic.stop();
                } catch (Exception ignored) {
                }
                try {
                    raceMusic.deallocate();
                    raceMusic.close();
                } catch (Exception ignored) {
                }
                try {
                    countdownMusic.deallocate();
                    countdownMusic.close();
                } catch (Exception ignored) {
                }
                raceMusic = null;
                countdownMusic = null;
                break;
            // Screen 3 owns only the preview image; the race stage is loaded right after it.
            case 3:
                circuitImage = null;
                break;
            // Track select keeps the menu header and footer images, so leaving it also drops them
            // along with its own sprites.
            case 7:
                trackSelectImage = null;
                selectArrowSprite = null;
                titleCircuitSprite = null;
                miniCircuitSprite = null;
                flagCountrySprite = null;
                helpBottomImage = null;
                helpTopImage = null;
                menuBottomImage = null;
                menuTopImage = null;
                break;
            default:
                break;
        }

        // Requests collection right away so the freed images can be reclaimed before the next
        // stage allocates its own.
        System.gc();
    }

    // Returns 0 for no contact, 1 when the player hits a rival from behind, 2 when the rival hits the player
    static int checkRivalHit(int rivalIndex) {
        // Positions are compared within one lap of trackCurves.length << 10 units. A rival 0 to 63
        // units ahead is in segment 7, the nearest, and every further 64 units is one segment
        // farther: 130 units ahead lands in segment 5. A rival behind the player gives segment 8
        // or more and is ignored.
        int rivalPos = rivalTrackPos[rivalIndex] % (trackCurves.length << 10);
        // Both positions are reduced to within one lap so the player and a rival on different lap
        // counts are compared by their place on the circuit.
        int playerPos = trackPos % (trackCurves.length << 10);
        int diff = rivalPos - playerPos;
        // diff >> 6 counts 64-unit steps ahead; a negative diff gives -1 or less and so a segment
        // of 8 or more.
        int segment = 7 - (diff >> 6);

        if (segment >= 0 && segment < 8) {
            // frac is the position within the segment; segment 0 to 7 means diff is 0 to 511, so %
            // gives 0 to 63.
            int frac = diff % 64;
            // The same x the race loop draws the rival at, before the horizon-row shift: base x,
            // minus half the image width, plus the lane offset.
            int screenX = rivalBaseX[segment] - (rivalImages[segment].getWidth() >> 1) +
                    (rivalSpreads[segment] * rivalLanes[rivalIndex] >> 5);
            // Interpolated top y plus the image height, so screenY is the rival's bottom edge. In
            // segment 7 the top is 160 * 63 >> 6 = 157 at frac 0 and 102 * 63 >> 6 = 100 at frac
            // 63.
            int screenY = (rivalBaseY[segment] * frac + rivalBaseY[segment + 1] * (63 - frac) >> 6) +
                    rivalImages[segment].getHeight();

            // Only rivals level with or ahead of the player whose bottom edge is below y 99, the
            // car sprite's top, can touch the car.
            if (rivalPos >= playerPos && screenY > 99) {
                // The side push happens at most once per frame, since collisionState is cleared
                // only before the race loop visits the rivals, and only while the rival's bottom
                // edge is above y 195.
                if (screenY < 195 && collisionState == 0) {
                    // The rival's left edge falls inside the car's span from carX to carX + 91, so
                    // the car is pushed 2 pixels left.
                    if (screenX <= carX + 91 && screenX > carX) {
                        collisionState = 1;
                        carX -= 2;
                    } else if (screenX + rivalImages[segment].getWidth() >= carX &&
                            screenX + rivalImages[segment].getWidth() < carX + 91) {
                        collisionState = 2;
                        carX += 2;
                    }
                }

                // Any horizontal overlap is contact. A bottom edge past y 200 means the rival has
                // reached the car's lower part and counts as hitting the player (2); otherwise the
                // player has run into it (1).
                if (screenX <= carX + 91 && screenX + rivalImages[segment].getWidth() >= carX) {
                    if (screenY > 200) {
                        return 2;
                    }
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Looks the name up in the race table first, then the menu table, and slices those bytes out
     * of resourceBytes; the bytes are right only when resourceBytes holds the blob of the table
     * that matched. Names in neither table are read as separate /res/ resources. Any failure
     * prints the stack trace and returns null.
     */
    Image loadImage(String name)
            throws Exception {
        try {
            int index = raceImageIndex(name);

            if (index == -1) {
                int menuIndex = menuImageIndex(name);

                if (menuIndex == -1) {
                    System.out.println("!!!" + name);
                    return Image.createImage("/res/" + name);
                }

                return Image.createImage(resourceBytes,
                        menuOffsets[menuIndex],
                        menuOffsets[menuIndex + 1] - menuOffsets[menuIndex]);
            }

            // Example: bando10.png has race index 3, so it is decoded from raceOffsets[3] = 3691
            // with length 6433 - 3691 = 2742 bytes.
            return Image.createImage(resourceBytes,
                    raceOffsets[index],
                    raceOffsets[index + 1] - raceOffsets[index]);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a race image name to its position in the packed race file, or -1. The indices follow
     * the files' order inside the blob, so adding an entry means shifting every later index and
     * the offset table together.
     */
    static int raceImageIndex(String name) {

        if (name.equals("background.png")) {
            return 0;
        }

        if (name.equals("bando0.png")) {
            return 1;
        }

        if (name.equals("bando1.png")) {
            return 2;
        }

        if (name.equals("bando10.png")) {
            return 3;
        }

        if (name.equals("bando11.png")) {
            return 4;
        }

        if (name.equals("bando2.png")) {
            return 5;
        }

        if (name.equals("bando3.png")) {
            return 6;
        }

        if (name.equals("bando4.png")) {
            return 7;
        }

        if (name.equals("bando5.png")) {
            return 8;
        }

        if (name.equals("bando6.png")) {
            return 9;
        }

        if (name.equals("bando7.png")) {
            return 10;
        }

        if (name.equals("bando8.png")) {
            return 11;
        }

        if (name.equals("bando9.png")) {
            return 12;
        }

        if (name.equals("bas_jeu.png")) {
            return 13;
        }

        if (name.equals("buiss0_right.png")) {
            return 14;
        }

        if (name.equals("buiss1_right.png")) {
            return 15;
        }

        if (name.equals("buiss2_right.png")) {
            return 16;
        }

        if (name.equals("buiss3_right.png")) {
            return 17;
        }

        if (name.equals("buiss4_right.png")) {
            return 18;
        }

        if (name.equals("chiffre_km.png")) {
            return 19;
        }

        if (name.equals("chiffre_lap.png")) {
            return 20;
        }

        if (name.equals("concurrent0.png")) {
            return 21;
        }

        if (name.equals("concurrent1.png")) {
            return 22;
        }

        if (name.equals("concurrent2.png")) {
            return 23;
        }

        if (name.equals("concurrent3.png")) {
            return 24;
        }

        if (name.equals("concurrent4.png")) {
            return 25;
        }

        if (name.equals("concurrent5.png")) {
            return 26;
        }

        if (name.equals("concurrent6.png")) {
            return 27;
        }

        if (name.equals("concurrent7.png")) {
            return 28;
        }

        if (name.equals("crash_left.png")) {
            return 29;
        }

        if (name.equals("crash_right.png")) {
            return 30;
        }

        if (name.equals("crash_titre.png")) {
            return 31;
        }

        if (name.equals("feu0.png")) {
            return 32;
        }

        if (name.equals("feu1.png")) {
            return 33;
        }

        if (name.equals("finallap.png")) {
            return 34;
        }

        if (name.equals("flag.png")) {
            return 35;
        }

        if (name.equals("fleches.png")) {
            return 36;
        }

        if (name.equals("formule1.png")) {
            return 37;
        }

        if (name.equals("mainmenu_over.png")) {
            return 38;
        }

        if (name.equals("menu_quit.png")) {
            return 39;
        }

        if (name.equals("nuage_alpha.png")) {
            return 40;
        }

        if (name.equals("pano0.png")) {
            return 41;
        }

        if (name.equals("pano1.png")) {
            return 42;
        }

        if (name.equals("pano2.png")) {
            return 43;
        }

        if (name.equals("pano3.png")) {
            return 44;
        }

        if (name.equals("pano4.png")) {
            return 45;
        }

        if (name.equals("pano5.png")) {
            return 46;
        }

        if (name.equals("pano_d0.png")) {
            return 47;
        }

        if (name.equals("pano_d1.png")) {
            return 48;
        }

        if (name.equals("pano_d10.png")) {
            return 49;
        }

        if (name.equals("pano_d11.png")) {
            return 50;
        }

        if (name.equals("pano_d2.png")) {
            return 51;
        }

        if (name.equals("pano_d3.png")) {
            return 52;
        }

        if (name.equals("pano_d4.png")) {
            return 53;
        }

        if (name.equals("pano_d5.png")) {
            return 54;
        }

        if (name.equals("pano_d6.png")) {
            return 55;
        }

        if (name.equals("pano_d7.png")) {
            return 56;
        }

        if (name.equals("pano_d8.png")) {
            return 57;
        }

        if (name.equals("pano_d9.png")) {
            return 58;
        }

        if (name.equals("pano_g0.png")) {
            return 59;
        }

        if (name.equals("pano_g1.png")) {
            return 60;
        }

        if (name.equals("pano_g10.png")) {
            return 61;
        }

        if (name.equals("pano_g11.png")) {
            return 62;
        }

        if (name.equals("pano_g2.png")) {
            return 63;
        }

        if (name.equals("pano_g3.png")) {
            return 64;
        }

        if (name.equals("pano_g4.png")) {
            return 65;
        }

        if (name.equals("pano_g5.png")) {
            return 66;
        }

        if (name.equals("pano_g6.png")) {
            return 67;
        }

        if (name.equals("pano_g7.png")) {
            return 68;
        }

        if (name.equals("pano_g8.png")) {
            return 69;
        }

        if (name.equals("pano_g9.png")) {
            return 70;
        }

        if (name.equals("paysage00.png")) {
            return 71;
        }

        if (name.equals("paysage_monaco.png")) {
            return 72;
        }

        if (name.equals("paysage_spa.png")) {
            return 73;
        }

        if (name.equals("piste.png")) {
            return 74;
        }

        if (name.equals("piste_monaco.png")) {
            return 75;
        }

        if (name.equals("pneur0.png")) {
            return 76;
        }

        if (name.equals("pneur1.png")) {
            return 77;
        }

        if (name.equals("pneur10.png")) {
            return 78;
        }

        if (name.equals("pneur11.png")) {
            return 79;
        }

        if (name.equals("pneur2.png")) {
            return 80;
        }

        if (name.equals("pneur3.png")) {
            return 81;
        }

        if (name.equals("pneur4.png")) {
            return 82;
        }

        if (name.equals("pneur5.png")) {
            return 83;
        }

        if (name.equals("pneur6.png")) {
            return 84;
        }

        if (name.equals("pneur7.png")) {
            return 85;
        }

        if (name.equals("pneur8.png")) {
            return 86;
        }

        if (name.equals("pneur9.png")) {
            return 87;
        }

        if (name.equals("poto0.png")) {
            return 88;
        }

        if (name.equals("poto1.png")) {
            return 89;
        }

        if (name.equals("poto2.png")) {
            return 90;
        }

        if (name.equals("poto3.png")) {
            return 91;
        }

        if (name.equals("poto4.png")) {
            return 92;
        }

        if (name.equals("poto5.png")) {
            return 93;
        }

        if (name.equals("poto6.png")) {
            return 94;
        }

        if (name.equals("poto7.png")) {
            return 95;
        }

        if (name.equals("record.png")) {
            return 96;
        }

        if (name.equals("restart_over.png")) {
            return 97;
        }

        if (name.equals("roue.png")) {
            return 98;
        }

        if (name.equals("roue_droit.png")) {
            return 99;
        }

        if (name.equals("roue_gauche.png")) {
            return 100;
        }

        if (name.equals("timer.png")) {
            return 101;
        }

        if (name.equals("tribune_r0.png")) {
            return 102;
        }

        if (name.equals("tribune_r1.png")) {
            return 103;
        }

        if (name.equals("tribune_r10.png")) {
            return 104;
        }

        if (name.equals("tribune_r11.png")) {
            return 105;
        }

        if (name.equals("tribune_r2.png")) {
            return 106;
        }

        if (name.equals("tribune_r3.png")) {
            return 107;
        }

        if (name.equals("tribune_r4.png")) {
            return 108;
        }

        if (name.equals("tribune_r5.png")) {
            return 109;
        }

        if (name.equals("tribune_r6.png")) {
            return 110;
        }

        if (name.equals("tribune_r7.png")) {
            return 111;
        }

        if (name.equals("tribune_r8.png")) {
            return 112;
        }

        if (name.equals("tribune_r9.png")) {
            return 113;
        }

        return -1;
    }

    /**
     * Menu counterpart of raceImageIndex. Index 10 is the menu MIDI, which setScreen reads by
     * skipping to its offset rather than through loadImage.
     */
    static int menuImageIndex(String name) {

        if (name.equals("aide.png")) {
            return 0;
        }

        if (name.equals("bando_result.png")) {
            return 1;
        }

        if (name.equals("bas_aide.png")) {
            return 2;
        }

        if (name.equals("bas_menu.png")) {
            return 3;
        }

        if (name.equals("chiffre_menu.png")) {
            return 4;
        }

        if (name.equals("circuit0.png")) {
            return 5;
        }

        if (name.equals("circuit1.png")) {
            return 6;
        }

        if (name.equals("circuit2.png")) {
            return 7;
        }

        if (name.equals("credit.png")) {
            return 8;
        }

        if (name.equals("double_point.png")) {
            return 9;
        }

        if (name.equals("F1MENU0.MID")) {
            return 10;
        }

        if (name.equals("flag_pays.png")) {
            return 11;
        }

        if (name.equals("fleche.png")) {
            return 12;
        }

        if (name.equals("haut_aide.png")) {
            return 13;
        }

        if (name.equals("haut_menu.png")) {
            return 14;
        }

        if (name.equals("jouer.png")) {
            return 15;
        }

        if (name.equals("mini_circuit.png")) {
            return 16;
        }

        if (name.equals("point.png")) {
            return 17;
        }

        if (name.equals("result.png")) {
            return 18;
        }

        if (name.equals("score.png")) {
            return 19;
        }

        if (name.equals("titre_circuit.png")) {
            return 20;
        }

        if (name.equals("track_select.png")) {
            return 21;
        }

        return -1;
    }

    /**
     * Returns the stored best time in milliseconds for circuit 0 to 2, 0 when none has been set,
     * or -1 on any error. Record ids start at 1, so circuit c lives in record c + 1.
     */
    static int loadBestTime(int circuit) {
        try {
            RecordStore store = RecordStore.openRecordStore("THF1", true);

            // Pads a new or short store with four-byte zero records until all three circuits have
            // a slot, so getRecord never asks for a missing id.
            while (store.getNumRecords() < 3) {
                store.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
            }

            byte[] record = store.getRecord(circuit + 1);
            ByteArrayInputStream in = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(in);
            // Reads the big-endian int that saveBestTime wrote.
            int time = dataIn.readInt();

            dataIn.close();
            in.close();
            store.closeRecordStore();
            return time;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Runs under the canvas monitor that paint also holds, so screen changes and resets never
     * happen mid-frame; the loading done by setScreen runs here too, and frames wait until it
     * ends. Codes -7 and -6 are handled directly, everything else through getGameAction.
     */
    public void keyPressed(int keyCode) {
        synchronized (this) {
            switch (keyCode) {
                case -7:
                    switch (screenState) {
                        case 1:
                            // racePhase 0 means the race is over, so this key goes to the results.
                            if (racePhase == 0) {
                                // Screen 5 shares the menu loading branch but reads no blob, so
                                // setScreen(0) runs first to put the menu blob in resourceBytes;
                                // setScreen(5) then drops the menu images through releaseStage(0)
                                // and reloads them along with the music.
                                setScreen(0);
                                setScreen(5);
                                break;
                            }
                            setScreen(0);
                            break;
                        // From the preview, returns to track select; setScreen(0) again supplies
                        // the menu blob and the header images that screen 7 keeps using.
                        case 3:
                            setScreen(0);
                            setScreen(7);
                            break;
                        case 7:
                            setScreen(0);
                            break;
                        default:
                            break;
                    }
                    break;
                case -6:
                    switch (screenState) {
                        case 0:
                            // Quit path: tries to start the intro player, waits 1024 ms while
                            // holding the monitor so no frame is drawn, ends the render loop and
                            // stops the menu music before calling Main.quitApp.
                            try {
                                introMusic.start();
                            } catch (Exception ignored) {
                            }

                            try {
                                Thread.sleep(1024L);
                            } catch (Exception ignored) {
                            }

                            running = false;

                            try {
                                menuMusic.stop();
                            } catch (Exception ignored) {
                            }

                            Main.quitApp();
                            break;
                        case 1:
                            // Before a crash this key behaves like -7. After a crash it restarts
                            // the race in place, reusing the assets already loaded.
                            if (crashState == 0) {
                                if (racePhase == 0) {
                                    setScreen(0);
                                    setScreen(5);
                                    break;
                                }
                                setScreen(0);
                                break;
                            }

                            // screenState is -1 while resetRace reinitialises, so the race branch
                            // is not selected until the reset completes.
                            screenState = -1;
                            resetRace();
                            screenState = 1;
                            break;
                        // Help, best times, results and credits all draw with the menu stage's
                        // images, so returning needs no loading: restart the music, request a full
                        // redraw and switch back.
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                            try {
                                menuMusic.start();
                            } catch (Exception ignored) {
                            }

                            needsRedraw = true;
                            screenState = 0;
                            break;
                        case 3:
                            setScreen(0);
                            setScreen(7);
                            break;
                        case 7:
                            setScreen(0);
                            break;
                        default:
                            break;
                    }
                    break;
                // '#' and '*' are ignored so they never reach getGameAction.
                case KEY_POUND:
                case KEY_STAR:
                    break;
                default:
                    switch (getGameAction(keyCode)) {
                        case UP:
                            upHeld = true;

                            // On the menu the cursor wraps from 0 to 3 and the static highlight
                            // has to be redrawn.
                            switch (screenState) {
                                case 0:
                                    if (--menuCursor < 0) {
                                        menuCursor = 3;
                                    }

                                    needsRedraw = true;
                                    break;
                                // Up and left scroll the help text toward its start by two lines
                                // at a time until helpScroll has reached 54.
                                case 2:
                                    if (helpScroll < 54) {
                                        helpScroll += 2 * fontHeight;
                                    }
                                    break;
                                // On track select, up and left step back through circuits 0 to 2,
                                // wrapping from 0 to 2.
                                case 7:
                                    if (--menuCursor < 0) {
                                        menuCursor = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case LEFT:
                            leftHeld = true;

                            switch (screenState) {
                                // Left and right both flip the crash-screen highlight between 0
                                // and 1, since adding 1 and taking % 2 toggles either way.
                                case 1:
                                    if (crashState != 0) {
                                        menuCursor++;
                                        menuCursor %= 2;
                                    }
                                    break;
                                case 2:
                                    if (helpScroll < 54) {
                                        helpScroll += 2 * fontHeight;
                                    }
                                    break;
                                case 7:
                                    if (--menuCursor < 0) {
                                        menuCursor = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case RIGHT:
                            rightHeld = true;

                            switch (screenState) {
                                case 1:
                                    if (crashState != 0) {
                                        menuCursor++;
                                        menuCursor %= 2;
                                    }
                                    break;
                                // Down and right scroll the help text back while more lines remain
                                // below; with 26 lines and a 13-pixel font the limit is 180 - 338
                                // = -158.
                                case 2:
                                    if (helpScroll > -helpLines.length * fontHeight + 180) {
                                        helpScroll -= 2 * fontHeight;
                                    }
                                    break;
                                case 7:
                                    if (++menuCursor > 2) {
                                        menuCursor = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case DOWN:
                            downHeld = true;

                            switch (screenState) {
                                // The menu wraps from 3 back to 0 and requests the full redraw
                                // that paints the new highlight.
                                case 0:
                                    if (++menuCursor > 3) {
                                        menuCursor = 0;
                                    }

                                    needsRedraw = true;
                                    break;
                                case 2:
                                    if (helpScroll > -helpLines.length * fontHeight + 180) {
                                        helpScroll -= 2 * fontHeight;
                                    }
                                    break;
                                case 7:
                                    if (++menuCursor > 2) {
                                        menuCursor = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case FIRE:
                            fireHeld = true;

                            switch (screenState) {
                                // Menu entries: 0 loads track select, 1 opens help with the text
                                // at its top, 2 best times, 3 credits. The last three only change
                                // screenState because they draw with images already loaded.
                                case 0:
                                    switch (menuCursor) {
                                        case 0:
                                            setScreen(7);
                                            break;
                                        case 1:
                                            helpScroll = 54;
                                            screenState = 2;
                                            break;
                                        case 2:
                                            screenState = 4;
                                            break;
                                        case 3:
                                            screenState = 6;
                                            break;
                                        default:
                                            break;
                                    }

                                    // Every menu choice also tries to start the intro player; any
                                    // failure, a missing player included, is ignored.
                                    try {
                                        introMusic.start();
                                        break;
                                    } catch (Exception ignored) {
                                        break;
                                    }
                                case 1:
                                    // On the crash screen cursor 0 restarts and cursor 1 returns
                                    // to the menu, matching the highlighted button.
                                    if (crashState != 0) {
                                        if (menuCursor == 0) {
                                            screenState = -1;
                                            resetRace();
                                            screenState = 1;
                                            break;
                                        }
                                        setScreen(0);
                                        break;
                                    }

                                    // Fire on a finished race opens the results the same way as
                                    // -7; during the race it does nothing.
                                    if (racePhase == 0) {
                                        setScreen(0);
                                        setScreen(5);
                                    }
                                    break;
                                case 3:
                                    // Marks loading before setScreen(1) reads the race blob and
                                    // builds the race.
                                    loading = true;
                                    setScreen(1);
                                    break;
                                case 7:
                                    // The circuit is copied before setScreen, which resets
                                    // menuCursor to 0.
                                    circuitIndex = menuCursor;
                                    setScreen(3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Not synchronized; it only clears held flags, and on the race screen releasing left or right
     * straightens the car frame and puts back the centre steering sprite.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case KEY_POUND:
            case KEY_STAR:
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        upHeld = false;
                        break;
                    case LEFT:
                        leftHeld = false;

                        if (screenState == 1) {
                            carSprite.setFrame(0);
                            steerSprite = steerCenterSprite;
                        }
                        break;
                    case RIGHT:
                        rightHeld = false;

                        if (screenState == 1) {
                            carSprite.setFrame(0);
                            steerSprite = steerCenterSprite;
                        }
                        break;
                    case DOWN:
                        downHeld = false;
                        break;
                    case FIRE:
                        fireHeld = false;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Steps run in a fixed order: release the outgoing stage, read the menu blob (screen 0) or
     * race blob (screen 1) into resourceBytes, build the new screen's assets, drop the race blob
     * once decoded, then reset the cursor and set screenState. Screens 3, 5 and 7 read no blob and
     * rely on the menu blob still held in resourceBytes. An exception is printed and leaves
     * screenState as it was.
     */
    void setScreen(int screen) {
        if (running) {
            releaseStage(screenState);
        }

        try {
            if (screen == 0) {
                InputStream in = getClass().getResourceAsStream("/res/menu");

                // The last offset is the blob's total length, so the buffer exactly fits every
                // packed file; readFully throws if the resource is shorter, which the outer catch
                // handles.
                resourceBytes = new byte[menuOffsets[menuOffsets.length - 1]];

                new DataInputStream(in).readFully(resourceBytes);
                in.close();
            } else if (screen == 1) {
                InputStream in = getClass().getResourceAsStream("/res/race");

                resourceBytes = new byte[raceOffsets[raceOffsets.length - 1]];
                new DataInputStream(in).readFully(resourceBytes);
                in.close();
            }

            switch (screen) {
                case 0:
                // Screen 5 shares this branch, so the results screen reloads the full menu stage
                // including its music.
                case 5: {
                    menuBottomImage = loadImage("bas_menu.png");
                    menuTopImage = loadImage("haut_menu.png");
                    helpBottomImage = loadImage("bas_aide.png");
                    helpTopImage = loadImage("haut_aide.png");
                    scoreImage = loadImage("score.png");
                    helpImage = loadImage("aide.png");
                    creditImage = loadImage("credit.png");
                    bandoResultImage = loadImage("bando_result.png");
                    resultImage = loadImage("result.png");
                    trackSelectImage = loadImage("track_select.png");

                    // menuBottomY is the room between the two menu images; the play button sits 66
                    // pixels below it.
                    menuBottomY = getHeight() - menuTopImage.getHeight() - menuBottomImage.getHeight();

                    playButtonSprite = new SpriteAnimation(loadImage("jouer.png"), 176, 26);
                    playButtonSprite.setPosition(0, 66 + menuBottomY);

                    // One 18 by 20 digit strip feeds seven sprites placed right to left at x 148,
                    // 130, 112, 85, 67, 40 and 22; the two double_point images drawn at x 60 and
                    // 105 fall in the gaps.
                    menuDigitSprite = new SpriteAnimation(loadImage("chiffre_menu.png"), 18, 20);
                    menuDigit2Sprite = new SpriteAnimation(menuDigitSprite);
                    menuDigit3Sprite = new SpriteAnimation(menuDigitSprite);
                    menuDigit4Sprite = new SpriteAnimation(menuDigitSprite);
                    menuDigit5Sprite = new SpriteAnimation(menuDigitSprite);
                    menuDigit6Sprite = new SpriteAnimation(menuDigitSprite);
                    menuDigit7Sprite = new SpriteAnimation(menuDigitSprite);

                    menuDigitSprite.setPosition(148, 52);
                    menuDigit2Sprite.setPosition(130, 52);
                    menuDigit3Sprite.setPosition(112, 52);
                    menuDigit4Sprite.setPosition(85, 52);
                    menuDigit5Sprite.setPosition(67, 52);
                    menuDigit6Sprite.setPosition(40, 52);
                    menuDigit7Sprite.setPosition(22, 52);
                    doublePointImage = loadImage("double_point.png");

                    titleCircuitSprite = new SpriteAnimation(loadImage("titre_circuit.png"), 176, 19);
                    titleCircuitSprite.setPosition(0, 65);

                    // Help text drawn one entry per line, each centred; the number of entries also
                    // sets the lower scroll limit.
                    helpLines = new String[]
                            {"HELP",
                                    "",
                                    "Each race includes 3 laps",
                                    "and features 5 opponents.",
                                    "Your performance only",
                                    "depends on time.",
                                    "",
                                    "During a race, your",
                                    "position is displayed at",
                                    "the bottom of the screen.",
                                    "",
                                    "At the end of a race,",
                                    "final standings and times",
                                    "are displayed.",
                                    "Your best performance is",
                                    "automatically recorded.",
                                    "",
                                    "Note : If your car stays",
                                    "off the track too long,",
                                    "it may crash.",
                                    "",
                                    "Commands :",
                                    "- Up/down keys (or 2/8)",
                                    "to accelerate/brake",
                                    "- Left/right keys",
                                    "(or 4/6) to turn"};

                    // The MIDI data is read straight from the blob: the stream is advanced to the
                    // MIDI's start offset and handed to the player, running on to the end of the
                    // blob.
                    InputStream in = new ByteArrayInputStream(resourceBytes);
                    in.skip(menuOffsets[menuImageIndex("F1MENU0.MID")]);

                    menuMusic = Manager.createPlayer(in, "audio/midi");
                    menuMusic.realize();
                    menuMusic.prefetch();
                    in.close();

                    // A loop count of -1 makes the menu music repeat until stopped.
                    menuMusic.setLoopCount(-1);

                    try {
                        menuMusic.start();
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                }
                // Track select adds only its three sprites; its background and title strip come
                // from the menu stage loaded before it.
                case 7:
                    miniCircuitSprite = new SpriteAnimation(loadImage("mini_circuit.png"), 100, 57);
                    flagCountrySprite = new SpriteAnimation(loadImage("flag_pays.png"), 43, 35);
                    flagCountrySprite.setPosition(66, 160);
                    miniCircuitSprite.setPosition(38, 95);

                    selectArrowSprite = new SpriteAnimation(loadImage("fleche.png"), 5, 10);
                    break;
                case 3:
                    // Builds circuit0.png, circuit1.png or circuit2.png from circuitIndex, all
                    // names from the menu table.
                    circuitImage = loadImage("circuit" + circuitIndex + ".png");
                    break;
                case 1:
                    // Race stage: everything the race screen draws is decoded here while the race
                    // blob is in memory, because resourceBytes is cleared right after.
                    if (circuitIndex == 1) {
                        trackImage = loadImage("piste_monaco.png");
                    } else {
                        trackImage = loadImage("piste.png");
                    }

                    bottomBar = loadImage("bas_jeu.png");

                    startFlagSprite = new SpriteAnimation(loadImage("flag.png"), 93, 40);
                    // Frames 0 to 6 and back down to 1, so the flag animation swings back and
                    // forth without repeating an end frame.
                    startFlagSprite.setFrameOrder(new int[]
                            {0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1});
                    startFlagSprite.setPosition(42, 30);

                    carSprite = new SpriteAnimation(loadImage("formule1.png"), 91, 64);

                    // Curvature of each track segment
                    switch (circuitIndex) {
                        // Circuit 0 has 25 segments, so one lap is 25 << 10 = 25600 trackPos
                        // units. Every circuit begins with four straight segments.
                        case 0:
                            trackCurves = new int[]
                                    {0, 0, 0, 0, 32, 0, 0, 0, 48, 0, 32, -16, -16, -16, -16, 0, 0, 0,
                                            48, 0, 48, 32, 0, 0, 0};
                            backgroundImage = loadImage("background.png");
                            break;

                        case 1:
                            trackCurves = new int[]
                                    {0, 0, 0, 0, -48, -48, -8, -8, -8, 48, 48, 16, 8, 16, 32, 0, 0, 0,
                                            -48, -48, 48, 48, 0, 0, 48, 48, -48, -48, 48, 48, 0, 32, 16, 16,
                                            16, 16, 0, 0, 0};
                            backgroundImage = loadImage("paysage_monaco.png");
                            break;

                        case 2:
                            trackCurves = new int[]
                                    {0, 0, 0, 0, 48, 48, 32, 8, 8, 8, 8, 8, 8, 32, 0, 48, 48, 0, -32,
                                            0, 0, -48, -32, 0, 0, 48, 48, -48, -48, 48, 48, 0, 0, 0, -32, -32,
                                            0, -24, 24, -24, 0, 0, 0};
                            backgroundImage = loadImage("paysage_spa.png");
                            break;

                        default:
                            break;
                    }

                    cloudImage = loadImage("nuage_alpha.png");

                    // Only circuit 0 gets the extra landscape layer; paint checks landscapeImage
                    // for null before drawing it.
                    if (circuitIndex == 0) {
                        landscapeImage = loadImage("paysage00.png");
                    }
                    crashLeftSprite = new SpriteAnimation(loadImage("crash_left.png"), 120, 91);
                    crashLeftSprite.setFrameOrder(new int[]{0, 1, 2, 1});
                    crashRightSprite = new SpriteAnimation(loadImage("crash_right.png"), 120, 91);
                    crashRightSprite.setFrameOrder(new int[]{0, 1, 2, 1});
                    crashLeftSprite.setPosition(28, 65);
                    crashRightSprite.setPosition(28, 65);
                    crashTitleImage = loadImage("crash_titre.png");

                    menuButtonImages = new Image[3];

                    menuButtonImages[0] = loadImage("menu_quit.png");
                    menuButtonImages[1] = loadImage("restart_over.png");
                    menuButtonImages[2] = loadImage("mainmenu_over.png");

                    panoImages = new Image[6];

                    // Six sign sizes, stepped through by the progress bands of the sign event.
                    for (int i = 0; i < panoImages.length; i++) {
                        panoImages[i] = loadImage("pano" + i + ".png");
                    }

                    buissRightImages = new Image[5];
                    buissLeftImages = new Image[5];

                    for (int i = 0; i < buissRightImages.length; i++) {
                        buissRightImages[i] = loadImage("buiss" + i + "_right.png");
                    }

                    panoRightImages = new Image[12];

                    for (int i = 0; i < 12; i++) {
                        panoRightImages[i] = loadImage("pano_d" + i + ".png");
                    }

                    panoLeftImages = new Image[12];

                    for (int i = 0; i < 12; i++) {
                        panoLeftImages[i] = loadImage("pano_g" + i + ".png");
                    }

                    bandoImages = new Image[13];

                    for (int i = 0; i < 12; i++) {
                        bandoImages[i] = loadImage("bando" + i + ".png");
                    }

                    // The bando draw reads the size of frame + 1 while interpolating, so frame 11
                    // needs a thirteenth entry; it reuses the last image.
                    bandoImages[12] = bandoImages[11];

                    tribuneImages = new Image[12];
                    tribuneFlippedImages = new Image[12];

                    for (int i = 0; i < 12; i++) {
                        tribuneImages[i] = loadImage("tribune_r" + i + ".png");
                    }

                    tyreImages = new Image[12];
                    tyreFlippedImages = new Image[12];

                    for (int i = 0; i < 12; i++) {
                        // Both tyre arrays hold the same images; the left-hand wall is mirrored
                        // only by its position.
                        tyreFlippedImages[i] = tyreImages[i] = loadImage("pneur" + i + ".png");
                    }

                    rivalImages = new Image[8];

                    // Eight rival sizes, one per distance segment.
                    for (int i = 0; i < 8; i++) {
                        rivalImages[i] = loadImage("concurrent" + i + ".png");
                    }

                    postImages = new Image[8];

                    for (int i = 0; i < 8; i++) {
                        postImages[i] = loadImage("poto" + i + ".png");
                    }

                    recordImage = loadImage("record.png");

                    // Steering sprites: the centre strip is 32 pixels tall and the turning ones
                    // 37, which is why paint places the centre one at y 131 and the others at y
                    // 127, so all end near y 163.
                    steerCenterSprite = new SpriteAnimation(loadImage("roue.png"), 91, 32);
                    steerCenterSprite.setFrameOrder
                            (new int[]{0, 1, 2, 1});

                    steerRightSprite = new SpriteAnimation(loadImage("roue_droit.png"), 91, 37);
                    steerRightSprite.setFrameOrder
                            (new int[]{0, 1, 2, 1});

                    steerLeftSprite = new SpriteAnimation(loadImage("roue_gauche.png"), 91, 37);
                    steerLeftSprite.setFrameOrder
                            (new int[]{0, 1, 2, 1});

                    arrowSprite = new SpriteAnimation(loadImage("fleches.png"), 25, 25);
                    arrowSprite.setPosition(76, 16);

                    hundredthsSprite = new SpriteAnimation(loadImage("timer.png"), 13, 17);
                    tenthsSprite = new SpriteAnimation(hundredthsSprite);
                    secOnesSprite = new SpriteAnimation(hundredthsSprite);
                    secTensSprite = new SpriteAnimation(hundredthsSprite);
                    minutesSprite = new SpriteAnimation(hundredthsSprite);
                    minutesTensSprite = new SpriteAnimation(hundredthsSprite);

                    speedOnesSprite = new SpriteAnimation(loadImage("chiffre_km.png"), 9, 15);
                    speedTensSprite = new SpriteAnimation(speedOnesSprite);
                    speedHundredsSprite = new SpriteAnimation(speedOnesSprite);
                    rankSprite = new SpriteAnimation(speedOnesSprite);
                    rankTotalSprite = new SpriteAnimation(speedOnesSprite);

                    redLightImage = loadImage("feu0.png");
                    greenLightImage = loadImage("feu1.png");

                    // HUD rows are placed from the screen bottom: rank and speed 44 pixels up, the
                    // timer digits 22 pixels up.
                    rankSprite.setPosition(80, getHeight() - 44);
                    rankTotalSprite.setPosition(98, getHeight() - 44);

                    speedOnesSprite.setPosition(133, getHeight() - 44);
                    speedTensSprite.setPosition(124, getHeight() - 44);
                    speedHundredsSprite.setPosition(115, getHeight() - 44);

                    hundredthsSprite.setPosition(153, getHeight() - 22);
                    tenthsSprite.setPosition(139, getHeight() - 22);
                    secOnesSprite.setPosition(121, getHeight() - 22);
                    secTensSprite.setPosition(107, getHeight() - 22);
                    minutesSprite.setPosition(89, getHeight() - 22);
                    minutesTensSprite.setPosition(75, getHeight() - 22);

                    lapCountSprite = new SpriteAnimation(loadImage("chiffre_lap.png"), 7, 6);
                    // The lap counter sits 36 pixels below the top of the bottom bar.
                    lapCountSprite.setPosition(41, getHeight() - bottomBar.getHeight() + 36);

                    finalLapImage = loadImage("finallap.png");

                    // resetRace uses the sprites created above, so it has to come last.
                    resetRace();
                    break;
                default:
                    break;
            }

            // The race never reads the blob again after decoding, so it is released before gc.
            if (screen == 1) {
                resourceBytes = null;
            }

            System.gc();

            // Reached only when loading succeeded; screenState changes last so paint switches
            // branches with everything in place.
            needsRedraw = true;
            menuCursor = 0;
            screenState = screen;
            loading = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Advances and draws one frame of the current screen while holding the canvas monitor. The
     * race and menu branches spin until 32 or 16 ms have passed since nowMillis, while the static
     * screens sleep 64 or 128 ms, so the render loop's rate comes from here.
     */
    protected void paint(Graphics g) {
        // The direct graphics wrapper is fetched from the first Graphics seen and kept for later
        // frames.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        synchronized (this) {
            nowMillis = System.currentTimeMillis();

            switch (screenState) {
                // The background, highlight image and the two leftmost digits are drawn only on
                // needsRedraw; the play button and the five animated digits are redrawn every
                // frame over them.
                case 0: {
                    if (needsRedraw) {
                        needsRedraw = false;

                        g.drawImage(menuTopImage, 0, 0, 0);
                        g.setColor(9873848);
                        g.fillRect(0, menuTopImage.getHeight(), 176,
                                getHeight() - menuTopImage.getHeight() - menuBottomImage.getHeight());
                        g.drawImage(menuBottomImage, 0, getHeight() - menuBottomImage.getHeight(), 0);

                        // Cursor 0 has no highlight image here because the animated play sprite
                        // below is drawn for it instead.
                        switch (menuCursor) {
                            case 1:
                                g.drawImage(helpImage, 0, 83 + menuBottomY, 0);
                                break;
                            case 2:
                                g.drawImage(scoreImage, 0, 99 + menuBottomY, 0);
                                break;
                            case 3:
                                g.drawImage(creditImage, 0, 115 + menuBottomY, 0);
                                break;
                            default:
                                break;
                        }

                        menuDigit6Sprite.paint(g);
                        menuDigit7Sprite.paint(g);

                        try {
                            g.drawImage(doublePointImage, 60, 48, 0);
                            g.drawImage(doublePointImage, 105, 48, 0);
                        } catch (Exception ignored) {
                        }
                    }

                    if (menuCursor == 0) {
                        // The play button advances one frame every fourth menu frame.
                        if ((frameTick & 0x3) == 0) {
                            playButtonSprite.nextFrame();
                        }

                        playButtonSprite.paint(g);
                    }

                    // The rightmost digit steps every frame and the next one every other frame.
                    menuDigitSprite.nextFrame();
                    menuDigitSprite.paint(g);

                    if ((frameTick & 0x1) == 0) {
                        menuDigit2Sprite.nextFrame();
                    }

                    menuDigit2Sprite.paint(g);

                    // Digits 3 to 5 show frameTick >> 1 in decimal: at frameTick 2468 the counter
                    // is 1234, giving frames 4, 3 and 2.
                    int counter = frameTick >> 1;
                    menuDigit3Sprite.setFrame(counter % 10);
                    menuDigit3Sprite.paint(g);

                    menuDigit4Sprite.setFrame(counter % 100 / 10);
                    menuDigit4Sprite.paint(g);

                    menuDigit5Sprite.setFrame(counter % 1000 / 100);
                    menuDigit5Sprite.paint(g);

                    ++frameTick;

                    // Yields until at least 16 ms have passed since this frame began.
                    while (System.currentTimeMillis() - nowMillis < 16L) {
                        Thread.yield();
                    }
                    break;
                }

                case 1: {
                    prevCarX = carX;

                    // Player control starts once the lights finish at raceTicks 180, only while
                    // racing and not crashed. Up adds 1 on odd frames up to 64, so 0 to 64 takes
                    // about 128 frames; down removes 1 per frame; with neither, speed drops 1
                    // every fifth frame.
                    if (racePhase > 0 && raceTicks >= 180 && crashState == 0) {
                        if (upHeld) {
                            if (speed < 64 && (raceTicks & 0x1) == 1) {
                                ++speed;
                            }
                        } else if (downHeld) {
                            if (speed > 0) {
                                --speed;
                            }
                        } else if (speed > 0 && raceTicks % 5 == 0) {
                            --speed;
                        }

                        if (rightHeld) {
                            // Steering right is refused while a rival pushes from that side
                            // (collisionState 1); the left branch mirrors this with 2.
                            if (speed > 0 && carX < 165 && collisionState != 1) {
                                // Steering step is (80 - speed) >> 4: 4 pixels at speeds 1 to 16,
                                // 3 at 17, down to 1 at 64, so the car moves sideways less when
                                // fast. Above 56 each step also costs 2 speed.
                                carX += 80 - speed >> 4;
                                carSprite.setFrame(1);
                                steerSprite = steerRightSprite;

                                if (speed > 56) {
                                    speed -= 2;
                                }
                            }
                        } else if (leftHeld) {
                            if (speed > 0 && carX > -78 && collisionState != 2) {
                                carX -= 80 - speed >> 4;

                                carSprite.setFrame(2);
                                steerSprite = steerLeftSprite;

                                if (speed > 56) {
                                    speed -= 2;
                                }
                            }
                        }
                    }

                    // Full redraw after setScreen(1): clears the screen and lays down the sky,
                    // bottom bar, timer, car and rank before the per-frame drawing covers the
                    // parts that change.
                    if (needsRedraw) {
                        needsRedraw = false;

                        g.setColor(12894143);
                        g.fillRect(0, 0, 176, getHeight());
                        g.drawImage(bottomBar, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(backgroundImage, scrollX % 352, 0, 0);
                        g.drawImage(backgroundImage, scrollX % 352 - 352, 0, 0);

                        if (landscapeImage != null) {
                            g.drawImage(landscapeImage, scrollX >> 1, 34, 0);
                        }

                        g.drawImage(cloudImage, (scrollX << 1) % 2 * 176, 12, 0);

                        minutesTensSprite.paint(g);
                        minutesSprite.paint(g);
                        secTensSprite.paint(g);
                        secOnesSprite.paint(g);
                        tenthsSprite.paint(g);
                        hundredthsSprite.paint(g);

                        carSprite.setPosition(carX, 99);
                        carSprite.paint(g);

                        rankSprite.paint(g);
                        rankTotalSprite.paint(g);
                    }

                    // curve is the curvature of the current segment and nextCurve that of the next
                    // one. A lap is trackCurves.length segments, so (frameTick >> 5) /
                    // trackCurves.length is the number of completed laps.
                    int curve = trackCurves[(frameTick >> 5) % trackCurves.length];
                    // nextCurve also chooses the direction arrow and, together with the segment
                    // after it, decides whether scenery may spawn.
                    int nextCurve = trackCurves[((frameTick >> 5) + 1) % trackCurves.length];

                    // Start of a lap: animate the finish line
                    if ((frameTick >> 5) % trackCurves.length == 0) {
                        // While the player is anywhere in segment 0 this restarts the animation
                        // every frame, so its 24 steps actually run after the player leaves that
                        // segment; the race start triggers it too.
                        finishAnimating = true;
                        finishAnimTick = 0;
                    }

                    // Roadside scenery only spawns on straight stretches
                    if (crashState == 0 && racePhase == 2 && Math.abs(horizonOffset) < 4 &&
                            nextCurve == 0 &&
                            trackCurves[((frameTick >> 5) + 2) % trackCurves.length] == 0) {
                        // eventRight is drawn from 0 to 6 and eventLeft from 0 to 3. A draw of 0
                        // means nothing spawns, so spawning is retried on every qualifying frame.
                        // No left-hand event starts while the banner (type 2), which spans the
                        // road, is active.
                        if (eventRight == 0) {
                            // The start position is kept because types 2, 4 and 5 move by distance
                            // from it, while types 1, 3 and 6 move by the event tick.
                            eventRight = randomInt(7);
                            rightEventTick = 0;
                            rightEventStart = trackPos;
                        }

                        if (eventLeft == 0 && eventRight != 2) {
                            eventLeft = randomInt(4);
                            leftEventTick = 0;
                            leftEventStart = trackPos;
                        }
                    }

                    // horizonOffset eases toward the segment's curvature: 2 per frame above speed
                    // 32 when more than 1 away, else 1. From 0 to a curve of 48 at speed 40 takes
                    // 24 frames.
                    if (curve > horizonOffset) {
                        if (speed > 32 && curve > horizonOffset + 1) {
                            horizonOffset += 2;
                        } else {
                            ++horizonOffset;
                        }
                    } else if (curve < horizonOffset) {
                        if (speed > 32 && curve < horizonOffset - 1) {
                            horizonOffset -= 2;
                        } else {
                            --horizonOffset;
                        }
                    }

                    // frameTick << 1 is even, so only track frames 0, 2, 4 and 6 are picked; the
                    // phase moves as trackPos grows, which makes the road surface appear to pass.
                    int trackSegment = (frameTick << 1) % 8;

                    // Near part of the road: a 34-row window from y 65 to 98 showing rows 14 to 47
                    // of the chosen 49-row track frame.
                    g.setClip(0, 65, 176, 34);
                    g.drawImage(trackImage, 0, 65 - (trackSegment * 49 + 14), 0);
                    g.setClip(0, 0, getWidth(), getHeight());

                    // The far rows of the track are shifted sideways to show the bend
                    for (int row = 0; row < 14; row++) {
                        // Each far row at y 51 + row shows the same row of the current track frame
                        // shifted by rowScroll; the line drawn after it fills the strip left
                        // uncovered on the opposite side.
                        int rowScroll = horizonRowWeights[row] * horizonOffset >> 5;
                        horizonShifts[row] = rowScroll;

                        g.setClip(rowScroll, 51 + row, 176, 1);
                        g.drawImage(trackImage, rowScroll, 51 + row - (trackSegment * 49 + row), 0);
                        g.setClip(0, 0, getWidth(), getHeight());

                        // Circuit 1 uses one fill colour for every row; the others use a separate
                        // colour for the top row.
                        if (circuitIndex == 1) {
                            g.setColor(4627220);
                        } else if (row == 0) {
                            g.setColor(13084765);
                        } else {
                            g.setColor(12491590);
                        }

                        if (rowScroll > 0) {
                            g.drawLine(0, 51 + row, rowScroll, 51 + row);
                        } else {
                            g.drawLine(176 + rowScroll, 51 + row, 176, 51 + row);
                        }
                    }

                    // While racing, the bend scrolls the sky and pushes the car outward: at
                    // horizonOffset 48 and speed 64 scrollX drops by 96 and carX by 6 per frame,
                    // against a steering step of 1 at that speed. The result is clamped to -78 to
                    // 165.
                    if (racePhase > 1 && crashState == 0) {
                        scrollX -= horizonOffset * speed >> 5;
                        carX -= horizonOffset * speed >> 9;

                        if (carX < -78) {
                            carX = -78;
                        } else if (carX > 165) {
                            carX = 165;
                        }
                    }

                    // Far off the road (right of 130 or left of -45) offTrackTicks counts up; the
                    // test uses the value before incrementing, so the crash comes on the 62nd
                    // straight frame. The extra pixel nudges the car further out.
                    if (crashState == 0) {
                        if (carX > 130) {
                            if (offTrackTicks++ > 60) {
                                crashState = 1;
                                carX++;
                            }
                        } else if (carX < -45) {
                            if (offTrackTicks++ > 60) {
                                crashState = 2;
                                carX--;
                            }
                        } else {
                            offTrackTicks = 0;
                        }
                    }

                    // Rumble zone, wider than the crash zone: after a crash speed halves every
                    // frame here; otherwise the device vibrates at level 20 for 128 ms and a speed
                    // above 16 loses 1 on two frames in three.
                    if (carX > 110 || carX < -23) {
                        if (crashState != 0) {
                            speed >>= 1;
                        } else {
                            DeviceControl.startVibra(20, 128L);

                            if (speed > 16 && raceTicks % 3 != 1) {
                                --speed;
                            }
                        }
                    }

                    // Java's % keeps the sign, so a negative scrollX gives a negative value;
                    // adding 352 when below -176 keeps it in -176 to 351. Example: scrollX -7000
                    // gives -7000 >> 5 = -219, then 133, drawn at 133 and -219 to tile the
                    // 352-wide image.
                    int backgroundX = (scrollX >> 5) % 352;

                    if (backgroundX < -176) {
                        backgroundX += 352;
                    }

                    g.drawImage(backgroundImage, backgroundX, 0, 0);
                    g.drawImage(backgroundImage, backgroundX - 352, 0, 0);

                    if (landscapeImage != null) {
                        // Division truncates toward zero, unlike the shift above, and the second
                        // copy is drawn only when the first starts right of 0.
                        int landscapeScroll = scrollX / 24 % 352;

                        if (landscapeScroll < -176) {
                            landscapeScroll += 352;
                        }

                        g.drawImage(landscapeImage, landscapeScroll, 34, 0);

                        if (landscapeScroll > 0) {
                            g.drawImage(landscapeImage, landscapeScroll - 352, 34, 0);
                        }
                    }

                    // Clouds scroll at scrollX >> 4 folded into 0 to 175, with a second copy 176
                    // pixels to the left once cloudX passes 126.
                    int cloudX = (scrollX >> 4) % 176;

                    if (cloudX < 0) {
                        cloudX += 176;
                    }

                    g.drawImage(cloudImage, cloudX, 12, 0);

                    if (cloudX > 126) {
                        g.drawImage(cloudImage, cloudX - 176, 12, 0);
                    }

                    // Scenery on the right-hand side of the road
                    switch (eventRight) {
                        case 1: { // Sign panel
                            // progress is four times the tick. Panel i is drawn while progress is
                            // in its band (0-8, 9-19, 20-33, 34-47, 48-66, then 67 and up). Within
                            // its band it moves right from 175 - panoXs[i]. The anchor is
                            // TOP|RIGHT, so x is the panel's right edge. The event ends once
                            // progress reaches 89 (tick 23).
                            int progress = rightEventTick << 2;

                            if (progress < 9) {
                                g.drawImage(panoImages[0], 175 - panoXs[0] + progress, 51, Graphics.TOP | Graphics.RIGHT);
                            } else if (progress < 20) {
                                g.drawImage(panoImages[1], 175 - panoXs[1] + progress - 9, 51, Graphics.TOP | Graphics.RIGHT);
                            } else if (progress < 34) {
                                g.drawImage(panoImages[2], 175 - panoXs[2] + progress - 20, 51, Graphics.TOP | Graphics.RIGHT);
                            } else if (progress < 48) {
                                g.drawImage(panoImages[3], 175 - panoXs[3] + progress - 34, 51, Graphics.TOP | Graphics.RIGHT);
                            } else if (progress < 67) {
                                // Example: tick 15 gives progress 60, inside the 48 to 66 band, so
                                // panel 4 is drawn with its right edge at 175 - 19 + 60 - 48 =
                                // 168.
                                g.drawImage(panoImages[4], 175 - panoXs[4] + progress - 48, 51, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                g.drawImage(panoImages[5], 175 - panoXs[5] + progress - 67, 51, Graphics.TOP | Graphics.RIGHT);
                            }

                            if (progress >= 89) {
                                eventRight = 0;
                            }
                            break;
                        }
                        // Distance-driven: progress is (trackPos - start) >> 1 and each frame
                        // covers 32 progress, that is 64 track units, so the twelve frames span
                        // 768 units. fraction, 0 to 31, blends point frame into point frame + 1.
                        case 2: { // Banner over the road between two posts
                            int progress = trackPos - rightEventStart >> 1;
                            int frame = progress >> 5;

                            if (frame >= 0 && frame < 12) {
                                int index = frame << 1;
                                int nextIndex = index + 2;
                                int fraction = progress & 0x1F;
                                // The blend works on the image's centre x and bottom y, using the
                                // next frame's width and height at the next point, then converts
                                // back with this frame's size, so the banner grows about its
                                // centre and bottom edge.
                                int halfWidth = bandoImages[frame].getWidth() >> 1;
                                int imageHeight = bandoImages[frame].getHeight();
                                int interpX = ((bandoPathXYs[index] + halfWidth) * (32 - fraction)
                                        + (bandoPathXYs[nextIndex] + (bandoImages[frame + 1].getWidth() >> 1)) * fraction >> 5)
                                        - halfWidth;
                                int interpY = ((bandoPathXYs[index + 1] + imageHeight) * (32 - fraction)
                                        + (bandoPathXYs[nextIndex + 1] + bandoImages[frame + 1].getHeight()) * fraction >> 5)
                                        - imageHeight;

                                g.drawImage(bandoImages[frame], interpX, interpY, 0);

                                // Posts appear for banner frames 2 to 9, using post images 0 to 7
                                // placed from postLeftXYs and postRightXYs. The two fills span
                                // from each post to the banner's edge.
                                if (frame >= 2 && frame <= 9) {
                                    int postIndex = frame - 2;
                                    g.setColor(0);
                                    g.fillRect(postLeftXYs[postIndex << 1] + postImages[postIndex].getWidth(), interpY,
                                            interpX - postLeftXYs[postIndex << 1] - postImages[postIndex].getWidth(),
                                            bandoImages[frame].getHeight());
                                    g.fillRect(interpX + bandoImages[frame].getWidth(), interpY,
                                            postRightXYs[postIndex << 1] - interpX - bandoImages[frame].getWidth(),
                                            bandoImages[frame].getHeight());
                                    // The posts are drawn after the fills so they cover the fills'
                                    // ends.
                                    g.drawImage(postImages[postIndex],
                                            postRightXYs[postIndex << 1], postRightXYs[(postIndex << 1) + 1], 0);
                                    g.drawImage(postImages[postIndex],
                                            postLeftXYs[postIndex << 1], postLeftXYs[(postIndex << 1) + 1], 0);
                                }
                                break;
                            }

                            // Reached once the frame leaves 0 to 11; the right side is then free
                            // for a new event.
                            eventRight = 0;
                            break;
                        }
                        case 3: { // Roadside panel
                            // Tick-driven: frame is rightEventTick >> 1, so each of the 12 frames
                            // shows for two ticks (64 track units) and the event ends at tick 24.
                            int frame = rightEventTick >> 1;

                            if (frame < 12) {
                                g.drawImage(panoRightImages[frame], panoRightXYs[frame << 1],
                                        panoRightXYs[(frame << 1) + 1], 0);
                                break;
                            }

                            eventRight = 0;
                            break;
                        }
                        case 4: { // Tyre wall
                            // Distance-driven like the banner; progress is checked non-negative,
                            // so % 32 gives 0 to 31 here.
                            int progress = trackPos - rightEventStart >> 1;
                            int frame = progress >> 5;

                            if (progress >= 0 && frame < 12) {
                                int fraction = progress % 32;
                                // Blends the path point plus offset between frame and frame + 1,
                                // then subtracts this frame's offset. At frame 0 and fraction 16,
                                // x = ((102 + 0) * 16 + (104 + 0) * 16 >> 5) - 0 = 103 and y = (50
                                // * 32 >> 5) - 2 = 48.
                                int interpX = ((tyrePathXYs[frame << 1] + tyreOffsets[frame << 1]) * (32 - fraction)
                                        + (tyrePathXYs[frame + 1 << 1] + tyreOffsets[frame + 1 << 1]) * fraction >> 5)
                                        - tyreOffsets[frame << 1];
                                int interpY = ((tyrePathXYs[(frame << 1) + 1] + tyreOffsets[(frame << 1) + 1]) * (32 - fraction)
                                        + (tyrePathXYs[(frame + 1 << 1) + 1] + tyreOffsets[(frame + 1 << 1) + 1]) * fraction >> 5)
                                        - tyreOffsets[(frame << 1) + 1];

                                g.drawImage(tyreImages[frame], interpX, interpY, 0);
                                break;
                            }

                            eventRight = 0;
                            break;
                        }
                        case 5: { // Grandstand
                            // Grandstand, distance-driven like the tyre wall, with its reference
                            // points from tribuneOffsets.
                            int progress = trackPos - rightEventStart >> 1;
                            int frame = progress >> 5;

                            if (frame >= 0 && frame < 12) {
                                int index = frame << 1;
                                int nextIndex = index + 2;
                                int fraction = progress & 0x1F;
                                int offsetX = tribuneOffsets[index];
                                int offsetY = tribuneOffsets[index + 1];

                                // Example at frame 9 and fraction 0: x = ((123 + 1) * 32 >> 5) - 1
                                // = 123 and y = ((17 + 39) * 32 >> 5) - 39 = 17, the plain path
                                // point.
                                g.drawImage(tribuneImages[frame],
                                        ((tribuneXYs[index] + offsetX) * (32 - fraction)
                                                + (tribuneXYs[nextIndex] + tribuneOffsets[nextIndex]) * fraction >> 5) - offsetX,
                                        ((tribuneXYs[index + 1] + offsetY) * (32 - fraction)
                                                + (tribuneXYs[nextIndex + 1] + tribuneOffsets[nextIndex + 1]) * fraction >> 5)
                                                - offsetY, 0);
                                break;
                            }

                            eventRight = 0;
                            break;
                        }
                        case 6: { // Bushes
                            // Tick-driven: images 0 to 4 cover ticks 0, 1, 2, 3 to 4 and 5 to 8,
                            // each sinking a pixel per tick within its band; from tick 9 the last
                            // image slides right one pixel per tick at y 60, and tick 18 ends the
                            // event.
                            int tick = rightEventTick;

                            if (tick == 0) {
                                g.drawImage(buissRightImages[0], 175, 51, Graphics.TOP | Graphics.RIGHT);
                            } else if (tick < 2) {
                                g.drawImage(buissRightImages[1], 175, 51 + tick, Graphics.TOP | Graphics.RIGHT);
                            } else if (tick < 3) {
                                g.drawImage(buissRightImages[2], 175, 51 + tick - 2, Graphics.TOP | Graphics.RIGHT);
                            } else if (tick < 5) {
                                g.drawImage(buissRightImages[3], 175, 51 + tick - 3, Graphics.TOP | Graphics.RIGHT);
                            } else if (tick < 9) {
                                g.drawImage(buissRightImages[4], 175, 51 + tick - 5, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                g.drawImage(buissRightImages[4], 175 + tick - 9, 60, Graphics.TOP | Graphics.RIGHT);
                            }

                            if (tick >= 18) {
                                eventRight = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Scenery on the left-hand side of the road
                    switch (eventLeft) {
                        case 1: { // Sign panel
                            // Mirror of the right-hand sign: here x is the left edge and moves
                            // left from panoXs[i].
                            int progress = leftEventTick << 2;

                            if (progress < 9) {
                                g.drawImage(panoImages[0], panoXs[0] - progress, 51, 0);
                            } else if (progress < 20) {
                                g.drawImage(panoImages[1], panoXs[1] - progress + 9, 51, 0);
                            } else if (progress < 34) {
                                g.drawImage(panoImages[2], panoXs[2] - progress + 20, 51, 0);
                            } else if (progress < 48) {
                                g.drawImage(panoImages[3], panoXs[3] - progress + 34, 51, 0);
                            } else if (progress < 67) {
                                g.drawImage(panoImages[4], panoXs[4] - progress + 48, 51, 0);
                            } else {
                                g.drawImage(panoImages[5], panoXs[5] - progress + 67, 51, 0);
                            }

                            if (progress >= 89) {
                                eventLeft = 0;
                            }
                            break;
                        }
                        // Uses panoLeftXYs with the same tick timing as the right-hand roadside
                        // panel.
                        case 3: { // Roadside panel
                            int frame = leftEventTick >> 1;

                            if (frame < 12) {
                                g.drawImage(panoLeftImages[frame], panoLeftXYs[frame << 1],
                                        panoLeftXYs[(frame << 1) + 1], 0);
                                break;
                            }

                            eventLeft = 0;
                            break;
                        }
                        case 4: { // Tyre wall
                            // Same path math as the right-hand tyre wall, then mirrored: x becomes
                            // 176 - interpX - image width.
                            int progress = trackPos - leftEventStart >> 1;
                            int frame = progress >> 5;

                            if (frame >= 0 && frame < 12) {
                                int fraction = progress % 32;
                                int interpX = ((tyrePathXYs[frame << 1] + tyreOffsets[frame << 1]) * (32 - fraction)
                                        + (tyrePathXYs[frame + 1 << 1] + tyreOffsets[frame + 1 << 1]) * fraction >> 5)
                                        - tyreOffsets[frame << 1];
                                int interpY = ((tyrePathXYs[(frame << 1) + 1] + tyreOffsets[(frame << 1) + 1]) * (32 - fraction)
                                        + (tyrePathXYs[(frame + 1 << 1) + 1] + tyreOffsets[(frame + 1 << 1) + 1]) * fraction >> 5)
                                        - tyreOffsets[(frame << 1) + 1];

                                g.drawImage(tyreFlippedImages[frame], 176 - interpX - tyreFlippedImages[frame].getWidth(),
                                        interpY, 0);
                                break;
                            }

                            eventLeft = 0;
                            break;
                        }
                        case 5: { // Grandstand
                            // Mirror of the right grandstand: x is reflected across the 176-pixel
                            // width after interpolation, using the flipped image's width.
                            int progress = trackPos - leftEventStart >> 1;
                            int frame = progress >> 5;

                            if (frame >= 0 && frame < 12) {
                                int index = frame << 1;
                                int nextIndex = index + 2;
                                int fraction = progress & 0x1F;
                                int offsetX = tribuneOffsets[index];
                                int offsetY = tribuneOffsets[index + 1];

                                g.drawImage(tribuneFlippedImages[frame],
                                        176 - ((tribuneXYs[index] + offsetX) * (32 - fraction)
                                                + (tribuneXYs[nextIndex] + tribuneOffsets[nextIndex]) * fraction >> 5)
                                                + offsetX - tribuneFlippedImages[frame].getWidth(),
                                        ((tribuneXYs[index + 1] + offsetY) * (32 - fraction)
                                                + (tribuneXYs[nextIndex + 1] + tribuneOffsets[nextIndex + 1]) * fraction >> 5)
                                                - offsetY, 0);
                                break;
                            }

                            eventLeft = 0;
                            break;
                        }
                        case 6: { // Bushes
                            // Same timing as the right-hand bushes, anchored at x 0 and sliding
                            // left from tick 9.
                            int tick = leftEventTick;

                            if (tick == 0) {
                                g.drawImage(buissLeftImages[0], 0, 51, 0);
                            } else if (tick < 2) {
                                g.drawImage(buissLeftImages[1], 0, 51 + tick, 0);
                            } else if (tick < 3) {
                                g.drawImage(buissLeftImages[2], 0, 51 + tick - 2, 0);
                            } else if (tick < 5) {
                                g.drawImage(buissLeftImages[3], 0, 51 + tick - 3, 0);
                            } else if (tick < 9) {
                                g.drawImage(buissLeftImages[4], 0, 51 + tick - 5, 0);
                            } else {
                                g.drawImage(buissLeftImages[4], -tick + 9, 60, 0);
                            }

                            if (tick >= 18) {
                                eventLeft = 0;
                            }
                            break;
                        }
                        default:
                            // Any value without a case here, 2 included, clears the left side at
                            // once.
                            eventLeft = 0;
                            break;
                    }

                    if (finishAnimating) {
                        // The finish line moves down 2 pixels per step from y 51 and widens: at
                        // step 0 x is 76 and width 28; at step 23 x is 76 - 46 * 76 / 45 = -1 and
                        // width 182.
                        int lineX = 76 - (finishAnimTick << 1) * 76 / 45;
                        g.setColor(16777215);
                        g.fillRect(lineX, 51 + (finishAnimTick << 1), 180 - (lineX << 1), 3);

                        // Post-increment, so the line is drawn for steps 0 to 23 before the end
                        // checks run.
                        if (finishAnimTick++ == 23) {
                            finishAnimating = false;

                            // Completed laps are (frameTick >> 5) / trackCurves.length. After laps
                            // 1 and 2 the counter advances, and reaching frame 2 starts the
                            // final-lap flash.
                            if ((frameTick >> 5) / trackCurves.length > 0 && lapCountSprite.getFrame() < 2) {
                                lapCountSprite.nextFrame();

                                if (lapCountSprite.getFrame() == 2) {
                                    lapFlashTicks = 1;
                                }
                            }

                            // After the third lap: store the time if it beats the record, mark the
                            // race finished and keep finishTime for the results.
                            if ((frameTick >> 5) / trackCurves.length >= 3) {
                                newBestTime = saveBestTime(circuitIndex, (int) (nowMillis - raceStartTime));
                                racePhase = 1;
                                finishTime = (int) (nowMillis - raceStartTime);
                            }
                        }
                    }

                    // Paints the background colour around and under the car (left of it, right of
                    // carX + 88, and the strip from y 163 to 173) to clear the previous frame's
                    // car and steering sprite.
                    g.setColor(12894143);

                    g.fillRect(0, 99, carX, 75);
                    g.fillRect(carX + 88, 99, 176 - carX - 88, 75);
                    g.fillRect(carX, 163, 91, 11);

                    carSprite.setPosition(carX, 99);
                    carSprite.paint(g);

                    // The steering frame follows frameTick, which advances with distance, so the
                    // wheel stops animating when the car stops.
                    steerSprite.setFrame(frameTick % 3);

                    if (steerSprite == steerCenterSprite) {
                        steerSprite.setPosition(carX, 131);
                    } else {
                        steerSprite.setPosition(carX, 127);
                    }

                    steerSprite.paint(g);

                    // Rank starts at 1 and gains one per rival ahead; collisionState is cleared
                    // here so each frame allows one side push.
                    playerRank = 1;
                    trackPos += speed;
                    collisionState = 0;

                    for (int i = 0; i < rivalTrackPos.length; i++) {
                        // Only rivals 0 to 511 units ahead within the lap are tested and drawn.
                        int segment = 7 - (rivalTrackPos[i] % (trackCurves.length << 10) -
                                trackPos % (trackCurves.length << 10) >> 6);

                        if (segment >= 0 && segment < 8) {
                            int result;

                            // checkRivalHit runs before the racePhase test, so its side push still
                            // applies after the finish. While racing, each pass moves one car back
                            // 2 units, the player slowed to the rival's speed minus 2 on a
                            // rear-end hit, or the rival set to the player's speed minus 1 when it
                            // hits the player, until no contact is reported.
                            while ((result = checkRivalHit(i)) != 0 && racePhase >= 2) {
                                switch (result) {
                                    case 1:
                                        if (racePhase > 0) {
                                            trackPos -= 2;
                                            speed = rivalSpeeds[i] - 2;

                                            if (speed < 0) {
                                                speed = 0;
                                            }
                                        }
                                        break;
                                    case 2:
                                        rivalTrackPos[i] -= 2;
                                        rivalSpeeds[i] = speed - 1;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Recomputed because the hit handling may have moved either car.
                            int rivalPosInTrack = rivalTrackPos[i] % (trackCurves.length << 10) -
                                    trackPos % (trackCurves.length << 10);
                            int segmentIndex = 7 - (rivalPosInTrack >> 6);

                            if (segmentIndex >= 0 && segmentIndex < 8) {
                                int fraction = rivalPosInTrack % 64;
                                int interpX = rivalBaseX[segmentIndex] - (rivalImages[segmentIndex].getWidth() >> 1) +
                                        (rivalSpreads[segmentIndex] * rivalLanes[i] >> 5);
                                // Top y interpolated between the segment's base y values; a rival
                                // in segment 7 at frac 0 sits at y 157.
                                int interpY = rivalBaseY[segmentIndex] * fraction +
                                        rivalBaseY[segmentIndex + 1] * (63 - fraction) >> 6;

                                // The smallest possible y is 49 * 63 >> 6 = 48, so interpY - 48 is
                                // never negative; rivals on one of the 14 far rows take that row's
                                // shift to stay on the bent road.
                                if (interpY - 48 < 14) {
                                    interpX += horizonShifts[interpY - 48];
                                }

                                g.drawImage(rivalImages[segmentIndex], interpX, interpY, 0);
                            }
                        }

                        // After the lights, each rival's speed moves one step toward its target
                        // every other frame. On a straight (curve 0), rival 0 targets 55 * 28 >> 5
                        // = 48 and rival 4 targets 55 * 24 >> 5 = 41, so lower indices run faster.
                        // Positive curvature lowers the target.
                        if (raceTicks > 180) {
                            if ((raceTicks & 0x1) == 0) {
                                int speedTarget = (55 - trackCurves[(rivalTrackPos[i] >> 10) % trackCurves.length]) *
                                        (28 - i) >> 5;

                                if (rivalSpeeds[i] > speedTarget) {
                                    --rivalSpeeds[i];
                                } else if (rivalSpeeds[i] < speedTarget) {
                                    ++rivalSpeeds[i];
                                }
                            }

                            rivalTrackPos[i] += rivalSpeeds[i];

                            // The first frame a rival's total distance reaches three laps fixes
                            // its finish time; 0 stays for rivals that never get there.
                            if ((rivalTrackPos[i] >> 10) / trackCurves.length >= 3 && rivalFinishTimes[i] == 0) {
                                rivalFinishTimes[i] = (int) (nowMillis - raceStartTime);
                            }

                            // Rank compares total distances rather than lap-wrapped ones, so a
                            // lapped rival does not count as ahead.
                            if (rivalTrackPos[i] > trackPos) {
                                ++playerRank;
                            }
                        }
                    }

                    // Starting lights countdown
                    if (raceTicks++ < 225) {
                        // The countdown block runs for raceTicks 1 to 225 after the increment, and
                        // the countdown music starts at 30.
                        if (raceTicks == 30) {
                            try {
                                countdownMusic.start();
                            } catch (Exception ignored) {
                            }
                        }

                        // Light i shows greenLightImage once litCount passes i, so one more
                        // changes every 30 frames until all five at 150. From 180 litCount is 6,
                        // so all five use redLightImage and slide up 2 pixels per frame: y 20 at
                        // 180, -70 at 225.
                        int litCount = raceTicks / 30;
                        int lightX = 56;

                        for (int i = 0; i < 5; i++) {
                            if (litCount > i && litCount <= 5) {
                                g.drawImage(greenLightImage, lightX, 20, 0);
                            } else if (raceTicks < 180) {
                                g.drawImage(redLightImage, lightX, 20, 0);
                            } else {
                                g.drawImage(redLightImage, lightX, 20 - (raceTicks << 1) + 360, 0);
                            }

                            lightX += 13;
                        }

                        // Race time starts at 180, the same tick that gives the player control;
                        // the race music follows at 211.
                        if (raceTicks == 180) {
                            raceStartTime = nowMillis;
                        } else if (raceTicks == 211) {
                            try {
                                raceMusic.start();
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    if (newBestTime) {
                        // The record badge is centred at (88, 74) on every race frame after a new
                        // best time.
                        g.drawImage(recordImage, 88, 74, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    // The start flag shows only once racePhase drops below 2, that is, after the
                    // finish.
                    if (racePhase < 2) {
                        if ((raceTicks & 0x1) == 0) {
                            startFlagSprite.nextFrame();
                        }

                        startFlagSprite.paint(g);
                    }

                    // Event ticks advance by the change in frameTick: subtract the old value,
                    // rebuild frameTick from trackPos, add the new one. Going from trackPos 1000
                    // to 1040 moves frameTick from 31 to 32, so every event tick gains 1.
                    leftEventTick -= frameTick;
                    rightEventTick -= frameTick;

                    frameTick = trackPos >> 5;

                    // trackPos can drop below 0 when a rear-end hit pushes the player back at the
                    // start, so frameTick is clamped to 0.
                    if (frameTick < 0) {
                        frameTick = 0;
                    }

                    leftEventTick += frameTick;
                    rightEventTick += frameTick;

                    // After a crash the HUD area is covered by a plain bar and none of the digits
                    // update.
                    if (crashState != 0) {
                        g.setColor(12696764);
                        g.fillRect(0, getHeight() - bottomBar.getHeight(), 176, bottomBar.getHeight());
                    } else {
                        g.drawImage(bottomBar, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                        // Speed 64 displays 320: hundreds 3, tens 2, ones 0.
                        int displaySpeed = speed * 5;
                        speedOnesSprite.setFrame(displaySpeed % 10);
                        speedOnesSprite.paint(g);
                        speedTensSprite.setFrame(displaySpeed % 100 / 10);
                        speedTensSprite.paint(g);
                        speedHundredsSprite.setFrame(displaySpeed / 100);
                        speedHundredsSprite.paint(g);

                        if (raceTicks >= 180) {
                            if (racePhase > 0) {
                                // The first HUD frame after the finish turns racePhase 1 into 0
                                // but still updates the timer once; after that the timer stays
                                // frozen.
                                if (racePhase == 1) {
                                    racePhase = 0;
                                }

                                // Example: elapsed 83456 ms shows minutes 1, then 2 and 3 for the
                                // seconds, then 4 and 5.
                                int elapsed = (int) (nowMillis - raceStartTime);

                                minutesSprite.setFrame(elapsed / 60000);
                                secTensSprite.setFrame(elapsed % 60000 / 10000);
                                secOnesSprite.setFrame(elapsed % 10000 / 1000);
                                tenthsSprite.setFrame(elapsed % 1000 / 100 % 10);
                                hundredthsSprite.setFrame(elapsed % 100 / 10);
                            }

                            if (racePhase > 1) {
                                rankSprite.setFrame(playerRank);
                            }
                        }

                        if (racePhase > 1) {
                            // Arrow frame from the next segment's curvature: 2 above 32, 0 for 1
                            // to 32, 3 below -32, 1 for -32 to -1; no arrow before a straight.
                            if (nextCurve > 0) {
                                if (nextCurve > 32) {
                                    arrowSprite.setFrame(2);
                                } else {
                                    arrowSprite.setFrame(0);
                                }

                                arrowSprite.paint(g);
                            } else if (nextCurve < 0) {
                                if (nextCurve < -32) {
                                    arrowSprite.setFrame(3);
                                } else {
                                    arrowSprite.setFrame(1);
                                }

                                arrowSprite.paint(g);
                            }
                        }

                        // After the finish the car coasts to a stop: speed halves every tenth
                        // frame, 64 to 32 to 16 and so on.
                        if (racePhase == 0 && raceTicks % 10 == 0) {
                            speed >>= 1;
                        }

                        hundredthsSprite.paint(g);
                        tenthsSprite.paint(g);
                        secOnesSprite.paint(g);
                        secTensSprite.paint(g);
                        minutesSprite.paint(g);
                        minutesTensSprite.paint(g);

                        lapCountSprite.paint(g);
                        rankSprite.paint(g);
                        rankTotalSprite.paint(g);

                        // Debug rows list each rival's total distance minus trackPos, 12 pixels
                        // apart.
                        if (debugOverlay) {
                            g.setColor(0);
                            for (int i = 0; i < rivalTrackPos.length; i++) {
                                g.drawString("Player " + i + "  " + (rivalTrackPos[i] - trackPos), 8, 8 + i * 12, 0);
                            }
                        }
                    }

                    if (lapFlashTicks > 0) {
                        // Flash cycle of 32 frames with the image shown for the first 16; the
                        // counter stops at 150.
                        if ((lapFlashTicks++ & 0x1F) < 16) {
                            g.drawImage(finalLapImage, 88, 50, Graphics.TOP | Graphics.HCENTER);
                        }

                        if (lapFlashTicks == 150) {
                            lapFlashTicks = 0;
                        }
                    }

                    switch (crashState) {
                        case 1:
                            g.drawImage(crashTitleImage, 88, 24, Graphics.TOP | Graphics.HCENTER);
                            crashRightSprite.paint(g);

                            // The crash animation advances on one frame in four.
                            if ((raceTicks & 0x3) == 1) {
                                crashRightSprite.nextFrame();
                            }

                            // The highlight follows menuCursor as fire
                            // handles it: 0 runs resetRace and 1 returns to the menu.
                            g.drawImage(menuButtonImages[0], 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                            // The highlight overlay sits 6 pixels below the top of the button bar,
                            // over the button menuCursor selects.
                            switch (menuCursor) {
                                case 0:
                                    g.drawImage(menuButtonImages[1], 16, getHeight() -
                                            menuButtonImages[0].getHeight() + 6, 0);
                                    break;
                                case 1:
                                    g.drawImage(menuButtonImages[2], 107, getHeight() -
                                            menuButtonImages[0].getHeight() + 6, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 2:
                            g.drawImage(crashTitleImage, 88, 24, Graphics.TOP | Graphics.HCENTER);
                            crashLeftSprite.paint(g);

                            if ((raceTicks & 0x3) == 1) {
                                crashLeftSprite.nextFrame();
                            }

                            g.drawImage(menuButtonImages[0], 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                            switch (menuCursor) {
                                case 0:
                                    g.drawImage(menuButtonImages[1], 16, getHeight() -
                                            menuButtonImages[0].getHeight() + 6, 0);
                                    break;
                                case 1:
                                    g.drawImage(menuButtonImages[2], 107, getHeight() -
                                            menuButtonImages[0].getHeight() + 6, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    // Pacing: at least 32 ms per race frame, so at most about 31 frames a second.
                    while (System.currentTimeMillis() - nowMillis < 32L) {
                        Thread.yield();
                    }
                    break;
                }
                // Help screen: header, fill and footer, then each visible help line centred
                // horizontally.
                case 2:
                    g.drawImage(helpTopImage, 0, 0, 0);

                    g.setColor(14279144);

                    g.fillRect(0, menuTopImage.getHeight(), getWidth(),
                            getHeight() - menuTopImage.getHeight() - helpBottomImage.getHeight());
                    g.drawImage(helpBottomImage, 0, getHeight() - helpBottomImage.getHeight(), 0);

                    g.setColor(0);

                    g.setFont(menuFont);

                    for (int i = 0; i < helpLines.length; i++) {
                        // Lines are drawn at i * fontHeight + helpScroll but only while that y
                        // plus 8 lies from 54 to 179, which keeps text off the header and footer.
                        int lineY = 8 + i * fontHeight + helpScroll;

                        if (lineY >= 54 && lineY < 180) {
                            // Subtraction binds tighter than >>, so x is (width - text width) / 2.
                            g.drawString(helpLines[i], getWidth() - menuFont.stringWidth(helpLines[i]) >> 1,
                                    i * fontHeight + helpScroll, 0);
                        }
                    }

                    g.setColor(2237556);

                    // The upper marker shows while text is hidden above (helpScroll below 54) and
                    // the lower one while text remains below, the same limits the keys use.
                    if (helpScroll < 54) {
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.fillTriangle
                                (arrowXs[0][0], arrowYs[0][0],
                                        arrowXs[0][1], arrowYs[0][1],
                                        arrowXs[0][2], arrowYs[0][2], 0xFF000000);
                    }

                    if (helpScroll > -helpLines.length * fontHeight + 180) {
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.fillTriangle
                                (arrowXs[1][0], arrowYs[1][0],
                                        arrowXs[1][1], arrowYs[1][1],
                                        arrowXs[1][2], arrowYs[1][2], 0xFF000000);
                    }

                    // Sleeping while holding the monitor redraws this static screen about every
                    // 128 ms and holds key handling until the frame ends.
                    try {
                        Thread.sleep(128L);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }

                case 3:
                    // Nothing to draw until the preview image exists, so the branch just waits.
                    if (circuitImage == null) {
                        try {
                            Thread.sleep(128L);
                            break;
                        } catch (Exception ignored) {
                            break;
                        }
                    }

                    g.setColor(0);

                    g.fillRect(0, 0, 176, getHeight());

                    if (circuitImage != null) {
                        // The image is centred vertically. previewScrollX
                        // pans between 0 and -98 at 2 px per frame, reversing at each end.
                        g.drawImage(circuitImage, previewScrollX, getHeight() - circuitImage.getHeight() >> 1,
                                Graphics.TOP | Graphics.LEFT);
                    }

                    if (loading) {
                        g.setColor(16777215);
                        g.drawString("LOADING...", 88, getHeight() - 6, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        // The prompt blinks: drawn on frames where frameTick % 32 is 17 to 31.
                        if (frameTick % 32 > 16) {
                            g.setColor(16777215);
                            g.drawString("Press fire", 88, getHeight() - 6, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        // Pans 2 pixels per frame and reverses at -98 and 0, clamping to the end
                        // value.
                        if (previewScrollLeft) {
                            previewScrollX -= 2;

                            if (previewScrollX < -98) {
                                previewScrollX = -98;
                                previewScrollLeft = false;
                            }
                        } else {
                            previewScrollX += 2;

                            if (previewScrollX > 0) {
                                previewScrollX = 0;
                                previewScrollLeft = true;
                            }
                        }
                    }

                    ++frameTick;
                    break;

                case 4:
                    g.drawImage(helpTopImage, 0, 0, 0);

                    g.setColor(14279144);

                    g.fillRect(0, menuTopImage.getHeight(), getWidth(),
                            getHeight() - menuTopImage.getHeight() - helpBottomImage.getHeight());
                    g.drawImage(helpBottomImage, 0, getHeight() - helpBottomImage.getHeight(), 0);

                    // Opens the record store for each circuit on every frame drawn. The text is 0
                    // and the minutes, then tens and ones of seconds, then tenths and hundredths:
                    // 83456 ms gives 01:23:45.
                    for (int i = 0; i < 3; i++) {
                        int bestTime = loadBestTime(i);
                        String bestTimeText = "0" + String.valueOf(bestTime / 60000) + ":"
                                + String.valueOf(bestTime % 60000 / 10000) + String.valueOf(bestTime % 10000 / 1000)
                                + ":" + String.valueOf(bestTime % 1000 / 100 % 10)
                                + String.valueOf(bestTime % 100 / 10);

                        titleCircuitSprite.setPosition(0, 52 + i * 50);
                        titleCircuitSprite.setFrame(i);
                        titleCircuitSprite.paint(g);
                        g.setColor(0);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

                        // A stored 0 means no record for that circuit.
                        if (bestTime == 0) {
                            g.drawString("No best time", 88, 72 + i * 50, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString(bestTimeText, 88, 72 + i * 50, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    // Restores the position track select expects, since that screen paints this
                    // sprite without placing it.
                    titleCircuitSprite.setPosition(0, 65);

                    try {
                        Thread.sleep(128L);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }

                // Results list rivals in index order and insert the player before the first rival
                // who finished later or not at all. Example: finishTime 90000 and rival times
                // 85000, 88000, 0 give Challenger 1, Challenger 2, Player, Challenger 3.
                case 5: {
                    g.drawImage(helpTopImage, 0, 0, 0);
                    g.setColor(14279144);
                    g.fillRect(0, menuTopImage.getHeight(), getWidth(),
                            getHeight() - menuTopImage.getHeight() - helpBottomImage.getHeight());
                    g.drawImage(helpBottomImage, 0, getHeight() - helpBottomImage.getHeight(), 0);

                    g.drawImage(resultImage, 0, 48, 0);

                    g.setColor(0);
                    g.setFont(menuFont);

                    boolean playerShown = false;
                    int rowIndex = 0;

                    for (int i = 0; i < rivalTrackPos.length; i++) {
                        if (!playerShown && (finishTime < rivalFinishTimes[i] || rivalFinishTimes[i] == 0)) {
                            playerShown = true;

                            g.setColor(16711680);
                            g.drawString("Player", 20, 70 + rowIndex * menuFont.getHeight(), 0);

                            g.drawString("0" + String.valueOf(finishTime / 60000) + ":"
                                            + String.valueOf(finishTime % 60000 / 10000)
                                            + String.valueOf(finishTime % 10000 / 1000) + ":"
                                            + String.valueOf(finishTime % 1000 / 100 % 10)
                                            + String.valueOf(finishTime % 100 / 10),
                                    110, 70 + rowIndex * menuFont.getHeight(), 0);
                            g.setColor(0);
                            ++rowIndex;
                        }

                        g.drawString("Challenger " + (i + 1), 20, 70 + rowIndex * menuFont.getHeight(), 0);

                        int rivalTime = rivalFinishTimes[i];
                        String rivalTimeText;
                        if (rivalTime != 0) {
                            rivalTimeText = "0" + String.valueOf(rivalTime / 60000) + ":"
                                    + String.valueOf(rivalTime % 60000 / 10000)
                                    + String.valueOf(rivalTime % 10000 / 1000) + ":"
                                    + String.valueOf(rivalTime % 1000 / 100 % 10)
                                    + String.valueOf(rivalTime % 100 / 10);
                        } else {
                            // Rivals that never completed three laps show dashes in place of a
                            // time.
                            rivalTimeText = "--:--:--";
                        }

                        g.drawString(rivalTimeText, 110, 70 + rowIndex * menuFont.getHeight(), 0);
                        ++rowIndex;
                    }

                    // If every rival finished earlier, the player row goes last.
                    if (!playerShown) {
                        g.setColor(16711680);
                        g.drawString("Player", 20, 70 + rowIndex * menuFont.getHeight(), 0);
                        g.drawString("0" + String.valueOf(finishTime / 60000) + ":"
                                        + String.valueOf(finishTime % 60000 / 10000)
                                        + String.valueOf(finishTime % 10000 / 1000) + ":"
                                        + String.valueOf(finishTime % 1000 / 100 % 10)
                                        + String.valueOf(finishTime % 100 / 10),
                                110, 70 + rowIndex * menuFont.getHeight(), 0);
                    }

                    try {
                        Thread.sleep(128L);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                }

                // Credits: fixed lines centred at x 88, 20 pixels apart from y 54.
                case 6: {
                    g.drawImage(helpTopImage, 0, 0, 0);
                    g.setColor(14279144);
                    g.fillRect(0, menuTopImage.getHeight(), getWidth(),
                            getHeight() - menuTopImage.getHeight() - helpBottomImage.getHeight());
                    g.drawImage(helpBottomImage, 0, getHeight() - helpBottomImage.getHeight(), 0);

                    g.setColor(0);
                    g.setFont(menuFont);

                    String[] creditLines = new String[]
                            {"\u00a9 SPONSOR BRAND 2005", "", "\u00a9 Example Games Studio",
                                    "contact@studio.example"};

                    for (int i = 0; i < creditLines.length; i++) {
                        g.drawString(creditLines[i], 88, 54 + i * 20, Graphics.TOP | Graphics.HCENTER);
                    }

                    try {
                        Thread.sleep(128L);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                }

                // Track select: the title, map and flag strips all show frame menuCursor, with
                // arrow frames 1 and 0 drawn at the left and right sides.
                case 7:
                    g.drawImage(helpTopImage, 0, 0, 0);
                    g.setColor(14279144);
                    g.fillRect(0, menuTopImage.getHeight(), getWidth(),
                            getHeight() - menuTopImage.getHeight() - helpBottomImage.getHeight());

                    g.drawImage(helpBottomImage, 0, getHeight() - helpBottomImage.getHeight(), 0);
                    g.drawImage(trackSelectImage, 0, 48, 0);

                    titleCircuitSprite.setFrame(menuCursor);
                    miniCircuitSprite.setFrame(menuCursor);
                    flagCountrySprite.setFrame(menuCursor);

                    titleCircuitSprite.paint(g);
                    miniCircuitSprite.paint(g);
                    flagCountrySprite.paint(g);

                    selectArrowSprite.setPosition(8, 100);
                    selectArrowSprite.setFrame(1);
                    selectArrowSprite.paint(g);

                    selectArrowSprite.setPosition(163, 100);
                    selectArrowSprite.setFrame(0);
                    selectArrowSprite.paint(g);

                    // Shorter sleep than the other static screens, so a cursor change shows within
                    // about 64 ms.
                    try {
                        Thread.sleep(64L);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Clearing the sign bit makes the modulo non-negative, giving 0 to maxExclusive - 1: nextInt
     * -5 becomes 2147483643, and 2147483643 % 7 = 4.
     */
    static int randomInt(int maxExclusive) {
        return (random.nextInt() & 0x7FFFFFFF) % maxExclusive;
    }

    /**
     * Puts the race back on the grid without reloading: player at distance 0 and x 75, rival i at
     * (6 - i) * 64, so rival 0 starts 384 units ahead and rival 4 128. With all five ahead the
     * player starts sixth, matching the rank frames set to 6. Needs the race sprites built by
     * setScreen(1).
     */
    static void resetRace() {
        rankSprite.setFrame(6);
        rankTotalSprite.setFrame(6);
        raceStartTime = System.currentTimeMillis();
        raceTicks = 0;
        trackPos = 0;
        frameTick = 0;
        newBestTime = false;
        finishAnimating = false;
        finishAnimTick = 0;
        speed = 0;
        carX = 75;
        horizonOffset = 0;
        steerSprite = steerCenterSprite;
        eventRight = 0;
        eventLeft = 0;
        crashState = 0;

        rivalTrackPos = new int[5];

        for (int i = 0; i < 5; i++) {
            rivalTrackPos[i] = (6 - i) * 64;
        }

        rivalSpeeds = new int[5];
        rivalFinishTimes = new int[5];
        // racePhase 2 marks racing again, and the lap counter returns to its first frame.
        racePhase = 2;
        carSprite.setPosition(carX, 99);
        steerCenterSprite.setPosition(carX, 131);
        steerRightSprite.setPosition(carX, 127);
        steerLeftSprite.setPosition(carX, 127);
        lapCountSprite.setFrame(0);
    }

    /**
     * Render loop: each pass requests a repaint and waits for it with serviceRepaints, so frames
     * never pile up and paint's own waits set the rate. It ends once running is cleared.
     */
    public void run() {
        running = true;

        while (running) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Stores time for circuitIndex when there is no record (0) or it is faster, and returns
     * whether it did. A load error (-1) makes the comparison fail, so nothing is written.
     */
    static boolean saveBestTime(int circuitIndex, int time) {
        try {
            int previousBestTime = loadBestTime(circuitIndex);

            boolean bestTimeSet = previousBestTime == 0 || time < previousBestTime;

            if (bestTimeSet) {
                RecordStore store = RecordStore.openRecordStore("THF1", true);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(out);

                dataOut.writeInt(time);
                // Writes the four big-endian bytes into record circuitIndex + 1, the slot
                // loadBestTime created.
                store.setRecord(circuitIndex + 1, out.toByteArray(), 0, 4);

                dataOut.close();
                out.close();
                store.closeRecordStore();
            }

            return bestTimeSet;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
