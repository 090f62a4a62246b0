/*
 * Runs a three-reel slot machine game on a J2ME Canvas: first a sliding carousel for choosing a
 * machine, then play with spin, bet, hold and nudge buttons. processFrame advances every timer and
 * animation once per frame (carousel slide, spin-up, staggered reel stops, win flashing, nudge
 * bounce, cash counter), and paintCanvas draws from displayState and machineState alone. Key
 * presses, and soft-key Commands turned into key presses, change that state through
 * keyPressedEvent, activateButton and the popup menu. A spin goes FINISHED, then PRECACHING_SOUNDS
 * when sound is on, then SPINNING_UP, SPINNING, and WINNINGS or FINISHED; the sound manager
 * callback or a 4 s timeout ends precaching. loadResources must run before the selector is drawn,
 * a machine must be chosen or restored by loadGameState before loadInGameResources, and
 * saveGameState and loadGameState share one byte layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Listens to the sound manager so a spin can wait until its sound is precached, and to its own
 * Commands so soft keys reach the same key handling as hardware keys.
 */
public class MachineCanvas extends RunnableCanvas implements SoundManagerListener, CommandListener {

	/**
	 * Every image is drawn with this anchor, so each coordinate below is a top-left corner.
	 */
	private static final int GFX_ANCHOR = Graphics.TOP | Graphics.LEFT;

	/**
	 * Owner used to return to the main menu and to start loading a chosen machine.
	 */
	private Slots parent = null;
	/**
	 * Machine being played; null until one is chosen in the selector or restored by loadGameState.
	 */
	private Machine machine = null;
	
	/**
	 * Pixel size of one reel symbol. Symbol strips are vertical, so symbol s sits s*ITEM_HEIGHT
	 * down the strip, and blur frames are ITEM_WIDTH apart horizontally.
	 */
	private int ITEM_HEIGHT = 21, ITEM_WIDTH = 28;
	/**
	 * One symbol strip per machine, indexed like machines; filled by loadResources.
	 */
	private Image[] itemImage = null;

	/**
	 * Horizontal strip of blur frames for a spinning reel; spinCounter picks the frame.
	 */
	private Image blurImage;
	/**
	 * Overlay drawn over each reel window after its symbols.
	 */
	private Image fadeImage = null;
	private Image machineTopImage,
		machineStandardBaseImage, machineAltBaseImage,
		paylineImage, payTableImage, machineGlowLeftImage, machineGlowRightImage, machineGlowTopImage,
		standardButtonsOnImage, standardButtonsGlowImage, holdButtonsOnImage, holdButtonsGlowImage,
		holdIconImage, nudgeCounterImage, buttonTextImage;
	/**
	 * One banner per machine, indexed like machines.
	 */
	private Image[] bannerImage = null;
	
	private Image handLeftImage, handRightImage, arrowLeftImage, arrowRightImage;
	/**
	 * Bob offset for the selector hands and the button-label arrows; processFrame moves it 0 up to
	 * 6 and back, a 12-frame cycle.
	 */
	private int handX = 0;
	private boolean handAccelerate = true;
	
	/**
	 * Loaded by loadResources; draws cash, bet, win and loading text.
	 */
	private FontRenderer uiFont;
	
	/**
	 * Indices into the position arrays below: x, y, width, height.
	 */
	private static final int X = 0, Y = 1, W = 2, H = 3;
	/**
	 * Reel windows relative to a machine's top-left. Each is ITEM_WIDTH wide and 41 tall, just
	 * under two symbols, so the centre symbol shows whole and the rows above and below are clipped
	 * to partial slices.
	 */
	private static final int[][] REEL_POSITION = {
		{39, 75, 28, 41},
		{74, 75, 28, 41},
		{109, 75, 28, 41} };
	/**
	 * Two-element positions relative to the machine origin (xo, yo) used when drawing.
	 */
	private static final int[] NUDGE_COUNTER_POSITION = { 140, 152 },
		HOLD_COUNTER_POSITION = { 140, 138 },
		BANNER_POSITION = { 33, 148 },
		CASH_TEXT = { 34, 40 },
		BET_TEXT = { 141, 40 },
		BUTTON_AREA = { 38, 116 };
	/**
	 * Hit rectangles of the spin, bet-one and bet-max buttons, indexed by selectedButton; clipping
	 * to one of them lets a whole-row image light just that button.
	 */
	private static final int[][] STANDARD_BUTTON_AREA = {
		{ BUTTON_AREA[X], BUTTON_AREA[Y], 19, 13},
		{ BUTTON_AREA[X] + 19, BUTTON_AREA[Y], 22, 13},
		{ BUTTON_AREA[X] + 41, BUTTON_AREA[Y], 22, 13} }; // x, y, w, h
	/**
	 * Window onto buttonTextImage; the label for button n is the strip row n, shifted up n*12
	 * pixels.
	 */
	private static final int[] BUTTON_TEXT_AREA = { 105, 117, 35, 12 };
	private static final int[] HOLD_BUTTON_POSITION = { 38, 136 };
	/**
	 * Six rectangles over the hold/nudge image: indices 0-2 are the hold row, 3-5 the nudge row 14
	 * px lower, so index+3 is the button below. Indexed by selectedHoldButton.
	 */
	private static final int[][] HOLD_BUTTON_AREA = {
		{ HOLD_BUTTON_POSITION[X], HOLD_BUTTON_POSITION[Y], 33, 13},
		{ HOLD_BUTTON_POSITION[X] + 33, HOLD_BUTTON_POSITION[Y], 35, 13},
		{ HOLD_BUTTON_POSITION[X] + 68, HOLD_BUTTON_POSITION[Y], 33, 13},
		{ HOLD_BUTTON_POSITION[X], HOLD_BUTTON_POSITION[Y] + 14, 33, 13},
		{ HOLD_BUTTON_POSITION[X] + 33, HOLD_BUTTON_POSITION[Y] + 14, 35, 13},
		{ HOLD_BUTTON_POSITION[X] + 68, HOLD_BUTTON_POSITION[Y] + 14, 33, 13} };
	
	/**
	 * Focus state: holdButtonsSelected says which row group has focus, and only the matching index
	 * is meaningful.
	 */
	private int selectedButton = 0;
	private int selectedHoldButton = 0;
	private boolean holdButtonsSelected = false;
	/**
	 * Ids passed to activateButton; the first three also equal their index in
	 * STANDARD_BUTTON_AREA.
	 */
	private static final int BUTTON_SPIN = 0, BUTTON_BETONE = 1, BUTTON_BETMAX = 2,
		BUTTON_HOLD1 = 3, BUTTON_HOLD2 = 4, BUTTON_HOLD3 = 5,
		BUTTON_NUDGE1 = 6, BUTTON_NUDGE2 = 7, BUTTON_NUDGE3 = 8;
	
	/**
	 * Spin lifecycle values for machineState.
	 */
	public static final int FINISHED = 0, PRECACHING_SOUNDS = 1, SPINNING_UP = 2, SPINNING = 3, WINNINGS = 4, NUDGING = 5;
	private int machineState = FINISHED;
	/**
	 * Set by startSpin; the SPINNING stop times are measured from here, so they include the
	 * spin-up frames.
	 */
	private long spinStartTime = 0;
	/**
	 * How many reels, left to right, have stopped in the current spin (0..3).
	 */
	private int reelsStopped = 0;
	private long preCacheStartTime = 0;
	/**
	 * Current blur frame (0..3) per reel; the constructor staggers them 0, 1, 2 so neighbouring
	 * reels do not blur in step.
	 */
	private int[] spinCounter = new int[3];
	/**
	 * Per-reel bounce countdown, set to 6 when a reel stops and decremented each SPINNING frame.
	 */
	private int[] spinBounce = new int[3];
	/**
	 * Spin-up wind: the counter first drops to -2 (reels nudge up), then donePreBounce flips and
	 * it climbs to 4, when SPINNING begins.
	 */
	private int spinUpCounter = 0;
	private boolean donePreBounce = false;
	
	/**
	 * Nudge animation: pixels the nudged reel has slid, which reel, and the per-frame velocity.
	 */
	private int nudgeOffset = 0, nudgingReel = 0, nudgeYV = 0;
	
	private int startingCash = 100;
	/**
	 * _cash is the displayed amount; processFrame steps it toward cash so changes roll up or down
	 * rather than jump.
	 */
	private int betAmount = 1, cash = startingCash, _cash = cash;
	/**
	 * Bet captured by startSpin; deduction, payout and the win banner all use it.
	 */
	private int spinBetAmount = 1;
	/**
	 * Sum of payouts this session; each credit compares it with the machine's highest score.
	 */
	private int totalWinnings = 0;
	
	/**
	 * Common.machineCasinoStyle as it was at the last reset or load; canResumeGame refuses to
	 * resume when the global has changed since.
	 */
	private boolean currentMachineCasinoStyle = false;
	
	public static final int MACHINE_SELECTOR = 0, LOADING = 1, PLAY_MACHINE = 2;
	public int displayState = MACHINE_SELECTOR;
	
	// Data for the carousel effect
	private Vector machines;
	/**
	 * Carousel target index; it is briefly -1 or machines.size() while sliding past an end,
	 * whereas selectedMachine is always a valid index.
	 */
	private int actualSelectedMachine = 0;
	private int selectedMachine = 0;
	/**
	 * Carousel scroll in pixels, 176 per machine; xv is the current slide speed.
	 */
	private int machineXOffset = 0;
	private int xv = 0;
	
	/**
	 * Pay table overlay and its vertical scroll offset and velocity.
	 */
	private boolean displayPaytable = false;
	private int paytableYOffset = 0, paytableYV = 0;
	
	// Data for the flash effect when the player wins
	private long winningsStartTime = 0;
	/**
	 * Bit flags for the left, right and top glow images; a flash entry is an OR of them.
	 */
	private int fl = 1, fr = 2, ft = 4;
	/**
	 * Three glow patterns, one frame per entry; a win picks one at random and loops it until the
	 * win display ends.
	 */
	private int[][] flashSequence = { { fl, fl|fr, fr, 0,
										fl, fl|fr, fr, 0,
										fl, fl|fr, fr, 0,
										fl, fl|fr, fr, 0,
										ft, 0, ft, 0,
										ft, 0, ft, 0 },
									  { fl|ft, fl, fl|ft, fl,
										fr|ft, fr, fr|ft, fr,
										ft|fl, ft|fr, ft|fl, ft|fr,
										ft|fl, ft|fr },
									  { fl, 0, 0, fr, 0, 0, ft, 0, 0, fl, fl, 0, 0, fr, fr, 0, 0, ft, ft, 0, fl|fr|ft, 0, fl|fr|ft, 0, fl|fr|ft, 0, fl|fr|ft, 0 } };
	private int flashSequenceNum = 0;
	private int flashSequenceIndex = 0;
	/**
	 * Toggled every play frame so lit buttons blink at half the frame rate.
	 */
	private boolean flashButtons = false;
	
