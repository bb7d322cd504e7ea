/*
 * Converts between semicolon-separated RPL tokens (T, S, V and notes) and RTTTL text: changeFormat
 * writes RTTTL, localFormat parses it back, and split tokenises both.
 */
package dinesh.mobile.sms.ringtone;

import java.util.Vector;

public class RingtoneProgrammingLanguage
{
	public static final String[] FORMATS = {"RPL", "RTTTL"};

	public static String changeFormat(String pattern, String format)
	{
		if (!format.equals(FORMATS[1])) return pattern;
		String tempo = "63", octave = "5", notes = "";
		int scale = 1;
		Vector tokens = split(pattern, ';');
		for (int i = 0; i < tokens.size(); ++i) {
			String t = (String) tokens.elementAt(i);
			char c = t.charAt(0);
			if (c == 'T') {
				tempo = t.substring(1);
			} else if (c == 'S') {
				scale = Integer.parseInt(t.substring(1));
				// The header octave keeps the scale set before the first note; later S tokens
				// change only each note's own octave.
				if (notes.length() == 0) octave = String.valueOf(scale + 4);
			} else if (c != 'V') {
				int slash = t.indexOf('/');
				int end = slash == -1 ? t.length() : slash;
				int dots = t.indexOf('.') == -1 ? end : t.indexOf('.');
				// With scale 1, 'C#./8' becomes '8c#5.': the length after the slash or 1, the
				// letter lowercased with H as b, the sharp, octave scale+4 unless a pause, then
				// the dots.
				notes += (notes.length() == 0 ? "" : ",")
					+ (slash == -1 ? "1" : t.substring(slash + 1))
					+ (c == 'H' ? 'b' : Character.toLowerCase(c)) + t.substring(1, dots)
					+ (c == 'P' ? "" : String.valueOf(scale + 4)) + t.substring(dots, end);
			}
		}
		return ":d=4,o=" + octave + ",b=" + tempo + ":" + notes;
	}

	public static String localFormat(String text)
	{
		int colon = text.indexOf(':');
		if (colon == -1) return text;
		int second = text.indexOf(':', colon + 1);
		int length = 4, octave = 6, tempo = 63;
		// Header fields between the first two colons override length 4, octave 6 and tempo 63.
		Vector header = split(text.substring(colon + 1, second), ',');
		for (int i = 0; i < header.size(); ++i) {
			String h = (String) header.elementAt(i);
			int value = Integer.parseInt(h.substring(h.indexOf('=') + 1).trim());
			if (h.charAt(0) == 'd') length = value;
			if (h.charAt(0) == 'o') octave = value;
			if (h.charAt(0) == 'b') tempo = value;
		}
		int scale = octave - 4;
		String result = "T" + tempo + ";S" + scale + ";";
		Vector notes = split(text.substring(second + 1).toLowerCase(), ',');
		for (int i = 0; i < notes.size(); ++i) {
			String n = (String) notes.elementAt(i);
			int j = 0, len = 0, o = octave;
			String sharp = "", dots = "";
			while (Character.isDigit(n.charAt(j))) len = len * 10 + n.charAt(j++) - '0';
			char letter = n.charAt(j) == 'b' ? 'H' : Character.toUpperCase(n.charAt(j));
			for (++j; j < n.length(); ++j) {
				if (n.charAt(j) == '#') sharp = "#";
				else if (n.charAt(j) == '.') dots += ".";
				else o = n.charAt(j) - '0';
			}
			// An S token is added only when a non-pause note leaves the current scale: with o=5
			// the start is S1, and 'a6' then adds S2.
			if (letter != 'P' && o - 4 != scale) {
				scale = o - 4;
				result += "S" + scale + ";";
			}
			if (len == 0) len = length;
			// Length 1 is written bare and other lengths after a slash, so '8c#' with o=5 becomes
			// 'C#/8;'.
			result += letter + sharp + dots + (len == 1 ? "" : "/" + len) + ";";
		}
		return result;
	}

	/**
	 * Tokens are trimmed and empty ones dropped, so 'a;;b;' gives a and b, and empty text gives
	 * none.
	 */
	private static Vector split(String text, char separator)
	{
		Vector tokens = new Vector();
		int j = 0;
		for (int i = text.indexOf(separator); j <= text.length(); j = i + 1, i = text.indexOf(separator, j)) {
			if (i == -1) i = text.length();
			String t = text.substring(j, i).trim();
			if (t.length() > 0) tokens.addElement(t);
		}
		return tokens;
	}
}
