import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.Sequence;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real BEMIDlet in MicroEmulator's headless host (record store in memory) and drives it
 * by key codes, as the phone's keys do.
 */
final class Phone
{
	/**
	 * These are the host's codes for the game keys. 49 is KEY_NUM1, which the tests press as
	 * GAME_A.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, GAME_A = 49;

	/**
	 * Starts BEMIDlet in a new host and waits for its splash screen.
	 */
	static BEMIDlet start()
	{
		// The system class loader loads the MIDlet, so its classes are the ones the tests cast to
		// and read fields from.
		Headless.main(new String[] {"--appclassloader", "system", "BEMIDlet"});
		waitFor("the splash screen", () -> current() instanceof SplashCanvas);
		return midlet();
	}

	/**
	 * Starts BEMIDlet again in the same host, whose record store stays, as a phone does.
	 */
	static BEMIDlet restart()
	{
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor("the splash screen", () -> current() instanceof SplashCanvas);
		return midlet();
	}

	/**
	 * Starts BEMIDlet and closes the splash screen with a key.
	 */
	static BEMIDlet menu()
	{
		start();
		// Any key closes the splash screen.
		press(FIRE);
		waitFor("the menu", () -> current() instanceof MainMenuCanvas);
		return midlet();
	}

	/**
	 * New Game from the menu, then a key that only closes the level's intro screen.
	 */
	static GameScreen newGame()
	{
		press(FIRE);
		waitFor("the game", () -> current() instanceof GameScreen);
		return closeIntro((GameScreen) current());
	}

	/**
	 * A key that only closes the level's intro screen.
	 */
	static GameScreen closeIntro(GameScreen game)
	{
		// RIGHT is used because a key only closes the intro, so the cursor stays on the top left
		// cell.
		press(RIGHT);
		waitFor("the intro screen to close", () -> !game.introActive);
		return game;
	}

	/**
	 * Load Level from the menu, after the record store is given the level before it as cleared.
	 */
	static GameScreen loadLevel(int level) throws Exception
	{
		// Record 2 holds the highest level cleared, so Load Level offers levels up to the one
		// given.
		setRecord(2, Integer.toString(level - 1));
		MainMenuCanvas menu = (MainMenuCanvas) current();
		while(menu.selected != 2) press(menu.selected < 2 ? DOWN : UP);
		while(menu.selectedLevel < level) press(RIGHT);
		press(FIRE);
		waitFor("level " + level, () -> current() instanceof GameScreen);
		return (GameScreen) current();
	}

	/**
	 * Moves the cursor (from the top left cell) and places a pipe there, turned right and
	 * powered up as given, then stops editing it.
	 */
	static void placePipe(int column, int row, int rightTurns, int power)
	{
		for(int i = 0; i < column; i++) press(RIGHT);
		for(int i = 0; i < row; i++) press(DOWN);
		// Placing a pipe starts editing it at power 1, so power - 1 steps up reach the power
		// given.
		press(FIRE);
		for(int i = 0; i < rightTurns; i++) press(RIGHT);
		for(int i = 1; i < power; i++) press(UP);
		// This FIRE stops editing, so later arrows move the cursor again.
		press(FIRE);
	}

	static BEMIDlet midlet()
	{
		return (BEMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current()
	{
		return display().getCurrent();
	}

	/**
	 * A key press as a finger gives it: down for a little over two frames, then up.
	 */
	static void press(int key)
	{
		Displayable shown = current();
		display().keyPressed(key);
		// Holding the key for 120 ms makes sure the screen loop reads it as held.
		sleep(120);
		display().keyReleased(key);
		settle(shown);
	}

	/**
	 * Lets go of a key still held when a GameCanvas is shown again, as a phone does.
	 */
	static void release(int key)
	{
		display().keyReleased(key);
		settle(current());
	}

	/**
	 * While the screen that took a key stays shown, waits until its loop has read the key and
	 * then no key, so it has acted on the key and will take the next one as new.
	 */
	private static void settle(Displayable shown)
	{
		// Only these two screens have a loop that latches keys. Others get just the short pause.
		if(shown instanceof MainMenuCanvas || shown instanceof GameScreen)
		{
			// A screen change also ends the wait, since the old screen's loop may never read the
			// key again.
			waitFor("the key to be read", () -> current() != shown || ((Integer) field(shown, "latchedKeyState") == 0
				&& (shown instanceof MainMenuCanvas ? ((MainMenuCanvas) shown).lastKeyStates : ((GameScreen) shown).keyStates) == 0));
		}
		sleep(30);
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		// Gives up after 15 s. fail throws, so the test ends there.
		long end = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long millis)
	{
		// The interrupt is rethrown unchecked so that callers, lambdas among them, need no throws
		// clause.
		try { Thread.sleep(millis); } catch(InterruptedException e) { throw new RuntimeException(e); }
	}

	/**
	 * A field of the object's class or of a class it extends.
	 */
	static Object field(Object owner, String name)
	{
		// getDeclaredField sees only the fields a class declares itself, so the walk goes up
		// through each superclass.
		for(Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			}
			catch(NoSuchFieldException e)
			{
			}
			catch(IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
		// No class in the chain declares the name.
		throw new IllegalArgumentException(name);
	}

	/**
	 * The music player that the game's SoundPlayer holds, or null.
	 */
	static Player music()
	{
		return (Player) field(SoundPlayer.getInstance(), "player");
	}

	static boolean musicPlays()
	{
		return music() != null && music().getState() == Player.STARTED;
	}

	/**
	 * The length in ticks of the MIDI file that the music player plays.
	 */
	static long musicTicks()
	{
		return ((Sequence) field(music(), "sequence")).getTickLength();
	}

	/**
	 * A record of the game's store. The host shares one open store between all who open it, so
	 * the test leaves it open.
	 */
	static String record(int id) throws Exception
	{
		// With false, the store is not created, so this throws if the game has not made it yet.
		return new String(RecordStore.openRecordStore("bsdata", false).getRecord(id));
	}

	static void setRecord(int id, String value) throws Exception
	{
		// value.length() is taken as the byte count, so values must be one byte per character.
		RecordStore.openRecordStore("bsdata", false).setRecord(id, value.getBytes(), 0, value.length());
	}

	/**
	 * The colour of one pixel of what the current GameCanvas shows.
	 */
	static int pixel(int x, int y)
	{
		GameCanvas canvas = (GameCanvas) current();
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		// Paints into an image of its own, so the pixel read is what paint draws right now.
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/**
	 * Ends the MIDlet as the phone does, so its screen loops stop before the next test.
	 */
	static void stop()
	{
		if(MIDletBridge.getCurrentMIDlet() instanceof BEMIDlet)
		{
			// Errors while ending are ignored, so cleanup never fails a test.
			try { MIDletBridge.getMIDletAccess().destroyApp(true); } catch(Exception e) { }
		}
	}

}
