/*
 * Builds and holds the shared state of the worms game: menu texts, default team names, fonts,
 * sprite sheets, images and match settings, most of it in public static fields. The constructor
 * loads only the fonts, texts and logo. initStatics then fills the tables and weapon names from
 * those texts. tick loads the rest one step per call, and its last step switches the GameScreen
 * and GameCanvas states. The music switch, the first five names and the weapon table are written
 * to record 1 by saveProgress and read back by onLoad in the same byte order. One MIDI Player at a
 * time plays music, started and stopped under the object lock.
 */
package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
   Holds the game's texts, fonts, images and settings, loads them step by step
   behind the loading bar, keeps the settings in the record store and plays the
   music.<br><br>
 */
public final class GameData extends SaveStore {

    /**
       Number of loading steps behind the long loading bar.<br><br>
     */
    private static final int LOAD_STEPS = 126;

    /**
       Inventory slot of each row of the weapon table.<br><br>
     */
    private static final byte[] WEAPON_SLOTS = {14, 7, 2, 9, 26, 43, 15, 17, 18, 28, 39, 40, 21, 0};

    /**
       Turn times in seconds, chosen by turnTimeIndex.<br><br>
     */
    private static final byte[] TURN_TIMES = {15, 20, 30, 45, 60, 90};

    /**
     * Canvas handed to every SpriteSheet this object creates, and to Terrain.
     */
    private GameCanvas canvas;
    /**
     * The one MIDI player in use, or null. Only play sets it and only stopAll clears it, and both
     * are synchronized so a start and a stop never interleave.
     */
    private Player player;
    /**
     * Index of the next tick step. It rises by one on every call, whether the step succeeded or
     * threw.
     */
    private int step;

    public MenuHandler menuHandler;
    /**
     * True only if the constructor could create logo.png.
     */
    public boolean loaded;
    public int frame;
    /**
     * Width of each glyph from ' ' to 'z' in the menu font; the constructor sets all 91 to 11.
     */
    public byte[] glyphWidths;
    public Random random;
    public Terrain terrain;
    public Graphics backBuffer;
    public Image backdrop;
    public Image theme1Tiles;
    public Image theme2Tiles;
    public Image theme1Objects;
    public Image theme2Objects;
    public Image crosshairImage;
    public Image[] tileImages;
    /**
     * Nine teams of five entries, a team name followed by four worm names. Only entries 0 to 4 are
     * saved and read back.
     */
    public String[] playerNames;

    public static SpriteSheet introSprite;
    public static boolean musicPlaying;
    public static boolean hardMode;
    public static boolean musicOn;
    public static boolean cloudsOn;
    public static boolean hintShown;
    public static boolean optionToggle;
    public static long totalPausedMillis;
    public static long lastTick;
    public static int difficulty;
    public static int bonusTier;
    public static int displayMode;
    public static int gameMode;
    public static int screenMode;
    public static int turnTimeIndex;
    public static int roundSetting;
    public static int startMode;
    public static int teamCount;
    public static int turnCount;
    public static int firstLineY;
    public static int menuLineHeight;
    public static int angleScale;
    public static int tileSheetColumns;
    public static int tileSheetRows;
    public static byte defaultSlot;
    public static byte skyIndexA;
    public static byte skyIndexB;

    /**
     * Indexed by team slot 0 to 3, as are teamSizes and playerColorIndex; resetPlayers and
     * resetStatics set them.
     */
    public static int[] playerTypes = new int[4];
    public static int[] teamSizes = new int[4];
    public static int[] playerColorIndex = new int[4];
    public static int[] turnCounts;
    public static int[] teamColors;
    public static int[][] skyPaletteA;
    public static int[][] skyPaletteB;
    public static int[][] tintTable;
    /**
     * Weapon table, one row per WEAPON_SLOTS row. onLoad and saveProgress copy it whole, so its
     * row count and row widths fix the saved record's size.
     */
    public static byte[][] savedGrid;
    public static byte[] idleFrames;
    public static byte[] chargeFrames;
    public static byte[] aimFrames;
    public static byte[] walkFrames;
    public static byte[] fallFrames;
    public static byte[] moveFrames;
    public static byte[] spinFrames;
    public static byte[] turnFrames;
    public static byte[] endFrames;
    public static byte[] fireFrames;
    /**
     * Every menu and help text by index. Entries 26 to 39 are the weapon names that initStatics
     * copies into itemNames.
     */
    public static String[] labels;
    /**
     * 49 inventory slots, left empty except the 14 slots named in WEAPON_SLOTS.
     */
    public static String[] itemNames;
    public static String helpText;
    public static Team[] teams;

