/**
 ** All string constants
 **/
public class Strings
{

	// commands
	public static String CMD_SELECT =     "Select";
	public static String CMD_MENU =       "Main Menu";
	public static String CMD_BACK =       "Back";
	public static String CMD_OK =         "OK";
	public static String CMD_YES =        "Yes";
	public static String CMD_NO =         "No";
	public static String CMD_EXIT =       "Exit";
	public static String CMD_CONTINUE =   "Continue";
	public static String CMD_CHANGE =     "Change";
	public static String CMD_PAUSE =      "Pause";
	public static String CMD_SAVE =       "Save";
    public static String CMD_CANCEL =     "Cancel";
    public static String CMD_OPTIONS =    "Options";
    public static String CMD_PLACE_BET =  "Place Bet";
    public static String CMD_INFO =       "Bet Info";
    
    public static String[] CMD_OPTIONS_MENU =
	{
    	"Spin",
    	"Payout Table",
    	"Hint",
    	"Main Menu"
	};
			
	// The main menu
	public static final String MENU_ITEMS[] =
	{
		"New Game",
		"Resume Game",
		"Sound:",
		"Help",
		"About",
		"Exit",
	};
	
	// About screen text
	public static final String ABOUT_TEXT =
		"Win@Slots\n\n" +
		"Example Studio\n" +
		"Version 1.0.4\n\n" +
		"For more information visit www.studio.example or contact us on support@studio.example";
	
	// New game
	public static final String NEW_GAME_TEXT =
		"Start New Game?\n\n" +
		"Warning: This will reset any winnings you have obtained in your current game.";
	
	// Exit game
	public static final String EXIT_GAME_TEXT =
		"Are you sure you want to exit?\n\n" +
		"Note. Any bets still on the table (that cannot be removed) will be lost.";
	
	// The menu for the GMG version of the game
	public static final String[] MENU_ITEMS_GMG =
	{
		"New Game",
		"Resume Game",
		"Settings",
		"Play More Games",
		"Help",
		"About",
		"Exit",
	};
	
	// The Menu index of the "Play More Games option"
	public static final int MENU_GMG_INDEX = 3;
	
	// The GMG connection message
	public static final String GMG_CONNECTION_TEXT = 
		"Sorry, there was a connection problem.\n\n" +
		"Please check your network settings or contact your service provider.";
	
	// Options on the sound menu
	public static final String[] VOLUME_OPTIONS =
	{
		"On",
		"Off",
	};
	

	// The volume settings
	public static final int[]  VOLUME_SETTINGS =
	{
		100,
		0,
	};
	
	// The index of the volume display
	public static final int SOUND_MENU_INDEX = 2;
	
	// The help strings
	public static final String[] HELP_MENU_ITEMS =
	{
		"Objective",
		"Controls",
		"Machine Controls",
		"Hints",
	};


	// Machine styles
	public static final String MACHINE_TYPES_TITLE = "Select Machine Type";
	
	/**
	 * Same order as MACHINE_TYPE_DESCRIPTION. Entries are matched by index.
	 */
	public static final String[] MACHINE_TYPES =
	{
		"Nudge/Hold",
		"Casino",
	};
	
	public static final String[] MACHINE_TYPE_DESCRIPTION =
	{
		"Play using nudge and hold options to increase your chances.",
		"Play using authentic casino style slot machines.",
	};
	
	/**
	 * "$1" is replaced by the second argument of the two or three argument fill.
	 */
	public static final String MACHINE_SHORT_DESCRIPTION =
		"$1";
	
	/**
	 * Each machine's getHint appends this last, after the machine hint and, in nudge/hold mode,
	 * the nudge hint.
	 */
	public static final String GENERAL_MACHINE_HINT =
		"Many machines will payout slightly more if the maximum number of coins is played, so, if your budget allows, it is best to play the maximum number of coins each spin.\n\n" +
		"Contrary to popular belief, casino slot machines are infact totally random. So just because the machine hasn't paid out for a time doesn't mean that a jackpot is 'due'!\n\n" +
		"Each paying line has a particular probability of coming up and the machines are programmed to payout at a rate of anything from 80% to 95%.\n";
	
	/**
	 * Each machine's getHint adds this only when the machine is not in casino play style.
	 */
	public static final String GENERAL_NUDGE_HINT =
		"The ability and nudge and hold reels gives you a real advantage, if used wisely. It is best to only hold high paying symbols, to hold a low paying one will only reduce your chances of getting anything higher.\n\n" +
		"The way the machines are programmed means that the highest paying symbols are less likely to appear on the third reel than the first two, for this reason it is best to hold the highest symbols when they appear in the third reel.\n\n" +
		"Don't hold reels for the sake of it, as when a reel is held and the reels spun, you will not recieve any more holds for that spin!\n\n" +
		"Nudges are a huge advantage but be careful not to nudge the reels to a lower payout when a higher one can also be made.\n\n";
	
