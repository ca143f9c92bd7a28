/*
 * Loads game resources and draws the tile map, sprites and small HUD pieces, taking the camera
 * position from MainCanvas.cameraX and cameraY. Binary tables under /res are read into static
 * arrays: sprite layouts come from pic_info, per-scene object lists from door, enemy, npc, remora,
 * supply and trap, and map forms from a map file chosen by findScene's mapIndex and sceneInMap, so
 * findScene or loadMapScene must run before readMapData. Drawing works on the static tileGrid,
 * tileExtras and tileFrames: drawGround shifts the previous background and repaints only newly
 * exposed tile strips, and drawAnimatedTiles and updateMapTop paint animated cells and overlays. A
 * thread started by start loads any missing images and then asks the canvas to load level data,
 * while one looping MIDI player is shared through static fields.
 */
package wellarel;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameRenderer implements Runnable{

	
	/**
	 * Per image index, a flat list of source rectangles, four shorts each (x, y, width, height);
	 * drawActor reads rect n from offset (n-1)*4.
	 */
	public static short spriteRects[][];
    /**
     * Number of slot positions; slotIcons holds the same number of entries.
     */
    final byte slotCount;
    /**
     * Read from pic_info in the same nesting as actorFrames: entry, frame, then a list of shorts.
     */
    public static short extraFrames[][][];
    public static final int KIND_A = 2;
    public static final int KIND_B = 1;
    public static final byte impactFrameMap[] = {
        0, 0, 18, 17
    };
    public static final int impactFrameSets[][] = {
        {
            6, 0
        }, {
            6, 1
        }, {
            6, 2
        }, {
            6, 3
        }
    };
    static final int GROUP_SIZE = 3;
    static final int BASE_INDEX = 0;
    public static final int ORIGIN = 0;
    public static final byte effectFrameMap[] = {
        16, 16, 16
    };
    public static final int effectFrameSets[][] = {
        {
            2, 0
        }, {
            4, 1
        }, {
            3, 2
        }
    };
    /**
     * Filled by readDialogStrings, sized by the string count at the start of /res/dialog_str.
     */
    public static String dialogStrings[];
    /**
     * Byte size of the buffer for /res/dialog_str; only this many bytes of the resource are ever
     * parsed.
     */
    private static final int dialogSize = 5326;
    static final int MAX_STEPS = 5;
    public static short enemyData[];
    /**
     * Byte offset of each scene's block in /res/enemy, indexed by scene id 0 to 39; each block is
     * an int count followed by that many shorts, so scene 0 spans 68 bytes: 4 for the count and 32
     * shorts.
     */
    public static final int enemyOffsets[] = {
        0, 68, 104, 140, 224, 260, 328, 396, 448, 500, 
        536, 604, 640, 644, 664, 700, 736, 740, 776, 812, 
        816, 820, 856, 908, 960, 1044, 1064, 1068, 1168, 1220, 
        1272, 1372, 1440, 1444, 1448, 1468, 1552, 1572, 1592, 1644
    };
    public static final int START_INDEX = 0;
    public static final byte muzzleFrameMap[] = {
        11, 12, 13, 14, 15, 16, 9, 10
    };
    public static final int muzzleFrameSets[] = {
        6
    };
    public static short doorData[];
    /**
     * Offsets into /res/door in the same layout as enemyOffsets; scene 0 spans 20 bytes, a 4-byte
     * count and 8 shorts.
     */
    public static final int doorOffsets[] = {
        0, 20, 56, 92, 128, 148, 168, 204, 240, 276, 
        312, 332, 352, 420, 440, 460, 496, 564, 584, 604, 
        624, 644, 680, 716, 752, 788, 808, 828, 864, 900, 
        936, 972, 992, 1012, 1064, 1084, 1136, 1172, 1192, 1212
    };
    public static final int MAX_LIVES = 3;
    /**
     * One row per map file, indexed by mapIndex and then sceneInMap, giving the byte offset of
     * each form; mapIndex 2 with sceneInMap 2 skips 2147 bytes.
     */
    public static final int levelOffsets[][] = {
        {
            0, 1429, 2885, 3472, 5029, 6319
        }, {
            0, 801, 2105, 2891, 4536, 6231, 7121
        }, {
            0, 757, 2147, 2866, 3586, 4316, 5660, 6305, 7022, 7672
        }, {
            0, 670, 1721, 3094, 4567, 7286, 8621
        }, {
            0, 662, 4111, 6457, 8341, 10819, 13503
        }, {
            0, 371, 1433, 2041, 3268, 4131, 4731, 5854, 7307
        }
    };
    /**
     * Filled by readMissionInfo; missionConditions, missionDescs and missionTargets are indexed by
     * the same mission number.
     */
    public static byte missionConditions[][];
    public static byte missionDescs[][];
    public static byte missionTargets[][];
    public static String otherStrings[];
    /**
     * Byte size of the buffer for /res/other_str, used the same way as dialogSize.
     */
    private static final int otherSize = 3705;
    static final int BORDER = 4;
    public static short npcData[];
    /**
     * Offsets into /res/npc; scene 0 spans 44 bytes, a 4-byte count and 20 shorts.
     */
    public static final int npcOffsets[] = {
        0, 44, 88, 102, 126, 140, 144, 158, 172, 216, 
        260, 284, 288, 302, 306, 320, 324, 348, 352, 376, 
        400, 404, 428, 432, 456, 540, 564, 568, 602, 626, 
        640, 674, 688, 692, 696, 710, 724, 728, 742, 756
    };
    static final int MAX_PLAYERS = 2;
    static final int DEFAULT_SCENE = 1;
    /**
     * actorFrames[actor][frame] is a flat list of parts, four shorts each, that drawActor draws in
     * order.
     */
    public static short actorFrames[][][];
    public static final byte cellBits = 8;
    public static final int TILE_BITS = 8;
    public static final int LANE_COUNT = 5;
    public static final byte CHANNELS = 3;
    public static final byte SHIFT = 3;
    public static final byte RETRY_LIMIT = 5;
    public static short remoraData[];
    /**
     * Offsets into /res/remora; scene 0 spans 40 bytes, a 4-byte count and 18 shorts.
     */
    public static final int remoraOffsets[] = {
        0, 40, 86, 102, 154, 176, 276, 334, 338, 396, 
        460, 578, 582, 586, 644, 684, 688, 692, 750, 808, 
        812, 822, 844, 902, 984, 1018, 1022, 1062, 1150, 1262, 
        1368, 1474, 1616, 1620, 1624, 1670, 1770, 1774, 1832, 1962
    };
    static int screenHeight;
    static int screenWidth;
    static final int TILE_SHIFT = 4;
    /**
     * Source rectangles (x, y, width, height) in images[10], picked through slotIcons by drawSlot.
     */
    static final int slotIconRects[][] = {
        {
            0, 0, 16, 12
        }, {
            16, 0, 16, 12
        }, {
            32, 0, 16, 12
        }, {
            48, 0, 16, 12
        }, {
            0, 12, 60, 7
        }, {
            0, 19, 60, 7
        }, {
            0, 26, 65, 16
        }, {
            0, 42, 30, 7
        }, {
            30, 42, 30, 7
        }, {
            0, 49, 45, 12
        }, {
            45, 49, 16, 12
        }
    };
    public static short supplyData[];
    /**
     * Offsets into /res/supply; scene 0 spans only 4 bytes, so its block holds just the count.
     */
    public static final int supplyOffsets[] = {
        0, 4, 14, 24, 34, 44, 48, 52, 62, 66, 
        76, 80, 84, 88, 98, 102, 112, 116, 126, 130, 
        134, 138, 148, 158, 174, 178, 182, 186, 202, 212, 
        222, 232, 242, 246, 250, 260, 270, 286, 290, 306
    };
    public static short trapData[];
    /**
     * Offsets into /res/trap, whose blocks start with a 2-byte short count; scene 0 spans 2 bytes,
     * so it holds only the count.
     */
    public static final int trapOffsets[] = {
        0, 2, 84, 86, 98, 130, 132, 134, 136, 168, 
        180, 182, 204, 206, 208, 250, 282, 284, 286, 288, 
        320, 322, 324, 356, 398, 410, 442, 444, 516, 548, 
        590, 632, 694, 696, 738, 740, 772, 834, 856, 908
    };
    static final byte TILE_PX = 16;
    /**
     * Tile sheet loaded by loadMapScene; drawTileFrame treats it as 16-pixel cells laid out row by
     * row.
     */
    static Image mapImage;
    public static final String weaponNames[] = {
        "\u624b\u67aa", "\u673a\u67aa", "\u5200", "\u671B\u8FDC\u955C", "\u7EA2\u5916\u7EBF\u773C\u955C"
    };
    /**
     * Tile cells, as {col, row}, probed by the latest updateMapTop call.
     */
    static int touchedTiles[][];
    public int angleBits;
    /**
     * Target of the shifted quadrants and the new tile strips in drawGround.
     */
    static Graphics mapGraphics;
    /**
     * Draws into scratchImage, through which copyQuadrant moves each quadrant.
     */
    static Graphics scratchGraphics;
    /**
     * Full-screen background that drawGround blits to the screen at the end.
     */
    Image backImage;
    Image scratchImage;
    /**
     * Frame lists for animated tile codes: code 90 uses row 0, and each entry is a tile value
     * passed to drawTile.
     */
    static byte animatedTiles[][] = {
        {
            0
        }
    };
    static VolumeControl volumeControl;
    static int sceneInMap;
    /**
     * Scene ids grouped by map; findScene turns a scene id into the row (mapIndex) and position
     * (sceneInMap) that readMapData uses with levelOffsets.
     */
    static final byte missionScenes[][] = {
        {
            0, 1, 2, 3, 4
        }, {
            5, 6, 7, 8, 9, 10
        }, {
            11, 12, 13, 14, 15, 16, 17, 18, 19
        }, {
            20, 21, 22, 23, 24, 25
        }, {
            26, 27, 28, 29, 30, 31
        }, {
            32, 33, 34, 35, 36, 37, 38, 39
        }
    };
    static int mapIndex;
    int mapHeightPx;
    int mapWidthPx;
    static Player midiPlayer;
    static boolean musicOn;
    final byte slotIcons[];
    /**
     * Resource names for images[], by slot; slot 10 ("R9") is the sheet drawSlot reads.
     */
    static final String imageNames[] = {
        "cursor", "R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", 
        "R9"
    };
    /**
     * Output of wrapText, grown one line at a time and shared with lineCount across calls.
     */
    static String wrappedLines[] = new String[0];
    /**
     * Visible tile bounds, rewritten by drawGround (inclusive) and drawAnimatedTiles (right and
     * bottom exclusive).
     */
    static int tileLeft;
    static int tileRight;
    static int tileTop;
    static int tileBottom;
    /**
     * Camera position at the previous drawGround call, from which the scroll delta is taken.
     */
    static int lastCamX;
    static int lastCamY;
    /**
     * Maps a tile value to its frame number in mapImage.
     */
    static byte tileFrames[];
    /**
     * Tile codes by row then column: -89 to 89 are plain tiles (negative means mirrored), -127 to
     * -90 index tileExtras at code + 127, and 90 and up index animatedTiles at code - 90.
     */
    static byte tileGrid[][];
    /**
     * Per extras entry, [0] is the base tile and [1] the overlay drawn on top of it.
     */
    static byte tileExtras[][];
    static byte passableTiles[];
    public int score;
    int currentTile;
    /**
     * Starting MIDI volume that loadMusic applies.
     */
    static int volume = 50;

	GameRenderer(){
        // slotIcons entries are row indexes into slotIconRects, used by drawSlot.
        slotCount = 5;
        random = new Random();
        // mapWidthPx and mapHeightPx stay 0 until setupLevel reads a map.
        mapWidthPx = 0;
        mapHeightPx = 0;
        slotIcons = (new byte[] {
            0, 10, 3, 1, 2
        });
	}
	
	/**
	 * Draws every part of one frame of an actor at world position x, y, shifted by the camera. A
	 * failing part is logged and skipped, so the remaining parts still draw.
	 */
	public void drawActor(Graphics g, int frame, int x, int y, int actorId)
    {
        int part = 0;
        for(int i = 1; i <= actorFrames[actorId][frame].length / 4; i++)
        {
            // each part: image index, rect index (negative = mirrored), x offset, y offset
            int rectPos = i + part * 3;
            part++;
            // A rect value r selects spriteRects[image] from offset (|r|-1)*4; r = -3 reads offset
            // 8 and is drawn mirrored.
            int rectOffset = (Math.abs(actorFrames[actorId][frame][rectPos]) - 1) * 4;
            short srcX = spriteRects[actorFrames[actorId][frame][rectPos - 1]][rectOffset];
            short srcY = spriteRects[actorFrames[actorId][frame][rectPos - 1]][rectOffset + 1];
            short srcWidth = spriteRects[actorFrames[actorId][frame][rectPos - 1]][rectOffset + 2];
            short srcHeight = spriteRects[actorFrames[actorId][frame][rectPos - 1]][rectOffset + 3];
            // The part's offsets are added to x and y before the camera is subtracted, so x and y
            // are world coordinates.
            int screenX = x + actorFrames[actorId][frame][rectPos + 1] - MainCanvas.cameraX;
            int screenY = y + actorFrames[actorId][frame][rectPos + 2] - MainCanvas.cameraY;
            try
            {
                if(actorFrames[actorId][frame][rectPos] > 0)
                {
                    drawClipped(g, srcX, srcY, srcWidth, srcHeight, screenX, screenY, images[actorFrames[actorId][frame][rectPos - 1]]);
                    // continue skips the mirrored draw below.
                    continue;
                }
                drawFlipped(g, srcX, srcY, srcWidth, srcHeight, screenX, screenY, images[actorFrames[actorId][frame][rectPos - 1]]);
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("paint_actor_err: ").append(exception).append(",AcID:").append(actorId).append(",frame:").append(frame).toString());
            }
        }

    }
	
	/**
	 * Scans missionScenes row by row and stores the matching row in mapIndex and its position in
	 * sceneInMap; scene 13 gives mapIndex 2 and sceneInMap 2. An id not in the table leaves both
	 * fields as they were.
	 */
	public static final void findScene(int sceneId)
    {
        try
        {
            for (int i = MainCanvas.ORIGIN; i < missionScenes.length; i++)
            {
                for (int j = 0; j < missionScenes[i].length; j++)
                {
                    if (sceneId != missionScenes[i][j])
                        continue;
                    mapIndex = i;
                    sceneInMap = j;
                    return;
                }

            }
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("Form_Scenes err-----------").append(exception).toString());
        }
    }
	
	/**
	 * Builds the shared MIDI player from /res/rts.mid, realizes it so its VolumeControl can be
	 * fetched and set to volume, then prefetches it; a loop count of -1 repeats until stopped.
	 * Nothing plays yet, setMusic(true) starts it, and setMusic does nothing while midiPlayer is
	 * null.
	 */
	public static final void loadMusic()
    {
            try
            {
                    midiPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/res/rts.mid"), "audio/midi");
                    midiPlayer.realize();
                    volumeControl = (VolumeControl)((Controllable)midiPlayer).getControl("VolumeControl");
                    if(volumeControl != null)
                            volumeControl.setLevel(volume);
                    midiPlayer.prefetch();
                    midiPlayer.setLoopCount(-1);
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("load music err: ").append(exception).toString());
            }
    }
	
	
	/**
	 * Every slot of MainCanvas.images is emptied and the collector run before P0 to P2 load into
	 * slots 0 to 2, so old images can be freed before new ones take memory; the other slots stay
	 * null.
	 */
	public static final void loadPlayerImages() {
        for(int i = 0; i < MainCanvas.images.length; i++)
            MainCanvas.images[i] = null;

        System.gc();
        for(int j = 0; j < 3; j++)
            MainCanvas.images[j] = loadImage((new StringBuffer()).append("P").append(j).toString());

	}
	

	/**
	 * Level images are numbered from 1: slot 0 gets L1, slot 1 gets L2, and so on for every slot.
	 */
	public static final void loadLevelImages()
    {
        for(int i = 0; i < MainCanvas.images.length; i++)
            MainCanvas.images[i] = null;

        System.gc();
        for(int j = 0; j < MainCanvas.images.length; j++)
            MainCanvas.images[j] = loadImage((new StringBuffer()).append("L").append(j + 1).toString());
    }

	/**
	 * Loads M0 to M3 into slots 0 to 3 without clearing any slot first.
	 */
	public static final void loadMenuImages()
    {
        for(int i = 0; i < 4; i++)
            MainCanvas.images[i] = loadImage((new StringBuffer()).append("M").append(i).toString());
    }

	
	/**
	 * Each slot is nulled just before its own load, so old images are released one at a time
	 * rather than all before loading.
	 */
	public static final void loadEffectImages()
    {
        for(int i = 0; i < MainCanvas.images.length; i++)
        {
            MainCanvas.images[i] = null;
            MainCanvas.images[i] = loadImage((new StringBuffer()).append("E").append(i).toString());
        }

    }


    
    /**
     * running is set before the thread starts so run's loop condition already holds when the
     * thread enters it.
     */
    public void start()
    {
        Thread thread = new Thread(this);
        running = true;
        thread.start();
    }
    
    /**
     * Only codes -98 to -81 are tested. The low nibble of bits times 3 is tried first, then (bits
     * & 0xf0) * 3, each passing when it is at most 5 above angle; any value below angle passes
     * too, so low nibble 4 (12) passes for angle 10 and for angle 20. The value returned comes
     * from the angleBits field, 127 means neither test passed, and 0 means code was out of range.
     */
    public byte pickDirection(byte bits, byte code, int angle)
    {
        if(code > -99 && code < -80)
        {
            if((bits & 0xf) * 3 - angle <= 5)
                return (byte)((angleBits & 0xf) * 3);
            if((bits & 0xf0) * 3 - angle <= 5)
                return (byte)((angleBits & 0xf0) * 3);
            return 127;
        } else
        {
            return 0;
        }
    }
    
    /**
     * True only when the low nibble of bits times 3 is within 5 of angle on either side and bit 4
     * is set; bits 0x13 and angle 12 give |9 - 12| = 3 with bit 4 set, so true.
     */
    public boolean isAimable(int bits, int angle)
    {
        if(Math.abs((bits & 0xf) * 3 - angle) <= 5)
            if((bits >> 4 & 1) != 0)
                return true;
        return false;
    }
    /**
     * Same scaling used by isAimable; nibble 5 gives 15.
     */
    public byte lowNibbleTimes3(byte bits)
    {
        return (byte)((bits & 0xf) * 3);
    }
    
    /**
     * Every character must be a decimal digit, or Integer.parseInt throws and nothing here catches
     * it. Digits are right-aligned: the last lands at x and each earlier one spacing pixels
     * further left, so "305" with spacing 8 puts 5 at x, 0 at x-8 and 3 at x-16. Digit d is cut
     * from srcX + d*digitWidth in images[imageIndex].
     */
    public void drawNumber(Graphics g, String number, int srcX, int srcY, int x, int y, int digitWidth, int digitHeight, int spacing, int imageIndex)
    {
        int length = number.length();
        byte digits[] = new byte[length];
        for(int i = 0; i < length; i++)
            digits[i] = (byte)Integer.parseInt(number.substring(i, i + 1));

        for(int i = length - 1; i >= 0; i--)
            drawClipped(g, srcX + digits[i] * digitWidth, srcY, digitWidth, digitHeight, x - (length - 1 - i) * spacing, y, images[imageIndex]);

    }
    /**
     * Redraws the tileExtras overlay of extras cells at five probe points of a box centred on x,
     * y: the midpoints of its left, bottom, right and top edges and its centre.
     */
    public void updateMapTop(Graphics g, int x, int y, int width, int height)
    {
        int debug = 0;
        try
        {
            touchedTiles = null;
            // Shifts bind looser than minus, so the first probe is (x - width/2) >> 4; x 40 and
            // width 20 give column 1. Two probes landing in one cell draw it twice.
            touchedTiles = (new int[][] {
                {
                    x - (width >> 1) >> TILE_SHIFT, y >> TILE_SHIFT
                }, {
                    x >> TILE_SHIFT, y + (height >> 1) >> TILE_SHIFT
                }, {
                    x + (width >> 1) >> TILE_SHIFT, y >> TILE_SHIFT
                }, {
                    x >> TILE_SHIFT, y - (height >> 1) >> TILE_SHIFT
                }, {
                    x >> TILE_SHIFT, y >> TILE_SHIFT
                }
            });
            // debug only records how far the work got, for the log line below; an out-of-range cell
            // near the map edge ends up there.
            debug = 1;
            for(int i = 0; i < touchedTiles.length; i++)
                if(tileGrid[touchedTiles[i][1]][touchedTiles[i][0]] < -89 && tileGrid[touchedTiles[i][1]][touchedTiles[i][0]] >= -127)
                {
                    debug = 2;
                    drawTileTop(g, touchedTiles[i][0], touchedTiles[i][1]);
                    debug = 3;
                }

        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("UpdateMapTop:  ").append(exception).append("   x>>4:   ").append(x >> TILE_SHIFT).append("   y>>4:   ").append(y >> TILE_SHIFT).append("  h:   ").append(height).append("  w:  ").append(width).append("   debug=").append(debug).toString());
        }
    }
    /**
     * True only when the centres are closer than size1 + size2 on both axes; with sizes 4 and 4 a
     * gap of 7 overlaps and a gap of 8 does not.
     */
    public boolean rectsOverlap(int x1, int y1, int x2, int y2, int size1, int size2)
    {
        if(Math.abs(x1 - x2) > size1 + size2)
            return false;
        if(Math.abs(y1 - y2) > size1 + size2)
            return false;
        return Math.abs(x1 - x2) >= size1 + size2 || Math.abs(y1 - y2) >= size1 + size2 ? false : true;
    }
    
    /**
     * Moves one half-screen quadrant of backImage (0 top left, 1 top right, 2 bottom left, 3
     * bottom right) by dx, dy: the quadrant is first drawn into scratchImage at 0,0, then
     * scratchImage is drawn through mapGraphics at the quadrant's origin plus the delta.
     * scratchImage must be at least half the screen on each axis or the quadrant is cut.
     */
    void copyQuadrant(int quadrant, int dx, int dy)
    {
        switch(quadrant)
        {
        case 0: 
            scratchGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            mapGraphics.drawImage(scratchImage, dx, dy, Graphics.TOP | Graphics.LEFT);
            break;

        case 1: 
            scratchGraphics.drawImage(backImage, -(screenWidth >> 1), 0, Graphics.TOP | Graphics.LEFT);
            mapGraphics.drawImage(scratchImage, dx + (screenWidth >> 1), dy, Graphics.TOP | Graphics.LEFT);
            break;

        case 2: 
            scratchGraphics.drawImage(backImage, 0, -(screenHeight >> 1), Graphics.TOP | Graphics.LEFT);
            mapGraphics.drawImage(scratchImage, dx, dy + (screenHeight >> 1), Graphics.TOP | Graphics.LEFT);
            break;

        case 3: 
            scratchGraphics.drawImage(backImage, -(screenWidth >> 1), -(screenHeight >> 1), Graphics.TOP | Graphics.LEFT);
            mapGraphics.drawImage(scratchImage, dx + (screenWidth >> 1), dy + (screenHeight >> 1), Graphics.TOP | Graphics.LEFT);
            break;
        }
    }
    
    /**
     * A missing resource shows up as a NullPointerException from readInt, which this method does
     * not catch; loadAllImages and run catch it.
     */
    static Image loadImage(String name)
    {
            Image image = null;
            try
            {
                    DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(name).append(".bin").toString()));
                    // The leading int is the full PNG length; bytes from 8 on are read from the
                    // stream, leaving the front free for pngHeader.
                    byte data[] = new byte[input.readInt()];
                    input.readFully(data, 8, data.length - 8);
                    input.close();
                    input = null;
                    System.gc();
                    // stored PNG lacks its signature and has four bytes masked with the length
                    int length = data.length;
                    // The four bytes starting at length/4 are XORed with the length, high byte
                    // first; a length of 1000 touches bytes 250 to 253.
                    data[length >> 2] ^= length >>> 24;
                    data[(length >> 2) + 1] ^= length >>> 16;
                    data[(length >> 2) + 2] ^= length >>> 8;
                    data[(length >> 2) + 3] ^= length;
                    System.arraycopy(pngHeader, 0, data, 0, 8);
                    image = Image.createImage(data, 0, data.length);
            }
            catch(IOException ioexception)
            {
                    System.out.println((new StringBuffer()).append("create image error ex = ").append(ioexception).toString());
                    // On an I/O failure the caller gets null rather than an exception, so any
                    // images[] slot may stay null.
                    return null;
            }
            return image;
    }
    /**
     * The standard 8-byte PNG signature, copied over the start of each loaded image.
     */
    static byte pngHeader[] = {
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    /**
     * One slot per imageNames entry, so 11 slots.
     */
    static Image images[] = new Image[imageNames.length];
    static boolean refreshPending = true;
    /**
     * animationFrame takes this counter modulo a frame count and wraps it past 1000.
     */
    static int frameCounter;
    Random random;
    /**
     * Number of lines currently held in wrappedLines.
     */
    static int lineCount;
    
    /**
     * setClip replaces the clip, so only the srcWidth by srcHeight box at destX, destY shows, and
     * the sheet is shifted so (srcX, srcY) lands at that corner. The clip stays set for the
     * caller.
     */
    void drawClipped(Graphics g, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY, Image image)
    {
        g.setClip(destX, destY, srcWidth, srcHeight);
        g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    void drawFlipped(Graphics g, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY, Image image)
    {
        // clipRect with the same rectangle leaves the clip as setClip made it.
        g.setClip(destX, destY, srcWidth, srcHeight);
        g.clipRect(destX, destY, srcWidth, srcHeight);
        // After a horizontal flip, source column x lands at width - x, so the anchor is shifted by
        // width - srcX - srcWidth. For a 100 px wide image, srcX=10 and srcWidth=20, the mirrored
        // rect sits at 70..90, so the image is drawn at destX - 70.
        DirectUtils.getDirectGraphics(g).drawImage(image, destX - ((image.getWidth() - srcX) - srcWidth), destY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }

    
    /**
     * Repaints the background for the current camera by shifting the previous frame's picture and
     * drawing only tiles that scrolled into view, then blits backImage to g. lastCamX and lastCamY
     * must hold the previous frame's camera; they are updated only at the end, so an exception
     * skips that update.
     */
    void drawGround(Graphics g)
    {
        int debug = 0;
        try
        {
            // Tile bounds here are inclusive: right and bottom round up on a partial tile, then
            // clamp to the last valid index. For cameraX=8 and width 240, 248>>4 = 15 with
            // remainder 8, giving 16.
            tileLeft = MainCanvas.cameraX >> TILE_SHIFT;
            if(tileLeft < 0)
                tileLeft = 0;
            tileTop = MainCanvas.cameraY >> TILE_SHIFT;
            if(tileTop < 0)
                tileTop = 0;
            tileRight = MainCanvas.cameraX + screenWidth >> TILE_SHIFT;
            if((MainCanvas.cameraX + screenWidth) % TILE_PX != 0)
                tileRight++;
            debug = 1;
            if(tileRight > tileGrid[0].length - 1)
                tileRight = tileGrid[0].length - 1;
            tileBottom = MainCanvas.cameraY + screenHeight >> TILE_SHIFT;
            if((MainCanvas.cameraY + screenHeight) % TILE_PX != 0)
                tileBottom++;
            if(tileBottom > tileGrid.length - 1)
                tileBottom = tileGrid.length - 1;
            debug = 3;
            mapGraphics.setClip(0, 0, screenWidth, screenHeight);
            int dx = 0;
            int dy = 0;
            // dx and dy are the scroll delta, old minus new, and stay 0 when the camera did not move
            // on that axis.
            if(lastCamX < MainCanvas.cameraX)
                dx = lastCamX - MainCanvas.cameraX;
            else
            if(lastCamX > MainCanvas.cameraX)
                dx = lastCamX - MainCanvas.cameraX;
            if(lastCamY < MainCanvas.cameraY)
                dy = lastCamY - MainCanvas.cameraY;
            else
            if(lastCamY > MainCanvas.cameraY)
                dy = lastCamY - MainCanvas.cameraY;
            // The scratch clip is fixed at 240 by 288 pixels.
            scratchGraphics.setClip(0, 0, 240, 288);
            // Quadrants are moved in an order set by the scroll direction: the quadrant on the
            // side the picture moves toward goes first, so with dx and dy both non-negative
            // quadrant 3 goes first and 0 last, and with both negative 0 goes first and 3 last.
            if(dx >= 0)
            {
                if(dy >= 0)
                {
                    copyQuadrant(3, dx, dy);
                    copyQuadrant(1, dx, dy);
                    copyQuadrant(2, dx, dy);
                    copyQuadrant(0, dx, dy);
                } else
                {
                    copyQuadrant(1, dx, dy);
                    copyQuadrant(3, dx, dy);
                    copyQuadrant(0, dx, dy);
                    copyQuadrant(2, dx, dy);
                }
            } else
            if(dy >= 0)
            {
                copyQuadrant(2, dx, dy);
                copyQuadrant(3, dx, dy);
                copyQuadrant(0, dx, dy);
                copyQuadrant(1, dx, dy);
            } else
            {
                copyQuadrant(0, dx, dy);
                copyQuadrant(1, dx, dy);
                copyQuadrant(2, dx, dy);
                copyQuadrant(3, dx, dy);
            }
            // Moving right by 16 from cameraX 0 with width 240 redraws columns (0 + 240)/16 = 15
            // through tileRight, which is 16; moving left redraws tileLeft through the old left
            // column lastCamX/16. Rows follow the same rule, and a diagonal move draws both
            // strips.
            if(lastCamX < MainCanvas.cameraX)
                drawTileRange(mapGraphics, (lastCamX + screenWidth) / TILE_PX, tileTop, tileRight, tileBottom);
            else
            if(lastCamX > MainCanvas.cameraX)
                drawTileRange(mapGraphics, tileLeft, tileTop, lastCamX / TILE_PX, tileBottom);
            if(lastCamY < MainCanvas.cameraY)
                drawTileRange(mapGraphics, tileLeft, (lastCamY + screenHeight) / TILE_PX, tileRight, tileBottom);
            else
            if(lastCamY > MainCanvas.cameraY)
                drawTileRange(mapGraphics, tileLeft, tileTop, tileRight, lastCamY / TILE_PX);
            g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            lastCamX = MainCanvas.cameraX;
            lastCamY = MainCanvas.cameraY;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("drawGround err-------------debug").append(debug).append(exception).toString());
        }
    }

    /**
     * Draws the current frame of each visible animated cell onto g. These bounds exclude tileRight
     * and tileBottom, so they clamp to the grid size rather than size - 1; extras cells are
     * skipped and plain cells are left to drawGround.
     */
    void drawAnimatedTiles(Graphics g)
    {
        int frameCount = 0;
        tileLeft = MainCanvas.cameraX / TILE_PX;
        if(tileLeft < 0)
            tileLeft = 0;
        tileTop = MainCanvas.cameraY / TILE_PX;
        if(tileTop < 0)
            tileTop = 0;
        tileRight = (MainCanvas.cameraX + screenWidth) / TILE_PX;
        if((MainCanvas.cameraX + screenWidth) % TILE_PX != 0)
            tileRight++;
        if(tileRight > tileGrid[0].length)
            tileRight = tileGrid[0].length;
        tileBottom = (MainCanvas.cameraY + screenHeight) / TILE_PX;
        if((MainCanvas.cameraY + screenHeight) % TILE_PX != 0)
            tileBottom++;
        if(tileBottom > tileGrid.length)
            tileBottom = tileGrid.length;
        int debug = 0;
        try
        {
            for(int row = tileTop; row < tileBottom; row++)
            {
                for(int col = tileLeft; col < tileRight; col++)
                {
                    debug = 1;
                    int screenX = col * TILE_PX - MainCanvas.cameraX;
                    int screenY = row * TILE_PX - MainCanvas.cameraY;
                    if(tileGrid[row][col] < -89 && tileGrid[row][col] >= -127)
                    {
                        debug = 2;
                        // Extras cells whose ground code is over 89 are skipped here; only frameCount
                        // and debug change.
                        if(tileExtras[tileGrid[row][col] + 127][0] > 89)
                        {
                            frameCount = 3;
                            debug = 4;
                        }
                        continue;
                    }
                    if(tileGrid[row][col] > 89)
                    {
                        debug = 5;
                        // With a frame list of 3 entries and frameCounter 7 the cell shows entry
                        // 1.
                        frameCount = animatedTiles[tileGrid[row][col] - 90].length;
                        drawTile(g, animatedTiles[tileGrid[row][col] - 90][animationFrame(frameCount)], screenX, screenY);
                        debug = 6;
                    }
                }

            }

        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("cartoon err-------------").append(exception).append("   debug=").append(debug).toString());
        }
    }

    
    /**
     * Tile 0 draws nothing; a positive tile t draws frame tileFrames[t] and a negative one draws
     * tileFrames[-t] mirrored, so t and -t share one frame.
     */
    static void drawTile(Graphics g, int tile, int x, int y)
    {
        if(tile > 0)
            drawTileFrame(g, x, y, TILE_PX, TILE_PX, tileFrames[tile], mapImage);
        else
        if(tile < 0)
            drawTileFrameFlipped(g, x, y, TILE_PX, TILE_PX, tileFrames[Math.abs(tile)], mapImage);
    }

    
    /**
     * The cell's code must be -127 to -90 so code + 127 indexes tileExtras: -127 is entry 0 and
     * -90 is entry 37. Only overlays 0 to 89 reach drawTile, where 0 draws nothing; negative and
     * animated overlays are not drawn.
     */
    static void drawTileTop(Graphics g, int col, int row)
    {
        int screenX = col * TILE_PX - MainCanvas.cameraX;
        int screenY = row * TILE_PX - MainCanvas.cameraY;
        if(tileExtras[tileGrid[row][col] + 127][1] >= 0 && tileExtras[tileGrid[row][col] + 127][1] < 90)
            drawTile(g, tileExtras[tileGrid[row][col] + 127][1], screenX, screenY);
        else
        if(tileExtras[tileGrid[row][col] + 127][1] > 89)
        {
        }
    }

    /**
     * index must be 0 to 4; it maps through slotIcons to a row of slotIconRects in images[10], so
     * index 1 gives slotIcons[1] = 10, the 16 by 12 rect at 45,49.
     */
    void drawSlot(Graphics g, int x, int y, int index)
    {
        index = slotIcons[index];
        drawClipped(g, slotIconRects[index][0], slotIconRects[index][1], slotIconRects[index][2], slotIconRects[index][3], x, y, images[10]);
    }

    
    /**
     * Returns a new array of size length with src at the front and zeros after; length must be at
     * least src.length or arraycopy throws.
     */
    public static final byte[] copyBytes(byte src[], int length)
    {
        byte copy[] = new byte[length];
        System.arraycopy(src, 0, copy, 0, src.length);
        return copy;
    }

    
    /**
     * The new outer array refers to the same row arrays as src rather than copies, and rows beyond
     * src.length are null.
     */
    public static final byte[][] copyByteRows(byte src[][], int length)
    {
        byte copy[][] = new byte[length][];
        System.arraycopy(src, 0, copy, 0, src.length);
        return copy;
    }

    
    /**
     * wrapText grows wrappedLines by one with this; slots beyond src.length are null.
     */
    public static final String[] copyStrings(String src[], int length)
    {
        String copy[] = new String[length];
        System.arraycopy(src, 0, copy, 0, src.length);
        return copy;
    }

    /**
     * Draws every cell in the inclusive box startCol..endCol by startRow..endRow at its screen
     * position. Plain codes -89 to 89 draw directly, extras codes -127 to -90 draw base [0] and
     * then overlay [1] so the overlay lands on top, and animated codes and -128 draw nothing here.
     * lastCol and lastRow keep the current cell for the error log.
     */
    void drawTileRange(Graphics g, int startCol, int startRow, int endCol, int endRow)
    {
        int debug = 0;
        int lastCol = 0;
        int lastRow = 0;
        try
        {
            for(int row = startRow; row <= endRow; row++)
            {
                for(int col = startCol; col <= endCol; col++)
                {
                    debug = 1;
                    int screenX = (col << TILE_SHIFT) - MainCanvas.cameraX;
                    int screenY = (row << TILE_SHIFT) - MainCanvas.cameraY;
                    lastCol = col;
                    lastRow = row;
                    if(tileGrid[row][col] > -90 && tileGrid[row][col] < 90)
                    {
                        debug = 2;
                        drawTile(g, tileGrid[row][col], screenX, screenY);
                        debug = 3;
                    } else
                    if(tileGrid[row][col] < -89 && tileGrid[row][col] >= -127)
                    {
                        debug = 4;
                        drawTile(g, tileExtras[tileGrid[row][col] + 127][0], screenX, screenY);
                        debug = 5;
                        drawTile(g, tileExtras[tileGrid[row][col] + 127][1], screenX, screenY);
                        debug = 6;
                    }
                }

            }

        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("find out err-----------").append(exception).append("  debug=").append(debug).append("  tile_bottom[").append(lastRow).append("][").append(lastCol).append("]=").append(tileGrid[lastRow][lastCol]).toString());
        }
    }

    
    /**
     * A four-row triangle with its tip at x, y and a 7-pixel base three rows above it, so it
     * points down.
     */
    public void drawArrowDown(Graphics g, int x, int y)
    {
        g.drawLine(x, y, x, y);
        g.drawLine(x - 1, y - 1, x + 1, y - 1);
        g.drawLine(x - 2, y - 2, x + 2, y - 2);
        g.drawLine(x - 3, y - 3, x + 3, y - 3);
    }

    
    /**
     * The base is three columns right of the tip, so the triangle points left.
     */
    public void drawArrowLeft(Graphics g, int x, int y)
    {
        g.drawLine(x, y, x, y);
        g.drawLine(x + 1, y - 1, x + 1, y + 1);
        g.drawLine(x + 2, y - 2, x + 2, y + 2);
        g.drawLine(x + 3, y - 3, x + 3, y + 3);
    }

    
    /**
     * The base is three columns left of the tip, so the triangle points right.
     */
    public void drawArrowRight(Graphics g, int x, int y)
    {
        g.drawLine(x, y, x, y);
        g.drawLine(x - 1, y - 1, x - 1, y + 1);
        g.drawLine(x - 2, y - 2, x - 2, y + 2);
        g.drawLine(x - 3, y - 3, x - 3, y + 3);
    }

    
    /**
     * The base is three rows below the tip, so the triangle points up.
     */
    public void drawArrowUp(Graphics g, int x, int y)
    {
        g.drawLine(x, y, x, y);
        g.drawLine(x - 1, y + 1, x + 1, y + 1);
        g.drawLine(x - 2, y + 2, x + 2, y + 2);
        g.drawLine(x - 3, y + 3, x + 3, y + 3);
    }
    
    /**
     * frameCount must be positive; the result lies in 0 to frameCount - 1, and a counter over 1000
     * wraps to 0 first, so 1001 with 3 frames gives 0.
     */
    public byte animationFrame(int frameCount)
    {
        if(frameCounter > 1000)
            frameCounter = 0;
        return (byte)(frameCounter % frameCount);
    }
    
    /**
     * code must be 90 or more, and animatedTiles must have a row at code - 90.
     */
    public byte pickAnimatedTile(byte code)
    {
        byte frame = 0;
        frame = animationFrame(animatedTiles[code - 90].length);
        return animatedTiles[code - 90][frame];
    }
    
    /**
     * Returns the drawable tile for a cell: plain codes unchanged, extras codes their base [0],
     * animated codes their current frame, and -128 unchanged. The arguments come column first
     * while tileGrid is indexed row first.
     */
    public byte tileAt(int col, int row)
    {
        if(tileGrid[row][col] < 90 && tileGrid[row][col] > -90)
            return tileGrid[row][col];
        if(tileGrid[row][col] > -128 && tileGrid[row][col] < -89)
            return tileExtras[tileGrid[row][col] + 127][0];
        if(tileGrid[row][col] > 89 && tileGrid[row][col] < 128)
            return pickAnimatedTile(tileGrid[row][col]);
        else
            return tileGrid[row][col];
    }
    
    /**
     * Masking the sign bit makes the value non-negative before the modulo; nextInt -5 becomes
     * 2147483643, which gives 3 for bound 10. bound must be positive.
     */
    public int randomInt(int bound)
    {
        return (random.nextInt() & 0x7fffffff) % bound;
    }
    /**
     * Splits text into lines that fit width in font and appends them to the static wrappedLines,
     * growing it by one per line, then returns that array. Neither wrappedLines nor lineCount is
     * reset here, so lines follow any left by an earlier call. A newline ends a line and is
     * dropped from the next; text starting with a newline yields an empty line. Errors are logged
     * and the lines so far returned.
     */
    public static String[] wrapText(String text, Font font, int width)
    {
        String rest = text;
        int end = 0;
        int lastLength = 1;
        try
        {
            while(!rest.equals(""))
            {
                int step = 1;
                end = rest.indexOf("\n");
                // A newline is used as the break only if the text before it fits in width;
                // otherwise the width search below decides.
                if(end > 0 && font.stringWidth(rest.substring(0, end - 1)) >= width)
                    end = -1;
                if(end == -1)
                {
                    // When the previous line was longer than what is left, the rest is taken whole
                    // without measuring.
                    if(lastLength > rest.length())
                        end = rest.length();
                    else
                    {
                        // The search starts at the previous line length lastLength and steps up or
                        // down one character until the prefix fits and one more character would not.
                        end = lastLength;
                        step = font.stringWidth(rest.substring(0, end)) <= width ? 1 : -1;
                        if(end < rest.length())
                            do
                            {
                                if(font.stringWidth(rest.substring(0, end)) <= width && font.stringWidth(rest.substring(0, end + 1)) > width)
                                    break;
                                end += step;
                            } while(end != rest.length());
                    }
                }
                lastLength = end;
                lineCount++;
                wrappedLines = copyStrings(wrappedLines, lineCount);
                wrappedLines[lineCount - 1] = rest.substring(0, end);
                if(end == rest.length())
                {
                    rest = "";
                    continue;
                }
                rest = rest.substring(end);
                if(rest.substring(0, 1).equals("\n"))
                    rest = rest.substring(1);
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("getSubsection:").append(exception).append("  debug=").append(0).toString());
        }
        return wrappedLines;
    }
    
    /**
     * Arithmetic shift rounds toward negative infinity: -3 gives -2.
     */
    public int halfOfX(int x)
    {
        return x >> 1;
    }
    
    public int halve(int value)
    {
        return value >> 1;
    }
    
    /**
     * Multiplying before dividing keeps integer precision; value 7, denominator 2, numerator 3
     * gives 21 / 2 = 10. The product must fit in an int.
     */
    public int scaleValue(int value, int denominator, int numerator)
    {
        return value * numerator / denominator;
    }
    /**
     * x is the horizontal centre and y the bottom edge; the box counts when x - width/2 .. x +
     * width/2 meets 0..screenWidth and y - height .. y meets 0..screenHeight, so a box partly on
     * screen counts.
     */
    public boolean inScreen(int x, int y, int width, int height)
    {
        if(x + (width >> 1) >= 0 && x - (width >> 1) <= screenWidth && y >= 0 && y - height <= screenHeight)
            return true;
        return false;
    }
    
    /**
     * Returns 1 only for codes -127 to -100 with bit 5 of bits set; bits 0x20 with code -110 gives
     * 1.
     */
    public byte flagBits(byte bits, byte code)
    {
        if(code > -128 && code < -99)
            if((bits >> 5 & 1) != 0)
                return 1;
        return 0;
    }
    /**
     * Only slots still null are loaded, so images already present are kept; a failure is logged
     * and the loop moves on to the next slot.
     */
    public static final void loadAllImages()
    {
        for(int i = 0; i < images.length; i++)
            try
            {
                if(images[i] == null)
                    images[i] = loadImage(imageNames[i]);
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("i:   ").append(i).append("   ").append(exception).toString());
            }

    }
    /**
     * readMapData reads the form chosen by mapIndex and sceneInMap, so loadMapScene or findScene
     * must run first; sceneId is only logged. Sizes are tiles times 16, so 30 columns give 480
     * pixels.
     */
    void setupLevel(byte sceneId)
    {
        readMapData();
        System.out.println((new StringBuffer()).append("ID=").append(sceneId).toString());
        mapWidthPx = tileGrid[0].length << TILE_SHIFT;
        mapHeightPx = tileGrid.length << TILE_SHIFT;
    }

    /**
     * mapIndex % 3 picks one of three tile sheets, so mapIndex 4 uses map1.
     */
    public static final void loadMapScene(int sceneNo)
    {
        findScene(sceneNo);
        mapImage = loadImage((new StringBuffer()).append("map").append(mapIndex % 3).toString());
    }

    /**
     * Frames run row by row across the sheet: a 128-pixel-wide sheet has 8 columns of 16, so frame
     * 10 is column 2, row 1, and the sheet is drawn at x - 32, y - 16 with the clip on the cell.
     */
    static void drawTileFrame(Graphics g, int x, int y, int width, int height, int frame, Image image)
    {
        int columns = image.getWidth() / width;
        g.setClip(x, y, width, height);
        g.drawImage(image, x - (frame % columns) * width, y - (frame / columns) * height, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Mirroring moves sheet column c to W - c*w - w, so the anchor is x + w + c*w - W; for W 128,
     * c 2 and w 16 that is x - 80. Unlike drawTileFrame, the clip is reset to the full screen
     * afterwards.
     */
    static void drawTileFrameFlipped(Graphics g, int x, int y, int width, int height, int frame, Image image)
    {
        int columns = image.getWidth() / width;
        int imageX = x - (frame % columns) * width;
        int imageY = y - (frame / columns) * height;
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
        DirectUtils.getDirectGraphics(g).drawImage(image, (x + width + (x - imageX)) - image.getWidth(), imageY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    
    /**
     * Player.stop keeps the media time, so a later start resumes from where the music stopped.
     */
    public static final void setMusic(boolean on)
    {
            try
            {
                    if(midiPlayer == null)
                            return;
                    if(on)
                    {
                            midiPlayer.start();
                    } else
                    {
                            midiPlayer.stop();
                    }
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("musicoff:   ").append(exception).toString());
            }
    }
    /**
     * Same strict test as rectsOverlap with a single range: with range 10, a gap of 9 on both axes
     * is close and 10 is not.
     */
    public boolean areClose(int x1, int y1, int x2, int y2, int range)
    {
        if(Math.abs(x1 - x2) > range)
            return false;
        if(Math.abs(y1 - y2) > range)
            return false;
        return Math.abs(x1 - x2) >= range || Math.abs(y1 - y2) >= range ? false : true;
    }
    /**
     * Reads up to dialogSize bytes into memory before parsing, then an int count followed by that
     * many strings in DataOutputStream.writeUTF form. The read loop ends when the buffer is full
     * or the stream reports no more bytes.
     */
    public final void readDialogStrings()
    {
            try
            {
                    InputStream resource = getClass().getResourceAsStream("/res/dialog_str");
                    byte buffer[] = new byte[dialogSize];
                    for(int offset = 0, bytesRead; offset < buffer.length && (bytesRead = resource.read(buffer, offset, buffer.length - offset)) > 0; offset += bytesRead);
                    ByteArrayInputStream byteInput = new ByteArrayInputStream(buffer);
                    DataInputStream input = new DataInputStream(byteInput);
                    buffer = null;
                    int count = input.readInt();
                    dialogStrings = new String[count];
                    for(int j = 0; j < count; j++)
                            dialogStrings[j] = input.readUTF();

                    input.close();
                    byteInput.close();
                    resource.close();
                    input = null;
                    byteInput = null;
                    System.gc();
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("readDialog_Str: ").append(exception).toString());
            }
    }

    /**
     * Skips to the scene's block in /res/door and replaces doorData with the shorts after its int
     * count. An error before the count leaves the previous array; one later leaves a new, partly
     * filled array.
     */
    public void readDoorData(int sceneId)
    {
        int debug = 0;
        try
        {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/door"));
            debug = 1;
            input.skip(doorOffsets[sceneId]);
            debug = 5;
            int count = input.readInt();
            doorData = null;
            doorData = new short[count];
            for(int k = 0; k < count; k++)
                doorData[k] = input.readShort();

            debug = 6;
            input.close();
            debug = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(debug).toString());
        }
    }
    /**
     * Same block format and error handling as readDoorData, from /res/enemy with enemyOffsets.
     */
    public void readEnemyData(int sceneId)
    {
        int debug = 0;
        try
        {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/enemy"));
            debug = 1;
            input.skip(enemyOffsets[sceneId]);
            debug = 5;
            int count = input.readInt();
            enemyData = null;
            enemyData = new short[count];
            for(int k = 0; k < count; k++)
                enemyData[k] = input.readShort();

            debug = 6;
            input.close();
            debug = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(debug).toString());
        }
    }

    
    /**
     * Reads one form at levelOffsets[mapIndex][sceneInMap]: a byte count and that many tileFrames
     * bytes, a row count with each row length-prefixed, the same for tileExtras, then a byte count
     * and passableTiles. Counts are signed bytes, so each must be 0 to 127; a larger one reads
     * negative and the allocation throws.
     */
    public void readMapData()
    {
            int debug = 0;
            try
            {
                    DataInputStream input = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/res/map").append(mapIndex).toString()));
                    debug = 1;
                    // levelOffsets rows have one more entry than the matching missionScenes row; the
                    // extra value is where the last form ends.
                    input.skip(levelOffsets[mapIndex][sceneInMap]);
                    debug = 2;
                    int count = input.readByte();
                    debug = 21;
                    tileFrames = null;
                    tileFrames = new byte[count];
                    debug = 22;
                    for(int k = 0; k < count; k++)
                            tileFrames[k] = input.readByte();

                    debug = 3;
                    count = input.readByte();
                    tileGrid = null;
                    tileGrid = new byte[count][];
                    for(int row = 0; row < count; row++)
                    {
                            int rowLength = input.readByte();
                            tileGrid[row] = new byte[rowLength];
                            input.readFully(tileGrid[row]);
                    }

                    debug = 4;
                    count = input.readByte();
                    tileExtras = null;
                    tileExtras = new byte[count][];
                    for(int i = 0; i < count; i++)
                    {
                            int length = input.readByte();
                            tileExtras[i] = new byte[length];
                            input.readFully(tileExtras[i]);
                    }

                    debug = 5;
                    count = input.readByte();
                    passableTiles = null;
                    passableTiles = new byte[count];
                    for(int i = 0; i < count; i++)
                            passableTiles[i] = input.readByte();

                    debug = 6;
                    input.close();
                    debug = 7;
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("err readMap: ").append(exception).append("   debug=").append(debug).toString());
            }
    }
    /**
     * Each reader catches its own errors, so one failed resource does not stop the others from
     * loading.
     */
    public void loadTables()
    {
        readDialogStrings();
        readOtherStrings();
        readMissionInfo();
    }

    /**
     * The file holds an int mission count, then per mission three int-length byte arrays in the
     * order description, targets, conditions.
     */
    public void readMissionInfo()
    {
            int debug = 0;
            try
            {
                    DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/mission_info"));
                    debug = 1;
                    int missionCount = input.readInt();
                    debug = 5;
                    missionDescs = null;
                    missionDescs = new byte[missionCount][];
                    missionTargets = null;
                    missionTargets = new byte[missionCount][];
                    missionConditions = null;
                    missionConditions = new byte[missionCount][];
                    for(int mission = 0; mission < missionCount; mission++)
                    {
                            int descLength = input.readInt();
                            missionDescs[mission] = new byte[descLength];
                            for(int i = 0; i < descLength; i++)
                                    missionDescs[mission][i] = input.readByte();

                            int targetLength = input.readInt();
                            missionTargets[mission] = new byte[targetLength];
                            for(int i = 0; i < targetLength; i++)
                                    missionTargets[mission][i] = input.readByte();

                            int conditionLength = input.readInt();
                            missionConditions[mission] = new byte[conditionLength];
                            for(int i = 0; i < conditionLength; i++)
                                    missionConditions[mission][i] = input.readByte();

                    }

                    debug = 6;
                    input.close();
                    debug = 7;
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("err readMissionInfo: ").append(exception).append("   debug=").append(debug).toString());
            }
    }
    /**
     * Same buffering and format as readDialogStrings, from /res/other_str with otherSize.
     */
    public final void readOtherStrings()
    {
            try
            {
                    InputStream resource = getClass().getResourceAsStream("/res/other_str");
                    byte buffer[] = new byte[otherSize];
                    for(int offset = 0, bytesRead; offset < buffer.length && (bytesRead = resource.read(buffer, offset, buffer.length - offset)) > 0; offset += bytesRead);
                    ByteArrayInputStream byteInput = new ByteArrayInputStream(buffer);
                    DataInputStream input = new DataInputStream(byteInput);
                    buffer = null;
                    int count = input.readInt();
                    otherStrings = new String[count];
                    for(int j = 0; j < count; j++)
                            otherStrings[j] = input.readUTF();

                    input.close();
                    byteInput.close();
                    resource.close();
                    input = null;
                    byteInput = null;
                    System.gc();
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("readother_str: ").append(exception).toString());
            }
    }
    /**
     * Same block format as readDoorData, from /res/npc with npcOffsets.
     */
    public void readNpcData(int sceneId)
    {
        int debug = 0;
        try
        {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/npc"));
            debug = 1;
            input.skip(npcOffsets[sceneId]);
            debug = 5;
            int count = input.readInt();
            npcData = null;
            npcData = new short[count];
            for(int k = 0; k < count; k++)
                npcData[k] = input.readShort();

            debug = 6;
            input.close();
            debug = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(debug).toString());
        }
    }
    /**
     * pic_info holds three short-count sections in fixed order: spriteRects (per image a length
     * and shorts), then actorFrames and extraFrames (per entry a frame count, then per frame a
     * length and shorts). drawActor depends on spriteRects and actorFrames from here.
     */
    public void readPicInfo()
    {
            int debug = 0;
            try
            {
                    DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/pic_info"));
                    debug = 5;
                    short count = input.readShort();
                    spriteRects = null;
                    spriteRects = new short[count][];
                    for(int i = 0; i < count; i++)
                    {
                            short length = input.readShort();
                            spriteRects[i] = new short[length];
                            for(int j = 0; j < length; j++)
                                    spriteRects[i][j] = input.readShort();

                    }

                    debug = 55;
                    count = input.readShort();
                    actorFrames = null;
                    actorFrames = new short[count][][];
                    for(int i = 0; i < count; i++)
                    {
                            short frameCount = input.readShort();
                            actorFrames[i] = new short[frameCount][];
                            for(int j = 0; j < frameCount; j++)
                            {
                                    short length = input.readShort();
                                    actorFrames[i][j] = new short[length];
                                    for(int k = 0; k < length; k++)
                                            actorFrames[i][j][k] = input.readShort();

                            }

                    }

                    debug = 56;
                    count = input.readShort();
                    extraFrames = null;
                    extraFrames = new short[count][][];
                    for(int i = 0; i < count; i++)
                    {
                            short frameCount = input.readShort();
                            extraFrames[i] = new short[frameCount][];
                            for(int j = 0; j < frameCount; j++)
                            {
                                    short length = input.readShort();
                                    extraFrames[i][j] = new short[length];
                                    for(int k = 0; k < length; k++)
                                            extraFrames[i][j][k] = input.readShort();

                            }

                    }
                    debug = 6;
                    input.close();
                    debug = 7;
                    input = null;
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("err readPICInfo: ").append(exception).append("   debug=").append(debug).toString());
            }
    }
    /**
     * Same block format as readDoorData, from /res/remora with remoraOffsets.
     */
    public void readRemoraData(int sceneId)
    {
        int debug = 0;
        try
        {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/remora"));
            debug = 1;
            input.skip(remoraOffsets[sceneId]);
            debug = 5;
            int count = input.readInt();
            remoraData = null;
            remoraData = new short[count];
            for(int k = 0; k < count; k++)
                remoraData[k] = input.readShort();

            debug = 6;
            input.close();
            debug = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(debug).toString());
        }
    }
    /**
     * Same block format as readDoorData, from /res/supply with supplyOffsets.
     */
    public void readSupplyData(int sceneId)
    {
        int debug = 0;
        try
        {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/supply"));
            debug = 1;
            input.skip(supplyOffsets[sceneId]);
            debug = 5;
            int count = input.readInt();
            supplyData = null;
            supplyData = new short[count];
            for(int k = 0; k < count; k++)
                supplyData[k] = input.readShort();

            debug = 6;
            input.close();
            debug = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(debug).toString());
        }
    }
    /**
     * Unlike the other scene readers, the count here is a 2-byte short, matching the 2-byte gaps
     * in trapOffsets.
     */
    public void readTrapData(int sceneId)
    {
        int debug = 0;
        try
        {
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/res/trap"));
            debug = 1;
            input.skip(trapOffsets[sceneId]);
            debug = 5;
            short count = input.readShort();
            trapData = null;
            trapData = new short[count];
            for(int k = 0; k < count; k++)
                trapData[k] = input.readShort();

            debug = 6;
            input.close();
            debug = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(debug).toString());
        }
    }

	/**
	 * Loop flag for run: set by start and cleared by run after one pass.
	 */
	static boolean running;
    /**
     * Loads any missing images the same way as loadAllImages, has the canvas load level data, then
     * clears running so the loop ends after one pass. StartGame.canvas must exist before start is
     * called.
     */
    public void run()
    {
        for(; running;)
        {
            for(int i = 0; i < images.length; i++)
                try
                {
                    if(images[i] == null)
                        images[i] = loadImage(imageNames[i]);
                }
                catch(Exception exception)
                {
                    System.out.println((new StringBuffer()).append("i:   ").append(i).append("   ").append(exception).toString());
                }

            StartGame.canvas.loadLevelData();
            running = false;

        }

    }

    /**
     * Changes only the live control and leaves the volume field as it is, so a later loadMusic
     * still applies volume. Does nothing until loadMusic has found a VolumeControl.
     */
    public static final void setVolume(int level)
    {
        if(volumeControl != null)
            volumeControl.setLevel(level);
    }
}
