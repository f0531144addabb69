/*
 * Runs the game as a MIDlet: the constructor builds and initializes the shared GameCanvas, and
 * startApp calls TrialGate once before launchGame shows the canvas and starts one loop thread.
 * That thread ticks the canvas about frameRate times per second while it is ready and not paused,
 * until destroyApp sets finished, then calls notifyDestroyed. State is shared through static
 * fields.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Application extends MIDlet implements Runnable, CommandListener
{
	public static Application instance;
	public static GameCanvas gameCanvas;
	public static boolean paused;
	public static boolean started;
	public static boolean finished;
	public static int frameRate;
	public static int keyDelay;
	private static boolean initialized = false;

	public Application()
	{
		instance = this;
		finished = false;
		paused = false;
		started = false;
		gameCanvas = new GameCanvas();
		gameCanvas.init();
	}

	public final void startApp() throws MIDletStateChangeException
	{
		if (!initialized)
		{
			initialized = true;
			// When checkTrial returns true the game is not launched now; initialized is already
			// set, so the next startApp goes straight to launchGame.
			if (TrialGate.checkTrial(this))
				return;
			TrialGate.restoreScreen();
		}
		launchGame();
	}

	public final void launchGame()
	{
		if (!started)
		{
			started = true;
			GameCanvas.ready = true;
			Display.getDisplay(this).setCurrent(gameCanvas);
			Thread thread = new Thread(this);
			thread.start();
		}
		// Runs on every start, including a resume after pauseApp's hideNotify.
		if (GameCanvas.ready)
			gameCanvas.showNotify();
	}

	public final void pauseApp()
	{
		if (GameCanvas.ready)
			gameCanvas.hideNotify();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		finished = true;
	}

	public final void run()
	{
		frameRate = 10;
		long frameStart = System.currentTimeMillis();
		for (; !finished; )
		{
			if (!paused && GameCanvas.ready)
			{
				gameCanvas.tick();
				
				if (!finished && frameRate > 0)
				{					
					// Yields until 1000 / frameRate ms have passed since frameStart, so at 10 each
					// tick takes at least 100 ms; the first test ends the wait if the clock reads
					// earlier than frameStart.
					while (frameStart <= System.currentTimeMillis() && frameStart + (1000 / frameRate) > System.currentTimeMillis())
					{
						Thread.yield();
					}
				}
				frameStart = System.currentTimeMillis();
			}
			Thread.yield();
			try
			{
				Thread.sleep(10);
			}
			catch(Exception e)
			{
			}
		}
		notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
	}
}
