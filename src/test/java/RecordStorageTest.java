/*
 * Checks the two records that a first start writes to an empty store, the sound flag and the
 * highest cleared level, and that RecordStorage reads and rewrites those same records.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class RecordStorageTest
{
	@AfterEach
	public void stop()
	{
		Phone.stop();
	}

	@Test
	public void theFirstRunWritesSoundOnAndLevelZeroAndBothReadBack() throws Exception
	{
		// The game's first start on an empty record store.
		Phone.start();
		assertEquals("true", Phone.record(1));
		assertEquals("0", Phone.record(2));

		RecordStorage storage = new RecordStorage();
		// A RecordStorage created after the game has started reuses the existing records instead
		// of adding two more.
		assertEquals(2, RecordStore.openRecordStore("bsdata", false).getNumRecords(), "no second set of records");
		assertTrue(storage.readSoundFlag());
		storage.saveSoundFlag("false");
		assertFalse(storage.readSoundFlag());
		// "TRUE" reads as on, so the flag text is compared without regard to case.
		storage.saveSoundFlag("TRUE");
		assertTrue(storage.readSoundFlag());
		storage.saveValue("39");
		assertEquals("39", storage.readValue());
		// Six characters here check that longer values are read back whole.
		storage.saveValue("123456");
		assertEquals("123456", storage.readValue(), "a value longer than the first buffer");
	}

}
