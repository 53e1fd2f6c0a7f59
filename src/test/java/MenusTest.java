/*
 * Drives the in-game menus by key taps from a game whose monsters are all dead, then checks the
 * resulting state through Play's reflective getters and the hero's Player stats. It covers the
 * corner menu and its second page, equipment requirements and the full-set bonus, the character
 * page, spending stat points, and the trade shop that opens when the hero walks onto its tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusTest {

    /**
     * Reads a boolean GameCanvas field by name; a field of any other type fails the cast.
     */
    static boolean flag(Play p, String name) throws Exception {
        return ((Boolean) p.get(name)).booleanValue();
    }

    @Test
    public void theCornerMenuAndThePauseMenuSaveToggleTheMinimapReturnToTownAndQuitToTheMainMenu()
            throws Exception {
        Play p = PlayTest.noMonsters();
        // SOFT_LEFT opens screen 1 and sets the static paused flag; SOFT_RIGHT returns to play
        // (screen 0) and clears it.
        p.press(Play.SOFT_LEFT);
        assertEquals(1, p.screenId());
        assertTrue(GameCanvas.paused);
        p.press(Play.SOFT_RIGHT);
        assertEquals(0, p.screenId());
        assertFalse(GameCanvas.paused);

        // Starting on map 12 lets the return item show its effect, which is to bring the hero back
        // to map 11 at x 288.
        p.loadMap(12, 288, 168);
        p.press(Play.SOFT_LEFT);
        // DOWN then FIRE opens screen 2; FIRE on its first row saves, which leaves three records
        // in "KT".
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        assertEquals(2, p.screenId());
        p.press(Play.FIRE);
        assertTrue(flag(p, "showSaved"));
        RecordStore store = RecordStore.openRecordStore("KT", false);
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();
        // The cursor stays on the row last used, so each DOWN moves on to the next item: minimap,
        // then return to town.
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        assertTrue(flag(p, "showMap"));
        p.press(Play.FIRE);
        assertFalse(flag(p, "showMap"));
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        assertEquals(0, p.screenId());
        assertEquals(11, p.num("currentMap"));
        assertEquals(288, p.hero().getX());

        // On a new visit, UP from the first row lands on quit, which goes to the main menu (screen
        // 29) with hasSave set by the save above.
        p.press(Play.SOFT_LEFT);
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        p.press(Play.UP);
        p.press(Play.FIRE);
        assertEquals(29, p.screenId());
        assertTrue(flag(p, "hasSave"));
    }

    @Test
    public void equippingNeedsLevelStrengthAndAgilityAndAFullSetAddsThirtyPercent() throws Exception {
        Play p = PlayTest.noMonsters();
        Player hero = p.hero().getStats();
        for (int i = 4; i < 8; i++) {
            p.game.itemCounts[i] = 1;
        }
        p.game.itemCounts[51] = 1;
        p.press(Play.SOFT_LEFT);
        p.press(Play.FIRE);
        assertEquals(3, p.screenId());

        // row 6 cycles the potion kind
        p.press(Play.UP);
        p.press(Play.FIRE);
        assertEquals(1, hero.potionType);
        p.press(Play.FIRE);
        assertEquals(2, hero.potionType);

        // bow 1 needs agility 28
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        assertEquals(6, p.screenId());
        assertEquals(2, p.num("maxCursor"));
        p.press(Play.DOWN);
        // With agility 27 this FIRE is refused and bow stays 0; at 28 the same FIRE equips bow 1.
        p.press(Play.FIRE);
        assertEquals(0, hero.bow);
        hero.agility = 28;
        p.press(Play.FIRE);
        assertEquals(1, hero.bow);
        // minAttack adds 90 × 28 / 350 = 7 (7.2 truncated); without a bow the factors are 70 and
        // 14, as the character page shows.
        assertEquals(hero.attack + 22, hero.maxAttack);
        assertEquals(hero.attack + 90 * 28 / 350, hero.minAttack);
        p.press(Play.SOFT_RIGHT);

        // material 1 in every slot: (5 + 7 + 3 + 5) * 130% + strength 12 * 6 / 10
        for (int slot = 2; slot <= 5; slot++) {
            p.press(Play.DOWN);
            p.press(Play.FIRE);
            p.press(Play.DOWN);
            p.press(Play.FIRE);
            p.press(Play.SOFT_RIGHT);
            if (slot == 2) {
                assertEquals(5 + 3 + 1 + 2 + 7, hero.defense);
            }
        }
        // With integer division, 20 × 130 / 100 = 26 and 12 × 6 / 10 = 7.
        assertEquals(26 + 7, hero.defense);
    }

    @Test
    public void theCharacterPageShowsTheNewHero() throws Exception {
        Play p = PlayTest.noMonsters();
        p.press(Play.SOFT_LEFT);
        // LEFT reaches the character page (screen 4); a pixel at (30, 20) in the top-left colour
        // of zhujiao.png shows that image was drawn there.
        p.press(Play.LEFT);
        p.press(Play.FIRE);
        assertEquals(4, p.screenId());
        assertEquals(Play.colourOf("/zhujiao.png"), p.pixel(30, 20));
        Player hero = p.hero().getStats();
        int[] shown = {hero.level, hero.hp, hero.maxHp, hero.exp, hero.nextLevelExp, hero.strength, hero.agility,
                hero.vitality, hero.attack, hero.defense, hero.gold};
        int[] expected = {1, 90, 90, 0, 8, 12, 27, 18, 11, 17, 0};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(expected[i], shown[i]);
        }
        // 16 = 11 + 70 × 27 / 350 (5.4 truncated to 5) and 25 = 11 + 14.
        assertEquals(16, hero.minAttack);
        assertEquals(25, hero.maxAttack);
        p.press(Play.SOFT_RIGHT);
        assertEquals(1, p.screenId());
    }

    @Test
    public void statPointsRaiseStrengthAgilityAndVitality() throws Exception {
        Play p = PlayTest.noMonsters();
        Player hero = p.hero().getStats();
        p.press(Play.SOFT_LEFT);
        p.press(Play.RIGHT);
        p.press(Play.FIRE);
        assertEquals(5, p.screenId());
        // Each FIRE spends one point on the cursor's row. Defense follows strength × 6 / 10, which
        // is 7 at strength 12 and 13 and 9 at 15.
        p.press(Play.FIRE);
        assertEquals(13, hero.strength);
        assertEquals(17, hero.defense);
        p.press(Play.FIRE);
        p.press(Play.FIRE);
        assertEquals(15, hero.strength);
        assertEquals(11 + 1, hero.attack);
        assertEquals(19, hero.defense);
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        assertEquals(28, hero.agility);
        // Attack is agility / 3 + strength / 5, here 9 + 3.
        assertEquals(28 / 3 + 15 / 5, hero.attack);
        assertEquals(hero.attack + 70 * 28 / 350, hero.minAttack);
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        assertEquals(19, hero.vitality);
        // maxHp is five per vitality point; with all five starting points now spent, the last FIRE
        // changes nothing.
        assertEquals(95, hero.maxHp);
        assertEquals(0, hero.statPoints);
        p.press(Play.UP);
        p.press(Play.FIRE);
        assertEquals(28, hero.agility);
    }

    @Test
    public void tradeBuysWithGoldSellsAllButTheWornPieceAndTeleports() throws Exception {
        Play p = PlayTest.noMonsters();
        Player hero = p.hero().getStats();
        // Eight frames of walking east reach the trade tile, which opens the trade menu (screen
        // 24) without any menu key.
        p.hold(Play.RIGHT, 8);
        assertEquals(24, p.screenId());

        p.press(Play.FIRE);
        assertEquals(25, p.screenId());
        // Potions cost 50: with 0 gold FIRE buys nothing, and 120 gold buys two, leaving 20, so
        // the third FIRE is refused.
        p.press(Play.DOWN, 2);
        p.press(Play.FIRE);
        assertEquals(0, hero.smallPotions);
        hero.gold = 120;
        p.press(Play.FIRE);
        p.press(Play.FIRE);
        p.press(Play.FIRE);
        assertEquals(2, hero.smallPotions);
        assertEquals(20, hero.gold);
        hero.gold = 5000;
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        assertEquals(2, p.game.itemCounts[0]);
        assertEquals(0, hero.gold);
        p.press(Play.SOFT_RIGHT);

        // the sell list: the spare helmet and the potions; the worn pieces stay
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        assertEquals(26, p.screenId());
        assertEquals(2, p.num("maxCursor"));
        // Item 0 sells for 500, a tenth of its 5000 price, and the list then shrinks by one row.
        p.press(Play.FIRE);
        assertEquals(1, p.game.itemCounts[0]);
        assertEquals(500, hero.gold);
        assertEquals(1, p.num("maxCursor"));
        p.press(Play.FIRE);
        assertEquals(1, hero.smallPotions);
        assertEquals(550, hero.gold);
        // a piece sells at its own level: material 3's helmet is level 2
        p.game.itemCounts[12] = 1;
        // At 500 per level, the level-2 piece brings 1000.
        p.press(Play.FIRE);
        assertEquals(1550, hero.gold);
        p.press(Play.SOFT_RIGHT);

        p.press(Play.DOWN, 2);
        // The third row opens screen 19, and FIRE there takes the hero to map 17 at x 312 and back
        // to play.
        p.press(Play.FIRE);
        assertEquals(19, p.screenId());
        p.press(Play.FIRE);
        assertEquals(17, p.num("currentMap"));
        assertEquals(312, p.hero().getX());
        assertEquals(0, p.screenId());
    }
}
