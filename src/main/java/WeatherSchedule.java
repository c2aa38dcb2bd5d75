/*
 * MIDlet entry point that restores saved state into WeatherCanvas's static fields before creating
 * the canvas, and writes that state back in destroyApp. Three record stores are used: the cache
 * map, seven setting bytes and the city list.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WeatherSchedule extends MIDlet {
  private Display display = Display.getDisplay(this);
  private WeatherCanvas screen;
  private Displayable savedDisplayable;

  public WeatherSchedule() {
    try {
      // Any failure ends loading silently and keeps the values set up to that point.
      PrefsStore store = new PrefsStore("data");
      WeatherCanvas.cache = store.loadMap();
      store = new PrefsStore("loc");
      byte[] prefs = store.loadBytes();
      if (prefs != null) {
        WeatherCanvas.fullScreen = prefs[0] & 255;
        WeatherCanvas.cityIndex = prefs[1] & 255;
        WeatherCanvas.extraInfo = prefs[2] & 255;
        // Bytes 0 to 6 hold fullScreen, cityIndex, extraInfo, the interval's high and low bytes,
        // soundOn and loopSound, in the same order destroyApp writes them. An interval of 300 is
        // saved as 1 and 44 and read back as (1 << 8) | 44.
        WeatherCanvas.updateInterval = ((prefs[3] & 255) << 8) | (prefs[4] & 255);
        WeatherCanvas.soundOn = prefs[5] & 255;
        WeatherCanvas.loopSound = prefs[6] & 255;
      }
      store = new PrefsStore("town");
      String[] towns = store.loadStrings();
      if (towns != null) {
        WeatherCanvas.cities = towns;
      }
    } catch (Exception exc) {
    }
    screen = new WeatherCanvas(this);
  }

  public void startApp() {
    if (savedDisplayable == null) {
      display.setCurrent(screen);
    } else {
      display.setCurrent(savedDisplayable);
    }
  }

  public void pauseApp() {
    // On resume, startApp shows this saved screen instead of the main canvas.
    savedDisplayable = display.getCurrent();
  }

  public void destroyApp(boolean unconditional) {
    try {
      if (WeatherCanvas.cache != null) {
        PrefsStore store = new PrefsStore("data");
        store.saveMap(WeatherCanvas.cache);
      }
      PrefsStore store = new PrefsStore("loc");
      byte[] prefs = new byte[] {
          (byte)WeatherCanvas.fullScreen,
          (byte)WeatherCanvas.cityIndex,
          (byte)WeatherCanvas.extraInfo,
          (byte)(WeatherCanvas.updateInterval >> 8),
          (byte)WeatherCanvas.updateInterval,
          (byte)WeatherCanvas.soundOn,
          (byte)WeatherCanvas.loopSound,
      };
      store.saveBytes(prefs);
      store = new PrefsStore("town");
      store.saveStrings(WeatherCanvas.cities);
    } catch (Exception exc) {
    }
  }

  /** Функции, не входящие в стандартные MIDP 1.0 */

  public final void hideApp() {
    pauseApp();
    notifyPaused();
    display.setCurrent(null);
  }

  public final void terminate() {
    // notifyDestroyed does not call destroyApp, so the state is saved first.
    destroyApp(false);
    notifyDestroyed();
  }

  public final Display getDisplay() {
    return display;
  }
}
