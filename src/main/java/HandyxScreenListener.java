/**
 * Told when a HandyxScreen is done, by its timeout or by a key or pointer press.
 */
public interface HandyxScreenListener
{
	public void
	screenCleared(HandyxScreen screen);
}
