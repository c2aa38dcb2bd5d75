import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Main MIDlet canvas */
public final class WeatherCanvas extends Canvas implements Runnable, CommandListener, PlayerListener
{
	/** Possible domain names */
	public final static String[] domains = {
		"rp5.ru"	// Russian
		, "rp5.ua"	// Ukraine
		, "rp5.kz"	// Kazakhstan
		, "rp5.by"	// Belorussia
	};
	/** List of IDs, city names and domain names */
	public static String[] cities = {
		"1174"+"|"+"Архангельск"+"|"+domains[0]
		, "2065"+"|"+"Вельск"+"|"+domains[0]
		, "3835"+"|"+"Каргополь"+"|"+domains[0]
		, "4241"+"|"+"Коноша"+"|"+domains[0]
		, "4305"+"|"+"Коряжма"+"|"+domains[0]
		, "4337"+"|"+"Котлас"+"|"+domains[0]
		, "14019"+"|"+"Мирный"+"|"+domains[0]
		, "5948"+"|"+"Новодвинск"+"|"+domains[0]
		, "6144"+"|"+"Няндома"+"|"+domains[0]
		, "6298"+"|"+"Онега"+"|"+domains[0]
		, "6675"+"|"+"Плесецк"+"|"+domains[0]
		, "7375"+"|"+"Северодвинск"+"|"+domains[0]
			, "5483"+"|"+"Москва"+"|"+domains[0]
		, "7285"+"|"+"Санкт-Петербург"+"|"+domains[0]
		, "233"+"|"+"Киев"+"|"+domains[1]
		, "55"+"|"+"Минск"+"|"+domains[3]
		, "9531"+"|"+"Алматы"+"|"+domains[2]
	};
	/** Index of current city in list */
	public static int cityIndex = 0;
	/** Whether to show fullscreen... */
	public static int fullScreen = 0;
	/** Whether to show precipitation name */
	public static int extraInfo = 1;
	/** Time in seconds without input after which the next forecast is shown */
	public static int updateInterval = 60;
	/** Whether to play sound */
	public static int soundOn = 1;
	/** Whether to play sound loop (after end of music) */
	public static int loopSound = 1;
	/** Cached city forecasts (IDs map to byte arrays) */
	public static Hashtable cache = null;
	/** Background image */
	public static Image background;
	/** Globe animation frames */
	private static Image globeFrame0, globeFrame1;
	/**
	 * A missing resource leaves this image and every later one null.
	 */
	static
	{
		try
		{
			background = Image.createImage("/background.png");
			globeFrame0 = Image.createImage("/globe/globe0.png");
			globeFrame1 = Image.createImage("/globe/globe1.png");
		}
		catch(IOException e) { }
	}
	/** Parent MIDlet (for displays etc...) */
	private WeatherSchedule midlet;
	/** Exit program command */
	private Command exitCmd = new Command("Выход", Command.BACK, 0);
	/** Update command */
	private Command updateCmd = new Command("Обновить", Command.OK, 0);
	/** Select city command */
	private Command citiesCmd = new Command("Список городов", Command.OK, 0);
	/** About canvas command */
	private Command aboutCmd = new Command("О программе", Command.OK, 0);
	/** Settings form command */
	private Command settingsCmd = new Command("Настройки", Command.OK, 0);
	/** Whether background process of loading is performing */
	private boolean loading = false;
	/** Forecasts from current source (null if no forecasts loaded) */
	private Vector forecasts = null;
	/** Currently showing forecast */
	private int forecastIndex = 0;
	/**
	 * Timer, uses to control screen refresh and
	 * automatic forecast change
	 */
	private Timer timer = new Timer();
	/** Last user input timestamp */
	private long lastInput = System.currentTimeMillis();
	/** Sound player */
	private Player player = null;
	/** Current scroll offset */
	private int scrollOffset = 0;
	
