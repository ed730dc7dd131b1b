/*
 * MIDlet lifecycle: startApp builds one canvas on first call, loads its splash image and shows it;
 * destroyApp resets canvas state, stops music and drops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class X extends MIDlet
{
	static X midlet;
	private static NightmareGameCanvas screen = null;
		
	public X()
	{
		super();
		// Static reference lets exit reach this instance.
		midlet = this;
	}

	public void destroyApp(boolean unconditional)
	{
		NightmareGameCanvas.state = 0;
		if (screen != null)
		{
			screen.stopMusic();
		}
		screen = null;
	}

	public void pauseApp()
	{
	}

	public void startApp()
	{
		if (screen == null) 
		{
			screen = new NightmareGameCanvas();
			try
			{
				// Load failures are swallowed, so the canvas still shows without a splash.
				NightmareGameCanvas.splashImage = Image.createImage("/l.png");
			}	catch (Throwable ex) {}
		}
		Display.getDisplay(midlet).setCurrent(screen);
	}
	
	static void exit()
	{
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
