/*
 * Runs the game's scripts as bytecode, with one instance per actor and its own position, registers
 * and 22 locals, all reading the shared scriptData loaded by loadScript. Each frame, updateActors
 * walks activeQueue and skips actors outside the camera. It runs each remaining actor's execute
 * until that actor yields, follows calls into other actors through currentActor and the call
 * stack, then bubble-sorts the queue by depth plus worldY. loadLevel reloads the script for a
 * level and reloads only the images whose name hashes differ from those kept in settings. Opcodes
 * also move and draw actors, select a second actor through slot, and keep a 32-byte save buffer in
 * record 1 of a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class ScriptVm extends Engine
{

    /**
     * Image table created by sub-opcode 134 with a script-given size, indexed by spriteIndex
     * (sub-opcode 139), filled by 136 and emptied by 135 or 137.
     */
    public static Image[] images = null;
    public static int spriteIndex;
    /**
     * Holds the low six bits of the current opcode; sub-opcode 63 reuses it for the extension
     * byte, so it is only meaningful inside one switch pass.
     */
    private static int opcode;
    /**
     * Operand decode mask: each read helper tests bit 0, decodes the operand as a variable when
     * the bit is set, then shifts right. The value -1 stays -1 under >>, so every operand of that
     * instruction is decoded.
     */
    private static int argFlags;
    /**
     * The whole script of the current level; opcodes 39 and 169 also write into it, so it doubles
     * as data tables addressed by absolute position.
     */
    public static byte[] scriptData;
    /**
     * Number of actor slots handed out so far; spawnActor never grows it past 119.
     */
    public static int actorSlots;
    public static ScriptVm[] actors;
    /**
     * activeQueue lists actor ids in run order; activeCount is its used length, and entries
     * holding -9999 are skipped by updateActors.
     */
    public static int activeCount;
    public static int[] activeQueue;
    /**
     * Number of bubble-sort passes allowed this frame: reset to 0 each frame, so the queue is only
     * sorted after opcode 49 or sub-opcode 73 raises it.
     */
    public static int stepBudget;
    /**
     * Current index of updateActors' walk over the queue; enqueueActor moves it back when it
     * removes an entry before it, so no actor is skipped.
     */
    public static int queuePos;
    public static TileMap tileMap;
    private static boolean redraw;
    public static String textFileName = "text.txt";
    public static String imageName;
    public static String overlayName;
    public static String levelName;
    public static String backdropName;
    public static String stageMapName;
    public static String stageName;
    public static String layerName;
    /**
     * Remembers what loadLevel last loaded, mostly as String hashCodes, with -1 for nothing: 0
     * tileset, 1 overlay, 2 level, 5 stage, 6 layer, 7 level index, 8 spare, 9 text file.
     */
    public static int[] settings;
    public static int scrollOffset;
    public static int pendingCount;
    public static int frameCounter;
    public static int spawnCount;
    public int cellWidth;
    public int cellHeight;
    /**
     * Three draw targets rotate: updateActors swaps savedTarget and activeTarget after a frame,
     * and render swaps bufferTarget and savedTarget before showing bufferTarget.
     */
    public static int savedTarget;
    public static int activeTarget;
    public static int bufferTarget;
    public static int headerA;
    public static int headerB;
    /**
     * Variables 0..59 map here directly and variables 120..127 map to entries 59..66, as decodeVar
     * and storeVar do.
     */
    public static int[] globals = new int[67];
    /**
     * Sixteen little-endian 16-bit slots, written by sub-opcode 2, read by sub-opcode 3 and stored
     * as record 1 by saveGame.
     */
    public static byte[] saveBuffer = new byte[32];
    public static Random random = new Random();
    /**
     * Set by the camera-jump sub-opcodes; when tiles are enabled, updateActors redraws the whole
     * map at the end of that frame.
     */
    public static boolean hasCommands;
    public static int flagCounter;
    /**
     * Set on another actor by sub-opcode 27; updateActors then clears that actor's slot instead of
     * running it.
     */
    public boolean finished;
    public int scriptPos;
    /**
     * Starts at -1; sub-opcode 233 sets it to a value whose top bit of 16 is forced on.
     */
    private int loopCounter;
    /**
     * Single saved position: opcode 22 records where execution is, and opcode 13 jumps back there.
     */
    private int labelPos;
    /**
     * Condition and result register: comparisons set it to 0 or 1, arithmetic opcodes leave their
     * result in it, and the branch opcodes test it.
     */
    private int flag;
    /**
     * Offset added to the animation's base frame; it moves in steps of the frame width and wraps
     * inside the range the animation covers.
     */
    private int frameRepeat;
    private int repeatCount;
    private int visible;
    /**
     * 0 places the actor in world pixels relative to the camera; any other value places it in
     * screen pixels shifted by offsetX and offsetY, and such actors are never culled.
     */
    private int drawMode;
    /**
     * -1 exempts the actor from culling in updateActors; a positive value widens the culling
     * margin by that many tiles on each side.
     */
    public int layer;
    private int lastBaseFrame;
    /**
     * Destination that pushReturn sends its target to; several jump opcodes also record their
     * destination here.
     */
    private int jumpTarget;
    /**
     * -1 means no frame is set, which also turns off culling for the actor until setFrame runs.
     */
    private int frameIndex;
    /**
     * Pixel position; a freshly spawned actor has worldX -1, which keeps it from being culled
     * before a script places it.
     */
    public int worldX;
    public int worldY;
    /**
     * Sort key added to worldY; opcodes store it as a byte shifted left 16, so any non-zero depth
     * outweighs a difference in screen position.
     */
    public int depth;
    /**
     * Pixel box of what the actor last drew or laid out, used for culling and moved together with
     * the position by moveBy.
     */
    public int left;
    public int right;
    public int top;
    public int bottom;
    private int screenX;
    private int screenY;
    /**
     * Position in fixed point with 7 fraction bits (worldX << 7), so sub-pixel moves add up across
     * frames.
     */
    public int fixedX;
    public int fixedY;
    private int cellX;
    private int cellY;
    /**
     * Addressed by scripts as variables 60..81, or as 128..149 by another actor through its slot.
     */
    private int[] localVars = new int[22];
    /**
     * Actor that variables 128 and above and sub-opcode 27 refer to; spawnActor sets it to the new
     * actor, so the spawner can fill in the child's locals at once.
     */
    private int slot;
    private int parentId;
    public int actorId;
    private boolean flip;
    private int offsetX;
    private int offsetY;

    public static boolean startGame(String unused)
    {
        actors = new ScriptVm[1];
        actors[0] = new ScriptVm(0, 0);
        loadScript(0, 0);
        cameraX = 0;
        cameraY = 0;
        resetActors();
        // Every settings entry starts at -1, so the first loadLevel sees each resource as not yet
        // loaded.
        settings = new int[10];
        for(int i = 0; i < 10; i++)
            settings[i] = -1;

        Engine.resetEngine();
        // The three draw targets must be distinct for the rotations in updateActors and render to
        // keep the frames apart.
        savedTarget = 0;
        activeTarget = 1;
        bufferTarget = 2;
        updateActors();
        GameState.started = true;
        return true;
    }

    /**
     * Reads the two header bytes, then a table of 3-byte little-endian offsets, then the selected
     * script, stored as a size, one skipped byte and the data. Returns false if reading fails.
     */
    public static boolean loadScript(int index, int unused)
    {
        System.gc();
        System.gc();
        System.gc();
        // The archive name is built from fixed parts; the index argument picks which script inside
        // it is read.
        InputStream stream = Engine.openResource(new StringBuffer().append("/allscripts").append(1).append(".bin").toString());
        try
        {
            headerA = stream.read();
            headerB = stream.read();
            // Example: index 2 with table entry 100 starts at position 2 after the header, skips 6
            // and reads 3, reaching 11. It then skips 100-3-6 = 91 to reach 102, so offsets count
            // from just after the two header bytes.
            stream.skip(index * 3);
            stream.skip((stream.read() & 0xff | (stream.read() & 0xff) << 8 | (stream.read() & 0xff) << 16) - 3 - index * 3);
            int size = Engine.readSize(stream);
            stream.skip(1L);
            // A new array is allocated for each load, so the old level's script and any table
            // writes made into it are dropped.
            scriptData = new byte[size];
            Engine.readFully(stream, scriptData, 0, size);
            stream.close();
            stream = null;
        }
        catch(IOException e)
        {
            return false;
        }
        System.gc();
        System.gc();
        System.gc();
        return true;
    }

    /**
     * Slot 0 becomes the root actor, starting at script position 0, and is the only queue entry;
     * the 120 queue entries leave room for the 119 slots spawnActor can hand out.
     */
    public static void resetActors()
    {
        activeQueue = new int[120];
        activeCount = 1;
        actorSlots = 1;
        actors = new ScriptVm[120];
        actors[0] = new ScriptVm(0, 0);
        activeQueue[0] = 0;
    }

    /**
     * Swaps in the script for level index and rebuilds the tile map, stage, tileset, overlay and
     * actor table from the resource names the old script set. Each image reload is skipped when
     * its name hash still matches settings.
     */
    public void loadLevel(int index, int unused)
    {
        tilesDisabled = false;
        // If the script cannot be read, the method returns before touching any state, and the
        // current level keeps running.
        if(!loadScript(index, 0))
            return;
        settings[7] = index;
        GameState.mode = 2;
        // All actors of the old level are dropped here, including the one running sub-opcode 11;
        // that is why execute yields right after calling this.
        actorSlots = 0;
        actors = new ScriptVm[1];
        actors[0] = new ScriptVm(0, 0);
        activeQueue = null;
        System.gc();
        System.gc();
        if(levelName != null)
        {
            int levelHash = levelName.hashCode();
            int textHash = textFileName.hashCode();
            // When neither the level name nor the text file changed, the existing map is only
            // reset rather than rebuilt; the second TileMap argument is true when only the text
            // file changed.
            if(levelHash == settings[2] && textHash == settings[9])
            {
                tileMap.reset();
            } else
            {
                tileMap = null;
                System.gc();
                tileMap = new TileMap(levelName, levelHash == settings[2]);
                if(labels != null && labels.length > 0)
                    Engine.loadTexts(textFileName);
                settings[2] = levelHash;
                settings[9] = textHash;
            }
        }
        redraw = true;
        // The stage image is reloaded only when the stage or layer name hash changed; a layer name
        // of "*" counts as no layer, with hash -1.
        if(stageEnabled)
        {
            int stageHash = ScriptVm.stageName.hashCode();
            int layerHash = -1;
            if(layerName != null && !layerName.equals("*"))
                layerHash = layerName.hashCode();
            if(stageHash != settings[5] || layerHash != settings[6])
                stageImage = loadImage(new StringBuffer().append("/").append(ScriptVm.stageName).append(".png").toString(), useLayerMask ? new StringBuffer().append("/").append(layerName).append(".png").toString() : null);
            settings[5] = stageHash;
            settings[6] = layerHash;
            loadLayer(stageMapName, 1, 0);
        } else
        {
            stageImage = null;
            settings[5] = -1;
            settings[6] = -1;
        }
        // spareHash stays -1 in this method, so the settings[8] test only forces a reload when
        // that entry holds something else.
        int imageHash = -1;
        int overlayHash = -1;
        int spareHash = -1;
        String backdrop;
        // The backdrop map falls back to the tileset name when backdropName is null or "*".
        if(ScriptVm.backdropName != null && !ScriptVm.backdropName.equals("*"))
            backdrop = ScriptVm.backdropName;
        else
            backdrop = imageName;
        // A null or "*" image name turns tiles off for the level; because imageName is cleared at
        // the end of this method, each level must name its tileset again before sub-opcode 11.
        if(imageName != null && !imageName.equals("*"))
        {
            imageHash = imageName.hashCode();
            tilesDisabled = false;
        } else
        {
            tilesDisabled = true;
        }
        if(overlayName != null)
            overlayHash = overlayName.hashCode();
        boolean imageLoaded = false;
        // imageLoaded forces the overlay to reload below, since the overlay is loaded with the
        // tileset file as its second image.
        if(imageHash != settings[0] || spareHash != settings[8])
        {
            tilesetImage = null;
            System.gc();
            if(!tilesDisabled)
                tilesetImage = loadImage(new StringBuffer().append("/").append(imageName).append(".png").toString(), null);
            settings[0] = imageHash;
            settings[8] = spareHash;
            imageLoaded = true;
        }
        if(!tilesDisabled)
        {
            if(loadLayer(backdrop, 0, 0))
            {
                initLayers();
                // Example: a 128-pixel-wide tileset with 16-pixel tiles gives 8 columns.
                tilesetColumns = tilesetImage.getWidth() / tileWidth;
                if(stageEnabled)
                    stageColumns = stageImage.getWidth() / tileWidth;
            }
        } else
        {
            // Without tiles the map becomes a fixed 100 by 100 grid of 16-pixel cells, so actor
            // cell sizes and layers still have values.
            tileWidth = tileHeight = 16;
            mapColumns = mapRows = layerColumns = layerRows = 100;
            initLayers();
        }
        if(overlayName != null && !overlayName.equals("*"))
        {
            if(overlayHash != settings[1] || imageLoaded)
            {
                String overlayBase = null;
                if(imageName != null && !imageName.equals("*"))
                    overlayBase = new StringBuffer().append("/").append(imageName).append(".png").toString();
                overlayImage = loadImage(new StringBuffer().append("/").append(overlayName).append(".png").toString(), overlayBase);
                // Example: a 64 by 48 overlay with 16-pixel tiles gives 4 columns and 4*48/16 = 12
                // tiles; the product is taken before the division.
                overlayColumns = overlayImage.getWidth() / tileWidth;
                overlayTileCount = overlayColumns * overlayImage.getHeight() / tileHeight;
            }
        } else
        {
            overlayColumns = overlayTileCount = 0;
        }
        // The overlay hash is recorded even when there is no overlay, storing -1, so a later
        // overlay is always seen as changed.
        settings[1] = overlayHash;
        // A tileset only one pixel wide is treated as no tileset at all.
        if(tilesetImage != null && tilesetImage.getWidth() == 1)
            tilesetImage = null;
        if(Engine.mapBuffer == null)
            Engine.createMap();
        else
            Engine.resetMap();
        // Only now is the 120-slot table rebuilt, so the new script's root actor runs from
        // position 0 of the freshly loaded data.
        resetActors();
        // The root actor has layer -1 and so is never culled.
        actors[0].layer = -1;
        // Clearing cameraSet stops every world-space draw (isOnScreen returns false) until the new
        // script places the camera.
        cameraSet = drawnThisFrame = false;
        Engine.clearColor = 65535;
        imageName = null;
    }

    /**
     * Cell size comes from the tile size current at creation; slot -1 means no other actor is
     * selected yet.
     */
    ScriptVm(int pos, int actorId)
    {
        scriptPos = pos;
        cellWidth = tileWidth;
        cellHeight = tileHeight;
        slot = -1;
        loopCounter = -1;
        this.actorId = actorId;
    }

    /**
     * Runs one frame: it executes every queued on-screen actor, sorts the queue for the next
     * frame, optionally redraws the map, and then rotates the draw targets.
     */
    public static void updateActors()
    {
        int id1 = 0;
        int id2 = 0;
        Engine.beginFrame();
        stepBudget = 0;
        hasCommands = false;
        // GameState.frameCount is the clock that timer opcodes 46 and sub-opcode 55 compare
        // against.
        GameState.frameCount++;
        for(queuePos = 0; queuePos < activeCount; queuePos++)
        {
            int id = activeQueue[queuePos];
            if(id == -9999)
                continue;
            // Once CGame.running goes false, the frame stops at once, leaving the sort and the
            // target swap undone.
            if(!CGame.running)
                return;
            if(actors[id] == null)
                continue;
            // A finished actor is removed before it runs; its queue entry stays until enqueueActor
            // compacts the queue.
            if(actors[id].finished)
            {
                actors[id] = null;
                continue;
            }
            boolean onScreen = true;
            int layer = actors[id].layer;
            // Culling applies only to actors that have a layer, have been placed and have a frame;
            // the others always run.
            if(layer != -1 && actors[id].worldX != -1 && actors[id].frameIndex != -1)
            {
                int offX = 0;
                int offY = 0;
                // Example: layer 2 with 16-pixel tiles adds a 32-pixel margin around the camera
                // view.
                if(actors[id].layer > 0)
                {
                    offX = layer * tileWidth;
                    offY = layer * tileHeight;
                }
                // Actors outside the widened view do not execute at all this frame, so their
                // scripts pause where they are.
                if(actors[id].right < cameraX - offX || actors[id].left > cameraX + screenWidth + offX || actors[id].top > cameraY + screenHeight + offY || actors[id].bottom < cameraY - offY)
                    onScreen = false;
            }
            if(onScreen)
            {
                currentActor = id;
                // execute sets currentActor to -1 on entry, so this loop ends unless a call into
                // another actor or a return to a caller switched it; then the new current actor
                // runs within the same queue step.
                do
                {
                    boolean finished = actors[currentActor].execute(currentActor);
                    if(!CGame.running)
                        return;
                    // A true result clears the slot of the queued actor, even when the instance
                    // that returned true was one it had called.
                    if(finished)
                        actors[id] = null;
                } while(currentActor != -1);
                // The call stack is emptied after each queue entry, so calls left unreturned never
                // carry over to the next actor.
                stackTop = 0;
            }
        }

        // Budgets above 99 become 9999, which in practice lets the sort run until a pass makes no
        // swap.
        if(stepBudget > 99)
            stepBudget = 9999;
        // Bubble sort of the draw queue by depth plus vertical position
        boolean sorted = false;
        for(int pass = 0; pass < stepBudget && !sorted; pass++)
        {
            sorted = true;
            // size is the last valid queue index; the two inner loops skip entries whose actor
            // slot is empty, moving j along with them.
            int size = activeCount - 1;
            for(int j = 0; j < size; j++)
            {
                int first = j;
                boolean skipped;
                do
                {
                    skipped = false;
                    if(first > size)
                        break;
                    id1 = activeQueue[first];
                    if(actors[id1] == null)
                    {
                        skipped = true;
                        first++;
                        j++;
                    }
                } while(skipped);
                if(first > size)
                    break;
                int second = first + 1;
                do
                {
                    skipped = false;
                    if(second > size)
                        break;
                    id2 = activeQueue[second];
                    if(actors[id2] == null)
                    {
                        skipped = true;
                        second++;
                        j++;
                    }
                } while(skipped);
                if(second > size)
                    break;
                // The larger depth plus worldY moves later in the queue. Actors draw while they
                // execute, so the queue order is the draw order for the next frame, with later
                // entries painted over earlier ones.
                if(actors[id1].depth + actors[id1].worldY > actors[id2].depth + actors[id2].worldY)
                {
                    activeQueue[first] = id2;
                    activeQueue[second] = id1;
                    sorted = false;
                }
            }

        }

        // The full map redraw happens only in a frame where a camera jump set hasCommands and
        // tiles are enabled.
        if(!tilesDisabled && hasCommands)
        {
            redraw = false;
            Engine.redrawMap();
        }
        // After the swap, the frame just drawn is kept as savedTarget and drawing continues into
        // the other target, which clearRange clears first.
        int temp = ScriptVm.savedTarget;
        ScriptVm.savedTarget = activeTarget;
        activeTarget = temp;
        Engine.clearRange(0, 31);
        Engine.setDrawTarget(activeTarget);
    }

    /**
     * Reads a zero-terminated string of single bytes starting at scriptPos, casting each byte
     * straight to a char, and leaves scriptPos just past the terminator.
     */
    public String readString()
    {
        StringBuffer buf = new StringBuffer();
        while(scriptData[scriptPos] != 0)
            buf.append((char)scriptData[scriptPos++]);
        scriptPos++;
        return buf.toString();
    }

    /**
     * Reads a signed byte; with the current argFlags bit set, the byte is instead a variable index
     * whose value is returned.
     */
    private int readByte()
    {
        int value = scriptData[scriptPos++];
        if((argFlags & 1) != 0)
            value = decodeVar(value);
        argFlags >>= 1;
        return value;
    }

    private int readShort()
    {
        // Little-endian with a signed high byte: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF give
        // -1.
        int value = scriptData[scriptPos + 1] << 8 | scriptData[scriptPos] & 0xff;
        scriptPos += 2;
        if((argFlags & 1) != 0)
            value = decodeVar(value);
        argFlags >>= 1;
        return value;
    }

    private int readInt()
    {
        // Little-endian 32-bit value assembled from the high byte down.
        int value = ((scriptData[scriptPos + 3] << 8 | scriptData[scriptPos + 2] & 0xff) << 8 | scriptData[scriptPos + 1] & 0xff) << 8 | scriptData[scriptPos] & 0xff;
        scriptPos += 4;
        if((argFlags & 1) != 0)
            value = decodeVar(value);
        argFlags >>= 1;
        return value;
    }

    private int readUnsignedShort()
    {
        // Masking after readShort gives 0..65535 even when the operand came from a variable, so a
        // variable holding -1 yields 65535.
        return readShort() & 0xffff;
    }

    // Indices below 60 and 120..127 are globals, 60..119 are this actor's locals, 128+ belong to the selected slot
    private int decodeVar(int raw)
    {
        // Operands are masked to 0..255, so a negative byte such as -1 selects index 255 in the
        // selected slot's locals. Indices 120..127 land in globals[59..66], so 120 and 59 name the
        // same cell. localVars has 22 entries, so only 60..81 address valid locals.
        int index = raw & 0xff;
        if(index < 60)
            return globals[index];
        if(index < 120)
            return localVars[index - 60];
        if(index < 128)
            return globals[index - 120 + 59];
        // Indices 128..149 reach the selected actor's 22 locals; a missing slot or a higher index
        // throws, and the value reads as 0.
        try{
            return actors[slot].localVars[index - 128];
        } catch(Exception e){
        }
        return 0;
    }

    /**
     * Writes to the same places decodeVar reads from, so a read followed by a write of one index
     * always hits the same cell.
     */
    private void storeVar(int raw, int value)
    {
        int index = raw & 0xff;
        if(index < 60)
        {
            globals[index] = value;
            return;
        }
        if(index < 120)
        {
            localVars[index - 60] = value;
            return;
        }
        if(index < 128)
        {
            globals[index - 120 + 59] = value;
            return;
        }
        // A write to a missing slot or beyond its locals is dropped without error.
        try{
            actors[slot].localVars[index - 128] = value;
        } catch(Exception e){}
        return;
    }

    /**
     * Converts script distance units to fixed-point pixels: one unit is 1/64 of a cell. Example: 8
     * units with 16-pixel cells gives 256, which is 2 pixels after >> 7.
     */
    public int toPixelX(int cell)
    {
        return cell * cellWidth << 1;
    }

    public int toPixelY(int cell)
    {
        return cell * cellHeight << 1;
    }

    /**
     * Takes a fixed-point pixel value back to 1/64-cell units; toCellX divides by cellHeight and
     * toCellY by cellWidth. Example: toCellY(40 << 7) with 16-pixel cells gives 2560 / 16 = 160,
     * two and a half cells.
     */
    public int toCellX(int pixel)
    {
        return (pixel >> 1) / cellHeight;
    }

    public int toCellY(int pixel)
    {
        return (pixel >> 1) / cellWidth;
    }

    /**
     * The bounding box comes from the frame's offset and size in the tile map, placed at the
     * current world position.
     */
    private void setFrame(int frame)
    {
        frameIndex = frame;
        left = worldX + tileMap.frameLeft(frameIndex);
        top = worldY + tileMap.frameTop(frameIndex);
        right = left + tileMap.frameWidth(frameIndex);
        bottom = top + tileMap.frameHeight(frameIndex);
    }

    /**
     * Computes screenX and screenY and reports whether the actor should be drawn. Nothing is drawn
     * before the camera has been placed, and screen-space actors are never culled.
     */
    private boolean isOnScreen()
    {
        visible = 0;
        if(!cameraSet)
            return false;
        if(drawMode == 0)
        {
            screenX = worldX - cameraX;
            screenY = worldY - cameraY;
            if(left > cameraX + screenWidth)
                return false;
            if(top > cameraY + screenHeight)
                return false;
            // Both edges must lie left of the view to reject; a box straddling the edge is kept.
            if(left < cameraX && right < cameraX)
                return false;
            if(top < cameraY && bottom < cameraY)
                return false;
        } else
        {
            // Screen-space position only adds the mode's centring offset; the camera is ignored.
            screenX = worldX + offsetX;
            screenY = worldY + offsetY;
        }
        visible = 1;
        return true;
    }

    private void drawSprite()
    {
        if(!isOnScreen())
            return;
        Engine.drawFrame(drawMode != 0, frameIndex, screenX, screenY);
        drawnThisFrame = true;
    }

    /**
     * Only kind 4 (text) gets a real box from the text size; other kinds keep a zero-size box at
     * the position, so they are culled as points.
     */
    private void drawShape(int kind, int alignX, int alignY, int size, int extra)
    {
        left = right = worldX;
        top = bottom = worldY;
        if(kind == 4)
        {
            int width = Engine.textWidth(size);
            switch(alignX)
            {
            // alignX 0 falls into case 1: for text 40 wide at x, right ends at x+60 and left at
            // x-20.
            case 0:
                right += width;
                // fall through

            case 1:
                left -= width >> 1;
                right += width >> 1;
                break;

            case 2:
                left -= width;
                break;
            }
            int height = Engine.textHeight(size);
            switch(alignY)
            {
            // alignY 0 likewise adds the full height and then half on each side: height 10 at y
            // gives top y-5 and bottom y+15.
            case 0:
                bottom += height;
                top -= height >> 1;
                bottom += height >> 1;
                break;

            case 1:
                top -= height >> 1;
                bottom += height >> 1;
                break;

            case 2:
                top -= height;
                break;
            }
        }
        if(!isOnScreen())
            return;
        Engine.drawTextItem(drawMode != 0, kind, screenX, screenY, alignX, alignY, size, extra);
        drawnThisFrame = true;
    }

    /**
     * Lays out a w by h box around the position by alignment: 0 keeps the position as the left or
     * top edge, 1 centres, 2 puts it on the right or bottom.
     */
    private void drawBox(int kind, int w, int h, int alignX, int alignY)
    {
        // Kind -1 is skipped entirely while Engine.skipFill is set.
        if(kind == -1 && Engine.skipFill)
            return;
        // Kind 8 with zero width and height resets the clip rectangle instead of drawing;
        // sub-opcode 231 uses kind 8.
        if(kind == 8 && w == 0 && h == 0)
        {
            Engine.clipX = Engine.clipY = Engine.clipWidth = Engine.clipHeight = 0;
            return;
        }
        int savedX = worldX;
        int savedY = worldY;
        left = right = worldX;
        top = bottom = worldY;
        if(alignX == 1)
            left -= w >> 1;
        else
        if(alignX == 2)
            left -= w;
        right = left + w;
        if(alignY == 1)
            top -= h >> 1;
        else
        if(alignY == 2)
            top -= h;
        bottom = top + h;
        // The position is moved to the box corner only so isOnScreen computes the corner's screen
        // position, then restored so the actor does not move. Example: w 30 with alignX 1 at x 100
        // gives left 85.
        worldX = left;
        worldY = top;
        boolean onScreen = isOnScreen();
        worldX = savedX;
        worldY = savedY;
        if(!onScreen)
            return;
        Engine.fillBox(drawMode != 0, kind, screenX, screenY, w, h);
        drawnThisFrame = true;
    }

    /**
     * Same alignment scheme as drawBox, using the selected image's own size; the image slot must
     * already have been loaded by sub-opcode 136.
     */
    private void drawImage(int imageIdx, int alignX, int alignY)
    {
        int savedX = worldX;
        int savedY = worldY;
        int width = images[imageIdx].getWidth();
        int height = images[imageIdx].getHeight();
        if(alignX == 1)
            worldX -= width >> 1;
        else
        if(alignX == 2)
            worldX -= width;
        if(alignY == 1)
            worldY -= height >> 1;
        else
        if(alignY == 2)
            worldY -= height;
        left = worldX;
        top = worldY;
        right = left + width;
        bottom = top + height;
        boolean onScreen = isOnScreen();
        worldX = savedX;
        worldY = savedY;
        if(!onScreen)
            return;
        Engine.blitImage(drawMode != 0, imageIdx, screenX, screenY);
        drawnThisFrame = true;
    }

    /**
     * With flag false, the newest finished frame becomes bufferTarget before painting; with flag
     * true, the same buffer is painted again.
     */
    public static void render(Graphics graphics, boolean flag)
    {
        if(!flag)
        {
            int temp = ScriptVm.bufferTarget;
            ScriptVm.bufferTarget = savedTarget;
            savedTarget = temp;
        }
        Engine.setDisplayTarget(ScriptVm.bufferTarget);
        Engine.paint(graphics, tileMap);
    }

    /**
     * Adds the moves in 1/64-cell units to the fixed-point position. It shifts the bounding box by
     * the whole-pixel change, so the box still matches the frame without calling setFrame.
     */
    void moveBy(int dx, int dy)
    {
        if(dx != 0)
            fixedX += toPixelX(dx);
        if(dy != 0)
            fixedY += toPixelY(dy);
        int oldX = worldX;
        worldX = fixedX >> 7;
        int diffX = oldX - worldX;
        left -= diffX;
        right -= diffX;
        int oldY = worldY;
        worldY = fixedY >> 7;
        int diffY = oldY - worldY;
        top -= diffY;
        bottom -= diffY;
    }

    /**
     * Returns true only when the store already exists, has a record and record 1 fits into
     * saveBuffer. Reading the record also loads the save into saveBuffer, so the sub-opcode that
     * tests for a save also restores it.
     */
    public static boolean hasSave()
    {
        RecordStore recordStore;
        int numRecords;
        try{
            // false means the store is not created, so a missing store reads as no save.
            recordStore = RecordStore.openRecordStore("Elocom", false);
            numRecords = recordStore.getNumRecords();
        } catch(Exception e){
            return false;
        }
        if(numRecords == 0){
            try {
                recordStore.closeRecordStore();
            } catch(Exception e){}
            return false;
        }

        try {
            recordStore.getRecord(1, saveBuffer, 0);
        } catch(Exception e){
            return false;
        }

        try {
            if(recordStore != null)
                recordStore.closeRecordStore();
            return true;
        } catch(Exception e){
            return false;
        }
    }

    /**
     * Deletes the whole store and writes saveBuffer as its only record, returning whether the
     * write succeeded; a store that does not yet exist makes the delete fail quietly.
     */
    public static boolean saveGame()
    {
        boolean flag = false;
        RecordStore rs = null;
        try{
            RecordStore.deleteRecordStore("Elocom");
        } catch(Exception e){}
        try{
            rs = RecordStore.openRecordStore("Elocom", true);
            // After the delete the store starts empty, so the add branch runs and the buffer
            // becomes record 1.
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
            else
                rs.addRecord(saveBuffer, 0, saveBuffer.length);

            System.err.println(new StringBuffer().append("rmssize: ").append(saveBuffer.length).toString());
            flag = true;
        } catch(Exception e){
            flag = false;
        }

        if(rs != null)
            try{
                rs.closeRecordStore();
            } catch(Exception e){}
        return flag;
    }

    /**
     * Puts the actor at the centre of its cell and syncs the fixed-point value. Example: cellX 3
     * with 16-pixel cells gives 56. Clearing frameIndex also turns culling off until the next
     * frame is set.
     */
    private void initCellX()
    {
        frameIndex = -1;
        worldX = cellX * cellWidth + (cellWidth >> 1);
        fixedX = worldX << 7;
    }

    private void initCellY()
    {
        frameIndex = -1;
        worldY = cellY * cellHeight + (cellHeight >> 1);
        fixedY = worldY << 7;
    }

    // Each call stack entry holds the caller's id followed by the return position as two bytes
    boolean popReturn()
    {
        // stackTop points past the low byte: it steps back to it, then to the high byte, then to
        // the caller id, leaving stackTop on the id so the entry is fully popped.
        stackTop--;
        int returnPos = callStack[stackTop--] & 0xff | (callStack[stackTop--] & 0xff) << 8;
        int returnId = callStack[stackTop];
        // The saved position belongs to the actor running this return, the callee, and puts it
        // back where it was before the call; the caller's own position already sits after its
        // call.
        actors[actorId].scriptPos = returnPos & 0xffff;
        if(returnId == actorId)
        {
            return false;
        } else
        {
            // Returning into another actor makes execute yield (opcode 15), and updateActors then
            // resumes that caller.
            currentActor = returnId;
            return true;
        }
    }

    /**
     * Saves the caller's id and the target's current position, then points the target at
     * jumpTarget. Returns true when the target is another actor, so the caller can yield and let
     * updateActors switch.
     */
    boolean pushReturn(int target)
    {
        callStack[stackTop++] = actorId;
        int pos = actors[target].scriptPos;
        // Only 16 bits of position are kept, and popReturn masks each byte, so positions above
        // 65535 cannot be returned to.
        callStack[stackTop++] = pos >> 8;
        callStack[stackTop++] = pos;
        actors[target].scriptPos = jumpTarget;
        if(target == actorId)
        {
            return false;
        } else
        {
            currentActor = target;
            return true;
        }
    }

    /**
     * Reuses the highest-numbered empty slot (the loop keeps overwriting slot), or else opens a
     * new one. The child inherits the spawner as parentId, and enqueueActor appends it so it still
     * runs later in this frame.
     */
    public void spawnActor(int pos, int depth)
    {
        slot = -1;
        for(int i = 0; i < actorSlots; i++)
            if(actors[i] == null)
                slot = i;

        if(slot == -1)
        {
            // At 119 slots the spawn is dropped and slot stays -1, so variables 128 and above then
            // read 0.
            if(actorSlots >= 119)
                return;
            activeQueue[slot = actorSlots] = slot;
            actorSlots++;
        }
        actors[slot] = new ScriptVm(pos, slot);
        // worldX -1 keeps the new actor out of culling until a script places it.
        actors[slot].worldX = -1;
        actors[slot].parentId = actorId;
        actors[slot].depth = depth;
        enqueueActor(slot);
    }

    /**
     * Removes every queue entry equal to id or naming an empty slot, while keeping negative
     * placeholders, then appends id. Example: queue [0,5,3] with slot 5 empty, adding 7, gives
     * [0,3,7].
     */
    void enqueueActor(int id)
    {
        for(int i = 0; i < activeCount; i++)
        {
            int queued = activeQueue[i];
            if(queued != id && (queued < 0 || actors[queued] != null))
                continue;
            int shift = activeCount - i - 1;
            System.arraycopy(activeQueue, i + 1, activeQueue, i, shift);
            activeQueue[--activeCount] = 0;
            // Removing an entry before the running position moves the walk in updateActors back by
            // one, so the actor after it is not skipped.
            if(queuePos > i)
                queuePos--;
            // Re-examines the same index, since the arraycopy moved a new entry into it.
            i--;
        }

        activeQueue[activeCount++] = id;
    }

    /**
     * Sets the position from pixel coordinates plus an anchor. Low two bits of align choose left,
     * centre or right of the screen; bits 2 and 3 choose top, middle or bottom. Example: align 1
     * on a 240-wide screen turns px 10 into 130.
     */
    private void setPosition(int px, int py, int align)
    {
        switch(align & 3)
        {
        case 1:
            px += screenWidth >> 1;
            break;

        case 2:
        case 3:
            px += screenWidth;
            break;
        }
        switch(align & 0xc)
        {
        case 4:
            py += screenHeight >> 1;
            break;

        case 8:
        case 12:
            py += screenHeight;
            break;
        }
        // World-space actors get the camera added, so the anchors refer to the visible screen in
        // both modes.
        if(drawMode == 0)
        {
            px += cameraX;
            py += cameraY;
        }
        // The mode offset is subtracted here because isOnScreen adds it back for screen-space
        // actors.
        int newX = px - offsetX;
        int newY = py - offsetY;
        worldX = newX;
        worldY = newY;
        fixedX = worldX << 7;
        fixedY = worldY << 7;
        if(cellWidth > 0 && cellHeight > 0)
        {
            cellX = worldX / cellWidth;
            cellY = worldY / cellHeight;
        }
    }

    /**
     * Draws one step of a strip animation: base frame, step count, frames per step, hold count
     * (negative plays backwards) and a bit mask of which frames of the step to draw. Example: base
     * 10, 3 steps, 2 frames per step, hold 1 draws 10-11, 12-13, 14-15, then 10-11 again.
     */
    void animate(boolean reversed)
    {
        int minL = 0;
        int maxR = 0;
        int minT = 0;
        int maxB = 0;
        int frameA = readByte();
        int frameB = readByte();
        int frameW = readByte();
        boolean haveBounds = false;
        boolean negative = false;
        int repeatVal = readByte();
        if(repeatVal < 0)
        {
            negative = true;
            repeatVal = -repeatVal;
        }
        // Changing the base frame or the direction restarts the animation; an exhausted hold count
        // only reloads the count and keeps the current step.
        if(frameA != lastBaseFrame || flip != negative || repeatCount <= 0)
        {
            repeatCount = repeatVal;
            if(frameA != lastBaseFrame || flip != negative)
                frameRepeat = negative ? (short)((frameB - 1) * frameW) : 0;
        }
        flip = negative;
        int mask = readByte();
        lastBaseFrame = frameA;
        int frame = frameRepeat + frameA;
        // A hold of 0 counts to -1 and never reaches 0, so the animation stays on its step; the
        // next call reloads the count the same way.
        repeatCount--;
        if(repeatCount == 0)
            if(negative)
                frameRepeat -= frameW;
            else
                frameRepeat += frameW;
        if(frameRepeat >= frameB * frameW)
            frameRepeat = 0;
        if(frameRepeat < 0)
            frameRepeat = (frameB - 1) * frameW;
        // Mask bit i draws frame + i, and the bounding box becomes the union of the frames drawn;
        // with no bits set it collapses to 0.
        for(int row = 0; row < frameW; row++)
        {
            if((mask & 1) == 1)
            {
                setFrame(frame);
                drawSprite();
                if(!haveBounds)
                {
                    minL = left;
                    maxR = right;
                    minT = top;
                    maxB = bottom;
                    haveBounds = true;
                } else
                {
                    if(minL > left)
                        minL = left;
                    if(maxR < right)
                        maxR = right;
                    if(minT > top)
                        minT = top;
                    if(maxB < bottom)
                        maxB = bottom;
                }
            }
            frame++;
            mask >>>= 1;
        }

        left = minL;
        right = maxR;
        top = minT;
        bottom = maxB;
    }

    /**
     * Runs this actor's bytecode until it yields. Returns false to keep the actor, ending at its
     * current position; true makes updateActors clear the slot. Opcodes 50 and sub-opcode 24
     * return true, and so does any exception.
     */
    public boolean execute(int slotIndex)
    {
        // Left at -1 unless a call or return hands control to another actor, which ends the loop
        // in updateActors.
        currentActor = -1;
        try{
        while(true)
           {
            // The top two bits select operand decoding: 1 decodes every operand as a variable, 2 reads a per-operand bit mask
            opcode = scriptData[scriptPos++];
            argFlags = (opcode & 0xc0) >> 6;
            opcode &= 0x3f;
            // Mode 1 becomes -1 so every operand is decoded; mode 3 keeps the value 3, which
            // decodes only the first two operands read through the helpers.
            if(argFlags == 1)
                argFlags = -1;
            else
            if(argFlags == 2)
                argFlags = scriptData[scriptPos++] & 0xff;
            switch(opcode)
            {
            default:
                break;

            // Yields: the actor resumes from the next instruction next frame.
            case 17:
                return false;

            // Event branch: a positive number jumps and consumes the event when it is set; a
            // negative number jumps while event -n is still clear.
            case 19:
            {
                int value = readByte();
                jumpTarget = readUnsignedShort();
                if(value < 0)
                {
                    if(GameState.events[-value] == 0)
                        scriptPos = jumpTarget;
                } else
                if(GameState.events[value] != 0)
                {
                    scriptPos = jumpTarget;
                    GameState.events[value] = 0;
                }
                break;
            }

            case 15:
                if(popReturn())
                    return false;
                break;

            case 5:
                jumpTarget = readUnsignedShort();
                scriptPos = jumpTarget;
                break;

            // Opcodes 22 and 13 share one saved position, so a later mark replaces the earlier
            // one.
            case 22:
                labelPos = scriptPos;
                break;

            case 13:
                scriptPos = labelPos;
                break;

            // Jumps when flag equals the key, by the signed offset byte counted from that byte's
            // own position; example: offset 5 at position 100 lands on 105. Otherwise it steps
            // over the offset byte.
            case 1:
            {
                int key = scriptData[scriptPos++];
                if(argFlags != 0)
                    key = decodeVar(key);
                byte offset = scriptData[scriptPos];
                if(flag == key)
                {
                    scriptPos += offset;
                    jumpTarget = scriptPos;
                } else
                {
                    scriptPos++;
                }
                break;
            }

            // Compares a variable with a signed byte or a second variable and leaves 1 or 0 in
            // flag for the branch opcodes.
            case 6:
                if(decodeVar(scriptData[scriptPos++]) == (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++])))
                {
                    flag = 1;
                    break;
                }
                flag = 0;
                break;

            case 16:
                if(decodeVar(scriptData[scriptPos++]) > (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++])))
                {
                    flag = 1;
                    break;
                }
                flag = 0;
                break;

            case 14:
                if(decodeVar(scriptData[scriptPos++]) < (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++])))
                {
                    flag = 1;
                    break;
                }
                flag = 0;
                break;

            // Call within the same actor: the return address is the position after the operand,
            // and execution continues at once.
            case 7:
                jumpTarget = readUnsignedShort();
                pushReturn(actorId);
                break;

            case 32:
                Engine.colorRed = readByte() & 0xff;
                Engine.colorGreen = readByte() & 0xff;
                Engine.colorBlue = readByte() & 0xff;
                break;

            case 18:
                setPosition(readByte(), readByte(), readByte() & 0xff);
                break;

            case 34:
                cellX = readShort();
                cellY = readShort();
                initCellX();
                initCellY();
                break;

            // Always decodes its operand as a variable, whatever the flag bits say.
            case 45:
                slot = decodeVar(scriptData[scriptPos++]);
                break;

            case 31:
            {
                byte varIdx = scriptData[scriptPos++];
                storeVar(varIdx, decodeVar(varIdx) >> (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++])));
                break;
            }

            // A zero divisor leaves the variable unchanged rather than throwing.
            case 24:
            {
                byte varIdx = scriptData[scriptPos++];
                int divisor = scriptData[scriptPos++];
                if(argFlags != 0)
                    divisor = decodeVar(divisor);
                if(divisor == 0)
                    break;
                storeVar(varIdx, decodeVar(varIdx) / divisor);
                break;
            }

            // Opcode 25 draws and continues; opcode 26 draws the same way and then yields for the
            // frame.
            case 25:
                setFrame(argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++]));
                drawSprite();
                break;

            case 26:
                setFrame(argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++]));
                drawSprite();
                return false;

            case 9:
                moveBy(readByte(), readByte());
                break;

            // Converts pixels to 1/64-cell units; example: 8 pixels with 16-pixel cells gives 512
            // / 16 = 32.
            case 41:
                storeVar(scriptData[scriptPos++], (readByte() << 6) / this.cellWidth);
                break;

            case 40:
                storeVar(scriptData[scriptPos++], (readByte() << 6) / this.cellHeight);
                break;

            // Places the actor by absolute distance units and derives its cell.
            case 35:
                frameIndex = -1;
                fixedX = toPixelX(readShort());
                fixedY = toPixelY(readShort());
                worldX = fixedX >> 7;
                worldY = fixedY >> 7;
                cellX = worldX / cellWidth;
                cellY = worldY / cellHeight;
                break;

            case 48:
                backdropName = readString();
                break;

            // Arithmetic opcodes also leave their result in flag, so a following branch can test
            // it without a separate compare.
            case 10:
            {
                byte varIdx = scriptData[scriptPos++];
                flag = decodeVar(varIdx) + (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++]));
                storeVar(varIdx, flag);
                break;
            }

            case 11:
            {
                byte varIdx = scriptData[scriptPos++];
                flag = decodeVar(varIdx) + 1;
                storeVar(varIdx, flag);
                break;
            }

            case 12:
            {
                byte varIdx = scriptData[scriptPos++];
                flag = decodeVar(varIdx) - (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++]));
                storeVar(varIdx, flag);
                break;
            }

            case 23:
            {
                byte varIdx = scriptData[scriptPos++];
                storeVar(varIdx, decodeVar(varIdx) * (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++])));
                break;
            }

            case 20:
            {
                byte varIdx = scriptData[scriptPos++];
                flag = decodeVar(varIdx) - 1;
                storeVar(varIdx, flag);
                break;
            }

            case 0:
            {
                byte varIdx = scriptData[scriptPos++];
                storeVar(varIdx, argFlags != 0 ? decodeVar(scriptData[scriptPos++]) : scriptData[scriptPos++]);
                break;
            }

            case 53:
                spawnActor(readUnsignedShort(), 0);
                break;

            case 3:
            {
                byte varIdx = scriptData[scriptPos++];
                int value = readShort();
                storeVar(varIdx, value);
                break;
            }

            // Jump table relative to base, the position after the bounds: base holds the default
            // offset and entries follow. Example: low 1, high 3, value 2 skips 4 bytes and reads
            // the offset at base+4; out-of-range values use the default.
            case 37:
            {
                int value = readByte();
                int low = readShort();
                int high = readShort();
                int base = scriptPos;
                if(value >= low && value <= high)
                {
                    scriptPos += (value - low) * 2 + 2;
                    scriptPos = base + readShort();
                    jumpTarget = scriptPos;
                } else
                {
                    scriptPos = base + readShort();
                }
                break;
            }

            // Text operands are stored with a bias of 2, so subtracting 2 gives the text index;
            // kind 3 gets a point box.
            case 27:
            {
                int argIdx = readByte() - 2;
                drawShape(3, readByte(), readByte(), argIdx, -32768);
                break;
            }

            case 43:
                animate(false);
                return false;

            case 2:
            {
                int key = scriptData[scriptPos++];
                if(argFlags != 0)
                    key = decodeVar(key);
                byte offset = scriptData[scriptPos];
                if(flag != key)
                {
                    scriptPos += offset;
                    jumpTarget = scriptPos;
                } else
                {
                    scriptPos++;
                }
                break;
            }

            case 55:
                stageMapName = readString();
                break;

            // Reads a signed byte from a table at an absolute position in scriptData, base plus
            // index.
            case 29:
            {
                byte varIdx = scriptData[scriptPos++];
                int base = readUnsignedShort();
                int index = readByte();
                storeVar(varIdx, scriptData[base + index]);
                break;
            }

            // Reads a little-endian 16-bit entry from a table of two-byte entries, with a signed
            // high byte.
            case 28:
            {
                byte varIdx = scriptData[scriptPos++];
                int base = readUnsignedShort();
                int offset = readByte() << 1;
                storeVar(varIdx, (scriptData[base + offset] & 0xff) + (scriptData[base + offset + 1] << 8));
                break;
            }

            // Writes a 16-bit entry into a script table; the change lasts only until scriptData is
            // reloaded.
            case 39:
            {
                int value = readByte();
                int base = readUnsignedShort();
                int offset = readByte() << 1;
                scriptData[base + offset] = (byte)(value & 0xff);
                scriptData[base + offset + 1] = (byte)(value >> 8);
                break;
            }

            // Spawns with a depth byte shifted left 16 and forces a full sort this frame, so the
            // child lands in place at once.
            case 49:
            {
                int depthHigh = readByte();
                spawnActor(readUnsignedShort(), depthHigh << 16);
                stepBudget = 1000;
                break;
            }

            // Returning true removes this actor from its slot.
            case 50:
                System.gc();
                System.gc();
                return true;

            // Size is given in 1/64-cell units and converted to pixels. A positive size that
            // rounds to 0 becomes 1: 2 units with 16-pixel cells give 0 after >> 7 and are drawn 1
            // pixel wide. Type 0 draws kind 7, any other type kind 6.
            case 33:
            {
                int type = readShort();
                int rawWidth = readShort();
                int boxWidth = toPixelX(rawWidth) >> 7;
                if(boxWidth == 0 && rawWidth > 0)
                    boxWidth = 1;
                int rawHeight = readShort();
                int boxHeight = toPixelY(rawHeight) >> 7;
                if(boxHeight == 0 && rawHeight > 0)
                    boxHeight = 1;
                int alignX = readShort();
                int alignY = readShort();
                int kind;
                if(type == 0)
                    kind = 7;
                else
                    kind = 6;
                if(boxHeight == 0 || boxWidth == 0)
                    break;
                drawBox(kind, boxWidth, boxHeight, alignX, alignY);
                break;
            }

            case 8:
                flag = scriptData[scriptPos++];
                if(argFlags != 0)
                    flag = decodeVar(flag);
                break;

            // Timer branch: a negative number jumps while timer -n is unset or still later than
            // the frame count; a positive number jumps and clears a set timer.
            case 46:
            {
                int value = readByte();
                jumpTarget = readUnsignedShort();
                if(value < 0)
                {
                    if(GameState.timers[-value] == 0 || GameState.timers[-value] > GameState.frameCount)
                        scriptPos = jumpTarget;
                } else
                if(GameState.timers[value] != 0)
                {
                    scriptPos = jumpTarget;
                    GameState.timers[value] = 0;
                }
                break;
            }

            case 52:
                GameState.togglePause(false);
                break;

            // A stage name of "*" turns the stage off; any other name marks resources as changed
            // for the next load.
            case 54:
                ScriptVm.stageName = readString();
                if(ScriptVm.stageName.equals("*"))
                {
                    stageImage = null;
                    stageEnabled = false;
                    break;
                }
                resourcesChanged = true;
                stageEnabled = true;
                break;

            case 51:
                imageName = readString();
                resourcesChanged = true;
                break;

            // Stores a 32-bit offset plus the position of its own last byte, turning a relative
            // offset into an absolute scriptData position for the table opcodes. Java evaluates
            // the four reads before scriptPos - 1.
            case 42:
                storeVar(scriptData[scriptPos++], (scriptData[scriptPos++] & 0xff | (scriptData[scriptPos++] & 0xff) << 8 | (scriptData[scriptPos++] & 0xff) << 16 | (scriptData[scriptPos++] & 0xff) << 24) + (scriptPos - 1));
                break;

            case 30:
            {
                byte varIdx = scriptData[scriptPos++];
                storeVar(varIdx, decodeVar(varIdx) << (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++])));
                break;
            }

            // Extended opcodes read their number from the next byte, unsigned 0..255.
            case 63:
                opcode = scriptData[scriptPos++] & 0xff;
                switch(opcode)
                {
                default:
                    break;

                case 0:
                    overlayName = readString();
                    resourcesChanged = true;
                    break;

                // Setting any screen-space mode also sets layer to -1, so updateActors never culls
                // the actor.
                case 1:
                    drawMode = readByte();
                    if(drawMode != 0)
                        layer = -1;
                    switch(drawMode)
                    {
                    case 0:
                        this.cellWidth = tileWidth;
                        this.cellHeight = tileHeight;
                        offsetX = offsetY = 0;
                        break;

                    // An 8 by 8 grid centred on the screen; example: width 250 gives 31-pixel
                    // cells and an offset of (250 - 248) >> 1 = 1.
                    case 1:
                        this.cellWidth = screenWidth >> 3;
                        this.cellHeight = screenHeight >> 3;
                        offsetX = screenWidth - (this.cellWidth << 3) >> 1;
                        offsetY = screenHeight - (this.cellHeight << 3) >> 1;
                        break;

                    case 2:
                        this.cellWidth = screenWidth >> 4;
                        this.cellHeight = screenHeight >> 4;
                        offsetX = screenWidth - (this.cellWidth << 4) >> 1;
                        offsetY = screenHeight - (this.cellHeight << 4) >> 1;
                        break;

                    case 3:
                        this.cellWidth = screenWidth / 15;
                        this.cellHeight = screenHeight / 15;
                        offsetX = screenWidth - this.cellWidth * 15 >> 1;
                        offsetY = screenHeight - this.cellHeight * 15 >> 1;
                        break;

                    // Modes 4 to 6 keep tile-sized cells and centre one tile horizontally: mode 4
                    // at half a tile above the top, 5 at the screen centre, 6 half a tile above
                    // the bottom.
                    case 4:
                        this.cellWidth = tileWidth;
                        this.cellHeight = tileHeight;
                        offsetX = screenWidth - tileWidth >> 1;
                        offsetY = -tileHeight >> 1;
                        break;

                    case 5:
                        this.cellWidth = tileWidth;
                        this.cellHeight = tileHeight;
                        offsetX = screenWidth - tileWidth >> 1;
                        offsetY = screenHeight - tileHeight >> 1;
                        break;

                    case 6:
                        this.cellWidth = tileWidth;
                        this.cellHeight = tileHeight;
                        offsetX = screenWidth - tileWidth >> 1;
                        offsetY = screenHeight - (tileHeight >> 1);
                        break;
                    }
                    break;

                // saveBuffer holds 32 bytes, so only slots 0..15 fit.
                case 2:
                {
                    int value = readByte();
                    int offset = readByte() * 2;
                    saveBuffer[offset++] = (byte)value;
                    saveBuffer[offset] = (byte)(value >> 8);
                    break;
                }

                // Reads a 16-bit save slot with a signed high byte.
                case 3:
                {
                    byte varIdx = scriptData[scriptPos++];
                    int offset = readByte() * 2;
                    storeVar(varIdx, (saveBuffer[offset] & 0xff) + (saveBuffer[offset + 1] << 8));
                    break;
                }

                case 4:
                    layer = readByte();
                    break;

                // Jumps the camera straight to a tile position, with zero velocity. This also
                // marks the camera placed, which lets world-space actors draw, and asks for a map
                // redraw. Sub-opcode 178 shifts by 1 instead of 7, so its target is 64 times
                // smaller.
                case 62:
                case 178:
                {
                    int targetCellX = readByte();
                    int targetCellY = readByte();
                    int scale = 7;
                    if(opcode == 178)
                        scale = 1;
                    cameraTargetX = targetCellX * tileWidth << scale;
                    cameraTargetY = targetCellY * tileHeight << scale;
                    updateCamera();
                    cameraPosX = cameraTargetX;
                    cameraPosY = cameraTargetY;
                    cameraVelX = 0;
                    cameraVelY = 0;
                    cameraX = cameraPosX - viewOffsetX >> 7;
                    cameraY = cameraPosY - viewOffsetY >> 7;
                    cameraSet = true;
                    hasCommands = true;
                    break;
                }

                // Relative jump by a signed 16-bit offset, counted from the offset's high byte.
                case 22:
                {
                    int offset = (scriptData[scriptPos++] & 0xff) | scriptData[scriptPos] << 8;
                    scriptPos += offset;
                    jumpTarget = scriptPos;
                    break;
                }

                case 86:
                    depth = readByte() << 16;
                    break;

                case 35:
                    GameState.openScreen(readByte());
                    break;

                // Calls into the actor in the given slot; when that is another actor, this one
                // yields so updateActors continues with the target.
                case 85:
                {
                    int target = readByte();
                    jumpTarget = readUnsignedShort();
                    if(pushReturn(target))
                        return false;
                    break;
                }

                // Stops the game loop and removes this actor.
                case 24:
                    CGame.running = false;
                    return true;

                case 30:
                    displayMode = scriptData[scriptPos++];
                    break;

                // Stores a text's width in 1/64-cell units.
                case 83:
                    storeVar(scriptData[scriptPos++], toCellY(Engine.textWidth(readByte() - 2) << 7));
                    break;

                case 84:
                    flag = GameState.selectedIndex;
                    storeVar(scriptData[scriptPos++], flag);
                    break;

                case 36:
                    storeVar(scriptData[scriptPos++], slot);
                    break;

                case 165:
                    flag = GameState.inputState;
                    break;

                // Stores the id that updateActors passed to execute.
                case 91:
                    storeVar(scriptData[scriptPos++], slotIndex);
                    break;

                case 14:
                    Engine.textStyle = argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++]);
                    break;

                // Stores a text's width and height in 1/64-cell units, using cellWidth for the
                // width and cellHeight for the height.
                case 17:
                {
                    int argIdx = readByte() - 2;
                    byte varX = scriptData[scriptPos++];
                    byte varY = scriptData[scriptPos++];
                    storeVar(varX, toCellY(Engine.textWidth(argIdx) << 7));
                    storeVar(varY, toCellX(Engine.textHeight(argIdx) << 7));
                    break;
                }

                // Turning sound off also stops whatever is playing.
                case 41:
                    if(readByte() == 0)
                    {
                        if(CGame.sound != null)
                            CGame.sound.stop();
                        CGame.soundOn = false;
                        break;
                    }
                    CGame.soundOn = true;
                    break;

                case 42:
                    if(readByte() == 0)
                        CGame.vibrationOn = false;
                    else
                        CGame.vibrationOn = true;
                    break;

                // Tests for a save; on success this also loads it into saveBuffer.
                case 39:
                    flag = hasSave() ? 1 : 0;
                    break;

                case 38:
                    flag = saveGame() ? 1 : 0;
                    break;

                // Conditional calls that use the same event and timer tests as opcodes 19 and 46,
                // calling within the same actor.
                case 54:
                {
                    int value = readByte();
                    jumpTarget = readUnsignedShort();
                    if(value < 0)
                    {
                        if(GameState.events[-value] == 0)
                            pushReturn(actorId);
                        break;
                    }
                    if(GameState.events[value] != 0)
                    {
                        pushReturn(actorId);
                        GameState.events[value] = 0;
                    }
                    break;
                }

                case 55:
                {
                    int value = readByte();
                    jumpTarget = readUnsignedShort();
                    if(value < 0)
                    {
                        if(GameState.timers[-value] == 0 || GameState.timers[-value] > GameState.frameCount)
                            pushReturn(actorId);
                        break;
                    }
                    if(GameState.timers[value] != 0)
                    {
                        pushReturn(actorId);
                        GameState.timers[value] = 0;
                    }
                    break;
                }

                // Absolute jump when flag equals the value; sub-opcode 19 jumps when it differs.
                case 18:
                {
                    int value = readByte();
                    int target = readUnsignedShort();
                    if(flag == value)
                    {
                        scriptPos = target;
                        jumpTarget = scriptPos;
                    }
                    break;
                }

                // Switch over count pairs of value and offset, four bytes each, with offsets
                // counted from the start of the table. Unmatched entries skip their offset, and
                // with no match execution falls through past the table.
                case 20:
                {
                    int value = readByte();
                    int count = readShort();
                    int base = scriptPos;
                    for(int k = 0; k < count; k++)
                        if(value == readShort())
                        {
                            int offset = readShort();
                            scriptPos = base + offset;
                            jumpTarget = scriptPos;
                            break;
                        } else
                        {
                            scriptPos += 2;
                        }

                    break;
                }

                case 19:
                {
                    int value = readByte();
                    int target = readUnsignedShort();
                    if(flag != value)
                    {
                        scriptPos = target;
                        jumpTarget = scriptPos;
                    }
                    break;
                }

                case 229:
                    Engine.clearColor = readInt();
                    break;

                // Builds the tile map on first use, then resets it.
                case 230:
                    if(tileMap == null)
                        tileMap = new TileMap(levelName, false);
                    tileMap.reset();
                    break;

                case 231:
                    drawBox(8, toPixelX(readShort()) >> 7, toPixelY(readShort()) >> 7, readShort(), readShort());
                    break;

                // Puts '|' at the start of the text and a terminator after it when the text has
                // room, then drops the text's cached value.
                case 79:
                {
                    int argIdx = readByte() - 2;
                    int l = Engine.textOffsets[argIdx];
                    Engine.textChars[l] = '|';
                    l++;
                    if(l < Engine.textOffsets[argIdx + 1])
                        Engine.textChars[l] = '\0';
                    Engine.textCache[argIdx] = -1;
                    break;
                }

                case 177:
                    storeVar(scriptData[scriptPos++], Engine.textLength(readByte() - 2));
                    break;

                // Raises this frame's sort-pass budget by an unsigned byte.
                case 73:
                    stepBudget += scriptData[scriptPos++] & 0xff;
                    break;

                // Reads two lines from a bundled resource; if the first is "t" and the second is
                // not "Null", the second becomes the text and flag is 1, otherwise flag is 0.
                case 239:
                {
                    int argIdx = readByte() - 2;
                    InputStream inputStream = getClass().getResourceAsStream("/gmg");
                    if(inputStream == null)
                    {
                        System.err.println("no gmg file");
                        System.err.flush();
                        flag = 0;
                        break;
                    }
                    String enabled = readLine(inputStream);
                    String url = readLine(inputStream);
                    System.err.println(new StringBuffer().append("enabled = ").append(enabled).toString());
                    System.err.println(new StringBuffer().append("url = ").append(url).toString());
                    System.err.flush();
                    flag = 0;
                    if(enabled.equals("t") && !url.equals("Null"))
                    {
                        Engine.setText(argIdx, url);
                        flag = 1;
                    }
                    inputStream.close();
                    break;
                }

                // Reads and ignores one selector byte.
                case 255:
                    switch(scriptData[scriptPos++] & 0xff)
                    {
                    default:
                        break;
                    }
                    break;

                case 240:
                    switch(scriptData[scriptPos++] & 0xff)
                    {
                    // Asks the platform to open the given text, waits a second, then shuts the
                    // application down; any failure is ignored.
                    case 126:
                    {
                        String url = Engine.getText(readByte() - 2);
                        if(CGame.sound != null)
                            CGame.sound.stop();
                        try
                        {
                            CGame.midlet.platformRequest(url);
                            Thread.sleep(1000L);
                            CGame.midlet.destroyApp(true);
                            CGame.midlet.notifyDestroyed();
                        }
                        catch(Exception e) { }
                        break;
                    }

                    default:
                        break;
                    }
                    break;

                // The sound number is read even when sound is off, so the instruction is always
                // consumed; the player is created on first use.
                case 5:
                {
                    int sound = readByte();
                    if(!CGame.soundOn)
                        break;
                    if(CGame.sound == null)
                        CGame.sound = new SoundPlayer();
                    CGame.sound.play(sound);
                    break;
                }

                // Logical OR, NOT and AND of variables store 0 or 1 both in the variable and in
                // flag.
                case 6:
                {
                    byte varIdx = scriptData[scriptPos++];
                    flag = (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++])) == 0 && decodeVar(varIdx) == 0 ? 0 : 1;
                    storeVar(varIdx, flag);
                    break;
                }

                case 7:
                {
                    byte varIdx = scriptData[scriptPos++];
                    flag = decodeVar(varIdx) == 0 ? 1 : 0;
                    storeVar(varIdx, flag);
                    break;
                }

                case 8:
                {
                    byte varIdx = scriptData[scriptPos++];
                    flag = (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++])) != 0 && decodeVar(varIdx) != 0 ? 1 : 0;
                    storeVar(varIdx, flag);
                    break;
                }

                // Stores a non-negative random value below the byte operand; a zero operand
                // throws, and execute's handler then stops the game.
                case 9:
                    storeVar(scriptData[scriptPos++], (random.nextInt() & 0x7fffffff) % readByte());
                    break;

                // Loads another level and yields, since this actor's table has just been replaced.
                case 11:
                    loadLevel(readByte(), actorId);
                    return false;

                case 16:
                    levelName = readString();
                    break;

                // Marks the selected actor finished; updateActors removes it when its queue turn
                // comes.
                case 27:
                    if(slot >= 0 && slot < actorSlots && actors[slot] != null)
                        actors[slot].finished = true;
                    break;

                case 31:
                {
                    int argIdx = readByte() - 2;
                    int extra = readByte();
                    drawShape(4, readByte(), readByte(), argIdx, extra);
                    break;
                }

                // Returns 0 for an index outside the text rather than reading past it.
                case 52:
                {
                    byte varIdx = scriptData[scriptPos++];
                    int argIdx = readByte() - 2;
                    int index = readByte();
                    if(Engine.textLength(argIdx) > index && index >= 0)
                        storeVar(varIdx, Engine.textChars[Engine.textOffsets[argIdx] + index]);
                    else
                        storeVar(varIdx, 0);
                    break;
                }

                case 53:
                {
                    char c = (char)readByte();
                    Engine.setTextChar(readByte() - 2, readByte(), c);
                    break;
                }

                // Reads a little-endian 32-bit entry from a table of four-byte entries.
                case 66:
                {
                    byte varIdx = scriptData[scriptPos++];
                    int base = readUnsignedShort();
                    int offset = readByte() << 2;
                    storeVar(varIdx, (scriptData[base + offset] & 0xff) + ((scriptData[base + offset + 1] & 0xff) << 8) + ((scriptData[base + offset + 2] & 0xff) << 16) + (scriptData[base + offset + 3] << 24));
                    break;
                }

                case 68:
                {
                    byte varIdx = scriptData[scriptPos++];
                    int mask = argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++]);
                    flag = decodeVar(varIdx) & mask;
                    storeVar(varIdx, flag);
                    break;
                }

                case 76:
                {
                    byte varIdx = scriptData[scriptPos++];
                    storeVar(varIdx, Math.abs(decodeVar(varIdx)));
                    break;
                }

                case 95:
                {
                    byte varX = scriptData[scriptPos++];
                    byte varY = scriptData[scriptPos++];
                    storeVar(varX, screenWidth);
                    storeVar(varY, screenHeight);
                    break;
                }

                // A zero divisor leaves the variable unchanged.
                case 97:
                {
                    byte varIdx = scriptData[scriptPos++];
                    int divisor = readByte();
                    if(divisor == 0)
                        break;
                    storeVar(varIdx, decodeVar(varIdx) % divisor);
                    break;
                }

                case 120:
                    flag = (int)(System.currentTimeMillis() & 0x7fffffffL);
                    break;

                case 123:
                    animate(false);
                    break;

                case 124:
                    textFileName = readString();
                    Engine.loadTexts(textFileName);
                    break;

                // Replaces the image table with an empty one of the given size.
                case 134:
                {
                    int count = readByte();
                    images = null;
                    System.gc();
                    images = new Image[count];
                    break;
                }

                case 135:
                    images = null;
                    System.gc();
                    break;

                case 136:
                {
                    String path = new StringBuffer().append("/").append(readString()).toString();
                    int index = spriteIndex;
                    images[index] = null;
                    images[index] = loadImage(path, null);
                    break;
                }

                case 137:
                {
                    int index = spriteIndex;
                    images[index] = null;
                    System.gc();
                    break;
                }

                case 138:
                    drawImage(spriteIndex, readByte(), readByte());
                    break;

                case 139:
                    spriteIndex = readByte();
                    break;

                // Leaves the tested bit's own value in flag, not 1: << binds tighter than &, so
                // variable 6 with bit 1 gives 2.
                case 167:
                    flag = decodeVar(scriptData[scriptPos++]) & 1 << (argFlags == 0 ? scriptData[scriptPos++] : decodeVar(scriptData[scriptPos++]));
                    break;

                case 169:
                {
                    int value = readByte();
                    int base = readUnsignedShort();
                    int offset = readByte() << 2;
                    scriptData[base + offset] = (byte)(value & 0xff);
                    scriptData[base + offset + 1] = (byte)(value >> 8 & 0xff);
                    scriptData[base + offset + 2] = (byte)(value >> 16 & 0xff);
                    scriptData[base + offset + 3] = (byte)(value >> 24 & 0xff);
                    break;
                }

                // Converts 1/64-cell units back to pixels; example: 32 units with 16-pixel cells
                // gives 8.
                case 170:
                    storeVar(scriptData[scriptPos++], readByte() * this.cellWidth >> 6);
                    break;

                case 171:
                    storeVar(scriptData[scriptPos++], readByte() * this.cellHeight >> 6);
                    break;

                case 176:
                    drawBox(9, toPixelX(readShort()) >> 7, toPixelY(readShort()) >> 7, readShort(), readShort());
                    break;

                // Cast to short with the top bit forced on, so the stored value is always
                // negative; example: 5 becomes -32763.
                case 233:
                    loopCounter = (short)(readUnsignedShort() | 0x8000);
                    break;

                // Label indices outside Engine.labels are ignored.
                case 250:
                {
                    int index = readByte();
                    int value = readByte();
                    if(index >= 0 && index < Engine.labels.length)
                    {
                        Engine.labels[index].value = value;
                        Engine.updateLabels();
                    }
                    break;
                }
                }
                break;

            // Relative jump by an unsigned byte from that byte's position; any operand flag makes
            // it go backwards. Example: byte 10 at position 200 lands on 210 or 190.
            case 4:
            {
                int argIdx = scriptData[scriptPos] & 0xff;
                if(argFlags != 0)
                    argIdx = -argIdx;
                scriptPos += argIdx;
                jumpTarget = scriptPos;
                break;
            }

            case 21:
                storeVar(scriptData[scriptPos++], flag);
                break;
            }
        }
        }catch(Exception e){
            e.printStackTrace();
            CGame.running = false;
            return true;
        }
    }
}
