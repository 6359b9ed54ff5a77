package app.j2me.jsr;

import java.util.TimerTask;

final class FrameTimerTask extends TimerTask
{
	private boolean paused;
	private Stub stub;

	private FrameTimerTask(Stub stub)
	{
		this.stub = stub;
		this.paused = false;
	}

	public final void run()
	{
		if (Stub.getMaxFrameGap(this.stub) > 0)
		{
			Stub.setPreviousTime(this.stub, Stub.getCurrentTime(this.stub));
			Stub.setCurrentTime(this.stub, System.currentTimeMillis());
			if ((Stub.getCurrentTime(this.stub) - Stub.getPreviousTime(this.stub) > Stub.getMaxFrameGap(this.stub)) &&
			    Stub.getPreviousTime(this.stub) != 0L)
				Stub.getGame(this.stub).hideNotify();
		}

		if (Stub.getGame(this.stub).isRunning())
			Stub.getGame(this.stub).run();
		else
			stub.destroyApp2(false);
	}

	FrameTimerTask(Stub stub, FrameTimerTask ignored)
	{
		this(stub);
	}

}
