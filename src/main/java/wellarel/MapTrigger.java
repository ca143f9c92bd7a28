package wellarel;

import javax.microedition.lcdui.Graphics;

/**
 * A supply from /res/supply: kind 0 health, 1 ammo, 2 armour. The player picks it up on arrival.
 */
public class MapTrigger extends Sprite {

    // Set while a supply is the player's current order.
    static boolean supplyOrdered;

    int kind;
    byte tag;

    public MapTrigger(MainCanvas canvas) {
        this.canvas = canvas;
        this.painter = MainCanvas.renderer;
    }

    /**
     * The box is fixed at 16 by 16. kind must be 0..2, since GameState shows label 8 + kind on
     * pickup.
     */
    public void spawn(int slot, int kind, int x, int y, int tag) {
        this.typeIndex = slot;
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        // tag keeps only its low 8 bits.
        this.tag = (byte) tag;
        this.width = 16;
        this.height = 16;
        this.activeFlag = 1;
    }

    public void drawIcon(Graphics g) {
        this.painter.drawActor(g, 0, this.posX, this.posY, 12);
    }
}
