/*
 * The constructor reads the level file in order: a zero-ended sheet name loaded as a .png; a frame
 * count followed by six two-byte numbers per frame; then a label count, each label a text index
 * and a start value. The labels go into Engine.labels, so loading a level replaces the previous
 * level's labels. reset sets every value back to its start and rewrites the texts.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// A level: its sprite sheet, frame table and labels, read from the level file.
class TileMap
{

    Image sheet;
    // Six numbers a frame: x, y, width and height on the sheet, then left and top offsets.
    short[] frames;
    /**
     * Kept at load so that reset can restore labels changed since.
     */
    private int[] startValues;

    TileMap(String name, boolean textOnly)
    {
        InputStream in = Engine.openResource(new StringBuffer().append("/").append(name).toString());
        try
        {
            StringBuffer sheetName = new StringBuffer().append("/");
            // Stops at a 0 byte, or at the -1 returned at the end of the stream.
            for(int c = in.read(); c > 0; c = in.read())
                sheetName.append((char)c);
            sheet = Engine.loadImage(sheetName.append(".png").toString(), null);
            frames = new short[Engine.readSize(in) * 6];
            for(int i = 0; i < frames.length; i++)
                frames[i] = (short)Engine.readSize(in);
            Engine.labels = new Label[Engine.readSize(in)];
            startValues = new int[Engine.labels.length];
            for(int i = 0; i < startValues.length; i++)
            {
                Engine.labels[i] = new Label();
                Engine.labels[i].text = Engine.readSize(in);
                startValues[i] = Engine.readSize(in);
                Engine.labels[i].value = startValues[i];
            }
            in.close();
        }
        catch(IOException e) { }
    }

    public void reset()
    {
        for(int i = 0; i < startValues.length; i++)
            Engine.labels[i].value = startValues[i];
        Engine.updateLabels();
    }

    public int frameLeft(int f)
    {
        return frames[f * 6 + 4];
    }

    public int frameTop(int f)
    {
        return frames[f * 6 + 5];
    }

    public int frameWidth(int f)
    {
        return frames[f * 6 + 2];
    }

    public int frameHeight(int f)
    {
        return frames[f * 6 + 3];
    }
}