	// ------------- Begin machine specific strings ----------------------------
	
	// ------------- Machine 1 ----------------
	public static final String FRUITY_FRENZY_NAME = "Fruity Frenzy";
	public static final String FRUITY_FRENZY_DESCRIPTION =
		"This machine offers a simple paytable and a massive $15,000 jackpot!!";
	/**
	 * In "$$0" the first '$' stays literal and "$0" becomes the first fill argument, so "$$0"
	 * filled with "150" reads "$150".
	 */
	public static final String FRUITY_FRENZY_HINT =
		"Payout: 94.54%\nWinning Spins: 16%\nYour Highest Winnings: $$0\n\n" +
		"This machine features a more simple paytable but has a much larger maximum jackpot.\n\n";
	// ------------- Machine 2 ----------------
	public static final String RWB_NAME = "Red, White & Blue";
	public static final String RWB_DESCRIPTION =
		"A complex machine with an extensive payout table";
	public static final String RWB_HINT =
		"Total Payout: 95.94%\nWinning Spins: 17%\nYour Highest Winnings: $$0\n\n" +
		"This machine features a more complex pay table that offers an increased chance of getting a winning line at the expense of lower payouts.\n\n";
	// ------------- Machine 3 ----------------
	public static final String TWENTY_ONE_NAME = "Double Trouble";
	public static final String TWENTY_ONE_DESCRIPTION =
		"An action packed machine that offers unique double symbols";
	/**
	 * Filled by getHint with the highest score for the current play style.
	 */
	public static final String TWENTY_ONE_HINT =
		"Payout: 98.12%\nWinning spins: 13%\nYour Highest Winnings: $$0\n\n" +
		"This machine features the lowest winning spin percentage but, to make up for it, unique double symbols are offered. These give you a greater chance of hitting the jackpot and make this the highest paying machine.\n\n";
	// ------------- Machine 4 ----------------
	public static final String JUICY_FRUITY_NAME = "Lucky 777";
	public static final String JUICY_FRUITY_DESCRIPTION =
		"Feeling Lucky? Try your luck with this action packed slot machine";
	public static final String JUICY_FRUITY_HINT =
		"Total Payout: 89.75%\nWinning Spins: 22%\nYour Highest Winnings: $$0\n\n" +
		"Although the 'Lucky 777' machine features the lowest total payout it offers a 22% probability of winning on each spin. So if you love non-stop action this is the machine for you.\n\n";
	
	// ------------- General Machine Strings --------
	public static final String UI_YOU_WIN = "You Win $";
	/**
	 * Ends in "$" so the amount can be appended directly.
	 */
	public static final String UI_CASH = "Cash $";
	public static final String UI_COIN = "Coin";
	public static final String UI_COINS = "Coins";
	public static final String UI_LOADING = "Loading ...";
	
	// ------------- Error Messages -----------------
	public static final String ERROR_NO_MONEY = "Sorry, you don't have enough money to place that bet";

	
	/**
	 * Fill the string with 1 arg replacement
	 */
	public static String fill( String str, String arg1)
	{
		// Only the first "$0" is replaced. Any later copies stay in the text.
		return _replace( str, "$0", arg1 );
	}
	
	/**
	 * Fill the string with 2 arg replacement
	 */
	public static String fill( String str, String arg1, String arg2 )
	{
		// Placeholders are replaced in order, so a "$1" inside arg1 is itself replaced by arg2 in
		// the next step.
		String newStr = _replace( str, "$0", arg1 );
		newStr = _replace( newStr, "$1", arg2 );
		return newStr;
	}
	
	/**
	 * Fill the string with 3 arg replacement
	 */
	public static String fill( String str, String arg1, String arg2, String arg3 )
	{
		String newStr = _replace( str, "$0", arg1 );
		newStr = _replace( newStr, "$1", arg2 );
		newStr = _replace( newStr, "$2", arg3 );
		return newStr;
	}	
	
	/**
	 * Searches the given string and replaces a match with a value.
	 * @param src   the source string
	 * @param match the string to match
	 * @param value the string to insert
	 * @return the new string with the match replaced by the value
	 */
	private static String _replace(String src, String match, String value)
	{
		
		// Finds the first occurrence only. A missing match returns src as given.
		int index = src.indexOf(match);
		
		if (index >= 0)
		{
			// "Win $$0" with match "$0" and value "5" gives index 5, so this keeps "Win $" and the
			// result is "Win $5".
			StringBuffer newStr = new StringBuffer(src.substring(0,index));
					
			// A null value removes the placeholder and inserts nothing.
			if (value != null)
				newStr.append(value);
			
			newStr.append(src.substring(index + match.length()));
			
			return newStr.toString();
		}
		else 
			return src;
		
	}

}
