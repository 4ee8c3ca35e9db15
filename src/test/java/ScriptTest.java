import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptTest
{

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        Phone.endLoop();
    }

    @Test
    public void arithmeticComparesBranchesSwitchTablesAndCalls()
    {
        Phone.load(
            0, 0, 7,                            // 0: v0 = 7
            10, 0, 5,                           // 3: v0 += 5
            23, 0, 3,                           // 6: v0 *= 3
            24, 0, 5,                           // 9: v0 /= 5
            6, 0, 7,                            // 12: flag = v0 == 7
            1, 1, 4,                            // 15: flag 1: on to 17 + 4
            0, 1, 99,                           // 18: skipped
            37, 2, 1, 0, 3, 0,                  // 21: switch 2 in 1..3, table at 27
            8, 0, 8, 0, 11, 0, 8, 0,            // 27: default, 1, 3 to 35; 2 to 38
            0, 2, 1,                            // 35: wrong case
            28, 3, 52, 0, 1,                    // 38: v3 = short table at 52, entry 1
            7, 49, 0,                           // 43: call 49
            5, 56, 0,                           // 46: jump 56
            11, 4, 15,                          // 49: v4++, return
            0x10, 0, 0x34, 0x12,                // 52: table
            17, 5, 56, 0);                      // 56: yield, loop
        Phone.frames(2);
        assertEquals(7, Phone.var(0));
        assertEquals(0, Phone.var(1));
        assertEquals(0, Phone.var(2));
        assertEquals(0x1234, Phone.var(3));
        assertEquals(1, Phone.var(4));
    }

    @Test
    public void localsAreEachActorsOwnAndSlotVariablesReachTheChild()
    {
        Phone.load(
            0, 60, 9,                           // 0: own local 0 = 9
            53, 19, 0,                          // 3: spawn child at 19
            0, 128, 4,                          // 6: the child's local 0 = 4
            64, 5, 128,                         // 9: v5 = the child's local 0
            64, 6, 60,                          // 12: v6 = own local 0
            17, 5, 15, 0,                       // 15: yield, loop
            64, 7, 60,                          // 19: child: v7 = its local 0
            17, 5, 22, 0);                      // 22: yield, loop
        Phone.frames(1);
        assertEquals(4, Phone.var(5));
        assertEquals(9, Phone.var(6));
        assertEquals(4, Phone.var(7));
    }

    @Test
    public void actorsSpawnCallIntoEachOtherAndAreFreed()
    {
        Phone.load(
            53, 18, 0,                          // 0: spawn child at 18
            63, 85, 1, 24, 0,                   // 3: call into actor 1 at 24
            63, 36, 5,                          // 8: v5 = selected slot
            17,                                 // 11: yield
            63, 27,                             // 12: free the selected actor
            17, 5, 14, 0,                       // 14: yield, loop
            11, 7, 17, 5, 18, 0,                // 18: child: v7++, yield, loop
            11, 6, 15);                         // 24: routine: v6++, return
        Phone.frames(1);
        assertEquals(1, Phone.var(5));
        assertEquals(1, Phone.var(6));
        assertEquals(1, Phone.var(7));
        Phone.frames(2);
        assertNull(ScriptVm.actors[1]);
        assertEquals(1, Phone.var(7));

        Phone.load(
            63, 27,                             // 0: free with no actor selected
            0, 5, 2,                            // 2: v5 = 2
            17, 5, 5, 0);                       // 5: yield, loop
        Phone.frames(1);
        assertEquals(2, Phone.var(5));
        assertTrue(CGame.running);
    }

    @Test
    public void deeperActorsDrawLater()
    {
        Phone.load(
            63, 62, 0, 0,                       // 0: camera jump
            49, 2, 16, 0,                       // 4: red child, depth 2
            49, 1, 42, 0,                       // 8: blue child, depth 1
            17, 5, 12, 0,                       // 12: yield, loop
            63, 1, 1, 32, 255, 0, 0,            // 16: red child
            18, 10, 10, 0, 33, 0, 0, 64, 0, 64, 0, 0, 0, 0, 0,
            17, 5, 19, 0,
            63, 1, 1, 32, 0, 0, 255,            // 42: blue child
            18, 10, 10, 0, 33, 0, 0, 64, 0, 64, 0, 0, 0, 0, 0,
            17, 5, 45, 0);
        Phone.frames(1);
        assertEquals(0x0000ff, Phone.pixel(12, 12));
        Phone.frames(1);
        assertEquals(0xff0000, Phone.pixel(12, 12));
    }

    @Test
    public void textFileLengthCharsCursorAndSizes()
    {
        Phone.load(
            63, 1, 1,                           // 0: screen cells
            63, 124, "test.txt",                // 3: load the text file
            63, 177, 10, 2,                     // 14: v10 = length of text 0
            63, 52, 11, 2, 1,                   // 18: v11 = char 1 of text 0
            63, 53, (int)'k', 2, 1,                 // 23: char 1 of text 0 = 'k'
            63, 79, 3,                          // 28: cursor on text 1
            63, 17, 2, 12, 13,                  // 31: v12, v13 = size of text 0
            63, 83, 14, 3,                      // 36: v14 = width of text 1
            17, 5, 40, 0);                      // 40: yield, loop
        Phone.frames(1);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int cell = Engine.screenWidth >> 3;
        assertEquals(5, Phone.var(10));
        assertEquals('c', Phone.var(11));
        assertEquals("Skore", Engine.getText(0));
        assertEquals("|", Engine.getText(1));
        assertEquals(font.stringWidth("Skore") * 64 / cell, Phone.var(12));
        assertEquals(font.getHeight() * 64 / (Engine.screenHeight >> 3), Phone.var(13));
        assertEquals(font.stringWidth("|") * 64 / cell, Phone.var(14));
    }

    @Test
    public void textsBoxesClipEllipseAndClearColour()
    {
        Phone.load(63, 11, 0);                  // a level without tiles: 16-pixel cells
        Phone.frames(1);
        Phone.load(
            63, 62, 0, 0,                       // 0: camera jump
            63, 229, 0, 255, 0, 0,              // 4: clear colour green
            22,                                 // 10: label
            32, 255, 0, 0, 18, 0, 0, 0,         // 11: red, at 0, 0
            63, 231, 64, 0, 64, 0, 0, 0, 0, 0,  // 19: clip box 16 by 16
            18, 8, 8, 0,                        // 29: filled 32 by 32 at 8, 8
            33, 0, 0, 128, 0, 128, 0, 0, 0, 0, 0,
            63, 231, 0, 0, 0, 0, 0, 0, 0, 0,    // 44: no clip box
            32, 0, 0, 255, 18, 40, 8, 0,        // 54: blue outline 16 by 16 at 40, 8
            33, 1, 0, 64, 0, 64, 0, 0, 0, 0, 0,
            18, 70, 8, 0,                       // 73: ellipse 16 by 16 at 70, 8
            63, 176, 64, 0, 64, 0, 0, 0, 0, 0,
            18, 100, 8, 0, 27, 2, 0, 0,         // 87: text 0 at 100, 8
            18, 100, 40, 0, 63, 31, 2, 1, 0, 0, // 95: its first char at 100, 40
            17, 13);                            // 105: yield, loop
        Phone.frames(2);
        assertEquals(0xff0000, Phone.pixel(12, 12));
        assertEquals(0x00ff00, Phone.pixel(4, 4));
        assertEquals(0x00ff00, Phone.pixel(20, 20));
        assertEquals(0x0000ff, Phone.pixel(40, 8));
        assertEquals(0x0000ff, Phone.pixel(55, 23));
        assertEquals(0x00ff00, Phone.pixel(48, 16));
        assertEquals(0x0000ff, Phone.pixel(78, 16));
        assertEquals(0x00ff00, Phone.pixel(70, 8));
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = Engine.getText(0);
        int first = font.charWidth(text.charAt(0));
        assertTrue(inked(100, 8, font.stringWidth(text), font.getHeight()) > 0);
        assertTrue(inked(100, 40, first, font.getHeight()) > 0);
        assertEquals(0, inked(101 + first, 40, font.stringWidth(text) - first - 1, font.getHeight()));
    }

    private static int inked(int left, int top, int width, int height)
    {
        int count = 0;
        for(int x = left; x < left + width; x++)
            for(int y = top; y < top + height; y++)
                if(Phone.pixel(x, y) != 0x00ff00)
                    count++;
        return count;
    }

    @Test
    public void imagesAreMadeLoadedDrawnAndFreed()
    {
        Phone.load(
            63, 1, 1, 63, 62, 0, 0,             // 0: screen cells, camera jump
            63, 134, 2,                         // 7: two image slots
            63, 139, 1,                         // 10: select slot 1
            63, 136, "red.png",                 // 13: load it
            18, 10, 10, 0, 63, 138, 0, 0,       // 24: draw it at 10, 10
            17, 63, 137,                        // 32: yield, free slot 1
            17, 63, 135,                        // 35: yield, free all
            17, 5, 38, 0);                      // 38: yield, loop
        Phone.frames(1);
        assertEquals(0xff0000, Phone.pixel(12, 12));
        Phone.frames(1);
        assertNull(ScriptVm.images[1]);
        Phone.frames(1);
        assertNull(ScriptVm.images);
    }
}
