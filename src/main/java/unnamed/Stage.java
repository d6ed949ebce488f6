package unnamed;

/**
 * Holds one level's layout, time limit in milliseconds, grid size and tier.
 */
public final class Stage
{
	public String[] layout;
	public int timeLimit;
	public byte gridSize;
	public byte tier;
	
	public Stage( String[] layout, int timeLimit, byte gridSize, byte tier )
	{
		this.layout = layout;
		this.timeLimit = timeLimit;
		this.gridSize = gridSize;
		this.tier = tier;
	}
}
