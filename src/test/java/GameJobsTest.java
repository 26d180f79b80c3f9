/*
 * Plays levels through Phone's key presses: the level 1 intro and its timing, cursor moves that
 * wrap around, placing, turning, powering and removing pipes, starting and stopping the marble,
 * upward gravity, a level clear with its song and save, Continue from the menu, the win screen
 * after level 40, and the level info on GAME_A. Private GameScreen fields are read by reflection.
 * After each test the MIDlet is ended so that its loops do not run into the next test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 and 9 to 14: playing a level. Level 1 is cleared by one pipe at column 2, row 5,
 * pointing up at power 1; level 40 by one at column 4, row 3, pointing up at power 1.
 */
public class GameJobsTest
{
	/**
	 * Ending the MIDlet stops its screen loops, so the next test's fresh host starts with nothing
	 * running.
	 */
	@AfterEach
	public void stop()
	{
		Phone.stop();
	}

	/**
	 * The marble and the two flags below are private GameScreen fields, so they are read by
	 * reflection.
	 */
	private static Sprite marble(GameScreen game)
	{
		return (Sprite) Phone.field(game, "marble");
	}

	private static boolean goalReached(GameScreen game)
	{
		return (Boolean) Phone.field(game, "goalReached");
	}

	private static boolean levelClear(GameScreen game)
	{
		return (Boolean) Phone.field(game, "levelClear");
	}

	@Test
	public void newGameOpensLevelOneWithItsIntroForTwoSeconds()
	{
		Phone.menu();
		// The time is taken before the key is pressed, so the two-second check counts from the
		// press.
		long pressed = System.currentTimeMillis();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the game", () -> Phone.current() instanceof GameScreen);
		GameScreen game = (GameScreen) Phone.current();
		assertEquals(1, game.levelNumber);
		assertTrue(game.introActive);
		// The intro fills the screen with the green theme's colour.
		Phone.waitFor("the intro screen", () -> Phone.pixel(1, 1) == 0xe1e1e1);

		Phone.waitFor("the intro to end", () -> !game.introActive);
		assertTrue(System.currentTimeMillis() - pressed >= 2000, "the intro shows for 2 s");
		// When the intro ends, the same pixel shows the playfield's colour instead of the theme
		// colour.
		Phone.waitFor("the playfield", () -> Phone.pixel(1, 1) == 0xffffff);
	}

	@Test
	public void arrowsMoveTheCursorAndFirePlacesTurnsPowersAndRemovesPipes()
	{
		Phone.menu();
		GameScreen game = Phone.newGame();
		Sprite cursor = (Sprite) Phone.field(game, "cursor");
		Vector pipes = (Vector) Phone.field(game, "crates");
		TiledLayer board = (TiledLayer) Phone.field(game, "board");

		// The cursor starts in the top left cell. Cells are 16 pixels wide, so the last of the 8
		// columns begins at x = 7 * 16 = 112.
		Phone.press(Phone.LEFT);
		assertEquals(112, cursor.getX(), "left wraps to the last column");
		// Two more lefts move the cursor from column 7 to column 5, which is level 1's goal cell
		// in row 0.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(0, pipes.size(), "no pipe on the goal");
		// Three rights go from column 5 to 6, then to 7, then wrap to column 0.
		for(int i = 0; i < 3; i++) Phone.press(Phone.RIGHT);
		assertEquals(0, cursor.getX(), "right wraps to the first column");
		// Up from row 0 wraps to the last row, 6, at y = 6 * 16 = 96. That cell is a wall in level
		// 1.
		Phone.press(Phone.UP);
		assertEquals(96, cursor.getY(), "up wraps to the last row");
		Phone.press(Phone.FIRE);
		assertEquals(0, pipes.size(), "no pipe on a wall");
		Phone.press(Phone.DOWN);
		assertEquals(0, cursor.getY(), "down wraps to the first row");
		// This second down puts the cursor on column 0, row 1, which is the cell that getCell(0,
		// 1) reads below.
		Phone.press(Phone.DOWN);

		Phone.press(Phone.FIRE);
		assertEquals(1, pipes.size());
		assertEquals(2, board.getCell(0, 1), "an upright pipe");
		// Level 1's pipe limit is 1, so one placed pipe leaves the HUD at 0.
		assertEquals(0, GameScreen.maxCrates - pipes.size(), "the HUD counts down");
		PipeSprite pipe = (PipeSprite) pipes.elementAt(0);
		Phone.press(Phone.RIGHT);
		assertEquals(3, board.getCell(0, 1), "a quarter turn lies it flat");
		Phone.press(Phone.LEFT);
		assertEquals(2, board.getCell(0, 1));
		// Power starts at 1. Three ups would take it to 4, but it is held at 3.
		for(int i = 0; i < 3; i++) Phone.press(Phone.UP);
		assertEquals(3, pipe.power, "power stops at 3");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(1, pipe.power);
		assertEquals("0,16", cursor.getX() + "," + cursor.getY(), "the cursor stays on an edited pipe");
		Phone.press(Phone.DOWN);
		assertEquals(0, pipes.size(), "down at power 1 removes the pipe");
		assertEquals(0, board.getCell(0, 1));

		// The first FIRE places a pipe again and the second stops editing it, so the next RIGHT
		// moves the cursor instead of turning the pipe.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		assertEquals(16, cursor.getX(), "the cursor moves on once editing stops");
		// The limit of one pipe is already used, so FIRE on this free cell adds nothing.
		Phone.press(Phone.FIRE);
		assertEquals(1, pipes.size(), "no more pipes than MaxSAB");
	}

