/*
 * Keeps each tune in its own record store, named after the tune, whose first record holds the
 * title and then the pattern as two UTF strings. The implicit list shows the store names, and
 * choosing one opens it in an EditCanvas. The editor calls saveTone, deleteTone and editCanvasBack
 * to write, remove and return to the list. convertTone packs a pattern into a bit string and then
 * into bytes, and sendTone sends those bytes as a binary SMS from a background thread. Failures
 * are reported through ErrorScreen.showError, and startApp stores the Display in
 * ErrorScreen.display.
 */
package dinesh.mobile.composer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

public class ComposerMIDlet extends MIDlet
	implements CommandListener
{
	/**
	 * Being IMPLICIT, choosing an entry fires List.SELECT_COMMAND into commandAction, and every
	 * entry is a record store name.
	 */
	private final List list = new List("Danh sa\u0301ch", List.IMPLICIT);
	private final Command newCommand = new Command("M\u1edbi", Command.SCREEN, 0);

	public ComposerMIDlet()
	{
		list.addCommand(newCommand);
		list.addCommand(new Command("Tho\u00e1t", Command.EXIT, 0));
		list.setCommandListener(this);
	}

	public void startApp()
	{
		ErrorScreen.display = Display.getDisplay(this);
		// Only a start with nothing on screen builds the list, so resuming after pauseApp leaves
		// the current screen in place.
		if (ErrorScreen.display.getCurrent() == null) editCanvasBack(null);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Any command that is neither new nor select, which here is the exit command, ends the MIDlet.
	 */
	public void commandAction(Command com, Displayable dis)
	{
		if (com == newCommand) {
			Display.getDisplay(this).setCurrent(new EditCanvas(this));
		} else if (com == List.SELECT_COMMAND) {
			String name = list.getString(list.getSelectedIndex());
			try {
				RecordStore rs = RecordStore.openRecordStore(name, false);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				// getRecord returns a copy of the bytes, so the store can be closed before they
				// are read.
				rs.closeRecordStore();
				// Reads title then pattern, the same order saveTone writes them; a missing store
				// or a short record ends in the catch below.
				Display.getDisplay(this).setCurrent(new EditCanvas(this, name, in.readUTF(), in.readUTF()));
			} catch (Exception e) {
				ErrorScreen.showError(e.toString());
			}
		} else {
			notifyDestroyed();
		}
	}

	void saveTone(String name, String title, String pattern)
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(title);
			out.writeUTF(pattern);
			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// A fresh store has no records, so addRecord creates id 1; later saves overwrite id 1,
			// so the store never holds more than one record.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			ErrorScreen.showError(e.toString());
		}
	}

	void deleteTone(String name)
	{
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			ErrorScreen.showError(e.toString());
		}
		// The list is rebuilt even when the delete failed, with nothing selected.
		editCanvasBack(null);
	}

	void editCanvasBack(String name)
	{
		list.deleteAll();
		// listRecordStores gives null when no stores exist, which the loop guard allows for; a
		// null name selects nothing.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; ++i) {
			list.append(names[i], null);
			if (names[i].equals(name)) list.setSelectedIndex(i, true);
		}
		Display.getDisplay(this).setCurrent(list);
	}

	byte[] convertTone(String name, String pattern)
	{
		StringBuffer b = new StringBuffer();
		// The name length goes into 4 bits, so at most 15 characters fit, and each character keeps
		// only its low 8 bits.
		if (name.length() > 15) name = name.substring(0, 15);
		bits(b, 0x024A, 16);
		bits(b, 0x1D, 7);
		bits(b, 1, 3);
		bits(b, name.length(), 4);
		for (int i = 0; i < name.length(); ++i) bits(b, name.charAt(i), 8);
		bits(b, 1, 8);
		bits(b, 0, 9);
		StringBuffer notes = new StringBuffer();
		int count = 0;
		// Each token ends at a ';' and text after the last one is skipped; a pattern with no ';'
		// gives count 0 and no notes.
		for (int j = 0, i = pattern.indexOf(';'); i != -1; j = i + 1, i = pattern.indexOf(';', j)) {
			String t = pattern.substring(j, i);
			++count;
			if (t.charAt(0) == 'S') {
				bits(notes, 2, 3);
				bits(notes, Integer.parseInt(t.substring(1)), 2);
			} else if (t.charAt(0) == 'T') {
				bits(notes, 4, 3);
				bits(notes, TonePlayer.index(TonePlayer.TEMPOS, Integer.parseInt(t.substring(1))), 5);
			} else if (t.charAt(0) == 'V') {
				bits(notes, 5, 3);
				bits(notes, Integer.parseInt(t.substring(1)), 4);
			} else {
				// For "C#./8": sharp is 1 and slash is 3, so the dot count is 3-1-1=1. For
				// "H../16" it is 2, and for "P/4" it is 0.
				int sharp = t.indexOf('#') == 1 ? 1 : 0;
				int slash = t.indexOf('/');
				bits(notes, 1, 3);
				bits(notes, TonePlayer.NOTES.indexOf(t.charAt(0)) + sharp, 4);
				if (slash == -1) {
					bits(notes, 0, 3);
					// With no duration, the dots run to the end of the token, so "C." gives 1 dot.
					slash = t.length();
				} else bits(notes, TonePlayer.index(TonePlayer.DURATIONS, Integer.parseInt(t.substring(slash + 1))), 3);
				bits(notes, slash - 1 - sharp, 2);
			}
		}
		// Every token is counted, including S, T and V, and the count must precede the notes,
		// hence the separate buffer.
		bits(b, count, 8);
		b.append(notes.toString());
		// Rounds up to whole bytes plus one extra zero byte: the test pattern gives 55+8+61=124
		// bits, so 16+1=17 bytes.
		byte[] r = new byte[(b.length() + 7) / 8 + 1];
		for (int i = 0; i < b.length(); ++i) {
			// Bit i lands in byte i/8, filled from the most significant bit down.
			if (b.charAt(i) == '1') r[i / 8] |= 0x80 >> (i % 8);
		}
		return r;
	}

	private static void bits(StringBuffer b, int value, int n)
	{
		// Appends the low n bits of value, highest first, and drops the rest: bits(b, 5, 3)
		// appends "101".
		for (int i = n - 1; i >= 0; --i) b.append((char)('0' + ((value >> i) & 1)));
	}

	void sendTone(final String title, final String pattern, final String addr)
	{
		// The caller returns at once; an error from opening or sending is reported from this
		// thread.
		new Thread()
		{
			public void run()
			{
				try {
					MessageConnection c = (MessageConnection) Connector.open("sms://" + addr + ":5505");
					BinaryMessage m = (BinaryMessage) c.newMessage(MessageConnection.BINARY_MESSAGE);
					m.setPayloadData(convertTone(title, pattern));
					c.send(m);
					c.close();
				} catch (Exception e) {
					ErrorScreen.showError(e.toString());
				}
			}
		}.start();
	}
}
