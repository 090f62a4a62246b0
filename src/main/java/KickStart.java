import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// Displays current screen
public class KickStart extends Thread
{
	private Display disp = null;
	private Displayable d = null;
	private int frameDelay = 40;
	private volatile boolean killsig = false;

	//--- per frame performance stats
	private final static boolean DISPLAY_PERFORMANCE_STATS=false;
	
	public KickStart(Display d)
	{
		disp = d;
	}

	/**
	 * Each frame aims at frameDelay, 40 ms or about 25 fps. It processes the frame, then waits up
	 * to 7*5 = 35 ms for the canvas to finish painting.
	 */
	public void run()
	{
		int frameNum=0;
		int repaintAttempts=0;
		// Exceptions are swallowed so a failing frame does not end the thread.
		while(!killsig)
		{
			try
			{
				long start=System.currentTimeMillis();
				
				d = disp.getCurrent();
				if(d!= null && d instanceof RunnableCanvas)
				{
					((RunnableCanvas)d).processFrame(frameNum++);
					((RunnableCanvas)d).finishedRepainting=false;
					((RunnableCanvas)d).repaint();
					repaintAttempts=0;
					while( repaintAttempts<7 && !((RunnableCanvas)d).finishedRepainting)
					{
						Thread.sleep(5);
						repaintAttempts++;
					}
					//--- the wait is capped at 7 attempts so a slow frame can't stall the loop.
					((RunnableCanvas)d).finishedRepainting=true;

					long diff=System.currentTimeMillis()-start;

					if(diff<frameDelay)				// 'diff'=the number of millis it took to process this frame.
					{
						try
						{
							Thread.sleep(frameDelay-diff);		// so here we subtract 'diff' to get the actual amount of sleep time required.
						}
						catch(Exception e){}
					}
				}
				else
					try{Thread.sleep(frameDelay);}catch(Exception e){}
			}
			catch(Exception e){}
		}
	}

	/**
	 * Takes effect at the next loop check, once the current frame completes.
	 */
	public void kill()
	{
		killsig = true;
	}
}
