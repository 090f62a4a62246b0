/*
 * Plays the main menu of the running Slots MIDlet with Game's key presses and reads MenuCanvas's
 * private fields by name. The tests cover moving through the items, Help, About, Sound, New Game
 * and Exit. Each test starts afresh through Game, and the @After hook kills the frame loop before
 * the next start. The item indices the assertions use are 0 New Game, 1 Resume, 2 Sound, 3 Help, 4
 * About and 5 Exit.
 */
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The main menu's jobs, played with the keys on the running MIDlet. */
public class MenuTest
{
	private Game game;

	@After
	public void stop()
	{
		// Kills the frame loop so it does not run on beside the next test's start.
		if (game != null) game.stop();
	}

	private MenuCanvas menu()
	{
		return game.slots.menuCanvas;
	}

	private int menuField(String name) throws Exception
	{
		// Fails with ClassCastException if the named field is not an int.
		return ((Integer) Game.get(menu(), name)).intValue();
	}

	@Test
	public void upAndDownSkipResumeAndTheHiddenSoundItemAndWrap() throws Exception
	{
		game = Game.toMenu();
		// This host has no sound, so the Sound item is hidden. A fresh start has no game to resume
		// either.
		assertFalse(Common.supportsSound());
		assertEquals(Boolean.TRUE, Game.get(menu(), "hideSoundOptions"));
		assertEquals(0, menu().selectedIndex);

		// Down from 0 skips both 1 and 2 and lands on 3.
		game.press('8');
		assertEquals("Help, past Resume and Sound", 3, menu().selectedIndex);
		game.press('8');
		game.press('8');
		assertEquals("Exit", 5, menu().selectedIndex);
		game.press('8');
		assertEquals("wraps to New Game", 0, menu().selectedIndex);
		game.press('2');
		assertEquals("wraps to Exit", 5, menu().selectedIndex);
		// Up from Exit goes 4, 3, then past 2 and 1 to 0.
		game.press('2');
		game.press('2');
		game.press('2');
		assertEquals("New Game, past Sound and Resume", 0, menu().selectedIndex);
	}

	private String[] page(String name, int width)
	{
		// Builds the expected lines the way FontRenderer reads a resource, one char per byte.
		StringBuffer sb = new StringBuffer();
		try
		{
			InputStream is = getClass().getResourceAsStream("/res/help/" + name);
			int c;
			while ((c = is.read()) != -1) sb.append((char) c);
			is.close();
		}
		catch (Exception e)
		{
			// A missing resource gives a null stream, and the read throws; that failure becomes an
			// AssertionError naming the page.
			throw new AssertionError(name + " is missing");
		}
		// The appended newline adds a final empty line, since wrap keeps empty pieces. For
		// example, "a\nb" plus "\n" gives "a", "b", "".
		return Common.normalFont.wrap(sb.toString() + "\n", width);
	}

	@Test
	public void helpOpensEachPageScrollsAndBacksOut() throws Exception
	{
		game = Game.toMenu();
		// Down reaches Help, and FIRE opens the help list, mode 2.
		game.press('8');
		game.press('5');
		assertEquals("help list", 2, menuField("displayMode"));

		String[] pages = { "help0.txt", "help1a.txt", "help2.txt", "help3.txt" };
		for (int i = 0; i < pages.length; i++)
		{
			// Each down in the loop moves the list selection on by one page.
			assertEquals(i, menu().helpSelectedIndex);
			game.press('5');
			assertEquals("help page open", 1, menuField("displayPopup"));
			// The open page holds exactly its file wrapped at 190 pixels.
			assertArrayEquals(pages[i], page(pages[i], 190), (String[]) Game.get(menu(), "helpLines"));
			game.press('p');
			assertEquals("back to the list", 0, menuField("displayPopup"));
			game.press('8');
		}

		// Machine Controls is longer than the box's 11 lines, so it scrolls.
		game.press('2');
		game.press('2');
		game.press('5');
		int lines = ((String[]) Game.get(menu(), "helpLines")).length;
		assertTrue(lines > 11);
		assertEquals(0, menuField("lineOffset"));
		game.press('8');
		assertTrue(menuField("lineOffset") > 0);
		// As many downs as there are lines are sure to reach the end. The offset stops at lines −
		// 11, e.g. 20 lines stop at 9.
		for (int i = 0; i < lines; i++) game.press('8');
		assertEquals("stops at the last page", lines - 11, menuField("lineOffset"));
		game.press('2');
		assertEquals(lines - 12, menuField("lineOffset"));

		// The first press closes the page and the second leaves the list.
		game.press('p');
		game.press('p');
		assertEquals("main menu", 0, menuField("displayMode"));
	}

	@Test
	public void aboutOpensAndOkClosesIt() throws Exception
	{
		game = Game.toMenu();
		// Up twice from New Game wraps to Exit, then goes to About.
		game.press('2');
		game.press('2');
		assertEquals(4, menu().selectedIndex);
		game.press('5');
		assertEquals(1, menuField("displayPopup"));
		assertEquals("about", 0, menuField("popupType"));
		game.press('p');
		assertEquals(0, menuField("displayPopup"));
		// Closing About keeps the selection on About.
		assertEquals(4, menu().selectedIndex);
	}