    public static Image logoImage;
    public static Image inventoryImage;
    public static Image bubbleImage;
    public static Image flagImage;

    public static SpriteSheet fontText;
    public static SpriteSheet fontTiny;
    public static SpriteSheet x2Sprite;
    public static SpriteSheet x3Sprite;
    public static SpriteSheet x4Sprite;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet checkSprite;
    public static SpriteSheet infinitySprite;
    public static SpriteSheet cloudSprite;
    public static SpriteSheet barFull;
    public static SpriteSheet barNarrow;
    public static SpriteSheet barWide;
    public static SpriteSheet titleSprite;
    public static SpriteSheet subtitleSprite;
    public static SpriteSheet footerSprite;
    public static SpriteSheet tileSheet;
    public static SpriteSheet cursorSheet;
    public static SpriteSheet cloudSheet;
    public static SpriteSheet wavesSheet;
    public static SpriteSheet girderSheet;
    public static SpriteSheet wormSheet;
    public static SpriteSheet sheetWide;
    public static SpriteSheet smokeSheet;
    public static SpriteSheet targetSheet;
    public static SpriteSheet mineSheet;
    public static SpriteSheet sheetSquare;
    public static SpriteSheet sheetHit;
    public static SpriteSheet sheetStun;
    public static SpriteSheet sheetShield;
    public static SpriteSheet sparkSheet;
    public static SpriteSheet sheetBurst;
    public static SpriteSheet dynamiteSheet;
    public static SpriteSheet sheetPuff;
    public static SpriteSheet barrelSheet;
    public static SpriteSheet planeSheet;
    public static SpriteSheet bombSheet;
    public static SpriteSheet launcherSheet;
    public static SpriteSheet shotgunSheet;
    public static SpriteSheet graveSheet;
    public static SpriteSheet sheetItemA;
    public static SpriteSheet sheetItemB;
    public static SpriteSheet sheetItemC;