	/**
	 * Entries of the options popup, rebuilt each time it opens.
	 */
	private Vector popupMenuItems = new Vector();
	private static final int POPUP_SPIN = 0, POPUP_PAYOUT = 1, POPUP_HINT = 2, POPUP_MENU = 3;
	private boolean displayPopupMenu = false;
	private int popupMenuSelectedIndex = 0;
	
	/**
	 * Info box animation: boxFrame counts up to boxNumFrames while the box grows (BOX_REVEAL) or
	 * shrinks (BOX_HIDE).
	 */
	private int BOX_REVEAL = 1, BOX_HIDE = 2;
	private int displayBox = 0;
	private int boxW = 0, boxH = 0, boxNumFrames = 0, boxFrame = 0;
	
	/**
	 * Scrolling for the info window: maxLines visible, lineOffset is the first shown,
	 * scrollDirection is -1, 0 or 1 while a key is held.
	 */
	private int maxLines = 10, lineOffset = 0, scrollDirection = 0;
	private String[] infoLines = null;
	
	private boolean displayHint = false, displayMessage = false;
	
	/**
	 * Soft-key Commands; updateCommands adds only those matching the visible screen.
	 */
	private Command optionsCommand = new Command(Strings.CMD_OPTIONS, Command.SCREEN, 1),
		selectCommand = new Command(Strings.CMD_SELECT, Command.SCREEN, 0),
		cancelCommand = new Command(Strings.CMD_CANCEL, Command.BACK, 1),
		menuCommand = new Command(Strings.CMD_MENU, Command.EXIT, 2),
		okCommand = new Command(Strings.CMD_OK, Command.BACK, 0);
	
	/**
	 * Prerendered 140x60 description panels, one per machine, for the selector only.
	 */
	private Image[] infoPanelImages;
	
	/**
	 * True from a carousel key press until the slide lands; blocks further slides and selection.
	 */
	private boolean slidingMachine = false;
	
	/**
	 * Set only at the end of loadResources.
	 */
	private boolean resourcesLoaded = false;
	
	/**
	 * Starts in MACHINE_SELECTOR, so the initial updateCommands installs the selector's Commands.
	 */
	public MachineCanvas(Slots parent) {
		super();
		
		this.setCommandListener(this);
		updateCommands();
		
		// soundManagerEvent will receive precache results for spins.
		Common.soundMan.setSoundManagerListener(this);
		this.parent = parent;
		
		machines = new Vector();
		
		spinCounter[0] = 0;
		spinCounter[1] = 1;
		spinCounter[2] = 2;
	}
	
	/**
	 * Machines must all be added before loadResources, which sizes the per-machine image arrays
	 * from machines.size().
	 */
	public void addMachine(Machine newMachine) {
		machines.addElement(newMachine);
	}
	
	/**
	 * Loads shared images, only the base image matching Common.machineCasinoStyle, and per machine
	 * its banner and symbol strip. It also renders each machine's info panel: the name centred in
	 * the large font, then the description, filled in by Strings.fill with the machine's highest
	 * score, wrapped and centred below.
	 */
	public void loadResources() {
		machineTopImage = Common.loadImage("/machine_top.png");
		if( Common.machineCasinoStyle ) machineStandardBaseImage = Common.loadImage("/machine_standard_base.png");
		else machineAltBaseImage = Common.loadImage("/machine_alt_base.png");
		
		nudgeCounterImage = Common.loadImage("/nudge_counter.png");
		
		handLeftImage = Common.loadImage("/hand_left.png");
		handRightImage = Common.loadImage("/hand_right.png");
		
		bannerImage = new Image[machines.size()];
		itemImage = new Image[machines.size()];
		infoPanelImages = new Image[machines.size()];
		for( int i=0; i<machines.size(); i++ ) {
			Machine m = (Machine) machines.elementAt(i);
			bannerImage[i] = Common.loadImage(m.getResourceFolder() + "/banner.png");
			itemImage[i] = Common.loadImage(m.getResourceFolder() + "/symbols.png");
			
			// Wrapped to 140 px, the width of the panel image.
			String[] lines = Common.normalFont.wrap(Strings.fill("$1", Integer.toString(m.getHighestScore()), m.getDescription()), 140);
			
			infoPanelImages[i] = Image.createImage(140, 60);
			Graphics gfx = infoPanelImages[i].getGraphics();
			// Centred by halving the spare width, e.g. a 100 px name starts at (140-100)>>1 = 20.
			Common.largeFont.drawString(gfx, m.getName(), (140-Common.largeFont.stringWidth(m.getName()))>>1, 0);
			
			// Description lines start 22 px down, below the title, and advance one pixel less than
			// the font height to fit more lines into 60 px.
			int lineY = 22;
			for( int l=0; l<lines.length; l++ ) {
				Common.normalFont.drawString(gfx, lines[l], (140-Common.normalFont.stringWidth(lines[l]))>>1, lineY);
				lineY += Common.normalFont.getHeight()-1;
			}
		}
		
		fadeImage = Common.loadImage("/reelfade.png");
		
		uiFont = new FontRenderer("/res/fonts/komik_thin_red_11pt");
		
		resourcesLoaded = true;
	}
	
	/**
	 * Precondition: machine is set and its base image was loaded by loadResources. displayState is
	 * LOADING while images load and PLAY_MACHINE once done.
	 */
	public void loadInGameResources() {
		displayState = LOADING;
		
		// Info panels are only drawn in the selector, so they are released here.
		for( int i=0; i<machines.size(); i++ ) {
			infoPanelImages[i] = null;
		}
		
		// Bakes the chosen machine's banner into a copy of the base image so play draws it in one
		// call; the 30 px gap between the 49 and 19 offsets matches the +30 the render methods add
		// for hold/nudge bases.
		if( machine.supportsHolds() ) {
			Image tmpBaseImage = Image.createImage(machineAltBaseImage.getWidth(), machineAltBaseImage.getHeight());
			Graphics gfx = tmpBaseImage.getGraphics();
			gfx.drawImage(machineAltBaseImage, 0, 0, GFX_ANCHOR);
			gfx.drawImage(bannerImage[selectedMachine], BANNER_POSITION[X], 49, GFX_ANCHOR);
			machineAltBaseImage = tmpBaseImage;
		} else {
			Image tmpBaseImage = Image.createImage(machineStandardBaseImage.getWidth(), machineStandardBaseImage.getHeight());
			Graphics gfx = tmpBaseImage.getGraphics();
			gfx.drawImage(machineStandardBaseImage, 0, 0, GFX_ANCHOR);
			gfx.drawImage(bannerImage[selectedMachine], BANNER_POSITION[X], 19, GFX_ANCHOR);
			machineStandardBaseImage = tmpBaseImage;	
		}
		
		// Hands belong to the selector; releasing them before the play images load lowers peak
		// memory.
		handLeftImage = null;
		handRightImage = null;
		System.gc();
		
		arrowLeftImage = Common.loadImage("/arrow_left.png");
		arrowRightImage = Common.loadImage("/arrow_right.png");
		buttonTextImage = Common.loadImage("/button_text.png");
		machineGlowLeftImage = Common.loadImage("/machine_glow_left.png");
		machineGlowRightImage = Common.loadImage("/machine_glow_right.png");
		machineGlowTopImage = Common.loadImage("/machine_glow_top.png");
		standardButtonsOnImage = Common.loadImage("/standard_buttons_on.png");
		standardButtonsGlowImage = Common.loadImage("/standard_buttons_glow.png");
		holdButtonsOnImage = Common.loadImage("/hold_nudge_on.png");
		holdButtonsGlowImage = Common.loadImage("/hold_nudge_glow.png");
		
		blurImage = Common.loadImage(machine.getResourceFolder() + "/blur.png");
		
		holdIconImage = Common.loadImage("/hold.png");

		payTableImage = Common.loadImage(machine.getResourceFolder() + "/paytable.png");
		
		displayState = PLAY_MACHINE;
		
		updateCommands();
	}
	
	/**
	 * Drops every image and the UI font; loadResources must run again before anything is drawn.
	 * The per-machine arrays are cleared only once a machine has been chosen.
	 */
	public void purgeResources() {
		machineTopImage = null;
		machineStandardBaseImage = null;
		machineAltBaseImage = null;
		
		nudgeCounterImage = null;
		
		handLeftImage = null;
		handRightImage = null;
		
		if( machine != null ) {
			for( int i=0; i<machines.size(); i++ ) {
				if( bannerImage != null ) bannerImage[i] = null;
				if( itemImage != null ) itemImage[i] = null;
				if( infoPanelImages != null ) infoPanelImages[i] = null;
			}
		}
		
		fadeImage = null;
		
		if( uiFont != null ) {
			uiFont.purge();
			uiFont = null;
		}
		
		handLeftImage = null;
		handRightImage = null;
		arrowLeftImage = null;
		arrowRightImage = null;
		buttonTextImage = null;
		machineGlowLeftImage = null;
		machineGlowRightImage = null;
		machineGlowTopImage = null;
		standardButtonsOnImage = null;
		standardButtonsGlowImage = null;
		holdButtonsOnImage = null;
		holdButtonsGlowImage = null;
		
		blurImage = null;

		holdIconImage = null;

		payTableImage = null;
		
		System.gc();
	}
	
	/**
	 * Returns to a fresh session: starting cash, one-coin bet, first machine, idle spin state and
	 * no winnings. Each machine gets the current casino style and is reset, and that style is
	 * recorded for canResumeGame. displayState is left as it is.
	 */
	public void reset() {
		betAmount = 1;
		spinBetAmount = 1;
		cash = startingCash;
		_cash = startingCash;
		
		paytableYOffset = 0;
		displayPaytable = false;
		
		actualSelectedMachine = 0;
		selectedMachine = 0;
		machineXOffset = 0;
		xv = 0;
		
		machineState = FINISHED;
		spinStartTime = 0;
		reelsStopped = 0;
		preCacheStartTime = 0;
		spinUpCounter = 0;
		donePreBounce = false;
		
		selectedButton = 0;
		selectedHoldButton = 0;
		holdButtonsSelected = false;
		
		totalWinnings = 0;
		
		for( int m=0; m<machines.size(); m++ ) {
			((Machine)machines.elementAt(m)).setMachineCasinoStyle(Common.machineCasinoStyle);
			((Machine)machines.elementAt(m)).reset();
		}
		currentMachineCasinoStyle = Common.machineCasinoStyle;
		
		displayPopupMenu = false;
		
		updateCommands();
	}
	
	/**
	 * A game can resume only if play has started and the casino style has not changed since reset
	 * or load.
	 */
	public boolean canResumeGame() {
		if( Common.machineCasinoStyle != currentMachineCasinoStyle || displayState == MACHINE_SELECTOR ) return false;
		return true;
	}
	
