/*
 * Runs a side-view golf game on a MIDP Canvas. showNotify starts a thread that, about every 30 ms,
 * calls handleInput, updateGame and then repaints. While paused, menus and splash screens are
 * driven by screenId and the menuActions table, whose ids also index the localized texts array.
 * Play is driven by gameState values 1 to 12. Key callbacks only record the last key and set
 * flags, and the game thread consumes them once per frame. Ball flight runs in fixed point:
 * applyPhysics changes velocity, stepBall splits the move into sub-steps, and collideWithCourse
 * tests the TileMap flags around the ball and passes each contact to moveBall; settings, unlock
 * flags and 15 high-score entries are kept in a single record of the "golfpro" record store.
 */
package game2;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Golf;

/**
 * Implements Runnable so that one object is both the display and the body of the game thread. Key
 * callbacks, paint and that thread all share the instance fields below.
 */
public final class GolfCanvas extends Canvas implements Runnable
{
	// Screen metrics
	public static int		screenWidth;
	/**
	 * Together with screenWidth, set by the constructor to a fixed 240 by 320 rather than read
	 * from the canvas. Both are static so the static drawing helpers can reset the clip to the
	 * full screen.
	 */
	public static int		screenHeight;

	// Game state
	private int				gameState;
	/**
	 * State to return to when the timed-shot timeout animation (state 6) ends; only 2 (aiming) or
	 * 4 (ball moving) are stored here.
	 */
	private int				previousState;
	/**
	 * Created once in the constructor and started once from showNotify; a Thread cannot be started
	 * twice, so the running flag guards the start.
	 */
	private Thread			gameThread;
	/**
	 * Volatile because run() polls it on the game thread while showNotify sets it on the UI
	 * thread; the loop ends once it is false.
	 */
	public volatile boolean	running;
	/**
	 * True while a menu or splash screen replaces play: handleInput sends keys to handleMenuKey,
	 * updateGame only runs updateSplash, and paint only calls drawScreen.
	 */
	private boolean			paused;
	/**
	 * Start time of the current timed splash screen or of the hole intro (state 1), used for their
	 * 2-second and 3-second waits.
	 */
	private long			stateStartTime;
	/**
	 * Set by pauseGame so that resumeGame can move accumulatedTime forward by the time spent
	 * paused.
	 */
	private long			pauseStartTime	= 0L;
	/**
	 * Language id 60 to 64, which is also the texts index of that language's name. Minus 60 it
	 * picks the text file, the country code and the row of menuLabelsByLanguage. 61 (Spanish) and
	 * 62 (French) get special cases when drawing.
	 */
	private int				currentLanguage;

	// UI
	private Font			titleFont;
	/**
	 * Fonts are fetched once here; bodyFont is the default for menus and HUD, labelFont is used
	 * for wrapping and scrolling text, so wrapText and drawText must agree on it.
	 */
	private Font			bodyFont;
	private Font			smallFont;
	private Font			labelFont;

	// Input handling
	private int				lastKeyCode;
	/**
	 * getGameAction of the last key, or -2000 for key codes -6 and -7, so those two never also
	 * count as a direction or FIRE.
	 */
	private int				lastGameAction;
	/**
	 * Set by keyPressed on the event thread and cleared by handleInput on the game thread.
	 * lastKeyCode is overwritten on each event, so only the most recent key of a frame is acted
	 * on.
	 */
	private boolean			keyPressedFlag;
	/**
	 * Release counterpart of keyPressedFlag; handleInput uses it to stop aim rotation and map
	 * scrolling.
	 */
	private boolean			keyReleasedFlag;

	// Text + assets
	private String[]		texts;
	/**
	 * Line counts for help, credits, tour and locked texts. loadResource first reads them from the
	 * file and trims them to a page boundary; wrapText then replaces them with the wrapped line
	 * count. handleMenuKey uses them to bound page scrolling.
	 */
	private int				helpLineCount;
	private int				creditsLineCount;
	private int				tourLineCount;
	private int				lockedLineCount;
	/**
	 * Fixed-point length of the last frame, set by run(). Physics and the hole jump multiply every
	 * velocity by it, so on-screen speed does not depend on the frame rate.
	 */
	private int				frameDelta;

	// Course metadata
	private byte			courseIndex;
	/**
	 * 1-based hole within the course, 1 to 9. Minus one it indexes parValues, the player scores,
	 * the greeting names and initialAimByHole.
	 */
	private byte			holeNumber;
	/**
	 * Row picked on the tour screen. Value 1 turns wind on, and tourIndex times 3 is the offset of
	 * that tour's course unlock flags in saveData.
	 */
	private byte			tourIndex;
	/**
	 * Slot 0 holds the character standing at the hole; slots 1 to playerCount are the golfers,
	 * which is why most loops start at 1.
	 */
	private Player[]		players;
	private TileMap			course;
	/**
	 * Number of golfers, 1 to 4, set from the player-count menu.
	 */
	private int				playerCount;
	/**
	 * Index into players of the golfer whose turn it is, from 1; the scorecard also steps it past
	 * the last golfer before advancing the hole.
	 */
	private int				currentPlayer;
	/**
	 * Toggled with key -6 while aiming. When set, starting the swing starts a 5-second countdown,
	 * after which state 6 plays the timeout effect and settles the turn.
	 */
	private boolean			timedShot;
	/**
	 * Set while the timeout effect or the hole-finished celebration runs. It keeps the timeout
	 * from firing twice and switches on the explosion drawn over the ball.
	 */
	private boolean			holeFinished;
	/**
	 * Start time of the timed-shot countdown. loadHole sets it to 0, startSwing sets it to now,
	 * and resumeGame moves it forward by the paused time.
	 */
	private long			accumulatedTime;
	/**
	 * Timestamp reused by several states: scroll speed-up (3), hazard respawn (11), the hole
	 * character's landing (7) and the 5-second cap in state 10.
	 */
	private long			shotStartTime;

	// Animations
	private Animation		swingMeter;
	private Animation		golferSprite;
	private Animation		ballSprite;
	private Animation		holeSprite;
	private Animation		splashSprite;
	private Animation		effectSprite;
	/**
	 * Timestamp for the apex pause (state 8) and for the result display (state 10).
	 */
	private long			stateTime;

	// Shot state
	private byte			aimDirection;
	/**
	 * Power gauge position, swept between 1 and 15 by one step per frame while aiming. launchBall
	 * receives 50 + 14 × value, so power runs from 64 to 260.
	 */
	private int				powerGaugeValue;
	/**
	 * +1 or -1; reversed whenever the gauge reaches 1 or 15.
	 */
	private int				gaugeStep;
	/**
	 * True from the second fire press until the ball is launched and the next shot starts.
	 */
	private boolean			swinging;
	/**
	 * Set by the first fire or 5 press, which starts the power gauge; the next press starts the
	 * swing.
	 */
	private boolean			aiming;
	/**
	 * Position of the hole, taken from course.startX/startY in loadHole; the hole character, the
	 * splash sprite and putting direction refer to it.
	 */
	private int				holeX, holeY;
	/**
	 * Vertical speed of the hole character's celebration jump, negative while rising; state 7 adds
	 * gravity to it.
	 */
	private int				jumpVelocity;
	private long			idleStartTime;		// Time when idle session started
	private int				idleDelay;			// Random delay before playing animation
	private int				idleBlinks;			// Remaining idle loop blinks
	/**
	 * Loaded per course by setCourse; nine entries, indexed by holeNumber - 1.
	 */
	private byte[]			parValues;			// Par of each hole
	/**
	 * Set only through setWindEnabled; when false, windDir is 0 and paint hides the wind gauge.
	 */
	private boolean			windEnabled;
	public Random			random;
	/**
	 * Golfers that have finished the current hole. loadHole resets it, and it is compared with
	 * players.length - 1 to detect the last finisher.
	 */
	private int				finishedCount;
	/**
	 * Map scroll velocity in scroll mode: 24576 at first, tripled once after holding a direction
	 * for 1 s.
	 */
	private int				scrollSpeed;
	/**
	 * Frame of the swing sequence at which the ball leaves: 9 for normal shots and 14 for shot
	 * type 3, set by startSwing.
	 */
	private byte			swingLimit		= 9;
	/**
	 * Which way the golfer currently faces. startTurnAim compares it with the aim side to decide
	 * when to play the turn (state 12).
	 */
	private boolean			facingLeft;
	/**
	 * Scroll offset and ball screen X saved when a turn starts, handed to course.scrollX each
	 * frame of state 12.
	 */
	private int				turnScrollX, turnBallScreenX;
	private boolean			showScorecard;
	/**
	 * Wind only pushes the ball while this is true. stepBall clears it once the ball moves slowly;
	 * startShot and randomizeWind set it again.
	 */
	private boolean			windApplied;
	/**
	 * Ball Y when a shot-type 3 ball was placed. moveBall compares it with prevBallY to tell
	 * whether the ball is still at its starting height on a slope bounce.
	 */
	private int				puttStartY;
	/**
	 * Ball Y before the current frame's physics, recorded only for shot type 3.
	 */
	private int				prevBallY;
	private boolean			gameOverFlag;

	// Resources
	private Image			spriteSheet;
	/**
	 * Seven frames, /explosion01.png to /explosion07.png. paint picks one by the hole sprite's
	 * frame while holeFinished is set.
	 */
	private Image[]			explosionFrames;
	private Image			wormImage;
	/**
	 * Loaded by loading step 6 only for French (62); paint then takes the player marker from it
	 * instead of the sprite sheet.
	 */
	private Image			flagImage;

	// Menu metrics
	private short			menuTopY		= 30;
	/**
	 * Layout constants for menus: header at y 8, list rows from listY 38, 22 pixels per menu row
	 * and 17 per text line.
	 */
	private short			headerY			= 8;
	private short			listY			= 38;
	private short			rowHeight		= 22;
	private short			lineHeight		= 22;
	private int				buttonHeight	= 24;
	private short			listRowHeight	= 17;
	/**
	 * Text lines per page on the scrolling screens: (320 - 38 - 28) / 17 = 14 with the fixed
	 * screen height.
	 */
	private int				rowsPerPage;

	// Localization/loading state
	private boolean			textsWrapped	= false;

	// Golfer name greeting each hole, by course
	public String[]			namesA			= {
			"Eric", "Nigel", "Dwayne", "Boris", "Adam", "Keith", "Bruce", "Joe", "Jake"
	};

	/**
	 * Names greeting each hole of course 2. namesA, namesB and namesC also supply random names for
	 * the default high-score entries 0-4, 5-9 and 10-14.
	 */
	public String[]			namesB			= {
			"Tom", "Philip", "Ben", "George", "Harry", "Steven", "Daniel", "James", "Dennis"
	};

	public String[]			namesC			= {
			"Jack", "Terry", "Charlie", "Graham", "Sandro", "Darren", "Simon", "Oliver", "Russ"
	};

	// Initial aim per hole: 0 aims right, otherwise left
	public byte[][]			initialAimByHole	= {
			{ 0, -1, 0, 0, 0, -1, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, -1, 0, 0 },
			{ 0, -1, 0, 0, 0, 0, -1, 0, 0 }
	};

	/**
	 * Set once the intro ends, either by screen 103 or by the language choice. On the first start,
	 * showNotify then calls playMusic only if resumeBlocked is also set.
	 */
	public static boolean	trialExpired	= false;
	/**
	 * Cleared at the end of every showNotify, so it affects at most one activation.
	 */
	public static boolean	resumeBlocked	= false;
	/**
	 * Loading step (0 to 6) that screen 666 performs during the current paint; it also sets the
	 * loading bar length.
	 */
	private byte			loadingStep		= 0;
	/**
	 * 240 - 240/8 = 210 pixels. The bar starts at screenWidth/16 = 15, so a full bar ends at 225.
	 */
	private int				loadingBarWidth;
	/**
	 * Stream of the current language file. Loading step 0 opens it and steps 1 to 4 read from it
	 * in order, so these steps must run in sequence; step 4 closes it.
	 */
	public DataInputStream	resourceStream;

	/**
	 * Par-row text color and hole-number accent color of the scorecard.
	 */
	private int				textColor		= 0x00ffffff;
	private int				accentColor		= 0x001960a7;

	// Cached strings updated on state transitions
	private String			headerText;
	/**
	 * Second scorecard heading line holding the hole number, or null when the hole fits on the
	 * header line (see setState).
	 */
	private String			subHeaderText;
	/**
	 * Width of the total-score box in drawScoreTable; the white cell inside it is one pixel
	 * narrower.
	 */
	private int				totalCellWidth	= 65;

	/**
	 * Reaction animations by id. showSplash builds a 50 by 50 animation from the image, using
	 * splashFrameCounts[id] frames and splashDurations[id] as the sequence timing. Ids 1 and 2
	 * share an image but have different lengths.
	 */
	private final String[]	splashPaths		= {
			"/tee-off.png",
			"/in-hole.png",
			"/in-hole.png",
			"/tee-off.png",
			"/happy.png",
			"/drop.png",
			"/taunt.png",
			"/default.png"
	};
	/**
	 * Frame count per splash id, parallel to splashPaths.
	 */
	private final byte[]	splashFrameCounts	= {30, 11, 30, 2, 30, 40, 20, 18};
	/**
	 * Timing value per splash id, passed as the last setSequenceEntry argument.
	 */
	private final byte[]	splashDurations		= {50, 75, 75, 2, 50, 50, 50, 100};
	/**
	 * Id of the reaction currently loaded, or -1 before the first one; showSplash rebuilds the
	 * image and animation only when a different id is requested.
	 */
	private byte			splashIndex			= -1;
	/**
	 * Reaction animation drawn by drawSplash in the top-left box during play.
	 */
	private Animation		introSprite;
	private Image			introImage;
	/**
	 * Course background from setCourse; shown on the hole intro and behind the reaction box.
	 */
	private Image			backgroundImage;
	/**
	 * True until every golfer has made the first shot of the hole; each of those shots shows the
	 * tee-off reaction.
	 */
	private boolean			firstShot		= true;
	/**
	 * Limits the water reaction (id 5) to one showing per shot; startShot resets it.
	 */
	private boolean			dropSplashShown	= false;
	/**
	 * Set when the reaction animation has run far enough. States 7 and 10 wait for it, up to 5 s,
	 * before moving to the next player.
	 */
	private boolean			reactionDone		= false;
	/**
	 * Frame drawn on the previous call. The random taunt in drawSplash is then tried once per
	 * frame change rather than once per repaint.
	 */
	private int				lastFrameIndex	= -1;
	/**
	 * Course icon loaded once by setCourse and drawn over the course background on the hole intro.
	 */
	private Image			iconImage;

	/**
	 * Full-screen menu background built once by loadBackground; drawBackground copies it when it
	 * exists.
	 */
	public Image			backgroundCache	= null;
	/**
	 * Set by hideNotify on the startup screens so that the next showNotify reactivates the MIDlet
	 * and restarts music.
	 */
	public boolean			needsResume		= false;
	/**
	 * True until the intro ends. While it is set, the language screen (59) is treated like a
	 * startup screen in hideNotify.
	 */
	public boolean			showIntro		= true;

	// Physics
	private int				ballX, ballY;
	/**
	 * Fixed-point velocity; stepBall multiplies it by frameDelta to get the displacement for the
	 * frame.
	 */
	private int				velocityX, velocityY;
	/**
	 * Aim in fixed-point degrees. Normal shots use 20 to 160, where above 90 means aiming left;
	 * shot type 3 uses exactly 0 or 180.
	 */
	private int				aimAngle;
	/**
	 * Spin term that moveBall mixes into the velocity on bounces; prepareAim sets it back to 0.
	 */
	private int				spin;
	private int				ballMotionState;		// 0 (air), 1 (ground), 2 (bounce)
	/**
	 * Tile the ball occupies: ball pixel position shifted right by 4, since tiles are 16 pixels.
	 * The values are stored as bytes, so they hold tile indexes up to 127.
	 */
	private byte			tileRow, tileCol;
	/**
	 * 1 for a normal shot, or 3 when placeBall finds the ball above a slope tile. Type 3 aims only
	 * left or right, rolls with friction instead of air drag and ignores wind.
	 */
	private byte			shotType;
	private int				arrowDx, arrowDy;
	/**
	 * Frames in a row in which the ball barely moved; stepBall ends the shot when it grows too
	 * large.
	 */
	private byte			stuckTicks;
	/**
	 * Ball position after the current sub-step, set by collideWithCourse; moveBall repositions the
	 * ball relative to it.
	 */
	private int				targetX, targetY;
	/**
	 * Respawn point after a water hazard, taken from a course zone by stepBall and used by state
	 * 11.
	 */
	private int				respawnX, respawnY;
	/**
	 * Signed fixed-point wind added to velocityX on each frame in the air: plus or minus (1 to 3)
	 * × 15 from randomizeWind, or 0 when wind is off.
	 */
	private int				windDir;

	// Flags
	private boolean			ballInHole;
	/**
	 * Ends the shot: updateBallFlight decides the outcome once it is set. stepBall sets it when
	 * the ball falls below the map, stays still long enough, or rests in the hole.
	 */
	private boolean			outOfBounds;
	/**
	 * Set when the ball leaves the bottom rows of the map. The player then keeps the previous
	 * position, and the ball only falls.
	 */
	private boolean			hitBoundary;
	/**
	 * Set when the ball lands in water (tile flag 5). The shot then ends in state 11, which
	 * respawns the player.
	 */
	private boolean			hitHazard;
	/**
	 * Set by every moveBall call. stepBall clears it before the sub-step loop and stops
	 * sub-stepping once a contact has been handled.
	 */
	private boolean			collisionHandled;

	/**
	 * Speed factor applied each frame to a rolling ball and to every shot-type 3 ball.
	 */
	private int				friction		= FixedMath.parse( "0.92" );

	// Persistence + preferences
	public String[]			playerNames;
	/**
	 * High scores, five per course in the order of playerNames. They are saved as single signed
	 * bytes, so loadSave reads back only values from -128 to 127.
	 */
	public int[]			playerScores;
	/**
	 * Layout: bytes 0 to 5 are course unlock flags (3 per tour, 1 = unlocked), bytes 6 to 9 are
	 * the music, sound, hints and effects settings.
	 */
	public byte[]			saveData;

	// Menu + UI data
	private int[]			menuActions;
	/**
	 * Number of rows in menuActions, which setScreen fills per screen. An action below 9999 is
	 * also the texts index of the row's label.
	 */
	private int				menuItemCount;
	/**
	 * The visible rows are firstVisibleItem up to lastVisibleItem - 1, at most visibleRowCount of
	 * them.
	 */
	private int				firstVisibleItem;
	private int				lastVisibleItem;
	/**
	 * Highlighted row; menuActions[selectedItem] is what a select press runs.
	 */
	private int				selectedItem;
	/**
	 * Soft key labels as texts indexes, -1 to hide; on name entry they switch between 14 alone and
	 * 17 and 16 depending on whether text exists.
	 */
	private int				leftSoftLabel;
	private int				rightSoftLabel;
	private int				screenId;
	/**
	 * Screen that key -7 returns to, or -1 for none; setScreen resets it on every change.
	 */
	private int				backScreenId;

	/**
	 * Settings flags, saved as bytes 6 to 9 and restored by loadSave.
	 */
	public static boolean	musicOn;
	public static boolean	soundOn;
	public static boolean	hintsOn;
	public static boolean	sfxOn;

	/**
	 * Wrapped text shown on the help, credits, tour and locked screens, with ';' separating lines.
	 */
	private String			scrollText;
	/**
	 * First line shown on a scrolling text screen; it moves by rowsPerPage per key press.
	 */
	private int				scrollLine;
	private Image			titleImage;
	/**
	 * Number of menu rows shown at once.
	 */
	private byte			visibleRowCount;
	/**
	 * Splash image loaded on screen 256 and shown again at the top of the two promo screens.
	 */
	public Image			operatorLogo;

	/**
	 * Static fonts for the promo screens 998 and 999.
	 */
	private static Font		promoFont		= Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	private static Font		promoSmallFont	= Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/**
	 * Lines of the purchase screen, drawn centred one under another.
	 */
	private static String[]	promoLines		= { "PRESS \"BUY NOW\" TO", "PURCHASE THE FULL", "VERSION. ACCESS", "REQUIRES WIRELESS", "WEB SERVICE." };

	// Multi-tap text entry
	private int				cursorPos;
	/**
	 * Letters in inputBuffer; typeKey allows at most 8.
	 */
	private int				textLength;
	/**
	 * Digit of the previous press; a press of another digit commits the pending letter.
	 */
	private int				lastDigit;
	/**
	 * Position within the pressed key's letters that the next press of the same key will produce.
	 */
	private int				letterIndex;
	/**
	 * True while the letter at cursorPos can still be changed by pressing the same digit again;
	 * commitChar ends it after 1 s or on another key.
	 */
	private boolean			multiTapPending;
	/**
	 * Time of the last letter key, used for the 1-second multi-tap timeout and for the cursor
	 * blink phase.
	 */
	private long			lastKeyTime;
	private StringBuffer	inputBuffer;

	// Promo and language helpers
	private String[]		countryCodes	= { "en", "es", "fr", "it", "de" };
	/**
	 * Labels of the store items 9999, 10000 and 10001, one row per language in the order of
	 * countryCodes.
	 */
	private String[][]		menuLabelsByLanguage = {
			{ "Buy Game", "Start Trial", "Get More Games" },
			{ "Buy Game", "Start Trial", "Más Juegos" },
			{ "Buy Game", "Start Trial", "Plus de Jeux" },
			{ "Buy Game", "Start Trial", "Altri Giochi" },
			{ "Buy Game", "Start Trial", "Mehr Spiele" }
	};

	/**
	 * Builds fonts, animations and the course once, fills in the texts that no language file
	 * supplies, and reads the saved settings. The thread is only created here; showNotify starts
	 * it.
	 */
	public GolfCanvas()
	{
		super();

		// Full screen mode gives the canvas the whole display; the layout still assumes the fixed
		// 240 by 320 set below.
		setFullScreenMode( true );

		screenWidth = 240;
		screenHeight = 320;
		visibleRowCount = (byte) ( Golf.hasMoreGames ? 8 : 7 );
		visibleRowCount = 7;

		// Initialize the game thread
		gameThread = new Thread( this );

		titleFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
		smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		bodyFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		labelFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		// Loading bar width: 240 - (240 >> 3) = 210 pixels.
		loadingBarWidth = screenWidth - ( screenWidth >> 3 );

		// Initialize the sprites
		swingMeter = new Animation( 0, 0, 29, 25, 4, false );
		golferSprite = new Animation( 0, 24, 16, 36, 5, false );
		ballSprite = new Animation( 147, 60, 8, 8, 1, false );
		holeSprite = new Animation( 0, 0, 32, 32, 1, false );
		splashSprite = new Animation( 112, 24, 24, 36, 1, false );
		effectSprite = new Animation( 0, 0, 24, 24, 2, false );

		// Sprite sequences
		swingMeter.setSequenceEntry( 0, 0, 7, 80 );
		// Sequence indexes set up here are the ones used later. For the swing meter, 0 and 2 arm
		// it, and 1 and 3 are the swings for normal shots and shot type 3. For the golfer, 0 to 2
		// are idle poses, 3 is the blink and 4 the longer idle move.
		swingMeter.setSequenceEntry( 1, 7, 14, 80 );
		swingMeter.setSequenceEntry( 2, 0, 3, 80 );
		swingMeter.setSequenceEntry( 3, 14, 16, 80 );
		golferSprite.setSequenceEntry( 0, 0, 0, 80 );
		golferSprite.setSequenceEntry( 1, 1, 1, 80 );
		golferSprite.setSequenceEntry( 2, 2, 2, 80 );
		golferSprite.setSequenceEntry( 3, 3, 3, 80 );
		golferSprite.setSequenceEntry( 4, 4, 6, 80 );
		splashSprite.setSequenceEntry( 0, 0, 2, 80 );
		effectSprite.setSequenceEntry( 0, 0, 1, 80 );
		effectSprite.setSequenceEntry( 1, 2, 6, 80 );
		ballSprite.setSequenceEntry( 0, 0, 7, 120 );
		holeSprite.setSequenceEntry( 0, 0, 7, 100 );

		// Game management
		course = new TileMap( screenWidth, screenHeight );
		tourIndex = 0;
		playerCount = 1;

		// Initialize random generator
		random = new Random( System.currentTimeMillis() );

		// Localization strings
		texts = new String[66];
		// Loading step 1 reads only entries 0 to 58, so indexes 59 to 65 (the language screen
		// title, the five language names and "Select") are set here and survive every language
		// load.
		texts[59] = "LANGUAGE";
		texts[60] = "ENGLISH";
		texts[61] = "ESPAÑOL";
		texts[62] = "FRANÇAIS";
		texts[63] = "ITALIANO";
		texts[64] = "DEUTSCH";
		texts[65] = "Select";

		// Start aiming right at 45 degrees; loadHole sets the aim again for each hole.
		aimAngle = FixedMath.fromInt( 45 );
		windDir = 0;
		// Worked value: (320 - 38 - 28) / 17 = 254 / 17 = 14 lines per page.
		rowsPerPage = ( screenHeight - listY - 28 ) / listRowHeight;

		bodyFont.stringWidth( texts[60] );

		// Load persisted data
		initData();
	}

