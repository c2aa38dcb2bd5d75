/*
 * Downloads a city's XML forecast and turns it into one Forecast per timestep, each holding
 * display-ready labels and icons. fetchForecast returns the raw bytes. parseForecast reads them
 * line by line, fills a new Forecast between <timestep> and </timestep>, calls prepare to derive
 * the date label, time-of-day index and images, and collects the results in a Vector. The static
 * pointName is reset by every parse and holds the location name of the last parsed document.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class Forecast {

  public static Image windIcon, pressureIcon, humidityIcon;
  
  static {
    // If one image fails to load, it and the ones after it stay null and no error is reported.
    try {
	  humidityIcon = Image.createImage("/humidity.png");
	  pressureIcon = Image.createImage("/pressure.png");
	  windIcon = Image.createImage("/wind.png");
    } catch (IOException exc) {
    }
  }
  
  public static String decodeCp1251(final byte[] buff) {
	StringBuffer newStr = new StringBuffer(buff.length);
	for (int i = 0; i < buff.length; i++) {
	  int symb = buff[i] & 255;
	  // The constants 1025 and 1105 fit in a char, so each conditional has type char and append
	  // adds a character rather than digits. Bytes from 192 up gain 848, so 192 becomes 1040; 168
	  // becomes 1025, 184 becomes 1105, and other bytes keep their value.
	  newStr.append((symb < 192) ? (symb == 168 ? 1025 : (symb == 184 ? 1105 : (char)symb)) : ((char)(symb + 848)));
	}
	return newStr.toString();
  }

  /**
   * Returns the trimmed text between the first '>' and the next "</": "<temperature> 5
   * </temperature>" gives "5". A line with no "</" after that point throws
   * StringIndexOutOfBoundsException.
   */
  private static String extractTagValue(String tag) {
    tag = tag.substring(tag.indexOf(">") + 1);
    return tag.substring(0, tag.indexOf("</")).trim();
  }

  /**
   * Builds the request from the server domain and the numeric city id, then collects the body in
   * 1024-byte chunks. A status other than 200 becomes an IOException, and the stream and
   * connection are closed either way.
   */
  public static byte[] fetchForecast(String domain, int cityId) throws IOException {
   HttpConnection conn = null;
   InputStream in = null;
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   try {
     conn = (HttpConnection)Connector.open("http://" + domain + "/xml/" + cityId + "/ru");
     conn.setRequestMethod(HttpConnection.GET);
     int responseCode = conn.getResponseCode();
     if (responseCode == HttpConnection.HTTP_OK) {
       in = conn.openInputStream();
       byte[] buff = new byte[1024];
       int length;
       while((length = in.read(buff)) != -1) {
         out.write(buff, 0, length);
       }
     } else {
       throw new IOException("ResponseCode=" + responseCode);
     }
   } finally {
     if (in != null) {
       in.close();
     }
     if (conn != null) {
       conn.close();
     }
   }
   out.flush();
   out.close();
   return out.toByteArray();
  }
  
  public static String pointName = "";
  
  /**
   * Returns null for null input. Each line ending in '\n' is decoded and matched by its leading
   * tag, so every element must sit on its own line with its opening tag first. Fields outside a
   * timestep block are ignored, and a second <timestep> before a closing one discards the
   * unfinished entry.
   */
  public static Vector parseForecast(final byte[] xmlTable) throws IOException {
    Vector predictions = null;
    pointName = "";
    if (xmlTable != null) {
      predictions = new Vector();
      ByteArrayInputStream inStream = new ByteArrayInputStream(xmlTable);
      ByteArrayOutputStream strm = new ByteArrayOutputStream();
      try {
        Forecast forecast = null;
        int byt;
        // UTF-8 is assumed until an XML declaration line appears. That line switches decoding to
        // decodeCp1251 unless it contains lowercase "utf-8".
        boolean utf8Doc = true;
        while ((byt = inStream.read()) != -1) {
          if (byt == '\n') {
            strm.flush();
            byte[] str = strm.toByteArray();
            strm.reset();
            if (new String(str).trim().startsWith("<?xml version=\"1.0\"")) {
              utf8Doc = new String(str).trim().indexOf("utf-8") != -1;
            }
            String tag;
            if (utf8Doc) {
              tag = new String(str, "UTF-8").trim();
            } else {
              tag = decodeCp1251(str).trim();
            }
              if (tag.startsWith("<point_name>")) {
                pointName = extractTagValue(tag);
              } else if (tag.startsWith("<timestep>")) {
                forecast = new Forecast();
              } else if (tag.startsWith("</timestep>")) {
                if (forecast != null) {
                  // prepare may throw any exception, checked ones included through passOn. The
                  // exception leaves this method, the finally block still closes the streams, and
                  // the entries gathered so far are not returned.
                  forecast.prepare();
                  predictions.addElement(forecast);
                  forecast = null;
                }
              } else if (forecast != null) {
                if (tag.startsWith("<datetime>")) {
                  forecast.datetime = extractTagValue(tag);
                } else if (tag.startsWith("<G>")) {
                  forecast.hour = extractTagValue(tag);
                } else if (tag.startsWith("<cloud_cover>")) {
                  forecast.cloud_cover = extractTagValue(tag);
                } else if (tag.startsWith("<precipitation>")) {
                  // The precipitation value is read and discarded; prepare derives the icon from
                  // falls and drops instead.
                  extractTagValue(tag);
                } else if (tag.startsWith("<pressure>")) {
                  forecast.pressure = extractTagValue(tag);
                } else if (tag.startsWith("<temperature>")) {
                  forecast.temperature = extractTagValue(tag);
                } else if (tag.startsWith("<humidity>")) {
                  forecast.humidity = extractTagValue(tag);
                } else if (tag.startsWith("<wind_direction>")) {
                  forecast.wind_direction = extractTagValue(tag);
                } else if (tag.startsWith("<wind_velocity>")) {
                  forecast.wind_velocity = extractTagValue(tag);
                } else if (tag.startsWith("<falls>")) {
                  forecast.falls = extractTagValue(tag);
                } else if (tag.startsWith("<drops>")) {
                  forecast.drops = extractTagValue(tag);
                }
              }
          } else {
            strm.write(byt);
          }
        }
      } finally {
        strm.close();
        inStream.close();
      }
    }
    return predictions;
  }

  /** Тип данных: время суток */
  public static final String[] timeOfDayNames = {
    "Ночью",
    "Утром",
    "Днем",
    "Вечером"
  };

  private static String[] monthNames = new String[12];
  static {
    monthNames[0] = "Январь";
    monthNames[1] = "Февраль";
    monthNames[2] = "Март";
    monthNames[3] = "Апрель";
    monthNames[4] = "Май";
    monthNames[5] = "Июнь";
    monthNames[6] = "Июль";
    monthNames[7] = "Август";
    monthNames[8] = "Сентябрь";
    monthNames[9] = "Октябрь";
    monthNames[10] = "Ноябрь";
    monthNames[11] = "Декабрь";
  }

  private static String[] weekdayNames = new String[7];
  static {
    weekdayNames[0] = "Вс";
    weekdayNames[1] = "Пн";
    weekdayNames[2] = "Вт";
    weekdayNames[3] = "Ср";
    weekdayNames[4] = "Чт";
    weekdayNames[5] = "Пт";
    weekdayNames[6] = "Сб";
  }

  /**
   * Indexed by timeOfDayIndex. Indices 0 and 3 (hours 0-5 and 18-23) use moon icons, and indices 1
   * and 2 use sun icons.
   */
  private static String[] iconPrefixes = new String[]{
    "moon",
    "sun",
    "sun",
    "moon"
  };

  /**
   * Indexed by precipIndex from prepare, as is precipitationNames. Index 0 is used when falls is
   * 0.
   */
  private static final String[] iconFiles = {
      "none.png",
      "rain1.png",
      "rain2.png",
      "showrain.png",
      "snow1.png",
      "snow2.png"
  };

  public static final String[] precipitationNames = {
    "",
    "Небольшой дождь",
    "Дождь",
    "Мокрый снег",
    "Небольшой снег",
    "Снег"
  };

  /**
   * Raw element text as read from the XML. All start empty so that prepare can tell which ones
   * were missing.
   */
  private String datetime, hour, cloud_cover, pressure, temperature, humidity, wind_direction, wind_velocity, falls, drops;
  private Image cloudImage = null;
  private Image precipImage = null;
  private int timeOfDayIndex = -1;
  private String dateLabel = null;
  private int precipIndex = -1;

  /**
   * With "12|Town|ru", leadingNumber gives 12, middleField gives "Town" and trailingField gives "ru".
   * Without '|', leadingNumber throws and trailingField returns the whole string.
   */
  public static int leadingNumber(String s) {
    return Integer.parseInt(s.substring(0, s.indexOf('|')));
  }

  public static String trailingField(String s) {
    return s.substring(s.lastIndexOf('|') + 1);
  }

  public static String middleField(String s) {
    // With a single '|', as in "12|ru", cutting at the last '|' leaves "12". indexOf then returns
    // -1, so the whole "12" comes back.
    s = s.substring(0, s.lastIndexOf('|'));
    return s.substring(s.indexOf('|') + 1);
  }

  public Forecast() {
    /** Основные метеоданные */
    datetime = "";
    hour = "";
    cloud_cover = "";
    pressure = "";
    temperature = "";
    humidity = "";
    wind_direction = "";
    wind_velocity = "";
    falls = "";
    drops = "";
  }

  /**
   * Fills the derived fields in a fixed order and throws as soon as a required raw field is empty
   * or unparsable. A failed entry is therefore never added by parseForecast.
   */
  private void prepare() {
    try {
      if (datetime.equals("")) {
        throw new Exception("Exception: datetime");
      }
      int pos = datetime.indexOf(" ");
      if (pos != -1) {
        String[] parts = new String[] {
          "", "", ""
        };
        // The text before the first space is split on '-' into year, month and day digits.
        char[] chars = datetime.substring(0, pos).toCharArray();
        int idx = 0;
        for (int i = 0; i < chars.length; i++) {
          if (chars[i] == '-') {
            idx++;
          } else {
            parts[idx] = parts[idx] + chars[i];
          }
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, Integer.parseInt(parts[0]));
        c.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
        c.set(Calendar.DATE, Integer.parseInt(parts[2]));
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // DAY_OF_WEEK is read back after setting the year, month and day. The label is the weekday
        // abbreviation, the day of the month and the month name; both name arrays are indexed by
        // the Calendar fields.
        dateLabel = weekdayNames[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + c.get(Calendar.DATE) + " " + monthNames[c.get(Calendar.MONTH)];
      } else {
        throw new Exception("Exception: datetime");
      }
      if (hour.equals("")) {
        throw new Exception("Exception: G");
      }
      // Six-hour bands: 0-5 gives 0, 6-11 gives 1, 12-17 gives 2 and 18-23 gives 3. Hour 14 gives
      // 2, and any hour outside 0-23 fails.
      int intHour = Integer.parseInt(hour);
      if (intHour >= 0 && intHour < 6) {
        timeOfDayIndex = 0;
      } else if (intHour >= 6 && intHour < 12) {
        timeOfDayIndex = 1;
      } else if (intHour >= 12 && intHour < 18) {
        timeOfDayIndex = 2;
      } else if (intHour >= 18 && intHour < 24) {
        timeOfDayIndex = 3;
      }
      if (timeOfDayIndex == -1) {
        throw new Exception("Exception: light");
      }
      if (cloud_cover.equals("")) {
        throw new Exception("Exception: cloud_cover");
      }
      // Cover in steps of 20 chooses a suffix from none up to 4: cover 45 at hour 20 loads
      // /graphics/moon2.png.
      int intCloudCover = Integer.parseInt(cloud_cover);
      if (intCloudCover < 20) {
        cloudImage = Image.createImage("/graphics/" + iconPrefixes[timeOfDayIndex] + ".png");
      } else if (intCloudCover < 40) {
        cloudImage = Image.createImage("/graphics/" + iconPrefixes[timeOfDayIndex] + "1.png");
      } else if (intCloudCover < 60) {
        cloudImage = Image.createImage("/graphics/" + iconPrefixes[timeOfDayIndex] + "2.png");
      } else if (intCloudCover < 80) {
        cloudImage = Image.createImage("/graphics/" + iconPrefixes[timeOfDayIndex] + "3.png");
      } else {
        cloudImage = Image.createImage("/graphics/" + iconPrefixes[timeOfDayIndex] + "4.png");
      }
      if (falls.equals("")) {
        throw new Exception("Exception: falls");
      } 
      if (drops.equals("")) {
        throw new Exception("Exception: drops");
      }
      // Only the exact text 0.5 is rewritten to 0, so that parseInt accepts it.
      if (drops.equals("0.5")) {
        drops = "0";
      }
      int intFalls = Integer.parseInt(falls);
      int intDrops = Integer.parseInt(drops);
      // falls picks the kind of precipitation and drops its strength. 0 gives 0; 1 gives 1, or 2
      // when drops is 4 or more; 2 gives 3; 3 gives 4, or 5 when drops is 4 or more; any other
      // value gives 0. Falls 3 with drops 5 loads snow2.png.
      if (intFalls == 0) {
        precipIndex = 0;
      } else if (intFalls == 1) {
        if (intDrops < 4) {
          precipIndex = 1;
        } else {
          precipIndex = 2;
        }
      } else if (intFalls == 2) {
        precipIndex = 3;
      } else if (intFalls == 3){
        if (intDrops < 4) {
          precipIndex = 4;
        } else {
          precipIndex = 5;
        }
      } else {
        precipIndex = 0;
      }
      if (precipIndex == -1) {
        throw new Exception("Exception: falls");
      }
      precipImage = Image.createImage("/graphics/" + iconFiles[precipIndex]);
    } catch (Exception exc) {
      throw Forecast.<RuntimeException>passOn(exc);
    }
  }

  /** Пробрасывает исключение как есть, не объявляя его в throws */
  private static <T extends Throwable> RuntimeException passOn(Throwable thrown) throws T {
    // Generic casts are erased, so this cast checks nothing and the original exception is thrown
    // unchanged. The RuntimeException return type lets callers write throw passOn(...).
    throw (T) thrown;
  }

  /** Геттеры */

  public final String getWindDirection() {
    return wind_direction;
  }

  public final String getWindSpeed() {
    return wind_velocity;
  }

  public final String getTemperature() {
    return temperature;
  }

  public final String getPressure() {
    return pressure;
  }

  public final String getHumidity() {
    return humidity;
  }

  public final Image getCloudImage() {
    return cloudImage;
  }

  public final Image getPrecipImage() {
    return precipImage;
  }

  public final int getTimeOfDayIndex() {
    return timeOfDayIndex;
  }

  public final String getDateLabel() {
    return dateLabel;
  }

  public final int getPrecipIndex() {
    return precipIndex;
  }
}
