/*
 * A 3 by 3 keypad for trying notes: a pressed key is highlighted and, with sound on, played
 * through TonePlayer; KeyThread drives keyPressed and keyReleased to replay patterns, and any
 * command returns to EditCanvas.
 */
package dinesh.mobile.composer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class TestCanvas extends Canvas
	implements CommandListener
{
	/**
	 * Position is the note code from decode; sharps share the key below them, so codes 1 and 2
	 * both give '1', and code 0, the pause, gives '0'.
	 */
	static final String KEYS = "0112234455667";

	private final EditCanvas editCanvas;
	private final TonePlayer tonePlayer;
	private boolean soundEnabled;
	private int pressedKey = -1;

	TestCanvas(EditCanvas editCanvas, TonePlayer tonePlayer)
	{
		this.editCanvas = editCanvas;
		this.tonePlayer = tonePlayer;
		addCommand(new Command("Quay v\u1ec1", Command.BACK, 0));
		setCommandListener(this);
	}

	void setSoundEnabled(boolean soundEnabled)
	{
		this.soundEnabled = soundEnabled;
	}

	public void paint(Graphics g)
	{
		int w = getWidth() / 3, h = getHeight() / 3;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < 9; ++i) {
			char key = "12345670#".charAt(i);
			int x = i % 3 * w, y = i / 3 * h;
			g.setColor(EditCanvas.NOTE_VALUE_COLOR);
			if (key == pressedKey) {
				g.fillRect(x + 2, y + 2, w - 4, h - 4);
				g.setColor(0xFFFFFF);
			} else g.drawRect(x + 2, y + 2, w - 4, h - 4);
			g.drawString(key + " " + "CDEFGAB-#".charAt(i), x + w / 2, y + h / 2, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	public void keyPressed(int keyCode)
	{
		pressedKey = keyCode;
		repaint();
		int note = KEYS.indexOf(keyCode);
		// indexOf takes the first match: '1' gives 1 and tone 72, '5' gives 8 and tone 79; '0' and
		// unlisted keys stay silent.
		if (soundEnabled && note > 0) tonePlayer.playNote(71 + note, 250, 50);
	}

	public void keyReleased(int keyCode)
	{
		if (keyCode == pressedKey) pressedKey = -1;
		repaint();
	}

	public void commandAction(Command com, Displayable dis)
	{
		editCanvas.testCanvasBack();
	}
}
