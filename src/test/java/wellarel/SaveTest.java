/*
 * Plays part of mission 0, saves from the pause menu, quits to the main menu, and spoils values
 * the quit leaves behind. Continue must then bring the saved game back, field by field. Before
 * saving, the test changes weapon, kills an enemy, rescues a hostage, sets a few counters and
 * enters scene 1, so each path in KEPT has a non-default value to restore.
 */
package wellarel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static wellarel.GameDriver.*;

/** Pause menu: save, quit to the menu, and Continue brings the saved game back. */
public class SaveTest {

    /**
     * These paths are read as text() right after the save and compared the same way after
     * Continue.
     */
    static final String[] KEPT = {"MainCanvas.sceneId", "MainCanvas.player.posX", "MainCanvas.player.posY",
        "MainCanvas.player.health", "GameState.armour", "MainCanvas.player.weaponId", "MainCanvas.player.selectedIdx",
        "MainCanvas.weaponSlots", "MineRunner.ammo[0]", "MainCanvas.player.missionFlags", "MainCanvas.visitedScenes",
        "MainCanvas.savedEnemies", "MainCanvas.savedBombs", "MainCanvas.savedNpcs", "MainCanvas.savedSupplies",
        "MainCanvas.bombsHandled", "MainCanvas.hostagesRescued", "MainCanvas.killCounts"};

    @Test
    public void saveQuitContinue() throws Exception {
        toMenu();
        tap(RIGHT);
        tap(KEY_5);
        waitFor("MainCanvas.menuScreen", 1);
        tap(RIGHT_SOFT);
        waitFor("MainCanvas.menuScreen", 0);
        tap(LEFT);
        startMission(0);

        // Machine gun from the selector.
        tap(KEY_0);
        waitFor("MainCanvas.gameState", 10);
        tap(UP);
        tap(KEY_5);
        waitFor("MainCanvas.gameState", 0);
        assertEquals(1, num("MainCanvas.player.weaponId"));

        // Kill the patrolling enemy and rescue the hostage of event 1.
        teleport(444, 380);
        // The attack order aims at a point 20 pixels above the enemy's current position.
        order(num("MainCanvas.enemies[0].posX"), num("MainCanvas.enemies[0].posY") - 20, 2);
        waitFor("MainCanvas.enemies[0].activity", 4, 15000);
        assertEquals(1, num("MainCanvas.killCounts[0]"));
        teleport(200, 100);
        order(248, 40, 4);
        waitFor("MainCanvas.hostagesRescued", 1, 10000);
        closeDialogs();
        set("MainCanvas.player.health", 55);
        set("GameState.armour", 33);
        set("MainCanvas.bombsHandled", 2);

        // Entering scene 1 stores what is left of scene 0's enemies: records 1, 2 and 3 once
        // record 0 is killed, as the savedEnemies check below shows.
        goToScene(1, 300, 300);
        order(360, 330, 7);
        waitFor("MainCanvas.player.mode", 0);

        tap(LEFT_SOFT);
        waitFor("MainCanvas.gameState", 2);
        tap(UP);
        tap(KEY_5);
        waitFor("MainCanvas.gameState", 5);
        String[] saved = new String[KEPT.length];
        for (int i = 0; i < KEPT.length; i++) {
            saved[i] = text(get(KEPT[i]));
        }
        assertEquals("[0,1]", text(get("MainCanvas.visitedScenes")));
        assertEquals("[[1,2,3],[0,1]]", text(get("MainCanvas.savedEnemies")));
        tap(RIGHT_SOFT);
        waitFor("MainCanvas.gameState", 2);
        // Four DOWNs and then 5 choose the item that quits to the main menu, phase 3.
        for (int i = 0; i < 4; i++) {
            tap(DOWN);
        }
        tap(KEY_5);
        waitFor("MainCanvas.phase", 3);
        assertEquals(0, num("MainCanvas.menuScreen"));

        // Quitting reset the lists and counters; clear what it leaves, too.
        set("MainCanvas.sceneId", (byte) 3);
        set("GameState.armour", 0);
        java.util.Arrays.fill((byte[]) get("MainCanvas.player.missionFlags"), (byte) 0);
        java.util.Arrays.fill((byte[]) get("MineRunner.ammo[0]"), (byte) 5);
        java.util.Arrays.fill((byte[]) get("MainCanvas.killCounts"), (byte) 0);
        // RIGHT moves the main-menu cursor to item 1, the Continue item, which loads the save.
        tap(RIGHT);
        tap(KEY_5);
        waitFor("MainCanvas.phase", 4, 30000);
        for (int i = 0; i < KEPT.length; i++) {
            assertEquals(KEPT[i], saved[i], text(get(KEPT[i])));
        }
    }
}
