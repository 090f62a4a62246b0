import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest
{
	private Game game;

	@After
	public void stop()
	{
		if (game != null) game.stop();
	}

	@Test
	public void splashShowsThenAKeyLeadsToTheMainMenu() throws Exception
	{
		game = Game.start();
		assertTrue(game.current() instanceof SplashScreen);

		// The splash clears itself after 4 s; the menu must come well before that.
		long pressed = System.currentTimeMillis();
		game.press('5');
		game.waitFor(MenuCanvas.class);
		assertTrue(System.currentTimeMillis() - pressed < 2000);
	}
}
