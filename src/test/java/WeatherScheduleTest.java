/*
 * Runs the WeatherSchedule MIDlet inside the headless emulator in the same JVM as the tests, and
 * routes its HTTP through the proxy system properties to the local forecast server started by
 * ForecastServer.start. startHost runs once per class and launches everything. restart then runs
 * before each test: it ends any running MIDlet, resets the WeatherCanvas statics, deletes the
 * three record stores, relaunches and waits for the first city's forecast. The tests act through
 * key codes, pointer taps and commands read from private fields by reflection. They wait on the
 * display queue with current() and poll with await(). Some point http.proxyPort at a held socket
 * so that relay() can act while a request is still pending.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs WeatherSchedule in MicroEmulator's Headless mode against the forecast stand-in from stubs/,
 * and acts as the device does: key codes, taps, the screens' own commands and list selections.
 */
public class WeatherScheduleTest {
	/**
	 * Snapshot of the city list taken before any test runs; restart copies it back because tests
	 * delete and add cities, and the array is static.
	 */
	private static String[] defaultCities;
	/**
	 * Replaced by startAgain on every relaunch; the helpers below act on whichever instance is
	 * current.
	 */
	private static WeatherSchedule midlet;
	private static WeatherCanvas canvas;

	/**
	 * Runs once per class because the emulator and the server started here must last for the whole
	 * run, and Headless.main starts the emulator only once.
	 */
	@BeforeClass
	public static void startHost() throws Exception {
		// The MIDlet's connections follow the JVM proxy settings, so every host it asks for
		// reaches the local server. Port 0 lets the system pick a free port, which is then read
		// back from the server's bound address.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + ForecastServer.start(0).getAddress().getPort());
		// Record stores are kept in memory. The MIDlet is loaded by the system class loader, the
		// same one as this test, so the WeatherCanvas statics read here are the ones the MIDlet
		// uses.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "WeatherSchedule"});
		// Cloned so that later changes to WeatherCanvas.cities cannot alter the snapshot.
		defaultCities = (String[])WeatherCanvas.cities.clone();
	}

