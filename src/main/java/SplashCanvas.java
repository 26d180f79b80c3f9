import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* The splash screen Canvas.
*/
public final class SplashCanvas extends Canvas implements Runnable
{
    /**
    * A reference to the game MIDlet.
    */
    private final BEMIDlet game;

    /**
    * The program logo image.
    */
    private Image splashImage;

    /**
    * Guard flag set once the splash screen has finished.
    */
    private volatile boolean finished = false;

    /**
    * Creates a new splash screen.
    * @param midlet a reference to the game MIDlet.
    */
    public SplashCanvas(BEMIDlet midlet)
    {
        // Save the game MIDlet.
        game = midlet;

        // Program logo
        setFullScreenMode(true);
        splashImage = BEMIDlet.loadImage("/res/splash.png");

        // Start the splash timer thread
        new Thread(this).start();

    }

    public final void run()
    {
        synchronized(this)
        {
            // Waits up to three seconds. wait releases the lock, so a key press can end the splash
            // sooner.
            try { this.wait(3000); } catch(InterruptedException e) {  }
            finishSplash();
        }
    }

    /**
    * Draws the splash screen.
    */
    public final void paint(Graphics g)
    {
        int width = this.getWidth();
        int height = this.getHeight();

        // Erase canvas
        g.setColor(0);
        g.fillRect(0, 0, width, height);

        // Generate virtual screen
        g.setColor(0);
        // Drawn in the same black as the background, so the rectangle is not visible.
        g.drawRect(1, 1, width - 3, height - 3);

        // Draw logo
        if(splashImage != null)
        {
            // The first paint that has the image triggers launch(), and clearing the image ensures
            // that happens only once.
            g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);

            // Discard image to save memory
            splashImage = null;

            // Signal game to load up and build game views in the process
            game.launch();

        }

    }

    /**
    * Closes the splash screen on any key press.
    */
    public final synchronized void keyPressed(int keyCode)
    {
        // Synchronized on the same object as run(), so the guard in finishSplash is checked by one
        // thread at a time.
        finishSplash();

    }

    /**
    * Moves control to the main menu.
    */
    private final void finishSplash()
    {
        // Guard against reentrant calls
        if(!finished)
        {
            // set guard flag
            finished = true;

            // Invoke game's menu controller
            game.showMenu();

        }

    }

}
