/*
 * Shows a splash screen: a logo above a message image, on black. It calls the listener's
 * screenCleared on any key or pointer press, or, when timeout is positive, after that many
 * milliseconds from startNotify. loadResources loads the images and purgeResources drops them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HandyxScreen extends RunnableCanvas {
	private Image logo;
	private Image text;
	private HandyxScreenListener parent = null;
	private long timeout = -1;
	private long startTime = 0;
	
	public HandyxScreen(HandyxScreenListener listener, int timeout) {
		setFullScreenMode(true);
		parent = listener;
		this.timeout = timeout;
	}
	
	public void loadResources() {
		try {
			logo = Image.createImage("/res/handyx.png");
			text = Image.createImage("/res/handyx_msg.png");
		} catch (Exception e) {}
	}
	
	public void purgeResources() {
		text = null;
		logo = null;
		System.gc();
	}
	
	public void paintCanvas(Graphics g, int sw, int sh) {
		g.setColor(0);
		g.fillRect(0, 0, sw, sh);
		
		// Centres the pair with a 20-pixel gap: a 320-high screen, a 100-high logo and 40-high
		// text give (320 − 160) / 2 = 80. Both images must be loaded first.
		int yOffset = (sh - (logo.getHeight() + text.getHeight() + 20)) / 2;
		g.drawImage(logo, (sw - logo.getWidth())/2, yOffset,
				(Graphics.TOP | Graphics.LEFT));
		g.drawImage(text, (sw - text.getWidth())/2, yOffset + logo.getHeight() + 20,
				(Graphics.TOP | Graphics.LEFT));
	}
	
	public void startNotify() {
		startTime = System.currentTimeMillis();
	}
	
	public void processFrame(int frameNumber) {
		if (timeout > 0 && System.currentTimeMillis() - startTime > timeout) {
			if (parent != null) 
				parent.screenCleared(this);
		}
	}
	
	public void pointerPressedEvent(int x, int y) {
		if (parent != null) 
			parent.screenCleared(this);
	}
	
	public void keyPressedEvent(int keyCode, int gameAction, int softKey) {
		if (parent != null)
			parent.screenCleared(this);
	}
	
	public void keyReleasedEvent(int keyCode, int gameAction, int softKey) {}

}