    /**
       Creates the game data with what the loading bar and the menu screen
       constructor need straight away.<br><br>

       @param canvas The GameCanvas of the game.
       @param storeName Name of the record store the settings are kept in.
     */
    public GameData(GameCanvas canvas, String storeName) {
        super(storeName);
        this.canvas = canvas;
        // One Random serves randomRange for the life of the object.
        this.random = new Random();

        // The array is static, so each new GameData replaces the texts for every reader.
        // initStatics reads entries 26 to 39 from it, so it must run after this constructor.
        labels = new String[] {
            "",
            "HOW TO PLAY", "WIPE OUT THE", "ENEMY WORMS",
            "YES", "NO", "QUIT", "START TRIAL",
            "NEW GAME", "OPTIONS", "HELP", "ABOUT",
            "TEAM NAMES", "WEAPONS", "MUSIC", "ON", "OFF",
            "TEAM", "WORM", "TURN TIME", "ROUND TIME", "ENERGY", "LEVEL",
            "AMMO", "CRATES", "DELAY",
            "GRENADE", "BAZOOKA", "TELEPORT", "HOMING MISSILE", "SHOTGUN", "GIRDER", "CLUSTER BOMB",
            "BANANA BOMB", "HOLY HAND GRENADE", "AIR STRIKE", "DYNAMITE", "MINE", "FIRE PUNCH", "JET PACK",
            "CHOOSE A TEAM", "COLOUR", "WORMS", "ISLAND", "CAVERN", "LANDSCAPE",
            "TO PLAY", "SUDDEN DEATH", "SECOND FUSE",
            "THE AIM||TWO TEAMS OF WORMS TAKE TURNS TO ATTACK. THE LAST TEAM WITH WORMS LEFT WINS THE ROUND.|"
                + "|MOVING||4 WALKS LEFT.|6 WALKS RIGHT.|# JUMPS FORWARD.|# TWICE JUMPS BACK.|"
                + "* JUMPS STRAIGHT UP.|* TWICE DOES A BACKFLIP.|"
                + "|AIMING AND FIRING||2 AND 8 AIM UP AND DOWN.|HOLD 5 TO POWER UP, LET GO TO FIRE.|"
                + "3 SETS THE FUSE OF GRENADES.|THE LEFT SOFT KEY OPENS THE WEAPONS.|"
                + "AFTER AN ATTACK YOU HAVE THREE SECONDS TO GET AWAY.|"
                + "|LOOKING AROUND||1 LOOKS AROUND THE LANDSCAPE.|THE ARROW KEYS MOVE THE VIEW.|"
                + "1 AGAIN GOES BACK TO YOUR WORM.|"
                + "|OTHER KEYS||7 CHANGES THE NAMES AND ENERGY SHOWN.|THE RIGHT SOFT KEY PAUSES THE GAME.|"
                + "|CRATES||WEAPON CRATES GIVE MORE WEAPONS.|HEALTH CRATES GIVE 25 ENERGY.|"
                + "OIL DRUMS AND MINES EXPLODE WHEN HIT.|WORMS THAT FALL INTO THE WATER ARE LOST.",
            "THE WEAPONS||BAZOOKA: FLIES WITH THE WIND.|HOMING MISSILE: SET A TARGET, THEN FIRE.|"
                + "GRENADE: BOUNCES UNTIL ITS FUSE RUNS OUT.|CLUSTER BOMB: BURSTS INTO FIVE BOMBLETS.|"
                + "BANANA BOMB: A BIG BANG AFTER FIVE SECONDS.|HOLY HAND GRENADE: THE BIGGEST BANG OF ALL.|"
                + "SHOTGUN: TWO SHOTS IN ONE TURN.|FIRE PUNCH: SENDS A WORM CLOSE BY FLYING.|"
                + "DYNAMITE: DROP IT AND RUN.|MINE: GOES OFF WHEN A WORM COMES NEAR.|"
                + "AIR STRIKE: MISSILES FROM ABOVE, ISLANDS ONLY.|"
                + "|THE TOOLS||TELEPORT: MOVES YOUR WORM WHERE YOU POINT.|GIRDER: BUILDS A BRIDGE OR A WALL.|"
                + "JET PACK: 2, 4 AND 6 FLY, 5 LANDS.|"
                + "|SOME WEAPONS ONLY COME AFTER A FEW ROUNDS.|THE WEAPONS PANEL GREYS THEM OUT UNTIL THEN.|"
                + "|THE LANDSCAPES||ISLAND: OPEN SKY AND WATER ALL ROUND.|CAVERN: A ROOF OVER YOUR HEAD.|"
                + "|THE TRIAL||EACH TRIAL MATCH LASTS THREE MINUTES.|"
                + "BUY THE FULL GAME FOR CUSTOM GAMES, TEAM NAMES AND WEAPON SETTINGS.",
            "WORMS 2|MOBILE EDITION||TRIAL VERSION",
            "THANKS FOR PLAYING.",
            "PAUSED", "RESUME", "QUIT GAME?", "EXIT GAME?"
        };
        // Entry 49 is the how-to-play text that begins with THE AIM.
        helpText = labels[49];

        this.playerNames = new String[] {
            "RED", "BOGGY", "SPADGE", "CLAGNUT", "NOBBY",
            "BLUE", "CHUCK", "HARRY", "ZAPPER", "RIZLA",
            "GREEN", "DIGGER", "SPUD", "WEDGE", "PIPKIN",
            "YELLOW", "BINKY", "SCRUFF", "MOSS", "TUFTY",
            "CPU 1", "ALPHA", "BRAVO", "DELTA", "ECHO",
            "CPU 2", "FOXY", "GOLF", "HOTEL", "INDIA",
            "CPU 3", "JULIET", "KILO", "LIMA", "MIKE",
            "CPU 4", "OSCAR", "PAPA", "ROMEO", "SIERRA",
            "CPU 5", "TANGO", "VICTOR", "WHISKY", "ZULU"
        };

        // Glyph widths of the characters ' ' to 'z' of the menu fonts and the small font
        this.glyphWidths = new byte[91];
        // Both fonts are fixed width over the same 91 characters: 11 pixels for the menu font, 5
        // for the small one.
        byte[] smallWidths = new byte[91];
        for (int i = 0; i < 91; i++) {
            this.glyphWidths[i] = 11;
            smallWidths[i] = 5;
        }

        fontText = new SpriteSheet(canvas, "x1.png");
        fontText.setFrames(this.glyphWidths, 17);
        fontText.charSpacing = -1;
        fontTiny = new SpriteSheet(canvas, "x0.png");
        fontTiny.setFrames(smallWidths, 7);

        // loadImage returns null instead of throwing, so a missing logo shows only in the loaded
        // flag.
        logoImage = loadImage("/logo.png");
        this.loaded = logoImage != null;
    }

