/*
 * Drives the golf MIDlet through the MicroEmulator test harness. It sends key codes and reads the
 * canvas's private screen, scroll and buffer fields by reflection to check which screen is shown.
 * startGolf starts a fresh MIDlet and records the screens passed on the way to the main menu; menu
 * reuses the running game unless a test ended it. Tests share the static canvas and access, so
 * each starts from the main menu and may leave the game ended for the next.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;

import unnamed.Golf;

/** The golf game's menus, started as the phone starts them: intro, trial menus, options, help, exit and buy. */
public class GolfMenuTest {
    /**
     * Key codes sent to the canvas: negative values for soft keys, arrows and fire, and plain
     * characters for the number keys.
     */
    private static final int LEFT = -6, RIGHT = -7, UP = -1, DOWN = -2, FIRE = -5;
    /**
     * Screen ids seen during startup, each run of repeats noted once, ending with 0.
     */
    private static final List<Integer> INTRO = new ArrayList<Integer>();
    private static MIDletAccess access;
    private static GolfCanvas canvas;

    @BeforeClass
    public static void firstRun() throws Exception {
        MidpTestEnv.init();
        // Deleting the store makes the first start use the default settings.
        MidpTestEnv.deleteStore("golfpro");
    }

    /** Ends the game the last test left running, so it does not run on beside the next test class. */
    @AfterClass
    public static void endGame() {
        if (canvas != null) {
            canvas.running = false;
        }
    }

