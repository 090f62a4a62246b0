/*
 * Plays the selector and play screen of the running Slots MIDlet with Game's key presses, then
 * reads the MachineCanvas's private fields by name to check the results. Each test gets its own
 * Game from a start helper. Game.start wipes the record files, while Game.restart keeps them, so a
 * second start sees what the first one saved. The @After hook kills the frame loop before the next
 * start. As the key test in RulesTest maps them, '5' is FIRE, '2', '8', '4' and '6' are up, down,
 * left and right, 'q' is the left soft key and 'p' is the right soft key.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The machine selector and play screen, played with the keys on the running MIDlet. */
public class MachineTest
{
	/**
	 * Stays null if a start helper throws before assignment, which is why stop checks it.
	 */
	private Game game;

	@After
	public void stop()
	{
		// Without this, this test's frame loop would keep running beside the next test's MIDlet
		// and change the fields it reads.
		if (game != null) game.stop();
	}

	private MachineCanvas canvas()
	{
		return game.slots.slotMachineCanvas;
	}

	/**
	 * Game.get walks up the superclasses, so fields declared on a parent of MachineCanvas are
	 * found too.
	 */
	private Object field(String name) throws Exception
	{
		return Game.get(canvas(), name);
	}

	private int intField(String name) throws Exception
	{
		return ((Integer) field(name)).intValue();
	}

	private boolean flag(String name) throws Exception
	{
		return ((Boolean) field(name)).booleanValue();
	}

	/**
	 * Both indices must match, because selectedMachine alone can change before the slide animation
	 * ends; actualSelectedMachine shows where it settled.
	 */
	private void slide(int key, int expected) throws Exception
	{
		game.press(key);
		// Game.until fails the test if the slide has not ended within 10 s.
		Game.until(() -> !flag("slidingMachine"));
		assertEquals(expected, intField("selectedMachine"));
		assertEquals("settled on the real slot", expected, intField("actualSelectedMachine"));
	}

	@Test
	public void selectorSlidesBetweenTheMachinesAndLoadsTheChosenOne() throws Exception
	{
		game = Game.toSelector(true);
		// One panel per machine, built when the selector opens.
		Object[] panels = (Object[]) field("infoPanelImages");
		assertEquals(4, panels.length);
		for (int i = 0; i < panels.length; i++) assertNotNull("name and description", panels[i]);

		// From 0, right and down both step forward and left and up both step back, wrapping over
		// the four machines: 0→1→2→1→0, then left from 0 gives 3, right from 3 gives 0, and up
		// from 0 gives 3.
		slide('6', 1);
		slide('8', 2);
		slide('4', 1);
		slide('2', 0);
		slide('4', 3);
		slide('6', 0);
		slide('2', 3);

		// The right soft key leaves the selector without choosing a machine.
		game.press('p');
		game.waitFor(MenuCanvas.class);

		game.press('5');
		game.press('q');
		game.waitFor(MachineCanvas.class);
		// The reopened selector starts at 0 again, so one left press wraps to 3.
		slide('4', 3);
		// The left soft key loads machine 3, and the play screen's images are built only then.
		game.press('q');
		game.waitForPlay();
		assertEquals(Strings.FRUITY_FRENZY_NAME, game.machine().getName());
		assertNotNull(field("blurImage"));
		assertNotNull(field("payTableImage"));
	}