	/** Releases thread */
	public final void releaseThread()
	{
		// Only drops the reference; run() keeps looping until running is cleared.
		gameThread = null;
	}

	/** Called each time when a game will be activated */
	public final void showNotify()
	{
		// Only the very first showing starts the thread, since both flags are false only then. It
		// starts in menu mode, so updateGame goes straight into the splash chain.
		if ( !paused && !running )
		{
			paused = true;
			running = true;

			// Start the game thread.
			gameThread.start();

			// On that first start, music plays unless trialExpired is set, in which case only
			// resumeBlocked allows it.
			if ( !trialExpired || resumeBlocked )
			{
				Golf.playMusic();
			}
		}
		// if game was paused by a hide call
		if ( needsResume )
		{
			// needsResume was set by hideNotify on a startup screen; coming back reactivates the
			// MIDlet and restarts music.
			Golf.instance.setActive( true );
			Golf.playMusic();
			needsResume = false;
		}

		// resumeBlocked applies to one activation only.
		resumeBlocked = false;
	}

	/** Called each time the game is deactivated/paused */
	public final void hideNotify()
	{
		// Sound stops whenever the canvas is hidden.
		Golf.stopSound();
		// Startup splash screens and the intro language screen already run in menu mode, so they
		// only need reactivating on return; needsResume records that.
		if ( screenId == -1
			 || screenId == 101
			 || screenId == 255
			 || screenId == 103
			 || ( screenId == 59 && showIntro ) )
		{
			needsResume = true;
		}

		// Hiding during play opens the pause menu (screen 54) and starts the paused-time count
		// used by resumeGame.
		if ( !paused )
		{
			pauseGame();
			repaint();
		}
	}

	/**
	 * Enters menu mode on the pause menu and records when, so resumeGame can exclude the pause
	 * from the timed-shot clock.
	 */
	private void pauseGame()
	{
		paused = true;
		pauseStartTime = System.currentTimeMillis();
		setScreen( 54 );
	}

	/**
	 * Leaves menu mode. Adding the paused time to accumulatedTime keeps a running 5-second timed
	 * shot from expiring during the pause. Called by Continue and by restartRound.
	 */
	private void resumeGame()
	{
		paused = false;
		accumulatedTime += System.currentTimeMillis() - pauseStartTime;
	}

