/*
 * Runs the game's main menu and its win screen on one canvas, driven by a background thread that
 * polls keys and repaints about every 50 ms. Key input from both the polled key states and
 * keyPressed ends in activateMenuItem, which hands each choice to the owning BEMIDlet, except Load
 * Level, which the callers start themselves. The highest unlocked level comes from the stored
 * value in saveData plus one. setSavedGame decides whether Continue can be reached, and showingWin
 * switches both input and painting to the win screen.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main menu screen, which also shows the win screen.
 * 
 */

public final class MainMenuCanvas extends GameCanvas implements Runnable {

	private final BEMIDlet midlet;
	/**
	 * The loop in run keeps going only while this field still refers to the running thread, so
	 * clearing or replacing it ends the old loop at its next check.
	 */
	private volatile Thread thread = null;
	private final Graphics graphics;
	public int selected;
	/**
	 * Holds the key state last acted on, so a held key fires once rather than on every 50 ms poll.
	 */
	public int lastKeyStates = 0;
	private boolean hasSavedGame = false;
	public boolean showingWin;
	public RecordStorage saveData = new RecordStorage();
	/**
	 * One more than the stored progress value; a stored 3 gives maxLevel 4, which is the upper
	 * bound for selectedLevel.
	 */
	public int maxLevel;
	public int selectedLevel;
	public static Image titleImage;

	public MainMenuCanvas(BEMIDlet parent) throws IOException {
		super(true);
		
		midlet = parent;
		setFullScreenMode(true);
		thread = new Thread(this);
		thread.start();
		selected = 1;
		titleImage = Image.createImage("/res/title.png");
		graphics = getGraphics();
		// The stored value is parsed as an int, so a save that does not hold a number makes
		// construction throw.
		maxLevel = Integer.parseInt(saveData.readValue()) + 1;
		selectedLevel = maxLevel;
	}

	public final void run() {
		Thread currentThread = Thread.currentThread();
		try {
			while (currentThread == thread) {
				long startTime = System.currentTimeMillis();
				
				if (isShown()) {
					int currentKeyStates;
					if ((currentKeyStates = getKeyStates()) != lastKeyStates) {
						// It is reset before handling, and each branch that acts stores the new
						// state again; a state that no branch handles leaves it at 0, so the next
						// press is still seen as a change.
						lastKeyStates = 0;
						handleKeyStates(currentKeyStates);
					}
					paintScreen(graphics);
				}
				
				long elapsedTime;
				// Tops each frame up to 50 ms, so a frame that took 20 ms waits another 30 ms.
				if ((elapsedTime = System.currentTimeMillis() - startTime) < 50L)
					synchronized (this) {
						wait(50L - elapsedTime);
					}
				else
					Thread.yield();
			}
		} catch (InterruptedException doNothing) {
			
		}
	}

	public final synchronized void stopThread() {
		thread = null;
	}

	public final synchronized void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Index 2 (Load Level) has no case here, so callers check for it and load selectedLevel
	 * themselves.
	 */
	private final void activateMenuItem() {
		switch (selected) {
			case 0: // Continue
				midlet.returnToGame();
				break;
			case 1: // New Game
				midlet.loadLevel(1);
				break;
			case 3: // Sound On/Off
				if (!midlet.soundEnabled) {
					midlet.soundEnabled = true;
				} else {
					SoundPlayer.getInstance().stopMusic();
					midlet.soundEnabled = false;
				}
				break;
			case 4: // Instructions
				midlet.showInstructions();
				break;
			case 5: // Credits
				midlet.showCredits();
				break;
			case 6: // Quit
				midlet.quit();
		}
	}

