package wellarel;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static wellarel.GameDriver.*;

/**
 * Mission set 1: a kill in scene 5 (no people) and one in scene 6 (one zone), each leaving a drop
 * zone, then through the doors 5 -> 6 -> 5 -> 6. Each scene comes back whole: its doors and map
 * objects, its people once, the enemies still alive; the drops stay behind.
 */
public class DoorTest {

    @Test
    public void doorRoundTripsAfterKillsKeepTheScenesWhole() throws Exception {
        toMenu();
        startMission(1);
        assertEquals(5, num("MainCanvas.sceneId"));
        assertEquals(0, ((short[]) get("GameRenderer.npcData")).length);

        // Enemy 3 (drop category 2) stands at (248,248) looking left: attack it from the right.
        teleport(310, 248);
        order(248, 248, 2);
        waitFor("MainCanvas.enemies[3].state2", 4, 10000);
        assertEquals("its drop zone", 1, running());
        throughDoor(64, 6);

        // Scene 6: enemy 2 (drop category 0) at (232,344) looks up-left: attack it from below-right.
        assertEquals(1, running());
        teleport(290, 400);
        order(232, 344, 2);
        waitFor("MainCanvas.enemies[2].state2", 4, 10000);
        assertEquals("the zone and the drop", 2, running());
        throughDoor(64, 5);

        assertEquals("[444/265, 664/264, 664/56]", aliveSpawns().toString());
        assertEquals("the door", 1, active("doors"));
        assertEquals("the map objects", 16, active("monsters"));
        assertEquals("no people, no drop", 0, running());

        throughDoor(64, 6);
        assertEquals("[24/456, 444/265, 648/56]", aliveSpawns().toString());
        assertEquals("both doors", 2, active("doors"));
        assertEquals(9, active("monsters"));
        assertEquals("the zone once, no drop", 1, running());
        assertEquals(15, num("MainCanvas.soldiers[0].ownerId"));
        assertEquals("[0,1]", text(get("MainCanvas.visitedScenes")));
    }

    /** Walks up into the door at (x,64) and waits for the next scene, with the player at its arrival (64,128). */
    static void throughDoor(int x, int scene) throws Exception {
        teleport(x, 110);
        order(x, 66, 7);
        waitFor("MainCanvas.sceneId", scene, 20000);
        waitFor("MainCanvas.phase", 4, 20000);
        waitFor("MainCanvas.player.posY", 128);
        assertEquals(64, num("MainCanvas.player.posX"));
        sleep(300);
    }

    static int running() throws Exception {
        int n = 0;
        for (int i = 0; i < 10; i++) {
            n += num("MainCanvas.soldiers[" + i + "].activeFlag") != 0 ? 1 : 0;
        }
        return n;
    }

    static int active(String list) throws Exception {
        int n = 0;
        for (int i = 0; i < ((Object[]) get("MainCanvas." + list)).length; i++) {
            n += num("MainCanvas." + list + "[" + i + "].activeFlag") != 0 ? 1 : 0;
        }
        return n;
    }

    /** The spawn points of the live enemies, as x/y. */
    static Set<String> aliveSpawns() throws Exception {
        Set<String> out = new TreeSet<String>();
        for (int i = 0; i < 10; i++) {
            String e = "MainCanvas.enemies[" + i + "].";
            if (num(e + "state2") != 4) {
                out.add(num(e + "startX2") + "/" + num(e + "startY2"));
            }
        }
        return out;
    }
}