	/** Loads sprites and resources */
	private void loadImages()
	{
		// A failure stops loading at that point and is ignored, leaving the remaining images null.
		try
		{
			spriteSheet = Image.createImage( "/sprites.png" );
			wormImage = Image.createImage( "/worm.png" );

			explosionFrames = new Image[7];

			// File numbers start at 1 and array indexes at 0, so /explosion01.png goes into
			// explosionFrames[0].
			for ( int i = 1; i <= explosionFrames.length; i++ )
			{
				explosionFrames[i - 1] = Image.createImage( "/explosion0" + i + ".png" );
			}

			// The five sprite-sheet animations share one image; only the swing meter uses
			// /worm.png.
			swingMeter.setImage( wormImage );
			golferSprite.setImage( spriteSheet );
			ballSprite.setImage( spriteSheet );
			holeSprite.setImage( spriteSheet );
			splashSprite.setImage( spriteSheet );
			effectSprite.setImage( spriteSheet );
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Switches the reaction animation to the given id. The image and Animation are rebuilt only
	 * when the id changes, but the sequence is selected again on every call. Id 7 is selected with
	 * different flags from all others. Load errors are ignored and leave the previous animation.
	 */
	private void showSplash(byte splash)
	{
		try
		{
			if ( splash != splashIndex )
			{
				introImage = Image.createImage( splashPaths[splash] );
				introSprite = new Animation( 0, 0, 50, 50, splashFrameCounts[splash], false );
				introSprite.setImage( introImage );
				introSprite.setSequenceEntry( 0, 0, splashFrameCounts[splash], splashDurations[splash] );
				splashIndex = splash;
			}

			if ( splash == 7 )
			{
				introSprite.selectSequence( 0, 1, 1, false, true );
			}
			else
			{
				introSprite.selectSequence( 0, 1, 0, false, false );
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Draws the reaction box at (x, y): the course background, a black and a white frame around
	 * the 50 by 50 area, then the current frame. It also advances the animation each paint and,
	 * when the sequence reaches its last frame, chains to the next reaction.
	 */
	private void drawSplash(Graphics g, int x, int y)
	{
		if ( introSprite != null )
		{
			g.setClip( 0, 0, screenWidth, screenHeight );

			g.drawImage( backgroundImage, x, y, Graphics.TOP | Graphics.LEFT );

			g.setColor( 0x00000000 );
			g.drawRect( x - 2, y - 2, 53, 53 );

			g.setColor( 0x00ffffff );
			g.drawRect( x - 1, y - 1, 51, 51 );

			introSprite.draw( g, x, y, false );
			introSprite.advance();

			// Sequence reached its last frame
			if ( introSprite.getFrame() >= introSprite.getEntryFrame( introSprite.getSequenceIndex() ) - 1 )
			{
				// Chaining: happy (4) ends the reaction. In-hole 2 goes on to happy when the
				// player holed out with strokes still at 1, otherwise it ends. Any other id except
				// the default 7 returns to 7, and id 1 also ends the reaction. While on 7, each
				// new frame has about a 1 in 7 chance of starting the taunt 6.
				if ( splashIndex == 4 )
					reactionDone = true;

				if ( splashIndex == 2 )
				{
					if ( players[currentPlayer].strokes <= 1 )
						showSplash( (byte) 4 );
					else
						reactionDone = true;
				}
				else if ( splashIndex != 7 )
				{
					if ( splashIndex == 1 )
					{
						reactionDone = true;
					}
					showSplash( (byte) 7 );
				}
				else if ( lastFrameIndex != introSprite.getFrame() && Math.abs( random.nextInt() % 7 ) < 1 )
				{
					showSplash( (byte) 6 );
				}
			}

			// Remembered so the taunt roll above happens at most once per frame.
			lastFrameIndex = introSprite.getFrame();
		}
	}

	/**
	 * Performs one loading step; the loading screen calls it with 0 to 6 in order. Steps 1 to 4
	 * read, in file order, from the stream opened by step 0, so skipping or reordering steps would
	 * misread the file. Any exception ends the step silently and leaves the fields as they were.
	 */
	private void loadResource(byte type)
	{
		try
		{
			/*
			 * type 0 = open text stream, type 1 = read menu texts, type 2 = read help,
			 * type 3 = read tour text, type 4 = read locked course text, type 5 = read credits
			 */
			switch ( type )
			{
			case 0:
				resourceStream = null;
				String sTextMain;
				// currentLanguage 61 to 64 select Spanish, French, Italian and German; any other
				// value, including 60, reads English.
				switch ( currentLanguage - 60 )
				{
				case 1:// /spanish
					sTextMain = "/es.utf";
					break;
				case 2:// /french
					sTextMain = "/fr.utf";
					break;
				case 3:// /italian
					sTextMain = "/it.utf";
					break;
				case 4:// /german
					sTextMain = "/de.utf";
					break;
				default:// english default
					sTextMain = "/en.utf";
					break;
				}
				resourceStream = new DataInputStream( getClass().getResourceAsStream( sTextMain ) );
				break;

			case 1:
				// Each of the 59 entries starts with a short. A positive value means a UTF string
				// follows; otherwise the entry is left empty and no string is read.
				for ( int i = 0; i < 59; i++ )
				{
					if ( resourceStream.readShort() > 0 )
					{
						texts[i] = resourceStream.readUTF();
					}
					else
					{
						texts[i] = "";
					}
				}
				break;

			case 2:
			{
				// Help block: a line count followed by that many UTF lines, joined with ';' after
				// each.
				helpLineCount = resourceStream.readShort();

				StringBuffer sb = new StringBuffer();

				for ( int i = 0; i < helpLineCount; i++ )
				{
					sb.append( resourceStream.readUTF() );
					sb.append( ";" );
				}
				Golf.helpText = sb.toString();

				// Adjust total rows to display as per the size of the screen
				if ( helpLineCount % rowsPerPage == 0 )
				{
					// Trims the count to the start of the last page. With 14 rows, 30 lines give
					// 30 - 2 = 28, and 28 lines give 28 - 14 = 14.
					helpLineCount -= rowsPerPage;
				}
				else
				{
					helpLineCount -= helpLineCount % rowsPerPage;
				}
				break;
			}

			case 3:
			{
				// Tour block, same layout and trimming as the help block.
				tourLineCount = resourceStream.readShort();

				StringBuffer sb = new StringBuffer();

				for ( int i = 0; i < tourLineCount; i++ )
				{
					sb.append( resourceStream.readUTF() );
					sb.append( ";" );
				}
				Golf.tourText = sb.toString();

				// Adjust total rows to display as per the size of the screen
				if ( tourLineCount % rowsPerPage == 0 )
				{
					tourLineCount -= rowsPerPage;
				}
				else
				{
					tourLineCount -= tourLineCount % rowsPerPage;
				}
				break;
			}

			case 4:
			{
				// Locked-course block, the last block of the language file; the stream is closed
				// after it.
				lockedLineCount = resourceStream.readShort();

				StringBuffer sb = new StringBuffer();

				for ( int i = 0; i < lockedLineCount; i++ )
				{
					sb.append( resourceStream.readUTF() );
					sb.append( ";" );
				}
				Golf.lockedText = sb.toString();

				// Adjust total rows to display as per the size of the screen
				if ( lockedLineCount % rowsPerPage == 0 )
				{
					lockedLineCount -= rowsPerPage;
				}
				else
				{
					lockedLineCount -= lockedLineCount % rowsPerPage;
				}
				// The main language stream ends here; step 5 opens its own file.
				resourceStream.close();
				break;
			}

			case 5:
			{
				// Credits come from a separate file per language. Clearing textsWrapped lets paint
				// wrap all four texts once this step has filled the credits.
				textsWrapped = false;
				String sTextCredits;
				switch ( currentLanguage - 60 )
				{
				case 1:// /spanish
					sTextCredits = "/esc.utf";
					break;
				case 2:// /french
					sTextCredits = "/frc.utf";
					break;
				case 3:// /italian
					sTextCredits = "/itc.utf";
					break;
				case 4:// /german
					sTextCredits = "/dec.utf";
					break;
				default:// english default
					sTextCredits = "/engc.utf";
					break;
				}
				resourceStream = new DataInputStream( getClass().getResourceAsStream( sTextCredits ) );
				creditsLineCount = resourceStream.readShort();
				StringBuffer sb = new StringBuffer();

				for ( int i = 0; i < creditsLineCount; i++ )
				{
					sb.append( resourceStream.readUTF() );
					sb.append( ";" );
				}

				// Close the stream
				resourceStream.close();
				resourceStream = null;

				// Add version number to credits
				sb.append( "||" );
				// Preceded by "||", which wrapText turns into two forced breaks, leaving an empty
				// line above the version line.
				sb.append( "Ver. " + Golf.version );

				Golf.creditsText = sb.toString();

				// Close the stream
				resourceStream.close();
				resourceStream = null;
				break;
			}

			default:
				break;
			}
		}
		catch (Exception e)
		{
		}
		// load flag image for French
		if ( type == 6 )
		{
			// Step 6 loads the French marker image /fp.png when the language is 62 and none has
			// been loaded yet.
			if ( currentLanguage == 62 && flagImage == null )
			{
				try
				{
					flagImage = Image.createImage( "/fp.png" );
					return;
				}
				catch (Exception ex)
				{
					return;
				}
			}
			flagImage = null;
		}
	}

	/**
	 * Starts hole 1 after the last name is entered: leaves menu mode, loads the hole and sets the
	 * course backdrop. loadHole sets currentPlayer again to 1.
	 */
	private void restartRound()
	{
		resumeGame();
		holeNumber = 1;
		currentPlayer = 1;
		showScorecard = false;
		loadHole();
		course.setBackdrop( courseIndex );
	}

	/**
	 * Sets gameState. Entering 5 (scorecard) also builds its heading from the course name (texts
	 * 29 to 31) and "hole N".
	 */
	private void setState(int stateId)
	{
		switch ( stateId )
		{
		// Scorecard: build the course and hole header
		case 5:
			if ( 1 == courseIndex )
				headerText = texts[29];
			else if ( 2 == courseIndex )
				headerText = texts[30];
			else
				headerText = texts[31];

			// If the one-line form "course : hole N" is wider than the screen in bodyFont, the
			// hole goes on its own line in subHeaderText.
			if ( bodyFont.stringWidth( headerText + " : " + texts[33] + " " + holeNumber ) > screenWidth )
			{
				subHeaderText = texts[33] + " " + holeNumber;
			}
			else
			{
				headerText += " : " + texts[33] + " " + holeNumber;
				subHeaderText = null;
			}

			break;
		default:
			break;
		}

		gameState = stateId;
	}

	/**
	 * Only 1 enables wind; any other value disables it and zeroes windDir, so an old direction
	 * cannot push the ball.
	 */
	private void setWindEnabled(int state)
	{
		if ( state == 1 )
		{
			windEnabled = true;
		}
		else
		{
			windEnabled = false;
			windDir = 0;
		}
	}

	/**
	 * Selects course id 1 to 3; any other id gets the third par table. Loads the icon once and the
	 * course background /c<id>-bg.png, ignoring load failures, then resets the reaction to the
	 * default animation.
	 */
	private void setCourse(int id)
	{
		// Setting course number
		courseIndex = (byte) id;

		// Setting par for each hole
		if ( id == 1 )
			parValues = new byte[] {
					3, 3, 4, 5, 4, 6, 9, 3, 3
			};
		else if ( id == 2 )
			parValues = new byte[] {
					5, 3, 3, 4, 5, 6, 4, 6, 5
			};
		else
			parValues = new byte[] {
					3, 5, 3, 4, 5, 5, 5, 8, 5
			};

		try
		{
			// Load icon once
			if ( iconImage == null )
			{
				iconImage = Image.createImage( "/l_icon.png" );
			}
			// Load course background image
			backgroundImage = Image.createImage( "/c" + id + "-bg.png" );

			showSplash( (byte) 7 );
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Creates playerCount + 1 players, because slot 0 is the character at the hole. The old array
	 * is dropped and System.gc is run before the new one is allocated, so the old one can be
	 * reclaimed first.
	 */
	private void createPlayers(int playerCount)
	{
		// Dropping the old array before the gc call makes it collectable.
		players = null;

		// run garbage collection before we create a new player array
		System.gc();

		// Slot 0 is not a player; it holds the character standing by the hole
		players = new Player[playerCount + 1];

		for ( int i = 0; i <= playerCount; i++ )
		{
			players[i] = new Player();
		}
	}

	private void setPlayerName(int playerIndex, String name)
	{
		players[playerIndex].name = name;
	}

	/**
	 * Example: finishing hole 5 makes holeNumber 6, which is greater than 5, so the round resets
	 * to hole 1 and the purchase screen 998 opens instead of loading hole 6.
	 */
	private void advanceHole()
	{
		// The trial ends after the fifth hole
		if ( ++holeNumber > 5 )
		{
			// Reset so that a later restart begins at hole 1.
			holeNumber = 1;
			pauseGame();
			setScreen( 998 );
			return;
		}
		loadHole();
	}

	/**
	 * nextInt() % 2 is 0 for even values and +1 or -1 for odd ones, so the sign is -1 for even and
	 * +1 for odd. abs(nextInt() % 3) + 1 gives 1, 2 or 3, which is converted to fixed point and
	 * multiplied by 15, so the gauge in paint shows 15, 30 or 45.
	 */
	private void randomizeWind()
	{
		windDir = ( random.nextInt() % 2 == 0 ? -1 : 1 ) * FixedMath.fromInt( Math.abs( random.nextInt() % 3 ) + 1 );
		windDir *= 15;
		windApplied = true;
	}

	/**
	 * Reads hole holeNumber of course courseIndex from its map file. Every golfer goes on the tee
	 * (course.exitX/exitY) and the hole character to course.startX/startY, then the 3-second intro
	 * (state 1) begins. Requires courseIndex 1 to 3, holeNumber 1 to 9, and players already
	 * created.
	 */
	private void loadHole()
	{
		gameState = 1;
		finishedCount = 0;

		// Randomize wind.
		if ( windEnabled )
		{
			randomizeWind();
		}

		// Read map data file
		try
		{
			// Holes 1-3 are in /map<course>1.dat, 4-6 in ...2.dat and 7-9 in ...3.dat. Hole 5
			// gives (5 - 1) / 3 + 1 = 2.
			int mapIndex = ( holeNumber - 1 ) / 3 + 1;

			DataInputStream dis = new DataInputStream( getClass()
											   .getResourceAsStream( "/map" + courseIndex + "" + mapIndex + ".dat" ) );

			// Each file holds three holes, each preceded by its length
			int holeOffset;
			// Position within the file: hole 5 gives 5 % 3 = 2, so one block is skipped by reading
			// its length short and skipping that many bytes. Hole 6 gives 0, treated as 3, so two
			// blocks are skipped.
			if ( ( holeOffset = holeNumber % 3 ) == 0 ) holeOffset = 3;
			for ( int skip = 1; skip < holeOffset; skip++ )
			{
				dis.skipBytes( dis.readShort() );
			}

			// read the map for the current hole
			course.load( dis );

			// close data input stream
			dis.close();
		}
		catch (Exception ex)
		{
			// On a read error the course keeps whatever it held before.
			ex.printStackTrace();
		}

		// run garbage collection
		System.gc();

		// reset player positions and strokes
		for ( int i = players.length - 1; i >= 0; i-- )
		{
			// Strokes start at 1, the stroke about to be played; updateBallFlight adds one after
			// each shot that does not drop. A hole finished with strokes still 1 is a hole-in-one.
			players[i].strokes = 1;

			if ( i > 0 )
			{
				// Golfers are stored 16384 fixed-point units below the ball. startShot subtracts
				// that amount when placing the ball, and updateBallFlight adds it back when the
				// ball stops.
				players[i].setPosition( course.exitX, course.exitY + 16384 );
			}
			else
			{
				holeX = course.startX;
				holeY = course.startY;
				players[i].setPosition( course.startX, course.startY );
			}
		}

		// initial aim direction
		if ( initialAimByHole[courseIndex - 1][holeNumber - 1] == 0 )
		{
			// A 0 in initialAimByHole aims right at 45 degrees; any other value aims left at 135.
			aimAngle = FixedMath.fromInt( 45 );
		}
		else
		{
			aimAngle = FixedMath.fromInt( 135 );
		}
		// courseIndex is passed as the type, so placeBall checks that course's slope tiles. It may
		// switch to shot type 3 or snap the aim to 45 or 135.
		placeBall( course.exitX, course.exitY, courseIndex );

		course.setScroll( ballX, ballY, aimAngle, true );

		currentPlayer = 1;

		timedShot = false;
		accumulatedTime = 0L;
		aimDirection = 0;
		jumpVelocity = 0;

		// Reset animations
		swingMeter.selectSequence( 0, 0, 0, false, false );
		golferSprite.selectSequence( 0, 0, 0, false, false );
		holeSprite.selectSequence( 0, 0, 0, false, false );

		// With idleBlinks at 1, the first idle timeout plays the longer idle move (sequence 4)
		// instead of a blink.
		resetIdle( 0 );
		idleBlinks = 1;
		stateStartTime = System.currentTimeMillis();

		showSplash( (byte) 7 );
		firstShot = true;
	}

	/**
	 * Begins the current player's turn. The ball goes 16384 units above the stored player
	 * position, the shot type is recomputed, aim and power gauge are reset, and gameState 2
	 * (aiming) starts.
	 */
	private void startShot()
	{
		players[currentPlayer].setPosition( players[currentPlayer].posX, players[currentPlayer].posY );

		placeBall( players[currentPlayer].posX, players[currentPlayer].posY - 16384, courseIndex );

		// Shot type 3 faces the hole: a player left of holeX aims right (1), otherwise left (-1).
		// Normal shots pass 0 and so keep their angle side.
		if ( shotType == 3 )
		{
			if ( players[currentPlayer].posX < holeX )
			{
				aimDirection = 1;
			}
			else
			{
				aimDirection = -1;
			}
		}
		else
		{
			aimDirection = 0;
		}
		// prepareAim clears the previous shot's motion flags and reports which way the aim faces.
		facingLeft = prepareAim( aimDirection );
		course.setScroll( ballX, ballY, aimAngle, true );

		// Reset animations
		swingMeter.selectSequence( 0, 0, 0, false, false );

		// One Animation draws every ball. Each player keeps its own state and tick, saved after
		// every selectSequence or advance.
		players[currentPlayer].animState = ballSprite.selectSequence( 0, 0, 0, false, false );
		players[currentPlayer].animTime = ballSprite.lastTick;

		// Reset power meter bar
		powerGaugeValue = 1;
		gaugeStep = 1;

		swinging = false;
		timedShot = false;
		holeFinished = false;
		aiming = false;

		// Wind may push the new shot until the ball slows down.
		windApplied = true;

		// Aiming
		gameState = 2;

		// Allow the water and ending reactions again for this shot.
		dropSplashShown = false;
		reactionDone = false;
	}

	/**
	 * Called on the second fire press. It plays the swing sequence, and updateGame launches the
	 * ball once that sequence reaches swingLimit.
	 */
	private void startSwing()
	{
		// reset aim
		aimDirection = 0;

		// Start the animation based on shot type
		if ( shotType == 3 )
		{
			swingMeter.selectSequence( 3, 1, 0, false, false );
			swingLimit = 14;
		}
		else
		{
			swingMeter.selectSequence( 1, 1, 0, false, false );
			swingLimit = 9;

			// show tee-off splash on the first shot of the hole
			if ( firstShot )
			{
				// firstShot stays set until the last golfer has teed off, so every golfer gets the
				// tee-off reaction on the hole's first shot.
				showSplash( (byte) 0 );

				if ( currentPlayer == playerCount )
				{
					firstShot = false;
				}
			}
		}

		swinging = true;
		// The 5-second timed-shot clock starts at the swing, not when aiming starts.
		if ( timedShot )
		{
			accumulatedTime = System.currentTimeMillis();
		}
	}

	/**
	 * Per-frame handler of state 4. Moves the ball and picks a still or rolling ball animation.
	 * Once stepBall marks the shot over (outOfBounds), it decides the outcome: holed, stroke
	 * limit, water respawn, or next player.
	 */
	private void updateBallFlight()
	{
		stepBall();

		// When both per-frame steps are under 512 fixed-point units, the ball shows its still
		// frame.
		if ( FixedMath.mul( Math.abs( velocityX ), frameDelta ) < 512
			 && FixedMath.mul( Math.abs( velocityY ), frameDelta ) < 512 )
		{
			players[currentPlayer].animState = ballSprite.selectSequence( 0, 0, 0, false, false );
			players[currentPlayer].animTime = ballSprite.lastTick;
		}
		else
		{
			ballSprite.setStateAndTime( players[currentPlayer].animState, players[currentPlayer].animTime );
			players[currentPlayer].animState = ballSprite.selectSequence( 0, 1, 1, true, false );
			players[currentPlayer].animTime = ballSprite.lastTick;
		}

		// For a timed shot, the turn ends here only if the ball is holed; otherwise the timeout
		// (state 6) settles it once the 5 seconds are up.
		if ( timedShot )
		{
			if ( outOfBounds )
			{
				players[currentPlayer].animState = ballSprite.selectSequence( 0, 0, 0, false, false );
				players[currentPlayer].animTime = ballSprite.lastTick;
			}

			if ( !ballInHole && !holeFinished )
			{
				return;
			}
		}

		if ( outOfBounds )
		{
			players[currentPlayer].animState = ballSprite.selectSequence( 0, 0, 0, false, false );
			players[currentPlayer].animTime = ballSprite.lastTick;

			// ball is in the hole
			if ( ballInHole )
			{
				// recordHole gets the hole index, its par and whether the shot was timed.
				players[currentPlayer].finished = true;
				finishedCount++;
				players[currentPlayer].recordHole( holeNumber - 1, parValues[holeNumber - 1], timedShot );

				// If other golfers still have to finish and the shot was not timed, the result
				// shows for 3 s (state 10). The last finisher, or a timed shot, goes on to the
				// celebration in state 7.
				if ( finishedCount != players.length - 1 && !timedShot )
				{
					gameState = 10;
					stateTime = System.currentTimeMillis();
					return;
				}

				// last player finished: start the hole animation
				holeSprite.selectSequence( 0, 1, 0, true, false );
				holeFinished = true;
				if ( sfxOn ) Golf.playCheer();

				// The hole character starts its jump upward with a negative velocity, and state 7
				// adds gravity to it each frame.
				jumpVelocity = -1966080;
				gameState = 7;
				Golf.playHoleSound();

				splashSprite.selectSequence( 0, 1, 1, false, false );
				effectSprite.selectSequence( 0, 1, 1, false, false );
				return;
			}

			// The shot did not drop, so the next stroke number applies.
			players[currentPlayer].strokes++;

			// too many strokes, hole is over for this player
			if ( players[currentPlayer].strokes >= 12 )
			{
				// At 12 strokes the hole ends for this player and the drop reaction shows.
				players[currentPlayer].finished = true;
				finishedCount++;
				players[currentPlayer].recordHole( holeNumber - 1, parValues[holeNumber - 1], timedShot );

				gameState = 10;
				stateTime = System.currentTimeMillis();
				showSplash( (byte) 5 );
				reactionDone = true;
				return;
			}

			// Water: state 11 waits 2 s, then respawns the player and charges a stroke.
			if ( hitHazard )
			{
				gameState = 11;
				shotStartTime = System.currentTimeMillis();
			}
			else if ( !hitBoundary )
			{
				// Normal stop: the player moves to where the ball rests. After a boundary hit the
				// player keeps the previous spot.
				players[currentPlayer].setPosition( ballX, ballY + 16384 );
			}

			if ( gameState != 11 )
			{
				nextPlayer();
			}
		}
	}

	/**
	 * Chooses the next turn or ends the hole. With one golfer, it shows the scorecard once that
	 * golfer has finished, otherwise it rerolls the wind. With several, it moves round-robin past
	 * finished golfers and rerolls the wind on each wrap to player 1. If lastPlayerIndex tries
	 * find nobody, it shows the scorecard.
	 */
	private void nextPlayer()
	{
		int lastPlayerIndex;

		if ( ( lastPlayerIndex = players.length - 1 ) == 1 )
		{
			if ( players[currentPlayer].finished )
			{
				setState( 5 );
				return;
			}
			if ( windEnabled )
			{
				randomizeWind();
			}
		}
		else
		{
			// Example with 3 golfers, current 1 and golfer 2 finished: the first pass moves to 2,
			// which is finished, and the second moves to 3, who plays. If all are finished, the
			// fourth check (loops 3) hits the limit.
			int loops = 0;

			do
			{
				// if all players have finished, show the scorecard
				if ( loops++ == lastPlayerIndex )
				{
					setState( 5 );
					currentPlayer = 1;
					return;
				}
				currentPlayer++;
				if ( currentPlayer > lastPlayerIndex )
				{
					currentPlayer = 1;
					if ( windEnabled )
					{
						randomizeWind();
					}
				}
			} while ( players[currentPlayer].finished );
		}

		startShot();
	}

	/**
	 * Restarts the idle timer with a random delay. abs(nextInt() % 9 + 1) gives 0 to 9, times 500
	 * ms, so 0 to 4.5 s. After a blink (sequence 3), it also chooses a random idle pose 0 to 2.
	 */
	private void resetIdle(int currentSequence)
	{
		if ( currentSequence == 3 )
		{
			golferSprite.selectSequence( Math.abs( random.nextInt() % 3 ), 0, 0, false, false );
		}

		idleStartTime = System.currentTimeMillis();
		idleDelay = Math.abs( random.nextInt() % 9 + 1 ) * 0x01f4;
	}

	/**
	 * Called on each aiming frame. updateAim inside the condition turns the aim one step. When
	 * that step crosses 90 degrees the golfer must turn, so the scroll and the ball's screen X are
	 * saved and state 12 pans the view.
	 */
	private void startTurnAim()
	{
		if ( aimDirection != 0 && facingLeft != updateAim( aimDirection ) )
		{
			turnScrollX = course.scrollOffsetX;
			turnBallScreenX = FixedMath.toInt( course.scrollOffsetX + ballX );
			gameState = 12;
		}
	}

	/**
	 * Runs on the event thread and only records the key; handleInput acts on it during the next
	 * game frame. Codes -6 and -7, which this class handles directly, get -2000 so that
	 * getGameAction is not asked about them.
	 */
	public final void keyPressed(int key)
	{
		keyPressedFlag = true;
		lastKeyCode = key;

		if ( key == -6 || key == -7 )
			lastGameAction = -2000;
		else
			lastGameAction = getGameAction( key );
	}

	/**
	 * Same recording as keyPressed; handleInput uses the release to stop aim rotation and
	 * scrolling.
	 */
	public final void keyReleased(int key)
	{
		keyReleasedFlag = true;
		lastKeyCode = key;

		if ( key == -6 || key == -7 )
			lastGameAction = -2000;
		else
			lastGameAction = getGameAction( key );
	}

	/**
	 * Handles at most one press and one release per frame. In menu mode every press goes to
	 * handleMenuKey. In play, -7 opens the pause menu except on the game-over screen (9), and
	 * other keys act according to gameState.
	 */
	private void handleInput()
	{
		if ( keyPressedFlag )
		{
			keyPressedFlag = false;

			if ( paused )
			{
				handleMenuKey();
			}
			else
			{
				// go to paused when menu key pressed
				if ( lastKeyCode == -7 && gameState != 9 )
				{
					pauseGame();
				}
				else
				{
					// arrow keys while aiming switch to map scrolling
					if ( gameState == 2 && swinging == false )
					{
						boolean relevantFireInput = false;

						// Codes below 10 exclude the digit keys (KEY_NUM0 to KEY_NUM9 are 48 to
						// 57). So 4 and 6 keep turning the aim, while the device's arrow keys
						// start map scrolling.
						if ( lastKeyCode < 10 )
						{
							if ( lastGameAction == Canvas.UP || lastGameAction == Canvas.DOWN )
								relevantFireInput = true;

							if ( lastGameAction == Canvas.LEFT || lastGameAction == Canvas.RIGHT )
								relevantFireInput = true;
						}
						// gameState becomes 3 before the switch below, so the same press already
						// sets the scroll velocity in case 3.
						if ( relevantFireInput )
						{
							gameState = 3;

							swingMeter.selectSequence( 0, 0, 0, false, false );

							scrollSpeed = 24576;
							shotStartTime = System.currentTimeMillis();
						}
					}

					switch ( gameState )
					{
					case 2: // Aiming mode
						// -6 toggles timed shot, but only before the gauge starts and never for
						// shot type 3.
						if ( lastKeyCode == -6 )
						{
							if ( !aiming && shotType != 3 )
								timedShot = !timedShot;
						}
						else if ( lastKeyCode == Canvas.KEY_NUM4 )
						{
							// 4 turns the aim left (the angle grows) and 6 turns it right;
							// startTurnAim repeats the step every frame until the release clears
							// aimDirection.
							aimDirection = -1;
							startTurnAim();
						}
						else if ( lastKeyCode == Canvas.KEY_NUM6 )
						{
							aimDirection = 1;
							startTurnAim();
						}
						else if ( lastKeyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE )
						{
							// Fire or 5 works in two presses: the first arms the meter and starts
							// the power gauge, and the second starts the swing at the current
							// power.
							if ( !aiming )
							{
								if ( shotType == 3 )
									swingMeter.selectSequence( 2, 1, 0, false, false );
								else
									swingMeter.selectSequence( 0, 1, 0, false, false );
								aiming = true;
							}
							else if ( !swinging )
							{
								startSwing();
							}
						}
						break;

					// Scrolling the map
					case 3:
						boolean relevantInput = false;
						// Arrow keys set a scroll velocity on one axis; any other key leaves
						// scroll mode.
						if ( lastKeyCode < 10 )
						{
							if ( lastGameAction == Canvas.UP )
							{
								course.velY = scrollSpeed;
								course.velX = 0;
							}
							else if ( lastGameAction == Canvas.DOWN )
							{
								course.velY = -scrollSpeed;
								course.velX = 0;
							}
							else if ( lastGameAction == Canvas.LEFT )
							{
								course.velX = scrollSpeed;
								course.velY = 0;
							}
							else if ( lastGameAction == Canvas.RIGHT )
							{
								course.velX = -scrollSpeed;
								course.velY = 0;
							}
							else
							{
								relevantInput = true;
							}
						}
						else
						{
							relevantInput = true;
						}
						if ( relevantInput )
						{
							// Recenter on the ball if it is near the screen edge
							int x = FixedMath.toInt( ballX + course.scrollOffsetX );
							int y = FixedMath.toInt( ballY + course.scrollY );

							// Recenter only when the ball is within 10 pixels of an edge or off
							// screen, so a short look around keeps its view.
							if ( x - 10 < 0 || x + 10 > screenWidth || y - 10 < 0 || y + 10 > screenHeight )
							{
								course.setScroll( ballX, ballY, aimAngle, true );
							}

							gameState = 2;

							// Fire or 5 also selects the meter's arming sequence; any other key
							// clears aiming. Either way the gauge restarts at 1.
							if ( lastKeyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE )
							{
								if ( shotType == 3 )
									swingMeter.selectSequence( 2, 1, 0, false, false );
								else
									swingMeter.selectSequence( 0, 1, 0, false, false );
							}
							else
								aiming = false;

							powerGaugeValue = 1;
							gaugeStep = 1;
						}
						break;
					// Scorecard: continue
					case 5:
						// Each press on the scorecard shows the next golfer's card; past the last
						// golfer the round moves to the next hole.
						if ( ++currentPlayer >= players.length )
						{
							advanceHole();
						}
						break;

					// Back to menu in game over screen.
					case 9:
						// On the game-over screen, -6 returns to the main menu.
						if ( lastKeyCode == -6 )
						{
							pauseGame();
							setScreen( 0 );
						}
						break;

					default:
						break;
					}
				}
			}
		}

		if ( keyReleasedFlag )
		{
			keyReleasedFlag = false;
			if ( !paused )
			{
				switch ( gameState )
				{
				// Releasing the key stops the aim rotation (states 2 and 12).
				case 2:
				case 12:
					aimDirection = 0;
					break;

				case 3:
					// Releasing in scroll mode stops the map and resets the speed, so the next
					// press starts slow again.
					scrollSpeed = 24576;
					shotStartTime = System.currentTimeMillis();

					course.velX = 0;
					course.velY = 0;
					return;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Advances one frame. In menu mode only the splash timers run. Otherwise it updates the
	 * golfer's idle animation, checks the timed-shot limit, runs the handler of the current
	 * gameState, and finally advances the shared sprites.
	 */
	private void updateGame()
	{
		// menus and splash screens
		if ( paused )
		{
			updateSplash();
			return;
		}

		// Update golfer idle animations
		if ( gameState != 7 )
		{
			// Sequences 0 to 2 are idle poses that wait idleDelay. Sequences 3 (blink) and 4, once
			// their frame returns to 0, make resetIdle pick a new pose and delay.
			int seq = golferSprite.getSequenceIndex();
			golferSprite.advance();

			if ( seq > 2 )
			{
				// Return to idle
				if ( golferSprite.getFrame() == 0 )
				{
					resetIdle( seq );
				}
			}
			else if ( System.currentTimeMillis() - idleStartTime >= idleDelay )
			{
				// The golfer blinks until idleBlinks reaches zero, then plays sequence 4 and draws
				// a new count.
				if ( --idleBlinks == 0 )
				{
					Math.abs( random.nextInt() % 3 );
					golferSprite.selectSequence( 4, 1, 0, true, false );
					idleBlinks = Math.abs( random.nextInt() % 10 + 1 );
				}
				else
				{
					// Blinking
					golferSprite.selectSequence( 3, 1, 0, true, false );
				}
			}
		}

		// A timed shot runs out after five seconds
		if ( ( gameState == 2 || gameState == 4 )
			 && timedShot
			 && swinging
			 && !holeFinished
			 && ( System.currentTimeMillis() - accumulatedTime ) > 5000L )
		{
			// Timeout: remember whether the ball was still aiming (2) or moving (4), play the hole
			// sprite as the timeout effect in state 6, and let state 6 settle the turn.
			// holeFinished keeps this from firing again.
			holeFinished = true;
			previousState = gameState;

			gameState = 6;
			holeSprite.selectSequence( 0, 1, 0, true, false );

			accumulatedTime = System.currentTimeMillis();
		}

		switch ( gameState )
		{
		case 1:
			// The hole intro lasts 3 s before the first shot.
			if ( System.currentTimeMillis() - stateStartTime >= 3000L )
			{
				startShot();
			}
			break;

		case 2:
			if ( swinging )
			{
				// Launch only once the swing sequence (1 or 3) has reached swingLimit; until then,
				// keep animating.
				if ( swingMeter.getSequenceIndex() != 1 && swingMeter.getSequenceIndex() != 3
					 || swingMeter.getFrame() < swingLimit )
				{
					break;
				}
				gameState = 4;
				// Change ball to roll animation
				players[currentPlayer].animState = ballSprite.selectSequence( 0, 1, 1, true, false );
				players[currentPlayer].animTime = ballSprite.lastTick;

				// Power 50 + 14 × gauge: gauge 1 gives 64 and gauge 15 gives 260.
				launchBall( 50 + ( powerGaugeValue * 14 ) );

				// Reset power meter bar.
				powerGaugeValue = 1;
				gaugeStep = 1;
				break;
			}

			if ( aiming )
			{
				// Moving power meter
				powerGaugeValue += gaugeStep;

				// Inverting direction
				if ( powerGaugeValue == 1 || powerGaugeValue == 15 )
				{
					// The gauge bounces, running from 1 up to 15 and back, reversing at each end.
					gaugeStep = -gaugeStep;
				}
			}
			// Keeps rotating the aim while 4 or 6 is held.
			startTurnAim();
			break;

		case 3: // Map scrolling speeds up after a second
			// After 1 s of holding, the scroll speed triples once (24576 to 73728) and is applied
			// again in the current direction.
			if ( ( scrollSpeed == 24576 ) && ( System.currentTimeMillis() - shotStartTime > 1000L ) )
			{
				scrollSpeed *= 3;

				if ( course.velY < 0 )
				{
					course.velY = -scrollSpeed;
				}
				else if ( course.velY > 0 )
				{
					course.velY = scrollSpeed;
				}

				if ( course.velX < 0 )
				{
					course.velX = -scrollSpeed;
				}
				else if ( course.velX > 0 )
				{
					course.velX = scrollSpeed;
				}
			}

			// The TileMap moves its view by its velocity.
			course.update();
			break;

		case 4: // Ball in motion
			updateBallFlight();
			break;

		case 6: // Timed shot ran out
			// Waits for the timeout effect to finish (play state 0), then restores the saved
			// state. A ball still moving costs 2 extra strokes and ends the turn; reaching 12
			// strokes this way ends the hole.
			if ( holeSprite.getPlayState() == 0 )
			{
				holeFinished = false;
				aiming = false;

				holeSprite.selectSequence( 0, 0, 0, false, false );

				gameState = previousState;
				if ( gameState == 4 && !ballInHole )
				{
					// Only for a shot cut off in flight; a timeout while still aiming just returns
					// to aiming with the gauge reset.
					players[currentPlayer].strokes += 2;

					if ( players[currentPlayer].strokes >= 12 )
					{
						players[currentPlayer].strokes++;
						players[currentPlayer].finished = true;
						finishedCount++;
						players[currentPlayer].recordHole( holeNumber - 1, parValues[holeNumber - 1], timedShot );

						gameState = 10;
						stateTime = System.currentTimeMillis();
						break;
					}

					nextPlayer();
				}
			}
			break;

		case 7:
		{
			splashSprite.advance();
			effectSprite.advance();

			// Screen Y in fixed point of the character's lower edge, 24 pixels below its position.
			int bottomY = players[0].posY + course.scrollY + FixedMath.fromInt( 24 );

			// While above the landing line holeY + 16, the character is airborne: gravity applies,
			// it moves, and it is clamped on landing. Rising off the top of the screen (bottomY <
			// 0) pauses in state 8 for 1.5 s.
			if ( players[0].posY < holeY + FixedMath.fromInt( 16 ) )
			{
				if ( jumpVelocity < 0 && bottomY < 0 )
				{
					stateTime = System.currentTimeMillis();
					gameState = 8;
					break;
				}

				jumpVelocity += FixedMath.mul( 0x3C0000, frameDelta );

				// Falling: switch the effect to its second sequence.
				if ( jumpVelocity > 0 )
				{
					effectSprite.selectSequence( 1, 0, 0, false, false );
				}

				players[0].posY += FixedMath.mul( jumpVelocity, frameDelta );

				if ( players[0].posY >= holeY + FixedMath.fromInt( 16 ) )
				{
					players[0].posY = holeY + FixedMath.fromInt( 16 );

					effectSprite.selectSequence( 1, 1, 0, false, false );

					shotStartTime = System.currentTimeMillis();
				}
				break;
			}

			// On the ground: after at least 3 s, move on once the reaction is done, or at the
			// latest after 5 s.
			if ( System.currentTimeMillis() - shotStartTime >= 3000L
				 && ( reactionDone || System.currentTimeMillis() - shotStartTime >= 5000L ) )
			{
				players[0].posY = holeY;
				holeFinished = false;
				nextPlayer();
			}
			break;
		}
		case 8:
			splashSprite.advance();
			effectSprite.advance();
			// wait 1.5s and resume
			if ( System.currentTimeMillis() - stateTime >= 1500L )
			{
				// After the pause at the apex, velocity 0 lets the character fall back from there.
				jumpVelocity = 0;
				gameState = 7;
				splashSprite.selectSequence( 0, 0, 0, false, false );
			}
			break;
		case 10:
			// Shows the result for at least 3 s, then waits for the reaction or for 5 s after
			// shotStartTime.
			if ( System.currentTimeMillis() - stateTime >= 3000L
				 && ( reactionDone || System.currentTimeMillis() - shotStartTime >= 5000L ) )
			{
				nextPlayer();
			}
			break;
		case 11: // Respawn after a hazard
			// After 2 s the player goes back to the respawn point found by stepBall and pays a
			// penalty stroke.
			if ( ( System.currentTimeMillis() - shotStartTime ) >= 2000L )
			{
				players[currentPlayer].setPosition( respawnX, respawnY );
				players[currentPlayer].strokes++;

				if ( players[currentPlayer].strokes >= 12 )
				{
					players[currentPlayer].finished = true;
					finishedCount++;
					players[currentPlayer].recordHole( holeNumber - 1, parValues[holeNumber - 1], timedShot );

					gameState = 10;
					stateTime = System.currentTimeMillis();
					break;
				}
				nextPlayer();
			}
			break;

		// turning around while aiming
		case 12:
			// course.scrollX returns true once the turn has panned fully; the golfer then faces
			// the other way and aiming resumes.
			if ( course.scrollX( turnScrollX, turnBallScreenX, facingLeft ) )
			{
				facingLeft = !facingLeft;
				gameState = 2;
			}
			break;

		default:
			break;
		}

		// Update sprites (when not on menus or new game state)
		if ( gameState != 1 && gameState != 5 && gameState != 9 )
		{
			if ( null != swingMeter ) swingMeter.advance();
			if ( null != ballSprite )
			{
				// The shared ball animation is loaded with the current player's state, advanced
				// and saved back, so each ball keeps its own animation timing.
				ballSprite.setStateAndTime( players[currentPlayer].animState, players[currentPlayer].animTime );

				ballSprite.advance();
				players[currentPlayer].animState = ballSprite.state;
				players[currentPlayer].animTime = ballSprite.lastTick;
			}
			if ( null != holeSprite ) holeSprite.advance();
		}
	}

	/**
	 * Writes the course name (texts 29 to 31) along the bottom, followed by texts[24] depending on
	 * course and wind, and texts[49] below. For Spanish (61) the name and texts[24] go on two
	 * lines. addPos is 0 and only offsets all rows.
	 */
	private void drawTextScreen(Graphics g)
	{
		int addPos = 0;

		if ( courseIndex == 1 )
		{
			if ( windEnabled )
			{
				// Spanish text is too wide for one line
				if ( currentLanguage == 61 )
				{
					drawOutlinedText( g,
										  texts[30],
										  screenWidth >> 1,
										  ( screenHeight - 50 ) + addPos,
										  0x00ffffff,
										  Graphics.BOTTOM | Graphics.HCENTER );
					drawOutlinedText( g,
										  texts[24],
										  screenWidth >> 1,
										  ( screenHeight - 36 ) + addPos,
										  0x00ffffff,
										  Graphics.BOTTOM | Graphics.HCENTER );
				}
				else
				{
					drawOutlinedText( g,
										  texts[30] + " " + texts[24],
										  screenWidth >> 1,
										  ( screenHeight - 40 ) + addPos,
										  0x00ffffff,
										  Graphics.BOTTOM | Graphics.HCENTER );
				}
			}
			else
			{
				drawOutlinedText( g,
									  texts[30],
									  screenWidth >> 1,
									  ( screenHeight - 40 ) + addPos,
									  0x00ffffff,
									  Graphics.BOTTOM | Graphics.HCENTER );
			}

			drawOutlinedText( g,
								  texts[49],
								  screenWidth >> 1,
								  ( screenHeight - 23 ) + addPos,
								  0x00ffffff,
								  Graphics.BOTTOM | Graphics.HCENTER );
			return;
		}
		if ( courseIndex == 2 )
		{
			g.setColor( 0x00000000 );
			if ( windEnabled )
			{
				// Spanish text is too wide for one line
				if ( currentLanguage == 61 )
				{
					drawOutlinedText( g,
										  texts[31],
										  screenWidth >> 1,
										  ( screenHeight - 50 ) + addPos,
										  0x00ffffff,
										  Graphics.BOTTOM | Graphics.HCENTER );
					drawOutlinedText( g,
										  texts[24],
										  screenWidth >> 1,
										  ( screenHeight - 36 ) + addPos,
										  0x00ffffff,
										  Graphics.BOTTOM | Graphics.HCENTER );
				}
				else
				{
					drawOutlinedText( g,
										  texts[31] + " " + texts[24],
										  screenWidth >> 1,
										  ( screenHeight - 40 ) + addPos,
										  0x00ffffff,
										  Graphics.BOTTOM | Graphics.HCENTER );
				}
			}
			else
			{
				drawOutlinedText( g,
									  texts[31],
									  screenWidth >> 1,
									  ( screenHeight - 40 ) + addPos,
									  0x00ffffff,
									  Graphics.BOTTOM | Graphics.HCENTER );
			}

			drawOutlinedText( g,
								  texts[49],
								  screenWidth >> 1,
								  ( screenHeight - 23 ) + addPos,
								  0x00ffffff,
								  Graphics.BOTTOM | Graphics.HCENTER );
			return;
		}
		if ( courseIndex == 3 )
		{
			g.setColor( 0x00000000 );
			if ( !windEnabled )
			{
				if ( currentLanguage == 61 )
				{
					drawOutlinedText( g,
										  texts[29],
										  screenWidth >> 1,
										  ( screenHeight - 50 ) + addPos,
										  0x00ffffff,
										  Graphics.BOTTOM | Graphics.HCENTER );
					drawOutlinedText( g,
										  texts[24],
										  screenWidth >> 1,
										  ( screenHeight - 36 ) + addPos,
										  0x00ffffff,
										  Graphics.BOTTOM | Graphics.HCENTER );
				}
				else
				{
					drawOutlinedText( g,
										  texts[29] + " " + texts[24],
										  screenWidth >> 1,
										  ( screenHeight - 40 ) + addPos,
										  0x00ffffff,
										  Graphics.BOTTOM | Graphics.HCENTER );
				}

				drawOutlinedText( g,
									  texts[49],
									  screenWidth >> 1,
									  ( screenHeight - 23 ) + addPos,
									  0x00ffffff,
									  Graphics.BOTTOM | Graphics.HCENTER );
			}
		}
	}

	/**
	 * Draws one frame. The four long texts are word-wrapped once, on the first paint after all of
	 * them have loaded. In menu mode drawScreen draws everything. Otherwise there are full-screen
	 * views for the hole intro (1), scorecard (5) and game over (9); all other states draw the
	 * course, characters, balls, aim or result texts, and the HUD.
	 */
	public final void paint(Graphics g)
	{
		// Wrapping needs labelFont and the screen width, so it runs on paint rather than while
		// loading.
		if ( !textsWrapped && Golf.helpText != null && Golf.creditsText != null && Golf.lockedText != null && Golf.tourText != null )
		{
			Golf.helpText = wrapText( Golf.helpText, 0 );
			Golf.creditsText = wrapText( Golf.creditsText, 1 );
			Golf.tourText = wrapText( Golf.tourText, 2 );
			Golf.lockedText = wrapText( Golf.lockedText, 3 );
			textsWrapped = true;
		}

		g.setClip( 0, 0, screenWidth, screenHeight );

		if ( paused )
		{
			drawScreen( g );
			return;
		}

		g.setFont( bodyFont );

		if ( gameState == 1 )
		{
			// Hole start screen
			g.setColor( 0x00000000 );
			g.fillRect( 0, 0, screenWidth, screenHeight );

			g.setColor( 0x00ffffff );
			g.setFont( labelFont );

			// Greeting "texts[32], <name>!", with a name for each hole from the course's list.
			if ( courseIndex == 1 )
			{
				g.drawString( texts[32] + ", " + namesA[holeNumber - 1] + "!",
								  screenWidth >> 1,
								  headerY,
								  Graphics.TOP | Graphics.HCENTER );
			}
			else if ( courseIndex == 2 )
			{
				g.drawString( texts[32] + ", " + namesB[holeNumber - 1] + "!",
								  screenWidth >> 1,
								  headerY,
								  Graphics.TOP | Graphics.HCENTER );
			}
			else
			{
				g.drawString( texts[32] + ", " + namesC[holeNumber - 1] + "!",
								  screenWidth >> 1,
								  headerY,
								  Graphics.TOP | Graphics.HCENTER );
			}

			// Background course image
			g.drawImage( backgroundImage,
						 screenWidth >> 1,
						 ( ( screenHeight - ( lineHeight << 2 ) ) >> 1 ) + ( headerY >> 1 ) + lineHeight,
						 Graphics.HCENTER | Graphics.VCENTER );

			// icon overlay
			g.drawImage( iconImage,
						 screenWidth >> 1,
						 ( ( screenHeight - ( lineHeight << 2 ) ) >> 1 ) + ( headerY >> 1 ) + lineHeight,
						 Graphics.HCENTER | Graphics.VCENTER );

			// Level info
			g.setFont( bodyFont );

			if ( courseIndex == 1 )
			{
				g.drawString( texts[29],
								  screenWidth >> 1,
								  screenHeight - ( lineHeight << 1 ) - headerY,
								  Graphics.BOTTOM | Graphics.HCENTER );
			}
			else if ( courseIndex == 2 )
			{
				g.drawString( texts[30],
								  screenWidth >> 1,
								  screenHeight - ( lineHeight << 1 ) - headerY,
								  Graphics.BOTTOM | Graphics.HCENTER );
			}
			else
			{
				g.drawString( texts[31],
								  screenWidth >> 1,
								  screenHeight - ( lineHeight << 1 ) - headerY,
								  Graphics.BOTTOM | Graphics.HCENTER );
			}

			// For example "Hole 3 - Par 4", built from texts 33 and 34 and parValues.
			g.drawString( texts[33] + " " + holeNumber + " - " + texts[34] + " " + parValues[holeNumber - 1],
							  screenWidth >> 1,
							  screenHeight - lineHeight - headerY,
							  Graphics.BOTTOM | Graphics.HCENTER );

			g.drawString( texts[36],
							  screenWidth >> 1,
							  screenHeight - headerY,
							  Graphics.BOTTOM | Graphics.HCENTER );
			return;
		}
		if ( gameState == 5 )
		{
			// Scorecard
			g.setColor( 0x00000000 );
			g.fillRect( 0, 0, screenWidth, screenHeight );

			g.setColor( 0x00ffffff );
			g.setFont( bodyFont );

			// tempY follows the lines actually drawn: 23 after the header, 41 with a sub-header,
			// then 18 more after the player line.
			int tempY = 5;
			g.drawString( headerText, screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER );
			tempY += 18;

			if ( subHeaderText != null )
			{
				g.drawString( subHeaderText, screenWidth >> 1, 23, Graphics.TOP | Graphics.HCENTER );
				tempY += 18;
			}

			String tempName = texts[20] + " " + currentPlayer;

			g.drawString( tempName + " - " + players[currentPlayer].name,
							  screenWidth >> 1,
							  tempY,
							  Graphics.TOP | Graphics.HCENTER );

			tempY += 18;
			// Centres the 200-pixel-wide card: x = (240 - 200) / 2 - 1 = 19; y lies halfway
			// between the text above and screenHeight - 135.
			drawScoreTable( g,
						   ( ( screenWidth - 200 ) >> 1 ) - 1,
						   ( ( tempY + screenHeight - 135 ) >> 1 ) );
			return;
		}
		if ( gameState == 9 )
		{
			// Game over screen
			g.drawImage( course.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT );

			drawLocalized( g, 48, screenWidth >> 1, headerY, 0x00ffffff, Graphics.TOP | Graphics.HCENTER );

			if ( courseIndex == 2 )
			{
				g.setColor( 0x00000000 );
			}
			else if ( courseIndex == 3 )
			{
				g.setColor( 0x00bcc516 );
			}
			// One row per golfer with name and total, 22 pixels apart below menuTopY.
			for ( int i = 1; i < players.length; i++ )
			{
				drawOutlinedText( g,
									  players[i].name,
									  15,
									  menuTopY + ( rowHeight * i ),
									  0x00ffffff,
									  Graphics.TOP | Graphics.LEFT );

				drawOutlinedText( g,
									  "" + players[i].totalScore,
									  screenWidth - 15,
									  menuTopY + ( rowHeight * i ),
									  0x00ffffff,
									  Graphics.TOP | Graphics.RIGHT );
			}

			g.setFont( smallFont );

			if ( gameOverFlag )
			{
				drawOutlinedText( g, texts[57], screenWidth >> 1, screenHeight - 25, 0x00ffffff, Graphics.BOTTOM | Graphics.HCENTER );
				drawOutlinedText( g, texts[58], screenWidth >> 1, screenHeight - 5, 0x00ffffff, Graphics.BOTTOM | Graphics.HCENTER );
				return;
			}

			if ( showScorecard )
			{
				drawTextScreen( g );
			}

			g.setColor( 0x00ffffff );
			drawLocalized( g,
							   15,
							   3,
							   screenHeight - 3,
							   0x00ffffff,
							   Graphics.BOTTOM | Graphics.LEFT );
			return;
		}

		course.render( g );
		if ( null != players[currentPlayer] )
		{
			// Golfer anchor: half of the upper 16 bits of cellSize plus 2 horizontally, and the
			// low 16 bits vertically.
			int sx = ( golferSprite.cellSize >> 17 ) + 2;
			int sy = golferSprite.cellSize & 0xFFFF;

			// While celebrating (states 7 and 8), the hole character is drawn as the splash and
			// effect sprites instead of the golfer. While it falls, the effect is shifted 16
			// pixels right or 20 left, depending on which side of the hole the current player
			// stands.
			if ( gameState == 7 || gameState == 8 )
			{
				splashSprite.draw( g,
								   FixedMath.toInt( holeX + course.scrollOffsetX ) - sx - 3,
								   FixedMath.toInt( holeY + course.scrollY ) - sy,
								   false );

				if ( jumpVelocity > 0 )
				{
					if ( players[currentPlayer].posX < holeX )
					{
						effectSprite.draw( g,
										   FixedMath.toInt( players[0].posX + course.scrollOffsetX ) + 16 - sx,
										   FixedMath.toInt( players[0].posY + course.scrollY ) - sy,
										   false );
					}
					else
					{
						effectSprite.draw( g,
										   FixedMath.toInt( players[0].posX + course.scrollOffsetX ) - 20 - sx,
										   FixedMath.toInt( players[0].posY + course.scrollY ) - sy,
										   false );
					}
				}
				else
				{
					effectSprite.draw( g,
									   FixedMath.toInt( players[0].posX + course.scrollOffsetX ) - sx,
									   FixedMath.toInt( players[0].posY + course.scrollY ) - sy,
									   false );
				}
			}
			else
			{
				golferSprite.draw( g,
								   FixedMath.toInt( players[0].posX + course.scrollOffsetX ) - sx,
								   FixedMath.toInt( players[0].posY + course.scrollY ) - sy,
								   false );
			}

			int osx = swingMeter.cellSize >> 17;
			int osy = swingMeter.cellSize & 0xFFFF;
			boolean isFacingLeft;
			// Aim above 90 degrees mirrors the swing meter and shifts it 4 pixels the other way.
			if ( aimAngle > FixedMath.fromInt( 90 ) )
			{
				isFacingLeft = true;
				osx -= 4;
			}
			else
			{
				isFacingLeft = false;
				osx += 4;
			}

			// The reaction box is drawn and advanced on every paint of the course.
			drawSplash( g, 10, 10 );
			swingMeter.draw( g,
							 FixedMath.toInt( players[currentPlayer].posX + course.scrollOffsetX ) - osx,
							 FixedMath.toInt( players[currentPlayer].posY + course.scrollY ) - osy,
							 isFacingLeft );

			g.setClip( 0, 0, screenWidth, screenHeight );
			g.setColor( 0x00000000 );

			// Player marker above the golfer
			if ( currentLanguage == 62 )
			{
				// Markers are 13 by 11 cells, one per player. French takes column (player - 1) ×
				// 13 of flagImage; other languages take column 95 + (player - 1) × 13 of
				// sprite-sheet row 60.
				drawSprite( g,
							flagImage,
							( currentPlayer - 1 ) * 13,
							0,
							13,
							11,
							FixedMath.toInt( players[currentPlayer].posX + course.scrollOffsetX ) - osx,
							FixedMath.toInt( players[currentPlayer].posY + course.scrollY ) - osy - 7 );
			}
			else
			{
				drawSprite( g,
							spriteSheet,
							95 + ( currentPlayer - 1 ) * 13,
							60,
							13,
							11,
							FixedMath.toInt( players[currentPlayer].posX + course.scrollOffsetX ) - osx,
							FixedMath.toInt( players[currentPlayer].posY + course.scrollY ) - osy - 7 );
			}
		}

		// Draw balls
		g.setClip( 0, 0, screenWidth, screenHeight );
		// Draws from the last golfer down. The current golfer's ball is the animated ball; other
		// unfinished golfers get a coloured triangle at their position: white, red, yellow and
		// blue for players 1 to 4.
		for ( int i = players.length - 1; i > 0; i-- )
		{
			if ( currentPlayer == i )
			{
				// draw explosion effect
				if ( holeFinished && holeSprite.getPlayState() == 1 )
				{
					// The explosion frame follows the hole sprite's frame: frames 0 to 4 are
					// centred on the ball, while 5 and 6 are drawn with their corner 16 pixels up
					// and left of it.
					int explosionFrame;
					if ( ( explosionFrame = holeSprite.getFrame() ) < 5 )
					{
						g.drawImage( explosionFrames[explosionFrame],
									 FixedMath.toInt( ballX + course.scrollOffsetX ),
									 FixedMath.toInt( ballY + course.scrollY ),
									 Graphics.VCENTER | Graphics.HCENTER );
					}
					else if ( explosionFrame < 7 )
					{
						g.drawImage( explosionFrames[explosionFrame],
									 FixedMath.toInt( ballX + course.scrollOffsetX ) - 16,
									 FixedMath.toInt( ballY + course.scrollY ) - 16,
									 Graphics.TOP | Graphics.LEFT );
					}
				}

				// Draw ball
				ballSprite.setStateAndTime( players[currentPlayer].animState, players[currentPlayer].animTime );

				// The ball is hidden during the celebration and drawn mirrored while it moves
				// left.
				if ( gameState != 7 && gameState != 8 )
				{
					if ( velocityX < 0 )
					{
						ballSprite.draw( g,
										 FixedMath.toInt( ballX + course.scrollOffsetX ) - 4,
										 FixedMath.toInt( ballY + course.scrollY ) - 4,
										 true );
					}
					else
					{
						ballSprite.draw( g,
										 FixedMath.toInt( ballX + course.scrollOffsetX ) - 4,
										 FixedMath.toInt( ballY + course.scrollY ) - 4,
										 false );
					}
				}
			}
			else
			{
				// Loads this player's saved ball state before drawing its marker.
				ballSprite.setStateAndTime( players[i].animState, players[i].animTime );
				if ( !players[i].finished )
				{
					// Small triangle marking a waiting player's ball
					g.setClip( 0, 0, screenWidth, screenHeight );
					int bx = FixedMath.toInt( players[i].posX + course.scrollOffsetX ) - 4;
					int by = FixedMath.toInt( players[i].posY + course.scrollY );

					switch ( i )
					{
					case 1:
						g.setColor( 0x00ffffff );
						g.fillTriangle( bx, by, bx - 4, by + 10, bx + 4, by + 10 );
						break;
					case 2:
						g.setColor( 0x00ff0000 );
						g.fillTriangle( bx, by, bx - 4, by + 10, bx + 4, by + 10 );
						break;
					case 3:
						g.setColor( 0x00ffff00 );
						g.fillTriangle( bx, by, bx - 4, by + 10, bx + 4, by + 10 );
						break;
					case 4:
						g.setColor( 0x000000ff );
						g.fillTriangle( bx, by, bx - 4, by + 10, bx + 4, by + 10 );
						break;
					default:
						break;
					}
				}
			}
		}

		g.setClip( 0, 0, screenWidth, screenHeight );

		// Aim arrow: a 16 by 16 sprite centred 30 pixels from the ball along the aim (arrowDx,
		// arrowDy).
		if ( gameState == 2 || gameState == 12 )
		{
			int ax = FixedMath.toInt( ballX + course.scrollOffsetX );
			int ay = FixedMath.toInt( ballY + course.scrollY );

			// aim arrow
			drawSprite( g,
						spriteSheet,
						200,
						0,
						16,
						16,
						( FixedMath.toInt( arrowDx ) + ax ) - 8,
						( FixedMath.toInt( arrowDy ) + ay ) - 8 );
			// While the gauge runs, a 30 by 5 bar fills 2 pixels per gauge unit, so gauge 15 fills
			// it completely.
			if ( aiming )
			{
				g.setColor( 0x00000000 );
				g.fillRect( ax - 20, ay + 5, 30, 5 );

				g.setColor( 0x0080ffff );
				g.fillRect( ax - 20, ay + 5, powerGaugeValue << 1, 5 );
			}
		}
		else if ( gameState == 10 || gameState == 7 || gameState == 8 )
		{
			// oVal is strokes relative to par. Strokes 1 counts as a hole-in-one (texts 40 and
			// 41). Otherwise oVal below -1, -1 to 0, and above 0 pick the headlines 45, 46 and 47.
			int oVal = players[currentPlayer].strokes - parValues[holeNumber - 1];

			if ( players[currentPlayer].strokes <= 1 )
			{
				drawShadowText( g, texts[40], screenWidth >> 1, ( screenHeight >> 1 ) - 20 );
				drawShadowText( g, texts[41], screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
			}
			else if ( oVal < -1 )
			{
				drawShadowText( g, texts[45], screenWidth >> 1, ( screenHeight >> 1 ) - 20 );
			}
			else if ( oVal < 1 )
			{
				drawShadowText( g, texts[46], screenWidth >> 1, ( screenHeight >> 1 ) - 20 );
			}
			else
			{
				drawShadowText( g, texts[47], screenWidth >> 1, ( screenHeight >> 1 ) - 20 );
			}

			// No named result for a hole-in-one (1) or at the 12-stroke limit. For -5 to 4 a name
			// follows, with texts 42 to 44 as prefixes, e.g. oVal 3 shows texts[43] + " Bogey!".
			if ( players[currentPlayer].strokes > 1 && players[currentPlayer].strokes < 12 )
			{
				String esPrefix = "";
				// Spanish results start with an inverted exclamation mark.
				if ( currentLanguage == 61 )
					esPrefix = "¡";

				if ( oVal == -5 )
				{
					drawShadowText( g, esPrefix + texts[44] + " Eagle!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
				else if ( oVal == -4 )
				{
					drawShadowText( g, esPrefix + texts[43] + " Eagle!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
				else if ( oVal == -3 )
				{
					drawShadowText( g, esPrefix + texts[42] + " Eagle!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
				else if ( oVal == -2 )
				{
					drawShadowText( g, esPrefix + "Eagle!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
				else if ( oVal == -1 )
				{
					drawShadowText( g, esPrefix + "Birdie!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
				else if ( oVal == 0 )
				{
					drawShadowText( g, esPrefix + "Par!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
				else if ( oVal == 1 )
				{
					drawShadowText( g, esPrefix + "Bogey!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
				else if ( oVal == 2 )
				{
					drawShadowText( g, esPrefix + texts[42] + " Bogey!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
				else if ( oVal == 3 )
				{
					drawShadowText( g, esPrefix + texts[43] + " Bogey!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
				else if ( oVal == 4 )
				{
					drawShadowText( g, esPrefix + texts[44] + " Bogey!", screenWidth >> 1, ( screenHeight >> 1 ) + 5 );
				}
			}
		}
		else if ( gameState == 11 ) // Hazard
		{
			g.setColor( 0x00ffffff );

			drawShadowText( g,
							texts[39],
							screenWidth >> 1,
							( screenHeight >> 1 ) - 5 );
		}

		// Timed-shot icon and countdown
		if ( timedShot && !holeFinished && gameState != 10 )
		{
			// Timed-shot icon from sprite-sheet x 168. After the swing, the seconds left are (5000
			// - elapsed ms) / 1000 in integer division; e.g. 3.4 s elapsed shows "1s".
			g.setColor( 0x00ffffff );
			drawSprite( g, spriteSheet, 168, 0, 16, 16, 2, screenHeight - 36 - 5 );
			if ( swinging )
			{
				g.drawString( ""
								  + ( 5000L - ( System.currentTimeMillis() - accumulatedTime ) ) / 1000L
								  + "s",
								  20,
								  screenHeight - 20 - 5,
								  Graphics.BOTTOM | Graphics.LEFT );
			}
		}
		else
			drawSprite( g, spriteSheet, 184, 0, 16, 16, 2, screenHeight - 36 - 5 );

		// HUD: par and strokes top right, and the total score bottom left ("E" when even). Each is
		// drawn first in black one pixel up and left as a shadow.
		if ( gameState != 1 && gameState != 5 )
		{
			int sR = players[currentPlayer].totalScore;

			// shadow
			g.setColor( 0x00000000 );
			g.drawString( texts[34] + " " + parValues[holeNumber - 1], screenWidth - 4 - 1, 2, Graphics.TOP | Graphics.RIGHT );
			g.drawString( texts[35] + " " + players[currentPlayer].strokes, screenWidth - 4 - 1, 17, Graphics.TOP | Graphics.RIGHT );

			if ( sR == 0 )
			{
				g.drawString( "E", 3, screenHeight - 3 - 1, Graphics.BOTTOM | Graphics.LEFT );
			}
			else
			{
				g.drawString( "" + sR, 3, screenHeight - 3 - 1, Graphics.BOTTOM | Graphics.LEFT );
			}

			g.setColor( 0x00ffffff );
			g.drawString( texts[34] + " " + parValues[holeNumber - 1], screenWidth - 4, 3, Graphics.TOP | Graphics.RIGHT );
			g.drawString( texts[35] + " " + players[currentPlayer].strokes, screenWidth - 4, 18, Graphics.TOP | Graphics.RIGHT );

			if ( sR == 0 )
			{
				g.drawString( "E", 4, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT );
			}
			else
			{
				g.drawString( "" + sR, 4, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT );
			}
		}

		// Wind indicator
		if ( windEnabled )
		{
			// Wind gauge: ww is the wind in whole units, 15, 30 or 45. The bar on the wind's side
			// gets length 13, 9 or 5; for positive wind it starts at offset 28, 32 or 36, for
			// negative at 4, and the other side shows a fixed 17-pixel bar. Example: +30 gives a
			// 9-pixel bar from wx + 32.
			int ww = FixedMath.toInt( Math.abs( windDir ) );
			int wx = screenWidth - 47;
			int wy = screenHeight - 13;

			drawSprite( g, spriteSheet, 50, 60, 45, 11, wx, wy );

			int tX;
			int ex;

			if ( ww <= 20 )
			{
				ex = 13;
				if ( windDir > 0 )
					tX = wx + 28;
				else
					tX = wx + 4;
			}
			else if ( ww <= 40 )
			{
				ex = 9;
				if ( windDir > 0 )
					tX = wx + 32;
				else
					tX = wx + 4;
			}
			else
			{
				ex = 5;
				if ( windDir > 0 )
					tX = wx + 36;
				else
					tX = wx + 4;
			}

			if ( windDir > 0 )
			{
				g.setColor( 0x00e74859 );
				g.fillRect( tX, wy + 3, ex, 5 );

				g.setColor( 0x00425cbc );
				g.fillRect( wx + 4, wy + 3, 17, 5 );
			}
			else
			{
				g.setColor( 0x00425cbc );
				g.fillRect( tX, wy + 3, ex, 5 );

				g.setColor( 0x00e74859 );
				g.fillRect( wx + 24, wy + 3, 17, 5 );
			}
		}

		g.setClip( 0, 0, screenWidth, screenHeight );
	}

	/**
	 * Text centred at x with a black copy one pixel down and right.
	 */
	private static void drawShadowText(Graphics g, String text, int x, int y)
	{
		g.setColor( 0x00000000 );
		g.drawString( text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER );
		g.setColor( 0x00ffffff );
		g.drawString( text, x, y, Graphics.TOP | Graphics.HCENTER );
	}

	/** Run the game loop */
	public final void run()
	{
		// Game loop on the thread started by showNotify: input, update, then a synchronous repaint
		// while shown (serviceRepaints waits for paint), then sleep.
		long startTime;
		long sleepTime;
		int elaspedTime;

		while ( running )
		{
			startTime = System.currentTimeMillis();

			// Input
			handleInput();

			// Update
			updateGame();

			// Paint
			if ( isShown() )
			{
				// Painting only while shown skips drawing to a hidden canvas; input and updates
				// keep running.
				repaint();
				serviceRepaints();
			}

			elaspedTime = (int) ( System.currentTimeMillis() - startTime );

			// Too slow? Dont sleep.
			if ( elaspedTime > 100 )
			{
				// Frames over 100 ms use the capped delta 410, so one slow frame cannot move the
				// ball too far. Frames under 30 ms use 136 and sleep until 30 ms have passed. In
				// between, the delta is the elapsed milliseconds divided by 1000 in fixed point.
				frameDelta = 410;
				sleepTime = 0L;
			}
			else if ( elaspedTime < 30 )
			{
				frameDelta = 136;
				sleepTime = 30 - elaspedTime;
			}
			else
			{
				// frame time in seconds
				frameDelta = FixedMath.div( FixedMath.fromInt( elaspedTime ), 0x3E8000 );
				sleepTime = 0L;
			}

			try
			{
				Thread.sleep( sleepTime );
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Filled blue box with a light top and left edge and a dark right and bottom edge.
	 */
	private static void drawBox(Graphics g, int x, int y, int width, int height)
	{
		g.setColor( 0x0055aaff );
		g.fillRect( x, y, width, height );
		g.setColor( 0x00d0dfef );
		g.drawLine( x, y, x + width, y );
		g.drawLine( x, y, x, y + height );
		g.setColor( 0x001e69b5 );
		g.drawLine( x + width, y, x + width, y + height );
		g.drawLine( x, y + height, x + width, y + height );
	}

	/**
	 * Draws the current player's card at (x, y): holes 1 to 5 in the upper half and 6 to 9 in the
	 * lower half, each with par and strokes, plus the total. Cell columns are centred at 51 + 22 ×
	 * i.
	 */
	private void drawScoreTable(Graphics g, int x, int y)
	{
		// translate(x, y - 45) lets the layout use its own coordinates, which start at y 45; the
		// translation and the clip are undone at the end.
		g.translate( x, y - 45 );

		drawBox( g, 1, 45, 200, 135 );

		/* Boxes */
		for ( int i = 0; i < 5; i++ )
			drawBox( g, 40 + ( i * 22 ), 49, 22, 25 );

		for ( int i = 0; i < 4; i++ )
			drawBox( g, 40 + ( i * 22 ), 114, 22, 25 );

		drawBox( g, 128, 114, totalCellWidth, 41 );

		g.setColor( 0x008899dd );
		g.fillRect( 1, 75, 200, 16 );
		g.fillRect( 1, 140, 126, 16 );

		// Score cells
		g.setColor( 0x00ffffff );

		for ( int i = 0; i < 5; i++ )
			g.fillRect( 41 + ( i * 22 ), 91, 20, 22 );

		for ( int i = 0; i < 4; i++ )
			g.fillRect( 41 + ( i * 22 ), 157, 20, 22 );

		g.fillRect( 129, 157, totalCellWidth - 1, 22 );

		// Hole row
		g.setFont( labelFont );
		g.setColor( accentColor );
		g.drawString( texts[33], 4, 54, Graphics.TOP | Graphics.LEFT );
		g.drawString( texts[33], 4, 120, Graphics.TOP | Graphics.LEFT );
		g.drawString( texts[52], 134, 136, Graphics.TOP | Graphics.LEFT );

		for ( int i = 0; i < 5; i++ )
			g.drawString( "" + ( i + 1 ), 51 + ( i * 22 ), 54, Graphics.TOP | Graphics.HCENTER );

		for ( int i = 0; i < 4; i++ )
			g.drawString( "" + ( i + 6 ), 51 + ( i * 22 ), 120, Graphics.TOP | Graphics.HCENTER );

		// Par row
		g.setColor( textColor );
		g.drawString( texts[34], 13, 77, Graphics.TOP | Graphics.LEFT );
		g.drawString( texts[34], 13, 142, Graphics.TOP | Graphics.LEFT );

		for ( int i = 0; i < 5; i++ )
			g.drawString( "" + parValues[i], 51 + ( i * 22 ), 77, Graphics.TOP | Graphics.HCENTER );

		for ( int i = 0; i < 4; i++ )
			g.drawString( "" + parValues[i + 5], 51 + ( i * 22 ), 142, Graphics.TOP | Graphics.HCENTER );

		// Strokes per hole
		for ( int i = 0; i < holeNumber; i++ )
		{
			// Only holes 1 to holeNumber have scores. Each shows green under par, red over par and
			// black at par.
			int ov = players[currentPlayer].scores[i];

			if ( ov < parValues[i] )
				g.setColor( 0x0000ff00 );
			else if ( ov > parValues[i] )
				g.setColor( 0x00ff0000 );
			else
				g.setColor( 0x00000000 );

			if ( i < 5 )
				g.drawString( "" + ov, 51 + ( i * 22 ), 94, Graphics.TOP | Graphics.HCENTER );
			else
				g.drawString( "" + ov, 51 + ( ( i - 5 ) * 22 ), 160, Graphics.TOP | Graphics.HCENTER );
		}

		// The total is relative to par: "E" for even, green below and red above.
		if ( players[currentPlayer].totalScore == 0 )
		{
			g.setColor( 0x00000000 );
			g.drawString( "E", 150, 160, Graphics.TOP | Graphics.HCENTER );
		}
		else
		{
			if ( players[currentPlayer].totalScore < 0 )
				g.setColor( 0x0000ff00 );
			else
				g.setColor( 0x00ff0000 );

			g.drawString( "" + players[currentPlayer].totalScore, 150, 160, Graphics.TOP | Graphics.HCENTER );
		}

		// Undoes the translation exactly so later drawing is not shifted.
		g.translate( -x, -y + 45 );
		g.setClip( 0, 0, screenWidth, screenHeight );
	}

	/**
	 * Puts the ball at (x, y), updates its tile, and chooses the shot type from the tile below
	 * (row tileRow + 1). Course 1 treats tile types 8 and 9 as slopes; courses 2 and 3 use 10 and
	 * 11.
	 */
	private void placeBall(int x, int y, int type)
	{
		ballX = x;
		ballY = y;

		// Pixel position shifted right by 4 gives the 16-pixel tile index.
		tileRow = (byte) ( FixedMath.toInt( ballY ) >> 4 );
		tileCol = (byte) ( FixedMath.toInt( ballX ) >> 4 );

		boolean slopeSurface = false;
		if ( type == 1
			 && ( course.tileTypes[tileRow + 1][tileCol] == 8 || course.tileTypes[tileRow + 1][tileCol] == 9 ) )
		{
			slopeSurface = true;
		}
		else if ( type == 2
				  && ( course.tileTypes[tileRow + 1][tileCol] == 10 || course.tileTypes[tileRow + 1][tileCol] == 11 ) )
		{
			slopeSurface = true;
		}
		else if ( type == 3
				  && ( course.tileTypes[tileRow + 1][tileCol] == 10 || course.tileTypes[tileRow + 1][tileCol] == 11 ) )
		{
			slopeSurface = true;
		}

		// Above a slope, and not on the last row, the shot is type 3. Otherwise it is type 1, with
		// the aim snapped to 45 or 135 on its current side.
		if ( tileRow < course.rowCount - 1 && slopeSurface )
		{
			shotType = 3;
			puttStartY = ballY;
		}
		else
		{
			if ( aimAngle <= FixedMath.fromInt( 90 ) )
			{
				aimAngle = FixedMath.fromInt( 45 );
			}
			else
			{
				aimAngle = FixedMath.fromInt( 135 );
			}

			shotType = 1;
		}

		updateAimVector();
	}

	/**
	 * Clears velocity, spin and the shot-end flags before a new shot, then applies one aim step.
	 * Returns whether the aim faces left.
	 */
	private boolean prepareAim(int aim)
	{
		velocityX = 0;
		velocityY = 0;
		spin = 0;
		ballMotionState = 0;
		ballInHole = false;
		outOfBounds = false;
		hitBoundary = false;
		hitHazard = false;

		return updateAim( aim );
	}

	/**
	 * Shot type 3 aims straight left (180) for a negative aim and right (0) otherwise. For other
	 * shots a negative aim raises the angle by 2.5 degrees while below 160; any other value lowers
	 * it while above 20.
	 */
	private boolean updateAim(int aim)
	{
		if ( shotType == 3 )
		{
			if ( aim < 0 )
				aimAngle = FixedMath.fromInt( 180 );
			else
				aimAngle = 0;
		}
		else if ( aim < 0 )
		{
			if ( aimAngle < FixedMath.fromInt( 160 ) )
			{
				aimAngle += FixedMath.parse( "2.5" );
			}
		}
		else if ( aimAngle > FixedMath.fromInt( 20 ) )
		{
			aimAngle -= FixedMath.parse( "2.5" );
		}

		updateAimVector();

		// True means aiming left (past 90 degrees).
		if ( aimAngle <= FixedMath.fromInt( 90 ) )
			return false;
		return true;
	}

	/**
	 * Folds angles above 90 into 0 to 90 for polarX and polarY at radius 30, then negates x. For
	 * example 135 becomes 90 - 45 = 45, giving the 45-degree arrow pointing left.
	 */
	private void updateAimVector()
	{
		final int quarterX = FixedMath.fromInt( 90 );
		int normalizedAngle = aimAngle > quarterX ? quarterX - ( aimAngle - quarterX ) : aimAngle;

		arrowDx = Golf.polarX( 30, normalizedAngle );
		arrowDy = Golf.polarY( 30, normalizedAngle );

		if ( normalizedAngle != aimAngle )
			arrowDx = -arrowDx;
	}

	/**
	 * Same folding as updateAimVector, with the power as the radius, so the launch follows the
	 * drawn arrow.
	 */
	private void launchBall(int power)
	{
		final int quarterX = FixedMath.fromInt( 90 );
		int normalizedAngle = aimAngle > quarterX ? quarterX - ( aimAngle - quarterX ) : aimAngle;

		velocityX = Golf.polarX( power, normalizedAngle );
		velocityY = Golf.polarY( power, normalizedAngle );

		if ( normalizedAngle != aimAngle )
			velocityX = -velocityX;

		outOfBounds = false;
		Golf.playHitSound();
	}

	/**
	 * Applies a collision response. Events: 0 ceiling, 1 ground, 2 and 3 walls on the left and
	 * right, 5 and 6 slope bounces, 7 dropping into the hole. tileType is the flag of the tile
	 * hit; localX and localY are the target's position inside the tile, used to push the ball back
	 * out. Every call sets collisionHandled.
	 */
	private void moveBall(int event, int tileType, int localX, int localY)
	{
		switch ( event )
		{
		case 0: // hit a ceiling
			// Ceiling: vertical speed is reversed, both components are scaled by the fixed-point
			// factor 2048, and the ball is placed relative to targetY below the ceiling.
			velocityY = -FixedMath.mul( velocityY, 2048 );
			velocityX = FixedMath.mul( velocityX, 2048 );
			ballY = targetY - FixedMath.fromInt( localY - 4 );
			break;
		case 1: // hit the ground
			// Ground: if the next vertical step would be under one unit, the ball settles and
			// starts rolling (state 1).
			if ( FixedMath.mul( velocityY, 136 ) < FixedMath.fromInt( 1 ) )
			{
				ballMotionState = 1;
				velocityY = 0;
			}

			// Flag 6 stops the ball dead, flag 5 (water) sinks it straight down and marks the
			// hazard, and other tiles bounce it with scaled vertical speed.
			if ( tileType == 6 )
			{
				velocityY = 0;
				velocityX = 0;
			}
			else if ( tileType == 5 )
			{ // Water
				velocityY = FixedMath.fromInt( 10 );
				velocityX = 0;
				hitHazard = true;
				if ( !dropSplashShown )
				{
					showSplash( (byte) 5 );
					dropSplashShown = true;
				}
			}
			else if ( !hitBoundary && !hitHazard )
			{
				velocityY = FixedMath.mul( -velocityY, 2048 );
			}
			else
			{
				velocityY = 0;
			}

			// Except in water or the hole, normal shots pass spin into the horizontal speed and
			// keep half the result as the new spin. The ball is then lifted to rest on the
			// surface.
			if ( tileType != 5 && tileType != 7 )
			{
				if ( shotType != 3 )
				{
					velocityX = FixedMath.mul( velocityX + spin, 2048 );
					spin = FixedMath.div( velocityX, FixedMath.fromInt( 2 ) );
				}
				ballY = targetY - FixedMath.fromInt( localY + 4 - 16 );
			}

			if ( tileType == 7 )
			{
				ballY = targetY - FixedMath.fromInt( localY + 4 );
			}
			break;
		case 2: // hit a wall on the left
			// Wall on the left: horizontal speed is reflected to point right and scaled by 0x4CD,
			// and half the vertical speed becomes spin.
			velocityX = FixedMath.mul( spin - velocityX, 0x4CD );
			spin = Math.abs( FixedMath.div( velocityY, FixedMath.fromInt( 2 ) ) );
			if ( velocityX < 0 )
				velocityX = -velocityX;

			ballX = targetX - FixedMath.fromInt( localX - 4 );
			break;
		case 3: // hit a wall on the right
			// Wall on the right: mirror of event 2, so the ball ends up moving left with negative
			// spin.
			velocityX = FixedMath.mul( spin - velocityX, 0x4CD );
			spin = -Math.abs( FixedMath.div( velocityY, FixedMath.fromInt( 2 ) ) );
			if ( velocityX > 0 )
				velocityX = -velocityX;

			ballX = targetX - FixedMath.fromInt( localX + 4 - 16 );
			break;
		case 5:
		{
			// Bounce left
			if ( shotType == 3 && velocityX > 0 && FixedMath.toInt( puttStartY ) == FixedMath.toInt( prevBallY ) )
			{
				// A shot-type 3 ball still at its starting height is first moved to 4 pixels left
				// of the right edge of its tile column.
				ballX = FixedMath.fromInt( ( ( tileCol + 1 ) << 4 ) - 4 );
			}

			// Slope bounce: the horizontal and vertical speeds trade places, negated for this
			// slope direction, with one frame of gravity and the spin added, all scaled by 0x4CD.
			// Part of the new velocity becomes spin.
			ballMotionState = 2;
			int tempVelX = velocityX;
			int tempVelY = velocityY + FixedMath.mul( 614400, frameDelta );

			velocityY = FixedMath.mul( -tempVelX - spin, 0x4CD );
			velocityX = FixedMath.mul( -tempVelY + spin, 0x4CD );
			spin = FixedMath.mul( -velocityY, 3277 ) + FixedMath.mul( velocityX, 3277 );
			break;
		}
		case 6:
		{
			// Bounce right
			if ( shotType == 3 && velocityX < 0 && FixedMath.toInt( puttStartY ) == FixedMath.toInt( prevBallY ) )
			{
				// Mirror of event 5: a type 3 ball at its start height goes to 4 pixels right of
				// its tile's left edge.
				ballX = FixedMath.fromInt( ( tileCol << 4 ) + 4 );
			}
			ballMotionState = 2;
			int tempVelX = velocityX;
			int tempVelY = velocityY + FixedMath.mul( 614400, frameDelta );

			velocityY = FixedMath.mul( tempVelX + spin, 0x4CD );
			velocityX = FixedMath.mul( tempVelY + spin, 0x4CD );
			spin = FixedMath.mul( velocityY, 3277 ) + FixedMath.mul( velocityX, 3277 );
			break;
		}
		case 7:
			// Ball drops into the hole
			velocityY = 0;
			velocityX = 0;
			ballY = course.startY + FixedMath.fromInt( 2 );
			ballX = course.startX;
			spin = 0;
			ballInHole = true;
			break;
		default:
			break;
		}

		collisionHandled = true;
	}

	/**
	 * Contact test inside a flag-2 tile: the ball touches the surface when localY + 4 >= localX.
	 * Near the bottom-right corner (localX <= 14, localY >= 12) it is treated as ground if the
	 * right neighbour is neither empty (0) nor water (5), or at the map edge; otherwise it bounces
	 * as event 6. No contact leaves the ball in the air.
	 */
	private void handleWallRight(int tileRow, int tileCol, int localX, int localY)
	{
		if ( localX <= 16 && localY + 4 >= localX )
		{
			if ( localX <= 14 && localY >= 12
				 && ( tileCol >= course.colCount - 1 || course.tileFlags[tileRow][tileCol + 1] != 0
													  && course.tileFlags[tileRow][tileCol + 1] != 5 ) )
			{
				moveBall( 1, 2, localX, localY );
				return;
			}
			moveBall( 6, 2, localX, localY );
			return;
		}
		ballMotionState = 0;
	}

	/**
	 * Mirror of handleWallRight for flag-3 tiles: contact when localX + localY + 4 >= 16. Near the
	 * bottom-left corner (localX <= 2, localY >= 12) it is ground when the left neighbour is not 0
	 * or 5, or at the map edge; otherwise it bounces as event 5.
	 */
	private void handleWallLeft(int tileRow, int tileCol, int localX, int localY)
	{
		if ( localX >= 0 && localX + localY + 4 >= 16 )
		{
			if ( localX <= 2 && localY >= 12
				 && ( tileCol <= 0 || course.tileFlags[tileRow][tileCol - 1] != 0
									&& course.tileFlags[tileRow][tileCol - 1] != 5 ) )
			{
				moveBall( 1, 2, localX, localY );
				return;
			}
			moveBall( 5, 3, localX, localY );
			return;
		}
		ballMotionState = 0;
	}

	/**
	 * A flag-4 tile acts as two slopes meeting in the middle. Only its lower half (localY + 4 >=
	 * 8) collides: the left half through handleWallLeft and the right half through
	 * handleWallRight.
	 */
	private void handleObstacle(int tileRow, int tileCol, int localX, int localY)
	{
		if ( localY + 4 >= 8 )
		{
			if ( localX >= 0 && localX <= 8 )
				handleWallLeft( tileRow, tileCol, localX, localY );
			else if ( localX <= 16 && localX >= 8 )
				handleWallRight( tileRow, tileCol, localX, localY );
		}
	}

	/**
	 * Within 4 pixels either side of the tile centre (localX 5 to 11) the ball drops in; elsewhere
	 * the hole tile acts as ground.
	 */
	private void handleHole(int localX, int localY)
	{
		if ( localX > 4 && localX < 12 )
		{
			moveBall( 7, 7, localX, localY );

			// Counted before this player is marked finished; slot 0 is never finished.
			int finished = 0;
			for ( int i = 0; i < players.length; i++ )
				if ( players[i].finished )
					finished++;

			// Reaction 2 when at most this player is still out. Example: 2 golfers with one done
			// gives 1 + 2 >= 3, so reaction 2; otherwise reaction 1.
			if ( finished + 2 >= players.length )
			{
				showSplash( (byte) 2 );
				return;
			}
			showSplash( (byte) 1 );
			return;
		}
		moveBall( 1, 7, localX, localY );
	}

	/**
	 * Tests one sub-step (stepX, stepY) against the tile flags around the ball's tile and calls
	 * the tile handlers or moveBall for any contact. Neighbours outside the map count as solid (1)
	 * above and at the sides, and as empty (0) below.
	 */
	private void collideWithCourse(TileMap course, int stepX, int stepY)
	{
		// Clamps the ball to the map's horizontal extent before computing its tile.
		if ( ballX < 0 )
		{
			ballX = 0;
		}
		else if ( FixedMath.toInt( ballX ) >= course.widthPx )
		{
			ballX = FixedMath.fromInt( course.widthPx - 1 );
		}

		int row = FixedMath.toInt( ballY ) >> 4;
		int col = FixedMath.toInt( ballX ) >> 4;

		// Below the last row the ball has left the map; stepBall then lets it fall out.
		if ( row >= course.rowCount )
		{
			hitBoundary = true;
			return;
		}

		byte tileAtPos;
		byte tileTopEdge;
		byte tileBelow;
		byte tileSide;
		byte tileSide2;
		byte tileTopLeftPos = 0;
		byte tileTopRightPos = 0;
		byte tileBottomLeftPos = 0;
		byte tileBottomRightPos = 0;

		if ( row > course.rowCount - 1 )
		{
			tileAtPos = 0;
		}
		else
		{
			tileAtPos = course.tileFlags[row][col];
		}

		// Treating the space above the map as solid makes the top edge a ceiling.
		if ( row <= 0 )
		{
			tileTopEdge = 1; // outside
		}
		else
		{
			tileTopEdge = course.tileFlags[row - 1][col];
		}

		if ( row >= course.rowCount - 1 )
		{
			tileBelow = 0;
		}
		else
		{
			tileBelow = course.tileFlags[row + 1][col];
		}

		if ( col <= 0 )
		{
			tileSide = 1;
		}
		else
		{
			tileSide = course.tileFlags[row][col - 1];
		}

		if ( col >= course.colCount - 1 )
		{
			tileSide2 = 1;
		}
		else
		{
			tileSide2 = course.tileFlags[row][col + 1];
		}

		// Diagonal tiles are read only when both adjoining tiles are empty. Since edge neighbours
		// read as 1, this also keeps row - 1 and col ± 1 inside the array.
		if ( tileTopEdge == 0 && tileSide == 0 )
		{
			tileTopLeftPos = course.tileFlags[row - 1][col - 1];
		}

		if ( tileTopEdge == 0 && tileSide2 == 0 )
		{
			tileTopRightPos = course.tileFlags[row - 1][col + 1];
		}

		if ( tileBelow == 0 && tileSide == 0 )
		{
			// tileBelow reads 0 on the last row, so the row guard is needed here as well.
			if ( row >= course.rowCount - 1 )
			{
				tileBottomLeftPos = 0;
			}
			else
			{
				tileBottomLeftPos = course.tileFlags[row + 1][col - 1];
			}
		}

		if ( tileBelow == 0 && tileSide2 == 0 )
		{
			if ( row >= course.rowCount - 1 )
			{
				tileBottomRightPos = 0;
			}
			else
			{
				tileBottomRightPos = course.tileFlags[row + 1][col + 1];
			}
		}

		// Target position after move
		targetX = ballX + stepX;
		// Worked case: a target 3 pixels into the next tile to the right gives localX 19, which
		// the neighbour tests below pass on as 19 - 16 = 3 in that tile's frame.
		targetY = ballY + stepY;

		// Position inside the current tile
		int localX = FixedMath.toInt( targetX ) - ( col << 4 );
		// Without a contact, localX and localY stay within the tile; values outside 0 to 15 mean
		// the sub-step reaches a neighbour.
		int localY = FixedMath.toInt( targetY ) - ( row << 4 );

		// Solid tile
		if ( tileAtPos == 1 )
		{
			// The ball is inside a solid tile: it is pushed out against each velocity component,
			// to the tile's right edge, 8 pixels left of it, its bottom edge, or 8 pixels above
			// it.
			ballMotionState = 0;

			if ( velocityX < 0 )
			{
				moveBall( 2, tileAtPos, localX, localY );
				ballX = FixedMath.fromInt( col + 1 << 4 );
			}
			else if ( velocityX > 0 )
			{
				moveBall( 3, tileAtPos, localX, localY );
				ballX = FixedMath.fromInt( ( col << 4 ) - 8 );
			}

			if ( velocityY < 0 )
			{
				moveBall( 0, tileAtPos, localX, localY );
				ballY = FixedMath.fromInt( row + 1 << 4 );
				return;
			}
			if ( velocityY > 0 )
			{
				moveBall( 1, tileAtPos, localX, localY );
				ballY = FixedMath.fromInt( ( row << 4 ) - 8 );
			}

			return;
		}

		// Flags 2, 3, 4 and 7 have their own handlers.
		if ( tileAtPos == 2 ) // Back slope
		{
			handleWallRight( tileRow, tileCol, localX, localY );
		}
		else if ( tileAtPos == 3 ) // Fwd slope
		{
			handleWallLeft( tileRow, tileCol, localX, localY );
		}
		else if ( tileAtPos == 4 )
		{
			handleObstacle( tileRow, tileCol, localX, localY );
		}
		else if ( tileAtPos == 7 ) // Hole
		{
			handleHole( localX, localY );
		}

		// Once a tile handler has responded, the neighbour tests are skipped for this sub-step.
		if ( collisionHandled ) return;

		// Hit left?
		if ( velocityX < 0 && localX <= 4 && tileAtPos == 0 )
		{
			// Moving left near the left edge of an empty tile: a neighbour with flag 1, 3 or 6 is
			// a wall, and a neighbour with flag 2 or 4 is tested as a slope in its own frame
			// (localX + 16).
			if ( tileSide != 1 && tileSide != 3 && tileSide != 6 )
			{
				if ( tileSide == 2 )
				{
					handleWallRight( tileRow, tileCol - 1, localX + 16, localY );
				}
				else if ( tileSide == 4 )
				{
					handleObstacle( tileRow, tileCol - 1, localX + 16, localY );
				}
			}
			else
			{
				moveBall( 2, tileSide, localX, localY );
			}

			// Hit top?
			if ( velocityY < 0 && localY <= 4 )
			{
				// Upper-left corner: it counts as a ceiling if the ball is nearer the top (localX
				// <= localY), otherwise as a side wall.
				if ( tileTopLeftPos == 1 || tileTopLeftPos == 6 )
				{
					if ( localX <= localY )
					{
						moveBall( 0, tileTopLeftPos, localX, localY );
					}
					else
					{
						moveBall( 2, tileTopLeftPos, localX, localY );
					}
				}
			} // Hit bottom?
			else if ( velocityY > 0 && localY + 4 >= 16 )
			{
				// Lower-left corner, same scheme; a hole there is tested in its own frame, shifted
				// by +16 and -16.
				if ( tileBottomLeftPos == 7 )
				{ // Hole
					if ( localX <= 16 - localY )
					{
						handleHole( localX + 16, localY - 16 );
					}
					else
					{
						moveBall( 1, tileBottomLeftPos, localX, localY );
					}
				}
				else if ( tileBottomLeftPos != 1
						  && tileBottomLeftPos != 3
						  && tileBottomLeftPos != 6 && tileBottomLeftPos != 5 )
				{
					if ( tileBottomLeftPos == 2 )
					{
						handleWallRight( tileRow + 1, tileCol - 1, localX + 16, localY - 16 );
					}
					else if ( tileBottomLeftPos == 4 )
					{
						handleObstacle( tileRow + 1, tileCol - 1, localX + 16, localY - 16 );
					}
				}
				else if ( localX <= 16 - localY )
				{
					moveBall( 1, tileBottomLeftPos, localX, localY );
				}
				else if ( tileBottomLeftPos != 5 ) // Water
				{
					moveBall( 2, tileBottomLeftPos, localX, localY );
				}
			}
		}
		else if ( velocityX > 0 && localX + 4 >= 16 && tileAtPos == 0 ) // Hit right?
		{
			// Mirror of the left-edge test for a ball moving right; flags 1, 2 and 6 are walls,
			// and 3 or 4 are tested in that tile's frame (localX - 16).
			if ( tileSide2 != 1 && tileSide2 != 2 && tileSide2 != 6 )
			{
				if ( tileSide2 == 3 )
				{
					handleWallLeft( tileRow, tileCol + 1, localX - 16, localY );
				}
				else if ( tileSide2 == 4 )
				{
					handleObstacle( tileRow, tileCol + 1, localX - 16, localY );
				}
			}
			else
			{
				moveBall( 3, tileSide2, localX, localY );
			}

			// Upper-right corner: ceiling when 16 - localX <= localY, otherwise a side contact.
			if ( velocityY < 0 && localY <= 4 )
			{
				if ( tileTopRightPos == 1 || tileTopRightPos == 6 )
				{
					if ( 16 - localX <= localY )
					{
						moveBall( 0, tileTopRightPos, localX, localY );
					}
					else
					{
						moveBall( 2, tileTopRightPos, localX, localY );
					}
				}
			}
			else if ( velocityY > 0 && localY + 4 >= 16 )
			{
				// Lower-right corner: hole, slope, ground or wall, chosen as for the lower-left
				// corner.
				if ( tileBottomRightPos == 7 )
				{ // Hole
					if ( localX >= localY )
					{
						handleHole( localX - 16, localY - 16 );
					}
					else
					{
						moveBall( 1, tileBottomRightPos, localX, localY );
					}
				}
				else if ( tileBottomRightPos != 1
						  && tileBottomRightPos != 2
						  && tileBottomRightPos != 6 && tileBottomRightPos != 5 )
				{
					if ( tileBottomRightPos == 3 )
					{
						handleWallLeft( tileRow + 1, tileCol + 1, localX - 16, localY - 16 );
					}
					else if ( tileBottomRightPos == 4 )
					{
						handleObstacle( tileRow + 1, tileCol + 1, localX - 16, localY - 16 );
					}
				}
				else if ( localX >= localY )
				{
					moveBall( 1, tileBottomRightPos, localX, localY );
				}
				else if ( tileBottomRightPos != 5 ) // Water
				{
					moveBall( 3, tileBottomRightPos, localX, localY );
				}
			}
		}

		// Moving up within 4 pixels of any non-empty tile above: a ceiling.
		if ( velocityY < 0 && localY <= 4 )
		{
			if ( tileTopEdge != 0 )
			{
				// Move ball to lower edge
				moveBall( 0, tileTopEdge, localX, localY );
			}
		}
		else if ( velocityY >= 0 )
		{
			// Falling or level within 4 pixels of the tile bottom: the tile below decides between
			// hole, ground (flags 1, 6 or water) and slope. Otherwise the ball is in the air.
			if ( localY + 4 >= 16 )
			{
				if ( tileBelow == 7 )
				{
					handleHole( localX, localY - 16 );
					return;
				}
				if ( tileBelow == 1 || tileBelow == 6 || tileBelow == 5 )
				{
					moveBall( 1, tileBelow, localX, localY );
					return;
				}
				// Rolling over an edge with nothing solid below puts the ball back in the air.
				if ( ballMotionState == 1 )
				{
					ballMotionState = 0;
				}

				if ( tileBelow == 2 )
				{
					handleWallRight( tileRow + 1, tileCol, localX, localY - 16 );
				}
				else if ( tileBelow == 3 )
				{
					handleWallLeft( tileRow + 1, tileCol, localX, localY - 16 );
				}
				else if ( tileBelow == 4 )
				{
					handleObstacle( tileRow + 1, tileCol, localX, localY - 16 );
				}
			}
			else
			{
				ballMotionState = 0;
			}
		}
	}

	/**
	 * Updates velocity for one frame; stepBall turns it into a displacement with frameDelta.
	 */
	private void applyPhysics()
	{
		// Balls in water or off the map fall with the reduced bounce-state gravity.
		if ( hitBoundary || hitHazard )
		{
			ballMotionState = 2;
		}

		// Gravity, with a terminal speed
		if ( FixedMath.mul( velocityY, frameDelta ) < FixedMath.fromInt( 16 ) )
		{
			// Gravity 614400 × frameDelta is added only while the fall per frame is under 16 units
			// in fixed point, which caps the fall speed. The bounce state 2 gets half of it and a
			// rolling ball none.
			if ( ballMotionState == 0 )
			{
				velocityY += FixedMath.mul( 614400, frameDelta );
			}
			else if ( ballMotionState == 2 )
			{
				velocityY += FixedMath.div( FixedMath.mul( 614400, frameDelta ), FixedMath.fromInt( 2 ) );
			}
		}

		// In the air, normal shots lose a little horizontal speed each frame (factor 0xfd7) and
		// feel the wind while windApplied is set.
		if ( shotType != 3 && ballMotionState != 1 )
		{
			if ( ballMotionState == 0 )
			{
				velocityX = FixedMath.mul( velocityX, 0xfd7 );
				if ( windEnabled && shotType != 3 && windApplied )
				{
					velocityX += FixedMath.mul( windDir, frameDelta );
				}
			}
		}
		else
		{
			// Shot type 3, or any rolling ball, slides with friction and has no vertical speed
			// while rolling.
			if ( ballMotionState == 1 )
			{
				velocityY = 0;
			}

			velocityX = FixedMath.mul( velocityX, friction );
		}

		int stepX;
		// Horizontal steps under 205 stop the ball; for a rolling ball, steps under 512 stop it
		// too.
		if ( Math.abs( stepX = FixedMath.mul( velocityX, frameDelta ) ) < 205 )
		{
			velocityX = 0;
			return;
		}

		if ( Math.abs( stepX ) < 512 && ballMotionState == 1 )
		{
			velocityX = 0;
		}
	}

	/**
	 * Moves the ball for one frame. The move is split into sub-steps of about one tile, so
	 * collideWithCourse cannot jump over a tile, and the first contact ends the loop. Afterwards
	 * it updates scrolling, the off-map and stuck checks that end a shot, and the respawn point
	 * for water.
	 */
	private void stepBall()
	{
		if ( !ballInHole )
		{
			// prevBallY keeps the height before this frame for the slope check in moveBall.
			if ( shotType == 3 )
			{
				prevBallY = ballY;
			}

			applyPhysics();
		}

		// Scale by time delta
		int stepX = FixedMath.mul( velocityX, frameDelta );
		int stepY;
		int cachedStepY = stepY = FixedMath.mul( velocityY, frameDelta );

		// Once the ball moves less than 4096 units a frame on both axes, wind stops acting for the
		// rest of the shot.
		if ( windEnabled && Math.abs( stepX ) < 4096 && Math.abs( stepY ) < 4096 )
		{
			windApplied = false;
		}

		// Split the move into small sub-steps so no tile is skipped
		int tilesX = FixedMath.div( stepX, 65536 );
		// Step lengths in tiles (65536 units each).
		int tilesY = FixedMath.div( stepY, 65536 );
		int subSteps;

		// Ensure there is at least one step
		if ( FixedMath.toInt( subSteps = Math.abs( Math.abs( tilesX ) > Math.abs( tilesY ) ? tilesX : tilesY ) ) == 0 )
		{
			// The longer axis decides the count, and a step shorter than one tile still makes one
			// sub-step. Example: 3 tiles right and 1 down gives 3 sub-steps of 1 tile right and
			// 1/3 tile down.
			subSteps = FixedMath.fromInt( 1 );
		}

		int subStepX = FixedMath.div( stepX, subSteps );
		int subStepY = FixedMath.div( stepY, subSteps );
		int counter = FixedMath.toInt( subSteps );

		// Cleared so that only a contact in this frame stops the loop.
		collisionHandled = false;

		do
		{
			collideWithCourse( course, subStepX, subStepY );

			// After a contact the velocity has changed. A rolling or bouncing ball moves by
			// 1/counter of the new step (rolling uses 136 in place of frameDelta), and the
			// remaining sub-steps are dropped.
			if ( collisionHandled )
			{
				// Velocity may have changed because of the collision
				stepX = FixedMath.mul( velocityX, frameDelta );
				stepY = FixedMath.mul( velocityY, frameDelta );

				if ( ballMotionState > 0 && !ballInHole )
				{
					if ( ballMotionState == 1 )
					{
						ballX += FixedMath.div( FixedMath.mul( velocityX, 136 ), FixedMath.fromInt( counter ) );
					}
					else
					{
						ballX += FixedMath.div( stepX, FixedMath.fromInt( counter ) );
					}

					ballY += FixedMath.div( stepY, FixedMath.fromInt( counter ) );
				}

				break;
			}

			// Balls in water or off the map do not move within the sub-steps; the code after the
			// loop lets them sink.
			if ( !hitBoundary && !hitHazard )
			{
				ballX += subStepX;
				ballY += subStepY;
			}
		} while ( --counter > 0 );

		// The camera follows a ball in play. A ball in water or off the map sinks straight down by
		// stepY each frame until outOfBounds is set.
		if ( !hitBoundary && !hitHazard )
		{
			course.setScroll( ballX, ballY, -1, false );
		}
		else if ( !outOfBounds )
		{
			ballY += stepY;
		}

		// Fell off the bottom of the map
		if ( ballY > FixedMath.fromInt( course.heightPx ) )
		{
			// Below the map height the shot ends as a boundary hit.
			outOfBounds = true;
			hitBoundary = true;
		}

		// Update the tile index of the ball
		tileRow = (byte) ( FixedMath.toInt( ballY ) >> 4 );
		tileCol = (byte) ( FixedMath.toInt( ballX ) >> 4 );

		// Count frames the ball barely moves; after enough of them the shot ends
		if ( !ballInHole && ( cachedStepY <= 0 || stepY >= 0 ) && ( Math.abs( stepY ) >= 41 || Math.abs( stepX ) >= 41 ) )
		{
			// A frame counts as moving when either step is at least 41 units and the vertical step
			// has not just flipped from down to up. After more than 10 still frames, or 4 once
			// holed, outOfBounds ends the shot.
			stuckTicks = 0;
		}
		else
		{
			stuckTicks++;

			if ( ballInHole && stuckTicks >= 4 || stuckTicks > 10 )
			{
				outOfBounds = true;
				stuckTicks = 0;
			}
		}

		// Find where to respawn after a hazard
		int zoneFound;
		// When the shot ended in water, findZone is asked for a zone at the ball's tile (the last
		// row after leaving the map). A zone index of 0 or more gives the respawn point from that
		// zone's entries 4 and 5.
		if ( outOfBounds && hitHazard
			 && ( zoneFound = course.findZone( hitBoundary ? course.rowCount - 1 : tileRow, tileCol ) ) >= 0 )
		{
			respawnX = FixedMath.fromInt( course.zones[zoneFound][4] << 4 ) + 0x08000;
			respawnY = FixedMath.fromInt( ( course.zones[zoneFound][5] + 1 ) << 4 );
		}
	}

	/**
	 * Deletes every record of the named store and then the store itself, ignoring any failure,
	 * including a store that does not exist.
	 */
	private static void clearRecordStore(String recordName)
	{
		RecordStore recordstore = null;
		try
		{
			if ( ( recordstore = RecordStore.openRecordStore( recordName, false ) ) != null )
			{
				for ( int i = 1; i <= recordstore.getNumRecords(); i++ )
				{
					recordstore.deleteRecord( i );
				}
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				recordstore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
		try
		{
			RecordStore.deleteRecordStore( recordName );
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Reads settings, unlock flags and high scores from the last record of "golfpro". With no
	 * records it builds defaults and writes them with saveGame, after its own handle is closed.
	 */
	private void loadSave()
	{
		RecordStore recordstore = null;
		boolean newgame = false;

		try
		{
			// Opening with create set to true makes an empty store on first run, which takes the
			// defaults branch.
			if ( ( recordstore = RecordStore.openRecordStore( "golfpro", true ) ).getNumRecords() == 0 )
			{
				// Layout: 10 flag bytes, then 15 length-prefixed names, then 15 scores

				// New game, build defaults
				saveData[0] = 1;
				// Defaults: course 1 of tour 0 unlocked (byte 0), bytes 1 to 5 locked, settings
				// bytes 6 to 9 on.
				for ( int i = 1; i < 6; i++ )
					saveData[i] = 0;
				for ( int i = 6; i < 10; i++ )
					saveData[i] = 1;

				// Default high scores with random names, five per course
				int score = 0;
				for ( int i = 0; i < 15; i++ )
				{
					// Each course's five entries get the scores -2, 0, 1, 5 and 7 in order, and a
					// random name from that course's list.
					switch ( i % 5 )
					{
					case 0:
						score = -2;
						break;
					case 1:
						score = 0;
						break;
					case 2:
						score = 1;
						break;
					case 3:
						score = 5;
						break;
					case 4:
						score = 7;
						break;
					default:
						break;
					}

					playerScores[i] = score;

					if ( i < 5 )
					{
						// abs(nextInt() % 9) is 0 to 8, a valid index into the nine names.
						playerNames[i] = namesA[Math.abs( random.nextInt() % 9 )];
					}
					else if ( i < 10 )
					{
						playerNames[i] = namesB[Math.abs( random.nextInt() % 9 )];
					}
					else
					{
						playerNames[i] = namesC[Math.abs( random.nextInt() % 9 )];
					}
				}
				newgame = true;
			}
			else
			{
				// Existing save: the last record is read. Layout: 10 flag bytes, then 15 names
				// each as a length byte plus that many bytes, then 15 scores as signed bytes.
				byte[] buff = recordstore.getRecord( recordstore.getNumRecords() );

				for ( int i = 0; i < 10; i++ )
					saveData[i] = buff[i];

				musicOn = ( saveData[6] == 0x01 );
				soundOn = ( saveData[7] == 0x01 );
				hintsOn = ( saveData[8] == 0x01 );
				sfxOn = ( saveData[9] == 0x01 );

				// Names start right after the 10 flag bytes.
				int pos = 10;
				for ( int i = 0; i < 15; i++ )
				{
					byte len = buff[pos++];
					playerNames[i] = new String( buff, pos, len );
					pos += len;
				}
				for ( int i = 0; i < 15; i++ )
				{
					playerScores[i] = buff[pos++];
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println( "Error loading RMS: " + ex + " " + ex.getMessage() );
		}
		finally
		{
			try
			{
				recordstore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}

		// Writing happens only after the finally block has closed the store opened here.
		if ( newgame )
			saveGame();
	}

	/**
	 * Rewrites the save from scratch. It clears and deletes the store, copies the settings into
	 * bytes 6 to 9, packs flags, names and scores into a 4096-byte buffer in the layout loadSave
	 * reads, and adds it as the only record. All 15 names must be non-null; write errors are
	 * ignored.
	 */
	public final void saveGame()
	{
		clearRecordStore( "golfpro" );

		try
		{
			RecordStore.deleteRecordStore( "golfpro" );
		}
		catch (Exception ex)
		{
		}

		// Settings go into the flag bytes just before packing, so the record always holds the
		// current toggles.
		saveData[6] = (byte) ( musicOn ? 0x01 : 0x00 );
		saveData[7] = (byte) ( soundOn ? 0x01 : 0x00 );
		saveData[8] = (byte) ( hintsOn ? 0x01 : 0x00 );
		saveData[9] = (byte) ( sfxOn ? 0x01 : 0x00 );

		RecordStore recordstore = null;
		byte buff[] = new byte[0x1000];
		int pos = 10;

		for ( int i = 0; i < 10; i++ )
			buff[i] = saveData[i];

		for ( int i = 0; i < 15; i++ )
		{
			int len = playerNames[i].length();
			// One length byte per name, read back by loadSave as a signed byte.
			buff[pos++] = (byte) len;

			System.arraycopy( playerNames[i].getBytes(), 0, buff, pos, len );
			pos += len;
		}
		for ( int i = 0; i < 15; i++ )
			buff[pos++] = (byte) playerScores[i];

		try
		{
			// The store was deleted above, so this creates a new one holding just this record.
			recordstore = RecordStore.openRecordStore( "golfpro", true );
			recordstore.addRecord( buff, 0, pos );
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				recordstore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Allocates the menu and save arrays and sets default settings, which loadSave then overwrites
	 * from the record. screenId -1 makes the first updateSplash start the splash chain.
	 */
	private void initData()
	{
		menuActions = new int[10];
		screenId = -1;
		playerNames = new String[15];
		playerScores = new int[15];
		saveData = new byte[10];

		// Default settings
		musicOn = true;
		soundOn = true;
		sfxOn = true;

		try
		{
			titleImage = Image.createImage( "/splash.png" );
		}
		catch (Exception ex)
		{ // if not loaded, ignore it
		}

		loadSave();
	}

	/**
	 * Handles a key in menu mode. Select (-6, FIRE not from -7, or 5) runs the highlighted item or
	 * the current screen's action. -7 goes back or deletes a letter. Other keys move the
	 * highlight, scroll text, or type letters.
	 */
	private void handleMenuKey()
	{
		// Actions 2, 21, 24, 30 and 31 are disabled: selecting them does nothing, and
		// drawMenuItems shows them grey.
		if ( lastKeyCode == -6 || ( lastGameAction == Canvas.FIRE && lastKeyCode != -7 )
			 || lastKeyCode == Canvas.KEY_NUM5 )
		{
			switch ( menuActions[selectedItem] )
			{
			case 2:
			case 21:
			case 24:
			case 30:
			case 31:
				return;
			default:

				switch ( screenId )
				{
				case 0: // main menu selections
				case 3: // setup selections
				case 54: // pause selections
					switch ( menuActions[selectedItem] )
					{
					case 1:
					// Action 10000 (start trial) and 1 open the trial screen 999 first.
					case 10000: // start trial
						setScreen( 999 );
						break;

					case 2:
						courseIndex = 0;
						course.setBackdrop( courseIndex + 1 );
						setScreen( 2 );
						break;

					case 3: // settings selection
						setScreen( 3 );
						break;

					case 4: // help selection
						scrollText = null;
						scrollLine = 0;
						// Each text screen starts at its first line.
						scrollText = Golf.helpText;
						setScreen( 4 );
						break;

					case 5:
						setScreen( 5 );
						break;

					case 6: // continue
						// Continue on the pause menu leaves menu mode; the play screen reappears
						// on the next paint.
						resumeGame();
						break;

					case 7: // toggle music
						musicOn = !musicOn;
						if ( !musicOn )
						{
							Golf.stopSound();
						}
						break;

					case 8: // toggle sound
						soundOn = !soundOn;
						if ( !soundOn )
						{
							Golf.stopSound();
						}
						break;

					case 9:
						hintsOn = !hintsOn;
						break;

					case 10:
						sfxOn = !sfxOn;
						break;

					case 51: // credits
						scrollText = null;
						scrollLine = 0;
						scrollText = Golf.creditsText;
						setScreen( 51 );
						break;

					case 55: // quit
						setScreen( 55 );
						break;

					case 9999: // buy game
						openLink();
						break;

					case 10001: // more games
						openGameUrl();
						break;

					default:
						break;
					}
					return;

				case 1: // number of players
					// Only the first row (action 20) reaches this point, since the other rows
					// carry action 21 and return early above, so one golfer is created.
					playerCount = ( selectedItem + 1 );
					createPlayers( playerCount );

					resetText();
					setScreen( 105 );
					return;

				case 5: // exit confirmation
					// Confirming quit from the pause menu leads to the purchase screen 998.
					paused = true;
					setScreen( 998 );
					return;

				case 22: // tour selection
					tourIndex = (byte) selectedItem;

					// Tours other than the first need at least one unlock flag among bytes 3 to 5;
					// otherwise the tour text explains it.
					if ( tourIndex != 0 && countUnlocked() <= 0 )
					{
						scrollText = null;
						scrollLine = 0;
						scrollText = Golf.tourText;
						course.setBackdrop( 1 );
						setScreen( 24 );
						return;
					}
					setScreen( 28 );
					// tourIndex 1 turns wind on; 0 turns it off.
					setWindEnabled( tourIndex );
					return;

				case 28: // course selection
					// Unlock flag at saveData[tour × 3 + row]; e.g. tour 1, row 2 is byte 5.
					if ( saveData[( tourIndex * 3 ) + selectedItem] == 0x01 )
					{
						if ( menuActions[selectedItem] == 29 )
							setCourse( 1 );
						else if ( menuActions[selectedItem] == 30 )
							setCourse( 2 );
						else if ( menuActions[selectedItem] == 31 )
							setCourse( 3 );

						setScreen( 1 );
						return;
					}
					scrollText = null;
					scrollLine = 0;
					scrollText = Golf.lockedText;
					// The locked screen shows the chosen course's backdrop behind its text.
					course.setBackdrop( selectedItem + 1 );
					setScreen( 38 );
					return;

				case 55: // Exit yes/no
					Golf.exitGame();
					break;

				case 59: // language selection
					// Leaving the intro: the splash image is released and the texts load for the
					// chosen language on screen 666.
					showIntro = false;
					titleImage = null;
					System.gc();

					trialExpired = true;
					Golf.stopSound();

					currentLanguage = ( selectedItem + 60 );
					setScreen( 666 );
					return;

				case 105:
					// On name entry, 5 types a letter (j, k, l) rather than confirming. Select
					// with a non-empty name stores it for this player and opens the next name
					// screen or starts the round; with an empty name the key goes to the text
					// editor.
					if ( lastKeyCode == Canvas.KEY_NUM5 )
					{
						System.out.println( "m_keyCode == KEY_NUM5" );
						handleTextKey();

						if ( inputBuffer.length() == 0 )
						{
							// With no text only the right label (14) shows; with text, labels 17
							// and 16.
							leftSoftLabel = -1;
							rightSoftLabel = 14;
							return;
						}
						leftSoftLabel = 17;
						rightSoftLabel = 16;
						return;
					}

					System.out.println( "****** ELSE" );
					// confirm the name and move on to the next player
					if ( inputBuffer.toString().length() > 0 )
					{
						// Player 1 is stored first; screens 106 to 108 repeat this for players 2
						// to 4 while playerCount allows.
						setPlayerName( 1, inputBuffer.toString() );

						if ( playerCount > 1 )
						{
							resetText();
							setScreen( 106 );
							return;
						}
						restartRound();
						return;
					}
					System.out.println( "****** ELSE ELSE" );
					handleTextKey();
					return;

				case 106:
					if ( lastKeyCode == Canvas.KEY_NUM5 )
					{
						handleTextKey();

						if ( inputBuffer.length() == 0 )
						{
							leftSoftLabel = -1;
							rightSoftLabel = 14;
							return;
						}
						leftSoftLabel = 17;
						rightSoftLabel = 16;
						return;
					}

					if ( inputBuffer.toString().length() > 0 )
					{
						setPlayerName( 2, inputBuffer.toString() );

						if ( playerCount > 2 )
						{
							resetText();
							setScreen( 107 );
							return;
						}
						restartRound();
						return;
					}
					handleTextKey();
					return;

				case 107:
					if ( lastKeyCode == Canvas.KEY_NUM5 )
					{
						handleTextKey();

						if ( inputBuffer.length() == 0 )
						{
							leftSoftLabel = -1;
							rightSoftLabel = 14;
							return;
						}
						leftSoftLabel = 17;
						rightSoftLabel = 16;
						return;
					}

					if ( inputBuffer.toString().length() > 0 )
					{
						setPlayerName( 3, inputBuffer.toString() );

						if ( playerCount > 3 )
						{
							resetText();
							setScreen( 108 );
							return;
						}
						restartRound();
						return;
					}
					handleTextKey();
					return;

				case 108:
					if ( lastKeyCode == Canvas.KEY_NUM5 )
					{
						handleTextKey();

						if ( inputBuffer.length() == 0 )
						{
							leftSoftLabel = -1;
							rightSoftLabel = 14;
							return;
						}
						leftSoftLabel = 17;
						rightSoftLabel = 16;
						return;
					}

					if ( inputBuffer.toString().length() > 0 )
					{
						setPlayerName( 4, inputBuffer.toString() );
						restartRound();
						return;
					}
					handleTextKey();
					return;

				case 998:
					// On the purchase screen (998) only -6 opens the purchase link; FIRE and 5 do
					// nothing.
					if ( lastGameAction != Canvas.FIRE && lastKeyCode != Canvas.KEY_NUM5 )
					{
						openLink();
						return;
					}
					break;

				case 999:
					// On the trial screen, -6 continues to tour selection.
					if ( lastGameAction != Canvas.FIRE && lastKeyCode != Canvas.KEY_NUM5 )
					{
						setScreen( 22 );
						return;
					}
					break;

				default:
					break;
				}
				return;
			}
		}
		else if ( lastKeyCode == -7 )
		{
			// -7 does nothing on the main menu. Elsewhere it deletes a letter on name entry,
			// leaves the promo screens for the main menu, or goes to backScreenId.
			if ( screenId == 0 )
				return;

			switch ( screenId )
			{
			case 105:
			case 106:
			case 107:
			case 108:
				// While a name has letters, -7 deletes one; on an empty name it leaves the screen.
				if ( inputBuffer.length() > 0 )
				{
					backspace();

					if ( inputBuffer.length() == 0 )
					{
						leftSoftLabel = -1;
						rightSoftLabel = 14;
						return;
					}
					break;
				}
				setScreen( backScreenId );
				return;

			case 998:
			case 999:
				setScreen( 0 );
				return;

			default:
				// return to previous menu
				if ( backScreenId >= 0 )
				{
					setScreen( backScreenId );
					return;
				}
				break;
			}
		}
		else
		{
			switch ( screenId )
			{
			case 0:
			case 1:
			case 3:
			case 22:
			case 28:
			case 54:
			case 59:
				// Up and down move the highlight, shifting the visible window by one row when the
				// highlight leaves it, and wrap at both ends. Example with 8 items and 7 rows: up
				// from item 0 selects item 7 and shows items 1 to 7.
				if ( lastGameAction == Canvas.UP || lastKeyCode == Canvas.KEY_NUM2 )
				{
					if ( selectedItem > 0 )
					{
						selectedItem--;

						if ( selectedItem < firstVisibleItem )
						{
							firstVisibleItem--;
							lastVisibleItem--;
						}
					}
					else
					{
						// wrap to the last item
						selectedItem = menuItemCount - 1;
						lastVisibleItem = menuItemCount;
						firstVisibleItem = lastVisibleItem - visibleRowCount;
						if ( firstVisibleItem < 0 ) firstVisibleItem = 0;
					}
				}
				else if ( lastGameAction == Canvas.DOWN || lastKeyCode == Canvas.KEY_NUM8 )
				{
					if ( selectedItem < menuItemCount - 1 )
					{
						selectedItem++;
						if ( selectedItem >= lastVisibleItem )
						{
							firstVisibleItem++;
							lastVisibleItem++;
						}
					}
					else
					{
						// wrap to the first item
						selectedItem = 0;
						firstVisibleItem = 0;
						lastVisibleItem = firstVisibleItem + visibleRowCount;
						if ( lastVisibleItem > menuItemCount )
						{
							lastVisibleItem = menuItemCount;
						}
					}
				}
				break;

			case 2: // high scores
				// High scores: left and right switch courseIndex between 0 and 2, which is 0-based
				// here unlike setCourse. Up and down shift the window, kept within the five
				// entries by lastVisibleItem < 5.
				switch ( lastGameAction )
				{
				case Canvas.UP:
					if ( firstVisibleItem > 0 )
					{
						firstVisibleItem--;
						lastVisibleItem--;
					}
					break;

				case Canvas.LEFT:
					if ( courseIndex > 0 )
					{
						courseIndex--;
						course.setBackdrop( courseIndex + 1 );
					}
					break;

				case Canvas.RIGHT:
					if ( courseIndex < 2 )
					{
						courseIndex++;
						course.setBackdrop( courseIndex + 1 );
					}
					break;

				case Canvas.DOWN:
					if ( lastVisibleItem < 5 )
					{
						firstVisibleItem++;
						lastVisibleItem++;
					}
					break;

				default:
					break;
				}
				break;

			case 4: // help
			case 24: // tour not available
			case 38: // locked course
			case 51: // credits
				int totalPageCount;

				// Each text screen bounds scrolling by its own wrapped line count.
				if ( screenId == 4 )
				{
					totalPageCount = helpLineCount;
				}
				else if ( screenId == 51 )
				{
					totalPageCount = creditsLineCount;
				}
				else if ( screenId == 24 )
				{
					totalPageCount = tourLineCount;
				}
				else
				{
					totalPageCount = lockedLineCount;
				}

				// Pages move by rowsPerPage. Going down is clamped so the last page is full.
				// Example: 30 lines and 14 rows go 0, 14, then 16.
				if ( lastGameAction == Canvas.UP )
				{
					scrollLine -= rowsPerPage;

					if ( scrollLine < 0 )
					{
						scrollLine = 0;
					}
				}
				else if ( lastGameAction == Canvas.DOWN )
				{
					scrollLine += rowsPerPage;

					if ( ( totalPageCount - scrollLine ) < rowsPerPage )
					{
						scrollLine = totalPageCount - rowsPerPage;
					}
				}
				break;

			case 105:
			case 106:
			case 107:
			case 108:
				handleTextKey();

				if ( inputBuffer.length() == 0 )
				{
					leftSoftLabel = -1;
					rightSoftLabel = 14;
				}
				else
				{
					leftSoftLabel = 17;
					rightSoftLabel = 16;
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Counts the unlock flags of tour 1, bytes 3 to 5.
	 */
	private int countUnlocked()
	{
		int delta = 0;

		for ( int i = 3; i < 6; i++ )
			if ( saveData[i] == 0x01 ) delta++;

		return delta;
	}

	/**
	 * Timer chain of the startup screens in menu mode: -1, 256, 101, 255, 103, then loading (666),
	 * each step after 2 s. On the way it loads the next title image; at 103 it loads the game
	 * images and menu background and chooses English (60). Name-entry screens use it to commit a
	 * pending letter after 1 s.
	 */
	private void updateSplash()
	{
		switch ( screenId )
		{
		case -1:
			setScreen( 256 );
			stateStartTime = System.currentTimeMillis();
			return;

		case 101:
			if ( ( System.currentTimeMillis() - stateStartTime ) >= 2000L )
			{
				try
				{
					// A missing image leaves the previous titleImage shown.
					titleImage = Image.createImage( "/kukan_splash.png" );
				}
				catch (Exception ex)
				{
				}
				setScreen( 255 );
				stateStartTime = System.currentTimeMillis();
				return;
			}
			break;

		case 103:
			if ( ( System.currentTimeMillis() - stateStartTime ) >= 2000L )
			{
				// Screen 103 is the last splash; the game images load only now, after the title
				// image is released.
				titleImage = null;
				System.gc();
				loadImages();
				loadBackground();

				showIntro = false;
				titleImage = null;
				System.gc();
				trialExpired = true;

				Golf.stopSound();
				currentLanguage = 60;
				setScreen( 666 );
				return;
			}
			break;

		case 105:
		case 106:
		case 107:
		case 108:
			checkCharTimeout();
			break;

		case 256:
			if ( ( System.currentTimeMillis() - stateStartTime ) >= 2000L )
			{
				try
				{
					if ( operatorLogo == null )
					{
						try
						{
							operatorLogo = Image.createImage( "/telstra.png" );
						}
						catch (Exception ex)
						{
						}
					}
					titleImage = operatorLogo;
				}
				catch (Exception ex)
				{
				}
				setScreen( 101 );
				stateStartTime = System.currentTimeMillis();
			}
			// falls through

		case 255:
			// Also reached by the fall-through from 256, but stateStartTime was just reset there,
			// so the 2-second test fails on that pass.
			if ( ( System.currentTimeMillis() - stateStartTime ) >= 2000L )
			{
				try
				{
					titleImage = Image.createImage( "/title.png" );
				}
				catch (Exception ex)
				{
				}
				setScreen( 103 );
				stateStartTime = System.currentTimeMillis();
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the current menu or splash screen. Loading (666) also performs one loading step per
	 * paint, so resources load at the repaint rate with the bar updated between steps.
	 */
	private void drawScreen(Graphics g)
	{
		drawBackground( g );

		switch ( screenId )
		{
		case 0: // main menu
		case 1: // number of players
		case 3: // setup selections
		case 22: // tour selection
		case 28: // course selection
		case 54: // pause
		case 59: // language
			drawTitle( g );
			drawMenuItems( g );
			drawFooter( g );
			return;

		case 2: // high scores
			// Without a course background this screen draws nothing beyond the cached background.
			if ( course.bgImage != null )
			{
				g.setClip( 0, 0, screenWidth, screenHeight );
				g.drawImage( course.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT );

				drawTitle( g );
				drawFooter( g );

				// Shows entries courseIndex × 5 onward, offset by the window; e.g. course 2 (index
				// 1) shows entries 5 to 9.
				int first = ( courseIndex * 5 ) + firstVisibleItem;
				int end = first + 5;

				for ( int entry = first; entry < end; entry++ )
				{
					// Drawing stops at the first missing name; with no names at all, texts[27]
					// shows instead.
					if ( playerNames[entry] == null )
					{
						if ( entry == 0 )
						{
							g.drawString( texts[27],
											  screenWidth >> 1,
											  screenHeight >> 1,
											  Graphics.TOP | Graphics.HCENTER );
						}
						break;
					}

					drawOutlinedText( g,
										  playerNames[entry],
										  10,
										  listY + ( lineHeight * ( entry - first ) ),
										  0x00ffffff,
										  Graphics.TOP | Graphics.LEFT );

					drawOutlinedText( g,
										  "" + playerScores[entry],
										  screenWidth - 10,
										  listY + ( lineHeight * ( entry - first ) ),
										  0x00ffffff,
										  Graphics.TOP | Graphics.RIGHT );
				}

				// Left and right arrow cells differ at the ends of the course range, at x 22 or 29
				// and 36 or 43.
				if ( courseIndex > 0 )
				{
					drawSprite( g, spriteSheet, 22, 60, 7, 11, ( screenWidth >> 1 ) - 8, screenHeight - 13 );
				}
				else
				{
					drawSprite( g, spriteSheet, 29, 60, 7, 11, ( screenWidth >> 1 ) - 8, screenHeight - 13 );
				}

				if ( courseIndex < 2 )
				{
					drawSprite( g, spriteSheet, 36, 60, 7, 11, ( screenWidth >> 1 ) + 3, screenHeight - 13 );
					return;
				}
				drawSprite( g, spriteSheet, 43, 60, 7, 11, ( screenWidth >> 1 ) + 3, screenHeight - 13 );
				return;
			}
			break;

		case 4: // help
		case 24: // tour not available
		case 38: // locked course
		case 51: // credits
			// The tour and locked screens show the course backdrop; help and credits keep the
			// cached menu background.
			if ( screenId != 4 && screenId != 51 )
			{
				g.setClip( 0, 0, screenWidth, screenHeight );
				g.drawImage( course.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				drawBackground( g );
			}

			drawTitle( g );
			drawFooter( g );
			drawText( g );
			return;

		case 5: // exit confirmation
			g.setFont( bodyFont );
			g.setColor( 0x00ffffff );
			g.drawString( texts[26],
						  screenWidth >> 1,
						  ( screenHeight >> 1 ) - ( lineHeight >> 1 ),
						  Graphics.BOTTOM | Graphics.HCENTER );

			g.drawString( texts[50],
							  screenWidth >> 1,
							  ( screenHeight >> 1 ) + ( lineHeight >> 1 ),
							  Graphics.TOP | Graphics.HCENTER );

			drawFooter( g );
			return;

		case 55: // exit yes/no
			g.setFont( titleFont );

			if ( currentLanguage == 61 )
			{
				drawOutlinedText( g,
									  "¿" + texts[55] + "?",
									  screenWidth >> 1,
									  ( screenHeight >> 1 ) - 10,
									  0x00ffffff,
									  Graphics.TOP | Graphics.HCENTER );
			}
			else
			{
				drawOutlinedText( g,
									  texts[55] + "?",
									  screenWidth >> 1,
									  ( screenHeight >> 1 ) - 10,
									  0x00ffffff,
									  Graphics.TOP | Graphics.HCENTER );
			}

			drawFooter( g );
			return;

		case 103:
			g.setColor( 0x001256d1 );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			// falls through

		case 101:
		case 102:
		case 255:
		case 256:
			if ( screenId == 101 )
			{
				g.setColor( 0x00ffffff );
				g.fillRect( 0, 0, screenWidth, screenHeight );
			}
			else if ( screenId != 103 )
			{
				g.setColor( 0x00000000 );
				g.fillRect( 0, 0, screenWidth, screenHeight );
			}

			// The title image is centred by subtracting its size from the screen size and halving.
			if ( titleImage != null )
			{
				g.drawImage( titleImage,
							 screenWidth - titleImage.getWidth() >> 1,
							 screenHeight - titleImage.getHeight() >> 1,
							 Graphics.TOP | Graphics.LEFT );
				return;
			}
			break;

		case 105:
		case 106:
		case 107:
		case 108:
			drawTitle( g );
			drawFooter( g );

			drawTextInput( g, 20, ( screenHeight >> 1 ) + 2 );
			return;

		case 666: // loading bar, one resource step per frame
			g.setColor( 0x00ffffff );
			// Frame of the loading bar, 2 pixels larger than the bar on each side.
			g.drawRect( ( screenWidth >> 4 ) - 2, ( screenHeight >> 1 ) - 8, loadingBarWidth + 4, 16 );

			g.fillRect( ( screenWidth >> 4 ),
						( screenHeight >> 1 ) - 6,
						( ( loadingStep * loadingBarWidth ) / 6 ),
						13 );

			// The bar is drawn for the step about to load, then that step runs. Example: step 3 of
			// 210 pixels shows 3 × 210 / 6 = 105.
			loadResource( loadingStep );
			loadingStep++;

			if ( loadingStep > 6 )
			{
				loadingStep = 0;
				setScreen( 0 );
			}
			break;

		case 998:
		{
			g.setClip( 0, 0, screenWidth, screenHeight );
			g.setColor( 0x00ffffff );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			try
			{
				g.drawImage( operatorLogo, screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER );
			}
			catch (Exception ex)
			{
			}
			g.setColor( 0x00000000 );
			g.setFont( promoFont );
			// Five promo lines centred vertically: the start is half the screen minus two line
			// heights (5 / 2 = 2 in integer division).
			int yPos = ( screenHeight >> 1 ) - promoLines.length / 2 * ( promoFont.getHeight() + 2 );

			for ( int i = 0; i < promoLines.length; i++ )
			{
				g.drawString( promoLines[i], screenWidth >> 1, yPos, Graphics.TOP | Graphics.HCENTER );
				yPos += promoFont.getHeight() + 2;
			}

			g.setFont( promoSmallFont );
			g.drawString( "BUY NOW", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
			g.drawString( "MAIN MENU", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
			return;
		}

		case 999:
			g.setClip( 0, 0, screenWidth, screenHeight );
			g.setColor( 0x00ffffff );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			try
			{
				g.drawImage( operatorLogo, screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER );
			}
			catch (Exception ex)
			{
			}
			g.setColor( 0x00000000 );

			g.setFont( promoFont );
			g.drawString( "FIRST 5 HOLES OF", screenWidth >> 1, ( screenHeight >> 1 ) - promoFont.getHeight() - 5, Graphics.TOP | Graphics.HCENTER );
			g.drawString( "FIRST COURSE FOR FREE", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER );

			g.setFont( promoSmallFont );
			g.drawString( "START TRIAL", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT );
			g.drawString( "MAIN MENU", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT );
			return;

		default:
			break;
		}
	}

	/**
	 * Splash screens 101, 102 and 255 are filled black and 103 white; every other screen copies
	 * the cached menu background if it exists.
	 */
	private void drawBackground(Graphics g)
	{
		if ( screenId == 103 )
		{
			g.setColor( 0x00ffffff );
		}
		else if ( screenId == 101 || screenId == 102 || screenId == 255 )
		{
			g.setColor( 0x00000000 );
		}
		else
		{
			if ( backgroundCache != null )
			{
				g.drawImage( backgroundCache, 0, 0, Graphics.TOP | Graphics.LEFT );
			}

			return;
		}

		g.fillRect( 0, 0, screenWidth, screenHeight );
	}

	/**
	 * The title is texts[screenId] for every screen except name entry, which shows texts[20] and
	 * the player number, so screen ids also serve as text indexes.
	 */
	private void drawTitle(Graphics g)
	{
		StringBuffer title;
		g.setFont( bodyFont );

		// name entry screens show the player number
		switch ( screenId )
		{
		case 105:
			title = new StringBuffer().append( texts[20] ).append( " 1" );
			break;
		case 106:
			title = new StringBuffer().append( texts[20] ).append( " 2" );
			break;
		case 107:
			title = new StringBuffer().append( texts[20] ).append( " 3" );
			break;
		case 108:
			title = new StringBuffer().append( texts[20] ).append( " 4" );
			break;

		default:
			title = new StringBuffer().append( texts[screenId] );
			break;
		}

		drawOutlinedText( g,
						  title.toString(),
						  screenWidth >> 1,
						  headerY,
						  0x00ffffff,
						  Graphics.TOP | Graphics.HCENTER );
	}

	/**
	 * Draws rows firstVisibleItem to lastVisibleItem - 1, 22 pixels apart from listY. Labels come
	 * from texts[action], or from menuLabelsByLanguage for actions 9999 and up. The settings
	 * screen adds an on or off value (texts 11 or 12) beside each label.
	 */
	private void drawMenuItems(Graphics g)
	{
		StringBuffer itemText;
		g.setFont( bodyFont );

		int s = 0;
		for ( int i = firstVisibleItem; i < lastVisibleItem; i++ )
		{
			// Row y counts from the first visible item, so the window always starts at listY.
			int y = listY + ( lineHeight * ( i - firstVisibleItem ) );

			// Items from 9999 on are localized store entries
			if ( menuActions[i] >= 9999 )
			{
				// 9999, 10000 and 10001 map to columns 0, 1 and 2 of the language's labels.
				itemText = new StringBuffer()
							   .append( menuLabelsByLanguage[currentLanguage - 60][menuActions[i] - 9999] );
			}
			else
			{
				itemText = new StringBuffer().append( texts[menuActions[i]] );
			}

			// settings show on/off values
			if ( screenId == 3 )
			{
				// Picks the on or off state of the setting this row toggles.
				switch ( menuActions[i] )
				{
				case 7:
					s = ( musicOn ) ? 1 : 0;
					break;

				case 8:
					s = ( soundOn ) ? 1 : 0;
					break;

				case 9:
					s = ( hintsOn ) ? 1 : 0;
					break;

				case 10:
					s = ( sfxOn ) ? 1 : 0;
					break;

				default:
					break;
				}

				// A black outline is made from four copies offset diagonally by one pixel before
				// the coloured text.
				g.setColor( 0x00000000 );

				g.drawString( itemText.toString(), 24, y - 1, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[( s == 1 ) ? 11 : 12], ( screenWidth - 25 ) - 1, y - 1, Graphics.TOP | Graphics.RIGHT );

				g.drawString( itemText.toString(), 26, y + 1, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[( s == 1 ) ? 11 : 12], ( screenWidth - 25 ) + 1, y + 1, Graphics.TOP | Graphics.RIGHT );

				g.drawString( itemText.toString(), 26, y - 1, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[( s == 1 ) ? 11 : 12], ( screenWidth - 25 ) + 1, y - 1, Graphics.TOP | Graphics.RIGHT );

				g.drawString( itemText.toString(), 24, y + 1, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[( s == 1 ) ? 11 : 12], ( screenWidth - 25 ) - 1, y + 1, Graphics.TOP | Graphics.RIGHT );

				if ( i == selectedItem )
				{
					g.setColor( 0x000ce084 );
				}
				else
				{
					g.setColor( 0x00ffffff );
				}

				g.drawString( itemText.toString(), 25, y, Graphics.TOP | Graphics.LEFT );
				g.drawString( texts[( s == 1 ) ? 11 : 12], screenWidth - 25, y, Graphics.TOP | Graphics.RIGHT );
			}
			else
			{
				if ( screenId == 1 )
				{
					// The player-count rows are numbered from 1.
					itemText = new StringBuffer().append( "" + ( i + 1 ) + " " + itemText );
				}

				g.setColor( 0x00000000 );

				g.drawString( itemText.toString(), ( screenWidth >> 1 ) - 1, y - 1 - 0, Graphics.TOP | Graphics.HCENTER );
				g.drawString( itemText.toString(), ( screenWidth >> 1 ) + 1, y + 1 - 0, Graphics.TOP | Graphics.HCENTER );
				g.drawString( itemText.toString(), ( screenWidth >> 1 ) + 1, y - 1 - 0, Graphics.TOP | Graphics.HCENTER );
				g.drawString( itemText.toString(), ( screenWidth >> 1 ) - 1, y + 1 - 0, Graphics.TOP | Graphics.HCENTER );

				// disabled items are grey, store items gold
				switch ( menuActions[i] )
				{
				// Disabled actions are grey, the store items and first choices (20, 23, 29) gold,
				// and others white; the highlighted row uses a darker or green tone.
				case 2:
				case 21:
				case 24:
				case 30:
				case 31:
					if ( i == selectedItem ) g.setColor( 0x00858585 );
					else g.setColor( 0x00bcbcbb );
					break;
				case 20:
				case 23:
				case 29:
				case 9999:
				case 10000:
					if ( i == selectedItem ) g.setColor( 0x00dd0000 );
					else g.setColor( 0x00ffbb00 );
					break;
				default:
					if ( i == selectedItem )
					{
						g.setColor( 0x000ce084 );
					}
					else
					{
						g.setColor( 0x00ffffff );
					}
					break;
				}

				g.drawString( itemText.toString(), ( screenWidth >> 1 ), y - 0, Graphics.TOP | Graphics.HCENTER );

				// The arrows show whenever there are more items than rows.
				if ( visibleRowCount < menuItemCount )
				{
					drawArrows( g, true, true );
				}
			}
		}
	}

	/**
	 * Draws the soft key labels texts[leftSoftLabel] and texts[rightSoftLabel], where -1 hides
	 * one. The main menu always hides the right label.
	 */
	private void drawFooter(Graphics g)
	{
		g.setFont( bodyFont );
		// Clearing rightSoftLabel here also keeps it hidden on later paints of the main menu.
		if ( screenId == 0 )
		{
			rightSoftLabel = -1;
		}

		// Drawing softkeys
		if ( leftSoftLabel >= 0 )
		{
			g.setColor( 0x00000000 );
			drawOutlinedText( g,
							  texts[leftSoftLabel],
							  5,
							  screenHeight - 2,
							  0x00ffffff,
							  Graphics.BOTTOM | Graphics.LEFT );
		}

		if ( rightSoftLabel >= 0 )
		{
			g.setColor( 0x00000000 );
			drawOutlinedText( g,
							  texts[rightSoftLabel],
							  screenWidth - 5,
							  screenHeight - 2,
							  0x00ffffff,
							  Graphics.BOTTOM | Graphics.RIGHT );
		}
	}

	/**
	 * Up and down arrows from sprite-sheet row 60 when the flag is true, or row 67 when it is
	 * false.
	 */
	private void drawArrows(Graphics g, boolean up, boolean down)
	{
		if ( up )
		{
			drawSprite( g, spriteSheet, 0, 60, 11, 7, ( screenWidth >> 1 ) - 8, screenHeight - 22 );
		}
		else
		{
			drawSprite( g, spriteSheet, 0, 60 + 7, 11, 7, ( screenWidth >> 1 ) - 8, screenHeight - 22 );
		}

		if ( down )
		{
			drawSprite( g, spriteSheet, 11, 60, 11, 7, ( screenWidth >> 1 ) + 3, screenHeight - 22 );
		}
		else
		{
			drawSprite( g, spriteSheet, 11, 60 + 7, 11, 7, ( screenWidth >> 1 ) + 3, screenHeight - 22 );
		}
	}

	// Draws a region of an image at (dx, dy)
	private static void drawSprite(Graphics g,
		Image img,
		int sx,
		int sy,
		int sw,
		int sh,
		int dx,
		int dy)
	{
		// Clipping to the destination rectangle and drawing the whole image shifted by (dx - sx,
		// dy - sy) puts source pixel (sx, sy) at (dx, dy) and hides everything else. The clip is
		// reset to the full screen afterwards.
		g.setClip( dx, dy, sw, sh );
		g.drawImage( img,
					 -sx + dx,
					 -sy + dy,
					 Graphics.TOP | Graphics.LEFT );

		g.setClip( 0, 0, screenWidth, screenHeight );
	}

	private void drawLocalized(Graphics g,
		int stringIndex,
		int x,
		int y,
		int color,
		int alignment)
	{
		drawOutlinedText( g,
						  texts[stringIndex],
						  x,
						  y,
						  color,
						  alignment );
	}

	/**
	 * Four black copies offset by one pixel diagonally form the outline, and the coloured copy
	 * goes on top. Leaves the Graphics colour set to color.
	 */
	private static void drawOutlinedText(Graphics g,
		String str,
		int x,
		int y,
		int color,
		int alignment)
	{
		g.setColor( 0x00000000 );
		g.drawString( str, x - 1, y - 1, alignment );
		g.drawString( str, x + 1, y + 1, alignment );
		g.drawString( str, x + 1, y - 1, alignment );
		g.drawString( str, x - 1, y + 1, alignment );

		g.setColor( color );
		g.drawString( str, x, y, alignment );
	}

	/** Breaks text into ';'-separated lines that fit the screen; '|' forces a break */
	private String wrapText(String data, int type)
	{
		// Returns null for null input, so texts that failed to load stay null.
		if ( data == null )
		{
			return null;
		}

		// The file's ';' separators become spaces, so its lines are reflowed and only '|' forces a
		// break. Widths are measured on the unmodified data with labelFont against screenWidth -
		// 10 = 230 pixels.
		char[] dv = data.replace( ';', ' ' ).toCharArray();
		int maxVal = screenWidth - 10;
		int lastSpace = 0;
		int lineStart = 0;
		int textHeight = 0;

		for ( int i = 0; i < dv.length; i++ )
		{
			if ( i != lineStart )
			{
				// An explicit break: '|' becomes ';' and the line restarts there, so "||" yields
				// an empty line.
				if ( dv[i] == '|' )
				{
					// explicit line break
					dv[i] = ';';
					lineStart = i;
					textHeight++;
				}
				else if ( labelFont.substringWidth( data, lineStart, i - lineStart ) > maxVal )
				{
					// break at the last word delimiter
					if ( dv[lastSpace] != ';' )
					{
						// Breaks at the last whitespace found. If that position is already a
						// break, no extra line is counted.
						textHeight++;
					}
					dv[lastSpace] = ';';
					lineStart = lastSpace;
				}
			}

			// Tabs and newlines also count as break points.
			if ( dv[i] == ' ' || dv[i] == '\n' || dv[i] == '\t' )
			{
				lastSpace = i;
			}
		}

		// Counts the final line. The total replaces the matching line count used for scrolling.
		textHeight++;

		if ( type == 0 )
		{
			helpLineCount = textHeight;
		}
		else if ( type == 2 )
		{
			tourLineCount = textHeight;
		}
		else if ( type == 3 )
		{
			lockedLineCount = textHeight;
		}
		else if ( type == 1 )
		{
			creditsLineCount = textHeight;
		}

		return new String( dv );
	}

	// draw scrolling text
	private void drawText(Graphics g)
	{
		// Shows rowsPerPage lines starting at scrollLine, 17 pixels apart from listY, each centred
		// and outlined in black. The part after the last ';' is the final line; reaching it or the
		// end of the data disables the down arrow.
		if ( null == scrollText )
		{
			return;
		}

		char[] data = scrollText.toCharArray();

		if ( null == data )
		{
			return;
		}

		int pos = 0;
		int currentPos = listY;
		boolean isLast = false;

		// Tour and locked texts take a colour matched to the course backdrop; black outline and
		// white text are drawn over it either way.
		if ( screenId != 38 && screenId != 24 )
		{
			g.setColor( 0x00ffffff );
		}
		else
		{
			if ( TileMap.bgIndex == 2 )
			{
				g.setColor( 0x00000000 );
			}

			if ( TileMap.bgIndex == 3 )
			{
				g.setColor( 0x00bcc516 );
			}
		}

		g.setFont( labelFont );

		// skip to the first visible line
		for ( int i = 0; i < scrollLine; i++ )
		{
			// Skips one line per pass by moving just past the next ';'.
			pos += scrollText.indexOf( ';', pos ) - pos + 1;
		}

		int line = scrollLine;
		while ( line < scrollLine + rowsPerPage )
		{
			if ( pos >= data.length )
			{
				isLast = true;
				break;
			}

			// len is -1 when no ';' follows, which marks the last line.
			int len = scrollText.indexOf( ';', pos ) - pos;
			int middle = screenWidth >> 1;

			// Not last line
			if ( len >= 0 )
			{
				// Empty line
				if ( len > 0 )
				{
					g.setColor( 0x00000000 );
					g.drawChars( data, pos, len, middle + 1, currentPos, Graphics.TOP | Graphics.HCENTER );
					g.drawChars( data, pos, len, middle - 1, currentPos, Graphics.TOP | Graphics.HCENTER );
					g.drawChars( data, pos, len, middle, currentPos + 1, Graphics.TOP | Graphics.HCENTER );
					g.drawChars( data, pos, len, middle, currentPos - 1, Graphics.TOP | Graphics.HCENTER );

					g.setColor( 0x00ffffff );
					g.drawChars( data, pos, len, middle, currentPos, Graphics.TOP | Graphics.HCENTER );
				}

				pos += len + 1;
				currentPos += listRowHeight;
				line++;
				continue;
			}

			// Last line
			g.setColor( 0x00000000 );
			g.drawChars( data, pos, data.length - pos, middle + 1, currentPos, Graphics.TOP | Graphics.HCENTER );
			g.drawChars( data, pos, data.length - pos, middle - 1, currentPos, Graphics.TOP | Graphics.HCENTER );
			g.drawChars( data, pos, data.length - pos, middle, currentPos + 1, Graphics.TOP | Graphics.HCENTER );
			g.drawChars( data, pos, data.length - pos, middle, currentPos - 1, Graphics.TOP | Graphics.HCENTER );

			g.setColor( 0x00ffffff );
			g.drawChars( data, pos, data.length - pos, middle, currentPos, Graphics.TOP | Graphics.HCENTER );

			isLast = true;
			break;
		}

		// The up arrow is active when not on the first line, and the down arrow until the last
		// line is shown.
		drawArrows( g, ( scrollLine > 0 ), !isLast );
	}

	/** Loads menu background */
	private void loadBackground()
	{
		// Built only once: /bg1.png with every other row drawn black, which darkens the menu
		// background.
		if ( backgroundCache == null )
		{
			backgroundCache = Image.createImage( screenWidth, screenHeight );

			try
			{
				course.bgImage = Image.createImage( "/bg1.png" );

				// darken the menu background with scanlines
				Graphics g = backgroundCache.getGraphics();
				g.drawImage( course.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT );
				g.setColor( 0x00000000 );

				for ( int i = 0; i < backgroundCache.getHeight(); i += 2 )
				{
					g.drawLine( 0, i, backgroundCache.getWidth(), i );
				}

				// course.bgImage is then replaced by bg<bgIndex> when that index is above 1, so
				// screens drawing course.bgImage show the current course backdrop.
				if ( TileMap.bgIndex > 1 )
				{
					course.bgImage = Image.createImage( "/bg" + TileMap.bgIndex + ".png" );
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	/** Loads a new menu screen */
	private void setScreen(int id)
	{
		// Every screen change resets the highlight and window to the top and clears backScreenId,
		// which each case may set again. Screens not listed keep the previous menuItemCount and
		// actions.
		firstVisibleItem = 0;
		selectedItem = 0;
		backScreenId = -1;

		switch ( id )
		{
		case 0: // main menu
			if ( course != null ) course.unload();

			// Main menu: buy, trial, action 2, settings, then optionally more games, help, credits
			// and quit.
			menuActions[0] = 9999;
			menuActions[1] = 10000;
			menuActions[2] = 2;
			menuActions[3] = 3;
			if ( Golf.hasMoreGames )
			{
				menuActions[4] = 10001;
				menuActions[5] = 4;
				menuActions[6] = 51;
				menuActions[7] = 55;

				menuItemCount = 8;
			}
			else
			{
				menuActions[4] = 4;
				menuActions[5] = 51;
				menuActions[6] = 55;

				menuItemCount = 7;
			}

			leftSoftLabel = 13;
			rightSoftLabel = 14;
			backScreenId = 59;
			break;

		case 1: // number of players
			menuActions[0] = 20;
			menuActions[1] = 21;
			menuActions[2] = 21;
			menuActions[3] = 21;
			menuItemCount = 4;
			leftSoftLabel = 13;
			rightSoftLabel = 14;
			backScreenId = 28;
			break;

		case 2: // high scores
			menuItemCount = 5;
			// falls through

		case 51: // credits
			leftSoftLabel = -1;
			rightSoftLabel = 14;
			backScreenId = 0;
			break;

		case 3: // setup options
			menuItemCount = 0;
			menuActions[menuItemCount++] = 7;
			menuActions[menuItemCount++] = 8;
			menuActions[menuItemCount++] = 10;
			leftSoftLabel = 13;
			rightSoftLabel = 14;
			// Settings return to whichever screen opened them, the main menu or the pause menu.
			backScreenId = screenId;
			break;

		case 4: // help
			leftSoftLabel = -1;
			rightSoftLabel = 14;
			backScreenId = screenId;
			break;

		case 5: // exit confirmation
			leftSoftLabel = 18;
			rightSoftLabel = 19;
			backScreenId = 54;
			break;

		case 22: // tour selection
			menuActions[0] = 23;
			menuActions[1] = 24;
			menuItemCount = 2;
			leftSoftLabel = 13;
			rightSoftLabel = 14;
			backScreenId = 0;
			break;

		case 24: // tour not available
			leftSoftLabel = -1;
			rightSoftLabel = 14;
			backScreenId = 22;
			break;

		case 28: // course selection
			menuActions[0] = 29;
			menuActions[1] = 30;
			menuActions[2] = 31;
			menuItemCount = 3;
			leftSoftLabel = 13;
			rightSoftLabel = 14;
			backScreenId = 22;
			break;

		case 38: // locked course
			leftSoftLabel = -1;
			rightSoftLabel = 14;
			backScreenId = 28;
			break;

		case 54: // pause menu
			menuActions[0] = 6;
			menuActions[1] = 3;
			menuActions[2] = 4;
			menuActions[3] = 5;
			menuItemCount = 4;
			leftSoftLabel = 13;
			rightSoftLabel = -1;
			break;

		case 55: // exit game
			leftSoftLabel = 18;
			rightSoftLabel = 19;
			backScreenId = 0;
			break;

		case 105:
		case 106:
		case 107:
		case 108:
			resetText();
			leftSoftLabel = -1;
			rightSoftLabel = 14;
			backScreenId = 1;
			break;

		case 666:
			leftSoftLabel = -1;
			rightSoftLabel = -1;
			backScreenId = 59;
			break;

		default:
			break;
		}

		screenId = id;
		// Example: 8 main-menu items with 7 rows shows items 0 to 6 first.
		lastVisibleItem = ( menuItemCount < visibleRowCount ) ? menuItemCount : visibleRowCount;
	}

	/**
	 * Empties the name buffer, creating it on first use, and resets the cursor and multi-tap
	 * state.
	 */
	private void resetText()
	{
		if ( inputBuffer == null )
		{
			inputBuffer = new StringBuffer();
		}

		multiTapPending = false;
		cursorPos = 0;
		letterIndex = 0;
		lastDigit = -1;
		lastKeyTime = System.currentTimeMillis();
		textLength = 0;
		inputBuffer.delete( 0, inputBuffer.length() );
	}

	/**
	 * Letter i of digit key n on a phone keypad; 0 when i is past the key's letters or the key has
	 * none.
	 */
	private static char keyChar(int n, int i)
	{
		switch ( n )
		{
		case 2:
			if ( i < 3 ) return "abc".charAt( i );
			return 0;

		case 3:
			if ( i < 3 ) return "def".charAt( i );
			return 0;

		case 4:
			if ( i < 3 ) return "ghi".charAt( i );
			return 0;

		case 5:
			if ( i < 3 ) return "jkl".charAt( i );
			return 0;

		case 6:
			if ( i < 3 ) return "mno".charAt( i );
			return 0;

		case 7:
			if ( i < 4 ) return "pqrs".charAt( i );
			return 0;

		case 8:
			if ( i < 3 ) return "tuv".charAt( i );
			return 0;

		case 9:
			if ( i < 4 ) return "wxyz".charAt( i );
			return 0;

		default:
			return 0;
		}
	}

	/**
	 * Number of letters on key n: 4 on 7 and 9, 3 on the other letter keys, -1 otherwise.
	 */
	private static int keyLetterCount(int n)
	{
		switch ( n )
		{
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
			return 3;

		case 7:
		case 9:
			return 4;

		default:
			return -1;
		}
	}

	/**
	 * Fixes the pending letter and moves the cursor right, at most to position 8.
	 */
	private synchronized void commitChar()
	{
		multiTapPending = false;
		if ( cursorPos < 8 ) cursorPos++;
		letterIndex = 0;
	}

	/**
	 * Commits a pending letter once 1 s passes without a key, even if no further key comes.
	 */
	private void checkCharTimeout()
	{
		if ( multiTapPending && ( System.currentTimeMillis() - lastKeyTime ) >= 1000L )
		{
			commitChar();
		}
	}

	/**
	 * Commits any pending letter first, then removes one letter next to the cursor, moving the
	 * cursor as each case requires, and shortens textLength.
	 */
	private void backspace()
	{
		if ( multiTapPending ) commitChar();
		if ( textLength > 0 )
		{
			if ( cursorPos == 0 )
			{
				inputBuffer.deleteCharAt( 0 ); // delete the first character
			}
			else if ( cursorPos == textLength - 1 )
			{
				// delete the character under the cursor and move the cursor back
				inputBuffer.deleteCharAt( cursorPos-- );
			}
			else
			{
				inputBuffer.deleteCharAt( --cursorPos ); // remove the character to the left and then move the cursor
			}
			textLength--;
		}
	}

	/**
	 * Multi-tap entry of digit n. The same digit within 1 s replaces the pending letter with the
	 * next one on the key, wrapping around; a different digit or a gap over 1 s commits the
	 * pending letter first. Example: 2, 2, 2 quickly gives a, then b, then c, and a fourth press
	 * gives a again.
	 */
	private void typeKey(int n)
	{
		if ( multiTapPending && ( System.currentTimeMillis() - lastKeyTime ) >= 1000L )
		{
			commitChar();
		}
		// At most 8 letters; when full, only cycling the pending letter with the same digit is
		// still allowed.
		if ( textLength < 8 || ( textLength == 8 && multiTapPending && n == lastDigit ) )
		{
			// A new digit fixes the previous letter before starting a new one.
			if ( multiTapPending && lastDigit != n ) commitChar();
			char c = keyChar( n, letterIndex );
			if ( c == 0 ) return;
			if ( multiTapPending )
			{
				inputBuffer.deleteCharAt( cursorPos );
				inputBuffer.insert( cursorPos, c ); // we replace the last typed character
			}
			else
			{
				inputBuffer.insert( cursorPos, c ); // we add the letter and store the position
				textLength++;
			}
			// Keys 2 to 9 leave the letter pending and advance letterIndex, wrapping at the key's
			// letter count.
			if ( n > 1 )
			{
				multiTapPending = true;
				lastKeyTime = System.currentTimeMillis(); // store the time when we typed the key
				if ( ++letterIndex >= keyLetterCount( n ) )
				{
					letterIndex = 0;
				}
			}
			else if ( cursorPos < 8 )
			{
				cursorPos++;
			}
		}
		lastDigit = n;
	}

	/**
	 * Positive key codes are characters, and only '2' to '9' type letters. Otherwise LEFT and
	 * RIGHT move the cursor within 0 to textLength, committing a pending letter first.
	 */
	private void handleTextKey()
	{
		if ( lastKeyCode > 0 ) // number keys
		{
			switch ( lastKeyCode )
			{
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				typeKey( lastKeyCode - '0' );
				break;
			default:
				break;
			}
			return;
		}

		// cursor movement
		switch ( lastGameAction )
		{
		case Canvas.LEFT:
			if ( multiTapPending ) commitChar();
			if ( --cursorPos < 0 ) cursorPos = 0;
			return;

		case Canvas.RIGHT:
			if ( multiTapPending ) commitChar();
			cursorPos++;
			if ( cursorPos > textLength ) cursorPos = textLength;
			return;

		default:
			return;
		}
	}

	/**
	 * Draws the prompt texts[25], a box, and the name. With a pending letter, that letter is drawn
	 * green between the rest.
	 */
	private void drawTextInput(Graphics g, int xPos, int yPos)
	{
		g.getFont();

		g.setColor( 0x00ffffff );
		drawLocalized( g, 25, screenWidth >> 1, yPos - 20, 0x00ffffff, Graphics.BOTTOM | Graphics.HCENTER );

		g.drawRect( 15, yPos - 2, screenWidth - 30, buttonHeight );

		g.setFont( bodyFont );

		Font font = bodyFont;

		if ( !multiTapPending )
		{
			// Text drawing with a blinking cursor
			g.setColor( 0x00ffffff );
			g.drawString( inputBuffer.toString(), xPos, yPos, Graphics.TOP | Graphics.LEFT );

			int offset = 0;
			for ( int w = 0; w <= textLength; w++ )
			{
				int charWidth = ( w == textLength ) ? 7 : font.charWidth( inputBuffer.charAt( w ) );

				if ( w != cursorPos )
				{
					offset += charWidth;
					continue;
				}

				// Blink cursor
				if ( ( ( System.currentTimeMillis() - lastKeyTime ) >> 9 ) % 2L == 0L )
				{
					// Without a pending letter, the cursor blinks: visible for 512 ms and hidden
					// for 512 ms, counted from the last key. It is drawn at the x of the cursor's
					// letter, with 7 pixels for the end position.
					g.setColor( 0x000ce084 );
					g.drawRect( xPos + offset - 1, yPos, 1, font.getHeight() );
				}
				break;
			}
			return;
		}

		// Pending letter: the text is drawn in three parts, left of the cursor, the cursor letter,
		// and the rest, each x found by adding charWidth values.
		String text = inputBuffer.toString();

		// text left of the pending character
		g.setColor( 0x00ffffff );
		g.drawString( text.substring( 0, cursorPos ), xPos, yPos, Graphics.TOP | Graphics.LEFT );

		for ( int w = 0; w < cursorPos; w++ )
		{
			xPos += font.charWidth( inputBuffer.charAt( w ) );
		}

		// Show pending character in color
		g.setColor( 0x000ce084 );
		g.drawString( text.substring( cursorPos, cursorPos + 1 ), xPos, yPos, Graphics.TOP | Graphics.LEFT );

		// Draw right side
		int rightX = xPos + font.charWidth( inputBuffer.charAt( cursorPos ) );
		g.setColor( 0x00ffffff );
		g.drawString( text.substring( cursorPos + 1, textLength ), rightX, yPos, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Reads the application property "GameUrl-<country code>" for the current language and asks
	 * the platform to open it. If platformRequest returns true, meaning the MIDlet must exit
	 * first, the game exits.
	 */
	private void openGameUrl()
	{
		String cc = "GameUrl-" + countryCodes[currentLanguage - 60];
		String url = ( (MIDlet) Golf.instance ).getAppProperty( cc );

		try
		{
			if ( ( (MIDlet) Golf.instance ).platformRequest( url ) )
			{
				Golf.exitGame();
			}
		}
		catch (Exception e1)
		{
		}
	}

	/**
	 * Opens the "Link" application property with platformRequest and then exits the game; if the
	 * request throws, it only prints a message and the game keeps running.
	 */
	private static void openLink()
	{
		String url = ( (MIDlet) Golf.instance ).getAppProperty( "Link" );

		try
		{
			( (MIDlet) Golf.instance ).platformRequest( url );
			Golf.exitGame();
		}
		catch (Exception e)
		{
			System.out.println( "platform request ex" );
		}
	}
}
