/*
 * Holds the static state of one race track (tile map, waypoint paths with their corner boxes,
 * cars, pickup sprites and theme graphics) and the code that loads and draws it. loadFrameData
 * must run before loadTheme, because loadTheme reads stoneSize from the frame table. loadLevel
 * then reads /trN.dat, calls loadTheme, builds cars, file sprites and paths, computes corner boxes
 * and calls fillInitialSprites to place pickups. Each frame, drawLevel paints the visible tiles
 * and records the screen bounds and flags of tiles with codes 21 to 29 and of goal tiles.
 * drawSprites, drawHighlights and drawPlatformMarkers read those values, so they must run after
 * drawLevel. tickSpawn tops up the pickups during a single-player race.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
{

    /**
     * Set by sendSprites and cleared again by every loadLevel.
     */
    public static boolean spritesSent = false;
    /**
     * One-based level number as passed to loadLevel; levelIndex is this minus one and indexes the
     * ten-entry per-level tables.
     */
    public static byte trackNumber;
    /**
     * Index 0 to 5 into the theme tables, taken from themeOrder[levelIndex] in loadTheme.
     */
    public static byte theme;
    public static byte levelIndex;
    /**
     * -1 means the player has not finished; loadLevel resets it to this value on every load.
     */
    public static byte playerPlace = -1;
    /**
     * Number of 32-pixel frame rows in the theme sheet, set from the image height in loadTheme;
     * drawLevel folds any frame row at or beyond this back to row 0.
     */
    public static byte tileRows = 3;
    /**
     * Engine upgrade given to opponent cars, indexed by levelIndex 0 to 9 and copied into
     * upgrades[0].
     */
    public static final byte[] engineByLevel = new byte[]
    {
        0, 0, 1, 1, 1, 1, 2, 2, 2, 2
    };
    /**
     * Tyre upgrade given to opponent cars, indexed by levelIndex and copied into upgrades[1].
     */
    public static final byte[] tyresByLevel = new byte[]
    {
        0, 0, 1, 1, 2, 2, 3, 3, 4, 4
    };
    /**
     * Starting health passed to the Car constructor, indexed by file entity type minus one (0 to
     * 3).
     */
    public static final short[] healthByType = new short[]
    {
        1000, 930, 870, 800
    };
    /**
     * Opponent speed per car kind, turned into maxSpeed by multiplying by -399 and dividing by
     * 100; 70 gives -27930/100 = -279.
     */
    public static final byte[] speedByType = new byte[]
    {
        100, 70, 85, 95
    };
    /**
     * Used instead of speedByType for the player car and for every car in multiplayer.
     */
    public static final byte[] playerSpeedByType = new byte[]
    {
        105, 105, 105, 105
    };
    public static byte lapCount = 3;
    /**
     * One byte per tile in row-major order, mapColumns tiles wide; drawLevel skips negative codes,
     * leaving only the background colour there.
     */
    public static byte[] tileMap;
    /**
     * Tiles per row, taken from the raw width field of the level file before that field is
     * rescaled.
     */
    public static short mapColumns;
    /**
     * Length of tileMap in bytes, read from the level header.
     */
    public static short mapDataSize;
    /**
     * Map width in pixels after scaling by 32/scale in loadLevel; mapPixelHeight is scaled the
     * same way.
     */
    public static short mapPixelWidth;
    public static short mapPixelHeight;
    /**
     * Cleared at the start of each drawLevel so the start line is painted at most once per frame.
     */
    public static boolean startLineDrawn;
    /**
     * startX/startY and endX/endY are the top-left pixels of the tiles that hold the start and end
     * points of path 0.
     */
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static byte carCount = 4;
    /**
     * Number of cars in entities; at most 4, because entities has four slots.
     */
    public static byte entityCount;
    public static Car[] entities;
    /**
     * These six indexes address a six-entry waypoint array as start x, y, z then end x, y, z;
     * pointCount is its length.
     */
    public static byte indexX1 = 0;
    public static byte indexY1 = 1;
    public static byte indexZ1 = 2;
    public static byte indexX2 = 3;
    public static byte indexY2 = 4;
    public static byte indexZ2 = 5;
    public static byte pointCount = 6;
    public static byte maxPercent = 100;
    /**
     * Path ids at or above this value belong to waypointsB, stored at id minus 64.
     */
    public static byte sideOffset = 64;
    /**
     * Per path id, one segment in the six-entry layout; the z slots hold the point id byte read
     * from the file.
     */
    public static short[][] waypointsA;
    public static short[][] waypointsB;
    /**
     * Per path index, the nine-entry result of cornerPoints for waypointsA; hitboxB holds the same
     * for waypointsB.
     */
    public static int[][] hitboxA;
    public static int[][] hitboxB;
    /**
     * Number of distinct path ids below 64 met while loading. The corner-box loop and spawnSprite
     * use indexes 0 to pathCount-1, so those ids must be numbered from 0 without gaps.
     */
    public static byte pathCount;
    /**
     * Capacity of waypointsA and waypointsB.
     */
    public static byte maxPaths = 100;
    /**
     * One entry per path index holding the pickup spawned on that path, or null when the path is
     * free.
     */
    public static TileSprite[] slots;
    public static Vector sprites;
    /**
     * Kept equal to sprites.size() by spawnSprite, removeSprite and loadLevel.
     */
    public static byte spriteCount;
    /**
     * Number of sprites that came from the level file; spawn limits count only the sprites added
     * above this.
     */
    public static byte initialSpriteCount;
    /**
     * Extra pickups allowed beyond the base three, both when the level is filled and when the race
     * tops them up.
     */
    public static byte spawnBuffer = 1;
    /**
     * Per-theme value that scales Car.slideLimit and Car.steerBase; theme 2 (-2) gives 4500-1500 =
     * 3000 and 15-8 = 7.
     */
    public static final byte[] elevationDelta = new byte[]
    {
        0, -1, -2, -1, -1, 0
    };
    /**
     * Maps levelIndex 0 to 9 to a theme 0 to 5.
     */
    public static final byte[] themeOrder = new byte[]
    {
        0, 2, 5, 4, 1, 2, 3, 0, 2, 3
    };
    /**
     * Chooses the HUD font image /n(v+1).png for each theme.
     */
    public static byte[] themeVariants = new byte[]
    {
        0, 0, 1, 0, 0, 0
    };
    /**
     * Background colours as 0xRRGGBB, indexed by theme; themeShadow, themeAccent and themeTrim
     * supply shadowColor, outlineColor and barColor the same way.
     */
    public static final int[] themeBackground = new int[]
    {
        0x996633, 0xcc9966, 0xccccff, 0xffcc33, 0xcccc66, 0x333333
    };
    public static final int[] themeShadow = new int[]
    {
        0x553311, 0x773311, 0x9999aa, 0xaa9977, 0x777711, 0x000000
    };
    public static final int[] themeAccent = new int[]
    {
        0, 0, 0, 0, 0, 0xaaaaaa
    };
    public static final int[] themeHighlight = new int[]
    {
        0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff
    };
    public static final int[] themeTrim = new int[]
    {
        0xff0000, 0xff0000, 0xff0000, 0xff0000, 0xff0000, 0xff0000
    };
    public static int backgroundColor;
    public static int barColor;
    public static int shadowColor;
    public static int outlineColor;
    public static int startLineColor;
    /**
     * Strip image of 32 by stoneSize pixels with a row of stones, built in loadTheme; verticalTile
     * is the stoneSize by 32 counterpart.
     */
    public static Image horizontalTile;
    public static Image verticalTile;
    /**
     * Stone edge length, read from frame table entry 2 in loadTheme; it must be non-zero, because
     * drawStones divides 32 by it.
     */
    public static int stoneSize;
    /**
     * Counted down by tickSpawn and set to 150 after each successful spawn.
     */
    public static int spawnCooldown;
    /**
     * Caps each fill loop in fillInitialSprites at 20 tries; while it is above zero, spawnSprite
     * also refuses the first and last path.
     */
    static byte spawnAttempts = 0;
    /**
     * Screen positions of the first and last tiles with codes 21 to 29 seen by the last drawLevel,
     * reset to ±999999999 each frame. An x and y pair is always replaced together whenever either
     * coordinate is smaller (or larger), so each pair comes from one tile.
     */
    public static int hazardMinX;
    public static int hazardMinY;
    public static int hazardMaxX;
    public static int hazardMaxY;
    /**
     * Same paired bounds for goal tiles found in the top visible row; drawPlatformMarkers
     * overwrites them when no goal was seen.
     */
    public static int selectMinX;
    public static int selectMinY;
    public static int selectMaxX;
    public static int selectMaxY;
    /**
     * Set by drawLevel when codes 21/24/27 (top), 23/26/29 (bottom), 24/26 (left side) or 27/29
     * (right side) are visible.
     */
    public static boolean hasPlatformTop;
    public static boolean hasPlatformBottom;
    public static boolean hasSideLeft;
    public static boolean hasSideRight;
    public static boolean hasGoal;

    public static final boolean isStoneTile(byte code)
    {
        // Codes 12 to 20 are the ones drawLevel draws from the edge tiles or stone strips.
        return code >= 12 && code <= 20;
    }

    public static final boolean isPlatformTile(byte code)
    {
        // Codes 21 to 29; isHazardTile, isSpikeTile and isSwitchTile test subranges 24-29, 24-26
        // and 27-29 of this range.
        return code >= 21 && code <= 29;
    }

    public static final boolean isHazardTile(byte code)
    {
        return code >= 24 && code <= 29;
    }

    public static final boolean isSpikeTile(byte code)
    {
        return code >= 24 && code <= 26;
    }

    public static final boolean isSwitchTile(byte code)
    {
        return code >= 27 && code <= 29;
    }

    /**
     * Converts a pixel point to a row-major tile index; with mapColumns 20, (100, 70) gives 3 +
     * 2*20 = 43. Inputs are expected to be non-negative and inside the map.
     */
    public static final short tileIndexAt(int px, int py)
    {
        return (short) (px/32 + py/32 * mapColumns);
    }

    /**
     * Left pixel of a tile's column; index 43 with 20 columns gives 3*32 = 96.
     */
    public static final short columnToPixel(short tileIndex)
    {
        return (short) (tileIndex % mapColumns * 32);
    }

    public static final short rowToPixel(short tileIndex)
    {
        // Top pixel of a tile's row; index 43 with 20 columns gives 2*32 = 64.
        return (short) (tileIndex / mapColumns * 32);
    }

    //Loads sprite frame data from sd.dat; four extra single-frame entries are filled in afterwards.
    public static final void loadFrameData() throws Exception
    {
        // The object is used only to reach Class.getResourceAsStream; the leading slash makes the
        // path absolute within the application resources.
        Object trigger = new Object();

        InputStream spawnStream = trigger.getClass().getResourceAsStream("/sd.dat");
        DataInputStream spawnDataStream = new DataInputStream(spawnStream);

        // Layout of sd.dat: a byte count of base entries; for each entry a short state count and
        // four shorts per state; then 24 records of ten bytes.
        byte baseCount = spawnDataStream.readByte();
        // Rows 11 to 14 are written after reading, so the file must hold at least 11 base entries,
        // and any base rows numbered 11 or higher are replaced.
        TileSprite.frameTable = new short[baseCount + 4][][];
        for(short baseIndex = 0;baseIndex<baseCount;baseIndex++)
        {
            // The count is stored as a short but narrowed to byte, so only values up to 127 give
            // the intended array size.
            byte stateCount = (byte) spawnDataStream.readShort();
            System.out.println(baseIndex + ".stateCount = " + stateCount);
            TileSprite.frameTable[baseIndex] = new short[stateCount][];
            for(int stateIndex = 0;stateIndex<stateCount;stateIndex++)
            {
                TileSprite.frameTable[baseIndex][stateIndex] = new short[4];
                TileSprite.frameTable[baseIndex][stateIndex][0] = spawnDataStream.readShort();
                TileSprite.frameTable[baseIndex][stateIndex][1] = spawnDataStream.readShort();
                TileSprite.frameTable[baseIndex][stateIndex][2] = spawnDataStream.readShort();
                TileSprite.frameTable[baseIndex][stateIndex][3] = spawnDataStream.readShort();
            }
        }

        // 6 * 4 = 24 rows of ten bytes each, read as five pairs in file order.
        TileSprite.frameIndex = new byte[6 * 4][];
        for(int stateIndex = 0;stateIndex<TileSprite.frameIndex.length;stateIndex++)
        {
            TileSprite.frameIndex[stateIndex] = new byte[10];
            for(int sequenceIndex = 0;sequenceIndex<5;sequenceIndex++)
            {
                TileSprite.frameIndex[stateIndex][0 + sequenceIndex * 2] = spawnDataStream.readByte();
                TileSprite.frameIndex[stateIndex][1 + sequenceIndex * 2] = spawnDataStream.readByte();
            }
        }

        spawnDataStream.close();

        // Created on the first load only; later calls keep the existing effect sprite.
        if(Car.effectSprite == null)
            Car.effectSprite = new TileSprite((byte) 4, (byte) 1, (byte) 5, 0, 0,(short)0);

        //single-frame entries for kinds 11 to 14
        for(int row = 11;row <= 14;row++)
        {
            TileSprite.frameTable[row] = new short[1][];
            TileSprite.frameTable[row][0] = new short[4];
            int slot = row - 11;
            // Traced for slots 0 to 3, the four shorts come out as {0,0,12,24}, {0,0,24,12},
            // {12,0,12,24} and {0,12,24,12}.
            TileSprite.frameTable[row][0][0] = (short) ((slot/2 - slot/3)*12);
            TileSprite.frameTable[row][0][1] = (short) (slot/3*12);
            TileSprite.frameTable[row][0][2] = (short) ((slot%2 + 1)*12);
            TileSprite.frameTable[row][0][3] = (short) (((slot + 1)%2 + 1)*12);
        }
    }

    /**
     * Draws 32/stoneSize stones in a line, stepping stoneSize pixels along (offsetX, offsetY),
     * each through RaceCanvas.drawSprite with frame arguments 2, 5, 0.
     */
    public static final void drawStones(Graphics canvasGraphics, int drawX, int drawY, int offsetX,
                                         int offsetY)
    {
        // With stoneSize 8 this is 4 stones per 32-pixel tile; the division truncates, so sizes
        // that do not divide 32 leave a gap at the end.
        int stoneCount = 32 / stoneSize;
        System.out.println("number_of_stones_per_tile> "+stoneCount);

        // For a negative step the start moves back one stone, so a run from drawX 32 with
        // stoneSize 8 places stones at x 24, 16, 8, 0 and stays inside the tile that ends at
        // drawX.
        if(offsetX<0)
            drawX -= stoneSize;
        if(offsetY<0)
            drawY -= stoneSize;

        for(int index = 0;index<stoneCount;index++)
        {
            RaceCanvas.drawSprite(canvasGraphics, drawX + offsetX * (stoneSize*index), drawY + offsetY * (stoneSize*index), 2, 5, 0);
        }
    }

    /**
     * Builds a 24x24 icon: background fill, two accent-coloured wedges and cyan diagonal lines.
     */
    public static final void drawTileIcon(Graphics tileGraphics, int accentColor)
    {
        tileGraphics.setColor(backgroundColor);
        tileGraphics.fillRect(0, 0, 24, 24);
        tileGraphics.setColor(accentColor);
        // Column i gets a vertical line from row 11-i to row 12+i, on the left and mirrored on the
        // right, so each wedge grows from 2 pixels tall at the edge to the full 24 at column 11.
        for(int wedgeIndex = 0;wedgeIndex<12;wedgeIndex++)
        {
            tileGraphics.drawLine(wedgeIndex, 12 - (wedgeIndex + 1), wedgeIndex,
                                 12 + (wedgeIndex + 1) - 1);
            tileGraphics.drawLine(24 - wedgeIndex - 1, 12 - (
                                 wedgeIndex + 1), 24 - wedgeIndex - 1,
                                 12 + (wedgeIndex + 1) - 1);
        }

        // 56831 is 0x00DDFF.
        tileGraphics.setColor(56831);
        // Four passes draw lines from each edge midpoint to the next, each pass starting one pixel
        // further in, which thickens the four diagonals of a diamond.
        for(int arrowIndex = 0;arrowIndex<4;arrowIndex++)
        {
            tileGraphics.drawLine(arrowIndex, 11, 11, arrowIndex);
            tileGraphics.drawLine(arrowIndex, 12, 11, 24 - arrowIndex - 1);
            tileGraphics.drawLine(12, arrowIndex, 24 - arrowIndex - 1,
                                  11);
            tileGraphics.drawLine(12, 24 - arrowIndex - 1, 24 - arrowIndex - 1,
                                  12);
        }

    }

    /**
     * Classifies a segment by its endpoints. Equal y gives 0, equal x gives 90, otherwise x1 < x2
     * gives 45 and any other case gives 135; the y order is not checked, so (0,0) to (64,64) gives
     * 45.
     */
    public static final short angleOf(short[] seg)
    {
        if(seg[indexY1] == seg[indexY2])
            return 0;
        if(seg[indexX1] == seg[indexX2])
            return 90;
        if(seg[indexX1] < seg[indexX2])
            return 45;
        return 135;
    }

    /**
     * Returns four corner points in x,y order in slots 0 to 7 and the angle in slot 8. For an
     * angle outside the four handled values, only slot 8 is filled.
     */
    public static final int[] cornerPoints(short[] seg, short angle)
    {
        int[] corners = new int[9];
        corners[8] = angle;
        if(angle == 0)
        {
            // Horizontal box: 48 pixels past each end and 16 above and below; (100,200) to
            // (300,200) gives corners (52,216), (52,184), (348,184), (348,216).
            corners[0] = seg[indexX1]  - 48;
            corners[1] = seg[indexY1] + 16;
            corners[2] = seg[indexX1] - 48;
            corners[3] = seg[indexY1] - 16;
            corners[4] = seg[indexX2] + 48;
            corners[5] = seg[indexY2] - 16;
            corners[6] = seg[indexX2] + 48;
            corners[7] = seg[indexY2] + 16;
        }
        else if(angle == 90)
        {
            // Vertical box: 16 pixels to each side and 48 past each end.
            corners[0] = seg[indexX1] - 16;
            corners[1] = seg[indexY1] - 48;
            corners[2] = seg[indexX1] + 16;
            corners[3] = seg[indexY1] - 48;
            corners[4] = seg[indexX2] + 16;
            corners[5] = seg[indexY2]  + 48;
            corners[6] = seg[indexX2] - 16;
            corners[7] = seg[indexY2]  + 48;
        }
        else if(angle == 45)
        {
            // For 45 and 135 the corners are pushed 16 and 32 pixels outward from the ends, giving
            // a box along the diagonal.
            corners[0] = seg[indexX1] - 32;
            corners[1] = seg[indexY1] - 16;
            corners[2] = seg[indexX1]  - 16;
            corners[3] = seg[indexY1] - 32;
            corners[4] = seg[indexX2] + 32;
            corners[5] = seg[indexY2] + 16;
            corners[6] = seg[indexX2] + 16;
            corners[7] = seg[indexY2] + 32;
        }
        else if(angle == 135)
        {
            corners[0] = seg[indexX2] - 32;
            corners[1] = seg[indexY2] + 16;
            corners[2] = seg[indexX1] + 16;
            corners[3] = seg[indexY1] - 32;
            corners[4] = seg[indexX1] + 32;
            corners[5] = seg[indexY1] - 16;
            corners[6] = seg[indexX2] - 16;
            corners[7] = seg[indexY2] + 32;
        }
        return corners;
    }



    /**
     * Runs only in single-player. Once the cooldown reaches zero it stays at or below zero until a
     * spawn succeeds, so a refused spawnSprite is retried every tick.
     */
    public static final void tickSpawn()
    {
        if(!RaceCanvas.multiplayer)
        {
            spawnCooldown--;
            if(spawnCooldown<=0)
            {
                // nextInt() % 1 is always 0, so the type passed here is always 8. The limit is 3 +
                // spawnBuffer = 4 pickups above the file sprites.
                if(spriteCount - initialSpriteCount < 3+spawnBuffer)
                    spawnSprite((byte)(8 + Math.abs(Car.rng.nextInt() % 1)));
            }
        }
    }

    /**
     * idx is a position in sprites; later sprites shift down by one. The sprite's mode is used as
     * its path index to free the slot, so it must hold a valid index.
     */
    public static final void removeSprite(byte idx)
    {
        TileSprite sprite = (TileSprite) sprites.elementAt(idx);

        slots[sprite.mode] = null;
        sprites.removeElementAt(idx);
        spriteCount--;
    }

    /**
     * slots is reallocated here, so this must run after pathCount is final. The first loop aims
     * for three pickups of type 9 or 10; the second adds type 8 until 3 + spawnBuffer are placed.
     * Each loop gives up after 20 tries.
     */
    public static final void fillInitialSprites()
    {
        slots = new TileSprite[pathCount];
        while(spriteCount - initialSpriteCount < 3)
        {
            // Because spawnAttempts is above zero inside these loops, spawnSprite refuses the
            // first and last path during the initial fill.
            spawnAttempts++;
            if(spawnAttempts>20)
                break;
            spawnSprite((byte) (9 + Math.abs(Car.rng.nextInt() % 2)));
        }
        // Reset after each loop so the next loop, and later tickSpawn calls, start counting from
        // zero.
        spawnAttempts = 0;
        while(spriteCount - initialSpriteCount < 3+spawnBuffer)
        {
            spawnAttempts++;
            if(spawnAttempts>20)
                break;
            spawnSprite((byte)(8 + Math.abs(Car.rng.nextInt() % 1)));
        }
        spawnAttempts = 0;
    }


    /**
     * Sends every sprite whose kind is not 14 to 17, using its current position in the Vector as
     * the id byte, then marks the sprites as sent.
     */
    public static final void sendSprites()
    {
        TileSprite trg;
        for(int s = 0;s<spriteCount;s++)
        {
            trg = (TileSprite) sprites.elementAt(s);
            if(trg.kind != 14 && trg.kind!=15 && trg.kind != 16 && trg.kind != 17)
            {
                RaceCanvas.netLink.sendSprite(trg.type, (byte)0, (byte)s,
                trg.tileX, trg.tileY);
                System.out.println("      \t\t\t\tPRSU JE NOT in poslal");
            }
        }
        spritesSent = true;

    }

    /**
     * Picks a random path and places a pickup on it only if the path is free, not near any car and
     * the point is off screen; any failed check returns without changing state.
     */
    public static final void spawnSprite(byte type)
    {
        byte attempts = 0;
        byte attempt = 1;
        // nextInt() % (pathCount-1) lies between -(pathCount-2) and pathCount-2, so after +1 and
        // abs the index is 0 to pathCount-1. pathCount must be at least 2, or the modulo divides
        // by zero.
        attempts = (byte) Math.abs(Car.rng.nextInt() % (pathCount - attempt) + attempt);

        // Rejects the first and last path only while a fill loop is counting attempts.
        if(spawnAttempts>0 && (attempts == 0 || attempts == pathCount-1))
            return;

        for(int c = 0;c<entityCount;c++)
        {

            // Refuses any path whose index differs by less than 2 from a car's mode.
            if(Math.abs(entities[c].mode-attempts)<2)
                return;

        }

        if(slots[attempts] == null)
        {
            // nextInt() % 40 ranges from -39 to 39, so percent ends up between 0 and 69.
            byte percent = (byte) Math.abs(30 + Car.rng.nextInt() % 40);
            short[] coords = waypointsA[attempts];
            // Linear interpolation between the segment ends; x1 100, x2 300 and percent 40 give
            // (60*100 + 40*300)/100 = 180.
            short x = (short)(((100 - percent) * coords[indexX1] + percent * coords[indexX2]) / 100);
            short y = (short)(((100 - percent) * coords[indexY1] + percent * coords[indexY2]) / 100);
            // Refuses points strictly inside the camera rectangle, so a pickup never appears in
            // view.
            if(x>RaceCanvas.cameraX&&x<RaceCanvas.cameraRight)
                if(y>RaceCanvas.cameraY&&y<RaceCanvas.cameraBottom)
                    return;
            // Types 8 to 10 become kinds 11 to 13, the single-frame entries set up in
            // loadFrameData.
            type = (byte)(11+(type-8));
            // The second argument is the original type 8 to 10, and the third argument is always
            // 5.
            TileSprite spr = new TileSprite((byte)(type), (byte)(type-11+8), (byte) 5, x, y,(short)0);
            spr.mode = attempts;
            // The pickup lies on the layer of the path's start point (0 ground, 1 bridge deck).
            spr.layer = (byte) coords[indexZ1];
            sprites.addElement(spr);
            spriteCount++;
            slots[attempts] = spr;
            // Only a successful spawn restarts the 150-tick cooldown.
            spawnCooldown = 150;
        }
    }



    /**
     * Reads theme-dependent colours and images, then builds the edge tiles, stone strips and
     * icons. loadFrameData must have run first, because stoneSize is read from frame table entry
     * 2.
     */
    public static final void loadTheme() throws IOException
    {
        // levelIndex must already be set; loadLevel sets it before calling here.
        theme = themeOrder[levelIndex];
        backgroundColor = themeBackground[theme];
        barColor = themeTrim[theme];
        shadowColor = themeShadow[theme];
        outlineColor = themeAccent[theme];
        startLineColor = 0xffffff;
        // Theme sheet /tt0N.png with N = theme + 1; frames are 32 pixels square, four per row.
        GameAssets.sprites[1] = Image.createImage(new StringBuffer().append("/tt0").
                                                  append(theme+1).
                                                  append(".png").
                                                  toString());
        tileRows = (byte) (GameAssets.sprites[1].getHeight() / 32);
        // Cleared before the edge tiles are rebuilt into this slot further down.
        GameAssets.sprites[0] = null;
        // /trN.png is tiled over the area of codes 21 to 29 in drawSprites, and /trs.png supplies
        // the markers in drawPlatformMarkers.
        GameAssets.sprites[2] = Image.createImage(new StringBuffer().append("/tr").
                                                  append(theme + 1).append(".png").toString());
        GameAssets.sprites[3] = Image.createImage("/trs.png");

        System.out.println(new StringBuffer().append("???").append(themeVariants[theme]).toString());
        GameAssets.images[9] = Image.createImage(new StringBuffer().append("/n").append(themeVariants[theme] +
                                                                            1).append(".png").toString());

        // The font image holds 13 glyphs in one row; width 104 and height 10 give glyph width 8,
        // gap 2, line height 12 and spacing 1.
        RaceCanvas.glyphWidth = (byte) (GameAssets.images[9].getWidth() / 13);
        RaceCanvas.glyphHeight = (byte) GameAssets.images[9].getHeight();
        RaceCanvas.hudGap = (byte) (RaceCanvas.glyphHeight / 5);
        RaceCanvas.hudLineHeight = (byte) (RaceCanvas.glyphHeight + RaceCanvas.hudGap);
        RaceCanvas.glyphSpacing = (byte) (RaceCanvas.glyphWidth / 5);

        //four 32x32 edge tiles: frames of the theme sheet cut diagonally and lined with stones
        GameAssets.sprites[0] = Image.createImage(128,32);
        Graphics edgeGraphics = GameAssets.sprites[0].getGraphics();
        for(int column = 0;column<4;column++)
        {
            int edgeX = column * 32;
            edgeGraphics.setClip(edgeX, 0, 32, 32);
            // Drawing the sheet 32 pixels to the left puts its second top-row frame (x 32 to 63)
            // in each of the four columns.
            edgeGraphics.drawImage(GameAssets.sprites[1], edgeX - 32, 0, Graphics.TOP | Graphics.LEFT);
        }
        edgeGraphics.setClip(0, 0, 128, 32);
        edgeGraphics.setColor(backgroundColor);
        // These background lines cover the lower-right half of column 0 and the upper-left half of
        // column 1.
        for(int wedge = 1;wedge<32;wedge++)
            edgeGraphics.drawLine(wedge, 31, 31 + wedge, 0);
        // Mirror cut: covers the upper-right half of column 2 and the lower-left half of column 3.
        for(int wedge = 65;wedge<96;wedge++)
            edgeGraphics.drawLine(wedge, 0, wedge +32-1, 31);

        stoneSize = TileSprite.frameTable[2][0][2];
        // Lays stones along each cut: down-left from the top-right corner of columns 0 and 1, and
        // down-right from the top-left corner of columns 2 and 3.
        drawStones(edgeGraphics,32,0,-1,1);
        drawStones(edgeGraphics,64,0,-1,1);
        drawStones(edgeGraphics,64,0,1,1);
        drawStones(edgeGraphics,96,0,1,1);

        GameAssets.sprites[4] = Image.createImage(32, stoneSize);
        Graphics stripGraphics = GameAssets.sprites[4].getGraphics();
        stripGraphics.setColor(backgroundColor);
        stripGraphics.fillRect(0, 0, 32, stoneSize);
        drawStones(stripGraphics, 0, 0, 1, 0);
        horizontalTile = GameAssets.sprites[4];

        GameAssets.sprites[5] = Image.createImage(stoneSize, 32);
        Graphics stripGraphics2 = GameAssets.sprites[5].getGraphics();
        stripGraphics2.setColor(backgroundColor);
        stripGraphics2.fillRect(0, 0, stoneSize, 32);
        drawStones(stripGraphics2, 0, 0, 0, 1);
        verticalTile = GameAssets.sprites[5];

        // Two icons that differ only in accent colour: 39406 (0x0099EE) for images[7] and 56831
        // (0x00DDFF) for images[8].
        GameAssets.images[7] = Image.createImage(24, 24);
        Graphics iconGraphics = GameAssets.images[7].getGraphics();
        drawTileIcon(iconGraphics, 39406);
        GameAssets.images[8] = Image.createImage(24, 24);
        Graphics iconGraphics2 = GameAssets.images[8].getGraphics();
        drawTileIcon(iconGraphics2, 56831);
    }

    /**
     * Returns true only when the whole file was read and the cars were placed; the multiplayer
     * reassignment below runs in both cases.
     */
    public static final boolean loadLevel(byte levelNumber, RaceCanvas host)
    {
        // Repainting synchronously makes the splash progress visible before the blocking file read
        // starts.
        RaceCanvas.splashProgress = 0;
        host.repaint();
        host.serviceRepaints();
        playerPlace = -1;
        spritesSent = false;
        trackNumber = levelNumber;
        levelIndex = (byte) (trackNumber - 1);
        boolean loaded = false;
        // Only levels 1 to 10 exist; a larger number returns here after the flags above were
        // already reset.
        if(trackNumber>10)
            return false;
        try
        {
            Object trigger = new Object();

            String levelName = new StringBuffer().append("/tr").
                               append(levelNumber).
                               append(".dat").
                               toString();
            InputStream levelStream = trigger.getClass().
                                      getResourceAsStream(levelName);
            DataInputStream dis = new DataInputStream(levelStream);

            // Header: short data size, short width, short height, byte scale and one ignored byte,
            // followed by mapDataSize tile bytes.
            mapDataSize = dis.readShort();
            mapPixelWidth = dis.readShort();
            mapPixelHeight = dis.readShort();
            mapColumns = (short) (mapPixelWidth / 32);
            byte scale = dis.readByte();
            dis.readByte();
            // With a width field of 640, mapColumns is 20; scale 32 keeps 640 pixels, while scale
            // 16 gives 1280.
            mapPixelWidth = (short) (mapPixelWidth * 32 / scale);
            mapPixelHeight = (short) (mapPixelHeight * 32 / scale);

            tileMap = new byte[mapDataSize];
            int offset = 0;
            int read = 0;
            // InputStream.read may return fewer bytes than asked, so reading repeats until the map
            // is full or the stream ends.
            do
            {
                read = dis.read(tileMap, offset, mapDataSize - offset);
                offset += read;
            }
            while(read != -1 && offset < mapDataSize);
            loadTheme();
            RaceCanvas.splashProgress = 40;
            host.repaint();
            host.serviceRepaints();
            // The Vector is reused between levels, and only its elements are cleared.
            if(sprites == null)
                sprites = new Vector();
            else
                sprites.removeAllElements();
            spriteCount = 0;
            initialSpriteCount = 0;
            entityCount = 0;
            // Four slots; a file with more than four car entries throws and ends the load as
            // failed.
            entities = new Car[4];
            waypointsA = new short[maxPaths][];
            waypointsB = new short[maxPaths][];
            pathCount = 0;
            RaceCanvas.splashProgress = 39;
            host.repaint();
            host.serviceRepaints();

            // Each entity record starts with a type byte and tile x and y bytes; cars add a short
            // and a byte, and path points add two bytes.
            short numEntities = dis.readShort();
            for(short idx = 0;idx<numEntities;idx++)
            {
                // Progress moves from 40 toward 90 as the entities are read.
                RaceCanvas.splashProgress = (byte)(40+idx*50/numEntities);

                byte type = dis.readByte();

                // Tile coordinates are signed bytes, so positions up to tile 127 are supported.
                short x = (short) (dis.readByte() * 32);
                short y = (short) (dis.readByte() * 32);

                // Types 1 to 4 are cars, placed at the centre of their tile; type 1, or any car in
                // multiplayer, becomes the player car.
                if(type-1>=0&&type-1<=3)
                {
                    short carSetting = dis.readShort();
                    byte skill = dis.readByte();

                    Car car = new Car(host, (byte) (type - 1), (byte) 0, (byte) (type - 1), x + 16, y + 16, healthByType[type-1], carSetting);

                    entities[entityCount] = car;
                    entityCount++;
                    car.skill = skill;
                    if(type - 1 == 0 || RaceCanvas.multiplayer)
                    {
                        // Gives maxSpeed = 105 * -399 / 100 = -418, while opponents use their
                        // speedByType entry.
                        car.maxSpeed = (short) (playerSpeedByType[car.kind]*-399/100);
                        RaceCanvas.playerCar = car;
                        RaceCanvas.playerIndex = (byte) (entityCount - 1);
                    }
                    else
                    {
                        // Only opponents get the per-level upgrades.
                        car.upgrades[0] = engineByLevel[levelIndex];
                        car.upgrades[1] = tyresByLevel[levelIndex];
                        car.maxSpeed = (short) (speedByType[car.kind]*-399/100);
                    }
                    car.baseSpeed = car.maxSpeed;
                    // With maxSpeed -418 this gives -523.
                    car.gaugeTopSpeed = (short)(car.maxSpeed-105);
                    car.speed = 0;
                    car.steerTarget = car.maxSpeed;
                    car.mode = 0;
                    car.state = car.mode;

                    car.animFrame = type;

                    car.lap = 0;

                    // These are static per-theme values, so every car sets them to the same
                    // numbers; theme 1 gives 3750 and 11.
                    Car.slideLimit = (short) (4500 + 750*elevationDelta[theme]);
                    Car.steerBase = (byte) (15 + 4*elevationDelta[theme]);
                    Car.applyDifficulty(car);
                }
                else
                if(type>80&&type<100)
                {
                    // File types 81 to 99 become kinds 11 to 29; for example, 84 becomes 14.
                    type = (byte)(11+(type-81));
                    byte kind = (byte)(type-11+8);
                    int subType = 5;
                    // Kinds 14 and above use subType 7 and are nudged inside the tile: kinds 14
                    // and 16 move by 10 in x and 4 in y, others by 4 in x and 10 in y.
                    if(type>=14)
                    {
                        subType = 7;
                        if(type==14||type==16)
                            x += 6;
                        else
                            y += 6;

                        x+=4;
                        y+=4;
                    }

                    TileSprite spr=new TileSprite(type, kind,(byte)subType, x, y,(short) 0);

                    sprites.addElement(spr);
                }
                else
                if(type>20&&type<30)
                {

                    // Path points (types 21 to 29) are centred in their tile. Ids below 64 go to
                    // waypointsA and count toward pathCount the first time they appear.
                    short pathId = dis.readByte();
                    short pointId = dis.readByte();
                    x += 16;
                    y += 16;

                    if(pathId>=sideOffset)
                    {
                        if(waypointsB[pathId-sideOffset]==null)
                            waypointsB[pathId-sideOffset]=new short[pointCount];
                    }
                    else if(waypointsA[pathId]==null)
                    {
                        pathCount++;
                        waypointsA[pathId] = new short[pointCount];
                    }

                    // Types 21, 23, 26 and 27 set the start point; types 22, 24, 25 and 28 set the
                    // end point; type 29 only allocates the array.
                    if(type == 21 || type == 23 || type == 27 ||
                       type == 26)
                    {
                        if(pathId>=sideOffset)
                        {
                            waypointsB[pathId-sideOffset][indexX1] = x;
                            waypointsB[pathId-sideOffset][indexY1] = y;
                            waypointsB[pathId-sideOffset][indexZ1] = pointId;
                        }
                        else
                        {
                            waypointsA[pathId][indexX1] = x;
                            waypointsA[pathId][indexY1] = y;
                            waypointsA[pathId][indexZ1] = pointId;
                        }
                        if(pathId == 0)
                        {
                            // Subtracting 16 undoes the centring, so the start line is kept as a
                            // tile's top-left corner.
                            startX = x - 16;
                            startY = y - 16;
                        }
                    }

                    if(type == 22 ||type == 24 || type == 25 ||
                       type == 28)
                    {
                        if(pathId>=sideOffset)
                        {
                            waypointsB[pathId-sideOffset][indexX2] = x;
                            waypointsB[pathId-sideOffset][indexY2] = y;
                            waypointsB[pathId-sideOffset][indexZ2] = pointId;

                          }
                          else
                          {
                            waypointsA[pathId][indexX2] = x;
                            waypointsA[pathId][indexY2] = y;
                            waypointsA[pathId][indexZ2] = pointId;
                          }
                        if(pathId == 0)
                        {
                            endX = x - 16;
                            endY = y - 16;
                        }
                    }
                }
            }
            // waypointsB entries are matched to the same index as waypointsA, so only side paths 0
            // to pathCount-1 get a box.
            hitboxA = new int[pathCount][];
            hitboxB = new int[pathCount][];
            for(byte pathIndex = 0;pathIndex<pathCount;pathIndex++)
            {
                short angle = angleOf(waypointsA[pathIndex]);
                hitboxA[pathIndex] = cornerPoints(waypointsA[pathIndex], angle);

                if(waypointsB[pathIndex]!=null)
                {
                    angle = angleOf(waypointsB[pathIndex]);
                    hitboxB[pathIndex] = cornerPoints(waypointsB[pathIndex], angle);
                }
            }
            // The file sprites are counted before fillInitialSprites, so the spawn limits count
            // only added pickups.
            spriteCount = (byte) sprites.size();
            initialSpriteCount = spriteCount;
            fillInitialSprites();
            spriteCount = (byte) sprites.size();

            levelStream.close();
            loaded = true;

            if(!RaceCanvas.multiplayer)
            {
                //shuffle the start data of the cars
                for(byte swapCount = 0;swapCount<8;swapCount++)
                {
                    // Each swap exchanges start tile, target angle, mode and state between two
                    // random cars; picking the same car twice changes nothing.
                    byte idx = (byte) (Math.abs(Car.rng.nextInt()) % entityCount);
                    byte idx2 = (byte) (Math.abs(Car.rng.nextInt()) % entityCount);
                    int sx = entities[idx].startTileX;
                    int sy = entities[idx].startTileY;
                    byte mode = entities[idx].mode;
                    byte state = entities[idx].state;
                    short angle = entities[idx].targetAngle;
                    entities[idx].startTileX = entities[idx2].startTileX;
                    entities[idx].startTileY = entities[idx2].startTileY;
                    entities[idx].targetAngle = entities[idx2].targetAngle;
                    entities[idx].mode = entities[idx2].mode;
                    entities[idx].state = entities[idx2].state;
                    entities[idx2].startTileX = sx;
                    entities[idx2].startTileY = sy;
                    entities[idx2].mode = mode;
                    entities[idx2].state = state;
                    entities[idx2].targetAngle = angle;
                }
            }
            // Reset runs after the shuffle, so each car is placed using the start data it holds at
            // this point.
            for(byte index = 0;index<entityCount;index++)
                Car.resetCar(entities[index]);
            Car.cameraAngle = RaceCanvas.playerCar.targetAngle;
            RaceCanvas.splashProgress = 100;
            host.repaint();
            host.serviceRepaints();
        }
        catch(Exception loadError)
        {
        }
        // Server is car 0 and client is car 1; the other two slots are dropped, so the file must
        // contain at least two cars.
        if(RaceCanvas.multiplayer)
        {

            if(RaceCanvas.netSession.serverMode)
            {
                RaceCanvas.remoteCar = entities[1];
                RaceCanvas.playerCar = entities[0];
                RaceCanvas.playerIndex = 0;
            }
            else
            {
                RaceCanvas.remoteCar = entities[0];
                RaceCanvas.playerIndex = 1;
                RaceCanvas.playerCar = entities[1];
            }
            // Both cars get the numerically greater maxSpeed, which for these negative values is
            // the one nearer zero.
            if(entities[0].maxSpeed>entities[1].maxSpeed)
                entities[1].maxSpeed = entities[0].maxSpeed;
            else
                entities[0].maxSpeed = entities[1].maxSpeed;
            entities[2] = null;
            entities[3] = null;
            carCount = 2;
            entityCount = 2;

        }
        return loaded;
    }

    /**
     * Paints the visible tiles and rebuilds the per-frame bounds and flags that the later draw
     * methods read.
     */
    public static final void drawLevel(Graphics canvasGraphics)
    {
        startLineDrawn = false;
        hazardMinX = 999999999;
        hazardMinY = 999999999;
        hazardMaxX = -999999999;
        hazardMaxY = -999999999;
        selectMinX = 999999999;
        selectMinY = 999999999;
        selectMaxX = -999999999;
        selectMaxY = -999999999;
        hasPlatformTop = false;
        hasPlatformBottom = false;
        hasSideLeft = false;
        hasSideRight = false;
        hasGoal = false;
        canvasGraphics.setColor(backgroundColor);
        canvasGraphics.fillRect(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);
        // The camera position is assumed non-negative, since it is divided down to a tile index.
        short startIndex = tileIndexAt(RaceCanvas.cameraX, RaceCanvas.cameraY);
        short startPixelX = columnToPixel(startIndex);
        short startPixelY = rowToPixel(startIndex);
        int startColumn = startPixelX / 32;
        int row = startPixelY / 32;
        // Rows run until the camera's bottom edge; the tile index is rebuilt from startColumn at
        // the start of each row.
        for(short tilePixelY = startPixelY;tilePixelY<RaceCanvas.cameraBottom;
            tilePixelY += 32)
        {
            short tilePixelX = startPixelX;
            short tileIndex = (short) (startColumn + row * mapColumns);

            for(;tilePixelX < RaceCanvas.cameraRight;tilePixelX += 32, tileIndex++)
            {
                byte tileCode = tileMap[tileIndex];
                if(tileCode>=0)
                {
                    //codes below 12 come from the theme sheet, 12 to 15 from the edge tiles
                    int sheet = 1;
                    int frame = tileCode;
                    if(tileCode>=12)
                    {
                        sheet = 0;
                        frame -= 12;
                    }

                    // Frames are four per row: code 6 gives row 1, column 2, and code 13 (edge
                    // frame 1) gives row 0, column 1.
                    byte frameRow = (byte) (frame >> 2);
                    byte frameColumn = (byte) (frame - (frameRow << 2));

                    // With tileRows 1, code 5 (row 1, column 1) falls back to row 0, column 3.
                    if(frameRow>=tileRows)
                    {
                        frameRow = 0;
                        if(frameColumn>=2)
                            frameColumn -= 2;
                        else
                            frameColumn += 2;
                    }

                    short screenX = (short) (tilePixelX - RaceCanvas.cameraX);
                    short screenY = (short) (tilePixelY - RaceCanvas.cameraY);
                    short clipX = screenX;
                    short clipY = screenY;
                    short clipWidth = 32;
                    short clipHeight = 32;

                    // Sheet 1 covers codes 0 to 11, and edge frames 0 to 3 cover codes 12 to 15;
                    // codes 16 and above go to the else branch.
                    if(sheet==1||sheet==0&&frame<4)
                    {
                        // Only the left and top overhang are trimmed; screenX -10 gives a clip
                        // starting at 0 with width 22.
                        if(screenX<0)
                        {
                            clipX = 0;
                            clipWidth = (short) (32 + screenX);
                        }

                        if(screenY<0)
                        {
                            clipY = 0;
                            clipHeight = (short) (32 + screenY);
                        }

                        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        // The whole sheet is drawn shifted so the chosen frame lands on the tile,
                        // and the clip hides the rest.
                        canvasGraphics.
                        drawImage(GameAssets.sprites[sheet], (short)(screenX - frameColumn * 32), (short)(screenY - frameRow * 32), Graphics.TOP | Graphics.LEFT);
                        canvasGraphics.setClip(0, 0, RaceCanvas.canvasWidth, RaceCanvas.canvasHeight);

                    }
                    else
                    {
                        if(!startLineDrawn)
                        {
                            int lineStartX = startX - RaceCanvas.cameraX;
                            int lineStartY = startY - RaceCanvas.cameraY;
                            int lineEndX = endX - RaceCanvas.cameraX;
                            int lineEndY = endY - RaceCanvas.cameraY;
                            // The start line is drawn from the first code-16-or-higher tile whose
                            // screen corner lies in the rectangle between the start and end tiles.
                            // Only a horizontal or vertical line gets checker squares, though any
                            // match marks it drawn.
                            if(clipX>=lineStartX && clipX<=lineEndX&&clipY>=lineStartY&&clipY<=lineEndY)
                            {
                                startLineDrawn = true;
                                if(lineStartY == lineEndY)
                                {
                                    canvasGraphics.setColor(startLineColor);
                                    // Three rows of 4x4 squares, the middle one offset by 4,
                                    // repeat every 8 pixels to form a checker band across the
                                    // line.
                                    for(int dotX = lineStartX + 4; dotX<lineEndX+32-8; dotX += 8)
                                    {
                                        canvasGraphics.fillRect(dotX, lineStartY-4, 4, 4);
                                        canvasGraphics.fillRect(dotX+4, lineStartY, 4, 4);
                                        canvasGraphics.fillRect(dotX, lineStartY+4, 4, 4);
                                    }
                                }
                                else
                                if(lineStartX == lineEndX)
                                {
                                    canvasGraphics.setColor(startLineColor);
                                    for(int dotY = lineStartY + 4;dotY<lineEndY+32-8;dotY += 8)
                                    {
                                        canvasGraphics.fillRect(lineStartX - 4, dotY, 4, 4);
                                        canvasGraphics.fillRect(lineStartX, dotY+4, 4, 4);
                                        canvasGraphics.fillRect(lineStartX+4, dotY, 4, 4);
                                    }
                                }
                            }
                        }

                        // A goal is a code 16, 17 or 20 tile in the top visible row with code 23
                        // directly above it in the map.
                        if(tilePixelY==startPixelY&&(tileCode==20||tileCode==16||tileCode==17)&&tileIndex-mapColumns>=0&&tileMap[tileIndex-mapColumns]==23)
                        {
                            hasGoal = true;
                            if(selectMinX>screenX||selectMinY>screenY)
                            {
                                selectMinX = screenX;
                                selectMinY = screenY;
                            }
                            if(selectMaxX<screenX||selectMaxY<screenY)
                            {
                                selectMaxX = screenX;
                                selectMaxY = screenY;
                            }
                        }

                        // Code 20 gets no strip; 16 and 17 put a vertical strip on the left or
                        // right edge, and 18 and 19 a horizontal strip on the top or bottom edge.
                        if(tileCode!=20)
                        {
                            int drawX = screenX;
                            int drawY = screenY;
                            switch(tileCode)
                            {
                                case 16:
                                case 17:
                                    if(tileCode==17)
                                        drawX += 32 -stoneSize;
                                    canvasGraphics.drawImage(verticalTile,drawX,drawY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 18:
                                case 19:
                                    if(tileCode==19)
                                        drawY += 32 -stoneSize;
                                    canvasGraphics.drawImage(horizontalTile,drawX,drawY, Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                    // Codes 21 to 29 are not drawn here; they only widen the
                                    // bounds that drawSprites and drawHighlights fill later.
                                    if(hazardMinX>screenX||hazardMinY>screenY)
                                    {
                                        hazardMinX = screenX;
                                        hazardMinY = screenY;
                                    }
                                    if(hazardMaxX<screenX||hazardMaxY<screenY)
                                    {
                                        hazardMaxX = screenX;
                                        hazardMaxY = screenY;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if(tileCode == 21 || tileCode == 24 || tileCode == 27)
                                hasPlatformTop = true;
                            if(tileCode == 23 || tileCode == 26 || tileCode == 29)
                                hasPlatformBottom = true;
                            if(tileCode == 24||tileCode == 26)
                                hasSideLeft = true;
                            if(tileCode == 27 ||tileCode == 29)
                                hasSideRight = true;
                        }
                    }
                }
            }

            row++;
        }

        // Markers are drawn here 8 pixels below the selection, and drawSprites draws them again at
        // offset 0.
        drawPlatformMarkers(canvasGraphics, (byte)8);

        canvasGraphics.setClip(0,0,RaceCanvas.canvasWidth,RaceCanvas.canvasHeight);
    }

    /**
     * Tiles the /trN image over the bounded area of codes 21 to 29, one column narrower on each
     * side that has a side flag. If no such tile was seen, the min values stay larger than the max
     * values and no loop runs.
     */
    public static final void drawSprites(Graphics canvasGraphics)
    {
        int minX = hazardMinX;
        int maxX = hazardMaxX;
        int tileY = hazardMinY;
        if(hasSideLeft)
            minX += 32;
        if(hasSideRight)
            maxX -= 32;
        for(;tileY<=hazardMaxY;tileY += 32)
            for(int tileX = minX; tileX<=maxX; tileX += 32)
            {
                // The clip limits each copy to the image's top-left 32x32 pixels.
                canvasGraphics.setClip(tileX, tileY, 32, 32);
                canvasGraphics.drawImage(GameAssets.sprites[2], tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }

        canvasGraphics.setClip(0,0,RaceCanvas.canvasWidth,RaceCanvas.canvasHeight);
        if(hasPlatformTop)
        {
            int barX = hazardMinX;
            int lastX = hazardMaxX;
            int barY = hazardMinY;
            // Each 32-pixel span gets a 4-pixel trim bar on the top row, plus rails at barY-6 and
            // barY-2 and posts down to barY+2 at both ends.
            for(;barX<=lastX;barX += 32)
            {
                canvasGraphics.setColor(barColor);
                canvasGraphics.fillRect(barX,barY,32,4);
                int right = barX+32-1;
                int railY = barY-8+3;
                canvasGraphics.setColor(outlineColor);
                canvasGraphics.drawLine(barX,railY-1,right,railY-1);
                canvasGraphics.drawLine(barX,railY+3,right,railY+3);
                canvasGraphics.drawLine(barX,railY-1,barX,barY+2);
                canvasGraphics.drawLine(right,railY-1,right,barY+2);
            }
        }
        if(hasPlatformBottom)
        {
            int barX = hazardMinX;
            // Bottom edge of the last row; the 4-pixel bar sits on its bottom four pixels.
            int bottom = hazardMaxY+32;
            for(;barX<=hazardMaxX;barX += 32)
            {
                canvasGraphics.setColor(barColor);
                canvasGraphics.fillRect(barX,bottom-4,32,4);
            }
        }
        drawPlatformMarkers(canvasGraphics,(byte)0);
    }

    public static final void drawHighlights(Graphics canvasGraphics)
    {
        if(hasPlatformBottom)
        {
            int barX = hazardMinX;
            int bottom = hazardMaxY+32-1;
            for(;barX<=hazardMaxX;barX += 32)
            {
                int right = barX+32-1;
                int railY = bottom-8;
                canvasGraphics.setColor(outlineColor);
                canvasGraphics.drawLine(barX,railY-1,right,railY-1);
                canvasGraphics.drawLine(barX,railY+3,right,railY+3);
                canvasGraphics.drawLine(barX,railY-1,barX,bottom-1);
                canvasGraphics.drawLine(right,railY-1,right,bottom-1);
            }
        }
    }

    /**
     * Draws a row of 32x8 markers from /trs.png along the bottom of the selection, moved down by
     * yOff.
     */
    public static final void drawPlatformMarkers(Graphics canvasGraphics,byte yOff)
    {
        if(hasPlatformBottom||hasGoal)
        {
            // Without a goal, the selection is the area of codes 21 to 29 moved down one tile;
            // this overwrites the bounds for the rest of the frame.
            if(!hasGoal)
            {
                selectMinX=hazardMinX;
                selectMinY=hazardMinY+32;
                selectMaxX=hazardMaxX;
                selectMaxY=hazardMaxY+32;
            }
            int markerX = selectMinX;
            int lastX = selectMaxX;
            // Side flags trim one tile from each flagged end; with bounds 0 to 96 and no flags,
            // markers go at x 0, 32, 64 and 96.
            if(hasSideLeft)
                markerX +=32;
            if(hasSideRight)
                lastX -=32;
            int markerY = selectMaxY;
            for(;markerX<=lastX;markerX += 32)
            {
                // The 32x8 clip shows only the top eight rows of the marker image.
                canvasGraphics.setClip(markerX, markerY + yOff, 32, 8);
                canvasGraphics.drawImage(GameAssets.sprites[3],markerX,
                                         markerY + yOff, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
