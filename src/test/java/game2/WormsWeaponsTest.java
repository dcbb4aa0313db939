/*
 * Runs one Worms_2 MIDlet for the whole class and, in each test, starts a trial match from the
 * menus with a fixed random seed, then plays the human's turn with key taps and holds. Results are
 * read from game statics, private ones through reflection, from the actors of the match world and
 * from the count of solid terrain cells, which drops when ground is blown away and rises when a
 * girder is laid. startTurn runs first in each test: it ends any match the previous test left,
 * walks the menus and waits until the human's worm stands ready. choose then takes a weapon slot
 * from the inventory.
 */
package game2;

import static game2.MidpTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static game2.MidpTestEnv.count;
import static game2.MidpTestEnv.screen;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;

import Worms.Worms_2;

/** Weapons, crates, damage and the AI in the trial match of Worms 2: one MIDlet, a fresh trial per test. */
public class WormsWeaponsTest {
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, POUND = 35;

    private static MIDletAccess access;
    private static GameCanvas canvas;
    /**
     * Read once when the MIDlet starts and used by every test.
     */
    private static GameScreen2 match;
    private static final long SEED = 5;                       // the same island and the same places each time
    /**
     * MidpTestEnv.destroyed at launch; quitGame waits for it to rise.
     */
    private static int destroyedBefore;

    @BeforeClass
    public static void startGame() throws Exception {
        MidpTestEnv.init();
        destroyedBefore = MidpTestEnv.destroyed;
        Worms_2 midlet = new Worms_2();
        access = MidpTestEnv.start(midlet);
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        match = canvas.matchScreen;
        waitFor("the menus", 10000, () -> GameCanvas.state == 10);
    }

    @AfterClass
    public static void quitGame() throws Exception {
        canvas.quit = true;
        waitFor("the game to end", 3000, () -> MidpTestEnv.destroyed > destroyedBefore);
    }

    private static void hold(int key, long ms) throws InterruptedException {
        MidpTestEnv.hold(access, key, ms);
    }

    private static void tap(int... keys) throws InterruptedException {
        MidpTestEnv.tap(access, keys);
    }

