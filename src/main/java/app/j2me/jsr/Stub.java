/*
 * Runs RaceCanvas as a MIDlet driven by a java.util.Timer task, with MobileRated consulted first
 * at start, destroy and exit. startApp re-shows a running game only when mr_startApp returns 2.
 * pauseApp cancels the timer but leaves the game running. Both destroy paths cancel the timer
 * before stopping the game.
 */
package app.j2me.jsr;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MobileRated;

public final class Stub extends MIDlet
{
	RaceCanvas game;
	private Timer timer;
	long maxFrameGap;
	long previousTime;
	long currentTime;

	public Stub()
	{
		this.maxFrameGap = 2000L;
	}

	protected final void startApp()
	{
		if (MobileRated.mr_startApp(this) == 2 && this.game != null && this.game.isRunning())
			old_sa();
	}

	protected final void pauseApp()
	{
		stopTimer();
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		stopGame();
		// The game is already stopped here, so a refusal thrown after a true result leaves it
		// stopped.
		if (MobileRated.mr_destroyApp(unconditional))
			throw new MIDletStateChangeException();
	}

	/** Creates the game. */
	public final void old_con()
	{
		this.game = new RaceCanvas(0, 0, this);
	}

	/** Shows the game and starts its frame timer, 16 frames a second. */
	public final void old_sa()
	{
		Display.getDisplay(this).setCurrent(this.game);
		this.game.start();
		// The null check stops repeated old_sa calls from scheduling a second frame task;
		// stopTimer nulls the field so the next call schedules a fresh one.
		if (this.timer == null)
		{
			this.timer = new Timer();
			this.timer.schedule(new FrameTimerTask(this), 0L, 62L);
		}
	}

	/** Ends the game; unconditional ends the MIDlet at once, otherwise through the exit menu. */
	public final void destroyApp2(boolean unconditional)
	{
		stopGame();
		if (unconditional)
			notifyDestroyed();
		else
			exit();
	}

	private void exit()
	{
		// notifyDestroyed is called only when mr_notifyDestroyed returns false.
		if (!MobileRated.mr_notifyDestroyed())
			notifyDestroyed();
	}

	private void stopTimer()
	{
		if (this.timer != null)
		{
			this.timer.cancel();
			this.timer = null;
		}
	}

	private void stopGame()
	{
		stopTimer();
		if (this.game != null && this.game.isRunning())
			this.game.stop();
	}

}