	@Test
	public void spinTakesTheBetAndPaysTheMachinesPayout() throws Exception
	{
		game = Game.play(true);
		// A fresh start deals 100 in cash.
		assertEquals(100, game.cash());

		// Button 0 is the spin button and button 1 is BET ONE; FIRE on BET ONE cycles the bet
		// 1→2→3→1.
		game.press('6');
		assertEquals("BET ONE", 1, intField("selectedButton"));
		game.press('5');
		assertEquals(2, intField("betAmount"));
		game.press('5');
		assertEquals(3, intField("betAmount"));
		game.press('5');
		assertEquals(1, intField("betAmount"));
		// Back to the spin button, so that Game.spin's FIRE starts a spin.
		game.press('4');

		boolean won = false;
		for (int spins = 0; spins < 40 && !won; spins++)
		{
			int before = game.cash();
			game.spin();
			assertEquals("every reel stopped", 3, intField("reelsStopped"));
			int payout = game.machine().getPayout(1);
			// The bet of 1 leaves at the spin and the bet-1 payout comes back, e.g. 100 − 1 + 10 =
			// 109.
			assertEquals(before - 1 + payout, game.cash());
			won = game.machineState() == MachineCanvas.WINNINGS;
			assertEquals(won, payout > 0);
			if (won)
			{
				// A win raises the highest score to at least this payout.
				assertTrue(game.machine().getHighestScore() >= payout);
				// Waiting for the flash index to move shows the win animation runs. Waiting for
				// FINISHED lets the next FIRE spin instead of landing mid-animation.
				int index = intField("flashSequenceIndex");
				Game.until(() -> intField("flashSequenceIndex") != index);
				Game.until(() -> game.machineState() == MachineCanvas.FINISHED);
			}
		}
		assertTrue("a win in 40 spins", won);

		// Two rights reach BET MAX. Its FIRE sets the bet to 3 and starts a spin at once, so the 3
		// leaves the cash straight away.
		game.press('6');
		game.press('6');
		int before = game.cash();
		game.press('5');
		assertEquals("BET MAX", 3, intField("betAmount"));
		assertTrue("spinning", game.machineState() != MachineCanvas.FINISHED);
		assertEquals(before - 3, game.cash());
	}

	@Test
	public void withTooLittleCashTheBetIsRefused() throws Exception
	{
		game = Game.play(true);
		// Cash is set below the bet that follows.
		Game.set(canvas(), "cash", Integer.valueOf(2));
		game.press('6');
		game.press('5');
		game.press('5');
		assertEquals(3, intField("betAmount"));

		// FIRE on spin with a bet of 3 and 2 in cash is refused. The message's wrapped lines,
		// joined with single spaces, must give back the error text.
		game.press('4');
		game.press('5');
		assertTrue(flag("displayMessage"));
		assertEquals(Strings.ERROR_NO_MONEY, String.join(" ", (String[]) field("infoLines")));
		game.press('p');
		assertFalse("OK closes it", flag("displayMessage"));

		Game.set(canvas(), "betAmount", Integer.valueOf(1));
		// Left from button 0 wraps to the last button, BET MAX, which asks for 3 and is refused
		// too.
		game.press('4');
		game.press('5');
		assertTrue("BET MAX", flag("displayMessage"));
		game.press('p');
		// A refused bet starts nothing and takes no cash.
		assertEquals(MachineCanvas.FINISHED, game.machineState());
		assertEquals(2, game.cash());
	}

	/** Spins until the machine offers a hold or a nudge. */
	private void spinUntilOffered(boolean hold) throws Exception
	{
		// A win passes through WINNINGS first, so each spin waits for FINISHED before the counts
		// are read.
		for (int spins = 0; spins < 40; spins++)
		{
			game.spin();
			Game.until(() -> game.machineState() == MachineCanvas.FINISHED);
			if ((hold ? game.machine().numHoldsAvailable() : game.machine().numNudgesAvailable()) > 0) return;
		}
		throw new AssertionError("nothing offered in 40 spins");
	}

