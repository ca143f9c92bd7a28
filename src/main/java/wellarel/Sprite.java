/*
 * Holds the state shared by drawable objects: a position with posX at the horizontal center and
 * posY at the bottom edge, a size, and the frame lookup frames[frameMap[frameCursor]][frameIndex]
 * that draw hands to the renderer. The geometry helpers build boxes from that anchor, starting at
 * posX minus half the width and posY minus the height. init sets up a sprite, taking frame data
 * only when typeId is -1, and advanceFrame steps the frame index with wrap-around.
 */
package wellarel;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    public final byte noValue = -128;

    public static final byte NONE = 0;
    public static final byte ONE = 1;
    public static final byte ZERO = 0;

    public int ownerId;
    public int frameSetIndex;
    public short[][] frames;
    public byte[] frameMap;
    public int frameCursor;
    public int frameIndex = 0;
    public int frameCount;
    public int posX;// 座標X
    public int posY;// 座標Y
    public int dir; // 現在の向き
    public int typeIndex;// このスプライトのパラメータ番号
    public int width; // 幅
    public int height;// 高さ
    public int activeFlag;  // 有効フラグ
    private int[] boundsBuf = new int[4];

    GameRenderer painter;
    MainCanvas canvas;

    public final boolean isActive() {
        if (this.activeFlag != 0) {
            return true;
        }
        return false;
    }

    /**
     * The outer tests allow equality but the inner test is strict, so a point must be less than
     * dist away on both axes; e.g. dist 100 with dx 100 returns false.
     */
    public boolean coversPoint(int x, int y, int dist) {
        if (Math.abs(x - this.posX) <= dist) {
            if (Math.abs(y - this.posY) <= dist) {
                if ((Math.abs(x - this.posX) < dist) && (Math.abs(y - this.posY) < dist)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Treats rect as x, y, width, height, and reports overlap when, on both axes, the span from
     * the lower start to the other box's end is less than the sum of the sizes; e.g. rect x 0
     * width 10 against a 10-wide sprite at posX 20 spans 0 to 25, and 25 is not below 20, so there
     * is no overlap.
     */
    public boolean overlaps(int[] rect) {
        int minX, maxX;
        if (rect[0] < this.posX - (this.width >> 1)) {
            minX = rect[0];
            maxX = this.posX + (this.width >> 1);
        } else {
            minX = this.posX - (this.width >> 1);
            maxX = rect[0] + rect[2];
        }
        int minY, maxY;
        if (rect[1] < this.posY - this.height) {
            minY = rect[1];
            maxY = this.posY;
        } else {
            minY = this.posY - this.height;
            maxY = rect[1] + rect[3];
        }
        if (maxX - minX < rect[2] + this.width && maxY - minY < rect[3] + this.height) {
            return true;
        }
        return false;
    }

    public void draw(Graphics g) {
        // A frame value of -1 means draw nothing.
        if (this.frames[this.frameMap[this.frameCursor]][this.frameIndex] != -1) {
            this.painter.drawActor(g, this.frames[this.frameMap[this.frameCursor]][this.frameIndex], this.posX, this.posY, this.frameSetIndex);
        }
    }

    public int[] getBounds() {
        // Fills and returns the one boundsBuf array, so each call overwrites the previous result.
        this.boundsBuf[0] = this.posX - (this.width >> 1);
        this.boundsBuf[1] = this.posY - this.height;
        this.boundsBuf[2] = this.width;
        this.boundsBuf[3] = this.height;
        return this.boundsBuf;
    }

    public boolean isOnScreenAt(int x, int y) {
        // x and y must already be screen coordinates; the test passes when any part of the sprite
        // falls on screen.
        if ((x + (this.width >> 1)) >= 0 && x - (this.width >> 1) <= this.painter.screenWidth) {
            if (y >= 0 && y - this.height <= this.painter.screenHeight) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void init(MainCanvas canvas, int typeId, int x, int y, int frameSet, byte[] frameMap, short[][] frames, int frameCursor) {
        this.canvas = canvas;
        this.painter = MainCanvas.renderer;
        this.typeIndex = typeId;
        this.posX = x;
        this.posY = y;
        // Frame data is taken only for typeId -1; frameCount is then the length of the selected
        // set.
        if (this.typeIndex == -1) {
            this.frameSetIndex = frameSet;
            this.frameMap = frameMap;
            this.frames = frames;
            this.frameCursor = frameCursor;
            this.frameCount = this.frames[this.frameMap[this.frameCursor]].length;
        }
        this.activeFlag = 1;
        // frameIndex starts at -1 so the first advanceFrame lands on 0.
        this.frameIndex = -1;
    }

    public void advanceFrame(int limit) {
        this.frameIndex++;
        if (this.frameIndex >= limit) {
            this.frameIndex = 0;
        }
    }

}