    /**
       Reads the settings kept in the record store.<br><br>
     */
    public void onLoad() throws Exception {
        // The reads must follow the write order in saveProgress: one boolean, five UTF strings,
        // then each savedGrid row filled to its length. savedGrid must already exist, so
        // initStatics has to run first or this throws a NullPointerException.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
        musicOn = in.readBoolean();
        for (int i = 0; i < 5; i++) {
            // Only the first team's five names are read back.
            this.playerNames[i] = in.readUTF();
        }
        for (int row = 0; row < savedGrid.length; row++) {
            // readFully throws EOFException if the record is too short. With 14 rows of 3 bytes,
            // 42 bytes must follow the names.
            in.readFully(savedGrid[row]);
        }
        in.close();
    }

    /**
       Keeps the default settings in the new record store.<br><br>
     */
    public void onEmpty() throws Exception {
        // Writes the current defaults so that record 1 exists for later setRecord calls.
        saveProgress();
    }

    /**
       Writes the music setting, the names of the first team and the weapon
       table into the record store.<br><br>
     */
    public void saveProgress() throws Exception {
        // The record is built in memory first so it can be stored with a single addRecord or
        // setRecord call.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(musicOn);
        for (int i = 0; i < 5; i++) {
            out.writeUTF(this.playerNames[i]);
        }
        for (int row = 0; row < savedGrid.length; row++) {
            out.write(savedGrid[row]);
        }
        byte[] data = bytes.toByteArray();
        // refreshEmpty updates the inherited empty flag. An empty store gets this data added as a
        // new record, and record IDs start at 1 in a new record store. Otherwise record 1 is
        // overwritten.
        refreshEmpty();
        if (this.empty) {
            this.store.addRecord(data, 0, data.length);
        } else {
            this.store.setRecord(1, data, 0, data.length);
        }
    }

    /**
     * Sets up the static tables: animation frame lists, colours, sky palettes and the weapon table
     * with its names. Call it after the constructor, because it reads labels, and before onLoad or
     * saveProgress, which need savedGrid. Calling it again puts savedGrid back to the defaults
     * below.
     */
    public static void initStatics() {
        teams = new Team[4];
        turnCounts = new int[4];

        idleFrames = new byte[] {0};
        chargeFrames = new byte[] {1, 2, 3, 4, 5, 6};
        aimFrames = new byte[] {7, 8, 9};
        walkFrames = new byte[] {10, 11, 12, 13, 14, 15, 16, 17};
        fallFrames = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        moveFrames = new byte[] {18, 19, 18, 19};
        spinFrames = new byte[] {10, 11, 12, 13, 14, 15, 16, 17};
        turnFrames = new byte[] {17, 16, 15, 14, 13, 12, 11, 10};
        endFrames = new byte[] {0, 20, 21};
        fireFrames = new byte[] {0, 1, 2, 3, 4, 5};

        // Team colours as 0xRRGGBB, one per team slot 0 to 3.
        teamColors = new int[] {0xff4040, 0x4080ff, 0x40e040, 0xffff40};
        skyPaletteA = new int[][] {{20, 10, 100}, {0, 60, 140}, {90, 30, 90}};
        skyPaletteB = new int[][] {{102, 91, 196}, {150, 200, 240}, {240, 150, 100}};
        tintTable = new int[][] {{120, 80, 40}, {90, 90, 100}, {130, 100, 60}, {100, 70, 50}, {80, 110, 60}};
        // π to three decimals, in FixedMath's fixed-point form.
        angleScale = FixedMath.parse("3.142");
        tileSheetColumns = 5;
        tileSheetRows = 1;
        menuLineHeight = 24;
        firstLineY = 80;
        defaultSlot = 7;

        itemNames = new String[49];
        // Each slot starts as an empty string, so slots without a weapon never hold null.
        for (int slot = 0; slot < 49; slot++) {
            itemNames[slot] = "";
        }
        // ammo (-1 is no limit), delay in rounds, crate weight
        savedGrid = new byte[][] {
            {-1, 0, 5}, {-1, 0, 5}, {2, 0, 2}, {1, 2, 3}, {-1, 0, 5}, {2, 0, 2}, {3, 1, 4},
            {1, 3, 2}, {1, 4, 1}, {1, 5, 1}, {1, 2, 3}, {2, 1, 3}, {-1, 0, 0}, {1, 0, 2}
        };
        // Row r takes the label at 26 + r: row 0 puts GRENADE in slot 14, and row 13 puts JET PACK
        // in slot 0. WEAPON_SLOTS and labels 26 to 39 both have 14 entries, so each weapon label
        // is used once.
        for (int row = 0; row < WEAPON_SLOTS.length; row++) {
            itemNames[WEAPON_SLOTS[row]] = labels[26 + row];
        }
    }

