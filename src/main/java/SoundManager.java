/*
 * Plays sound resources through one reusable MMAPI Player. playSound and forcePlaySound check the
 * MIME type against the device's supported types, release the previous player when needed and
 * start a background thread. That thread's run method creates, realizes and starts the player, or
 * in cache mode (set by the cacheSound methods) only prefetches it. A player whose resource
 * matches the cached one is reused instead of rebuilt. Player state changes arrive in
 * playerUpdate, which records currentState and forwards them as integer event codes to one
 * SoundManagerListener; with waitForEndOfMedia on, a started player blocks new plays and kills.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
	implements Runnable, PlayerListener
{
	public static final int	LOOP_FOREVER  = -1;
	public static final String NONE = "uninitialized";
	public static final String STARTED = "started";
	public static final String STOPPED = "stopped";
	public static final String END_OF_MEDIA = "endOfMedia";
	public static final String DEVICE_UNAVAILABLE = "deviceUnavailable";
	public static final String DEVICE_AVAILABLE = "deviceAvailable";
	public static final String ERROR = "error";
	public static final String CLOSED = "closed";
	public static final String VOLUME_CHANGED = "volumeChanged";

	/**
	 * Last state string reported to playerUpdate; the waitForEndOfMedia checks read it.
	 */
	private String			currentState = NONE;

	public	String			errLog = "";

	/**
	 * Resource and type of the live player; both are emptied when the player is released.
	 */
	private	String			cachedSoundRes = "";
	private	String			cachedSoundMimeType = "";
	private String			soundRes = "";
	/**
	 * Set from checkMimeTypes, so it holds the device's own spelling of the type.
	 */
	private String			soundMimeType = "audio/x-wav";
	/**
	 * Set by the cacheSound methods and cleared when caching finishes, is skipped, or fails in
	 * run.
	 */
	private boolean			preCacheSound = false;
	private boolean			garbageCollectAfterDeAlloc = true;

	private Player			player = null;
	private Thread			thread = null;

	private int				playerVolume = 100;
	private boolean			volumeControlEnabled = false;

	/**
	 * Applied only when a player is created; a reused cached player keeps the count it was built
	 * with.
	 */
	private	int				soundLoopCount = 1;

	/**
	 * When true, play, force-play and kill calls are refused while currentState is "started" or
	 * "deviceUnavailable".
	 */
	private	boolean			waitForEndOfMedia = false;

	public SoundManager()
	{
	}

	public boolean
	playSound(String soundRes, String soundMimeType)
	{
		return playSound(soundRes, soundMimeType, 1);
	}

	public boolean
	playSound(String soundRes, String soundMimeType, int loopCount)
	{
		if (waitForEndOfMedia == true &&
			(currentState.equals(STARTED) ||	
			 currentState.equals(DEVICE_UNAVAILABLE)))
		{
			if (listener != null)
			{
				listener.soundManagerEvent(this, PLAY_SOUND_ABORTED);
			}
			return false;
		}
		else if (preCacheSound &&
		         soundRes.equals(cachedSoundRes))
		{
			// Caching a resource that is already the live player needs no work, so the flag is
			// cleared and PRECACHE_SOUND_END is sent at once.
			preCacheSound = false;

			if (listener != null)
			{
				listener.soundManagerEvent(this, PRECACHE_SOUND_END);
			}
            return true;
		}

		String testMime = checkMimeTypes(soundMimeType);
		if (testMime != null)
		{
			// soundRes is set before killPlayer(false), which compares it with cachedSoundRes.
			// Replaying the cached resource keeps the player, and run then restarts it without
			// rebuilding.
			this.soundRes = soundRes;
			this.soundMimeType = testMime;
			this.soundLoopCount = loopCount;
			killPlayer(false);
			thread = new Thread(this);
			thread.start();
            return true;
        }
		else
		{
			if (listener != null)
			{
				listener.soundManagerEvent(this, PLAYER_ERROR);
			}
			System.out.println("Unsupported mime-type: " + soundMimeType);
            return false;
		}
	}

	public boolean
	forcePlaySound(String soundRes, String soundMimeType)
	{
		return forcePlaySound(soundRes, soundMimeType, 1);
	}

	public boolean
	forcePlaySound(String soundRes, String soundMimeType, int loopCount)
	{
		if (waitForEndOfMedia == true &&
			(currentState.equals(STARTED) ||
			 currentState.equals(DEVICE_UNAVAILABLE)))
		{
			if (listener != null)
			{
				// The abort code tells a caching request apart from a play request.
				listener.soundManagerEvent(this,
				                           preCacheSound ?
				                           PRECACHE_SOUND_ABORTED :
				                           PLAY_SOUND_ABORTED);
			}
			return false;
		}

		String testMime = checkMimeTypes(soundMimeType);
		if (testMime != null)
		{
			this.soundRes = soundRes;
			this.soundMimeType = testMime;
			this.soundLoopCount = loopCount;
			// Unlike playSound, this releases any existing player, so even the cached resource is
			// loaded again from scratch.
			killPlayer(true);
			thread = new Thread(this);
			thread.start();
			return true;
		}
		else
		{
			if (listener != null)
			{
				listener.soundManagerEvent(this, PLAYER_ERROR);
			}
			System.out.println("Unsupported mime-type: " + soundMimeType);
			return false;
		}
	}

	public boolean
	cacheSound(String soundRes, String soundMimeType)
	{
		// The flag must be set before playSound, whose early exit and run both read it.
		preCacheSound = true;
		return playSound(soundRes, soundMimeType, 1);
	}

	public boolean
	cacheSound(String soundRes, String soundMimeType, int loopCount)
	{
		preCacheSound = true;
		return playSound(soundRes, soundMimeType, loopCount);
	}

	public boolean
	forceCacheSound(String soundRes, String soundMimeType)
	{
		preCacheSound = true;
		return forcePlaySound(soundRes, soundMimeType, 1);
	}

	public boolean
	forceCacheSound(String soundRes, String soundMimeType, int loopCount)
	{
		preCacheSound = true;
		return forcePlaySound(soundRes, soundMimeType, loopCount);
	}

	public boolean
	stopSound()
	{
		return killPlayer(true);
	}

	public void
	purgeResources()
	{
		stopSound();
	}
	
	/**
	 * run and killPlayer are both synchronized, so a new request's killPlayer waits for a running
	 * run to finish before touching the player.
	 */
	public synchronized void
	run()
	{
		try
		{
			// Cache mode builds the player up to prefetch but never starts it; a later playSound
			// with the same resource then takes the reuse branch below.
			if (preCacheSound)
			{
				if (listener != null)
				{
					listener.soundManagerEvent(this, PRECACHE_SOUND_START);
				}

				if (soundRes.equals(cachedSoundRes) == false)
				{
					createPlayer();
					player.realize();

					// Volume is applied only when enabled and not 100, so at 100 the player keeps
					// its default level.
					if (volumeControlEnabled &&
					    playerVolume != 100)
					{
						System.out.println("Setting Volume to " +
						                   playerVolume);
						try
						{
							VolumeControl vol = (VolumeControl) 
								player.getControl(
									"javax.microedition.media.control." + 
									"VolumeControl");
							vol.setLevel(playerVolume);
						}
						catch (Exception exp)
						{
							System.out.println("Unable to set volume: " + 
							                   exp.toString());
						}
					}

					player.prefetch();
				}
				preCacheSound = false;

				if (listener != null)
				{
					listener.soundManagerEvent(this, PRECACHE_SOUND_END);
				}
			}
			else if (soundRes.equals(cachedSoundRes) == true)
			{
				if (volumeControlEnabled &&
				    playerVolume != 100 )
				{
					System.out.println("Setting Volume to " + playerVolume);
					try
					{
						VolumeControl vol = (VolumeControl) 
							player.getControl(
								"javax.microedition.media.control." + 
								"VolumeControl");
						vol.setLevel(playerVolume);
					}
					catch (Exception exp)
					{
						System.out.println("Unable to set volume: " + 
						                   exp.toString());
					}
				}

				if (cachedSoundMimeType.equals("audio/midi") ||
					cachedSoundMimeType.equals("audio/mid"))
				{
					// MMAPI clamps a negative media time to zero, so this rewinds the reused MIDI
					// player; a failure here is ignored and playback still starts.
					try { player.setMediaTime(-1); }
					catch (Exception e2) { }
				}

				player.start();
			}
			else
			{
				createPlayer();
				player.realize();

				if (volumeControlEnabled &&
				    playerVolume != 100)
				{
					System.out.println("Setting Volume to " +
					                   playerVolume);
					try
					{
						VolumeControl vol = (VolumeControl) 
							player.getControl("javax.microedition.media.control." + 
							                  "VolumeControl");
						vol.setLevel(playerVolume);
					}
					catch (Exception exp)
					{
						System.out.println("Unable to set volume: " + 
						                   exp.toString());
					}
				}

				player.start();
			}
		}
		catch (Exception exp)
		{
			// On any failure the player is fully released and the cache emptied, so the next
			// request builds a fresh one.
			preCacheSound = false;
			if (listener != null)
			{
				listener.soundManagerEvent(this, PLAYER_ERROR);
			}
			System.out.println("SoundManager.run(): " + exp.toString());
			if (player != null)
			{
				try { player.stop(); }
				catch (MediaException me) { }
				player.deallocate();
				player.close();
				player = null;
				cachedSoundRes = "";
				cachedSoundMimeType = "";
				if (garbageCollectAfterDeAlloc)
				{
					System.gc();
				}
			}
		}
	}

	private void
	createPlayer()
	{
		try
		{
			if (logState)
			{
				statelog += "-- createPlayer --\n";
				statelog += soundRes + "\n";
				statelog += soundMimeType + "\n";
				statelog += "--------------------\n";
			}
			// Class.getResourceAsStream resolves the path relative to this class's package unless
			// it starts with "/".
			InputStream is = this.getClass().getResourceAsStream(soundRes);
			player = Manager.createPlayer(is, soundMimeType);
			// Registering here routes every state change of this player to playerUpdate.
			player.addPlayerListener(this);

			// MMAPI rejects a loop count of 0 and plays once by default, so only other values are
			// passed; LOOP_FOREVER (-1) loops without end.
			if (this.soundLoopCount != 0 &&
				this.soundLoopCount != 1)
			{
				player.setLoopCount(soundLoopCount);
			}
			cachedSoundRes = soundRes;
			cachedSoundMimeType = soundMimeType;
		}
		catch (Exception exp)
		{
			if (listener != null)
			{
				listener.soundManagerEvent(this, PLAYER_ERROR);
			}
			System.out.println("SoundManager.createPlayer(): " + exp.toString());
			if (player != null)
			{
				try { player.stop(); }
				catch (MediaException me) { }
				player.deallocate();
				player.close();
				player = null;
				if (garbageCollectAfterDeAlloc)
				{
					System.gc();
				}
			}
		}
	}

	private synchronized boolean
	killPlayer(boolean forcePurge)
	{
		try
		{
			// While a sound must play to the end, the player is kept and false is returned, so
			// stopSound also fails in that state.
			if (waitForEndOfMedia == true &&
				(currentState.equals(STARTED) ||
				 currentState.equals(DEVICE_UNAVAILABLE)))
			{
				if (listener != null)
				{
					listener.soundManagerEvent(this, KILL_PLAYER_ABORTED);
				}
				return false;
			}

			// Without forcePurge the player survives when it already holds the requested resource;
			// the result is true only when a player was released.
			if (player != null &&
			    (!soundRes.equals(cachedSoundRes) || forcePurge))
			{
				try { player.stop(); }
				catch (MediaException me) { }
				player.deallocate();
				player.close();
				player = null;
				cachedSoundRes = "";
				cachedSoundMimeType = "";

				if (garbageCollectAfterDeAlloc)
				{
					System.gc();
				}
				return true;
			}
		}
		catch (Exception exp)
		{
			System.out.println("SoundManager.killPlayer(): " + exp.toString());
		}
		return false;
	}

	public String
	checkMimeTypes(String soundMimeType)
	{
		// Lower-cased and trimmed, then compared with the device list as given; an exact match is
		// returned first.
		soundMimeType = soundMimeType.toLowerCase().trim();
		String[] mimeTypes = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < mimeTypes.length; ++i)
		{
			if (soundMimeType.equals(mimeTypes[i]))
			{
				return mimeTypes[i];
			}
		}

		// No exact match, so look for a supported alias of the same format
		for (int i = 0; i < mimeTypes.length; ++i)
		{
			// Each request belongs to one alias group, and the first device type in list order
			// from that group wins. Asking for "audio/mp3" on a device listing only "audio/mpeg"
			// returns "audio/mpeg"; a type outside every group yields null.
			if (soundMimeType.equals("audio/mpeg") ||
				soundMimeType.equals("audio/mp3"))
			{
				if (mimeTypes[i].equals("audio/mpeg") ||
					mimeTypes[i].equals("audio/x-mpeg") ||
					mimeTypes[i].equals("audio/mpeg3") ||
					mimeTypes[i].equals("audio/x-mpeg3") ||
					mimeTypes[i].equals("audio/mp3") ||
					mimeTypes[i].equals("audio/x-mp3") ||
					mimeTypes[i].equals("audio/mpg") ||
					mimeTypes[i].equals("audio/x-mpg"))
				{
					return mimeTypes[i];
				}
			}
			else if (soundMimeType.equals("audio/x-wav") ||
					 soundMimeType.equals("audio/wav"))
			{
				if (mimeTypes[i].equals("audio/wav") ||
					mimeTypes[i].equals("audio/x-wav"))
				{
					return mimeTypes[i];
				}
			}
			else if (soundMimeType.equals("audio/midi") ||
					 soundMimeType.equals("audio/mid"))
			{
				if (mimeTypes[i].equals("audio/mid") ||
					mimeTypes[i].equals("audio/x-mid") ||
					mimeTypes[i].equals("audio/midi") ||
					mimeTypes[i].equals("audio/x-midi"))
				{
					return mimeTypes[i];
				}
			}
			else if (soundMimeType.equals("audio/x-smaf") ||
					 soundMimeType.equals("audio/mmf"))
			{
				if (mimeTypes[i].equals("audio/mmf") ||
					mimeTypes[i].equals("audio/x-mmf") ||
					mimeTypes[i].equals("application/x-smaf") ||
					mimeTypes[i].equals("application/x-smaf-audio") ||
					mimeTypes[i].equals("application/vnd.smaf"))
				{
					return mimeTypes[i];
				}
			}
			else if (soundMimeType.equals("application/x-smaf-audio") ||
					 soundMimeType.equals("application/x-smaf-phrase"))
			{
				if (mimeTypes[i].equals("audio/mmf") ||
				    mimeTypes[i].equals("audio/x-mmf") ||
				    mimeTypes[i].equals("audio/x-smaf"))
				{
					return mimeTypes[i];
				}
			}
			else if (soundMimeType.equals("audio/m4a") ||
					 soundMimeType.equals("audio/aac"))
			{
				if (mimeTypes[i].equals("audio/aac") ||
					mimeTypes[i].equals("audio/m4a") ||
					mimeTypes[i].equals("audio/mp4") ||
					mimeTypes[i].equals("audio/x-mp4"))
				{
					return mimeTypes[i];
				}
			}
		}
		// null makes the play methods send PLAYER_ERROR and return false.
		return null;
	}

	public boolean
	supportsVolume(String soundRes, String soundMimeType)
	{
		boolean ret = false;
		Player tmpPlayer = null;
		try
		{
			// Builds a throwaway player; the result is true only if it yields a VolumeControl that
			// accepts the current level. getControl returns null when the control is missing, and
			// the resulting exception leaves the result false.
			InputStream is = this.getClass().getResourceAsStream(soundRes);
			tmpPlayer = Manager.createPlayer(is, soundMimeType);
			tmpPlayer.realize();

			VolumeControl vol = (VolumeControl) 
				tmpPlayer.getControl("javax.microedition.media.control." + 
				                     "VolumeControl");
			vol.setLevel(playerVolume);
			ret = true;

			try { tmpPlayer.stop(); }
			catch (MediaException me) { }
			tmpPlayer.deallocate();
			tmpPlayer.close();
			tmpPlayer = null;
			vol = null;
			System.gc();
		}
		catch (MediaException me) { }
		catch (Exception exp) { }
		finally
		{
			// Closes the temporary player on the failure paths, where it was not closed above.
			if (tmpPlayer != null) tmpPlayer.close();
		}
		return ret;
	}

	public void
	enableVolumeControl(boolean enabled)
	{
		this.volumeControlEnabled = enabled;
	}

	public void
	enableVolumeControl()
	{
		this.volumeControlEnabled = true;
	}

	public void
	disableVolumeControl()
	{
		this.volumeControlEnabled = false;
	}

	public void
	setVolume(int volume)
	{
		// Clamped to the 0 to 100 range of VolumeControl.setLevel: 150 becomes 100 and -5 becomes
		// 0. The level takes effect when run next creates or reuses a player.
		if (volume > 100) volume = 100;
		if (volume < 0) volume = 0;

		this.playerVolume = volume;
	}

	public int
	getVolume()
	{
		return this.playerVolume;
	}

	/**
	 * When on, createPlayer and playerUpdate append to statelog.
	 */
	private boolean logState = false;

	private String statelog = "";

	private long logStartTime = 0;

	public void
	playerUpdate(Player player, String state, Object eventData)
	{
		// Every state is stored, including ones with no event code, such as volume changes.
		currentState = state;
		if (logState)
		{
			statelog += state + " @ " +
			            (System.currentTimeMillis() - logStartTime) + "ms\n";
		}
		if (listener != null)
		{
			// Compared by identity, so a match needs the same interned string literal as these
			// constants.
			if (state == STARTED)
			{
				listener.soundManagerEvent(this, PLAY_SOUND_START);
			}
			else if (state == STOPPED || state == END_OF_MEDIA)
			{
				listener.soundManagerEvent(this, PLAY_SOUND_END);
			}
			else if (state == ERROR)
			{
				listener.soundManagerEvent(this, PLAYER_ERROR);
			}
			else if (state == CLOSED)
			{
				listener.soundManagerEvent(this, PLAYER_CLOSED);
			}
			else if (state == DEVICE_UNAVAILABLE)
			{
				listener.soundManagerEvent(this, PLAYER_UNAVAILABLE);
			}
			else if (state == DEVICE_AVAILABLE)
			{
				listener.soundManagerEvent(this, PLAYER_AVAILABLE);
			}
		}
	}

	public String getState()
	{
		return currentState;
	}

	public boolean getState(String state)
	{
		return currentState.equals(state);
	}

	public String getStateLog()
	{
		return statelog;
	}

	public void startStateLogging()
	{
		// Log times are measured in milliseconds from this call.
		statelog = "";
		logState = true;
		logStartTime = System.currentTimeMillis();
	}

	public void stopStateLogging()
	{
		logState = false;
	}

	public void disablePlayerListener()
    {
    }

    public void enablePlayerListener()
    {
    }

	public void enableWaitForEndOfMedia()
	{
		waitForEndOfMedia = true;
	}
	
	public void disableWaitForEndOfMedia()
	{
		waitForEndOfMedia = false;
	}

	private SoundManagerListener listener = null;

	/**
	 * Event codes sent to the listener; each one indexes its name in EVENT_NAMES, e.g.
	 * PLAYER_ERROR (7) gives "Player Error".
	 */
	public static final int		NOTHING = 0;
	public static final int		PRECACHE_SOUND_START = 1;
	public static final int		PRECACHE_SOUND_END = 2;
	public static final int		PLAY_SOUND_START = 3;
	public static final int		PLAY_SOUND_END = 4;
	public static final int		PLAY_SOUND_ABORTED = 5;
	public static final int		KILL_PLAYER_ABORTED = 6;
	public static final int		PLAYER_ERROR = 7;
	public static final int		PRECACHE_SOUND_ABORTED = 8;
	public static final int		PLAYER_AVAILABLE = 9;
	public static final int		PLAYER_UNAVAILABLE = 10;
	public static final int		PLAYER_CLOSED = 11;

	public static final
	String[]	EVENT_NAMES = { "Nothing",
	                            "Precache Sound Start",
								"Precache Sound End",
								"Play Sound Start",
								"Play Sound End",
								"Play Sound Aborted",
								"Kill Player Aborted",
								"Player Error",
								"Precache Sound Aborted",
								"Device Available",
								"Device Unavailable",
								"Player Closed"
							  };

	/**
	 * Only one listener is held; a new one replaces the old, and null stops events.
	 */
	public void
	setSoundManagerListener(SoundManagerListener listener)
	{
		this.listener = listener;
	}
}
