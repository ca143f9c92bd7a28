package wellarel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wellarel.GameDriver.*;

/** The main menu by its own keys: music settings, help pages, about, exit. */
public class MenuTest {

    /** Holds a key the game does not release until path shows value. */
    private static void hold(int key, String path, Object value) throws Exception {
        // Unlike tap, this waits on a game value, not on the key bit.
        press(key);
        waitFor(path, value);
        release(key);
        sleep(60);
    }

    /** Walks the main-menu cursor one item per RIGHT/LEFT onto item, then chooses it. */
    private static void choose(int item) throws Exception {
        // One key per step, checked each time, so a skipped or doubled move fails at once.
        while (num("MainCanvas.menuIndex") != item) {
            int at = num("MainCanvas.menuIndex");
            int step = at < item ? 1 : -1;
            tap(step > 0 ? RIGHT : LEFT);
            assertEquals("menu cursor moves one item", at + step, num("MainCanvas.menuIndex"));
        }
        tap(LEFT_SOFT);
    }

    @Test
    public void musicHelpAboutExit() throws Exception {
        toMenu();
        assertEquals(0, num("MainCanvas.menuScreen"));
        // At item 0, LEFT stays put.
        tap(LEFT);
        assertEquals("LEFT stops at the first item", 0, num("MainCanvas.menuIndex"));

        // Music settings: 5 toggles the music, RIGHT/LEFT change the volume by 10 within 0..100.
        choose(2);
        waitFor("MainCanvas.menuScreen", 6);
        // The music screen opens on its first item.
        assertEquals(0, num("MainCanvas.menuIndex"));
        assertTrue(bool("GameRenderer.musicOn"));
        tap(KEY_5);
        assertEquals(false, bool("GameRenderer.musicOn"));
        tap(KEY_5);
        assertEquals(true, bool("GameRenderer.musicOn"));
        hold(DOWN, "MainCanvas.menuIndex", 1);
        int volume = num("GameRenderer.volume");
        tap(RIGHT);
        // Capped at 100, since the volume may start there.
        assertEquals(Math.min(100, volume + 10), num("GameRenderer.volume"));
        // Ten more presses reach 100 from any start.
        for (int i = 0; i < 10; i++) {
            tap(RIGHT);
        }
        assertEquals("volume stops at 100", 100, num("GameRenderer.volume"));
        tap(LEFT);
        // 100 - 10 = 90.
        assertEquals(90, num("GameRenderer.volume"));
        hold(RIGHT_SOFT, "MainCanvas.menuScreen", 0);
        assertEquals("back on the music item", 2, num("MainCanvas.menuIndex"));

        // Help: DOWN turns to the next page up to the last one, UP back, RIGHT_SOFT returns.
        choose(3);
        waitFor("MainCanvas.menuScreen", 5);
        assertEquals(0, num("MainCanvas.page"));
        long end = System.currentTimeMillis() + 5000;
        // The help text is laid out after the screen opens, so the line count is awaited.
        while (num("MainCanvas.textLineCount") <= 0 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        int lines = num("MainCanvas.textLineCount");
        int perPage = num("MainCanvas.linesPerPage");
        assertTrue("help text is longer than one page: " + lines, lines > perPage);
        // For 9 lines of 4: (9 - 1) / 4 = 2, pages 0 to 2.
        int lastPage = (lines - 1) / perPage;
        for (int p = 1; p <= lastPage; p++) {
            tap(DOWN);
            assertEquals(p, num("MainCanvas.page"));
        }
        tap(DOWN);
        assertEquals("no page past the last line", lastPage, num("MainCanvas.page"));
        tap(UP);
        assertEquals(lastPage - 1, num("MainCanvas.page"));
        tap(RIGHT_SOFT);
        assertEquals(0, num("MainCanvas.menuScreen"));
        assertEquals(0, num("MainCanvas.page"));
        // Help returns to item 0, not to item 3.
        assertEquals(0, num("MainCanvas.menuIndex"));

        // About has a single page: DOWN leaves it there, and the game goes on to take RIGHT_SOFT.
        choose(4);
        waitFor("MainCanvas.menuScreen", 4);
        tap(DOWN);
        assertEquals(0, num("MainCanvas.page"));
        tap(RIGHT_SOFT);
        assertEquals(0, num("MainCanvas.menuScreen"));

        // Exit.
        choose(5);
        waitFor("MainCanvas.menuScreen", 7);
        // The instance is cleared on exit.
        assertNull("the MIDlet has quit", get("StartGame.instance"));
    }
}
