/*
 * A settings form for tempo, volume, scale and note duration: the constructor preselects the given
 * values, OK sends the chosen ones to EditCanvas.frequencyScreenDone, and any other command calls
 * frequencyScreenBack.
 */
package dinesh.mobile.composer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

class FrequencyScreen extends Form
	implements CommandListener
{
	private final EditCanvas editCanvas;
	private final ChoiceGroup tempoChoice, durationChoice;
	private final Gauge volumeGauge, scaleGauge;

	FrequencyScreen(EditCanvas editCanvas, int tempo, int volume, int scale, int duration)
	{
		super("C\u00e0i \u0111\u1eb7t");
		this.editCanvas = editCanvas;
		tempoChoice = choice("Nh\u1ecbp", TonePlayer.TEMPOS, tempo);
		// The gauge ranges of 0 to 15 and 0 to 3 match the 4-bit volume and 2-bit scale fields
		// that TonePlayer.decode reads.
		volumeGauge = new Gauge("\u00c2m l\u01b0\u1ee3ng", true, 15, volume);
		scaleGauge = new Gauge("Qu\u00e3ng", true, 3, scale);
		append(volumeGauge);
		append(scaleGauge);
		// choice appends its own group, so the form order is tempo, volume, scale, duration.
		durationChoice = choice("\u0110\u1ed9 d\u00e0i n\u1ed1t", TonePlayer.DURATIONS, duration);
		addCommand(new Command("OK", Command.OK, 0));
		addCommand(new Command("Quay v\u1ec1", Command.BACK, 0));
		setCommandListener(this);
	}

	private ChoiceGroup choice(String label, int[] values, int value)
	{
		ChoiceGroup c = new ChoiceGroup(label, Choice.POPUP);
		for (int i = 0; i < values.length; ++i) c.append(String.valueOf(values[i]), null);
		// index picks the first entry not below the value, so an unlisted tempo of 60 preselects
		// 63.
		c.setSelectedIndex(TonePlayer.index(values, value), true);
		append(c);
		return c;
	}

	public void commandAction(Command com, Displayable dis)
	{
		if (com.getCommandType() == Command.OK) {
			editCanvas.frequencyScreenDone(
				TonePlayer.TEMPOS[tempoChoice.getSelectedIndex()],
				volumeGauge.getValue(),
				scaleGauge.getValue(),
				TonePlayer.DURATIONS[durationChoice.getSelectedIndex()]);
		} else editCanvas.frequencyScreenBack();
	}
}
