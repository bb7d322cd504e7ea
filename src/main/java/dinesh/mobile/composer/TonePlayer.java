/*
 * Decodes a binary ringtone into note records and plays them in turn on a new thread, sleeping for
 * each note's length; KeyThread also uses decode.
 */
package dinesh.mobile.composer;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class TonePlayer
	implements Runnable
{
	static final int[] TEMPOS = {
		25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
		160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};
	static final int[] DURATIONS = {1, 2, 4, 8, 16, 32};
	static final String NOTES = "PC D EF G A H";

	private byte[] tune;

	/**
	 * Returns the first position whose value is at least value, or else the last; with DURATIONS,
	 * 5 gives 3 and 64 gives 5.
	 */
	static int index(int[] values, int value)
	{
		int i = 0;
		while (i < values.length - 1 && values[i] < value) ++i;
		return i;
	}

	static Vector decode(byte[] tune)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < tune.length; ++i) {
			b.append(Integer.toBinaryString((tune[i] & 0xFF) | 0x100).substring(1));
		}
		String s = b.toString();
		// Skips 30 bits, then as many bytes as the 4-bit field at bits 26 to 29 says, then 17 more
		// bits, to reach the 8-bit instruction count.
		int p = 26 + 4 + 8 * Integer.parseInt(s.substring(26, 30), 2) + 8 + 9;
		int count = Integer.parseInt(s.substring(p, p + 8), 2);
		p += 8;
		int tempo = 63, volume = 7, scale = 1;
		Vector notes = new Vector();
		for (int i = 0; i < count; ++i) {
			int code = Integer.parseInt(s.substring(p, p + 3), 2);
			p += 3;
			if (code == 2) {
				scale = Integer.parseInt(s.substring(p, p += 2), 2);
			} else if (code == 4) {
				tempo = TEMPOS[Integer.parseInt(s.substring(p, p += 5), 2)];
			} else if (code == 5) {
				volume = Integer.parseInt(s.substring(p, p += 4), 2);
			} else {
				int note = Integer.parseInt(s.substring(p, p += 4), 2);
				// Tempo 63 with duration code 2 (a value of 4) gives 240000/63 = 3809, then 952
				// ms; dots add a half or three quarters, or make it two thirds.
				int ms = 240000 / tempo / DURATIONS[Integer.parseInt(s.substring(p, p += 3), 2)];
				int dots = Integer.parseInt(s.substring(p, p += 2), 2);
				if (dots == 1) ms = ms * 3 / 2;
				if (dots == 2) ms = ms * 7 / 4;
				if (dots == 3) ms = ms * 2 / 3;
				// Each record holds the note code, tone 59 + code + 12*scale (code 1 with scale 1
				// gives 72), the milliseconds, and volume 0..15 scaled to 0..100.
				notes.addElement(new int[] {note, 59 + note + 12 * scale, ms, volume * 100 / 15});
			}
		}
		return notes;
	}

	public void play(byte[] tune)
	{
		this.tune = tune;
		new Thread(this).start();
	}

	public void run()
	{
		Vector notes = decode(tune);
		for (int i = 0; i < notes.size(); ++i) {
			int[] note = (int[]) notes.elementAt(i);
			if (note[0] > 0) playNote(note[1], note[2], note[3]);
			try {
				Thread.sleep(note[2]);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void playNote(int note, int ms, int volume)
	{
		try {
			Manager.playTone(note, ms, volume);
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