	/** Main canvas ctor. Intalizes display etc.
	 * @param midlet parent midlet
	 */
	public WeatherCanvas(WeatherSchedule midlet)
	{
		this.midlet = midlet;
		// fullScreen is read at construction, so settings must be assigned to the statics before
		// this canvas is created.
		setFullScreenMode(fullScreen == 1);
		addCommand(exitCmd);
		addCommand(updateCmd);
		addCommand(citiesCmd);
		addCommand(settingsCmd);
		addCommand(aboutCmd);
		setCommandListener(this);
		loadForecast();
		// Every 100 ms RefreshTask drives the precipitation scroll and the automatic forecast
		// change.
		timer.scheduleAtFixedRate(new RefreshTask(this), 100L, 100L);
		startSound();
	}
	/** Paints main canvas (indicators, forecast pointer and forecast) */
	public final void paint(Graphics g)
	{
		// Filling screen
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		// The background is centred horizontally and sits on the bottom edge.
		g.drawImage(background, (getWidth() - background.getWidth()) / 2, getHeight() - background.getHeight(), Graphics.TOP | Graphics.LEFT);
		if(loading)	// Painting "loading" indicator
		{
			// The globe switches frames every 500 ms. During a download RepaintTask keeps repaints
			// coming so the animation moves.
			Image image = (System.currentTimeMillis() / 500) % 2 == 0 ? globeFrame0 : globeFrame1;
			g.drawImage(image, getWidth() - image.getWidth() - 2, getHeight() - image.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0, 0, 0);
		// Draw point name in header
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
		String s = Forecast.pointName;
		g.drawString(s, (getWidth() - g.getFont().stringWidth(s)) / 2, 0, Graphics.LEFT | Graphics.TOP);
		int y = g.getFont().getHeight();
		int x = 0;
		if(forecasts != null && forecasts.size() > 0)
		{
			// The index can point past the end after the list is replaced, and then no forecast is
			// drawn.
			if(forecastIndex < forecasts.size())
			{
				Forecast forecast = (Forecast)forecasts.elementAt(forecastIndex);
				// Draw forecast (day date and part of day)
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				s = forecast.getDateLabel();
				g.drawString(s, (getWidth() - g.getFont().stringWidth(s)) / 2, y, Graphics.LEFT | Graphics.TOP);
				y += g.getFont().getHeight();
				s = Forecast.timeOfDayNames[forecast.getTimeOfDayIndex()];
				g.drawString(s, (getWidth() - g.getFont().stringWidth(s)) / 2, y, Graphics.LEFT | Graphics.TOP);
				y += g.getFont().getHeight();
				// Draw pictograms (cloud, precipitation scroll)
				x = 0;
				g.drawImage(forecast.getCloudImage(), x, y, Graphics.LEFT | Graphics.TOP);
				int precipSliderOffset;
				Image precipImage;
				// scrollOffset is a percentage of the image height. For example, a 20 px image at
				// offset 40 shifts by 8 px, and at -100 it shifts by -20 px.
				precipSliderOffset = (precipImage = forecast.getPrecipImage()).getHeight() * scrollOffset / 100;
				// Drawing precipitation image three times, shifted by its height, inside a clip to make it scroll
				g.setClip(x, y + forecast.getCloudImage().getHeight() - precipImage.getHeight(), precipImage.getWidth(), precipImage.getHeight());
				g.drawImage(precipImage, x, precipSliderOffset + y + forecast.getCloudImage().getHeight() - precipImage.getHeight() + precipImage.getHeight(), Graphics.LEFT | Graphics.TOP);
				g.drawImage(precipImage, x, precipSliderOffset + y + forecast.getCloudImage().getHeight() - precipImage.getHeight(), Graphics.LEFT | Graphics.TOP);
				g.drawImage(precipImage, x, precipSliderOffset + y + forecast.getCloudImage().getHeight() - precipImage.getHeight() - precipImage.getHeight(), Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, getWidth(), getHeight());
				// Draw precipitation name
				if(extraInfo == 1)
				{
					s = Forecast.precipitationNames[forecast.getPrecipIndex()];
					// Fitting to bounds of canvas
					x = forecast.getCloudImage().getWidth() + (getWidth() - forecast.getCloudImage().getWidth() - g.getFont().stringWidth(s)) / 2;
					// If text bounds i.e. (x + stringWidth) out of screen bounds, move it left
					if(x + g.getFont().stringWidth(s) >= getWidth())
						x = getWidth() - g.getFont().stringWidth(s) - 1;
					// Draw at right side of precipitation icon
					g.drawString(s, x, y + forecast.getCloudImage().getHeight() - precipImage.getHeight(), Graphics.LEFT | Graphics.TOP);
				}
				// Draw temperature value right of cloud image, vertically centered within max(cloud image height, font height)
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
				// With a 40 px cloud and a 20 px font, the temperature is drawn at y + 10.
				int vertMargin = Math.max(g.getFont().getHeight(), forecast.getCloudImage().getHeight());
				s = forecast.getTemperature() + " \u00b0C";	// \u00b0 - degree char
				g.drawString(
					s
					, forecast.getCloudImage().getWidth() + (getWidth() - forecast.getCloudImage().getWidth() - g.getFont().stringWidth(s)) / 2
					, (vertMargin - g.getFont().getHeight()) / 2 + y
					, Graphics.LEFT | Graphics.TOP
				);
				// Draw additional info (humidity, pressure, windspeeds and direction)
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				// Rows are laid out bottom-up. Humidity sits 2 px above the bottom, and each
				// drawRow result moves y up for the next row.
				y = getHeight() - Math.max(g.getFont().getHeight(), Forecast.humidityIcon.getHeight()) - 2;
				x = 0;
				y -= drawRow(g, Forecast.humidityIcon, forecast.getHumidity() + "%", x, y); // Draw humidity info
				y -= drawRow(g, Forecast.pressureIcon, forecast.getPressure() + " мм рт.ст.", x, y); // Draw pressure info
				drawRow(g, Forecast.windIcon, forecast.getWindDirection() + " " + forecast.getWindSpeed() + " м/с", x, y); // Draw windspeed info
			}
		}
	}
	/** Draws one row of icon and text
	 * @param g graphics
	 * @param icon row icon
	 * @param text row text
	 * @param x row offset x (not used)
	 * @param y row offset y (0 - top alignment)
	 * @return row height
	 */
	private final static int drawRow(Graphics g, Image icon, String text, int x, int y)
	{
		// A row is max(font, icon) + 2 px tall, and the icon and text are each centred in it. The
		// x argument is ignored: the icon is at 4 px and the text 4 px right of the icon.
		int height = Math.max(g.getFont().getHeight(), icon.getHeight()) + 2;
		g.drawImage(icon, 4, (height - icon.getHeight()) / 2 + y, Graphics.LEFT | Graphics.TOP);
		g.drawString(text, 8 + icon.getWidth(), (height - g.getFont().getHeight()) / 2 + y, Graphics.LEFT | Graphics.TOP);
		return height;
	}
	/** Header switches cities, next line switches forecasts, elsewhere opens menu */
	public final void pointerPressed(int X, int Y)
	{
		// Taps work through keyPressed, with the device's key codes for the UP, DOWN, LEFT and
		// RIGHT game actions.
		int y1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
		// The bounds are exclusive, so a tap at exactly Y = 0 or Y = y1 opens the menu.
		if(Y > 0 && Y < y1)
		{
			if(X < getWidth() / 2)
				keyPressed(getKeyCode(Canvas.UP));
			else
				keyPressed(getKeyCode(Canvas.DOWN));
		}
		else
		{
			int y2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
			if(Y > y1 && Y < y1 + y2)
			{
				if(X < getWidth() / 2)
					keyPressed(getKeyCode(Canvas.LEFT));
				else
					keyPressed(getKeyCode(Canvas.RIGHT));
			}
			else
				midlet.getDisplay().setCurrent(new MenuList(this));
		}
	}
	/** Handles keys */
	public final void keyPressed(int keyCode)
	{
		// Every key resets the idle timer, so automatic advance waits a full updateInterval after
		// the last key.
		lastInput = System.currentTimeMillis();
		// FIRE is tested first, then the '0', '*' and '#' keys.
		if(getGameAction(keyCode) == Canvas.FIRE)
			commandAction(updateCmd, this);
		else if(keyCode == Canvas.KEY_NUM0)
		{
			stopSound();
			commandAction(settingsCmd, this);
		}
		else if(keyCode == Canvas.KEY_STAR)
			midlet.terminate();
		else if(keyCode == Canvas.KEY_POUND)
			midlet.hideApp();
		else if(getGameAction(keyCode) == Canvas.RIGHT)
		{
			if(forecasts != null)
			{
				// Manual stepping stops at either end and never wraps, unlike the automatic
				// advance.
				if(forecastIndex < forecasts.size() - 1)
					forecastIndex++;
				repaint();
			}
		}
		else if(getGameAction(keyCode) == Canvas.LEFT)
		{
			if(forecasts != null)
			{
				if(forecastIndex > 0)
					forecastIndex--;
				repaint();
			}
		}
		else if(getGameAction(keyCode) == Canvas.DOWN)
		{
			if(cities != null && cities.length > 0)
			{
				// A new load starts only when the index actually changes. At either end of the
				// list nothing happens.
				if(cityIndex < cities.length - 1)
				{
					cityIndex++;
					loadForecast();
					repaint();
				}
			}
		}
		else if(getGameAction(keyCode) == Canvas.UP)
		{
			if(cities != null && cities.length > 0)
			{
				if(cityIndex > 0)
				{
					cityIndex--;
					loadForecast();
					repaint();
				}
			}
		}
	}
	/** Command handler
	 * @param c command
	 * @param d Displayable
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if(c == exitCmd)	// User wat to exit
			midlet.terminate();
		else if(c == aboutCmd)	// User wants to see about screen
			showAbout();
		else if(c == updateCmd)	// User ant to update forecast
			startDownload();
		else if(c == citiesCmd)	// User want to see list of cities
			showCities();
		else if(c == settingsCmd)
			midlet.getDisplay().setCurrent(new SettingsForm(this));
	}
	/** Saves application settings
	 * @param fullScreen whether to use fullscreen mode
	 * @param extraInfo whether to show extra info
	 * @param updateInterval time in seconds without input before the next forecast is shown
	 * @param soundOn whether to play sound
	 * @param loopSound whether to play sound in a loop
	 */
	public final void applySettings(boolean fullScreen, boolean extraInfo, int updateInterval, boolean soundOn, boolean loopSound)
	{
		// Resetting the idle time keeps the automatic advance from firing as soon as the canvas
		// returns.
		lastInput = System.currentTimeMillis();
		WeatherCanvas.fullScreen = fullScreen ? 1 : 0;
		WeatherCanvas.extraInfo = extraInfo ? 1 : 0;
		WeatherCanvas.updateInterval = updateInterval;
		WeatherCanvas.soundOn = soundOn ? 1 : 0;
		WeatherCanvas.loopSound = loopSound ? 1 : 0;
		if(WeatherCanvas.fullScreen == 1)
			setFullScreenMode(true);
		else
			setFullScreenMode(false);
	}
	/** Just shows canvase about program */
	private void showAbout()
	{
		midlet.getDisplay().setCurrent(new SplashCanvas(midlet, this));
	}
	/** Load currently selected city forecast */
	private void loadForecast()
	{
		// A non-empty cache serves the forecast without network, and a miss starts a download.
		// With an empty or null cache, a download starts only if nothing is loaded yet.
		if(cache != null && cache.size() > 0)
		{
			try
			{
				byte[] r;
				if((r = (byte[])cache.get("" + Forecast.leadingNumber(cities[cityIndex]))) != null)
				{
					// Use cached forecast
					forecastIndex = 0;
					forecasts = Forecast.parseForecast(r);
				}
				else
					startDownload();
			}
			catch(Exception e) { }
		}
		else if(forecasts == null)
			startDownload();
	}
	/** Starts forecast download in a background thread */
	private void startDownload()
	{
		if(cities != null && cities.length > 0)
		{
			// The loading flag is set before the thread starts, so a second request can't start
			// another download.
			if(!loading)
			{
				loading = true;
				Thread t = new Thread(this);
				t.start();
			}
		}
	}
	/** Displays list of cities */
	private void showCities()
	{
		midlet.getDisplay().setCurrent(new CityListScreen(this));
	}
	/** Update city list
	 * @param cityList city list
	 */
	public final void setCities(Vector cityList)
	{
		// The index goes back to 0 because the new list may be shorter or reordered.
		cityIndex = 0;
		cities = new String[cityList.size()];
		for(int i = 0; i < cityList.size(); i++)
			cities[i] = "" + cityList.elementAt(i);
		midlet.getDisplay().setCurrent(this);
		loadForecast();
	}
	/** Returns associated display
	 * @return associated display
	 */
	public final Display getDisplay()
	{
		return midlet.getDisplay();
	}
	/**
	 * Loads weather information in the 2nd thread.
	 * Should not be called directly, thru Thread.start() mechanism only.
	 */
	public final void run()
	{
		// A separate 250 ms repaint timer animates the globe. The finally block cancels it whether
		// the load succeeds or fails.
		loading = true;
		Timer repaintTimer = new Timer();
		repaintTimer.scheduleAtFixedRate(new RepaintTask(this), 0L, 250L);
		try
		{
			// The domain and id come from the current entry's trailing field and leading number. The
			// entry is read once, so a city switch during the download doesn't change the key.
			String city = cities[cityIndex];
			byte[] r = Forecast.fetchForecast(Forecast.trailingField(city), Forecast.leadingNumber(city));
			forecastIndex = 0;
			forecasts = Forecast.parseForecast(r);
			// The key is the leading number as a decimal string, matching the lookups in
			// loadForecast and CityListScreen.
			cache.put("" + Forecast.leadingNumber(city), r);
		}
		catch(IOException e)
		{
			/** Navigate to canvas that shows error message */
			midlet.getDisplay().setCurrent(new ErrorCanvas(midlet.getDisplay(), this, e.getMessage()));
		}
		catch(Exception e)
		{
			/** Navigate to canvas that shows error message */
			midlet.getDisplay().setCurrent(new ErrorCanvas(midlet.getDisplay(), this, e.getMessage()));
		}
		finally
		{
			repaintTimer.cancel();
			loading = false;
			// Resetting the idle time shows the new forecast for a full interval before it
			// advances.
			lastInput = System.currentTimeMillis();
			repaint();
		}
	}
	/** Start playing <b>/sound.mid</b> */
	private void startSound()
	{
		// Any previous player is closed before a new one replaces the reference.
		stopSound();
		if(soundOn == 1)
		{
			try
			{
				player = Manager.createPlayer(getClass().getResourceAsStream("/sound.mid"), "audio/midi");
				player.addPlayerListener(this);
				player.realize();
				VolumeControl volCt;
				if((volCt = (VolumeControl)player.getControl("VolumeControl")) != null)
					volCt.setLevel(100);
				player.start();
			}
			catch(Exception e) { }
		}
	}
	/** Stops player if active */
	private void stopSound()
	{
		if(player != null)
		{
			player.close();
			player = null;
		}
	}	
	/** Plays sound or sound loop according to settings */
	public final void playerUpdate(Player player, String event, Object data)
	{
		// Looping builds a fresh player through startSound, which closes the finished one first.
		if(event.equals(PlayerListener.END_OF_MEDIA))
		{
			if(loopSound == 1)
				startSound();
			else
				stopSound();
		}
	}
	/** Sets cities and shows canvas
	 * @param cityList city list
	 * @param i current index
	 */
	public final void setCitiesAt(Vector cityList, int i)
	{
		// setCities loads index 0. The chosen index i, which must be valid in cityList, then
		// replaces it and is loaded again.
		setCities(cityList);
		if(cities != null && cities.length > 0)
		{
			cityIndex = i;
			loadForecast();
			repaint();
		}
	}
	/** Launches main menu with given index
	 * @param i menu index
	 */
	public final void handleMenu(int i)
	{
		// The canvas is shown first, so cases that open another screen replace it. Case 0 and
		// unknown indices stay here.
		midlet.getDisplay().setCurrent(this);
		switch(i)
		{
			// Indices 0 to 4 mean update, cities, settings, about and exit.
			case 0:
				startDownload();
				break;
			case 1:
				showCities();
				break;
			case 2:
				midlet.getDisplay().setCurrent(new SettingsForm(this));
				break;
			case 3:
				showAbout();
				break;
			case 4:
				midlet.terminate();
				break;
		}
	}	
	/** Returns last input timestamp... */
	static long getLastInput(WeatherCanvas owner)
	{
		// These static accessors give RefreshTask access to the private state.
		return owner.lastInput;
	}
	/** Sets last input timestamp */
	static long setLastInput(WeatherCanvas owner, long val)
	{
		owner.lastInput = val;
		return val;
	}
	/** Gets list of forecasts */
	static Vector getForecasts(WeatherCanvas owner)
	{
		return owner.forecasts;
	}
	/** Increments current forecast index */
	static int nextForecast(WeatherCanvas owner)
	{
		// Returns the index before the increment. RefreshTask handles wrapping past the end.
		return owner.forecastIndex++;
	}
	/** Gets current forecast index */
	static int getForecastIndex(WeatherCanvas owner)
	{
		return owner.forecastIndex;
	}
	/** Resets current forecast index to given value */
	static int resetForecastIndex(WeatherCanvas owner, int val)
	{
		owner.forecastIndex = val;
		return val;
	}
	/** Increments scroll offset by given step */
	static int stepScroll(WeatherCanvas owner, int step)
	{
		return owner.scrollOffset += step;
	}
	/** Gets current scroll offset */
	static int getScrollOffset(WeatherCanvas owner)
	{
		return owner.scrollOffset;
	}
	/** Resets scroll offset to given value */
	static int resetScroll(WeatherCanvas owner, int val)
	{
		owner.scrollOffset = val;
		return val;
	}
}