	private final void handleKeyStates(int currentKeyStates) {

		if (!showingWin) {

			if ((currentKeyStates & GameCanvas.FIRE_PRESSED) != 0) {
				activateMenuItem();
				// Runs after activateMenuItem, which does nothing for index 2.
				if (selected == 2)
					midlet.loadLevel(selectedLevel);
				if (midlet.soundEnabled == true)
					SoundPlayer.getInstance().playTone();
				lastKeyStates = currentKeyStates;
				
			} else if ((currentKeyStates & GameCanvas.UP_PRESSED) != 0) {
				
				// Up wraps from Continue to Quit, and from New Game to Continue only when a saved
				// game exists; otherwise it wraps to Quit.
				if (selected >= 0) {
					switch (selected) {
						case 0: // Continue
							selected = 6;
							break;
						case 1: // New Game
							if (hasSavedGame)
								selected = 0;
							else
								selected = 6;
							break;
						default:
							selected--;
							break;
					}
				}
				lastKeyStates = currentKeyStates;
				
			} else if ((currentKeyStates & GameCanvas.DOWN_PRESSED) != 0) {
				
				// Down wraps from Quit to Continue or New Game, so without a saved game index 0 is
				// never reached by moving down.
				if (selected < 6)
					selected++;
				else {
					if (hasSavedGame)
						selected = 0;
					else
						selected = 1;
				}
				lastKeyStates = currentKeyStates;
				
			} else if ((currentKeyStates & GameCanvas.LEFT_PRESSED) != 0) {
				// On Load Level, left lowers the level but never below 1; the tone plays even when
				// the level is already 1.
				if (selected == 2) {
					if (selectedLevel > 1)
						selectedLevel--;
					if (midlet.soundEnabled == true)
						SoundPlayer.getInstance().playTone();
				}
				if (selected == 3) {
					// Left and right both toggle sound, and the tone plays only when the toggle
					// has just turned sound on.
					if (!midlet.soundEnabled)
						midlet.soundEnabled = true;
					else {
						SoundPlayer.getInstance().stopMusic();
						midlet.soundEnabled = false;
					}
					if (midlet.soundEnabled == true)
						SoundPlayer.getInstance().playTone();
				}
				lastKeyStates = currentKeyStates;
			} else if ((currentKeyStates & GameCanvas.RIGHT_PRESSED) != 0) {
				if (selected == 2) {
					// Right is capped at maxLevel, so levels past the stored progress stay locked.
					if (selectedLevel < maxLevel)
						selectedLevel++;
					if (midlet.soundEnabled == true)
						SoundPlayer.getInstance().playTone();
				}
				if (selected == 3) {
					if (!midlet.soundEnabled)
						midlet.soundEnabled = true;
					else {
						SoundPlayer.getInstance().stopMusic();
						midlet.soundEnabled = false;
					}
					if (midlet.soundEnabled == true)
						SoundPlayer.getInstance().playTone();
				}
				lastKeyStates = currentKeyStates;
			}
			
		} else {
			// Any key ends the music, but showingWin is not cleared here.
			if (currentKeyStates != 0) {
				midlet.stopMusic();
				lastKeyStates = currentKeyStates;
			}
		}
	}

	public final void keyPressed(int keyCode) {
		// On the win screen a key only stops the music and leaves it, as in handleKeyStates.
		if (showingWin) {
			midlet.stopMusic();
			return;
		}
		switch (keyCode) {
			// Only key code -7 acts; it does the same as fire, while -6 and -5 are consumed with
			// no effect.
			case -6:
				break;
			case -5:
				break;
			case -7:
				activateMenuItem();
				if (selected == 2)
					midlet.loadLevel(selectedLevel);
				if (midlet.soundEnabled == true)
					SoundPlayer.getInstance().playTone();
				break;
		}
	}

	/**
	 * Centres the fixed 128 by 128 menu area; on a narrower screen the result is negative.
	 */
	public final int getMenuX() {
		return (getWidth() - getMenuWidth()) / 2;
	}

	public final int getMenuY() {
		return (getHeight() - getMenuHeight()) / 2;
	}

	public final int getMenuWidth() {
		return 128;
	}

	public final int getMenuHeight() {
		return 128;
	}

