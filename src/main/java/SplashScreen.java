/*
 * Shows a splash image centred on black until more than four seconds pass or a key or the pointer
 * is pressed, then calls the parent's splashScreenCleared. The clock starts on startNotify or on
 * the first frame, and the timedout flag stops the timeout check from notifying twice.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 ** The start screen of the game.
 ** We just draw a splash image for a short time (or until a key or the
 ** pointer is pressed) then notify the parent.
 **/
public class SplashScreen extends RunnableCanvas
{

	//
	// Private data
	//
	private Slots     parent;
	
	private Image            splashImage;
	
	// timing information
	private long startTime  = -1;
	private long timeout    =  4000;
	private boolean timedout = false;
	
	public SplashScreen(Slots parent)
	{
		this.parent = parent;
	}
	
	public void loadResources()
	{
		// Width is checked first, so a 320-wide screen gets splash320 whatever its height.
		if (screenWidth >= 320)
		{
			splashImage = Common.loadImage("/splash320.png");
		}
		else if (screenHeight >= 320)
		{
			splashImage = Common.loadImage("/splash240x320.png");
		}
		else
			splashImage = Common.loadImage("/splash.png");	
	}
	
	public void purgeResources()
	{
		
		
		splashImage = null;
		
		System.gc();
	}
	
	public void processFrame(int frameNumber)
	{ 
		// startTime begins at -1, so the first frame starts the clock if startNotify did not.
		if (startTime <= 0)
		{
			startTime = System.currentTimeMillis();
			timedout = false;
		}
		
		if (!timedout)
		{
			if (System.currentTimeMillis() - startTime > timeout)
			{
				timedout = true;
				parent.splashScreenCleared();
			}
		}
		
	}
	
	public void startNotify()
	{
		startTime = System.currentTimeMillis();
		timedout = false;
	}

	public void paintCanvas(Graphics g, int width, int height)
	{
		g.setColor(0x000000);
		g.fillRect(0,0,width, height);

		if (splashImage != null)
		{
			// A larger image gets negative offsets and is cropped evenly: width 240, image 320
			// gives x = -40.
			g.drawImage(splashImage,
			        (width - splashImage.getWidth())/2,
		            (height - splashImage.getHeight())/2,
					Graphics.TOP|Graphics.LEFT);
		}
	}
	
	public void keyReleasedEvent(int keyCode, int gameAction, int softKey)
	{
	
	}
	
	public void keyPressedEvent(int keyCode, int gameAction, int softKey)
	{
		// Setting timedout keeps a later frame from notifying the parent again.
		timedout = true;
		parent.splashScreenCleared();
	}

	public void pointerPressedEvent(int x, int y)
	{
		timedout = true;
		parent.splashScreenCleared();
	}
	
	
	
}
