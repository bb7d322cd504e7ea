/*
 * Shows an error alert; display must be set before showError is called, and callSerially makes
 * setCurrent run later on the event thread.
 */
package dinesh.mobile.composer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

class ErrorScreen
{
	static Display display;

	static void showError(String message)
	{
		final Alert alert = new Alert("L\u1ed7i", message, null, AlertType.ERROR);
		display.callSerially(new Runnable()
		{
			public void run()
			{
				display.setCurrent(alert);
			}
		});
	}
}