    /**
     * Restores the default match setup: two teams of four in slots 0 and 1, turn time index 3 (45
     * seconds), and music and clouds on. It leaves savedGrid and the names alone.
     */
    public static void resetStatics() {
        // resetPlayers must run first so that the values set below for slots 0 and 1 override its
        // type 9 and size 0.
        resetPlayers();
        playerTypes[0] = 0;
        teamSizes[0] = 4;
        playerTypes[1] = 4;
        teamSizes[1] = 4;
        turnTimeIndex = 3;
        roundSetting = 5;
        bonusTier = 1;
        difficulty = 0;
        hardMode = true;
        startMode = -1;
        musicOn = true;
        musicPlaying = false;
        cloudsOn = true;
    }

    /**
     * Sets each of the four team slots to type 9 with no worms, and gives slot i colour index i.
     */
    public static void resetPlayers() {
        for (int i = 0; i < 4; i++) {
            playerTypes[i] = 9;
            teamSizes[i] = 0;
            playerColorIndex[i] = i;
        }
    }

    /**
       Lets go of the intro once the title screen is left.<br><br>
     */
    public static void releaseIntro() {
        // Dropping the last reference here lets the collector reclaim the intro image; System.gc
        // is only a request.
        introSprite = null;
        System.gc();
    }

    /**
       Opens the record store and reads the settings before the long load.<br><br>
     */
    public void prepare() {
        // Any exception from load is dropped, and startup goes on with whatever values are already
        // set.
        try {
            load(true);
        } catch (Exception e) {
        }
    }

    public SpriteSheet loadIntroSprite() {
        titleSprite = loadSheet("intro1.png", 1, 1);
        return titleSprite;
    }

