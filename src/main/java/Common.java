/*
 * Holds the game's shared settings, loaded fonts and images, a random source, resource loaders,
 * soft-key label drawing and sound helpers, all as static members. loadResources must run before
 * drawLeftCommand or drawRightCommand, because those read the command images and largeFont that it
 * assigns. Sound helpers build a path from soundDir, the name and soundExt, then hand it to the
 * shared SoundManager. Most of them return early while soundEnabled is false, and setSoundVolume
 * switches that flag. The image and text loaders prefix "/res" to the path and log failures
 * instead of throwing.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Common
{
	public static final boolean DISABLE_ALPHA_EFFECTS = false;

	public static final String VERSION_STRING = "1.0.4";
	public static final boolean DISABLE_ANIMATING_PANELS = true;
	public static final boolean DISPLAY_GET_MORE_GAMES_LINK = false;
	public static final String GET_MORE_GAMES_URL = "http://www.moregames.example/portal/63/";

	public static final boolean IGNORE_PLATFORM_REQUEST_EXIT = false;

	public static final boolean EXTRA_SUPER_BASTARD_PURGING = false;

	public static boolean debug = true;

	public static boolean machineCasinoStyle = true;

	public static int startingCash = 1000;
	public static int betAmount = 10;
	public static boolean firstTimeTutorial = true;

	public static boolean winningsPopup = true;

	public static boolean soundEnabled = false;
	public static int soundVolume = 100;
	public static SoundManager soundMan = null;

	public static String soundExt = "amr";
	public static String soundMime = "audio/amr";
	public static String soundDir = "/res/sounds/";

	public static FontRenderer largeFont;
	public static FontRenderer largeFontDisabled;
	public static FontRenderer largeFontHilight;
	public static FontRenderer largeFontHilightDisabled;
	public static FontRenderer normalFont;
	public static FontRenderer smallFont;

	public static Image bgImage;
	public static Image meshImage;
	public static Image scrollerImage;
	private static Image leftCommandImage;
	private static Image rightCommandImage;
	private static Image leftCommandSmallImage;
	private static Image rightCommandSmallImage;

	private static boolean resourcesLoaded = false;

	private static Random rnd = new Random();
	/**
	 * Returns a value in 0..|v|-1. For example, with nextInt() giving -7 and v of 5, -7 % 5 is -2,
	 * and abs gives 2. A v of 0 returns 0 so that the modulo never divides by zero.
	 */
	public static int random (int v)
	{
		if (v == 0)
		{
			log ("Sanity check " + v);
			return 0;
		}

		return Math.abs (rnd.nextInt () % v);
	}

	public static void loadResources ()
	{
		// The flag makes repeat calls do nothing, so fonts and images are loaded once.
		if (resourcesLoaded) return;

		// A SoundManager that already exists is kept rather than replaced.
		if (soundMan == null) soundMan = new SoundManager ();

		largeFont = new FontRenderer ("/res/fonts/komik_12pt");
		largeFontDisabled = new FontRenderer ("/res/fonts/komik_disabled_12pt");
		normalFont = new FontRenderer ("/res/fonts/komik_thin_11pt");

		scrollerImage = loadImage ("/scroller.png");
		meshImage = loadImage ("/mesh_alpha4.png");
		leftCommandSmallImage = loadImage ("/qw.png");
		rightCommandSmallImage = loadImage ("/op.png");
		leftCommandImage = loadImage ("/q.png");
		rightCommandImage = loadImage ("/p.png");
		bgImage = loadImage ("/bg.png");

		resourcesLoaded = true;
	}

	public static void loadMenuResources ()
	{
	}

	public static void purgeMenuResources ()
	{
		// The highlight fonts may never have been assigned, so each one is purged only when
		// present; System.gc afterwards asks the VM to reclaim what the purge freed.
		if (largeFontHilight != null) largeFontHilight.purge ();
		if (largeFontHilightDisabled != null) largeFontHilightDisabled.purge ();

		System.gc ();
	}

	/**
	 * Returns null when the image cannot be created, so callers must handle a null result.
	 */
	public static Image loadImage (String res)
	{
		Image img = null;
		try
		{
			img = Image.createImage ("/res" + res);
		}
		catch (Exception e)
		{
			log ("Unable to load image: " + "/res" + res);
		}

		return img;
	}

	public static String[] loadText (String res)
	{
		StringBuffer sb = new StringBuffer ();
		int chr = 0;

		try
		{
			InputStream is = null;
			// The lookup uses an absolute path, so the class used does not change where it
			// searches. A missing resource leaves the buffer empty.
			if ((is = res.getClass ().getResourceAsStream ("/res" + res)) != null)
			{
				while ((chr = is.read ()) != -1)
				{
					// Each byte becomes one char, so only single-byte text is read correctly.
					sb.append ((char)chr);
				}
				is.close ();
			}
		}
		catch (Exception e)
		{
			log (e.toString ());
		}

		// Splits the whole content into lines on "\n".
		return FontRenderer.splitStringToArray ("\n", sb.toString ());
	}

	public static void drawLeftCommand (Graphics g, String s)
	{
		int xo = 5;
		// Screens wider than 240 pixels get the larger image. The vertical position and the text
		// offset below come from the small image's size whichever image is drawn.
		g.drawImage (RunnableCanvas.screenWidth > 240 ? leftCommandImage : leftCommandSmallImage, xo, RunnableCanvas.screenHeight - leftCommandSmallImage.getHeight () - 4, Graphics.TOP | Graphics.LEFT);
		largeFont.drawString (g, s, xo + leftCommandSmallImage.getWidth () + 4, RunnableCanvas.screenHeight - leftCommandSmallImage.getHeight () - 6);
	}

	public static void drawRightCommand (Graphics g, String s)
	{
		int xo = 5;
		g.drawImage (RunnableCanvas.screenWidth > 240 ? rightCommandImage : rightCommandSmallImage, RunnableCanvas.screenWidth - xo - rightCommandSmallImage.getWidth () , RunnableCanvas.screenHeight - rightCommandSmallImage.getHeight () - 4, Graphics.TOP | Graphics.LEFT);
		// Subtracting the string's width right-aligns the label so that it ends 4 pixels left of
		// the icon.
		largeFont.drawString (g, s, RunnableCanvas.screenWidth - xo - rightCommandSmallImage.getWidth () - 4 - largeFont.stringWidth (s), RunnableCanvas.screenHeight - rightCommandSmallImage.getHeight () - 6);
	}

	public static void doSound (String s)
	{
		// Adds the default extension and MIME type and plays once. The three-argument overload
		// applies the soundEnabled check.
		doSound (s + "." + soundExt, soundMime, 1);
	}

	/**
	 * Here s must already include its extension.
	 */
	public static void doSound (String s, String m)
	{
		doSound (s, m, 1);
	}

	public static void doSound (String s, int loops)
	{
		if (!soundEnabled) return;

		doSound (s + "." + soundExt, soundMime, loops);
	}

	public static void doSound (String s, String m, int loops)
	{
		if (!soundEnabled) return;

		try
		{
			// This timestamped trace prints whatever the debug flag is set to.
			System.out.println ("Playing " + Common.soundDir + s + " (" + m + ") @ " + System.currentTimeMillis ());
			// Any exception from the manager is caught and printed, so a sound that fails never
			// interrupts the caller.
			soundMan.playSound (Common.soundDir + s, m, loops);
		}
		catch (Exception e)
		{
			System.out.println ("Unable to play " + s);
		}
	}

	public static void cacheSound (String s)
	{
		cacheSound (s + "." + soundExt, soundMime, 1);
	}

	public static void cacheSound (String s, int loops)
	{
		if (!soundEnabled) return;

		cacheSound (s + "." + soundExt, soundMime, loops);
	}

	public static void cacheSound (String s, String m, int loops)
	{
		if (!soundEnabled) return;

		try
		{
			soundMan.cacheSound (Common.soundDir + s, m, loops);
		}
		catch (Exception e)
		{
			System.out.println ("Unable to cache " + s);
		}
	}

	public static void forceCacheSound (String s)
	{
		forceCacheSound (s + "." + soundExt, soundMime, 1);
	}

	public static void forceCacheSound (String s, int loops)
	{
		if (!soundEnabled) return;

		forceCacheSound (s + "." + soundExt, soundMime, loops);
	}

	public static void forceCacheSound (String s, String m, int loops)
	{
		if (!soundEnabled) return;

		try
		{
			soundMan.forceCacheSound (Common.soundDir + s, m, loops);
		}
		catch (Exception e)
		{
			System.out.println ("Unable to cache " + s);
		}
	}

	public static void stopSounds ()
	{
		// Stops playback, then discards the manager and creates a fresh one. soundMan must be
		// non-null on entry.
		soundMan.stopSound ();

		soundMan = null;
		System.gc ();
		soundMan = new SoundManager ();
	}

	public static void setSoundVolume (int vol)
	{
		// A volume of 0 disables all sound helpers as well as volume control. Any other value
		// enables both and passes the volume through.
		if (vol == 0)
		{
			soundEnabled = false;
			soundMan.enableVolumeControl (false);
		}
		else
		{
			soundEnabled = true;
			soundMan.enableVolumeControl (true);
			soundMan.setVolume (vol);
		}
	}

	public static boolean supportsSound ()
	{
		if (soundMan != null)
		{
			// Reports support only when a manager exists and checkMimeTypes returns non-null for
			// soundMime.
			if (soundMan.checkMimeTypes (soundMime)!=null) return true;
			return false;
		}
		return false;
	}

	public static void log (String s)
	{
		if (debug) System.out.println (s);
	}
}
