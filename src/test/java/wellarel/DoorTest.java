package wellarel;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static wellarel.GameDriver.*;

/** Mission 0: through the door of scene 0 to scene 1 and back; scene 0 keeps the enemy killed before. */
public class DoorTest {

    @Test
    public void doorToSceneOneAndBackKeepsTheKill() throws Exception {
        toMenu();
        startMission(0);
        assertEquals(4, ((short[]) get("GameRenderer.enemyData")).length / 8);
        assertEquals("[264/488, 444/265, 488/488, 664/56]", aliveSpawns().toString());
        assertEquals(664, num("MainCanvas.enemies[3].posX"));

        // Kill enemy 3, which stands at (664,56) looking away.
        teleport(600, 100);
        order(664, 56, 2);
        waitFor("MainCanvas.enemies[3].state2", 4, 10000);

        // Walk up into the door at (64,64) to scene 1; scene 1's door at (64,64) leads back.
        // Each arrival is at (64,128).
        teleport(64, 110);
        for (int scene = 1; scene >= 0; scene--) {
            order(64, 66, 7);
            waitFor("MainCanvas.sceneId", scene, 20000);
            waitFor("MainCanvas.phase", 4, 20000);
            waitFor("MainCanvas.player.posY", 128);
            assertEquals(64, num("MainCanvas.player.posX"));
            sleep(300);
        }
        assertEquals("the killed enemy stays dead, the others are back", "[264/488, 444/265, 488/488]",
                aliveSpawns().toString());
        assertEquals("[0,1]", text(get("MainCanvas.visitedScenes")));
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
