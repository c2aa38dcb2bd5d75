/*
 * Timer task that asks the given weather canvas to repaint on each run.
 */
import java.util.TimerTask;

final class RepaintTask extends TimerTask
{
    private final WeatherCanvas canvas;
    
    RepaintTask(WeatherCanvas canvas)
    {
        this.canvas = canvas;
    }
    
    public final void run()
    {
        canvas.repaint();
    }
}
