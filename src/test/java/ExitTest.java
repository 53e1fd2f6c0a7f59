/*
 * Drives the game through Play. From the menu, left then fire opens screen 32 while the MIDlet
 * still has a MIDletBridge context. After 17 frames the game has quit and that context is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void theExitItemShowsItsPageAndEndsTheMidlet() throws Exception {
        Play p = new Play(false);
        p.toMenu();
        p.press(Play.LEFT);
        p.press(Play.FIRE);
        assertEquals(32, p.screenId());
        assertNotNull(MIDletBridge.getMIDletContext(KTMobileMain.instance));
        p.frames(17);
        assertTrue(p.game.quit);
        assertNull(MIDletBridge.getMIDletContext(KTMobileMain.instance));
    }
}
