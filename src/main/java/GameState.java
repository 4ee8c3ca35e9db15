/*
 * Each key action is recorded three ways: an event flag set on press, a hold deadline in timers,
 * and a bit in inputState while the key is held. openScreen swaps the game for a List of texts,
 * and commandAction swaps the game back with the choice in selectedIndex.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Keys, pause and menu screens. mode: 2 scripts run each frame, 1 paused, 0 a screen is shown.
class GameState implements CommandListener
{

    public static boolean started;
    public static int mode = 2;
    public static int frameCount;
    public static int[] events = new int[32];
    public static int[] timers = new int[32];
    public static int selectedIndex;
    public static int inputState;
    private static Displayable game;

    public static void keyPressed(int action)
    {
        // While paused, a key only resumes the game and records nothing.
        if(mode == 1)
        {
            togglePause(true);
            return;
        }
        events[action] = 1;
        // The hold deadline: timer tests see it ripe once the key is held 10 frames.
        timers[action] = frameCount + 10;
        inputState |= 1 << action;
    }

    public static void keyReleased(int action)
    {
        // The event flag is not cleared on release; that is left to the script.
        timers[action] = 0;
        inputState &= ~(1 << action);
    }

    public static void togglePause(boolean byKey)
    {
        if(mode == 2)
            mode = 1;
        else
        if(mode == 1)
            mode = 2;
    }

    public static void openScreen(int n)
    {
        List list = new List(null, List.IMPLICIT);
        // Takes texts from n onward until the first empty text or the end of the table.
        for(int i = n; i < Engine.textCache.length && Engine.textLength(i) > 0; i++)
            list.append(Engine.getText(i), null);
        list.setCommandListener(new GameState());
        Display display = Display.getDisplay(CGame.midlet);
        // The game screen is kept so that commandAction can return to it.
        game = display.getCurrent();
        display.setCurrent(list);
        mode = 0;
    }

    public void commandAction(Command command, Displayable screen)
    {
        selectedIndex = ((List)screen).getSelectedIndex();
        Display.getDisplay(CGame.midlet).setCurrent(game);
        mode = 2;
    }
}
