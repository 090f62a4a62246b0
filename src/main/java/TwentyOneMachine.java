import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 ** Implements the Double Trouble machine.
 ** This machine features double symbols, each of which counts
 ** as either of the two symbols it shows.
 ** @see Machine
 **/
public class TwentyOneMachine extends Machine
{
	// symbols 
	public static final int SEVEN   =	    0;
	public static final int ORANGE  =		1;
	public static final int MELON   =		2;
	public static final int CHERRY  =		3;
	public static final int PLUM    =		4;
	public static final int BELL    =		5;
	public static final int HORSESHOE = 	6;
	public static final int BAR     =		7;
	/**
	 * Double symbols start here. Each is listed in the payout masks of both symbols it shows, so
	 * ORANGE_SEVEN counts in both the Seven and the Orange lines.
	 */
	public static final int MELON_ORANGE = 	8;
	public static final int ORANGE_SEVEN = 	9;
	public static final int PLUM_BAR =     10;
	public static final int SEVEN_BAR =    11;
	public static final int BELL_BAR  =    12;
	
	/**
	 * Indexed by symbol value, so the order must follow the constants above. getNumSymbols returns
	 * its length, 13.
	 */
	public static final String[] ITEM_NAMES =
	{
		"Seven",
		"Orange",
		"Melon",
		"Cherry",
		"Plum",
		"Bell",
		"Horseshoe",
		"Bar",
		"Melon & Orange",
		"Orange & Seven",
		"Plum & Bar",
		"Seven & Bar",
		"Bell & Bar",
	};
	
    // The synbols for each reel position
	private final int REEL[][] =
	{
			{ ORANGE,     CHERRY,      BELL  },
			{ MELON,      PLUM,        ORANGE},
			{ PLUM,       CHERRY,      PLUM  },
			
			{ CHERRY,     ORANGE_SEVEN,BELL  },
			{ PLUM,       CHERRY,      ORANGE},
			{ ORANGE,     BELL,        PLUM  },
			
			{ SEVEN,      PLUM_BAR,    BELL  },
			{ BELL_BAR,   BELL,        MELON_ORANGE},
			{ ORANGE,     CHERRY,      BELL  },
			
			{ CHERRY,     ORANGE,      PLUM  },
			{ BAR,        BELL,        HORSESHOE},
			{ PLUM,       MELON_ORANGE,BELL  },
			
			{ ORANGE,     PLUM,        PLUM  },
			{ PLUM,       BELL,        BELL  },
			{ MELON,      CHERRY,      SEVEN_BAR},
			
			{ PLUM,       BAR,         HORSESHOE },
			{ ORANGE,     ORANGE,      BELL      },
			{ PLUM,       CHERRY,      MELON_ORANGE },
			
			{ BAR,        BELL,        BELL },
			{ PLUM,       MELON_ORANGE,HORSESHOE},
	
	};
	
	/**
	 * BW[s] is the single bit 1 << s. A symbol s belongs to a mask m when (m & BW[s]) == BW[s].
	 */
	private int[]  BW =
	{
			0x00000001,
			0x00000002,
			0x00000004,
			0x00000008,
			0x00000010,
			0x00000020,
			0x00000040,
			0x00000080,
			0x00000100,
			0x00000200,
			0x00000400,
			0x00000800,
			0x00001000,
			0x00002000,
	};
	
