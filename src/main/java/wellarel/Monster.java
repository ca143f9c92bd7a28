package wellarel;

import javax.microedition.lcdui.Graphics;

/**
 * A map object from /res/remora, or an exit point a mission spawns (kinds 11 and 12). Its kind
 * picks its footprint, whether the cursor can select it and what it does.
 */
public class Monster extends Sprite {

    /**
     * Indexed by kind, 13 entries for kinds 0 to 12; any other kind throws in spawn before the
     * object is activated.
     */
    static final int[] widthTable = {32, 16, 16, 16, 16, 32, 16, 32, 16, 16, 32, 16, 16};
    static final int[] heightTable = {32, 32, 16, 24, 24, 16, 32, 16, 16, 32, 16, 16, 16};
    // The mission event a selectable object fires when it is shot or operated; 0 is scenery.
    static final int[] eventTable = {0, 0, 0, 70, 71, 0, 0, 0, 0, 0, 0, 0, 0};
    // -3 can be shot, -2 operated.
    static final int[] interactionTable = {0, 0, 0, -3, -2, 0, 0, 0, 0, 0, 0, 0, 0};
    // Reaching an exit point within this range finishes the mission.
    static final int[] rangeTable = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 80, 80};

    int kind;
    /**
     * -1 marks an object that never completes the mission; update only tests for it.
     */
    int triggerRange;
    // Set while this object is the target of the player's fire.
    boolean isTargeted;

    public Monster(MainCanvas canvas) {
        this.canvas = canvas;
        this.painter = MainCanvas.renderer;
    }

    /**
     * Slots are reused, so every field is reset here, including isTargeted from the slot's last
     * occupant.
     */
    public void spawn(byte slot, int kind, int x, int y) {
        this.typeIndex = slot;
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        this.width = widthTable[kind];
        this.height = heightTable[kind];
        this.triggerRange = rangeTable[kind];
        this.isTargeted = false;
        this.activeFlag = 1;
    }

    public void update() {
        // Runs every update while the player's position maps to this object; missionComplete is
        // set, never cleared here.
        if (this.triggerRange != -1 && this.canvas.findMonsterAt(this.canvas.player.posX, this.canvas.player.posY) == this) {
            MainCanvas.missionComplete = true;
        }
    }

    public int getHeight() {
        return this.height;
    }

    public int getEvent() {
        return eventTable[this.kind];
    }

    public int getInteraction() {
        return interactionTable[this.kind];
    }

    public void drawBody(Graphics g) {
        this.painter.drawActor(g, 0, this.posX, this.posY, 11);
    }
}
