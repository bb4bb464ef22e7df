/*
 * Plays one MIDI resource at a time through a single shared Player, subject to a global music
 * on/off flag. Each play method stops the current player, creates a new one through createPlayer,
 * which registers the single listener instance, starts it and sets volume 80. playerUpdate closes
 * players that stop or end and clears currentPlayer when the closed one is current. init must run
 * first, since createPlayer uses the stored MIDlet and listener.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class MusicPlayer implements PlayerListener
{
    private static MIDlet midlet;
    private static boolean musicEnabled = true;
    private static MusicPlayer instance;
    /**
     * The player most recently started. It is cleared by stopPlayer or by the listener when that
     * player stops or ends.
     */
    private static Player currentPlayer = null;

    public static void init(MIDlet midlet)
    {
        MusicPlayer.midlet = midlet;
        instance = new MusicPlayer();
    }

    
    private static Player createPlayer(String name) throws IOException, MediaException
    {
    	// Class.getResourceAsStream resolves the name against the MIDlet subclass, so a name
    	// without a leading slash is relative to that class's package.
    	Player player = Manager.createPlayer(midlet.getClass().getResourceAsStream(name), "audio/midi" );
        player.addPlayerListener(instance);
        return player;
    }

    public static void setMusicEnabled(boolean enabled)
    {
        musicEnabled = enabled;

        // Disabling only stops the player, and the STOPPED event then makes playerUpdate close it
        // and clear the field. Enabling does not restart anything.
        if (!enabled)
        {
            if (currentPlayer != null)
            {
                try
                {
                    currentPlayer.stop();
                }
                catch (Exception e) { }
            }    
        }
	}

    public static void playTitle()
    {
        if (!musicEnabled) return;
        
        try 
        {
            // The stopped player is closed later by its STOPPED event. Because currentPlayer is
            // replaced first, that event finds p != currentPlayer and leaves the new player alone.
            if (currentPlayer != null) currentPlayer.stop();
            currentPlayer = createPlayer("title.mid");
            currentPlayer.start();
            VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100.
            if (vc != null) vc.setLevel(80);
        }
        catch (Exception e) { }
    }

    public static void stopMusic()
    {
        stopPlayer();
    }

    public static void stopPlayer()
    {
        if (currentPlayer != null)
        {
            try 
            { 
                currentPlayer.stop(); 
            }
            catch (Exception e) { }
            // Cleared at once here, so a later STOPPED event for this player only closes it.
            currentPlayer = null;
        }
    }

    public static void playWinner()
    {
        if (!musicEnabled) return;
        
        try 
        {
            if (currentPlayer != null) currentPlayer.stop();
            currentPlayer = createPlayer("winner.mid");
            currentPlayer.start();
            VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");
            if (vc != null) vc.setLevel(80);
        }
        catch (Exception e) { }
    }
    
    public static void playLoser()
    {
        if (!musicEnabled) return;
        
        try 
        {
            if (currentPlayer != null) currentPlayer.stop();
            currentPlayer = createPlayer("loser.mid");
            currentPlayer.start();
            VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");
            if (vc != null) vc.setLevel(80);
        }
        catch (Exception e) { }
    }

    public static void playGo()
    {
        if (!musicEnabled) return;
        
        try 
        {
            if (currentPlayer != null) currentPlayer.stop();
            currentPlayer = createPlayer("go.mid");
            currentPlayer.start();
            VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");
            if (vc != null) vc.setLevel(80);
        }
        catch (Exception e) { }
    }

    public static void playReadySet()
    {
        if (!musicEnabled) return;
        
        try 
        {
            if (currentPlayer != null) currentPlayer.stop();
            currentPlayer = createPlayer("readyset.mid");
            currentPlayer.start();
            VolumeControl vc = (VolumeControl)currentPlayer.getControl("VolumeControl");
            if (vc != null) vc.setLevel(80);
        }
        catch (Exception e) { }
    }

    public final void playerUpdate(Player p, String event, Object data)
    {
        if ((event == PlayerListener.END_OF_MEDIA &&
             p.getState() != Player.STARTED) ||
            (event == PlayerListener.STOPPED))
        {
            // The reference check keeps a late event from an older player from clearing the newer
            // one.
            if (p == currentPlayer) currentPlayer = null;
            p.close();
        }
    }
 }
