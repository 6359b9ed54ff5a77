/*
 * Timer tick that advances the game held by the shared stub, or calls destroyApp2(false) once the
 * game reports it is no longer running.
 */
package app.j2me.jsr;

import java.util.TimerTask;

final class FrameTimerTask extends TimerTask
{
	private boolean paused;
	private Stub stub;

	FrameTimerTask(Stub stub)
	{
		this.stub = stub;
		this.paused = false;
	}

	public final void run()
	{
		if (this.stub.maxFrameGap > 0)
		{
			this.stub.previousTime = this.stub.currentTime;
			this.stub.currentTime = System.currentTimeMillis();
			// A previousTime of zero marks the first timed tick, which never triggers hideNotify.
			if ((this.stub.currentTime - this.stub.previousTime > this.stub.maxFrameGap) &&
			    this.stub.previousTime != 0L)
				this.stub.game.hideNotify();
		}

		if (this.stub.game.isRunning())
			this.stub.game.run();
		else
			stub.destroyApp2(false);
	}

}
