/**
 * Base for slot machines, holding the shared random source.
 */
public abstract class Machine 
{
	private java.util.Random rnd = null;
	
	public abstract void reset();	
	
    public abstract void spin();

    public abstract void finishSpin();
    
    //--- returns the symbol on the specified reel at the current position.  'reelPosOffset' offsets from this
    //	position, wrapping around the reel.
    public abstract int getReelSymbol(int reelNum,int reelPosOffset);
    
    public abstract int getPreviousReelSymbol(int reelNum,int reelPosOffset);
    
    public abstract int getPayout(int nCoins);

    public abstract String getName();
    
    public abstract String getDescription();
    
    public abstract String getHint();

    public abstract String getResourceFolder();
    
    public abstract int getNumSymbols();
	
    public abstract boolean supportsHolds();	// whether holds are offered in the current play style
	
	//--- should be 0 for straight casino style machines
    public abstract int numHoldsAvailable();
    
    public abstract void toggleHold(int reelNum);
    public abstract boolean reelHeld(int reelNum);
    
    //--- should be 0 for straight casino style machines
    public abstract int numNudgesAvailable();
    
    public abstract void setMachineCasinoStyle(boolean casinoStyle);
    
    public abstract void loadHighestScore();
    public abstract void saveHighestScore();
    
    public abstract boolean supportsNudges();

	public abstract boolean nudge(int reelNum);
    
    public abstract int getHighestScore();
    public abstract void setHighestScore(int s);
    
    public abstract byte[] toByteArray();
    public abstract void fromByteArray(byte[] data);

    /**
     * The first call creates the generator with a default seed. Later calls reseed it with the
     * current millis, so two calls in the same millisecond give the same sequence.
     */
    public void seedRandom()
    {
    	if(rnd==null)
    		rnd = new java.util.Random();
    	else
    		rnd.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns 0..max-1 for positive max, with Math.abs folding negative remainders into range. max
     * 0 returns 0 rather than dividing by zero.
     */
    public int random(int max)
    {
      	if(rnd==null)
    		rnd = new java.util.Random();
      	if(max==0) return 0;
    	return Math.abs(rnd.nextInt()%max);
    }

}
