/*
 * Drives the golf MIDlet through the headless emulator. Each test calls newRound, which reuses the
 * running game by backing out to the main menu, or starts a new one if the last game ended, and
 * then walks into a one-player trial round. The tests press keys through MidpTestEnv and read the
 * canvas's private fields by reflection. The shot helpers wait on gameState changes rather than on
 * fixed delays, and playHole chains aiming, power choice and shots until the scorecard shows. The
 * canvas and access are static and shared by every test in the class.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;

import unnamed.Golf;

/** Playing the golf trial: the holes of course 1 from the tee into the cup, hazards, pause and the trial's end. */
public class GolfPlayTest {
    /**
     * Emulator key codes for the soft keys and the directions. The digit keys are passed as their
     * characters ('4', '5', '6', '0', '2').
     */
    private static final int LEFT = -6, RIGHT = -7, DOWN = -2, FIRE = -5, ARROW_RIGHT = -4;
    /**
     * Par of holes 1 to 5, used to check that totalScore holds the sum of strokes minus par.
     */
    private static final int[] PARS = {3, 3, 4, 5, 4};
    /** How far a full shot rolls out on flat ground for each power gauge value 1..15 (px). */
    private static final int[] FULL = {0, 28, 42, 56, 76, 97, 118, 140, 166, 193, 221, 250, 279, 308, 342, 377};
    /**
     * Shared by all tests, and replaced only when newRound finds the game no longer running.
     */
    private static MIDletAccess access;
    private static GolfCanvas canvas;

    @BeforeClass
    public static void firstRun() throws Exception {
        MidpTestEnv.init();
        MidpTestEnv.deleteStore("golfpro");
    }

    /** Ends the game the last test left running, so it does not run on beside the next test class. */
    @AfterClass
    public static void endGame() {
        if (canvas != null) {
            // Clearing the flag ends the canvas's loop. Without it, the last game would go on
            // handling keys beside the next test class's MIDlet.
            canvas.running = false;
        }
    }

