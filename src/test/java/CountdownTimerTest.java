/*
 * Checks that CountdownTimer times its period from the first isElapsed call, not from
 * construction, starts a new period whenever it reports elapsed, and treats a zero period as
 * elapsed at once.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class CountdownTimerTest
{
	@Test
	public void theFirstCallStartsThePeriodAndAnElapsedTimerStartsAnother() throws Exception
	{
		CountdownTimer timer = new CountdownTimer(150L);
		Thread.sleep(200);
		assertFalse(timer.isElapsed(), "the period starts at the first call");
		Thread.sleep(200);
		assertTrue(timer.isElapsed());
		assertFalse(timer.isElapsed(), "a new period has begun");
		assertTrue(new CountdownTimer(0L).isElapsed());
	}

}
