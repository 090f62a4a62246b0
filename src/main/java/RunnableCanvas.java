/*
 * Full-screen MIDP canvas base class that turns raw key and pointer callbacks into
 * keyPressedEvent, keyReleasedEvent, pointerPressedEvent and pointerReleasedEvent calls. Each key
 * event carries its game action and a softkey code: LSK, RSK, BACK_SK, CLEAR_SK, or 0 for none.
 * paint and the show/hide notifications are final and forward to paintCanvas, startNotify and
 * stopNotify, so subclasses override only those hooks. The screen size lives in static fields
 * shared by every instance: each constructor overwrites them and paint may enlarge them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class
RunnableCanvas
    extends Canvas
{
    /**
     * Softkey codes passed as the last argument of the key events; 0 is left for keys that match
     * none of the tables below.
     */
    public static final int LSK = 1;
    public static final int RSK = 2;
    public static final int BACK_SK = 3;
    public static final int CLEAR_SK = 4;

    public static final int[]
        LSK_VALUES = { 113, 81 };
    public static final int[]
        RSK_VALUES = { 112, 111, 80 };
    public static final int[]
        BACK_KEY_VALUES = { 0x1b };
    public static final int[]
        CLEAR_KEY_VALUES = { 0x8 };
    public static final boolean
        SOFTKEYS_GENERATE_KEY_RELEASED = true;
    public static final boolean
        DISABLE_SERVICE_REPAINTS = true;

    /**
     * Static, so the last canvas constructed sets the size that every canvas paints with.
     */
    public static int
        screenWidth = 0;

    public static int
        screenHeight = 0;

    public
    RunnableCanvas()
    {
        // The size is read after switching to full screen so it reflects the full-screen area.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public
    RunnableCanvas(int w, int h)
    {
        setFullScreenMode(true);
        screenWidth = w;
        screenHeight = h;
    }

    public final void
    showNotify()
    {
        startNotify();
    }
    
    public final void
    hideNotify()
    {
        stopNotify();
    }

    public void
    startNotify()
    {
    }
    
    public void
    stopNotify()
    {
    }
    
    public boolean finishedRepainting=false;
    public final void
    paint( Graphics g )
    {
        // The cached size only ever grows. A canvas that later reports 320 against a cached 300
        // refreshes both dimensions, while a shorter one keeps the old values.
        if (getHeight() > screenHeight)
        {
            screenWidth = getWidth();
            screenHeight = getHeight();
        }
        paintCanvas(g, screenWidth, screenHeight);
        // Set only after paintCanvas returns, so a reader seeing true knows at least one
        // paintCanvas call has finished.
        finishedRepainting = true;
    }

    public abstract void
    paintCanvas(Graphics g, int screenWidth, int screenHeight);

    public abstract void
    processFrame(int frameNumber);

    public abstract void
    loadResources();

    public abstract void
    purgeResources();

    public void
    keyPressedEvent(int keyCode, int gameAction, int softkey)
    {
    }

    public void
    keyReleasedEvent(int keyCode, int gameAction, int softkey)
    {
    }

    public void
    pointerPressedEvent(int x, int y)
    {
    }

    public void
    pointerReleasedEvent(int x, int y)
    {
    }

    public final void
    pointerPressed(int x, int y)
    {
        // Taps along the bottom edge act as the left or right softkey
        if (y > screenHeight - 20)
        {
            // Bottom strip is y > screenHeight - 20, e.g. y 301 to 319 on a 320-pixel screen. Left
            // half is 0 <= x < screenWidth / 2; the exact midpoint counts as the right softkey.
            if ( (x >= 0) && (x < screenWidth >> 1) )
            {
                keyPressedEvent(0, 0, LSK);
            }
            else
            {
                keyPressedEvent(0, 0, RSK);
            }
            // The tap is consumed here, so pointerPressedEvent never sees the softkey strip.
            return;
        }

        pointerPressedEvent(x, y);
    }

    public final void
    pointerReleased(int x, int y)
    {
        // Releases are not filtered, so a tap in the softkey strip ends with pointerReleasedEvent
        // rather than keyReleasedEvent.
        pointerReleasedEvent(x, y);
    }

    public final void
    keyPressed(int keyCode)
    {
        _processKey(keyCode, true);
    }
    
    public final void
    keyReleased(int keyCode)
    {
        _processKey(keyCode, false);
    }
    
    private void
    _processKey(int keyCode, boolean isKeyPressed)
    {
        int gameAction = 0;
        int softkey = 0;

        // getGameAction can throw for key codes the device does not define; the action then stays
        // 0.
        try { gameAction = getGameAction(keyCode); }
        catch (Exception exp) { }

        // Keypad digits override the device mapping: 2, 4, 6 and 8 steer and 5 fires, as do the
        // two other listed codes.
        switch (keyCode)
        {
        case '5':
            gameAction = Canvas.FIRE;
            break;

        case '2':
            gameAction = Canvas.UP;
            break;

        case '8':
            gameAction = Canvas.DOWN;
            break;

        case '4':
            gameAction = Canvas.LEFT;
            break;

        case '6':
            gameAction = Canvas.RIGHT;
            break;

        case 0x0a:
            gameAction = Canvas.FIRE;
            break;

        case 0x20:
            gameAction = Canvas.FIRE;
            break;
        }

        // Tables are checked in the order back, clear, left, right, and each match overwrites
        // softkey, so a code listed in two tables takes the later one.
        for (int i = 0; i < BACK_KEY_VALUES.length; i++)
        {
            if (keyCode == BACK_KEY_VALUES[i])
            {
                softkey = BACK_SK;
            }
        }

        for (int i = 0; i < CLEAR_KEY_VALUES.length; i++)
        {
            if (keyCode == CLEAR_KEY_VALUES[i])
            {
                softkey = CLEAR_SK;
            }
        }

        for (int i = 0; i < LSK_VALUES.length; i++)
        {
            if (keyCode == LSK_VALUES[i])
            {
                softkey = LSK;
            }
        }

        for (int i = 0; i < RSK_VALUES.length; i++)
        {
            if (keyCode == RSK_VALUES[i])
            {
                softkey = RSK;
            }
        }

        // Presses and releases share the same lookup; only the event method called differs.
        if (isKeyPressed)
        {
            keyPressedEvent(keyCode, gameAction, softkey);
        }
        else
        {
            keyReleasedEvent(keyCode, gameAction, softkey);
        }
    }
}
