/*
 * Edits the WeatherCanvas settings: full screen, text precipitation display, the automatic
 * time-change interval in seconds, and the melody's play-at-start and repeat flags. The
 * constructor shows the current static values, treating 1 as checked. Save passes the new values
 * to applySettings, and both commands then return to the canvas.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener {
	private WeatherCanvas owner;
	private Command saveCommand = new Command("Сохранить", Command.OK, 0);
	private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
	private ChoiceGroup fullScreenChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
			new String[]{"полный экран"}, null);
	private ChoiceGroup fallsChoice = new ChoiceGroup("", 
			ChoiceGroup.MULTIPLE, new String[]{"текстовый вид осадков"}, null);
	private TextField autoOffsetField = new TextField("Автосмена времени, сек", "", 8, TextField.NUMERIC);
	private ChoiceGroup melodyChoice = new ChoiceGroup("Мелодия", ChoiceGroup.MULTIPLE,
			new String[]{"при запуске", "повтор"}, null);

	public SettingsForm(WeatherCanvas owner) {
		super("Настройки:");
		this.owner = owner;
		setCommandListener(this);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        // Each flag array matches its group's element count: one entry for each of the two single
        // checkboxes, and two for the melody group.
        fullScreenChoice.setSelectedFlags(new boolean[]{WeatherCanvas.fullScreen == 1});
        fallsChoice.setSelectedFlags(new boolean[]{WeatherCanvas.extraInfo == 1});
        melodyChoice.setSelectedFlags(new boolean[]{WeatherCanvas.soundOn == 1, WeatherCanvas.loopSound == 1});
        autoOffsetField.setString(WeatherCanvas.updateInterval + "");
        append(fullScreenChoice);
        append(fallsChoice);
        append(autoOffsetField);
        append(melodyChoice);
	}

	public void commandAction(Command cmd, Displayable disp) {
		// The flags are read for either command, though only Save uses them.
		boolean[] fullScreenFlags = new boolean[1];
		boolean[] fallsFlags = new boolean[1];
		fullScreenChoice.getSelectedFlags(fullScreenFlags);
		fallsChoice.getSelectedFlags(fallsFlags);
		boolean[] melodyFlags = new boolean[2];
		melodyChoice.getSelectedFlags(melodyFlags);
		if (cmd == saveCommand) {
			// An empty interval field keeps the current interval. Up to eight digits fit in an int,
			// but only values up to 65535 survive the two-byte save.
			String interval = autoOffsetField.getString();
			owner.applySettings(fullScreenFlags[0],
					fallsFlags[0], interval.length() == 0 ? WeatherCanvas.updateInterval : Integer.parseInt(interval),
					melodyFlags[0], melodyFlags[1]);
		}
		// Cancel reaches this line directly, so the canvas is shown again with no changes.
		owner.getDisplay().setCurrent(owner);
	}
}
