package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import game2.FixedMath;
import game2.GolfCanvas;

public class Golf extends MIDlet
{
	public static Golf		instance;

	// Texts read by the canvas from the language files
	public static String	helpText;
	public static String	tourText;
	public static String	lockedText;
	public static String	creditsText;

	public static String	version;
	public static boolean	hasMoreGames	= false;

	// Sounds: music, hit, hole, cheer
	private static Player[]	sounds			= new Player[4];

	private GolfCanvas		canvas;

	public Golf()
	{
		instance = this;
		version = getAppProperty( "MIDlet-Version" );
		canvas = new GolfCanvas();
	}

	protected void startApp()
	{
		Display.getDisplay( this ).setCurrent( canvas );
	}

	protected void pauseApp()
	{
		stopSound();
	}

	protected void destroyApp(boolean unconditional)
	{
		stopSound();
		canvas.running = false;
		canvas.saveGame();
	}

	/** Called when the canvas is shown again after a hide during the intro */
	public void setActive(boolean active)
	{
	}

	/** Saves the settings and ends the game */
	public static void exitGame()
	{
		instance.destroyApp( true );
		instance.notifyDestroyed();
	}

	/** Fixed x part of a vector of length r at an angle in fixed degrees */
	public static int polarX(int r, int angle)
	{
		return FixedMath.mul( FixedMath.fromInt( r ), FixedMath.cos( (int) ( (long) angle * 12868L / 737280L ) ) );
	}

	/** Fixed y part (up is negative) of a vector of length r at an angle in fixed degrees */
	public static int polarY(int r, int angle)
	{
		return -FixedMath.mul( FixedMath.fromInt( r ), FixedMath.sin( (int) ( (long) angle * 12868L / 737280L ) ) );
	}

	public static void stopSound()
	{
		for ( int i = 0; i < sounds.length; i++ )
		{
			if ( sounds[i] != null )
			{
				sounds[i].close();
				sounds[i] = null;
			}
		}
	}

	private static void play(int index, String file, String type, int loops)
	{
		try
		{
			if ( sounds[index] != null )
			{
				sounds[index].close();
			}
			sounds[index] = Manager.createPlayer( instance.getClass().getResourceAsStream( file ), type );
			sounds[index].setLoopCount( loops );
			sounds[index].start();
		}
		catch (Exception ex)
		{
		}
	}

	public static void playMusic()
	{
		if ( GolfCanvas.musicOn )
			play( 0, "/title.mid", "audio/midi", -1 );
	}

	public static void playHitSound()
	{
		if ( GolfCanvas.soundOn )
			play( 1, "/hit.wav", "audio/x-wav", 1 );
	}

	public static void playHoleSound()
	{
		if ( GolfCanvas.soundOn )
			play( 2, "/hole.wav", "audio/x-wav", 1 );
	}

	public static void playCheer()
	{
		if ( GolfCanvas.soundOn )
			play( 3, "/cheer.wav", "audio/x-wav", 1 );
	}
}
