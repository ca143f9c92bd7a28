/*
 * Plays the last mission to the ending. The player walks into a zone that completes mission flag 4
 * and starts flag 5, then goes through the door to scene 39 and talks to the person there. The
 * test then steps through the score count and the ending text until the menu returns.
 */
package wellarel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static wellarel.GameDriver.*;

/** The last mission: zone 41 opens the door to scene 39, the person there ends it, then the ending. */
public class EndingTest {

    @Test
    public void lastMissionAndEnding() throws Exception {
        toMenu();
        startMission(5);
        goToScene(35, 400, 56);
        order(456, 65, 7);
        waitFor("MainCanvas.player.missionFlags[4]", 2);
        assertEquals("mission 42 started", "1", text(get("MainCanvas.player.missionFlags[5]")));
        closeDialogs();
        int door = -1;
        // All 4 slots are scanned, so if several doors lead to scene 39 the last one wins; door
        // stays -1 if none does.
        for (int i = 0; i < 4; i++) {
            if (num("MainCanvas.doors[" + i + "].activeFlag") != 0 && num("MainCanvas.doors[" + i + "].sceneId") == 39) {
                door = i;
            }
        }
        assertTrue("door to scene 39", door >= 0);
        assertEquals("8,128", num("MainCanvas.doors[" + door + "].posX") + "," + num("MainCanvas.doors[" + door + "].posY"));

        teleport(40, 110);
        order(8, 119, 7);
        waitFor("MainCanvas.player.posX", 720, 10000);
        waitFor("MainCanvas.phase", 4, 20000);
        assertEquals(39, num("MainCanvas.sceneId"));
        assertEquals(336, num("MainCanvas.player.posY"));
        // The cursor is placed next, so the camera scroll must end first.
        waitFor("CursorController.scrolling", false);

        order(664, 330, 4);
        assertEquals("cursor on a person", 4, num("MainCanvas.cursor.currentState"));
        waitFor("MainCanvas.player.missionFlags[5]", 2);
        // This is closeDialogs' key loop without its wait for gameState 0, because the ending goes
        // on to gameState 12 instead.
        for (int i = 0; i < 20 && num("MainCanvas.gameState") == 1; i++) {
            tap(KEY_5);
            sleep(200);
        }
        waitFor("MainCanvas.gameState", 12);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.gameState", 3);
        tap(KEY_5);
        // The left soft key waits until the shown score reaches the total and the shake has
        // stopped.
        waitFor("MainCanvas.displayedScore", num("MainCanvas.totalScore"));
        waitFor("MainCanvas.shaking", false);
        tap(LEFT_SOFT);
        waitFor("MainCanvas.gameState", 4);
        assertEquals(num("MainCanvas.totalScore"), num("MainCanvas.bestScores[5]"));
        sleep(500);
        assertEquals("E0 image", 176, ((Integer) call("MainCanvas.images[0].getWidth")).intValue());
        assertEquals("E5 image", 224, ((Integer) call("MainCanvas.images[5].getHeight")).intValue());
        assertNotNull("ending text typed", get("MainCanvas.textLines"));
        assertEquals(4, num("MainCanvas.linesPerPage"));
        assertEquals(4, num("MainCanvas.phase"));
        waitFor("MainCanvas.phase", 3, 20000);
        assertEquals(0, num("MainCanvas.menuScreen"));
    }
}
