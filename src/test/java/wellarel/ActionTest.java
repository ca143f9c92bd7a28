package wellarel;

import java.lang.reflect.Array;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static wellarel.GameDriver.*;

/** The actions on arrival in mission set 1: defuse, mine, rescue, and the three supplies. */
public class ActionTest {

    static final String P = "MainCanvas.player.";

    @Test
    public void defuseMineRescueAndSupplies() throws Exception {
        toMenu();
        startMission(1);
        assertEquals(5, num("MainCanvas.sceneId"));

        // Scene 8: the first of two kind-4 bombs of mission 13 (target: 2 handled).
        goToScene(8, 200, 360);
        // All three are found before any order, because find only matches active objects and a
        // handled bomb turns inactive.
        int bomb1 = find("bombs", 15, 200, 312), bomb2 = find("bombs", 15, 728, 440), mine = find("bombs", 15, 328, 392);
        order(200, 312, 0);
        // "walk bar": the player walked there, then the progress bar (effect 4) ran.
        assertEquals("walked, then the bar", "walk bar", watch("MainCanvas.gameState", 1));
        assertEquals(0, num("MainCanvas.bombs[" + bomb1 + "].activeFlag"));
        assertEquals(1, num("MainCanvas.bombsHandled"));
        assertEquals(200, num(P + "posX"));
        assertEquals(312, num(P + "posY"));
        assertEquals("label 'defused'", 5, num(P + "effect.typeIndex"));
        assertEquals("the not-met dialog", text(get("MainCanvas.dialogGroups[6]")), text(get("MainCanvas.dialogSequence")));
        assertEquals(1, num(P + "missionFlags[0]"));
        closeDialogs();

        teleport(728, 400);
        order(728, 440, 0);
        watch("MainCanvas.gameState", 1);
        assertEquals(0, num("MainCanvas.bombs[" + bomb2 + "].activeFlag"));
        assertEquals(2, num("MainCanvas.bombsHandled"));
        assertEquals("mission 13 done", 2, num(P + "missionFlags[0]"));
        assertEquals("mission 21 active", 1, num(P + "missionFlags[8]"));
        closeDialogs();

        // The mine (kind 0) at (328,392) goes off under the player: -40 once.
        teleport(328, 440);
        assertEquals(100, num(P + "health"));
        // Aimed 9 below the mine so the cursor shows a plain walk (state 7) and the player crosses
        // it.
        order(328, 392 + 9, 7);
        waitFor("MainCanvas.bombs[" + mine + "].activeFlag", 0, 20000);
        // Lets the damage frame finish: 100 - 40 = 60.
        sleep(500);
        assertEquals(60, num(P + "health"));

        // The hostage (event 16) at (568,520).
        teleport(568, 470);
        int hostage = find("npcs", 10, 568, 520);
        order(568, 520, 4);
        assertEquals("walk bar", watch("MainCanvas.hostagesRescued", 1));
        assertEquals(1, num("MainCanvas.npcs[" + hostage + "].phase"));
        assertEquals("label 'rescued'", 7, num(P + "effect.typeIndex"));

        // Scene 7: the ammo supply refills the machine gun (slot 1) to 20.
        goToScene(7, 296, 230);
        // get returns the game's own array, so setByte changes the live ammo; 5 becomes 20.
        byte[] ammo = (byte[]) get("MineRunner.ammo[0]");
        Array.setByte(ammo, 1, (byte) 5);
        supply(296, 184, 9);
        assertEquals(20, ((byte[]) get("MineRunner.ammo[0]"))[1]);

        // Scene 9: the armour supply adds 50.
        goToScene(9, 552, 430);
        set("GameState.armour", 10);
        // 10 + 50 = 60.
        supply(552, 376, 10);
        assertEquals(60, num("GameState.armour"));

        // Set 1 has no health supply; scene 1 of set 0 has one at (120,216): +30.
        set("MainCanvas.missionIndex", 0);
        goToScene(1, 120, 260);
        closeDialogs();
        supply(120, 216, 8);
        assertEquals(90, num(P + "health"));
    }

    /** Orders the supply at (x,y) and waits until it is picked up with the given label. */
    static void supply(int x, int y, int label) throws Exception {
        int i = find("supplies", 5, x, y);
        order(x, y, 5);
        // "walk" without " bar": a supply is taken without the progress bar.
        assertEquals("walk", watch("MainCanvas.supplies[" + i + "].activeFlag", 0));
        assertEquals(x, num(P + "posX"));
        assertEquals(label, num(P + "effect.typeIndex"));
    }

    /** Waits until path equals value; tells whether the player walked and whether the progress bar ran meanwhile. */
    static String watch(String path, Object value) throws Exception {
        boolean walk = false, bar = false;
        long end = System.currentTimeMillis() + 30000;
        // Stops at the timeout too; the assertion below then reports the value reached.
        while (!text(get(path)).equals(String.valueOf(value)) && System.currentTimeMillis() < end) {
            walk |= num(P + "mode") == 1;
            bar |= num(P + "effect.activeFlag") == 1 && num(P + "effect.typeIndex") == 4;
            sleep(10);
        }
        assertEquals(path, String.valueOf(value), text(get(path)));
        sleep(200); // let the game finish the frame that made the change
        // One of "walk bar", "walk", " bar" or "".
        return (walk ? "walk" : "") + (bar ? " bar" : "");
    }

    /** The index of the active object of MainCanvas.name at (x,y). */
    static int find(String name, int n, int x, int y) throws Exception {
        // n is the number of slots to scan, given by the caller.
        for (int i = 0; i < n; i++) {
            String o = "MainCanvas." + name + "[" + i + "].";
            if (num(o + "activeFlag") != 0 && num(o + "posX") == x && num(o + "posY") == y) {
                return i;
            }
        }
        throw new AssertionError(name + " at " + x + "," + y);
    }
}