    /**
     * Reads a private field of the current canvas by reflection, so each call sees the live value.
     */
    private static Object field(String name) throws Exception {
        Field f = GolfCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    private static int get(String name) throws Exception {
        // Unboxes any numeric field type to an int.
        return ((Number) field(name)).intValue();
    }

    private static int scroll() throws Exception {
        return ((TileMap) field("course")).scrollOffsetX;
    }

    private static Player golfer() throws Exception {
        // Entry 1 of the players array, which the assertions treat as the round's one golfer.
        return ((Player[]) field("players"))[1];
    }

    /**
     * Polls the named int field until it equals any one of the given values. It fails after 20 s
     * with the description.
     */
    private static void waitFor(String what, final String name, final int... values) throws Exception {
        MidpTestEnv.waitFor(what, 20000, new MidpTestEnv.Condition() {
            public boolean holds() throws Exception {
                int v = get(name);
                for (int i = 0; i < values.length; i++) {
                    if (v == values[i]) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void keys(int... codes) throws Exception {
        MidpTestEnv.keys(access, 120, codes);
    }

    /** A trial round of one player from the main menu to the first aim on hole 1, the game started anew if it ended. */
    private static void newRound() throws Exception {
        // There are three ways back to the menu: a new MIDlet when there is no running game,
        // quitting through the pause menu when play is live, or RIGHT when the game is paused on a
        // screen other than the main menu.
        if (canvas == null || !canvas.running) {
            final Golf golf = new Golf();
            access = MidpTestEnv.start(golf);
            MidpTestEnv.waitFor("the golf canvas", 5000, new MidpTestEnv.Condition() {
                public boolean holds() {
                    return Display.getDisplay(golf).getCurrent() != null;
                }
            });
            canvas = (GolfCanvas) Display.getDisplay(golf).getCurrent();
        } else if (!(Boolean) field("paused")) {
            keys(RIGHT, DOWN, DOWN, DOWN, FIRE, FIRE, RIGHT); // pause, quit, yes, buy screen, back
        } else if (get("screenId") != 0) {
            keys(RIGHT);
        }
        waitFor("the main menu", "screenId", 0);
        keys(DOWN, FIRE, LEFT, FIRE, FIRE, FIRE, '2'); // start trial, tour 1, course 1, 1 player, name "a"
        Thread.sleep(1100);
        keys(LEFT);
        // Checked right after the keys, before the intro gives way to the aim (state 2).
        assertEquals(1, get("gameState")); // the hole intro
        waitFor("the aim on the tee", "gameState", 2);
        // The ball starts each round on the tee at x = 40 px, held as fixed point with 12 fraction
        // bits (40 << 12 = 163840).
        assertEquals(40 << 12, get("ballX"));
    }

    /** One stroke: 5 starts the power gauge, 5 at the wanted power swings; returns the state the shot ends in. */
    private static int shot(int power) throws Exception {
        keys('5');
        return swing(power);
    }

    private static int swing(final int power) throws Exception {
        // The gauge has to show exactly this value while it is polled, or the wait fails after 3
        // s.
        MidpTestEnv.waitFor("power " + power, 3000, new MidpTestEnv.Condition() {
            public boolean holds() throws Exception {
                return get("powerGaugeValue") == power;
            }
        });
        MidpTestEnv.press(access, '5');
        // This waits for flight first, so the aim state left from before the swing is not mistaken
        // for the ball coming to rest.
        waitFor("the ball in flight", "gameState", 4);
        // These are every state a stroke can end in, such as the next aim (2), the scorecard (5),
        // the timed-shot overrun (6) and water (11).
        waitFor("the ball at rest", "gameState", 2, 5, 6, 7, 10, 11);
        return get("gameState");
    }

    /** Plays the current hole as a player would, aiming at the cup; returns the strokes it took. */
    private static int playHole(boolean[] putted) throws Exception {
        int hole = get("holeNumber");
        while (true) {
            waitFor("the next stroke or the scorecard", "gameState", 2, 5);
            if (get("gameState") == 5) {
                assertEquals(hole, get("holeNumber"));
                // Once state 5 shows, the hole must not have advanced, so scores[hole - 1] is the
                // count for this hole.
                return golfer().scores[hole - 1];
            }
            // Gives the horizontal distance to the cup in whole pixels. A negative value means the
            // cup lies to the left.
            int dx = (get("holeX") - get("ballX")) >> 12;
            boolean putt = get("shotType") == 3;
            int power = 1;
            if (putt) {
                putted[0] = true;
                // Picks the smallest putt power whose roll reaches the cup plus 8 px. For dx = 40:
                // power 4 gives 106 * 415 / 1000 = 43, which is under 48, and power 5 gives 49, so
                // the putt uses 5.
                while (power < 15 && (50 + 14 * power) * 415 / 1000 < Math.abs(dx) + 8) {
                    power++;
                }
            } else {
                if (golfer().strokes == 1) {
                    assertEquals("hole " + hole + " starts aiming at its cup", dx < 0, get("aimAngle") > (90 << 12));
                }
                // Picks the largest full-shot power whose roll-out stays at least 8 px short of
                // the cup. For dx = 150 this gives power 7 (140 px), since FULL[8] = 166 would
                // exceed 142.
                while (power < 15 && FULL[power + 1] <= Math.abs(dx) - 8) {
                    power++;
                }
                // An aimAngle above 90 degrees (90 << 12) points left. Each press of '4' or '6'
                // turns the aim, and the loop waits for the aim state again before it checks once
                // more.
                while ((dx < 0) != (get("aimAngle") > (90 << 12))) { // turn towards the cup
                    keys(dx < 0 ? '4' : '6');
                    waitFor("the turn", "gameState", 2);
                }
            }
            shot(power);
        }
    }

    @Test
    public void aShotFliesBouncesRollsAndIsPuttedIntoTheCupThenScored() throws Exception {
        newRound();
        assertEquals(1, get("holeNumber"));
        int aim = get("aimAngle");
        keys('4');
        // One press of '4' adds 10240, which is 2.5 × 4096 in the 12-bit fixed-point angle, and
        // '6' takes it back.
        assertEquals(aim + 10240, get("aimAngle")); // 2.5 degrees up and back
        keys('6');
        assertEquals(aim, get("aimAngle"));
        keys('5');
        assertTrue(get("powerGaugeValue") > 1); // the gauge runs
        // Power 11 follows the '5' already pressed above. The ball must end in the aim state (2),
        // which means it did not go in the water (11).
        assertEquals(2, swing(11)); // over the water, bounces and rolls out short of the cup
        boolean[] putted = new boolean[1];
        int strokes = playHole(putted);
        assertTrue(putted[0]);
        assertTrue(golfer().finished);
        // Hole 1 has par 3, so the running score is strokes minus 3.
        assertEquals(strokes - 3, golfer().totalScore);
        keys(FIRE);
        assertEquals(2, get("holeNumber"));
        assertEquals(1, get("gameState"));
    }

    @Test
    public void theArrowKeysLookAroundTheCourseAndAnotherKeyReturnsToTheBall() throws Exception {
        newRound();
        int scroll = scroll();
        access.getDisplayAccess().keyPressed(ARROW_RIGHT);
        Thread.sleep(500);
        access.getDisplayAccess().keyReleased(ARROW_RIGHT);
        Thread.sleep(100);
        assertEquals(3, get("gameState"));
        // Holding the arrow for 500 ms has to scroll the view by more than 40 px. This is seen as
        // scrollOffsetX dropping by over 40 << 12.
        assertTrue(scroll() < scroll - (40 << 12));
        keys('0');
        assertEquals(2, get("gameState"));
        // Any other key restores the exact scroll offset the aim had.
        assertEquals(scroll, scroll());
    }

    @Test
    public void aTimedShotThatRunsOutAddsTwoStrokesAndReplaysFromTheSamePlace() throws Exception {
        newRound();
        keys(LEFT);
        assertTrue((Boolean) field("timedShot"));
        shot(1);
        assertEquals(6, get("gameState"));
        waitFor("the replay", "gameState", 2);
        // One stroke for the shot plus the two-stroke penalty.
        assertEquals(3, golfer().strokes);
        assertEquals(40 << 12, get("ballX"));
        // The timed mode is cleared after its overrun, so the replay is a normal shot.
        assertFalse((Boolean) field("timedShot"));
    }

    @Test
    public void theWaterCostsAPenaltyStrokeAndTheBallComesBackBeforeIt() throws Exception {
        newRound();
        // Power 5 from the tee comes to rest in state 11, the water.
        assertEquals(11, shot(5));
        waitFor("the respawn", "gameState", 2);
        // The stroke plus the one penalty stroke.
        assertEquals(3, golfer().strokes);
        assertEquals(72 << 12, get("ballX")); // column 4, two before the pond
        assertEquals(236 << 12, get("ballY"));
    }

    @Test
    public void thePauseMenuContinuesShowsOptionsAndHelpAndQuitsThroughItsConfirmation() throws Exception {
        newRound();
        keys(RIGHT);
        assertTrue((Boolean) field("paused"));
        // Screen 54 is the pause menu. The numbers 3, 4 and 5 below are the screens its second,
        // third and fourth entries open, and 998 is the buy screen reached after confirming the
        // quit.
        assertEquals(54, get("screenId"));
        keys(FIRE); // continue
        assertFalse((Boolean) field("paused"));
        assertEquals(2, get("gameState"));
        keys(RIGHT, DOWN, FIRE);
        assertEquals(3, get("screenId"));
        keys(RIGHT, DOWN, DOWN, FIRE);
        assertEquals(4, get("screenId"));
        keys(RIGHT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, get("screenId"));
        keys(RIGHT); // no
        assertEquals(54, get("screenId"));
        keys(DOWN, DOWN, DOWN, FIRE, FIRE); // yes
        assertEquals(998, get("screenId"));
        keys(RIGHT);
        assertEquals(0, get("screenId"));
    }

    @Test
    public void afterHoleFiveTheTrialEndsOnTheBuyScreen() throws Exception {
        newRound();
        int total = 0;
        for (int hole = 1; hole <= 5; hole++) {
            int strokes = playHole(new boolean[1]);
            assertTrue(strokes > 0);
            total += strokes - PARS[hole - 1];
            assertEquals(total, golfer().totalScore);
            // FIRE leaves each scorecard. After hole 5 it leads to the buy screen instead of the
            // next hole's intro.
            keys(FIRE);
        }
        assertTrue((Boolean) field("paused"));
        assertEquals(998, get("screenId"));
        int destroyed = MidpTestEnv.destroyed;
        keys(LEFT);
        // The buy link is the "Link" application property that MidpTestEnv supplies, and the
        // request is recorded rather than opened.
        assertTrue(MidpTestEnv.PLATFORM_REQUESTS.contains("http://localhost/buy"));
        assertEquals(destroyed + 1, MidpTestEnv.destroyed);
    }
}
