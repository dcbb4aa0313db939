package game2;

/** A golfer on the course; slot 0 of the players is the character standing by the hole */
public final class Player
{
	public String	name;

	// feet position, in fixed world pixels
	public int		posX;
	public int		posY;

	// stroke count on the current hole
	public int		strokes;
	public boolean	finished;

	// saved state of the shared ball sprite
	public int		animState;
	public long		animTime;

	// strokes per hole, and the total against par
	public int[]	scores	= new int[9];
	public int		totalScore;

	/** Places the player on the course, ready to play */
	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
		finished = false;
	}

	/** Writes the finished hole into the score card */
	public final void recordHole(int hole, int par, boolean timed)
	{
		scores[hole] = strokes;
		totalScore += strokes - par;
	}
}
