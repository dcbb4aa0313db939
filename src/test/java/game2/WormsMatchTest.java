/*
 * Plays the Worms 2 trial through the real MIDlet in the headless emulator. One MIDlet serves the
 * whole class: startGame launches it, and each test goes through newTrial, which steers back from
 * wherever the previous test left the game (match, pause menu or buy splash) to the main menu and
 * into a fresh trial. The random generator is seeded before every trial so the island and the
 * worms' places repeat. Most game state is read from static fields, directly or by reflection
 * through staticInt, and the tests also write some of them, such as clocks and positions, to skip
 * ahead. The key helpers wait on those states rather than on fixed delays, so tests can run in any
 * order.
 */
package game2;

import static game2.MidpTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;

import Worms.Worms_2;

/** The trial match of Worms 2, played through the real MIDlet: one MIDlet, a fresh trial per test. */
public class WormsMatchTest {
    /**
     * These are keypad character codes: FIRE is '5', UP '2', DOWN '8', LEFT '4' and RIGHT '6'. The
     * soft keys use the emulator's negative codes.
     */
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
    /**
     * The character codes of '1', '3', '*' and '#'.
     */
    private static final int KEY_1 = 49, KEY_3 = 51, STAR = 42, POUND = 35;

    /**
     * Set on the game's random generator just before each trial starts, which is what makes
     * positions repeat from test to test.
     */
    private static final long SEED = 7;

    private static MIDletAccess access;
    private static GameCanvas canvas;
    private static GameScreen2 match;
    /**
     * MidpTestEnv.destroyed counts across every test class, so quitGame compares against this
     * snapshot.
     */
    private static int destroyedBefore;
    /**
     * A screenshot taken while the match builds. It is set only when newTrial sees the build state
     * (12).
     */
    private static BufferedImage building;

    @BeforeClass
    public static void startGame() throws Exception {
        MidpTestEnv.init();
        destroyedBefore = MidpTestEnv.destroyed;
        Worms_2 midlet = new Worms_2();
        access = MidpTestEnv.start(midlet);
        waitFor("the menus", 20000, () -> GameCanvas.state == 10);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        match = canvas.matchScreen;
    }

    @AfterClass
    public static void quitGame() throws Exception {
        // Sets the canvas's quit flag, then waits for the emulator's destroy count to rise above
        // the snapshot taken in startGame.
        canvas.quit = true;
        waitFor("the game to end", 3000, () -> MidpTestEnv.destroyed > destroyedBefore);
    }

    private static void hold(int key, long ms) throws InterruptedException {
        MidpTestEnv.hold(access, key, ms);
    }

    private static void tap(int... keys) throws InterruptedException {
        MidpTestEnv.tap(access, keys);
    }

    /** A quick second press, sent once the game has taken the first. */
    private static void doubleTap(int key, String flag) throws Exception {
        Field first = GameScreen2.class.getDeclaredField(flag);
        first.setAccessible(true);
        MidpTestEnv.press(access, key);
        try {
            // The flag is a static boolean that the game sets on the first press. Sending the
            // second press only after that keeps the two presses from arriving before the game has
            // handled the first.
            waitFor("the first press", 1000, () -> first.getBoolean(null));
        } catch (AssertionError e) {
            throw new AssertionError("first press lost: match " + match.state + " worm " + worm().state + " flags " + Integer.toHexString(worm().flags) + " v " + worm().body.velocity.x + "," + worm().body.velocity.y);
        }
        Thread.sleep(20);
        MidpTestEnv.press(access, key);
    }