	private final void paintScreen(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		
		g.setColor(0);
		// The border goes around the 128 by 128 menu area only when both screen sides exceed 128,
		// and around the whole screen otherwise.
		if (w > 128 && h > 128)
			g.drawRect(getMenuX(), getMenuY(), getMenuWidth(), getMenuHeight());
		else
			g.drawRect(0, 0, w - 1, h - 1);
		
		if (showingWin)
			paintWinScreen(g);
		else {
			g.drawImage(titleImage, getMenuX(), getMenuY(),
					Graphics.TOP | Graphics.LEFT);
			paintMenuItems(g);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.setColor(0xffffff);
			g.drawString("\u00a9 Northwind Studio 2005", getMenuX() + (getMenuWidth() / 2), getMenuY()
					+ getMenuHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.drawString("v ", getMenuX() + getMenuWidth(), getMenuY() + getMenuHeight()
					- 1, Graphics.RIGHT | Graphics.BOTTOM);
		}
		flushGraphics();
	}

	private final void paintMenuItems(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		
		int centerX = w / 2;
		int centerY = h / 2;
		
		Font f = g.getFont();
		int fh = f.getHeight();
		g.setColor(0xffffff);
		
		// Only the selected item is drawn, as one line at the screen centre.
		switch (selected) {
			case 0: // Continue
				midlet.drawShadowedText("Continue", g, centerX, centerY, 4,
						true, false);
				break;
			case 1: { // New Game
				midlet.drawShadowedText("New Game", g, centerX, centerY, 4,
						true, false);
				break;
			}
			case 2: { // Load Level
				// maxLevel is read again from storage on each repaint of this item, so progress
				// saved since construction shows up here.
				maxLevel = Integer.parseInt(saveData.readValue()) + 1;
				String startChar;
				// Level 1 gets padding instead of "<", and one-digit levels get an extra space;
				// with selectedLevel 5 below maxLevel and below getLevelCount(), the line reads
				// "Load Level  <5>".
				if (selectedLevel == 1)
					startChar = "   ";
				else {
					if (selectedLevel < 10)
						startChar = " <";
					else
						startChar = "<";
				}
				
				String endChar;
				// A ">" is drawn whenever selectedLevel is below maxLevel, unless it equals
				// midlet.getLevelCount().
				if (selectedLevel == midlet.getLevelCount())
					endChar = "  ";
				else if (selectedLevel == maxLevel)
					endChar = "  ";
				else if (selectedLevel < maxLevel)
					endChar = ">";
				else
					endChar = " >";
				midlet.drawShadowedText("Load Level " + startChar + selectedLevel + endChar,
						g, centerX, centerY, 4, true, false);
				break;
			}
			case 3: // Sound
				if (midlet.soundEnabled == true)
					midlet.drawShadowedText("Sound On ", g, centerX, centerY, 4,
							true, false);
				else
					midlet.drawShadowedText("Sound Off", g, centerX, centerY, 4,
							true, false);
				break;
			case 4: // Instructions
				midlet.drawShadowedText("Instructions", g, centerX, centerY, 4,
						true, false);
				break;
			case 5: // Credits
				midlet.drawShadowedText("Credits", g, centerX, centerY, 4,
						true, false);
				break;
			case 6: // Quit
				midlet.drawShadowedText("Quit", g, centerX, centerY, 4, true,
						false);
		}
	}

	private final void paintWinScreen(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		int x;
		int w = getWidth();
		
		int y;
		int h = getHeight();
		x = w / 2;
		y = h / 2;
		g.setColor(0xe1e1e1);
		// The three lines share one centre point; the line numbers passed offset them
		// vertically.
		midlet.drawShadowedText("Congratulations", g, x, y, -1, true, true);
		// y is reset before each call, because the line number argument alone sets each line's
		// vertical offset.
		y = h / 2;
		g.setColor(0x246fba);
		midlet.drawShadowedText("You Win!", g, x, y, 1, true, true);
		g.setColor(0xe42424);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		y = h / 2;
		midlet.drawShadowedText("Thanks for playing.", g, x, y, 3, true, true);
	}

	/**
	 * The net effect is that hasSavedGame ends up equal to status.
	 */
	public final void setSavedGame(boolean status) {
		if (status && !hasSavedGame) {
			hasSavedGame = true;
			return;
		}
		if (!status && hasSavedGame)
			hasSavedGame = false;
	}
}
