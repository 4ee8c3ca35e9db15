/*
 * startApp puts a new CGame on the display and runs its loop on its own thread, once only;
 * destroyApp ends that loop by clearing CGame.running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that starts the game.
public class GameMidlet extends MIDlet
{

    protected void startApp()
    {
        if(CGame.midlet != null)
            return;
        CGame.midlet = this;
        CGame game = new CGame();
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        CGame.running = false;
    }
}
