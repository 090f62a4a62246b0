/*
 * Runs a three-reel slot machine whose 22-stop strip gives each stop a separate weight on each
 * reel; those weights are expanded into a 64-row lookup table, so a spin picks a random row per
 * reel rather than a stop. Payouts are rows of per-reel symbol bitmasks, and the first row that
 * all three payline symbols fit decides the win. After each spin, finishSpin may grant holds and
 * nudges for the next spin, then records the positions as the previous result. Reel positions,
 * holds and nudges can be packed into bytes, and the per-mode high scores persist through
 * RecordManager.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RedWhiteBlueMachine extends Machine {
    // Reel symbol constants
    public static final int BLANK        =0;
    public static final int BAR_1_RED    =1;
    public static final int BAR_2_WHITE  =2;
    public static final int BAR_3_BLUE   =3;
    public static final int SEVEN_RED    =4;
    public static final int SEVEN_WHITE  =5;
    public static final int SEVEN_BLUE   =6;
    /**
     * Indexed by the symbol constants above, so its order must match them; its length is the
     * symbol count reported by getNumSymbols.
     */
    public static final String[] ITEM_NAMES={"Blank",
                                             "Bar Red",
                                             "Bar White",
                                             "Bar Blue",
                                             "Seven Red",
                                             "Seven White",
                                             "Seven Blue"
                                            };

    /**
     * Column of a REEL row that holds the symbol; columns 1 to 3 hold that stop's weight on reels
     * 0 to 2.
     */
    private static final int REEL_ITEM=0;
    // Each stop: symbol, followed by its weight on reels 1, 2 and 3
    private final int[][] REEL={{BAR_2_WHITE, 4, 2, 3},
                                {BLANK      , 2, 2, 3},
                                {BAR_3_BLUE , 2, 2, 1},
                                {BLANK      , 3, 3, 4},
                                {SEVEN_WHITE, 6, 1, 6},
                                {BLANK      , 1, 1, 3},
                                {BAR_1_RED  , 3, 4, 5},
                                {BLANK      , 5, 3, 4},
                                {SEVEN_BLUE , 6, 7, 1},
                                {BLANK      , 3, 5, 1},
                                {BAR_2_WHITE, 2, 2, 4},
                                {BLANK      , 2, 2, 3},
                                {BAR_3_BLUE , 2, 2, 2},
                                {BLANK      , 4, 4, 4},
                                {SEVEN_RED  , 1, 3, 1},
                                {BLANK      , 1, 4, 1},
                                {BAR_3_BLUE , 3, 3, 3},
                                {BLANK      , 2, 2, 2},
                                {BAR_2_WHITE, 2, 2, 4},
                                {BLANK      , 5, 3, 2},
                                {BAR_1_RED  , 3, 4, 4},
                                {BLANK      , 2, 3, 3}
                               };

    /**
     * One bit per symbol, indexed by symbol constant, so a payout mask can accept several symbols
     * on one reel. It must stay declared above PAYOUTS, whose initializer reads it.
     */
    private int[] BW={1,
                      2,
                      4,
                      8,
                      16,
                      32,
                      64
                     };

    /**
     * Each row holds three per-reel symbol masks, then the payout for 1, 2 and 3 coins. Rows are
     * tried in order and the first match wins, so the specific combinations must come before the
     * broader ones that also cover them. For example, three Seven Red fit row 1 (1200 for one
     * coin) before the any-seven row 4 (80).
     */
    private final int[][] PAYOUTS={{BW[SEVEN_RED  ], BW[SEVEN_WHITE], BW[SEVEN_BLUE ],  160*15,  320*15,  800*10},
                                   {BW[SEVEN_RED  ], BW[SEVEN_RED  ], BW[SEVEN_RED  ],   80*15,  160*15,  400*10},
                                   {BW[SEVEN_WHITE], BW[SEVEN_WHITE], BW[SEVEN_WHITE],  100*2,  200*2,   300*2},
                                   {BW[SEVEN_BLUE ], BW[SEVEN_BLUE ], BW[SEVEN_BLUE ],   25*6,   50*6,   75*6},
                                   {BW[SEVEN_RED] | BW[SEVEN_BLUE ] | BW[SEVEN_WHITE], BW[SEVEN_RED] | BW[SEVEN_BLUE ] | BW[SEVEN_WHITE], BW[SEVEN_RED] | BW[SEVEN_BLUE ] | BW[SEVEN_WHITE], 20*4, 40*4, 60*4},
                                   {BW[BAR_1_RED  ], BW[BAR_2_WHITE], BW[BAR_3_BLUE ],   10*5,   20*5,   30*5},
                                   {BW[BAR_3_BLUE ], BW[BAR_3_BLUE ], BW[BAR_3_BLUE ],    5*8,   10*8,   15*8},
                                   {BW[BAR_2_WHITE], BW[BAR_2_WHITE], BW[BAR_2_WHITE],    5*5,   10*5,   15*5},
                                   {BW[SEVEN_RED] | BW[BAR_1_RED], BW[SEVEN_WHITE] | BW[BAR_2_WHITE], BW[SEVEN_BLUE] | BW[BAR_3_BLUE], 2*10,    4*10,    6*10},
                                   {BW[BAR_1_RED  ], BW[BAR_1_RED  ], BW[BAR_1_RED  ],     2*5,    4*5,    6*5},
                                   {BW[BAR_1_RED  ] | BW[BAR_2_WHITE] | BW[BAR_3_BLUE ], BW[BAR_1_RED  ] | BW[BAR_2_WHITE] | BW[BAR_3_BLUE ], BW[BAR_1_RED  ] | BW[BAR_2_WHITE] | BW[BAR_3_BLUE ],     2*3,    4*3,    6*3},
                                   {BW[BAR_1_RED  ] | BW[SEVEN_RED  ], BW[BAR_1_RED  ] | BW[SEVEN_RED  ], BW[BAR_1_RED  ] | BW[SEVEN_RED  ],     2*1,    4*1,    6*1},
                                   {BW[BAR_2_WHITE] | BW[SEVEN_WHITE], BW[BAR_2_WHITE] | BW[SEVEN_WHITE], BW[BAR_2_WHITE] | BW[SEVEN_WHITE],     2*1,    4*1,    6*1},
                                   {BW[BAR_3_BLUE ] | BW[SEVEN_BLUE ], BW[BAR_3_BLUE ] | BW[SEVEN_BLUE ], BW[BAR_3_BLUE ] | BW[SEVEN_BLUE ],     2*1,    4*1,    6*1},
                                   {BW[BLANK      ], BW[BLANK      ], BW[BLANK      ],     1,    2,    3}
                                  };


    /**
     * Indexed [row][reel]: each of the 64 rows names a REEL stop, and each stop fills as many rows
     * as its weight on that reel.
     */
    private int[][] REEL_LOOKUP;

    /**
     * Current row in REEL_LOOKUP for each reel, not a REEL stop index.
     */
    private int[] reelLookupPosition;

    /**
     * Payline symbol shown on each reel, derived from reelLookupPosition.
     */
    private int[] result;
    /**
     * Set from result in reset and finishSpin; nothing else here reads it.
     */
    private int[] prevResult=null;
    private int[] prevReelLookupPosition=null;

    public RedWhiteBlueMachine() {
        result=new int[3];
        reelLookupPosition=new int[3];
        prevReelLookupPosition=new int[3];
        prevResult=new int[3];

        // Create a reverse lookup table
        int count=0;
        // Each reel's weights sum to exactly 64, which fills every row. A larger sum would index
        // past the table, and a smaller one would leave trailing rows at 0, giving stop 0 extra
        // weight.
        REEL_LOOKUP=new int[64][3];
        for(int reel=0;reel<3;reel++) {
            count=0;
            for(int reelStop=0;reelStop<REEL.length;reelStop++) {
                // For example, stop 0 has weight 4 on reel 0, so rows 0 to 3 of reel 0 point at
                // stop 0.
                for(int i=0;i<REEL[reelStop][reel+1];i++) {
                    REEL_LOOKUP[count++][reel]=reelStop;
                }
            }
        }

        // Must run after REEL_LOOKUP is built, because reset reads it. holdReels is already
        // allocated because field initializers run before the constructor body.
        reset();
    }

    public void reset() {
        holdsAvailable=0;
        nudgesAvailable=0;
        for(int i=0;i<3;i++) {
            reelLookupPosition[i]=INITIAL_REEL_POSITION[i];
            prevReelLookupPosition[i]=reelLookupPosition[i];
            // For example, the starting rows 45, 9 and 29 map to stops 14, 4 and 8, so the reels
            // show Seven Red, Seven White and Seven Blue.
            result[i]=REEL[REEL_LOOKUP[reelLookupPosition[i]][i]][REEL_ITEM];
            prevResult[i]=result[i];

            holdReels[i]=false;
        }
    }


    /**
     * Prints, for each payout row, the number of weighted combinations that fit its masks,
     * multiplied by the one-coin payout, out of 64 cubed. Each row is counted on its own, so a
     * combination that fits several rows is counted under each of them.
     */
    public void calculateStats() {
        long[] probability = new long[PAYOUTS.length]; // The probability for each paying line
        int count=0;
        int winningCombinations = 0;
        int totalCombinations = 64 * 64 * 64;

        System.out.println("--- "+getName()+" stats ------------------------");
        System.out.println("\tTotal Combinations="+totalCombinations);

        long totalPayout = 0;

        for(int i=0;i<PAYOUTS.length;i++) { // Number of paying lines
            long prob=1;
            for(int r=0;r<3;r++) { // Number of reels
                count=0;
                for(int rpos=0;rpos<REEL.length;rpos++) {
                    int symbol = BW[REEL[rpos][REEL_ITEM]];
                    // A stop counts toward this row when its symbol's bit is in the reel's mask.
                    if ((PAYOUTS[i][r] & symbol) == symbol) {
                        count+=REEL[rpos][r+1];
                    }
                }
                // The weighted count for each reel is multiplied in. For row 0 that is 6 × 1 × 1,
                // giving 6 combinations, or 14400 paid for one coin.
                prob*=count;
            }
            winningCombinations += prob;
            probability[i]=prob*PAYOUTS[i][3];
            totalPayout+=probability[i];
            System.out.println("\tPayout "+i+" = "+probability[i]+"/"+totalCombinations);
        }
        // Scales the expected return per coin by 10000 before the integer division, so fractions
        // of a coin survive.
        long totalPay=(totalPayout*10000)/totalCombinations;
        if (totalPay>10000)
            System.out.println("\tTotal Payout="+totalPay);
        else
            System.out.println("\tTotal Payout=0."+totalPay);
        System.out.println("\tWinning spins: "+(winningCombinations*100)/totalCombinations+"%");
    }


    /**
     * Held reels keep their lookup row. Because a stop fills as many rows as its weight, picking a
     * row weights the stop choice by that reel's column in REEL.
     */
    public void spin() {
        seedRandom();

        if (!holdReels[0]) {
            reelLookupPosition[0]=random(REEL_LOOKUP.length);
        }
        if (!holdReels[1]) {
            reelLookupPosition[1]=random(REEL_LOOKUP.length);
        }
        if (!holdReels[2]) {
            reelLookupPosition[2]=random(REEL_LOOKUP.length);
        }

        // Every result is recomputed, held reels included, so result always matches the positions.
        result[0]=REEL[REEL_LOOKUP[reelLookupPosition[0]][0]][REEL_ITEM];
        result[1]=REEL[REEL_LOOKUP[reelLookupPosition[1]][1]][REEL_ITEM];
        result[2]=REEL[REEL_LOOKUP[reelLookupPosition[2]][2]][REEL_ITEM];
    }

    /**
     * Call this after spin. Holds or nudges are granted only after a losing spin with no reel
     * held, so a spin that used holds never earns more. Holds are cleared at the end either way.
     */
    public void finishSpin() {
        // Holds and nudges are only offered after a losing spin with no reels held
        if (getPayout(1)==0 && !holdReels[0] && !holdReels[1] && !holdReels[2]) {
            // Check to see if we have almost made a winning spin
            int matches=0;
            int chances=100;
            for(int i=0;i<PAYOUTS.length;i++) {
                matches=0;
                // Counts how many reels' symbols fit this row's masks. Two out of three counts as
                // a near miss.
                if ((PAYOUTS[i][0] & BW[result[0]]) == BW[result[0]]) {
                    matches++;
                }
                if ((PAYOUTS[i][1] & BW[result[1]]) == BW[result[1]]) {
                    matches++;
                }
                if ((PAYOUTS[i][2] & BW[result[2]]) == BW[result[2]]) {
                    matches++;
                }

                // Any near miss widens the draw range to 150, which lowers the odds of holds and
                // nudges without changing the thresholds below.
                if (matches==2) {
                    chances=150;
                }
            }

            // Now assign the nudges and holds
            holdsAvailable=0;
            nudgesAvailable=0;
            // Each draw is compared against nested thresholds, so a lower draw overwrites the
            // count with a larger one. For example, n=15 of 100 gives 2 holds.
            int n=random(chances);
            if (n<60) { // 60/150~40% or 60/100~60%
                holdsAvailable=1;
            }
            if (n<25) { // 25/150~17% or 25/100~25%
                holdsAvailable=2;
            }
            n=random(chances);
            if (n<40) { // 40/150~27% or 40/100~40%
                nudgesAvailable=1;
            }
            if (n<20) { // 20/150~13% or 20/100~20%
                nudgesAvailable=2;
            }
            if (n<10) { // 10/150~7%  or 10/100~10%
                nudgesAvailable=3;
            }
        } else {
            // Reset any holds/nudges
            holdsAvailable=0;
            nudgesAvailable=0;
        }

        // Backup the previous result and re-set the holds
        for(int i=0;i<3;i++) {
            // From here the previous position equals the current one until the next spin moves the
            // reels.
            prevReelLookupPosition[i]=reelLookupPosition[i];
            prevResult[i]=result[i];
            holdReels[i]=false;
        }
    }

    /**
     * offset selects a neighbouring stop on the strip. It is added to the stop index, not the
     * lookup row, and wraps once, so it must lie between -22 and 22. For example, stop 21 with
     * offset +1 gives stop 0.
     */
    public int getReelSymbol(int reelNum, int offset) {
        int reelPosition=REEL_LOOKUP[reelLookupPosition[reelNum]][reelNum];

        if (offset==0) {
            return REEL[reelPosition][REEL_ITEM];
        } else {
            reelPosition+=offset;
            if (reelPosition>=REEL.length) {
                reelPosition-=REEL.length;
            } else if (reelPosition<0) {
                reelPosition+=REEL.length;
            }
        }
        return REEL[reelPosition][REEL_ITEM];
    }

    /**
     * Same as getReelSymbol, but reads the positions saved by finishSpin or by nudge.
     */
    public int getPreviousReelSymbol(int reelNum, int offset) {
        int reelPosition=REEL_LOOKUP[prevReelLookupPosition[reelNum]][reelNum];

        if (offset==0) {
            return REEL[reelPosition][REEL_ITEM];
        } else {
            reelPosition+=offset;
            if (reelPosition>=REEL.length) {
                reelPosition-=REEL.length;
            } else if (reelPosition<0) {
                reelPosition+=REEL.length;
            }
        }
        return REEL[reelPosition][REEL_ITEM];
    }

    /**
     * numCoins must be 1 to 3 to select a payout column. For example, Bar Red, Seven Red, Bar Red
     * fails row 8, because reel 1 there accepts only white symbols, and pays 2 through row 11.
     */
    public int getPayout(int numCoins) {
        for(int i=0;i<PAYOUTS.length;i++) {
            if ((PAYOUTS[i][0] & BW[result[0]]) == BW[result[0]]) {
                if ((PAYOUTS[i][1] & BW[result[1]]) == BW[result[1]]) {
                    if ((PAYOUTS[i][2] & BW[result[2]]) == BW[result[2]]) {
                        return PAYOUTS[i][3+(numCoins-1)];
                    }
                }
            }
        }

        return 0;
    }

    public String getResourceFolder() {
        return "/symbols/rwb";
    }

    public int getNumSymbols() {
        return ITEM_NAMES.length;
    }

    public String getName() {
        return Strings.RWB_NAME;
    }

    public String getDescription() {
        return Strings.RWB_DESCRIPTION;
    }

    public String getHint() {
        // Fills the hint with the high score for the current play mode.
        String s=Strings.fill(Strings.RWB_HINT, ""+getHighestScore());

        if (!casinoPlayStyle) {
            s+=Strings.GENERAL_NUDGE_HINT;
        }
        s+=Strings.GENERAL_MACHINE_HINT;

        return s;
    }

    /**
     * Starts true, so holds and nudges are hidden until setMachineCasinoStyle(false) is called.
     */
    private boolean casinoPlayStyle=true;

    private int nudgesAvailable=0;
    private int holdsAvailable=0;
    /**
     * Allocated by its initializer before the constructor runs reset, which writes it.
     */
    private boolean[] holdReels=new boolean[3];

    public boolean supportsHolds() {
        return !casinoPlayStyle;
    }

    public boolean supportsNudges() {
        return !casinoPlayStyle;
    }

    public int numHoldsAvailable() {
        // finishSpin assigns counts in either mode; this getter reports 0 while in casino mode.
        return (casinoPlayStyle) ? 0 : holdsAvailable;
    }

    public int numNudgesAvailable() {
        return (casinoPlayStyle) ? 0 : nudgesAvailable;
    }

    /**
     * Releasing a hold returns it to the pool. Holding a reel with no holds left does nothing.
     */
    public void toggleHold(int reelNum) {
        if (holdReels[reelNum]) {
            holdReels[reelNum]=false;
            holdsAvailable++;
        } else {
            if (holdsAvailable>0) {
                holdReels[reelNum]=true;
                holdsAvailable--;
            }
        }
    }

    public boolean reelHeld(int reelNum) {
        return holdReels[reelNum];
    }

    /**
     * Steps the lookup row backward, wrapping from 0 to 63, until the symbol changes, which lands
     * on the previous stop. For example, reel 0 at row 45 (stop 14, Seven Red) moves to row 44
     * (stop 13, Blank). The payout is not recomputed here.
     */
    public boolean nudge(int reelNum) {
        if (nudgesAvailable>0) {
            nudgesAvailable--;
            boolean nudgedReel=false;
            int pos=reelLookupPosition[reelNum];

            // The loop ends because every reel strip carries more than one symbol.
            while(!nudgedReel) {
                if (pos==0) {
                    pos=REEL_LOOKUP.length-1;
                } else {
                    pos--;
                }

                // Ensure the reel actually changes
                if (REEL[REEL_LOOKUP[pos][reelNum]][REEL_ITEM]!=result[reelNum]) {
                    nudgedReel=true;
                    reelLookupPosition[reelNum]=pos;
                    // The previous position moves too, so the previous-reel view matches the
                    // nudged reel.
                    prevReelLookupPosition[reelNum]=pos;
                    result[reelNum]=REEL[REEL_LOOKUP[pos][reelNum]][REEL_ITEM];
                }
            }
            return true;
        }
        return false;
    }

    public void setMachineCasinoStyle(boolean casinoStyle) {
        this.casinoPlayStyle=casinoStyle;
    }

    /**
     * Kept per play mode and exposed through getHighestScore for the current mode.
     */
    public int highestScore=0;
    public int highestScoreCasino=0;

    /**
     * Both scores load only when "hs_rwb" exists. load opens with create set to true, so it
     * creates an absent "hs_rwb_casino", which then reads as 0. Failures keep the current values.
     */
    public void loadHighestScore() {
        try {
            if (RecordManager.exists("hs_rwb")) {
                highestScore=RecordManager.byteArrayToInt(RecordManager.load("hs_rwb"));
                highestScoreCasino=RecordManager.byteArrayToInt(RecordManager.load("hs_rwb_casino"));
            }
        } catch (Exception e) { }
    }

    /**
     * Each score is saved as a 4-byte int. If the first save throws, the second is skipped, and
     * the failure is ignored.
     */
    public void saveHighestScore() {
        try {
            RecordManager.save(highestScore, "hs_rwb");
            RecordManager.save(highestScoreCasino, "hs_rwb_casino");
        } catch (Exception e) {  }
    }

    public int getHighestScore() {
        return (casinoPlayStyle) ? highestScoreCasino : highestScore;
    }

    public void setHighestScore(int s) {
        if (casinoPlayStyle) {
            highestScoreCasino=s;
        } else {
            highestScore=s;
        }
    }

    /**
     * Layout: for each reel an int position, an int previous position and a boolean hold (9
     * bytes), then nudges and holds as ints, 35 bytes in all. fromByteArray must read in this same
     * order.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);

        try {
            for(int i=0;i<3;i++) {
                os.writeInt(reelLookupPosition[i]);
                os.writeInt(prevReelLookupPosition[i]);
                os.writeBoolean(holdReels[i]);
            }
            os.writeInt(nudgesAvailable);
            os.writeInt(holdsAvailable);
        } catch (Exception e) {
        }

        return baos.toByteArray();
    }

    /**
     * Fields are applied as they are read, so data cut short leaves the remaining fields unchanged
     * and the error is ignored.
     */
    public void fromByteArray(byte[] data) {
        if (data==null) {
            return;
        }

        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));

        try {
            for(int i=0;i<3;i++) {
                reelLookupPosition[i]=is.readInt();
                // result is rebuilt from the restored row because it is not stored. prevResult is
                // not rebuilt.
                result[i]=REEL[REEL_LOOKUP[reelLookupPosition[i]][i]][REEL_ITEM];
                prevReelLookupPosition[i]=is.readInt();
                holdReels[i]=is.readBoolean();
            }
            nudgesAvailable=is.readInt();
            holdsAvailable=is.readInt();
        } catch (Exception e) {
        }
    }


    /**
     * Lookup rows used by reset; each must be below 64.
     */
    private static final int[] INITIAL_REEL_POSITION={45,9, 29};
}
