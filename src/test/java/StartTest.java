/*
 * Starts the game, renders one frame, and requires every white pixel to fall in a centred box the
 * size of text 0 plus a 2-pixel margin. It also requires text 0 to be "Hello" and more than 10
 * white pixels to lie inside the box.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{

    @Test
    public void gameStartsAndShowsTextZeroInTheMiddle() throws Exception
    {
        Phone.start();
        Image screen = Phone.screen();
        int width = screen.getWidth();
        int height = screen.getHeight();
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, 0, 0, width, height);
        int inside = 0;
        int outside = 0;
        // Doubling the coordinate avoids halving the width. For width 240 and x 100, |200 - 240| =
        // 40, which counts as inside when textWidth(0) + 2 >= 40.
        for(int i = 0; i < rgb.length; i++)
            if((rgb[i] & 0xffffff) == 0xffffff)
                if(Math.abs(2 * (i % width) - width) <= Engine.textWidth(0) + 2 && Math.abs(2 * (i / width) - height) <= Engine.textHeight(0) + 2)
                    inside++;
                else
                    outside++;
        assertEquals("Hello", Engine.getText(0));
        assertTrue(inside > 10);
        assertEquals(0, outside);
    }
}
