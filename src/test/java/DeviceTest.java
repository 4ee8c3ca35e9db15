/*
 * Tests the game on the phone emulator through the Phone helper. Each test loads script bytes,
 * runs a number of frames, and checks script variables, the sound player or the screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceTest
{

    /**
     * Runs once before all the tests of this class.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void saveOutlivesARestart()
    {
        Phone.load(
            63, 2, 100, 3,                      // 0: save buffer short 3 = 100
            63, 38, 21, 30,                     // 4: save; v30 = flag
            17,                                 // 8: yield
            63, 39, 21, 31,                     // 9: load; v31 = flag
            63, 3, 32, 3,                       // 13: v32 = save buffer short 3
            17, 5, 17, 0);                      // 17: yield, loop
        // The first frame runs to the first yield, saving a buffer whose short 3 holds 100.
        Phone.frames(1);
        assertEquals(1, Phone.var(30));
        ScriptVm.saveBuffer = new byte[32];     // a restart starts with an empty buffer
        // With the buffer replaced, the 100 read back can only come from the saved copy.
        Phone.frames(1);
        assertEquals(1, Phone.var(31));
        assertEquals(100, Phone.var(32));
    }

    @Test
    public void soundPlaysStopsAndTurnsOffAndOn()
    {
        Phone.load(
            63, 5, 1,                           // 0: play sound 1
            17, 63, 41, 0,                      // 3: yield; sound off
            63, 5, 1,                           // 7: play: ignored
            17, 63, 41, 1,                      // 10: yield; sound on
            63, 5, 1,                           // 14: play
            17, 5, 17, 0);                      // 17: yield, loop
        Phone.frames(1);
        // Kept so its state can still be checked after CGame.sound.player is cleared.
        Player player = CGame.sound.player;
        assertEquals(Player.STARTED, player.getState());
        // Turning sound off closes the sound that is playing, and the play that follows is
        // ignored, so player stays null.
        Phone.frames(1);
        assertEquals(Player.CLOSED, player.getState());
        assertNull(CGame.sound.player);
        Phone.frames(1);
        assertEquals(Player.STARTED, CGame.sound.player.getState());
        // Stops the sound so that it does not outlive the test.
        CGame.sound.stop();
    }

    @Test
    public void fullScreenAndBack() throws Exception
    {
        // The normal height, kept to compare with the full-screen height.
        int height = Engine.screenHeight;
        Phone.load(
            63, 229, 255, 0, 255, 0,            // 0: clear colour magenta
            63, 30, 1,                          // 6: full screen
            22, 17, 13);                        // 9: yield, loop
        GameState.mode = 2;
        // Full screen counts as reached once sizeChanged has grown the height.
        Phone.waitFor(() -> Engine.screenHeight > height);
        Phone.hold();
        Image screen = Phone.screen();
        assertEquals(Engine.screenHeight, Engine.targets[0].getHeight());
        // The bottom row lay outside the normal screen, so magenta there shows the new targets
        // were cleared at full size.
        assertEquals(0xff00ff, Phone.pixel(screen, 0, Engine.screenHeight - 1));
        Phone.load(63, 30, 0, 22, 17, 13);
        GameState.mode = 2;
        Phone.waitFor(() -> Engine.screenHeight == height);
        Phone.hold();
        assertEquals(height, Engine.targets[0].getHeight());
    }
}
