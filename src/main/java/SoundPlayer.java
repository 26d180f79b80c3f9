import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
* Provides an audio interface for both background sounds, music clips and SFX.
*/
public final class SoundPlayer
{
	/**
	* The singleton's instance.
	*/
	private static SoundPlayer instance;

    private Player player;
    private VolumeControl volume;

	/**
	* Private empty constructor to prevent external instantiation.
	*/
	private SoundPlayer()
	{

	}

	/**
	* Singleton instantiator.
	* @return an instance of SoundPlayer.
	*/
	public static final SoundPlayer getInstance()
	{
		// Lazily instantiate singleton
		if(instance == null)
		{
			// Not synchronized; this relies on the first call coming from the single initialize()
			// path.
			instance = new SoundPlayer();

		}

		return instance;

	}

	/**
	* Plays a short middle C beep tone.
	*/
	public final void playBeep()
	{
		try
		{
			// MIDI note 60 for 250 ms at volume 50.
			Manager.playTone(60, 250, 50);

		}
		catch (Exception e)
		{
			System.out.println(e);
		}

	}

	/**
	* Plays a short middle C tone.
	*/
	public final void playTone()
	{
		try
		{
			Manager.playTone(60, 250, 50);

		}
		catch (Exception e)
		{
			System.out.println(e);
		}

	}

	/**
	* Plays a MIDI track from resources. Stops and closes any music that is
    * already playing first.
    * @param midiResourceName the name of the music file to play.
	*/
	public final void playMusic(String midiResourceName)
	{
		try
		{
    		// Clean up existing music
			this.stopMusic();

            // Load and initialize as MIDI
			String trackName = "/res/" + midiResourceName + ".mid";

            // createPlayer returns null on failure; realize() then throws, and the general catch
            // handles it.
            player = this.createPlayer(trackName, "audio/midi");
            player.realize();

            // Reduce volume of background music
			volume = (VolumeControl)player.getControl("VolumeControl");
			
            if(volume != null)
            {
            	// Level 40 on the 0 to 100 scale.
            	volume.setLevel(40);

        	}

			// Start playing
			this.restart(player);

		}
		catch (Exception e)
		{
			System.out.println(e);
		}

	}

	/**
    * Stops an already playing piece of background music and closes the player.
    * Use with care!
    */
	public final void stopMusic()
    {
        try
        {
            if(player != null)
            {
                // Steps down one state at a time: STARTED to PREFETCHED to REALIZED, then close.
                if(player.getState() == Player.STARTED)
                {
                    player.stop();
                }

                if(player.getState() == Player.PREFETCHED)
                {
                    player.deallocate();
                }

                if(player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED)
                {
                    player.close();
                }
            }

            player = null;
        }
        catch (MediaException e)
        {
            // The reference is dropped even when stopping fails, so the next play starts fresh.
            player = null;
        }

    }

	/**
	* Seeks forward a media clip from the begining and starts it.
	* @param p the clip to restart.
	*/
	private final void restart(Player p)
	{
		if(p != null)
		{
			try
			{
                p.stop();
				// Rewinds so repeated plays start from the beginning.
				p.setMediaTime(0L);
				p.start();

			}
			catch (MediaException e)
			{
				System.out.println(e);
			}

        }

	}

	/**
    * Generates a new player from a supplied media resource.
    * @param trackName the resource path of the track to play.
    * @param contentType the content type associated with the input file.
    * @return a new player, or <strong>null</strong> if it could not be created.
    */
    private final Player createPlayer(String trackName, String contentType)
    {
        Player tempPlayer = null;

        try
        {
            // Create player and prefetch to minimize delay
            InputStream resource = this.getClass().getResourceAsStream(trackName);
            tempPlayer = Manager.createPlayer(resource, contentType);

			// Prefetch resources
			tempPlayer.prefetch();

        }
        catch (IOException e)
        {
			System.out.println(e);
        }
        catch (MediaException e)
        {
			System.out.println(e);
        }

        return tempPlayer;

    }

}
