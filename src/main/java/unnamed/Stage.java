package unnamed;

/**
 * Holds one level's layout, time limit in milliseconds, item count and tier.
 */
public final class Stage
{
	public String[] layout;
	public int timeLimit;
	public byte itemCount;
	public byte tier;
	
	public Stage( String[] layout, int timeLimit, byte itemCount, byte tier )
	{
		this.layout = layout;
		this.timeLimit = timeLimit;
		this.itemCount = itemCount;
		this.tier = tier;
	}
}