    /**
     * Reads a static field of GameScreen2 by name, private ones included, and narrows any numeric
     * type to int; the tests use it for selectedSlot and chargeLevel.
     */
    private static int staticInt(String name) throws Exception {
        Field field = GameScreen2.class.getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(null)).intValue();
    }

    private static java.awt.image.BufferedImage shot() {
        return screen(canvas);
    }

    private static Team human() {
        return GameData.teams[0];
    }

    private static Actor worm() {
        // Team 0 is the human's and team 1 the AI's; currentUnitIndex picks the team whose current
        // actor is moving.
        return GameData.teams[GameScreen2.currentUnitIndex].current;
    }

    /**
     * Each set bit of Terrain.collisionBits is one solid cell, so summing bitCount over every word
     * counts them; tests compare the totals before and after a weapon acts.
     */
    private static int solidCells() {
        int n = 0;
        for (int[] row : Terrain.collisionBits) {
            for (int word : row) {
                n += Integer.bitCount(word);
            }
        }
        return n;
    }

    private static void startTurn() throws Exception {
        if (GameCanvas.state == 13) {
            // A match left from the previous test is ended: with match state 11 one FIRE does it,
            // otherwise the right, left and right soft keys; either way the buy splash, GameCanvas
            // state 18, follows and its right soft key returns to the menus.
            tap(match.state == 11 ? new int[] {FIRE} : new int[] {RIGHT_SOFT, LEFT_SOFT, RIGHT_SOFT});
            waitFor("the buy splash", 2000, () -> GameCanvas.state == 18);
        }
        if (GameCanvas.state == 18) {
            tap(RIGHT_SOFT);
        }
        waitFor("the menus", 3000, () -> GameCanvas.state == 10);
        // FIRE moves the menus on until the main menu, then DOWN moves the private cursor until it
        // rests on the second item, the trial.
        while (GameScreen.state != 1) {
            tap(FIRE);
        }
        Field menuIndex = GameScreen.class.getDeclaredField("menuIndex");
        menuIndex.setAccessible(true);
        while (menuIndex.getInt(null) != 1) {
            tap(DOWN);
        }
        // The seed is set as the last step before FIRE opens the trial splash and its left soft
        // key starts the match.
        canvas.gamedata.random.setSeed(SEED);
        tap(FIRE, LEFT_SOFT);
        waitFor("the match", 10000, () -> GameCanvas.state == 13);
        // Match state 16 announces the human's turn; FIRE takes it, and the worm is ready once the
        // match is in state 2 and the worm's flag 2, standing, is set.
        waitFor("the human turn", 5000, () -> match.state == 16);
        tap(FIRE);
        waitFor("move/aim", 2000, () -> match.state == 2 && (worm().flags & 2) == 2);
    }

    /** Opens the inventory with the left soft key, walks the cursor to the slot and takes that weapon. */
    private static void choose(int slot) throws Exception {
        tap(LEFT_SOFT);
        assertEquals("inventory", 3, match.state);
        // Slots lie in rows of seven: DOWN moves the cursor until its row, slot / 7, matches, then
        // RIGHT steps along to the slot, so slot 43 is sought in row 6 as its second slot after
        // 42.
        while (staticInt("selectedSlot") / 7 != slot / 7) {
            tap(DOWN);
        }
        while (staticInt("selectedSlot") != slot) {
            tap(RIGHT);
        }
        tap(FIRE);
    }

    private static int x(Actor a) {
        // Positions are fixed point; toInt gives whole pixels.
        return FixedMath.toInt(a.body.position.x);
    }

    private static int y(Actor a) {
        return FixedMath.toInt(a.body.position.y);
    }

    private static Actor staticActor(String name) throws Exception {
        Field field = GameScreen2.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Actor) field.get(null);
    }

    @Test
    public void theInventoryGivesOnlyReadyWeaponsAndABazookaShotCarvesTheGroundAndHurts() throws Exception {
        startTurn();
        Actor w = worm();
        // hp and solid are the health and the solid cell count before the shot.
        int hp = w.value, solid = solidCells();
        tap(LEFT_SOFT);
        assertEquals("inventory", 3, match.state);
        // The inventory is drawn over a mostly black screen, more than 3000 black pixels.
        assertTrue(count(shot(), 0x000000, 0, 0, 240, 320) > 3000);
        // RIGHT walks the cursor to slot 39, the dynamite, which FIRE refuses this early in the
        // match, so the weapon stays 7.
        while (staticInt("selectedSlot") != 39) {
            tap(RIGHT);
        }
        tap(FIRE);
        assertEquals("dynamite waits two rounds: the inventory stays open", 3, match.state);
        assertEquals(7, human().weapon);
        // Two more steps reach slot 41, which is empty; FIRE there closes the inventory and keeps
        // the weapon.
        tap(RIGHT, RIGHT);
        tap(FIRE);
        assertEquals("slot 41 is empty: the inventory closes", 2, match.state);
        assertEquals(7, human().weapon);

        choose(7);
        assertEquals(7, human().weapon);
        // Holding DOWN for 1200 ms turns the aim to -90, downwards, so the shot lands near the
        // shooter.
        hold(DOWN, 1200);
        assertEquals(-90, GameScreen2.aimAngle);
        DisplayAccess display = access.getDisplayAccess();
        // Pressing FIRE without releasing charges the shot in match state 6; the release, at
        // chargeLevel 50 or more, fires it and the match goes to state 7.
        display.keyPressed(FIRE);
        waitFor("the charge", 1000, () -> staticInt("chargeLevel") >= 50);
        assertEquals(6, match.state);
        display.keyReleased(FIRE);
        waitFor("the shot", 1000, () -> match.state == 7);
        // lastSpawned is the shell, kind 13; y grows downwards, so it must start lower than 12
        // pixels above the worm.
        Actor shell = staticActor("lastSpawned");
        assertEquals(13, shell.kind);
        assertTrue("it leaves downwards " + y(w) + " " + y(shell), y(shell) > y(w) - 12);
        waitFor("the explosion", 2000, () -> solidCells() < solid);
        // Damage is first held in healthChange; value keeps its old number through the end of the
        // turn, state 15, and drops only once healthChange is back to 0.
        waitFor("the shooter hurt", 2000, () -> w.healthChange < 0);
        waitFor("the turn to end", 8000, () -> match.state == 15);
        assertEquals("counted only once shown", hp, w.value);
        waitFor("the damage to count", 10000, () -> w.healthChange == 0 && w.value < hp);
        waitFor("the AI's turn", 8000, () -> GameScreen2.currentUnitIndex == 1);
    }

    @Test
    public void aWormWhoseDamageTakesItsLastHealthDiesInASingleBlast() throws Exception {
        startTurn();
        // The third worm of the AI team gets pending damage equal to all its health.
        Actor dying = (Actor) GameData.teams[1].members.elementAt(2);
        Set<Actor> blasts = new HashSet<Actor>();
        dying.healthChange = -dying.value;
        GameScreen2.turnSecondsLeft = 1;                             // the turn ends and the damage is counted
        long end = System.currentTimeMillis() + 15000;
        // Polls every 5 ms for up to 15 s, collecting each distinct actor of kind 2 in the world,
        // until the worm is in state 5 and a blast has been seen; the set keeps one blast seen
        // many times from counting twice.
        while (System.currentTimeMillis() < end && (dying.state != 5 || blasts.isEmpty())) {
            try {
                for (int i = 0; i < match.world.objects.size; i++) {
                    Actor a = (Actor) match.world.objects.get(i);
                    if (a != null && a.kind == 2) {
                        blasts.add(a);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // an actor removed while looked at
            }
            Thread.sleep(5);
        }
        assertEquals("dead", 5, dying.state);
        assertEquals("one blast", 1, blasts.size());
    }

    @Test
    public void theJetPackFliesOnItsFuelAndFireEndsTheFlight() throws Exception {
        startTurn();
        Actor w = worm();
        // x0 and y0 are where the flight starts.
        int x0 = x(w), y0 = y(w);
        choose(0);
        tap(FIRE);
        // FIRE with the jet pack, slot 0, puts the worm in state 16 and the match in state 8, with
        // damage holding 200 as the fuel.
        assertEquals(16, w.state);
        assertEquals(8, match.state);
        assertEquals(200, w.damage);
        hold(UP, 600);
        // The worm flies right when it starts left of x 192 and left otherwise; it passes if it
        // moved sideways or rose.
        hold(x0 < 192 ? RIGHT : LEFT, 600);
        assertTrue("flew " + x0 + "," + y0 + " " + x(w) + "," + y(w), x(w) != x0 || y(w) < y0);
        assertTrue("fuel used", w.damage < 190);
        tap(FIRE);
        assertEquals("FIRE ends the flight, not the turn", 2, match.state);
        assertEquals("the one jet pack is used", 0, human().ammo[0]);
    }

    /** The leftmost column of open sky down to the water, or -1. */
    private static int openColumn() {
        // Tries every fourth grid column from 2 to 186 and, for each, the rows from 10 down to
        // half of riseHeight; a column is open when none of those cells is solid, read as bit col
        // & 31 of word col >> 5 in the row. Cells are two pixels across, so column 6 gives x 12.
        for (int col = 2; col < 190; col += 4) {
            boolean open = true;
            for (int row = 10; row < Terrain.riseHeight >> 1 && open; row++) {
                open = (Terrain.collisionBits[row][col >> 5] & 1 << (col & 31)) == 0;
            }
            if (open) {
                return col * 2;
            }
        }
        return -1;
    }

    private static void moveCursor(int key, MidpTestEnv.Condition there) throws Exception {
        DisplayAccess display = access.getDisplayAccess();
        // Holds the key until the condition holds, for up to 8 s, then releases it and waits 60 ms
        // before the next step; the tests also use it to walk the worm.
        display.keyPressed(key);
        waitFor("the cursor", 8000, there);
        display.keyReleased(key);
        Thread.sleep(60);
    }

    @Test
    public void teleportTakesTheWormToTheCursorAndOneInTheWaterDrowns() throws Exception {
        startTurn();
        Actor w = worm();
        int open = openColumn();
        assertTrue("open water somewhere", open >= 0);
        choose(2);
        // The teleport, slot 2, puts the match in state 14 with a cursor of kind 10 as the focus
        // actor.
        assertEquals("the cursor", 14, match.state);
        Actor cursor = GameScreen2.focusActor;
        assertEquals(10, cursor.kind);
        // The cursor goes up to y 40 or less, then sideways to within 4 pixels of the open column,
        // so the worm arrives over water with no ground below.
        moveCursor(UP, () -> y(cursor) <= 40);
        moveCursor(x(cursor) > open ? LEFT : RIGHT, () -> Math.abs(x(cursor) - open) <= 4);
        int cx = x(cursor), cy = y(cursor);
        tap(FIRE);
        // In state 13 the worm stands exactly where the cursor was, then sinks; state 5 with value
        // 0 is drowned.
        waitFor("the worm at the cursor", 3000, () -> w.state == 13);
        assertEquals(cx, x(w));
        assertEquals(cy, y(w));
        waitFor("the worm to drown", 5000, () -> w.state == 5);
        assertEquals(0, w.value);
        waitFor("the next turn", 5000, () -> GameScreen2.currentUnitIndex == 1);
        // Afterwards the human team counts 3 and the worm carries flag 0x1000.
        assertEquals("struck off", 3, human().count);
        assertEquals(0x1000, w.flags & 0x1000);
    }

    @Test
    public void aGirderIsLaidJustAboveTheWormsHead() throws Exception {
        startTurn();
        Actor w = worm();
        int solid = solidCells();
        // Slot 43 is the girder, shown as a cursor of kind 5, which is moved to at least 6 pixels
        // above the worm.
        choose(43);
        Actor cursor = GameScreen2.focusActor;
        assertEquals(5, cursor.kind);
        moveCursor(UP, () -> y(cursor) <= y(w) - 6);
        for (int dy = -4; dy <= 2; dy += 2) {
            for (int dx = -12; dx <= 12; dx += 2) {
                assertTrue("open air for the girder", Terrain.isSolid((short) (x(cursor) + dx), (short) (y(cursor) + dy)));
            }
        }
        tap(FIRE);
        assertEquals(8, match.state);
        assertEquals("two rows of twelve cells", solid + 24, solidCells());
        waitFor("the turn to end", 8000, () -> match.state == 15);

        // an upright girder low over the water off the shore, its foot below the map's last row
        startTurn();
        // The worm is walked to x 328 or beyond; two POUND presses turn the girder upright, frame
        // 2, and it is moved to x 340 and y 248 or more, within 100 pixels of the worm.
        moveCursor(RIGHT, () -> x(worm()) >= 328);
        waitFor("the worm to stand", 2000, () -> (worm().flags & 2) == 2);
        int before = solidCells();
        choose(43);
        Actor low = GameScreen2.focusActor;
        tap(POUND, POUND);
        assertEquals("upright", 2, low.frame);
        moveCursor(RIGHT, () -> x(low) >= 340);
        moveCursor(DOWN, () -> y(low) >= 248);
        assertTrue("within reach " + x(worm()) + "," + y(worm()) + " " + x(low) + "," + y(low),
                FixedMath.toInt(Vec2.distance(worm().body.position, low.body.position)) <= 100);
        tap(FIRE);
        assertEquals("laid", 8, match.state);
        // The map has 128 rows of two pixels; the upright girder fills two cells a row from row (y
        // - 11) / 2 down to the last, so at y 249 that is rows 119 to 127, 18 cells.
        assertEquals("two cells a row down to the last", before + 2 * (128 - (y(low) - 11) / 2), solidCells());

        // a girder put below the map's last row sinks, and the game plays on
        startTurn();
        moveCursor(LEFT, () -> x(worm()) <= 262);
        waitFor("the worm to stand", 2000, () -> (worm().flags & 2) == 2);
        solid = solidCells();
        choose(43);
        Actor sunk = GameScreen2.focusActor;
        // At y 260 or more the girder lies below the last row, past 256 pixels, so laying it adds
        // no cells.
        moveCursor(DOWN, () -> y(sunk) >= 260);
        assertTrue("within reach", FixedMath.toInt(Vec2.distance(worm().body.position, sunk.body.position)) <= 100);
        tap(FIRE);
        assertEquals(8, match.state);
        assertEquals(solid, solidCells());
    }

    @Test
    public void dynamiteLeavesTimeToRetreatBeforeItBlowsAndAMineIsLaid() throws Exception {
        startTurn();
        // turnCount is set to two rounds per team, the wait the first test found the dynamite
        // refused for.
        GameData.turnCount = 2 * GameData.teamCount;
        Actor w = worm();
        int x0 = x(w), solid = solidCells();
        choose(39);
        tap(FIRE);
        // lastSpawned, kind 19, is the dynamite; the worm walks away for 1.5 s while the turn ends
        // on its own, and the ground stays whole until the blast.
        Actor dynamite = staticActor("lastSpawned");
        assertEquals(19, dynamite.kind);
        hold(x0 < 192 ? RIGHT : LEFT, 1500);
        assertTrue("walked off " + x0 + " " + x(w), x(w) != x0);
        waitFor("the turn to end by itself", 4000, () -> match.state == 15);
        assertEquals("not blown yet", solid, solidCells());
        waitFor("the blast", 5000, () -> solidCells() < solid);

        startTurn();
        GameData.turnCount = 2 * GameData.teamCount;
        // The mine, slot 40, follows the same turnCount step; laying it, kind 12, takes one from
        // its ammo, and it is at rest once its flag 2 is set.
        int mines = human().ammo[40];
        choose(40);
        tap(FIRE);
        Actor mine = staticActor("lastSpawned");
        assertEquals(12, mine.kind);
        assertEquals("one mine fewer", mines - 1, human().ammo[40]);
        waitFor("the mine to come to rest", 4000, () -> (mine.flags & 2) == 2);
    }

    @Test
    public void theShotgunFiresTwiceAndAnAirStrikeBombsTheCursor() throws Exception {
        startTurn();
        // The shotgun, slot 26, aimed up for 700 ms: the first shot, focus kind 1, is followed by
        // match state 9, where FIRE fires the second.
        choose(26);
        hold(UP, 700);
        tap(FIRE);
        waitFor("the first shot", 2000, () -> match.state == 7);
        assertEquals(1, GameScreen2.focusActor.kind);
        waitFor("a second shot to aim", 5000, () -> match.state == 9);
        tap(FIRE);
        waitFor("the second shot", 2000, () -> match.state == 7);
        waitFor("the turn to end", 5000, () -> match.state == 15);

        startTurn();
        // With turnCount at five rounds per team the air strike, slot 28, is taken; its cursor,
        // kind 10, is left where it starts, so the plane, kind 22, and its bombs, kind 23, carve
        // ground and hurt the worm.
        GameData.turnCount = 5 * GameData.teamCount;
        Actor w = worm();
        int solid = solidCells();
        choose(28);
        assertEquals(10, GameScreen2.focusActor.kind);
        tap(FIRE);
        waitFor("the plane", 2000, () -> match.state == 7);
        assertEquals(22, GameScreen2.focusActor.kind);
        waitFor("the bombs", 5000, () -> GameScreen2.focusActor.kind == 23);
        waitFor("the blasts", 5000, () -> solidCells() < solid && w.healthChange < 0);
    }

    /** Passes the human's turn with a fire punch and waits for the next human turn, watching what the AI does. */
    private static void punchAndWatchTheAi(boolean[] seen) throws Exception {
        choose(21);
        tap(FIRE);
        waitFor("the AI's turn", 10000, () -> GameScreen2.currentUnitIndex == 1);
        Actor ai = GameData.teams[1].current;
        // x0 is where the AI worm starts, so walking counts only once it has moved.
        int x0 = x(ai);
        long end = System.currentTimeMillis() + 45000;
        // Polls every 20 ms for up to 45 s until the human's turn, state 16, comes back; seen is
        // only ever set, so sightings add up over calls.
        while (match.state != 16 && System.currentTimeMillis() < end) {
            seen[0] |= match.state == 18;                                       // thinks
            seen[1] |= (match.state == 20 || match.state == 21) && x(ai) != x0; // walks
            seen[2] |= match.state == 31 && (ai.state == 15 || GameScreen2.focusActor.kind == 14); // punches or throws
            Thread.sleep(20);
        }
        assertEquals("the human's turn (" + GameData.teams[0].count + " vs " + GameData.teams[1].count + ")", 16, match.state);
        // FIRE takes the new turn so the next call can open the inventory.
        tap(FIRE);
        waitFor("move/aim", 2000, () -> match.state == 2 && (worm().flags & 2) == 2);
    }

    @Test
    public void theAiThinksThenPunchesThrowsAndWalks() throws Exception {
        startTurn();
        boolean[] seen = new boolean[3];
        // Up to five human turns, stopping early once all three behaviours have been seen.
        for (int turn = 0; turn < 5 && !(seen[0] && seen[1] && seen[2]); turn++) {
            punchAndWatchTheAi(seen);
        }
        assertTrue("thinks", seen[0]);
        assertTrue("walks", seen[1]);
        assertTrue("punches or throws", seen[2]);
    }

    @Test
    public void aCrateFallsWithItsMarkerAndTheWormItLandsOnTakesIt() throws Exception {
        startTurn();
        Actor w = worm();
        // The crate is taken as the first actor past the old size of the world's objects and its
        // marker as the next.
        int objects = match.world.objects.size;
        Actor crate = null;
        for (int tries = 0; crate == null && tries < 50; tries++) {
            GameScreen2.runSpawn(match); // as the match timer asks for a drop: half of the asks drop a crate
            if (match.world.objects.size > objects) {
                crate = (Actor) match.world.objects.get(objects);
            }
        }
        assertTrue(crate != null && crate.kind >= 6 && crate.kind <= 8);
        assertEquals("its marker", 9, ((Actor) match.world.objects.get(objects + 1)).kind);
        // For a weapon crate, count is the ammo slot it fills; a health crate, kind 8, has no
        // slot.
        int hp = w.value, ammo = crate.kind == 8 ? 0 : human().ammo[crate.count];
        // Moving the crate 30 pixels above the worm makes it fall on it; flag 8 marks it taken.
        crate.body.position.x = w.body.position.x; // it falls onto the worm
        crate.body.position.y = w.body.position.y - FixedMath.fromInt(30);
        Actor taken = crate;
        waitFor("the crate to fall and be taken", 5000, () -> (taken.flags & 8) == 8);
        if (crate.kind == 8) {
            // Health rises by 25 up to 200, so a worm at 190 ends at 200; weapon counts are
            // checked only from 0 to 98.
            assertEquals("a health crate gives 25", Math.min(hp + 25, 200), w.value);
        } else if (ammo >= 0 && ammo < 99) {
            assertEquals("a weapon crate gives one more", ammo + 1, human().ammo[crate.count]);
        }
    }
}
