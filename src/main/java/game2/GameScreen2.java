/*
 * Runs one match of a turn-based team game on a MIDP Canvas, in which units aim and fire objects
 * that fly under gravity and wind. A byte state machine in `state` decides what each frame draws
 * and which input counts. paint runs once per frame: it ticks the turn clock, advances the world
 * through updateFrame, and moves between states as shots land, damage is shown and turns pass.
 * handleKey reacts to single presses and stores the key in lastKeyCode, which updateState then
 * treats as held for aiming, walking, charging and cursor moves; updateAction drives the computer
 * states 19 to 33 once updateAiPlan has picked a shot or a walk. A 100 ms TimerTask created by
 * initRound counts down banners, key gestures and the busy window that gates turn changes, and
 * most state is static so that task and the static helpers can share it; initRound must be called
 * until it returns true before play starts.
 */
package game2;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One instance runs a match, but most fields are static, so a second instance would share turn,
 * camera and AI state with the first.
 */
public final class GameScreen2 {

    /**
     * Supplies frameDuration, the countdown fields minutes and seconds, and screen-level state
     * changes; set once in the constructor.
     */
    private GameCanvas canvas;
    /**
     * Owns the terrain and the random numbers used for placement, camera shake and AI probes.
     */
    private GameData gameData;

    /**
     * Created by initRound on a 100 ms fixed-rate schedule and cancelled by stopTimer; null while
     * no match runs.
     */
    public Timer timer;
    /**
     * The periodic task built in initRound; stopTimer only drops this reference, since cancelling
     * the Timer already discards its scheduled runs.
     */
    public TimerTask timerTask;
    /**
     * Milliseconds summed from canvas.frameDuration while a shot is followed or timed out; cleared
     * when a new shot starts, in updateState case 5 and updateAction case 29.
     */
    public int stateTimer;

    private static Font bigFont;
    private static Font smallFont;

    /**
     * Aim in degrees relative to the horizontal, kept within -90..90 by every change; getAimAngle
     * turns it into an absolute direction for the unit's facing.
     */
    public static int aimAngle;
    /**
     * Ticked by the timer task and set back to 0 once nextCounter reaches 10.
     */
    private static int counter;
    /**
     * Key recorded by handleKey and read by updateState as if still held; -99 means no key,
     * written by releaseKeys and initRound.
     */
    private static int lastKeyCode;
    /**
     * Game action matching lastKeyCode; releaseKeys writes -666, which matches no Canvas action
     * constant.
     */
    private static int lastKeyAction;

    // Currently active team/unit.
    public static int currentUnitIndex;
    // Focused actor for camera, selection and input.
    public static Actor focusActor;
    // Last spawned object, or the active unit at the start of a turn.
    public static Actor lastSpawned;

    /**
     * World pixel position handed to Terrain.setScroll; follows focusActor unless redrawPending
     * holds it for manual scrolling.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Inventory cursor 0..48 on a 7 by 7 grid, where slot = row * 7 + column.
     */
    private static byte selectedSlot;
    /**
     * True while the camera is held (free scrolling in state 4, scrolling during resolution, the
     * end screen); updateCamera then keeps cameraX/Y instead of following focusActor, and drawHud
     * shows the flag image.
     */
    private static boolean redrawPending;
    /**
     * When true, updateFrame and the pause screen skip the terrain; initRound clears it.
     */
    private static boolean hideWorld;
    /**
     * Set by reset. While true, state 1 gives the turn to the current team directly instead of
     * calling nextTurn, and initRound does not rotate the starting team; cleared once a human team
     * takes that first turn.
     */
    private static boolean firstRound;
    /**
     * Counts 100 ms timer ticks within a busy window; set to 0 whenever busy is raised.
     */
    public  static int     flashTimer;
    /**
     * Raised together with flashTimer = 0 to start a window of 30 ticks, about three seconds,
     * which the timer task ends; states 1, 8 and 32 wait for it to fall before moving on.
     */
    public  static boolean busy;
    /**
     * Actions taken in the current turn; weapon 26 allows a second shot while it is below 2, and
     * leaving free camera returns to state 9 instead of 2 when it is above 0.
     */
    private static byte    actionCount;
    /**
     * Fixed-point time step passed to the world update and to the AI flight and walk simulations;
     * initRound sets it to zero.
     */
    public   int           frameSeconds;
    /** Seconds left in the current turn. */
    public  static byte    turnSecondsLeft;
    /**
     * Raised when the turn clock reaches 0; drawHud turns it into state 15 and nextTurn and
     * initRound clear it.
     */
    private static boolean roundOver;

    /**
     * Open while a second KEY_STAR press can replace the first press's move with the second one;
     * the timer task closes it on its seventh tick.
     */
    private static boolean confirmPending;
    /**
     * Ticks counted since confirmPending opened.
     */
    private static byte confirmCounter;
    /**
     * Set by a first KEY_POUND press; if no second press comes before the timer task's third tick,
     * the task performs the single-press move itself.
     */
    private static boolean fireHeld;
    /**
     * Ticks since fireHeld was set; nextFireHoldCount returns the old value, so the task acts when
     * it returns 2.
     */
    private static byte fireHoldCount;
    /**
     * Launch power built while fire is held in state 6, capped at 400; drawAimArc sets it back to
     * 0 in every other state.
     */
    private static int chargeLevel;
    /**
     * AI thinking frame 0..3: the timer task raises it in state 17 and holds it at 3, and state 18
     * uses it to choose the 24-pixel-wide bubble frame.
     */
    private static int phase;
    /**
     * True from the moment a human team gets the turn until its first key moves state 16 to 2;
     * drawHud shows -- in place of the seconds meanwhile.
     */
    private static boolean waitingForTurn;
    /**
     * Upper-cased message drawn centred at the top of the HUD; null hides it.
     */
    private static String banner;
    /**
     * Remaining banner time in 100 ms timer ticks.
     */
    private static byte bannerTimer;
    /**
     * Direction for weapon 28: false sends its actor in from the left moving right, true from the
     * right moving left.
     */
    public static boolean flipFacing;
    /**
     * World pixel target chosen with the placement cursor; simulateFlight also pulls probes with
     * flag 0x40000 towards it.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Draws the cursor sheet at targetX/Y until a turn start or a new turn clears it.
     */
    public static boolean showTargetMarker;
    /**
     * World object list created in initRound; updateFrame updates, collides and draws it every
     * frame.
     */
    public ObjectManager world;
    /**
     * Screen state; paint shows what each value does. Written by paint, handleKey, updateState,
     * updateAction, drawHud, updateFrame and the AI helpers.
     */
    public byte state;
    /**
     * How the round ended: 0 while playing, 1 or 2 once nextTurn or checkRoundOver end it; 2 makes
     * state 10 set every remaining active member into state 99.
     */
    private byte turnMode;


    /**
     * Start time of the damage number showDamageNumbers is animating; 0 when none is in progress.
     */
    private long hitStartTime;
    /**
     * Fuse in ms given to weapons 14, 15 and 17 when fired; cycleFuse steps it through 1000..5000
     * and each turn start resets it to 3000.
     */
    private static int fuseTime;
    /**
     * Largest pooled starting health of any team type; full scale of every HUD score gauge.
     */
    private static int maxScore;
    /**
     * Milliseconds since weapon 26 last fired; the next shot leaves once this passes 1000.
     */
    private static int shotTimer;
    /**
     * Start of the camera shake in ms; a shakeDuration of 0 means no shake runs.
     */
    private static long shakeStart;
    private static int shakeDuration;
    /**
     * Seconds left in the whole round; paint lowers it together with the turn clock, and state 15
     * forces the finish when it reaches 0.
     */
    public  static int roundSeconds;
    /**
     * Set once the round clock has run out; state 15 then waits for the terrain's tickRise to
     * report true before each next turn.
     */
    public  static boolean gameFinished;
    /**
     * One row per team type that has health: [0] current pooled health, [1] type index; built in
     * initRound and changed by updateTeamScore.
     */
    public int[][] teamScores;
    /**
     * Step of the AI plan: 0 finds a target, 1 to 5 go to updateAiMove, 6 fires the best plan, 7
     * walks; paint leaves state 18 once it passes 7.
     */
    private static int planStep;
    /**
     * Priority of the plan the AI has chosen so far; each evaluation step skips itself when a plan
     * above its own priority exists, and 0 means none.
     */
    private static int bestScore;
    /**
     * Start of AI planning; the shot sweeps give up once 20 seconds have passed.
     */
    public static long aiPlanStart;
    /**
     * Frame milliseconds not yet turned into whole seconds of turn clock.
     */
    private static int elapsedMs;

    /**
     * Starts with a 30-minute round clock; reset sets canvas.trialRunning to true, so the last
     * line leaves it false until reset is called again.
     */
    public GameScreen2(GameCanvas canvas, GameData gameData) {
        this.canvas = canvas;
        this.gameData = gameData;
        roundSeconds = 30 * 60;
        reset();
        canvas.trialRunning = false;
    }


    /**
     * Loads the two fonts updateFrame selects; static, so no screen instance is needed.
     */
    public static void initFonts() {
        bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    }


    /**
     * Clears per-match counters and puts the terrain builder back to phase 0, so the next
     * initRound call starts a new level. With currentUnitIndex 0 and firstRound true, the first
     * turn goes to team 0 without rotation.
     */
    public final void reset() {
        fuseTime = 3000;
        maxScore = 0;
        elapsedMs = 0;
        currentUnitIndex = 0;
        firstRound = true;
        hitStartTime = 0L;
        stateTimer = 0;
        shotTimer = 0;
        Terrain.buildPhase = 0;
        canvas.resetTrialTimer();
        canvas.trialRunning = true;
    }


