package wellarel;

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

	
	public static short spriteRects[][];
    final byte slotCount;
    public static short extraFrames[][][];
    public static final int KIND_A = 2;
    public static final int KIND_B = 1;
    public static final byte tileCodes[] = {
        0, 0, 18, 17
    };
    public static final int pairTable[][] = {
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
    public static final byte defaultFlags[] = {
        16, 16, 16
    };
    public static final int cellTable[][] = {
        {
            2, 0
        }, {
            4, 1
        }, {
            3, 2
        }
    };
    public static String dialogStrings[];
    private static final int dialogSize = 5326;
    static final int MAX_STEPS = 5;
    public static short enemyData[];
    public static final int enemyOffsets[] = {
        0, 68, 104, 140, 224, 260, 328, 396, 448, 500, 
        536, 604, 640, 644, 664, 700, 736, 740, 776, 812, 
        816, 820, 856, 908, 960, 1044, 1064, 1068, 1168, 1220, 
        1272, 1372, 1440, 1444, 1448, 1468, 1552, 1572, 1592, 1644
    };
    public static final int START_INDEX = 0;
    public static final byte weaponCodes[] = {
        11, 12, 13, 14, 15, 16, 9, 10
    };
    public static final int defaultIndexList[] = {
        6
    };
    public static short doorData[];
    public static final int doorOffsets[] = {
        0, 20, 56, 92, 128, 148, 168, 204, 240, 276, 
        312, 332, 352, 420, 440, 460, 496, 564, 584, 604, 
        624, 644, 680, 716, 752, 788, 808, 828, 864, 900, 
        936, 972, 992, 1012, 1064, 1084, 1136, 1172, 1192, 1212
    };
    public static final int MAX_LIVES = 3;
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
    public static byte missionNames[][];
    public static byte missionDescs[][];
    public static byte missionTargets[][];
    public static String otherStrings[];
    private static final int otherSize = 3705;
    static final int BORDER = 4;
    public static short npcData[];
    public static final int npcOffsets[] = {
        0, 44, 88, 102, 126, 140, 144, 158, 172, 216, 
        260, 284, 288, 302, 306, 320, 324, 348, 352, 376, 
        400, 404, 428, 432, 456, 540, 564, 568, 602, 626, 
        640, 674, 688, 692, 696, 710, 724, 728, 742, 756
    };
    static final int MAX_PLAYERS = 2;
    static final int DEFAULT_SCENE = 1;
    public static short actorFrames[][][];
    public static final byte cellBits = 8;
    public static final int TILE_BITS = 8;
    public static final int LANE_COUNT = 5;
    public static final byte CHANNELS = 3;
    public static final byte SHIFT = 3;
    public static final byte RETRY_LIMIT = 5;
    public static short remoraData[];
    public static final int remoraOffsets[] = {
        0, 40, 86, 102, 154, 176, 276, 334, 338, 396, 
        460, 578, 582, 586, 644, 684, 688, 692, 750, 808, 
        812, 822, 844, 902, 984, 1018, 1022, 1062, 1150, 1262, 
        1368, 1474, 1616, 1620, 1624, 1670, 1770, 1774, 1832, 1962
    };
    static int screenHeight;
    static int screenWidth;
    static final int TILE_SHIFT = 4;
    static final int hitBoxes[][] = {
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
    public static final int supplyOffsets[] = {
        0, 4, 14, 24, 34, 44, 48, 52, 62, 66, 
        76, 80, 84, 88, 98, 102, 112, 116, 126, 130, 
        134, 138, 148, 158, 174, 178, 182, 186, 202, 212, 
        222, 232, 242, 246, 250, 260, 270, 286, 290, 306
    };
    public static short trapData[];
    public static final int trapOffsets[] = {
        0, 2, 84, 86, 98, 130, 132, 134, 136, 168, 
        180, 182, 204, 206, 208, 250, 282, 284, 286, 288, 
        320, 322, 324, 356, 398, 410, 442, 444, 516, 548, 
        590, 632, 694, 696, 738, 740, 772, 834, 856, 908
    };
    static final byte TILE_PX = 16;
    static Image mapImage;
    public static final String weaponNames[] = {
        "\u624b\u67aa", "\u673a\u67aa", "\u5200", "\u671B\u8FDC\u955C", "\u7EA2\u5916\u7EBF\u773C\u955C"
    };
    static int touchedTiles[][];
    public int angleBits;
    static Graphics screenGraphics;
    static Graphics backGraphics;
    Image backImage;
    Image frontImage;
    static byte cartoonFrames[][] = {
        {
            0
        }
    };
    static VolumeControl volumeControl;
    static int formIndex;
    static final byte formScenes[][] = {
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
    static int sceneIndex;
    int mapHeightPx;
    int mapWidthPx;
    static Player midiPlayer;
    static boolean musicOn;
    final byte slotTypes[];
    static final String imageNames[] = {
        "cursor", "R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8", 
        "R9"
    };
    static String wrappedLines[] = new String[0];
    static int tileLeft;
    static int tileRight;
    static int tileTop;
    static int tileBottom;
    static int lastCamX;
    static int lastCamY;
    static byte mapHeader[];
    static byte tileGrid[][];
    static byte tileExtras[][];
    static byte mapFlags[];
    public int score;
    int currentTile;
    static int volume = 50;

	GameRenderer(){
        // slotTypes entries are row indexes into hitBoxes, used by drawSlot.
        slotCount = 5;
        random = new Random();
        mapWidthPx = 0;
        mapHeightPx = 0;
        slotTypes = (new byte[] {
            0, 10, 3, 1, 2
        });
	}
	
	public void drawActor(Graphics g, int imgIdx, int x, int y, int seq)
    {
        int j = 0;
        for(int i = 1; i <= actorFrames[seq][imgIdx].length / 4; i++)
        {
            // each part: image index, rect index (negative = mirrored), x offset, y offset
            int k = i + j * 3;
            j++;
            // Rect numbers start at 1 and each rect takes four shorts in spriteRects, so rect 3
            // (or -3) starts at index 8.
            int l = (Math.abs(actorFrames[seq][imgIdx][k]) - 1) * 4;
            short word0 = spriteRects[actorFrames[seq][imgIdx][k - 1]][l];
            short word1 = spriteRects[actorFrames[seq][imgIdx][k - 1]][l + 1];
            short word2 = spriteRects[actorFrames[seq][imgIdx][k - 1]][l + 2];
            short word3 = spriteRects[actorFrames[seq][imgIdx][k - 1]][l + 3];
            // Offsets are in map space; subtracting the scroll gives screen coordinates.
            int i1 = x + (int)actorFrames[seq][imgIdx][k + 1] - MainCanvas.cameraX;
            int j1 = y + (int)actorFrames[seq][imgIdx][k + 2] - MainCanvas.cameraY;
            // A bad part is only logged, so the rest of the actor still draws.
            try
            {
                // The sign of the rect number alone chooses between a plain and a mirrored draw;
                // zero falls to the mirrored path.
                if(actorFrames[seq][imgIdx][k] > 0)
                {
                    drawClipped(g, word0, word1, word2, word3, i1, j1, images[actorFrames[seq][imgIdx][k - 1]]);
                    continue;
                }
                drawFlipped(g, word0, word1, word2, word3, i1, j1, images[actorFrames[seq][imgIdx][k - 1]]);
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("paint_actor_err: ").append(exception).append(",AcID:").append(seq).append(",frame:").append(imgIdx).toString());
            }
        }

    }
	
	public static final void findScene(int streetId)
    {
        try
        {
            for (int i = MainCanvas.ORIGIN; i < formScenes.length; i++)
            {
                for (int j = 0; j < formScenes[i].length; j++)
                {
                    if (streetId != formScenes[i][j])
                        continue;
                    sceneIndex = i;
                    formIndex = j;
                    return;
                }

            }
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer()).append("Form_Scenes err-----------").append(exception).toString());
        }
    }
	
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
	
	
	public static final void loadPlayerImages() {
        // All slots are released and collected before loading, so old and new images are not held
        // in memory together; only slots 0..2 are refilled.
        for(int i = 0; i < MainCanvas.images.length; i++)
            MainCanvas.images[i] = null;

        System.gc();
        for(int j = 0; j < 3; j++)
            MainCanvas.images[j] = loadImage((new StringBuffer()).append("P").append(j).toString());

	}
	

	public static final void loadLevelImages()
    {
        for(int i = 0; i < MainCanvas.images.length; i++)
            MainCanvas.images[i] = null;

        System.gc();
        for(int j = 0; j < MainCanvas.images.length; j++)
            MainCanvas.images[j] = loadImage((new StringBuffer()).append("L").append(j + 1).toString());
    }

	public static final void loadMenuImages()
    {
        for(int i = 0; i < 4; i++)
            MainCanvas.images[i] = loadImage((new StringBuffer()).append("M").append(i).toString());
    }

	
	public static final void loadEffectImages()
    {
        for(int i = 0; i < MainCanvas.images.length; i++)
        {
            MainCanvas.images[i] = null;
            MainCanvas.images[i] = loadImage((new StringBuffer()).append("E").append(i).toString());
        }

    }


    
    public void start()
    {
        Thread thread = new Thread(this);
        running = true;
        thread.start();
    }
    
    public byte pickDirection(byte byte0, byte byte1, int i)
    {
        if(byte1 > -99 && byte1 < -80)
        {
            if((byte0 & 0xf) * 3 - i <= 5)
                return (byte)((angleBits & 0xf) * 3);
            if((byte0 & 0xf0) * 3 - i <= 5)
                return (byte)((angleBits & 0xf0) * 3);
            return 127;
        } else
        {
            return 0;
        }
    }
    
    public boolean isAimable(int i, int j)
    {
        if(Math.abs((i & 0xf) * 3 - j) <= 5)
            if((i >> 4 & 1) != 0)
                return true;
        return false;
    }
    public byte lowNibbleTimes3(byte byte0)
    {
        return (byte)((byte0 & 0xf) * 3);
    }
    
    public void drawNumber(Graphics g, String s, int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        int i2 = s.length();
        byte abyte0[] = new byte[i2];
        for(int j2 = 0; j2 < i2; j2++)
            abyte0[j2] = (byte)Integer.parseInt(s.substring(j2, j2 + 1));

        for(int k2 = i2 - 1; k2 >= 0; k2--)
            drawClipped(g, i + abyte0[k2] * i1, j, i1, j1, k - (i2 - 1 - k2) * k1, l, images[l1]);

    }
    public void updateMapTop(Graphics g, int i, int j, int k, int l)
    {
        int i1 = 0;
        try
        {
            touchedTiles = (int[][])null;
            touchedTiles = (new int[][] {
                {
                    i - (k >> 1) >> 4, j >> 4
                }, {
                    i >> 4, j + (l >> 1) >> 4
                }, {
                    i + (k >> 1) >> 4, j >> 4
                }, {
                    i >> 4, j - (l >> 1) >> 4
                }, {
                    i >> 4, j >> 4
                }
            });
            // i1 only records how far the work got, for the log line below; an out-of-range cell
            // near the map edge ends up there.
            i1 = 1;
            for(int j1 = 0; j1 < touchedTiles.length; j1++)
                if(tileGrid[touchedTiles[j1][1]][touchedTiles[j1][0]] < -89 && tileGrid[touchedTiles[j1][1]][touchedTiles[j1][0]] >= -127)
                {
                    i1 = 2;
                    drawTileTop(g, touchedTiles[j1][0], touchedTiles[j1][1]);
                    i1 = 3;
                }

        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("UpdateMapTop:  ").append(exception).append("   x>>4:   ").append(i >> 4).append("   y>>4:   ").append(j >> 4).append("  h:   ").append(l).append("  w:  ").append(k).append("   debug=").append(i1).toString());
        }
    }
    public boolean rectsOverlap(int i, int j, int k, int l, int i1, int j1)
    {
        if(Math.abs(i - k) > i1 + j1)
            return false;
        if(Math.abs(j - l) > i1 + j1)
            return false;
        return Math.abs(i - k) >= i1 + j1 || Math.abs(j - l) >= i1 + j1 ? false : true;
    }
    
    void drawSkyLayer(int i, int j, int k)
    {
        switch(i)
        {
        case 0: 
            backGraphics.drawImage(backImage, 0, 0, 20);
            screenGraphics.drawImage(frontImage, j, k, 20);
            break;

        case 1: 
            backGraphics.drawImage(backImage, -(screenWidth >> 1), 0, 20);
            screenGraphics.drawImage(frontImage, j + (screenWidth >> 1), k, 20);
            break;

        case 2: 
            backGraphics.drawImage(backImage, 0, -(screenHeight >> 1), 20);
            screenGraphics.drawImage(frontImage, j, k + (screenHeight >> 1), 20);
            break;

        case 3: 
            backGraphics.drawImage(backImage, -(screenWidth >> 1), -(screenHeight >> 1), 20);
            screenGraphics.drawImage(frontImage, j + (screenWidth >> 1), k + (screenHeight >> 1), 20);
            break;
        }
    }
    
    static Image loadImage(String s)
    {
            Image image = null;
            try
            {
                    // The resource starts with a big-endian int giving the full PNG length,
                    // signature included; the file holds everything except the eight signature
                    // bytes.
                    DataInputStream datainputstream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(s).append(".bin").toString()));
                    byte abyte0[] = new byte[datainputstream.readInt()];
                    // The data is read in at offset 8, leaving the first eight bytes free for the
                    // signature copied in below.
                    datainputstream.readFully(abyte0, 8, abyte0.length - 8);
                    datainputstream.close();
                    datainputstream = null;
                    System.gc();
                    // stored PNG lacks its signature and has four bytes masked with the length
                    int i = abyte0.length;
                    // The four masked bytes sit at a quarter of the total length and are XORed
                    // with that length, high byte first. For a length of 1000 (0x000003E8), bytes
                    // 250..253 are XORed with 0, 0, 3 and 232. This must run before createImage,
                    // or the PNG data is corrupt.
                    abyte0[i >> 2] ^= i >>> 24;
                    abyte0[(i >> 2) + 1] ^= i >>> 16;
                    abyte0[(i >> 2) + 2] ^= i >>> 8;
                    abyte0[(i >> 2) + 3] ^= i;
                    // The signature is written last, over the eight bytes the read skipped.
                    System.arraycopy(pngHeader, 0, abyte0, 0, 8);
                    image = Image.createImage(abyte0, 0, abyte0.length);
            }
            catch(IOException ioexception)
            {
                    System.out.println((new StringBuffer()).append("create image error ex = ").append(ioexception).toString());
                    // On an I/O failure the caller gets null rather than an exception, so any
                    // images[] or levelImages[] slot may stay null.
                    return null;
            }
            return image;
    }
    static byte pngHeader[] = {
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    static Image images[] = new Image[imageNames.length];
    static boolean refreshPending = true;
    static int frameCounter;
    Random random;
    static int lineCount;
    
    void drawClipped(Graphics g, int i, int j, int k, int l, int i1, int j1, Image image)
    {
        g.setClip(i1, j1, k, l);
        g.drawImage(image, i1 - i, j1 - j, 20);
    }

    void drawFlipped(Graphics g, int i, int j, int k, int l, int i1, int j1, Image image)
    {
        g.setClip(i1, j1, k, l);
        g.clipRect(i1, j1, k, l);
        // After a horizontal flip, source column x lands at width - x, so the anchor is shifted by
        // width - i - k. For a 100 px wide image, i=10 and k=20, the mirrored rect sits at 70..90,
        // so the image is drawn at i1 - 70.
        DirectUtils.getDirectGraphics(g).drawImage(image, i1 - ((image.getWidth() - i) - k), j1 - j, 20, 8192);
    }

    
    void drawGround(Graphics g)
    {
        int i = 0;
        try
        {
            // Tile bounds here are inclusive: right and bottom round up on a partial tile, then
            // clamp to the last valid index. For scrollX=8 and width 240, 248>>4 = 15 with
            // remainder 8, giving 16.
            tileLeft = MainCanvas.cameraX >> 4;
            if(tileLeft < 0)
                tileLeft = 0;
            tileTop = MainCanvas.cameraY >> 4;
            if(tileTop < 0)
                tileTop = 0;
            tileRight = MainCanvas.cameraX + screenWidth >> 4;
            if((MainCanvas.cameraX + screenWidth) % 16 != 0)
                tileRight++;
            i = 1;
            if(tileRight > tileGrid[0].length - 1)
                tileRight = tileGrid[0].length - 1;
            tileBottom = MainCanvas.cameraY + screenHeight >> 4;
            if((MainCanvas.cameraY + screenHeight) % 16 != 0)
                tileBottom++;
            if(tileBottom > tileGrid.length - 1)
                tileBottom = tileGrid.length - 1;
            i = 3;
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            int j = 0;
            int k = 0;
            // j and k are the scroll delta, old minus new, and stay 0 when the camera did not move
            // on that axis.
            if(lastCamX < MainCanvas.cameraX)
                j = lastCamX - MainCanvas.cameraX;
            else
            if(lastCamX > MainCanvas.cameraX)
                j = lastCamX - MainCanvas.cameraX;
            if(lastCamY < MainCanvas.cameraY)
                k = lastCamY - MainCanvas.cameraY;
            else
            if(lastCamY > MainCanvas.cameraY)
                k = lastCamY - MainCanvas.cameraY;
            // The back buffer clip is a fixed 240 x 288, not screenWidth x screenHeight.
            backGraphics.setClip(0, 0, 240, 288);
            // The four quadrant copies run in an order that depends on the sign of the movement.
            // Keep that pairing if the copies are changed.
            if(j >= 0)
            {
                if(k >= 0)
                {
                    drawSkyLayer(3, j, k);
                    drawSkyLayer(1, j, k);
                    drawSkyLayer(2, j, k);
                    drawSkyLayer(0, j, k);
                } else
                {
                    drawSkyLayer(1, j, k);
                    drawSkyLayer(3, j, k);
                    drawSkyLayer(0, j, k);
                    drawSkyLayer(2, j, k);
                }
            } else
            if(k >= 0)
            {
                drawSkyLayer(2, j, k);
                drawSkyLayer(3, j, k);
                drawSkyLayer(0, j, k);
                drawSkyLayer(1, j, k);
            } else
            {
                drawSkyLayer(0, j, k);
                drawSkyLayer(1, j, k);
                drawSkyLayer(2, j, k);
                drawSkyLayer(3, j, k);
            }
            // Only the strip uncovered by the move is redrawn: on moving right, the columns from
            // the old right edge to tileRight; on moving left, from tileLeft to the old left
            // column. The vertical case works the same way.
            if(lastCamX < MainCanvas.cameraX)
                drawTileRange(screenGraphics, (lastCamX + screenWidth) / 16, tileTop, tileRight, tileBottom);
            else
            if(lastCamX > MainCanvas.cameraX)
                drawTileRange(screenGraphics, tileLeft, tileTop, lastCamX / 16, tileBottom);
            if(lastCamY < MainCanvas.cameraY)
                drawTileRange(screenGraphics, tileLeft, (lastCamY + screenHeight) / 16, tileRight, tileBottom);
            else
            if(lastCamY > MainCanvas.cameraY)
                drawTileRange(screenGraphics, tileLeft, tileTop, tileRight, lastCamY / 16);
            g.drawImage(backImage, 0, 0, 20);
            // The camera is recorded only after drawing, so the next call's delta is measured from
            // this frame. A call that throws leaves it unchanged.
            lastCamX = MainCanvas.cameraX;
            lastCamY = MainCanvas.cameraY;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("drawGround err-------------debug").append(i).append(exception).toString());
        }
    }

    void drawCartoon(Graphics g)
    {
        int i = 0;
        // Unlike drawGround, the bounds here are exclusive: they clamp to the array length and the
        // loops use <.
        tileLeft = MainCanvas.cameraX / 16;
        if(tileLeft < 0)
            tileLeft = 0;
        tileTop = MainCanvas.cameraY / 16;
        if(tileTop < 0)
            tileTop = 0;
        tileRight = (MainCanvas.cameraX + screenWidth) / 16;
        if((MainCanvas.cameraX + screenWidth) % 16 != 0)
            tileRight++;
        if(tileRight > tileGrid[0].length)
            tileRight = tileGrid[0].length;
        tileBottom = (MainCanvas.cameraY + screenHeight) / 16;
        if((MainCanvas.cameraY + screenHeight) % 16 != 0)
            tileBottom++;
        if(tileBottom > tileGrid.length)
            tileBottom = tileGrid.length;
        int k = 0;
        try
        {
            for(int l = tileTop; l < tileBottom; l++)
            {
                for(int i1 = tileLeft; i1 < tileRight; i1++)
                {
                    k = 1;
                    int j1 = i1 * 16 - MainCanvas.cameraX;
                    int k1 = l * 16 - MainCanvas.cameraY;
                    if(tileGrid[l][i1] < -89 && tileGrid[l][i1] >= -127)
                    {
                        k = 2;
                        // Extras cells whose ground code is over 89 are skipped here; only i and k
                        // change.
                        if(tileExtras[tileGrid[l][i1] + 127][0] > 89)
                        {
                            i = 3;
                            k = 4;
                        }
                        continue;
                    }
                    if(tileGrid[l][i1] > 89)
                    {
                        k = 5;
                        // The frame is picked from the shared frame counter, so all cells with the
                        // same code animate in step.
                        i = cartoonFrames[tileGrid[l][i1] - 90].length;
                        drawTile(g, cartoonFrames[tileGrid[l][i1] - 90][randomFrame(i)], j1, k1);
                        k = 6;
                    }
                }

            }

        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("cartoon err-------------").append(exception).append("   debug=").append(k).toString());
        }
    }

    
    static void drawTile(Graphics g, int i, int j, int k)
    {
        if(i > 0)
            drawTileFrame(g, j, k, 16, 16, mapHeader[i], mapImage);
        else
        if(i < 0)
            drawTileFrameFlipped(g, j, k, 16, 16, mapHeader[Math.abs(i)], mapImage);
    }

    
    static void drawTileTop(Graphics g, int i, int j)
    {
        int k = 0;
        int l = 0;
        int i1 = i * 16 - MainCanvas.cameraX;
        int j1 = j * 16 - MainCanvas.cameraY;
        if(tileExtras[tileGrid[j][i] + 127][1] >= 0 && tileExtras[tileGrid[j][i] + 127][1] < 90)
            drawTile(g, tileExtras[tileGrid[j][i] + 127][1], i1, j1);
        else
        if(tileExtras[tileGrid[j][i] + 127][1] > 89)
        {
        }
    }

    void drawSlot(Graphics g, int i, int j, int k)
    {
        k = slotTypes[k];
        drawClipped(g, hitBoxes[k][0], hitBoxes[k][1], hitBoxes[k][2], hitBoxes[k][3], i, j, images[10]);
    }

    
    public static final byte[] copyBytes(byte abyte0[], int i)
    {
        byte abyte1[] = new byte[i];
        System.arraycopy(((Object) (abyte0)), 0, ((Object) (abyte1)), 0, abyte0.length);
        return abyte1;
    }

    
    public static final byte[][] copyByteRows(byte abyte0[][], int i)
    {
        byte abyte1[][] = new byte[i][];
        System.arraycopy(((Object) (abyte0)), 0, ((Object) (abyte1)), 0, abyte0.length);
        return abyte1;
    }

    
    public static final String[] copyStrings(String as[], int i)
    {
        String as1[] = new String[i];
        System.arraycopy(((Object) (as)), 0, ((Object) (as1)), 0, as.length);
        return as1;
    }

    void drawTileRange(Graphics g, int i, int j, int k, int l)
    {
        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        try
        {
            for(int l2 = j; l2 <= l; l2++)
            {
                for(int i3 = i; i3 <= k; i3++)
                {
                    i2 = 1;
                    int j3 = (i3 << 4) - MainCanvas.cameraX;
                    int k3 = (l2 << 4) - MainCanvas.cameraY;
                    j2 = i3;
                    k2 = l2;
                    if(tileGrid[l2][i3] > -90 && tileGrid[l2][i3] < 90)
                    {
                        i2 = 2;
                        drawTile(g, tileGrid[l2][i3], j3, k3);
                        i2 = 3;
                    } else
                    if(tileGrid[l2][i3] < -89 && tileGrid[l2][i3] >= -127)
                    {
                        i2 = 4;
                        drawTile(g, tileExtras[tileGrid[l2][i3] + 127][0], j3, k3);
                        i2 = 5;
                        drawTile(g, tileExtras[tileGrid[l2][i3] + 127][1], j3, k3);
                        i2 = 6;
                    }
                }

            }

        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("find out err-----------").append(exception).append("  debug=").append(i2).append("  tile_bottom[").append(k2).append("][").append(j2).append("]=").append(tileGrid[k2][j2]).toString());
        }
    }

    
    public void drawMarkerA(Graphics g, int i, int j)
    {
        g.drawLine(i, j, i, j);
        g.drawLine(i - 1, j - 1, i + 1, j - 1);
        g.drawLine(i - 2, j - 2, i + 2, j - 2);
        g.drawLine(i - 3, j - 3, i + 3, j - 3);
    }

    
    public void drawMarkerB(Graphics g, int i, int j)
    {
        g.drawLine(i, j, i, j);
        g.drawLine(i + 1, j - 1, i + 1, j + 1);
        g.drawLine(i + 2, j - 2, i + 2, j + 2);
        g.drawLine(i + 3, j - 3, i + 3, j + 3);
    }

    
    public void drawMarkerC(Graphics g, int i, int j)
    {
        g.drawLine(i, j, i, j);
        g.drawLine(i - 1, j - 1, i - 1, j + 1);
        g.drawLine(i - 2, j - 2, i - 2, j + 2);
        g.drawLine(i - 3, j - 3, i - 3, j + 3);
    }

    
    public void drawMarkerD(Graphics g, int i, int j)
    {
        g.drawLine(i, j, i, j);
        g.drawLine(i - 1, j + 1, i + 1, j + 1);
        g.drawLine(i - 2, j + 2, i + 2, j + 2);
        g.drawLine(i - 3, j + 3, i + 3, j + 3);
    }
    
    public byte randomFrame(int i)
    {
        if(frameCounter > 1000)
            frameCounter = 0;
        return (byte)(frameCounter % i);
    }
    
    public byte pickCartoonTile(byte byte0)
    {
        byte byte1 = 0;
        byte byte2 = 0;
        byte1 = randomFrame(cartoonFrames[byte0 - 90].length);
        byte2 = cartoonFrames[byte0 - 90][byte1];
        return byte2;
    }
    
    public byte tileAt(int i, int j)
    {
        if(tileGrid[j][i] < 90 && tileGrid[j][i] > -90)
            return tileGrid[j][i];
        if(tileGrid[j][i] > -128 && tileGrid[j][i] < -89)
            return tileExtras[tileGrid[j][i] + 127][0];
        if(tileGrid[j][i] > 89 && tileGrid[j][i] < 128)
            return pickCartoonTile(tileGrid[j][i]);
        else
            return tileGrid[j][i];
    }
    
    public int randomInt(int i)
    {
        return (random.nextInt() & 0x7fffffff) % i;
    }
    public static String[] wrapText(String s, Font font, int i)
    {
        String s1 = s;
        int j = 0;
        int k = 1;
        try
        {
            while(!s1.equals(""))
            {
                int l = 1;
                j = s1.indexOf("\n");
                // A newline is used as the break only if the text before it fits in width i;
                // otherwise the width search below decides.
                if(j > 0 && font.stringWidth(s1.substring(0, j - 1)) >= i)
                    j = -1;
                if(j == -1)
                {
                    if(k > s1.length())
                        j = s1.length();
                    else
                    {
                        // The search starts at the previous line length k and steps up or down one
                        // character until the prefix fits and one more character would not.
                        j = k;
                        l = font.stringWidth(s1.substring(0, j)) <= i ? 1 : -1;
                        if(j < s1.length())
                            do
                            {
                                if(font.stringWidth(s1.substring(0, j)) <= i && font.stringWidth(s1.substring(0, j + 1)) > i)
                                    break;
                                j += l;
                            } while(j != s1.length());
                    }
                }
                k = j;
                lineCount++;
                wrappedLines = copyStrings(wrappedLines, lineCount);
                wrappedLines[lineCount - 1] = s1.substring(0, j);
                if(j == s1.length())
                {
                    s1 = "";
                    continue;
                }
                s1 = s1.substring(j);
                // A newline right at the break is dropped so the next line does not start with it.
                if(s1.substring(0, 1).equals("\n"))
                    s1 = s1.substring(1);
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("getSubsection:").append(exception).append("  debug=").append(0).toString());
        }
        return wrappedLines;
    }
    
    public int halfOfX(int i)
    {
        return i >> 1;
    }
    
    public int halve(int i)
    {
        return i >> 1;
    }
    
    public int scaleValue(int i, int j, int k)
    {
        return i * k / j;
    }
    public boolean inScreen(int i, int j, int k, int l)
    {
        if(i + (k >> 1) >= 0 && i - (k >> 1) <= screenWidth && j >= 0 && j - l <= screenHeight)
            return true;
        return false;
    }
    
    public byte flagBits(byte byte0, byte byte1)
    {
        if(byte1 > -128 && byte1 < -99)
            if((byte0 >> 5 & 1) != 0)
                return 1;
        return 0;
    }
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
    void setupLevel(byte byte0)
    {
        readMapData();
        System.out.println((new StringBuffer()).append("ID=").append(byte0).toString());
        mapWidthPx = tileGrid[0].length << 4;
        mapHeightPx = tileGrid.length << 4;
    }

    public static final void loadMapScene(int sceneNo)
    {
        findScene(sceneNo);
        mapImage = loadImage((new StringBuffer()).append("map").append(sceneIndex % 3).toString());
    }

    static void drawTileFrame(Graphics g, int i, int j, int k, int l, int i1, Image image)
    {
        int j1 = image.getWidth() / k;
        g.setClip(i, j, k, l);
        g.drawImage(image, i - (i1 % j1) * k, j - (i1 / j1) * l, 20);
    }

    static void drawTileFrameFlipped(Graphics g, int i, int j, int k, int l, int i1, Image image)
    {
        int j1 = image.getWidth() / k;
        int k1 = i - (i1 % j1) * k;
        int l1 = j - (i1 / j1) * l;
        g.setClip(i, j, k, l);
        g.clipRect(i, j, k, l);
        DirectUtils.getDirectGraphics(g).drawImage(image, (i + k + (i - k1)) - image.getWidth(), l1, 20, 8192);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    
    public static final void setMusic(boolean flag)
    {
            try
            {
                    if(midiPlayer == null)
                            return;
                    if(flag)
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
    public boolean areClose(int i, int j, int k, int l, int i1)
    {
        if(Math.abs(i - k) > i1)
            return false;
        if(Math.abs(j - l) > i1)
            return false;
        return Math.abs(i - k) >= i1 || Math.abs(j - l) >= i1 ? false : true;
    }
    public final void readDialogStrings()
    {
            try
            {
                    InputStream inputstream = getClass().getResourceAsStream("/res/dialog_str");
                    byte abyte0[] = new byte[5326];
                    for(int k = 0, l; k < abyte0.length && (l = inputstream.read(abyte0, k, abyte0.length - k)) > 0; k += l);
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    abyte0 = null;
                    int i = datainputstream.readInt();
                    dialogStrings = new String[i];
                    for(int j = 0; j < i; j++)
                            dialogStrings[j] = datainputstream.readUTF();

                    datainputstream.close();
                    bytearrayinputstream.close();
                    inputstream.close();
                    datainputstream = null;
                    bytearrayinputstream = null;
                    System.gc();
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("readDialog_Str: ").append(exception).toString());
            }
    }

    public void readDoorData(int i)
    {
        int j = 0;
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/door"));
            j = 1;
            datainputstream.skip(doorOffsets[i]);
            j = 5;
            i = datainputstream.readInt();
            doorData = (short[])null;
            doorData = new short[i];
            for(int k = 0; k < i; k++)
                doorData[k] = datainputstream.readShort();

            j = 6;
            datainputstream.close();
            j = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(j).toString());
        }
    }
    public void readEnemyData(int i)
    {
        int j = 0;
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/enemy"));
            j = 1;
            datainputstream.skip(enemyOffsets[i]);
            j = 5;
            i = datainputstream.readInt();
            enemyData = (short[])null;
            enemyData = new short[i];
            for(int k = 0; k < i; k++)
                enemyData[k] = datainputstream.readShort();

            j = 6;
            datainputstream.close();
            j = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(j).toString());
        }
    }

    
    public void readMapData()
    {
            int i = 0;
            try
            {
                    DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/res/map").append(sceneIndex).toString()));
                    i = 1;
                    // levelOffsets rows have one more entry than the matching formScenes row; the
                    // extra value is where the last form ends.
                    datainputstream.skip(levelOffsets[sceneIndex][formIndex]);
                    i = 2;
                    int j = datainputstream.readByte();
                    i = 21;
                    mapHeader = (byte[])null;
                    mapHeader = new byte[j];
                    i = 22;
                    for(int k = 0; k < j; k++)
                            mapHeader[k] = datainputstream.readByte();

                    i = 3;
                    j = datainputstream.readByte();
                    tileGrid = (byte[][])null;
                    tileGrid = new byte[j][];
                    for(int l = 0; l < j; l++)
                    {
                            int i1 = datainputstream.readByte();
                            tileGrid[l] = new byte[i1];
                            datainputstream.readFully(tileGrid[l]);
                    }

                    i = 4;
                    j = datainputstream.readByte();
                    tileExtras = (byte[][])null;
                    tileExtras = new byte[j][];
                    for(int j1 = 0; j1 < j; j1++)
                    {
                            int k1 = datainputstream.readByte();
                            tileExtras[j1] = new byte[k1];
                            datainputstream.readFully(tileExtras[j1]);
                    }

                    i = 5;
                    j = datainputstream.readByte();
                    mapFlags = (byte[])null;
                    mapFlags = new byte[j];
                    for(int l1 = 0; l1 < j; l1++)
                            mapFlags[l1] = datainputstream.readByte();

                    i = 6;
                    datainputstream.close();
                    i = 7;
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("err readMap: ").append(exception).append("   debug=").append(i).toString());
            }
    }
    public void loadTables()
    {
        readDialogStrings();
        readOtherStrings();
        readMissionInfo();
    }

    public void readMissionInfo()
    {
            int i = 0;
            try
            {
                    DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/mission_info"));
                    i = 1;
                    int j = datainputstream.readInt();
                    i = 5;
                    missionDescs = (byte[][])null;
                    missionDescs = new byte[j][];
                    missionTargets = (byte[][])null;
                    missionTargets = new byte[j][];
                    missionNames = (byte[][])null;
                    missionNames = new byte[j][];
                    for(int k = 0; k < j; k++)
                    {
                            int l = datainputstream.readInt();
                            missionDescs[k] = new byte[l];
                            for(int i1 = 0; i1 < l; i1++)
                                    missionDescs[k][i1] = datainputstream.readByte();

                            int j1 = datainputstream.readInt();
                            missionTargets[k] = new byte[j1];
                            for(int k1 = 0; k1 < j1; k1++)
                                    missionTargets[k][k1] = datainputstream.readByte();

                            int l1 = datainputstream.readInt();
                            missionNames[k] = new byte[l1];
                            for(int i2 = 0; i2 < l1; i2++)
                                    missionNames[k][i2] = datainputstream.readByte();

                    }

                    i = 6;
                    datainputstream.close();
                    i = 7;
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("err readMissionInfo: ").append(exception).append("   debug=").append(i).toString());
            }
    }
    public final void readOtherStrings()
    {
            try
            {
                    InputStream inputstream = getClass().getResourceAsStream("/res/other_str");
                    byte abyte0[] = new byte[3705];
                    for(int k = 0, l; k < abyte0.length && (l = inputstream.read(abyte0, k, abyte0.length - k)) > 0; k += l);
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    abyte0 = null;
                    int i = datainputstream.readInt();
                    otherStrings = new String[i];
                    for(int j = 0; j < i; j++)
                            otherStrings[j] = datainputstream.readUTF();

                    datainputstream.close();
                    bytearrayinputstream.close();
                    inputstream.close();
                    datainputstream = null;
                    bytearrayinputstream = null;
                    System.gc();
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("readother_str: ").append(exception).toString());
            }
    }
    public void readNpcData(int i)
    {
        int j = 0;
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/npc"));
            j = 1;
            datainputstream.skip(npcOffsets[i]);
            j = 5;
            i = datainputstream.readInt();
            npcData = (short[])null;
            npcData = new short[i];
            for(int k = 0; k < i; k++)
                npcData[k] = datainputstream.readShort();

            j = 6;
            datainputstream.close();
            j = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(j).toString());
        }
    }
    public void readPicInfo()
    {
            int i = 0;
            try
            {
                    DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/pic_info"));
                    i = 5;
                    short word0 = datainputstream.readShort();
                    spriteRects = (short[][])null;
                    spriteRects = new short[word0][];
                    for(int j = 0; j < word0; j++)
                    {
                            short word1 = datainputstream.readShort();
                            spriteRects[j] = new short[word1];
                            for(int k = 0; k < word1; k++)
                                    spriteRects[j][k] = datainputstream.readShort();

                    }

                    i = 55;
                    word0 = datainputstream.readShort();
                    actorFrames = (short[][][])null;
                    actorFrames = new short[word0][][];
                    for(int l = 0; l < word0; l++)
                    {
                            short word2 = datainputstream.readShort();
                            actorFrames[l] = new short[word2][];
                            for(int i1 = 0; i1 < word2; i1++)
                            {
                                    short word3 = datainputstream.readShort();
                                    actorFrames[l][i1] = new short[word3];
                                    for(int j1 = 0; j1 < word3; j1++)
                                            actorFrames[l][i1][j1] = datainputstream.readShort();

                            }

                    }

                    i = 56;
                    word0 = datainputstream.readShort();
                    extraFrames = (short[][][])null;
                    extraFrames = new short[word0][][];
                    for(int k1 = 0; k1 < word0; k1++)
                    {
                            short word4 = datainputstream.readShort();
                            extraFrames[k1] = new short[word4][];
                            for(int l1 = 0; l1 < word4; l1++)
                            {
                                    short word5 = datainputstream.readShort();
                                    extraFrames[k1][l1] = new short[word5];
                                    for(int i2 = 0; i2 < word5; i2++)
                                            extraFrames[k1][l1][i2] = datainputstream.readShort();

                            }

                    }
                    i = 6;
                    datainputstream.close();
                    i = 7;
                    datainputstream = null;
            }
            catch(Exception exception)
            {
                    System.out.println((new StringBuffer()).append("err readPICInfo: ").append(exception).append("   debug=").append(i).toString());
            }
    }
    public void readRemoraData(int i)
    {
        int j = 0;
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/remora"));
            j = 1;
            datainputstream.skip(remoraOffsets[i]);
            j = 5;
            i = datainputstream.readInt();
            remoraData = (short[])null;
            remoraData = new short[i];
            for(int k = 0; k < i; k++)
                remoraData[k] = datainputstream.readShort();

            j = 6;
            datainputstream.close();
            j = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(j).toString());
        }
    }
    public void readSupplyData(int i)
    {
        int j = 0;
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/supply"));
            j = 1;
            datainputstream.skip(supplyOffsets[i]);
            j = 5;
            i = datainputstream.readInt();
            supplyData = (short[])null;
            supplyData = new short[i];
            for(int k = 0; k < i; k++)
                supplyData[k] = datainputstream.readShort();

            j = 6;
            datainputstream.close();
            j = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(j).toString());
        }
    }
    public void readTrapData(int i)
    {
        int j = 0;
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/trap"));
            j = 1;
            datainputstream.skip(trapOffsets[i]);
            j = 5;
            short word0 = datainputstream.readShort();
            trapData = (short[])null;
            trapData = new short[word0];
            for(int k = 0; k < word0; k++)
                trapData[k] = datainputstream.readShort();

            j = 6;
            datainputstream.close();
            j = 7;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("err readEnemy: ").append(exception).append("   debug=").append(j).toString());
        }
    }

	static boolean running;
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

    public static final void setVolume(int j)
    {
        if(volumeControl != null)
            volumeControl.setLevel(j);
    }
}
