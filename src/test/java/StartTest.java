/*
 * Steps frames from launch and compares the screen centre with each logo's top-left colour: logo1
 * by frame 10, digifun by 28 and gts_l by 46, then the main menu (screen 29) by 55, with kt_s
 * drawn one frame later.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void threeLogosThenTheMainMenu() throws Exception {
        Play p = new Play(false);
        p.frames(10);
        assertEquals(Play.colourOf("/logo1.png"), p.pixel(88, 104));
        p.frames(18);
        assertEquals(Play.colourOf("/digifun.png"), p.pixel(88, 104));
        p.frames(18);
        assertEquals(Play.colourOf("/gts_l.png"), p.pixel(88, 104));
        p.frames(9);
        assertEquals(29, p.screenId());
        p.frame();
        assertEquals(Play.colourOf("/kt_s.png"), p.pixel(88, 50));
    }
}
