/*
 * Shows the about screen in full-screen mode: a white fill, the main canvas's background and a
 * splash image, both centred, then centred text lines at the top and bottom. Any key or tap
 * switches the midlet's display back to the parent canvas. The splash image is loaded once per
 * class, and a load failure is ignored.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Splash screen canvas */
public final class SplashCanvas extends Canvas
{
	/** Splash image */
	private static Image splashImage;
	static
	{
		try
		{
			splashImage = Image.createImage("/splash.png");
		}
		catch(IOException e) { }
	}
	
	/** MIDlet instance */
	private WeatherSchedule midlet;
	/** Parent (main) canvas */
	private WeatherCanvas parent;

	/** Creates splash form for given parent midlet and canvas
	 * @param midlet parent midlet
	 * @param parent parent canvas
	 */
	public SplashCanvas(WeatherSchedule midlet, WeatherCanvas parent)
	{
		this.midlet = midlet;
		this.parent = parent;
		setFullScreenMode(true);
	}
	/** Paints screen
	 * @param g graphics
	 */
	public final void paint(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Centring uses (screen size - image size) / 2; a 240-wide screen and a 200-wide image
		// give x = 20.
		g.drawImage(
			WeatherCanvas.background
			, (getWidth() - WeatherCanvas.background.getWidth()) / 2
			, (getHeight() - WeatherCanvas.background.getHeight()) / 2
			, Graphics.LEFT | Graphics.TOP
		);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		// Blue is used by the three header lines below.
		g.setColor(0, 0, 255);
		g.drawImage(
			splashImage
			, (getWidth() - splashImage.getWidth()) / 2
			, (getHeight() - splashImage.getHeight()) / 2
			, Graphics.LEFT | Graphics.TOP
		);
		String s = "Расписание Погоды";
		g.drawString(s, (getWidth() - g.getFont().stringWidth(s)) / 2, 0, Graphics.LEFT | Graphics.TOP);
		s = "http://rp5.ru/";
		g.drawString(s, (getWidth() - g.getFont().stringWidth(s)) / 2, g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
		s = "Версия " + midlet.getAppProperty("MIDlet-Version");
		// Header lines sit at y = 0, one font height and two font heights (the shift left by one
		// doubles).
		g.drawString(s, (getWidth() - g.getFont().stringWidth(s)) / 2, g.getFont().getHeight() << 1, Graphics.LEFT | Graphics.TOP);
		// Green footer lines sit two and one font heights above the bottom edge.
		g.setColor(0, 128, 0);
		s = "Иванов И.И.";
		g.drawString(s, (getWidth() - g.getFont().stringWidth(s)) / 2, getHeight() - (g.getFont().getHeight() << 1), Graphics.LEFT | Graphics.TOP);
		s = "г. Северодвинск, 2009";
		g.drawString(s, (getWidth() - g.getFont().stringWidth(s)) / 2, getHeight() - g.getFont().getHeight(), Graphics.LEFT | Graphics.TOP);
	}
	/** Returns to parent canvas */
	public final void pointerPressed(int x, int y)
	{
		// Taps reuse the key handler, which ignores the key code it gets.
		keyPressed(Canvas.KEY_NUM0);
	}
	/** Key handler (returns to parent canvas) */
	public final void keyPressed(int keyCode)
	{
		midlet.getDisplay().setCurrent(parent);
	}
}
