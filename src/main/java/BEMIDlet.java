import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
* Assembles together all game elements and instantiates global singleton classes.
*/
public class BEMIDlet extends MIDlet implements Runnable
{
    /**
    * The game canvas. This object is only instantiated when a level is loaded
    * and cleared once the game ends.
    */
	private GameScreen gameCanvas;

	/**
	* The menu canvas. Singleton.
	*/
	private MainMenuCanvas menuCanvas;

	/**
	* States whether the menu has already been initialised. This is used to
	* initialise the menu asynchronously after the splash screen appears.
	*/
	private boolean initialized = false;

	/**
	* The sound flag. Affects all sound and music SFX.
	*/
	public boolean soundEnabled;

	/**
	* Screen shake X offset.
	*/
	private int shakeX;

	/**
	* Screen shake Y offset.
	*/
	private int shakeY;

	/**
	* The game configuration loader and saver.
	*/
	public RecordStorage storage = new RecordStorage();

	/**
	* Randomizer for screen shakes.
	*/
	public static Random random = new Random(System.currentTimeMillis());

	/**
	* Called by AMS to start the application.
	*/
	public final void startApp()
	{
		// startApp runs both on first launch and on every resume, so the current displayable
		// decides which path applies.
		Displayable current;

		// Start splash screen
		if((current = Display.getDisplay(this).getCurrent()) == null)
		{
			// No current screen means this is the first start; the splash screen takes over and
			// later triggers menu setup through launch().
			Display.getDisplay(this).setCurrent(new SplashCanvas(this));
			return;

		}

		// Resume game if it exists
		if(current == gameCanvas)
		{
			// gameCanvas is only compared here, so a null field never matches a non-null current
			// screen and start() is not reached on null.
			gameCanvas.start();
			
		}

		// Resume menu
		if(current == menuCanvas)
		{
			menuCanvas.startThread();
		}

		// Re-setting the same displayable after a pause ensures it is shown again when the
		// platform resumes the application.
		Display.getDisplay(this).setCurrent(current);

	}

	/**
	* Called by AMS to pause the application.
	*/
	public final void pauseApp()
	{
		Displayable current;
		// Only the visible screen's thread is stopped; a hidden menu or game thread is left as it
		// is.
		if((current = Display.getDisplay(this).getCurrent()) == gameCanvas)
		{
			gameCanvas.stop();

		}

		if(current == menuCanvas)
		{
			menuCanvas.stopThread();

		}

	}

	/**
	* Called by AMS to close the application.
	* @param unconditional tells whether the exit request must be honoured.
	*/
	public final void destroyApp(boolean unconditional)
	{
		// Stop running screens
		if(gameCanvas != null) gameCanvas.stop();
		// Both screens are stopped regardless of which is visible, because either may still be
		// running at exit.
		if(menuCanvas != null) menuCanvas.stopThread();

        // The flag is stored as the text "true" or "false", matching what readSoundFlag compares
        // against.
        if(this.soundEnabled)
		{
			storage.saveSoundFlag("true");
        }
        else
		{
        	storage.saveSoundFlag("false");
		}

        // The store is closed last, after the sound flag is written.
        storage.closeStore();
    }

    /**
    * Exits the application.
    */
    private final void exitGame()
    {
        // destroyApp is called before notifyDestroyed because the platform does not call it after
        // a self-initiated exit.
        destroyApp(false);
        notifyDestroyed();
    }

    /**
    * Initialization thread both for the splash screen and the game menu.
    */
    public final void run()
    {
        // Runs on the thread started by launch(), so menu setup happens while the splash screen
        // stays on display.
        initialize();
    }

    /**
     * Synchronized so the launch thread and showMenu cannot both build the menu; the initialized
     * flag keeps the body to a single run.
     */
    private final synchronized void initialize()
    {
        if(!this.initialized)
		{
			// Obtain access to the Sound Player
			SoundPlayer.getInstance();

			// A missing or unreadable record makes readSoundFlag return false, so sound starts
			// disabled.
			if(storage.readSoundFlag())
			{
				soundEnabled = true;
	
			}
			else
			{
				soundEnabled = false;
	
			}
	
			// Create the Main Menu
			try
			{
				// If construction throws, menuCanvas stays null and initialized is still set, so
				// later menu calls will fail on null.
				this.menuCanvas = new MainMenuCanvas(this);
				menuCanvas.startThread();
			}
			catch (Exception e)
			{
			}
	
			// Set even when the menu failed to build, so initialization is never retried.
			this.initialized = true;

		}

    }

