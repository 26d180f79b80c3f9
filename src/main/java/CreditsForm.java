/*
 * Builds a Form holding a fixed credits text and one Back command; the form is its own listener,
 * and any command hands control to returnFromCredits, which restarts the menu thread and shows the
 * menu again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
* <p>Shows the game credits.</p>
*/
public final class CreditsForm extends Form implements CommandListener
{
    private final BEMIDlet game;
    private final Command backCommand;

    public CreditsForm(BEMIDlet game)
    {
        super("Credits");
        this.game = game;

        append(new StringItem(null, "" +
"Game Design\n----------------\n" +
"Sam Porter\n" +
"\n" +
"Programming\n" +
"----------------\n" +
"Sam Porter\n" +
"Lee Carver\n" +
"\n" +
"Graphics\n" +
"----------------\n" +
"Jordan Finch\n" +
"Sam Porter"
));

		backCommand = new Command("Back", Command.BACK, 1);

		addCommand(backCommand);
		setCommandListener(this);

    }

	/**
	 * Which command fired is ignored, since Back is the only one added.
	 */
	public final void commandAction(Command c, Displayable s)
	{
		game.returnFromCredits();

	}

}
