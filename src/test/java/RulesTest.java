/*
 * Checks the rules the screens rest on by calling the classes directly. It covers machine payouts,
 * nudges, holds and offers, saved machine state, RecordManager stores, SoundManager states,
 * Strings.fill, and RunnableCanvas's mapping of keys and taps. Machines here are new objects,
 * apart from the running game's. One MIDlet host serves the whole class because record stores and
 * canvases need it. offer writes nudge and hold counts into a machine's saved state, and draw
 * replaces its random source with a fixed cycle, so that offers and reels can be set.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStoreException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: payouts, holds, nudges, saved state, records, text and keys. */
public class RulesTest
{
	private static Game game;

	/**
	 * Game.start also deletes the records, so the stores this class names start unsaved.
	 */
	@BeforeClass
	public static void startTheHost() throws Exception
	{
		// Record stores and canvases need the running MIDP host.
		game = Game.start();
	}

	@AfterClass
	public static void stopTheHost()
	{
		game.stop();
	}

	private static Machine[] machines()
	{
		// A new set on each call, in the order the tests index them.
		return new Machine[] { new JuicyFruityMachine(), new RedWhiteBlueMachine(), new TwentyOneMachine(), new FruityFrenzyMachine() };
	}

	/** Gives a machine nudges and holds through its own saved-state format, reels unchanged. */
	private static void offer(Machine machine, int nudges, int holds) throws Exception
	{
		// The state is 35 bytes long, and its last 8 bytes, from offset 27, are the nudge count
		// then the hold count.
		byte[] state = machine.toByteArray();
		ByteArrayOutputStream tail = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(tail);
		// DataOutputStream writes big-endian, so nudges 2 and holds 0 give 0,0,0,2,0,0,0,0.
		os.writeInt(nudges);
		os.writeInt(holds);
		System.arraycopy(tail.toByteArray(), 0, state, 27, 8);
		// Reading the patched state back changes only the counts and leaves the reels where they
		// were.
		machine.fromByteArray(state);
	}

	private static int[] pays(Machine machine)
	{
		// Payouts for bets of 1, 2 and 3.
		return new int[] { machine.getPayout(1), machine.getPayout(2), machine.getPayout(3) };
	}

	@Test
	public void resetLeavesEachMachineOnItsFirstMatchingPayingLine()
	{
		Machine[] m = machines();
		// Bet 3 is not always three times bet 1: 500 rises to 2000 here.
		assertArrayEquals("three Lucky Sevens", new int[] { 500, 1000, 2000 }, pays(m[0]));
		assertArrayEquals("red, white and blue sevens, not any sevens", new int[] { 2400, 4800, 8000 }, pays(m[1]));
		assertArrayEquals("three bars, not bells or plums with a bar", new int[] { 100, 200, 300 }, pays(m[2]));
		assertArrayEquals("three cherries, not a cherry pair", new int[] { 1000, 2000, 3000 }, pays(m[3]));
	}

	@Test
	public void nudgeMovesTheReelOnOneStopAndPaysTheLineItMakes() throws Exception
	{
		Machine lucky = machines()[0];
		// Nudge/Hold style, since casino style reports no nudges.
		lucky.setMachineCasinoStyle(false);
		offer(lucky, 2, 0);
		int above = lucky.getReelSymbol(0, -1);
		// Reel 0 moves down one stop, so the symbol above the payline takes its place.
		assertTrue(lucky.nudge(0));
		assertEquals(above, lucky.getReelSymbol(0, 0));
		assertEquals(above, lucky.getPreviousReelSymbol(0, 0));
		assertEquals("the sevens are broken", 0, lucky.getPayout(1));
		assertEquals(1, lucky.numNudgesAvailable());
		assertTrue(lucky.nudge(0));
		// With the count at 0, nudge refuses and returns false.
		assertFalse("none left", lucky.nudge(0));

		// The weighted reels step back to the nearest stop showing another symbol.
		Machine rwb = machines()[1];
		offer(rwb, 1, 0);
		int seven = rwb.getReelSymbol(2, 0);
		assertTrue(rwb.nudge(2));
		// The payline now shows a blank, and the seven sits one row below it.
		assertEquals(RedWhiteBlueMachine.BLANK, rwb.getReelSymbol(2, 0));
		assertEquals(seven, rwb.getReelSymbol(2, 1));
		assertEquals(0, rwb.getPayout(1));

		Machine doubleTrouble = machines()[2];
		offer(doubleTrouble, 1, 0);
		assertTrue(doubleTrouble.nudge(1));
		assertEquals(TwentyOneMachine.BELL, doubleTrouble.getReelSymbol(1, 0));
		assertArrayEquals("bell, bell and a bar", new int[] { 18, 36, 72 }, pays(doubleTrouble));

		Machine fruity = machines()[3];
		offer(fruity, 1, 0);
		assertTrue(fruity.nudge(0));
		// Reel 0 steps back from its first stop to the last one.
		assertEquals("wraps to the last stop", FruityFrenzyMachine.BLANK, fruity.getReelSymbol(0, 0));
		assertArrayEquals("any, cherry, cherry", new int[] { 10, 20, 30 }, pays(fruity));
	}