    /**
    * Called by the splash screen canvas when it wishes the game to
    * proceed to the main menu.
    */
    public final void launch()
    {
        // Use a separate thread to initialise
		new Thread(this).start();
		
    }

	/**
	* Moves control to the main menu.
	*/
	public final void showMenu()
	{
		// Blocks until the launch thread finishes, since both share the same lock; this ensures
		// menuCanvas exists before it is shown.
		initialize();

		Display.getDisplay(this).setCurrent(menuCanvas);

		if(this.soundEnabled)
		{
            // Play the intro tune
            SoundPlayer.getInstance().playMusic("intro");
        }

	}

	/**
	* Moves control to an already initialized game play canvas.
	*/
	public final void returnToGame()
	{
		// The menu thread is stopped before the game canvas restarts, so the two loops never run
		// together.
		menuCanvas.stopThread();
		
		Display.getDisplay(this).setCurrent(gameCanvas);
		gameCanvas.start();
        
	}

	/**
	* Shows the instructions screen.
	*/
	public final void showInstructions()
	{
		// The menu loop stays stopped while the form is shown; returnFromInstructions restarts it.
		menuCanvas.stopThread();

		Display.getDisplay(this).setCurrent(new InstructionsForm(this));

	}

    /**
	* Shows the credits screen.
	*/
	public final void showCredits()
	{
		menuCanvas.stopThread();

		Display.getDisplay(this).setCurrent(new CreditsForm(this));

	}


	/**
	* Performs an exit request.
	*/
	public final void quit()
	{
        exitGame();

	}

	/**
	* Stops the current game and returns to the menu with the saved game flag set.
	*/
	public final void startNewGame()
	{
		// The game canvas is stopped but kept, so returnToGame can resume it later.
		gameCanvas.stop();
		menuCanvas.setSavedGame(true);
        // Selection index 0 is the first menu entry.
        menuCanvas.selected = 0;
		menuCanvas.startThread();

		Display.getDisplay(this).setCurrent(menuCanvas);

	}

	/**
	* Ends the current game and returns to the menu showing the win state.
	*/
	public final void startPractice()
	{
		// Unlike startNewGame, this discards the game canvas through clearGame(), so the game
		// cannot be resumed.
		gameCanvas.stop();

		menuCanvas.setSavedGame(false);
		menuCanvas.selected = 1;
		menuCanvas.startThread();
        
		// The win flag is cleared again by stopMusic().
		menuCanvas.showingWin = true;
		clearGame();

		Display.getDisplay(this).setCurrent(menuCanvas);

	}

    /**
     * Also clears the menu's win state, so this expects menuCanvas to be non-null.
     */
    public final void stopMusic()
    {
        if(this.soundEnabled)
		{
            // Stop any playing music
            SoundPlayer.getInstance().stopMusic();
        }

		// Cleared even when sound is off.
		menuCanvas.showingWin = false;

    }

    /**
	* Returns to the main menu.
	*/
	public final void returnFromInstructions()
	{
		// Restarts the menu loop that showInstructions stopped.
		menuCanvas.startThread();

		Display.getDisplay(this).setCurrent(menuCanvas);

	}

	/**
	* Returns to the main menu.
	*/
	public final void returnFromCredits()
	{
		// Restarts the menu loop that showCredits stopped.
		menuCanvas.startThread();

		Display.getDisplay(this).setCurrent(menuCanvas);

	}

	/**
	* Creates a new image. Safe version which does not throw exceptions.
	* @param resourceName the name of the image resource to look for.
	* @return an image instance or <strong>null</strong> if for some reason
	* it could not be instantiated.
	*/
	public static final Image loadImage(String resourceName)
	{
		// Only IOException is caught; a missing resource yields null and callers must check for
		// it.
		Image temp = null;

		try
		{
			temp = Image.createImage(resourceName);
		}
		catch (IOException e)
		{
		}

		return temp;

	}

