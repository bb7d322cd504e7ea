/*
 * Holds an editable melody and runs the key-driven editor screen of a MIDlet composer. The melody
 * is a Vector of two-element String arrays, a note token plus a scale token such as "S2", with a
 * cursor pos that runs from 0 to notes.size(). Each edit calls patternString so that pattern stays
 * in the "T<tempo>;V<volume>;S<scale>;...;" text form, and notesVector turns that text back into
 * notes. Digit keys sound through a TestCanvas and insert notes when released; 8, 9, # and *
 * change the note before the cursor; direction keys move the cursor. Commands and the callback
 * methods called by other screens switch the Display to sub-screens and back, and hand the pattern
 * to parent to play, save, delete or send.
 */
package dinesh.mobile.composer;

import dinesh.mobile.sms.ringtone.RingtoneProgrammingLanguage;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class EditCanvas extends Canvas
	implements CommandListener
{
	public static final Font SHARP_FONT = Font.getFont(
		Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
	public static final Font DOT_FONT = Font.getFont(
		Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font NOTE_VALUE_FONT = Font.getFont(
		Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
	/**
	 * Slot widths are measured from sample glyphs, so the layout follows the device font;
	 * SHARP_FONT also draws the scale digit and the duration level.
	 */
	public static final int SHARP_WIDTH = SHARP_FONT.stringWidth("#");
	public static final int DOT_WIDTH = DOT_FONT.stringWidth(".");
	public static final int DOT_HEIGHT = DOT_WIDTH;
	public static final int SCALE_WIDTH = SHARP_FONT.stringWidth("8");
	public static final int NOTE_VALUE_WIDTH = NOTE_VALUE_FONT.stringWidth("G");
	public static final int DURATION_LEVEL_WIDTH = SHARP_FONT.stringWidth("32");

	public static final int SHARP_COLOR = 0xFF;
	public static final int DOT_COLOR = 0xFF0000;
	public static final int SCALE_COLOR = 0xFF00FF;
	public static final int NOTE_VALUE_COLOR = 0xFF0000;
	public static final int DURATION_LEVEL_COLOR = 0x00FF00;

	/**
	 * A cell holds, from left to right, the sharp, dot, duration-level, letter and scale slots,
	 * plus 3 pixels of slack; drawNote starts glyphs at x+2 and paint draws the cursor at x+1, so
	 * the cursor line sits left of the glyphs.
	 */
	public static final int NOTE_WIDTH = 3
		+ SHARP_WIDTH
		+ DOT_WIDTH
		+ DURATION_LEVEL_WIDTH
		+ NOTE_VALUE_WIDTH
		+ SCALE_WIDTH;
	public static final int NOTE_HEIGHT = NOTE_VALUE_FONT.getHeight();

	private final ComposerMIDlet parent;
	private String name;
	private String title, pattern;
	/**
	 * Each element is a String[2]: index 0 is a note token such as "C#./8" (letter, optional '#',
	 * up to three dots, optional "/n"), and index 1 is its scale token "S<n>".
	 */
	private Vector notes;
	private int tempo, volume, scale, duration;
	private TonePlayer tonePlayer;
	private TestCanvas testCanvas;
	private KeyThread keyThread;
	private boolean playing;
	/**
	 * pos is where new notes are inserted, and the editing keys act on the note at pos-1;
	 * pressedKey is -1 while no key press is waiting for its release.
	 */
	private int pos, printedPos, pressedKey;
	private long pressedTime;
	private boolean pounded;
	private int canvasWidth, canvasHeight, notesPerLine, noteLines, notesPerCanvas, offsetX, offsetY;

	private Command clearCommand;
	private Command modeCommand;

	private boolean graphicalMode;

	/**
	 * A null name marks a melody that has never been saved, and the save command then asks for a
	 * title and name first.
	 */
	EditCanvas(ComposerMIDlet midlet) {this(midlet, null, "", "");}
	EditCanvas(ComposerMIDlet parent, String name, String title, String pattern)
	{
		addCommand(new Command("Nghe nh\u1ea1c" , Command.OK, 0));
		addCommand(new Command("L\u01b0u", Command.SCREEN, 0));
		addCommand(new Command("L\u01b0u nh\u01b0", Command.SCREEN, 0));
		addCommand(new Command("Xoa\u0301", Command.SCREEN, 0));
		modeCommand = new Command("Ch\u00ea\u0301 \u0111\u00f4\u0323 xem kha\u0301c", Command.SCREEN, 0);
		addCommand(modeCommand);
		addCommand(new Command("Th\u01b0\u0309 nha\u0323c", Command.SCREEN, 0));
		addCommand(new Command("Tr\u00f4\u0301ng ma\u0300n hi\u0300nh", Command.SCREEN, 0));
		addCommand(new Command("S\u01b0\u0309a ti\u00eau \u0111\u00ea\u0300", Command.SCREEN, 0));
		addCommand(new Command("C\u00e0i \u0111\u1eb7t", Command.SCREEN, 0));
		addCommand(new Command("S\u01b0\u0309a ki\u00ea\u0309u m\u00e2\u0303u", Command.SCREEN, 0));
		addCommand(new Command("G\u01b0\u0309i", Command.SCREEN, 0));
		addCommand(new Command("Danh sa\u0301ch", Command.BACK, 1));
		clearCommand = new Command("Xoa\u0301", Command.BACK, 0);
		setCommandListener(this);

		this.parent = parent;
		this.name = name;
		this.title = title;
		this.pattern = pattern;
		duration = 4;
		// With no pattern the editor starts from default settings; otherwise notesVector reads
		// tempo, volume and scale from the pattern header as it parses the notes.
		if (pattern.length() == 0) {
			tempo = 63;
			volume = 7;
			scale = 1;
			notes = new Vector();
			patternString(notes);
		} else {
			notes = notesVector(pattern);
			pos = notes.size();
			// clearCommand is shown only while there is a note to delete; addNoteElement adds it
			// and the clear handlers remove it again.
			addCommand(clearCommand);
		}
		// One player is shared by the key-sound canvas and by every playback canvas made later.
		tonePlayer = makeTonePlayer();
		testCanvas = new TestCanvas(this, tonePlayer);
		testCanvas.setSoundEnabled(true);

		pos = 0;
		printedPos = 0;
		pressedKey = -1;
		pounded = false;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// The grid is computed once from the canvas size; for example, a width of 128 with
		// NOTE_WIDTH 20 gives 6 notes per line and offsetX (128-120)/2 = 4, which centres the
		// grid.
		notesPerLine = canvasWidth / NOTE_WIDTH;
		noteLines = canvasHeight / NOTE_HEIGHT;
		notesPerCanvas = noteLines * notesPerLine;
		offsetX = (canvasWidth - NOTE_WIDTH * notesPerLine) / 2;
		offsetY = (canvasHeight - NOTE_HEIGHT * noteLines) / 2;

		graphicalMode = false;
	}

	public void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		int size = notes.size();
		// Only the page holding the cursor is drawn; with notesPerCanvas 12 and pos 17, firstIndex
		// is 12 and notes 12 to 23 are drawn.
		int firstIndex = pos - pos % notesPerCanvas;
		for (int i = firstIndex; i < size; ++i) {
			if (i - firstIndex >= notesPerCanvas) break;
			int x = ((i - firstIndex) % notesPerLine) * NOTE_WIDTH;
			int y = ((i - firstIndex) / notesPerLine) * NOTE_HEIGHT;
			drawNote(g,
				((String[])notes.elementAt(i))[0],
				((String[])notes.elementAt(i))[1],
				x + offsetX,
				y + offsetY);
		}
		// The cursor is a vertical line at the left edge of slot pos; for pos 17 on a 6-wide grid,
		// 17%12=5 puts it in column 5 of row 0, before any note drawn there.
		int x = ((pos % notesPerCanvas) % notesPerLine) * NOTE_WIDTH;
		int y = ((pos % notesPerCanvas) / notesPerLine) * NOTE_HEIGHT;
		g.setColor(0);
		g.drawLine(x + offsetX + 1, y + offsetY, x + offsetX + 1, y + offsetY + NOTE_HEIGHT);
	}

	private void drawNote(Graphics g, String note, String scale, int x, int y)
	{
		x += 2;
		int len = note.length();
		g.setColor(SCALE_COLOR);
		// The scale token is "S" followed by a number, so the digits start at index 1.
		int scaleNumber = Integer.parseInt(scale.substring(1));
		if (graphicalMode && note.charAt(0) != 'P') {
			int h = NOTE_HEIGHT - 2;
			g.drawLine(x + SHARP_WIDTH + DOT_WIDTH + NOTE_VALUE_WIDTH + DURATION_LEVEL_WIDTH + SCALE_WIDTH / 2, y + 1, x + SHARP_WIDTH + DOT_WIDTH + NOTE_VALUE_WIDTH + DURATION_LEVEL_WIDTH + SCALE_WIDTH / 2, y + h - 1);
			// In graphical mode the scale is a short bar on a vertical line; with h=18, scale 3
			// gives d=0 (bar at y+1), scale 1 gives d=36 (y+10) and scale 0 gives d=54 (y+14), so
			// a higher scale draws the bar higher.
			int d = 4 * h - h * (scaleNumber + 1);
			g.fillRect(x + SHARP_WIDTH + DOT_WIDTH + NOTE_VALUE_WIDTH + DURATION_LEVEL_WIDTH, y + d / 4 + 1, SCALE_WIDTH, h / 8);
		} else if (note.charAt(0) != 'P') {
			g.setFont(SHARP_FONT);
			g.drawString(
				String.valueOf(scaleNumber),
				x + SHARP_WIDTH + DOT_WIDTH + NOTE_VALUE_WIDTH + DURATION_LEVEL_WIDTH + 1,
				y + NOTE_HEIGHT - SHARP_FONT.getHeight() - 1,
				Graphics.TOP | Graphics.LEFT);
		}
		g.setFont(NOTE_VALUE_FONT);
		g.setColor(NOTE_VALUE_COLOR);
		// A pause shows as "-" only in text mode, and in graphical mode it falls through to draw
		// its letter; H is drawn as "B".
		if (!graphicalMode && note.charAt(0) == 'P') {
			g.drawString(
				"-",
				x + SHARP_WIDTH + DOT_WIDTH + DURATION_LEVEL_WIDTH,
				y,
				Graphics.TOP | Graphics.LEFT);
		} else if (note.charAt(0) == 'H') {
			g.drawString(
				"B",
				x + SHARP_WIDTH + DOT_WIDTH + DURATION_LEVEL_WIDTH,
				y,
				Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(
				String.valueOf(note.charAt(0)),
				x + SHARP_WIDTH + DOT_WIDTH + DURATION_LEVEL_WIDTH,
				y,
				Graphics.TOP | Graphics.LEFT);
		}

		int i = 1;
		int noteLength = 1;
		int noteLevel = 1;
		// i walks the token after the letter: first an optional '#', then up to three dots, then
		// "/n".
		if (len > 1) {
			if (note.charAt(i) == '#') {
				// The '#' is consumed for every letter but drawn only for C, D, F, G and A, the
				// same letters addHash accepts.
				if (
					(note.charAt(0) == 'C') ||
					(note.charAt(0) == 'D') ||
					(note.charAt(0) == 'F') ||
					(note.charAt(0) == 'G') ||
					(note.charAt(0) == 'A'))
				{
					g.setFont(SHARP_FONT);
					g.setColor(SHARP_COLOR);
					g.drawString("#", x + DOT_WIDTH, y, Graphics.TOP | Graphics.LEFT);
				}
				++i;
			}
			if (len > i) {
				// Dots stack upward, first at y+2*DOT_HEIGHT, then y+DOT_HEIGHT, then y; on a
				// pause the dots are consumed but not drawn.
				if (note.charAt(i) == '.') {
					g.setFont(DOT_FONT);
					g.setColor(DOT_COLOR);
					if (note.charAt(0) != 'P')
					g.drawString(".", x + SHARP_WIDTH, y + 2 * DOT_HEIGHT, Graphics.TOP | Graphics.LEFT);
					++i;
					if (len > i) {
						if (note.charAt(i) == '.') {
							if (note.charAt(0) != 'P')
							g.drawString(".", x + SHARP_WIDTH, y + 1 * DOT_HEIGHT, Graphics.TOP | Graphics.LEFT);
							++i;
							if (len > i)
							if (note.charAt(i) == '.') {
								if (note.charAt(0) != 'P')
								g.drawString(".", x + SHARP_WIDTH, y + 0 * DOT_HEIGHT, Graphics.TOP | Graphics.LEFT);
								++i;
							}
						}
					}
				}
			}
			// The "/n" form needs at least one digit after the slash, hence len > i+1 and not len
			// > i.
			if (len > i + 1) {
				if (note.charAt(i) == '/') {
					noteLevel = Integer.parseInt(note.substring(i + 1));
					// The bar height falls as the denominator grows; with NOTE_HEIGHT 20, "/4"
					// gives 6 and "/32" gives 1.
					noteLength = NOTE_HEIGHT / noteLevel + 1;
				}
			}
		}
		// A token without a denominator is drawn at the full height less 2 pixels, as is any bar
		// that would be taller than the cell.
		if (noteLevel == 1 || noteLength > NOTE_HEIGHT) noteLength = NOTE_HEIGHT - 2;
		g.setColor(DURATION_LEVEL_COLOR);
		if (graphicalMode) {
			g.fillRect(
				x + SHARP_WIDTH + DOT_WIDTH,
				y + NOTE_HEIGHT - noteLength - 1,
				DURATION_LEVEL_WIDTH,
				noteLength);
		} else {
			g.setFont(SHARP_FONT);
			// Text mode prints the denominator only for notes shorter than a whole note.
			if (noteLevel > 1) {
				g.drawString(
					String.valueOf(noteLevel),
					x + SHARP_WIDTH + DOT_WIDTH + 1,
					y + NOTE_HEIGHT - SHARP_FONT.getHeight() - 1,
					Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Because note tokens contain no ';', lastIndexOf returns -1 and each step takes the token's
	 * letter; notes C, E, G give the default title "$CEG$.nrt".
	 */
	public void commandAction(Command com, Displayable dis)
	{
		String defaultTitle = "$";
		for (int i = 0; i < notes.size(); ++i) {
			if (i >= notesPerLine) break;
			String note = ((String[])notes.elementAt(i))[0];
			defaultTitle += note.charAt(note.lastIndexOf(';') + 1);
		}
		defaultTitle += "$.nrt";
		// Identity is checked before any label, because clearCommand has the same label as a
		// command added in the constructor; that label's branch below is reached only by the other
		// command.
		if (com == clearCommand) {
			if (pos == 0) return;
			notes.removeElementAt(pos - 1);
			--pos;
			if (notes.size() == 0) removeCommand(clearCommand);
			pattern = patternString(notes);
			pressedKey = -1;
			repaint();
		} else if (com.getLabel().equals("Nghe nh\u1ea1c")) {
			TestCanvas tc = new TestCanvas(this, tonePlayer);
			Display.getDisplay(parent).setCurrent(tc);
			tc.setSoundEnabled(false);
			playing = true;
			keyThread = new KeyThread(parent, tc, pattern);
			keyThread.start();
			tonePlayer.play(parent.convertTone(defaultTitle, pattern));
		} else if (com.getLabel().equals("L\u01b0u")) {
			// An unsaved melody goes through title input and then SaveAsScreen, with the current
			// title replacing the generated one if it is set; a saved melody is stored again under
			// its name.
			if (name == null) {
				if (title.length() > 0) defaultTitle = title;
				Display.getDisplay(parent).setCurrent(new InputTitleScreen(this, defaultTitle, true));
			} else {
				parent.saveTone(name, title, pattern);
				Display.getDisplay(parent).setCurrent(this);
			}
		} else if (com.getLabel().equals("L\u01b0u nh\u01b0")) {
			Display.getDisplay(parent).setCurrent(new InputTitleScreen(this, defaultTitle, true));
		} else if (com.getLabel().equals("Xoa\u0301")) {
			// Deleting works through the stored name, so an unsaved melody only shows an error.
			if (name == null) {
				ErrorScreen.showError("Nh\u1ea1c kh\u00f4ng th\u1ec3 l\u01b0u");
			} else parent.deleteTone(name);
		} else if (com.getLabel().equals("Tr\u00f4\u0301ng ma\u0300n hi\u0300nh")) {
			// Clearing leaves a pattern that is only the header built from the current tempo,
			// volume and scale.
			notes = new Vector();
			pattern = patternString(notes);
			pos = 0;
			removeCommand(clearCommand);
			repaint();
		} else if (com.getLabel().equals("C\u00e0i \u0111\u1eb7t")) {
			Display.getDisplay(parent).setCurrent(new FrequencyScreen(this, tempo, volume, scale, duration));
		} else if (com.getLabel().equals("Ch\u00ea\u0301 \u0111\u00f4\u0323 xem kha\u0301c")) {
			// The command made in the constructor toggles the mode in place; the next two branches
			// handle commands with other labels and swap modeCommand between them.
			graphicalMode = !graphicalMode;
			repaint();
		} else if (com.getLabel().equals("Ma\u0300n hi\u0300nh chu\u00e2\u0309n")) {
			removeCommand(modeCommand);
			modeCommand = new Command("Ma\u0300n hi\u0300nh ve\u0303", Command.SCREEN, 0);
			addCommand(modeCommand);
			graphicalMode = false;
		} else if (com.getLabel().equals("Ma\u0300n hi\u0300nh ve\u0303")) {
			removeCommand(modeCommand);
			modeCommand = new Command("Ma\u0300n hi\u0300nh chu\u00e2\u0309n", Command.SCREEN, 0);
			addCommand(modeCommand);
			graphicalMode = true;
		} else if (com.getLabel().equals("Th\u01b0\u0309 nha\u0323c")) {
			TestCanvas tc = new TestCanvas(this, tonePlayer);
			Display.getDisplay(parent).setCurrent(tc);
			tc.setSoundEnabled(true);
		} else if (com.getLabel().equals("S\u01b0\u0309a ki\u00ea\u0309u m\u00e2\u0303u")) {
			Display.getDisplay(parent).setCurrent(new PatternFormatScreen(this));
		} else if (com.getLabel().equals("S\u01b0\u0309a ti\u00eau \u0111\u00ea\u0300")) {
			Display.getDisplay(parent).setCurrent(new InputTitleScreen(this, title, false));
		} else if (com.getLabel().equals("G\u01b0\u0309i")) {
			Display.getDisplay(parent).setCurrent(new RingtoneMessageScreen(this));
		} else if (com.getLabel().equals("Quay v\u1ec1") || com.getLabel().equals("Danh sa\u0301ch")){
			parent.editCanvasBack(name);
		}
	}

	/**
	 * On repeat, note digits and '#' are ignored so that holding a key does not stack notes; '*',
	 * '8', '9' and direction keys repeat as new presses.
	 */
	public void keyRepeated(int keyCode)
	{
		switch (keyCode) {
		case '0':case '1':case '2':case '3':case '4':
		case '5':case '6':case '7':
		case '#':return;
		case '*':case '8':case '9':
			keyPressed(keyCode);
			return;
		default:
			switch (getGameAction(keyCode)) {
			case UP:case DOWN:case LEFT:case RIGHT:
				keyPressed(keyCode);
				return;
			default:
				return;
			}
		}
	}

	public void keyPressed(int keyCode)
	{
		String[] note;
		// A press whose release was never seen is finished first, so its note is inserted before
		// the new key is handled; keyReleased resets pressedKey.
		if (pressedKey != -1) keyReleased(pressedKey);
		pressedKey = keyCode;
		switch (keyCode) {
		case '0':case '1':case '2':case '3':case '4':
		case '5':case '6':case '7':
			// A note digit only sounds and starts the timer here; the note is inserted in
			// keyReleased.
			testCanvas.keyPressed(keyCode);
			pressedTime = System.currentTimeMillis();
			return;
		case '#':
			testCanvas.keyPressed(keyCode);
			if (pos > 0) {addHash();repaint();}
			return;
		// '*' raises the scale of the note before the cursor in place, wrapping 3 to 1 in text
		// mode and 3 to 0 in graphical mode; pauses are left alone.
		case '*':
			if (pos > 0) {
				note = (String[])notes.elementAt(pos - 1);
				if (note[0].charAt(0) == 'P') return;
				int scaleNumber = Integer.parseInt(note[1].substring(1));
				++scaleNumber;
				if (graphicalMode) {
					if (scaleNumber > 3) scaleNumber = 0;
				} else {
					if (scaleNumber > 3) scaleNumber = 1;
				}
				note[1] = "S" + scaleNumber;
				pattern = patternString(notes);
				repaint();
			}
			return;
		case '9':
			// In text mode '9' lengthens the note before the cursor one step: whole becomes "/32",
			// "/32" becomes "/16", and so on until "/2" becomes whole again.
			if (graphicalMode || pos == 0) {
				if (pos > 0) {
					addDot();
					repaint();
				}
			} else {
				note = (String[])notes.elementAt(pos - 1);
				int slash = note[0].indexOf('/');
				if (slash == -1) {
					note[0] += "/32";
				} else {
					int i = Integer.parseInt(note[0].substring(slash + 1)) / 2;
					note[0] = note[0].substring(0, slash);
					if (i > 1) note[0] += "/" + i;
				}
				pattern = patternString(notes);
				repaint();
			}
			return;
		// '8' shortens the note before the cursor: whole becomes "/2", "/2" becomes "/4", and
		// "/32" wraps back to whole because 64 exceeds 32.
		case '8':
			if (pos > 0) {
				note = (String[])notes.elementAt(pos - 1);
				int slash = note[0].indexOf('/');
				if (slash == -1) {
					note[0] += "/2";
				} else {
					int i = Integer.parseInt(note[0].substring(slash + 1)) * 2;
					note[0] = note[0].substring(0, slash);
					if (i <= 32) note[0] += "/" + i;
				}
				pattern = patternString(notes);
				repaint();
			}
			return;
		default:break;
		}
		// Only keys not handled above reach cursor movement; with 10 notes and 6 per line, UP from
		// pos 8 goes to 2, and UP from pos 3 wraps to the end at 10.
		switch (getGameAction(keyCode)) {
		case UP:
			if (pos < notesPerLine) pos = notes.size();
			else pos -= notesPerLine;
			if (pos > notes.size()) pos = notes.size();
			repaint();
			break;
		// LEFT and RIGHT wrap between 0 and notes.size(), so the cursor can always reach the end
		// and insert a new note there.
		case LEFT:
			--pos;
			if (pos == -1) pos = notes.size();
			repaint();
			break;
		case RIGHT:
			++pos;
			if (pos == notes.size() + 1) pos= 0;
			repaint();
			break;
		// DOWN from the end wraps to 0, and otherwise moves one line down, stopping at the end.
		case DOWN:
			if (pos == notes.size()) {
				pos = 0;
			} else {
				pos += notesPerLine;
				if (pos > notes.size()) pos = notes.size();
			}
			repaint();
			break;
		default:break;
		}
	}

	/**
	 * Toggles the sharp on the note before the cursor, for example "C./4" to "C#./4" and back;
	 * letters other than C, D, F, G and A never get one.
	 */
	void addHash()
	{
		String[] note = (String[])notes.elementAt(pos - 1);
		if (note[0].indexOf('#') == 1) {
			note[0] = String.valueOf(note[0].charAt(0)) + note[0].substring(2);
			pattern = patternString(notes);
		} else if (
			(note[0].charAt(0) == 'C') ||
			(note[0].charAt(0) == 'D') ||
			(note[0].charAt(0) == 'F') ||
			(note[0].charAt(0) == 'G') ||
			(note[0].charAt(0) == 'A'))
		{
			note[0] = String.valueOf(note[0].charAt(0)) + '#' + note[0].substring(1);
			pattern = patternString(notes);
		}
	}

	/**
	 * Cycles the dots 0, 1, 2, 3, 0; b skips the letter and any sharp and a marks the slash or the
	 * end, so "C#../8" becomes "C#.../8", and a third dot wraps it to "C#/8".
	 */
	void addDot()
	{
		String[] note = (String[])notes.elementAt(pos - 1);
		if (note[0].charAt(0) == 'P') return;
		int a = note[0].indexOf('/');
		if (a == -1) a = note[0].length();
		int b = 1;
		if (note[0].length() > b) {
			if (note[0].charAt(b) == '#') ++b;
		}
		int len = note[0].substring(b, a).length() + 1;
		if (len > 3) len = 0;
		String str = "";
		for (int i = 0; i < len; ++i) {
			str += ".";
		}
		note[0] = note[0].substring(0, b) + str + note[0].substring(a, note[0].length());
		pattern = patternString(notes);
	}

	/**
	 * Rounds up to a power of two from 1 to 32, for example 3 to 4 and 100 to 32, giving a valid
	 * note denominator.
	 */
	int powerOfTwo(int a)
	{
		if (a <= 1) return 1;
		if (a <= 2) return 2;
		if (a <= 4) return 4;
		if (a <= 8) return 8;
		if (a <= 16) return 16;
		return 32;
	}

	/**
	 * t is a whole note in ms (tempo 63 gives 3809); ms -1 means the length is copied from the
	 * nearest non-pause note before the cursor, or is t/duration if there is none.
	 */
	private void addNoteElement(String str, int ms)
	{
		String[] prevnote = null;
		int i, t = (int)(240000L / tempo);
		if (ms == -1) {
			i = pos;
			while (prevnote == null && i != 0) {
				prevnote = (String[])notes.elementAt(i - 1);
				if (prevnote[0].charAt(0) == 'P') {
					prevnote = null;
					--i;
				}
			}
			int j;
			if (prevnote != null) {
				j = prevnote[0].indexOf('/');
				// A token with no slash, or with the slash as its last character, counts as a
				// whole note.
				if (j == -1 || j > prevnote[0].length() - 2) {
					j = 1;
				} else {
					j = Integer.parseInt(prevnote[0].substring(j + 1));
				}
				ms = t / j;
			} else {
				ms = t / duration;
			}
		}
		int j;
		String[] note = new String[2];
		if (pos > 0) {
			// A new note takes the scale of the note before the cursor, so it continues the
			// current octave.
			note[1] = ((String[])notes.elementAt(pos - 1))[1];
		} else {
			note[1] = "S" + scale;
		}
		// The length becomes ms/t whole notes plus one shorter note; with t 3809, 5000 ms gives
		// "C" and a remainder of 1191, and 3809/1191 = 3 rounds up to "C/4"; an ms of 0 inserts
		// nothing.
		for (i = 0; i < ms / t; ++i) {
			notes.insertElementAt(new String[] {str, note[1]}, pos);
			++pos;
		}
		if ((j = ms % t) > 0) {
			note[0] = str + "/" + powerOfTwo(t / j);
			notes.insertElementAt(note, pos);
			++pos;
		}
		addCommand(clearCommand);
	}

	public void keyReleased(int keyCode)
	{
		// In graphical mode the held time sets the note length; in text mode the length is copied,
		// and the held time only decides whether a dot is added.
		int ms = (int)(System.currentTimeMillis() - pressedTime);
		int heldMs = -1;
		if (!graphicalMode) {
			heldMs = ms;
			ms = -1;
		}
		testCanvas.keyReleased(keyCode);
		boolean noteAdded = true;
		switch (keyCode) {
		case '0': addNoteElement("P", ms);break;
		case '1': addNoteElement("C", ms);break;
		case '2': addNoteElement("D", ms);break;
		case '3': addNoteElement("E", ms);break;
		case '4': addNoteElement("F", ms);break;
		case '5': addNoteElement("G", ms);break;
		case '6': addNoteElement("A", ms);break;
		case '7': addNoteElement("H", ms);break;
		default: noteAdded = false; break;
		}
		if (noteAdded) {
			pattern = patternString(notes);
			if (!graphicalMode) {
				// Holding a note key (not the pause) for more than 800 ms dots the note just
				// inserted, which sits at pos-1.
				if ((keyCode > '0' && keyCode < '8') && heldMs > 800)
					addDot();
			}
			repaint();
		}
		pressedKey = -1;
	}

	/**
	 * Emits a scale token only when a note's scale differs from the one before it, starting from
	 * the header scale; for example {C,S1},{D,S2} at T63 V7 S1 gives "T63;V7;S1;C;S2;D;".
	 */
	String patternString(Vector v)
	{
		String result = "T" + tempo + ";V" + volume + ";S" + scale + ";";
		String currentScale = "S" + scale;
		String[] note;
		for (int i = 0; i < v.size(); ++i) {
			note = (String[])v.elementAt(i);
			if (!currentScale.equals(note[1])) {
				currentScale = note[1];
				result += currentScale + ";";
			}
			result += note[0] + ";";
		}
		return result;
	}

	/**
	 * Reverses patternString: T, V and S tokens before the first note set the fields, and later S
	 * tokens set the scale of the notes that follow. Each token must end in ';', because text
	 * after the last ';' is dropped.
	 */
	Vector notesVector(String str)
	{
		Vector r = new Vector();
		String tmp = "";
		String noteScale = "S1";
		String[] note;
		boolean first = true;
		for (int i = 0; i < str.length(); ++i) {
			if (str.charAt(i) == ';') {
				if (first) {
					if (tmp.charAt(0) == 'T') {
						tempo = Integer.parseInt(tmp.substring(1));
						tmp = "";
						continue;
					} else if (tmp.charAt(0) == 'V') {
						volume = Integer.parseInt(tmp.substring(1));
						tmp = "";
						continue;
					} else if (tmp.charAt(0) == 'S') {
						scale = Integer.parseInt(tmp.substring(1));
						noteScale = "S" + scale;
						tmp = "";
						continue;
					}
				}
				first = false;
				if (tmp.charAt(0) == 'S') {
					noteScale = tmp;
				} else {
					note = new String[2];
					note[0] = tmp;
					note[1] = noteScale;
					r.addElement(note);
				}
				tmp = "";
			} else {tmp += str.charAt(i);}
		}
		return r;
	}

	void frequencyScreenBack()
	{
		Display.getDisplay(parent).setCurrent(this);
	}

	void frequencyScreenDone(int tempo, int volume, int scale, int duration)
	{
		this.tempo = tempo;
		this.volume = volume;
		this.scale = scale;
		this.duration = duration;
		// Removes the three header tokens that patternString writes, then puts a new header in
		// front; notes that had the old header scale now take the new one after reparsing.
		pattern = pattern.substring(pattern.indexOf(';') + 1);
		pattern = pattern.substring(pattern.indexOf(';') + 1);
		pattern = pattern.substring(pattern.indexOf(';') + 1);
		pattern =
			"T" + tempo +
			";V" + volume +
			";S" + scale +
			";" + pattern;
		notes = notesVector(pattern);
		Display.getDisplay(parent).setCurrent(this);
	}

	void testCanvasBack()
	{
		playing = false;
		Display.getDisplay(parent).setCurrent(this);
	}

	void inputTitleScreenCancel(boolean saving)
	{
		Display.getDisplay(parent).setCurrent(this);
	}

	/**
	 * The saving flag decides whether entering a title leads on to naming the file or just renames
	 * the melody.
	 */
	void inputTitleScreenDone(String str, boolean saving)
	{
		title = str;
		if (saving) {
			Display.getDisplay(parent).setCurrent(new SaveAsScreen(this));
		} else {
			Display.getDisplay(parent).setCurrent(this);
		}
	}

	void saveAsScreenBack()
	{
		// Going back from naming returns to the title screen with the title entered so far.
		Display.getDisplay(parent).setCurrent(new InputTitleScreen(this, title, true));
	}

	void saveAsScreenCancel()
	{
		Display.getDisplay(parent).setCurrent(this);
	}

	void saveAsScreenDone(String str)
	{
		// Storing the name makes later saves overwrite this entry without asking again.
		name = str;
		parent.saveTone(str, title, pattern);
		Display.getDisplay(parent).setCurrent(this);
	}

	void patternFormatScreenDone(String format)
	{
		// The pattern is rebuilt from the notes first, so the converted text matches what is on
		// screen.
		pattern = patternString(notes);
		Display.getDisplay(parent).setCurrent(new EditPatternScreen(this, RingtoneProgrammingLanguage.changeFormat(pattern, format)));
	}

	void patternFormatScreenCancel()
	{
		Display.getDisplay(parent).setCurrent(this);
	}

	void editPatternScreenCancel()
	{
		Display.getDisplay(parent).setCurrent(this);
	}

	void editPatternScreenDone(String str)
	{
		// The edited text is converted to the local form, parsed, then serialized again so that
		// pattern has the form patternString writes; the cursor goes back to the start.
		pattern = RingtoneProgrammingLanguage.localFormat(str);
		notes = notesVector(pattern);
		pattern = patternString(notes);
		pos = 0;
		if (notes.size() == 0) {
			removeCommand(clearCommand);
		} else {
			addCommand(clearCommand);
		}
		Display.getDisplay(parent).setCurrent(this);
	}

	void ringtoneMessageScreenCancel()
	{
		Display.getDisplay(parent).setCurrent(this);
	}

	void ringtoneMessageScreenDone(String addr)
	{
		parent.sendTone(title, pattern, addr);
		Display.getDisplay(parent).setCurrent(this);
	}

	private static TonePlayer makeTonePlayer()
	{
		try {
			// The first lookup only checks that the platform sound class exists; if it or the
			// loading of the specialised player fails, the plain TonePlayer is used.
			Class.forName("com.nokia.mid.sound.Sound");
			return (TonePlayer) Class.forName("dinesh.mobile.composer.NokiaTonePlayer").newInstance();
		} catch (Exception e) {
			return new TonePlayer();
		}
	}
}
