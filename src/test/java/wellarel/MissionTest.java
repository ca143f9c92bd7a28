package wellarel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wellarel.GameDriver.*;

/** Mission 0: its dialog, the person, the follow-up zone, the exit, the score, the kept best score. */
public class MissionTest {

    @Test
    public void finishMissionZero() throws Exception {
        toMenu();
        set("MainCanvas.unlockedMission", (byte) 0);
        int best = playMissionZero(false);
        assertTrue("score counted", best > 0);
        assertEquals(best, num("MainCanvas.bestScores[0]"));
        assertEquals(1, num("MainCanvas.unlockedMission"));
        assertEquals("next mission loading", 3, num("MainCanvas.phase"));
        assertEquals(2, num("MainCanvas.menuScreen"));
        assertEquals(5, num("MainCanvas.sceneId"));
        waitFor("MainCanvas.phase", 4, 30000);
        closeDialogs();

        // Quit, play mission 0 again with no time left: a lower score keeps the best one.
        tap(LEFT_SOFT);
        // The pause menu opens with LEFT_SOFT. Three DOWNs and 5 pick the entry that goes back to
        // the menu (phase 3).
        for (int i = 0; i < 3; i++) {
            tap(DOWN);
        }
        tap(KEY_5);
        waitFor("MainCanvas.phase", 3);
        // Waits until the menu has slid to 180 before the taps of the next run.
        waitFor("MainCanvas.menuSlide", 180);
        int lower = playMissionZero(true);
        assertTrue(lower < best);
        assertEquals("best score kept", best, num("MainCanvas.bestScores[0]"));

        // The record store "data" holds them: read it back over changed values.
        set("MainCanvas.unlockedMission", (byte) 0);
        ((int[]) get("MainCanvas.bestScores"))[0] = 1;
        call("loadPermanentData");
        assertEquals(best, num("MainCanvas.bestScores[0]"));
        assertEquals(1, num("MainCanvas.unlockedMission"));
    }

    /** From the main menu: plays mission 0 to the score screen, goes on, and returns the total score. */
    private static int playMissionZero(boolean again) throws Exception {
        tap(LEFT_SOFT);
        waitFor("MainCanvas.menuScreen", 8);
        // On the second run mission 1 is unlocked, so the list opens on entry 1 and UP moves it to
        // mission 0.
        if (again) {
            tap(UP);
        }
        assertEquals(0, num("MainCanvas.menuIndex"));
        tap(LEFT_SOFT);
        waitFor("MainCanvas.menuScreen", 10);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.phase", 4, 30000);
        waitFor("MainCanvas.gameState", 1);
        assertEquals("mission 0 active", "1", text(get("MainCanvas.player.missionFlags[0]")));
        closeDialogs();

        // Talk to the person of event 0 (12x38 body above (664,264)).
        teleport(620, 264);
        order(664, 250, 4);
        assertEquals("cursor on a person", 4, num("MainCanvas.cursor.currentState"));
        waitFor("MainCanvas.player.missionFlags[0]", 2);
        assertEquals("mission 12 started", "1", text(get("MainCanvas.player.missionFlags[12]")));
        assertEquals("its start dialog", 1, num("MainCanvas.gameState"));
        closeDialogs();

        // Mission 12 finishes in the zone of event 12 in scene 1.
        goToScene(1, 590, 488);
        order(632, 497, 7);
        waitFor("MainCanvas.player.missionFlags[12]", 2);
        closeDialogs();
        boolean exit = false;
        // Checks all 50 monster slots. The exit is a live kind-11 monster at (-50,395), left of
        // the map's edge.
        for (int i = 0; i < 50; i++) {
            String m = "MainCanvas.monsters[" + i + "].";
            exit |= num(m + "activeFlag") == 1 && num(m + "kind") == 11 && num(m + "posX") == -50 && num(m + "posY") == 395;
        }
        assertTrue("exit point spawned", exit);

        // Walking to the left edge ends the mission: summary, score screen, next mission.
        teleport(60, 395);
        if (again) {
            set("MainCanvas.timeLeft", 0);
        }
        order(20, 404, 7);
        waitFor("MainCanvas.gameState", 12, 10000);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.gameState", 3);
        tap(KEY_5);
        int total = num("MainCanvas.totalScore");
        // Waits until the shown score equals the total and the shake has ended before LEFT_SOFT
        // moves on.
        waitFor("MainCanvas.displayedScore", total);
        waitFor("MainCanvas.shaking", false);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.missionIndex", 1);
        return total;
    }
}
