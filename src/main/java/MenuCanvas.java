/*
 * Drives the title screen of a slot game: a main menu, a help submenu, and framed popups for
 * about, new-game confirmation, machine-type choice and scrollable help text. Key presses and
 * soft-key commands change the menu and popup state fields, processFrame advances animation
 * counters once per tick, and paintCanvas draws whatever that state describes. Images and wrapped
 * description lines are created by loadResources, so it must run before a machine-type popup is
 * painted, and purgeResources releases them. updateCommands must follow every state change so the
 * soft-key commands match the visible screen. The sound choice lives in soundSetting, is applied
 * through applySettings and is stored by loadSettings and saveSettings.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends RunnableCanvas implements CommandListener 
{
	//Parent
	private Slots parent;

	//title and graphics
	private Image titleImage;
	/**
	 * Five fade steps, indexed by alphaIndex from 0 to 4; filled by loadResources and cleared by
	 * purgeResources.
	 */
	private Image alphaMesh[]=new Image[5];
	
	//Menu data
	private int MAIN_MENU=0;
	private int HELP_MENU=2;
	/**
	 * Only MAIN_MENU (0) and HELP_MENU (2) are used as modes; a popup draws over either mode
	 * instead of replacing it.
	 */
	private int displayMode=MAIN_MENU;
	/**
	 * Index into Strings.VOLUME_OPTIONS, wrapping at both ends when cycled.
	 */
	private int soundSetting=0;
	
	//Scrolling/help data
	private int maxLines = 11;
	/**
	 * First help line shown; kept so that lineOffset+maxLines never passes helpLines.length when
	 * scrolling down.
	 */
	private int lineOffset=0;
	/**
	 * -1, 0 or 1 while an up or down key is held, so processFrame keeps scrolling one line per
	 * tick until the key is released.
	 */
	private int scrolling=0;
	private String helpLines[]=null;
	
	//Menu selection
	public int selectedIndex=0;
	public int optionsSelectedIndex=0;
	public int helpSelectedIndex=0;
	
	//Box frames
	private int POPUP_REVEAL=1;
	private int POPUP_HIDE=2;
	/**
	 * 0 means no popup, POPUP_REVEAL means shown and taking keys, POPUP_HIDE means shrinking away.
	 */
	private int displayPopup=0;
	
	//Popups type
	private int POPUP_ABOUT=0;
	private int POPUP_NEW_GAME=1;
	private int POPUP_HELP=2;
	private int POPUP_GMG_CONNECTION=4;
	private int POPUP_MACHINE_TYPE=5;
	private int popupType=POPUP_ABOUT;
	
	//Dialog box vars
	private int boxW=0;
	private int boxH=0;
	private int boxNumFrames=0;
	private int boxFrame=0; 
	/**
	 * Fade level from -1 (none) to 4; it rises while a popup is shown and falls while it hides.
	 */
	private int alphaIndex=-1;
	
	private Image handSmallLeftImage;
	private Image handSmallRightImage;
	private int handX=0;
	/**
	 * handX swings between 0 and 6, one pixel per tick, to make the pointing hands bob.
	 */
	private boolean handAccelerate=true;
	
	//Machine types
	private int machineType=0;
	/**
	 * Wrapped to 160 pixels; rebuilt whenever machineType changes so the text matches the shown
	 * type.
	 */
	private String machineDescriptionLines[];
	
	//Commands
	private Command selectCommand; 
	private Command okCommand; 
	private Command backCommand; 
	private Command exitCommand; 
	private Command continueCommand; 
	private Command yesCommand; 
	private Command noCommand; 
	
	/**
	 * Set once from Common.supportsSound so the sound item is neither drawn nor reachable by the
	 * cursor.
	 */
	private boolean hideSoundOptions=false;
    
    private boolean resourcesLoaded=false;
	
	public MenuCanvas(Slots theParent) 
	{
		parent = theParent;
		// Commands are built before updateCommands runs, since it adds and removes them by
		// reference.
		if(Common.supportsSound()==false) hideSoundOptions=true;
		
		//Create commands
		selectCommand=new Command(Strings.CMD_SELECT,Command.SCREEN, 0);
		okCommand=new Command(Strings.CMD_OK,Command.BACK, 0);
		backCommand=new Command(Strings.CMD_BACK,Command.BACK, 1);
		exitCommand=new Command(Strings.CMD_EXIT,Command.EXIT, 1);
		continueCommand=new Command(Strings.CMD_CONTINUE,Command.SCREEN, 0);
		yesCommand=new Command(Strings.CMD_YES,Command.SCREEN, 0);
		noCommand=new Command(Strings.CMD_NO,Command.BACK, 1);
		
		//Listen to commmands
		setCommandListener(this);
		updateCommands();
	}	
	public void loadResources()
	{
		// The flag makes repeated calls cheap; purgeResources resets it so the next call reloads.
		if(resourcesLoaded)return;
		
		titleImage=Common.loadImage("/title.png");
		handSmallLeftImage=Common.loadImage("/hand_small_left.png");
		handSmallRightImage=Common.loadImage("/hand_small_right.png");
		for(int i=0;i<5;i++)
		{
			alphaMesh[i]=Common.loadImage("/mesh_alpha"+i+".png");
		}
		// Needs machineType, so the description matches whatever type was last chosen, even after
		// a purge.
		machineDescriptionLines=Common.normalFont.wrap(Strings.MACHINE_TYPE_DESCRIPTION[machineType],160);
		resourcesLoaded=true;
	}
	public void purgeResources()
	{
		titleImage=null;
		machineDescriptionLines=null;
		handSmallRightImage=null;
		handSmallLeftImage=null;
		for (int i=0;i<5;i++)
		{
			alphaMesh[i]=null;
		}
		resourcesLoaded=false;
		// Asks the VM to reclaim the dropped images now rather than at some later allocation.
		System.gc();
	}
	public void processFrame(int currentTick)
	{	
        // Runs only while an animation is in progress; boxFrame counts up to boxNumFrames and then
        // stops.
        if(boxFrame<boxNumFrames)
		{
			boxFrame++;
			
            //Fade in/out paper
            if(displayPopup==POPUP_HIDE)
            {
                if(alphaIndex>-1)
                {
                    alphaIndex--;
                }
            }
            else
            {
                if(alphaIndex<4)
                {
                    alphaIndex++;
                }
            }
            
			// Once the hide animation finishes, the popup is cleared so key handling goes back to
			// the menu.
			if(boxFrame==boxNumFrames && displayPopup ==POPUP_HIDE)
			{
				displayPopup=0;
                alphaIndex=-1;
			}
		}
        
        //Help vertical scrolling
		if(scrolling==1)
		{
			// Held-key scrolling uses the same bounds as a single press in keyPressedEvent, so
			// held keys can't scroll past either end.
			if(lineOffset+maxLines<helpLines.length)
			{
				lineOffset++;
			}
		}
		else if(scrolling==-1)
		{
			if(lineOffset>0)
			{
				lineOffset--;
			}
		}
		// Bounces handX 0,1,...,6,5,...,0, a cycle of 12 ticks.
		if(handAccelerate)
		{
			handX++;
			if(handX==6)
			{
				handAccelerate=false;
			}
		}
		else
		{
			handX--;
			if(handX==0)
			{
				handAccelerate=true;
			}
		}
    }
    /**
     * Draws the background, then the current menu, then any popup on top, so the popup covers the
     * menu.
     */
    public void paintCanvas(Graphics g,int width,int height)
    {
		//Draw background
		if(Common.bgImage!=null)
		{
			// Centres the background; for example, width 240 with a 176-pixel image gives bgx 32,
			// and the title sits 100 pixels right of that.
			int bgx=(width-Common.bgImage.getWidth())>>1;
			g.drawImage(Common.bgImage,bgx,0,Graphics.TOP|Graphics.LEFT);
			g.drawImage(titleImage,bgx+100,10,Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			// Without a background image, a vertical green gradient fills the whole canvas
			// instead.
			FrameRenderer.fillGradient(g,0,0,width,height,
			0x4DB132,
			0x2E6C1E);
		}
					
		if(displayMode==MAIN_MENU)
		{
			int x=0;
			int y=90;
			
			for (int i=0;i<Strings.MENU_ITEMS.length;i++)
			{
				String s=Strings.MENU_ITEMS[i];					
				// SOUND_MENU_INDEX is the sound item. When it is hidden, y is not advanced, so the
				// later items move up into its place.
				if(i==Strings.SOUND_MENU_INDEX)//Special case on sound menu
				{
					if(hideSoundOptions==false)
					{
						 s+=" "+Strings.VOLUME_OPTIONS[soundSetting];
					}
					else
					{
						continue; //Skip to the next for menu options
					}
				}
				// Centres each line by its own width, so the sound item, which carries its volume
				// label, stays centred too.
				x=(width-Common.largeFont.stringWidth(s))>>1;
				// The selected item is drawn twice, offset by one pixel, to give it a shadow; the
				// others use the dimmed font.
				if(i==selectedIndex)
				{
					Common.largeFont.drawString(g,s,x+1,y+1);
					Common.largeFont.drawString(g,s,x,y);
				}
				else
				{
					Common.largeFontDisabled.drawString(g,s,x,y);
				}
				// Advances only for drawn items, which is why a skipped sound item leaves no gap.
				y+=Common.largeFont.getHeight()+4;
			}
			
			//Draw software keys
			if(displayPopup==0)
			{
				// Soft-key labels are drawn only when no popup is up, because each popup draws its
				// own labels.
				Common.drawLeftCommand(g,Strings.CMD_SELECT);
				Common.drawRightCommand(g,Strings.CMD_EXIT);
			}
		}
		else if(displayMode==HELP_MENU)
		{
			int x=0;
			int y=90;
			
			for (int i=0;i<Strings.HELP_MENU_ITEMS.length;i++)
			{
				x=(width-Common.largeFont.stringWidth(Strings.HELP_MENU_ITEMS[i]))>>1;
				if(i==helpSelectedIndex)
				{
					Common.largeFont.drawString(g,Strings.HELP_MENU_ITEMS[i],x+1,y+1);
					Common.largeFont.drawString(g,Strings.HELP_MENU_ITEMS[i],x,y);
				}
				else
				{
					Common.largeFontDisabled.drawString(g,Strings.HELP_MENU_ITEMS[i],x,y);
				}
				y+=Common.largeFont.getHeight()+4;
			}
			
			//Draw software keys
			if(displayPopup==0)
			{
				Common.drawLeftCommand(g,Strings.CMD_SELECT);
				Common.drawRightCommand(g,Strings.CMD_BACK);
			}
		}
		
		//Draw dialog box
		if(displayPopup>0)
		{
			if(boxFrame<boxNumFrames)
			{
				if(displayPopup==POPUP_REVEAL)
				{	
					// Grows the frame step by step; with boxW 180 and 5 frames, frame 3 gives
					// width 3*36=108.
					int tmpW=(boxFrame*(boxW/boxNumFrames));
					int tmpH=(boxFrame*(boxH/boxNumFrames));
					FrameRenderer.renderFrame(g,width>>1,height>>1,tmpW,tmpH,Graphics.HCENTER|Graphics.VCENTER,null);
				}
				else if(displayPopup==POPUP_HIDE)
				{
					// Mirrors the reveal, shrinking from full size back to zero as boxFrame
					// climbs.
					int tmpW=((boxNumFrames-boxFrame)*(boxW/boxNumFrames));
					int tmpH=(((boxNumFrames-boxFrame)*(boxH/boxNumFrames)));
					FrameRenderer.renderFrame(g,width>>1,height>>1,tmpW,tmpH,Graphics.HCENTER|Graphics.VCENTER,null);
				}
			}
			else
			{	
				// The full-size frame is centred; for example, width 240 and boxW 180 give boxX
				// 30.
				int boxX=(width-boxW)>>1;
				int boxY=(height-boxH)>>1;
								
				FrameRenderer.renderFrame(g,boxX,boxY,boxW,boxH,Graphics.TOP|Graphics.LEFT,null);
				
				String lines[]=null;
				if(popupType==POPUP_ABOUT)
				{
					// About text is wrapped 16 pixels narrower than the box to leave an inner
					// margin.
					lines=Common.normalFont.wrap("Win@Slots\n\nSample Studio\nVersion 1.0.4\n\nFor more information visit www.studio.example or contact us on support@studio.example",boxW-16);
					Common.drawRightCommand(g,Strings.CMD_OK);
				}
				else if(popupType==POPUP_NEW_GAME)
				{
					lines=Common.normalFont.wrap(Strings.NEW_GAME_TEXT,boxW-16);
					Common.drawRightCommand(g,Strings.CMD_NO);
					Common.drawLeftCommand(g,Strings.CMD_YES);
				}
				else if(popupType==POPUP_HELP)
				{
					Common.drawRightCommand(g,Strings.CMD_BACK);
				}
				else if(popupType==POPUP_GMG_CONNECTION)
				{
					lines=Common.normalFont.wrap(Strings.GMG_CONNECTION_TEXT,boxW-16);
					Common.drawRightCommand(g,Strings.CMD_OK);
				}
				else if(popupType==POPUP_MACHINE_TYPE)
				{
					Common.drawRightCommand(g,Strings.CMD_BACK);
					Common.drawLeftCommand(g,Strings.CMD_CONTINUE);
				}
				
				// The machine-type and help popups lay out their own text; every other type falls
				// through to the centred lines block below.
				if(popupType==POPUP_MACHINE_TYPE)
				{
					int y=boxY+10;
					
					//Dialog title
					Common.normalFont.drawString(g,Strings.MACHINE_TYPES_TITLE,(width-Common.normalFont.stringWidth(Strings.MACHINE_TYPES_TITLE))/2,y);
					y+=Common.normalFont.getHeight()+10;
					
					// txtX is shared by both hand images so that they sit 7 pixels plus handX to
					// either side of the type name.
					int txtX=(width-Common.largeFont.stringWidth(Strings.MACHINE_TYPES[machineType]))/2;
					Common.largeFont.drawString(g,Strings.MACHINE_TYPES[machineType],txtX,y);
					g.drawImage(handSmallLeftImage,txtX-handSmallLeftImage.getWidth()-7-handX,y+1,Graphics.TOP|Graphics.LEFT);
					g.drawImage(handSmallRightImage,txtX+Common.largeFont.stringWidth(Strings.MACHINE_TYPES[machineType])+7+handX,y+1,Graphics.TOP|Graphics.LEFT);
					
					//Descript
					y+=Common.largeFont.getHeight()+10;
					// The lines are wrapped to 160 pixels and centred on the canvas, which fits
					// inside the 180-pixel box.
					for (int i=0;i<machineDescriptionLines.length;i++)
					{
						Common.normalFont.drawString(g,machineDescriptionLines[i],(width-Common.normalFont.stringWidth(machineDescriptionLines[i]))/2,y);
						y+=Common.normalFont.getHeight();
					}					
				}
				else if(popupType==POPUP_HELP)
				{
					int y=boxY+10;
					int x=boxX+10;
					// The heading is the name of the help item that opened this popup.
					Common.largeFont.drawCenteredString(g,Strings.HELP_MENU_ITEMS[helpSelectedIndex],this.getWidth(),y);
					y+=Common.largeFont.getHeight()+7;
										
					if(helpLines!=null)
					{
						// Shows at most maxLines lines starting at lineOffset, and stops early
						// near the end of the text.
						for (int l=0;l<maxLines && (l+lineOffset)<helpLines.length;l++)
						{
							Common.normalFont.drawString(g, helpLines[l+lineOffset], x,y);
							y+=Common.normalFont.getHeight();
						}
					}
					
					// A scroll bar is drawn only when the text is longer than the visible window.
					if(helpLines.length>maxLines)
					{
						//Draw scroll bar
						int scrollBarHeight=Common.normalFont.getHeight()*maxLines;
						g.setColor(0xFFFFFF);
						g.fillRect(boxX+boxW-12,boxY+17+Common.largeFont.getHeight(),3,scrollBarHeight);
						g.setColor(0);
						g.drawRect(boxX+boxW-12,boxY+17+Common.largeFont.getHeight(),2,scrollBarHeight);						
						
						//Draw scroller
						int maxBarPos=scrollBarHeight-3-Common.scrollerImage.getHeight();
						// Scaling by 10000 keeps the per-line step fractional in integer maths;
						// for example, maxBarPos 100 with 21 lines and 11 visible gives
						// 100000/10=10000 per line, so lineOffset 5 maps to 50 pixels.
						int offset=((maxBarPos*10000)/(helpLines.length-maxLines)*lineOffset)/10000;
						
						// Pins the scroller to the bottom once the last line is visible, making up
						// for rounding in the scaled step.
						if((helpLines.length-lineOffset)<=maxLines)
						{
							offset=maxBarPos;
						}
						g.drawImage(Common.scrollerImage,boxX+boxW-14,boxY+19+Common.largeFont.getHeight()+offset,Graphics.TOP|Graphics.LEFT);
					}
				}
				else
				{
					// Centres the block vertically; for example, height 320 with 5 lines of 16
					// pixels starts at y 120.
					int y=((height-(lines.length*Common.normalFont.getHeight())))>>1;
					for (int i=0;i<lines.length;i++)
					{
						int x=(width-Common.normalFont.stringWidth(lines[i]))>>1;
						Common.normalFont.drawString(g,lines[i],x,y);
						y+=Common.normalFont.getHeight();
					}
				}	
			}
		}
	}
	public void keyReleasedEvent(int keyCode,int gameAction,int softkey)
	{
		// Any key release stops held-key scrolling in processFrame.
		scrolling=0;
	}
	/**
	 * Keys go to the popup first, then to the current menu mode; each path calls updateCommands
	 * after changing state.
	 */
	public void keyPressedEvent(int keyCode,int gameAction,int softkey)
	{
		// While a popup is shown, keys go only to the popup. The right soft key closes it and the
		// left one confirms it.
		if(displayPopup==POPUP_REVEAL)
		{
			//Cancel dialog box
			if(softkey==RSK)
			{
				// Closing sets displayPopup straight to 0, so the popup vanishes without the hide
				// animation.
				displayPopup=0;
				updateCommands();
			}
			else if(softkey==LSK)
			{
				// Confirming a new game chains straight into the machine-type popup rather than
				// starting the game.
				if(popupType==POPUP_NEW_GAME)
				{
					displayPopup=POPUP_REVEAL;
					popupType=POPUP_MACHINE_TYPE;
					boxFrame=0;
					boxNumFrames=5;
					boxW=180;
					boxH=110;
					// Setting boxFrame to boxNumFrames right after resetting it shows the popup at
					// full size at once.
					boxFrame=boxNumFrames;
				}
				else if(popupType==POPUP_MACHINE_TYPE)
				{
					displayPopup=0;
					// Type 1 selects casino style; any other value selects the plain style before
					// the game starts.
					if(machineType==1)
					{
						Common.machineCasinoStyle=true;
					}
					else
					{
						Common.machineCasinoStyle=false;
					}
					parent.startNewGame();
				}
				updateCommands();
			}
			else
			{
				// Other keys only matter for the help and machine-type popups; LSK on the other
				// popup types leaves them open.
				if(popupType==POPUP_HELP)
				{
					if(gameAction==Canvas.UP)
					{
						scrolling=-1;
						if(lineOffset>0)
						{
							lineOffset--;
						}
					}
					else if(gameAction==Canvas.DOWN)
					{
						scrolling=1;
						if(lineOffset+maxLines<helpLines.length)
						{
							lineOffset++;
						}
					}
				}
				else if(popupType==POPUP_MACHINE_TYPE)
				{
					// With two types, any direction key swaps between them, and the description is
					// rewrapped for the new one.
					if(gameAction==Canvas.LEFT || gameAction==Canvas.RIGHT || gameAction==Canvas.UP || gameAction==Canvas.DOWN)
					{
						machineType=(machineType==0)?1:0;
						machineDescriptionLines=Common.normalFont.wrap(Strings.MACHINE_TYPE_DESCRIPTION[machineType],160);
					}
					else if(gameAction==Canvas.FIRE)
					{
						//Start new game
						displayPopup=0;
						if(machineType==1)
						{
							Common.machineCasinoStyle=true;
						}
						else
						{
							Common.machineCasinoStyle=false;
						}
						parent.startNewGame();
					}
				}
				updateCommands();
			}
		}
		else if(displayMode==MAIN_MENU)
		{
			//Select menu item
			if(softkey==LSK)
			{
				performMenuSelect();
			}
			//Cancel 
			else if(softkey==RSK)
			{
				parent.exitApplication();
			}
			//Up
			else if(gameAction==Canvas.UP)
			{
				// When no game can be resumed, moving up from index 2 jumps to 0, skipping index
				// 1.
				if(selectedIndex==2 && parent.slotMachineCanvas.canResumeGame()==false)
				{
					selectedIndex=0;
				}	
				else
				{
					// Wraps from the top item to the last one.
					selectedIndex=(selectedIndex==0)?Strings.MENU_ITEMS.length-1:selectedIndex-1;
				}	
				
				//Skip sound menu option
				if(Common.supportsSound()==false)
				{
					// The sound item is skipped, landing on index 0 when resume is also
					// unavailable so that neither hidden choice is selected.
					if(selectedIndex==Strings.SOUND_MENU_INDEX)
					{
						if(parent.slotMachineCanvas.canResumeGame()==false)
						{
							selectedIndex=0;
						}	
						else
						{
							selectedIndex--;
						}	
					}					
				}
			}
			//Down
			else if(gameAction==Canvas.DOWN)
			{
				// Mirrors the up case: with nothing to resume, down from 0 skips index 1.
				if(selectedIndex==0 && parent.slotMachineCanvas.canResumeGame()==false)
				{
					selectedIndex=2;
				}	
                else
				{
					// Wraps from the last item back to the top.
					selectedIndex=(selectedIndex==Strings.MENU_ITEMS.length-1)?0:selectedIndex+1;
				}
				
				//Skip sound menu option
				if(Common.supportsSound()==false)
				{
					// One step further steps past the hidden sound item.
					if(selectedIndex==Strings.SOUND_MENU_INDEX)
					{
						selectedIndex++;
					}
				}				
			}
			//Select sound option
			else if(gameAction==Canvas.LEFT)
			{
				if(selectedIndex==Strings.SOUND_MENU_INDEX)
				{
					// LEFT cycles the volume backward with wrap, while RIGHT goes through
					// performMenuSelect to cycle it forward.
					if(soundSetting==0)
					{
						soundSetting=Strings.VOLUME_OPTIONS.length-1;
					}
					else
					{
						soundSetting--;
					}
					applySettings();
				}
			}
			//Select sound option
			else if(gameAction==Canvas.RIGHT)
			{
				if(selectedIndex==Strings.SOUND_MENU_INDEX)
				{
					performMenuSelect();
				}
			}
			//Select menu item
			else if(gameAction==Canvas.FIRE)
			{
				performMenuSelect();
			}
		}
		else if(displayMode==HELP_MENU)
		{
			//Select menu item
			if(softkey==LSK)
			{
				performMenuSelect();
				return;
			}
			//Cancel
			else if(softkey==RSK)
			{
				displayMode=MAIN_MENU;
				updateCommands();
				return;
			}
            else if(gameAction==Canvas.UP)
			{
				helpSelectedIndex=(helpSelectedIndex==0)?Strings.HELP_MENU_ITEMS.length-1:helpSelectedIndex-1;
			}
			else if(gameAction==Canvas.DOWN)
			{
				helpSelectedIndex=(helpSelectedIndex==Strings.HELP_MENU_ITEMS.length-1)?0:helpSelectedIndex+1;
			}
			else if(gameAction==Canvas.FIRE)
			{
				performMenuSelect();
			}
		}
	}
	/**
	 * Acts on the highlighted entry of the current mode; it opens popups, changes mode or calls
	 * the parent, then refreshes the commands.
	 */
	public void performMenuSelect()
	{
		if(displayMode==MAIN_MENU)
		{
			// The case numbers are fixed positions in Strings.MENU_ITEMS, in the order the case
			// labels name.
			switch(selectedIndex)
			{
				//New game
				case 0:
					
					if(parent.slotMachineCanvas.gameInProgress())
					{
						// A running game gets a confirmation popup first; otherwise the
						// machine-type popup opens directly, and it is 30 pixels shorter.
						displayPopup=POPUP_REVEAL;
						popupType=POPUP_NEW_GAME;
						boxFrame=0;
						boxNumFrames=5;
						boxW=180;
						boxH=140;
						boxFrame=boxNumFrames;						
					}
					else
					{
						displayPopup=POPUP_REVEAL;
						popupType=POPUP_MACHINE_TYPE;
						boxFrame=0;
						boxNumFrames=5;
						boxW=180;
						boxH=110;
						boxFrame=boxNumFrames;
					}
					break;
				//Resume
				case 1:
					// Resume is ignored when nothing can be resumed, even though the item can
					// still be reached.
					if(parent.slotMachineCanvas.canResumeGame())
					{
						parent.resumeGame();
					}
					break;
				//Sound
				case 2:
					// Steps forward through the volume options, wrapping from the last back to 0.
					if(soundSetting==Strings.VOLUME_OPTIONS.length-1)
					{
						soundSetting=0;
					}
					else
					{
						soundSetting++;
					}
					applySettings();
					break;
				//Help
				case 3:
					// Entering help always starts on its first item.
					helpSelectedIndex=0;
					displayMode=HELP_MENU;
					break;
				//About
				case 4	:
					displayPopup=POPUP_REVEAL;
					popupType=POPUP_ABOUT;
					boxFrame=0;
					boxNumFrames=5;
					boxW=180;
					boxH=140;
					boxFrame=boxNumFrames;
					break;
				//Exit
				case 5:
					parent.exitApplication();
					break;
			}
			updateCommands();
		}
		else if(displayMode==HELP_MENU)
		{
			//Show help
			boxW=220;
			// Help text is wrapped to boxW-30, which is 190 pixels, leaving room for the scroll
			// bar.
			boxH=190;
			//Get appropriate help resource
			if(helpSelectedIndex==1)
			{
				String type="a";
				// Help item 1 has two variants, and screens at least 320 pixels wide get the "b"
				// file.
				if(RunnableCanvas.screenWidth>=320)
				{
					type="b";
				}
				String helpSectionData=loadTextResource("/help/help1"+type+".txt");
                // A trailing newline is added before wrapping the loaded text.
                helpLines=Common.normalFont.wrap(helpSectionData+"\n",boxW-30);
			}
			else
			{
				String helpSectionData=loadTextResource("/help/help"+helpSelectedIndex+".txt");
                helpLines=Common.normalFont.wrap(helpSectionData+"\n",boxW-30);
			}
			// Each new help page starts at its top with no held scroll carried over.
			lineOffset=0;
			scrolling=0;
			
			displayPopup=POPUP_REVEAL;
			popupType=POPUP_HELP;
			boxFrame=0;
			boxNumFrames=5;
			boxFrame=boxNumFrames;
			
			updateCommands();
		}
	}
	/**
	 * Two options are treated as an on/off switch with index 0 meaning on; otherwise the index
	 * picks a volume level.
	 */
	public void applySettings()
	{
		if(Strings.VOLUME_OPTIONS.length==2)
		{
			Common.soundEnabled=(soundSetting==0);
		}
		else
		{
			// Strings.VOLUME_SETTINGS has to have an entry at each index that VOLUME_OPTIONS has.
			Common.soundVolume=Strings.VOLUME_SETTINGS[soundSetting];
			Common.setSoundVolume(Common.soundVolume);
		}
	}
	/**
	 * Without a stored record, soundSetting keeps its current value and is still applied; errors
	 * are ignored silently.
	 */
	public void loadSettings()
	{
		try
		{
			if(RecordManager.exists("slots_sound")){
				soundSetting=RecordManager.byteArrayToInt(RecordManager.load("slots_sound"));
			}
			// Applied even when nothing was stored, so the sound state always matches soundSetting
			// after this call.
			applySettings();
		}
		catch(Exception e){}
	}
	/**
	 * Stores the index, not the volume, so loadSettings can feed it straight back through
	 * applySettings.
	 */
	public void saveSettings()
	{
		try
		{
			RecordManager.save(soundSetting,"slots_sound");
		}
		catch(Exception e){}
	}
	public String loadTextResource(String res)
	{
		// A null path, a missing resource or a read error all give an empty or partial string,
		// never null.
		if(res==null)
		{
			return "";
		}
		// The path is prefixed with "/res" before lookup.
		StringBuffer sb=new StringBuffer();
		try
		{
			//Load resource
			InputStream is=null;
			
			//Make sure resource exists
			if ((is = getClass().getResourceAsStream("/res"+res)) != null)
			{		
				//Load data into string buffer
				int chr;
				while ((chr = is.read()) != -1)
				{
					// Each byte becomes one char, so only single-byte text maps one-to-one.
					sb.append((char)chr);
				}
				// Reached only on a clean read; an exception skips it and returns what was read so
				// far.
				is.close();
			}
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return sb.toString();
	}
    /**
     * Rebuilds the native command set from the current state, with the popup taking priority over
     * the menu mode.
     */
    public void updateCommands()
	{
		// All seven are removed first, so that commands from the previous state never linger.
		removeCommand(selectCommand);
		removeCommand(okCommand);
		removeCommand(exitCommand);
		removeCommand(backCommand);
		removeCommand(continueCommand);
		removeCommand(noCommand);
		removeCommand(yesCommand);
		
		// Only shown popups get commands; a hiding popup falls through to the menu mode's
		// commands.
		if(displayPopup==POPUP_REVEAL)
		{
			if(popupType==POPUP_HELP)
			{
				addCommand(backCommand);
			}
			else if(popupType==POPUP_ABOUT)
			{
				addCommand(okCommand);
			}
			else if(popupType==POPUP_NEW_GAME)
			{
				addCommand(yesCommand);
				addCommand(noCommand);
			}
			else if(popupType==POPUP_MACHINE_TYPE)
			{
				addCommand(continueCommand);
				addCommand(backCommand);
			}
		}
		else if(displayMode==MAIN_MENU)
		{
			addCommand(selectCommand);
			addCommand(exitCommand);
		}
		else if(displayMode==HELP_MENU)
		{
			addCommand(selectCommand);
			addCommand(backCommand);
		}
	}
	/**
	 * Maps each native command onto a soft-key press so that commands and keys share one path.
	 */
	public void commandAction(Command command, Displayable displayable) 
	{
		if(command==selectCommand || command==continueCommand || command==yesCommand)
		{
			// Select, continue and yes all act as the left soft key.
			keyPressed(RunnableCanvas.LSK_VALUES[0]);
		}
		else if(command==backCommand || command==okCommand || command==exitCommand || command==noCommand)
		{
			// Back, OK, exit and no all act as the right soft key, which closes popups or leaves
			// the current mode.
			keyPressed(RunnableCanvas.RSK_VALUES[0]);
		}
	}
}
