/**
 * Repeating millisecond countdown polled through isElapsed; each period starts on the first poll
 * after the previous one ended.
 */
public final class CountdownTimer
{
    public long duration;

    private long endTime;
    private long now;
    public boolean finished;

	public CountdownTimer(long duration)
	{
        this.duration = duration;

	}

    public final boolean isElapsed()
    {
        now = System.currentTimeMillis();

        // Delayed start up
        if(this.endTime == 0L)
        {
            this.endTime = now + this.duration;

        }

		if(now >= this.endTime)
		{
            // Zero marks no running period, so the next poll starts a fresh one.
            this.endTime = 0L;
			return true;
		}

		return false;

    }

}
