/*
 * Full-screen error screen with the background image centred, a large red heading at the top and
 * the message centred below it in small black type. Any key press puts returnScreen back on the
 * display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ErrorCanvas extends Canvas {
  private Displayable returnScreen;
  private Display display;
  private String message;

  public ErrorCanvas(Display display, Displayable returnScreen, String message) {
    this.display = display;
    this.returnScreen = returnScreen;
    this.message = message;
    setFullScreenMode(true);
  }

  public final void paint(Graphics gr) {
    gr.setColor(0xFFFFFF);
    gr.fillRect(0, 0, getWidth(), getHeight());
    gr.drawImage(WeatherCanvas.background,
        (getWidth() - WeatherCanvas.background.getWidth()) / 2,
        (getHeight() - WeatherCanvas.background.getHeight()) / 2, 0);
    gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    gr.setColor(0xFF0000);
    String text = "Ошибка";
    // Centres by subtracting the text width from the screen width, so text wider than the screen
    // gets a negative x and is clipped at both edges.
    gr.drawString(text, (getWidth() - gr.getFont().stringWidth(text)) / 2, 0, 0);
    gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    gr.setColor(0x000000);
    text = message;
    gr.drawString(
        text,
        (getWidth() - gr.getFont().stringWidth(text)) / 2,
        (getHeight() - gr.getFont().getHeight()) / 2, 0);
  }

  public final void keyPressed(int keyCode) {
    display.setCurrent(returnScreen);
  }
}
