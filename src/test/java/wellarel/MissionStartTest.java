/*
 * Plays from the main menu through mission select, briefing and loading into mission 0, then
 * checks the game state that loading produced. The single test unlocks missions up to 2 and picks
 * mission 0 from the list. It counts the loading bar's growth while waiting for phase 4, pages
 * through the opening dialog with 5, and compares the player, enemy, npc and door records of scene
 * 0 with fixed values.
 */
package wellarel;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wellarel.GameDriver.*;

/** Mission select, briefing, loading and the first moments of mission 0 (scene 0). */
public class MissionStartTest {

    @Test
    public void selectBriefLoadPlay() throws Exception {
        toMenu();
        set("MainCanvas.unlockedMission", 2);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.menuScreen", 8);
        assertEquals("list cursor on the newest unlocked mission", 2, num("MainCanvas.menuIndex"));
        // From the cursor on entry 2, one DOWN brings it to entry 0.
        tap(DOWN);
        waitFor("MainCanvas.menuIndex", 0);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.menuScreen", 10);
        assertEquals(0, num("MainCanvas.missionIndex"));
        assertEquals(0, num("MainCanvas.sceneId"));

        tap(LEFT_SOFT);
        waitFor("MainCanvas.menuScreen", 2);
        // grew counts the 10 ms samples in which the bar was wider than at the sample before:
        // widths 0, 0, 12, 24, 24, 40 give 3. The 30 s deadline ends the loop even if loading
        // stalls.
        int grew = 0;
        int last = num("MainCanvas.progressWidth");
        long end = System.currentTimeMillis() + 30000;
        while (num("MainCanvas.phase") != 4 && System.currentTimeMillis() < end) {
            int now = num("MainCanvas.progressWidth");
            grew += now > last ? 1 : 0;
            last = now;
            sleep(10);
        }
        // Needed because the loop may have ended on the deadline rather than on phase 4.
        waitFor("MainCanvas.phase", 4);
        assertTrue("the loading bar grew step by step: " + grew, grew >= 3);

        // Mission 0 opens its start dialog (group 0); 5 pages through and closes it.
        waitFor("MainCanvas.gameState", 1);
        assertEquals(text(get("MainCanvas.dialogGroups[0]")), text(get("MainCanvas.dialogSequence")));
        // At most 20 taps 150 ms apart, stopping as soon as state 1 is left, so a dialog that
        // never closes fails at the waitFor below instead of looping forever.
        for (int i = 0; i < 20 && num("MainCanvas.gameState") == 1; i++) {
            tap(KEY_5);
            sleep(150);
        }
        waitFor("MainCanvas.gameState", 0);
        assertNull(get("MainCanvas.dialogSequence"));
        assertEquals(-1, num("MainCanvas.dialogIndex"));

        // The start of set 0 and the objects of scene 0, as make_res.py lays them out.
        assertEquals(0, num("MainCanvas.sceneId"));
        assertEquals(30, num("MainCanvas.player.posX"));
        assertEquals(415, num("MainCanvas.player.posY"));
        assertEquals(100, num("MainCanvas.player.health"));
        // Each string joins the listed fields of one live entry with commas; dead entries are left
        // out.
        assertEquals(Arrays.asList("0,444,265", "0,664,56", "1,264,488", "2,488,488"),
                live("enemies", "isAlive", "kind", "homeX", "homeY"));
        assertEquals(Arrays.asList("0,3,664,264", "1,1,248,56", "2,2,248,248", "3,0,664,440"),
                live("npcs", "isRunning", "ownerId", "typeIndex", "posX", "posY"));
        assertEquals(Arrays.asList("1,64,64,32,32"), live("doors", "isActive", "sceneId", "posX", "posY", "width", "height"));
        // Missions 0..11 start on entry (start event -1); 12 waits for event 0.
        assertEquals("[1,1,1,1,1,1,1,1,1,1,1,1,0]", text(get("MainCanvas.player.missionFlags")));
    }
}
