/*
 * Runs the game as a byte state machine held in the static state field. The run loop calls
 * waitFrame, which calls updateState to advance the current state, then repaints, and paint,
 * keyPressed and keyReleased dispatch on the same state value. State 0 sets up loading and moves
 * to 1; 2 and 14 go to 9, then 10 through setState; 11 resets and moves to 12, 12 builds a round
 * over several frames, 13 runs the match, and 17 and 18 show splash messages. A Timer task counts
 * trial time once a second and forces state 18 after three minutes. init must run before
 * startThread, because the loop uses the loading screen, game data and screens that init creates.
 */
package game2;

import Worms.Worms_2;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
   The main handler for the game, this class keeps high level game data and other
   class references.<br><br>
   
   It runs the game loop, passes key input to the active screen and draws the
   active screen.<br><br>
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
       Thread used to start the main gameloop.<br><br>
     */
    private volatile Thread gameLoop;

    /**
       Reference to the MIDlet class whereby the game is initialised and the app
       is destroyed from.<br><br>
     */
    private Worms_2 midlet;

    /**
       Variables used to maintain a constant frame rate.<br><br>
     */
    private long startTime;
    /**
     * frameDuration is measured from before waitFrame to after the repaint, so it includes the
     * sleep; waitFrame reads the previous frame's value, and a frame that slept usually measures
     * 35 ms or more, so the next frame yields instead of sleeping.
     */
    private long endTime;
    public long frameDuration;
    
    /**
     * Static, so the trial TimerTask and both screens can read it; it is written directly here and
     * through setState, and only setState loads or releases the x2, x3 and x4 sprite sheets.
     */
    public static byte state;
    private Timer timer;
    private TimerTask timerTask;
    
    /**
        Variables used to keep track of screen size in pixels.<br><br>
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * frameTime accumulates frame durations in milliseconds; when it passes 1000 both counters
     * reset and the remainder is kept.
     */
    private int frameCount = 0;
    private int frameTime  = 0;

    public GameScreen   playScreen;
    public GameData gamedata;
    private ProgressBar loadingScreen;

    public GameScreen2 matchScreen;
    
    public static boolean paused;
    public static boolean wasPlaying;
    
    public static boolean switching;
    public static boolean pauseHandled;

    /**
     * Face, style and size 0 give the plain medium system font, while size 8 makes the soft key
     * font small.
     */
    private static Font menuFont = Font.getFont(0,0,0);
    private static Font softKeyFont = Font.getFont(0,0,8);

    /**
     * Holds the time the pause began while paused; resume turns it into the length of the pause.
     */
    public long pausedFor = 0;
    
    public long time = 0;
    public int minutes = 0;
    public int seconds = 0;

    /**
     * The trial task counts time only while this is true and the game is not paused.
     */
    public boolean trialRunning = false;
    
    public Image splashImage;
    public int splashY = 0;
    public String[] SPLASH = null;
    public final String[] SPLASH1 = {"3 MINUTE TRIAL"};
    public final String[] SPLASH2 = {"PRESS \"BUY NOW\" TO", "PURCHASE THE FULL", "VERSION. ACCESS", "REQUIRES WIRELESS", "WEB SERVICE."};
    public String leftString;
    public String rightString;

    public boolean quit;

    public boolean ready;

    /**
       Creates the GameCanvas instance.<br><br>

       @param midlet The main MIDlet class for the game.
     */
    public GameCanvas(Worms_2 midlet) {

        Runtime.getRuntime().freeMemory();

        //
        // Set the game variables.
        this.midlet = midlet;

        ready   = false;
        quit    = false;

        gamedata = null;
        playScreen = null;
        loadingScreen = null;
        
        paused = false;
        switching = false;

        //
        // Set up this GameCanvas instance.
        this.setFullScreenMode(true);

    }

    /**
       Initialises the GameCanvas, <u>THIS METHOD IS MANDATORY AS THE WHOLE GAME
     FRAMEWORK IS INITIALISED FROM HERE</u>.<br><br>
     */
    public final void init() {
        
        //
        // Set the devices screen size.
        screenWidth = 240;
        // The screen size is fixed rather than read from the canvas, and every screen and clip in
        // this class uses these values.
        screenHeight = 320;

        //
        // Initialise the drawing classes for the GameCanvas.

        loadingScreen = new ProgressBar( this );
                
        // Game data is built before the menu handler and both screens because each of them
        // receives it.
        gamedata = new GameData( this, "rpWoRmS2RMS_21" );

        gamedata.menuHandler = new MenuHandler(this, gamedata);
        
        matchScreen = new GameScreen2( this, gamedata );
        GameScreen2.initFonts();
        
        // Construct the actual object.
        playScreen = new GameScreen( this, gamedata );
        playScreen.startTimer();
        
        startTrialTimer();
    }
    
    private void startTrialTimer() {
        
        GameData.initStatics();
        GameData.resetStatics();
        
        // Runs on the Timer thread, not the game loop, and shares time, state and the screens with
        // it. Each counted tick adds 1000 ms; since the check is strictly greater than 180000, the
        // trial ends on the 181st counted tick, when time reaches 181000.
        timerTask = new TimerTask() {
            public void run() {
                if(trialRunning && !paused) {
                    time += 1000;
                    seconds++;
                    if(seconds >= 60) {
                        seconds = 0;
                        minutes++;
                    }
                    
                    System.out.println("TIMING");
                    
                    // THREE MIN CHECK
                    if(time > 180000) {
                        gamedata.stopAll();
    
                        setMessages(SPLASH2, "BUY GAME", "MAIN MENU");
                        // Going through setState releases the x sprite sheets, and state 18 makes
                        // paint draw SPLASH2 with the two soft key labels set just above.
                        setState((byte)18);
                        
                        time = 0;
                        
                        trialRunning = false;
                        
                        matchScreen.stopTimer();
                        
                        repaint();
                        serviceRepaints();
                    }
                }
            }
        };
        timer = new Timer();
        // Fires immediately, then every 1000 ms at a fixed rate.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
            
        resetTrialTimer();
        
        // Set directly, so no sprite sheets are touched; the loop's first update then starts
        // loading.
        state = 0;

    }
    
    /**
       Method to calculate the games frame updates and also to maintain a constant
     frame rate reguardless of the impacting or not of other threads.<br><br>
     */
    public void run() {

        // The loop stops when gameLoop points at another thread, so calling startThread again
        // leaves the old thread to exit at its next check.
        while( Thread.currentThread() == gameLoop ) {

            startTime = System.currentTimeMillis();

            waitFrame();
            
            repaint(0,0,screenWidth,screenHeight);
            serviceRepaints();
            
            endTime = System.currentTimeMillis();

            frameDuration = (endTime - startTime);
            
            frameTime += frameDuration;
            frameCount++;
            
            // Match frames are padded to at least 50 ms, and frameDuration is then pinned to 50,
            // so waitFrame always yields in state 13 and the match step stays constant.
            if(state == 13) {
                if(frameDuration < 50) {
                    try { Thread.sleep(50 - frameDuration); } catch (Exception e) { }
                }
                frameDuration = 50;
            }

            //
            // Reset the frame counter once a second has accumulated.
            if( frameTime > 1000 ) {
                frameTime = frameTime - 1000;
                frameCount = 0;
            }

            // Shutdown order: stop sound, stop both screen timers, collect garbage, then destroy
            // the MIDlet and leave the loop.
            if( quit ) {

                gamedata.stopAll();
                GameData.musicPlaying = false;
                if(playScreen != null) playScreen.stopTimer();
                if(matchScreen != null) matchScreen.stopTimer();
                
                Runtime.getRuntime().gc();

                midlet.destroyApp(false);

                break;
            }

        }

    }

    /**
       The main method in which the delay between frames is caculated and applied.
       This method is called each loop of the gameloop.<br><br>
     */
    private void waitFrame() {
        
        updateState();
        
        try {
            if(frameDuration < 35) {
                
                Thread.sleep(35 - frameDuration);

            } else {
                // If this thread is holding up the gameloop, then yield so that
                //another thread can use the CPU.
                Thread.yield();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }

    }

    private void updateState() {
        switch(state) {
            case 0:
                // The loading bar is reset with a smaller argument when data is not yet loaded;
                // otherwise data is prepared and the intro sprite loaded before moving on.
                if(gamedata.loaded == false) {

                    loadingScreen.reset( 45 );

                } else {

                    loadingScreen.reset( 126 );

                    gamedata.prepare();

                    GameData.introSprite = gamedata.loadIntroSprite();

                }

                state = 1;

                return;

            case 1:

                gamedata.tick();
                loadingScreen.advance();
                
                this.repaint( 0, 0, screenWidth, screenHeight );
                return;

            case 2:
                state = 9;
                return;

            case 9:
                // setState(10) loads the font sprite sheets that the play screen needs.
                setState( (byte)10 );
                switching = false;
                return;

            case 10:

                // Music is kept going only while playing, not paused, and outside GameScreen
                // states 20 and 0.
                if(GameData.musicPlaying && !paused && GameScreen.state != 20 && GameScreen.state != 0) {
                    gamedata.keepMusicPlaying();
                    return;
                }

                break;

            case 11:
                
                switching = true;

                if(switching) {

                    // Hard mode resets the loading bar with 41 instead of 13, then the menu and
                    // match are reset before the round is built in state 12.
                    if(GameData.hardMode) {
                        loadingScreen.reset(41);
                    } else
                        loadingScreen.reset(13);

                    gamedata.menuHandler.reset();

                    matchScreen.reset();
                    state = 12;

                    gamedata.stopAll();
                    return;

                }

            break;

            case 12:

                gamedata.stopAll();

                // initRound is called once per frame and returns true when the round is ready;
                // until then the loading bar advances and sound stays stopped.
                if(matchScreen.initRound()) {

                    state = 13;
                    return;

                }
                loadingScreen.advance();

            return;

            case 13:

                // The current unit's team decides whether the AI acts or player input is
                // processed; neither runs while paused.
                if( GameData.teams[ GameScreen2.currentUnitIndex ].isAi ) {
                    
                    if(!paused) {
                        matchScreen.updateAction();
                    }

                } else if(!paused) {
                    matchScreen.updateState();
                }

                matchScreen.frameSeconds = FixedMath.fromInt( (int) frameDuration );
                // Converts the frame time to fixed point seconds: with 50 ms, fromInt gives
                // 204800, and dividing by fromInt(1000) gives 204, about 0.05 times the unit of
                // 4096.
                matchScreen.frameSeconds = FixedMath.div( matchScreen.frameSeconds, FixedMath.fromInt( 1000 ) );

                return;

            case 14:
                state = 9;
                break;

            case 15:
                
                // Resets the play screen's state before returning to state 10, which reloads the
                // sprite sheets.
                GameScreen.resetState();
                setState( (byte)10 );

                return;

            default:
                break;
        }
    }

    /**
       Sets the new state of the games game flow.<br><br>

       @param newState The new game state.
     */
    public final void setState(byte newState) {

        // Every call with 10 creates new sprite sheets from the image files; any other state drops
        // them so their memory can be reclaimed.
        if (newState == 10) {

            //
            // Load in the sprites used by the main game.
            GameData.x2Sprite = new SpriteSheet(this, "x2.png");
            GameData.x2Sprite.setFrames( gamedata.glyphWidths, 17 );
            GameData.x2Sprite.charSpacing = (byte)-1;

            GameData.x4Sprite = new SpriteSheet(this, "x4.png");
            GameData.x4Sprite.setFrames( gamedata.glyphWidths, 17 );
            GameData.x4Sprite.charSpacing = (byte)-1;

            GameData.x3Sprite = new SpriteSheet(this, "x3.png");
            GameData.x3Sprite.setFrames( gamedata.glyphWidths, 17 );
            GameData.x3Sprite.charSpacing = (byte)-1;

        } else {
        
            GameData.x2Sprite = null;
            GameData.x4Sprite = null;
            GameData.x3Sprite = null;
            
        }

        state = newState;

    }

      /**
         Draws the screen of the current state, once the canvas is ready.
       @param g The Graphics of the Canvas that this method should draw on.
       */
      public final void paint(Graphics g) {
          
          // Nothing is drawn until ready is set true.
          if(!ready) return;
          
          switch(state) {

                case 1:

                    loadingScreen.paint(g);
                    return;

                case 10:

                    playScreen.paint( g );
                    return;

                case 12:

                    loadingScreen.paint(g);
                    break;

                case 13:

                    matchScreen.paint( g );
                    return;

                case 17:
                case 18:
                    
                    g.setFont(menuFont);
                    g.setColor(0xFFFFFF);
                    g.setClip(0,0,screenWidth,screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    
                    // With a screen height of 320 this places the image at y 20, centred
                    // horizontally.
                    int centreY = screenHeight >> 4;
                    
                    // The image is loaded on first use and kept until clearMessages; any failure
                    // to load or draw is ignored.
                    try { if(splashImage == null) splashImage = Image.createImage("/carrier.png"); g.drawImage(splashImage, screenWidth >> 1, centreY, Graphics.TOP|Graphics.HCENTER); } catch(Exception e) {};
                    int dy = splashY;
                    
                    g.setColor( 0 );
                    // SPLASH must have been set by setMessages before entering state 17 or 18;
                    // each line is placed one font height plus 2 px below the last.
                    for(int i = 0; i < SPLASH.length; i++) {
                        g.drawString(SPLASH[i], screenWidth >> 1, dy, Graphics.TOP|Graphics.HCENTER);
                        dy += g.getFont().getHeight() + 2;
                    }

                    // While paused, the play screen background is drawn over the splash and the
                    // soft key labels are skipped.
                    if(paused) { playScreen.drawBackground(g); return; }
                    
                    g.setFont(softKeyFont);
                    if(leftString != null) g.drawString(leftString, 2, screenHeight-2, Graphics.BOTTOM|Graphics.LEFT);
                    if(rightString != null) { g.drawString(rightString, screenWidth-2, screenHeight-2, Graphics.BOTTOM|Graphics.RIGHT); return; }
                    
                    break;

                default:
                    break;

            }
          
    }

    /**
     Passes the pressed key and its game action to the active screen.

     @param keyCode The key code of the pressed key.
   */
  public void keyPressed( int keyCode ) {
      
      // -666 stays as the game action when getGameAction throws for a key code with no mapping.
      int gameAction = -666;
      try { gameAction = getGameAction( keyCode ); } catch(Exception e) { }
      
      switch(state) {
          case 10:

            playScreen.handleKey( keyCode, gameAction );
            break;
            
          case 13:
              matchScreen.handleKey( keyCode, gameAction );
              return;
            
          case 17:
          case 18:
            playScreen.handleKey( keyCode, gameAction );
            return;
              
          default:
      }
 
  }

  public void keyReleased( int keyCode ) {
      
          switch(state) {
              
              case 13:
                  GameScreen2.releaseKeys();
                  break;

              default:
          }
      
  }

    /**
     * Blocks the caller for at least 500 ms after two collection requests.
     */
    private static void settleMemory() {
        
        try {
            System.gc();
            System.gc();
            Thread.sleep(500);
        } catch(Exception e) {
            
        }
        
    }
    
    /**
       Synchronized method used to start the main game loop thread.<br><br>

       @see GameScreen
     */
    public synchronized void startThread() {

        // A new thread is created on each call; only the newest one keeps running the loop.
        gameLoop = new Thread( this );
        gameLoop.start();
    }

    /**
       Routine to suspend the game state and yield the thread.<br><br>
     */
    public synchronized void pause() {
        
        System.out.println("PAUSE THREAD");
        suspendState();
        if(gameLoop != null)
            Thread.yield();

    }
    
    /**
     * Called when the canvas is hidden; showNotify does nothing, so play continues only once
     * resume is called.
     */
    public final void hideNotify()  { 
        suspendState(); 
    }
    
    public final void showNotify()  {
    }
    
    public void suspendState() {

        Runtime.getRuntime().freeMemory();

        if(state == 13)
            gamedata.frame = 0;
        
        // A round being built is sent back to state 11, so it is reset and built again from the
        // start after the pause.
        if( state == 12 ) {
            state = 11;
            gamedata.menuHandler.reset();
            matchScreen.reset();
        }
        
        // Pausing happens once per pause and not in GameScreen states 20 or 0; music is stopped
        // only on the play screen, and wasPlaying lets resume bring the flag back.
        if(!paused && GameScreen.state != 20 && GameScreen.state != 0) {
            
            wasPlaying = GameData.musicPlaying;
            if(state == 10 && wasPlaying) {
                gamedata.stopAll();
                GameData.musicPlaying = false;
            }
            
            paused = true;
            pauseHandled = false;
            pausedFor = System.currentTimeMillis();
        }

    }
    
    public void resume() {
        
        if(paused) {
            paused = false;
            
            // For example, paused at 10000 ms and resumed at 13500 ms gives 3500, which is added
            // to the total pause time and to the AI plan start so neither counts the pause.
            pausedFor = System.currentTimeMillis() - pausedFor;
            GameData.totalPausedMillis += pausedFor;
            
            pauseHandled = false;
            
            settleMemory();
            
            GameData.musicPlaying = wasPlaying;
            // On the play screen, audio is stopped, data restored and memory settled again before
            // afterResume; so resume blocks about one second here and half a second in other
            // states.
            if(state == 10) {
                try {
                    gamedata.stopAll();
                    gamedata.restore();
                    settleMemory();
                    gamedata.afterResume();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            GameScreen2.aiPlanStart += pausedFor;
            
        }
        
    }

    public void flushData() {
        gamedata.restore();
    }

    public void openLink() {
        try {
            String link = midlet.getAppProperty("Link");
            // quit is set only if the request does not throw, and the loop then shuts the app down
            // on its next pass.
            midlet.platformRequest(link);
            //
            // Quit the game once the link has been requested.
            quit = true;
            return;
        } catch(Exception e) { }
    }

    /**
     * Only zeroes the counters; the scheduled task keeps running and resumes counting from zero.
     */
    public void resetTrialTimer() {
        System.out.println("creating timer");
        
        time = 0;
        seconds = 0;
        minutes = 0;
        
    }
    
    public void setMessages(String[] msg, String leftMsg, String rightMsg) {

        SPLASH       = msg;
        leftString   = leftMsg;
        rightString  = rightMsg;

        // Centres the message block vertically; with five lines and a 16 px default font, splashY
        // is (320 - 5 * 18) >> 1 = 115.
        splashY = (screenHeight - (SPLASH.length * (Font.getDefaultFont().getHeight() + 2))) >> 1;
        
    }

    public void clearMessages() {

        // Dropping splashImage makes paint reload it the next time a splash state is drawn.
        splashImage = null;
        SPLASH      = null;
        leftString  = null;
        rightString = null;
        
    }
}