    /**
     * Stops the 100 ms task: banners, key gestures and the busy window then stop advancing, so
     * states that wait for busy to fall no longer move on.
     */
    public final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask = null;
        }
    }

    /**
     * Draws the world without updating any object, so the match stands still, then covers it with
     * tileSheet frame 0 and the pause prompt. Without pauseHandled it shows labels 53, 54 and 6;
     * after key -6 raises the prompt it shows labels 55, 5 and 4.
     */
    private void drawPauseScreen(Graphics graphics) {

        if (!gameData.terrain.interactive) {
            clearScreen(graphics);
        }
        updateCamera();

        if (!hideWorld) {
            if (gameData.terrain.interactive) {
                gameData.terrain.paint(graphics);
            } else {
                gameData.terrain.drawVisible(graphics);
            }
        }

        // Tiles frame 0 in a 14-pixel grid; a 176 by 208 screen, for example, gets 13 by 15
        // copies.
        for (int x = 0; x < GameCanvas.screenWidth; x += 14) {
            for (int y = 0; y < GameCanvas.screenHeight; y += 14) {
                GameData.tileSheet.drawFrame(graphics, 0, x, y);
            }
        }

        // First prompt: label 53 centred, label 54 bottom right and label 6 upper-cased bottom
        // left.
        if (!GameCanvas.pauseHandled) {
            if (GameData.screenMode > 1) {
                GameData.drawText(graphics,
                        GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2,
                        GameData.labels[53], 0xffffff, true);
            } else {
                GameData.drawText(graphics,
                        GameCanvas.screenWidth / 2,
                        GameCanvas.screenHeight / 2,
                        GameData.labels[53], 0xffffff, true);
            }

            String resumeText = GameData.labels[54];

            // Right-aligned 5 pixels from the edge by subtracting the tiny font's width of the
            // text.
            GameData.drawText(graphics,
                    GameCanvas.screenWidth - GameData.fontTiny.stringWidth(resumeText) - 5,
                    GameCanvas.screenHeight - 14,
                    resumeText, 0xffffff, false);


            if (GameData.screenMode == 0) {
                GameData.drawText(graphics, 2, GameCanvas.screenHeight - 14, GameData.labels[6].toUpperCase(), 0xffffff, false);

            } else {

                GameData.drawText(graphics, 2, GameCanvas.screenHeight - 14, GameData.labels[6].toUpperCase(), 0xffffff, false);
            }
        } else {
            // Confirm prompt raised by key -6: label 55 centred, label 5 bottom left and label 4
            // bottom right.
            GameData.drawText(graphics,
                    GameCanvas.screenWidth / 2,
                    GameCanvas.screenHeight / 2,
                    GameData.labels[55], 0xffffff, true);

            String yesText = GameData.labels[4];

            if ((GameData.screenMode == 1) || (GameData.screenMode == 3)) {
                yesText = GameData.labels[4];
                GameData.drawText(graphics, 2, GameCanvas.screenHeight - 14,
                        GameData.labels[5], 0xffffff, false);

            } else {

                GameData.drawText(graphics, 2, GameCanvas.screenHeight - 14, GameData.labels[5], 0xffffff, false);
            }

            GameData.drawText(graphics,
                    GameCanvas.screenWidth - GameData.fontTiny.stringWidth(yesText) - 5,
                    GameCanvas.screenHeight - 14,
                    yesText, 0xffffff, false);
        }
    }

    /**
     * Called once per frame. Runs the turn clock in the human play states, draws and advances the
     * current state, adds the charge indicator, and finally draws the countdown built from
     * canvas.minutes and canvas.seconds. An exception anywhere is caught, and the rest of that
     * frame is then not drawn.
     */
    public final void paint(Graphics graphics) {
        try {

            // While paused nothing advances; drawPauseScreen only redraws.
            if (!GameCanvas.paused) {
                switch (state) {
                    // The turn clock runs only in states 2, 5, 8, 9 and 14, the states where a
                    // human acts.
                    case 2:
                    case 5:
                    case 8:
                    case 9:
                    case 14:

                        // Frame time is collected in ms and turned into whole seconds. Example: at
                        // 1150 ms the turn loses one second and 150 ms carry over.
                        elapsedMs = (int)( elapsedMs + canvas.frameDuration);

                        if (elapsedMs > 1000) {
                            turnSecondsLeft--;
                            elapsedMs -= 1000;
                            // A frame gap of more than two seconds (2500 ms leaves 1500) is
                            // dropped: the carry is cleared and the second just taken is given
                            // back to the turn, while roundSeconds++ here and roundSeconds-- below
                            // cancel out.
                            if (elapsedMs > 1000) {
                                elapsedMs = 0;
                                turnSecondsLeft++;
                                roundSeconds++;
                            }
                            // When the turn runs out, roundOver is raised and drawHud turns it
                            // into state 15; weapons 2, 43 and 45 are put back to the default
                            // slot.
                            if (turnSecondsLeft <= 0) {
                                turnSecondsLeft = 0;
                                roundOver = true;
                                switch (GameData.teams[currentUnitIndex].weapon) {
                                    case 2:
                                    case 43:
                                    case 45:
                                        GameData.teams[currentUnitIndex].weapon = GameData.defaultSlot;
                                        break;
                                }
                            }
                            roundSeconds--;
                        }

                        break;
                }


                switch (state) {

                    // Turn start: waits until every world object has finished and no busy window
                    // runs; while objects remain active and no window runs, a new three-second
                    // window is started.
                    case 1: {

                            if (world.allFinished() && !busy) {
                                // On the first turn the current team plays without rotation; later
                                // turns go through nextTurn, which may instead end the round.
                                if (firstRound) {
                                    if (GameData.teams[currentUnitIndex].isAi) {
                                        startAiTurn();
                                    } else {
                                        waitingForTurn = true;
                                        state = 16;
                                        firstRound = false;
                                    }
                                } else {
                                    nextTurn();
                                }

                                // Announces the team for 3 seconds. The inventory cursor starts on
                                // the team's last weapon if it still has positive ammo, otherwise
                                // on the default slot.
                                setMessage(GameData.teams[currentUnitIndex].name + " " + GameData.labels[46], (byte) 3);

                                if (GameData.teams[currentUnitIndex].ammo[GameData.teams[currentUnitIndex].weapon] > 0) {
                                    selectedSlot = GameData.teams[currentUnitIndex].weapon;
                                } else {
                                    selectedSlot = GameData.defaultSlot;
                                }

                                // Aim, camera focus and fuse go back to their defaults for the new
                                // turn.
                                aimAngle = 0;
                                focusActor = lastSpawned = GameData.teams[currentUnitIndex].current;
                                fuseTime = 3000;
                            } else if (!busy) {
                                flashTimer = 0;
                                busy = true;
                            }

                            updateFrame(graphics);
                            drawHud(graphics, false);
                        }

                        break;

                    // The loop body runs once; the break leaves it after a single frame.
                    case 2:

                            while (true) {
                                updateFrame(graphics);
                                // The crosshair is drawn only while the unit is in its state 0.
                                if (GameData.teams[currentUnitIndex].current.state == 0) {
                                    drawTargetSprite(graphics);
                                }
                                drawHud(graphics, true);
                                break;
                            }

                        break;

                    // Inventory: the world keeps updating behind the grid drawn by drawInventory.
                    case 3:

                            updateFrame(graphics);
                            drawInventory(graphics);

                        break;

                    // Free camera: updateState scrolls the view and this branch only draws.
                    case 4:

                            updateFrame(graphics);
                            drawHud(graphics, true);

                        break;

                    // Fire pressed: updateState picks the next state on its next tick.
                    case 5:

                            updateFrame(graphics);
                            drawHud(graphics, true);

                        break;

                    // Charging: only the frame and HUD here; updateState raises the charge and
                    // drawAimArc shows it.
                    case 6:


                            updateFrame(graphics);
                            drawHud(graphics, true);

                        break;

                    // Following a fired object for at most 3000 ms of frame time.
                    case 7:

                            updateFrame(graphics);
                            stateTimer = (int)( stateTimer + canvas.frameDuration);

                            // After 3 seconds the camera returns to lastSpawned and the shot
                            // counts as finished.
                            if (stateTimer > 3000) {
                                releaseKeys();
                                state = 8;
                                focusActor = lastSpawned;
                                break;
                            } else {
                                // Flag 8 on the followed actor ends the follow early and starts a
                                // busy window.
                                if ((focusActor.flags & 8) == 8) {
                                    state = 8;
                                    flashTimer = 0;
                                    busy = true;
                                }
                            }

                            drawHud(graphics, true);

                        break;

                    // After a shot: nothing below runs until the busy window has ended.
                    case 8: {

                            updateFrame(graphics);
                        if (!busy) {
                            // Damage to the acting unit itself goes straight to resolution.
                            if (hasPendingDamage()) {
                                state = 15;
                            } else {

                                // The weapon decides how the turn winds down: 0 keeps going while
                                // updateState spends its fuel; the timed weapons spend ammo after
                                // 3 more seconds; 26 gets a second shot while actionCount is below
                                // 2; 40 spent its ammo when fired; every other weapon spends ammo
                                // at once.
                                switch (GameData.teams[currentUnitIndex].weapon) {
                                    case 0:
                                        break;
                                    case 7:
                                    case 9:
                                    case 15:
                                    case 17:
                                    case 18:
                                    case 21:
                                    case 39:
                                    {
                                        stateTimer = (int)( stateTimer + canvas.frameDuration);

                                        if (stateTimer > 3000) {
                                            releaseKeys();
                                            GameData.teams[currentUnitIndex].useAmmo();
                                            state = 15;
                                        }
                                    }

                                    break;
                                    case 26:

                                        // With fewer than two shots, the first shot's damage
                                        // numbers play out first; once none is left, state 9 lets
                                        // the player aim again.
                                        if (actionCount < 2) {

                                            if (showDamageNumbers(graphics)) {
                                                state = 9;
                                                focusActor = GameData.teams[currentUnitIndex].current;
                                            }

                                        } else {
                                            GameData.teams[currentUnitIndex].useAmmo();
                                            state = 15;
                                        }

                                        break;

                                    case 40:

                                        stateTimer = (int)( stateTimer + canvas.frameDuration);

                                        if (stateTimer > 3000) {
                                            releaseKeys();
                                            state = 15;
                                        }

                                        break;

                                    default:
                                        releaseKeys();
                                        GameData.teams[currentUnitIndex].useAmmo();
                                        state = 15;break;
                                }
                            }

                            // Single-use placement weapons are deselected whichever branch ran
                            // above.
                            switch (GameData.teams[currentUnitIndex].weapon) {
                                case 2:
                                case 43:
                                case 45:
                                    GameData.teams[currentUnitIndex].weapon = GameData.defaultSlot;
                                    break;
                            }


                            // A finished round overrides the state chosen above.
                            if (checkRoundOver()) {
                                state = 10;
                            }
                        }
                        drawHud(graphics, true);
                        break;
                    }

                    // Second action: drawn like state 2.
                    case 9:

                            updateFrame(graphics);
                            if (GameData.teams[currentUnitIndex].current.state == 0) {
                                drawTargetSprite(graphics);
                            }
                            drawHud(graphics, true);

                        break;

                    // Round end. turnMode 1 goes straight to the end screen; turnMode 2 first puts
                    // every active member into state 99 with flag 1, focuses the camera on the
                    // last one found and makes its team current.
                    case 10:

                        switch (turnMode) {
                            case 1:
                                state = 11;
                                break;
                            case 2:
                                for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
                                    for (int memberIdx = 0; memberIdx < GameData.teams[teamIdx].members.size(); memberIdx++) {
                                        if ((GameData.teams[teamIdx].activeMask & (1 << memberIdx)) == (1 << memberIdx)) {
                                            Actor member;
                                            focusActor = member = (Actor) GameData.teams[teamIdx].members.elementAt(memberIdx);
                                            member.setState(99);
                                            member.flags |= 1;
                                            if (currentUnitIndex != teamIdx) {
                                                currentUnitIndex = teamIdx;
                                                GameData.teams[teamIdx].current = (Actor) GameData.teams[teamIdx].members.elementAt(memberIdx);
                                            }
                                        }
                                    }
                                }
                                state = 11;
                                break;
                        }


                        updateFrame(graphics);
                        // Holds the camera where it is for the end screen.
                        redrawPending = true;

                        break;
                    // End screen: any key in handleKey leaves the match.
                    case 11:

                            updateFrame(graphics);
                            GameData.drawText(graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 16, "PRESS ANY KEY", 0xffffff, true);

                        break;

                    // Placement cursor: the cursor actor was never added to the world, so its
                    // screen position is worked out here from its fixed-point position, pivot and
                    // scroll before it is updated and drawn over the world.
                    case 14:


                            updateFrame(graphics);
                            focusActor.screenX = FixedMath.toInt(focusActor.body.position.x) - focusActor.pivotX - Terrain.getScrollX();
                            focusActor.screenY = FixedMath.toInt(focusActor.body.position.y) - focusActor.pivotY - Terrain.getScrollY();
                            focusActor.update(null);
                            focusActor.paint(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawHud(graphics, true);

                        break;
                    // Resolution. Once all objects have settled, pending health changes are shown
                    // one by one and then the next turn starts through state 1. When the round
                    // clock has run out, every active member above 1 health is set to fall to 1
                    // and the finish banner shows for 5 seconds; every later turn then waits for
                    // terrain.tickRise.
                    case 15:

                    {
                        updateFrame(graphics);

                        drawHud(graphics, false);

                        if (world.allFinished()) {

                            if (showDamageNumbers(graphics)) {

                                if (!gameFinished) {

                                    if (roundSeconds <= 0) {
                                        gameFinished = true;
                                        for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
                                            for (int memberIdx = 0; memberIdx < GameData.teams[teamIdx].members.size(); memberIdx++) {
                                                if ((GameData.teams[teamIdx].activeMask & (1 << memberIdx)) == (1 << memberIdx)) {
                                                    Actor member = (Actor) GameData.teams[teamIdx].members.elementAt(memberIdx);
                                                    if (member.value > 1) {
                                                        // Example: value 40 gives healthChange -39, so the
                                                        // unit ends on 1.
                                                        member.healthChange = -(member.value - 1);
                                                    }
                                                }
                                            }
                                        }

                                        setMessage(GameData.labels[47], (byte) 5);
                                    } else {
                                        showTargetMarker = false;
                                        state = 1;
                                    }
                                }  else {

                                    if ( gameData.terrain.tickRise()) {
                                        showTargetMarker = false;
                                        state = 1;
                                    }
                                }

                            }
                        } else {

                            // While objects are still moving, the player may scroll the camera,
                            // and a busy window is started whenever none runs.
                            scrollView();

                            if (!busy) {
                                flashTimer = 0;
                                busy = true;
                            }
                        } break;
                    }

                    // A human team waiting for its first key; updateState then moves to state 2.
                    case 16:

                            updateFrame(graphics);
                            drawHud(graphics, true);

                        break;

                    // AI thinking: the timer task raises phase, and planning starts here once it
                    // reaches 3.
                    case 17:

                            updateFrame(graphics);
                            drawHud(graphics, false);

                            planStep = 0;
                            if(phase==3){
                                startAiPlan();
                            }

                        break;
                    // AI planning: one plan step per frame, then the thinking bubble over the
                    // unit. If the plan passes step 7 while still in state 18, the turn goes to
                    // resolution.
                    case 18: {

                            updateAiPlan();
                            if (planStep > 7 && state == 18) {
                                state = 15;
                            }

                            updateFrame(graphics);

                            // Clips to one 24 by 25 frame and shifts the bubble strip left by
                            // phase * 24, so only that frame shows; phase 3 draws the strip 72
                            // pixels left. The clip is then restored to the full screen.
                            graphics.setClip(focusActor.screenX + 10,focusActor.screenY - 16, 24, 25);
                            graphics.drawImage(GameData.bubbleImage,focusActor.screenX + 10 - (phase * 24), focusActor.screenY - 16, 0);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    } break;
                    // AI action states: updateAction does the work, while here the frame,
                    // crosshair and HUD are drawn.
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    {
                        updateFrame(graphics);

                        if (GameData.teams[currentUnitIndex].current.state == 0) {
                            drawTargetSprite(graphics);
                        }
                        drawHud(graphics, true);
                    }

                    break;

                    // AI counterpart of state 7, moving on to state 32.
                    case 31:
                            updateFrame(graphics);
                            stateTimer = (int)( stateTimer + canvas.frameDuration);

                            if (stateTimer > 3000) {
                                releaseKeys();
                                state = 32;
                                focusActor = lastSpawned;
                                break;
                            } else {
                                if ((focusActor.flags & 8) == 8) {
                                    state = 32;
                                    flashTimer = 0;
                                    busy = true;
                                }
                            }

                            drawHud(graphics, true);


                        break;

                    // AI counterpart of state 8. After 3 seconds the camera returns to the unit
                    // without a state change; weapon 26 with fewer than two shots goes to state 33
                    // to plan again.
                    case 32: {


                            stateTimer = (int)( stateTimer + canvas.frameDuration);

                            if (stateTimer > 3000) {
                                releaseKeys();
                                focusActor = GameData.teams[currentUnitIndex].current;

                        }

                        updateFrame(graphics);


                        if (!busy) {
                            if ((hasPendingDamage())) {
                                state = 15;
                            } else {

                                switch (GameData.teams[currentUnitIndex].weapon) {
                                    case 26:
                                        if (actionCount < 2) {
                                            state = 33;
                                        } else {
                                            GameData.teams[currentUnitIndex].useAmmo();
                                            state = 15;
                                        }
                                        break;
                                    default:
                                        GameData.teams[currentUnitIndex].useAmmo();
                                        state = 15;
                                        break;
                                }
                            }
                            switch (GameData.teams[currentUnitIndex].weapon) {
                                case 2:
                                case 43:
                                case 45:

                                    GameData.teams[currentUnitIndex].weapon = GameData.defaultSlot;
                                    break;
                            }


                            if (checkRoundOver()) {
                                state = 10;
                            }

                        }
                        drawHud(graphics, true);

                    } break;

                    // AI re-plan: drawn like state 9 while updateAction restarts the thinking.
                    case 33:
                            updateFrame(graphics);
                            if (GameData.teams[currentUnitIndex].current.state == 0) {
                                drawTargetSprite(graphics);
                            }
                            drawHud(graphics, true);

                        break;

                    case 34:
                        updateFrame(graphics);
                        drawHud(graphics, true);
                        break;

                }

                // Runs in every unpaused frame, so chargeLevel is cleared as soon as state 6 is
                // left.
                drawAimArc(graphics);

            } else {
                drawPauseScreen(graphics);
            }


            int trialSecondsDisplay;


            // Countdown at the top left: 2 - minutes and 59 - seconds with two digits. Example:
            // minutes 0 and seconds 55 show 2:04.
            trialSecondsDisplay = 59 - canvas.seconds;

            String finalDisplaySeconds = "" + trialSecondsDisplay;

            if (trialSecondsDisplay < 0) {
                trialSecondsDisplay = 0;
            }

            if (trialSecondsDisplay < 10) {
                finalDisplaySeconds = "0" + finalDisplaySeconds;
            }

            int secondsPart = 2 - canvas.minutes;

            GameData.drawText(graphics, 1, 3, " " + secondsPart + ":" + finalDisplaySeconds + " ", 0xffffff, false);

        } catch (Exception e) {
        }
    }


    /**
     * Charge indicator for state 6: dots along the aim direction from chargeLevel - 1 down in
     * steps of 8, each radius/5 pixels from the unit and radius/20 wide, coloured between two
     * stops on a 0..400 scale. Example: chargeLevel 200 gives 25 dots, the outermost about 39
     * pixels out and 9 pixels wide.
     */
    private void drawAimArc(Graphics graphics) {
        if (state == 6) {
            int[] colorAStop1 = {0xaa, 0x00, 0x00};
            int[] colorAStop2 = {0xe8, 0xbf, 0x5a};
            int[] rgb = null;
            // Degrees to the trig unit: fromInt(deg) / 360 * 2 is deg/180 in fixed point, then
            // scaled by GameData.angleScale.
            int angle = FixedMath.mul(((FixedMath.fromInt(getAimAngle()) / 360) * 2), GameData.angleScale);
            // Origin sits 10 pixels right of and 16 below the unit's screen position.
            int originX = FixedMath.fromInt(GameData.teams[currentUnitIndex].current.screenX + 10);
            int originY = FixedMath.fromInt(GameData.teams[currentUnitIndex].current.screenY + 16);
            int dx = 0;
            int dy = 0;
            for (int radius = chargeLevel - 1; radius > 0; radius -= 8) {
                // Colour is picked by radius on a scale of 400, the same cap as the charge.
                rgb = ProgressBar.interpolateColor(colorAStop1, colorAStop2, 400, radius);
                graphics.setColor(rgb[0], rgb[1], rgb[2]);
                int scaledRadius = FixedMath.div(FixedMath.fromInt(radius), FixedMath.fromInt(5));
                dx = FixedMath.mul(scaledRadius, FixedMath.cos(angle));
                dy = FixedMath.mul(scaledRadius, -FixedMath.sin(angle));
                // Centred by subtracting half the diameter, radius/40.
                graphics.fillArc(FixedMath.toInt(dx + originX) - (radius / 40), FixedMath.toInt(dy + originY) - (radius / 40), radius / 20, radius / 20, 0, 360);
            }
        } else {
            chargeLevel = 0;
        }
    }

    /**
     * Fills the screen with the backdrop colour; used only when the terrain does not paint itself.
     */
    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0x384261);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Duration is kept in 100 ms timer ticks, so 3 seconds become 30; the byte holds up to 12
     * seconds.
     */
    public static void setMessage(String message, byte durationSeconds) {
        banner = message.toUpperCase();
        bannerTimer = (byte) (durationSeconds * 10);
    }

    /**
     * Draws the overlay and, as a side effect, sends the game to state 15 while roundOver is set.
     * Gauges come from teamScores rows with positive health, ordered highest first and stacked
     * upward from the bottom with the highest on top.
     */
    private void drawHud(Graphics graphics, boolean showTurnTime) {
        if (redrawPending) {
            graphics.drawImage(GameData.flagImage, 2, GameCanvas.screenHeight - 41, 20);
        }
        if (banner != null) {
            GameData.drawText(graphics, GameCanvas.screenWidth / 2, 4, banner, 0xffffff, true);
        }
        // Turn seconds are hidden for AI teams and when the caller passes false.
        if (showTurnTime && !GameData.teams[currentUnitIndex].isAi) {
            if (waitingForTurn) {
                GameData.drawText(graphics, 3, GameCanvas.screenHeight - 13, "--", 0xffffff, false);
            } else {
                GameData.drawText(graphics, 3, GameCanvas.screenHeight - 13, turnSecondsLeft + "", 0xffffff, false);
            }
        }
        drawWindBar(graphics, GameCanvas.screenWidth - 52, GameCanvas.screenHeight - 14, 40, 10);
        // Counts rows with health left so both lists have exactly that size.
        int activeCount = 0;
        for (int i = 0; i < teamScores.length; i++) {
            if (teamScores[i][0] > 0) {
                activeCount++;
            }
        }
        int[][] displayList = new int[activeCount][2];
        int[][] scoreList = new int[activeCount][2];
        int fill = 0;
        for (int i = 0; i < teamScores.length; i++) {
            if (teamScores[i][0] > 0) {
                scoreList[fill][0] = teamScores[i][0];
                scoreList[fill][1] = teamScores[i][1];
                fill++;
            }
        }
        int[] scratch = new int[2];
        // Moves each score into displayList, swapping whenever it beats an entry and carrying the
        // displaced value on, which leaves the list in descending order. Example: 10, 30, 20 gives
        // 30, 20, 10.
        for (int i = 0; i < scoreList.length; i++) {
            for (int j = 0; j < scoreList.length; j++) {
                if (scoreList[i][0] > displayList[j][0]) {
                    scratch[0] = displayList[j][0];
                    scratch[1] = displayList[j][1];
                    displayList[j][0] = scoreList[i][0];
                    displayList[j][1] = scoreList[i][1];
                    scoreList[i][0] = scratch[0];
                    scoreList[i][1] = scratch[1];
                    j = 0;
                }
            }
        }
        int offset = 1;
        // The lowest score gets offset 1, 12 pixels above the bottom, and each higher one sits 12
        // pixels further up. Gauges are 50 wide, centred, and scaled to maxScore.
        for (int i = displayList.length - 1; i >= 0; i--) {
            drawGauge(graphics, (GameCanvas.screenWidth >> 1) - (50 / 2),
                    GameCanvas.screenHeight - (12 * offset), 50, GameData.teamColors[displayList[i][1]], displayList[i][0], maxScore, 10);
            offset++;
        }
        if (roundOver) {
            state = 15;
        }
    }

    /**
     * Bar centred on x + w/2, where wind.x of ±300 fills half the width on that side. Example: w
     * 40 and wind 150 give (40 << 8)/300 = 34, times 150 is 5100, >> 8 is 19, and half of that, 9
     * pixels, is filled right of centre.
     */
    private static void drawWindBar(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0xffffff);
        GameData.drawBox(graphics, x, y, w, h);
        graphics.setColor(0x000000);
        graphics.fillRect(x + 1, y + 1, w - 1, h - 1);
        graphics.setColor(0x0fa3ff);
        int value = FixedMath.toInt(ObjectManager.wind.x);
        int half = (((w << 8) / 300) * value) >> 8;
        // Negative wind is mirrored to a positive width and drawn to the left of the centre line.
        if (value < 0) {
            half = -half;
            graphics.fillRect((x + (w >> 1)) - (half >> 1), y + 1, half >> 1, h - 1);
        }
        if (value > 0) {
            graphics.fillRect(x + (w >> 1), y + 1, half >> 1, h - 1);
        }
        graphics.setColor(0xffffff);
        // The centre line marks zero wind.
        graphics.drawLine(x + (w >> 1), y + 1, x + (w >> 1), y + h - 1);
    }

    /**
     * Fill width is value/max of w in 16.16 fixed point, so max must not be zero. Example: w 50,
     * max 400, value 200: (50 << 16)/400 = 8192, times 200 is 1638400, >> 16 gives 25.
     */
    private static void drawGauge(Graphics graphics, int x, int y, int w, int color, int value, int max, int height) {
        int fillWidth = ((w << 16) / max * value) >> 16;
        graphics.setColor(color);
        graphics.fillRect(x + 2, y + 2, fillWidth + 2, height - 3);
        graphics.setColor(0xffffff);
        GameData.drawBox(graphics, x, y, w + 4, height);
        graphics.setColor(0x000000);
        GameData.drawBox(graphics, x + 1, y + 1, w + 2, height - 2);
    }

    /**
     * True while the acting unit has a health change not yet applied by showDamageNumbers;
     * updateFrame and the input handlers use it to end the action early.
     */
    private static boolean hasPendingDamage() {
        if (GameData.teams[currentUnitIndex].current.healthChange != 0) {
            return true;
        }
        return false;
    }

    /**
     * First marks newly fallen members (flag 0x800 or 8, or health at or below 0) with 0x1000, so
     * each is disabled and taken from its team's count only once; nextTurn follows the same rule.
     * If the acting unit is among them, it sets state 15 and returns false. Otherwise it returns
     * true, setting turnMode for state 10, when the teams that still have an active member all
     * share one type.
     */
    private boolean checkRoundOver() {
        int aliveCount = 0;
        int sameTeam = 1;
        int firstType = -1;
        for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
            int removed = 0;
            for (int memberIdx = 0; memberIdx < GameData.teams[teamIdx].members.size(); memberIdx++) {
                Actor member = (Actor) GameData.teams[teamIdx].members.elementAt(memberIdx);
                if ((((member.flags & 0x800) == 0x800 || (member.flags & 8) == 8) || (member.value <= 0)) && (member.flags & 0x1000) != 0x1000) {
                    member.flags |= 0x1000;
                    GameData.teams[teamIdx].disable(memberIdx);
                    removed++;
                    // Returns before later teams are scanned; their fallen members still lack
                    // 0x1000 and are handled on a later call, while this team's count is lowered
                    // here.
                    if (currentUnitIndex == teamIdx && GameData.teams[teamIdx].selected == memberIdx) {
                        GameData.teams[teamIdx].count -= removed;
                        state = 15;
                        return false;
                    }
                }
            }
            GameData.teams[teamIdx].count -= removed;
        }
        // The second pass looks only for the first active member of each team (activeMask bit =
        // member index), so aliveCount counts teams, not members.
        for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
            int memberIdx = 0;
            while (memberIdx < GameData.teams[teamIdx].members.size()) {
                if ((GameData.teams[teamIdx].activeMask & (1 << memberIdx)) != (1 << memberIdx)) {
                    memberIdx++;
                    continue;
                }
                aliveCount++;
                if (firstType == -1) {
                    firstType = GameData.teams[teamIdx].type;
                }
                if (GameData.teams[teamIdx].type != firstType) {
                    sameTeam = 0;
                }
                break;
            }
        }
        // Tested first: a single surviving side, even one made of several teams of the same type,
        // ends the round with turnMode 2.
        if (sameTeam != 0) {
            turnMode = 2;
            return true;
        }

        if (aliveCount == 1) {
            turnMode = 2;
            return true;
        }
        if (aliveCount == 0) {
            turnMode = 1;
            return true;
        }
        return false;
    }

    /**
     * Shared per-frame step: draws terrain at the updated camera, advances and collides world
     * objects by frameSeconds, draws them and the target marker, then checks whether the acting
     * unit was hurt or the round ended. Human states then drop into state 8 and AI states into 32,
     * each with a new busy window.
     */
    private void updateFrame(Graphics graphics) {
        if (!gameData.terrain.interactive) {
            clearScreen(graphics);
        }
        updateCamera();
        // Scroll is read after updateCamera, so the marker uses the same offsets as the objects
        // drawn below.
        int scrollX = Terrain.getScrollX();
        int scrollY = Terrain.getScrollY();
        if (!hideWorld) {
            if (gameData.terrain.interactive) {
                gameData.terrain.paint(graphics);
            } else {
                gameData.terrain.drawVisible(graphics);
            }
        }

        world.updateObjects(frameSeconds);
        world.resolveCollisions();
        world.renderObjects(graphics, Terrain.getScrollX(), Terrain.getScrollY());

        if (showTargetMarker) {
            GameData.cursorSheet.drawFrame(graphics, 0, targetX - (GameData.cursorSheet.tileWidth >> 1) - scrollX, targetY - (GameData.cursorSheet.tileHeight >> 1) - scrollY);
        }
        switch (state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 14:
                // Empty branch: play just continues.
                if ((!hasPendingDamage()) && !checkRoundOver()) {

                } else {
                    state = 8;
                    flashTimer = 0;
                    busy = true;
                }
                break;

            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 33:
            {
                if ((!hasPendingDamage()) && !checkRoundOver()) {

                }else {
                    state = 32;
                    flashTimer = 0;
                    busy = true;
                }
            }

            break;
        }

        // The second setFont wins, so bigFont is the font left on graphics.
        graphics.setFont(smallFont);
        graphics.setColor(255, 255, 255);


        graphics.setFont(bigFont);
    }

    /**
     * Follows focusActor's world position unless redrawPending holds cameraX/Y for manual
     * scrolling, then adds a random 2..8 pixel jolt on each axis while a shake runs. With no focus
     * actor the scroll is not touched.
     */
    private void updateCamera() {
        if (focusActor == null) {
            return;
        }
        if (redrawPending) {
            Terrain.setScroll(cameraX, cameraY);
        } else {
            cameraX = FixedMath.toInt(focusActor.body.position.x);
            cameraY = FixedMath.toInt(focusActor.body.position.y);
        }
        // The shake lasts shakeDuration ms from startShake and is switched off once expired.
        if (shakeDuration != 0) {
            if (System.currentTimeMillis() - shakeStart < shakeDuration) {
                if (gameData.randomRange(0, 1) == 1) {
                    cameraX += gameData.randomRange(2, 8);
                } else {
                    cameraX -= gameData.randomRange(2, 8);
                }
                if (gameData.randomRange(0, 1) == 1) {
                    cameraY += gameData.randomRange(2, 8);
                } else {
                    cameraY -= gameData.randomRange(2, 8);
                }
            } else {
                shakeDuration = 0;
            }
        }
        Terrain.setScroll(cameraX, cameraY);
    }

    /**
     * Draws the 7 by 7 weapon grid at (36, 46) with 15-pixel cells, slot s sitting at column s % 7
     * and row s / 7; slot 17, for example, lands at (81, 76). Empty slots are blacked out, and
     * locked slots and slot 0 once used this turn get the tileSheet overlay, matching what
     * handleKey refuses to select.
     */
    private void drawInventory(Graphics graphics) {
        // Outside hard mode weapon 28's ammo is emptied, so it can never be chosen.
        if (!GameData.hardMode) {
            GameData.teams[currentUnitIndex].ammo[28] = 0;
        }
        flipFacing = false;
        graphics.drawImage(GameData.inventoryImage, 33, 43, 0);
        graphics.setColor(0x000000);
        for (int slot = 0; slot < 49; slot++) {
            if (GameData.teams[currentUnitIndex].ammo[slot] == 0) {
                graphics.fillRect(36 + (slot - (7 * (slot / 7))) * 15, 46 + ((slot / 7) * 15), 14, 14);
            } else {
                // Locked while turnCount / teamCount is below the item's unlock value in column 1
                // of savedGrid.
                if (GameData.turnCount / GameData.teamCount < GameData.savedGrid[GameData.tableIndex(slot)][1]) {
                    GameData.tileSheet.drawFrame(graphics, 0, 36 + (slot - (7 * (slot / 7))) * 15, 46 + ((slot / 7) * 15));
                }
                if ((slot == 0) && GameData.hintShown) {
                    GameData.tileSheet.drawFrame(graphics, 0, 36 + (slot - (7 * (slot / 7))) * 15, 46 + ((slot / 7) * 15));
                }
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth + 33, GameCanvas.screenHeight + 43);
        // Colour follows the millisecond clock's parity, so the cursor flickers between yellow and
        // white.
        if (System.currentTimeMillis() % 2 == 1) {
            graphics.setColor(0xffff00);
        } else {
            graphics.setColor(0xffffff);
        }
        graphics.drawRect(35 + (selectedSlot - (7 * (selectedSlot / 7))) * 15, 45 + ((selectedSlot / 7) * 15), 15, 15);
        if (GameData.teams[currentUnitIndex].ammo[selectedSlot] != 0) {
            String label = GameData.itemNames[selectedSlot];
            int labelWidth = GameData.fontTiny.stringWidth(label);
            // Item name right-aligned to x 141.
            GameData.fontTiny.drawString(graphics, label, (120 + 23) - labelWidth - 2, 155);
            // Negative ammo is shown as 99.
            if (GameData.teams[currentUnitIndex].ammo[selectedSlot] < 0) {
                GameData.fontTiny.drawString(graphics, "99", 35, 155);
            } else {
                GameData.fontTiny.drawString(graphics, "" + GameData.teams[currentUnitIndex].ammo[selectedSlot], 35, 155);
            }
        }
        // Round clock as m:ss; 605 seconds, for example, shows 10:05.
        if (roundSeconds > 0) {
            byte minutes = (byte) (roundSeconds / 60);
            byte seconds = (byte) (roundSeconds - (minutes * 60));
            String prefix = "";
            String timeText;
            if (seconds < 10) {
                timeText = prefix + minutes + ":" + "0" + seconds;
            } else {
                timeText = prefix + minutes + ":" + seconds;
            }
            GameData.drawText(graphics, 1, 21, timeText, 0xffffff, false);
        }
    }

    /**
     * Called repeatedly while loading. Each call before build phase 89 advances the terrain
     * builder and returns false; once past phase 88 it builds teams, world, score rows, random
     * objects and the timer, resets per-round state and returns true. At phase 0, set by reset, it
     * also creates the world and starts the level in its hard or normal layout.
     */
    public final boolean initRound() {
        if (Terrain.buildPhase == 0) {
            world = new ObjectManager(canvas, gameData);
            if (GameData.hardMode) {
                gameData.terrain.initLevel((byte) GameData.startMode, 1);
            } else {
                gameData.terrain.initLevel((byte) GameData.startMode, 0);
            }
        }
        if (Terrain.buildPhase < 89) {
            if (gameData.terrain.levelNumber == 0) {
                gameData.terrain.advanceIntro();
            } else if (gameData.terrain.levelNumber == 1) {
                gameData.terrain.advanceBuild();
            }
            return false;
        } else if (Terrain.buildPhase > 88) {
            gameData.terrain.spawnTiles();
            gameData.terrain.dirty = false;
            if (gameData.terrain.interactive) {
                gameData.terrain.renderBackground();
            }
            GameData.teamCount = 0;
            // Four player slots; a type of 9 or more leaves a slot empty, so teams are packed into
            // the first teamCount entries.
            for (int slot = 0; slot < 4; slot++) {
                if (GameData.playerTypes[slot] < 9) {
                    GameData.teams[GameData.teamCount] = new Team(canvas, gameData, GameData.playerTypes[slot], GameData.playerColorIndex[slot], GameData.teamSizes[slot]);
                    GameData.teamCount++;
                }
            }
            // If the first two slots share a colour index, every team starts not ready.
            if (GameData.playerColorIndex[0] == GameData.playerColorIndex[1]) {
                for (int slot = 0, teamIdx = 0; slot < 4; slot++) {
                    if (GameData.playerTypes[slot] < 9) {
                        GameData.teams[teamIdx++].ready = false;
                    }
                }
            }
            for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
                GameData.teams[teamIdx].alive = GameData.teams[teamIdx].hasFreeSlot();
            }
            int unusedCount = 0;
            int[] teamWeights = new int[4];
            // Adds every member to the world, records its team and index, and pools starting
            // health by team type, so teams of one type share a score gauge.
            for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
                int sum = 0;
                for (int memberIdx = 0; memberIdx < GameData.teams[teamIdx].members.size(); memberIdx++) {
                    Actor member = (Actor) GameData.teams[teamIdx].members.elementAt(memberIdx);
                    world.addObject(member);
                    member.memberIndex = memberIdx;
                    member.teamIndex = teamIdx;
                    sum += member.value;
                }
                GameData.teams[teamIdx].totalHealth = sum;
                teamWeights[GameData.teams[teamIdx].type] += sum;
            }
            int teamsWithScore = 0;
            // maxScore becomes the biggest pooled total and teamScores gets one row per type with
            // health. Example: types 0 and 2 with 300 and 200 give rows [300, 0] and [200, 2] and
            // maxScore 300.
            for (int slot = 0; slot < 4; slot++) {
                int score = teamWeights[slot];
                if (score != 0) {
                    teamsWithScore++;
                }
                if (score > maxScore) {
                    maxScore = score;
                }
            }
            teamScores = new int[teamsWithScore][2];
            int row = 0;
            for (int slot = 0; slot < 4; slot++) {
                if (teamWeights[slot] != 0) {
                    teamScores[row][0] = teamWeights[slot];
                    teamScores[row][1] = slot;
                    row++;
                }
            }
            // Places four objects of kind 12 and four of kind 21 on open ground.
            spawnObjects(4, 12);
            spawnObjects(4, 21);
            counter = 0;
            // Runs every 100 ms on the Timer's thread while not paused: counts down the banner,
            // steps the AI thinking phase, closes the KEY_STAR window, finishes a lone KEY_POUND
            // press, and runs the busy window, which at tick 10 may add a random object when the
            // world is quiet and weapon 26 is not selected.
            timerTask = new TimerTask() {
                private final GameScreen2 owner;
                {
                    owner = GameScreen2.this;
                }
                public final void run() {
                    if (!GameCanvas.paused) {
                        if (GameScreen2.getBanner() != null) {
                            // decrementBannerTimer pre-decrements, so a 30-tick banner disappears
                            // on the 30th tick.
                            if (GameScreen2.decrementBannerTimer() <= 0) {
                                GameScreen2.setBanner(null);
                                GameScreen2.setBannerTimer((byte)0);
                            }
                        }
                        if (this.owner.state == 17) {
                            // phase climbs to 3 and stays there.
                            if (GameScreen2.nextPhase() > 3) {
                                GameScreen2.setPhase(3);
                            }
                        }
                        if (GameScreen2.isConfirmPending())
                        {
                            if (GameScreen2.nextConfirmCounter() >= 6) {
                                GameScreen2.setConfirmPending(false);
                            }
                        }
                        if (GameScreen2.isFireHeld())
                        {
                            // Third tick after a lone KEY_POUND press: clears flag 2, sets unit
                            // state 2, and aims at power 120, angle 130 when flag 1 is set or 50
                            // otherwise.
                            if (GameScreen2.nextFireHoldCount() >= 2) {
                                GameData.teams[GameScreen2.currentUnitIndex].current.flags &= ~2;
                                GameData.teams[GameScreen2.currentUnitIndex].current.setState(2);
                                if ((GameData.teams[GameScreen2.currentUnitIndex].current.flags & 1) == 1) {
                                    GameData.teams[GameScreen2.currentUnitIndex].current.aim(FixedMath.fromInt(120), FixedMath.fromInt(130));
                                } else {
                                    GameData.teams[GameScreen2.currentUnitIndex].current.aim(FixedMath.fromInt(120), FixedMath.fromInt(50));
                                }
                                GameScreen2.setFireHeld(false);
                            }
                        }
                        if (GameScreen2.nextCounter() >= 10) {
                            GameScreen2.setCounter(0);
                        }
                        if (GameScreen2.busy)
                        {
                            // Busy windows last 30 ticks, about three seconds.
                            if (++GameScreen2.flashTimer >= 30) {
                                GameScreen2.flashTimer = 0;
                                GameScreen2.busy = false;
                            }
                            // One second in, and only once every world object has finished, a
                            // random object may be added.
                            if ((GameScreen2.flashTimer == 10) && (this.owner.world.allFinished()) && GameData.teams[GameScreen2.currentUnitIndex].weapon!=26) {
                                GameScreen2.runSpawn(this.owner);
                            }
                        }
                    }
                }
            };
            timer = new Timer();
            // First run at once, then every 100 ms.
            timer.scheduleAtFixedRate(timerTask, 0L, 100L);
            cameraX = 0;
            cameraY = 0;
            redrawPending = false;
            hideWorld = false;
            aimAngle = 0;
            selectedSlot = GameData.defaultSlot;
            turnMode = 0;
            flashTimer = 0;
            busy = false;
            // Per-round reset of turn clock, aim, busy window, wind and key state; roundSeconds
            // follows the round-length setting.
            turnSecondsLeft = GameData.turnTime();
            roundOver = false;
            flipFacing = false;
            actionCount = 0;
            elapsedMs = 0;
            lastKeyCode = -99;
            GameData.turnCount = 0;
            roundSeconds = getRoundTimeLimit();
            gameFinished = false;
            GameData.hintShown = false;
            // The first turn has no wind; nextTurn draws a new one for every later turn.
            ObjectManager.wind.x = FixedMath.fromInt(0);
            // After the first round the starting team moves on by one, wrapping to 0.
            if ((!firstRound) && (++currentUnitIndex >= GameData.teamCount)) {
                currentUnitIndex = 0;
            }
            // The starting team is marked ready and picks its next member, as nextTurn does for
            // later turns.
            GameData.teams[currentUnitIndex].ready = true;
            GameData.teams[currentUnitIndex].selectNext();
            // Adds one round played for every team type present; a type used by two teams is
            // counted twice.
            for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
                GameData.turnCounts[GameData.teams[teamIdx].type]++;
            }
            System.gc();
            frameSeconds = FixedMath.fromInt(0);
            // State 1 starts the first turn on the next frame.
            state = 1;
            // The camera starts on the member the starting team selected.
            focusActor = (Actor) GameData.teams[currentUnitIndex].members.elementAt(GameData.teams[currentUnitIndex].selected);
            GameData.lastTick = 0L;
            boolean failed = false;
            // A failure in startRound is passed to recoverFromError, whose own exceptions are
            // ignored; initRound returns true either way.
            try {
                gameData.startRound();
            } catch (Exception e) {

                failed = true;
            }
            try{
                if(failed) {
                    gameData.recoverFromError();
                }
            }catch (Exception e){}
            return true;
        }
        return true;
    }

    /**
     * Round length in seconds from GameData.roundSetting: 0..5 give 5 to 30 minutes in 5-minute
     * steps and any other value 30. Example: setting 2 gives 900.
     */
    static int getRoundTimeLimit() {
        int minutes = 30;
        switch (GameData.roundSetting) {
            case 0:
                minutes = 5;
                break;
            case 1:
                minutes = 10;
                break;
            case 2:
                minutes = 15;
                break;
            case 3:
                minutes = 20;
                break;
            case 4:
                minutes = 25;
                break;
            case 5:
                minutes = 30;
                break;
        }
        return minutes * 60;
    }

    /**
     * Steps the fuse through 1, 2, 3, 4 and 5 seconds and back to 1 (6000 wraps to 1000), then
     * announces the new value for 3 seconds.
     */
    private static void cycleFuse() {
        fuseTime += 1000;
        if (fuseTime > 5000) {
            fuseTime = 1000;
        }
        setMessage("" + (fuseTime / 1000) + " " + GameData.labels[48], (byte) 3);
    }

    /**
     * Handles one key press. KEY_NUM7 and KEY_NUM9 change display options in any unpaused state,
     * keys -6 and -7 handle pause and menu, and the rest depend on state. The key and action are
     * stored last for updateState, which treats them as held until releaseKeys runs.
     */
    public final void handleKey(int keyCode, int keyAction) {
        if (!GameCanvas.paused) {
            // KEY_NUM7 cycles displayMode through 0..3.
            if (keyCode == 55) {
                GameData.displayMode++;
                if (GameData.displayMode > 3) {
                    GameData.displayMode = 0;
                }
            }
            // KEY_NUM9 toggles optionToggle.
            if (keyCode == 57) {
                GameData.optionToggle = !GameData.optionToggle;
            }
            // Key -7 suspends through the canvas, except on the end screen, where state 11's
            // any-key handling below takes over.
            if (keyCode == -7) {
                switch (state) {
                    case 11:

                        break;
                    default:
                        canvas.suspendState();
                        break;
                }
            }

            switch (state) {
                case 2:
                    // Most actions in state 2 need flag 2 on the current unit; key -6 opens the
                    // inventory and hides the target marker.
                    if (keyCode == -6) {
                        if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                            showTargetMarker = false;
                            state = 3;
                        }
                    }
                    // KEY_NUM1 enters free camera, state 4.
                    if (keyCode == 49) {
                        if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                            state = 4;
                            redrawPending = true;
                        }
                    }
                    // KEY_NUM3 cycles the fuse for weapons 14, 15 and 17.
                    if (keyCode == 51) {
                        switch (GameData.teams[currentUnitIndex].weapon) {
                            case 14:
                            case 15:
                            case 17:

                                cycleFuse();
                                break;
                        }
                    }
                    // Firing needs non-zero ammo, so negative counts as available. Weapon 0 may
                    // start only once per turn: hintShown marks it used until nextTurn clears it.
                    if ((keyCode == 53 || keyAction == Canvas.FIRE) && (GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                        if (GameData.teams[currentUnitIndex].ammo[GameData.teams[currentUnitIndex].weapon] != 0) {
                            if ((GameData.teams[currentUnitIndex].weapon == 0) && !GameData.hintShown) {
                                GameData.hintShown = true;
                                state = 5;
                                redrawPending = false;
                            } else if (GameData.teams[currentUnitIndex].weapon != 0) {
                                state = 5;
                                redrawPending = false;
                            }
                        }
                    }
                    // KEY_POUND: a first press opens a short window; a second press inside it aims
                    // at power 90, angle 70 when flag 1 is set or 110 otherwise, replacing the
                    // move the timer task would have made.
                    if (keyCode == 35) {
                        if (!GameData.teams[currentUnitIndex].isAi) {
                            if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                if (fireHeld) {
                                    fireHeld = false;
                                    GameData.teams[currentUnitIndex].current.flags &= ~2;
                                    GameData.teams[currentUnitIndex].current.setState(2);
                                    if ((GameData.teams[currentUnitIndex].current.flags & 1) == 1) {
                                        GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                    } else {
                                        GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                    }
                                } else {
                                    fireHeld = true;
                                    fireHoldCount = 0;
                                }
                            }
                        }
                    }
                    // KEY_STAR: the first press clears flag 2, aims straight up at power 120, sets
                    // unit state 2 and opens a seven-tick window; a second press inside it aims at
                    // power 100, angle 70 or 110 by facing, and sets unit state 14. The break
                    // leaves the whole switch, so the first press never reaches the window check.
                    if (keyCode == 42) {
                        if (!GameData.teams[currentUnitIndex].isAi) {
                            if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                GameData.teams[currentUnitIndex].current.flags &= ~2;
                                GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(120), FixedMath.fromInt(90));
                                GameData.teams[currentUnitIndex].current.setState(2);
                                confirmPending = true;
                                confirmCounter = 0;
                                break;
                            }
                            if (confirmPending) {
                                confirmPending = false;
                                if ((GameData.teams[currentUnitIndex].current.flags & 1) == 1) {
                                    GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(100), FixedMath.fromInt(70));
                                } else {
                                    GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(100), FixedMath.fromInt(110));
                                }
                                GameData.teams[currentUnitIndex].current.setState(14);
                            }
                        }
                    }
                    break;
                case 3:
                    // Grid moves wrap: up from slot 3 gives -4 + 49 = 45, down from 45 gives 52 -
                    // 49 = 3, left from 0 gives 48 and right from 48 gives 0.
                    if (keyCode == 50 || keyAction == Canvas.UP) {
                        selectedSlot -= 7;
                        if (selectedSlot < 0) {
                            selectedSlot += 49;
                        }
                    }
                    if (keyCode == 56 || keyAction == Canvas.DOWN) {
                        selectedSlot += 7;
                        if (selectedSlot > 48) {
                            selectedSlot -= 49;
                        }
                    }
                    if (keyCode == 52 || keyAction == Canvas.LEFT) {
                        selectedSlot--;
                        if (selectedSlot < 0) {
                            selectedSlot = 48;
                        }
                    }
                    if (keyCode == 54 || keyAction == Canvas.RIGHT) {
                        selectedSlot++;
                        if (selectedSlot > 48) {
                            selectedSlot = 0;
                        }
                    }
                    // Select with KEY_NUM5, fire or -6. Locked items, and slot 0 once used this
                    // turn, are refused and the inventory stays open; an empty slot leaves the
                    // previous weapon in hand.
                    if (keyCode == 53 || keyAction == Canvas.FIRE || keyCode == -6) {
                        if (GameData.teams[currentUnitIndex].ammo[selectedSlot] != 0) {

                            if (GameData.turnCount / GameData.teamCount < GameData.savedGrid[GameData.tableIndex(selectedSlot)][1]
                                    || ((selectedSlot == 0) && GameData.hintShown)) {
                                break;
                            }
                            GameData.teams[currentUnitIndex].weapon = selectedSlot;
                        }
                        // Weapons 2, 9 and 28 open a placement cursor of actor kind 10 at the
                        // unit, 43 and 45 one of kind 5; every other weapon returns to aiming.
                        switch (GameData.teams[currentUnitIndex].weapon) {
                            case 2:
                            case 9:
                            case 28:
                                state = 14;
                                focusActor = new Actor(canvas, gameData, 10, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x), FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y), 0, (byte) 0);
                                break;
                            case 43:
                            case 45:
                                state = 14;
                                focusActor = new Actor(canvas, gameData, 5, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x), FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y), 0, (byte) 0);
                                break;
                            default:
                                state = 2;
                                break;
                        }
                    }
                    break;
                case 4:

                    // KEY_NUM1 leaves free camera, back to state 9 when an action was already
                    // taken this turn.
                    if (keyCode == 49) {
                        if (actionCount > 0) {
                            state = 9;
                        } else {
                            state = 2;
                        }
                        redrawPending = false;
                    }
                    break;
                case 7:

                    // While a shot flies, the move gestures stay available for these weapons, as
                    // long as nothing hurt the unit and the round is still on.
                    if (!hasPendingDamage() && !checkRoundOver()) {
                        switch (GameData.teams[currentUnitIndex].weapon) {
                            case 7:
                            case 9:
                            case 14:
                            case 15:
                            case 17:
                            case 18:
                            case 39:
                            case 40:
                                if (keyCode == 35) {
                                    if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                        focusActor = GameData.teams[currentUnitIndex].current;
                                        if (fireHeld) {
                                            fireHeld = false;
                                            GameData.teams[currentUnitIndex].current.flags &= ~2;
                                            GameData.teams[currentUnitIndex].current.setState(2);
                                            if ((GameData.teams[currentUnitIndex].current.flags & 1) == 1) {
                                                GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                            } else {
                                                GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                            }
                                        } else {
                                            fireHeld = true;
                                            fireHoldCount = 0;
                                        }
                                    }
                                }
                                if (keyCode == 42) {
                                    if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                        focusActor = GameData.teams[currentUnitIndex].current;
                                        GameData.teams[currentUnitIndex].current.flags &= ~2;
                                        GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(120), FixedMath.fromInt(90));
                                        GameData.teams[currentUnitIndex].current.setState(2);
                                        confirmPending = true;
                                        confirmCounter = 0;
                                        break;
                                    }
                                    if (confirmPending) {
                                        confirmPending = false;
                                        if ((GameData.teams[currentUnitIndex].current.flags & 1) == 1) {
                                            GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(100), FixedMath.fromInt(70));
                                        } else {
                                            GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(100), FixedMath.fromInt(110));
                                        }
                                        GameData.teams[currentUnitIndex].current.setState(14);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 8:
                    // Weapon 0: KEY_NUM5 or fire, running out of fuel (damage below 0) or fewer
                    // than 2 seconds left sets unit state 6 and hands control back to state 2.
                    if (!hasPendingDamage() && !checkRoundOver()) {
                        switch (GameData.teams[currentUnitIndex].weapon) {
                            case 0:
                                if ((keyCode == 53 || keyAction == Canvas.FIRE) || focusActor.damage < 0 || turnSecondsLeft < 2) {
                                    focusActor.setState(6);
                                    state = 2;
                                }
                                break;

                            // For these weapons the KEY_POUND and KEY_STAR gestures work as in
                            // state 2 and bring the camera back to the unit.
                            case 7:
                            case 9:
                            case 14:
                            case 15:
                            case 17:
                            case 18:
                            case 26:
                            case 39:
                            case 40:
                            case 43:
                            case 45:
                                if (keyCode == 35) {
                                    if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                        focusActor = GameData.teams[currentUnitIndex].current;
                                        if (fireHeld) {
                                            fireHeld = false;
                                            GameData.teams[currentUnitIndex].current.flags &= ~2;
                                            GameData.teams[currentUnitIndex].current.setState(2);
                                            if ((GameData.teams[currentUnitIndex].current.flags & 1) == 1) {
                                                GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                            } else {
                                                GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                            }
                                        } else {
                                            fireHeld = true;
                                            fireHoldCount = 0;
                                        }
                                    }
                                }
                                if (keyCode == 42) {
                                    if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                        focusActor = GameData.teams[currentUnitIndex].current;
                                        GameData.teams[currentUnitIndex].current.flags &= ~2;
                                        GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(120), FixedMath.fromInt(90));
                                        GameData.teams[currentUnitIndex].current.setState(2);
                                        confirmPending = true;
                                        confirmCounter = 0;
                                        break;
                                    }
                                    if (confirmPending) {
                                        confirmPending = false;
                                        if ((GameData.teams[currentUnitIndex].current.flags & 1) == 1) {
                                            GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(100), FixedMath.fromInt(70));
                                        } else {
                                            GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(100), FixedMath.fromInt(110));
                                        }
                                        GameData.teams[currentUnitIndex].current.setState(14);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Second action: aiming, walking, firing and the move gestures as in state 2,
                // without inventory or fuse keys, each bringing the camera back to the unit.
                case 9:

                    if (keyCode == 49) {
                        if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                            state = 4;
                            redrawPending = true;
                        }
                    }
                    if (keyCode == 53 || keyAction == Canvas.FIRE) {
                        focusActor = GameData.teams[currentUnitIndex].current;
                        if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                            state = 5;
                            redrawPending = false;
                        }
                    }
                    if (keyCode == 35) {
                        focusActor = GameData.teams[currentUnitIndex].current;
                        if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                            if (fireHeld) {
                                fireHeld = false;
                                GameData.teams[currentUnitIndex].current.flags &= ~2;
                                GameData.teams[currentUnitIndex].current.setState(2);
                                if ((GameData.teams[currentUnitIndex].current.flags & 1) == 1) {
                                    GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(90), FixedMath.fromInt(70));
                                } else {
                                    GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(90), FixedMath.fromInt(110));
                                }
                            } else {
                                fireHeld = true;
                                fireHoldCount = 0;
                            }
                        }
                    }
                    if (keyCode == 42) {
                        focusActor = GameData.teams[currentUnitIndex].current;
                        if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                            GameData.teams[currentUnitIndex].current.flags &= ~2;
                            GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(120), FixedMath.fromInt(90));
                            GameData.teams[currentUnitIndex].current.setState(2);
                            confirmPending = true;
                            confirmCounter = 0;
                            break;
                        }
                        if (confirmPending) {
                            confirmPending = false;
                            if ((GameData.teams[currentUnitIndex].current.flags & 1) == 1) {
                                GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(100), FixedMath.fromInt(70));
                            } else {
                                GameData.teams[currentUnitIndex].current.aim(FixedMath.fromInt(100), FixedMath.fromInt(110));
                            }
                            GameData.teams[currentUnitIndex].current.setState(14);
                        }
                    }
                    break;
                // Any key on the end screen stops the timer and hands over to canvas state 18 with
                // the two menu labels.
                case 11:

                    canvas.setMessages(canvas.SPLASH2, "BUY GAME", "MAIN MENU");
                    canvas.setState((byte) 18);
                    canvas.trialRunning = false;
                    stopTimer();

                    break;
                // Placement cursor: what KEY_NUM5 or fire does depends on the weapon. Key -6 goes
                // back to the inventory unless a placement just succeeded and set state 5.
                case 14: {
                    switch (GameData.teams[currentUnitIndex].weapon) {
                        case 2:
                            // Weapon 2 is placed only over solid terrain: a kind 9 marker appears
                            // at the unit, the unit takes state 11 with the cursor as its target,
                            // and the firing states then wait for unit state 13.
                            if ((keyCode == 53 || keyAction == Canvas.FIRE)) {
                                boolean canPlace = false;
                                if (Terrain.isSolid((short) FixedMath.toInt(focusActor.body.position.x), (short) FixedMath.toInt(focusActor.body.position.y))) {
                                    Actor spawned = new Actor(canvas, gameData, 9, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x), FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y), 0, (byte) 0);
                                    world.addObject(spawned);
                                    GameData.teams[currentUnitIndex].current.setState(11);
                                    GameData.teams[currentUnitIndex].current.targetX = focusActor.body.position.x;
                                    GameData.teams[currentUnitIndex].current.targetY = focusActor.body.position.y;
                                    state = 5;

                                }
                            }
                            break;
                        case 9:
                            // Weapon 9 stores the cursor as targetX/Y, shows the marker and
                            // returns to aiming; its kind 20 projectile is then fired the usual
                            // way.
                            if (keyCode == 53 || keyAction == Canvas.FIRE) {

                                targetX = FixedMath.toInt(focusActor.body.position.x);
                                targetY = FixedMath.toInt(focusActor.body.position.y);
                                showTargetMarker = true;
                                focusActor = GameData.teams[currentUnitIndex].current;
                                state = 2;
                            }
                            break;
                        // Weapon 28: KEY_STAR and KEY_POUND choose cursor frame 0 or 1 and
                        // flipFacing; fire stores the target, moved down to at least y 40, and
                        // goes straight to state 6.
                        case 28:

                            if (keyCode == 42) {

                                focusActor.frame = 0;
                                flipFacing = false;
                            }
                            if (keyCode == 35) {

                                focusActor.frame = 1;
                                flipFacing = true;
                            }
                            if (keyCode == 53 || keyAction == Canvas.FIRE) {

                                targetX = FixedMath.toInt(focusActor.body.position.x);
                                targetY = FixedMath.toInt(focusActor.body.position.y);
                                if (targetY < 40) {
                                    targetY = 40;
                                }
                                showTargetMarker = true;
                                focusActor = GameData.teams[currentUnitIndex].current;
                                state = 6;
                            }
                            break;
                        // Weapons 43 and 45: KEY_STAR and KEY_POUND rotate the piece through
                        // frames 0..3. Fire places it only within 100 pixels of the unit and where
                        // terrain.canPlace accepts piece frame + 8 at the cursor less 12 pixels on
                        // each axis.
                        case 43:
                        case 45:
                            if (keyCode == 42) {

                                focusActor.frame--;
                                if (focusActor.frame < 0) {
                                    focusActor.frame = 3;
                                }
                            }
                            if (keyCode == 35) {

                                focusActor.frame++;
                                if (focusActor.frame > 3) {
                                    focusActor.frame = 0;
                                }
                            }
                            if (keyCode == 53 || keyAction == Canvas.FIRE) {

                                boolean canPlace = true;
                                if (FixedMath.toInt(Vec2.distance(GameData.teams[currentUnitIndex].current.body.position, focusActor.body.position)) > 100) {
                                    canPlace = false;
                                }
                                if (canPlace) {
                                    canPlace = gameData.terrain.canPlace((short) (FixedMath.toInt(focusActor.body.position.x) - 12), (short) (FixedMath.toInt(focusActor.body.position.y) - 12), (byte) (focusActor.frame + 8));
                                }
                                if (canPlace) {
                                    gameData.terrain.tryAddPiece((short) FixedMath.toInt(focusActor.body.position.x), (short) FixedMath.toInt(focusActor.body.position.y), (byte) (focusActor.frame + 8), true);
                                    Actor spawned = new Actor(canvas, gameData, 9, FixedMath.toInt(focusActor.body.position.x), FixedMath.toInt(focusActor.body.position.y), 0, (byte) 0);
                                    world.addObject(spawned);
                                    state = 5;
                                }
                            }
                            break;
                    }
                    if ((keyCode == -6) && (state != 5)) {
                        state = 3;
                    }
                }

                break;
            }
        } else {
            if (keyCode == -6) {
                if (GameCanvas.pauseHandled) {
                    canvas.setState((byte) 13);
                    GameCanvas.pauseHandled = false;
                } else {
                    GameCanvas.pauseHandled = true;
                }
            }
            if (keyCode == -7) {
                if (GameCanvas.pauseHandled) {
                    canvas.resume();

                    canvas.setMessages(canvas.SPLASH2, "BUY GAME", "MAIN MENU");
                    canvas.trialRunning = false;
                    canvas.setState((byte) 18);

                    stopTimer();
                } else {
                    canvas.setState((byte) 13);
                    canvas.resume();
                }
            }
        }

        // Recorded after every press, paused or not, so updateState acts on it next.
        lastKeyCode = keyCode;
        lastKeyAction = keyAction;
    }

    /**
     * Starts a camera shake of the given ms from now; a new call restarts it.
     */
    public static void startShake(int duration) {
        shakeDuration = duration;
        shakeStart = System.currentTimeMillis();
    }

    /**
     * Clears the recorded key so updateState stops repeating it, and stops a walking unit (state
     * 1) by setting state 0 and zero horizontal speed.
     */
    public static void releaseKeys() {
        lastKeyCode = -99;
        lastKeyAction = -666;
        switch (GameData.teams[currentUnitIndex].current.state) {
            case 1:
                GameData.teams[currentUnitIndex].current.setState(0);
                GameData.teams[currentUnitIndex].current.body.velocity.x = FixedMath.fromInt(0);
                break;
        }
    }

    /**
     * Per-tick handler for held input: applies lastKeyCode and lastKeyAction to aim, walking,
     * charge, fuel thrust and cursor movement by state, and moves the firing states 5 and 6 on.
     */
    public final void updateState() {
        // A human turn starts on any recorded key while state 16 waits.
        if (waitingForTurn && (state == 16) && (lastKeyCode != -99)) {
            waitingForTurn = false;
            state = 2;
            return;
        }
        switch (state) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                // Aim changes by 6 degrees a tick, clamped to -90..90, so 15 ticks from level
                // reach the limit.
                if (lastKeyCode == 50 || lastKeyAction == Canvas.UP) {
                    aimAngle += 6;
                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }
                if (lastKeyCode == 56 || lastKeyAction == Canvas.DOWN) {
                    aimAngle -= 6;
                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }
                // Left sets flag 1 and right clears it, and both start the unit walking in state
                // 1; flag 1 is the facing bit getAimAngle mirrors on.
                if (lastKeyCode == 52 || lastKeyAction == Canvas.LEFT) {
                    if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                        GameData.teams[currentUnitIndex].current.flags |= 1;
                        GameData.teams[currentUnitIndex].current.setState(1);
                        focusActor = GameData.teams[currentUnitIndex].current;
                    }
                }
                if (lastKeyCode == 54 || lastKeyAction == Canvas.RIGHT) {
                    if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                        GameData.teams[currentUnitIndex].current.flags &= ~1;
                        GameData.teams[currentUnitIndex].current.setState(1);
                        focusActor = GameData.teams[currentUnitIndex].current;
                    }
                }
                break;
            case 3:
                break;
            case 4:
                scrollView();
                break;
            // Fire was pressed, and the weapon picks the next state: 40 spends its ammo now, while
            // 43 and 45 finish at once with a busy window. stateTimer is cleared for the follow
            // that comes.
            case 5:
                switch (GameData.teams[currentUnitIndex].weapon) {
                    case 0:
                        state = 6;
                        break;
                    case 2:
                    case 7:
                    case 9:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 21:
                    case 26:
                    case 39:
                        state = 6;
                        break;
                    case 40:
                        state = 6;
                        GameData.teams[currentUnitIndex].useAmmo();
                        break;
                    case 43:
                    case 45:
                        state = 8;
                        flashTimer = 0;
                        busy = true;
                        actionCount++;
                        break;
                }
                stateTimer = 0;

                break;
            case 6:

                switch (GameData.teams[currentUnitIndex].weapon) {
                    // Weapon 0: unit state 16 with 200 units of fuel held in damage, a frame
                    // chosen by facing, and one ammo spent if positive.
                    case 0:
                        GameData.teams[currentUnitIndex].current.setState(16);
                        GameData.teams[currentUnitIndex].current.damage = 200;
                        GameData.teams[currentUnitIndex].current.frame = 22;
                        if (GameData.teams[currentUnitIndex].current.facing == 1) {
                            GameData.teams[currentUnitIndex].current.frame = 45;
                        }
                        if (GameData.teams[currentUnitIndex].ammo[GameData.teams[currentUnitIndex].weapon] > 0) {
                            GameData.teams[currentUnitIndex].ammo[GameData.teams[currentUnitIndex].weapon]--;
                        }
                        state = 8;
                        break;
                    case 2:

                        // Waits for the unit to reach state 13 before the after-shot phase.
                        if (GameData.teams[currentUnitIndex].current.state == 13) {
                            state = 8;
                            flashTimer = 0;
                            busy = true;
                            actionCount++;
                        }

                        break;
                    case 7:
                        // spawnProjectile charges while fire is held and launches on release or at
                        // full power.
                        spawnProjectile(13);
                        break;
                    case 9:
                        spawnProjectile(20);

                        break;
                    case 14:
                        // The fuse is set only on the call that launched, which is when focusActor
                        // has become an actor of the new projectile's kind.
                        spawnProjectile(14);
                        if (focusActor.kind == 14) {
                            focusActor.duration = fuseTime;
                        }
                        break;
                    case 15:
                        spawnProjectile(16);
                        if (focusActor.kind == 16) {
                            focusActor.duration = fuseTime;
                        }
                        break;
                    case 17:
                        spawnProjectile(18);
                        if (focusActor.kind == 18) {
                            focusActor.duration = fuseTime;
                        }
                        break;
                    case 18:
                        spawnProjectile(15);
                        break;
                    case 21:
                        GameData.teams[currentUnitIndex].current.setState(15);
                        state = 8;
                        break;
                    case 26:
                        // Weapon 26 fires a kind 1 shot at power 200 once more than 1000 ms of
                        // frames have passed, starting 10 pixels ahead along the aim.
                        shotTimer = (int)( shotTimer + canvas.frameDuration);
                        if (shotTimer > 1000) {
                            shotTimer = 0;
                            Actor shot = new Actor(canvas, gameData, 1, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x), FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                            offsetByAngle(shot, 10);
                            shot.aim(FixedMath.fromInt(200), FixedMath.fromInt(getAimAngle()));
                            world.addObject(shot);
                            focusActor = lastSpawned = world.topObject();
                            state = 7;
                            actionCount++;
                        }
                        break;
                    case 28: {
                        // Weapon 28's actor enters at y 30 from x -200 moving right at 300, or
                        // from x 584 moving left, by flipFacing, which is then cleared.
                        Actor spawn;
                        if (!flipFacing) {
                            spawn = new Actor(canvas, gameData, 22, -200, 30, 0, (byte) 0);
                            spawn.body.velocity.x = FixedMath.fromInt(300);
                        } else {
                            spawn = new Actor(canvas, gameData, 22, 584, 30, 0, (byte) 0);
                            spawn.body.velocity.x = FixedMath.fromInt(-300);
                        }
                        flipFacing = false;
                        world.addObject(spawn);
                        focusActor = lastSpawned = world.topObject();
                        state = 7;
                        actionCount++;
                    }
                    break;

                    case 39: {
                        // Weapon 39 places a kind 19 actor 10 pixels ahead along the aim without
                        // giving it an aim.
                        Actor spawn = new Actor(canvas, gameData, 19, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x), FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                        offsetByAngle(spawn, 10);
                        world.addObject(spawn);
                        focusActor = lastSpawned = world.topObject();
                        state = 7;
                        actionCount++;
                    }

                    break;
                    case 40:
                        // Weapon 40 goes straight to state 8; its ammo was spent in state 5.
                        Actor spawn = new Actor(canvas, gameData, 12, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x), FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                        offsetByAngle(spawn, 10);
                        world.addObject(spawn);
                        focusActor = lastSpawned = world.topObject();
                        state = 8;
                        actionCount++;
                        break;
                }
                break;
            case 7:

                // While a shot flies the unit may still walk with these weapons.
                if (!hasPendingDamage() && !checkRoundOver()) {
                    switch (GameData.teams[currentUnitIndex].weapon) {
                        case 7:
                        case 9:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 26:
                        case 39:
                            if (lastKeyCode == 52 || lastKeyAction == Canvas.LEFT) {
                                if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                    focusActor = GameData.teams[currentUnitIndex].current;
                                    GameData.teams[currentUnitIndex].current.flags |= 1;
                                    GameData.teams[currentUnitIndex].current.setState(1);
                                }
                            }
                            if (lastKeyCode == 54 || lastKeyAction == Canvas.RIGHT) {
                                if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                    focusActor = GameData.teams[currentUnitIndex].current;
                                    GameData.teams[currentUnitIndex].current.flags &= ~1;
                                    GameData.teams[currentUnitIndex].current.setState(1);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
                if ((!hasPendingDamage()) && !checkRoundOver()) {
                    switch (GameData.teams[currentUnitIndex].weapon) {
                        // Weapon 0 thrust: jetThrust is cleared each tick and set by the held key,
                        // up 350 or sideways 300, each thrust tick burning one fuel. From 200 fuel
                        // that allows 201 thrust ticks before damage turns negative and the flight
                        // ends.
                        case 0:
                            ObjectManager.jetThrust.x = 0;
                            ObjectManager.jetThrust.y = 0;
                            focusActor = GameData.teams[currentUnitIndex].current;
                            focusActor.setState(16);
                            if (lastKeyCode == 50 || lastKeyAction == Canvas.UP) {
                                ObjectManager.jetThrust.y = -FixedMath.fromInt(350);
                                focusActor.damage--;
                            }
                            if (lastKeyCode == 52 || lastKeyAction == Canvas.LEFT) {
                                ObjectManager.jetThrust.x = -FixedMath.fromInt(300);
                                focusActor.frame = 45;
                                focusActor.damage--;
                            }
                            if (lastKeyCode == 54 || lastKeyAction == Canvas.RIGHT) {
                                ObjectManager.jetThrust.x = FixedMath.fromInt(300);
                                focusActor.frame = 22;
                                focusActor.damage--;
                            }
                            if ((focusActor.damage < 0 || turnSecondsLeft < 2)) {
                                focusActor.setState(6);
                                state = 2;
                            }
                            break;
                        case 7:
                        case 9:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 26:
                        case 39:
                        case 40:
                        case 43:
                        case 45:
                            if (lastKeyCode == 52 || lastKeyAction == Canvas.LEFT) {
                                if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                    focusActor = GameData.teams[currentUnitIndex].current;
                                    GameData.teams[currentUnitIndex].current.flags |= 1;
                                    GameData.teams[currentUnitIndex].current.setState(1);
                                }
                            }
                            if (lastKeyCode == 54 || lastKeyAction == Canvas.RIGHT) {
                                if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                    focusActor = GameData.teams[currentUnitIndex].current;
                                    GameData.teams[currentUnitIndex].current.flags &= ~1;
                                    GameData.teams[currentUnitIndex].current.setState(1);
                                }
                            }
                    }
                }
                break;
            case 9:


                // Same aim and walk keys as state 2, each also bringing the camera back to the
                // unit.
                if (lastKeyCode == 50 || lastKeyAction == Canvas.UP) {
                    focusActor = GameData.teams[currentUnitIndex].current;
                    aimAngle += 6;
                    if (aimAngle > 90) {
                        aimAngle = 90;
                    }
                }
                if (lastKeyCode == 56 || lastKeyAction == Canvas.DOWN) {
                    focusActor = GameData.teams[currentUnitIndex].current;
                    aimAngle -= 6;
                    if (aimAngle < -90) {
                        aimAngle = -90;
                    }
                }
                if (lastKeyCode == 52 || lastKeyAction == Canvas.LEFT) {
                    focusActor = GameData.teams[currentUnitIndex].current;
                    if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                        GameData.teams[currentUnitIndex].current.flags |= 1;
                        GameData.teams[currentUnitIndex].current.setState(1);
                    }
                }
                if (lastKeyCode == 54 || lastKeyAction == Canvas.RIGHT) {
                    focusActor = GameData.teams[currentUnitIndex].current;
                    if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                        GameData.teams[currentUnitIndex].current.flags &= ~1;
                        GameData.teams[currentUnitIndex].current.setState(1);
                    }
                }
                break;
            case 10:
                break;

            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14: {

                // The cursor moves 8 pixels a tick, or 2 for fine placement of pieces 43 and 45,
                // clamped to the same 0..768 by 0..512 range scrollView uses.
                int step = 8;
                if (GameData.teams[currentUnitIndex].weapon == 43 || GameData.teams[currentUnitIndex].weapon == 45) {
                    step = 2;
                }
                if (lastKeyCode == 50 || lastKeyAction == Canvas.UP) {
                    focusActor.body.position.y = FixedMath.sub(focusActor.body.position.y, FixedMath.fromInt(step));
                    if (FixedMath.toInt(focusActor.body.position.y) < 0) {
                        focusActor.body.position.y = FixedMath.fromInt(0);
                    }
                }
                if (lastKeyCode == 56 || lastKeyAction == Canvas.DOWN) {
                    focusActor.body.position.y = FixedMath.add(focusActor.body.position.y, FixedMath.fromInt(step));
                    if (FixedMath.toInt(focusActor.body.position.y) > 512) {
                        focusActor.body.position.y = FixedMath.fromInt(512);
                    }
                }
                if (lastKeyCode == 52 || lastKeyAction == Canvas.LEFT) {
                    focusActor.body.position.x = FixedMath.sub(focusActor.body.position.x, FixedMath.fromInt(step));
                    if (FixedMath.toInt(focusActor.body.position.x) < 0) {
                        focusActor.body.position.x = FixedMath.fromInt(0);
                    }
                }
                if (lastKeyCode == 54 || lastKeyAction == Canvas.RIGHT) {
                    focusActor.body.position.x = FixedMath.add(focusActor.body.position.x, FixedMath.fromInt(step));
                    if (FixedMath.toInt(focusActor.body.position.x) > 768) {
                        focusActor.body.position.x = FixedMath.fromInt(768);
                    }
                }

            }
            break;

        }
    }

    /**
     * Moves the free camera 8 pixels per call in the held direction, clamped to 0..768 and 0..512,
     * and sets redrawPending so updateCamera keeps the manual position.
     */
    private static void scrollView() {
        if (lastKeyCode == 50 || lastKeyAction == Canvas.UP) {
            cameraY -= 8;
            if (cameraY < 0) {
                cameraY = 0;
            }
            redrawPending = true;
        }
        if (lastKeyCode == 56 || lastKeyAction == Canvas.DOWN) {
            cameraY += 8;
            if (cameraY > 512) {
                cameraY = 512;
            }
            redrawPending = true;
        }
        if (lastKeyCode == 52 || lastKeyAction == Canvas.LEFT) {
            cameraX -= 8;
            if (cameraX < 0) {
                cameraX = 0;
            }
            redrawPending = true;
        }
        if (lastKeyCode == 54 || lastKeyAction == Canvas.RIGHT) {
            cameraX += 8;
            if (cameraX > 768) {
                cameraX = 768;
            }
            redrawPending = true;
        }
    }

    /**
     * Called once per busy window and first flips a coin. It then tries up to 100 times for an
     * even point in the play area that is empty in the collision bitmap there and 20 pixels above
     * and lies above Terrain.riseHeight - 4, and adds a type 6, 7 or 8 actor there with a kind 9
     * marker, moving the camera onto it.
     */
    private void spawnRandomUnit() {
        if (gameData.randomRange(0, 1) != 0) {
            return;
        }
        byte[] primaryKinds = { 14, 7, 9, 26, 15, 17, 18, 28, 39, 40, 21 };
        byte[] secondaryKinds = { 43, 2, 0 };
        boolean found = false;
        int x = 0;
        int y = 0;
        int attempts = 0;

        while (!found && attempts < 100) {
            attempts++;
            x = gameData.randomRange(80, 304);
            y = gameData.randomRange(20, 236);
            // Coordinates are made even because each collision bit covers 2 by 2 pixels.
            if (x % 2 == 1) {
                x++;
            }
            if (y % 2 == 1) {
                y++;
            }
            // Bitmap lookup: row y/2, word (x/2)/32, bit (x/2) % 32. Example: x 100, y 50 give row
            // 25, word 1, bit 18, and the point 20 pixels above is row 15.
            int row = y >> 1;
            int rowAbove = (y - 20) >> 1;
            int col = (x >> 1) / 32;
            int bit = (x >> 1) - (col * 32);
            if (Terrain.inBounds(col, row, bit) && ((Terrain.collisionBits[row][col] & (1 << bit)) != (1 << bit)) && Terrain.inBounds(col, rowAbove, bit) && ((Terrain.collisionBits[rowAbove][col] & (1 << bit)) != (1 << bit)) && (y < Terrain.riseHeight - 4)) {
                found = true;
            }
        }

        if (found) {
            byte kind;
            // A roll below 2 makes type 7 with a kind from secondaryKinds, below 9 type 6 from
            // primaryKinds (except weapon 28 outside hard mode), otherwise type 8 with no kind. A
            // kind of -1 from pickWeightedType cancels the spawn.
            byte roll = (byte) gameData.randomRange(0, 9);
            Actor unit;
            Actor marker;
            if (roll < 2) {
                if ((kind = pickWeightedType(secondaryKinds)) < 0) {
                    return;
                }
                unit = new Actor(canvas, gameData, 7, x, y, 0, kind);
                marker = new Actor(canvas, gameData, 9, x, y, 0, (byte) 0);
            } else if (roll < 9) {
                if ((kind = pickWeightedType(primaryKinds)) < 0) {
                    return;
                }
                if (!GameData.hardMode && kind == 28) {
                    return;
                }
                unit = new Actor(canvas, gameData, 6, x, y, 0, kind);
                marker = new Actor(canvas, gameData, 9, x, y, 0, (byte) 0);

            } else {
                unit = new Actor(canvas, gameData, 8, x, y, 0, (byte) 0);
                marker = new Actor(canvas, gameData, 9, x, y, 0, (byte) 0);
            }
            world.addObject(unit);
            world.addObject(marker);
            focusActor = unit;
        }
    }

    /**
     * Weighted pick using column 2 of savedGrid as weights: each kind gets a band of weight *
     * (1000 / total) on a 0..1000 roll. Bands are open at both ends, so a roll of 0, one on a band
     * edge, or one past the last band returns -1. Example: weights 1, 2, 2 give bands (0,200),
     * (200,600), (600,1000); 300 picks the second kind and 200 gives -1.
     */
    private byte pickWeightedType(byte[] kinds) {
        int total = 0;
        for (int i = 0; i < kinds.length; i++) {
            total += GameData.savedGrid[GameData.tableIndex(kinds[i])][2];
        }
        if (total == 0) {
            return -1;
        }
        int unitWeight = 1000 / total;
        int running = 0;
        byte chosen = -1;
        int roll = gameData.randomRange(0, 1000);
        for (int i = 0; i < kinds.length; i++) {
            if (roll <= running || roll >= running + GameData.savedGrid[GameData.tableIndex(kinds[i])][2] * unitWeight) {
                running += GameData.savedGrid[GameData.tableIndex(kinds[i])][2] * unitWeight;
            } else {
                chosen = kinds[i];
                break;
            }
        }
        return chosen;
    }

    /**
     * Ends the current turn and finds the next team. It resets per-turn state, draws a new wind,
     * disables newly fallen members by the same rule as checkRoundOver, and ends the round in
     * state 10 when fewer than two teams keep an active member. Otherwise it walks the teams from
     * the one after the current and hands the turn to the first that qualifies.
     */
    private void nextTurn() {
        int activeTeams = 0;
        boolean found = false;
        int unit = currentUnitIndex;
        boolean wrapped = false;

        GameData.teams[currentUnitIndex].paused = false;
        GameData.hintShown = false;
        GameData.turnCount++;

        GameData.teams[currentUnitIndex].weapon = GameData.defaultSlot;
        // Wind of 0..300 whole units with a random sign, stored in wind.x as fixed point.
        ObjectManager.wind.x = FixedMath.fromInt(gameData.randomRange(0, 300));
        if (gameData.randomRange(0, 1) == 0) {
            ObjectManager.wind.x = -ObjectManager.wind.x;
        }

        actionCount = 0;
        turnSecondsLeft = GameData.turnTime();
        roundOver = false;

        // A unit left walking is stopped before the turn passes.
        if (GameData.teams[currentUnitIndex].current.state == 1) {
            GameData.teams[currentUnitIndex].current.setState(0);
            GameData.teams[currentUnitIndex].current.body.velocity.x = FixedMath.fromInt(0);
        }
        redrawPending = false;
        for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
            int removed = 0;
            for (int memberIdx = 0; memberIdx < GameData.teams[teamIdx].members.size(); memberIdx++) {
                Actor member = (Actor) GameData.teams[teamIdx].members.elementAt(memberIdx);
                if ((((member.flags & 0x800) == 0x800 || (member.flags & 8) == 8) || (member.value <= 0)) && (member.flags & 0x1000) != 0x1000) {
                    member.flags |= 0x1000;
                    GameData.teams[teamIdx].disable(memberIdx);
                    removed++;
                }
            }
            GameData.teams[teamIdx].count -= removed;
        }

        for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
            GameData.teams[teamIdx].alive = GameData.teams[teamIdx].hasFreeSlot();
        }

        for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
            for (int memberIdx = 0; memberIdx < GameData.teams[teamIdx].members.size(); memberIdx++) {
                if ((GameData.teams[teamIdx].activeMask & (1 << memberIdx)) == (1 << memberIdx)) {
                    activeTeams++;
                    break;
                }
            }
        }

        if (activeTeams == 1) {
            state = 10;
            turnMode = 2;
            return;
        }
        if (activeTeams == 0) {
            state = 10;
            turnMode = 1;
            return;
        }

        // Readiness marks teams that already played in this cycle: when every team is ready, the
        // marks are cleared. Coming back around to the current team clears them once; a second
        // time means no other team can play, so the round ends with turnMode 2.
        while (!found) {
            unit++;
            if (unit == GameData.teamCount) {
                unit = 0;
            }

                int readyCount = 0;
                for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
                    if (GameData.teams[teamIdx].ready) {
                        readyCount++;
                    }
                }
            if (readyCount == GameData.teamCount) {
                for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
                    GameData.teams[teamIdx].ready = false;
                }
            }

            if (unit == currentUnitIndex) {
                if (wrapped) {
                    state = 10;
                    turnMode = 2;
                    return;
                }
                wrapped = true;

                for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
                    GameData.teams[teamIdx].ready = false;
                }
            }

            // Skipped: teams that are ready but not alive, teams with no members left, and teams
            // of the same type as the one that just played.
            if (GameData.teams[unit].ready && !GameData.teams[unit].alive) {
                continue;
            }
            if (GameData.teams[unit].count <= 0) {
                continue;
            }
            if (GameData.teams[unit].type == GameData.teams[currentUnitIndex].type) {
                continue;
            }
            currentUnitIndex = unit;
            GameData.teams[currentUnitIndex].ready = true;
            GameData.teams[currentUnitIndex].selectNext();
            // AI teams start thinking in state 17; human teams wait in state 16 for a first key.
            if (GameData.teams[currentUnitIndex].isAi) {
                startAiTurn();
            } else {
                waitingForTurn = true;
                state = 16;
            }
            found = true;
        }

        // Each team's total is refreshed once the turn has changed hands.
        for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
            GameData.teams[teamIdx].updateTotal();
        }
    }

    /**
     * Crosshair 40 pixels from the unit along the aim direction, offset by 4 pixels; the listed
     * weapons draw none.
     */
    private void drawTargetSprite(Graphics graphics) {
        switch (GameData.teams[currentUnitIndex].weapon) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 45:
            case 47:
                return;
        }
        int angle = FixedMath.mul(((FixedMath.fromInt(getAimAngle()) / 360) << 1), GameData.angleScale);

        int radius = FixedMath.fromInt(40);
        int dx = FixedMath.mul(radius, FixedMath.cos(angle));
        // Sine is negated because screen y grows downward, so a positive angle points up.
        int dy = FixedMath.mul(radius, -FixedMath.sin(angle));
        graphics.drawImage(gameData.crosshairImage, GameData.teams[currentUnitIndex].current.screenX + 4 + FixedMath.toInt(dx), GameData.teams[currentUnitIndex].current.screenY + 4 + FixedMath.toInt(dy), 20);
    }

    /**
     * Moves an actor the given number of pixels along the current aim direction, using the same
     * degree conversion as drawTargetSprite.
     */
    private void offsetByAngle(Actor actor, int distance) {
        int angle = FixedMath.mul(((FixedMath.fromInt(getAimAngle()) / 360) << 1), GameData.angleScale);
        int radius = FixedMath.fromInt(distance);
        int dx = FixedMath.mul(radius, FixedMath.cos(angle));
        int dy = FixedMath.mul(radius, -FixedMath.sin(angle));
        actor.body.position.x = FixedMath.add(actor.body.position.x, dx);
        actor.body.position.y = FixedMath.add(actor.body.position.y, dy);
    }

    /**
     * Turns aimAngle (-90..90) into an absolute 0..359 angle: negatives become 360 + a, and with
     * flag 1 set the direction is mirrored across the vertical. Examples: 30 gives 30, or 150
     * mirrored; -30 gives 330, or 210 mirrored.
     */
    private static int getAimAngle() {
        int angle = 0;
        if (aimAngle < 0) {
            angle = 360 + aimAngle;
        } else {
            angle = aimAngle;
        }
        if ((GameData.teams[currentUnitIndex].current.flags & 1) == 1) {
            if (angle < 180) {
                angle = 180 - angle;
            } else {
                angle = 180 + (360 - angle);
            }
        }
        return angle;
    }

    /**
     * Maps an absolute angle back to an aim in -90..90: 0..90 stay, 91..270 become 180 - a, and
     * 271..359 become a - 360. Examples: 150 gives 30, 210 gives -30, 330 gives -30. Values of 360
     * and above count as 0, and a negative input matches no range and also gives 0.
     */
    private static int normalizeAngle(int angle) {
        int result = 0;
        if (angle >= 360) {
            angle = 0;
        }
        if ((angle >= 0) && (angle <= 90)) {
            result = angle;
        }
        if ((angle > 90) && (angle <= 180)) {
            result = Math.abs(angle - 180);
        }
        if ((angle > 180) && (angle <= 270)) {
            result = -(angle - 180);
        }
        if ((angle > 270) && (angle <= 359)) {
            result = angle - 360;
        }
        return result;
    }

    /**
     * Charge and launch in state 6. While fire is held each call adds 10 to chargeLevel and
     * launches at full power on reaching 400, 40 calls from zero; once fire is no longer recorded
     * it launches at the charge built so far. Kinds 13 and 20 start 40 pixels along the aim after
     * a full charge and 15 otherwise, and either launch makes the projectile the focus, sets state
     * 7 and counts an action.
     */
    private void spawnProjectile(int kind) {
        if (lastKeyCode == 53 || lastKeyAction == Canvas.FIRE) {
            chargeLevel += 10;
            if (chargeLevel >= 400) {
                chargeLevel = 400;
                Actor projectile = new Actor(canvas, gameData, kind, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x), FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                lastSpawned = projectile;
                focusActor = projectile;
                if (kind == 13 || kind == 20) {
                    offsetByAngle(projectile, 40);
                }
                projectile.aim(FixedMath.fromInt(chargeLevel), FixedMath.fromInt(getAimAngle()));
                world.addObject(projectile);
                state = 7;
                actionCount++;
            }
        } else {
            Actor projectile = new Actor(canvas, gameData, kind, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x), FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
            lastSpawned = projectile;
            focusActor = projectile;
            if (kind == 13 || kind == 20) {
                offsetByAngle(projectile, 15);
            }
            projectile.aim(FixedMath.fromInt(chargeLevel), FixedMath.fromInt(getAimAngle()));
            world.addObject(projectile);
            state = 7;
            actionCount++;
        }
    }

    /**
     * Shows pending health changes one member at a time and returns true only when none is left.
     * For the first member found with a change and a sprite sheet, the first call stamps the time,
     * updates the gauge, adds the change (clamped at 0), renders badges and subtracts the change
     * again; for 2000 ms the amount then rises from 13 to 60 pixels above the unit; after that the
     * change is applied, a unit at 0 or below goes to state 4, and the stamp is cleared.
     */
    private boolean showDamageNumbers(Graphics graphics) {
        int teamIdx = 0;
        while (teamIdx < GameData.teamCount) {
            int memberIdx = 0;
            while (memberIdx < GameData.teams[teamIdx].members.size()) {
                if ((GameData.teams[teamIdx].activeMask & (1 << memberIdx)) == (1 << memberIdx)) {
                    Actor target = (Actor) GameData.teams[teamIdx].members.elementAt(memberIdx);
                    if (target.sheet != null && target.healthChange != 0) {
                        focusActor = target;
                        redrawPending = false;
                        if (hitStartTime == 0L) {
                            hitStartTime = System.currentTimeMillis();
                            updateTeamScore(target, teamIdx);
                            target.value += target.healthChange;
                            if (target.value < 0) {
                                target.value = 0;
                            }
                            target.renderBadges();
                            target.value -= target.healthChange;
                        } else if (System.currentTimeMillis() - hitStartTime <= 2000L) {
                            // Losses print as positive numbers: healthChange -25 prints 25.
                            String text = "" + (-target.healthChange);
                            int textWidth = GameData.fontTiny.stringWidth(text);
                            int textY = GameData.interpolateTime(System.currentTimeMillis(), hitStartTime, 2000, target.screenY - 13, target.screenY - 60);
                            GameData.drawText(graphics, (target.screenX + (target.sheet.tileWidth >> 1)) - (textWidth >> 1) - 4, textY, text, 0xffffff, false);
                        } else {
                            target.value += target.healthChange;
                            if (target.value <= 0) {
                                target.setState(4);
                            }
                            target.healthChange = 0;
                            hitStartTime = 0L;
                        }
                        return false;
                    }
                }
                memberIdx++;
            }
            teamIdx++;
        }
        return true;
    }

    /**
     * Changes the gauge row of the target's team type by the coming health change, but a lethal
     * change only removes what the unit had left. Example: value 30 with change -50 takes 30 off
     * the row.
     */
    public final void updateTeamScore(Actor target, int teamIdx) {
        for (int i = 0; i < teamScores.length; i++) {
            if (teamScores[i][1] == GameData.teams[teamIdx].type) {
                if (target.value + target.healthChange <= 0) {
                    teamScores[i][0] -= target.value;
                } else {
                    teamScores[i][0] += target.healthChange;
                }
            }
        }
    }

    /**
     * Places count actors of kind on ground: up to 100 tries each for an even point whose bitmap
     * cell is empty with a solid cell below, with clear cells above, and that world.canPlace
     * accepts. An object that finds no place in 100 tries is not placed.
     */
    private void spawnObjects(int count, int kind) {
        for (int n = 0; n < count; n++) {
            boolean found = false;
            int tries = 0;
            while (!found && tries < 100) {
                tries++;
                int x = gameData.randomRange(20, 364);
                int y = gameData.randomRange(20, 236);
                if (x % 2 == 1) {
                    x++;
                }
                if (y % 2 == 1) {
                    y++;
                }
                int row = y >> 1;
                int col = (x >> 1) / 32;
                int bit = (x >> 1) - (col * 32);
                if (Terrain.inBounds(col, row, bit) && ((Terrain.collisionBits[row][col] & (1 << bit)) != (1 << bit)) && ((Terrain.collisionBits[row + 1][col] & (1 << bit)) == (1 << bit))) {
                    // Rows checked above are 1..clearance - 1 at 2 pixels each: 3 rows (6 pixels)
                    // normally and 31 rows (62 pixels) for kind 21; reaching above the top row
                    // also fails.
                    int clearance = 4;
                    if (kind == 21) {
                        clearance = 32;
                    }
                    boolean clear = true;
                    for (int k = 1; k < clearance; k++) {
                        if (row - k >= 0) {
                            if ((Terrain.collisionBits[row - k][col] & (1 << bit)) == (1 << bit)) {
                                clear = false;
                            }
                        } else {
                            clear = false;
                        }
                    }
                    if (clear && world.canPlace(x, y, kind)) {
                        Actor obj = new Actor(canvas, gameData, kind, x, y, 0, (byte) 0);
                        world.addObject(obj);
                        found = true;
                    }
                }
            }
        }
    }

    /**
     * The AI turn starts in the thinking state; the timer task raises phase and state 17 starts
     * planning at phase 3.
     */
    private void startAiTurn() {
        state = 17;
        phase = 0;
    }


    /**
     * Resets the plan and its 20-second budget and enters state 18, where paint calls updateAiPlan
     * every frame.
     */
    private void startAiPlan() {
        planStep = 0;
        bestScore = 0;
        aiPlanStart = System.currentTimeMillis();
        state = 18;
    }

    /**
     * One plan step per call, and planStep is raised at the end whatever happened. Step 0 picks
     * the nearest enemy, steps 1..5 evaluate plans through updateAiMove, step 6 fires the best
     * plan if there is one, and step 7 walks. A timeout sets planStep to 6, which the increment
     * turns into 7.
     */
    private void updateAiPlan(){
        if (planStep == 0) {
            if (!findNearestTarget()) {
                state = 15;
            }
        } else if (planStep > 0 && planStep < 6) {
            if (updateAiMove()) {
                if (System.currentTimeMillis() - aiPlanStart > 20000L) {
                    planStep = 6;
                }
            }
        } else if (planStep == 6) {
            // With a plan found, state 29 takes over and paint stops calling this method;
            // otherwise the next call walks.
            if (bestScore != 0) {
                state = 29;
            }
        } else if (planStep == 7) {
            // Walks once per turn, since team.paused is set here and cleared by nextTurn. The
            // direction alternates with team.phase, starting the other way when the target is to
            // the left. If neither direction leads anywhere the turn resolves; flip true walks
            // left in state 20 and false walks right in state 21.
            if (!GameData.teams[currentUnitIndex].paused) {
                GameData.teams[currentUnitIndex].paused = true;
                Actor current = (Actor) GameData.teams[currentUnitIndex].members.elementAt(GameData.teams[currentUnitIndex].selected);
                boolean flip;
                if (FixedMath.toInt(GameData.teams[currentUnitIndex].target.body.position.x) < FixedMath.toInt(current.body.position.x)) {
                    if (GameData.teams[currentUnitIndex].phase == 1) {
                        flip = false;
                        GameData.teams[currentUnitIndex].phase = 0;
                    } else {
                        flip = true;
                        GameData.teams[currentUnitIndex].phase = 1;
                    }
                } else if (GameData.teams[currentUnitIndex].phase == 0) {
                    flip = true;
                    GameData.teams[currentUnitIndex].phase = 1;
                } else {
                    flip = false;
                    GameData.teams[currentUnitIndex].phase = 0;
                }
                if (!tryWalk(current, flip)) {
                    if (!tryWalk(current, !flip)) {
                        state = 15;
                    } else {
                        if (flip) {
                            state = 20;
                        } else {
                            state = 21;
                        }
                    }
                } else if (flip) {
                    state = 20;
                } else {
                    state = 21;
                }
            } else {
                state = 15;
            }
        }
        planStep++;
    }


    /**
     * Picks the closest member of any team of another type that is not yet marked 0x1000 and lies
     * within 1000 pixels; stores it and its distance in the team and returns whether one was
     * found.
     */
    private static boolean findNearestTarget() {
        boolean found = false;
        GameData.teams[currentUnitIndex].targetDistance = 1000;
        Actor current = (Actor) GameData.teams[currentUnitIndex].members.elementAt(GameData.teams[currentUnitIndex].selected);

        for (int teamIdx = 0; teamIdx < GameData.teamCount; teamIdx++) {
            if (GameData.teams[teamIdx].type != GameData.teams[currentUnitIndex].type) {
                for (int memberIdx = 0; memberIdx < GameData.teams[teamIdx].members.size(); memberIdx++) {
                    int dist;
                    Actor candidate;

                    if (((candidate = (Actor) GameData.teams[teamIdx].members.elementAt(memberIdx)).flags & 0x1000) != 0x1000) {

                        if ((dist = Math.abs(FixedMath.toInt(Vec2.distance(current.body.position, candidate.body.position)))) < GameData.teams[currentUnitIndex].targetDistance) {
                            GameData.teams[currentUnitIndex].targetDistance = dist;
                            found = true;
                            GameData.teams[currentUnitIndex].target = candidate;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Sets the unit's facing, then simulates a walking probe built from the unit in that direction
     * and stores where it stops in walkTargetX. Returns true when that stop differs from the
     * unit's position in whole pixels.
     */
    private boolean tryWalk(Actor current, boolean flip) {
        Actor probe;

        probe = new Actor(canvas, gameData, gameData.playerNames[0], 0, FixedMath.toInt(current.body.position.x), FixedMath.toInt(current.body.position.y), 100 + (50 * GameData.difficulty), (byte) 0);

        probe.label = current.label;

        if (flip) {
            current.flags |= 1;
            probe.flags |= 1;
            probe.setState(1);
            GameData.teams[currentUnitIndex].walkTargetX = simulatePath(probe, frameSeconds);
        } else {
            current.flags &= ~1;
            probe.flags &= ~1;
            probe.setState(1);
            GameData.teams[currentUnitIndex].walkTargetX = simulatePath(probe, frameSeconds);
        }

        if (FixedMath.toInt(GameData.teams[currentUnitIndex].walkTargetX) != FixedMath.toInt(current.body.position.x)) {
            return true;
        }
        return false;
    }

    /**
     * Walks the probe at 30 per second in its facing direction in sub-steps of under 0.1 s and
     * returns its x once flag 8 is set. It stops on a hit (flag 0x80, position restored), on
     * falling faster than 80, on flag 0x400000, or after 20 sub-steps with x unchanged.
     */
    private static int simulatePath(Actor probe, int timeStep) {
        int dt = timeStep;

        int lastX = probe.body.position.x;
        int stuck = 0;
        while ((probe.flags & 0x800) != 0x800) {
            int stepTime = dt;

            if ((probe.flags & 1) == 1) {
                probe.body.velocity.x = -FixedMath.fromInt(30);
            } else {
                probe.body.velocity.x = FixedMath.fromInt(30);
            }
            if ((probe.flags & 8) == 8) {
                probe.flags |= 0x800;
                return probe.body.position.x;
            } else {
                if ((probe.flags & 0x80) != 128) {
                    int steps;
                    // Example: a step of 0.25 s gives 2 + 1 = 3 sub-steps of about 0.083 s.
                    if ((steps = FixedMath.toInt(FixedMath.div(stepTime, FixedMath.parse("0.1"))) + 1) != 0) {
                        stepTime = FixedMath.div(stepTime, FixedMath.fromInt(steps));
                    }
                    for (int step = 0; step < steps; step++) {
                        probe.body.resetAcceleration();
                        if ((probe.flags & 0x40) != 64) {
                            probe.body.applyForce(ObjectManager.gravity);
                        }
                        if (probe.body.position.x == lastX) {
                            stuck++;
                        }
                        lastX = probe.body.position.x;
                        int lastY = probe.body.position.y;
                        probe.body.move(probe, stepTime);
                        if ((probe.flags & 0x80) == 128) {
                            probe.body.position.x = lastX;
                            probe.body.position.y = lastY;
                            probe.flags |= 8;
                            break;
                        }

                        if (FixedMath.toInt(probe.body.velocity.y) > 80) {
                            probe.body.position.x = lastX;
                            probe.body.position.y = lastY;
                            probe.flags |= 8;
                            break;
                        }
                        if (FixedMath.toInt(probe.body.position.x) == FixedMath.toInt(lastX) && FixedMath.toInt(probe.body.position.y) == FixedMath.toInt(lastY) && (probe.flags & 0x400000) == 0x400000) {
                            probe.body.position.x = lastX;
                            probe.body.position.y = lastY;
                            probe.flags |= 8;
                            break;
                        }
                        if ((probe.flags & 0x400000) == 0x400000) {
                            probe.body.position.x = lastX;
                            probe.body.position.y = lastY;
                            probe.flags |= 8;
                            break;
                        }
                        if (stuck >= 20) {
                            probe.body.position.x = lastX;
                            probe.body.position.y = lastY;
                            probe.flags |= 8;
                            break;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Evaluates one candidate plan per planStep and returns whether it recorded one. A plan writes
     * angle, power, fuse and weapon into the team and raises bestScore to its own priority, so a
     * later step with a lower limit skips itself once a better plan exists.
     */
    private boolean updateAiMove() {

        boolean acted=false;

        int shotAngle=0;



        int bestDist = 1000;
        int spareB = 0;
        int spareC = 0;
        int spareD = 0;
        int spareE = 0;
        Actor current = (Actor) GameData.teams[currentUnitIndex].members.elementAt(GameData.teams[currentUnitIndex].selected);

        switch (planStep) {
            // Step 1 runs only when one action was already taken this turn: it aims a kind 1 shot
            // at power 200 at a point 10 pixels below the target and simulates it, and a landing
            // more than 40 pixels from the unit records weapon 26. Either way bestScore becomes
            // 10000, which blocks steps 2 to 4.
            case 1:
                if (actionCount == 1) {
                    Actor shot;
                    shot = new Actor(canvas, gameData, 1, FixedMath.toInt(current.body.position.x), FixedMath.toInt(current.body.position.y) - 12, 0, (byte) 0);
                    Vec2 target = new Vec2(GameData.teams[currentUnitIndex].target.body.position.x, FixedMath.add(GameData.teams[currentUnitIndex].target.body.position.y, FixedMath.fromInt(10)));
                    int angle;
                    angle = FixedMath.toInt((shot.body.position.bearingTo(target)));
                    shot.aim(FixedMath.fromInt(200), FixedMath.fromInt(angle));
                    simulateFlight(shot, frameSeconds);
                    if (Math.abs(FixedMath.toInt(Vec2.distance(shot.body.position, current.body.position))) > 40) {
                        GameData.teams[currentUnitIndex].shotAngle = angle;
                        GameData.teams[currentUnitIndex].shotPower = 200;
                        GameData.teams[currentUnitIndex].shotFuse = 0;
                        GameData.teams[currentUnitIndex].weapon = 26;
                        acted = true;
                        if (angle > 90 && angle <= 270) {
                            current.flags |= 1;
                        } else {
                            current.flags &= ~1;
                        }
                    } else {
                        acted = true;
                    }
                    bestScore = 10000;
                }
                break;
            // Step 2, for a target within 15 pixels: face it and use weapon 21 with priority 100.
            case 2:
                if (bestScore > 100) {
                    break;
                }
                if (GameData.teams[currentUnitIndex].targetDistance > 15) {
                    break;
                }
                if (current.body.position.x <= GameData.teams[currentUnitIndex].target.body.position.x) {
                    current.flags &= ~1;
                } else {
                    current.flags |= 1;
                }
                bestScore = 100;
                GameData.teams[currentUnitIndex].shotAngle = 0;
                GameData.teams[currentUnitIndex].shotPower = 0;
                GameData.teams[currentUnitIndex].shotFuse = 3000;
                GameData.teams[currentUnitIndex].weapon = 21;
                acted = true;
                break;
            case 3: {
                int optLimit;
                int optState;

                // Prefers weapon 17 (priority 35), then 18 (32), then 14 (30). Ammo between 0 and
                // 0 means exactly 0, so negative ammo still counts as available; locked items are
                // also passed over.
                if (((GameData.teams[currentUnitIndex].ammo[17] >= 0) && (GameData.teams[currentUnitIndex].ammo[17] <= 0)) || (GameData.turnCount / GameData.teamCount < GameData.savedGrid[GameData.tableIndex(17)][1])) {
                    if (((GameData.teams[currentUnitIndex].ammo[18] >= 0) && (GameData.teams[currentUnitIndex].ammo[18] <= 0)) || (GameData.turnCount / GameData.teamCount < GameData.savedGrid[GameData.tableIndex(18)][1])) {
                        optState = 14;
                        optLimit = 30;
                    } else {
                        optState = 18;
                        optLimit = 32;
                    }
                } else {
                    optState = 17;
                    optLimit = 35;
                }
                if (bestScore > optLimit) {
                    break;
                }
                if (GameData.teams[currentUnitIndex].targetDistance <= 40) {
                    break;
                }

                // The sweep starts just below the horizontal, at -5 or 185 degrees, and each of 8
                // steps turns it 10 degrees upward: 5..75 facing right, 175..105 facing left.
                if (current.body.position.x <= GameData.teams[currentUnitIndex].target.body.position.x) {
                    current.flags &= ~1;
                    shotAngle = -5;
                } else {
                    current.flags |= 1;
                    shotAngle = 185;
                }

                Actor probe = new Actor(canvas, gameData, 14, FixedMath.toInt(current.body.position.x), FixedMath.toInt(current.body.position.y) - 12, 0, (byte) 0);
                for (int step = 0; step < 8; step++) {
                    if ((current.flags & 1) == 1) {
                        shotAngle -= 10;
                    } else {
                        shotAngle += 10;
                    }
                    // Powers from 400 down to 50 in steps of 50, so up to 64 simulations. The
                    // probe goes back to the unit each time and its end flags are cleared so the
                    // last run's stop does not end the next one at once.
                    for (int power = 400; power > 0; power -= 50) {
                        probe.aim(FixedMath.fromInt(power), FixedMath.fromInt(shotAngle));
                        probe.body.position.x = current.body.position.x;
                        probe.body.position.y = current.body.position.y;
                        probe.flags &= ~4;
                        probe.flags &= ~8;
                        probe.flags &= ~0x80;
                        probe.flags &= ~2048;
                        if (System.currentTimeMillis() - aiPlanStart > 20000L) {
                            planStep = 6;
                            return false;
                        }
                        int flight = simulateFlight(probe, frameSeconds);
                        int dist;
                        // Accepted if closer than the best so far, within 100 pixels of the target
                        // and landing more than 80 pixels from the unit. The fuse is the simulated
                        // flight time clamped to 1000..5000 ms, and a landing within 64 pixels
                        // ends the sweep, as step = 16 ends the outer loop.
                        if ((dist = Math.abs(FixedMath.toInt(Vec2.distance(probe.body.position, GameData.teams[currentUnitIndex].target.body.position)))) < bestDist && dist < 100 && Math.abs(FixedMath.toInt(Vec2.distance(probe.body.position, current.body.position))) > 80 && optLimit >= bestScore) {
                            bestScore = optLimit;
                            bestDist = dist;
                            GameData.teams[currentUnitIndex].shotAngle = shotAngle;
                            GameData.teams[currentUnitIndex].shotPower = power;
                            GameData.teams[currentUnitIndex].shotFuse = flight;
                            if (GameData.teams[currentUnitIndex].shotFuse <= 0) {
                                GameData.teams[currentUnitIndex].shotFuse = 1000;
                            }
                            if (GameData.teams[currentUnitIndex].shotFuse > 5000) {
                                GameData.teams[currentUnitIndex].shotFuse = 5000;
                            }
                            GameData.teams[currentUnitIndex].weapon = (byte) optState;
                            acted = true;
                            if (bestDist <= 64) {
                                step = 16;
                                break;
                            }
                        }
                    }
                }
            } break;
            // Step 4: weapon 7 with priority 25, 16 angles (5..155 or 175..25) and powers 400..100
            // in steps of 100, at least 100 pixels from the unit, a fixed 3000 ms fuse, and an
            // early stop within 32 pixels.
            case 4: {
                if (bestScore > 25) {
                    break;
                }
                if (GameData.teams[currentUnitIndex].targetDistance <= 40) {
                    break;
                }

                if (current.body.position.x <= GameData.teams[currentUnitIndex].target.body.position.x) {
                    current.flags &= ~1;
                    shotAngle = -5;
                } else {
                    current.flags |= 1;
                    shotAngle = 185;
                }

                Actor probe = new Actor(canvas, gameData, 13, FixedMath.toInt(current.body.position.x), FixedMath.toInt(current.body.position.y) - 12, 0, (byte) 0);
                for (int step = 0; step < 16; step++) {
                    if ((current.flags & 1) == 1) {
                        shotAngle -= 10;
                    } else {
                        shotAngle += 10;
                    }
                    for (int power = 400; power > 0; power -= 100) {
                        probe.aim(FixedMath.fromInt(power), FixedMath.fromInt(shotAngle));
                        probe.body.position.x = current.body.position.x;
                        probe.body.position.y = current.body.position.y;
                        probe.flags &= ~4;
                        probe.flags &= ~8;
                        probe.flags &= ~0x80;
                        probe.flags &= ~2048;
                        if (System.currentTimeMillis() - aiPlanStart > 20000L) {
                            planStep = 6;
                            return false;
                        }
                        simulateFlight(probe, frameSeconds);
                        int dist;
                        if ((dist = Math.abs(FixedMath.toInt(Vec2.distance(probe.body.position, GameData.teams[currentUnitIndex].target.body.position)))) < bestDist && dist < 100 && Math.abs(FixedMath.toInt(Vec2.distance(probe.body.position, current.body.position))) > 100 && 25 >= bestScore) {
                            bestScore = 25;
                            bestDist = dist;
                            GameData.teams[currentUnitIndex].shotAngle = shotAngle;
                            GameData.teams[currentUnitIndex].shotPower = power;
                            GameData.teams[currentUnitIndex].shotFuse = 3000;
                            GameData.teams[currentUnitIndex].weapon = 7;
                            acted = true;
                            // Facing follows the chosen angle: 91..270 degrees points left.
                            if (shotAngle > 90 && shotAngle <= 270) {
                                current.flags |= 1;
                            } else {
                                current.flags &= ~1;
                            }
                            if (bestDist <= 32) {
                                step = 32;
                                break;
                            }
                        }
                    }
                }
            } break;
        }
            return acted;
    }

    private static int checkFinished() {
        return 0;
    }

    private void restartAiTurn() {
        startAiTurn();
    }

    /**
     * Per-tick driver for the AI states: walking (20, 21), aim nudges (26, 27), turning the chosen
     * plan into an attack (29, 30), the follow-up after it (31, 32) and re-planning (33).
     */
    public final void updateAction() {



        switch (state) {

            case 19:
                break;
            case 20:
                // Flag 0x400000 on the unit ends the walk at once, placing it at walkTargetX + 8.
                if ( (GameData.teams[currentUnitIndex].current.flags & 0x400000) == 0x400000) {

                    GameData.teams[currentUnitIndex].current.setState(0);
                    GameData.teams[currentUnitIndex].current.body.position.x = FixedMath.add(GameData.teams[currentUnitIndex].walkTargetX, FixedMath.fromInt(8));
                    GameData.teams[currentUnitIndex].current.body.velocity.x = FixedMath.fromInt(0);
                    GameData.teams[currentUnitIndex].current.body.velocity.y = FixedMath.fromInt(0);
                    state = 15;
                } else {
                    // Keeps walking left until within 8 pixels of the stop, then places the unit
                    // there, halts it and resolves.
                    if (GameData.teams[currentUnitIndex].current.body.position.x > FixedMath.add(GameData.teams[currentUnitIndex].walkTargetX, FixedMath.fromInt(8))) {
                        if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                            GameData.teams[currentUnitIndex].current.flags |= 1;
                            GameData.teams[currentUnitIndex].current.setState(1);
                        }
                    } else {
                        GameData.teams[currentUnitIndex].current.setState(0);
                        GameData.teams[currentUnitIndex].current.body.position.x = FixedMath.add(GameData.teams[currentUnitIndex].walkTargetX, FixedMath.fromInt(8));
                        GameData.teams[currentUnitIndex].current.body.velocity.x = FixedMath.fromInt(0);
                        GameData.teams[currentUnitIndex].current.body.velocity.y = FixedMath.fromInt(0);
                        state = 15;
                    }
                }
                break;
            case 21:
                if ( (GameData.teams[currentUnitIndex].current.flags & 0x400000) == 0x400000) {

                    GameData.teams[currentUnitIndex].current.setState(0);
                    GameData.teams[currentUnitIndex].current.body.position.x = FixedMath.add(GameData.teams[currentUnitIndex].walkTargetX, FixedMath.fromInt(8));
                    GameData.teams[currentUnitIndex].current.body.velocity.x = FixedMath.fromInt(0);
                    GameData.teams[currentUnitIndex].current.body.velocity.y = FixedMath.fromInt(0);
                    state = 15;
                } else {

                    // Mirror of state 20 walking right, stopping 8 pixels short of walkTargetX.
                    if (GameData.teams[currentUnitIndex].current.body.position.x < FixedMath.sub(GameData.teams[currentUnitIndex].walkTargetX, FixedMath.fromInt(8))) {
                        if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                            GameData.teams[currentUnitIndex].current.flags &= ~1;
                            GameData.teams[currentUnitIndex].current.setState(1);
                        }
                    } else {
                        GameData.teams[currentUnitIndex].current.setState(0);
                        GameData.teams[currentUnitIndex].current.body.position.x = FixedMath.sub(GameData.teams[currentUnitIndex].walkTargetX, FixedMath.fromInt(8));
                        GameData.teams[currentUnitIndex].current.body.velocity.x = FixedMath.fromInt(0);
                        GameData.teams[currentUnitIndex].current.body.velocity.y = FixedMath.fromInt(0);
                        state = 15;
                    }
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
                break;
            case 26:
                aimAngle += 6;
                if (aimAngle > 90) {
                    aimAngle = 90;
                }
                break;
            case 27:
                aimAngle -= 6;
                if (aimAngle < -90) {
                    aimAngle = -90;
                }
                break;
            case 28:
                break;
            case 29:
                // Resolution is the default outcome; a plan whose weapon is listed below moves on
                // to state 30. aimAngle comes from shotAngle only for display, since spawnAttack
                // uses shotAngle directly.
                state = 15;
                if (bestScore == 0) {
                    state = 15;
                    return;
                }

                aimAngle = normalizeAngle(GameData.teams[currentUnitIndex].shotAngle);
                switch (GameData.teams[currentUnitIndex].weapon) {
                    case 2:
                    case 7:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                    case 19:
                    case 21:
                    case 26:
                    case 38:
                    case 39:
                    case 40: {
                        state = 30;
                    }
                    break;
                    default:
                        break;
                }
                stateTimer = 0;

                break;
            case 30:
                state = 15;

                if (bestScore == 0) {
                    state = 15;
                    return;
                }

                switch (GameData.teams[currentUnitIndex].weapon) {

                    // Weapon 2 waits for unit state 13, then enters the follow-up state with a
                    // busy window.
                    case 2:
                        if (GameData.teams[currentUnitIndex].current.state == 13) {

                            state = 32;
                            flashTimer = 0;
                            busy = true;
                            actionCount++;
                        }

                        break;

                    case 7:
                        // Launches use the plan's stored power, angle and fuse through
                        // spawnAttack.
                        spawnAttack(13);
                        break;

                    case 14:

                        spawnAttack(14);

                        break;

                    case 15:

                        spawnAttack(16);

                        break;

                    case 17:
                    case 19:
                        spawnAttack(18);
                        break;

                    case 18:
                        spawnAttack(15);

                        break;

                    case 21:
                        triggerFinish();

                        break;

                    case 26:


                        spawnAttack(1);

                        break;

                    // Weapons 38, 39 and 40 place their actor 12 pixels to the target's side of
                    // the unit and 12 above it.
                    case 38: {
                        Actor spawn;

                        if (GameData.teams[currentUnitIndex].current.body.position.x <= GameData.teams[currentUnitIndex].target.body.position.x) {
                            spawn = new Actor(canvas, gameData, 19, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x) + 12, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                        } else {
                            spawn = new Actor(canvas, gameData, 19, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x) - 12, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                        }
                        world.addObject(spawn);
                        focusActor = lastSpawned = world.topObject();
                        state = 31;
                        actionCount++;
                    } break;
                    case 39: {
                        Actor spawn;
                        if (GameData.teams[currentUnitIndex].current.body.position.x <= GameData.teams[currentUnitIndex].target.body.position.x) {
                            spawn = new Actor(canvas, gameData, 19, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x) + 12, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                        } else {
                            spawn = new Actor(canvas, gameData, 19, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x) - 12, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                        }
                        world.addObject(spawn);
                        focusActor = lastSpawned = world.topObject();
                        state = 31;
                        actionCount++;
                    } break;
                    case 40: {
                        Actor spawn;
                        if (GameData.teams[currentUnitIndex].current.body.position.x <= GameData.teams[currentUnitIndex].target.body.position.x) {
                            spawn = new Actor(canvas, gameData, 12, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x) + 12, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                        } else {
                            spawn = new Actor(canvas, gameData, 12, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x) - 12, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
                        }
                        world.addObject(spawn);
                        focusActor = lastSpawned = world.topObject();
                        state = 31;
                        actionCount++;
                    } break;
                }
                break;

            case 31:

                // Acts only while nothing has hurt the unit and the round is still on;
                // checkRoundOver may change state itself.
                if ( (!hasPendingDamage()) &&  (!checkRoundOver()) ) {
                    switch (GameData.teams[currentUnitIndex].weapon) {
                        case 7:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 38:
                        case 39:
                        case 40:
                        {

                            int aim;
                            if ((aim = checkFinished()) == -1) {
                                if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                    focusActor = GameData.teams[currentUnitIndex].current;
                                    GameData.teams[currentUnitIndex].current.flags |= 1;
                                    GameData.teams[currentUnitIndex].current.setState(1);
                                }
                            }
                            if (aim == 1) {

                                if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                    focusActor = GameData.teams[currentUnitIndex].current;
                                    GameData.teams[currentUnitIndex].current.flags &= ~1;
                                    GameData.teams[currentUnitIndex].current.setState(1);
                                }

                            }
                        }
                        break;
                    }
                }
                break;

            case 32:

                if ( (!hasPendingDamage()) &&  (!checkRoundOver()) ) {
                    switch (GameData.teams[currentUnitIndex].weapon) {
                        case 7:
                        case 14:
                        case 15:
                        case 17:
                        case 18:
                        case 19:
                        case 26:
                        case 38:
                        case 39:
                        case 40:
                        {

                            int aim;
                            if ((aim = checkFinished()) == -1) {
                                if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                    focusActor = GameData.teams[currentUnitIndex].current;
                                    GameData.teams[currentUnitIndex].current.flags |= 1;
                                    GameData.teams[currentUnitIndex].current.setState(1);
                                }
                            }
                            if (aim == 1) {

                                if ((GameData.teams[currentUnitIndex].current.flags & 2) == 2) {
                                    focusActor = GameData.teams[currentUnitIndex].current;
                                    GameData.teams[currentUnitIndex].current.flags &= ~1;
                                    GameData.teams[currentUnitIndex].current.setState(1);
                                }

                            }
                        }
                            break;
                    }
                }
                break;

            // Second action of weapon 26: thinking starts again, and step 1 of updateAiMove plans
            // the follow-up shot.
            case 33:
                restartAiTurn();
                break;
        }
    }

    /**
     * Flies a probe under gravity (unless flag 0x40), wind (unless 0x20) and, with flag 0x40000, a
     * pull of four times its distance to targetX/Y, in sub-steps of under 0.1 s; only kinds 1, 12,
     * 13, 14, 16 and 19 move. A hit (0x80) or flag 4 sets flag 8, and the next pass returns the
     * flight time in ms; a null probe or more than 200 passes give 3000.
     */
    private static int simulateFlight(Actor probe, int timeStep) {
        int iterations = 0;
        int stepTime;
        int steps;

        if (probe == null) {
            return 3000;
        }
        int dt = timeStep;
        while ((probe.flags & 0x800) != 0x800) {
            stepTime = dt;

            if ((probe.flags & 8) == 8) {
                probe.flags |= 0x800;
                // Whole seconds only, as toInt drops the fraction before multiplying. Example:
                // 0.05 s steps and 30 passes give 1.5 s, reported as 1000 ms, while 40 passes give
                // 2000.
                return FixedMath.toInt(FixedMath.mul(dt, FixedMath.fromInt(iterations))) * 1000;
            }
            if ((probe.flags & 0x80) != 128) {
                if ((steps = FixedMath.toInt(FixedMath.div(stepTime, FixedMath.parse("0.1"))) + 1) != 0) {
                    stepTime = FixedMath.div(stepTime, FixedMath.fromInt(steps));
                }
                for (int step = 0; step < steps; step++) {
                    probe.body.resetAcceleration();
                    if ((probe.flags & 0x40) != 64) {
                        probe.body.applyForce(ObjectManager.gravity);
                    }
                    if ((probe.flags & 0x20) != 32) {
                        probe.body.applyForce(ObjectManager.wind);
                    }
                    if ((probe.flags & 0x40000) == 262144) {
                        Vec2 pull = new Vec2();
                        pull.x = FixedMath.sub(FixedMath.fromInt(GameScreen2.targetX), probe.body.position.x) << 2;
                        pull.y = FixedMath.sub(FixedMath.fromInt(GameScreen2.targetY), probe.body.position.y) << 2;
                        probe.body.applyForce(pull);
                    }
                    switch (probe.kind) {
                        case 1:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 19:
                            probe.body.slide(probe, stepTime);
                            if ((probe.flags & 0x80) != 128 && ((probe.flags & 4) != 4)) {

                            } else {
                                probe.flags |= 8;
                            }
                            break;
                    }
                }
                if (++iterations > 200) {
                    return 3000;
                }
            }
        }
        return 3000;
    }

    /**
     * AI counterpart of weapon 21: unit state 15, then the follow-up state with one action
     * counted.
     */
    private void triggerFinish() {
        GameData.teams[currentUnitIndex].current.setState(15);
        state = 31;
        actionCount++;
    }

    /**
     * Launches an actor of the given kind from 12 pixels above the unit with the team's planned
     * power, angle and fuse, makes it the focus and lastSpawned, and moves to follow-up state 31.
     */
    private void spawnAttack(int kind) {
        Actor spawn;
        spawn = new Actor(canvas, gameData, kind, FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.x), FixedMath.toInt(GameData.teams[currentUnitIndex].current.body.position.y) - 12, 0, (byte) 0);
        lastSpawned = spawn;
        focusActor = spawn;
        spawn.aim(FixedMath.fromInt(GameData.teams[currentUnitIndex].shotPower), FixedMath.fromInt(GameData.teams[currentUnitIndex].shotAngle));
        spawn.duration = GameData.teams[currentUnitIndex].shotFuse;
        world.addObject(spawn);
        state = 31;
        actionCount++;
    }

    /**
     * Static accessors the timer task uses to read and step the private shared fields.
     */
    public static String getBanner() {
        return banner;
    }
    public static byte decrementBannerTimer() {
        return --bannerTimer;
    }
    public static String setBanner(String s) {
        banner = s;
        return s;
    }
    public static byte setBannerTimer(byte b) {
        bannerTimer = b;
        return b;
    }
    /**
     * Pre-increment: returns the new phase.
     */
    public static int nextPhase() {
        return ++phase;
    }
    public static int setPhase(int i) {
        phase = i;
        return i;
    }

    public static boolean isConfirmPending() {
        return confirmPending;
    }
    /**
     * Post-increment: returns the count before this tick.
     */
    public static byte nextConfirmCounter() {
        return confirmCounter++;
    }
    public static boolean setConfirmPending(boolean b) {
        confirmPending = b;
        return b;
    }
    public static boolean isFireHeld() {
        return fireHeld;
    }
    /**
     * Post-increment: returns the count before this tick, so the task acts on the third tick.
     */
    public static byte nextFireHoldCount() {
        return fireHoldCount++;
    }
    public static boolean setFireHeld(boolean b) {
        fireHeld = b;
        return b;
    }
    public static int nextCounter() {
        return ++counter;
    }
    public static int setCounter(int i) {
        counter = i;
        return i;
    }
    /**
     * Lets the timer task reach the private spawnRandomUnit.
     */
    public static void runSpawn(GameScreen2 screen) {
        screen.spawnRandomUnit();
    }
}
