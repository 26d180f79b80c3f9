/*
 * Shows the game's play instructions as one text item on a Form with a single Back command; the
 * form is its own listener and returns through returnFromInstructions, which restarts the menu
 * thread that showInstructions stopped before showing this screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
* <p>Assists the user by showing all game instructions.</p>
*/
public final class InstructionsForm extends Form implements CommandListener
{
    private final BEMIDlet game;
    private final Command backCommand;

    public InstructionsForm(BEMIDlet game)
    {
        super("Instructions");
        this.game = game;

        // The explicit newlines force line breaks in the StringItem at these points.
        append(new StringItem(null, "" +
"The object of the game is to help the ball escape\n" +
"each level through the portal. To do this you\n" +
"need to place pipes which can suck the ball\n" +
"on one end and blow the ball on the other. Use\n" +
"the direction keys to move the cursor, place a\n" +
"tube by pushing the fire button. Once placed use\n" +
"the left and right key to rotate the pipe. The up\n" +
"key will increase the pipes power. The down\n" +
"key will decrease the power or remove the\n" +
"pipe. Once you've placed the pipes use the left\n" +
"menu key to start the game. To stop hit the\n" +
"left menu key again. Good luck!"
        ));

		backCommand = new Command("Back", Command.BACK, 1);

		addCommand(backCommand);
		setCommandListener(this);

    }

	/**
	 * Any command ends the screen, whatever c is; Back is the only one registered.
	 */
	public final void commandAction(Command c, Displayable s)
	{
		game.returnFromInstructions();

	}

}
