import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest
{

    @Test
    public void exitOpEndsTheLoopAndTheMidlet() throws Exception
    {
        Phone.start();
        final MIDlet midlet = CGame.midlet;
        Phone.load(63, 24);
        Phone.frames(1);
        assertFalse(CGame.running);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    // The MIDlet is gone by now; the fault stops the game as the exit op does.
    @Test
    public void scriptFaultStopsTheGame()
    {
        CGame.running = true;
        Phone.load(63, 9, 30, 0, 11, 31);       // a random number below 0
        Phone.frames(1);
        assertFalse(CGame.running);
        assertEquals(0, Phone.var(31));
    }
}