	@Test
	public void holdsAreRefundedKeptThroughASpinAndOfferedOnlyAfterALosingUnheldSpin() throws Exception
	{
		Machine[] m = machines();
		for (int i = 0; i < m.length; i++)
		{
			String name = m[i].getName();
			m[i].setMachineCasinoStyle(false);
			// The starting line pays, so finishing on it offers nothing.
			m[i].finishSpin();
			assertEquals(name + ": a win offers nothing", 0, m[i].numHoldsAvailable() + m[i].numNudgesAvailable());

			offer(m[i], 0, 1);
			m[i].toggleHold(0);
			assertTrue(name, m[i].reelHeld(0));
			assertEquals(name, 0, m[i].numHoldsAvailable());
			// With no hold left, toggling another reel does nothing.
			m[i].toggleHold(1);
			assertFalse(name + ": no hold left", m[i].reelHeld(1));
			m[i].toggleHold(0);
			assertFalse(name, m[i].reelHeld(0));
			assertEquals(name + ": refunded", 1, m[i].numHoldsAvailable());

			// Uses the refunded hold. Spins alone never move the held reel; only finishSpin
			// releases it.
			m[i].toggleHold(2);
			int[] reel = { m[i].getReelSymbol(2, -1), m[i].getReelSymbol(2, 0), m[i].getReelSymbol(2, 1) };
			for (int spin = 0; spin < 20; spin++)
			{
				m[i].spin();
				assertArrayEquals(name, reel, new int[] { m[i].getReelSymbol(2, -1), m[i].getReelSymbol(2, 0), m[i].getReelSymbol(2, 1) });
			}
			m[i].finishSpin();
			assertFalse(name + ": held for one spin", m[i].reelHeld(2));
			assertEquals(name + ": a held spin offers nothing", 0, m[i].numHoldsAvailable() + m[i].numNudgesAvailable());
		}
	}

	/** Has the machine draw the given numbers in turn, over and over, in place of random ones. */
	private static void draw(Machine machine, final int[] values) throws Exception
	{
		// Only the no-argument nextInt is replaced. The index cycles modulo the length, so {110,
		// 110, 110, 10, 10} gives 110, 110, 110, 10, 10, 110, …
		Game.set(machine, "rnd", new Random()
		{
			int next;
			public int nextInt() { return values[next++ % values.length]; }
		});
	}

	@Test
	public void eachLosingSpinDrawsItsOwnHoldsAndNudgesAndOnlyARealNearMissLowersTheOdds() throws Exception
	{
		Machine[] m = machines();
		for (int i = 0; i < m.length; i++)
		{
			String name = m[i].getName();
			m[i].setMachineCasinoStyle(false);
			// Slot 110 on each reel loses on every machine, and draws of 10 give two holds and two nudges.
			draw(m[i], new int[] { 110, 110, 110, 10, 10 });
			// The first three draws place the reels and the next two set the holds and nudges.
			m[i].spin();
			m[i].finishSpin();
			assertEquals(name, 0, m[i].getPayout(1));
			assertEquals(name, 2, m[i].numHoldsAvailable());
			assertEquals(name, 2, m[i].numNudgesAvailable());

			// Draws of 99 offer nothing, and the two of each from the spin before are not carried
			// over.
			draw(m[i], new int[] { 110, 110, 110, 99, 99 });
			m[i].spin();
			m[i].finishSpin();
			assertEquals(name + ": unused ones lapse", 0, m[i].numHoldsAvailable() + m[i].numNudgesAvailable());

			// A draw of 110 gives two holds in the range of 100 and none in the range of 150. Only
			// Red, White & Blue shows two symbols of a paying line here; a wildcard is no match.
			draw(m[i], new int[] { 110 });
			// One value repeats for every draw.
			m[i].spin();
			m[i].finishSpin();
			assertEquals(name, m[i] instanceof RedWhiteBlueMachine ? 0 : 2, m[i].numHoldsAvailable());
		}
	}

