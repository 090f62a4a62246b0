/**
 * Receives each SoundManager event code, such as PLAY_SOUND_END, with its sender.
 */
public interface SoundManagerListener
{
	public void
	soundManagerEvent(SoundManager source, int event);
}
