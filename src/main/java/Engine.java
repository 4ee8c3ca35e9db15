/*
 * Shared engine state and drawing, all static. Texts are packed into one char array with an offset
 * table, and a per-text width cache is emptied whenever a text or the font style changes. Draws go
 * through prepare onto one of three off-screen targets, and paint copies the display target to the
 * screen. Two byte layers read from .map files are drawn tile by tile into mapBuffer, which
 * beginFrame copies under each frame once a camera is set and tiles are on. resetEngine must run
 * before any draw, since it creates the targets and binds graphics.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Engine
{

    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraPosX;
    public static int cameraPosY;
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * Half the screen in 1/128 pixels, the unit of the camera target: a 240-pixel width gives 120
     * << 7 = 15360.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    private static int cameraLimitX;
    private static int cameraLimitY;
    /**
     * While true, beginFrame leaves mapBuffer out of the frame.
     */
    public static boolean tilesDisabled = true;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapColumns;
    public static int mapRows;
    public static int layerColumns;
    public static int layerRows;
    /**
     * Layer 0 feeds the tileset and overlay draw and is sized by mapColumns and mapRows; layer 1
     * feeds the stage draw and is sized by layerColumns and layerRows. A null entry reads as empty
     * cells.
     */
    private static byte[][] layers = new byte[2][];
    public static Image tilesetImage;
    public static int tilesetColumns;
    public static boolean stageEnabled;
    public static Image stageImage;
    public static int stageColumns;
    public static boolean useLayerMask;
    public static Image overlayImage;
    public static int overlayColumns;
    /**
     * A tile numbered below this count also gets the overlay tile of the same number drawn on top
     * of it.
     */
    public static int overlayTileCount;
    public static Image mapBuffer;
    public static int clearColor;
    public static int colorRed;
    public static int colorGreen;
    public static int colorBlue;
    public static int textStyle;
    private static int fontStyle;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static boolean skipFill;
    public static boolean cameraSet;
    public static boolean drawnThisFrame;
    public static int displayMode;
    public static boolean resourcesChanged;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Three screen-sized images: drawTarget receives draws, displayTarget is the one paint shows,
     * and the two may differ.
     */
    static Image[] targets;
    private static int drawTarget;
    private static int displayTarget;
    private static Graphics graphics;
    /**
     * The empty text table starts with one offset, so textOffsets always holds one entry more than
     * there are texts.
     */
    public static char[] textChars = new char[0];
    public static int[] textOffsets = {0};
    /**
     * Pixel width of each text in the current font, or -1 when it must be measured again.
     */
    public static int[] textCache = new int[0];
    public static Label[] labels;
    public static int currentActor;
    public static int stackTop;
    public static int[] callStack = new int[96];

    public static InputStream openResource(String path)
    {
        return Engine.class.getResourceAsStream(path);
    }

    /**
     * Two bytes, low byte first, 0 to 65535: bytes 0x34 then 0x12 give 0x1234.
     */
    public static int readSize(InputStream in) throws IOException
    {
        return in.read() & 0xff | (in.read() & 0xff) << 8;
    }

    /**
     * Loops because read may return fewer bytes than asked for; reaching the end of the stream
     * before len bytes throws.
     */
    public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException
    {
        while(len > 0)
        {
            int n = in.read(buf, off, len);
            if(n < 0)
                throw new IOException();
            off += n;
            len -= n;
        }
    }

    /**
     * Returns null only when the stream is already at its end. A last line without '\n' is still
     * returned, and every '\r' is dropped. The whole line is decoded at once, so a multi-byte
     * UTF-8 character is never split.
     */
    public static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c = in.read();
        if(c < 0)
            return null;
        while(c >= 0 && c != '\n')
        {
            if(c != '\r')
                line.write(c);
            c = in.read();
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    public static Image loadImage(String path, String maskPath)
    {
        try
        {
            Image image = Image.createImage(path);
            if(maskPath == null)
                return image;
            Image mask = Image.createImage(maskPath);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            int[] maskPixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            // Only the overlap of mask and image is copied; the rest of maskPixels stays 0, so
            // those image pixels become transparent too.
            mask.getRGB(maskPixels, 0, width, 0, 0, Math.min(width, mask.getWidth()), Math.min(height, mask.getHeight()));
            // Where the mask is transparent, so is the result.
            for(int i = 0; i < pixels.length; i++)
                if((maskPixels[i] & 0xff000000) == 0)
                    pixels[i] = 0;
            return Image.createRGBImage(pixels, width, height, true);
        }
        catch(IOException e)
        {
            // A missing or unreadable file gives null, which drawTile skips.
            return null;
        }
    }

    public static void loadTexts(String file)
    {
        Vector lines = new Vector();
        InputStream in = openResource(new StringBuffer().append("/").append(file).toString());
        // A missing text file leaves the table empty rather than failing.
        if(in != null)
        {
            try
            {
                String line;
                while((line = readLine(in)) != null)
                    lines.addElement(line);
                in.close();
            }
            catch(IOException e) { }
        }
        String[] texts = new String[lines.size()];
        lines.copyInto(texts);
        buildTexts(texts);
        // Label texts were just replaced by the file's lines, so each label writes its number
        // back.
        updateLabels();
    }

    private static void buildTexts(String[] texts)
    {
        StringBuffer chars = new StringBuffer();
        // For texts "ab" and "c", textOffsets becomes {0, 2, 3} and textChars becomes abc; each
        // width is marked stale.
        textOffsets = new int[texts.length + 1];
        textCache = new int[texts.length];
        for(int i = 0; i < texts.length; i++)
        {
            chars.append(texts[i]);
            textOffsets[i + 1] = chars.length();
            textCache[i] = -1;
        }
        textChars = new char[chars.length()];
        chars.getChars(0, textChars.length, textChars, 0);
    }

    /**
     * Stops at the first '\0', so a text can keep spare room after its visible end: "ab\0\0" has
     * length 2 but spans 4 chars.
     */
    public static int textLength(int i)
    {
        int length = 0;
        while(textOffsets[i] + length < textOffsets[i + 1] && textChars[textOffsets[i] + length] != '\0')
            length++;
        return length;
    }

    public static String getText(int i)
    {
        return new String(textChars, textOffsets[i], textLength(i));
    }

    public static void setText(int i, String s)
    {
        // Every other text keeps its whole room, '\0' padding included.
        String[] texts = new String[textCache.length];
        for(int j = 0; j < texts.length; j++)
            texts[j] = new String(textChars, textOffsets[j], textOffsets[j + 1] - textOffsets[j]);
        // Only text i changes length. Every later offset shifts by the difference, and buildTexts
        // marks all widths stale.
        texts[i] = s;
        buildTexts(texts);
    }

    /**
     * Writes only inside the text's span, so it can fill '\0' padding but never grow the text; a
     * pos outside the span is ignored.
     */
    public static void setTextChar(int i, int pos, char c)
    {
        if(pos < 0 || textOffsets[i] + pos >= textOffsets[i + 1])
            return;
        textChars[textOffsets[i] + pos] = c;
        textCache[i] = -1;
    }

    private static Font font()
    {
        // Widths depend on the font, so any change of textStyle empties every cached width.
        if(fontStyle != textStyle)
        {
            fontStyle = textStyle;
            for(int i = 0; i < textCache.length; i++)
                textCache[i] = -1;
        }
        return Font.getFont(Font.FACE_SYSTEM, textStyle, Font.SIZE_SMALL);
    }

    /**
     * Measures up to the first '\0' once, then answers from the cache until the cache is emptied.
     */
    public static int textWidth(int i)
    {
        Font font = font();
        if(textCache[i] < 0)
            textCache[i] = font.charsWidth(textChars, textOffsets[i], textLength(i));
        return textCache[i];
    }

    public static int textHeight(int i)
    {
        return font().getHeight();
    }

    public static void updateLabels()
    {
        if(labels == null)
            return;
        for(int i = 0; i < labels.length; i++)
            setText(labels[i].text, String.valueOf(labels[i].value));
    }

    public static void resetEngine()
    {
        targets = new Image[3];
        for(int i = 0; i < targets.length; i++)
            targets[i] = Image.createImage(screenWidth, screenHeight);
        // Rebinds graphics to the new image at the same index; without this, draws would go to a
        // discarded image.
        setDrawTarget(drawTarget);
        viewOffsetX = screenWidth >> 1 << 7;
        viewOffsetY = screenHeight >> 1 << 7;
        // mapBuffer is rebuilt at the new size only if it existed, and comes back cleared, so its
        // tiles need redrawMap.
        if(mapBuffer != null)
            createMap();
    }

    public static void setDrawTarget(int i)
    {
        drawTarget = i;
        graphics = targets[i].getGraphics();
    }

    public static void setDisplayTarget(int i)
    {
        displayTarget = i;
    }

    public static void paint(Graphics g, TileMap map)
    {
        // Shows the display target, which need not be the target being drawn into.
        g.drawImage(targets[displayTarget], 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void beginFrame()
    {
        // The clip is reset first so the clear covers the whole screen, whatever clip the last
        // draw left.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(clearColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The map picture goes under everything drawn after it in this frame.
        if(!tilesDisabled && cameraSet && mapBuffer != null)
            graphics.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void clearRange(int a, int b)
    {
        // Both ends are included: clearRange(2, 4) zeroes events 2, 3 and 4.
        for(int i = a; i <= b; i++)
            GameState.events[i] = 0;
    }

    // Sets the colour and the clip for a draw; screen-relative draws ignore the clip box.
    private static Graphics prepare(boolean screen)
    {
        graphics.setColor(colorRed, colorGreen, colorBlue);
        if(!screen && clipWidth > 0)
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        else
            graphics.setClip(0, 0, screenWidth, screenHeight);
        return graphics;
    }

    public static void drawFrame(boolean screen, int f, int x, int y)
    {
        TileMap map = ScriptVm.tileMap;
        // Frame f's six entries start at f * 6, so frame 2 uses frames[12] to frames[17]. Its
        // sheet region is drawn with the frame's left and top offsets added to x and y.
        prepare(screen).drawRegion(map.sheet, map.frames[f * 6], map.frames[f * 6 + 1], map.frameWidth(f), map.frameHeight(f), 0, x + map.frameLeft(f), y + map.frameTop(f), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTextItem(boolean screen, int kind, int x, int y, int alignX, int alignY, int text, int extra)
    {
        Font font = font();
        int length = textLength(text);
        // Kind 4 cuts the text to its first extra characters.
        if(kind == 4 && extra < length)
            length = extra;
        int width = font.charsWidth(textChars, textOffsets[text], length);
        // alignX 1 moves x left by half the text width and 2 by the whole width: a 60-pixel text
        // with alignX 1 starts 30 pixels left of x. alignY works the same way on the font height.
        x -= alignX * width >> 1;
        y -= alignY * font.getHeight() >> 1;
        Graphics g = prepare(screen);
        g.setFont(font);
        g.drawChars(textChars, textOffsets[text], length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void fillBox(boolean screen, int kind, int x, int y, int w, int h)
    {
        switch(kind)
        {
        case 6:
            // drawRect covers w + 1 by h + 1 pixels, so passing w - 1 and h - 1 gives an outline
            // exactly w by h.
            prepare(screen).drawRect(x, y, w - 1, h - 1);
            break;

        case 7:
            prepare(screen).fillRect(x, y, w, h);
            break;

        case 8:
            // Kind 8 draws nothing; it sets the clip box used by later draws that are not
            // screen-relative, and a width of 0 turns the box off.
            clipX = x;
            clipY = y;
            clipWidth = w;
            clipHeight = h;
            break;

        case 9:
            prepare(screen).fillArc(x, y, w, h, 0, 360);
            break;
        }
    }

    public static void blitImage(boolean screen, int i, int x, int y)
    {
        prepare(screen).drawImage(ScriptVm.images[i], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static boolean loadLayer(String name, int layer, int unused)
    {
        InputStream in = openResource(new StringBuffer().append("/").append(name).append(".map").toString());
        // Cleared first, so a missing or broken file leaves this layer empty.
        layers[layer] = null;
        if(in == null)
            return false;
        try
        {
            // The file holds four two-byte sizes (tile width, tile height, columns, rows), then
            // one byte per cell, row by row. Both layers share the tile size, so the last file
            // loaded sets it.
            tileWidth = readSize(in);
            tileHeight = readSize(in);
            int columns = readSize(in);
            int rows = readSize(in);
            byte[] cells = new byte[columns * rows];
            readFully(in, cells, 0, cells.length);
            in.close();
            if(layer == 0)
            {
                mapColumns = columns;
                mapRows = rows;
            } else
            {
                layerColumns = columns;
                layerRows = rows;
            }
            layers[layer] = cells;
        }
        catch(IOException e)
        {
            return false;
        }
        return true;
    }

    public static void initLayers()
    {
        // The map's size in pixels, from layer 0: 20 columns of 16-pixel tiles give 320.
        cameraLimitX = mapColumns * tileWidth;
        cameraLimitY = mapRows * tileHeight;
    }

    public static void updateCamera()
    {
        // The target is the centre of the view, so it stays half a screen inside the map.
        if(cameraTargetX > (cameraLimitX << 7) - viewOffsetX)
            cameraTargetX = (cameraLimitX << 7) - viewOffsetX;
        // With a 320-pixel map and a 240-pixel screen, cameraTargetX stays between 15360 and
        // 25600, which is 120 to 200 pixels.
        if(cameraTargetX < viewOffsetX)
            cameraTargetX = viewOffsetX;
        if(cameraTargetY > (cameraLimitY << 7) - viewOffsetY)
            cameraTargetY = (cameraLimitY << 7) - viewOffsetY;
        if(cameraTargetY < viewOffsetY)
            cameraTargetY = viewOffsetY;
    }

    public static void createMap()
    {
        // Screen-sized and cleared to clearColor; it must follow any change of screen size.
        mapBuffer = Image.createImage(screenWidth, screenHeight);
        resetMap();
    }

    public static void resetMap()
    {
        Graphics g = mapBuffer.getGraphics();
        g.setColor(clearColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void redrawMap()
    {
        resetMap();
        Graphics g = mapBuffer.getGraphics();
        // Starts at the tile holding the camera's edge and continues while a tile's start is
        // inside the view, so tiles cut by either edge are drawn. With cameraX 20 and 16-pixel
        // tiles, column 1 comes first and is drawn at x = -4.
        for(int row = cameraY / tileHeight; row * tileHeight < cameraY + screenHeight; row++)
            for(int column = cameraX / tileWidth; column * tileWidth < cameraX + screenWidth; column++)
            {
                int x = column * tileWidth - cameraX;
                int y = row * tileHeight - cameraY;
                // Cells store the tile number plus one, so a cell of 0 means no tile.
                int tile = cell(0, mapColumns, mapRows, column, row) - 1;
                if(tile >= 0)
                {
                    drawTile(g, tilesetImage, tilesetColumns, tile, x, y);
                    if(tile < overlayTileCount)
                        drawTile(g, overlayImage, overlayColumns, tile, x, y);
                }
                // The stage layer goes over both, and is drawn for empty backdrop cells as well;
                // drawTile skips its own -1.
                if(stageEnabled)
                    drawTile(g, stageImage, stageColumns, cell(1, layerColumns, layerRows, column, row) - 1, x, y);
            }
    }

    private static int cell(int layer, int columns, int rows, int column, int row)
    {
        // Cells past the right or bottom edge, and cells of a missing layer, read as 0; & 0xff
        // gives cell values from 0 to 255.
        if(layers[layer] == null || column >= columns || row >= rows)
            return 0;
        return layers[layer][row * columns + column] & 0xff;
    }

    private static void drawTile(Graphics g, Image image, int columns, int tile, int x, int y)
    {
        if(image == null || tile < 0)
            return;
        // Tile n sits at column n % columns and row n / columns of its image: with 8 columns, tile
        // 10 is at column 2, row 1.
        g.drawRegion(image, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth, tileHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