	@Test
	public void casinoStyleReportsNoHoldsOrNudges() throws Exception
	{
		Machine[] m = machines();
		for (int i = 0; i < m.length; i++)
		{
			m[i].setMachineCasinoStyle(true);
			// Casino style hides the counts without dropping them: switching back shows 2 holds
			// and 3 nudges again.
			offer(m[i], 3, 2);
			assertFalse(m[i].supportsHolds() || m[i].supportsNudges());
			assertEquals(0, m[i].numHoldsAvailable());
			assertEquals(0, m[i].numNudgesAvailable());
			m[i].setMachineCasinoStyle(false);
			assertTrue(m[i].supportsHolds() && m[i].supportsNudges());
			assertEquals(2, m[i].numHoldsAvailable());
			assertEquals(3, m[i].numNudgesAvailable());
		}
	}

	@Test
	public void nudgeHoldHintsKeepTheParagraphBeforeTheGeneralHint()
	{
		Machine[] m = machines();
		for (int i = 0; i < m.length; i++)
		{
			m[i].setMachineCasinoStyle(false);
			// The style's paragraph, then a blank line, then the general hint.
			assertTrue(m[i].getName(), m[i].getHint().contains("can also be made.\n\nMany machines"));
		}
	}

	@Test
	public void savedMachineStateIs35BytesAndReadsBackTheSame() throws Exception
	{
		Machine[] m = machines();
		Machine[] copies = machines();
		for (int i = 0; i < m.length; i++)
		{
			m[i].setMachineCasinoStyle(false);
			// Repeats until the payout differs from a fresh machine, so that the payout check
			// after reading back proves the reels were restored.
			do
			{
				m[i].spin();
				offer(m[i], 2, 1);
				m[i].toggleHold(1);
				m[i].nudge(0);
			}
			while (m[i].getPayout(1) == copies[i].getPayout(1));
			byte[] state = m[i].toByteArray();
			assertEquals(35, state.length);
			// Reading the bytes into another machine must give the same bytes and payouts back,
			// and keep the hold.
			copies[i].fromByteArray(state);
			assertArrayEquals(m[i].getName(), state, copies[i].toByteArray());
			assertArrayEquals("pays for the reels read back", pays(m[i]), pays(copies[i]));
			assertTrue(copies[i].reelHeld(1));
			// A null state is ignored.
			copies[i].fromByteArray(null);
			assertArrayEquals("null changes nothing", state, copies[i].toByteArray());
		}
	}

	@Test
	public void recordsReadBackWhatWasSaved() throws Exception
	{
		assertFalse(RecordManager.exists("rules_int"));
		// The store was deleted at start, so there is no record to load.
		assertNull("a store never saved loads as null", RecordManager.load("rules_int"));
		RecordManager.save(1000, "rules_int");
		// 1000 is 0x000003E8, stored big-endian.
		assertArrayEquals(new byte[] { 0, 0, 3, (byte) 0xE8 }, RecordManager.load("rules_int"));
		RecordManager.save(7, "rules_int");
		assertEquals("an update replaces record 1", 7, RecordManager.byteArrayToInt(RecordManager.load("rules_int")));
		RecordManager.save(1L << 40, "rules_long");
		assertEquals(1L << 40, RecordManager.byteArrayToLong(RecordManager.load("rules_long")));
		RecordManager.save("abc", "rules_string");
		// The three characters take 5 bytes, so the stored form carries 2 bytes beyond the text.
		assertEquals(5, RecordManager.load("rules_string").length);
		assertEquals("abc", RecordManager.byteArrayToString(RecordManager.load("rules_string")));
		RecordManager.save(true, "rules_boolean");
		assertTrue(RecordManager.byteArrayToBoolean(RecordManager.load("rules_boolean")));
		assertTrue(RecordManager.exists("rules_boolean"));
		RecordManager.delete("rules_boolean");
		assertFalse(RecordManager.exists("rules_boolean"));

		// Null and too-short arrays decode to zero, false or the empty string.
		assertEquals(0, RecordManager.byteArrayToInt(null));
		assertEquals("short", 0, RecordManager.byteArrayToInt(new byte[] { 1, 2, 3 }));
		assertEquals(0L, RecordManager.byteArrayToLong(null));
		assertEquals("", RecordManager.byteArrayToString(null));
		assertFalse(RecordManager.byteArrayToBoolean(null));

		// A store whose file cannot be written reports the store's own error.
		assertTrue(new File(Game.RECORDS, "suite-null/rules_broken.rs").mkdirs());
		try
		{
			RecordManager.load("rules_broken");
			fail();
		}
		catch (RecordStoreException expected)
		{
		}
	}

