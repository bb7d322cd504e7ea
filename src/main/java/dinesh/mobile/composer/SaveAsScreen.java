/*
 * Asks for a name of up to 32 characters: OK passes the text to EditCanvas.saveAsScreenDone, while
 * back and cancel each have their own callback and get no text.
 */
package dinesh.mobile.composer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class SaveAsScreen extends TextBox
	implements CommandListener
{
	private final EditCanvas editCanvas;

	SaveAsScreen(EditCanvas editCanvas)
	{
		super("L\u01b0u nh\u01b0", "", 32, TextField.ANY);
		this.editCanvas = editCanvas;
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(new Command("Quay v\u1ec1", Command.BACK, 0));
		addCommand(new Command("H\u1ee7y", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public void commandAction(Command com, Displayable dis)
	{
		if (com.getCommandType() == Command.OK) {
			editCanvas.saveAsScreenDone(getString());
		} else if (com.getCommandType() == Command.BACK) {
			// Back and cancel are told apart by command type, so EditCanvas can handle them
			// differently.
			editCanvas.saveAsScreenBack();
		} else editCanvas.saveAsScreenCancel();
	}
}
