/*
 * Checks that a script which opens a URL text reports that URL through the emulator's message
 * listener and stops the game. It records every message text, starts the game, loads the script as
 * actor 0, runs one frame, and then waits for the MIDlet to be torn down.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class LinkTest
{

    @Test
    public void moreGamesLinkOpensTheUrlAndExits() throws Exception
    {
        final Vector shown = new Vector();
        Message.addListener((level, title, text, thrown) -> shown.addElement(text));
        Phone.start();
        // Taken before the frame runs, so that the wait below polls this same MIDlet.
        final MIDlet midlet = CGame.midlet;
        Phone.load(
            63, 239, 2, 21, 30,                 // 0: text 0 = the /gmg URL; v30 = flag
            63, 240, 126, 2,                    // 5: open text 0
            17);
        Phone.frames(1);
        assertEquals(1, Phone.var(30));
        assertEquals("http://localhost/games", Engine.getText(0));
        assertFalse(CGame.running);
        // Polls every 25 ms, up to 200 times, and fails with "timed out" if the context remains.
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        assertTrue(shown.toString().indexOf("http://localhost/games") >= 0);
    }
}