	@Test
	public void soundManagerNamesThePlayersErrorAndClosedStates()
	{
		SoundManager sound = new SoundManager();
		// A null player is enough, since only the event name is checked.
		sound.playerUpdate(null, PlayerListener.ERROR, null);
		assertTrue(sound.getState(SoundManager.ERROR));
		sound.playerUpdate(null, PlayerListener.CLOSED, null);
		assertTrue(sound.getState(SoundManager.CLOSED));
	}

	@Test
	public void fillReplacesTheFirstPlaceholdersInOrder()
	{
		// The first $ of "$$0" stays as text.
		assertEquals("Your Highest Winnings: $150", Strings.fill("Your Highest Winnings: $$0", "150"));
		// Each placeholder is replaced once, at its first occurrence, and placeholders with no
		// value stay as they are.
		assertEquals("first only", "a $0", Strings.fill("$0 $0", "a"));
		assertEquals("a-$1", Strings.fill("$0-$1", "a"));
		assertEquals("a-b-c", Strings.fill("$0-$1-$2", "a", "b", "c"));
		// Values are applied in turn to the growing result, so a placeholder brought in by one
		// value is filled by the next.
		assertEquals("$1 in the first is filled by the second", "b", Strings.fill("$0", "$1", "b"));
		// A null value fills with nothing.
		assertEquals("Win ", Strings.fill("Win $0", null));
		assertEquals("none", Strings.fill("none", "x"));
	}

	/** A canvas that notes the events RunnableCanvas makes of keys and taps. */
	static class Keys extends RunnableCanvas
	{
		/**
		 * The first number is the kind: 1 press, 2 release, 3 pointer. It is followed by the game
		 * action and soft key, or by x and y.
		 */
		int[] event;

		public void paintCanvas(Graphics g, int w, int h) {}
		public void processFrame(int frame) {}
		public void loadResources() {}
		public void purgeResources() {}
		public void keyPressedEvent(int key, int action, int softkey) { event = new int[] { 1, action, softkey }; }
		public void keyReleasedEvent(int key, int action, int softkey) { event = new int[] { 2, action, softkey }; }
		public void pointerPressedEvent(int x, int y) { event = new int[] { 3, x, y }; }
	}

	@Test
	public void keysAndTapsMapToGameActionsAndSoftKeys()
	{
		Keys keys = new Keys();
		// Each row holds the key code, then the expected kind, action and soft key. 0x0a, 0x1b and
		// 0x08 are the ASCII line feed, escape and backspace.
		int[][] expected = {
			{ '5', 1, Canvas.FIRE, 0 }, { 0x0a, 1, Canvas.FIRE, 0 }, { '2', 1, Canvas.UP, 0 },
			{ '8', 1, Canvas.DOWN, 0 }, { '4', 1, Canvas.LEFT, 0 }, { '6', 1, Canvas.RIGHT, 0 },
			{ 'q', 1, 0, RunnableCanvas.LSK }, { 'Q', 1, 0, RunnableCanvas.LSK },
			{ 'p', 1, 0, RunnableCanvas.RSK }, { 'o', 1, 0, RunnableCanvas.RSK },
			{ 0x1b, 1, 0, RunnableCanvas.BACK_SK }, { 0x08, 1, 0, RunnableCanvas.CLEAR_SK } };
		for (int i = 0; i < expected.length; i++)
		{
			keys.keyPressed(expected[i][0]);
			int[] event = keys.event;
			// copyOfRange drops the key code, leaving the three expected values.
			assertArrayEquals("key " + expected[i][0], Arrays.copyOfRange(expected[i], 1, 4),
					new int[] { event[0], event[1], event[2] });
		}
		keys.keyReleased('5');
		assertArrayEquals(new int[] { 2, Canvas.FIRE, 0 }, keys.event);

		// On the 240×320 screen, taps at y 310 and 319 become soft keys. x 0 and 60 give the left
		// soft key, 180 gives the right one, and y 300 stays a plain pointer event.
		keys.pointerPressed(60, 310);
		assertArrayEquals("bottom left", new int[] { 1, 0, RunnableCanvas.LSK }, keys.event);
		keys.pointerPressed(180, 310);
		assertArrayEquals("bottom right", new int[] { 1, 0, RunnableCanvas.RSK }, keys.event);
		keys.pointerPressed(0, 319);
		assertArrayEquals("x 0 is on the left", new int[] { 1, 0, RunnableCanvas.LSK }, keys.event);
		keys.pointerPressed(60, 300);
		assertArrayEquals("above the strip", new int[] { 3, 60, 300 }, keys.event);
	}
}
