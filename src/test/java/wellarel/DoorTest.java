package wellarel;

import java.util.Arrays;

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
        // No people in scene 5.
        assertEquals(0, ((short[]) get("GameRenderer.npcData")).length);

        // Enemy 3 (drop category 2) stands at (248,248) looking left: attack it from the right.
        teleport(310, 248);
        order(248, 248, 2);
        waitFor("MainCanvas.enemies[3].activity", 4, 10000);
        assertEquals("its drop zone", Arrays.asList("92"), live("npcs", "isRunning", "ownerId"));
        throughDoor(6);

        // Scene 6: enemy 2 (drop category 0) at (232,344) looks up-left: attack it from below-right.
        teleport(290, 400);
        order(232, 344, 2);
        waitFor("MainCanvas.enemies[2].activity", 4, 10000);
        // Sorted as text: the zone's 15 before the drop's 90.
        assertEquals("the zone and the drop", Arrays.asList("15", "90"), live("npcs", "isRunning", "ownerId"));
        throughDoor(5);

        // Enemy 3 is gone; the others return at their home points.
        assertEquals(Arrays.asList("444,265", "664,264", "664,56"), live("enemies", "isAlive", "homeX", "homeY"));
        assertEquals("the door", Arrays.asList("6"), live("doors", "isActive", "sceneId"));
        assertEquals("the map objects", 16, live("monsters", "isActive", "kind").size());
        assertEquals("no people, no drop", 0, live("npcs", "isRunning", "ownerId").size());

        throughDoor(6);
        assertEquals(Arrays.asList("24,456", "444,265", "648,56"), live("enemies", "isAlive", "homeX", "homeY"));
        assertEquals("both doors", Arrays.asList("5", "7"), live("doors", "isActive", "sceneId"));
        assertEquals(9, live("monsters", "isActive", "kind").size());
        // The zone once shows the reload did not duplicate it; the drop is not restored.
        assertEquals("the zone once, no drop", Arrays.asList("15"), live("npcs", "isRunning", "ownerId"));
        assertEquals("[0,1]", text(get("MainCanvas.visitedScenes")));
    }

    /** Walks up into the door at (64,64) and waits for the next scene, with the player at its arrival (64,128). */
    static void throughDoor(int scene) throws Exception {
        // Below the door, so the order walks the player straight up into it.
        teleport(64, 110);
        order(64, 66, 7);
        waitFor("MainCanvas.sceneId", scene, 20000);
        waitFor("MainCanvas.phase", 4, 20000);
        // Arrival is (64,128); waiting for it keeps the next teleport from racing the load.
        waitFor("MainCanvas.player.posY", 128);
        assertEquals(64, num("MainCanvas.player.posX"));
        sleep(300);
    }
}
