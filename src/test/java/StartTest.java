import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{

    @Test
    public void gameStartsAndShowsTextZero() throws Exception
    {
        Phone.start();
        Image screen = Phone.screen();
        int width = Engine.textWidth(0);
        int white = 0;
        for(int x = (Engine.screenWidth - width) / 2; x < (Engine.screenWidth + width) / 2; x++)
            for(int y = Engine.screenHeight / 2 - 6; y < Engine.screenHeight / 2 + 6; y++)
                if(Phone.pixel(screen, x, y) == 0xffffff)
                    white++;
        assertEquals("Hello", Engine.getText(0));
        assertTrue(white > 10);
        assertEquals(0, Phone.pixel(screen, 2, 2));
    }
}
