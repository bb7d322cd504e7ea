/*
 * A text box for editing a pattern string: OK passes the edited text to
 * EditCanvas.editPatternScreenDone, and any other command calls editPatternScreenCancel.
 */
package dinesh.mobile.composer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class EditPatternScreen extends TextBox
	implements CommandListener
{
	private final EditCanvas editCanvas;

	EditPatternScreen(EditCanvas editCanvas, String text)
	{
		// The maximum size is the starting text length plus 1000, so the current pattern fits with
		// room to add to it.
		super("S\u01b0\u0309a ki\u00ea\u0309u m\u00e2\u0303u", text, text.length() + 1000, TextField.ANY);
		this.editCanvas = editCanvas;
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(new Command("H\u1ee7y", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public void commandAction(Command com, Displayable dis)
	{
		if (com.getCommandType() == Command.OK) {
			editCanvas.editPatternScreenDone(getString());
		} else editCanvas.editPatternScreenCancel();
	}
}
