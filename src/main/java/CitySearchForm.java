/*
 * Lets the user add a city either by typing its numeric code or by searching for it by name. Add
 * passes the code, the name and the selected server label to the owning CityListScreen. Find
 * downloads a search page in a background thread, cuts out the first table after "<table width="
 * and lists each link whose target starts with a slash as "code name". Choosing an entry comes
 * back here as selectCommand, fills both text fields and shows the form again. Failures show an
 * ErrorCanvas that returns to this form.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class CitySearchForm extends Form implements CommandListener {
	private CityListScreen owner;
	private Command cancelCommand = new Command("Отмена", Command.BACK, 0);
	private Command addCommand = new Command("Добавить", Command.OK, 0);
	private Command findCommand = new Command("Найти", Command.OK, 0);
	private Command selectCommand = new Command("Выбрать", Command.OK, 0);
	private TextField codeField = new TextField("Код:", "", 255, TextField.NUMERIC);
	private TextField nameField = new TextField("Наименование:", "", 255, TextField.ANY);
	private ChoiceGroup serverChoice = new ChoiceGroup("Сервер:", ChoiceGroup.POPUP,
			WeatherCanvas.domains, new Image[]{CityListScreen.flagRu, CityListScreen.flagUa, CityListScreen.flagKz, CityListScreen.flagBy});

	public CitySearchForm(CityListScreen owner) {
		super("Новый город");
		this.owner = owner;
		setCommandListener(this);
        addCommand(cancelCommand);
        addCommand(addCommand);
        addCommand(findCommand);
        append(codeField);
        append(nameField);
        append(serverChoice);
	}

	/**
	 * Percent-encodes every character, ASCII included, as its hex value after mapping Cyrillic
	 * code points to single bytes. Code points 1040 to 1103 drop by 848, so 1040 becomes %c0. 1025
	 * becomes %a8 and 1105 becomes %b8, while 'a' stays 97 and becomes %61.
	 */
	private static String urlEncodeCp1251(final String str) {
		String dst = "";
		char symb;
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			symb = chars[i];
			dst += "%";
			dst += Integer.toHexString(symb == 1025 ? 168 : (symb == 1105 ? 184 : (symb >= 1040 && symb <= 1103 ? symb - 848 : symb)));
		}
		return dst;
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == cancelCommand) {
			owner.show();
		} else if (cmd == addCommand) {
			// The code field must hold digits. An empty code leaves the form as it is.
			if (codeField.size() > 0) {
				owner.addCity(Integer.parseInt(codeField.getString()), nameField.getString(), serverChoice.getString(serverChoice.getSelectedIndex()));
			}
		} else if (cmd == findCommand) {
			// Inside the anonymous Thread, this would mean the thread, so the form is captured for
			// its fields and its listener role.
			final CitySearchForm form = this;
			// The request runs in its own thread, so the command returns at once.
			new Thread() {
				public void run() {
					try {
						byte[] httpPage = form.fetchSearchPage();
						String str = Forecast.decodeCp1251(httpPage);
						String tab = "<table width=";  
						int pos = str.indexOf(tab);
						if (pos == -1) {
							throw new IOException("<table> not found");
						}
						// Skips the marker and one more character, then keeps the text up to the
						// next closing table tag.
						str = str.substring(pos + tab.length() + 1);
						tab = "</table>";
						pos = str.indexOf(tab);
						if (pos == -1) {
							throw new IOException("</table> not found");
						} else {
							str = str.substring(0, pos);
							char[] chars = str.toCharArray();
							List list = new List("Города", List.IMPLICIT);
							list.setSelectCommand(selectCommand);
							list.setCommandListener(form);
							char symb;
							String name = "";
							String link = "";
							String href;
							int pt;
							boolean tag = false;
							String tagText = "";
							// A small scanner. '<' opens a tag and emits any pending link, '>'
							// closes the tag and keeps its text as the link if it begins a
							// href="/, and text outside tags collects into the name. For a
							// href="/123/x">Town</a>, the '<' of the closing tag emits "123 Town".
							for (int i = 0; i < chars.length; i++) {
								if ((symb = chars[i]) == '<') {
									tag = true;
									if (!link.equals("")) {
										href = link.substring("a href=\"/".length());
										pt = href.indexOf("/");
										if (pt != -1) {
											href = href.substring(0, pt);
										}
										href += " " + name;
										list.append(href, null);
									}
									// Clearing at every '<' ties the name to the text directly
									// after the link tag.
									link = "";
									name = "";
								} else if (symb == '>') {
									tag = false;
									if (tagText.startsWith("a href=\"/")) {
										link = tagText;
									} else {
										link = "";
									}
									tagText = "";
								} else if (tag) {
									tagText += symb;
								} else {
									name += symb;
								}
							}
							if (list.size() > 0) {
								form.owner.getDisplay().setCurrent(list);
							}
						}
					} catch (IOException err) {
						form.owner.getDisplay().setCurrent(new ErrorCanvas(form.owner.getDisplay(), form, err.getMessage()));
					}
				}
			}.start();
		} else if (cmd == selectCommand) {
			List list = (List)disp;
			int selectedIndex = list.getSelectedIndex();
			if (selectedIndex != -1) {
				String code = list.getString(selectedIndex);
				// Splits at the first space, matching the format built above: "123 Town" gives
				// code 123 and name Town.
				int pos = code.indexOf(" ");
				codeField.setString(code.substring(0, pos).trim());
				nameField.setString(code.substring(pos + 1).trim());
				owner.getDisplay().setCurrent(this);
			}
		}
	}

	/**
	 * Sends a GET with the encoded name field and reads the body in 1024-byte chunks. Any status
	 * other than 200 becomes an IOException, and the stream and connection are closed in either
	 * case.
	 */
	private byte[] fetchSearchPage() throws IOException {
		HttpConnection conn = null;
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
		  conn = (HttpConnection)Connector.open("http://rp5.ru/search.php?lang=ru&txt=" + urlEncodeCp1251(nameField.getString()) + "&x=0&y=0");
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
}
