/*
 * Runs one level of a marble puzzle on a 128 by 128 playfield centred on a full-screen GameCanvas.
 * The player moves a 16-pixel cursor over an 8 by 7 TiledLayer board and places, rotates, powers
 * and removes pipe sprites, then launches the marble, which is simulated under the level's gravity
 * until its centre enters the goal. The game thread in run polls the key state each frame and
 * sends presses to moveCursor while editing, or calls updateLevel (and through it moveMarble and
 * slide) while the marble runs; render then draws the layers and HUD, aiming at 50 ms per frame.
 * Soft keys arrive separately through keyPressed, which either switches between editing and
 * running through setMarbleRunning or hands control back to the MIDlet. Board cells are shared
 * state: placing a pipe writes value 2, rotating writes the pipe's layer value, and moveMarble
 * reads those same values for collisions.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Implements Runnable so the canvas itself is the body of the game thread made in start, and the
 * same object is the monitor that run waits on between frames.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Used for vibration, the level count, saving progress, moving to other screens and drawing
     * shadowed text.
     */
    private final BEMIDlet midlet;         //midlet link
    /**
     * Off-screen buffer of the GameCanvas; everything is drawn here and shown only when render
     * calls flushGraphics.
     */
    private final Graphics  graphics;       //Graphics objects

    /**
     * run keeps looping only while this equals its own thread, so stop ends the loop by nulling
     * it. volatile makes that write visible to the loop thread without locking.
     */
    private volatile Thread gameThread = null; //game thread safety

    /**
     * Holds only the most recently created pipe; every placed pipe is tracked in crates.
     */
    private PipeSprite      pipe;            //dragable objects sprite
    private BallSprite         marble;            //marble sprite
    private CenteredSprite      goal;            //goal sprite
    private PivotSprite     cursor;        //cursor sprite
    private TiledLayer      board;         //board layer
    private LevelLoader     level;          //level data

    /**
     * Selects the mode each frame in run: true runs updateLevel, false lets keys move the cursor
     * and runs animateCursor. Change it through setMarbleRunning so a launch also schedules a
     * reset.
     */
    private boolean         marbleRunning; //marble running, cursor hidden
    /**
     * Set when the marble is launched and consumed at the start of the next updateLevel, which
     * puts the marble back at the level start.
     */
    private boolean	    resetPending;  //do we need to reset level
    /**
     * Set once the marble centre enters the goal. It stops marble updates, shows button3 and makes
     * the left soft key advance the level; resetLevel clears it.
     */
    private boolean	    goalReached;   //has marble hit the goal?

    /**
     * True while the cursor is locked onto an active pipe: the arrow keys then rotate or re-power
     * that pipe instead of moving the cursor, and animateCursor holds frame 0. Fire and pipe
     * placement set it; fire on an active pipe or removing a pipe clears it.
     */
    private boolean         pushing;       	//also used to activate inactivate pipes
    /**
     * Becomes true in updateLevel once the goal is reached and the clock has elapsed; render then
     * shows the level-clear text.
     */
    private boolean	    levelClear;
    
    /**
     * Direction chosen for the board cell being processed in moveMarble. slide sets it to -1, 0 or
     * 1 per axis, and it goes back to 0 after each cell and at the start of each moveMarble call.
     */
    public int           slideX;        		//track marble slide x
    public int           slideY;        		//track marble slide y

    private Image           crateImage;    		//sprite for crates
    private Image 	    hudImage;
    private Image           boardImage;    		//sprite for boards
    private Image           cursorImage;   		//cursor image
    /**
     * Static, and replaced by whichever theme image each new GameScreen loads.
     */
    public static Image     airImage;            	//air image, the pipe ends
    public static Image	    button1Image;
    public static Image	    button2Image;
    public static Image	    button3Image;

    /**
     * Every placed PipeSprite. The size is capped at maxCrates, and each entry is also inserted
     * into layers and removed from it when deleted.
     */
    private Vector 	    crates = new Vector(); 	//placed crates
    /**
     * Static and rebuilt in the constructor. The cursor, board, marble and goal are appended
     * first, and pipes are inserted later at index 1.
     */
    public static LayerManager layers;   		//layer manager class

    /**
     * Starts at zero duration. moveMarble swaps in a 500 ms timer the first time the goal is hit
     * and sets finished so later hits do not restart it; updateLevel waits for it before showing
     * the level-clear state.
     */
    private CountdownTimer  clock = new CountdownTimer(0L);//for level complete message
    /**
     * Recreated when GAME_A reopens the intro; render closes the intro once it has elapsed.
     */
    private CountdownTimer  introTimer; 		//for intro screen minimum timer
    public boolean          introActive;   		//true = show intro screen  
    /**
     * Holds the highest saved level as a decimal string. keyPressed parses it with
     * Integer.parseInt, which throws NumberFormatException on anything else.
     */
    public RecordStorage  levelInput = new RecordStorage(); //get persistent level data

    /**
     * The state read by getKeyStates in the current frame.
     */
    public int              keyStates      = 0; 	//-- the state of the keys, used to detect key up presses
    /**
     * The key state already acted on. run calls moveCursor only when the current state differs, so
     * a held key acts once per press.
     */
    public int              lastKeys       = 0;   	//-- the last key state

    public int              levelNumber; 		//level number
    /**
     * Per screen instance, so the level-clear song plays at most once per GameScreen unless
     * something else resets it.
     */
    public boolean          songPlayed;    		//don't repeat the intro song
    /**
     * Copied from the MIDlet in the constructor and again in start. It gates music, beeps and
     * vibration.
     */
    public boolean          soundOn;  

    /**
     * Static, set by loadLevel and negated by the constructor for level type 1. moveMarble
     * subtracts it from the marble speed on each floor or tube-top bounce.
     */
    public static int               gravity;       	//level gravity
    /**
     * Pipe limit from the level: placement is refused once crates.size() reaches it, and the HUD
     * shows maxCrates minus the placed count.
     */
    public static int               maxCrates;     	//available crates 
    /**
     * Computed once in the constructor so that the 128-pixel view is centred. For example, a 176
     * by 208 canvas gives offsetX 24 and offsetY 40, and a canvas narrower than 128 gives a
     * negative offset.
     */
    public static int               offsetX; 		//x pos of screen on viewport
    public static int               offsetY; 		//y pos of screen on viewport
    
    /**
     * Marble and cell sizes, cached once the sprites and board exist. The cells are 16 by 16, as
     * created in createBoard.
     */
    private int             marbleWidth;   		//marble width
    private int             marbleHeight;  		//marble height
    private int             cellWidth;     		//board cell width
    private int             cellHeight;    		//board cell height
    
    /**
     * The level colour value. Themes 0 to 4 choose images and HUD colours; other values load the
     * default images and skip the colour switches in render.
     */
    private int		    theme;
    /**
     * Scratch reference shared by every loop over crates; it holds whichever pipe was last
     * visited.
     */
    private PipeSprite currentCrate;

    /**
     * Creates the game screen for the given level and loads the images
     * matching the level's colour theme.
     */
    public GameScreen(BEMIDlet midlet, int levelNumber) throws IOException {
        // Passing true suppresses the normal key events for game keys, so arrows, fire and GAME_A
        // are read by polling getKeyStates in run, while soft keys still reach keyPressed.
        super(true);

        this.midlet = midlet;
        setFullScreenMode(true);
        // The intro screen is shown first, and render closes it once this timer has elapsed.
        introTimer = new CountdownTimer(2000L); //start intro time
        introActive = true;
        
        // Cache the Graphics object
        graphics = this.getGraphics();
        
        // Must run before the theme switch and createBoard, because both read the level object
        // that loadLevel creates.
        loadLevel(levelNumber);
        theme = level.colour;
        // Each theme picks an air image, a board tileset and a cursor image; cursorImage must be
        // set here before createCursor uses it.
        switch (theme){
            case 0: //green
                    airImage = Image.createImage("/res/air.png"); 
                    boardImage = Image.createImage("/res/board2.png");
                    cursorImage = Image.createImage("/res/cursor1.png");
                    break;
            case 1: //blue
                    airImage = Image.createImage("/res/air_blue.png"); 
                    boardImage = Image.createImage("/res/board_blue.png");
                    cursorImage = Image.createImage("/res/cursor1.png");
                    break;
            // Theme 2 reuses the blue air image with the second blue board tileset.
            case 2:
                    airImage = Image.createImage("/res/air_blue.png"); 
                    boardImage = Image.createImage("/res/board_blue2.png");
                    cursorImage = Image.createImage("/res/cursor1.png");
                    break;
            case 3: //red
                    airImage = Image.createImage("/res/air_red.png");
                    boardImage = Image.createImage("/res/board_red.png");
                    cursorImage = Image.createImage("/res/cursor2.png");
                    break;
             // Theme 4 reuses the red air image with the second red board tileset.
             case 4:
                    airImage = Image.createImage("/res/air_red.png");
                    boardImage = Image.createImage("/res/board_red2.png");
                    cursorImage = Image.createImage("/res/cursor2.png");
                    break;
             // Any other colour value gets the same images as theme 0.
             default: //default green
                    airImage = Image.createImage("/res/air.png");
                    boardImage = Image.createImage("/res/board2.png");
                    cursorImage = Image.createImage("/res/cursor1.png");
        }
        // The shared images load after the theme switch and are the same for every theme.
        crateImage = Image.createImage("/res/sab2.png");
        hudImage = Image.createImage("/res/hud.png");
        button1Image = Image.createImage("/res/button1.png");
        button2Image = Image.createImage("/res/button2.png");
        button3Image = Image.createImage("/res/button3.png");  
        
        // Depends on cursorImage, so it must follow the theme switch.
        cursor = createCursor();
        cursor.setPosition(0, 0);
        
        // Each of the three cursor frames is held for three ticks in the order 0, 1, 2, 1, a
        // 12-tick cycle. animateCursor advances it once per editing frame.
        int [] cursorFrames = {0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1};
        cursor.setFrameSequence(cursorFrames);

        marble = createMarble();
        goal = createGoal();
        // The goal's four frames are held four ticks each, a 16-tick cycle. updateLevel advances
        // it, so the goal animates only while the marble runs.
        int [] goalFrames = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
        goal.setFrameSequence(goalFrames);
		
        board = createBoard();

        //create the layers as required
        layers = new LayerManager();
        // LayerManager paints index 0 on top, so the cursor is drawn over the board, the marble
        // and then the goal at the bottom. Pipes inserted at index 1 later fall between the cursor
        // and the board.
        layers.append(cursor);          //cursor layer
        layers.append(board);           //board layer
        layers.append(marble);          //marble layer
        layers.append(goal);            //goal layer
		
        // Read after the sprites and board exist; the collision and clamping code uses these
        // cached values.
        marbleWidth  = marble.getWidth();
        marbleHeight = marble.getHeight();
        cellWidth = board.getCellWidth();
        cellHeight = board.getCellHeight();

        // Places the marble and goal from the level data, so the marble and goal sprites must
        // already exist.
        resetLevel();                      //reset level

        // Level type 1 flips the sign of gravity after loadLevel has stored it; the intro then
        // shows a minus sign for this type.
        if (level.type == 1) gravity *= -1;
        cursor.setPosition(0, 0);        
        
        //pre-calc offset
        offsetX = computeOffsetX();
        // Both offsets use getWidth and getHeight, which reflect the full-screen mode set above.
        offsetY = computeOffsetY();

        soundOn = midlet.soundEnabled;
    }

    /**
     * Called by the MIDlet to signal the MIDlet is about to be made active
     */
     public final synchronized void start() {
        // Re-reads the sound setting each time the screen resumes, so a change made in the MIDlet
        // while paused takes effect.
        soundOn = midlet.soundEnabled;
        // A fresh thread on each start. Any earlier thread sees it is no longer gameThread after
        // its current frame and ends.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called by the MIDlet to signal the MIDlet is about to make inactive.
     */
    public final synchronized void stop() {
        // Neither interrupts nor notifies; the running loop notices within one frame, after at
        // most a 50 ms wait.
        gameThread = null;  
    }

    public final void run() {
        // Captured once so that the loop can compare itself with gameThread, which start and stop
        // replace.
        Thread    thread   = Thread.currentThread();
        long      timeMs;       //time we have to wait for

        try {
            // Ends when stop nulls gameThread or start replaces it.
            while (thread == gameThread) {
                //obtain the time since we started the while loop, the time of
                //which we will take into account when we process the next frame
                //for minimal skew in the time domain.
                timeMs  = System.currentTimeMillis();
                
                //only process game when the game is visible on-screen
                if(isShown()){

                       // Returns a bit set of game-action keys; it is the only input path here for
                       // arrows, fire and GAME_A.
                       keyStates = getKeyStates();
                        // only handle keys once, that is if the pad is still pressed
                        // then we don't handle it but wait until the next up press.

                        if (keyStates != lastKeys) {
                               // lastKeys is cleared before moveCursor, which stores the new state
                               // only in a branch that handled a key. A release (state 0)
                               // therefore leaves lastKeys at 0, and the next press differs again.
                               // For example, holding LEFT for three frames moves the cursor once.
                               lastKeys = 0;
                               // Keys are ignored while the marble runs; only the soft keys
                               // through keyPressed can stop it.
                               if (marbleRunning == false) moveCursor(keyStates);
                        }

                       // marbleRunning true means the marble simulation is running and the
                       // cursor is hidden; false means the player is editing pipes.
                       if (marbleRunning == true) {
                               // Runs the simulation step; tubes are hidden there and shown again
                               // by animateCursor.
                               updateLevel();
                        } else{
                                // In edit mode the cursor animates and the pipes' tubes are made
                                // visible.
                                animateCursor();
                                
                        }
                        // Drawing happens only while the canvas is shown, as does all other
                        // per-frame work.
                        render(graphics);

                }

                //if the time it has taken to update the game is small enough,
                //then we need to sleep a bit, otherwise, we skip the time
                //slicing as there is no need to do it. And don't forget to
                //explicitly relinquish the use of the CPU to other threads.
               
                if ((timeMs = System.currentTimeMillis() - timeMs) < 50) {
                    // wait needs this monitor. With elapsed time under 50 the wait is at least 1
                    // ms, so it is never wait(0), which would block until notified, and nothing
                    // here calls notify. For example, a 12 ms frame waits 38 ms; a 60 ms frame
                    // only yields.
                    synchronized(this) {
                        wait(50-timeMs);
                    }
                }
                else Thread.yield();
            }
        } catch (InterruptedException ie) {}
    }

    /**
     * Callers gate it on soundOn and on the marble speed being above 10.
     */
    public final void vibrate(int millis){
        midlet.vibrate(millis);
    }

    //create the marble sprite
   private final BallSprite createMarble() throws IOException{
        // Frames are 8 by 8, so marbleWidth and marbleHeight are both 8 for the centring
        // arithmetic in moveMarble.
        Image ballImage = Image.createImage("/res/ball.png"); 
        return new BallSprite(ballImage, 8, 8);
    }

    //create the goal sprite
    private final CenteredSprite createGoal() throws IOException{
        // 16 by 16 frames, the same as one board cell.
        Image goalImage = Image.createImage("/res/goal.png");
        return new CenteredSprite(goalImage, 16, 16); 
    }

    //create the cursor sprite
    private final PivotSprite createCursor() throws IOException{
        // Frames are 16 by 16, so each cursor step in moveCursor moves exactly one board cell.
        return new PivotSprite(cursorImage, 16, 16);
    }

    //create the board layer
    private final TiledLayer createBoard() throws IOException{
        //pass TiledLayer our board tiles, colums, rows, tile cell width and height
        TiledLayer board = new TiledLayer(8, 7, boardImage, 16, 16);
        // Row-major map, 8 entries per row; 8 columns and 7 rows of 16-pixel tiles make a 128 by
        // 112 board, leaving the bottom 16-pixel strip of the view for the HUD.
        int[] boardMap = level.map;
        for (int i=0; i<boardMap.length; i++) {
                // Index to column and row. For example, i = 19 gives x = 3 and y = 2. The map must
                // have at most 56 entries, or setCell is given row 7 and throws.
                int x = i % 8;
                int y = (i - x) / 8;
                board.setCell(x, y, boardMap[i]);
        }
        return board;
    }

    /**
     * Called every editing frame from run.
     */
    private final void animateCursor() {
        //animate crate if pushing
        if (pushing)  {
                // While a pipe is being adjusted, the cursor stays on frame 0 instead of cycling.
                cursor.setFrame(0);

        } else {
                // Made visible here because starting the marble in keyPressed hides the cursor.
                cursor.setVisible(true);
                cursor.nextFrame();
        }

        // Shows every pipe's tube again after updateLevel hid them during the run.
        for(int i = 0; i < crates.size(); i++){
                currentCrate = (PipeSprite) crates.elementAt(i);
                currentCrate.setTubeVisible(true);
        }
        // iterate through crates collision detect for above cursor position
        for(int i = 0; i < crates.size(); i++){
                currentCrate = (PipeSprite) crates.elementAt(i);

                if (currentCrate.collidesWith(cursor,false)){
                        return;
                }
        }
    }

    /**
     * Delivers soft keys and other non-game keys; game-action keys are polled in run instead.
     */
    public final void keyPressed(int keyCode) {
        //check for showing intro, any node
        if (introActive == true) {
                // While the intro is up, any key only dismisses it and nothing else happens.
                introActive = false;
        } else {
            // Compares raw key codes, not game actions, so these values are device key codes.
            switch (keyCode) {
                case -7: //right softkey

                        //read the level number from storage
                        this.stop();
                        // Read before saving so the stored level is only ever raised. For example,
                        // stored "3" and a cleared level 5 of 10 saves "5"; clearing the last
                        // level is not saved on this path.
                        int savedLevel = Integer.parseInt(levelInput.readValue());

                        //if higher than current game level, save level #
                        if (goalReached == true && levelNumber < midlet.getLevelCount() && savedLevel < levelNumber)
                                levelInput.saveValue(Integer.toString(levelNumber));

                        //turn sound off if ownly if it's currently playing
                        if (soundOn) SoundPlayer.getInstance().stopMusic();

                        //then send back to startscreen
                        midlet.startNewGame();
                        // The thread was already stopped and the MIDlet has taken over, so nothing
                        // more runs on this screen.
                        break;
                case -6: //left softkey
                	
                        //check if level is complete and there are more levels
                        if (goalReached == true && levelNumber < midlet.getLevelCount()) {
                            // Stops this screen's loop before the MIDlet builds the next level,
                            // then saves progress using the same only-if-higher rule as the right
                            // soft key.
                            this.stop();
                            //read the level number from storage
                            if (Integer.parseInt(levelInput.readValue()) < levelNumber)
                            	levelInput.saveValue(Integer.toString(levelNumber));

                            //turn sound off if currently playing
                            if (soundOn) SoundPlayer.getInstance().stopMusic();

                            //then load next level
                            midlet.loadLevel(levelNumber + 1);
			}

                        //else if level is complete but no more levels, go back
                        if (goalReached == true && levelNumber == midlet.getLevelCount()) {
                            //turn sound off
                            if (soundOn) SoundPlayer.getInstance().stopMusic();
                            // After the last level the MIDlet moves to practice. These three
                            // checks are separate if statements, so the start/stop toggle below
                            // still runs on this screen after either branch.
                            midlet.startPractice();
                        }

                        //else start or stop the marble
                        if (marbleRunning == true) {
                            // Stopping leaves the marble where it is; it is put back only when the
                            // next launch sets resetPending.
                            cursor.setVisible(true);
                            setMarbleRunning(false);
                        } else {
                            // Launching hides the cursor, and setMarbleRunning schedules a reset
                            // so each run starts from the level's start position.
                            cursor.setVisible(false); //hide cursor
                            setMarbleRunning(true);
                        }
                        break;
                case -5: //selectButton
                        // The select key is deliberately handled with no action.
                        break;
            }
        }
    }   //end keypressed
    //-- move the cursor around on the screen
     private final void moveCursor(int keyStates) {
        // The old position is captured once, so each wrap check below compares the old value. A
        // step and a wrap therefore cannot both happen in one call.
        int cursorX = cursor.getX();
        int cursorY = cursor.getY();
        // any key except GAME_A just closes the intro screen
        if (keyStates != 0 && keyStates != GAME_A_PRESSED) {

            // A key that closes the intro is used up: lastKeys records it and the local state
            // becomes 0, so no branch below acts on it.
            if (introActive == true) {
            	introActive = false;  
                lastKeys = keyStates; // the held key is used up, so it does not act on the next frame
                keyStates = 0;
            }
        }
        // Fire either toggles a pipe under the cursor or places a new one. spaceFound marks the
        // cursor square as occupied by a board cell, a pipe or the goal.
        if ((keyStates & FIRE_PRESSED) != 0) {
             boolean spaceFound = false;

            //iterate through the board and find empty spaces
            for(int i = 0; i < board.getColumns(); i++){
                // Checks every non-empty cell for rectangle overlap with the cursor, not just the
                // cell under its top-left corner.
                for(int j = 0; j < board.getRows(); j++){
                       int cell;
                    //if cell > 0 there's something there
                    if ((cell = board.getCell(i, j)) > 0) { 
                        if (cursorX < (cellToX(i)) + cellWidth && cursorY < (cellToY(j)) + cellHeight
                         && cursorX + cursor.getWidth()  > (cellToX(i))
                         && cursorY + cursor.getHeight() > (cellToY(j))) {
                            spaceFound = true;
                            // Beeps for occupied cells other than 2 and 3, the tube values that
                            // moveMarble handles as pipes.
                            if (cell != 2 && cell !=3 && soundOn) SoundPlayer.getInstance().playBeep();
                        }
                    }
                }
            }

            // iterate through crates collision detect for above cursor position
            for(int i = 0; i < crates.size(); i++){
                // A pipe under the cursor counts as occupied without a beep, so that the toggle
                // below can act on it.
                currentCrate = (PipeSprite) crates.elementAt(i);

                if (currentCrate.getX() < cursorX + cursor.getWidth() && currentCrate.getY() < cursorY + cursor.getHeight()
                                && currentCrate.getX() + currentCrate.getWidth()  > cursorX
                                && currentCrate.getY() + currentCrate.getHeight() > cursorY){
                        spaceFound = true;
                }
            }

            // iterate through goal makes sure not placing on top of goal
            if (goal.getX() < cursorX + cursor.getWidth() && goal.getY() < cursorY + cursor.getHeight()
                            && goal.getX() + goal.getWidth()  > cursorX
                            && goal.getY() + goal.getHeight() > cursorY){

                            // The goal's square can never hold a pipe; it beeps like a solid cell.
                            spaceFound = true;

                            if (soundOn) SoundPlayer.getInstance().playBeep();

            }

            // On an occupied square, each overlapping pipe flips between active and inactive, and
            // pushing follows the new state. When only a board cell or the goal is there, nothing
            // changes.
            if (spaceFound) {
                for(int i = 0; i < crates.size(); i++){
                    currentCrate = (PipeSprite) crates.elementAt(i);
                    if (currentCrate.getX() < cursorX + cursor.getWidth() && currentCrate.getY() < cursorY + cursor.getHeight()
                                    && currentCrate.getX() + currentCrate.getWidth()  > cursorX
                                    && currentCrate.getY() + currentCrate.getHeight() > cursorY){
                        if (currentCrate.active == true) {
                            pushing=false;
                            currentCrate.active = false;
                        } else {
                            pushing=true;
                            currentCrate.active = true;
                    	 }
                    }
                }    
            } else {
                // A free square gets a new pipe only while fewer than maxCrates exist; at the
                // limit, fire does nothing.
                if (crates.size() < maxCrates) {
                        pipe = new PipeSprite(crateImage, 16, 16);
                        pipe.setPosition(cursor.getX(), cursor.getY());
                        // The new pipe starts active with pushing set, so the arrow keys act on it
                        // at once instead of moving the cursor.
                        pipe.active = true;
                        pushing = true;
                        pipe.attachSprites();
                        crates.addElement(pipe);
                        // Index 1 keeps the pipe under the cursor (index 0) and above the board.
                        layers.insert(pipe, 1);
                        // The cursor's pixel position maps to its cell; for example, (48, 32) is
                        // cell (3, 2). The cursor moves in 16-pixel steps from 0, so it always
                        // lands on a cell boundary.
                        board.setCell(xToCell(cursor.getX()), yToCell(cursor.getY()), 2); //so marble doesn't colide with pipe cursor space.
                    }
            }
            lastKeys = keyStates; // make a note of the last key pushed

        } else if ((keyStates & LEFT_PRESSED) != 0) {
                // LEFT rotates every active pipe under the cursor by -4 and writes the pipe's new
                // layer value into the board cell, which moveMarble then collides with.
                for(int i = 0; i < crates.size(); i++){
                        currentCrate = (PipeSprite) crates.elementAt(i);
                        if (currentCrate.getX() < cursorX + cursor.getWidth() && currentCrate.getY() < cursorY + cursor.getHeight()
                                        && currentCrate.getX() + currentCrate.getWidth()  > cursorX
                                        && currentCrate.getY() + currentCrate.getHeight() > cursorY){

                                if (currentCrate.active) {
                                    pushing=true;
                                    currentCrate.rotate(-4);
                                    board.setCell(xToCell(cursor.getX()), yToCell(cursor.getY()), currentCrate.layer);					 
                                }
                        }
                }
                // pushing is not cleared here, so while it is still true from an earlier action
                // the cursor stays put.
                if (!pushing){ 
                    if (cursorX > 0) cursor.setPosition(cursor.getX() - cursor.getWidth(), cursor.getY());
                    
                    // Wraps from the left edge to the last column: with a 16-pixel cursor, x goes
                    // from 0 to 112.
                    if (cursorX == 0) cursor.setPosition(viewWidth() - cursor.getWidth(), cursor.getY());
                }
                lastKeys = keyStates; // make a note of the last key pushed

        } else if ((keyStates & RIGHT_PRESSED) != 0) {
                // RIGHT mirrors LEFT with a rotation of +4.
                for(int i = 0; i < crates.size(); i++){
                        currentCrate = (PipeSprite) crates.elementAt(i);
                        if (currentCrate.getX() < cursorX + cursor.getWidth() && currentCrate.getY() < cursorY + cursor.getHeight()
                                        && currentCrate.getX() + currentCrate.getWidth()  > cursorX
                                        && currentCrate.getY() + currentCrate.getHeight() > cursorY){

                                if (currentCrate.active == true) {
                                    pushing=true;
                                    currentCrate.rotate(4);
                                    board.setCell(xToCell(cursor.getX()), yToCell(cursor.getY()), currentCrate.layer);					 
                                }
                        }
                }
                if (!pushing){ 
                	// Steps right until x reaches 112, and the next check uses the old x, so 96
                	// moves to 112 without wrapping.
                	if (cursorX < viewWidth() - cursor.getWidth()) cursor.setPosition(cursor.getX() + cursor.getWidth(), cursor.getY());
                    // Only an old x of 112 wraps back to 0.
                    if (cursorX == viewWidth() - cursor.getWidth()) cursor.setPosition(0, cursor.getY());
                }
                lastKeys = keyStates; // make a note of the last key pushed

        } else if ((keyStates & UP_PRESSED) != 0) {
            // UP raises the power of an active pipe under the cursor; the board cell is left
            // unchanged.
            for(int i = 0; i < crates.size(); i++){
                currentCrate = (PipeSprite) crates.elementAt(i);
                if (currentCrate.getX() < cursorX + cursor.getWidth() && currentCrate.getY() < cursorY + cursor.getHeight()
                                && currentCrate.getX() + currentCrate.getWidth()  > cursorX
                                && currentCrate.getY() + currentCrate.getHeight() > cursorY){

                                if (currentCrate.active == true) {
                                    pushing=true;
                                    currentCrate.setPower(1);
                                }
                }
            }

            if (!pushing){ 
                if (cursorY > 0) cursor.setPosition(cursor.getX(), cursor.getY() - cursor.getHeight());
                // Wrapping from the top goes to y = 128 - 16 - 16 = 96, row 6, the last board row,
                // so the cursor never enters the HUD strip.
                if (cursorY == 0) cursor.setPosition(cursor.getX(), viewHeight() - cursor.getHeight() - cellHeight);
            }

            lastKeys = keyStates; // make a note of the last key pushed

        } else if ((keyStates & DOWN_PRESSED) != 0) {
            // Unlike the other arrows, DOWN moves the cursor before the pipe loop; the overlap
            // test below still uses the old position.
            if (!pushing){ 
            	if (cursorY < viewHeight() - cursor.getHeight() - cellHeight) cursor.setPosition(cursor.getX(), cursor.getY() + cursor.getHeight());
                // Only the last board row (old y = 96) wraps to the top.
                if (cursorY == viewHeight() - cursor.getHeight() - cellHeight) cursor.setPosition(cursor.getX(), 0);
            }
			
            for(int i = 0; i < crates.size(); i++){
                currentCrate = (PipeSprite) crates.elementAt(i);
                if (currentCrate.getX() < cursorX + cursor.getWidth() && currentCrate.getY() < cursorY + cursor.getHeight()
                                && currentCrate.getX() + currentCrate.getWidth()  > cursorX
                                && currentCrate.getY() + currentCrate.getHeight() > cursorY){

                                if (currentCrate.active == true) {
                                    pushing=true;
                                    // Power above 1 is lowered by one. At power 1 or less, the
                                    // pipe is removed: its sprites are detached, it is taken out
                                    // of the layers and crates, and its board cell is cleared to 0
                                    // so that the marble no longer collides there.
                                    if (currentCrate.power > 1){
                                            currentCrate.setPower(-1);
                                    } else {
                                            currentCrate.detachSprites();
                                            layers.remove(currentCrate);
                                            crates.removeElementAt(i);
                                            board.setCell(xToCell(currentCrate.getX()), yToCell(currentCrate.getY()), 0);
                                            // Clearing pushing frees the cursor now that the pipe
                                            // it was locked onto is gone.
                                            pushing=false;
                                    }
                                }	
                   }
            }
            lastKeys = keyStates; // make a note of the last key pushed
        } else if ((keyStates & GAME_A_PRESSED) != 0) {
            // GAME_A reopens the intro with a fresh 2-second timer; pressing it while the intro is
            // up does nothing.
            if (!introActive) {
            	introActive = true;
            	introTimer = new CountdownTimer(2000L); //start intro time
            }
             lastKeys = keyStates; // make a note of the last key pushed
        } 
    }

    /**
     * Restores the level's start position, direction, speed and goal position. Pipes and board
     * cells placed by the player stay as they are.
     */
    private final void resetLevel() {
            //make sure the goal is not hit
            this.resetPending = false;
            this.goalReached = false;
            this.levelClear = false;
            marble.placeAt(level.startX, level.startY);
            marble.setVelocity(level.directionX, level.directionY);
            marble.setSpeed(level.speed);
            goal.setPosition(level.goalX, level.goalY); 
    }

    /**
     * Only level data, gravity and the pipe limit change here. The type 1 sign flip, theme images
     * and board built from the level are applied in the constructor.
     */
    public final void loadLevel(int levelNumber){
            this.levelNumber = levelNumber;
            level = new LevelLoader();
            level.loadLevel(levelNumber);

            gravity = level.gravity;
            // Copied into a static, which the HUD, moveCursor and any other reader share.
            maxCrates = level.maxSab; //update Max Crates
    }

    /**
     * One simulation tick, called from run while the marble is running.
     */
    private final void updateLevel() {
       for(int i = 0; i < crates.size(); i++){
                  currentCrate = (PipeSprite) crates.elementAt(i);
                  // Tubes are hidden during the run and shown again by animateCursor in edit mode.
                  currentCrate.setTubeVisible(false);
          }
         if (resetPending) {
             // The reset runs before the first update of a launch, so the marble starts from the
             // level start.
             resetLevel();
         }

        //   proceed if goal has not been reached
        if (goalReached == false) {
              // The marble moves first and is then corrected against walls, board and goal in
              // moveMarble; once the goal is reached, both stop.
              marble.update();
              moveMarble();
        }
        goal.nextFrame();

        //we need to loop through the array to find any active sprites
        //and let them push the marble
        for(int i = 0; i < crates.size(); i++){
            currentCrate = (PipeSprite) crates.elementAt(i);
            // Each pipe gets the marble every tick, after moveMarble has resolved collisions.
            currentCrate.pushBall(marble);
        }

        //set the level complete to true if goal reached and time lapsed
        if (goalReached == true && clock.isElapsed()){
            // The song number comes from level parity: level 3 gives 3 % 2 = 1, "song1"; level 4
            // gives 0, "song2".
            if (!songPlayed && soundOn) {

                //check if even or odd level number
                int songNumber;
                if (levelNumber % 2 > 0) songNumber = 1; else songNumber = 2;

                SoundPlayer.getInstance().playMusic("song" + songNumber);
                songPlayed = true;
            }
             // Once set, render shows "Level Clear" on every frame while the marble is running.
             levelClear = true;
             // Setting the duration to 0 after the clear has been handled; this runs on each tick
             // after the goal.
             clock.duration = 0;
        }
    }

    /**
     * Resolves the marble against the screen edges, then against each overlapping board cell, then
     * against the goal, in that order.
     */
    private final void moveMarble() {
        // One axis object is reused for every bounce in this call, and set just before each
        // bounceOff.
        final Vector2 axis = new Vector2();
        // Restitution value passed to every bounceOff call in this method.
        int restitution = 39321;

        /**********************************************
             ball flight colission detection
             **********************************************/

          if (marble.getX() < 0) {
               // Left wall: bounce along +x and clamp to x = 0. The edge checks are separate ifs,
               // so a corner can bounce on two axes in one tick.
               if (marble.getSpeed() > 10 && soundOn) this.vibrate(200);
               axis.set(1, 0);
               marble.bounceOff(axis, restitution);
               marble.setFixedX(0);
          } if (marble.getX() + marbleWidth > viewWidth()) {		
               // Right wall: with an 8-pixel marble, x is clamped to 128 - 8 = 120.
               if (marble.getSpeed() > 10 && soundOn) this.vibrate(200);
               axis.set(-1, 0);
               marble.bounceOff(axis, restitution);
               marble.setFixedX(viewWidth() - marbleWidth);
          } if (marble.getY() < 0) {
               // Top wall: bounce along +y and clamp to y = 0.
               if (marble.getSpeed() > 10 && soundOn) this.vibrate(200);
               axis.set(0, 1);
               marble.bounceOff(axis, restitution);
               marble.setFixedY(0);
         } if (marble.getY() + marbleHeight > viewHeight() - cellHeight) {
               // Rearranged, the marble bounces only while speed > 2 * gravity + 65536; each
               // bounce then removes gravity from the speed. Slower marbles stop and rest on the
               // floor.
               if (marble.getSpeedFixed() - gravity - 65536 > gravity) { 
                       if (marble.getSpeed() > 10 && soundOn) this.vibrate(200);
                       axis.set(0, -1);
                       marble.bounceOff(axis, restitution);
                       marble.setFixedY(viewHeight() - marbleHeight - cellHeight);
                       marble.setSpeed(marble.getSpeedFixed() - gravity);
               } else { 
                       // Below the threshold the marble comes to rest on the floor line instead of
                       // bouncing.
                       marble.setSpeed(0); 
                       marble.setFixedY(viewHeight() - marbleHeight - cellHeight); 
               }
         }
        /**********************************************
         board colission detection
         **********************************************/

            int ballX = marble.getX();
            // The cell holding the marble centre is compared with each colliding cell to choose
            // the slide direction. For example, the marble at (37, 20) has its centre at (41, 24),
            // which is cell (2, 1).
            int ballY = marble.getY();
            int ballCenterX = xToCell(ballX + marble.getWidth() / 2);
            int ballCenterY = yToCell(ballY + marble.getHeight() / 2);
            slideX = 0;
            // Cleared before the board loop so no direction from the previous tick carries over.
            slideY = 0;

            //iterate through the board to detect collision
            for (int i = 0; i < board.getColumns(); i++) {
                    // Every cell is tested, so several cells can each apply a bounce in the same
                    // tick.
                    for (int j = 0; j < board.getRows(); j++) {
                            int cell;
                            // Check area around marble not just cell
                            if ((cell = board.getCell(i, j)) > 0) {
                                // A rectangle test with inclusive edges, so a marble just touching
                                // a cell counts. The pixel-level collidesWith below then confirms
                                // contact with any non-empty tile of the board.
                                if (ballX <= cellToX(i) + cellWidth && ballY <= cellToY(j) + cellHeight 
                                && (ballX + marbleWidth) >=  cellToX(i) && (ballY + marbleHeight) >= cellToY(j)) {
                                      if (marble.collidesWith(board, true)) {

                                              if (marble.getSpeed() > 10 && soundOn)
                                                      this.vibrate(200);

                                              // The cell value chooses the response: 2 and 3 are
                                              // tubes, four groups of three values set diagonal
                                              // slides, and anything else uses slide.
                                              switch (cell) {
                                                      case 2: //pipe go down
                                                              // After reset, the position and centre cell are
                                                              // re-read so slide sees the marble's current cell.
                                                              marble.reset();
                                                              ballX  = marble.getX();
                                                              ballY = marble.getY(); 
                                                              ballCenterX = xToCell(ballX + marble.getWidth() / 2);
                                                              ballCenterY = yToCell(ballY + marble.getHeight() / 2);
                                                              slide(ballCenterX, ballCenterY, i, j);

                                                              //tubes lock marble
                                                              if (ballCenterX == i && ballCenterY + 1 == j){
                                                               	// A marble centred directly above or below a value-2
                                                               	// cell is locked to x = 16 * i + 4 with no velocity;
                                                               	// for i = 3 that is x = 52.
                                                               	marble.setFixedX(cellToX(i) + marbleWidth/2);
                                                               	marble.setVelocityX(0);
                                                               	marble.setVelocityY(0);
                                                              }
                                                              if (ballCenterX == i && ballCenterY - 1 == j){
                                                               	marble.setFixedX(cellToX(i) + marbleWidth/2);
                                                               	marble.setVelocityX(0);
                                                               	marble.setVelocityY(0);
                                                              }
                                                              break;
                                                      case 3: // pipe go right
                                                              marble.reset();
                                                              ballX = marble.getX();
                                                              ballY = marble.getY(); 
                                                              ballCenterX = xToCell(ballX + marble.getWidth() / 2);
                                                              ballCenterY = yToCell(ballY + marble.getHeight() / 2);
                                                              slide(ballCenterX, ballCenterY, i, j);

                                                              //tubes lock marble
                                                              if (ballCenterX + 1 == i && ballCenterY == j){
                                                               	// Horizontal counterpart for value 3: a marble
                                                               	// centred beside the cell is locked to y = 16 * j +
                                                               	// 4 with no velocity.
                                                               	marble.setFixedY(cellToY(j) + marbleHeight/2);
                                                               	marble.setVelocityX(0);
                                                               	marble.setVelocityY(0);
                                                              }
                                                              if (ballCenterX - 1 == i && ballCenterY == j){
                                                               	marble.setFixedY(cellToY(j) + marbleHeight/2);
                                                               	marble.setVelocityX(0);
                                                               	marble.setVelocityY(0);
                                                              }
                                                              break;
                                                      // These three values share one response. The
                                                      // diagonal test uses the centre cell computed before
                                                      // reset, and slide is the fallback when the test
                                                      // does not match.
                                                      case 9:
                                                      case 25:
                                                      case 33:
                                                              //slide left
                                                              marble.reset();
                                                              // Only a marble centred in this cell and below its
                                                              // top edge gets the diagonal (-1, +1).
                                                              if (ballCenterX == i && ballCenterY == j && marble.getX() < cellToX(i) + cellWidth && marble.getY() > cellToY(j)) {
                                                              		slideX = -1;
                                                              		slideY = 1;
                                                              }
                                                              if (slideX == 0 && slideY == 0) {
                                                                      ballX = marble.getX();
                                                                      ballY = marble.getY(); 
                                                                      ballCenterX = xToCell(ballX + marble.getWidth() / 2);
                                                                      ballCenterY = yToCell(ballY + marble.getHeight() / 2);
                                                                      slide(ballCenterX, ballCenterY, i, j);
                                                              }
                                                              break;
                                                      // Same pattern as the group above, with the
                                                      // direction (+1, +1) when the marble is right of the
                                                      // cell's left edge and below its top.
                                                      case 10:
                                                      case 26:
                                                      case 34:
                                                              //slide right
                                                              marble.reset();
                                                              if (ballCenterX == i && ballCenterY == j && marble.getX() > cellToX(i) && marble.getY() > cellToY(j)){
                                                                      slideX = 1;
                                                                      slideY = 1;
                                                              }
                                                              if (slideX == 0 && slideY == 0) {
                                                                      ballX = marble.getX();
                                                                      ballY = marble.getY(); 
                                                                      ballCenterX = xToCell(ballX + marble.getWidth() / 2);
                                                                      ballCenterY = yToCell(ballY + marble.getHeight() / 2);
                                                                      slide(ballCenterX, ballCenterY, i, j);
                                                              }
                                                              break;	
                                                      // Same pattern with the direction (-1, -1).
                                                      case 11:
                                                      case 27:
                                                      case 35:
                                                              //slide left
                                                              marble.reset();
                                                              if (ballCenterX == i && ballCenterY == j && marble.getX() < cellToX(i) + cellWidth && marble.getY() < cellToY(j) + cellHeight){
                                                                      slideX = -1;
                                                                      slideY = -1;
                                                              }
                                                              if (slideX == 0 && slideY == 0) {
                                                                      ballX = marble.getX();
                                                                      ballY = marble.getY(); 
                                                                      ballCenterX = xToCell(ballX + marble.getWidth() / 2);
                                                                      ballCenterY = yToCell(ballY + marble.getHeight() / 2);
                                                                      slide(ballCenterX, ballCenterY, i, j);
                                                              }
                                                              break;
                                                      // Same pattern with the direction (+1, -1).
                                                      case 12:
                                                      case 28:
                                                      case 36:
                                                              //slide right
                                                              marble.reset();
                                                              if (ballCenterX == i && ballCenterY == j && marble.getX() > cellToX(i) && marble.getY() < cellToY(j) + cellHeight){
                                                                      slideX = 1;
                                                                      slideY = -1;
                                                              } 
                                                              if (slideX == 0 && slideY == 0) {
                                                                      ballX = marble.getX();
                                                                      ballY = marble.getY(); 
                                                                      ballCenterX = xToCell(ballX + marble.getWidth() / 2);
                                                                      ballCenterY = yToCell(ballY + marble.getHeight() / 2);
                                                                      slide(ballCenterX, ballCenterY, i, j);
                                                              }
                                                              break;

                                                      // Solid cells push the marble out to the
                                                      // neighbouring side through slide, which also clamps
                                                      // its position.
                                                      default:
                                                              marble.reset();
                                                              ballX = marble.getX();
                                                              ballY = marble.getY(); 
                                                              ballCenterX = xToCell(ballX + marble.getWidth() / 2);
                                                              ballCenterY = yToCell(ballY + marble.getHeight() / 2);
                                                              slide(ballCenterX, ballCenterY, i, j);
                                                              break;
                                              }

                                              //make sure the ball doesn't leak past center of the tube
                                              if (cell == 2 && ballCenterX == i && ballCenterY == j){
                                                      // A marble centred inside a value-2 cell keeps only
                                                      // vertical motion and is centred at x = 16 * i + 8 -
                                                      // 4.
                                                      marble.setVelocityX(0);
                                                      marble.setFixedX(cellToX(i) + cellWidth/2 - marbleWidth/2);
                                              }

                                              // A marble centred inside a value-3 cell keeps only
                                              // horizontal motion and is centred at y = 16 * j + 8
                                              // - 4.
                                              if (cell == 3 && ballCenterX == i && ballCenterY == j){
                                                      marble.setVelocityY(0);
                                                      marble.setFixedY(cellToY(j) + cellHeight/2 - marbleHeight/2);
                                              }

                                              //fall into tube here
                                              if (slideX == 0 && slideY == -1){
                                                      //adds gravity to marble
                                                      if (marble.getSpeedFixed() - gravity - 65536 > gravity) {
                                                              // A marble resting on top of a cell (slide gave
                                                              // straight up) bounces only while speed > 2 *
                                                              // gravity + 65536, as on the floor; each bounce
                                                              // loses gravity.
                                                              axis.set(0, slideY);
                                                              marble.bounceOff(axis, restitution);
                                                              marble.setSpeed(marble.getSpeedFixed() - gravity);
                                                              // Zeroed so the general bounce below does not bounce
                                                              // the marble a second time.
                                                              slideY = 0;
                                                      } else {
                                                              // Too slow to bounce: the marble stops and sits on
                                                              // the cell top at y = 16 * j - 8. On values 11 and
                                                              // 12, a diagonal downward velocity is set instead.
                                                              slideY = 0;
                                                              slideX = 0;
                                                              marble.setSpeed(0);
                                                              marble.setFixedY(cellToY(j)-marbleHeight);
                                                              if (cell == 11) marble.setVelocity(-1, 1);
                                                              if (cell == 12) marble.setVelocity(1, 1);
                                                      }
                                              }

                                              //change marble direction here
                                              if (slideX != 0 || slideY != 0) {
                                                      // Any direction still set becomes the bounce axis.
                                                      // For example, slide (-1, 0) bounces the marble back
                                                      // to the left after it is clamped to 16 * i - 8.
                                                      axis.set(slideX, slideY);
                                                      marble.bounceOff(axis, restitution);
                                              }
                                              // Reset so that the next cell in the loop starts
                                              // with no direction.
                                              slideX = 0;
                                              slideY = 0;
                                      } 
                            } 
                      }
              } 
            }

              /**********************************************
                 Goal colission detection
              **********************************************/

              if(marble.getX() + marble.getWidth()/2 <= goal.getX() + goal.getWidth() && marble.getY() + marble.getHeight()/2 <= goal.getY() + goal.getHeight() &&
                 marble.getX() + marble.getWidth()/2 >= goal.getX() && marble.getY() + marble.getHeight()/2 >= goal.getY()){ 

                      // Reached when the marble centre lies inside the goal rectangle, edges
                      // included. The marble is snapped, stopped and marked as arrived.
                      marble.setPosition(goal.getX() + marbleWidth/2, goal.getY() + marbleHeight/2);
                      marble.setSpeed(0);
                      goalReached = true;

                      //start countdown
                      if (!clock.finished){
                        // The 500 ms delay before level clear starts only once; finished blocks
                        // later restarts.
                        clock = new CountdownTimer(500L); //start loop
                        clock.finished = true;
                      }
              }
            }

            /**
             * Picks the slide direction from where the marble's centre cell (ballCenterX,
             * ballCenterY) lies relative to the colliding cell (i, j). If neither an edge nor a
             * corner neighbour matches, slideX and slideY stay as they were.
             */
            private final void slide(int ballCenterX, int ballCenterY, int i, int j){
                      // Centre one cell left: push left and clamp the marble flush against the
                      // cell's left edge, x = 16 * i - 8.
                      if (ballCenterX == i - 1 && ballCenterY == j) {
                              slideX = -1;
                              slideY = 0;
                              marble.setFixedX(cellToX(i)-marbleWidth);
                      }
                      // Centre one cell right: push right and clamp at the cell's right edge, x =
                      // 16 * i + 16.
                      if (ballCenterX == i + 1  && ballCenterY == j) {
                              slideX = 1;
                              slideY = 0;
                              marble.setFixedX(cellToX(i) + cellWidth);
                      }
                      // Centre one cell above: push up and clamp on top, y = 16 * j - 8.
                      // moveMarble treats (0, -1) as landing on the cell.
                      if (ballCenterX == i && ballCenterY == j - 1) {
                              slideY = -1;
                              slideX = 0;
                              marble.setFixedY(cellToY(j)-marbleHeight);
                      }
                      // Centre one cell below: push down and clamp under the cell, y = 16 * j +
                      // 16.
                      if (ballCenterX == i && ballCenterY == j + 1) {
                              slideY = 1;
                              slideX = 0;
                              marble.setFixedY(cellToY(j) + cellHeight);
                      }
                      // For corner neighbours, the two cells that share an edge with both the
                      // marble cell and (i, j) decide the direction. When both are empty or both
                      // are filled, the result is the pure diagonal.
                      if (ballCenterX == i - 1  && ballCenterY == j - 1 && board.getCell(i - 1, j) == 0 && board.getCell(i, j - 1) == 0){
                              slideX = -1;
                              slideY = -1;
                      }
                      if (ballCenterX == i - 1  && ballCenterY == j - 1 && board.getCell(i - 1, j) != 0 && board.getCell(i, j - 1) != 0){
                              slideX = -1;
                              slideY = -1;
                      }
                      // Up-left corner with only the side cell (i - 1, j) filled: the push is
                      // straight up.
                      if (ballCenterX == i - 1  && ballCenterY == j - 1 && board.getCell(i - 1, j) != 0 && board.getCell(i, j - 1) == 0){
                              slideX = 0;
                              slideY = -1;
                      }
                      // Up-left corner with only the cell above (i, j - 1) filled: the push is
                      // straight left.
                      if (ballCenterX == i - 1  && ballCenterY == j - 1 && board.getCell(i - 1, j) == 0 && board.getCell(i, j - 1) != 0){
                              slideX = -1;
                              slideY = 0;
                      }
                      // Down-left corner cases follow; later matching ifs overwrite earlier ones,
                      // but within one corner only one of the four can match.
                      if (ballCenterX == i - 1  && ballCenterY == j + 1 && board.getCell(i - 1, j) == 0 && board.getCell(i, j + 1) == 0){
                              slideX = -1;
                              slideY = 1;
                      }
                      if (ballCenterX == i - 1  && ballCenterY == j + 1 && board.getCell(i - 1, j) != 0 && board.getCell(i, j + 1) != 0){
                              slideX = -1;
                              slideY = 1;
                      }
                      // Down-left corner with only the side cell (i - 1, j) filled: the push is
                      // straight down.
                      if (ballCenterX == i - 1  && ballCenterY == j + 1 && board.getCell(i - 1, j) != 0 && board.getCell(i, j + 1) == 0){
                              slideX = 0;
                              slideY = 1;
                      }
                      if (ballCenterX == i - 1  && ballCenterY == j + 1 && board.getCell(i - 1, j) == 0 && board.getCell(i, j + 1) != 0){
                              slideX = 1;
                              slideY = 0;
                      }
                      // Up-right corner: both neighbours empty or both filled give (+1, -1).
                      if (ballCenterX == i + 1  && ballCenterY == j - 1 && board.getCell(i + 1, j) == 0 && board.getCell(i, j - 1) == 0){
                              slideX = 1;
                              slideY = -1;
                      }
                      if (ballCenterX == i + 1  && ballCenterY == j - 1 && board.getCell(i + 1, j) != 0 && board.getCell(i, j - 1) != 0){
                              slideX = 1;
                              slideY = -1;
                      }
                      // Up-right corner with only the side cell (i + 1, j) filled: the push is
                      // straight up.
                      if (ballCenterX == i + 1  && ballCenterY == j - 1 && board.getCell(i + 1, j) != 0 && board.getCell(i, j - 1) == 0){
                              slideX = 0;
                              slideY = -1;
                      }
                      // Up-right corner with only the cell above (i, j - 1) filled: the push is
                      // straight right.
                      if (ballCenterX == i + 1  && ballCenterY == j - 1 && board.getCell(i + 1, j) == 0 && board.getCell(i, j - 1) != 0){
                              slideX = 1;
                              slideY = 0;
                      }
                      // Down-right corner: both neighbours empty or both filled give (+1, +1).
                      if (ballCenterX == i + 1  && ballCenterY == j + 1 && board.getCell(i + 1, j) == 0 && board.getCell(i, j + 1) == 0) {
                              slideX = 1;
                              slideY = 1;
                      }
                      if (ballCenterX == i + 1  && ballCenterY == j + 1 && board.getCell(i + 1, j) != 0 && board.getCell(i, j + 1) != 0) {
                              slideX = 1;
                              slideY = 1;
                      }
                      // Down-right corner with only the side cell (i + 1, j) filled: the push is
                      // straight down.
                      if (ballCenterX == i + 1  && ballCenterY == j + 1 && board.getCell(i + 1, j) != 0 && board.getCell(i, j + 1) == 0) {
                              slideX = 0;
                              slideY = 1;
                      }
                      // Down-right corner with only the cell below (i, j + 1) filled: the push is
                      // straight right.
                      if (ballCenterX == i + 1  && ballCenterY == j + 1 && board.getCell(i + 1, j) == 0 && board.getCell(i, j + 1) != 0) {
                              slideX = 1;
                              slideY = 0;
                      }
                } 

             /*****************
             	Math Functions
              *****************/

              public final int cellToX(int coord){
                      // Cell index to pixel; column 3 starts at x = 48.
                      return cellWidth*coord;
              }

              public final int cellToY(int coord){
                      return cellHeight*coord;
              }

              public final int xToCell(int coord){
                      // Integer division truncates toward zero: x = 47 gives column 2, and x from
                      // -15 to -1 also gives 0.
                      return coord/ cellWidth;
              }

              public final int yToCell(int coord){
                      return coord/ cellHeight;
              }

             //returns the left X pixel offset to draw game on viewport
             public final int computeOffsetX() {
                    // Centres the fixed 128-pixel view; the result is negative on canvases
                    // narrower than 128.
                    return (getWidth() - viewWidth()) / 2;
             }

             //returns the top Y pixel offset to draw game on viewport
             public final int computeOffsetY() {
                    return (getHeight() - viewHeight()) / 2;
             }

             public final int viewWidth() {
                    // The playfield size is fixed at 128. The board takes 112 pixels of the height
                    // and the HUD strip the bottom 16.
                    return 128;
            }

            public final int viewHeight() 
            	{   return 128;       }

            /*****************
             	Drawing Functions
              *****************/

            private final void render(final Graphics graphics) {
                    // These locals shadow viewWidth() and viewHeight(): they hold the whole canvas
                    // size, while the method calls return the 128-pixel playfield, and both forms
                    // are used below.
                    final int viewWidth  = getWidth();
                    final int viewHeight = getHeight();

                    //clear the background with white
                    graphics.setColor(0xFFFFFF);
                    // Clears the whole canvas, including any margin around the centred playfield.
                    graphics.fillRect(0, 0, viewWidth, viewHeight);
                    // Draws the layers in LayerManager order at the centring offset.
                    layers.paint(graphics,offsetX,offsetY);
                                // HUD strip colour per theme; other theme values leave the current
                                // colour.
                                switch (theme){
                                    case 0: 
                                        graphics.setColor(0xE1E1E1);
                                            break;
                                    case 1: 
                                        graphics.setColor(0x3395E1);
                                             break;
                                    case 2: 
                                        graphics.setColor(0x246FBA);
                                            break;
                                    case 3: 
                                        graphics.setColor(0xE12525);
                                            break;
                                    case 4: 
                                        graphics.setColor(0xE42424);
                                            break;
                                }
                   // The strip covers the bottom cell row of the view, from y = 112 + offsetY, 128
                   // pixels wide and as tall as the crate image.
                   graphics.fillRect(offsetX, viewHeight()-cellHeight+offsetY, viewWidth(), crateImage.getHeight());
                   graphics.setColor(0xFFFFFF);

                    // The pipe counter is shown only while editing.
                    if (!marbleRunning) {
                            
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            // The HUD image ends at the playfield's horizontal centre and sits on
                            // its bottom edge.
                            graphics.drawImage(hudImage, offsetX + viewWidth() / 2 - hudImage.getWidth(), viewHeight() + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                            // Remaining pipes are drawn from the centre; for example, maxCrates 5
                            // with 2 placed shows "x3".
                            graphics.drawString("x" + (maxCrates - crates.size()), offsetX + viewWidth() / 2, offsetY + viewHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    }
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // The label is anchored to the playfield's bottom-right corner, two pixels
                    // above the bottom.
                    graphics.drawString("Menu ", offsetX + viewWidth(), offsetY + viewHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
                 
                    // The left button image reflects the left soft key's current action: button1
                    // while editing, button2 while running, button3 once the goal is reached.
                    if (!goalReached){
                    	if (!marbleRunning)graphics.drawImage(button1Image, offsetX + 2, viewHeight() + offsetY  - cellHeight, Graphics.TOP | Graphics.LEFT);
                    	else graphics.drawImage(button2Image, offsetX + 2 , viewHeight() + offsetY - cellHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(button3Image, offsetX + 2, viewHeight() + offsetY  - cellHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    
                   graphics.setColor(0x000000);
                   // A black line separates the board from the HUD strip at y = 112 + offsetY.
                   graphics.drawLine(offsetX, viewHeight() - cellHeight + offsetY, viewWidth() + offsetX, viewHeight() - cellHeight + offsetY);

                    graphics.setColor(0x000000);
                    // The 128-pixel playfield is outlined when the canvas is larger in both
                    // directions; otherwise the canvas edge is outlined, inset so that the right
                    // and bottom lines fall inside it.
                    if (viewWidth > 128 && viewHeight > 128)
                                graphics.drawRect(offsetX, offsetY, viewWidth(), viewHeight());
                    else
                    graphics.drawRect(0, 0, viewWidth - 1, viewHeight - 1);

                    // Each theme uses one of the other themes' colours for the text; other theme
                    // values keep the black set above.
                    if (marbleRunning && levelClear) {
                                    switch (theme){
                                        case 0:graphics.setColor(0x3395E1);
                                                    break;
                                        case 1: graphics.setColor(0xE42424);
                                                    break;
                                        case 2: graphics.setColor(0xE12525);
                                                    break;
                                        case 3: graphics.setColor(0x246FBA);
                                                    break;
                                        case 4: graphics.setColor(0x3395E1);
                                                    break;
                                    }
                                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                                    int x = viewWidth/2;
                                    int y = viewHeight/2;
                                    // Centred on the whole canvas, not on the playfield.
                                    midlet.drawShadowedText("Level Clear", graphics, x, y, 1, true, true);
                    }

                    // The intro covers the whole canvas in the theme colour and is drawn last, so
                    // it hides everything painted above.
                    if (introActive) {
                                 switch (theme){
                                        case 0: graphics.setColor(0xE1E1E1);
                                                    break;
                                        case 1: graphics.setColor(0x3395E1);
                                                    break;
                                        case 2: graphics.setColor(0x246FBA);
                                                    break;
                                        case 3: graphics.setColor(0xE12525);
                                                    break;
                                        case 4: graphics.setColor(0xE42424);
                                                    break;
                                    }
                                  graphics.fillRect(0, 0, viewWidth, viewHeight);

                                  int x = viewWidth/2;
                                  int y = viewHeight/2;
                                  graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                                  graphics.setColor(0xFFFFFF);
                                  // The level title is drawn around the canvas centre, followed by
                                  // the gravity, start speed and sound lines.
                                  midlet.drawShadowedText("Level " + levelNumber, graphics, x, y, -1, true, false);
                                  
                                  graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                  // Level type 1 shows a minus sign to match the gravity the
                                  // constructor negated.
                                  if (level.type == 1) midlet.drawShadowedText("Gravity      -" + level.gravityText, graphics, x, y, 1, false, false);
                                  else midlet.drawShadowedText("Gravity       " + level.gravityText, graphics, x, y, 1, false, false);
                                  midlet.drawShadowedText("Start Speed " + FixedMath.format(level.speed), graphics, x, y, 2, false, false);

                                  if (soundOn) midlet.drawShadowedText("Sound On", graphics, x, y, 3, false, false); 
                                  else midlet.drawShadowedText("Sound Off", graphics, x, y, 3, false, false); 

                                  graphics.setColor(0x000000);
                                  // Same border rule as above, redrawn because the intro fill
                                  // covered it.
                                  if (viewWidth > 128 && viewHeight > 128)
                                        graphics.drawRect(offsetX, offsetY, viewWidth(), viewHeight());
                                    else
                                       graphics.drawRect(0, 0, viewWidth - 1, viewHeight - 1);

                                    // The intro timer is checked only here, so it closes on the
                                    // first frame drawn after 2 seconds; any key can close it
                                    // sooner.
                                    if (introTimer.isElapsed()) introActive = false;
                }

                graphics.setColor(0x000000);
                // Copies the off-screen buffer to the display; nothing drawn above appears without
                // it.
                this.flushGraphics();
            }

            /**
             * Starting the marble always asks for a level reset on the next simulation tick.
             */
            public final void setMarbleRunning(boolean on){
                    // Stopping only clears the flag; the marble keeps its position until the next
                    // launch.
                    this.marbleRunning = on;
                    if (marbleRunning) {
                            // The reset itself is deferred to the next updateLevel, which runs on
                            // the game thread rather than in the key callback.
                            this.resetPending = true;
                    }
            }

    }   //end class
