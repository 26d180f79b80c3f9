/*
 * Checks that pausing the app freezes whichever screen is shown and that resuming lets it go on.
 * It also checks which song a cleared level plays, and that none plays with sound off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.game.Sprite;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 15 and 16: what the phone does to the game, and what the game sends to the phone.
 */
public class HostJobsTest
{
	@AfterEach
	public void stop()
	{
		Phone.stop();
	}

	@Test
	public void pausingStopsTheShownScreensLoopAndResumingGoesOn() throws Exception
	{
		Phone.menu();
		MIDletAccess phone = MIDletBridge.getMIDletAccess();
		MainMenuCanvas menu = (MainMenuCanvas) Phone.current();
		// pauseApp and startApp are called directly through MicroEmulator's MIDletAccess.
		phone.pauseApp();
		// The key goes straight to the display rather than through press, because press waits for
		// the loop to read the key and a paused menu never reads it.
		Phone.display().keyPressed(Phone.DOWN);
		Phone.display().keyReleased(Phone.DOWN);
		Phone.sleep(200);
		assertEquals(1, menu.selected, "the paused menu does not run");
		phone.startApp();
		// Once the loop runs again, the DOWN sent while it was paused is acted on and moves the
		// selection from 1 to 2.
		Phone.waitFor("the menu to go on", () -> menu.selected == 2);

		// Up moves back to New Game before newGame presses FIRE.
		Phone.press(Phone.UP);
		GameScreen game = Phone.newGame();
		Sprite marble = (Sprite) Phone.field(game, "marble");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the marble to fly", () -> marble.getX() > 12);
		phone.pauseApp();
		Phone.sleep(100);
		// The sleep before sampling lets any frame already under way finish.
		int x = marble.getX();
		Phone.sleep(300);
		assertEquals(x, marble.getX(), "the paused game does not run");
		phone.startApp();
		assertSame(game, Phone.current());
		Phone.waitFor("the game to go on", () -> marble.getX() > x);
	}

	/**
	 * Level 2 is cleared by the marble's own flight.
	 */
	private static void clearLevelTwo() throws Exception
	{
		GameScreen game = Phone.loadLevel(2);
		assertEquals(2, game.levelNumber);
		// The first press only closes the intro screen, and the second starts the marble.
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("Level Clear", () -> (Boolean) Phone.field(game, "levelClear"));
	}

	@Test
	public void aClearedEvenLevelPlaysSong2OnlyWithSoundOn() throws Exception
	{
		Phone.menu();
		clearLevelTwo();
		Phone.waitFor("song2", Phone::musicPlays);
		assertEquals(1152, Phone.musicTicks(), "an even level plays song2");
		Phone.stop();

		// stop ended the MIDlet, so menu starts a new one. Sound is item 3, two downs from New
		// Game.
		BEMIDlet game = Phone.menu();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(false, game.soundEnabled);
		clearLevelTwo();
		// The wait gives the clear time to start a song if it were going to.
		Phone.sleep(300);
		assertNull(Phone.music(), "no song with sound off");
	}

}
