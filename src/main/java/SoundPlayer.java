/*
 * The single current Player is kept in player. play closes it through stop before opening another,
 * and a missing file or a failed start leaves player null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the game's sounds, resource /<n>.mid, one at a time.
class SoundPlayer
{

    Player player;

    public void play(int n)
    {
        stop();
        InputStream in = Engine.openResource(new StringBuffer().append("/").append(n).append(".mid").toString());
        if(in == null)
            return;
        try
        {
            player = Manager.createPlayer(in, "audio/midi");
            player.start();
        }
        catch(Exception e)
        {
            // A phone without sound plays nothing.
            player = null;
        }
    }

    public void stop()
    {
        if(player == null)
            return;
        try
        {
            // A failure to stop is ignored, so the player is still closed and released.
            player.stop();
        }
        catch(Exception e) { }
        player.close();
        player = null;
    }
}