	@Test
	public void nudgeHoldPlayOffersHoldsAndNudges() throws Exception
	{
		// Nudge/Hold style, the only one that offers holds and nudges.
		game = Game.play(false);
		Machine machine = game.machine();

		spinUntilOffered(true);
		int holds = machine.numHoldsAvailable();
		// Down moves onto the hold row. FIRE toggles reel 0's hold, spending one hold and
		// refunding it on the next press.
		game.press('8');
		assertTrue("on the hold row", flag("holdButtonsSelected"));
		game.press('5');
		assertTrue(machine.reelHeld(0));
		assertEquals(holds - 1, machine.numHoldsAvailable());
		game.press('5');
		assertFalse("a second press releases it", machine.reelHeld(0));
		assertEquals(holds, machine.numHoldsAvailable());
		// A third press holds reel 0 again, and then its three visible stops are noted.
		game.press('5');
		int[] reel = { machine.getReelSymbol(0, -1), machine.getReelSymbol(0, 0), machine.getReelSymbol(0, 1) };
		// Up returns to the button row, so that the spin's FIRE spins instead of toggling the
		// hold.
		game.press('2');
		game.spin();
		assertEquals(reel[0], machine.getReelSymbol(0, -1));
		assertEquals(reel[1], machine.getReelSymbol(0, 0));
		assertEquals(reel[2], machine.getReelSymbol(0, 1));
		// finishSpin clears holds, so a hold lasts one spin.
		assertFalse("held for one spin", machine.reelHeld(0));
		Game.until(() -> game.machineState() == MachineCanvas.FINISHED);

		spinUntilOffered(false);
		int nudges = machine.numNudgesAvailable();
		int above = machine.getReelSymbol(2, -1);
		int before = game.cash();
		// After two downs and two rights the selection must be index 5, the third reel's nudge, as
		// the assertion names it.
		game.press('8');
		game.press('8');
		game.press('6');
		game.press('6');
		assertEquals("NUDGE 3", 5, intField("selectedHoldButton"));
		game.press('5');
		assertEquals(nudges - 1, machine.numNudgesAvailable());
		// The stop that was above the payline is now on it.
		assertEquals("moved on by one stop", above, machine.getReelSymbol(2, 0));
		Game.until(() -> game.machineState() == MachineCanvas.FINISHED || game.machineState() == MachineCanvas.WINNINGS);
		// A nudge takes no bet, so cash rises only by the payout of the line it makes, which may
		// be 0.
		assertEquals(before + machine.getPayout(1), game.cash());
	}

	@Test
	public void casinoPlayOffersNoHoldsOrNudges() throws Exception
	{
		game = Game.play(true);
		for (int spins = 0; spins < 3; spins++)
		{
			game.spin();
			Game.until(() -> game.machineState() == MachineCanvas.FINISHED);
			assertEquals(0, game.machine().numHoldsAvailable());
			assertEquals(0, game.machine().numNudgesAvailable());
			// With nothing offered, down does not move onto the hold row.
			game.press('8');
			assertFalse(flag("holdButtonsSelected"));
		}
	}

	@Test
	public void optionsOfferSpinPayoutTableHintAndMainMenu() throws Exception
	{
		game = Game.play(true);
		game.press('q');
		// The left soft key opens the options menu. FIRE on its first item, Spin, closes it and
		// starts a spin.
		assertTrue(flag("displayPopupMenu"));
		game.press('5');
		assertFalse(flag("displayPopupMenu"));
		assertTrue("Spin", game.machineState() != MachineCanvas.FINISHED);
		Game.until(() -> game.machineState() == MachineCanvas.FINISHED);

		game.press('q');
		game.press('8');
		game.press('5');
		assertTrue("Payout Table", flag("displayPaytable"));
		game.press('8');
		// Down scrolls the table until its offset reaches 320 − 480 = −160, and up scrolls it back
		// to 0. Until polls because the scroll moves over frames.
		Game.until(() -> intField("paytableYOffset") == 320 - 480);
		game.press('2');
		Game.until(() -> intField("paytableYOffset") == 0);
		game.press('p');
		assertFalse("OK closes it", flag("displayPaytable"));

		// Two downs reach the third item, Hint.
		game.press('q');
		game.press('8');
		game.press('8');
		game.press('5');
		assertTrue("Hint", flag("displayHint"));
		String hint = String.join(" ", (String[]) field("infoLines"));
		assertTrue(hint.contains("Your Highest Winnings: $" + game.machine().getHighestScore()));
		game.press('8');
		// A positive offset after one down shows the hint is longer than its box.
		assertTrue("scrolls", intField("lineOffset") > 0);
		game.press('p');
		assertFalse(flag("displayHint"));

		// Leaving for the main menu must have written both stores.
		game.toMainMenu();
		assertTrue(RecordManager.exists("session_data"));
		assertTrue(RecordManager.exists("hs_lucky"));
	}

