/*
 * Draws the loading screen: the shared background image, or a green gradient when no image is
 * loaded, with the loading text centred in the large font when that font exists. It has no
 * resources, frame logic or key handling.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends RunnableCanvas
{
	public void loadResources() {}
	public void purgeResources() {}
	public void processFrame(int frameNum) {}
	
	public void paintCanvas(Graphics g, int screenWidth, int screenHeight)
	{
		if(Common.bgImage!=null)
		{
			// Subtraction binds tighter than the shift, so this computes (screenWidth -
			// imageWidth) / 2. A 240-pixel screen and a 200-pixel image give an x of 20.
			g.drawImage(Common.bgImage, screenWidth-Common.bgImage.getWidth() >>1, 0, Graphics.TOP|Graphics.LEFT);
			if(Common.largeFont!=null)
				Common.largeFont.drawString(g,Strings.UI_LOADING,(screenWidth-Common.largeFont.stringWidth(Strings.UI_LOADING) )/2,(screenHeight-Common.largeFont.getHeight())/2);
		}
		else
		{
			FrameRenderer.fillGradient(g,0, 0, screenWidth, screenHeight, 0x4DB132, 0x2E6C1E);
			if(Common.largeFont!=null)
				Common.largeFont.drawString(g,Strings.UI_LOADING,(screenWidth-Common.largeFont.stringWidth(Strings.UI_LOADING) )/2,(screenHeight-Common.largeFont.getHeight())/2);
		}
	}

	public void keyReleasedEvent(int keyCode,int gameAction,int simulatedKey) {}
	public void keyPressedEvent(int keyCode,int gameAction,int simulatedKey) {}

}