	public boolean gameInProgress() {
		if( displayState != MACHINE_SELECTOR ) return true;
		return false;
	}
	
	/**
	 * Setting the state through here keeps the soft-key Commands in step.
	 */
	public void setDisplay(int newState) {
		displayState = newState;
		updateCommands();
	}
	
	/**
	 * Advances every animation one frame, in a fixed order: hand bob, info box, pay table scroll,
	 * hint scroll, then either the carousel or the play state machine.
	 */
	public void processFrame(int frame) {
		// handX runs 0..6 then 6..0, so hands and arrows swing back and forth every 12 frames.
		if( handAccelerate ) {
			handX++;
			if( handX == 6 ) handAccelerate = false;
		} else {
			handX--;
			if( handX == 0 ) handAccelerate = true;
		}
		
		// When a hide animation completes, both info overlays close and the Commands are rebuilt.
		if( boxFrame < boxNumFrames ) {
			boxFrame++;
			if( boxFrame == boxNumFrames && displayBox == BOX_HIDE ) {
				displayHint = false;
				displayMessage = false;
				
				updateCommands();
			}
		}
		
		// Scrolls the pay table at paytableYV per frame, clamped so its bottom never rises above
		// the screen bottom and its top never drops below 0. For a 300 px table on a 208 px screen
		// the offset stays between -92 and 0.
		if( displayPaytable ) {
			if( paytableYV < 0 ) {
				if( paytableYOffset+payTableImage.getHeight()+paytableYV < RunnableCanvas.screenHeight ) {
					paytableYOffset = RunnableCanvas.screenHeight-payTableImage.getHeight();
				} else {
					paytableYOffset += paytableYV;
				}
			} else if( paytableYV > 0 ) {
				if( paytableYOffset + paytableYV > 0 ) paytableYOffset = 0;
				else paytableYOffset += paytableYV;
			}
		}
		
		// While an arrow is held the hint scrolls one line per frame, stopping at the first line
		// and when the last line is visible.
		if( displayHint && scrollDirection != 0 ) {
			if( scrollDirection == -1 ) {
				if( lineOffset > 0 ) lineOffset--;
			} else {
				if( infoLines.length-lineOffset > maxLines ) lineOffset++;
			}
		}
		
		// Eases the carousel toward actualSelectedMachine*176: xv starts at 100 and halves after
		// each move, minimum 1. A one-machine slide from 0 moves 100, 150, 175, then clamps at 176
		// on the fourth frame.
		if( displayState == MACHINE_SELECTOR ) {
			int targetOffset = (actualSelectedMachine*176);
			if( machineXOffset > targetOffset) {
				machineXOffset -= xv;
				if( machineXOffset < targetOffset ) machineXOffset = targetOffset;
				xv = xv >> 1;
				if( xv <= 0 ) xv = 1;
			} else if( machineXOffset < targetOffset ) {
				machineXOffset += xv;
				if( machineXOffset > targetOffset ) machineXOffset = targetOffset;
				xv = xv >> 1;
				if( xv <= 0 ) xv = 1;
			}
			
			// Landing on -1 or machines.size() means the slide ended on a wrapped copy of the last
			// or first machine; the offset jumps to the real one, which is drawn identically, so
			// the jump is invisible.
			if( machineXOffset == targetOffset ) {
				slidingMachine = false;
				if( actualSelectedMachine == -1 ) {
					actualSelectedMachine = machines.size()-1;
				} else if( actualSelectedMachine == machines.size() ) {
					actualSelectedMachine = 0;
				}
				machineXOffset = (actualSelectedMachine*176);
			}
		} else if( displayState == PLAY_MACHINE ) {
			// Blink phase for lit buttons; flips every play frame.
			flashButtons = !flashButtons;
			
			// Rolls the displayed cash toward the real value in steps of 100, 10 or 1 by the
			// remaining gap. From 100 to 250: 200 in one frame, then 210, 220, 230, 240, then +1
			// for ten frames, 15 frames in all.
			if( _cash < cash ) {
				int diff = cash-_cash;
				if( diff > 100 ) _cash += 100;
				else if( diff > 10 ) _cash += 10;
				else _cash++;
			} else if( _cash > cash ) {
				int diff = _cash-cash;
				if( diff > 100 ) _cash -= 100;
				else if( diff > 10 ) _cash -= 10;
				else _cash--;
			}
			
			// Spin-up takes 8 frames: counter 0, -1, -2 (donePreBounce set), then -1 up to 4,
			// where SPINNING begins.
			if( machineState == SPINNING_UP ) {
				if( !donePreBounce ) {
					spinUpCounter--;
					if( spinUpCounter == -2 ) donePreBounce = true;
				} else {
					spinUpCounter++;
					if( spinUpCounter == 4 ) {
						machineState = SPINNING;
						updateCommands();
					}
				}
			} else if( machineState == SPINNING ) {
				// Reels stop 1.8, 2.3 and 2.8 s after startSpin, each starting a 6-frame bounce;
				// only one reel can stop per threshold because reelsStopped must match.
				long diff = System.currentTimeMillis()-spinStartTime; 
				if( diff > 1800 && reelsStopped == 0 ) {
					reelsStopped = 1;
					spinBounce[0] = 6;
				}
				if( diff > 2300 && reelsStopped == 1 ) {
					reelsStopped = 2;
					spinBounce[1] = 6;
				}
				if( diff > 2800 && reelsStopped == 2 ) {
					reelsStopped = 3;
					spinBounce[2] = 6;
				}
				
				// At 3.3 s the spin is settled: finishSpin is called, the payout is read and
				// credited to cash and totalWinnings, and the machine's highest score is raised if
				// beaten. A positive payout also picks a random flash pattern and enters WINNINGS.
				if( diff > 3300 ) {
					if( machine.getPayout(spinBetAmount) > 0 ) {
						flashSequenceIndex = 0;
						flashSequenceNum = Common.random(flashSequence.length);
						winningsStartTime = System.currentTimeMillis();
						machineState = WINNINGS;
						machine.finishSpin();
						
						cash += machine.getPayout(spinBetAmount);
						totalWinnings += machine.getPayout(spinBetAmount);
						
						// Update the current highest score
						if( machine.getHighestScore() < totalWinnings ) {
							machine.setHighestScore(totalWinnings);
						}
						
						System.out.println("Finished spin - Winner");
						updateCommands();
					} else {
						machineState = FINISHED;
						machine.finishSpin();
						
						cash += machine.getPayout(spinBetAmount);
						totalWinnings += machine.getPayout(spinBetAmount);
						
						// Update the current highest score
						if( machine.getHighestScore() < totalWinnings ) {
							machine.setHighestScore(totalWinnings);
						}
						
						System.out.println("Finished spin");
						updateCommands();
					}
				}
				
				// Blur frames cycle 0..3 every spinning frame; bounces count down to 0.
				for( int i=0; i<3; i++ ) {
					spinCounter[i] = (spinCounter[i] == 3) ? 0 : spinCounter[i]+1;
					if( spinBounce[i] > 0 ) spinBounce[i]--;
				}
			} else if( machineState == PRECACHING_SOUNDS ) {
				// Fallback: if no sound manager event ends precaching within 4 s, the spin starts
				// without sound.
				if(System.currentTimeMillis() - preCacheStartTime > 4000 ) {
					this.startSpin(false);
				}
			} else if( machineState == WINNINGS ) {
				// The win display lasts 3.5 s; afterwards focus returns to the standard row, and
				// bet-one focus moves to spin.
				long diff = System.currentTimeMillis()-winningsStartTime;
				if( diff > 3500 ) {
					holdButtonsSelected = false;
					if( selectedButton == BUTTON_BETONE ) selectedButton = BUTTON_SPIN;
					machineState = FINISHED;
				} else {
					// Loops the flash index back to 0 after the pattern's last entry.
					if( flashSequenceIndex == flashSequence[flashSequenceNum].length-1 ) flashSequenceIndex = 0;
					else flashSequenceIndex++;
				}
			} else if( machineState == NUDGING ) {
				// Nudge slide: starting at velocity 14 the offset goes 14, 21, 25, 29,
				// overshooting past ITEM_HEIGHT+6 = 27. It then reverses at -4, easing to -2 per
				// frame (25, 22, 20) and is clamped to 21, exactly one symbol.
				if( nudgeOffset < ITEM_HEIGHT+6 && nudgeYV > 0 ) {
					nudgeOffset += nudgeYV;
					nudgeYV = nudgeYV >> 1;
					if( nudgeYV <= 4 ) nudgeYV = 4;
				} else {
					if( nudgeYV > 0 ) nudgeYV = -4;
					else {
						nudgeYV++;
						if( nudgeYV >= -2 ) nudgeYV = -2;
					}
					nudgeOffset += nudgeYV;
					
					if( nudgeOffset <= ITEM_HEIGHT ) {
						nudgeOffset = ITEM_HEIGHT;
						
						// Once a nudge lands, a winning line plays the win sound, credits and
						// enters WINNINGS as a spin would; otherwise play just returns to FINISHED
						// with nothing credited.
						if( machine.getPayout(spinBetAmount) > 0 ) {
							Common.doSound("win");
							flashSequenceIndex = 0;
							flashSequenceNum = Common.random(flashSequence.length);
							winningsStartTime = System.currentTimeMillis();
							machineState = WINNINGS;
							machine.finishSpin();
							
							cash += machine.getPayout(spinBetAmount);
							totalWinnings += machine.getPayout(spinBetAmount);
							
							// Update the current highest score
							if( machine.getHighestScore() < totalWinnings ) {
								machine.setHighestScore(totalWinnings);
							}
							
							System.out.println("Finished spin - Winner");
							updateCommands();
						} else {
							machineState = FINISHED;
							updateCommands();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Overlays take priority in this order: info window, popup menu, then soft-key labels for the
	 * idle machine (OK over the pay table, Options otherwise). The loading screen reuses the
	 * selector drawing.
	 */
	public void paintCanvas(Graphics g, int sw, int sh) {
		if( displayState == PLAY_MACHINE ) {
			renderMachine(g,sw,sh);
			if( displayHint || displayMessage ) {
				renderInfoWindow(g, machine.getName());
			} else if( displayPopupMenu ) {
				renderPopupMenu(g);
				
				Common.drawLeftCommand(g, Strings.CMD_SELECT);
				Common.drawRightCommand(g, Strings.CMD_CANCEL);
			} else if( machineState == FINISHED ) {
				if( displayPaytable ) {
					Common.drawRightCommand(g, Strings.CMD_OK);
				} else {
					Common.drawLeftCommand(g, Strings.CMD_OPTIONS);
				}
			}
		} else if( displayState == LOADING || displayState == MACHINE_SELECTOR ) {
			renderMachineSelector(g,sw,sh);
		}
	}
	
	/**
	 * Draws the current machine centred, with the previous and next machines as partial neighbours
	 * at the screen edges, then lights, buttons, text, reels, hold icons and the pay table on top.
	 * Neighbours use the current machine's base image, the only one loaded for play.
	 */
	public void renderMachine(Graphics g, int sw, int sh) {
		int yo = 0;
		// Screens taller than the 260 px artwork are letterboxed: for sh = 320, yo = 30, the band
		// 0-30 is filled blue and 290-320 black.
		if( sh > 260 ) {
			yo = (sh-260)/2;
			g.setColor(0x1fcc);
			g.fillRect(0, 0, sw, yo);
			g.setColor(0);
			g.fillRect(0, yo+260, sw, yo);
		}
		
		int xo = ((sw-machineTopImage.getWidth())>>1);
		// Top of the centre symbol row: 75 + 41/2 - 21/2 = 75 + 20 - 10 = 85 before letterboxing.
		int centreY = REEL_POSITION[0][Y]+(REEL_POSITION[0][H]>>1)-(ITEM_HEIGHT>>1);
		centreY += yo;
		int mx = xo-machineTopImage.getWidth();
		// Previous machine, wrapping from the first to the last.
		int mi = (selectedMachine-1 < 0)?(machines.size()-1):selectedMachine-1;
		Machine tmpMachine = (Machine) machines.elementAt(mi);
		
		g.drawImage(machineTopImage, mx, yo, GFX_ANCHOR);
		if( machine.supportsHolds() && machine.supportsNudges() ) {
			g.drawImage(machineAltBaseImage, mx, yo+machineTopImage.getHeight(), GFX_ANCHOR);
			
			// Banners on hold/nudge bases sit 30 px lower; the banner is skipped when it lies
			// wholly off the left edge.
			if( mx+BANNER_POSITION[X]+bannerImage[mi].getWidth() >= 0 ) {
				g.drawImage(bannerImage[mi], mx+BANNER_POSITION[X], (yo+BANNER_POSITION[Y])+30, GFX_ANCHOR);
			}
		} else {
			g.drawImage(machineStandardBaseImage, mx, yo+machineTopImage.getHeight(), GFX_ANCHOR);
			
			if( mx+BANNER_POSITION[X]+bannerImage[mi].getWidth() >= 0 ) {
				g.drawImage(bannerImage[mi], mx+BANNER_POSITION[X], (yo+BANNER_POSITION[Y]), GFX_ANCHOR);
			}
		}
		
		if( !displayHint ) {
			for( int reel=0; reel<3; reel++ ) {
				// Reels entirely left of the screen are skipped.
				if( mx+REEL_POSITION[reel][X]+ITEM_WIDTH < 0 ) continue;
					
				int y = yo+REEL_POSITION[reel][Y];
				int tmpY = (centreY-ITEM_HEIGHT);
				// Draws symbols -1, 0 and +1 around the payline, clipped to the reel window. With
				// centreY 85 and window 75-116, row tops are 64, 85 and 106: the top row is
				// clipped to 21-(75-64) = 10 px, the middle is whole, the bottom gets 116-106 = 10
				// px.
				for( int symb=0; symb<3; symb++ ) {
					if( tmpY < y ) {
						g.setClip(mx+REEL_POSITION[reel][X], y, ITEM_WIDTH, ITEM_HEIGHT-(y-tmpY));
					} else if( tmpY+ITEM_HEIGHT > y+REEL_POSITION[reel][H] ) {
						g.setClip(mx+REEL_POSITION[reel][X], tmpY, ITEM_WIDTH, (y+REEL_POSITION[reel][H])-tmpY);
					} else {
						g.setClip(mx+REEL_POSITION[reel][X], tmpY, ITEM_WIDTH, ITEM_HEIGHT);
					}
					// The whole strip is drawn, shifted up so symbol s lands in the clip
					// rectangle.
					g.drawImage(itemImage[mi], mx+REEL_POSITION[reel][X], tmpY-(tmpMachine.getReelSymbol(reel, -1+symb)*ITEM_HEIGHT), GFX_ANCHOR);
					
					tmpY += ITEM_HEIGHT;
				}
				g.setClip(0, 0, sw, sh);
				g.drawImage(fadeImage, mx+REEL_POSITION[reel][X], yo+REEL_POSITION[reel][Y], GFX_ANCHOR);
			}
		}
		
		// Next machine, wrapping from the last to the first.
		mx = xo+machineTopImage.getWidth();
		mi = (selectedMachine+1 >= machines.size())?0:selectedMachine+1;
		tmpMachine = (Machine) machines.elementAt(mi);
		
		g.drawImage(machineTopImage, mx, yo, GFX_ANCHOR);
		if( machine.supportsHolds() && machine.supportsNudges() ) {
			g.drawImage(machineAltBaseImage, mx, yo+machineTopImage.getHeight(), GFX_ANCHOR);
			
			if( mx+BANNER_POSITION[X] < sw ) {
				g.drawImage(bannerImage[mi], mx+BANNER_POSITION[X], (yo+BANNER_POSITION[Y])+30, GFX_ANCHOR);
			}
		} else {
			g.drawImage(machineStandardBaseImage, mx, yo+machineTopImage.getHeight(), GFX_ANCHOR);
			
			if( mx+BANNER_POSITION[X] < sw ) {
				g.drawImage(bannerImage[mi], mx+BANNER_POSITION[X], (yo+BANNER_POSITION[Y]), GFX_ANCHOR);
			}
		}
		
		if( !displayHint ) {
			for( int reel=0; reel<3; reel++ ) {
				if( mx+REEL_POSITION[reel][X] > sw ) continue;
					
				int y = yo+REEL_POSITION[reel][Y];
				int tmpY = (centreY-ITEM_HEIGHT);
				for( int symb=0; symb<3; symb++ ) {
					if( tmpY < y ) {
						g.setClip(mx+REEL_POSITION[reel][X], y, ITEM_WIDTH, ITEM_HEIGHT-(y-tmpY));
					} else if( tmpY+ITEM_HEIGHT > y+REEL_POSITION[reel][H] ) {
						g.setClip(mx+REEL_POSITION[reel][X], tmpY, ITEM_WIDTH, (y+REEL_POSITION[reel][H])-tmpY);
					} else {
						g.setClip(mx+REEL_POSITION[reel][X], tmpY, ITEM_WIDTH, ITEM_HEIGHT);
					}
					g.drawImage(itemImage[mi], mx+REEL_POSITION[reel][X], tmpY-(tmpMachine.getReelSymbol(reel, -1+symb)*ITEM_HEIGHT), GFX_ANCHOR);
					
					tmpY += ITEM_HEIGHT;
				}
				g.setClip(0, 0, sw, sh);
				g.drawImage(fadeImage, mx+REEL_POSITION[reel][X], yo+REEL_POSITION[reel][Y], GFX_ANCHOR);
			}
		}
		
		g.drawImage(machineTopImage, xo, yo, GFX_ANCHOR);
		if( machine.supportsHolds() && machine.supportsNudges() ) {
			g.drawImage(machineAltBaseImage, xo, yo+machineTopImage.getHeight(), GFX_ANCHOR);
			
			// The counter image is a horizontal strip of 7 px cells; clipping a 7x9 window and
			// shifting the strip left by count*7 shows cell n for count n, e.g. 2 holds shift it
			// 14 px.
			if( machine.numHoldsAvailable() > 0 ) {		
				g.setClip(xo+HOLD_COUNTER_POSITION[X], yo+HOLD_COUNTER_POSITION[Y], 7, 9);
				g.drawImage(nudgeCounterImage, (xo+HOLD_COUNTER_POSITION[X]) - (machine.numHoldsAvailable()*7), yo+HOLD_COUNTER_POSITION[Y], GFX_ANCHOR);
			}
			
			if( machine.numNudgesAvailable() > 0 ) {		
				g.setClip(xo+NUDGE_COUNTER_POSITION[X], yo+NUDGE_COUNTER_POSITION[Y], 7, 9);
				g.drawImage(nudgeCounterImage, (xo+NUDGE_COUNTER_POSITION[X]) - (machine.numNudgesAvailable()*7), yo+NUDGE_COUNTER_POSITION[Y], GFX_ANCHOR);
			}
			
			g.setClip(0, 0, sw, sh);
		} else {
			g.drawImage(machineStandardBaseImage, xo, yo+machineTopImage.getHeight(), GFX_ANCHOR);
		}
		
		// Each set bit of the current flash entry lights its glow image; the right glow mirrors
		// the left's margin.
		if( machineState == WINNINGS ) {
			int flash = flashSequence[flashSequenceNum][flashSequenceIndex];
			if( (flash & fl) == fl ) g.drawImage(machineGlowLeftImage, xo, yo, GFX_ANCHOR);
			if( (flash & fr) == fr ) g.drawImage(machineGlowRightImage, sw-machineGlowRightImage.getWidth()-xo, yo, GFX_ANCHOR);
			if( (flash & ft) == ft ) g.drawImage(machineGlowTopImage, xo+16, yo, GFX_ANCHOR);
		}
		
		// Buttons are drawn while idle, precaching, and during the upward part of spin-up
		// (spinUpCounter <= 0), and are hidden while a hint covers the machine.
		if( machineState == FINISHED || machineState == PRECACHING_SOUNDS || (machineState == SPINNING_UP && spinUpCounter <= 0) ) {
			if( !displayHint ) {
				if( machine.supportsHolds() && machine.supportsNudges() ) {
					for( int i=0; i<3; i++ ) {
						// A hold button is lit steadily while its reel is held, and blinks while
						// holds remain.
						g.setClip(xo+HOLD_BUTTON_AREA[i][X], yo+HOLD_BUTTON_AREA[i][Y], HOLD_BUTTON_AREA[i][W], HOLD_BUTTON_AREA[i][H]);
						if( (machine.numHoldsAvailable() > 0 && flashButtons) || machine.reelHeld(i) ) g.drawImage(holdButtonsOnImage, xo+HOLD_BUTTON_POSITION[X], yo+HOLD_BUTTON_POSITION[Y], GFX_ANCHOR);
					}
					g.setClip(0, 0, sw, sh);
					
					if( machine.numNudgesAvailable() > 0 && flashButtons ) {
						for( int i=0; i<3; i++ ) {
							g.setClip(xo+HOLD_BUTTON_AREA[i+3][X], yo+HOLD_BUTTON_AREA[i+3][Y], HOLD_BUTTON_AREA[i+3][W], HOLD_BUTTON_AREA[i+3][H]);
							g.drawImage(holdButtonsOnImage, xo+HOLD_BUTTON_POSITION[X], yo+HOLD_BUTTON_POSITION[Y], GFX_ANCHOR); 
						}
					}
					g.setClip(0, 0, sw, sh);
					
					// The focused hold or nudge button gets the glow image clipped to its
					// rectangle.
					if( holdButtonsSelected ) {
						g.setClip(xo+HOLD_BUTTON_AREA[selectedHoldButton][X], yo+HOLD_BUTTON_AREA[selectedHoldButton][Y], HOLD_BUTTON_AREA[selectedHoldButton][W], HOLD_BUTTON_AREA[selectedHoldButton][H]);
						g.drawImage(holdButtonsGlowImage, xo+HOLD_BUTTON_POSITION[X], yo+HOLD_BUTTON_POSITION[Y], GFX_ANCHOR);
						g.setClip(0, 0, sw, sh);
					}
				}
				
				if( flashButtons ) g.drawImage(standardButtonsOnImage, xo+BUTTON_AREA[X], yo+BUTTON_AREA[Y], GFX_ANCHOR); 
			
				// With the standard row focused: glow on the selected button, its label from the
				// text strip, and arrows beside the label swinging 0-3 px with handX.
				if( !holdButtonsSelected ) {
					g.setClip(xo+STANDARD_BUTTON_AREA[selectedButton][X], yo+STANDARD_BUTTON_AREA[selectedButton][Y], STANDARD_BUTTON_AREA[selectedButton][W], STANDARD_BUTTON_AREA[selectedButton][H]);
					g.drawImage(standardButtonsGlowImage, xo+BUTTON_AREA[X], yo+BUTTON_AREA[Y], GFX_ANCHOR); 
					
					g.setClip(xo+BUTTON_TEXT_AREA[X], yo+BUTTON_TEXT_AREA[Y], BUTTON_TEXT_AREA[W], BUTTON_TEXT_AREA[H]);
					g.drawImage(buttonTextImage, xo+BUTTON_TEXT_AREA[X], yo+BUTTON_TEXT_AREA[Y]-(BUTTON_TEXT_AREA[H]*selectedButton), GFX_ANCHOR);
					g.setClip(0, 0, sw, sh);
					g.drawImage(arrowLeftImage, (xo+BUTTON_TEXT_AREA[X]-5)-(handX>>1), yo+BUTTON_TEXT_AREA[Y]+3, GFX_ANCHOR);
					g.drawImage(arrowRightImage, (xo+BUTTON_TEXT_AREA[X]+BUTTON_TEXT_AREA[W]+1)+(handX>>1), yo+BUTTON_TEXT_AREA[Y]+3, GFX_ANCHOR);
				}
			}
		}
		
		// During a win the payout for the spin's bet replaces the cash and bet text, centred on
		// the screen.
		if( machineState == WINNINGS ) {
			String s = Strings.UI_YOU_WIN + Integer.toString(machine.getPayout(spinBetAmount));
			uiFont.drawString(g, s, (sw-uiFont.stringWidth(s))>>1, yo+CASH_TEXT[Y]);
		} else if( !displayHint ) {
			uiFont.drawString(g, Strings.UI_CASH + _cash, xo+CASH_TEXT[X], yo+CASH_TEXT[Y]);
			// Plural label for bets above one coin; the text is right-aligned to BET_TEXT.
			if( betAmount > 1) {
				uiFont.drawString(g, betAmount + " " + Strings.UI_COINS, xo+BET_TEXT[X]-uiFont.stringWidth(betAmount + " " + Strings.UI_COINS), yo+BET_TEXT[Y]);
			} else {
				uiFont.drawString(g, betAmount + " " + Strings.UI_COIN, xo+BET_TEXT[X]-uiFont.stringWidth(betAmount + " " + Strings.UI_COIN), yo+BET_TEXT[Y]);
			}
		}
		
		// Current machine's reels are drawn by state; neighbours above only ever show static
		// symbols.
		if( !displayHint ) renderReels(g,sw,sh,xo,yo);
		
		g.setClip(0, 0, sw, sh);
		// Held reels show the hold icon centred in their window while idle.
		if( !displayHint && machineState == FINISHED ) {
			for( int reel=0; reel<3; reel++ ) {
				if( machine.reelHeld(reel) ) g.drawImage(holdIconImage, xo+REEL_POSITION[reel][X]+((ITEM_WIDTH-holdIconImage.getWidth())>>1), yo+REEL_POSITION[reel][Y]+(REEL_POSITION[reel][H]>>1)-(holdIconImage.getHeight()>>1), GFX_ANCHOR);
			}
		}
		
		if( displayPaytable ) renderPayTable(g,sw,sh);
	}
	
	/**
	 * Picks one drawing mode per reel: the nudging reel slides, stopped reels bounce, spin-up
	 * reels wind with the previous result, and spinning reels blur unless held.
	 */
	public void renderReels(Graphics g, int sw, int sh, int xo, int yo) {
		int centreY = REEL_POSITION[0][Y]+(REEL_POSITION[0][H]>>1)-(ITEM_HEIGHT>>1);
		centreY += yo;
		int x = 0, y = 0, tmpY = 0;
		for( int reel=0; reel<3; reel++ ) {
			x = REEL_POSITION[reel][X]+xo;
			y = yo+REEL_POSITION[reel][Y];
			
			if( machineState == NUDGING ) {
				if( reel == nudgingReel ) {
					// The nudged reel draws four symbols starting one row higher. At offset 0 the
					// centre row shows symbol +1; at offset ITEM_HEIGHT (64 is the first row top
					// again) the rows match the normal -1..+1 layout, so the strip appears to
					// slide down one symbol.
					tmpY = (centreY-(2*ITEM_HEIGHT))+nudgeOffset;
					for( int symb=0; symb<4; symb++ ) {
						if( tmpY < y ) {
							g.setClip(x, y, ITEM_WIDTH, ITEM_HEIGHT-(y-tmpY));
						} else if( tmpY+ITEM_HEIGHT > y+REEL_POSITION[reel][H] ) {
							g.setClip(x, tmpY, ITEM_WIDTH, (y+REEL_POSITION[reel][H])-tmpY);
						} else {
							g.setClip(x, tmpY, ITEM_WIDTH, ITEM_HEIGHT);
						}
						g.drawImage(itemImage[selectedMachine], x, tmpY-(machine.getReelSymbol(reel, -1+symb)*ITEM_HEIGHT), GFX_ANCHOR);
						
						tmpY += ITEM_HEIGHT;
					}
					
					g.setClip(0, 0, sw, sh);
					g.drawImage(fadeImage, x, y, GFX_ANCHOR);
				} else {
					tmpY = (centreY-ITEM_HEIGHT);
					for( int symb=0; symb<3; symb++ ) {
						if( tmpY < y ) {
							g.setClip(x, y, ITEM_WIDTH, ITEM_HEIGHT-(y-tmpY));
						} else if( tmpY+ITEM_HEIGHT > y+REEL_POSITION[reel][H] ) {
							g.setClip(x, tmpY, ITEM_WIDTH, (y+REEL_POSITION[reel][H])-tmpY);
						} else {
							g.setClip(x, tmpY, ITEM_WIDTH, ITEM_HEIGHT);
						}
						g.drawImage(itemImage[selectedMachine], x, tmpY-(machine.getReelSymbol(reel, -1+symb)*ITEM_HEIGHT), GFX_ANCHOR);
						
						tmpY += ITEM_HEIGHT;
					}
					
					g.setClip(0, 0, sw, sh);
					g.drawImage(fadeImage, x, y, GFX_ANCHOR);
				}
			} else if( machineState == FINISHED || machineState == WINNINGS || (machineState == SPINNING && reelsStopped >= reel+1) ) {
				int reelOffset = 0;
				if( spinBounce[reel] > 3 ) reelOffset = 2*(6-spinBounce[reel]);
				else reelOffset = 2*spinBounce[reel];
				
				tmpY = (centreY-ITEM_HEIGHT)+reelOffset;
				for( int symb=0; symb<3; symb++ ) {
					if( tmpY < y ) {
						g.setClip(x, y, ITEM_WIDTH, ITEM_HEIGHT-(y-tmpY));
					} else if( tmpY+ITEM_HEIGHT > y+REEL_POSITION[reel][H] ) {
						g.setClip(x, tmpY, ITEM_WIDTH, (y+REEL_POSITION[reel][H])-tmpY);
					} else {
						g.setClip(x, tmpY, ITEM_WIDTH, ITEM_HEIGHT);
					}
					g.drawImage(itemImage[selectedMachine], x, tmpY-(machine.getReelSymbol(reel, -1+symb)*ITEM_HEIGHT), GFX_ANCHOR);
					
					tmpY += ITEM_HEIGHT;
				}
				
				g.setClip(0, 0, sw, sh);
				g.drawImage(fadeImage, x, y, GFX_ANCHOR);
			} else {
				if( machineState == SPINNING_UP || machineState == PRECACHING_SOUNDS ) {
					// Spin-up shifts the rows by twice the counter, -2 and -4 px up then up to +6
					// down; held reels stay still. getPreviousReelSymbol is used because
					// machine.spin has already produced the new result.
					int reelOffset = spinUpCounter*2;
					if( machine.reelHeld(reel) ) reelOffset = 0;
					
					tmpY = (centreY-ITEM_HEIGHT)+reelOffset;
					for( int symb=0; symb<3; symb++ ) {
						if( tmpY < y ) {
							g.setClip(x, y, ITEM_WIDTH, ITEM_HEIGHT-(y-tmpY));
						} else if( tmpY+ITEM_HEIGHT > y+REEL_POSITION[reel][H] ) {
							g.setClip(x, tmpY, ITEM_WIDTH, (y+REEL_POSITION[reel][H])-tmpY);
						} else {
							g.setClip(x, tmpY, ITEM_WIDTH, ITEM_HEIGHT);
						}
						g.drawImage(itemImage[selectedMachine], x, tmpY-(machine.getPreviousReelSymbol(reel, -1+symb)*ITEM_HEIGHT), GFX_ANCHOR);
						
						tmpY += ITEM_HEIGHT;
					}
					
					g.setClip(0, 0, sw, sh);
					g.drawImage(fadeImage, x, y, GFX_ANCHOR);
				} else {
					// A held reel keeps showing its symbols while the others blur.
					if( machine.reelHeld(reel) ) {
						tmpY = (centreY-ITEM_HEIGHT);
						for( int symb=0; symb<3; symb++ ) {
							if( tmpY < y ) {
								g.setClip(x, y, ITEM_WIDTH, ITEM_HEIGHT-(y-tmpY));
							} else if( tmpY+ITEM_HEIGHT > y+REEL_POSITION[reel][H] ) {
								g.setClip(x, tmpY, ITEM_WIDTH, (y+REEL_POSITION[reel][H])-tmpY);
							} else {
								g.setClip(x, tmpY, ITEM_WIDTH, ITEM_HEIGHT);
							}
							g.drawImage(itemImage[selectedMachine], x, tmpY-(machine.getReelSymbol(reel, -1+symb)*ITEM_HEIGHT), GFX_ANCHOR);
							
							tmpY += ITEM_HEIGHT;
						}
						
						g.setClip(0, 0, sw, sh);
						g.drawImage(fadeImage, x, y, GFX_ANCHOR);
					} else {
						// Blur: clip to the reel window and shift the strip left so frame
						// spinCounter shows, e.g. frame 2 shifts 56 px.
						g.setClip(x, yo+REEL_POSITION[reel][Y], ITEM_WIDTH, REEL_POSITION[reel][H]);
						g.drawImage(blurImage, x-(spinCounter[reel]*ITEM_WIDTH), yo+REEL_POSITION[reel][Y], GFX_ANCHOR);
					}
				}
			}
		}
	}
	
	/**
	 * Draws the carousel from index -2 to size+1 with wrapped indices, so copies of the last and
	 * first machines exist beyond each end during a wrap-around slide. Machine i sits at xoff +
	 * i*width - machineXOffset; at offset 176 machine 1 is centred. This matches processFrame only
	 * while the top image is 176 px wide.
	 */
	public void renderMachineSelector(Graphics g, int sw, int sh) {
		int yo = 0;
		if( sh > 260 ) {
			yo = (sh-260)/2;
			g.setColor(0x1fcc);
			g.fillRect(0, 0, sw, yo);
			g.setColor(0);
			g.fillRect(0, yo+260, sw, yo);
		}
		
		int machineX = 0;
		int machineY = yo;
		int centreY = yo+REEL_POSITION[0][Y]+(REEL_POSITION[0][H]>>1)-(ITEM_HEIGHT>>1);
		int xoff = (sw-machineTopImage.getWidth())>>1;
		for( int i=-2; i<=machines.size()+1; i++ ) {
			// Maps the out-of-range ends onto real machines: with 3 machines, -2 becomes 1 and 4
			// becomes 1.
			int mi = i;
			if( i < 0 ) {
				mi += machines.size();
			} else if( i >= machines.size() ) {
				mi -= machines.size();
			}
			
			Machine m = (Machine) machines.elementAt(mi);
			
			int x = xoff+(i*machineTopImage.getWidth())-machineXOffset;
			if( x > sw || x+machineTopImage.getWidth() < 0 ) continue;
			
			g.drawImage(machineTopImage, x, machineY, GFX_ANCHOR);
			if( m.supportsHolds() && m.supportsNudges() ) {
				// Only one base image is loaded per casino style, so either may be null here and
				// is then skipped.
				if( machineAltBaseImage != null ) g.drawImage(machineAltBaseImage, x, machineY+machineTopImage.getHeight(), GFX_ANCHOR);
				if( bannerImage[mi] != null ) g.drawImage(bannerImage[mi], x+BANNER_POSITION[X], (BANNER_POSITION[Y]+30)+machineY, GFX_ANCHOR);
			} else {
				if( machineStandardBaseImage != null ) g.drawImage(machineStandardBaseImage, x, machineY+machineTopImage.getHeight(), GFX_ANCHOR);
				if( bannerImage[mi] != null ) g.drawImage(bannerImage[mi], x+BANNER_POSITION[X], (BANNER_POSITION[Y])+machineY, GFX_ANCHOR);
			}
			
			for( int reel=0; reel<3; reel++ ) {
				if( x+REEL_POSITION[reel][X] >= sw || x+REEL_POSITION[reel][X]+ITEM_WIDTH < 0 ) continue;
					
				int y = yo+REEL_POSITION[reel][Y];
				int tmpY = (centreY-ITEM_HEIGHT);
				for( int symb=0; symb<3; symb++ ) {
					if( tmpY < y ) {
						g.setClip(x+REEL_POSITION[reel][X], y, ITEM_WIDTH, ITEM_HEIGHT-(y-tmpY));
					} else if( tmpY+ITEM_HEIGHT > y+REEL_POSITION[reel][H] ) {
						g.setClip(x+REEL_POSITION[reel][X], tmpY, ITEM_WIDTH, (y+REEL_POSITION[reel][H])-tmpY);
					} else {
						g.setClip(x+REEL_POSITION[reel][X], tmpY, ITEM_WIDTH, ITEM_HEIGHT);
					}
					g.drawImage(itemImage[mi], x+REEL_POSITION[reel][X], tmpY-(m.getReelSymbol(reel, -1+symb)*ITEM_HEIGHT), GFX_ANCHOR);
					
					tmpY += ITEM_HEIGHT;
				}
				g.setClip(0, 0, sw, sh);
				g.drawImage(fadeImage, x+REEL_POSITION[reel][X], yo+REEL_POSITION[reel][Y], GFX_ANCHOR);
			}
			
			g.setClip(0, 0, sw, sh);
			
			// In the selector each visible machine gets its info frame and panel; hands and
			// soft-key labels are drawn on top. While loading, only the chosen machine gets the
			// loading text.
			if( displayState == MACHINE_SELECTOR ) {
				// 150x70, yo+5
				FrameRenderer.renderFrame(g, x+13, yo+5, 150, 70);
				
				g.drawImage(infoPanelImages[mi], x+13+5, yo+10, GFX_ANCHOR);
				
				if( handLeftImage != null ) g.drawImage(handLeftImage, 5+handX, ((sh-handLeftImage.getHeight())>>1), GFX_ANCHOR);
				if( handRightImage != null ) g.drawImage(handRightImage, (sw-5)-handX-handRightImage.getWidth(), ((sh-handRightImage.getHeight())>>1), GFX_ANCHOR);
				
				Common.drawLeftCommand(g, Strings.CMD_SELECT);
				Common.drawRightCommand(g, Strings.CMD_MENU);
			} else if( displayState == LOADING ) {
				if( i == actualSelectedMachine ) uiFont.drawString(g, Strings.UI_LOADING, x+((176-uiFont.stringWidth(Strings.UI_LOADING))/2), yo+CASH_TEXT[Y]);
			}
		}
	}
	
	/**
	 * Draws the table centred when it fits; otherwise horizontally centred at the scrolled offset.
	 */
	public void renderPayTable(Graphics g, int sw, int sh) {
		if( payTableImage != null ) {
			if( payTableImage.getHeight() <= sh ) {
				g.drawImage(payTableImage, (sw-payTableImage.getWidth())>>1, (sh-payTableImage.getHeight())>>1, GFX_ANCHOR);
			} else {
				g.drawImage(payTableImage, (sw-payTableImage.getWidth())>>1, paytableYOffset, GFX_ANCHOR);
			}
		}
		
		Common.drawRightCommand(g, Strings.CMD_OK);
	}
	
	/**
	 * Sizes the menu from the item count: each row is the large font height plus 2, and the
	 * panel's bottom sits 14 px plus one font height above the screen bottom, clear of the
	 * soft-key labels. The selected row is highlighted and uses the normal large font, the rest
	 * the disabled one.
	 */
	public void renderPopupMenu(Graphics g) {
		int pIH = Common.largeFont.getHeight()+2;
		int pH = (pIH*popupMenuItems.size());
		int pW = 120;
		int pX = 3;
		int pY = RunnableCanvas.screenHeight-Common.largeFont.getHeight()-14-pH;
		
		g.setColor(0x2e6c1e);
		g.fillRect(pX, pY, pW, pH);
		
		g.setColor(0x4eb533);
		g.fillRect(pX, pY+(popupMenuSelectedIndex*pIH), pW, pIH);
		
		g.setColor(0xffffff);
		g.drawRect(pX, pY, pW-1, pH);
		
		for( int i=0; i<popupMenuItems.size(); i++ ) {
			MenuItem menuItem = (MenuItem) popupMenuItems.elementAt(i);
			if( i == popupMenuSelectedIndex ) {
				Common.largeFont.drawString(g, menuItem.getLabel(), pX+4, pY+(pIH*i)+1);
			} else {
				Common.largeFontDisabled.drawString(g, menuItem.getLabel(), pX+4, pY+(pIH*i)+1);
			}
		}
	}
	
	/**
	 * While animating, the frame grows or shrinks about the screen centre by boxW/boxNumFrames per
	 * frame. Once complete, a message is a centred box with vertically centred lines, and a hint
	 * is a near full-screen box with the title, a scrolling page of lines, and a scrollbar when it
	 * overflows.
	 */
	public void renderInfoWindow(Graphics g, String title) {
		if( boxFrame < boxNumFrames ) {
			if( displayBox == BOX_REVEAL ) {
				int tmpW = boxFrame * (boxW/boxNumFrames);
				int tmpH = boxFrame * (boxH/boxNumFrames);
				FrameRenderer.renderFrame(g, RunnableCanvas.screenWidth>>1, (RunnableCanvas.screenHeight-Common.largeFont.getHeight())>>1, tmpW, tmpH, Graphics.HCENTER | Graphics.VCENTER, null);
			} else if( displayBox == BOX_HIDE ) {
				int tmpW = (boxNumFrames-boxFrame) * (boxW/boxNumFrames);
				int tmpH = (boxNumFrames-boxFrame) * (boxH/boxNumFrames);
				FrameRenderer.renderFrame(g, RunnableCanvas.screenWidth>>1, (RunnableCanvas.screenHeight-Common.largeFont.getHeight())>>1, tmpW, tmpH, Graphics.HCENTER | Graphics.VCENTER, null);
			}
		} else {
			if( displayMessage ) {
				int boxX = (RunnableCanvas.screenWidth-boxW)>>1;
				int boxY = (RunnableCanvas.screenHeight-boxH-Common.largeFont.getHeight())>>1;
				FrameRenderer.renderFrame(g, boxX, boxY, boxW, boxH, GFX_ANCHOR, null);
				
				int lineY = (RunnableCanvas.screenHeight-Common.largeFont.getHeight()-(Common.normalFont.getHeight()*infoLines.length))>>1;
				if( infoLines != null ) {
					for( int i=0; i<infoLines.length; i++ ) {
						Common.normalFont.drawString(g, infoLines[i], (RunnableCanvas.screenWidth-Common.normalFont.stringWidth(infoLines[i]))>>1, lineY);
						lineY += Common.normalFont.getHeight();
					}
				}
			} else if( displayHint ) {
				FrameRenderer.renderFrame(g, 7, 7, boxW, boxH, GFX_ANCHOR, null);
				
				int lineY = 14;
				
				Common.largeFont.drawString(g, title, 14, lineY);
				lineY += 2*Common.largeFont.getHeight();
				
				int scrollY = lineY;
				if( infoLines != null ) {
					for( int i=0; i<maxLines; i++ ) {
						if( i+lineOffset >= infoLines.length ) break;
						Common.normalFont.drawString(g, infoLines[i+lineOffset], 14, lineY);
						lineY += Common.normalFont.getHeight();
					}
				}
				
				// The scroller thumb moves through maxBarPos pixels using ×10000 fixed point: with
				// maxBarPos 100, 30 lines and 10 visible, lineOffset 5 gives 1000000/20*5/10000 =
				// 25.
				if( infoLines.length > maxLines ) {
					int scrollBarHeight = Common.normalFont.getHeight()*maxLines;
					g.setColor(0xffffff);
					g.fillRect(7+boxW-12, scrollY, 3, scrollBarHeight);
					g.setColor(0x000000);
					g.drawRect(7+boxW-12, scrollY, 2, scrollBarHeight);
					
					int maxBarPos = scrollBarHeight-3-Common.scrollerImage.getHeight();
					int offset = ((maxBarPos*10000)/(infoLines.length-maxLines))*lineOffset/10000;
					// At the last page the thumb is pinned to the bottom so rounding never leaves
					// a gap.
					if( infoLines.length-lineOffset <= maxLines ) offset = maxBarPos;
					g.drawImage(Common.scrollerImage, 7+boxW-14, scrollY+2+offset, GFX_ANCHOR);
				}
			}
			
			Common.drawRightCommand(g, Strings.CMD_OK);
		}
	}

	/**
	 * Releasing any key stops held scrolling.
	 */
	public void keyReleasedEvent(int keyCode, int gameAction, int softkey) {
		scrollDirection = 0;
	}
	
	/**
	 * Each overlay takes every key press while it shows, in the same priority order as drawing:
	 * info window, pay table, popup, then play or selector input.
	 */
	public void keyPressedEvent(int keyCode, int gameAction, int softkey) {
		if( displayHint  || displayMessage ) {
			if( softkey == RSK || softkey == LSK ) {
				displayHint = false;
				displayMessage = false;
				
				updateCommands();
			} else if( gameAction == Canvas.UP || gameAction == Canvas.DOWN ) {
				// Scrolls one line at once; processFrame repeats the step each frame while the key
				// is held.
				if( infoLines.length > maxLines ) {
					if( gameAction == Canvas.UP ) {
						scrollDirection = -1;
						if( lineOffset > 0 ) lineOffset--;
					} else if( gameAction == Canvas.DOWN ) {
						scrollDirection = 1;
						if( infoLines.length-lineOffset > maxLines ) lineOffset++;
					}
				}
			}
			return;
		}
		
		if( displayPaytable ) {
			// Up sets a positive velocity, moving the table down toward its top; the velocity
			// stays until the other direction is pressed, and processFrame clamps it.
			if( gameAction == Canvas.UP ) {
				paytableYV = 10;
			} else if( gameAction == Canvas.DOWN ) {
				paytableYV = -10;
			} else if( softkey == RSK || softkey == LSK ) {
				displayPaytable = false;
				updateCommands();
			}
			return;
		}
		
		if( displayPopupMenu ) {
			if( softkey == RSK ) {
				displayPopupMenu = false;
				updateCommands();
			} else if( gameAction == Canvas.UP ) {
				// Menu selection wraps at both ends.
				if( popupMenuSelectedIndex == 0 ) popupMenuSelectedIndex = popupMenuItems.size()-1; 
				else popupMenuSelectedIndex--;
			} else if( gameAction == Canvas.DOWN ) {
				if( popupMenuSelectedIndex == popupMenuItems.size()-1 ) popupMenuSelectedIndex = 0;
				else popupMenuSelectedIndex++;
			} else if( gameAction == Canvas.FIRE || softkey == LSK ) {
				MenuItem selectedMenuItem = (MenuItem) popupMenuItems.elementAt(popupMenuSelectedIndex);
				activatePopupMenu(selectedMenuItem.getId());
			}
			return;
		}
		
		if( displayState == PLAY_MACHINE ) {
			// Navigation and actions in play are accepted only while the machine is idle.
			if( softkey == LSK ) {
				if( machineState == FINISHED ) {
					displayPopupMenu();
				}
			} else if( gameAction == Canvas.LEFT && machineState == FINISHED ) {
				// The hold grid is two rows of three; left and right wrap within the row, e.g.
				// left from 3 goes to 5.
				if( holdButtonsSelected ) {
					if( selectedHoldButton == 0 ) {
						selectedHoldButton = 2;
					} else if( selectedHoldButton == 3 ) {
						selectedHoldButton = 5;
					} else {
						selectedHoldButton--;
					}
				} else {
					// The standard row wraps between spin and bet max.
					if( selectedButton == BUTTON_SPIN ) selectedButton = BUTTON_BETMAX;
					else selectedButton--;
				}
			} else if( gameAction == Canvas.RIGHT && machineState == FINISHED ) {
				if( holdButtonsSelected ) {
					if( selectedHoldButton == 2 ) {
						selectedHoldButton = 0;
					} else if( selectedHoldButton == 5 ) {
						selectedHoldButton = 3;
					} else {
						selectedHoldButton++;
					}
				} else {
					if( selectedButton == BUTTON_BETMAX ) selectedButton = BUTTON_SPIN;
					else selectedButton++;
				}
			} else if( gameAction == Canvas.FIRE && machineState == FINISHED ) {
				if( holdButtonsSelected ) {
					// Grid index 0-2 are the hold buttons, 3-5 the nudge buttons.
					switch( selectedHoldButton ) {
					case 0:
						activateButton(BUTTON_HOLD1);
						break;
					case 1:
						activateButton(BUTTON_HOLD2);
						break;
					case 2:
						activateButton(BUTTON_HOLD3);
						break;
					case 3:
						activateButton(BUTTON_NUDGE1);
						break;
					case 4:
						activateButton(BUTTON_NUDGE2);
						break;
					case 5:
						activateButton(BUTTON_NUDGE3);
						break;
					}
				} else {
					if( selectedButton == BUTTON_SPIN ) {
						activateButton(BUTTON_SPIN);
					} else if( selectedButton == BUTTON_BETMAX ) {
						activateButton(BUTTON_BETMAX);
					} else if( selectedButton == BUTTON_BETONE ) {
						activateButton(BUTTON_BETONE);
					}
				}
			} else if( gameAction == Canvas.DOWN && machineState == FINISHED ) {
				// Down moves from the hold row to the nudge row, or enters the grid from the
				// standard row only when the machine has holds and nudges and a hold or nudge is
				// available or a reel is held. The bet-max column lands on the middle hold.
				if( holdButtonsSelected ) {
					if( selectedHoldButton < 3 ) selectedHoldButton += 3;
				} else if( machine.supportsHolds() && machine.supportsNudges() && (machine.numNudgesAvailable() > 0 || machine.numHoldsAvailable() > 0 || machine.reelHeld(0) || machine.reelHeld(1) || machine.reelHeld(2)) ) {
					if( selectedButton == BUTTON_BETMAX ) {
						selectedHoldButton = 1;
					} else {
						selectedHoldButton = 0;
					}
					holdButtonsSelected = true;
				}
			} else if( gameAction == Canvas.UP && machineState == FINISHED ) {
				// Up moves from the nudge row to the hold row, or leaves the grid: the middle or
				// right hold maps back to bet max, the left to spin.
				if( holdButtonsSelected && selectedHoldButton >= 3 ) {
					selectedHoldButton -= 3;
				} else if( holdButtonsSelected ) {
					if( selectedHoldButton >= 1 ) selectedButton = BUTTON_BETMAX;
					else selectedButton = BUTTON_SPIN;
					
					holdButtonsSelected = false;
				}
			}
		} else if( displayState == MACHINE_SELECTOR ) {
			// Left/Up and Right/Down start one slide each. Past an end, actualSelectedMachine goes
			// to -1 or size so the carousel keeps moving the same way onto a wrapped copy, while
			// selectedMachine wraps at once. Selecting waits until the slide has landed.
			if( softkey == RSK ) {
				parent.displayMainMenu();
			} else if( gameAction == Canvas.LEFT || gameAction == Canvas.UP ) {
				if( !slidingMachine ) {
					slidingMachine = true;
					xv = 100;
					if( selectedMachine > 0 ) {
						selectedMachine--;
						actualSelectedMachine = selectedMachine;
					} else {
						actualSelectedMachine = -1;
						selectedMachine = machines.size()-1;
					}
				}
			} else if( gameAction == Canvas.RIGHT || gameAction == Canvas.DOWN ) {
				if( !slidingMachine ) {
					slidingMachine = true;
					xv = 100;
					if( selectedMachine < machines.size()-1 ) {
						selectedMachine++;
						actualSelectedMachine = selectedMachine;
					} else {
						actualSelectedMachine = machines.size();
						selectedMachine = 0;
					}
				}
			} else if( gameAction == Canvas.FIRE || softkey == LSK ) {
				if( !slidingMachine ) {
					machine = (Machine) machines.elementAt(selectedMachine);
					parent.loadMachine();
				}
			}
		}
	}
	
	/**
	 * Spinning needs cash of at least betAmount; otherwise a message shows and nothing changes.
	 * machine.spin runs first so the payout is known: with sound on, the matching sound is cached
	 * and the state waits in PRECACHING_SOUNDS; without sound startSpin runs at once. startSpin
	 * deducts the bet.
	 */
	public void activateButton(int buttonNum) {
		switch( buttonNum ) {
		case BUTTON_SPIN:
			if( cash < betAmount ) {
				displayMessage(Strings.ERROR_NO_MONEY);
				return;
			}
			
			if( Common.soundEnabled ) {
				preCacheStartTime = System.currentTimeMillis();
				reelsStopped = 0;
				spinUpCounter = 0;
				donePreBounce = false;
				machineState = PRECACHING_SOUNDS;
				machine.spin();
				Common.cacheSound((machine.getPayout(betAmount) > 0)?"spin_win":"spin");
				updateCommands();
			} else {
				reelsStopped = 0;
				spinUpCounter = 0;
				donePreBounce = false;
				machineState = SPINNING_UP;
				machine.spin();
				this.startSpin(false);
				updateCommands();
			}
			break;
		case BUTTON_BETONE:
			// Bet one cycles 1, 2, 3, 1 and plays the matching coin sound.
			betAmount = (betAmount == 3)?1:betAmount+1;
			if( betAmount == 3 ) Common.doSound("3coin");
			else if( betAmount == 2 ) Common.doSound("2coin");
			else Common.doSound("1coin");
			break;
		case BUTTON_BETMAX:
			// Bet max sets the bet to 3 before the cash check, so the bet stays at 3 even when the
			// spin is refused.
			betAmount = 3;
			if( cash < betAmount ) {
				displayMessage(Strings.ERROR_NO_MONEY);
				return;
			}
			
			if( Common.soundEnabled ) {
				preCacheStartTime = System.currentTimeMillis();
				reelsStopped = 0;
				spinUpCounter = 0;
				donePreBounce = false;
				machineState = PRECACHING_SOUNDS;
				machine.spin();
				Common.cacheSound((machine.getPayout(betAmount) > 0)?"spin_win":"spin");
				updateCommands();
			} else {
				reelsStopped = 0;
				spinUpCounter = 0;
				donePreBounce = false;
				machineState = SPINNING_UP;
				machine.spin();
				this.startSpin(false);
				updateCommands();
			}
			break;
		case BUTTON_HOLD1:
			// Holds only toggle on the machine; the next render shows the change.
			machine.toggleHold(0);
			break;
		case BUTTON_HOLD2:
			machine.toggleHold(1);
			break;
		case BUTTON_HOLD3:
			machine.toggleHold(2);
			break;
		case BUTTON_NUDGE1:
			// The animation runs only when machine.nudge accepts it; it starts at 21 - 21/3 = 14
			// px per frame.
			if( machine.nudge(0) ) {
				Common.doSound("nudge");
				nudgeOffset = 0;
				nudgingReel = 0;
				nudgeYV = ITEM_HEIGHT-(ITEM_HEIGHT/3);
				machineState = NUDGING;
				updateCommands();
			}
			break;
		case BUTTON_NUDGE2:
			if( machine.nudge(1) ) {
				Common.doSound("nudge");
				nudgeOffset = 0;
				nudgingReel = 1;
				nudgeYV = ITEM_HEIGHT-(ITEM_HEIGHT/3);
				machineState = NUDGING;
				updateCommands();
			}
			break;
		case BUTTON_NUDGE3:
			if( machine.nudge(2) ) {
				Common.doSound("nudge");
				nudgeOffset = 0;
				nudgingReel = 2;
				nudgeYV = ITEM_HEIGHT-(ITEM_HEIGHT/3);
				machineState = NUDGING;
				updateCommands();
			}
			break;
		}
	}
	
	/**
	 * Only acts while precaching, so an event arriving after the 4 s fallback has no effect. The
	 * end of precaching starts the spin with sound; a player error or aborted precache starts it
	 * without.
	 */
	public void soundManagerEvent(SoundManager soundMan, int eventType) {
		System.out.println("soundManagerEvent: " + SoundManager.EVENT_NAMES[eventType] + " @ " + System.currentTimeMillis());
		if( machineState == PRECACHING_SOUNDS ) {
			if( eventType == SoundManager.PRECACHE_SOUND_END ) {
				this.startSpin(true);
			} else if( eventType == SoundManager.PLAYER_ERROR || eventType == SoundManager.PRECACHE_SOUND_ABORTED ) {
				this.startSpin(false);
			}
		}
	}
	
	/**
	 * Enters SPINNING_UP and stamps the start time the reel-stop thresholds count from. The bet is
	 * captured into spinBetAmount and deducted here, not when the spin button is pressed.
	 */
	public void startSpin(boolean playSound) {
		machineState = SPINNING_UP;
		spinStartTime = System.currentTimeMillis();
		updateCommands();
		
		spinBetAmount = betAmount;
		
		cash -= spinBetAmount;
		
		if( playSound ) {
			// The sound follows the result already computed by machine.spin.
			if( machine.getPayout(betAmount) > 0 ) {
				Common.doSound("spin_win");
			} else {
				Common.doSound("spin");
			}
		}
	}
	
	/**
	 * Only meaningful in play with a machine chosen: raises the stored best to this session's
	 * winnings if higher, then persists it through the machine.
	 */
	public void saveCurrentHighscore() {
		if( displayState == MACHINE_SELECTOR || machine == null ) return;
		
		if( machine.getHighestScore() < totalWinnings ) machine.setHighestScore(totalWinnings);
		machine.saveHighestScore();
	}
	
	/**
	 * The box appears at full size at once, since boxFrame is set to boxNumFrames. Width leaves 7
	 * px margins, and height leaves room for the soft-key bar. For a 176x208 screen with fonts 16
	 * and 12 high, boxH = 208-16-7 = 185 and maxLines = (185-10-16-24)/12 = 11.
	 */
	public void displayHint() {
		displayBox = BOX_REVEAL;
		boxFrame = 0;
		boxNumFrames = 5;
		boxFrame = boxNumFrames;
		
		boxW = RunnableCanvas.screenWidth-14;
		boxH = RunnableCanvas.screenHeight-Common.largeFont.getHeight()-7;
		
		lineOffset = 0;
		maxLines = boxH-10-Common.largeFont.getHeight()-(2*Common.normalFont.getHeight());
		maxLines /= Common.normalFont.getHeight();
		
		infoLines = Common.normalFont.wrap(machine.getHint(), RunnableCanvas.screenWidth-40);
		
		displayHint = true;
		updateCommands();
	}
	
	/**
	 * A five-line box shown at once; text wraps 60 px narrower than the screen.
	 */
	public void displayMessage(String message) {
		displayBox = BOX_REVEAL;
		boxFrame = 0;
		boxNumFrames = 5;
		boxFrame = boxNumFrames;
		
		boxW = RunnableCanvas.screenWidth-20;
		boxH = Common.normalFont.getHeight()*5;
		
		lineOffset = 0;
		maxLines = (boxH-20)/Common.normalFont.getHeight();
		
		infoLines = Common.normalFont.wrap(message, RunnableCanvas.screenWidth-60);
		
		displayMessage = true;
		updateCommands();
	}
	
	/**
	 * Popup entry: display label plus one of the POPUP_ ids that activatePopupMenu switches on.
	 */
	private class MenuItem {
		private String label = "";
		private int id = 0;
		
		public MenuItem(String label, int code) {
			this.label = label;
			this.id = code;
		}
		
		public String getLabel() {
			return this.label;
		}
		
		public int getId() {
			return this.id;
		}
	}
	
	/**
	 * Rebuilds the four entries each time so they always start from a fresh list with the first
	 * item selected; the ids match the Strings.CMD_OPTIONS_MENU order.
	 */
	public void displayPopupMenu() {
		popupMenuItems.removeAllElements();
		
		popupMenuItems.addElement(new MenuItem(Strings.CMD_OPTIONS_MENU[0], POPUP_SPIN));
		popupMenuItems.addElement(new MenuItem(Strings.CMD_OPTIONS_MENU[1], POPUP_PAYOUT));
		popupMenuItems.addElement(new MenuItem(Strings.CMD_OPTIONS_MENU[2], POPUP_HINT));
		popupMenuItems.addElement(new MenuItem(Strings.CMD_OPTIONS_MENU[3], POPUP_MENU));
		
		popupMenuSelectedIndex = 0;
		displayPopupMenu = true;
		
		updateCommands();
	}
	
	/**
	 * The menu is closed before acting, so an overlay the action opens (hint, pay table) takes
	 * over, and Commands are rebuilt afterwards.
	 */
	public void activatePopupMenu(int id) {
		displayPopupMenu = false;
		
		switch( id ) {
		case POPUP_SPIN:
			activateButton(BUTTON_SPIN);
			break;
		case POPUP_PAYOUT:
			displayPaytable = true;
			break;
		case POPUP_HINT:
			displayHint();
			break;
		// Leaving for the main menu first saves the best score and the session so it can be
		// resumed.
		case POPUP_MENU:
			this.saveCurrentHighscore();
			this.saveGameState();
			parent.displayMainMenu();
			break;
		}
		
		updateCommands();
	}
	
	/**
	 * Writes the session only during play, as style, machine index, cash, bet and total winnings,
	 * then the machine's own bytes preceded by their length, to the "session_data" record.
	 * loadGameState reads the same order, so both must change together. Errors are swallowed.
	 */
	public void saveGameState() {
		if( displayState != PLAY_MACHINE ) {
			return;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		
		try {
			os.writeBoolean(currentMachineCasinoStyle);
			os.writeInt(selectedMachine); // Active machine index
			os.writeInt(cash); // Last cash total
			os.writeInt(betAmount); // Last bet amount
			os.writeInt(totalWinnings); // Total winnings for the session
			
			byte[] machineData = machine.toByteArray();
			os.writeInt(machineData.length); // Length of the machine data
			os.write(machineData, 0, machineData.length); // Active machine data
			
			RecordManager.save(baos.toByteArray(), "session_data");
		} catch( Exception e ) {
			
		}
	}
	
	/**
	 * Returns quietly when no record exists or it cannot be read. Fields are applied as they are
	 * read, including the global casino style and the chosen machine, so an exception part-way
	 * leaves the earlier ones set. On success the game sits idle in PLAY_MACHINE.
	 */
	public void loadGameState() {
		byte[] data = null;
		
		try {
			if( !RecordManager.exists("session_data") ) return;
			data = RecordManager.load("session_data");
		} catch( Exception e ) {
			
		}
		
		if( data == null ) return;
		
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		
		try {
			currentMachineCasinoStyle = is.readBoolean();
			Common.machineCasinoStyle = currentMachineCasinoStyle;
			selectedMachine = is.readInt();
			machine = (Machine) machines.elementAt(selectedMachine);
			machine.setMachineCasinoStyle(Common.machineCasinoStyle);
			cash = is.readInt();
			_cash = cash;
			betAmount = is.readInt();
			totalWinnings = is.readInt();
			
			int machineDataLen = is.readInt();
			byte[] machineData = new byte[machineDataLen];
			is.read(machineData);
			machine.fromByteArray(machineData);
			
			displayState = PLAY_MACHINE;
			machineState = FINISHED;
		} catch( Exception e ) {
			
		}
	}

	/**
	 * Removes all five Commands, then adds the set for the visible screen: selector gets select
	 * and menu, hint or pay table gets OK, popup gets select and cancel, idle play gets select,
	 * options and menu; loading gets none.
	 */
	private void updateCommands() {
		this.removeCommand(selectCommand);
		this.removeCommand(menuCommand);
		this.removeCommand(cancelCommand);
		this.removeCommand(optionsCommand);
		this.removeCommand(okCommand);
		
		if( displayState == MACHINE_SELECTOR ) {
			this.addCommand(selectCommand);
			this.addCommand(menuCommand);
		} else if( displayState == PLAY_MACHINE ) {
			if( displayHint || displayPaytable ) {
				this.addCommand(okCommand);
			} else	{
				if( displayPopupMenu ) {
					this.addCommand(selectCommand);
					this.addCommand(cancelCommand);
				} else {
					this.addCommand(selectCommand);
					this.addCommand(optionsCommand);
					this.addCommand(menuCommand);
				}
			}
		}
	}
	
	/**
	 * Commands are turned into synthesized key presses so keyPressedEvent handles them like the
	 * hardware soft keys; menu saves the score and session before leaving. In play, select acts as
	 * FIRE; options, and select in the selector, act as the left soft key; cancel and OK act as
	 * the right soft key.
	 */
	public void commandAction(Command c, Displayable d) {
		if( c == menuCommand ) {
			saveCurrentHighscore();
			saveGameState();
			parent.displayMainMenu();
		} else if( c == selectCommand || c == optionsCommand ) {
			if( displayState == PLAY_MACHINE && c == selectCommand ) {
				this.keyPressed(this.getKeyCode(Canvas.FIRE));
			} else {
				this.keyPressed(RunnableCanvas.LSK_VALUES[0]);
			}
		} else if( c == menuCommand || c == cancelCommand || c == okCommand ) {
			this.keyPressed(RunnableCanvas.RSK_VALUES[0]);
		}
	}
}
