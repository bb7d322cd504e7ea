/*
 * Replays a pattern on the test canvas: each decoded note presses its key, sleeps for the note's
 * length and releases it; an interrupt or leaving the canvas stops the replay.
 */
package dinesh.mobile.composer;

import java.util.Vector;

import javax.microedition.lcdui.Display;

class KeyThread extends Thread
{
	private final ComposerMIDlet parent;
	private final TestCanvas testCanvas;
	private final String pattern;

	KeyThread(ComposerMIDlet parent, TestCanvas testCanvas, String pattern)
	{
		this.parent = parent;
		this.testCanvas = testCanvas;
		this.pattern = pattern;
	}

	public void run()
	{
		Vector notes = TonePlayer.decode(parent.convertTone("", pattern));
		for (int i = 0; i < notes.size(); ++i) {
			int[] note = (int[]) notes.elementAt(i);
			// The note code indexes KEYS to find the key character.
			char key = TestCanvas.KEYS.charAt(note[0]);
			testCanvas.keyPressed(key);
			try {
				Thread.sleep(note[2]);
			} catch (InterruptedException e) {
				return;
			}
			testCanvas.keyReleased(key);
			if (Display.getDisplay(parent).getCurrent() != testCanvas) return;
		}
	}
}
