import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts Slots in MicroEmulator's Headless at the game's 240x320 and plays it with the keys a
 * player presses. Record stores are files under the test JVM's user.home, so a second start reads
 * what the first one saved.
 */
public class Game
{
	static final File RECORDS = new File(System.getProperty("user.home"), ".microemulator");

	final Slots slots;

	private Game(Slots slots)
	{
		this.slots = slots;
	}

	/** A first start, with no records saved before. */
	static Game start() throws Exception
	{
		delete(RECORDS);
		return restart();
	}

	/** A start that keeps the records earlier starts saved. */
	static Game restart() throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "file",
				"--resizableDevice", "240", "320", "Slots" });
		Game game = new Game((Slots) MIDletBridge.getCurrentMIDlet());
		game.waitFor(SplashScreen.class);
		return game;
	}

	/** Splash, then a key, then the main menu. */
	static Game toMenu() throws Exception
	{
		Game game = start();
		game.press('5');
		game.waitFor(MenuCanvas.class);
		return game;
	}

	/** New Game on a fresh start: the machine type, then Continue to the machine selector. */
	static Game toSelector(boolean casino) throws Exception
	{
		Game game = toMenu();
		game.press('5');
		if (casino) game.press('6');
		game.press('q');
		game.waitFor(MachineCanvas.class);
		return game;
	}

	/** The first machine, Lucky 777, on the play screen. */
	static Game play(boolean casino) throws Exception
	{
		Game game = toSelector(casino);
		game.press('5');
		game.waitForPlay();
		return game;
	}

	/** Options, then its last item, Main Menu, from the play screen. */
	void toMainMenu() throws Exception
	{
		press('q');
		press('2');
		press('5');
		waitFor(MenuCanvas.class);
	}

	/** Ends the game's frame loop, so that it does not run on beside the next start. */
	void stop()
	{
		slots.kickStart.kill();
	}

	Displayable current()
	{
		return slots.display.getCurrent();
	}

	void press(int key)
	{
		RunnableCanvas canvas = (RunnableCanvas) current();
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	void waitFor(Class<?> screen) throws Exception
	{
		until(() -> screen.isInstance(current()));
	}

	void waitForPlay() throws Exception
	{
		waitFor(MachineCanvas.class);
		until(() -> slots.slotMachineCanvas.displayState == MachineCanvas.PLAY_MACHINE);
	}

	/** Waits up to 10 s for the condition. */
	static void until(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Spins with FIRE on the selected button and waits for the reels to settle. */
	void spin() throws Exception
	{
		press('5');
		until(() -> machineState() != MachineCanvas.FINISHED);
		until(() -> machineState() == MachineCanvas.FINISHED || machineState() == MachineCanvas.WINNINGS);
	}

	Machine machine() throws Exception
	{
		return (Machine) get(slots.slotMachineCanvas, "machine");
	}

	int machineState() throws Exception
	{
		return ((Integer) get(slots.slotMachineCanvas, "machineState")).intValue();
	}

	int cash() throws Exception
	{
		return ((Integer) get(slots.slotMachineCanvas, "cash")).intValue();
	}

	static Object get(Object target, String name) throws Exception
	{
		return field(target, name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		field(target, name).set(target, value);
	}

	private static Field field(Object target, String name) throws Exception
	{
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (int i = 0; i < children.length; i++)
				delete(children[i]);
		file.delete();
	}
}
