/*
 * A title editor, at least 64 characters long or the title's length if longer, so the initial text
 * always fits. On OK it hands the text back to the EditCanvas that created it, and on cancel it
 * reports cancellation. Both calls return the saving flag unchanged.
 */
package dinesh.mobile.composer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class InputTitleScreen extends TextBox
	implements CommandListener
{
	private final EditCanvas editCanvas;
	private final boolean saving;

	InputTitleScreen(EditCanvas editCanvas, String title, boolean saving)
	{
		super("Ti\u00eau \u0111\u1ec1", title, Math.max(title.length(), 64), TextField.ANY);
		this.editCanvas = editCanvas;
		this.saving = saving;
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(new Command("H\u1ee7y", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public void commandAction(Command com, Displayable dis)
	{
		// Any command that is not of type OK, which here means cancel, goes to the cancel path.
		if (com.getCommandType() == Command.OK) {
			editCanvas.inputTitleScreenDone(getString(), saving);
		} else editCanvas.inputTitleScreenCancel(saving);
	}
}
