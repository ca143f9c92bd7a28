/*
 * Drives the game through GameDriver into the first mission, then for each mission index and each
 * scene listed in GameRenderer.missionScenes moves the player into that scene and reads the loaded
 * state back by field path. It checks that a fresh tile grid was built, that the map width and
 * walk grid match it, and that the tileset is 16 pixels wide. For scenes below 39 it also checks
 * that each object-record array holds as many shorts as its offset table implies.
 */
package wellarel;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wellarel.GameDriver.*;

/** Every scene of every mission loads from the shipped data: its map, walk grid and object records. */
public class SceneLoadTest {

    @Test
    public void everySceneLoads() throws Exception {
        toMenu();
        startMission(0);
        byte[][] sets = (byte[][]) get("GameRenderer.missionScenes");
        Object last = null;
        for (int set = 0; set < sets.length; set++) {
            set("MainCanvas.missionIndex", (byte) set);
            for (int i = 0; i < sets[set].length; i++) {
                int scene = sets[set][i];
                goToScene(scene, 40 + scene % 2 * 8, 120);
                String at = "scene " + scene;
                byte[][] grid = (byte[][]) get("GameRenderer.tileGrid");
                // Comparing identity with the previous scene's grid shows the load built a new
                // array rather than keeping the old one.
                assertTrue(at + " map read anew", grid != last);
                last = grid;
                assertEquals(at + " map width", grid[0].length * 16, num("MainCanvas.renderer.mapWidthPx"));
                // The tile grid is indexed row first and the walk grid column first, so the walk
                // grid's inner length equals the tile grid's row count.
                assertEquals(at + " walk grid", grid.length, ((byte[][]) get("MainCanvas.walkGrid"))[0].length);
                assertEquals(at + " tileset", 16, ((Image) get("GameRenderer.mapImage")).getWidth());
                if (scene < 39) {
                    // Each block holds the count read first and then exactly that many shorts.
                    assertRecords(at, "enemy", 4, scene);
                    assertRecords(at, "npc", 4, scene);
                    assertRecords(at, "remora", 4, scene);
                    assertRecords(at, "supply", 4, scene);
                    assertRecords(at, "trap", 2, scene);
                    assertRecords(at, "door", 4, scene);
                }
                assertTrue(at + " has a door", ((short[]) get("GameRenderer.doorData")).length >= 8);
            }
        }
    }

    private static void assertRecords(String at, String file, int countSize, int scene) throws Exception {
        int[] offsets = (int[]) get("GameRenderer." + file + "Offsets");
        short[] data = (short[]) get("GameRenderer." + file + "Data");
        // A block's byte span minus its count field, halved, is its short count. For example,
        // offsets 100 and 112 with a 4-byte count give (112 - 100 - 4) / 2 = 4 shorts.
        assertEquals(at + " " + file, (offsets[scene + 1] - offsets[scene] - countSize) / 2, data.length);
    }
}
