import java.util.TimerTask;

/** Scrolls precipitation, repaints canvas and shows next forecast after update interval without input */
final class RefreshTask extends TimerTask
{
	/** Parent object */
	private final WeatherCanvas owner;
	
	/** Ctor
	 * @param owner parent
	 */
	RefreshTask(WeatherCanvas owner)
	{
		this.owner = owner;
	}
	/** Run task */
	public final void run()
	{
		// Runs every 100 ms. After updateInterval seconds without input it moves to the next
		// forecast and wraps to the first after the last one.
		if(System.currentTimeMillis() - WeatherCanvas.getLastInput(owner) >= WeatherCanvas.updateInterval * 1000)
		{
			WeatherCanvas.setLastInput(owner,System.currentTimeMillis());
			if(WeatherCanvas.getForecasts(owner) != null)
			{
				WeatherCanvas.nextForecast(owner);
				if(WeatherCanvas.getForecastIndex(owner) >= WeatherCanvas.getForecasts(owner).size())
					WeatherCanvas.resetForecastIndex(owner,0);
			}
		}
		// The offset runs from -100 to 100 in steps of 20. When it reaches 120 it resets to -100,
		// giving an 11-tick (about 1.1 s) cycle.
		if(WeatherCanvas.stepScroll(owner,20) > 100)
			WeatherCanvas.resetScroll(owner,-100);
		owner.repaint();
	}
}