    /**
       Loads the next part of the game's images, one step each frame, and
       ends the loading with the intro.<br><br>
     */
    public void tick() {
        try {
            // Steps 0 to 8 load images. Steps 9 to 124 fall to default and only advance the
            // counter. Step 125 ends the load.
            switch (this.step) {
                case 0:
                    subtitleSprite = loadSheet("intro2.png", 1, 1);
                    footerSprite = loadSheet("intro3.png", 1, 1);
                    break;
                case 1:
                    arrowSprite = loadSheet("arrows.png", 2, 1);
                    checkSprite = loadSheet("check.png", 2, 1);
                    infinitySprite = new SpriteSheet(this.canvas, "infinity.png");
                    cloudSprite = loadSheet("clouds.png", 2, 1);
                    tileSheet = loadSheet("tile.png", 1, 1);
                    break;
                case 2:
                    barNarrow = loadSheet("bar8.png", 2, 1);
                    barFull = loadSheet("bar4.png", 2, 1);
                    barWide = loadSheet("bar5.png", 2, 1);
                    inventoryImage = loadImage("/inventory.png");
                    break;
                case 3:
                    this.terrain = new Terrain(this.canvas, this);
                    // A 384 by 256 mutable image; backBuffer draws into it.
                    this.backdrop = Image.createImage(384, 256);
                    this.backBuffer = this.backdrop.getGraphics();
                    break;
                case 4:
                    this.theme1Tiles = loadImage("/theme1_tiles.png");
                    this.theme2Tiles = loadImage("/theme2_tiles.png");
                    this.theme1Objects = loadImage("/theme1_obj1.png");
                    this.theme2Objects = loadImage("/theme2_obj1.png");
                    girderSheet = loadSheet("girders.png", 4, 1);
                    cloudSheet = loadSheet("clouds.png", 2, 1);
                    wavesSheet = loadSheet("waves.png", 6, 1);
                    break;
                case 5:
                    wormSheet = loadSheet("worms.png", 23, 2);
                    graveSheet = loadSheet("grave.png", 14, 1);
                    launcherSheet = loadSheet("launcher.png", 5, 2);
                    shotgunSheet = loadSheet("shotgun.png", 5, 2);
                    sheetWide = loadSheet("girders.png", 4, 1);
                    smokeSheet = loadSheet("smoke.png", 6, 1);
                    targetSheet = loadSheet("target.png", 2, 1);
                    mineSheet = loadSheet("mine.png", 8, 2);
                    break;
                case 6:
                    sheetSquare = loadSheet("missile.png", 4, 2);
                    sheetPuff = loadSheet("missile.png", 4, 2);
                    sheetHit = loadSheet("grenade.png", 4, 2);
                    sheetStun = loadSheet("grenade.png", 4, 2);
                    sheetShield = loadSheet("grenade.png", 4, 2);
                    sheetBurst = loadSheet("grenade.png", 4, 2);
                    sparkSheet = loadSheet("spark.png", 4, 2);
                    dynamiteSheet = loadSheet("dynamite.png", 3, 1);
                    break;
                case 7:
                    barrelSheet = loadSheet("barrel.png", 2, 1);
                    planeSheet = loadSheet("plane.png", 2, 1);
                    bombSheet = loadSheet("bomb.png", 2, 1);
                    sheetItemA = loadSheet("crate.png", 1, 1);
                    sheetItemB = loadSheet("crate.png", 1, 1);
                    sheetItemC = loadSheet("crate.png", 1, 1);
                    break;
                case 8:
                    cursorSheet = loadSheet("target.png", 2, 1);
                    bubbleImage = loadImage("/bubble.png");
                    flagImage = loadImage("/flag.png");
                    this.crosshairImage = loadImage("/crosshair.png");
                    break;
                case LOAD_STEPS - 1:
                    // From here on the music flag follows the saved switch, and both state
                    // machines move on to their next state.
                    musicPlaying = musicOn;
                    GameScreen.state = 20;
                    GameCanvas.state = 2;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        this.step++;
    }

    /**
       Keeps the menu music playing, called each frame of the menus while it
       should be.<br><br>
     */
    public void keepMusicPlaying() {
        // A new loop starts only when no player is held.
        if (this.player == null) {
            // A loop count of -1 repeats the tune until the player is stopped.
            play("/music.mid", -1);
        }
    }

    public void startMusic() {
        // Only sets the flag; nothing plays until keepMusicPlaying is called.
        musicPlaying = true;
    }

    public void stopMusic() {
        // Clearing the flag means afterResume will not restart the music.
        musicPlaying = false;
        stopAll();
    }

    /**
       Plays the tune that starts a match.<br><br>
     */
    public void startRound() throws Exception {
        if (musicOn) {
            // Plays once, and replaces any menu music because play stops the current player first.
            play("/round.mid", 1);
        }
    }

    public void recoverFromError() throws Exception {
        stopAll();
    }

    public void afterResume() {
        // Restarts the menu loop after a pause, but only if music was playing.
        if (musicPlaying) {
            keepMusicPlaying();
        }
    }

    /**
       Stops the sound and closes the record store.<br><br>
     */
    public void restore() {
        // Sound is stopped before the store is closed; a failure to close is ignored.
        stopAll();
        try {
            close();
        } catch (Exception e) {
        }
    }

    public synchronized void stopAll() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public void playTone(int note, int duration) {
        // Note and duration go straight to Manager.playTone at volume 100. When music is off
        // nothing plays, and tone errors such as an out-of-range note are dropped.
        if (musicOn) {
            try {
                Manager.playTone(note, duration, 100);
            } catch (Exception e) {
            }
        }
    }

    private synchronized void play(String file, int loops) {
        // Closes the current player before creating the next one, so at most one MIDI player
        // exists. Any failure while creating or starting is dropped.
        stopAll();
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/midi");
            this.player.setLoopCount(loops);
            this.player.start();
        } catch (Exception e) {
        }
    }

    public int randomRange(int min, int max) {
        // Both ends are included: randomRange(2, 5) is 2 + nextInt(4), so it gives 2, 3, 4 or 5.
        // If max is below min, nextInt throws IllegalArgumentException.
        return min + this.random.nextInt(max - min + 1);
    }

    public static int interpolateTime(long now, long start, int duration, int from, int to) {
        // Linear blend from from to to over duration, computed in long because now - start is
        // long. Going from 0 to 100 over 1000 ms, at 250 ms it gives 0 + 100 * 250 / 1000 = 25.
        // The result is not clamped, so times past start + duration overshoot to. A duration of 0
        // throws ArithmeticException.
        return from + (int) ((to - from) * (now - start) / duration);
    }

    /**
       Turn time in seconds.<br><br>
     */
    public static byte turnTime() {
        // turnTimeIndex must be 0 to 5; index 3 gives 45.
        return TURN_TIMES[turnTimeIndex];
    }

    /**
       Row of the weapon table that holds the weapon in an inventory slot.<br><br>
     */
    public static int tableIndex(int slot) {
        // Linear search from row 0: tableIndex(14) is 0 and tableIndex(0) is 13. A slot not in
        // WEAPON_SLOTS runs off the end and throws ArrayIndexOutOfBoundsException.
        int row = 0;
        while (WEAPON_SLOTS[row] != slot) {
            row++;
        }
        return row;
    }

    /**
       Cuts columns x rows frames of the given size out of an image.<br><br>
     */
    public static Image[] sliceFrames(Image src, int x, int y, int columns, int rows, int width, int height) {
        // Frames run left to right, then down. With 4 columns, frame 5 is at column 1, row 1,
        // taken from x + width, y + height. Transform 0 copies each region without rotating it.
        Image[] frames = new Image[columns * rows];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(src, x + (i % columns) * width, y + (i / columns) * height, width, height, 0);
        }
        return frames;
    }