	/**
	* Draws text horizontally centered with an optional black outline and the
	* current color as foreground.
	* @param text the string to draw.
	* @param g the graphics context to use.
	* @param x x-axis coordinate to draw text at.
	* @param y y-axis coordinate to draw text at.
	* @param line the line number.
	* @param shadowed determines if the text should be drawn with a shadow.
	* @param shake determines if the text should be drawn at a random shake offset.
	*/
	public final void drawShadowedText(String text, Graphics g, int x, int y, int line, boolean shadowed, boolean shake)
	{
		// One line height in pixels; line numbers are multiplied by this to get rows.
		int SPACING = g.getFont().getHeight();
		// Line 1 draws at y and line 0 one row above it.
		int Y = y - SPACING;
		int color = g.getColor();
		
		if(shake == true)
		{
			// randomOffset(3) gives a value from -2 to 2, so the text jitters by at most two
			// pixels on each axis.
			shakeX = randomOffset(3);
			shakeY = randomOffset(3);

		}
		else
		{
			shakeX = 0;
			shakeY = 0;

		}

		// Color 0 is black; the four offset copies form a one-pixel outline around the text.
		g.setColor(0);

		if(shadowed)
		{
			g.drawString(text, x + shakeX, Y + (SPACING * line) - 1 + shakeY, Graphics.HCENTER | Graphics.TOP);
			g.drawString(text, x + shakeX, Y + (SPACING * line) + 1 + shakeY, Graphics.HCENTER | Graphics.TOP);
			g.drawString(text, x - 1 + shakeX, Y + (SPACING * line) + shakeY, Graphics.HCENTER | Graphics.TOP);
			g.drawString(text, x + 1 + shakeX, Y + (SPACING * line) + shakeY, Graphics.HCENTER | Graphics.TOP);
		}

		// The caller's color is restored for the foreground pass, leaving g as it was found.
		g.setColor(color);

		g.drawString(text, x + shakeX, Y + (SPACING * line) + shakeY, Graphics.HCENTER | Graphics.TOP);

	}

	/**
	 * Duration is in milliseconds as defined by Display.vibrate.
	 */
	public final void vibrate(int duration)
	{
		Display.getDisplay(this).vibrate(duration);

	}


	public final void loadLevel(int levelType)
	{	
	    try
	    {
		    // The menu selection is reset before the level starts, so the menu opens on its first
		    // entry later.
		    menuCanvas.selected = 0;
			menuCanvas.stopThread();

			// Stop any playing music
            if(this.soundEnabled)
		    {
                SoundPlayer.getInstance().stopMusic();
            }

            // A new canvas replaces any previous game; the old one is not stopped here.
            gameCanvas = new GameScreen(this, levelType);
		    Display.getDisplay(this).setCurrent(gameCanvas);
		    gameCanvas.start();

        }
		catch (Exception e)
		{
			// If GameScreen construction fails, gameCanvas keeps its previous value, and the
			// setCurrent below shows that value.
			System.out.println(e);
		}
		
		Display.getDisplay(this).setCurrent(gameCanvas);
		
	}

	/**
	* Gets the number of levels, which is also the last level's number.
	* @return the level count.
	*/
	public final int getLevelCount()
	{
		// Levels 1 to 40 are read from /res/level.1 to /res/level.40.
		return 40;

	}

	/**
	 * Drops the reference so the finished game can be collected; returnToGame must not be called
	 * afterwards.
	 */
	public final void clearGame()
	{
		gameCanvas = null;

	}

	/**
	* Generates a random offset in the open interval (-limit, limit).
	* @param limit the offset bound.
	* @return an integer within (-limit, limit).
	*/
	private final int randomOffset(int limit)
	{
		// Java's % keeps the sign of the dividend, so a signed nextInt() gives results between
		// -(limit-1) and limit-1.
		return random.nextInt() % limit;

	}

}
