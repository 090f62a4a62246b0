/*
 * Models a three-reel fruit machine whose reels are the columns of a fixed 20-stop table. `spin`
 * picks a stop for every unheld reel and `getPayout` matches the three symbols against an ordered
 * table of symbol masks. `finishSpin` must follow each spin: it grants random holds and nudges
 * when nothing was won and nothing was held, then saves the positions as the previous ones and
 * clears the holds. Reel state can be saved to and restored from a byte array, and the best score
 * is kept separately for casino and non-casino play.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class JuicyFruityMachine extends Machine 
{
	public final static int LUCKY_SEVEN=0;
	public final static int CHERRY=1;
	public final static int DOUBLE_BELL=2;
	public final static int BELL=3;
	public final static int CLOVER=4;
	public final static int DIAMOND=5;
	public final static int HORSESHOE=6;
	public final static int BAR=7;
	
	public final static String[] ITEM_NAMES=
	{
		"Lucky Seven",
		"Cherry",
		"Double Bell",
		"Bell",
		"Clover",
		"Diamond",
		"Horseshoe",
		"Bar"
	};
	
	/**
	 * Each row is one reel stop and each column holds the symbol that reel 0, 1 or 2 shows at that
	 * stop, so a reel's strip is read down one column.
	 */
	private final int REEL[][] = 
	{
		{BELL,CHERRY,BELL},
		{DOUBLE_BELL,DIAMOND,CHERRY},
		{DIAMOND,CLOVER,DIAMOND},
		{CHERRY,LUCKY_SEVEN,DOUBLE_BELL},
		{DIAMOND,CLOVER,CLOVER},
		{CLOVER,BELL,CHERRY},
		{LUCKY_SEVEN,DIAMOND,BELL},
		{BELL,BELL,CLOVER},
		{CLOVER,DOUBLE_BELL,BELL},
		{CHERRY,CLOVER,DIAMOND},
		{DOUBLE_BELL,BELL,CHERRY},
		{DIAMOND,DOUBLE_BELL,BAR},
		{CLOVER,DIAMOND,CLOVER},
		{BELL,BELL,BELL},
		{CHERRY,CHERRY,LUCKY_SEVEN},
		{DIAMOND,BAR,CLOVER},
		{DOUBLE_BELL,CLOVER,DIAMOND},
		{BELL,DIAMOND,CLOVER},
		{BAR,CLOVER,DIAMOND},
		{CHERRY,DOUBLE_BELL,CLOVER}
	};
	/**
	 * Maps a symbol index to its own bit (BW[s] is 1<<s), so a payout cell can accept several
	 * symbols and a symbol matches when (mask & BW[s]) == BW[s].
	 */
	private int[] BW={1,2,4,8,16,32,64,128,256,512,1024,2048,4096};

	/**
	 * Rows are tested top-down and the first match wins, so the rows holding 0x00FFFFFF must stay
	 * below the plain cherry row. 0x00FFFFFF has the low 24 bits set and so accepts any symbol.
	 * Columns 3 to 5 are the payouts for 1, 2 and 3 coins.
	 */
	private final int PAYOUTS[][] = 
	{
		//  0, 1, 2 (first,second & third reel) , 1,  2,  3 (number of coins)
		{BW[LUCKY_SEVEN],BW[LUCKY_SEVEN],BW[LUCKY_SEVEN],      500, 1000, 2000},
		{BW[BAR],BW[BAR],BW[BAR],      100, 200,  300},
		{BW[DOUBLE_BELL],BW[DOUBLE_BELL],BW[DOUBLE_BELL],      50,  100,  150},
		{BW[DIAMOND],BW[DIAMOND],BW[DIAMOND],      20,  40,   60},
		{BW[BELL],BW[BELL],BW[BELL],      15,  30,   45},
		{BW[CHERRY],BW[CHERRY],BW[CHERRY],      10,  20,   30},
		{BW[CHERRY],BW[CHERRY],0x00FFFFFF, 5, 10, 15},
		{BW[CHERRY],0x00FFFFFF, 0x00FFFFFF, 2, 4, 6},
		{BW[CLOVER],BW[CLOVER],BW[CLOVER],      1,   2,    3}
	};
	
	/**
	 * Stop index from 0 to 19 for each reel; result holds the symbol read from REEL at that stop.
	 */
	private int reelLookupPosition[];
	private int result[];
	/**
	 * Positions and symbols as they were before the latest spin, copied forward in finishSpin and
	 * read by getPreviousReelSymbol.
	 */
	private int[] prevResult=null;
	private int[] prevReelLookupPosition=null;

	/**
	 * Each reel starts on Lucky Seven: REEL[6][0], REEL[3][1] and REEL[14][2] are all LUCKY_SEVEN.
	 */
	private final static int[] INITIAL_REEL_POSITION= {6,3,14};

	public JuicyFruityMachine()
	{
		result=new int[3];
		reelLookupPosition=new int[3];
		prevReelLookupPosition=new int[3];
		prevResult=new int[3];
		holdReels=new boolean[3];
		reset();
	}
	
	public void reset() 
	{
		holdsAvailable=0;
		nudgesAvailable=0;
		
		for(int i=0;i<3;i++)
		{
			// The symbol is read at the same time as the stop is set, so result matches
			// reelLookupPosition.
			result[i]=REEL[INITIAL_REEL_POSITION[i]][i];
			prevResult[i]=result[i];
			reelLookupPosition[i]=INITIAL_REEL_POSITION[i];
			prevReelLookupPosition[i]=reelLookupPosition[i];
			holdReels[i]=false;
		}
	}

	/**
	 * Counts the stops on each reel that fit a payout row and multiplies the three counts to get
	 * that row's combinations. For three Lucky Sevens each reel has one such stop, so the row
	 * gives 1*1*1*500 out of 20^3 = 8000.
	 */
	public void calculateStats()
	{
		long probability[]=new long[PAYOUTS.length];
		int totalCombinations=REEL.length*REEL.length*REEL.length;
		int winningCombinations=0;
		
		System.out.println("--- "+getName()+" stats ------------------------");

		System.out.println("\tTotal Combinations="+totalCombinations);

		long totalPayout=0;
		for(int i=0;i<PAYOUTS.length;i++)
		{
			long prob=1;
			for(int r=0;r<3;r++)
			{
				long count=0;
				for(int rpos=0;rpos<REEL.length;rpos++)
				{
					int symbol=BW[REEL[rpos][r]];
					// special case for '!' (any symbol but the ones specified in the first 2 reels)
					if(PAYOUTS[i][r]==0x00FFFFFF)	
					{
						int payoutSymbol=PAYOUTS[i][0];
						if( (r==2) && (PAYOUTS[i][1]==0x00FFFFFF) )
							count++;
						else
							if((payoutSymbol&BW[REEL[rpos][r]])!=BW[REEL[rpos][r]])
								count++;
					}
					else
					if( (PAYOUTS[i][r]&symbol)==symbol)
						count++;
				}

				prob*=count;
			}
			probability[i]=prob*PAYOUTS[i][3];
			winningCombinations+=prob;
			
			totalPayout+=probability[i];
			System.out.println("\tPayout "+i+" = "+probability[i]+"/"+totalCombinations);
		}
		// The return is kept as an integer scaled by 10000 instead of a fraction.
		long totalPay=(totalPayout*10000)/totalCombinations;
		if(totalPay>10000)
		{
			System.out.println("\tTotal Payout="+totalPay);
		}
		else
		{
			System.out.println("\tTotal Payout=0."+totalPay);
		}
		System.out.println("\tWinning spins: "+((winningCombinations*100)/totalCombinations)+"%");
	}
	
	/**
	 * Random.setSeed resets the generator from the clock before the unheld reels are drawn; held
	 * reels keep their stop.
	 */
	public void spin() 
	{
		seedRandom();
		
		if(!holdReels[0])
			reelLookupPosition[0]=random(REEL.length);
		if(!holdReels[1])
			reelLookupPosition[1]=random(REEL.length);
		if(!holdReels[2])
			reelLookupPosition[2]=random(REEL.length);
		
		result[0]=REEL[reelLookupPosition[0]][0];
		result[1]=REEL[reelLookupPosition[1]][1];
		result[2]=REEL[reelLookupPosition[2]][2];
	}

	public void finishSpin()
	{
		// getPayout(1) is used only to test for a win, because any winning row pays more than zero
		// for one coin.
		if((getPayout(1)==0) && (!holdReels[0]) && (!holdReels[1]) && (!holdReels[2]) )
		{
			//--- determine nudge/hold probability
			int matches=0;
			int chances=100;							// widened to 150 when two reels already match a payout line
			for(int i=0;i<PAYOUTS.length;i++)
			{
				matches=0;
				// Wildcard columns are skipped, so a match is counted only on a reel the row
				// names. Two matches on any row means the reels were one symbol away from that
				// line.
				if(PAYOUTS[i][0]!=0x00FFFFFF && (PAYOUTS[i][0]&BW[result[0]])==BW[result[0]])
					matches++;
				if(PAYOUTS[i][1]!=0x00FFFFFF && (PAYOUTS[i][1]&BW[result[1]])==BW[result[1]])
					matches++;
				if(PAYOUTS[i][2]!=0x00FFFFFF && (PAYOUTS[i][2]&BW[result[2]])==BW[result[2]])
					matches++;
					
				if(matches==2)
					chances=150;
			}
			
			//--- determine & set
			holdsAvailable=0;
			nudgesAvailable=0;
			// random returns 0 to chances-1. With 100 this gives a hold 60% of the time and two
			// holds 25% of the time. With 150 these fall to 40% and about 17%.
			int n=random(chances);
			if(n<60) holdsAvailable=1;
			if(n<25) holdsAvailable=2;

			n=random(chances);
			if(n<40) nudgesAvailable=1;
			if(n<20) nudgesAvailable=2;
			if(n<10) nudgesAvailable=3;

		}
		else		// a hold was used or the player has won
		{
			holdsAvailable=0;
			nudgesAvailable=0;
		}

		// Clearing the holds here means a hold lasts for only one spin.
		for(int i=0;i<3;i++)
		{
			prevReelLookupPosition[i]=reelLookupPosition[i];
			prevResult[i]=result[i];
			holdReels[i]=false;
		}
	}
	
	public int getReelSymbol(int reelNum,int offset)
	{
		int reelPosition=reelLookupPosition[reelNum];
		if(offset==0)
			return REEL[reelPosition][reelNum];
		
		// Only one wrap is applied, so offset must lie between -20 and 20. For example, stop 18
		// with offset 3 gives 21, which wraps to 1.
		reelPosition+=offset;
		if(reelPosition>=REEL.length)
			reelPosition-=REEL.length;
		else
			if(reelPosition<0)
				reelPosition+=REEL.length;
		return REEL[reelPosition][reelNum];
	}
	public int getPreviousReelSymbol(int reelNum,int offset)
	{
		int reelPosition=prevReelLookupPosition[reelNum];
		if(offset==0)
			return REEL[reelPosition][reelNum];
		
		reelPosition+=offset;
		if(reelPosition>=REEL.length)
			reelPosition-=REEL.length;
		else
			if(reelPosition<0)
				reelPosition+=REEL.length;
		return REEL[reelPosition][reelNum];
	}

	/**
	 * The first matching row wins. nCoins from 1 to 3 selects column 3, 4 or 5. Cherry, Cherry,
	 * Bell fails the three-cherry row on reel 2 and then matches the cherry-cherry-any row, paying
	 * 5 for one coin.
	 */
	public int getPayout(int nCoins) 
	{
		for(int i=0;i<PAYOUTS.length;i++)
		{
			if(
					((PAYOUTS[i][0]&BW[result[0]])==BW[result[0]]) &&
					((PAYOUTS[i][1]&BW[result[1]])==BW[result[1]]) &&
					((PAYOUTS[i][2]&BW[result[2]])==BW[result[2]]) )
			{
				return PAYOUTS[i][3+(nCoins-1)];
			}
		}
		return 0;
	}	
	
	//---------- getters ----------------
	
    public String getResourceFolder() {return "/symbols/juicy";}

	public int getNumSymbols() {return ITEM_NAMES.length;}

    public String getName() {return Strings.JUICY_FRUITY_NAME;}

    public String getDescription() {return Strings.JUICY_FRUITY_DESCRIPTION;}
    
    public String getHint() 
    {
		String s=Strings.fill(Strings.JUICY_FRUITY_HINT, Integer.toString(getHighestScore()));
		
		if(!casinoPlayStyle)
			s+=Strings.GENERAL_NUDGE_HINT;

		s+=Strings.GENERAL_MACHINE_HINT;

		return s;
    }

	
	//------------------- HOLDS & NUDGES -----------------------------
	private boolean casinoPlayStyle=true;

	private int nudgesAvailable=0;
	private int holdsAvailable=0;
	private boolean holdReels[];

	public boolean supportsHolds() {return !casinoPlayStyle;}
	public boolean supportsNudges() {return !casinoPlayStyle;}
	/**
	 * In casino style both counts read as zero, whatever the fields hold.
	 */
	public int numHoldsAvailable() {return casinoPlayStyle?0:holdsAvailable;}
	public int numNudgesAvailable() {return casinoPlayStyle?0:nudgesAvailable;}
	
	public void toggleHold(int reelNum)
	{
		if(holdReels[reelNum])
		{
			holdReels[reelNum]=false;
			holdsAvailable++;			// the reel was held, so give it the hold back
		}
		else
			if(holdsAvailable>0)
			{
				holdReels[reelNum]=true;
				holdsAvailable--;		// the reel wasn't held, so take away a hold
			}
	}
	public boolean reelHeld(int reelNum) {return holdReels[reelNum];}

	public boolean nudge(int reelNum)
	{
		if(nudgesAvailable>0)
		{
			nudgesAvailable--;
			int reelPosition=reelLookupPosition[reelNum];
			// A nudge steps the reel back one stop, wrapping from stop 0 to stop 19. The previous
			// position is moved as well, so getPreviousReelSymbol shows the nudged stop.
			reelPosition--;
			if(reelPosition<0)
				reelPosition+=REEL.length;
			reelLookupPosition[reelNum]=reelPosition;
			result[reelNum]=REEL[reelPosition][reelNum];

			prevReelLookupPosition[reelNum]=reelPosition;
			
			return true;
		}
		return false;
	}

	
	public void setMachineCasinoStyle(boolean casinoStyle)
	{
		casinoPlayStyle=casinoStyle;
	}	
	
	public int highestScore=0;
	public int highestScoreCasino=0;

	public void loadHighestScore()
	{
		try
		{
			// The casino score is read only when the non-casino record exists. Any exception
			// leaves both scores as they were.
			if(RecordManager.exists("hs_lucky"))
			{
				highestScore=RecordManager.byteArrayToInt(RecordManager.load("hs_lucky"));
				highestScoreCasino=RecordManager.byteArrayToInt(RecordManager.load("hs_lucky_casino"));
			}
		}
		catch(Exception e){}
	}
	public void saveHighestScore()
	{
		try
		{
			RecordManager.save(highestScore,"hs_lucky");
			RecordManager.save(highestScoreCasino,"hs_lucky_casino");
		}
		catch(Exception e){}
	}

	public int getHighestScore()
	{
		if(casinoPlayStyle)
			return highestScoreCasino;
		return highestScore;
	}
	public void setHighestScore(int s)
	{
		if(casinoPlayStyle)
			highestScoreCasino=s;
		else
			highestScore=s;
	}


	/**
	 * Layout: for each reel an int position, an int previous position and a boolean hold (9 bytes
	 * each), then the nudge and hold counts as ints, 35 bytes in all. fromByteArray reads back in
	 * exactly this order.
	 */
	public byte[] toByteArray()
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataOutputStream os=new DataOutputStream(baos);
		try
		{
			for(int i=0;i<3;i++)
			{
				os.writeInt(reelLookupPosition[i]);
				os.writeInt(prevReelLookupPosition[i]);
				os.writeBoolean(holdReels[i]);
			}
			os.writeInt(nudgesAvailable);
			os.writeInt(holdsAvailable);
		}
		catch(Exception e){}
		return baos.toByteArray();
	}
	public void fromByteArray(byte[] data)
	{
		if(data==null) return;
		DataInputStream is=new DataInputStream(new ByteArrayInputStream(data));
		try
		{
			for(int i=0;i<3;i++)
			{
				reelLookupPosition[i]=is.readInt();
				// The symbol is rebuilt from the restored stop, but prevResult is not read back. A
				// short array stops at the exception and leaves the fields already read in place.
				result[i]=REEL[reelLookupPosition[i]][i];
				prevReelLookupPosition[i]=is.readInt();
				holdReels[i]=is.readBoolean();
			}
			nudgesAvailable=is.readInt();
			holdsAvailable=is.readInt();
		}
		catch(Exception e){}
	}
}
