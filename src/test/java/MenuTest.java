/*
 * Checks menu navigation through Play. introMenuItem wraps between 1 and 4 both ways. One item
 * opens screen 28, whose pages move with down, right and up and stop at maxPage. The right soft
 * key returns to screen 29, and the next item opens screen 31 at page 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void leftAndRightMoveThroughTheItemsAndHelpAndAboutPage() throws Exception {
        Play p = new Play(false);
        p.toMenu();
        assertEquals(1, p.num("introMenuItem"));
        p.press(Play.RIGHT, 3);
        assertEquals(4, p.num("introMenuItem"));
        p.press(Play.RIGHT);
        assertEquals(1, p.num("introMenuItem"));
        p.press(Play.LEFT);
        assertEquals(4, p.num("introMenuItem"));

        // From item 4, two steps right wrap to 1 and land on item 2.
        p.press(Play.RIGHT, 2);
        p.press(Play.FIRE);
        assertEquals(28, p.screenId());
        assertTrue(p.num("maxPage") > 1);
        p.press(Play.DOWN);
        assertEquals(2, p.num("dialogIndex"));
        p.press(Play.RIGHT, 5);
        assertEquals(p.num("maxPage"), p.num("dialogIndex"));
        p.press(Play.UP);
        assertEquals(p.num("maxPage") - 1, p.num("dialogIndex"));
        p.press(Play.SOFT_RIGHT);
        assertEquals(29, p.screenId());

        p.press(Play.RIGHT);
        p.press(Play.FIRE);
        assertEquals(31, p.screenId());
        assertEquals(1, p.num("dialogIndex"));
        p.press(Play.SOFT_RIGHT);
        assertEquals(29, p.screenId());
    }
}