	// The payouts
	// The first three numbers of each line are bit masks of the symbols
	// accepted on each reel (0x00FFFFFF means any symbol except those of the
	// first reel)
	// The final three numbers indicate the winnings for the number of coins
	// wagered on that line
	private final int[][] PAYOUTS =
	{
			{ BW[SEVEN]   | BW[ORANGE_SEVEN] | BW[SEVEN_BAR],
			  BW[SEVEN]   | BW[ORANGE_SEVEN] | BW[SEVEN_BAR],
			  BW[SEVEN]   | BW[ORANGE_SEVEN] | BW[SEVEN_BAR],    200, 400, 1200 		},

			{ BW[BAR]     | BW[PLUM_BAR]     | BW[SEVEN_BAR] | BW[BELL_BAR],
			  BW[BAR]     | BW[PLUM_BAR]     | BW[SEVEN_BAR] | BW[BELL_BAR],
			  BW[BAR]     | BW[PLUM_BAR]     | BW[SEVEN_BAR] | BW[BELL_BAR],    100, 200, 300 	},

			{ BW[MELON]   | BW[MELON_ORANGE],
			  BW[MELON]   | BW[MELON_ORANGE],
			  BW[MELON]   | BW[MELON_ORANGE],    100, 200, 300 	},

			{ BW[MELON]   | BW[MELON_ORANGE],
			  BW[MELON]   | BW[MELON_ORANGE],
			  BW[BAR]     | BW[PLUM_BAR] | BW[SEVEN_BAR]| BW[BELL_BAR],    100, 200, 300 	},

			{ BW[BELL]    | BW[BELL_BAR],
			  BW[BELL]    | BW[BELL_BAR],
			  BW[BELL]    | BW[BELL_BAR],    18, 36, 72 	},

			{ BW[BELL]    | BW[BELL_BAR],
			  BW[BELL]    | BW[BELL_BAR],
			  BW[BAR]     | BW[PLUM_BAR] | BW[SEVEN_BAR] | BW[BELL_BAR],    18, 36, 72 	},

			{ BW[PLUM]    | BW[PLUM_BAR],
			  BW[PLUM]    | BW[PLUM_BAR],
			  BW[PLUM]    | BW[PLUM_BAR],    14, 28, 56 	},

			{ BW[PLUM]    | BW[PLUM_BAR],
			  BW[PLUM]    | BW[PLUM_BAR],
			  BW[BAR]     | BW[PLUM_BAR] | BW[SEVEN_BAR] | BW[BELL_BAR],    14, 28, 56 	},

			{ BW[ORANGE]  | BW[MELON_ORANGE] | BW[ORANGE_SEVEN],
			  BW[ORANGE]  | BW[MELON_ORANGE] | BW[ORANGE_SEVEN],
			  BW[ORANGE]  | BW[MELON_ORANGE] | BW[ORANGE_SEVEN],    10, 20, 30 	},

			{ BW[ORANGE]  | BW[MELON_ORANGE] | BW[ORANGE_SEVEN],
			  BW[ORANGE]  | BW[MELON_ORANGE] | BW[ORANGE_SEVEN],
			  BW[BAR]     | BW[PLUM_BAR] | BW[SEVEN_BAR] | BW[BELL_BAR],    10, 20, 30 	},

			{ BW[CHERRY],
			  BW[CHERRY],
			  0x00FFFFFF,   5, 10, 15 },   // don't care 3rd reel

			{ BW[CHERRY],
			  0x00FFFFFF, // don't care both last reels
			  0x00FFFFFF,   2, 4, 6 },
	};
	
	/**
	 * Row of REEL shown on each reel, 0 to REEL.length - 1. result holds REEL[row][reel] for the
	 * same rows.
	 */
	private int[]  reelLookupPosition;
	private int[]  result;
	
	// the previous reel states
	private int[]  prevResult = null;
	/**
	 * Snapshot taken in finishSpin and read by getPreviousReelSymbol.
	 */
	private int[]  prevReelLookupPosition = null;
	
	// The initial positions of the reels
	private static final int[] INITIAL_REEL_POSITION =
	{
		7, 6, 14,
	};
	
	/**
	 * Constructor
	 */
	public TwentyOneMachine()
	{
		// The arrays must exist before reset() fills them.
		result              = new int[3];
		reelLookupPosition  = new int[3];
		prevReelLookupPosition  = new int[3];
		prevResult          = new int[3];
		
		// holding reels
		holdReels = new boolean[3];
		
		reset();
	}
	
	/**
	 * Reset the machine to the initial state
	 */
	public void reset()
	{  
		// start with no abilities available
		holdsAvailable  = 0;
		nudgesAvailable = 0;
		
		for (int i=0; i<3; i++)
		{
			// set each reel to its initial position
			result[i] = REEL[INITIAL_REEL_POSITION[i]][i];
			// Previous and current state start equal, so both views show the same reels after a
			// reset.
			prevResult[i] = result[i];
			
			reelLookupPosition[i] = INITIAL_REEL_POSITION[i];
			prevReelLookupPosition[i] = reelLookupPosition[i];
			
			// reel holds
			holdReels[i] = false;
		}

	}
	