    /**
     * Reads a private numeric field of the current canvas by reflection and returns it as an int.
     */
    private static int get(String name) throws Exception {
        Field f = GolfCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(canvas)).intValue();
    }

    /** Starts the golf MIDlet and waits through its intro to the main menu, noting each screen it shows on the way. */
    private static void startGolf() throws Exception {
        // Clearing the texts lets the first test prove that a new start loads them again.
        Golf.helpText = Golf.tourText = Golf.lockedText = Golf.creditsText = null;
        final Golf golf = new Golf();
        access = MidpTestEnv.start(golf);
        MidpTestEnv.waitFor("the golf canvas", 5000, new MidpTestEnv.Condition() {
            public boolean holds() {
                return Display.getDisplay(golf).getCurrent() != null;
            }
        });
        canvas = (GolfCanvas) Display.getDisplay(golf).getCurrent();
        INTRO.clear();
        long end = System.currentTimeMillis() + 15000;
        while (get("screenId") != 0) {
            int id = get("screenId");
            // Id -1 is skipped, and a screen is noted only when it differs from the last one
            // noted.
            if (id != -1 && (INTRO.isEmpty() || INTRO.get(INTRO.size() - 1) != id)) {
                INTRO.add(id);
            }
            // Fails after 15 seconds without reaching the main menu, naming the screens seen so
            // far.
            assertTrue("no main menu, screens " + INTRO, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // The loop stops as soon as screenId is 0 without noting it, so 0 is added here.
        INTRO.add(0);
    }

    /** The main menu, started anew when the last test ended the game. */
    private static void menu() throws Exception {
        // A game ended by an earlier test is started again.
        if (canvas == null || !canvas.running) {
            startGolf();
        }
        assertEquals(0, get("screenId"));
    }

    private static void keys(int... codes) throws Exception {
        MidpTestEnv.keys(access, 150, codes);
    }

    @Test
    public void startShowsTheIntroPicturesTheLoadingBarAndTheMainMenu() throws Exception {
        startGolf();
        // The screens expected from start to menu, followed by checks on texts the canvas loaded.
        assertEquals("[256, 101, 255, 103, 666, 0]", INTRO.toString());
        assertTrue(Golf.helpText.startsWith("Play golf"));
        assertTrue(Golf.creditsText.endsWith("Ver. 1.0.0"));
        // the menu items are drawn in white and gold over the backdrop
        assertTrue(MidpTestEnv.count(MidpTestEnv.screen(canvas), 0xffbb00, 60, 50, 120, 40) > 50);
    }

    @Test
    public void optionsSwitchOffAndStaySoAfterARestart() throws Exception {
        menu();
        // These presses open options and turn all three switches off, which the next assertion
        // checks.
        keys(DOWN, DOWN, DOWN, FIRE, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertEquals(3, get("screenId"));
        assertFalse(GolfCanvas.musicOn || GolfCanvas.soundOn || GolfCanvas.sfxOn);
        // Leaving and confirming exit ends the game, so the next start must read the switches back
        // from the store.
        keys(RIGHT, UP, FIRE, LEFT);
        assertFalse(canvas.running);
        startGolf();
        assertFalse(GolfCanvas.musicOn || GolfCanvas.soundOn || GolfCanvas.sfxOn);
        // Turning one item back on shows the restored settings can still be changed.
        keys(DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        assertTrue(!GolfCanvas.musicOn && GolfCanvas.soundOn && !GolfCanvas.sfxOn);
        keys(RIGHT);
        assertEquals(0, get("screenId"));
    }

    @Test
    public void helpAndCreditsScrollAPageAtATime() throws Exception {
        menu();
        keys(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN);
        assertEquals(4, get("screenId"));
        // Help opens one page down, with scrollLine equal to rowsPerPage.
        assertEquals(get("rowsPerPage"), get("scrollLine"));
        keys(UP, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(51, get("screenId"));
        assertEquals(0, get("scrollLine"));
        keys(DOWN, DOWN, DOWN);
        // the credits stop at their last page
        assertEquals(get("creditsLineCount") - get("rowsPerPage"), get("scrollLine"));
        keys(RIGHT);
        assertEquals(0, get("screenId"));
    }

    @Test
    public void exitAsksFirstNoReturnsYesEnds() throws Exception {
        menu();
        // Counts are compared relative to this value, since earlier tests may also have ended a
        // game.
        int destroyed = MidpTestEnv.destroyed;
        keys(UP, FIRE);
        assertEquals(55, get("screenId"));
        keys(RIGHT);
        assertEquals(0, get("screenId"));
        assertTrue(canvas.running);
        keys(UP, FIRE, LEFT);
        assertFalse(canvas.running);
        assertEquals(destroyed + 1, MidpTestEnv.destroyed);
    }

    @Test
    public void buyGameOpensTheLinkAndEnds() throws Exception {
        menu();
        int destroyed = MidpTestEnv.destroyed;
        // Cleared first so that the one expected request is the only entry.
        MidpTestEnv.PLATFORM_REQUESTS.clear();
        keys(FIRE);
        assertEquals("[http://localhost/buy]", MidpTestEnv.PLATFORM_REQUESTS.toString());
        assertEquals(destroyed + 1, MidpTestEnv.destroyed);
    }

    @Test
    public void trialLeadsThroughTourAndCourseToNameEntryWithLockedItemsLocked() throws Exception {
        menu();
        keys(DOWN, FIRE, FIRE);
        // the free-holes screen goes on only with the left soft key
        assertEquals(999, get("screenId"));
        keys(LEFT, DOWN, FIRE);
        assertEquals(22, get("screenId"));
        keys(UP, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertEquals(28, get("screenId"));
        keys(UP, UP, FIRE, DOWN, FIRE);
        assertEquals(1, get("screenId"));
        keys(UP, FIRE);
        assertEquals(105, get("screenId"));
        // multi-tap: 2 2 is b, a pause commits it, 4 4 4 is i, then 3 is d and delete takes it away
        keys('2', '2');
        Thread.sleep(1100);
        keys('4', '4', '4');
        Thread.sleep(1100);
        keys('3');
        assertEquals("bid", "" + getBuffer());
        keys(RIGHT);
        assertEquals("bi", "" + getBuffer());
        // Three more presses end on screen 1, the screen shown before name entry.
        keys(RIGHT, RIGHT, RIGHT);
        assertEquals(1, get("screenId"));
        keys(RIGHT, RIGHT, RIGHT);
        assertEquals(0, get("screenId"));
    }

    /**
     * Returns the field as an Object, which the test turns into a string, so any buffer type whose
     * toString gives the letters passes.
     */
    private static Object getBuffer() throws Exception {
        Field f = GolfCanvas.class.getDeclaredField("inputBuffer");
        f.setAccessible(true);
        return f.get(canvas);
    }
}