	@Test
	public void soundTogglesAndIsReadBackAtTheNextStart() throws Exception
	{
		game = Game.toMenu();
		// Game.start deleted the records, so the default applies.
		assertTrue("on by default", Common.soundEnabled);

		// The item is hidden on this host, so a player cannot reach it; the test selects it.
		menu().selectedIndex = 2;
		// FIRE switches sound off, right turns it on and left turns it off again.
		game.press('5');
		assertFalse(Common.soundEnabled);
		game.press('6');
		assertTrue(Common.soundEnabled);
		game.press('4');
		assertFalse(Common.soundEnabled);

		// The closing screen writes the settings on a key press. The stored 1 goes with sound off.
		game.press('p');
		game.waitFor(HandyxScreen.class);
		game.press('5');
		assertEquals(1, RecordManager.byteArrayToInt(RecordManager.load("slots_sound")));

		game = Game.restart();
		game.press('5');
		game.waitFor(MenuCanvas.class);
		assertFalse(Common.soundEnabled);
		// The stored setting is read back into the menu at start.
		assertEquals(1, menuField("soundSetting"));
	}

	@Test
	public void newGameChoosesTheMachineTypeThenOpensTheSelector() throws Exception
	{
		game = Game.toMenu();
		game.press('5');
		assertEquals(1, menuField("displayPopup"));
		assertEquals("machine type", 5, menuField("popupType"));
		// Kept so that returning to type 0 can be checked against the first wrapping.
		String[] nudgeHold = (String[]) Game.get(menu(), "machineDescriptionLines");

		// Right selects type 1 and rewraps its description at 160 pixels.
		game.press('6');
		assertEquals(1, menuField("machineType"));
		assertArrayEquals(Common.normalFont.wrap(Strings.MACHINE_TYPE_DESCRIPTION[1], 160),
				(String[]) Game.get(menu(), "machineDescriptionLines"));
		game.press('2');
		game.press('8');
		// After up and down, left goes back to type 0 and its first text.
		game.press('4');
		assertEquals(0, menuField("machineType"));
		assertArrayEquals(nudgeHold, (String[]) Game.get(menu(), "machineDescriptionLines"));

		game.press('p');
		assertEquals("Back closes the box", 0, menuField("displayPopup"));

		// The left soft key, Continue, keeps type 0, so play is not casino style.
		game.press('5');
		game.press('q');
		game.waitFor(MachineCanvas.class);
		assertFalse("Continue with Nudge/Hold", Common.machineCasinoStyle);
		assertEquals(MachineCanvas.MACHINE_SELECTOR, game.slots.slotMachineCanvas.displayState);

		game.press('p');
		game.waitFor(MenuCanvas.class);
		game.press('5');
		game.press('6');
		// FIRE on the type box continues as well, here with Casino chosen.
		game.press('5');
		game.waitFor(MachineCanvas.class);
		assertTrue("FIRE with Casino", Common.machineCasinoStyle);
	}

	@Test
	public void newGameWithAGameInProgressAsksFirst() throws Exception
	{
		game = Game.play(true);
		game.toMainMenu();
		// Leaving through Main Menu keeps the game in progress.
		assertTrue(game.slots.slotMachineCanvas.gameInProgress());

		game.press('5');
		assertEquals(1, menuField("displayPopup"));
		assertEquals("Start New Game?", 1, menuField("popupType"));
		game.press('p');
		assertEquals("No closes it", 0, menuField("displayPopup"));

		game.press('5');
		// 'q' answers Yes and goes on to the machine type box, popup 5.
		game.press('q');
		assertEquals(1, menuField("displayPopup"));
		assertEquals("Yes leads to the machine type", 5, menuField("popupType"));
	}

	@Test
	public void exitShowsTheClosingScreenThenEndsTheGame() throws Exception
	{
		game = Game.toMenu();
		// Up from New Game wraps to Exit.
		game.press('2');
		assertEquals(5, menu().selectedIndex);
		game.press('5');
		game.waitFor(HandyxScreen.class);
		// The closing screen is still up after 4 s, and then the host's current MIDlet must change
		// within 10 s.
		Thread.sleep(4000);
		assertTrue("still showing", game.current() instanceof HandyxScreen);
		Game.until(() -> game.slots != org.microemu.MIDletBridge.getCurrentMIDlet());
		assertTrue("settings saved", RecordManager.exists("slots_sound"));

		// The right soft key on the menu also opens the closing screen, which saves nothing until
		// a key is pressed there.
		game = Game.toMenu();
		game.press('p');
		game.waitFor(HandyxScreen.class);
		assertFalse(RecordManager.exists("slots_sound"));
		game.press('5');
		assertTrue("settings saved", RecordManager.exists("slots_sound"));
		// The key press ends this MIDlet at once, with no wait.
		assertNotSame(game.slots, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
