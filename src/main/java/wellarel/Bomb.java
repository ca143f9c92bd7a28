package wellarel;

import javax.microedition.lcdui.Graphics;

/**
 * A trap from /res/trap or a door from /res/door. Trap kinds: 4 a bomb to defuse, 5 a spot where a
 * bomb is planted, 2 a mine seen only through the IR goggles; any other kind is a mine that goes
 * off under the player.
 */
public class Bomb extends Sprite {

    static final int KIND_HIDDEN = 2;
    static final int KIND_DEFUSE = 4;
    static final int KIND_PLANT = 5;
    // A planted bomb goes off this many ticks later.
    static final int FUSE_TICKS = 60;

    int kind;
    byte tag;
    int triggerRange;
    int event;
    // -1 unarmed, then counts down; 0 is the tick of the blast.
    int fuse = -1;
    byte sceneId;
    // A door's arrival x, y and facing in the target scene.
    int[] dest = new int[3];

    public Bomb(MainCanvas canvas) {
        this.canvas = canvas;
        this.painter = MainCanvas.renderer;
    }

    /**
     * Trap slots are reused, so the fuse goes back to -1 and no countdown carries over from an
     * earlier trap. The box is always 16 by 16.
     */
    public void spawn(byte slot, int kind, int x, int y, int range, int event, int tag) {
        this.typeIndex = slot;
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        this.triggerRange = range;
        this.event = event;
        this.tag = (byte) tag;
        this.fuse = -1;
        this.width = 16;
        this.height = 16;
        this.activeFlag = 1;
    }

    /**
     * A door is marked by kind -1 and triggerRange -1. Its size comes from the arguments, unlike
     * the fixed 16 by 16 of a trap.
     */
    public void spawn(byte slot, byte scene, int x, int y, int width, int height, int arriveX, int arriveY, int facing) {
        this.typeIndex = slot;
        this.kind = -1;
        this.sceneId = scene;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.dest[0] = arriveX;
        this.dest[1] = arriveY;
        this.dest[2] = facing;
        this.triggerRange = -1;
        this.activeFlag = 1;
    }

    public int getKind() {
        return this.kind;
    }

    /**
     * Valid indexes are 0..2 only: arrival x, arrival y, then facing.
     */
    public int getArrival(int index) {
        return this.dest[index];
    }

    /**
     * The value is negative and goes through the player's hurt, so armour absorbs it first. For
     * example, armour 10 takes -40 to -30, leaving armour 0 and 30 off health.
     */
    public int getDamage() {
        return -40;
    }

    /**
     * The blast stays at fuse 0 for one whole update, so the player and the enemies in range take
     * it, and the bomb is gone on the next call. A mine goes off when the player steps on it,
     * unless he is defusing it.
     */
    public void updateTrap() {
        if (this.fuse == 0) {
            this.activeFlag = 0;
            this.fuse = -1;
        } else if (this.fuse > 0) {
            this.fuse--;
            if (this.fuse == 0) {
                this.explode();
            }
        } else if (this.kind != KIND_DEFUSE && this.kind != KIND_PLANT && this.canvas.findPlayer(this.getBounds()) != null
                && !(MineRunner.actionPending && MainCanvas.selected == this)) {
            // Kinds 4 and 5 never go off by contact. Any other kind holds off while the player has
            // it selected with an action pending.
            this.explode();
        }
    }

    void explode() {
        this.fuse = 0;
        this.canvas.spawnImpactEffect(-1, 3, this.posX, this.posY);
        MainCanvas.startShake(4, 4, 10, 0);
    }

    /**
     * A door takes the player through once he has walked into it.
     */
    public void update() {
        // walkedInScene is false after a reset, so a player placed on a door does not pass through
        // until he has walked.
        if (GameState.walkedInScene && this.canvas.findDoor(this.canvas.player.getBounds()) == this) {
            // Facing is set before enterDoor so the player arrives turned the way the door gives.
            this.canvas.player.dir = this.dest[2];
            this.canvas.enterDoor(this);
        }
    }

    public void drawTrap(Graphics g) {
        // The hidden mine shows only through the IR goggles (weapon 5).
        if (this.kind != KIND_HIDDEN || this.canvas.player.weaponId == 5) {
            this.painter.drawActor(g, 0, this.posX, this.posY, 9);
        }
    }

    public void drawBody(Graphics g) {
        this.painter.drawActor(g, 0, this.posX, this.posY, 10);
    }
}