	@Test
	public void resumeCarriesOnTheSameGameAlsoAfterARestart() throws Exception
	{
		game = Game.play(true);
		// Sets a bet of 2 before spinning, so that resuming can be seen to keep it.
		game.press('6');
		game.press('5');
		game.press('4');
		game.spin();
		Game.until(() -> game.machineState() == MachineCanvas.FINISHED);
		Machine machine = game.machine();
		int cash = game.cash();

		game.toMainMenu();
		// With a game in progress, down from New Game stops on Resume (index 1) instead of
		// skipping it.
		game.press('8');
		assertEquals("Resume is offered", 1, game.slots.menuCanvas.selectedIndex);
		game.press('5');
		game.waitForPlay();
		// Resume shows the same Machine object, not a copy.
		assertSame(machine, game.machine());
		assertEquals(cash, game.cash());
		assertEquals(2, intField("betAmount"));

		game.toMainMenu();
		// The right soft key shows the closing screen, and a key press on it ends the MIDlet, as
		// MenuTest checks.
		game.press('p');
		game.waitFor(HandyxScreen.class);
		game.press('5');

		// A new MIDlet with the old records rebuilds the game from saved state. The machine, cash
		// and bet match by value because the objects are new.
		game = Game.restart();
		game.press('5');
		game.waitFor(MenuCanvas.class);
		assertTrue(canvas().canResumeGame());
		game.press('8');
		game.press('5');
		game.waitForPlay();
		assertEquals(Strings.JUICY_FRUITY_NAME, game.machine().getName());
		assertEquals(cash, game.cash());
		assertEquals(2, intField("betAmount"));

		game.toMainMenu();
		// Up from Resume goes back to New Game. FIRE asks to start a new game, the first 'q'
		// answers Yes, and the second continues to the selector.
		game.press('2');
		game.press('5');
		game.press('q');
		game.press('q');
		game.waitFor(MachineCanvas.class);
		// Leaving the selector unchosen still ends the old game, so down skips Resume and lands on
		// Help (3).
		game.press('p');
		game.waitFor(MenuCanvas.class);
		assertFalse("a new game has begun", canvas().canResumeGame());
		game.press('8');
		assertEquals(3, game.slots.menuCanvas.selectedIndex);
	}

	@Test
	public void highScoresAreLoadedShownAndSavedPerPlayStyle() throws Exception
	{
		game = Game.toMenu();
		// Saved while on the menu, then stopped and restarted, so that the stores are read at
		// start.
		RecordManager.save(250, "hs_lucky");
		RecordManager.save(40, "hs_lucky_casino");
		RecordManager.save(70, "hs_rwb");
		RecordManager.save(0, "hs_rwb_casino");
		game.stop();

		game = Game.restart();
		assertEquals(250, game.slots.juicyFruityMachine.highestScore);
		assertEquals(40, game.slots.juicyFruityMachine.highestScoreCasino);
		assertEquals(70, game.slots.redWhiteBlueMachine.highestScore);
		game.press('5');
		game.waitFor(MenuCanvas.class);
		game.press('5');
		game.press('6');
		game.press('q');
		game.waitFor(MachineCanvas.class);
		game.press('5');
		game.waitForPlay();

		// Up twice from Spin wraps past Main Menu onto Hint, which shows the casino record of 40.
		game.press('q');
		game.press('2');
		game.press('2');
		game.press('5');
		assertTrue(String.join(" ", (String[]) field("infoLines")).contains("Your Highest Winnings: $40"));
		game.press('p');
		// Only the casino store takes the new score of 55; the Nudge/Hold store keeps 250.
		game.machine().setHighestScore(55);
		game.toMainMenu();
		assertEquals(55, RecordManager.byteArrayToInt(RecordManager.load("hs_lucky_casino")));
		assertEquals(250, RecordManager.byteArrayToInt(RecordManager.load("hs_lucky")));
	}
}
