/*
 * Runs the composer headless under MicroEmulator, with one shared MIDlet and Display for all
 * tests. Tunes are real record stores, so each test uses its own name, and stored reads record 1
 * back as saveTone wrote it. Screen changes can lag, so shown polls the display before asserting.
 */
package dinesh.mobile.composer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dinesh.mobile.sms.ringtone.RingtoneProgrammingLanguage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class ComposerTest
{
	/**
	 * Covers each token kind: tempo, volume, style, a sharp dotted note with a duration, a rest,
	 * and a double-dotted note.
	 */
	static final String PATTERN = "T250;V15;S1;C#./8;P/4;S2;H../16;";
	static Command save;
	static ComposerMIDlet midlet;
	static Display display;

	@BeforeClass
	public static void start()
	{
		Headless.main(new String[] {"dinesh.mobile.composer.ComposerMIDlet"});
		midlet = new ComposerMIDlet();
		midlet.startApp();
		display = Display.getDisplay(midlet);
		// Built here rather than taken from the canvas; the saves below show the canvas acts on a
		// command with this label and type.
		save = new Command("L\u01b0u", Command.SCREEN, 0);
	}

	static String[] stored(String name) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(name, false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		return new String[] {in.readUTF(), in.readUTF()};
	}

	static Object shown(Class type) throws Exception
	{
		// Polls up to 100 times, 20 ms apart, for about 2 s.
		for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); ++i) Thread.sleep(20);
		assertTrue(type.isInstance(display.getCurrent()));
		return display.getCurrent();
	}

	@Test
	public void saveOpenAndDelete() throws Exception
	{
		EditCanvas edit = new EditCanvas(midlet, null, "", PATTERN);
		// A new canvas has no name; the title step and then the save-as step store it under "bai".
		edit.inputTitleScreenDone("Bai", true);
		edit.saveAsScreenDone("bai");
		midlet.editCanvasBack("bai");
		midlet.commandAction(List.SELECT_COMMAND, (List) shown(List.class));
		EditCanvas opened = (EditCanvas) shown(EditCanvas.class);
		// Pausing and restarting must leave the opened canvas showing, because startApp only
		// builds the list when nothing is shown.
		midlet.pauseApp();
		midlet.startApp();
		Thread.sleep(200);
		assertTrue(display.getCurrent() == opened);
		opened.commandAction(save, opened);
		assertArrayEquals(new String[] {"Bai", PATTERN}, stored("bai"));

		opened.commandAction(new Command("Xoa\u0301", Command.SCREEN, 0), opened);
		assertTrue(!Arrays.asList(RecordStore.listRecordStores()).contains("bai"));
		// A canvas that has never been saved has no store to delete, so an Alert must appear.
		new EditCanvas(midlet).commandAction(new Command("Xoa\u0301", Command.SCREEN, 0), null);
		shown(Alert.class);
		// Puts the list back so later tests start from the same screen.
		midlet.editCanvasBack(null);
	}

	@Test
	public void hashSharpensWholeNote() throws Exception
	{
		EditCanvas edit = new EditCanvas(midlet, "hash", "", "T63;V7;S1;C;");
		edit.keyPressed(edit.getKeyCode(Canvas.RIGHT));
		edit.keyPressed('#');
		edit.commandAction(save, edit);
		assertEquals("T63;V7;S1;C#;", stored("hash")[1]);
	}

	@Test
	public void convertAndPlay() throws Exception
	{
		byte[] tune = midlet.convertTone("A", PATTERN);
		// 17 bytes: 124 bits round up to 16 bytes, plus the trailing zero byte.
		assertEquals("024a3a450404000f297d249a410a392000", hex(tune));
		final Vector played = new Vector();
		// Overriding playNote records notes instead of sounding them; play finishes
		// asynchronously, hence the polling below.
		new TonePlayer()
		{
			void playNote(int note, int ms, int volume)
			{
				played.addElement(note + " " + ms + " " + volume);
			}
		}.play(tune);
		for (int i = 0; i < 100 && played.size() < 2; ++i) Thread.sleep(20);
		// The rest yields no call. 180 and 105 match a quarter note of 60000/250 = 240 ms: an
		// eighth of 120 plus half gives 180, and a sixteenth of 60 plus 30 plus 15 gives 105.
		assertEquals("[73 180 100, 95 105 100]", played.toString());
	}

	@Test
	public void settingsChangeTheSavedTune() throws Exception
	{
		EditCanvas edit = new EditCanvas(midlet, "set", "", "T63;V7;S1;C/4;");
		FrequencyScreen screen = new FrequencyScreen(edit, 63, 7, 1, 4);
		((ChoiceGroup) screen.get(0)).setSelectedIndex(14, true);
		((Gauge) screen.get(1)).setValue(10);
		((Gauge) screen.get(2)).setValue(2);
		screen.commandAction(new Command("OK", Command.OK, 0), screen);
		edit.commandAction(save, edit);
		assertEquals("T125;V10;S2;C/4;", stored("set")[1]);
	}

	@Test
	public void rtttl()
	{
		String rtttl = RingtoneProgrammingLanguage.changeFormat(PATTERN, "RTTTL");
		assertEquals(":d=4,o=5,b=250:8c#5.,4p,16b6..", rtttl);
		// RTTTL carries no volume, so V15 is lost here, while the RPL round trip below keeps the
		// whole pattern.
		assertEquals("T250;S1;C#./8;P/4;S2;H../16;", RingtoneProgrammingLanguage.localFormat(rtttl));
		assertEquals("T100;S2;C/8;S1;D#./4;S2;H/8;P/32;H/2;",
			RingtoneProgrammingLanguage.localFormat("Test:d=8,o=6,b=100:c,4d#.5,h,32p,2B"));
		assertEquals(PATTERN, RingtoneProgrammingLanguage.localFormat(RingtoneProgrammingLanguage.changeFormat(PATTERN, "RPL")));
	}

	@Test
	public void sendBySms() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The SMS stub prints instead of sending, so its output is captured; finally restores
		// System.out even if the test fails.
		System.setOut(new PrintStream(printed, true));
		try {
			new EditCanvas(midlet, "sms", "Bai", PATTERN).ringtoneMessageScreenDone("+84901234567");
			for (int i = 0; i < 100 && printed.size() == 0; ++i) Thread.sleep(20);
		} finally {
			System.setOut(out);
		}
		assertEquals("SMS to +84901234567 port 5505: " + hex(midlet.convertTone("Bai", PATTERN)), printed.toString().trim());
		// An empty address makes the send fail on the background thread, which must bring up an
		// Alert.
		midlet.sendTone("Bai", PATTERN, "");
		shown(Alert.class);
		midlet.editCanvasBack(null);
	}

	static String hex(byte[] data)
	{
		String s = "";
		// OR-ing 0x100 and dropping the first digit keeps a leading zero: 0x0A gives "10a", then
		// "0a".
		for (int i = 0; i < data.length; ++i) s += Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1);
		return s;
	}
}
