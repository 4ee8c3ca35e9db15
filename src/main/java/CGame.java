/*
 * Run sets the screen size, loads the texts and starts the game, then loops until running is
 * false, stepping actors only in mode 2. newFrame marks a stepped frame, so paint, which waits for
 * GameState.started, can tell whether there is a new frame to draw. Keys reach GameState as game
 * actions, but only those above 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's canvas and its loop: a frame of scripts every 50 ms.
class CGame extends Canvas implements Runnable
{

    public static boolean running = true;
    public static SoundPlayer sound;
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    public static GameMidlet midlet;
    private boolean newFrame;

    public void run()
    {
        Engine.screenWidth = getWidth();
        Engine.screenHeight = getHeight();
        Engine.loadTexts(ScriptVm.textFileName);
        ScriptVm.startGame(null);
        while(running)
        {
            // Checked on every pass, so a change of Engine.displayMode takes effect within one
            // frame; nonzero means full screen.
            setFullScreenMode(Engine.displayMode != 0);
            if(GameState.mode == 2)
            {
                ScriptVm.updateActors();
                newFrame = true;
            }
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException e) { }
        }
        // Reached once running is false, so clearing that flag ends the MIDlet as well as the
        // loop.
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g)
    {
        if(!GameState.started)
            return;
        // true paints the last frame again.
        ScriptVm.render(g, !newFrame || !Engine.drawnThisFrame);
        newFrame = false;
    }

    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        if(action > 0)
            GameState.keyPressed(action);
    }

    protected void keyReleased(int keyCode)
    {
        int action = getGameAction(keyCode);
        if(action > 0)
            GameState.keyReleased(action);
    }

    protected void sizeChanged(int w, int h)
    {
        Engine.screenWidth = w;
        Engine.screenHeight = h;
        if(GameState.started)
            Engine.resetEngine();
    }
}