	@Test
	public void theLeftSoftKeyRunsTheMarbleStopsItAndRunsItAgainFromTheStart()
	{
		Phone.menu();
		GameScreen game = Phone.newGame();
		Sprite marble = marble(game);
		Phone.press(Phone.SOFT_LEFT);
		// Level 1 starts the marble at 8, 8 heading right, and gravity pulls it down.
		Phone.waitFor("the marble to fly", () -> marble.getX() > 20 && marble.getY() > 20);

		// The second press stops the run. The short sleep lets any frame already under way finish
		// before the position is sampled.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the run to stop", () -> !(Boolean) Phone.field(game, "marbleRunning"));
		Phone.sleep(100);
		int x = marble.getX(), y = marble.getY();
		Phone.sleep(300);
		assertEquals(x + "," + y, marble.getX() + "," + marble.getY(), "the marble stopped");

		// A third press starts a new run from the level's start position, which is back under x =
		// 20.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the marble to start over", () -> marble.getX() < 20);
	}

	@Test
	public void aTypeOneLevelsGravityPullsUpward() throws Exception
	{
		Phone.menu();
		// loadLevel saves level 5 as cleared, so the menu offers level 6.
		GameScreen game = Phone.loadLevel(6);
		assertEquals(6, game.levelNumber);
		// The first press only closes the intro screen, since a key there does nothing else, and
		// the second starts the marble.
		Phone.press(Phone.SOFT_LEFT);
		Phone.press(Phone.SOFT_LEFT);
		// It starts at 104, 96 heading left.
		Phone.waitFor("the marble to rise", () -> marble(game).getY() < 60);
	}

	/**
	 * Places level 1's pipe, runs the marble and waits for "Level Clear".
	 */
	private static GameScreen clearLevelOne()
	{
		Phone.menu();
		GameScreen game = Phone.newGame();
		// placePipe counts its moves from the top left cell, where newGame leaves the cursor.
		Phone.placePipe(2, 5, 0, 1);
		Phone.press(Phone.SOFT_LEFT);
		// This waits for the goal rather than for Level Clear, so the caller can time the gap
		// between the two.
		Phone.waitFor("the goal", () -> goalReached(game));
		return game;
	}

	@Test
	public void aClearedLevelPlaysItsSongAndTheLeftSoftKeySavesAndOpensTheNext() throws Exception
	{
		GameScreen game = clearLevelOne();
		long reached = System.currentTimeMillis();
		Sprite marble = marble(game);
		// x = 84 lies inside the goal cell at column 5, which spans x = 80 to 95.
		assertEquals("84,8", marble.getX() + "," + marble.getY(), "the marble stops on the goal");
		Phone.waitFor("Level Clear", () -> levelClear(game));
		// The bound is 400 ms rather than 500 because `reached` is sampled only after the poll
		// sees goalReached, so the measured gap runs short.
		assertTrue(System.currentTimeMillis() - reached >= 400, "Level Clear comes half a second later");
		Phone.waitFor("song1", Phone::musicPlays);
		// The songs are told apart by the tick length of their MIDI sequences.
		assertEquals(768, Phone.musicTicks(), "an odd level plays song1");

		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("level 2", () -> Phone.current() != game);
		assertEquals(2, ((GameScreen) Phone.current()).levelNumber);
		// Record 2 holds the highest cleared level as text.
		assertEquals("1", Phone.record(2), "level 1 is saved as cleared");
	}

