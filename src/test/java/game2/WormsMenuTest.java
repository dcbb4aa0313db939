/*
 * Drives the Worms_2 MIDlet inside MidpTestEnv by key presses and checks where it lands through
 * the static state numbers of GameCanvas and GameScreen, through counts of given colours in
 * regions of screen shots, and through the record store and the platform requests the game makes.
 * Before each test the settings store is deleted. start ends any MIDlet still running, launches a
 * new one and waits for the menus, GameCanvas state 10, and startToMainMenu then presses FIRE
 * through the intro to the main menu. After each test quit ends the game unless the game has
 * already destroyed itself.
 */
package game2;

import static game2.MidpTestEnv.count;
import static game2.MidpTestEnv.keys;
import static game2.MidpTestEnv.press;
import static game2.MidpTestEnv.screen;
import static game2.MidpTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;

import Worms.Worms_2;

/** Worms 2 from the start through its menus, as a player presses the keys. */
public class WormsMenuTest {
    /**
     * The record store the game keeps its settings in; deleting it before each test makes the
     * first start write the defaults as one record, which the music test counts.
     */
    private static final String STORE = "rpWoRmS2RMS_21";
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
    /**
     * Colours that mark a screen: a test counts how many pixels of one of them fall in a region of
     * a shot and compares that with a threshold.
     */
    private static final int ORANGE_LOGO = 0xe67814, RED_TITLE = 0xc81e1e, YELLOW_BUY = 0xffdc00, GREEN_CARRIER = 0x009650;
    private static final int ARROW = 0xffff00, PAUSE_TILE = 0x281e5a;

    private MIDletAccess access;
    private GameCanvas canvas;
    /**
     * The MidpTestEnv.destroyed count at the last start; the game has ended once the count rises
     * above it.
     */
    private int destroyedBefore;

    @Before
    public void freshStore() throws Exception {
        MidpTestEnv.init();
        MidpTestEnv.deleteStore(STORE);
    }

    @After
    public void quit() throws Exception {
        // Skipped when the test itself made the game quit, since the count would then never rise
        // again and waitFor would run out its three seconds.
        if (canvas != null && MidpTestEnv.destroyed == destroyedBefore) {
            canvas.quit = true;
            waitFor("the game to end", 3000, () -> MidpTestEnv.destroyed > destroyedBefore);
        }
    }

    private void start() throws Exception {
        // Ending the previous MIDlet first lets a test start the game twice, as the music test
        // does; destroyedBefore is read only after that end has been counted.
        quit();
        destroyedBefore = MidpTestEnv.destroyed;
        Worms_2 midlet = new Worms_2();
        access = MidpTestEnv.start(midlet);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        waitFor("the menus", 10000, () -> GameCanvas.state == 10);
    }

    private void startToMainMenu() throws Exception {
        start();
        // GameScreen state 20 is the intro; FIRE is pressed until it is left, and one more FIRE
        // moves from the title screen, state 0, to the main menu, state 1.
        while (GameScreen.state == 20) {
            keys(access, 60, FIRE);
        }
        keys(access, 100, FIRE);
        assertEquals(1, GameScreen.state);
    }

    private BufferedImage shot() {
        return screen(canvas);
    }

    @Test
    public void startFillsTheLoadingBarPlaysTheIntroAndLeadsToTheMainMenu() throws Exception {
        // Launches without start(), which would wait past the loading screen, GameCanvas state 1,
        // that this test needs to see.
        destroyedBefore = MidpTestEnv.destroyed;
        Worms_2 midlet = new Worms_2();
        access = MidpTestEnv.start(midlet);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        waitFor("the loading bar", 2000, () -> GameCanvas.state == 1);
        assertTrue(count(shot(), ORANGE_LOGO, 0, 0, 240, 100) > 1000);
        waitFor("the end of loading", 10000, () -> GameCanvas.state == 10);
        assertEquals(126, ProgressBar.value);
        assertEquals(20, GameScreen.state);
        assertTrue(count(shot(), RED_TITLE, 0, 0, 240, 320) > 1000);
        waitFor("the intro to play through", 8000, () -> GameScreen.state == 0);
        assertTrue(count(shot(), ORANGE_LOGO, 0, 0, 240, 320) > 1000);
        keys(access, 100, FIRE);
        assertEquals(1, GameScreen.state);
        assertTrue(count(shot(), YELLOW_BUY, 0, 60, 240, 60) > 100);
    }