	/** Each test gets a fresh start with the default settings, no stores and the first city downloaded */
	@Before
	public void restart() throws Exception {
		// A previous test may already have ended the MIDlet, through menu item 4 or key 42, so it
		// is terminated only if it is still running.
		if (MIDletBridge.getCurrentMIDlet() instanceof WeatherSchedule) {
			((WeatherSchedule)MIDletBridge.getCurrentMIDlet()).terminate();
		}
		// These statics outlive the MIDlet instance, so values left by the previous test would
		// otherwise carry into the next start.
		WeatherCanvas.cities = (String[])defaultCities.clone();
		WeatherCanvas.cityIndex = 0;
		WeatherCanvas.fullScreen = 0;
		WeatherCanvas.extraInfo = 1;
		WeatherCanvas.updateInterval = 60;
		WeatherCanvas.soundOn = 0;
		WeatherCanvas.loopSound = 1;
		// Deleting a store that does not exist throws, and that exception is ignored, so a test
		// that never created a store does not break the next one.
		for (String name : new String[] {"data", "loc", "town"}) {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception exc) {
			}
		}
		// Runs last, so the new MIDlet starts with empty stores and the defaults set above.
		startAgain();
	}

	/** Starts the MIDlet as the emulator's launcher does */
	private static void startAgain() throws Exception {
		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// After initMIDlet the bridge returns the new instance; current() waits until its first
		// screen is shown, and the cast fails if that screen is not the canvas.
		midlet = (WeatherSchedule)MIDletBridge.getCurrentMIDlet();
		canvas = (WeatherCanvas)current();
		awaitLoaded();
	}

	@Test
	public void startShowsFirstCityForecast() throws Exception {
		// The first default city has id 1174, and its forecast from the local server has five time
		// steps.
		assertEquals("Архангельск", Forecast.pointName);
		assertEquals(5, forecasts().size());
		assertTrue(WeatherCanvas.cache.containsKey("1174"));
		// Paints into an off-screen 176x220 image; the test only checks that painting does not
		// throw.
		canvas.paint(Image.createImage(176, 220).getGraphics());
	}

	@Test
	public void stepsThroughTimeStepsStoppingAtEitherEnd() throws Exception {
		// LEFT at index 0 stays at 0. Six RIGHT presses over five steps stop at the last index, 4.
		key(Canvas.LEFT);
		assertEquals(0, WeatherCanvas.getForecastIndex(canvas));
		for (int i = 0; i < 6; i++) {
			key(Canvas.RIGHT);
		}
		assertEquals(4, WeatherCanvas.getForecastIndex(canvas));
		// A tap on the left edge of the second line steps back from 4 to 3, and a tap on the right
		// edge steps forward again.
		canvas.pointerPressed(5, secondLine());
		assertEquals(3, WeatherCanvas.getForecastIndex(canvas));
		canvas.pointerPressed(canvas.getWidth() - 5, secondLine());
		assertEquals(4, WeatherCanvas.getForecastIndex(canvas));
	}

	@Test
	public void switchesCityDownloadingOrFromCache() throws Exception {
		// The second city is not cached yet, so DOWN starts a download, and awaitLoaded waits for
		// it.
		key(Canvas.DOWN);
		awaitLoaded();
		assertEquals(1, WeatherCanvas.cityIndex);
		assertEquals("Вельск", Forecast.pointName);
		assertTrue(WeatherCanvas.cache.containsKey("2065"));
		// A tap on the first line's left edge goes to the previous city. Its forecast is already
		// cached, so it is shown at once and no wait is needed before the asserts.
		canvas.pointerPressed(5, 1);
		assertEquals(0, WeatherCanvas.cityIndex);
		assertEquals("Архангельск", Forecast.pointName);
		key(Canvas.UP);
		assertEquals(0, WeatherCanvas.cityIndex);
		canvas.pointerPressed(canvas.getWidth() - 5, 1);
		assertEquals("Вельск", Forecast.pointName);

		// A switch while the download waits for the server keeps the forecast under its own city
		WeatherCanvas.cache.remove("2065");
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket held = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + held.getLocalPort());
			key(Canvas.FIRE);
			relay(held, port, () -> key(Canvas.DOWN));
		} finally {
			// Restored in finally so that later tests reach the real local server even if this one
			// fails.
			System.setProperty("http.proxyPort", port);
		}
		// awaitLoaded cannot be used here, because it would wait for city 2's id (3835) to be
		// cached, and the asserts expect that id never to be cached.
		await(() -> !(Boolean)field(canvas, "loading"));
		assertEquals(2, WeatherCanvas.cityIndex);
		assertTrue(WeatherCanvas.cache.containsKey("2065"));
		assertFalse(WeatherCanvas.cache.containsKey("3835"));
	}

	@Test
	public void updateDownloadsCurrentCityAgain() throws Exception {
		// Removing the entry before each trigger shows that FIRE and updateCmd each start a new
		// download rather than reuse the cache.
		WeatherCanvas.cache.remove("1174");
		key(Canvas.FIRE);
		awaitLoaded();
		assertTrue(WeatherCanvas.cache.containsKey("1174"));
		WeatherCanvas.cache.remove("1174");
		command(canvas, "updateCmd");
		awaitLoaded();
		assertTrue(WeatherCanvas.cache.containsKey("1174"));
	}

	@Test
	public void advancesAfterIntervalAndWraps() throws Exception {
		// An interval of 1 makes the automatic advance fast enough to run within await's
		// five-second limit. Starting from index 1, the index reaches 2, then wraps from 4 back to
		// 0.
		WeatherCanvas.updateInterval = 1;
		key(Canvas.RIGHT);
		await(() -> WeatherCanvas.getForecastIndex(canvas) == 2);
		await(() -> WeatherCanvas.getForecastIndex(canvas) == 0);
		int offset = WeatherCanvas.getScrollOffset(canvas);
		// The scroll offset also changes on its own over time.
		await(() -> WeatherCanvas.getScrollOffset(canvas) != offset);
	}

	@Test
	public void menuItemsDoWhatTheySay() throws Exception {
		// Indexed by menu item; item 4 ends the MIDlet and has no screen. Items are chosen in the
		// order 5, 3, 2, 1, 0, so the exit comes last in its own step.
		String[] screens = {"WeatherCanvas", "CityListScreen", "SettingsForm", "SplashCanvas", null, "WeatherCanvas"};
		WeatherCanvas.cache.remove("1174");
		for (int i : new int[] {5, 3, 2, 1, 0}) {
			chooseMenuItem(i);
			assertEquals(screens[i], current().getClass().getName());
		}
		// The entry removed at the start comes back only through a download, which shows that menu
		// item 0 downloads the current city again.
		awaitLoaded();
		assertTrue(WeatherCanvas.cache.containsKey("1174"));
		chooseMenuItem(4);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WeatherSchedule);
	}

	@Test
	public void cityListSelectsDeletesAndCloses() throws Exception {
		CityListScreen list = openCityList();
		// The list holds one entry per city, in the order of WeatherCanvas.cities.
		assertEquals(defaultCities.length, list.size());
		assertEquals("Вельск", list.getString(1));
		list.setSelectedIndex(1, true);
		command(list, "selectCmd");
		assertSame(canvas, current());
		awaitLoaded();
		assertEquals(1, WeatherCanvas.cityIndex);
		assertEquals("Вельск", Forecast.pointName);

		list = openCityList();
		list.setSelectedIndex(0, true);
		// Deletes the first city, and its cache entry at once. After closeCmd the current city,
		// which was index 1, has shifted to index 0, so cityIndex follows it from 1 to 0.
		command(list, "deleteCmd");
		assertFalse(WeatherCanvas.cache.containsKey("1174"));
		assertEquals("Вельск", list.getString(0));
		command(list, "closeCmd");
		assertSame(canvas, current());
		assertEquals(defaultCities.length - 1, WeatherCanvas.cities.length);
		assertEquals(0, WeatherCanvas.cityIndex);
		assertEquals("2065|Вельск|rp5.ru", WeatherCanvas.cities[0]);
	}

	@Test
	public void addsCityByHand() throws Exception {
		CityListScreen list = openCityList();
		CitySearchForm form = openSearchForm(list);
		// Adding with both fields empty leaves the form on screen, and cancel goes back to the
		// list.
		command(form, "addCommand");
		assertSame(form, current());
		command(form, "cancelCommand");
		assertSame(list, current());

		CitySearchForm again = openSearchForm(list);
		// A code and a name entered by hand are appended after the existing cities. After closing,
		// they are stored as code, name and a fixed third field, joined with '|'.
		text(again, "codeField").setString("9002");
		text(again, "nameField").setString("Мезень");
		command(again, "addCommand");
		assertSame(list, current());
		assertEquals("Мезень", list.getString(defaultCities.length));
		command(list, "closeCmd");
		assertEquals("9002|Мезень|rp5.ru", WeatherCanvas.cities[defaultCities.length]);
	}

	/**
	 * The timeout guards the blocking accept and reads in relay, which have no limit of their own.
	 */
	@Test(timeout = 30000)
	public void findsCityByNameOnSearchPage() throws Exception {
		CitySearchForm form = openSearchForm(openCityList());
		// A name that matches no city gets a page with no rows, and the form stays on screen.
		text(form, "nameField").setString("нет такого");
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket held = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + held.getLocalPort());
			// The command returns while the server has not answered yet
			command(form, "findCommand");
			// No action is needed while the request is held; relay only answers it.
			relay(held, port, null);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertSame(form, current());

		// The server lowercases both the query and the names, so mixed case still matches one
		// city. Each list item shows its code and name separated by a space.
		text(form, "nameField").setString("хОл");
		command(form, "findCommand");
		await(() -> current() instanceof List);
		List found = (List)current();
		assertEquals(1, found.size());
		assertEquals("9001 Холмогоры", found.getString(0));
		found.setSelectedIndex(0, true);
		((CommandListener)form).commandAction((Command)field(form, "selectCommand"), found);
		assertSame(form, current());
		assertEquals("9001", text(form, "codeField").getString());
		assertEquals("Холмогоры", text(form, "nameField").getString());

		// The socket is opened and closed at once, so nothing listens on its port. The search then
		// fails to connect, and an ErrorCanvas is shown.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		try {
			command(form, "findCommand");
			await(() -> current() instanceof ErrorCanvas);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		ErrorCanvas error = (ErrorCanvas)current();
		// Any key on the error screen returns to the screen that was shown before it, here the
		// form.
		error.keyPressed(Canvas.KEY_NUM1);
		assertSame(form, current());
	}

	@Test
	public void settingsShowAndApplyOrLeaveValues() throws Exception {
		// Key 0 opens the settings, whose fields show the current statics; cancel discards the
		// edits.
		canvas.keyPressed(Canvas.KEY_NUM0);
		SettingsForm form = (SettingsForm)current();
		assertEquals("60", text(form, "autoOffsetField").getString());
		assertTrue(((Choice)field(form, "fallsChoice")).isSelected(0));
		text(form, "autoOffsetField").setString("300");
		command(form, "cancelCommand");
		assertSame(canvas, current());
		assertEquals(60, WeatherCanvas.updateInterval);

		command(canvas, "settingsCmd");
		form = (SettingsForm)current();
		text(form, "autoOffsetField").setString("300");
		((Choice)field(form, "fallsChoice")).setSelectedIndex(0, false);
		((Choice)field(form, "fullScreenChoice")).setSelectedIndex(0, true);
		((Choice)field(form, "melodyChoice")).setSelectedFlags(new boolean[] {true, false});
		// The asserts below show which control sets which static: fallsChoice item 0 sets
		// extraInfo, fullScreenChoice sets fullScreen, and the two melody flags set soundOn and
		// loopSound.
		command(form, "saveCommand");
		assertSame(canvas, current());
		assertEquals(300, WeatherCanvas.updateInterval);
		assertEquals(0, WeatherCanvas.extraInfo);
		assertEquals(1, WeatherCanvas.fullScreen);
		assertEquals(1, WeatherCanvas.soundOn);
		assertEquals(0, WeatherCanvas.loopSound);

		// An empty interval keeps the current one and the rest is applied
		command(canvas, "settingsCmd");
		form = (SettingsForm)current();
		text(form, "autoOffsetField").setString("");
		((Choice)field(form, "fallsChoice")).setSelectedIndex(0, true);
		command(form, "saveCommand");
		assertSame(canvas, current());
		assertEquals(300, WeatherCanvas.updateInterval);
		assertEquals(1, WeatherCanvas.extraInfo);
	}

	@Test
	public void aboutShowsSplashAndAnyKeyReturns() throws Exception {
		// Any pointer press on the splash screen returns to the canvas.
		command(canvas, "aboutCmd");
		SplashCanvas splash = (SplashCanvas)current();
		splash.paint(Image.createImage(176, 220).getGraphics());
		splash.pointerPressed(10, 10);
		assertSame(canvas, current());
	}

	@Test
	public void downloadErrorShowsMessageAndAnyKeyReturns() throws Exception {
		// From index 1, DOWN goes to index 2. The server does not know that city, answers 404, and
		// the error screen shows the response code.
		WeatherCanvas.cityIndex = 1;
		key(Canvas.DOWN);
		await(() -> current() instanceof ErrorCanvas);
		ErrorCanvas error = (ErrorCanvas)current();
		assertEquals("ResponseCode=404", field(error, "message"));
		error.paint(Image.createImage(176, 220).getGraphics());
		error.keyPressed(Canvas.KEY_NUM5);
		assertSame(canvas, current());
	}

	@Test
	public void exitSavesAndNextStartRestores() throws Exception {
		// Deleting the last city and moving to the second one gives saved state that differs from
		// the defaults in both the list and the index.
		CityListScreen list = openCityList();
		list.setSelectedIndex(defaultCities.length - 1, true);
		command(list, "deleteCmd");
		command(list, "closeCmd");
		key(Canvas.DOWN);
		awaitLoaded();
		canvas.applySettings(true, false, 300, false, true);
		byte[] cached = (byte[])WeatherCanvas.cache.get("2065");

		// Key 42 ends the MIDlet and saves; the settings store is compared byte for byte against
		// the expected record.
		canvas.keyPressed(42);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WeatherSchedule);
		assertArrayEquals(new byte[] {1, 1, 0, 1, 44, 0, 1}, new PrefsStore("loc").loadBytes());
		// The statics are reset and the cache is dropped, so every value checked after startAgain
		// must come from the stores.
		WeatherCanvas.cities = defaultCities;
		WeatherCanvas.cityIndex = 0;
		WeatherCanvas.fullScreen = 0;
		WeatherCanvas.extraInfo = 1;
		WeatherCanvas.updateInterval = 60;
		WeatherCanvas.cache = null;

		startAgain();
		assertEquals(1, WeatherCanvas.cityIndex);
		assertEquals(1, WeatherCanvas.fullScreen);
		assertEquals(0, WeatherCanvas.extraInfo);
		assertEquals(300, WeatherCanvas.updateInterval);
		assertEquals(0, WeatherCanvas.soundOn);
		assertEquals(1, WeatherCanvas.loopSound);
		assertEquals(defaultCities.length - 1, WeatherCanvas.cities.length);
		// The forecast bytes cached before exit are restored unchanged, and the city's name is
		// shown from them.
		assertArrayEquals(cached, (byte[])WeatherCanvas.cache.get("2065"));
		assertEquals("Вельск", Forecast.pointName);
	}

	@Test
	public void hideThenStartShowsTheSameScreen() throws Exception {
		// Key 35 hides the app and remembers the canvas. startApp then shows it again, even after
		// another Form has taken the display.
		canvas.keyPressed(35);
		assertSame(canvas, field(midlet, "savedDisplayable"));
		midlet.getDisplay().setCurrent(new Form("другое приложение"));
		midlet.startApp();
		assertSame(canvas, current());
	}

	@Test
	public void forecastPicksSlotPrecipitationAndDateLabel() throws Exception {
		// The steps are given straight to the parser, without a point element. Their hours 5, 6,
		// 11, 12, 17, 18 and 23 give the time-of-day slots 0, 1, 1, 2, 2, 3 and 3. The
		// precipitation index depends on cloud cover, falls and drops together.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<point_name>Пункт</point_name>\n"
				+ step("2026-12-17 05:00", "5", "0", "0", "0") + step("2026-12-14 06:00", "6", "19", "1", "3")
				+ step("2026-12-17 11:00", "11", "20", "1", "4") + step("2026-12-17 12:00", "12", "59", "2", "9")
				+ step("2026-12-17 17:00", "17", "60", "3", "0.5") + step("2026-12-17 18:00", "18", "80", "3", "4")
				+ step("2026-01-01 23:00", "23", "100", "7", "1");
		Vector steps = Forecast.parseForecast(xml.getBytes("UTF-8"));
		int[] slots = {0, 1, 1, 2, 2, 3, 3};
		int[] precipitation = {0, 1, 2, 3, 4, 5, 0};
		for (int i = 0; i < steps.size(); i++) {
			Forecast forecast = (Forecast)steps.elementAt(i);
			assertEquals("step " + i, slots[i], forecast.getTimeOfDayIndex());
			assertEquals("step " + i, precipitation[i], forecast.getPrecipIndex());
			assertNotNull(forecast.getCloudImage());
		}
		assertEquals("Пункт", Forecast.pointName);
		// The label is the weekday, the day of the month and the month name, in Russian.
		assertEquals("Чт 17 Декабрь", ((Forecast)steps.elementAt(0)).getDateLabel());
		assertEquals("Пн 14 Декабрь", ((Forecast)steps.elementAt(1)).getDateLabel());
		assertEquals("Чт 1 Январь", ((Forecast)steps.elementAt(6)).getDateLabel());
	}

	@Test
	public void malformedStepFailsTheWholeParse() throws Exception {
		// Each row breaks one field of a single step, and the whole parse throws. The message
		// names the tag, except for a drops value of 0.7, which gives the message of
		// Integer.parseInt.
		String[][] broken = {
				{"2026-12-17 05:00", "", "0", "0", "0", "Exception: G"},
				{"2026-12-17", "5", "0", "0", "0", "Exception: datetime"},
				{"2026-12-17 05:00", "24", "0", "0", "0", "Exception: light"},
				{"2026-12-17 05:00", "5", "0", "", "0", "Exception: falls"},
				{"2026-12-17 05:00", "5", "0", "1", "0.7", "For input string: \"0.7\""}};
		for (String[] fields : broken) {
			byte[] xml = step(fields[0], fields[1], fields[2], fields[3], fields[4]).getBytes("UTF-8");
			assertEquals(fields[5], assertThrows(Exception.class, () -> Forecast.parseForecast(xml)).getMessage());
		}
		// Null input gives null, not an exception.
		assertNull(Forecast.parseForecast(null));
	}

	@Test
	public void cp1251IsDecodedAfterItsDeclaration() throws Exception {
		// After the declaration names windows-1251, the parser decodes the rest of the document
		// with that encoding, so the point name reads correctly.
		assertEquals("АяЁё<A", Forecast.decodeCp1251(new byte[] {(byte)192, (byte)255, (byte)168, (byte)184, '<', 'A'}));
		Forecast.parseForecast("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<point_name>Онега</point_name>\n"
				.getBytes("windows-1251"));
		assertEquals("Онега", Forecast.pointName);
	}

	@Test
	public void prefsStoreRoundTrips() throws Exception {
		// An empty store gives null for bytes and strings and an empty map. An empty string in the
		// array survives the round trip.
		PrefsStore store = new PrefsStore("test");
		assertNull(store.loadBytes());
		assertNull(store.loadStrings());
		assertEquals(0, store.loadMap().size());
		store.saveStrings(new String[] {"1174|Архангельск|rp5.ru", ""});
		assertArrayEquals(new String[] {"1174|Архангельск|rp5.ru", ""}, store.loadStrings());
		Hashtable map = new Hashtable();
		map.put("1174", "<point_name>Архангельск=1</point_name>".getBytes("UTF-8"));
		store.saveMap(map);
		assertArrayEquals((byte[])map.get("1174"), (byte[])store.loadMap().get("1174"));
		store.saveBytes(new byte[] {7});
		assertArrayEquals(new byte[] {7}, store.loadBytes());
		RecordStore.deleteRecordStore("test");
	}

	/**
	 * Builds one timestep element with a fixed temperature. The hour goes into the G tag.
	 */
	private static String step(String datetime, String hour, String cloudCover, String falls, String drops) {
		return "<timestep>\n<datetime>" + datetime + "</datetime>\n<G>" + hour + "</G>\n<cloud_cover>" + cloudCover
				+ "</cloud_cover>\n<temperature>-5</temperature>\n<falls>" + falls + "</falls>\n<drops>" + drops
				+ "</drops>\n</timestep>\n";
	}

	/** The screen shown once the display has handled what is queued (setCurrent comes through its queue) */
	private static Displayable current() throws Exception {
		// callSerially runs after the events queued before it, so once the latch opens, any
		// earlier setCurrent has taken effect. Five seconds is the limit.
		CountDownLatch handled = new CountDownLatch(1);
		midlet.getDisplay().callSerially(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
		return midlet.getDisplay().getCurrent();
	}

	private static Vector forecasts() {
		return WeatherCanvas.getForecasts(canvas);
	}

	/**
	 * keyPressed takes device key codes, so each game action is first turned into the canvas's own
	 * code for it.
	 */
	private static void key(int gameAction) {
		canvas.keyPressed(canvas.getKeyCode(gameAction));
	}

	/**
	 * One pixel below the height of a large proportional font, which puts the tap on the second
	 * line.
	 */
	private static int secondLine() {
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 1;
	}

	private static void chooseMenuItem(int index) throws Exception {
		// The canvas is shown first, because the previous item may have left another screen
		// current. A tap near the bottom left then opens the MenuList.
		midlet.getDisplay().setCurrent(canvas);
		canvas.pointerPressed(10, canvas.getHeight() - 5);
		MenuList menu = (MenuList)current();
		menu.setSelectedIndex(index, true);
		command(menu, "selectCommand");
	}

	private static CityListScreen openCityList() throws Exception {
		command(canvas, "citiesCmd");
		return (CityListScreen)current();
	}

	private static CitySearchForm openSearchForm(CityListScreen list) throws Exception {
		command(list, "addCmd");
		return (CitySearchForm)current();
	}

	private static TextField text(Form form, String name) throws Exception {
		return (TextField)field(form, name);
	}

	/** Hands the screen's own command to its listener, as a soft key does */
	private static void command(Displayable screen, String name) throws Exception {
		((CommandListener)screen).commandAction((Command)field(screen, name), screen);
	}

	/** Takes one request that came to the held proxy port, runs meanwhile, then answers it from the stand-in on port */
	private static void relay(ServerSocket held, String port, Runnable meanwhile) throws Exception {
		// A proxied request line carries the absolute URL as its second word. The header lines are
		// read up to the blank line so that the whole request has arrived before anything runs.
		try (Socket client = held.accept()) {
			BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			URL target = new URL(request.readLine().split(" ")[1]);
			while (!request.readLine().isEmpty()) {
			}
			if (meanwhile != null) {
				meanwhile.run();
			}
			// The body is fetched from the real local server through an explicit proxy and
			// returned as HTTP/1.0 with a Content-Length; closing the socket ends the reply.
			Proxy stub = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", Integer.parseInt(port)));
			byte[] body = target.openConnection(stub).getInputStream().readAllBytes();
			OutputStream out = client.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(body);
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the runtime class itself, so the field must be declared
		// there and not in a superclass.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Waits until the current city's forecast is cached and shown, and the download thread is done */
	private static void awaitLoaded() throws Exception {
		// The id is the number at the start of the city entry, which is also the cache key. All
		// three conditions must hold at once.
		String id = "" + Forecast.leadingNumber(WeatherCanvas.cities[WeatherCanvas.cityIndex]);
		await(() -> WeatherCanvas.cache.containsKey(id) && forecasts() != null && !(Boolean)field(canvas, "loading"));
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Checks the condition before the deadline, so a condition that is already true returns at
		// once. Otherwise it polls every 20 ms and fails with "timed out" after five seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
