/*
 * Calls the game's own rule methods directly on one running game in mission 0 and checks what they
 * return or change: the path search and its visit marks, mission targets and conditions, the
 * per-scene lists of removed objects, and the save record. The @BeforeClass start is shared by all
 * four tests, and NAME_ASCENDING runs them as t1 to t4, so each sees what the earlier ones left;
 * t3 leaves the player in scene 1. Each test first pauses the game so its loop does not change
 * state between calls.
 */
package wellarel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wellarel.GameDriver.*;

/** The rules under the jobs, on one game in mission 0, paused (hideNotify) while the game's methods are called. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @BeforeClass
    public static void play() throws Exception {
        toMenu();
        startMission(0);
    }

    private static void pause() throws Exception {
        // hideNotify is the hook the game gets when it is hidden; the 100 ms sleep gives the
        // running loop time to see it before fields are read.
        call("hideNotify");
        sleep(100);
    }

    /** Searches a path and checks it: steps to neighbours, on walkable cells, no cut corners, ends on the target. */
    private static void assertPath(int x1, int y1, int x2, int y2) throws Exception {
        // findPath answers 1 when it finds a path and leaves it in pathBuffer as column,row pairs,
        // pathLength steps long, with the start cell not included. Coordinates are pixels on a
        // 16-pixel grid, so (300,264) is cell (18,16).
        assertEquals("found", 1, ((Integer) call("MainCanvas.player.findPath", x1, y1, x2, y2)).intValue());
        int[] p = (int[]) get("MainCanvas.player.pathBuffer");
        int n = num("MainCanvas.player.pathLength");
        byte[][] g = (byte[][]) get("MainCanvas.walkGrid");
        int c = x1 / 16, r = y1 / 16;
        for (int i = 0; i < n; i++) {
            int nc = p[2 * i], nr = p[2 * i + 1];
            String at = x1 + "," + y1 + " step " + i;
            assertTrue(at + " to a neighbour", Math.max(Math.abs(nc - c), Math.abs(nr - r)) == 1);
            // walkGrid is indexed [column][row], and 0 means walkable. For a diagonal step from
            // (c,r) to (nc,nr), both side cells (nc,r) and (c,nr) must be 0 too; on a straight
            // step they are just the two ends.
            assertTrue(at + " walkable, no cut corner", g[nc][nr] == 0 && g[nc][r] == 0 && g[c][nr] == 0);
            c = nc;
            r = nr;
        }
        assertEquals("ends on the target", x2 / 16 + "," + y2 / 16, c + "," + r);
    }

    @Test(timeout = 30000)
    public void t1PathSearch() throws Exception {
        pause();
        // Cell (21,16) holds 2, and the target (344,264) falls in that cell because 344/16 = 21,
        // so findPath answers 2.
        assertEquals("the interior wall of scene 0", 2, ((byte[][]) get("MainCanvas.walkGrid"))[21][16]);
        assertEquals("blocked target", 2, ((Integer) call("MainCanvas.player.findPath", 300, 264, 344, 264)).intValue());
        // Around the wall every 128th search, short ones elsewhere between: marks that wrap would collide.
        int[][] starts = {{300, 264}, {296, 216}, {312, 312}};
        // Each search moves the canvas stamp on by 2, so the 320 searches must add exactly 640.
        int stamp = num("StartGame.canvas.stamp");
        for (int i = 0; i < 320; i++) {
            if (i % 128 == 0) {
                // i/128 picks starts[0], starts[1] and starts[2] at i = 0, 128 and 256.
                assertPath(starts[i / 128][0], starts[i / 128][1], 400, 264);
            } else {
                assertPath(100, 150, 140, 150);
            }
        }
        assertEquals(stamp + 640, num("StartGame.canvas.stamp"));
        // Past 1000000 the marks restart at 16: those of an earlier search at 16 must not count.
        set("StartGame.canvas.stamp", 16);
        assertPath(300, 264, 400, 264);
        set("StartGame.canvas.stamp", 999998);
        assertPath(100, 150, 140, 150);
        assertPath(100, 150, 140, 150);
        assertPath(296, 216, 400, 264);
        assertEquals("restarted", 18, num("StartGame.canvas.stamp"));
        tap(KEY_5);
    }

    @Test
    public void t2MissionTargetsAndConditions() throws Exception {
        pause();
        // missionFlags is the game's own array, so changes made by checkMissions show in flags
        // directly. While missionIndex is 1, entry k is mission 13+k, and 0, 1 and 2 read as not
        // started, active and done.
        byte[] flags = (byte[]) get("MainCanvas.player.missionFlags");
        // The copy is put back element by element in finally, because the game keeps this same
        // array.
        byte[] kept = flags.clone();
        // Set 1 (missions 13..21) on its real data; entries 15..17 get other target/condition types.
        byte[][] targets = (byte[][]) get("GameRenderer.missionTargets");
        byte[][] conds = (byte[][]) get("GameRenderer.missionConditions");
        set("MainCanvas.missionIndex", (byte) 1);
        try {
            Arrays.fill(flags, (byte) 0);
            call("checkMissions", -1);
            assertEquals("13..20 start, 21 waits", "[1,1,1,1,1,1,1,1,0,0,0,0,0]", text(flags));
            // Type 2, bombs handled: 13 needs 2; 21 starts on event 13 once 13 is done (condition type 1).
            set("MainCanvas.bombsHandled", 1);
            call("checkMissions", 13);
            // flags[0] is mission 13 and flags[8] is mission 21.
            assertEquals("13 not met", "1,0", flags[0] + "," + flags[8]);
            assertEquals("not-met dialog", text(get("MainCanvas.dialogGroups[6]")), text(get("MainCanvas.dialogSequence")));
            set("MainCanvas.bombsHandled", 2);
            call("checkMissions", 13);
            assertEquals("13 done, 21 started", "2,1", flags[0] + "," + flags[8]);
            // Type 5, the event itself.
            call("checkMissions", 14);
            assertEquals(2, flags[1]);
            // Type 1, hostages rescued (15 given 2).
            targets[15] = new byte[] {1, 2};
            set("MainCanvas.hostagesRescued", 1);
            call("checkMissions", 15);
            assertEquals(1, flags[2]);
            set("MainCanvas.hostagesRescued", 2);
            call("checkMissions", 15);
            assertEquals(2, flags[2]);
            // Type 6, another mission done: 16 needs 14 (done), 17 needs 18 (active).
            targets[16] = new byte[] {6, 14};
            targets[17] = new byte[] {6, 18};
            call("checkMissions", 16);
            call("checkMissions", 17);
            assertEquals("2,1", flags[3] + "," + flags[4]);
            // Conditions: 0 always (the data's default), 1 mission done, 2 mission active, 3 the last event, once.
            assertTrue(cond(16));
            conds[17] = new byte[] {1, 18};
            assertFalse(cond(17));
            conds[17] = new byte[] {2, 18};
            assertTrue(cond(17));
            conds[17] = new byte[] {2, 13};
            assertFalse(cond(17));
            conds[17] = new byte[] {3, 77};
            set("MainCanvas.lastEvent", 77);
            assertTrue(cond(17));
            assertFalse("consumed", cond(17));
            // Set 2: 29 finishes on event 71 (its computer) with a shake; operating it again shakes no more.
            set("MainCanvas.missionIndex", (byte) 2);
            // With missionIndex 2, flags[7] is mission 29; it is made active so that event 71 can
            // finish it.
            flags[7] = 1;
            call("checkMissions", 71);
            assertEquals(2, flags[7]);
            assertTrue(bool("MainCanvas.shaking"));
            set("MainCanvas.shaking", false);
            call("checkMissions", 71);
            assertFalse("no shake on a later event", bool("MainCanvas.shaking"));
            call("initMonsters");
        } finally {
            System.arraycopy(kept, 0, flags, 0, flags.length);
            set("MainCanvas.missionIndex", (byte) 0);
            set("MainCanvas.bombsHandled", 0);
            set("MainCanvas.hostagesRescued", 0);
            tap(KEY_5);
            sleep(200);
            closeDialogs();
        }
    }

    private static boolean cond(int id) throws Exception {
        return ((Boolean) call("checkCondition", id)).booleanValue();
    }

    /** Record ids of the live objects of one list, in slot order. */
    private static String live(String list, int size, String alive, String id) throws Exception {
        // Keeps the id of each slot whose alive method, called rather than read, returns true;
        // npcs in phase 1 are left out as well. The result is List.toString, so ids are separated
        // by ", ", unlike text().
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            String o = "MainCanvas." + list + "[" + i + "].";
            if (((Boolean) call(o + alive)).booleanValue() && !(list.equals("npcs") && num(o + "phase") == 1)) {
                ids.add(num(o + id));
            }
        }
        return ids.toString();
    }

    @Test
    public void t3SceneObjectLists() throws Exception {
        // The first entry into scene 1 fills its lists; the four edits below stand for a kill, a
        // defused mine, a rescued hostage and a taken supply.
        goToScene(1, 300, 300);
        pause();
        // Scene 1, first visit: 2 enemies, 4 npcs (record 2 the hostage of event 5), 8 mines, a supply.
        assertEquals("[0, 1]", live("enemies", 10, "isAlive", "spawnCode"));
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", live("bombs", 15, "isActive", "tag"));
        assertEquals("[0, 1, 2, 3]", live("npcs", 10, "isRunning", "npcId"));
        assertEquals("[0]", live("supplies", 5, "isActive", "tag"));
        set("MainCanvas.enemies[0].activity", 4);
        set("MainCanvas.bombs[0].activeFlag", (byte) 0);
        call("MainCanvas.npcs[2].markDone");
        set("MainCanvas.supplies[0].activeFlag", (byte) 0);

        // Leaving scene 1 and coming back must rebuild its lists without the four removed objects.
        goToScene(0, 30, 415);
        goToScene(1, 300, 300);
        pause();
        assertEquals("[0,1]", text(get("MainCanvas.visitedScenes")));
        assertEquals("killed enemy gone", "[1]", live("enemies", 10, "isAlive", "spawnCode"));
        String bombs = live("bombs", 15, "isActive", "tag");
        // Kind-6 mines (2, 5) are not stored; either way the defused one stays gone, the others come back.
        assertTrue("mines " + bombs, bombs.matches("\\[1, (2, )?3, 4, (5, )?6, 7\\]"));
        assertEquals("rescued hostage gone", "[0, 1, 3]", live("npcs", 10, "isRunning", "npcId"));
        assertEquals("supply gone", "[]", live("supplies", 5, "isActive", "tag"));
    }

    @Test
    public void t4SaveRecordReadBack() throws Exception {
        pause();
        // Each field: the value saved, then another one it is changed to before loading.
        Object[][] record = {{"missionIndex", 1, 2}, {"sceneId", 6, 4}, {"timeLeft", 432, 0}, {"player.weaponId", 1, 0},
            {"player.selectedIdx", 1, 0}, {"player.health", 42, 0}, {"weaponSlots", new int[] {1, 0, 2, 3, 4}, new int[5]},
            {"player.missionFlags", new byte[] {2, 1, 2, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1}, new byte[13]},
            {"visitedCount", 3, 0}, {"visitedScenes", new byte[] {0, 2, 3}, new byte[0]},
            {"savedEnemies", new byte[][] {{1, 3}, {}, {0, 1, 2}}, new byte[0][]},
            {"savedBombs", new byte[][] {{0}, {2, 4}, {}}, new byte[0][]},
            {"savedNpcs", new byte[][] {{}, {1}, {3, 0}}, new byte[0][]},
            {"savedSupplies", new byte[][] {{0}, {}, {1}}, new byte[0][]},
            {"bombsHandled", 2, 0}, {"hostagesRescued", 1, 0}, {"killCounts", new byte[] {1, 2, 3}, new byte[3]}};
        // Each row is field name, saved value and overwrite value. Because every field is written,
        // saved and then overwritten before loading, each assertion below fails unless
        // loadSaveGame restored that field.
        for (Object[] f : record) {
            set("MainCanvas." + f[0], f[1]);
        }
        set("GameState.armour", 17);
        ((byte[][]) get("MineRunner.ammo"))[0] = new byte[] {-1, 7, -1, -1, -1};
        set("MainCanvas.player.posX", 123);
        set("MainCanvas.player.posY", 234);
        assertEquals(Boolean.TRUE, call("saveGameRecord"));

        for (Object[] f : record) {
            set("MainCanvas." + f[0], f[2]);
        }
        set("GameState.armour", 0);
        ((byte[][]) get("MineRunner.ammo"))[0] = new byte[0];
        assertEquals(Boolean.TRUE, call("loadSaveGame"));
        for (Object[] f : record) {
            // Comparing through text() checks int arrays, byte arrays and nested byte arrays by
            // their content.
            assertEquals((String) f[0], text(f[1]), text(get("MainCanvas." + f[0])));
        }
        assertEquals(17, num("GameState.armour"));
        assertEquals("[-1,7,-1,-1,-1]", text(get("MineRunner.ammo[0]")));
        // The saved position does not come back as posX and posY but as startX and startY.
        assertEquals("player position as start", "123,234", num("MainCanvas.startX") + "," + num("MainCanvas.startY"));
    }
}