	/**
	 * Calculate total payout of the machine
	 */
	public void calculateStats()
	{ 
		long[] probability = new long[PAYOUTS.length];
		
		// REEL has 20 rows per reel, so 20 * 20 * 20 = 8000.
		int  totalCombinations = 8000;
		int  winningCombinations = 0;
		
		System.out.println("--- " +getName()+ " stats ------------------------");
		
		System.out.println("	Total Combinations="+totalCombinations);
		
		long totalPayout = 0;
		
		// for each paying line
		for (int i=0; i<PAYOUTS.length; ++i)
		{           
			long prob = 1;
			
			for (int r=0; r<3; r++)
			{
				// how many possible symbols can occur for this reel
				long count = 0;
				
				for (int rpos=0; rpos<REEL.length; rpos++)
				{ 
					int symbol = BW[REEL[rpos][r]];
					
					// is it a don't care value
					if (PAYOUTS[i][r] == 0x00FFFFFF)
					{
						// don't care value: count the symbols not accepted on the first reel
						int payoutSymbol = PAYOUTS[i][0];
						
						// A don't-care reel is counted here as any symbol not accepted on the
						// first reel. getPayout instead lets 0x00FFFFFF match every symbol,
						// because all symbol bits lie below bit 13.
						if ((payoutSymbol & BW[REEL[rpos][r]]) != BW[REEL[rpos][r]])
							count ++;
					}
					else if ((PAYOUTS[i][r] & symbol) == symbol)
						count++;
				}
				
				// combine for this reel set 
				// ==>>   e.g.    1st reel 4 possible   2nd reel 5 possible  =  20 combinations 
				prob = prob * count;
			}
			
			// the total payout of this line over all combinations
			probability[i] = prob * PAYOUTS[i][3];
			
			// the number of winning combinations
			winningCombinations += prob;
			
			// add to the total
			totalPayout += probability[i];
			
			System.out.println("	Payout "+i+" = "+probability[i]+"/"+totalCombinations);
		} 
		
		// Scaled by 10000. A total payout of 7850 over 8000 gives 9812, printed as "0.9812".
		long totalPay = (totalPayout * 10000) / totalCombinations;

		if (totalPay > 10000)
			System.out.println("	Total Payout="+totalPay );
		else
			System.out.println("	Total Payout=0."+totalPay );
		
		// as a percentage
		System.out.println("	Winning spins: " + ((winningCombinations * 100) / totalCombinations) +"%");

	}
    
	
	// --------------------------------------------------------------
	//
	// Game play and animation
	//
	// --------------------------------------------------------------
	
	// spin
	public void spin()
	{ 
		// Held reels keep their row. result is rebuilt for all three reels either way.
		seedRandom();
		
		// update the symbols
		// ----    reel 0
		if (!holdReels[0])
			reelLookupPosition[0] = random(REEL.length);
		
		// ----    reel 1
		if (!holdReels[1])
			reelLookupPosition[1] = random(REEL.length);
		
		// ----    reel 2
		if (!holdReels[2])
			reelLookupPosition[2] = random(REEL.length);
		
		
		// the result
		result[0] = REEL[reelLookupPosition[0]][0];
		result[1] = REEL[reelLookupPosition[1]][1];
		result[2] = REEL[reelLookupPosition[2]][2];
	}
	
	// calculate holds and nudges and adjust result accordingly
	public void finishSpin()
	{   
		// dont allow holds if you win something
		if (getPayout(1) == 0 && !holdReels[0] && !holdReels[1] && !holdReels[2])
		{
			// This branch runs only on a losing spin with no reel held.
			int matches = 0;
			// A line with exactly two matching reels widens the range to 150, so the same
			// thresholds become less likely.
			int chances = 100;
			
			// get combination matches
			for (int i=0; i<PAYOUTS.length; ++i)
			{
				matches = 0;
				if (PAYOUTS[i][0] != 0x00FFFFFF && (PAYOUTS[i][0] & BW[result[0]]) == BW[result[0]])
					matches++;
				
				if (PAYOUTS[i][1] != 0x00FFFFFF && (PAYOUTS[i][1] & BW[result[1]]) == BW[result[1]])
					matches++;
				
				if (PAYOUTS[i][2] != 0x00FFFFFF && (PAYOUTS[i][2] & BW[result[2]]) == BW[result[2]])
					matches++;
				
				// got 2 matching symbols
				if (matches == 2)
					chances = 150;
			}
			
			// holds
			holdsAvailable = 0;
			nudgesAvailable = 0;
			int n = random(chances);
			// With range 100, one hold is 35% and two holds 25%. With 150 these drop to about 23%
			// and 17%. When n is 60 or more, no hold is given.
			if (n < 60)
				holdsAvailable = 1;   // 1 hold
			if (n < 25)
				holdsAvailable = 2;   // 2 holds
			
			// nudges
			n = random(chances);
			// With range 100, three nudges is 10%, two 10% and one 20%. When n is 40 or more, no
			// nudge is given.
			if (n < 40)
				nudgesAvailable = 1;   // 1 nudge
			if (n < 20)
				nudgesAvailable = 2;   // 2 nudges
			if (n < 10)
				nudgesAvailable = 3;   // 3 nudges
		}
		else
		{
			// A win or any held reel removes all holds and nudges.
			holdsAvailable = 0;
			nudgesAvailable = 0;
		}
		
		// save the lookup position
		for (int i=0; i<3; i++)
		{
			// The snapshot is taken after the spin settles, and holds are released ready for the
			// next spin.
			prevReelLookupPosition[i] = reelLookupPosition[i];
			prevResult[i] = result[i];
			holdReels[i] = false;
		}
	}
	
