/*
 * MIDlet that moves the app between screens through loading stages. doLoadingStage records the
 * stage, puts up the loading screen (except for LOAD_MACHINE) and starts a thread whose run method
 * frees and loads resources for that stage and then shows the next screen. INIT builds the menu,
 * the four machines, the machine canvas and the splash screen; every later stage reuses those
 * objects, so INIT must finish first. Screens call back through startNewGame, resumeGame,
 * displayMainMenu, exitApplication and splashScreenCleared, and screenCleared destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class
Slots
    extends MIDlet
    implements Runnable, HandyxScreenListener
{
    public static final int
        INIT = 0;

    public static final int
        MAIN_MENU = 1;

    public static final int
        RESUME_GAME = 3;

    public static final int
        MACHINE_SELECTOR = 4;

    public static final int
        LOAD_MACHINE = 5;

    public static final int
        EXIT = 666;

    /**
     * Read by the worker thread when it runs, not when it is started, so it holds whichever stage
     * was set last.
     */
    public int
        loadingStage = INIT;

    public Display
        display = Display.getDisplay(this);

    public SplashScreen
        splashScreen;

    public MenuCanvas
        menuCanvas;

    public LoadingScreen
        loadingScreen;

    public HandyxScreen
        closingScreen;

    /**
     * Started in the constructor and stopped in destroyApp.
     */
    public KickStart
        kickStart = new KickStart(display);

    public FruityFrenzyMachine
        fruityFrenzyMachine;

    public RedWhiteBlueMachine
        redWhiteBlueMachine;

    public TwentyOneMachine
        twentyOneMachine;

    public JuicyFruityMachine
        juicyFruityMachine;

    public MachineCanvas
        slotMachineCanvas;
    
    public
    Slots()
    {
        kickStart.start();
        loadingScreen = new LoadingScreen();

        doLoadingStage(Slots.INIT);
    }

    public void
    doLoadingStage(int stage)
    {
        // LOAD_MACHINE loads in the background while the machine canvas stays on screen.
        if (stage != Slots.LOAD_MACHINE)
        {
            display.setCurrent(loadingScreen);
        }
        loadingStage = stage;
        Thread thread = new Thread(this);
        thread.start();
    }

    public void
    run()
    {
        // Any exception in a stage is swallowed, so a failed stage leaves whatever screen was
        // current, usually the loading screen.
        try
        {
            // Wait until the loading screen is shown before doing the work
            while (   loadingStage != Slots.LOAD_MACHINE &&
                      display.getCurrent() != loadingScreen)
            {
                try
                {
                    // Display.setCurrent may take effect later, so this polls every 50 ms;
                    // LOAD_MACHINE skips the wait because it never shows the loading screen.
                    Thread.sleep(50);
                }
                catch (Exception exp)
                {
                }
            }

            if (loadingStage == Slots.INIT)
            {
                Common.loadResources();

                menuCanvas = new MenuCanvas(this);
                menuCanvas.loadSettings();

                // Each machine loads its high score and computes its stats before it is handed to
                // the canvas.
                fruityFrenzyMachine = new FruityFrenzyMachine();
                fruityFrenzyMachine.loadHighestScore();
                fruityFrenzyMachine.calculateStats();

                redWhiteBlueMachine = new RedWhiteBlueMachine();
                redWhiteBlueMachine.loadHighestScore();
                redWhiteBlueMachine.calculateStats();

                twentyOneMachine = new TwentyOneMachine();
                twentyOneMachine.loadHighestScore();
                twentyOneMachine.calculateStats();

                juicyFruityMachine = new JuicyFruityMachine();
                juicyFruityMachine.loadHighestScore();
                juicyFruityMachine.calculateStats();

                slotMachineCanvas = new MachineCanvas(this);
                slotMachineCanvas.addMachine(juicyFruityMachine);
                slotMachineCanvas.addMachine(redWhiteBlueMachine);
                slotMachineCanvas.addMachine(twentyOneMachine);
                slotMachineCanvas.addMachine(fruityFrenzyMachine);
                
                // Saved game state is loaded only after all four machines are attached to the
                // canvas.
                slotMachineCanvas.loadGameState();

                splashScreen = new SplashScreen(this);
                splashScreen.loadResources();

                display.setCurrent(splashScreen);
            }
            else if (loadingStage == Slots.MAIN_MENU)
            {
                // Machine graphics and the splash screen are released and the heap collected
                // before menu resources load, so both sets are not held at once.
                slotMachineCanvas.purgeResources();

                // The splash screen exists only on the first trip to the menu; after that the
                // field is null.
                if (splashScreen != null)
                {
                    splashScreen.purgeResources();
                    splashScreen = null;
                }

                System.gc();
                
                Common.loadMenuResources();
                menuCanvas.loadResources();
                
                display.setCurrent(menuCanvas);
            }
            else if (loadingStage == Slots.MACHINE_SELECTOR)
            {
                // A new game resets the canvas and selects display 0 before loading its resources.
                slotMachineCanvas.reset();
                slotMachineCanvas.setDisplay(0);
                slotMachineCanvas.loadResources();

                display.setCurrent(slotMachineCanvas);
            }
            else if (loadingStage == Slots.RESUME_GAME)
            {
                // Resuming skips reset, so the canvas keeps its current state and only reloads
                // graphics and in-game resources.
                slotMachineCanvas.loadResources();
                slotMachineCanvas.loadInGameResources();

                display.setCurrent(slotMachineCanvas);
            }
            else if (loadingStage == Slots.LOAD_MACHINE)
            {
                slotMachineCanvas.loadInGameResources();
            }
            else if (loadingStage == Slots.EXIT)
            {
                // Menu resources are freed and the heap collected before the closing screen loads.
                menuCanvas.purgeResources();
                Common.purgeMenuResources();
                
                System.gc();
                
                closingScreen = new HandyxScreen(this, 5000);
                closingScreen.loadResources();

                display.setCurrent(closingScreen);
            }
        }
        catch (Exception exp)
        {
        }
    }

    public void
    startNewGame()
    {
        doLoadingStage(Slots.MACHINE_SELECTOR);
    }

    public void
    loadMachine()
    {
        doLoadingStage(Slots.LOAD_MACHINE);
    }

    public void
    resumeGame()
    {
        doLoadingStage(Slots.RESUME_GAME);
    }

    public void
    displayMainMenu()
    {
        doLoadingStage(Slots.MAIN_MENU);
    }

    public void
    exitApplication()
    {
        doLoadingStage(Slots.EXIT);
    }

    /**
     * Leaving the splash screen runs the same MAIN_MENU stage as displayMainMenu.
     */
    public void
    splashScreenCleared()
    {
        doLoadingStage(Slots.MAIN_MENU);
    }

    public void
    screenCleared(HandyxScreen screen)
    {
        // destroyApp runs first so settings are saved before notifyDestroyed ends the MIDlet.
        destroyApp(false);
        notifyDestroyed();
    }

    public void
    startApp()
    {
    }
    
    public void
    pauseApp()
    {
    }
    
    public void
    destroyApp(boolean unconditional)
    {
        kickStart.kill();
        // menuCanvas is null if destroyApp comes before INIT has created it.
        if (menuCanvas != null)
        {
            menuCanvas.saveSettings();
        }
    }
}
