/*
 * Persists game settings as text records in the record store named bsdata: record 1 holds the
 * sound flag and record 2 a value saved as a string, seeded as "0". The setters and getters
 * address records by the fixed IDs 1 and 2, which works because the first two records added to a
 * store get those IDs in insertion order. Errors are printed, not thrown. destroyApp saves the
 * sound flag before calling closeStore.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage
{
    private RecordStore store = null;

    public RecordStorage()
    {
        try
        {
            // Fetch game data store
            store = RecordStore.openRecordStore("bsdata", true);
        
            // A new store gets the sound flag first so it takes ID 1, then the value record as ID
            // 2; reversing these calls would swap what the getters read.
            if(store.getNumRecords() == 0)
            {
				// Game data store is empty
                this.addTrueRecord();
                this.addDefaultRecord();

            }

        }
        catch(RecordStoreException e)
		{
			System.out.println(e);
			e.printStackTrace();

        }

    }

    public final void addTrueRecord()
    {
        try
        {
            byte[] record = "true".getBytes();
            store.addRecord(record, 0, record.length);

        }
        catch(RecordStoreException e)
        {
			System.out.println(e);
			e.printStackTrace();

        }

    }

    public final void saveSoundFlag(String soundFlag)
    {
        try
        {
            byte[] record = soundFlag.getBytes();
            store.setRecord(1, record, 0, record.length);

        }
        catch(RecordStoreException e)
        {
			System.out.println(e);
			e.printStackTrace();

        }

    }

    public final boolean readSoundFlag()
    {
        try
        {
            byte[] bytes = new byte[5];

            // A record longer than the five-byte default buffer, which fits "false", gets a buffer
            // of its exact size so getRecord has room to copy it.
            if(store.getRecordSize(1) > bytes.length)
            {
                bytes = new byte[store.getRecordSize(1)];

            }

            int numBytes = store.getRecord(1, bytes, 0);
            String flag = new String(bytes, 0, numBytes);

            // The comparison ignores case; a missing record or any error falls through to false.
            if(flag.toLowerCase().equals("true"))
            {
                return true;
            }
        }
        catch (Exception ex)
        {
			System.err.println(ex.toString());
        }

        return false;
    }

    public final void addDefaultRecord()
    {
        try
        {
            byte[] record = "0".getBytes();
            store.addRecord(record, 0, record.length); 

        }
        catch(RecordStoreException e)
		{
			System.out.println(e);
			e.printStackTrace();

		}

    }

    public final void saveValue(String value)
    {
        try
        {
            byte[] record = value.getBytes();		
            store.setRecord(2, record, 0, record.length);

        }
        catch(RecordStoreException e)
        {
			System.out.println(e);
			e.printStackTrace();

        }

    }

    public final String readValue()
    {
        try
        {
            byte[] bytes = new byte[5];

            if(store.getRecordSize(2) > bytes.length)
            {
                bytes = new byte[store.getRecordSize(2)];

            }

            int numBytes = store.getRecord(2, bytes, 0);
            return new String(bytes, 0, numBytes);

        }
        catch (Exception ex)
        {
			System.err.println(ex.toString());
        }

        // Returned when record 2 cannot be read, matching the seeded default.
        return "0";

    }

    public final void closeStore()
    {
        try
        {
            store.closeRecordStore();

        }
        catch(Exception e)
        {
			System.err.println(e.toString());
        }

    }

}
