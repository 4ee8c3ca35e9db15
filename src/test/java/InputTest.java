/*
 * Checks key handling through the game canvas: a fire event is taken once, holds are timed over
 * frames, a key ends a pause, and a menu returns the chosen entry to the script.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class InputTest
{

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    /**
     * keyPressed takes key codes and maps them back with getGameAction, so tests turn each action
     * into the device's code.
     */
    static int key(int action)
    {
        return Phone.game().getKeyCode(action);
    }

    @Test
    public void fireKeyIsSeenForOneFrame()
    {
        Phone.load(
            22,                                 // 0: label
            19, -8 & 0xff, 7, 0,                // 1: fire clear: on to 7
            11, 52,                             // 5: v52++
            63, 54, 8, 14, 0,                   // 7: fire: call 14, consuming it
            17, 13,                             // 12: yield, loop
            11, 51, 15);                        // 14: v51++, return
        // One frame before the press leaves the script waiting at the fire test.
        Phone.frames(1);
        Phone.game().keyPressed(key(Canvas.FIRE));
        Phone.frames(2);
        // Each counter is 1 after two frames: the press was taken once by the call at 7 and
        // consumed, so the next frame finds fire clear again.
        assertEquals(1, Phone.var(51));
        assertEquals(1, Phone.var(52));
    }

    @Test
    public void keyHeldTenFramesAndHeldKeys()
    {
        Phone.load(
            22,                                 // 0: label
            46, -8 & 0xff, 10, 0,               // 1: until fire is held 10 frames, on to 10
            63, 55, 8, 16, 0,                   // 5: then call 16, clearing its timer
            63, 165, 21, 56,                    // 10: v56 = held keys
            17, 13,                             // 14: yield, loop
            11, 55, 15);                        // 16: v55++, return
        // Both keys are pressed before any frame, so the hold deadline is 10 frames from now.
        Phone.game().keyPressed(key(Canvas.RIGHT));
        Phone.game().keyPressed(key(Canvas.FIRE));
        Phone.frames(9);
        // After 9 frames the hold is not ripe yet, the held keys show one bit per action, and the
        // fire event has been cleared.
        assertEquals(0, Phone.var(55));
        assertEquals(1 << Canvas.RIGHT | 1 << Canvas.FIRE, Phone.var(56));
        assertEquals(0, GameState.events[Canvas.FIRE]);
        // Two more frames pass the deadline, so the call runs once.
        Phone.frames(2);
        assertEquals(1, Phone.var(55));
        Phone.game().keyReleased(key(Canvas.RIGHT));
        Phone.frames(1);
        // Releasing right drops only its own bit.
        assertEquals(1 << Canvas.FIRE, Phone.var(56));
        // Fire is still held, but with its timer cleared the call does not run again.
        assertEquals(1, Phone.var(55));
    }

    @Test
    public void pauseUntilAKeyResumes() throws Exception
    {
        Phone.load(
            52,                                 // 0: pause
            22, 11, 57, 17, 13);                // 1: v57++ each frame
        GameState.mode = 2;
        Phone.waitFor(() -> Phone.var(57) > 0);
        // Six passes of the 50 ms loop; a count still at 1 shows that actors are not stepped while
        // paused.
        Thread.sleep(300L);
        assertEquals(1, GameState.mode);
        assertEquals(1, Phone.var(57));
        Phone.game().keyPressed(key(Canvas.FIRE));
        // In mode 1 GameState.keyPressed only resumes, so no fire event is recorded.
        assertEquals(0, GameState.events[Canvas.FIRE]);
        // Counting goes on after the resume.
        Phone.waitFor(() -> Phone.var(57) > 2);
        Phone.hold();
    }

    @Test
    public void menuShowsTextsAndTheScriptGoesOnWithTheChoice() throws Exception
    {
        Phone.load(
            63, 124, "test.txt",                // 0: texts
            63, 35, 1,                          // 11: menu of texts 1, 2
            17,                                 // 14: yield
            63, 84, 58,                         // 15: v58 = chosen entry
            17, 5, 18, 0);                      // 18: yield, loop
        CGame game = Phone.game();
        Phone.frames(1);
        final Display display = Display.getDisplay(CGame.midlet);
        // The menu is put up from the game thread, so the test waits for it.
        Phone.waitFor(() -> display.getCurrent() instanceof List);
        List menu = (List)display.getCurrent();
        // The list stops at the first empty text, here after texts 1 and 2.
        assertEquals(2, menu.size());
        assertEquals("Options", menu.getString(1));
        DisplayAccess phone = MIDletBridge.getMIDletAccess(CGame.midlet).getDisplayAccess();
        // Keys go through the emulator's display to the List: down selects entry 1 and fire
        // chooses it.
        phone.keyPressed(game.getKeyCode(Canvas.DOWN));
        phone.keyPressed(game.getKeyCode(Canvas.FIRE));
        Phone.waitFor(() -> Phone.var(58) == 1);
        Phone.hold();
        // commandAction has put the game canvas back.
        assertSame(game, display.getCurrent());
    }
}
