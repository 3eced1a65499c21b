/*
 * Starts the game: the constructor shows a GameCanvas and starts its thread. Each wap method asks
 * the platform to open a page and then shuts the application down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class XConnection extends MIDlet 
{
	private GameCanvas canvas = new GameCanvas(this);

	public XConnection()
	{
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

	public final void startApp(){}

	public final void pauseApp(){}

	public final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			// Stops the canvas sounds before the application reports that it is destroyed.
			canvas.stopSounds();
		}
		notifyDestroyed();
	}

	public final void wap(int id) 
	{
		try
		{
			if (id == 0)
			{
				platformRequest("http://g.portal.example/g/s?aid=g_cp_adver&series=" + getAppProperty("Term"));
			}
			else
			{

				platformRequest("http://g.portal.example/g/s?aid=g_arenaIndex&cid=gamefile");
			}
			// Exits only if the request did not throw, because any exception skips this call and
			// is ignored.
			destroyApp(true);
		}
		catch (Exception exception)
		{
		}
	}
	public final void wap(String url) 
	{
		try
		{
			platformRequest(url);
			destroyApp(true);
		}
		catch (Exception exception){}
	}
}