	@Test
	public void menuKeepsTheGameAndContinueResumesIt() throws Exception
	{
		GameScreen game = clearLevelOne();
		// The right soft key leaves the game for the menu without ending the game.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
		Phone.release(Phone.FIRE);
		MainMenuCanvas menu = (MainMenuCanvas) Phone.current();
		// While a game is kept, the menu opens on item 0, Continue.
		assertEquals(0, menu.selected, "the menu shows Continue");
		assertEquals("1", Phone.record(2), "a cleared level is saved");

		// Up from Continue wraps to Quit at 6. Down from Quit then comes back to 0, not to 1 as it
		// does without a game.
		Phone.press(Phone.UP);
		assertEquals(6, menu.selected);
		Phone.press(Phone.DOWN);
		assertEquals(0, menu.selected, "Continue is in the ring");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		assertEquals(0, menu.selected);

		Phone.press(Phone.FIRE);
		Phone.waitFor("the game", () -> Phone.current() instanceof GameScreen);
		assertSame(game, Phone.current(), "the same game");
		// The placed pipe is still there, so Continue resumed the same game instead of rebuilding
		// it.
		assertEquals(1, ((Vector) Phone.field(game, "crates")).size());
		// The resumed game is still on Level Clear, so the left soft key goes on to level 2.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("level 2", () -> Phone.current() != game);
	}

	@Test
	public void clearingLevelFortyWinsAndAnyKeyReturnsToTheMenu() throws Exception
	{
		Phone.menu();
		// As if levels 1 to 39 were cleared before this start.
		Phone.setRecord(2, "39");
		// The restart keeps the host's record store, so the new start reads 39 as the highest
		// cleared level.
		Phone.stop();
		Phone.restart();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
		// Down from New Game selects Load Level, which offers one level past the highest cleared:
		// 39 + 1 = 40.
		Phone.press(Phone.DOWN);
		assertEquals(40, ((MainMenuCanvas) Phone.current()).selectedLevel);
		Phone.press(Phone.FIRE);
		Phone.waitFor("level 40", () -> Phone.current() instanceof GameScreen);
		// Load Level leaves the intro screen up, so it is closed before the pipe is placed.
		GameScreen game = Phone.closeIntro((GameScreen) Phone.current());
		Phone.placePipe(4, 3, 0, 1);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("Level Clear", () -> levelClear(game));

		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the menu", () -> Phone.current() instanceof MainMenuCanvas);
		Phone.release(Phone.FIRE);
		MainMenuCanvas menu = (MainMenuCanvas) Phone.current();
		assertTrue(menu.showingWin, "the win screen");
		assertNull(Phone.music(), "the song is stopped");

		Phone.press(Phone.FIRE);
		assertFalse(menu.showingWin);
		Phone.sleep(300);
		// The FIRE that closed the win screen neither opens a menu item nor changes the screen.
		// The menu stays on New Game.
		assertSame(menu, Phone.current(), "the key only leaves the win screen");
		assertEquals(1, menu.selected);
	}

	@Test
	public void gameAShowsTheLevelInfoAgainForTwoSecondsOrUntilAKey()
	{
		Phone.menu();
		GameScreen game = Phone.newGame();
		Sprite cursor = (Sprite) Phone.field(game, "cursor");
		long pressed = System.currentTimeMillis();
		// GAME_A brings the intro back over a running level.
		Phone.press(Phone.GAME_A);
		assertTrue(game.introActive);
		Phone.waitFor("the info to end", () -> !game.introActive);
		assertTrue(System.currentTimeMillis() - pressed >= 2000, "it shows for 2 s");

		Phone.press(Phone.GAME_A);
		assertTrue(game.introActive);
		// RIGHT would normally move the cursor, but here it only closes the info.
		Phone.press(Phone.RIGHT);
		assertFalse(game.introActive, "a key closes it");
		assertEquals(0, cursor.getX(), "and only closes it");
	}

}
