import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the game in a headless MicroEmulator, as the README's command does in a
// window, then holds its loop (mode 0, as a shown screen does) so that a test runs frames itself.
class Phone
{

    static void start() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        waitFor(() -> GameState.frameCount > 2);
        hold();
    }

    // Ends the game's loop, and with it the MIDlet, so that the test alone runs frames, even
    // through loadLevel, which sets mode 2.
    static void endLoop() throws Exception
    {
        final MIDlet midlet = CGame.midlet;
        CGame.running = false;
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null);
        CGame.running = true;
    }

    static void hold() throws Exception
    {
        GameState.mode = 0;
        Thread.sleep(200L);
    }

    static CGame game()
    {
        return (CGame)Display.getDisplay(CGame.midlet).getCurrent();
    }

    // Starts a script as actor 0, as loadLevel does with a script entry. A String stands for its
    // bytes and a 0 terminator.
    static void load(Object... code)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int i = 0; i < code.length; i++)
            if(code[i] instanceof String)
            {
                byte[] chars = ((String)code[i]).getBytes();
                out.write(chars, 0, chars.length);
                out.write(0);
            } else
            {
                out.write(((Integer)code[i]).intValue());
            }
        ScriptVm.scriptData = out.toByteArray();
        Arrays.fill(ScriptVm.globals, 0);
        ScriptVm.resetActors();
        ScriptVm.actors[0].layer = -1;
    }

    static void frames(int n)
    {
        for(int i = 0; i < n; i++)
            ScriptVm.updateActors();
    }

    // A global script variable.
    static int var(int i)
    {
        return ScriptVm.globals[i];
    }

    // A pixel of the frame the last updateActors made, as 0xRRGGBB.
    static int pixel(int x, int y)
    {
        return pixel(Engine.targets[ScriptVm.savedTarget], x, y);
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // What the canvas shows: the frame that render paints.
    static Image screen()
    {
        Image screen = Image.createImage(Engine.screenWidth, Engine.screenHeight);
        ScriptVm.render(screen.getGraphics(), true);
        return screen;
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        for(int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(25L);
        if(!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }
}