	// Get a reel symbol based on an offset to the current symbol
	// (+1 means one symbol below the current symbol, -1 means the one above
	// wraps around)
	public int getReelSymbol(int reelNum, int offset)
	{
		// The wrap is applied only once, so offset must lie within plus or minus REEL.length. Row
		// 19 with offset +1 gives row 0.
		int reelPosition = reelLookupPosition[reelNum];
		
		if (offset == 0)
			return REEL[reelPosition][reelNum];
		else
		{
			reelPosition += offset;
			if (reelPosition >= REEL.length)
				reelPosition -= REEL.length;
			else if (reelPosition < 0)
				reelPosition += REEL.length;
			
			return REEL[reelPosition][reelNum];
		}
	}
	
	// Get a PREVIOUS reel symbol based on an offset to the current symbol
	// (+1 means one symbol below the current symbol, -1 means the one above
	// wraps around)
	public int getPreviousReelSymbol(int reelNum, int offset)
	{
		// Same wrap as getReelSymbol, applied to the snapshot from the last finishSpin.
		int reelPosition = prevReelLookupPosition[reelNum];
		
		if (offset == 0)
			return REEL[reelPosition][reelNum];
		else
		{
			reelPosition += offset;
			if (reelPosition >= REEL.length)
				reelPosition -= REEL.length;
			else if (reelPosition < 0)
				reelPosition += REEL.length;
			
			return REEL[reelPosition][reelNum];
		}
	}

	// Get the payout for a line
	public int getPayout(int nCoins)
	{
		// The first matching line wins, so order matters. SEVEN_BAR on all reels matches the Seven
		// line before the Bar line and pays 200.
		for (int i=0; i<PAYOUTS.length; ++i)
		{
			// check the items on each reel
			if ((PAYOUTS[i][0] & BW[result[0]]) == BW[result[0]] &&
					(PAYOUTS[i][1] & BW[result[1]]) == BW[result[1]] &&
					(PAYOUTS[i][2] & BW[result[2]]) == BW[result[2]])
			{
				// nCoins must be 1 to 3, which selects column 3, 4 or 5.
				return PAYOUTS[i][3 + (nCoins-1)];
			}
		}
		return 0;
	}
	
	// return the resource folder
	public String getResourceFolder()
	{ 
		return "/symbols/21";
	}
	
	// Get the number of symbols
	public int getNumSymbols()
	{
		return ITEM_NAMES.length;
	}
	
	// return the name
	public String getName()
	{ 
		return Strings.TWENTY_ONE_NAME;
	}
	
	// return the description
	public String getDescription()
	{ 
		return Strings.TWENTY_ONE_DESCRIPTION;
	}
	
	// return the hint
	public String getHint()
	{ 
		String text = Strings.fill( Strings.TWENTY_ONE_HINT, Integer.toString( getHighestScore()));
		
		// The machine hint comes first, then the nudge hint in nudge/hold mode, then the general
		// hint.
		if (!casinoPlayStyle)
			text += Strings.GENERAL_NUDGE_HINT;
		
		text += Strings.GENERAL_MACHINE_HINT;
		
		return text;
	}
	
	// Whether the machine is played in casino mode rather than nudge/hold mode
	private boolean casinoPlayStyle = true;

	// available nudges and holds
	private int     nudgesAvailable = 0;
	private int     holdsAvailable  = 0;
	
	// hold settings
	private boolean[] holdReels = new boolean[3];
	
	/**
	 * Check if this machine supports holding of reels
	 */
	public boolean supportsHolds()
	{
		return !casinoPlayStyle;
	}
	
	/**
	 * Check if this machine supports nudging of reels
	 */
	public boolean supportsNudges()
	{
		return !casinoPlayStyle;
	}

	/**
	 * Get the number of holds available
	 */
	public int numHoldsAvailable()
	{
		// In casino style the stored count is hidden and reported as 0.
		return (casinoPlayStyle) ? 0 : holdsAvailable;
	}
	
