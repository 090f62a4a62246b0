/*
 * Runs a three-reel fruit machine. The constructor builds a 64-slot lookup that gives each of
 * REEL's 22 stops as many slots as its weight. spin draws a slot for each unheld reel, and
 * getPayout scores the three symbols against PAYOUTS. finishSpin may then award holds and nudges,
 * which toggleHold and nudge spend before the next spin, and it snapshots the state that
 * getPreviousReelSymbol reads. High scores are kept per play style.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FruityFrenzyMachine extends Machine {

	// Item Constants
	public static final int BLANK	= 0;
	public static final int CHERRY	= 1;
	public static final int PLUM	= 2;
	public static final int SEVEN	= 3;
	public static final int BAR		= 4;
	public static final int WMELON	= 5;
	public static final int LEMON	= 6;
	/**
	 * Indexed by the symbol constants above, so ITEM_NAMES[LEMON] is "Lemon"; getNumSymbols
	 * reports its length.
	 */
	public static final String[] ITEM_NAMES = { "Blank", "Cherry", "Plum", "Seven", "Bar", "Watermelon", "Lemon" };

	// Each row: symbol, then the number of lookup slots it takes on reels 1, 2 and 3 (each column sums to 64)
	private final int[][] REEL = new int[][]{
		{ CHERRY		,  3	, 2	, 1	},
		{ BLANK			,  2	, 4	, 3	},
		{ PLUM			,  3	, 2	, 2	},
		{ BLANK			,  2	, 3	, 5	},
		{ WMELON		,  3	, 3	, 2	},
		{ BLANK			,  2	, 4	, 3	},
		{ BAR			,  4	, 3	, 3	},
		{ BLANK			,  2	, 3	, 3	},
		{ LEMON			,  4	, 3	, 3	},
		{ BLANK			,  7	, 5	, 8	},
		{ SEVEN			,  4	, 3	, 1	},
		{ BLANK			,  1	, 2	, 1	},
		{ CHERRY		,  2	, 2	, 1	},
		{ BLANK			,  2	, 3	, 3	},
		{ PLUM			,  3	, 2	, 1	},
		{ BLANK			,  2	, 3	, 3	},
		{ WMELON		,  3	, 2	, 2	},
		{ BLANK			,  2	, 4	, 4	},
		{ BAR			,  3	, 2	, 3	},
		{ BLANK			,  2	, 3	, 4	},
		{ LEMON			,  4	, 3	, 3	},
		{ BLANK			,  4	, 3	, 5	},
		};

	// -1 matches any symbol
	private final int[][] PAYOUTS = new int[][]{
		{ SEVEN ,  SEVEN ,  SEVEN ,  5000  , 10000	, 15000	},
		{ CHERRY,  CHERRY,  CHERRY,  1000  , 2000	, 3000	},
		{ PLUM  ,  PLUM  ,  PLUM  ,  200   , 400	, 600	},
		{ WMELON,  WMELON,  WMELON,  100   , 200	, 300	},
		{ BAR   ,  BAR   ,  BAR   ,  50    , 100	, 150	},
		{ LEMON ,  LEMON ,  LEMON ,  25    , 50		, 75	},
		{ -1	,  CHERRY,  CHERRY,  10    , 20		, 30	},
		{ CHERRY,  -1	 ,  CHERRY,  10    , 20		, 30	},
		{ CHERRY,  CHERRY,  -1	 ,  10    , 20		, 30	},
		{ CHERRY,  -1	 ,  -1	 ,  2     , 4		, 6		},
		{ -1	,  CHERRY,  -1	 ,  2     , 4		, 6		},
		{ -1	,  -1	 ,  CHERRY,  2     , 4		, 6		},
		};

	/**
	 * Indexed [slot][reel], with 64 slots per reel; each entry is a row of REEL, so a stop of
	 * weight 4 fills four consecutive slots.
	 */
	private int[][] REEL_LOOKUP;

	/**
	 * Holds lookup slots (0–63), not REEL rows; the stop shown is REEL_LOOKUP[slot][reel].
	 */
	private int[] reelLookupPosition;
	private int[] result;
	private int[] prevResult = null;
	/**
	 * Snapshot taken by finishSpin, reset and nudge.
	 */
	private int[] prevReelLookupPosition = null;

	/**
	 * Slot 0 maps to REEL row 0 on every reel, so reset shows Cherry three times.
	 */
	private static final int[] INITIAL_REEL_POSITION = { 0, 0, 0 };
	
	// Constructor
	public FruityFrenzyMachine() {
		result = new int[3];
		reelLookupPosition = new int[3];
		prevReelLookupPosition = new int[3];
		prevResult = new int[3];
		holdReels = new boolean[3];
		
		int count = 0;
		// Build Games Reel Lookup
		REEL_LOOKUP = new int[64][3];
		// Walks REEL in order, writing each row index as many times as that reel's weight; on reel
		// 1, slots 0–2 get row 0 (Cherry) and slots 3–4 get row 1. A column over 64 would
		// overflow, and one under 64 would leave trailing slots at row 0.
		for (int reel=0; reel<3; ++reel) {
			count = 0;
		    for (int reelStop=0; reelStop<REEL.length; ++reelStop) {
		      for (int i=0; i<REEL[reelStop][reel+1]; ++i) {
		          REEL_LOOKUP[count++][reel] = reelStop;
		      }
		
		    }
		}
	
		// Must follow the lookup build, since it reads REEL_LOOKUP.
		reset();
	}

	public void reset() {
		holdsAvailable = 0;
		nudgesAvailable = 0;
		for (int i=0; i<3; ++i) {
			reelLookupPosition[i] = INITIAL_REEL_POSITION[i];
			prevReelLookupPosition[i] = reelLookupPosition[i];
		    result[i] = REEL[REEL_LOOKUP[reelLookupPosition[i]][i]][0];
		    prevResult[i] = result[i];
		    holdReels[i] = false;
		}
	}

	/**
	 * Computes the exact return by counting slot combinations (262144 is 64 cubed) and multiplying
	 * the three reels' matching counts per row. For three Sevens that is 4 × 3 × 1 = 12, and 12 ×
	 * 5000 gives 60000/262144. Only the one-coin column is used.
	 */
	public void calculateStats() {
		long[] probability = new long[PAYOUTS.length];
		int winningCombinations = 0;
		int totalCombinations = 262144;

		System.out.println("--- " + getName() + " stats ------------------------");
		System.out.println("\tTotal Combinations=" + totalCombinations);

		// Loop through all payouts
		long totalPayout = 0;
		for (int i=0; i<PAYOUTS.length; ++i) {

			// Loop through all reels for this payout
			long prob = 1;
			for (int r=0; r<3; ++r) {
				long count = 0;

				// Loop through all reel stop positions;
				for (int rpos=0; rpos<REEL.length; ++rpos) {
					int symbol = REEL[rpos][0];
					// A wildcard counts only non-Cherry slots, since a Cherry there matches an
					// earlier row in getPayout; each winning triple is thus counted in one row.
					if (PAYOUTS[i][r] == -1) {
						if (symbol != CHERRY) {
							count += REEL[rpos][r+1];
						}
					} else {
						if (PAYOUTS[i][r] == symbol) {
							count += REEL[rpos][r+1];
						}
					}
				}

				prob *= count;
			}
			winningCombinations += prob;
			probability[i] = (prob * PAYOUTS[i][3]);
			totalPayout += probability[i];
			System.out.println("\tPayout " +i+ " = " + probability[i] + "/" + totalCombinations);
		}
		// Return per coin, in units of 1/10000.
		long totalPay = (totalPayout*10000) / totalCombinations;
		if (totalPay > 10000) {
			System.out.println("\tTotal Payout=" + totalPay);
		} else {
			System.out.println("\tTotal Payout=0." + totalPay);
		}
		System.out.println("\tWinning spins: " + ((winningCombinations*100) / totalCombinations) + "%");
	}

	/**
	 * A held reel keeps its slot and symbol. A stop can be landed from as many slots as its
	 * weight, for example Seven from a single slot on reel 3.
	 */
	public void spin() {

		seedRandom();

		// Get a random result for each of the reels
		if (!holdReels[0]) {
			reelLookupPosition[0] = random(REEL_LOOKUP.length);
		}
		
		if (!holdReels[1]) {
			reelLookupPosition[1] = random(REEL_LOOKUP.length);
		}
		
		if (!holdReels[2]) {
			reelLookupPosition[2] = random(REEL_LOOKUP.length);
		}

		result[0] = REEL[REEL_LOOKUP[reelLookupPosition[0]][0]][0];
		result[1] = REEL[REEL_LOOKUP[reelLookupPosition[1]][1]][0];
		result[2] = REEL[REEL_LOOKUP[reelLookupPosition[2]][2]][0];
	}

	/**
	 * Awards are made only after a spin that pays nothing and used no hold; otherwise both are
	 * zeroed. All holds are then released, so a hold lasts one spin.
	 */
	public void finishSpin() {
		if (getPayout(1) == 0 && !holdReels[0] && !holdReels[1] && !holdReels[2]) {
			int matches = 0;
			int chances = 100;
			for (int i=0; i<PAYOUTS.length; ++i) {
				matches = 0;
				// Counts exact matches only: results are 0–6, so a -1 never counts. Plum, Plum,
				// Lemon scores 2 on the Plum row.
				if (PAYOUTS[i][0] == result[0]) matches++;
				if (PAYOUTS[i][1] == result[1]) matches++;
				if (PAYOUTS[i][2] == result[2]) matches++;
				// A row matching two of the three reels, not counting wildcards, widens the range
				// to 150 and so lowers the odds of holds and nudges.
				if (matches == 2) chances = 150;
			}
	
			
			holdsAvailable = 0;
			nudgesAvailable = 0;
			// Nested thresholds: below 25 gives 2 holds, 25–59 gives 1, higher gives none.
			int n = random(chances);
			if (n < 60) holdsAvailable = 1;
			if (n < 25) holdsAvailable = 2;
	
			// Separate draw for nudges: below 10 gives 3, 10–19 gives 2, 20–39 gives 1.
			n = random(chances);
			if (n < 40) nudgesAvailable = 1;
			if (n < 20) nudgesAvailable = 2;
			if (n < 10) nudgesAvailable = 3;
		} else {
			holdsAvailable = 0;
			nudgesAvailable = 0;
		}

		for (int i=0; i<3; ++i) {
			prevReelLookupPosition[i] = reelLookupPosition[i];
			prevResult[i] = result[i];
			holdReels[i] = false;
		}
	}

	/**
	 * Offset steps REEL rows, not slots, and wraps once, which covers offsets from -22 to 22. Reel
	 * 1 slot 63 is row 21, and offset +1 gives row 0, Cherry.
	 */
	public int getReelSymbol(int reelNum, int offset) {
		int reelPosition = REEL_LOOKUP[reelLookupPosition[reelNum]][reelNum];

		if (offset == 0) return REEL[reelPosition][0];
		
		reelPosition += offset;
		if (reelPosition >= REEL.length) {
			reelPosition -= REEL.length;
		} else if (reelPosition < 0) {
			reelPosition += REEL.length;
		}
		return REEL[reelPosition][0];
	}

	/**
	 * Same stepping as getReelSymbol, but from the snapshot slots.
	 */
	public int getPreviousReelSymbol(int reelNum, int offset) {
		int reelPosition = REEL_LOOKUP[prevReelLookupPosition[reelNum]][reelNum];

		if (offset == 0) return REEL[reelPosition][0];
		
		reelPosition += offset;
		if (reelPosition >= REEL.length) {
			reelPosition -= REEL.length;
		} else if (reelPosition < 0) {
			reelPosition += REEL.length;
		}
		return REEL[reelPosition][0];
	}

	/**
	 * Only a triple or a result holding any Cherry can pay. Rows are tried in order and the first
	 * match wins: Cherry, Blank, Cherry fails the -1, Cherry, Cherry row and matches Cherry, -1,
	 * Cherry, paying 10, 20 or 30 for 1 to 3 coins. Three Blanks match no row.
	 */
	public int getPayout(int numCoins) {
		if (result[0] == CHERRY || result[1] == CHERRY || result[2] == CHERRY || (result[0] == result[1] && result[1] == result[2])) {
			for (int i=0; i<PAYOUTS.length; ++i) {
				if ((PAYOUTS[i][0] == -1 || PAYOUTS[i][0] == result[0]) &&
						(PAYOUTS[i][1] == -1 || PAYOUTS[i][1] == result[1]) &&
						(PAYOUTS[i][2] == -1 || PAYOUTS[i][2] == result[2])) {
					return PAYOUTS[i][3 + (numCoins-1)];
				}
			}
		}
		return 0;
	}

	// Helper Functions
	public String getResourceFolder(){ return ("/symbols/fruity"); }
	public int getNumSymbols() { return ITEM_NAMES.length; }
	public String getName() { return(Strings.FRUITY_FRENZY_NAME); }
	public String getDescription() {
		return (Strings.FRUITY_FRENZY_DESCRIPTION);
	}
    public String getHint() {
    	// Uses the high score of the current play style.
    	String s = Strings.fill(Strings.FRUITY_FRENZY_HINT, Integer.toString(getHighestScore()));
    	if (!casinoPlayStyle) {
	    	s += Strings.GENERAL_NUDGE_HINT;
    	}
    	
    	s += Strings.GENERAL_MACHINE_HINT;
    	
    	return s;
    }
    

	// ***************************************************************************************************************************
    // Hold and Nudged
	// ***************************************************************************************************************************
    private boolean casinoPlayStyle = false;
    /**
     * Still counted in casino style, where the getters report 0.
     */
    private int nudgesAvailable = 0, holdsAvailable = 0;
    private boolean[] holdReels = new boolean[3];
    
    public boolean supportsHolds()	{ return !casinoPlayStyle;	}
    public boolean supportsNudges()	{ return !casinoPlayStyle;	}

	public int numHoldsAvailable()	{ return (casinoPlayStyle ? 0 : holdsAvailable);	}
	public int numNudgesAvailable()	{ return (casinoPlayStyle ? 0 : nudgesAvailable);	}
	
    /**
     * Releasing refunds the hold, so it can be moved to another reel; holding with none left does
     * nothing.
     */
    public void toggleHold(int reelNum) {
    	// Unholding
    	if (holdReels[reelNum]) {
    		holdReels[reelNum] = false;
    		holdsAvailable++;
    	// Holding
    	} else {
    		if (holdsAvailable > 0) {
    			holdReels[reelNum] = true;
    			holdsAvailable--;
    		}
    	}
    }
    
    public boolean reelHeld(int reelNum) {
    	return holdReels[reelNum];
    }
    
    
    // Nudging moves the reel back to the nearest stop showing a different symbol
	public boolean nudge(int reelNum) {
		// Walks slots backwards, wrapping 0 to 63, until the symbol changes. Because REEL
		// alternates Blank and non-Blank rows, this lands on the last slot of the previous stop,
		// so Cherry at row 0 goes to row 21. Returns false, changing nothing, when no nudge is
		// left.
		if (nudgesAvailable > 0) {
			nudgesAvailable--;
			
			boolean nudgedReel = false;
			int pos = reelLookupPosition[reelNum];
			while (!nudgedReel) {
				if (pos == 0) pos = REEL_LOOKUP.length -1;
				else --pos;
				if (REEL[REEL_LOOKUP[pos][reelNum]][0] != result[reelNum]) {
					nudgedReel = true;
					
					reelLookupPosition[reelNum] = pos;
					prevReelLookupPosition[reelNum] = pos;
					result[reelNum] = REEL[REEL_LOOKUP[pos][reelNum]][0];
				}
			}

			return true;
		}
		return false;
	}

	public void setMachineCasinoStyle(boolean casinoStyle) {
		casinoPlayStyle = casinoStyle;
	}

	// ***************************************************************************************************************************
	// High Score / Persistance
	// ***************************************************************************************************************************
	public int highestScore = 0;
	public int highestScoreCasino = 0;
	/**
	 * Both scores load only if the normal-style record exists, and a failure keeps any values not
	 * yet read.
	 */
	public void loadHighestScore() {
		try {
			if (RecordManager.exists("hs_frenzy")) {
				highestScore = RecordManager.byteArrayToInt(RecordManager.load("hs_frenzy"));
				highestScoreCasino = RecordManager.byteArrayToInt(RecordManager.load("hs_frenzy_casino"));
			}
		} catch (Exception e) {}
	}
	public void saveHighestScore() {
		try {
			RecordManager.save(highestScore, "hs_frenzy");
			RecordManager.save(highestScoreCasino, "hs_frenzy_casino");
		} catch (Exception e) {}
	}
	/**
	 * Each play style keeps its own score.
	 */
	public int getHighestScore() {
		if (casinoPlayStyle) {
			return highestScoreCasino;
		} else {
			return highestScore;
		}
	}

	public void setHighestScore(int s) {
		if (casinoPlayStyle) {
			highestScoreCasino = s;
		} else {
			highestScore = s;
		}
	}
	
	// ***************************************************************************************************************************
	// Game Persistance
	// ***************************************************************************************************************************
	public byte[] toByteArray() {
		// Per reel it writes the slot int, the previous-slot int and the hold boolean, then the
		// nudge and hold counts, 35 bytes in all; symbols follow from the slots.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		try {
			for (int i=0; i<3; ++i) {
				os.writeInt(reelLookupPosition[i]);
				os.writeInt(prevReelLookupPosition[i]);
				os.writeBoolean(holdReels[i]);
			}
			os.writeInt(nudgesAvailable);
			os.writeInt(holdsAvailable);
		} catch (Exception e) { }
		return baos.toByteArray();
	}
	/**
	 * Reads in toByteArray's order and recomputes symbols from the slots. If the data runs short,
	 * fields already read keep their new values and the rest stay unchanged.
	 */
	public void fromByteArray(byte[] data) {
		if (data == null) return;
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		try {
			for (int i=0; i<3; ++i) {
				reelLookupPosition[i] = is.readInt();
				result[i] = REEL[REEL_LOOKUP[reelLookupPosition[i]][i]][0];
				prevReelLookupPosition[i] = is.readInt();
				holdReels[i] = is.readBoolean();
			}
			nudgesAvailable = is.readInt();
			holdsAvailable = is.readInt();
		} catch (Exception e) { }
	}
}