    /**
       Draws the frame around the menu screens.<br><br>
     */
    public static void drawBorder(Graphics g) {
        // A grey ring on the edge pixels, then a black ring one pixel inside it. A width of
        // screenWidth - 1 reaches the last column because drawRect covers width + 1 pixels.
        g.setColor(9211020);
        g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
        g.setColor(0);
        g.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
    }

    /**
       Draws the soft key captions at the bottom of the menu screens.<br><br>
     */
    public static void drawFooter(Graphics g) {
        drawText(g, 4, GameCanvas.screenHeight - 11, "BACK", 0xffffff, false);
        // OK is right-aligned 4 pixels from the right edge, using the small font's measured width.
        drawText(g, GameCanvas.screenWidth - 4 - fontTiny.stringWidth("OK"), GameCanvas.screenHeight - 11, "OK", 0xffffff, false);
    }

    /**
       Draws the outline of a box in the current colour.<br><br>
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /**
       Draws a text in the small font, centred on x if asked.<br><br>
     */
    public static void drawText(Graphics g, int x, int y, String text, int color, boolean centered) {
        if (centered) {
            // Shifts left by half the text width: a 30-pixel text centred on 60 starts at 45.
            x -= fontTiny.stringWidth(text) >> 1;
        }
        fontTiny.drawString(g, text, x, y);
    }

    private SpriteSheet loadSheet(String file, int columns, int rows) {
        // Creates a sheet from the file and cuts it into columns by rows tiles. The same file may
        // be loaded into several sheets.
        SpriteSheet sheet = new SpriteSheet(this.canvas, file);
        sheet.setTileSize(columns, rows);
        return sheet;
    }

    private static Image loadImage(String file) {
        try {
            // Returns null on any failure, such as a missing resource, so callers get a null field
            // instead of an exception.
            return Image.createImage(file);
        } catch (Exception e) {
            return null;
        }
    }
}
