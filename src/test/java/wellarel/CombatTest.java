/*
 * Drives mission 0, scene 0 through GameDriver. The player kills enemy 3 from outside its view,
 * and the test checks the kill counts, his health and the drop zone. He is then placed in enemy
 * 1's view with 30 armour, and armour and health are sampled until he dies. Last, the failed
 * mission is followed back to the menu.
 */
package wellarel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wellarel.GameDriver.*;

/** Mission 0, scene 0: the player kills an enemy that does not see him, then walks into another's fire and dies. */
public class CombatTest {

    @Test
    public void killAnEnemyThenGetShotAndDie() throws Exception {
        toMenu();
        startMission(0);

        // Enemy 3 (kind 0, drop category 2) stands at (664,56) facing up-right: attack it from below-left.
        assertEquals(664, num("MainCanvas.enemies[3].posX"));
        assertEquals(56, num("MainCanvas.enemies[3].posY"));
        teleport(600, 100);
        order(664, 56, 2);
        // Activity 4 is what this test reads as dead, here and for the player below; the 200 ms
        // sleep lets the frame of the kill finish.
        waitFor("MainCanvas.enemies[3].activity", 4, 10000);
        sleep(200);
        assertEquals("still in play", 4, num("MainCanvas.phase"));
        assertEquals(1, num("MainCanvas.killCounts[0]"));
        assertEquals("kills of the other kinds", 0, num("MainCanvas.killCounts[1]") + num("MainCanvas.killCounts[2]"));
        assertEquals("player unhurt", 100, num("MainCanvas.player.health"));
        assertEquals(0, num("GameState.armour"));
        assertTrue("the drop zone of category 2 (event 92)", hasZone(92));

        // Enemy 1 (kind 1) at (264,488) faces down-right; (320,494) lies in its view box. Armour 30 first.
        set("GameState.armour", 30);
        teleport(320, 494);
        List<Integer> health = new ArrayList<Integer>();
        List<Integer> armour = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 60000;
        boolean dead;
        do {
            dead = num("MainCanvas.player.activity") == 4;
            int a = num("GameState.armour"), h = num("MainCanvas.player.health");
            // hurt() adds the damage to armour before it clamps armour to 0, so a negative read is
            // a half-written state; continue in a do-while still tests the deadline.
            if (a < 0) {
                continue; // read inside hurt(), between its two writes
            }
            // Armour takes hits first: from 10, a hit of -10 leaves armour 0 and health 100; the
            // next makes armour -10, which applyDamage passes to health.
            assertTrue("armour " + a + " left at health " + h, h == 100 || a == 0);
            assertTrue("hits of 10: " + a + "/" + h, a % 10 == 0 && h % 10 == 0);
            // Only changes are kept, so each list holds each run of equal values once, in order.
            if (armour.isEmpty() || armour.get(armour.size() - 1) != a) {
                armour.add(a);
            }
            if (health.isEmpty() || health.get(health.size() - 1) != h) {
                health.add(h);
            }
            sleep(10);
        } while (!dead && System.currentTimeMillis() < end);
        assertTrue("dead", dead);
        assertEquals("[30, 20, 10, 0]", armour.toString());
        assertEquals(0, (int) health.get(health.size() - 1));
        assertTrue("health fell in steps: " + health, health.size() > 6);

        // Mission failed: the bars close while still in play, then the menu, with the player reset.
        int bars = 0;
        end = System.currentTimeMillis() + 30000;
        // The peak of failBarSteps is taken while the phase is still 4.
        while (num("MainCanvas.phase") == 4 && System.currentTimeMillis() < end) {
            bars = Math.max(bars, num("MainCanvas.failBarSteps"));
            sleep(10);
        }
        assertTrue("fail bars ran: " + bars, bars > 10);
        assertEquals(3, num("MainCanvas.phase"));
        assertEquals(0, num("MainCanvas.menuScreen"));
        sleep(200);
        assertEquals(100, num("MainCanvas.player.health"));
        assertEquals(1, num("MainCanvas.player.activity"));
        assertEquals(0, num("MainCanvas.killCounts[0]"));
    }

    /**
     * Looks for an active type 0 zone among the 10 npc slots whose ownerId equals the event.
     */
    static boolean hasZone(int event) throws Exception {
        for (int i = 0; i < 10; i++) {
            String s = "MainCanvas.npcs[" + i + "].";
            if (num(s + "activeFlag") != 0 && num(s + "ownerId") == event && num(s + "typeIndex") == 0) {
                return true;
            }
        }
        return false;
    }
}
