/*
 * Lists RingtoneProgrammingLanguage.FORMATS; picking one sends its name to
 * EditCanvas.patternFormatScreenDone, and the back command calls patternFormatScreenCancel.
 */
package dinesh.mobile.composer;

import dinesh.mobile.sms.ringtone.RingtoneProgrammingLanguage;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class PatternFormatScreen extends List
	implements CommandListener
{
	private final EditCanvas editCanvas;

	PatternFormatScreen(EditCanvas editCanvas)
	{
		super("S\u01b0\u0309a ki\u00ea\u0309u m\u00e2\u0303u", List.IMPLICIT, RingtoneProgrammingLanguage.FORMATS, null);
		this.editCanvas = editCanvas;
		addCommand(new Command("Quay v\u1ec1", Command.BACK, 0));
		setCommandListener(this);
	}

	public void commandAction(Command com, Displayable dis)
	{
		// An IMPLICIT list fires List.SELECT_COMMAND when an item is chosen, so any other command
		// that reaches here is back.
		if (com == List.SELECT_COMMAND) {
			editCanvas.patternFormatScreenDone(getString(getSelectedIndex()));
		} else editCanvas.patternFormatScreenCancel();
	}
}
