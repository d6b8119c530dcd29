/*
 * Immutable value for one killed grid job: its id, a username, a kill time and a forced-kill
 * count. All four are fixed at construction, and the count is a byte, so it ranges from -128 to
 * 127.
 */
package execution.grid;

public class GridKilledJob
{
	public GridKilledJob(String jobId, String username, long killTime, byte numForceKills)
	{
		this.jobId		 = jobId;
		this.username = username;
		this.killTime	= killTime;
		this.numForceKills = numForceKills;
	}
	
	public String getJobId()
	{
		return jobId;
	}
	
	public long getKillTime()
	{
		return killTime;
	}
	
	public String getUsername()
	{
		return username;
	}
	
	public byte getNumForceKills()
	{
		return numForceKills;
	}
	
	private final String jobId;
	private final String username;
	private final long 	 killTime;
	private final byte   numForceKills;
}
