/*
 * Runs the menu and pre-game setup screens. The static `state` picks which screen `paint` draws
 * and which branch of `handleKey` reacts to a key, and most branches end by changing `state` or
 * calling back into `GameCanvas`. A `Timer` started by `startTimer` flips `blink` and `highlight`
 * every 100 ms and steps the intro sequence; `paint` reads those flags to flash cursors, so they
 * are shared by the timer thread and the paint and key calls. Key handling edits `GameData`
 * settings directly: player types, colours, team sizes, rule options, names, and three pages of
 * item values. The item values are copied between the `GameData.savedGrid` columns and the working
 * `grid` by `loadCells` and the key handlers.
 */
package game2;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    /**
     * Owning canvas, used to switch its state, show message screens, set the quit flag, hold the
     * splash image and read the frame duration.
     */
    private GameCanvas game;
    /**
     * Supplies random numbers for the clouds, the stored player names, music control and saving.
     */
    private GameData resources;
    /**
     * Highest intro stage index; once `introStage` passes it, the intro ends and `state` returns
     * to 0.
     */
    private byte maxStep;
    /**
     * Number of main-menu entries; `menuIndex` wraps within 0 to `menuItemCount - 1`.
     */
    private byte menuItemCount;
    /**
     * True while the quit question is shown on screens 0 and 1; a select key then sets `game.quit`
     * instead of acting normally.
     */
    public static boolean exitPrompt;
    /**
     * Selected main-menu row, 0 to 5.
     */
    private static byte menuIndex;
    /**
     * Baseline y of the prompt and hint line near the bottom, set to `screenHeight - 20` in the
     * constructor.
     */
    private static short titleY;
    /**
     * Selected row on the options screen, 0 to 2, wrapping in both directions.
     */
    private static int optionIndex;
    /**
     * Cursor on setup page 0: 0–3 are the player type boxes, 8–11 the colour squares and 12–15 the
     * team-size counts; it only moves through `nextCursor`. On setup page 1 it is the settings
     * row, 0 to 4.
     */
    private static byte cursor;
    /**
     * When true, up and down change the type of the player at `cursor` instead of moving the
     * cursor.
     */
    private static boolean editing;
    /**
     * Bit n is set while player type n is in use; `nextPlayerType` and `previousPlayerType` skip
     * set bits and never set bit 9.
     */
    private static int takenTypes;
    /**
     * Indexed by `cursor`; each row holds the new cursor for up, down, left and right, in that
     * order.
     */
    private static final byte[][] nextCursor;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Screen id read by `paint` and `handleKey`; key handlers and the intro timer change it to
     * move between screens.
     */
    public static int state;
    /**
     * Flipped by each timer tick and by each `drawCellGrid` call; `paint` forces it false while
     * paused and true while editing a player type.
     */
    private static boolean blink;
    /**
     * Flipped with `blink` on each tick; it only picks the colour of the letter cursor on the name
     * screen.
     */
    private static boolean highlight;
    /**
     * Five name buffers, 0 for the team and 1–4 for the rows below it; the name screen reads
     * characters 0–7 of each, so each must hold at least eight characters there.
     */
    public String[] names;
    /**
     * Five clouds, each as x, y and a horizontal step of ±1 or ±2 pixels.
     */
    private int[][] starXY;
    /**
     * Accumulated frame time in milliseconds; the clouds step only when it reaches 100 and resets
     * to 0.
     */
    private int starTimer;
    /**
     * Left x of the first grid column; for a 176-pixel-wide screen (176 - 128) / 3 = 16, and
     * `column2` is then 16 * 2 + 64 = 96.
     */
    private final int column1;
    private final int column2;
    private int rowHeight;
    /**
     * Index of the first grid row shown when not all eight rows fit on screen.
     */
    private int scrollOffset;
    /**
     * Grid rows that fit below the two title rows, at 17 pixels each; a 208-pixel-high screen
     * gives (208 - 63) / 17 = 8, and a 176-pixel one gives 113 / 17 = 6.
     */
    private int visibleRows;
    /**
     * Half the height left over after the titles and visible rows, which centres the grid; for 208
     * pixels (208 - (63 + 136)) / 2 = 4.
     */
    private int topMargin;
    /**
     * Working copy of one item page: 18 rows of {sprite x offset, sprite y offset, value}. Rows
     * 0–7 fill the left column and rows 8–15 the right; a value of -2 marks a row that is not
     * drawn.
     */
    private static int[][] grid;
    /**
     * 0 selects the page title, where left and right switch pages; 1 to 12 select grid row
     * `selectedCell - 1`.
     */
    private static int selectedCell;
    /**
     * Credits page, 0 to 2, whose text is `labels[50 + tabIndex]`.
     */
    private static int tabIndex;
    private static int creditsScroll;
    private static int helpScroll;
    /**
     * Setup page: 0 for players, 1 for rules.
     */
    private static int subScreen;
    /**
     * Intro picture index, 0 to `maxStep`; `introTick` counts 100 ms ticks within the current
     * picture.
     */
    private static int introStage;
    private static int introTick;
    private String[] helpLines;
    private String[] creditsLines;
    /**
     * Side margin of the name screen, computed in the constructor; the label sits this far from
     * the left edge and the letter box this far from the right edge.
     */
    private static byte fieldX;
    /**
     * Top of the team-name box; the four rows below it start 32 pixels lower and are 28 pixels
     * apart.
     */
    private static final byte fieldY;
    /**
     * Selected name row: 0 is the team name and 1–4 are `names[1]` to `names[4]`.
     */
    private static int nameRow;
    private static boolean editingName;
    /**
     * Letter position being edited, clamped to 0–7.
     */
    private static int nameColumn;

    static {
        final byte[] rowOffsets = {40, 78, 116};
        final int[] rowPositions = {40, 80, 120};
        // No player types are marked as taken until `resetState` runs.
        takenTypes = 0;
        // cursor targets on the player setup page: up, down, left, right
        nextCursor = new byte[][] {{3, 1, 8, 12}, {3, 2, 9, 13}, {1, 3, 10, 14}, {2, 1, 11, 15}, {20, 5, 1, 8}, {4, 6, 1, 9}, {5, 7, 2, 10}, {6, 17, 3, 11}, {11, 9, 12, 12}, {8, 10, 13, 1}, {9, 11, 14, 2}, {10, 8, 15, 3}, {15, 13, 8, 8}, {12, 14, 1, 9}, {13, 15, 2, 10}, {14, 12, 3, 11}, {3, 18, 17, 17}, {15, 21, 17, 17}, {3, 1, 21, 19}, {3, 1, 18, 20}, {17, 8, 19, 21}, {17, 12, 20, 18}};
        final int[] nameBoxX = {10, 85, 9, 11, 88};
        final int[] nameBoxY = {55, 51, 81, 167, 161};
        // Centres the 32 + 112 pixel name block vertically, then shifts it 10 pixels down; a
        // 208-pixel-high screen gives (208 - 144) / 2 + 10 = 42.
        fieldY = (byte)((GameCanvas.screenHeight - 112 - 32) / 2 + 10);
        final short[] barPositions = {80, 156};
    }

    /**
     * Derives the screen layout from the canvas size, clears the cursors, scatters the clouds at
     * random and starts on screen 0. `GameData.playerTypes` must already exist, because
     * `resetState` reads player 0's type.
     */
    public GameScreen(final GameCanvas game, final GameData resources) {
        this.column1 = (GameCanvas.screenWidth - 128) / 3;
        this.column2 = this.column1 * 2 + 64;
        this.rowHeight = 20;
        this.scrollOffset = 0;
        this.visibleRows = (GameCanvas.screenHeight - (8 + this.rowHeight * 2 + 15)) / 17;
        this.topMargin = (GameCanvas.screenHeight - (8 + this.rowHeight * 2 + 15 + this.visibleRows * 17)) / 2;
        this.maxStep = 3;
        this.menuItemCount = 6;
        this.game = game;
        this.resources = resources;
        resetState();
        GameScreen.state = 0;
        GameScreen.blink = true;
        this.names = new String[5];
        this.starXY = new int[5][3];
        // Clouds start anywhere from x 0 to `screenWidth + 10`, at least 20 pixels above the
        // bottom, moving left or right at random.
        for (int i = 0; i < this.starXY.length; ++i) {
            this.starXY[i][0] = resources.randomRange(0, GameCanvas.screenWidth + 10);
            this.starXY[i][1] = resources.randomRange(0, GameCanvas.screenHeight - 20);
            if (resources.randomRange(0, 1) == 1) {
                this.starXY[i][2] = resources.randomRange(1, 2);
            }
            else {
                this.starXY[i][2] = -resources.randomRange(1, 2);
            }
        }
        this.starTimer = 0;
        // Every row is filled by `loadCells` before an item page is drawn.
        GameScreen.grid = new int[18][3];
        GameScreen.selectedCell = 0;
        GameScreen.tabIndex = 0;
        GameScreen.creditsScroll = 0;
        GameScreen.subScreen = 0;
        GameScreen.helpScroll = 0;
        GameScreen.introStage = 0;
        GameScreen.titleY = (short)(GameCanvas.screenHeight - 20);
        // Width of the wider label on the name screen, either a row label with " 4" or the team
        // label, plus 4 pixels of padding.
        final int labelWidth = Math.max(GameData.fontText.stringWidth(GameData.labels[18] + " 4") + 4, GameData.fontText.stringWidth(GameData.labels[17]) + 4);
        // Splits the width left beside the 81-pixel letter box and the label into thirds; for a
        // width of 176 and a label width of 40, (176 - 81 - 40 - 1) / 3 = 18.
        GameScreen.fieldX = (byte)((GameCanvas.screenWidth - 81 - labelWidth - 1) / 3);
    }
    
    /**
     * Schedules a task every 100 ms starting now. The task runs on the `Timer` thread and writes
     * statics that `paint` and `handleKey` also read and write.
     */
    public final void startTimer() {
        this.timerTask = new TimerTask() {
            public final void run() {
                GameScreen.blink = !GameScreen.blink;
                GameScreen.highlight = !GameScreen.highlight;
                // the intro screens advance every ten ticks
                if (GameScreen.state == 20 && !GameCanvas.paused) {
                    // The tick is counted before the test, so a picture stays for 11 ticks (about
                    // 1.1 s). With `maxStep` 3, stages 0–3 are shown before the title screen.
                    ++GameScreen.introTick;
                    if (GameScreen.introTick > 10) {
                        GameScreen.introTick = 0;
                        ++GameScreen.introStage;
                        if (GameScreen.introStage > GameScreen.this.maxStep) {
                            GameScreen.introStage = 0;
                            GameScreen.state = 0;
                        }
                    }
                }
            }
        };
        (this.timer = new Timer()).scheduleAtFixedRate(this.timerTask, 0L, 100L);
    }
    
    /**
     * Cancelling stops later runs, and clearing the field lets the next `startTimer` create a new
     * `Timer`; `System.gc` only asks the VM to collect.
     */
    public final void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.timerTask != null) {
            this.timerTask = null;
        }
        System.gc();
    }
    
    /**
     * Fills the background, draws the screen chosen by `state`, and lays the pause overlay on top
     * when paused. Any exception during drawing is caught and dropped, so a failed draw leaves a
     * partial frame.
     */
    public final void paint(final Graphics graphics) {
        final int width = GameCanvas.screenWidth;
        final int height = GameCanvas.screenHeight;
        try {
            graphics.setColor(92, 81, 186);
            graphics.fillRect(0, 0, width, height);
            // While paused, cursors are drawn in their "off" phase; the timer flips the flags back
            // on its next tick.
            if (GameCanvas.paused) {
                GameScreen.blink = false;
                GameScreen.highlight = false;
            }
            switch (GameScreen.state) {
                // Title screen: logo centred, with the quit question under it when asked.
                case 0: {
                    graphics.drawImage(GameData.logoImage, width / 2 - GameData.logoImage.getWidth() / 2, height / 2 - GameData.logoImage.getHeight() / 2, 20);
                    graphics.setColor(16776960);
                    if (GameScreen.exitPrompt) {
                        final String text = GameData.labels[56];
                        GameData.fontText.drawString(graphics, text, width / 2 - GameData.fontText.stringWidth(text) / 2, GameScreen.titleY);
                    }
                    GameData.drawBorder(graphics);
                    GameData.drawFooter(graphics);
                    break;
                }
                case 1: {
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Hides the `>> <<` selection markers for this frame while the quit question
                    // is up.
                    if (GameScreen.exitPrompt) {
                        GameScreen.blink = false;
                    }
                    this.drawStars(graphics);
                    graphics.drawImage(GameData.logoImage, width >> 1, 5, 17);
                    String string;
                    // Rows 0 and 1 have fixed text; row i from 2 on uses `labels[i + 6]`, so row 2
                    // uses `labels[8]` and row 5 uses `labels[11]`, the same labels used as titles
                    // by the setup and credits screens.
                    for (int i = 0; i < this.menuItemCount; ++i) {
                        if (i == 0) {
                            string = "BUY GAME";
                        }
                        else if (i == 1) {
                            string = "START TRIAL";
                        }
                        else {
                            string = GameData.labels[7 + i - 1];
                        }
                        final String plain = string;
                        if (GameScreen.menuIndex == i && GameScreen.blink) {
                            string = ">> " + string + " <<";
                        }
                        // Rows 0 and 1 always draw their plain text with their own sprite font,
                        // and only the selected one also draws the marked text with `fontText`.
                        // All rows are centred by `fontText` width.
                        if (i < 2) {
                            if (i == GameScreen.menuIndex) {
                                GameData.fontText.drawString(graphics, string, (width >> 1) - (GameData.fontText.stringWidth(string) >> 1), GameData.menuLineHeight * i + GameData.firstLineY);
                            }
                            if (i == 0) {
                                GameData.x2Sprite.drawString(graphics, plain, (width >> 1) - (GameData.fontText.stringWidth(plain) >> 1), GameData.menuLineHeight * i + GameData.firstLineY);
                            }
                            else if (i == 1) {
                                GameData.x3Sprite.drawString(graphics, plain, (width >> 1) - (GameData.fontText.stringWidth(plain) >> 1), GameData.menuLineHeight * i + GameData.firstLineY);
                            }
                        }
                        else if (i == 2) {
                            GameData.x4Sprite.drawString(graphics, string, (width >> 1) - (GameData.fontText.stringWidth(string) >> 1), GameData.menuLineHeight * i + GameData.firstLineY);
                        }
                        else {
                            GameData.fontText.drawString(graphics, string, (width >> 1) - (GameData.fontText.stringWidth(string) >> 1), GameData.menuLineHeight * i + GameData.firstLineY);
                        }
                    }
                    graphics.setColor(16777215);
                    // An empty string is drawn when no question is shown, so the same draw call
                    // serves both cases.
                    String exitQuestion;
                    if (GameScreen.exitPrompt) {
                        exitQuestion = GameData.labels[56];
                    }
                    else {
                        exitQuestion = "";
                    }
                    GameData.fontText.drawString(graphics, exitQuestion, (width >> 1) - (GameData.fontText.stringWidth(exitQuestion) >> 1), GameScreen.titleY);
                    GameData.drawBorder(graphics);
                    GameData.drawFooter(graphics);
                    break;
                }
                // Game setup screen: page 0 lists four player slots and page 1 lists five rule
                // settings.
                case 4: {
                    // Keeps the selection box and arrows shown while a player type is being
                    // changed.
                    if (GameScreen.editing) {
                        GameScreen.blink = true;
                    }
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.drawStars(graphics);
                    final String title = GameData.labels[8] + " " + (GameScreen.subScreen + 1);
                    GameData.fontText.drawString(graphics, title, (width >> 1) - (GameData.fontText.stringWidth(title) >> 1), 8);
                    if (GameScreen.subScreen == 0) {
                        // The subtraction happens before the shift, so this is a quarter of the
                        // width left after the fixed columns; for width 176 and a "0/0" width of
                        // 15, (176 - 71 - 15) >> 2 = 22 and `countX` = 44 + 62 = 106.
                        final int left = width - 71 - GameData.fontText.stringWidth("0/0") >> 2;
                        final int countX = (left << 1) + 62;
                        GameData.fontText.drawString(graphics, GameData.labels[17], left, 30);
                        GameData.fontText.drawString(graphics, GameData.labels[42], countX - 6, 30);
                        // Total of all four team sizes against the limit of 9 that the size and
                        // type keys enforce.
                        GameData.fontText.drawString(graphics, (GameData.teamSizes[0] + GameData.teamSizes[1] + GameData.teamSizes[2] + GameData.teamSizes[3]) + "/9", countX, 43);
                        final String colorLabel = GameData.labels[41];
                        GameData.fontText.drawString(graphics, colorLabel, GameCanvas.screenWidth - left - (GameData.fontText.stringWidth(colorLabel) >> 1) - 3, 30);
                        for (int j = 0; j < 4; ++j) {
                            drawBox(graphics, left, 70 + j * 25, 50, 15);
                            drawBox(graphics, left + 52, 70 + j * 25, 10, 15);
                            // Types 0–3 show H and types 4–8 show 1–5 (type minus 3); type 9 shows
                            // no marker and no name.
                            switch (GameData.playerTypes[j]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3: {
                                    GameData.fontTiny.drawString(graphics, "H", left + 55, 73 + j * 25);
                                    break;
                                }
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8: {
                                    GameData.fontTiny.drawString(graphics, "" + (GameData.playerTypes[j] - 3), left + 55, 73 + j * 25);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (GameData.playerTypes[j] < 9) {
                                // The displayed name is `playerNames[type * 5]`, so type 2 reads
                                // entry 10.
                                GameData.fontTiny.drawString(graphics, this.resources.playerNames[GameData.playerTypes[j] * 5], left + 3, 73 + j * 25);
                            }
                            // Colour swatch: an outlined 9×9 box filled with
                            // `teamColors[playerColorIndex[j]]`.
                            drawBox(graphics, width - left - 9, 73 + j * 25, 9, 9);
                            graphics.setColor(GameData.teamColors[GameData.playerColorIndex[j]]);
                            graphics.fillRect(width - left - 8, 74 + j * 25, 8, 8);
                            if (GameScreen.cursor == 8 + j && GameScreen.blink) {
                                graphics.setColor(16777215);
                                graphics.drawRect(width - left - 9, 73 + j * 25, 9, 9);
                            }
                            // The size count blinks by being skipped while the cursor sits on it
                            // and `blink` is true.
                            if (GameScreen.cursor != 12 + j) {
                                GameData.fontText.drawString(graphics, GameData.teamSizes[j] + "/4", countX, 69 + j * 25);
                            }
                            else if (!GameScreen.blink) {
                                GameData.fontText.drawString(graphics, GameData.teamSizes[j] + "/4", countX, 69 + j * 25);
                            }
                        }
                        final byte cursor = GameScreen.cursor;
                        if (GameScreen.blink) {
                            // Only cursors 0–3 get a box outline; while editing, arrows are drawn
                            // 7 pixels above and 2 pixels below the box.
                            if (GameScreen.cursor < 4) {
                                graphics.setColor(16777215);
                                graphics.drawRect(left, 70 + cursor * 25, 50, 15);
                            }
                            if (GameScreen.editing) {
                                GameData.arrowSprite.drawFrame(graphics, 0, left + 20, 63 + cursor * 25);
                                GameData.arrowSprite.drawFrame(graphics, 1, left + 20, 87 + cursor * 25);
                            }
                        }
                        // Hint line: one label for type boxes, one for colour squares and one for
                        // size counts; other cursor values show nothing.
                        String hint = null;
                        switch (GameScreen.cursor) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                hint = GameData.labels[40];
                                break;
                            }
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                hint = GameData.labels[41];
                                break;
                            }
                            case 12:
                            case 13:
                            case 14:
                            case 15: {
                                hint = GameData.labels[42];
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (hint != null) {
                            GameData.fontText.drawString(graphics, hint, (width >> 1) - (GameData.fontText.stringWidth(hint) >> 1), GameScreen.titleY);
                        }
                    }
                    else {
                        int labelX;
                        // Centres a sample line, label plus a typical value, and uses the same
                        // margin on both sides: labels start at `labelX` and values end at `width
                        // - labelX`. Modes 1 and 4 measure the round-time line, other modes the
                        // bonus line.
                        if (GameData.gameMode == 1 || GameData.gameMode == 4) {
                            labelX = width - GameData.fontText.stringWidth(GameData.labels[20] + ": 30") >> 1;
                        }
                        else {
                            labelX = width - GameData.fontText.stringWidth(GameData.labels[21] + ":   100") >> 1;
                        }
                        if (GameScreen.blink) {
                            final String marker = ">>";
                            // Rows are 20 pixels apart from y 45, matching the five settings drawn
                            // below.
                            GameData.fontText.drawString(graphics, marker, labelX - GameData.fontText.stringWidth(marker) - 2, 45 + GameScreen.cursor * 20);
                        }
                        final String turnTimeLabel = GameData.labels[19] + ":";
                        GameData.fontText.drawString(graphics, turnTimeLabel, labelX, 45);
                        final String turnSeconds = "" + GameData.turnTime();
                        GameData.fontText.drawString(graphics, turnSeconds, width - GameData.fontText.stringWidth(turnSeconds) - labelX, 45);
                        final String roundTimeLabel = GameData.labels[20] + ":";
                        GameData.fontText.drawString(graphics, roundTimeLabel, labelX, 65);
                        // The round limit is in seconds and is shown in whole minutes.
                        final String minutes = "" + GameScreen2.getRoundTimeLimit() / 60;
                        GameData.fontText.drawString(graphics, minutes, width - GameData.fontText.stringWidth(minutes) - labelX, 65);
                        final String energyLabel = GameData.labels[21] + ":";
                        GameData.fontText.drawString(graphics, energyLabel, labelX, 85);
                        // `bonusTier` 0, 1 and 2 display as 100, 150 and 200.
                        final String bonus = "" + (100 + GameData.bonusTier * 50);
                        GameData.fontText.drawString(graphics, bonus, width - GameData.fontText.stringWidth(bonus) - labelX, 85);
                        final String levelLabel = GameData.labels[22] + ":";
                        GameData.fontText.drawString(graphics, levelLabel, labelX, 105);
                        // Difficulty is stored from 0 and shown from 1.
                        final String level = "" + (GameData.difficulty + 1);
                        GameData.fontText.drawString(graphics, level, width - GameData.fontText.stringWidth(level) - labelX, 105);
                        final String landscapeLabel = GameData.labels[45] + ":";
                        GameData.fontText.drawString(graphics, landscapeLabel, labelX, 125);
                        String mode;
                        if (GameData.hardMode) {
                            mode = GameData.labels[43];
                        }
                        else {
                            mode = GameData.labels[44];
                        }
                        GameData.fontText.drawString(graphics, mode, width - GameData.fontText.stringWidth(mode) - labelX - 0, 125);
                    }
                    // `isValid` also clamps the team sizes while drawing. The footer appears only
                    // when the setup is valid, which is the same test the forward key uses before
                    // leaving the page.
                    if (isValid()) {
                        if (GameScreen.subScreen == 0) {
                            GameData.drawFooter(graphics);
                        }
                        else {
                            GameData.drawFooter(graphics);
                        }
                    }
                    if (GameScreen.subScreen == 0) {
                        GameData.drawBorder(graphics);
                        break;
                    }
                    GameData.drawBorder(graphics);
                    break;
                }
                // Options screen: three rows from `labels[12]` to `labels[14]`, the third with the
                // current music state appended.
                case 5: {
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.drawStars(graphics);
                    final String title = GameData.labels[9];
                    GameData.fontText.drawString(graphics, title, (width >> 1) - (GameData.fontText.stringWidth(title) >> 1), 8);
                    String musicState;
                    if (GameData.musicOn) {
                        musicState = GameData.labels[15];
                    }
                    else {
                        musicState = GameData.labels[16];
                    }
                    for (int k = 0; k < 3; ++k) {
                        String item = GameData.labels[12 + k];
                        if (k == 2) {
                            item = item + ": " + musicState;
                        }
                        String shown = item;
                        if (GameScreen.optionIndex == k && GameScreen.blink) {
                            if (k == 2) {
                                shown = ">> " + GameData.labels[12 + k] + ": " + musicState + " <<";
                            }
                            else {
                                shown = ">> " + GameData.labels[12 + k] + " <<";
                            }
                        }
                        // The first two rows use `x4Sprite` and are centred by that font's own
                        // width; the music row uses `fontText`.
                        if (k == 0 || k == 1) {
                            GameData.x4Sprite.drawString(graphics, shown, (width >> 1) - (GameData.x4Sprite.stringWidth(shown) >> 1) - 1, GameData.menuLineHeight * k + GameData.firstLineY);
                        }
                        else {
                            GameData.fontText.drawString(graphics, shown, (width >> 1) - (GameData.fontText.stringWidth(shown) >> 1) - 1, GameData.menuLineHeight * k + GameData.firstLineY);
                        }
                    }
                    graphics.setColor(16777215);
                    GameData.drawBorder(graphics);
                    // The footer is left out while the music row is selected.
                    if (GameScreen.optionIndex != 2) {
                        GameData.drawFooter(graphics);
                        break;
                    }
                    break;
                }
                case 8: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameData.drawBorder(graphics);
                    break;
                }
                // Name entry: a team-name box and four row boxes, each 81 pixels wide and split
                // into eight 10-pixel letter cells.
                case 10: {
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.drawStars(graphics);
                    final String title = GameData.labels[12];
                    GameData.fontText.drawString(graphics, title, (width >> 1) - (GameData.fontText.stringWidth(title) >> 1) - 1, 8);
                    // Right-aligns the letter boxes, leaving `fieldX` pixels at the right edge.
                    final int boxX = width - GameScreen.fieldX - 81;
                    graphics.setColor(9211020);
                    graphics.drawRect(boxX, GameScreen.fieldY, 81, 11);
                    graphics.setColor(5910339);
                    graphics.fillRect(boxX + 1, GameScreen.fieldY + 1, 80, 10);
                    graphics.setColor(16776960);
                    final String teamLabel = GameData.labels[17];
                    GameData.fontText.drawString(graphics, teamLabel, GameScreen.fieldX - 2, GameScreen.fieldY - 2);
                    for (int c = 0; c < 8; ++c) {
                        final String letter = "" + this.names[0].charAt(c);
                        GameData.fontTiny.drawString(graphics, letter, boxX + 1 + c * 10 + 2, GameScreen.fieldY + 1);
                    }
                    if (GameScreen.nameRow == 0 && GameScreen.blink) {
                        graphics.setColor(16777215);
                        graphics.drawRect(boxX, GameScreen.fieldY, 81, 11);
                    }
                    for (int row = 0; row < 4; ++row) {
                        graphics.setColor(9211020);
                        graphics.drawRect(boxX, GameScreen.fieldY + 32 + row * 28, 81, 11);
                        graphics.setColor(5910339);
                        graphics.fillRect(boxX + 1, GameScreen.fieldY + 32 + row * 28 + 1, 80, 10);
                        graphics.setColor(16776960);
                        final String wormLabel = GameData.labels[18] + " " + (row + 1);
                        GameData.fontText.drawString(graphics, wormLabel, GameScreen.fieldX - 2, GameScreen.fieldY + 32 + row * 28 - 2);
                        for (int c = 0; c < 8; ++c) {
                            final String letter = "" + this.names[row + 1].charAt(c);
                            GameData.fontTiny.drawString(graphics, letter, boxX + 1 + c * 10 + 2, GameScreen.fieldY + 32 + row * 28 + 1);
                        }
                        if (GameScreen.nameRow == row + 1 && GameScreen.blink) {
                            graphics.setColor(16777215);
                            graphics.drawRect(boxX, GameScreen.fieldY + 32 + row * 28, 81, 11);
                        }
                    }
                    // The letter cursor outlines one cell, with arrows 8 pixels above and 14
                    // pixels below it, and alternates white and yellow with `highlight`.
                    if (GameScreen.editingName) {
                        if (GameScreen.highlight) {
                            graphics.setColor(16777215);
                        }
                        else {
                            graphics.setColor(16776960);
                        }
                        if (GameScreen.nameRow != 0) {
                            graphics.drawRect(boxX + GameScreen.nameColumn * 10, GameScreen.fieldY + 32 + (GameScreen.nameRow - 1) * 28, 10, 11);
                            GameData.arrowSprite.drawFrame(graphics, 0, boxX + GameScreen.nameColumn * 10, GameScreen.fieldY + 32 + (GameScreen.nameRow - 1) * 28 - 8);
                            GameData.arrowSprite.drawFrame(graphics, 1, boxX + GameScreen.nameColumn * 10, GameScreen.fieldY + 32 + (GameScreen.nameRow - 1) * 28 + 14);
                        }
                        else {
                            graphics.drawRect(boxX + GameScreen.nameColumn * 10, GameScreen.fieldY, 10, 11);
                            GameData.arrowSprite.drawFrame(graphics, 0, boxX + GameScreen.nameColumn * 10, GameScreen.fieldY - 8);
                            GameData.arrowSprite.drawFrame(graphics, 1, boxX + GameScreen.nameColumn * 10, GameScreen.fieldY + 14);
                        }
                    }
                    GameData.drawFooter(graphics);
                    break;
                }
                case 11: {
                    // Screens 11, 14 and 15 draw the item grid with bar styles 1, 0 and 2; which
                    // `savedGrid` column each one edits is decided in `handleKey`.
                    this.drawCellGrid(graphics, (byte)1);
                    break;
                }
                case 12: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameData.drawBorder(graphics);
                    break;
                }
                case 13: {
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameData.drawBorder(graphics);
                    break;
                }
                case 14: {
                    this.drawCellGrid(graphics, (byte)0);
                    break;
                }
                case 15: {
                    this.drawCellGrid(graphics, (byte)2);
                    break;
                }
                case 16: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameData.drawBorder(graphics);
                    break;
                }
                case 17: {
                    graphics.setColor(102, 91, 196);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.drawStars(graphics);
                    for (int line = 0; line < 3; ++line) {
                        final String heading = GameData.labels[1 + line];
                        GameData.fontText.drawString(graphics, heading, (width >> 1) - (GameData.fontText.stringWidth(heading) >> 1), 5 + line * 15);
                    }
                    // Help: three heading lines, then a boxed text area from y 62 with 8-pixel
                    // lines; a 208-pixel-high screen fits (208 - 89) >> 3 = 14 lines.
                    drawBox(graphics, 10, 62, width - 20, height - 52 - 35);
                    final int pageLines = height - 52 - 37 >> 3;
                    int lastLine = GameScreen.helpScroll + pageLines;
                    // Scrolling past the end is corrected here: the window is pulled back so it
                    // ends at the last wrapped line.
                    if (lastLine > this.helpLines.length - 1) {
                        GameScreen.helpScroll = (lastLine = this.helpLines.length - 1) - pageLines;
                    }
                    int drawn = 0;
                    for (int line = GameScreen.helpScroll; line < lastLine; ++line) {
                        GameData.fontTiny.drawString(graphics, this.helpLines[line], 14, 64 + drawn * 8);
                        ++drawn;
                    }
                    // Arrows appear only when there is text above or below the window.
                    if (GameScreen.helpScroll != 0) {
                        GameData.arrowSprite.drawFrame(graphics, 0, (width >> 1) - 4, 54);
                    }
                    if (lastLine < this.helpLines.length - 1) {
                        GameData.arrowSprite.drawFrame(graphics, 1, (width >> 1) - 4, height - 15);
                    }
                    GameData.drawBorder(graphics);
                    break;
                }
                case 18: {
                    graphics.setColor(92, 81, 186);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    this.drawStars(graphics);
                    String title;
                    if (GameScreen.blink) {
                        title = "< " + GameData.labels[11] + " " + (GameScreen.tabIndex + 1) + " >";
                    }
                    else {
                        title = GameData.labels[11] + " " + (GameScreen.tabIndex + 1);
                    }
                    GameData.fontText.drawString(graphics, title, (width >> 1) - (GameData.fontText.stringWidth(title) >> 1), 8);
                    drawBox(graphics, 10, 32, width - 20, height - 54);
                    // Credits area from y 32; a 208-pixel-high screen fits (208 - 58) >> 3 = 18
                    // lines.
                    final int pageLines = height - 58 >> 3;
                    int lastLine = GameScreen.creditsScroll + pageLines;
                    if (lastLine > this.creditsLines.length - 1) {
                        lastLine = this.creditsLines.length - 1;
                        // The window is pulled back only when the text is longer than one page;
                        // otherwise scrolling resets to the top.
                        GameScreen.creditsScroll = ((pageLines < this.creditsLines.length - 1) ? (lastLine - pageLines) : 0);
                    }
                    int drawn = 0;
                    for (int line = GameScreen.creditsScroll; line < lastLine; ++line) {
                        GameData.fontTiny.drawString(graphics, this.creditsLines[line], 14, 34 + drawn * 8);
                        ++drawn;
                    }
                    if (GameScreen.creditsScroll != 0) {
                        GameData.arrowSprite.drawFrame(graphics, 0, (width >> 1) - 4, 24);
                    }
                    if (lastLine < this.creditsLines.length - 1) {
                        GameData.arrowSprite.drawFrame(graphics, 1, (width >> 1) - 4, height - 15);
                    }
                    GameData.drawBorder(graphics);
                    break;
                }
                case 20: {
                    // Intro pictures in timer order: a title sprite on white, a splash image, a
                    // subtitle sprite and a footer sprite, each on its own background colour.
                    switch (GameScreen.introStage) {
                        case 0: {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, width, height);
                            GameData.titleSprite.drawFrame(graphics, 0, (width >> 1) - (GameData.titleSprite.tileWidth >> 1), (height >> 1) - (GameData.titleSprite.tileHeight >> 1));
                            break;
                        }
                        case 1: {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, width, height);
                            try {
                                // The splash image is loaded on its first frame and kept on the
                                // canvas; if loading fails the exception is dropped and the screen
                                // stays white.
                                if (this.game.splashImage == null) {
                                    final GameCanvas game = this.game;
                                    game.splashImage = Image.createImage("/telstra.png");
                                    this.game.splashImage.getHeight();
                                }
                                graphics.drawImage(this.game.splashImage, width >> 1, height >> 1, 3);
                            }
                            catch (Exception ex) {}
                            break;
                        }
                        case 2: {
                            // Drops the splash image reference once the next picture is up, so it
                            // can be reclaimed.
                            this.game.splashImage = null;
                            graphics.setColor(7963813);
                            graphics.fillRect(0, 0, width, height);
                            GameData.subtitleSprite.drawFrame(graphics, 0, (width >> 1) - (GameData.subtitleSprite.tileWidth >> 1), (height >> 1) - (GameData.subtitleSprite.tileHeight >> 1));
                            break;
                        }
                        case 3: {
                            graphics.setColor(3628466);
                            graphics.fillRect(0, 0, width, height);
                            GameData.footerSprite.drawFrame(graphics, 0, (width >> 1) - (GameData.footerSprite.tileWidth >> 1), (height >> 1) - (GameData.footerSprite.tileHeight >> 1));
                            break;
                        }
                    }
                    break;
                }
            }
            // The pause overlay is drawn last so it covers whichever screen is active.
            if (GameCanvas.paused) {
                this.drawBackground(graphics);
            }
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Swaps players 2 and 3 only when no neighbouring slots share a colour, counting slot 3 and
     * slot 0 as neighbours; for colours 0, 1, 0, 1 the swap gives 0, 1, 1, 0. Any matching pair
     * leaves the order unchanged.
     */
    private void arrangeTeams() {
        if (GameData.playerColorIndex[0] == GameData.playerColorIndex[3]) {
            return;
        }
        if (GameData.playerColorIndex[0] == GameData.playerColorIndex[1]) {
            return;
        }
        if (GameData.playerColorIndex[1] == GameData.playerColorIndex[2]) {
            return;
        }
        if (GameData.playerColorIndex[2] == GameData.playerColorIndex[3]) {
            return;
        }
        swapLastPlayers();
    }
    
    /**
     * Moves type, colour and team size together so that each slot keeps a consistent set of
     * values.
     */
    private static void swapLastPlayers() {
        final int type = GameData.playerTypes[3];
        final int color = GameData.playerColorIndex[3];
        final int size = GameData.teamSizes[3];
        GameData.playerTypes[3] = GameData.playerTypes[2];
        GameData.playerColorIndex[3] = GameData.playerColorIndex[2];
        GameData.teamSizes[3] = GameData.teamSizes[2];
        GameData.playerTypes[2] = type;
        GameData.playerColorIndex[2] = color;
        GameData.teamSizes[2] = size;
    }
    
    /**
     * Key codes 50, 56, 52, 54 and 53 are the 2, 8, 4, 6 and 5 digit keys, and actions 1, 6, 2, 5
     * and 8 are the MIDP up, down, left, right and fire game actions, so either kind moves or
     * selects. Code -7 moves forward and -6 goes back or toggles the quit question.
     */
    public final void handleKey(final int keyCode, final int action) {
        // While paused, every other key is ignored.
        if (!GameCanvas.paused) {
            // Canvas state 17 is the message screen the trial menu entry opens; its two keys lead
            // to canvas states 11 and 10 and clear the messages.
            if (GameCanvas.state == 17) {
                if (keyCode == -6) {
                    this.game.setState((byte)11);
                    this.game.clearMessages();
                }
                else if (keyCode == -7) {
                    this.game.setState((byte)10);
                    this.game.clearMessages();
                }
            }
            else if (GameCanvas.state == 18) {
                if (keyCode == -6) {
                    this.game.openLink();
                }
                else if (keyCode == -7) {
                    this.game.setState((byte)10);
                    this.game.clearMessages();
                }
            }
            else {
                switch (GameScreen.state) {
                    // A select key either quits, when the question is up, or opens the main menu
                    // and releases the intro sprites, which are not drawn again.
                    case 0: {
                        if (keyCode == 53 || action == 8 || keyCode == -7) {
                            if (GameScreen.exitPrompt) {
                                this.game.quit = true;
                            }
                            else {
                                GameScreen.state = 1;
                                GameData.releaseIntro();
                                GameData.titleSprite = null;
                                GameData.subtitleSprite = null;
                                GameData.footerSprite = null;
                            }
                        }
                        // Only -6 goes on from here, and it toggles the quit question.
                        if (keyCode != -6) {
                            return;
                        }
                        if (GameScreen.exitPrompt) {
                            GameScreen.exitPrompt = false;
                            return;
                        }
                        GameScreen.exitPrompt = true;
                        return;
                    }
                    case 1: {
                        // Menu movement is locked while the quit question is shown; `menuIndex`
                        // wraps, so up from 0 goes to 5.
                        if (!GameScreen.exitPrompt) {
                            if (keyCode == 50 || action == 1) {
                                --GameScreen.menuIndex;
                                if (GameScreen.menuIndex < 0) {
                                    GameScreen.menuIndex = (byte)(this.menuItemCount - 1);
                                }
                            }
                            if (keyCode == 56 || action == 6) {
                                ++GameScreen.menuIndex;
                                if (GameScreen.menuIndex >= this.menuItemCount) {
                                    GameScreen.menuIndex = 0;
                                }
                            }
                        }
                        if (keyCode == -6) {
                            if (GameScreen.exitPrompt) {
                                GameScreen.exitPrompt = false;
                            }
                            else {
                                GameScreen.exitPrompt = true;
                            }
                        }
                        // Select keys act on the menu only when no question is up; with the
                        // question up they quit.
                        if (keyCode != 53 && action != 8 && keyCode != -7) {
                            break;
                        }
                        if (!GameScreen.exitPrompt) {
                            switch (GameScreen.menuIndex) {
                                case 0: {
                                    this.game.openLink();
                                    break;
                                }
                                // The trial sets difficulty 1 and the harder landscape, resets the
                                // players, gives slot 0 type 0 and slot 1 type 8 with four each,
                                // then shows the trial message screen.
                                case 1: {
                                    // trial game: two preset players
                                    GameData.difficulty = 1;
                                    GameData.hardMode = true;
                                    GameData.resetPlayers();
                                    GameData.playerTypes[0] = 0;
                                    GameData.teamSizes[0] = 4;
                                    GameData.playerTypes[1] = 8;
                                    GameData.teamSizes[1] = 4;
                                    final GameCanvas game = this.game;
                                    final String[] messages = this.game.SPLASH1;
                                    game.setMessages(messages, "START TRIAL", "MAIN MENU");
                                    this.game.setState((byte)17);
                                    break;
                                }
                                case 3: {
                                    GameScreen.state = 5;
                                    break;
                                }
                                case 4: {
                                    // Text is wrapped to the screen width minus 30 pixels, with
                                    // `maxHeight` 900 and a gap of 2 sizing the line buffer.
                                    this.helpLines = wrapText(GameData.fontTiny, GameData.helpText, GameCanvas.screenWidth - 30, 900, 2);
                                    GameScreen.state = 17;
                                    break;
                                }
                                case 5: {
                                    final String text = GameData.labels[50 + GameScreen.tabIndex];
                                    this.creditsLines = wrapText(GameData.fontTiny, text, GameCanvas.screenWidth - 30, 900, 2);
                                    GameScreen.state = 18;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        this.game.quit = true;
                        break;
                    }
                    case 4: {
                        // Page 0 without editing moves the cursor through the table; for example,
                        // from 0 up goes to 3, left to 8 and right to 12.
                        if (GameScreen.subScreen == 0) {
                            if (!GameScreen.editing) {
                                if (keyCode == 50 || action == 1) {
                                    GameScreen.cursor = GameScreen.nextCursor[GameScreen.cursor][0];
                                }
                                if (keyCode == 56 || action == 6) {
                                    GameScreen.cursor = GameScreen.nextCursor[GameScreen.cursor][1];
                                }
                                if (keyCode == 52 || action == 2) {
                                    GameScreen.cursor = GameScreen.nextCursor[GameScreen.cursor][2];
                                }
                                if (keyCode == 54 || action == 5) {
                                    GameScreen.cursor = GameScreen.nextCursor[GameScreen.cursor][3];
                                }
                            }
                            else {
                                // Player 0's type cannot be changed here; other players step
                                // through the types that are not taken.
                                if ((keyCode == 50 || action == 1) && GameScreen.cursor != 0) {
                                    previousPlayerType();
                                }
                                if ((keyCode == 56 || action == 6) && GameScreen.cursor != 0) {
                                    nextPlayerType();
                                }
                            }
                            if (keyCode == 53 || action == 8) {
                                switch (GameScreen.cursor) {
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15: {
                                        // Team size cycles 1–4. When the total is already 9 or
                                        // more, a size of 2 or more drops to 1 instead of growing;
                                        // for sizes 4, 4, 1, 0 selecting player 0 gives 1, 4, 1,
                                        // 0.
                                        if (GameData.teamSizes[0] + GameData.teamSizes[1] + GameData.teamSizes[2] + GameData.teamSizes[3] >= 9) {
                                            if (GameData.teamSizes[GameScreen.cursor - 12] >= 2) {
                                                GameData.teamSizes[GameScreen.cursor - 12] = 1;
                                            }
                                            break;
                                        }
                                        if (++GameData.teamSizes[GameScreen.cursor - 12] >= 5) {
                                            GameData.teamSizes[GameScreen.cursor - 12] = 1;
                                            break;
                                        }
                                        break;
                                    }
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11: {
                                        // The colour index cycles 0–3.
                                        if (++GameData.playerColorIndex[GameScreen.cursor - 8] >= 4) {
                                            GameData.playerColorIndex[GameScreen.cursor - 8] = 0;
                                            break;
                                        }
                                        break;
                                    }
                                    default: {
                                        // Any other cursor, including the type boxes, toggles type
                                        // editing.
                                        GameScreen.editing = !GameScreen.editing;
                                        break;
                                    }
                                }
                            }
                        }
                        else {
                            // On page 1 the cursor wraps over the five setting rows.
                            if (keyCode == 50 || action == 1) {
                                --GameScreen.cursor;
                                if (GameScreen.cursor < 0) {
                                    GameScreen.cursor += 5;
                                }
                            }
                            if (keyCode == 56 || action == 6) {
                                ++GameScreen.cursor;
                                if (GameScreen.cursor > 4) {
                                    GameScreen.cursor -= 5;
                                }
                            }
                            // Select advances the chosen setting and wraps it: turn time 0–5,
                            // round setting 0–5, bonus tier 0–2, difficulty 0–1, and the landscape
                            // flag toggles.
                            if (keyCode == 53 || action == 8) {
                                switch (GameScreen.cursor) {
                                    case 0: {
                                        if (++GameData.turnTimeIndex >= 6) {
                                            GameData.turnTimeIndex = 0;
                                            break;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (++GameData.roundSetting >= 6) {
                                            GameData.roundSetting = 0;
                                            break;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (++GameData.bonusTier >= 3) {
                                            GameData.bonusTier = 0;
                                            break;
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (++GameData.difficulty >= 2) {
                                            GameData.difficulty = 0;
                                            break;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        GameData.hardMode = !GameData.hardMode;
                                        break;
                                    }
                                }
                            }
                        }
                        // The forward key works only for a valid setup. Page 0 moves on to page 1;
                        // page 1 arranges the teams, resets the terrain build phase, starts canvas
                        // state 11 and leaves the cursors ready for the next setup.
                        if (keyCode == -7 && isValid()) {
                            if (GameScreen.subScreen == 0) {
                                GameScreen.subScreen = GameScreen.subScreen + 1;
                                GameScreen.cursor = 0;
                                GameScreen.editing = false;
                            }
                            else {
                                arrangeTeams();
                                Terrain.buildPhase = 0;
                                this.game.setState((byte)11);
                                GameScreen.subScreen = 0;
                                GameScreen.cursor = 1;
                            }
                        }
                        // Back from page 0 returns to the menu and clears cursors and taken types;
                        // from page 1 it returns to page 0.
                        if (keyCode == -6) {
                            if (GameScreen.subScreen == 0) {
                                GameScreen.editing = false;
                                GameScreen.state = 1;
                                resetState();
                                break;
                            }
                            --GameScreen.subScreen;
                            GameScreen.cursor = 0;
                            GameScreen.editing = false;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // The option row wraps over 0–2.
                        if (keyCode == 50 || action == 1) {
                            if (GameScreen.optionIndex == 0) {
                                GameScreen.optionIndex = 2;
                            }
                            else {
                                --GameScreen.optionIndex;
                            }
                        }
                        if (keyCode == 56 || action == 6) {
                            if (GameScreen.optionIndex == 2) {
                                GameScreen.optionIndex = 0;
                            }
                            else {
                                ++GameScreen.optionIndex;
                            }
                        }
                        // Leaving options stores the settings; a failed save is ignored.
                        if (keyCode == -6) {
                            GameScreen.state = 1;
                            resetState();
                            this.saveSettings();
                        }
                        // Only select or fire on the music row goes on; -7 also passes the first
                        // test, so it is turned away separately.
                        if ((keyCode != 53 && action != 8 && keyCode != -7) || GameScreen.optionIndex != 2) {
                            break;
                        }
                        if (keyCode == -7) {
                            break;
                        }
                        // Music is turned off at once, but it is started only when the game is not
                        // paused.
                        if (GameData.musicOn) {
                            this.resources.stopMusic();
                            GameData.musicOn = false;
                            break;
                        }
                        GameData.musicOn = true;
                        if (!GameCanvas.paused) {
                            this.resources.startMusic();
                            break;
                        }
                        break;
                    }
                    case 8: {
                        // Back from screen 8 goes to screen 2 and clears the cursors.
                        if (keyCode == -6) {
                            GameScreen.state = 2;
                            resetState();
                            break;
                        }
                        break;
                    }
                    case 10: {
                        // Without editing, up and down wrap over the five name rows.
                        if (!GameScreen.editingName) {
                            if (keyCode == 50 || action == 1) {
                                --GameScreen.nameRow;
                                if (GameScreen.nameRow < 0) {
                                    GameScreen.nameRow = 4;
                                }
                            }
                            if (keyCode == 56 || action == 6) {
                                ++GameScreen.nameRow;
                                if (GameScreen.nameRow > 4) {
                                    GameScreen.nameRow = 0;
                                }
                            }
                        }
                        else {
                            // letters cycle through space, 0-9 and A-Z
                            if (keyCode == 50 || action == 1) {
                                // Up steps a letter forward through space, 0–9, A–Z and back to
                                // space: ' ' + 1 is '!', which becomes '0'; '9' + 1 is ':', which
                                // becomes 'A'; 'Z' + 1 becomes ' '.
                                char letter = (char)(this.names[GameScreen.nameRow].charAt(GameScreen.nameColumn) + 1);
                                if (letter > 'Z') {
                                    letter = ' ';
                                }
                                if (letter == '!') {
                                    letter = '0';
                                }
                                if (letter > '9' && letter < 'A') {
                                    letter = 'A';
                                }
                                final char[] letters = this.names[GameScreen.nameRow].toCharArray();
                                letters[GameScreen.nameColumn] = letter;
                                this.names[GameScreen.nameRow] = new String(letters);
                            }
                            if (keyCode == 56 || action == 6) {
                                // Down reverses that order: 'A' - 1 becomes '9', '0' - 1 becomes '
                                // ', and ' ' - 1 (0x1F) becomes 'Z'.
                                char letter = (char)(this.names[GameScreen.nameRow].charAt(GameScreen.nameColumn) - 1);
                                if (letter < 'A' && letter > '9') {
                                    letter = '9';
                                }
                                if (letter < '0' && letter > ' ') {
                                    letter = ' ';
                                }
                                if (letter == '\u001f') {
                                    letter = 'Z';
                                }
                                final char[] letters = this.names[GameScreen.nameRow].toCharArray();
                                letters[GameScreen.nameColumn] = letter;
                                this.names[GameScreen.nameRow] = new String(letters);
                            }
                            // The letter column stops at 0 and 7 instead of wrapping.
                            if (keyCode == 52 || action == 2) {
                                --GameScreen.nameColumn;
                                if (GameScreen.nameColumn < 0) {
                                    GameScreen.nameColumn = 0;
                                }
                            }
                            if (keyCode == 54 || action == 5) {
                                ++GameScreen.nameColumn;
                                if (GameScreen.nameColumn > 7) {
                                    GameScreen.nameColumn = 7;
                                }
                            }
                        }
                        if (keyCode == -7) {
                            // store the names without trailing spaces
                            for (int i = 0; i < 5; ++i) {
                                // Finds the last non-space character from index 7 down to 1, so
                                // index 0 is always kept: "AB      " gives lastChar 1 and stores
                                // "AB", and an all-space buffer stores a single space.
                                int lastChar = 0;
                                for (int j = 7; j > 0; --j) {
                                    if (this.names[i].charAt(j) != ' ') {
                                        lastChar = j;
                                        break;
                                    }
                                }
                                this.resources.playerNames[i] = this.names[i].substring(0, lastChar + 1);
                            }
                            // Saving ends editing, returns to options and stores the settings.
                            GameScreen.editingName = false;
                            GameScreen.state = 5;
                            this.saveSettings();
                            resetState();
                        }
                        // Select starts editing at the first letter, or ends it.
                        if (keyCode != 53 && action != 8) {
                            break;
                        }
                        if (!GameScreen.editingName) {
                            GameScreen.nameColumn = 0;
                            GameScreen.editingName = true;
                            break;
                        }
                        GameScreen.editingName = false;
                        break;
                    }
                    case 11: {
                        // Screen 11 edits `savedGrid` column 0 with values -1 to 9, where -1 is
                        // drawn as infinity; up and down wrap the selection over the title and
                        // rows 1 to 12.
                        if (keyCode == 50 || action == 1) {
                            --GameScreen.selectedCell;
                            if (GameScreen.selectedCell < 0) {
                                GameScreen.selectedCell = 12;
                            }
                        }
                        if (keyCode == 56 || action == 6) {
                            ++GameScreen.selectedCell;
                            if (GameScreen.selectedCell > 12) {
                                GameScreen.selectedCell = 0;
                            }
                        }
                        // On a row, left lowers the value and wraps from -1 to 9. On the title it
                        // stores this page into column 0, then loads column 1 and shows screen 15.
                        if (keyCode == 52 || action == 2) {
                            if (GameScreen.selectedCell != 0) {
                                --GameScreen.grid[GameScreen.selectedCell - 1][2];
                                if (GameScreen.grid[GameScreen.selectedCell - 1][2] < -1) {
                                    GameScreen.grid[GameScreen.selectedCell - 1][2] = 9;
                                }
                            }
                            else {
                                // Rows 0 and 1 of the grid map to `savedGrid` rows 13 and 12, and
                                // rows 2–11 map to the same rows, reversing what `loadCells`
                                // reads.
                                GameScreen.state = 15;
                                GameData.savedGrid[12][0] = (byte)GameScreen.grid[1][2];
                                GameData.savedGrid[13][0] = (byte)GameScreen.grid[0][2];
                                for (int k = 2; k < 12; ++k) {
                                    GameData.savedGrid[k][0] = (byte)GameScreen.grid[k][2];
                                }
                                loadCells((byte)2);
                            }
                        }
                        // On a row, right raises the value and wraps from 9 to -1. On the title it
                        // stores this page and loads column 2 into screen 14.
                        if (keyCode == 54 || action == 5) {
                            if (GameScreen.selectedCell != 0) {
                                ++GameScreen.grid[GameScreen.selectedCell - 1][2];
                                if (GameScreen.grid[GameScreen.selectedCell - 1][2] > 9) {
                                    GameScreen.grid[GameScreen.selectedCell - 1][2] = -1;
                                }
                            }
                            else {
                                GameScreen.state = 14;
                                GameData.savedGrid[12][0] = (byte)GameScreen.grid[1][2];
                                GameData.savedGrid[13][0] = (byte)GameScreen.grid[0][2];
                                for (int l = 2; l < 12; ++l) {
                                    GameData.savedGrid[l][0] = (byte)GameScreen.grid[l][2];
                                }
                                loadCells((byte)1);
                            }
                        }
                        // The forward key stores this page, returns to options and saves.
                        if (keyCode == -7) {
                            GameData.savedGrid[12][0] = (byte)GameScreen.grid[1][2];
                            GameData.savedGrid[13][0] = (byte)GameScreen.grid[0][2];
                            for (int cell = 2; cell < 12; ++cell) {
                                GameData.savedGrid[cell][0] = (byte)GameScreen.grid[cell][2];
                            }
                            this.backToOptions();
                            this.saveSettings();
                            break;
                        }
                        break;
                    }
                    // Back from screen 12 returns to options without clearing the cursors.
                    case 12: {
                        if (keyCode == -6) {
                            GameScreen.state = 5;
                            break;
                        }
                        break;
                    }
                    // Screen 14 edits `savedGrid` column 2 with values 0 to 5, matching the five
                    // segments of bar style 0.
                    case 14: {
                        if (keyCode == 50 || action == 1) {
                            --GameScreen.selectedCell;
                            if (GameScreen.selectedCell < 0) {
                                GameScreen.selectedCell = 12;
                            }
                        }
                        if (keyCode == 56 || action == 6) {
                            ++GameScreen.selectedCell;
                            if (GameScreen.selectedCell > 12) {
                                GameScreen.selectedCell = 0;
                            }
                        }
                        if (keyCode == 52 || action == 2) {
                            if (GameScreen.selectedCell != 0) {
                                --GameScreen.grid[GameScreen.selectedCell - 1][2];
                                if (GameScreen.grid[GameScreen.selectedCell - 1][2] < 0) {
                                    GameScreen.grid[GameScreen.selectedCell - 1][2] = 5;
                                }
                            }
                            else {
                                // Left goes to screen 11, loaded from column 0, and right to
                                // screen 15, so right cycles 11, 14, 15 and left cycles the other
                                // way.
                                GameScreen.state = 11;
                                GameData.savedGrid[12][2] = (byte)GameScreen.grid[1][2];
                                GameData.savedGrid[13][2] = (byte)GameScreen.grid[0][2];
                                for (int cell = 2; cell < 12; ++cell) {
                                    GameData.savedGrid[cell][2] = (byte)GameScreen.grid[cell][2];
                                }
                                loadCells((byte)0);
                            }
                        }
                        if (keyCode == 54 || action == 5) {
                            if (GameScreen.selectedCell != 0) {
                                ++GameScreen.grid[GameScreen.selectedCell - 1][2];
                                if (GameScreen.grid[GameScreen.selectedCell - 1][2] > 5) {
                                    GameScreen.grid[GameScreen.selectedCell - 1][2] = 0;
                                }
                            }
                            else {
                                GameScreen.state = 15;
                                GameData.savedGrid[12][2] = (byte)GameScreen.grid[1][2];
                                GameData.savedGrid[13][2] = (byte)GameScreen.grid[0][2];
                                for (int cell = 2; cell < 12; ++cell) {
                                    GameData.savedGrid[cell][2] = (byte)GameScreen.grid[cell][2];
                                }
                                loadCells((byte)2);
                            }
                        }
                        if (keyCode == -7) {
                            GameData.savedGrid[12][2] = (byte)GameScreen.grid[1][2];
                            GameData.savedGrid[13][2] = (byte)GameScreen.grid[0][2];
                            for (int cell = 2; cell < 12; ++cell) {
                                GameData.savedGrid[cell][2] = (byte)GameScreen.grid[cell][2];
                            }
                            this.backToOptions();
                            this.saveSettings();
                            break;
                        }
                        break;
                    }
                    // Screen 15 edits `savedGrid` column 1 with values 0 to 9; left leads to
                    // screen 14 and right to screen 11.
                    case 15: {
                        if (keyCode == 50 || action == 1) {
                            --GameScreen.selectedCell;
                            if (GameScreen.selectedCell < 0) {
                                GameScreen.selectedCell = 12;
                            }
                        }
                        if (keyCode == 56 || action == 6) {
                            ++GameScreen.selectedCell;
                            if (GameScreen.selectedCell > 12) {
                                GameScreen.selectedCell = 0;
                            }
                        }
                        if (keyCode == 52 || action == 2) {
                            if (GameScreen.selectedCell != 0) {
                                --GameScreen.grid[GameScreen.selectedCell - 1][2];
                                if (GameScreen.grid[GameScreen.selectedCell - 1][2] < 0) {
                                    GameScreen.grid[GameScreen.selectedCell - 1][2] = 9;
                                }
                            }
                            else {
                                GameScreen.state = 14;
                                GameData.savedGrid[12][1] = (byte)GameScreen.grid[1][2];
                                GameData.savedGrid[13][1] = (byte)GameScreen.grid[0][2];
                                for (int cell = 2; cell < 12; ++cell) {
                                    GameData.savedGrid[cell][1] = (byte)GameScreen.grid[cell][2];
                                }
                                loadCells((byte)1);
                            }
                        }
                        if (keyCode == 54 || action == 5) {
                            if (GameScreen.selectedCell != 0) {
                                ++GameScreen.grid[GameScreen.selectedCell - 1][2];
                                if (GameScreen.grid[GameScreen.selectedCell - 1][2] > 9) {
                                    GameScreen.grid[GameScreen.selectedCell - 1][2] = 0;
                                }
                            }
                            else {
                                GameScreen.state = 11;
                                GameData.savedGrid[12][1] = (byte)GameScreen.grid[1][2];
                                GameData.savedGrid[13][1] = (byte)GameScreen.grid[0][2];
                                for (int cell = 2; cell < 12; ++cell) {
                                    GameData.savedGrid[cell][1] = (byte)GameScreen.grid[cell][2];
                                }
                                loadCells((byte)0);
                            }
                        }
                        if (keyCode == -7) {
                            GameData.savedGrid[12][1] = (byte)GameScreen.grid[1][2];
                            GameData.savedGrid[13][1] = (byte)GameScreen.grid[0][2];
                            for (int cell = 2; cell < 12; ++cell) {
                                GameData.savedGrid[cell][1] = (byte)GameScreen.grid[cell][2];
                            }
                            this.backToOptions();
                            this.saveSettings();
                            break;
                        }
                        break;
                    }
                    case 17: {
                        // Help scrolling stops at 0 going up; going down is limited when `paint`
                        // pulls the window back at the end.
                        if (keyCode == 50 || action == 1) {
                            --GameScreen.helpScroll;
                            if (GameScreen.helpScroll < 0) {
                                GameScreen.helpScroll = 0;
                            }
                        }
                        if (keyCode == 56 || action == 6) {
                            ++GameScreen.helpScroll;
                        }
                        if (keyCode != -6) {
                            break;
                        }
                        GameScreen.helpScroll = 0;
                        GameScreen.state = 1;
                        resetState();
                        break;
                    }
                    case 18: {
                        if (keyCode == 50 || action == 1) {
                            --GameScreen.creditsScroll;
                            if (GameScreen.creditsScroll < 0) {
                                GameScreen.creditsScroll = 0;
                            }
                        }
                        if (keyCode == 56 || action == 6) {
                            ++GameScreen.creditsScroll;
                        }
                        // Changing the credits page wraps 0–2, resets scrolling and re-wraps that
                        // page's label in upper case.
                        if (keyCode == 52 || action == 2) {
                            GameScreen.creditsScroll = 0;
                            --GameScreen.tabIndex;
                            if (GameScreen.tabIndex < 0) {
                                GameScreen.tabIndex = 2;
                            }
                            this.creditsLines = wrapText(GameData.fontTiny, GameData.labels[50 + GameScreen.tabIndex].toUpperCase(), GameCanvas.screenWidth - 30, 900, 2);
                        }
                        if (keyCode == 54 || action == 5) {
                            GameScreen.creditsScroll = 0;
                            ++GameScreen.tabIndex;
                            if (GameScreen.tabIndex > 2) {
                                GameScreen.tabIndex = 0;
                            }
                            this.creditsLines = wrapText(GameData.fontTiny, GameData.labels[50 + GameScreen.tabIndex].toUpperCase(), GameCanvas.screenWidth - 30, 900, 2);
                        }
                        // Back resets the page and scroll so the credits open at the start next
                        // time.
                        if (keyCode == -6) {
                            GameScreen.tabIndex = 0;
                            GameScreen.creditsScroll = 0;
                            GameScreen.state = 1;
                            resetState();
                            break;
                        }
                        break;
                    }
                    case 19: {
                        break;
                    }
                    case 20: {
                        // Any key skips to the next intro picture and restarts its tick count.
                        // Past the last picture the stage is put back to `maxStep` and the title
                        // screen is shown.
                        final int introStage = GameScreen.introStage + 1;
                        GameScreen.introStage = introStage;
                        GameScreen.introTick = 0;
                        if (introStage > this.maxStep) {
                            GameScreen.introStage--;
                            GameScreen.state = 0;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        else if (keyCode == -7) {
            // While paused, only the forward key resumes play.
            this.game.resume();
        }
    }
    
    /**
     * Returns to the options screen and clears the menu cursors and taken types.
     */
    private void backToOptions() {
        GameScreen.state = 5;
        resetState();
    }
    
    /**
     * Refuses to turn an empty slot (type 9) into a player when all nine places are used, since
     * `isValid` would then raise that slot's size to at least 1.
     */
    private static void nextPlayerType() {
        if (GameData.teamSizes[0] + GameData.teamSizes[1] + GameData.teamSizes[2] + GameData.teamSizes[3] == 9 && GameData.playerTypes[GameScreen.cursor] == 9) {
            return;
        }
        boolean found = false;
        final int previousType = GameData.playerTypes[GameScreen.cursor];
        // skip types already taken by another player; type 9 means no player
        while (!found) {
            // Steps the type upward, wrapping 9 to 0, and takes the first one whose bit is clear.
            // For taken bits {0, 4} and current type 3, type 4 is skipped and 5 is chosen; bit 3
            // is cleared and bit 5 set.
            if (++GameData.playerTypes[GameScreen.cursor] > 9) {
                GameData.playerTypes[GameScreen.cursor] = 0;
            }
            if ((GameScreen.takenTypes & 1 << GameData.playerTypes[GameScreen.cursor]) != 1 << GameData.playerTypes[GameScreen.cursor]) {
                GameScreen.takenTypes &= ~(1 << previousType);
                if (GameData.playerTypes[GameScreen.cursor] != 9) {
                    GameScreen.takenTypes |= 1 << GameData.playerTypes[GameScreen.cursor];
                }
                found = true;
            }
        }
    }
    
    /**
     * Same search as `nextPlayerType` but downward, wrapping 0 to 9, with the same block on empty
     * slots when the total size is 9.
     */
    private static void previousPlayerType() {
        if (GameData.teamSizes[0] + GameData.teamSizes[1] + GameData.teamSizes[2] + GameData.teamSizes[3] == 9 && GameData.playerTypes[GameScreen.cursor] == 9) {
            return;
        }
        boolean found = false;
        final int previousType = GameData.playerTypes[GameScreen.cursor];
        while (!found) {
            if (--GameData.playerTypes[GameScreen.cursor] < 0) {
                GameData.playerTypes[GameScreen.cursor] = 9;
            }
            if ((GameScreen.takenTypes & 1 << GameData.playerTypes[GameScreen.cursor]) != 1 << GameData.playerTypes[GameScreen.cursor]) {
                GameScreen.takenTypes &= ~(1 << previousType);
                if (GameData.playerTypes[GameScreen.cursor] != 9) {
                    GameScreen.takenTypes |= 1 << GameData.playerTypes[GameScreen.cursor];
                }
                found = true;
            }
        }
    }
    
    /**
     * Clears every menu and setup cursor and editing flag. The taken-type mask is rebuilt from
     * player 0 only, so other slots' types count as free until changed.
     */
    public static void resetState() {
        GameScreen.menuIndex = 0;
        GameScreen.optionIndex = 0;
        GameScreen.nameRow = 0;
        GameScreen.editingName = false;
        GameScreen.nameColumn = 0;
        GameScreen.cursor = 0;
        GameScreen.editing = false;
        GameScreen.takenTypes = 0;
        GameScreen.takenTypes |= 1 << GameData.playerTypes[0];
    }
    
    /**
     * Clamps team sizes first, 1 or more for active slots and 0 for type 9, then requires at least
     * two active players, at least one type below 4, and a colour count of 2 or more. The colour
     * count rises each time the colour differs from the previous active slot's, so 1, 1, 2 counts
     * 2 and 1, 1, 1 counts 1.
     */
    private static boolean isValid() {
        boolean valid = true;
        int players = 0;
        int colorChanges = 0;
        int humans = 0;
        int lastColor = -1;
        for (int i = 0; i < 4; ++i) {
            if (GameData.playerTypes[i] < 9) {
                if (GameData.teamSizes[i] < 1) {
                    GameData.teamSizes[i] = 1;
                }
            }
            else {
                GameData.teamSizes[i] = 0;
            }
            if (GameData.playerTypes[i] < 9) {
                ++players;
                if (GameData.playerColorIndex[i] != lastColor) {
                    ++colorChanges;
                    lastColor = GameData.playerColorIndex[i];
                }
            }
        }
        for (int j = 0; j < 4; ++j) {
            if (GameData.playerTypes[j] < 4) {
                ++humans;
            }
        }
        if (players < 2) {
            valid = false;
        }
        if (colorChanges < 2) {
            valid = false;
        }
        if (humans == 0) {
            valid = false;
        }
        return valid;
    }
    
    // splits text into lines at spaces or '|', assuming 5 pixels per character
    private static String[] wrapText(final SpriteSheet font, final String text, final int maxWidth, final int maxHeight, final int lineGap) {
        // The buffer holds maxHeight / (tile height + gap) + 10 lines, so a tile height of 6 gives
        // 900 / 8 + 10 = 122. Width is judged at 5 pixels per character: a `maxWidth` of 146
        // allows 29 characters, since 29 * 5 = 145.
        final int maxLines = maxHeight / (font.tileHeight + lineGap) + 10;
        final String[] lines = new String[maxLines];
        int lastSpace = 0;
        int lineCount = 0;
        int lineStart = 0;
        String line = "";
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c == ' ') {
                lastSpace = i;
            }
            // A '|' ends the current line at once and starts the next one from this position.
            if (c == '|') {
                lines[lineCount] = line;
                lastSpace = (lineStart = i);
                line = "";
                if (++lineCount > maxLines) {
                    return new String[] { "" };
                }
            }
            else {
                line += c;
                if (line.length() * 5 <= maxWidth) {
                    continue;
                }
                // An overlong line is cut at the last space found; the scan then restarts just
                // after that space, so the characters past it are read again for the next line.
                if (lastSpace > lineStart) {
                    lines[lineCount] = text.substring(lineStart, lastSpace);
                    ++lineCount;
                }
                lineStart = (lastSpace = lastSpace + 1);
                i = lastSpace - 1;
                line = "";
                lastSpace = lineStart;
                if (lineCount > maxLines) {
                    return new String[] { "" };
                }
                continue;
            }
        }
        // The text after the last break becomes the final line. The returned array has one extra
        // entry at the end, which is why the help and credits drawers use `length - 1` as the line
        // count.
        lines[lineCount] = text.substring(lineStart, text.length());
        ++lineCount;
        final String[] result = new String[lineCount + 1];
        for (int length = result.length, i = 0; i < length; ++i) {
            result[i] = lines[i];
        }
        return result;
    }
    
    /**
     * Draws a grey outer outline, a black inner outline and a filled interior inset by 2 pixels.
     */
    private static void drawBox(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(9211020);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(5910339);
        graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
    }
    
    private void drawStars(final Graphics graphics) {
        // Clouds step once each time the accumulated frame time reaches 100 ms; with 40 ms frames
        // the sum goes 40, 80, 120, so they move on every third call.
        this.starTimer = (int)(this.starTimer + this.game.frameDuration);
        if (this.starTimer >= 100) {
            this.starTimer = 0;
        }
        for (int i = 0; i < this.starXY.length; ++i) {
            if (this.starTimer == 0 && !GameCanvas.paused) {
                this.starXY[i][0] += this.starXY[i][2];
                // A cloud that drifts past x = `screenWidth + 10` comes back at -50 on a new
                // random row, and one past -50 comes back at the right edge.
                if (this.starXY[i][0] > GameCanvas.screenWidth + 10) {
                    this.starXY[i][0] = -50;
                    this.starXY[i][1] = this.resources.randomRange(0, GameCanvas.screenHeight - 20);
                }
                if (this.starXY[i][0] < -50) {
                    this.starXY[i][0] = GameCanvas.screenWidth + 10;
                    this.starXY[i][1] = this.resources.randomRange(0, GameCanvas.screenHeight - 20);
                }
            }
            int frame = 0;
            // Even-indexed clouds use sprite frame 1 and odd ones frame 0.
            if (i % 2 == 0) {
                frame = 1;
            }
            GameData.cloudSprite.drawFrame(graphics, frame, this.starXY[i][0], this.starXY[i][1]);
        }
    }
    
    /**
     * Draws one item value as a bar; the style picks width, segment count, sprite sheet and
     * colour. Style 0 has 5 segments and styles 1 and 2 have 9. A level of -1 draws the infinity
     * sprite over a blue fill.
     */
    private static void drawBar(final Graphics graphics, final int x, final int y, final byte level, final byte page, final boolean selected) {
        int fillColor = 0;
        int barWidth = 0;
        int segments = 0;
        SpriteSheet spriteSheet = GameData.barFull;
        switch (page) {
            case 0: {
                barWidth = 44;
                segments = 5;
                spriteSheet = GameData.barNarrow;
                fillColor = 5025348;
                break;
            }
            case 1: {
                barWidth = 40;
                segments = 9;
                spriteSheet = GameData.barFull;
                fillColor = 2391732;
                break;
            }
            case 2: {
                barWidth = 49;
                segments = 9;
                spriteSheet = GameData.barWide;
                fillColor = 2391732;
                break;
            }
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y, barWidth - 2, 13);
        for (int i = 0; i < segments; ++i) {
            if (level == -1) {
                graphics.setColor(36, 126, 180);
                graphics.fillRect(x + 1, y, barWidth - 2, 13);
                GameData.infinitySprite.draw(graphics, x + 11, y + 2);
                if (selected) {
                    GameData.checkSprite.drawFrame(graphics, 1, x + barWidth + 2, y + 2);
                    GameData.checkSprite.drawFrame(graphics, 0, x - 28, y + 2);
                }
            }
            else {
                // The first `level` segments use the filled frame 1; for example, style 0 with
                // level 3 shows 3 filled segments and 2 empty ones.
                if (i < level) {
                    spriteSheet.drawFrame(graphics, 1, x + i * spriteSheet.tileWidth + 2, y);
                }
                else {
                    spriteSheet.drawFrame(graphics, 0, x + i * spriteSheet.tileWidth + 2, y);
                }
                // A selected bar gets check sprites 28 pixels to its left and just past its right
                // edge.
                if (!selected) {
                    continue;
                }
                GameData.checkSprite.drawFrame(graphics, 1, x + barWidth + 2, y + 2);
                GameData.checkSprite.drawFrame(graphics, 0, x - 28, y + 2);
            }
        }
        // A selected bar's outline blinks yellow against grey, and an unselected one stays grey.
        if (selected) {
            if (GameScreen.blink) {
                graphics.setColor(16776960);
            }
            else {
                graphics.setColor(140, 140, 140);
            }
        }
        else {
            graphics.setColor(140, 140, 140);
        }
        graphics.drawRect(x, y, barWidth - 1, 13);
    }

    // fills the grid with sprite offsets and the stored values of one page
    private static void loadCells(byte page) {
        // Style 0 reads column 0, style 1 column 2 and style 2 column 1. Each row's first two
        // entries are offsets into `inventoryImage`, so a 16×16 clip at the row's position shows
        // that icon.
        byte column = 0;
        switch (page) {
            case 0: {
                column = 0;
                break;
            }
            case 1: {
                column = 2;
                break;
            }
            case 2: {
                column = 1;
                break;
            }
        }
        int row = 0;
        GameScreen.grid[row][0] = 2;
        GameScreen.grid[row][1] = 2;
        GameScreen.grid[row][2] = GameData.savedGrid[13][column];
        ++row;
        GameScreen.grid[row][0] = 2;
        GameScreen.grid[row][1] = 47;
        GameScreen.grid[row][2] = GameData.savedGrid[12][column];
        ++row;
        GameScreen.grid[row][0] = 32;
        GameScreen.grid[row][1] = 2;
        GameScreen.grid[row][2] = GameData.savedGrid[2][column];
        ++row;
        GameScreen.grid[row][0] = 32;
        GameScreen.grid[row][1] = 17;
        GameScreen.grid[row][2] = GameData.savedGrid[3][column];
        ++row;
        GameScreen.grid[row][0] = 77;
        GameScreen.grid[row][1] = 47;
        GameScreen.grid[row][2] = GameData.savedGrid[4][column];
        ++row;
        GameScreen.grid[row][0] = 17;
        GameScreen.grid[row][1] = 92;
        GameScreen.grid[row][2] = GameData.savedGrid[5][column];
        ++row;
        GameScreen.grid[row][0] = 17;
        GameScreen.grid[row][1] = 32;
        GameScreen.grid[row][2] = GameData.savedGrid[6][column];
        ++row;
        GameScreen.grid[row][0] = 47;
        GameScreen.grid[row][1] = 32;
        GameScreen.grid[row][2] = GameData.savedGrid[7][column];
        ++row;
        GameScreen.grid[row][0] = 62;
        GameScreen.grid[row][1] = 32;
        GameScreen.grid[row][2] = GameData.savedGrid[8][column];
        ++row;
        GameScreen.grid[row][0] = 2;
        GameScreen.grid[row][1] = 62;
        GameScreen.grid[row][2] = GameData.savedGrid[9][column];
        ++row;
        GameScreen.grid[row][0] = 62;
        GameScreen.grid[row][1] = 77;
        GameScreen.grid[row][2] = GameData.savedGrid[10][column];
        ++row;
        GameScreen.grid[row][0] = 77;
        GameScreen.grid[row][1] = 77;
        GameScreen.grid[row][2] = GameData.savedGrid[11][column];
        ++row;
        // Rows 12–17 are set to -2 so the grid drawer skips them; their offsets are left as they
        // were.
        GameScreen.grid[row][2] = -2;
        ++row;
        GameScreen.grid[row][2] = -2;
        ++row;
        GameScreen.grid[row][2] = -2;
        ++row;
        GameScreen.grid[row][2] = -2;
        ++row;
        GameScreen.grid[row][2] = -2;
        ++row;
        GameScreen.grid[row][2] = -2;
    }
    
    private void drawCellGrid(final Graphics graphics, final byte page) {
        // Flips `blink` on every draw, in addition to the timer, so the grid's selection flashes
        // with the frame rate.
        GameScreen.blink = !GameScreen.blink;
        final int width = GameCanvas.screenWidth;
        final int height = GameCanvas.screenHeight;
        graphics.setColor(102, 91, 196);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawStars(graphics);
        final int rowHeight = this.rowHeight;
        final String title = GameData.labels[13];
        GameData.fontText.drawString(graphics, title, (width >> 1) - (GameData.fontText.stringWidth(title) >> 1), 8);
        String pageTitle;
        // With the title selected, the spacing inside the arrows alternates, which makes them
        // appear to move.
        if (GameScreen.selectedCell == 0) {
            if (GameScreen.blink) {
                pageTitle = "< " + GameData.labels[23 + page] + " >";
            }
            else {
                pageTitle = "<  " + GameData.labels[23 + page] + "  >";
            }
        }
        else {
            pageTitle = "<  " + GameData.labels[23 + page] + "  >";
        }
        GameData.fontText.drawString(graphics, pageTitle, (width >> 1) - (GameData.fontText.stringWidth(pageTitle) >> 1), 8 + rowHeight);
        final int top = rowHeight * 2 + this.topMargin + 10;
        int visibleRows;
        // If eight rows fit, there is no scrolling. Otherwise the window follows the selection:
        // selections 9–12 use the same screen row as 1–4 because both columns share rows.
        if (this.visibleRows >= 8) {
            this.scrollOffset = 0;
            visibleRows = 8;
        }
        else {
            visibleRows = this.scrollOffset + this.visibleRows;
            int selectedCell = GameScreen.selectedCell;
            if (GameScreen.selectedCell > 8) {
                selectedCell = GameScreen.selectedCell - 8;
            }
            // Example with six visible rows: selecting 8 sets scrollOffset to 2, showing rows 2–7;
            // later selecting 10 (row 2) with offset 2 moves the offset back to 1.
            if (selectedCell > visibleRows) {
                this.scrollOffset = selectedCell - this.visibleRows;
            }
            else if (selectedCell <= this.scrollOffset) {
                if (GameScreen.selectedCell == 0) {
                    this.scrollOffset = 0;
                }
                else {
                    this.scrollOffset = selectedCell - 1;
                }
            }
            visibleRows = this.scrollOffset + this.visibleRows;
            // Keeps the window inside the eight rows of a column.
            if (visibleRows > 8) {
                this.scrollOffset = 8 - this.visibleRows;
                visibleRows = 8;
            }
            GameData.arrowSprite.drawFrame(graphics, 0, (width >> 1) - 4, top - 5);
            GameData.arrowSprite.drawFrame(graphics, 1, (width >> 1) - 4, height - this.topMargin - 5);
        }
        int drawn = 0;
        // Left column: the icon is clipped to 16×16 and the clip is reset afterwards so the bar
        // and later drawing are not cut.
        for (int i = this.scrollOffset; i < visibleRows; ++i) {
            if (GameScreen.grid[i][2] != -2) {
                graphics.setClip(this.column1, 8 + top + drawn * 17, 16, 16);
                graphics.drawImage(GameData.inventoryImage, this.column1 - GameScreen.grid[i][0], 8 + top + drawn * 17 - GameScreen.grid[i][1], 0);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (GameScreen.selectedCell == i + 1) {
                    drawBar(graphics, this.column1 + 20, 8 + top + drawn * 17 + 1, (byte)GameScreen.grid[i][2], page, true);
                }
                else {
                    drawBar(graphics, this.column1 + 20, 8 + top + drawn * 17 + 1, (byte)GameScreen.grid[i][2], page, false);
                }
                ++drawn;
            }
        }
        int drawn2 = 0;
        // Right column: grid rows 8 and up, shown beside the left rows; rows 12–15 hold -2 and
        // leave gaps.
        for (int j = 8 + this.scrollOffset; j < 8 + visibleRows; ++j) {
            if (GameScreen.grid[j][2] != -2) {
                graphics.setClip(this.column2, 8 + top + drawn2 * 17, 16, 16);
                graphics.drawImage(GameData.inventoryImage, this.column2 - GameScreen.grid[j][0], 8 + top + drawn2 * 17 - GameScreen.grid[j][1], 0);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (GameScreen.selectedCell == j + 1) {
                    drawBar(graphics, this.column2 + 20, 8 + top + drawn2 * 17 + 1, (byte)GameScreen.grid[j][2], page, true);
                }
                else {
                    drawBar(graphics, this.column2 + 20, 8 + top + drawn2 * 17 + 1, (byte)GameScreen.grid[j][2], page, false);
                }
                ++drawn2;
            }
        }
        GameData.drawFooter(graphics);
    }
    
    /**
     * Pause overlay: tiles frame 0 every 14 pixels across the screen, centres `labels[53]` and
     * puts `labels[54]` at the bottom right.
     */
    public final void drawBackground(final Graphics graphics) {
        for (int i = 0; i < GameCanvas.screenWidth; i += 14) {
            for (int j = 0; j < GameCanvas.screenHeight; j += 14) {
                GameData.tileSheet.drawFrame(graphics, 0, i, j);
            }
        }
        GameData.drawText(graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, GameData.labels[53], 16777215, true);
        final String s = GameData.labels[54];
        GameData.drawText(graphics, GameCanvas.screenWidth - GameData.fontTiny.stringWidth(s) - 5, GameCanvas.screenHeight - 14, s, 16777215, false);
    }

    /**
     * Storage errors are dropped, so screens move on whether or not the save worked.
     */
    private void saveSettings() {
        try {
            this.resources.saveProgress();
        }
        catch (Exception ex) {}
    }
}
