package wellarel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wellarel.GameDriver.*;

/** Walking to the cursor around the interior wall, the weapon selector, the telescope and the radar. */
public class WalkTest {

    /** Opens the selector with KEY_0, moves slotCursor with key until it is on weapon, confirms with 5. */
    private static void pickWeapon(int weapon, int key) throws Exception {
        tap(KEY_0);
        waitFor("MainCanvas.gameState", 10);
        int slots = ((int[]) get("MainCanvas.weaponSlots")).length;
        // The cursor counts from the end of weaponSlots: at slots - 1 it reads weaponSlots[0].
        assertEquals("the selector opens on the weapon in use", slots - 1, num("MainCanvas.slotCursor"));
        // At most one pass around the slots, so a weapon that isn't there fails at the check below
        // rather than looping.
        for (int i = 0; i < slots && weaponUnderCursor() != weapon; i++) {
            int at = num("MainCanvas.slotCursor");
            tap(key);
            // DOWN adds 1 and UP subtracts 1, wrapping. With 5 slots, UP from 0 gives 4.
            assertEquals((at + (key == DOWN ? 1 : slots - 1)) % slots, num("MainCanvas.slotCursor"));
        }
        tap(KEY_5);
        waitFor("MainCanvas.gameState", 0);
        assertEquals("weapon in hand", weapon, num("MainCanvas.player.weaponId"));
    }

    private static int weaponUnderCursor() throws Exception {
        int[] slots = (int[]) get("MainCanvas.weaponSlots");
        byte[] weapons = ((byte[][]) get("MineRunner.slotWeaponIds"))[0];
        return weapons[slots[slots.length - 1 - num("MainCanvas.slotCursor")]];
    }

    @Test
    public void walkAroundWallWeaponsTelescopeRadar() throws Exception {
        toMenu();
        startMission(0);

        // The interior wall: the longest vertical run of blocked cells off the border.
        byte[][] grid = (byte[][]) get("MainCanvas.walkGrid");
        // Border columns and rows are skipped. top is the first cell of the longest run of 2s.
        int wall = -1, top = -1, length = 0;
        for (int c = 1; c < grid.length - 1; c++) {
            for (int r = 1, run = 0; r < grid[c].length - 1; r++) {
                run = grid[c][r] == 2 ? run + 1 : 0;
                if (run > length) {
                    length = run;
                    wall = c;
                    top = r - run + 1;
                }
            }
        }
        assertTrue("interior wall found: " + length, length >= 5);
        // Right of its upper end to the left: there the wall hides the player from scene 0's patrol.
        int y = (top + 1) * 16 + 8, fromX = (wall + 1) * 16 + 8, toX = (wall - 2) * 16 + 8;
        teleport(fromX, y);

        // Order a walk to the far side: the straight line runs through the wall.
        set("MainCanvas.cursor.posX", toX);
        set("MainCanvas.cursor.posY", y + 9);
        waitFor("MainCanvas.cursor.currentState", 7);
        tap(KEY_5);
        assertEquals("walking", 1, num("MainCanvas.player.mode"));
        assertEquals(toX + "," + y, num("MainCanvas.player.destX") + "," + num("MainCanvas.player.destY"));
        int steps = num("MainCanvas.player.pathLength");
        int[] path = (int[]) get("MainCanvas.player.pathBuffer");
        double pathPx = 0;
        // The same cells as /16 for these non-negative positions.
        int px = fromX >> 4, py = y >> 4;
        for (int i = 0; i < steps; i++) {
            int cx = path[2 * i], cy = path[2 * i + 1];
            assertEquals("path cell " + cx + "," + cy + " is free", 0, grid[cx][cy]);
            assertTrue("path steps to a neighbour cell", Math.max(Math.abs(cx - px), Math.abs(cy - py)) == 1);
            pathPx += Math.hypot(cx - px, cy - py) * 16;
            px = cx;
            py = cy;
        }
        assertEquals("path ends in the target cell", (toX >> 4) + "," + (y >> 4), px + "," + py);
        // The path must be more than a cell longer than the straight distance. A diagonal step
        // counts 16 * sqrt(2), about 22.6 px.
        assertTrue("path goes around the wall: " + pathPx, pathPx > Math.abs(toX - fromX) + 16);

        long end = System.currentTimeMillis() + 15000;
        while (num("MainCanvas.player.mode") == 1 && System.currentTimeMillis() < end) {
            int x = num("MainCanvas.player.posX"), at = num("MainCanvas.player.posY");
            // Samples every 10 ms during the walk; no sampled position may fall in a blocked cell.
            assertEquals("never inside a blocked cell: " + x + "," + at, 0, grid[x >> 4][at >> 4]);
            sleep(10);
        }
        assertEquals("arrived", 0, num("MainCanvas.player.mode"));
        int dx = num("MainCanvas.player.posX") - toX, dy = num("MainCanvas.player.posY") - y;
        // Arrival allows up to 3 px off on each axis.
        assertTrue("arrived at the target, off by " + dx + "," + dy, Math.abs(dx) <= 3 && Math.abs(dy) <= 3);

        // Weapon selector: the machine gun, whose ammo the HUD shows.
        pickWeapon(1, UP);
        assertEquals(20, ((byte[][]) get("MineRunner.ammo"))[0][num("MainCanvas.player.selectedIdx")]);

        // The telescope: the cursor becomes the view frame and the camera follows it.
        pickWeapon(4, DOWN);
        assertEquals(10, num("MainCanvas.cursor.currentState"));
        int cameraX = num("MainCanvas.cameraX");
        press(RIGHT);
        end = System.currentTimeMillis() + 5000;
        // Holds RIGHT until the camera has moved 30 px, or for at most 5 s.
        while (num("MainCanvas.cameraX") < cameraX + 30 && System.currentTimeMillis() < end) {
            sleep(10);
        }
        release(RIGHT);
        sleep(150);
        int maxCamera = num("MainCanvas.renderer.mapWidthPx") - 240, now = num("MainCanvas.cameraX");
        // The camera centres on the cursor (x - 120) and is clamped to 0..mapWidth - 240. A cursor
        // at 500 puts the camera at 380 on a wide enough map.
        assertEquals(Math.max(0, Math.min(maxCamera, num("MainCanvas.cursor.posX") - 120)), now);
        assertTrue("camera moved right: " + cameraX + " -> " + now, now > cameraX);
        // After a scene load the cursor is the small one: moving left puts it at the left edge of the screen.
        goToScene(0, num("MainCanvas.player.posX"), num("MainCanvas.player.posY"));
        press(LEFT);
        sleep(300);
        release(LEFT);
        sleep(150);
        // The cursor's left edge, taken from its centre and width.
        int left = num("MainCanvas.cursor.posX") - num("MainCanvas.cursor.width") / 2;
        assertEquals(Math.max(0, Math.min(maxCamera, left)), num("MainCanvas.cameraX"));

        // Back to the pistol: the cursor is a walk cursor again and the camera returns to the player.
        pickWeapon(0, UP);
        waitFor("MainCanvas.cursor.currentState", 7);
        waitFor("CursorController.scrolling", false);
        // With the walk cursor back, the cursor returns to the player's x.
        assertEquals(num("MainCanvas.player.posX"), num("MainCanvas.cursor.posX"));

        // Radar on and off.
        assertFalse(bool("MainCanvas.showRadar"));
        tap(KEY_7);
        waitFor("MainCanvas.showRadar", true);
        tap(KEY_7);
        waitFor("MainCanvas.showRadar", false);
    }
}
