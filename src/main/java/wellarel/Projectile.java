/*
 * Drives a short-lived object launched at a point: launch maps its kind through kindTable to a
 * type, a size and an optional animation, then marks it active. paint draws the animated frame for
 * types 1 and 3, and a blinking rectangle for type 2 while phase is 0. markDone moves phase to 1,
 * where updateAnimation plays the phase-1 frame set once and holds its last frame. stop ends the
 * run by clearing activeFlag.
 */
package wellarel;

import javax.microedition.lcdui.Graphics;

public class Projectile extends Sprite{

    final int typeB = 0;
    final int typeA = 1;
    /**
     * Each entry is {typeIndex, animIndex}; an animIndex of -1 means no animation frames are
     * loaded.
     */
    final int[][] kindTable = { {typeB, -1}, {typeA, 0}, {2, -1}, {3, 1} };
    /**
     * Indexed by animIndex, giving the extraFrames set used for that animation.
     */
    final int[] typeIds = { 5, 4 };
    /**
     * Frame maps indexed by animIndex, then by phase: animation 0 switches sets between phase 0
     * and 1, while animation 1 uses set 0 in both.
     */
    final byte[][] frameSets = { {ZERO, ONE}, {ZERO, ZERO} };
    byte flashTimer = 0;
    byte npcId;
    int phase;
    int range;
    int animIndex;

    /**
     * Indexed by typeIndex; types 0 and 2 get no size.
     */
    final int[] widths = { 0, 25, 0, 12 };
    final int[] heights = { 0, 45, 0, 38 };

    public Projectile(MainCanvas canvas) {
        this.canvas = canvas;
        this.painter = MainCanvas.renderer;
        this.phase = 0;
    }

    public boolean isRunning() {
        if (this.activeFlag != 0) {
            return true;
        }
        return false;
    }

    public void markDone() {
        this.phase = 1;
    }

    public void paint(Graphics g) {
        switch (this.typeIndex) {
        case 1:
        case 3:
            this.draw(g);
            return;
        // Type 2 draws only a blinking flash until markDone sets phase 1; types 0 and 2
        // otherwise draw nothing.
        case 2:
            if (this.phase == 0) {
                this.drawFlash(g);
                return;
            }
        }
    }

    void drawFlash(Graphics g) {
        // flashTimer runs 0 to 3, so the rectangle draws at 0 and at 3, two ticks out of four.
        if (this.flashTimer % 3 == 0) {
            g.setColor(16773120);
            // The clip is one pixel larger than the filled rectangle, and both are shifted by the
            // camera into screen coordinates.
            g.setClip(this.posX - 12 - this.canvas.cameraX, this.posY - 49 - this.canvas.cameraY, 19, 9);
            g.fillRect(this.posX - 12 - this.canvas.cameraX, this.posY - 49 - this.canvas.cameraY, 18, 8);
        }
        this.flashTimer++;
        if (this.flashTimer > 3) {
            this.flashTimer = 0;
            return;
        }
    }

    public int getType() {
        return this.typeIndex;
    }

    public void launch(int id, int kind, int x, int y, int range, int npcId) {
        this.npcId = (byte)npcId;
        this.ownerId = id;
        this.typeIndex = this.kindTable[kind][0];
        this.animIndex = this.kindTable[kind][1];
        if (this.animIndex != -1) {
            this.frameSetIndex = this.typeIds[this.animIndex];
            this.frameMap = this.frameSets[this.animIndex];
            this.frames = GameRenderer.extraFrames[this.frameSetIndex];
        }
        this.posX = x;
        this.posY = y;
        this.width = this.widths[this.typeIndex];
        this.height = this.heights[this.typeIndex];
        this.range = range;
        // Relaunching resets frame and phase, so a reused object starts fresh.
        this.frameIndex = 0;
        this.phase = 0;
        this.activeFlag = 1;
    }

    public void stop() {
        this.activeFlag = 0;
    }

    public void updateAnimation() {
        if (this.animIndex != -1) {
            this.frameCursor = this.phase;
            if (this.phase == 1) {
                this.frameIndex++;
                // In phase 1 the frame advances and clamps at the last index, so the animation
                // plays once; in phase 0 frameIndex is left as it is.
                if (this.frameIndex >= this.painter.extraFrames[this.typeIds[this.animIndex]][this.frameSets[this.animIndex][this.phase]].length) {
                    this.frameIndex = this.painter.extraFrames[this.typeIds[this.animIndex]][this.frameSets[this.animIndex][this.phase]].length - 1;
                }
            }
        }
    }
}
