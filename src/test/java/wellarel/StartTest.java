/*
 * Runs the start sequence: the logo image loaded at phase 2, the right soft key answering the
 * sound question, then phase 6 with story images loaded and music off, and finally phase 3 on the
 * first menu screen within 30 seconds.
 */
package wellarel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static wellarel.GameDriver.*;

/** The start: logo, sound question, story, menu. */
public class StartTest {

    @Test
    public void logoSoundQuestionStoryMenu() throws Exception {
        start();
        assertNotNull("logo image", get("MainCanvas.images[0]"));
        assertEquals(2, num("MainCanvas.phase"));
        tap(RIGHT_SOFT);
        waitFor("MainCanvas.phase", 6);
        assertTrue("story pages loaded", get("MainCanvas.images[2]") != null);
        assertEquals(Boolean.FALSE, get("GameRenderer.musicOn"));
        waitFor("MainCanvas.phase", 3, 30000);
        assertEquals(0, num("MainCanvas.menuScreen"));
        assertNotNull("help image", get("MainCanvas.helpImage"));
    }
}
