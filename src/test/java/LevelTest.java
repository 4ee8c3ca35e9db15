/*
 * Checks level loading and map drawing with test resources. Each test loads the level script, then
 * its own script, runs frames, and reads screen pixels or engine state. The asserted colours are
 * those of the test images at those points.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest
{

    // Names a tileset, backdrop map, stage with its map, overlay and level file, then loads the
    // level. Its script is entry 0 of /allscripts1.bin; each test then starts its own.
    static final Object[] LEVEL = {
        63, 124, "test.txt",
        63, 16, "lvl",
        51, "tiles",
        48, "back",
        54, "stage",
        55, "stagemap",
        63, 0, "over",
        63, 11, 0};

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        Phone.endLoop();
    }

    /**
     * One frame is enough for the level script to load the level.
     */
    static void loadLevel()
    {
        Phone.load(LEVEL);
        Phone.frames(1);
    }

    @Test
    public void cameraShowsTheMapWithASpriteOnIt()
    {
        loadLevel();
        Phone.load(
            63, 62, 0, 0,                       // 0: camera jump to cell 0, 0
            22, 18, 50, 50, 0,                  // 4: at 50, 50
            25, 0,                              // 9: frame 0
            17, 13);                            // 11: yield, loop
        // Two frames let the camera jump and the sprite be drawn before any pixel is read.
        Phone.frames(2);
        assertEquals(0x00ffff, Phone.pixel(4, 8));   // tile 0's transparent half, masking the overlay
        assertEquals(0xffffff, Phone.pixel(12, 8));  // the overlay over tile 0
        assertEquals(0x0000ff, Phone.pixel(20, 8));  // the stage over tile 1
        assertEquals(0x00ff00, Phone.pixel(40, 8));  // tile 1
        assertEquals(0xffff00, Phone.pixel(50, 50)); // the sprite
        assertEquals(0x00ff00, Phone.pixel(58, 50));
    }

    @Test
    public void cameraStaysInsideTheMap()
    {
        loadLevel();
        Phone.load(63, 62, 19, 19, 17, 13);
        Phone.frames(2);
        // The map is 320 pixels each way, so the camera stops one screen short of the far edges;
        // on a 240 by 320 screen that gives cameraX 80 and cameraY 0.
        assertEquals(320 - Engine.screenWidth, Engine.cameraX);
        assertEquals(320 - Engine.screenHeight, Engine.cameraY);
        // The far corner tiles show the same overlay and transparent halves as tile 0 near the
        // origin.
        assertEquals(0xffffff, Phone.pixel(Engine.screenWidth - 4, Engine.screenHeight - 4));
        assertEquals(0x00ffff, Phone.pixel(Engine.screenWidth - 12, Engine.screenHeight - 4));
    }

    @Test
    public void spriteAnimates()
    {
        loadLevel();
        Phone.load(
            63, 62, 0, 0, 18, 50, 50, 0,        // 0: camera jump, at 50, 50
            43, 0, 2, 1, 1, 1,                  // 8: frames 0 and 1 in turn, then yield
            5, 8, 0);                           // 14: loop
        // Each frame shows the next of the two frames in turn: yellow, magenta, then yellow again.
        Phone.frames(1);
        assertEquals(0xffff00, Phone.pixel(50, 50));
        Phone.frames(1);
        assertEquals(0xff00ff, Phone.pixel(50, 50));
        Phone.frames(1);
        assertEquals(0xffff00, Phone.pixel(50, 50));
    }

    @Test
    public void labelShowsItsValueAndResets()
    {
        loadLevel();
        // Text 4 belongs to a label whose start value 7 was written by updateLabels when the level
        // loaded.
        assertEquals("7", Engine.getText(4));
        Phone.load(63, 250, 0, 42, 17, 63, 230, 17, 5, 7, 0);
        Phone.frames(1);
        // After the first frame the label's text shows 42; after the second frame, whose script
        // resets, it shows 7 again.
        assertEquals("42", Engine.getText(4));
        Phone.frames(1);
        assertEquals("7", Engine.getText(4));
    }

    @Test
    public void sameLevelAgainKeepsItsImagesAndResetsLabels()
    {
        loadLevel();
        // Kept to check that loading the same level again reuses these objects.
        Image tileset = Engine.tilesetImage;
        Image stage = Engine.stageImage;
        Image overlay = Engine.overlayImage;
        TileMap level = ScriptVm.tileMap;
        Phone.load(63, 250, 0, 42, 17);
        Phone.frames(1);
        loadLevel();
        // Loading again puts the label back to 7 but keeps each image and the TileMap itself.
        assertEquals("7", Engine.getText(4));
        assertSame(tileset, Engine.tilesetImage);
        assertSame(stage, Engine.stageImage);
        assertSame(overlay, Engine.overlayImage);
        assertSame(level, ScriptVm.tileMap);
    }

    @Test
    public void actorOutsideTheViewDoesNotRun()
    {
        loadLevel();
        Phone.load(
            63, 62, 0, 0,                       // 0: camera jump to cell 0, 0
            53, 17, 0,                          // 4: spawn child at 17
            17, 17,                             // 7: yield twice
            63, 62, 15, 15,                     // 9: camera jump to the child
            17, 5, 13, 0,                       // 13: yield, loop
            35, 232, 3, 232, 3,                 // 17: child: at 250, 250
            25, 0, 22, 11, 40, 17, 13);         // 22: frame 0; v40++ each frame
        // The child counts once in its first frame, stays at 1 while the view is at cell 0, 0, and
        // counts again in the frame the camera jumps to it.
        Phone.frames(1);
        assertEquals(1, Phone.var(40));
        Phone.frames(1);
        assertEquals(1, Phone.var(40));
        Phone.frames(1);
        assertEquals(2, Phone.var(40));
    }

    @Test
    public void withoutTilesetTheMapIsSixteenPixelTilesOverOneHundred()
    {
        // With '*' for each image name the tiles stay off, and the map is taken as 100 cells of 16
        // pixels.
        Phone.load(51, "*", 54, "*", 63, 0, "*", 63, 11, 0);
        Phone.frames(1);
        Phone.load(63, 62, 99, 99, 17, 13);
        Phone.frames(2);
        assertTrue(Engine.tilesDisabled);
        // 100 cells of 16 pixels make 1600, so the camera stops one screen width short: 1360 on a
        // 240-pixel screen.
        assertEquals(1600 - Engine.screenWidth, Engine.cameraX);
        // With tiles off, beginFrame leaves mapBuffer out, so the screen shows clearColor there.
        assertEquals(Engine.clearColor, Phone.pixel(20, 8));
    }
}