    @Test
    public void mainMenuWrapsAroundAndBuyGameOpensTheLinkAndQuits() throws Exception {
        startToMainMenu();
        // Going back to the main menu with the left soft key puts the cursor on the first item
        // again: the presses below count three DOWN from there to OPTIONS and six to the buy item,
        // and UP from the first item wraps to the last, ABOUT.
        keys(access, 60, UP, FIRE);
        assertEquals("up from the first item wraps to ABOUT", 18, GameScreen.state);
        keys(access, 60, LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals("OPTIONS", 5, GameScreen.state);
        keys(access, 60, LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        // The size before FIRE is the index at which the buy request will be recorded.
        int requests = MidpTestEnv.PLATFORM_REQUESTS.size();
        keys(access, 60, FIRE);
        assertEquals("http://localhost/buy", MidpTestEnv.PLATFORM_REQUESTS.get(requests));
        waitFor("the game to quit", 3000, () -> MidpTestEnv.destroyed == destroyedBefore + 1);
    }

    @Test
    public void startTrialShowsTheTrialSplashWhoseSoftKeysGoBackOrBeginTheMatch() throws Exception {
        startToMainMenu();
        // DOWN and FIRE pick the second item, the trial, which shows its splash as GameCanvas
        // state 17 with the first splash image.
        keys(access, 60, DOWN, FIRE);
        assertEquals(17, GameCanvas.state);
        assertSame(canvas.SPLASH1, canvas.SPLASH);
        assertTrue(count(shot(), GREEN_CARRIER, 0, 0, 240, 100) > 1000);
        keys(access, 60, RIGHT_SOFT);
        assertEquals("MAIN MENU", 10, GameCanvas.state);
        assertEquals(1, GameScreen.state);
        // The cursor is still on the trial, so FIRE reopens the splash and its left soft key
        // begins the match, which reaches GameCanvas state 12 or 13.
        keys(access, 60, FIRE, LEFT_SOFT);
        waitFor("the match to load", 2000, () -> GameCanvas.state == 12 || GameCanvas.state == 13);
        assertTrue(canvas.trialRunning);
        assertEquals(0, GameData.playerTypes[0]);
        assertEquals(8, GameData.playerTypes[1]);
        assertEquals(9, GameData.playerTypes[2]);
    }

    @Test
    public void musicOnAndOffIsKeptInTheRecordStoreAcrossARestart() throws Exception {
        startToMainMenu();
        // openRecordStore with false opens only an existing store, so this also shows the store
        // was made by the first start.
        assertEquals("the first start stores the defaults", 1, RecordStore.openRecordStore(STORE, false).getNumRecords());
        assertTrue(GameData.musicOn);
        assertTrue(GameData.musicPlaying);
        // Three DOWN and FIRE open OPTIONS; two more DOWN and FIRE switch the music off, which
        // stops it at once.
        keys(access, 60, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        assertFalse(GameData.musicOn);
        assertFalse(GameData.musicPlaying);
        // The left soft key leaves OPTIONS before the restart, and the restart then shows the off
        // setting was kept in the store.
        keys(access, 60, LEFT_SOFT);
        startToMainMenu();
        assertFalse(GameData.musicOn);
        assertFalse(GameData.musicPlaying);
        // Back in OPTIONS, one UP and FIRE reach an item that switches the music on again.
        keys(access, 60, DOWN, DOWN, DOWN, FIRE, UP, FIRE);
        assertTrue(GameData.musicOn);
        assertTrue("switching it on starts the music", GameData.musicPlaying);
    }

    @Test
    public void helpAndTheAboutTabsScroll() throws Exception {
        startToMainMenu();
        keys(access, 60, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals("HELP", 17, GameScreen.state);
        // The arrow checks look at an 8 by 6 patch near the middle of the screen's width, at the
        // top and at the bottom: none above at the start of HELP, one below while text remains.
        assertEquals("no up arrow at the top", 0, count(shot(), ARROW, 116, 54, 8, 6));
        assertTrue("more below", count(shot(), ARROW, 116, 305, 8, 6) > 0);
        keys(access, 60, DOWN);
        assertTrue("scrolled down", count(shot(), ARROW, 116, 54, 8, 6) > 0);
        keys(access, 60, LEFT_SOFT, UP, FIRE);
        assertEquals("ABOUT", 18, GameScreen.state);
        // ABOUT puts its up arrow higher, at y 24, than HELP does at y 54.
        assertEquals(0, count(shot(), ARROW, 116, 24, 8, 6));
        keys(access, 60, DOWN);
        assertTrue("scrolled down", count(shot(), ARROW, 116, 24, 8, 6) > 0);
        // RIGHT moves to the next ABOUT tab; LEFT then returns to the first and the left soft key
        // goes back to the main menu.
        keys(access, 60, RIGHT);
        assertEquals("the next tab starts at its top", 0, count(shot(), ARROW, 116, 24, 8, 6));
        assertEquals("and fits the page", 0, count(shot(), ARROW, 116, 305, 8, 6));
        keys(access, 60, LEFT, LEFT_SOFT);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void menusPauseAndResumeAndExitThroughTheQuestion() throws Exception {
        startToMainMenu();
        canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        assertFalse("the music stops", GameData.musicPlaying);
        // More than half of the 240 by 320 screen, over 38400 pixels, must be the pause tile
        // colour.
        assertTrue(count(shot(), PAUSE_TILE, 0, 0, 240, 320) > 240 * 320 / 2);
        // While paused these keys leave the main menu as it was; after showNotify the right soft
        // key resumes and the music comes back.
        keys(access, 60, DOWN, FIRE, LEFT_SOFT);
        assertEquals("keys other than resume do nothing", 1, GameScreen.state);
        canvas.showNotify();
        keys(access, 60, RIGHT_SOFT);
        assertFalse(GameCanvas.paused);
        waitFor("the music to come back", 3000, () -> GameData.musicPlaying);
        assertEquals(0, count(shot(), PAUSE_TILE, 0, 0, 240, 320));

        keys(access, 60, LEFT_SOFT);
        // On the main menu the left soft key asks whether to exit; the question is checked as
        // white pixels in the band along the bottom, and a second left soft key press takes it
        // away.
        waitFor("the exit question", 3000, () -> GameScreen.exitPrompt);
        assertTrue("the question shows", count(shot(), 0xffffff, 0, 300, 240, 17) > 500);
        keys(access, 60, LEFT_SOFT);
        assertFalse(GameScreen.exitPrompt);
        int requests = MidpTestEnv.PLATFORM_REQUESTS.size();
        // The left soft key asks again and FIRE answers with exit, so the game quits without a
        // platform request.
        keys(access, 60, LEFT_SOFT, FIRE);
        waitFor("the game to quit", 3000, () -> MidpTestEnv.destroyed == destroyedBefore + 1);
        assertEquals("it exits rather than buying", requests, MidpTestEnv.PLATFORM_REQUESTS.size());
    }
}