	/**
	 * Get the number of nudges available
	 */
	public int numNudgesAvailable()
	{
		return (casinoPlayStyle) ? 0 : nudgesAvailable ;
	}
	
	/**
	 * Toggle the hold on a reel
	 */
	public void toggleHold(int reelNum)
	{
		// Releasing a hold returns it to the pool. Setting a hold needs one available, otherwise
		// the call does nothing.
		if (holdReels[reelNum])
		{
			holdReels[reelNum] = false;
			holdsAvailable++;
		}
		else
		{
			if (holdsAvailable > 0)
			{ 
				holdReels[reelNum] =  true;
				holdsAvailable--;
			}
		}
	}
	
	/**
	 * Is the reel being held
	 */
	public boolean reelHeld(int reelNum)
	{
		return holdReels[reelNum];
	}
	
	/**
	 * Nudge the reel one position downwards
	 */
	public boolean nudge(int reelNum)
	{
		if (nudgesAvailable > 0)
		{
			nudgesAvailable--;
			
			// Moves one row back with a wrap, so row 0 becomes row 19.
			int reelPosition = reelLookupPosition[reelNum];
			reelPosition--;
			if (reelPosition < 0)
				reelPosition += REEL.length;
			
			// next symbol position
			reelLookupPosition[reelNum] = reelPosition;
			// The previous row is moved too, but prevResult is left as it was.
			result[reelNum] = REEL[reelPosition][reelNum];
			
			// also change the previous position
			prevReelLookupPosition[reelNum] = reelPosition;
				
			return true;
		}
		return false;
	}

	/**
	 * Set the style of play
	 */
	public void setMachineCasinoStyle(boolean casinoStyle)
	{
		casinoPlayStyle = casinoStyle;
	}

	// highest winnings for this machine
	public int highestScore = 0;
	public int highestScoreCasino = 0;
	
	/**
	 * Load the highest score from the record store
	 */
	public void loadHighestScore()
	{
		try
		{
			// highest score
			if (RecordManager.exists("hs_dt"))
			{
				// Both records are read only when "hs_dt" exists. On an exception the fields keep
				// whatever was set before the failure.
				highestScore = RecordManager.byteArrayToInt( RecordManager.load("hs_dt"));
				highestScoreCasino = RecordManager.byteArrayToInt( RecordManager.load("hs_dt_casino"));
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Save the highest score to the record store
	 */
	public void saveHighestScore()
	{
		try
		{
			// Normal and casino scores are kept under separate record names.
			RecordManager.save(highestScore, "hs_dt");
			RecordManager.save(highestScoreCasino, "hs_dt_casino");
		}
		catch(Exception e) {}
	}
	
	/**
	 * Get the highest score
	 */
	public int getHighestScore()
	{
		// Each play style keeps its own best score.
		if (casinoPlayStyle)
			return highestScoreCasino;
		else
			return highestScore;
	}
	
	/**
	 * Set the highest Score
	 */
	public void setHighestScore(int score)
	{
		if (casinoPlayStyle)
			highestScoreCasino = score;
		else
			highestScore = score;
	}
	
	/**
	 * Serialise the machine to a byte array
	 */
	public byte[] toByteArray()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		DataOutputStream output = new DataOutputStream( baos );
		
		try
		{
			// Layout is, per reel, an int row, an int previous row and a boolean hold, then nudges
			// and holds: 3 * (4 + 4 + 1) + 8 = 35 bytes. fromByteArray must read in the same
			// order.
			for (int i=0; i<3; i++)
			{
				output.writeInt( reelLookupPosition[i] ); 
				output.writeInt( prevReelLookupPosition[i] ); 
				output.writeBoolean( holdReels[i] ); 
			}
			
			output.writeInt(nudgesAvailable);
			output.writeInt(holdsAvailable);
		}
		catch (Exception e) {}
		
		return baos.toByteArray();
	}
	
	/**
	 * Restore the machine state
	 */
	public void fromByteArray(byte[] data)
	{
		// Null leaves the state untouched.
		if (data == null)
			return;
		
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		
		try
		{
			// result is set from each reel's stop; prevResult is not restored from the data.
			for (int i=0; i<3; i++)
			{
				reelLookupPosition[i]     = input.readInt();
				result[i] = REEL[reelLookupPosition[i]][i];
				prevReelLookupPosition[i] = input.readInt();
				holdReels[i] = input.readBoolean();
			}
			
			// On short or bad data the exception is swallowed. Fields read before the failure keep
			// their new values.
			nudgesAvailable = input.readInt();
			holdsAvailable  = input.readInt();
		}
		catch (Exception e) {}
	}
}