    private static int staticInt(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(null)).intValue();
    }

    private static Team human() {
        return GameData.teams[0];
    }

    private static Actor worm() {
        // currentUnitIndex picks the team whose turn it is, and current is that team's acting
        // worm.
        return GameData.teams[GameScreen2.currentUnitIndex].current;
    }

    private static int x(Actor a) {
        return FixedMath.toInt(a.body.position.x);
    }

    private static int y(Actor a) {
        return FixedMath.toInt(a.body.position.y);
    }

    private static boolean onGround(Actor a) {
        // Flag bit 2 marks a worm on the ground. Bit 1 is the facing, where 0 means right and 1
        // means left.
        return (a.flags & 2) == 2;
    }

    private static int timerThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-N", so this counts the live timer threads.
            // The count is used to catch a timer left running by an ended match.
            n += t.getName().startsWith("Timer-") && t.isAlive() ? 1 : 0;
        }
        return n;
    }

    private static int solidCells() {
        int n = 0;
        for (int[] row : Terrain.collisionBits) {
            for (int word : row) {
                n += Integer.bitCount(word);
            }
        }
        return n;
    }

    /** From wherever the game is, back to the main menu and on to the trial splash. */
    private static void toTrialSplash() throws Exception {
        // In a match (state 13) the game has to be paused, moved to the quit page, and then quit
        // with the right soft key, which leads to the buy splash (18). The right soft key there
        // goes back to the menus.
        if (GameCanvas.state == 13) {
            if (!GameCanvas.paused) {
                tap(RIGHT_SOFT);
            }
            if (!GameCanvas.pauseHandled) {
                tap(LEFT_SOFT);
            }
            tap(RIGHT_SOFT);
            waitFor("the buy splash", 4000, () -> GameCanvas.state == 18);
        }
        if (GameCanvas.state == 18) {
            tap(RIGHT_SOFT);
        }
        waitFor("the menus", 5000, () -> GameCanvas.state == 10);
        // FIRE moves through the menu screens until GameScreen reaches state 1, and DOWN then
        // moves the cursor to entry 1, the trial.
        while (GameScreen.state != 1) {
            tap(FIRE);
        }
        while (staticInt(GameScreen.class, "menuIndex") != 1) {
            tap(DOWN);
        }
        // The seed must be set before FIRE, because the build that follows draws the island and
        // the worms' places from this generator.
        canvas.gamedata.random.setSeed(SEED);                  // the same island and the same places each time
        tap(FIRE);
        waitFor("the trial splash", 3000, () -> GameCanvas.state == 17);
    }

    /** A new trial from wherever the game is; returns when the human may start. */
    private static void newTrial() throws Exception {
        toTrialSplash();
        tap(LEFT_SOFT);
        // The build screen is caught only if it is still showing right after the tap. Otherwise
        // building keeps its earlier value.
        if (GameCanvas.state == 12) {
            building = MidpTestEnv.screen(canvas);
        }
        waitFor("the match", 10000, () -> GameCanvas.state == 13);
        // State 16 is the match waiting for a key before the human team's first move.
        waitFor("the human turn", 5000, () -> match.state == 16);
    }

    private static void startTurn() throws Exception {
        newTrial();
        tap(FIRE);
        waitFor("move/aim", 4000, () -> match.state == 2);
        waitFor("the worm on ground", 3000, () -> onGround(worm()));
    }


    /** Opens the inventory with the left soft key, walks the cursor to the slot and takes that weapon. */
    private static void choose(int slot) throws Exception {
        tap(LEFT_SOFT);
        waitFor("the inventory", 3000, () -> match.state == 3);
        while (staticInt(GameScreen2.class, "selectedSlot") != slot) {
            int at = staticInt(GameScreen2.class, "selectedSlot");
            // Slots are laid out 7 to a row, so slot / 7 is the row. The cursor moves up or down
            // until the rows match, then left or right. For example, going from slot 3 to slot 14
            // presses DOWN first, because row 0 is less than row 2.
            tap(at / 7 != slot / 7 ? (at / 7 < slot / 7 ? DOWN : UP) : (at < slot ? RIGHT : LEFT));
            // Each tap waits for the cursor to move, so taps cannot pile up and overshoot the
            // slot.
            waitFor("the cursor", 3000, () -> staticInt(GameScreen2.class, "selectedSlot") != at);
        }
        tap(FIRE);
        waitFor("the weapon", 3000, () -> human().weapon == slot && match.state == 2);
    }

    /** Waits until the worm has landed and stands still. */
    private static void landed() throws Exception {
        try {
            // The worm has to be found at rest twice, 100 ms apart. A single check could catch a
            // worm that has stopped only for a moment before it falls or slides on.
            for (int i = 0; i < 2; i++) {
                Thread.sleep(100);
                waitFor("the worm to land", 4000, () -> onGround(worm()) && worm().state == 0
                        && worm().body.velocity.x == 0 && worm().body.velocity.y == 0);
            }
        } catch (AssertionError e) {
            throw new AssertionError("not landed: state " + worm().state + " flags " + Integer.toHexString(worm().flags) + " at " + x(worm()) + "," + y(worm()) + " match " + match.state);
        }
    }

    @Test
    public void roundBuildsBehindItsBarWormsStandOnGroundAndTheHumanTurnStartsOnAKey() throws Exception {
        building = null;
        newTrial();
        // Counts pixels of the loading bar's colour in the bottom 30 rows of the build screenshot.
        assertTrue("the loading bar", MidpTestEnv.count(building, 0xff6400, 0, 290, 240, 30) > 0);
        assertEquals(2, GameData.teamCount);
        assertTrue(GameData.teams[1].isAi);
        for (int t = 0; t < 2; t++) {
            assertEquals(4, GameData.teams[t].members.size());
            for (int m = 0; m < 4; m++) {
                Actor w = (Actor) GameData.teams[t].members.elementAt(m);
                waitFor("worm " + t + "/" + m + " on ground", 3000, () -> onGround(w));
                // The collision grid is at half the pixel resolution and packs 32 cells into each
                // int. A worm at (100, 60) is checked at column 50, word 1, bit 18, in rows 31 and
                // 32.
                int row = (y(w) >> 1) + 1, col = x(w) >> 1;
                assertTrue("solid under worm", (Terrain.collisionBits[row][col >> 5] & 1 << (col & 31)) != 0
                        || (Terrain.collisionBits[row + 1][col >> 5] & 1 << (col & 31)) != 0);
            }
        }
        Thread.sleep(300);
        assertEquals("waits for a key", 16, match.state);
        tap(FIRE);
        waitFor("move/aim", 4000, () -> match.state == 2);
        assertSame(human(), GameData.teams[GameScreen2.currentUnitIndex]);
    }

    @Test
    public void theWormWalksAimsJumpsFlipsAndTheCameraAndFuseFollowTheKeys() throws Exception {
        startTurn();
        Actor w = worm();
        int x0 = x(w);
        hold(RIGHT, 400);
        assertEquals("faces right", 0, w.flags & 1);
        int x1 = x(w);
        landed();
        hold(LEFT, 400);
        assertEquals("faces left", 1, w.flags & 1);
        // Either half of the walk counts, since one hold can be spent turning or stopped by
        // terrain.
        assertTrue("walked", x1 != x0 || x(w) != x1);
        landed();

        hold(UP, 400);
        int aim = GameScreen2.aimAngle;
        // The aim moves in steps of 6 degrees within 0 to 90.
        assertTrue("aimed up " + aim, aim > 0 && aim <= 90 && aim % 6 == 0);
        hold(DOWN, 250);
        assertTrue("aimed down", GameScreen2.aimAngle < aim);

        // The worm jumps towards the island's middle, so the jump lands on ground and not in the
        // water.
        boolean right = x(w) < 192;                            // face the middle of the island
        hold(right ? RIGHT : LEFT, 80);
        landed();
        tap(POUND);                                            // # jumps forward
        waitFor("the jump", 2000, () -> !onGround(w));
        assertTrue("forward", right == w.body.velocity.x > 0);
        landed();
        int facing = w.flags & 1;
        doubleTap(POUND, "fireHeld");                           // ## hops back
        waitFor("the hop", 2000, () -> !onGround(w));
        // A hop goes against the facing: a worm facing left (1) must be moving right.
        assertTrue("back", (facing == 1) == (w.body.velocity.x > 0));
        landed();
        MidpTestEnv.press(access, STAR);                       // * straight up
        waitFor("the jump up", 2000, () -> !onGround(w));
        landed();
        doubleTap(STAR, "confirmPending");                      // ** backflip
        // State 14 is the backflip, which a single * press does not produce.
        waitFor("the backflip", 2000, () -> w.state == 14);
        landed();

        int before = x(w);
        tap(KEY_1);                                            // 1: free camera
        waitFor("the free camera", 3000, () -> match.state == 4);
        int cam = staticInt(GameScreen2.class, "cameraX");
        hold(RIGHT, 300);
        assertTrue("camera panned", staticInt(GameScreen2.class, "cameraX") > cam);
        // While the free camera pans (state 4), the direction keys must not move the worm.
        assertEquals("the worm stays", before, x(w));
        tap(KEY_1);
        waitFor("move/aim", 3000, () -> match.state == 2);

        choose(14);                                            // 3: fuse of the grenade
        int fuse = staticInt(GameScreen2.class, "fuseTime");
        tap(KEY_3);
        // Key 3 adds a second to the fuse and wraps after 5 s. 3000 goes to 4000, and 5000 goes to
        // 1000.
        waitFor("a second more", 3000, () -> staticInt(GameScreen2.class, "fuseTime") == fuse % 5000 + 1000);
    }

    @Test
    public void whenTheTurnClockRunsOutTheTurnPassesToTheOtherTeam() throws Exception {
        newTrial();
        assertEquals(GameData.turnTime(), GameScreen2.turnSecondsLeft);
        tap(FIRE);
        waitFor("move/aim", 4000, () -> match.state == 2);
        Thread.sleep(1100);
        assertTrue("the turn clock runs", GameScreen2.turnSecondsLeft < GameData.turnTime());
        // Cuts the turn short instead of waiting out the full turn time. State 15 is the turn
        // ending.
        GameScreen2.turnSecondsLeft = 2;
        waitFor("the end of the turn", 4000, () -> match.state == 15);
        assertEquals(0, GameScreen2.turnSecondsLeft);
        waitFor("the AI's turn", 8000, () -> GameScreen2.currentUnitIndex == 1);
    }

    @Test
    public void whenTheAiTeamHasDrownedTheRoundEndsOnTheBuySplashAndAnotherTrialStarts() throws Exception {
        startTurn();
        int timers = timerThreads();
        for (int m = 0; m < 4; m++) {
            Actor enemy = (Actor) GameData.teams[1].members.elementAt(m);
            // Places the AI team's worms 10 px below the water line (riseHeight) so they drown.
            enemy.body.position.y = FixedMath.fromInt(Terrain.riseHeight + 10);
        }
        waitFor("the worms to drown", 2000, () -> GameData.teams[1].members.elementAt(3) != null
                && ((Actor) GameData.teams[1].members.elementAt(3)).state == 5);
        // Ends the human turn, so the round can notice the drowned team.
        GameScreen2.turnSecondsLeft = 1;
        waitFor("the round to end", 10000, () -> match.state == 11);
        assertEquals("the human team won", 0, GameScreen2.currentUnitIndex);
        // activeMask holds one bit per living worm. It is 0 after all four drown, and 0xf after
        // the next trial restores them.
        assertEquals(0, GameData.teams[1].activeMask);
        tap(FIRE);
        waitFor("the buy splash", 4000, () -> GameCanvas.state == 18);
        assertSame(canvas.SPLASH2, canvas.SPLASH);
        assertEquals("BUY GAME", canvas.leftString);
        assertEquals("MAIN MENU", canvas.rightString);
        assertTrue("the match timer stops", match.timer == null && !canvas.trialRunning);
        newTrial();
        assertEquals(0xf, GameData.teams[1].activeMask);
        Thread.sleep(100);
        // Starting a new trial must not leave the old match's timer thread running alongside the
        // new one.
        assertEquals("one match timer", timers, timerThreads());
    }

    @Test
    public void thePauseMenuResumesOrQuitsTheMatch() throws Exception {
        startTurn();
        tap(RIGHT_SOFT);
        waitFor("the pause menu", 3000, () -> GameCanvas.paused);
        int seconds = canvas.seconds;
        Thread.sleep(1200);
        // While paused, the trial clock's seconds must stay the same for over a second.
        assertEquals("the trial clock stops", seconds, canvas.seconds);
        tap(RIGHT_SOFT);
        waitFor("play on", 4000, () -> !GameCanvas.paused);
        assertEquals(13, GameCanvas.state);
        assertEquals(2, match.state);
        // From play, the right soft key pauses and the left soft key turns to the quit page
        // (pauseHandled). On that page, left goes back and right confirms the quit.
        tap(RIGHT_SOFT, LEFT_SOFT);
        waitFor("the quit page", 3000, () -> GameCanvas.pauseHandled);
        tap(LEFT_SOFT);
        waitFor("back to the first page", 3000, () -> GameCanvas.paused && !GameCanvas.pauseHandled);
        tap(LEFT_SOFT, RIGHT_SOFT);
        waitFor("the buy splash", 4000, () -> GameCanvas.state == 18);
        assertTrue(match.timer == null && !canvas.trialRunning);
    }

    @Test
    public void aMatchLoadBrokenOffByAPauseBuildsAgainAndOpensPaused() throws Exception {
        toTrialSplash();
        tap(LEFT_SOFT);
        // Waits until the build is past phase 5, so the pause lands partway through building.
        waitFor("the build", 2000, () -> Terrain.buildPhase > 5);
        access.pauseApp();
        assertTrue(GameCanvas.paused);
        // The pause sends the build back to its early phases in state 12, and it then runs through
        // to the match.
        waitFor("the build again", 3000, () -> GameCanvas.state == 12 && Terrain.buildPhase < 5);
        waitFor("the match", 10000, () -> GameCanvas.state == 13);
        assertTrue("opens paused", GameCanvas.paused);
        tap(RIGHT_SOFT);
        waitFor("play on", 4000, () -> !GameCanvas.paused);
        waitFor("the human turn", 5000, () -> match.state == 16 || match.state == 2);
        // Four worms per team. A build that ran twice must not add extra worms.
        assertEquals(8, GameData.teams[0].members.size() + GameData.teams[1].members.size());
    }

    @Test
    public void theTrialCountsDownOnScreenAndAtThreeMinutesStopsOnTheBuySplash() throws Exception {
        newTrial();
        // The countdown is drawn in white in the top-left 40x16 pixels.
        int drawn = MidpTestEnv.count(MidpTestEnv.screen(canvas), 0xffffff, 0, 0, 40, 16);
        assertTrue("the clock is drawn", drawn > 20);
        // The seconds left of the 3-minute trial, which is 179 minus the elapsed minutes and
        // seconds.
        int left = 179 - canvas.minutes * 60 - canvas.seconds;
        Thread.sleep(1100);
        assertTrue("it counts down", 179 - canvas.minutes * 60 - canvas.seconds < left);
        // Sets the clock to 2:59 elapsed with 180000 ms, so the next tick ends the trial.
        canvas.minutes = 2;                                    // 3:00 on the trial clock
        canvas.seconds = 59;
        canvas.time = 180000;
        waitFor("the end of the trial", 4000, () -> GameCanvas.state == 18);
        assertSame(canvas.SPLASH2, canvas.SPLASH);
        assertTrue(match.timer == null && !canvas.trialRunning);
        Thread.sleep(200);
        // After 200 ms the game must still be on the buy splash, not pulled back into the match by
        // a leftover timer.
        assertEquals("the match stays stopped", 18, GameCanvas.state);
    }
}
