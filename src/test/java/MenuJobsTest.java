/*
 * Drives the splash screen and the main menu through Phone. It covers the splash timing and intro
 * tune, the wrap-around selection, Load Level's range from the record store, the sound switch and
 * how it is kept, the Instructions and Credits forms with Back, and Quit. Menu items are numbered
 * 0 Continue, 1 New Game, 2 Load Level, 3 sound, 4 Instructions, 5 Credits and 6 Quit.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1, 2 and 4 to 8: the splash screen, the menu and what it opens.
 */
public class MenuJobsTest
{
	@AfterEach
	public void stop()
	{
		Phone.stop();
	}

	private static MainMenuCanvas menu()
	{
		return (MainMenuCanvas) Phone.current();
	}

	/**
	 * Down wraps around the ring, so pressing it repeatedly reaches any item in the ring.
	 */
	private static void select(int item)
	{
		while(menu().selected != item) Phone.press(Phone.DOWN);
	}

	@Test
	public void startShowsTheSplashForThreeSecondsThenTheMenuWithTheIntroTune() throws Exception
	{
		Phone.start();
		long shown = System.currentTimeMillis();
		Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
		// The bound is 2500 rather than 3000 because `shown` is taken only after start has seen
		// the splash, so the measured time runs short.
		assertTrue(System.currentTimeMillis() - shown >= 2500, "the splash shows for 3 s");

		assertEquals(1, menu().selected, "New Game is selected");
		// The title image (a plain 0x508070 placeholder) is drawn in the menu's 128 x 128 square.
		Phone.waitFor("the title image", () -> Phone.pixel(menu().getWidth() / 2, menu().getMenuY() + 10) == 0x508070);
		Phone.waitFor("the intro tune", Phone::musicPlays);
	}

	@Test
	public void upAndDownWrapRoundTheMenuAndTheRightSoftKeyActivates()
	{
		Phone.menu();
		Phone.press(Phone.UP);
		assertEquals(6, menu().selected, "up from New Game wraps to Quit");
		Phone.press(Phone.DOWN);
		// Without a game under way, Continue is left out of the ring.
		assertEquals(1, menu().selected, "down from Quit wraps to New Game, not Continue");
		for(int item = 2; item <= 5; item++)
		{
			Phone.press(Phone.DOWN);
			assertEquals(item, menu().selected);
		}

		// The right soft key activates the selected item, here 5, Credits.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the credits", () -> Phone.current() instanceof CreditsForm);
	}

	@Test
	public void loadLevelOffersLevelsUpToOnePastTheHighestCleared() throws Exception
	{
		Phone.menu();
		// As if levels 1 and 2 were cleared.
		Phone.setRecord(2, "2");
		select(2);
		// Three rights from level 1 would reach 4, but they stop at 3, one past the two cleared.
		for(int i = 0; i < 3; i++) Phone.press(Phone.RIGHT);
		assertEquals(3, menu().selectedLevel, "no level past one after the highest cleared");
		for(int i = 0; i < 3; i++) Phone.press(Phone.LEFT);
		assertEquals(1, menu().selectedLevel, "no level below 1");
		// One right from level 1 selects level 2 for FIRE to open.
		Phone.press(Phone.RIGHT);

		Phone.press(Phone.FIRE);
		Phone.waitFor("the game", () -> Phone.current() instanceof GameScreen);
		assertEquals(2, ((GameScreen) Phone.current()).levelNumber);
	}

	@Test
	public void soundSwitchesAndTheChoiceIsReadAtTheNextStart() throws Exception
	{
		BEMIDlet game = Phone.menu();
		assertTrue(game.soundEnabled, "the first start has sound on");
		// Music starts only after the menu appears, so the test waits for it before switching
		// sound off.
		Phone.waitFor("the intro tune", () -> Phone.music() != null);
		select(3);

		// On the sound item, FIRE turns sound off here, LEFT turns it back on and RIGHT turns it
		// off again.
		Phone.press(Phone.FIRE);
		assertFalse(game.soundEnabled);
		assertNull(Phone.music(), "switching sound off stops the music");
		Phone.press(Phone.LEFT);
		assertTrue(game.soundEnabled);
		Phone.press(Phone.RIGHT);
		assertFalse(game.soundEnabled);

		select(6);
		Phone.press(Phone.FIRE);
		// Quit ends the MIDlet, but the host's record store keeps the sound choice for the
		// restart.
		Phone.waitFor("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof BEMIDlet));
		game = Phone.restart();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
		assertFalse(game.soundEnabled, "the next start reads sound off");
	}

	@Test
	public void instructionsShowTheirTextAndBackReturnsToAWorkingMenu()
	{
		formShowsTextAndBackReturns(4, InstructionsForm.class, "The object of the game");
	}

	@Test
	public void creditsShowTheirTextAndBackReturnsToAWorkingMenu()
	{
		formShowsTextAndBackReturns(5, CreditsForm.class, "Game Design");
	}

	private static void formShowsTextAndBackReturns(int item, Class<?> type, String text)
	{
		Phone.menu();
		select(item);
		Phone.press(Phone.FIRE);
		Phone.waitFor(type.getName(), () -> type.isInstance(Phone.current()));
		Form form = (Form) Phone.current();
		// The form's first item is the StringItem that holds its text.
		assertTrue(((StringItem) form.get(0)).getText().startsWith(text));

		back(form);
		// A working DOWN shows that the menu loop takes keys again after the form closes.
		Phone.press(Phone.DOWN);
		assertEquals(item + 1, menu().selected, "the menu reacts to keys again");
	}

	/**
	 * The phone's soft key under Back hands the form's command to its listener; back on the
	 * menu, the FIRE that opened the form is let go there.
	 */
	private static void back(Form form)
	{
		// commandAction is called directly with the form's private Back command.
		Phone.display().commandAction((Command) Phone.field(form, "backCommand"), form);
		Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
		Phone.release(Phone.FIRE);
	}

	@Test
	public void quitWritesTheSoundChoiceAndEndsTheGame() throws Exception
	{
		BEMIDlet game = Phone.menu();
		// Record 1 is first set to text that is neither true nor false, so finding "true"
		// afterwards shows that Quit wrote it.
		Phone.setRecord(1, "none");
		select(6);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof BEMIDlet));
		assertEquals("true", Phone.record(1), "the sound choice is written");
		// The menu canvas's private thread field is null once Quit has stopped its loop.
		assertNull(Phone.field(Phone.field(game, "menuCanvas"), "thread"), "the menu loop is stopped");
	}

}
