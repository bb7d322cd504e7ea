/*
 * Asks for a phone number of up to 20 characters with phone-number input: OK passes the text to
 * EditCanvas.ringtoneMessageScreenDone, and any other command calls ringtoneMessageScreenCancel.
 */
package dinesh.mobile.composer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class RingtoneMessageScreen extends TextBox
	implements CommandListener
{
	private final EditCanvas editCanvas;

	RingtoneMessageScreen(EditCanvas editCanvas)
	{
		super("S\u1ed1 \u0111i\u1ec7n tho\u1ea1i", "", 20, TextField.PHONENUMBER);
		this.editCanvas = editCanvas;
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(new Command("H\u1ee7y", Command.CANCEL, 0));
		setCommandListener(this);
	}

	public void commandAction(Command com, Displayable dis)
	{
		if (com.getCommandType() == Command.OK) {
			// The text can be empty; it is passed on without any check here.
			editCanvas.ringtoneMessageScreenDone(getString());
		} else editCanvas.ringtoneMessageScreenCancel();
	}
}
