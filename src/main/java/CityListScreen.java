import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** Screen for city list managment */
public final class CityListScreen extends List implements CommandListener
{	
	/** Flags */
	public static Image flagRu, flagUa, flagKz, flagBy;
	/**
	 * Loading stops at the first missing resource, so that flag and every flag after it stay null.
	 * A null image still appends the entry, just without a picture.
	 */
	static
	{
		try
		{
			flagRu = Image.createImage("/ru.png");
			flagUa = Image.createImage("/ua.png");
			flagKz = Image.createImage("/kz.png");
			flagBy = Image.createImage("/by.png");
		}
		catch(IOException e) { }
	}
	/** Parent canvas */
	private WeatherCanvas canvas;
	/** Command to close screen */
	private Command closeCmd = new Command("Закрыть", Command.BACK, 0);
	/** Select city command */
	private Command selectCmd = new Command("Выбрать", Command.OK, 0);
	/** Add city command */
	private Command addCmd = new Command("Добавить", Command.OK, 0);
	/** City delete command */
	private Command deleteCmd = new Command("Удалить", Command.OK, 0);
	/** Vector of entries (IDs, names and domains) */
	private Vector cityEntries = new Vector();
	
	/** Creates screen for city list
	 * @param canvas parent canvas
	 */
	public CityListScreen(WeatherCanvas canvas)
	{
		super("Список городов", Choice.IMPLICIT);
		this.canvas = canvas;
		setCommandListener(this);
		setSelectCommand(selectCmd);
		addCommand(closeCmd);
		addCommand(addCmd);
		addCommand(deleteCmd);
		// Entries are added in the same order as the visible rows, so a row index is also an index
		// into cityEntries. Append, delete and this loop must keep the two in step.
		if(WeatherCanvas.cities != null && WeatherCanvas.cities.length > 0)
		{
			String domain;
			Image image;
			for(int i = 0; i < WeatherCanvas.cities.length; i++)
			{
				cityEntries.addElement(WeatherCanvas.cities[i]);
				// An entry has the form "id|name|domain". The trailing field picks the flag, and
				// any domain not in WeatherCanvas.domains gets flagRu.
				domain = Forecast.trailingField(WeatherCanvas.cities[i]);
				// Determining image by domain
				if(domain.equals(WeatherCanvas.domains[0]))
					image = flagRu;
				else if(domain.equals(WeatherCanvas.domains[1]))
					image = flagUa;
				else if(domain.equals(WeatherCanvas.domains[2]))
					image = flagKz;
				else if(domain.equals(WeatherCanvas.domains[3]))
					image = flagBy;
				else
					image = flagRu;
				// Only the middle field, the city name, is shown.
				append(Forecast.middleField(WeatherCanvas.cities[i]), image);
			}
		}
	}
	/** Handle commands
	 * @param c command
	 * @param d displayable
	 */
	public final void commandAction(Command c, Displayable d)
	{
		int i;
		// Closing hands the edited list back, and setCities puts the current city back to index 0.
		if(c == closeCmd)
			canvas.setCities(cityEntries);
		else if(c == selectCmd)
		{
			if((i = getSelectedIndex()) != -1)
				canvas.setCitiesAt(cityEntries, i);
		}
		else if(c == addCmd)
			canvas.getDisplay().setCurrent(new CitySearchForm(this));
		else if(c == deleteCmd)
		{
			if((i = getSelectedIndex()) != -1)
			{
				// The cached forecast is removed first, while index i still points at the entry
				// whose leading number is the cache key.
				WeatherCanvas.cache.remove("" + Forecast.leadingNumber(cityEntries.elementAt(i) + ""));
				cityEntries.removeElementAt(i);
				delete(i);
			}
		}
	}	
	/** Add new city
	 * @param id city id
	 * @param name city name
	 * @param domain city domain
	 */
	public final void addCity(int id, String name, String domain)
	{
		// Uses the same "id|name|domain" layout as WeatherCanvas.cities, so the Forecast field
		// helpers read it the same way.
		cityEntries.addElement(id + "|" + name + "|" + domain);
		Image image;
		// Determining image by domain
		if(domain.equals(WeatherCanvas.domains[0]))
			image = flagRu;
		else if(domain.equals(WeatherCanvas.domains[1]))
			image = flagUa;
		else if(domain.equals(WeatherCanvas.domains[2]))
			image = flagKz;
		else if(domain.equals(WeatherCanvas.domains[3]))
			image = flagBy;
		else
			image = flagRu;
		append(name, image);
		// Returns to this list from the search form once the city is appended.
		canvas.getDisplay().setCurrent(this);
	}
	/** Shows screen */
	public final void show()
	{
		canvas.getDisplay().setCurrent(this);
	}
	/** Returns assosiated display */
	public final Display getDisplay()
	{
		return canvas.getDisplay();
	}
}
