/*
 * Saves through the corner menu, then continues in a freshly started MIDlet that keeps the record
 * store, checking every public Player field and one item count. It then fights the boss waves of
 * maps 9 and 18 through to the ending and checks the flag written to record 3, hard mode's monster
 * stats, and the return to normal after a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    static void save(Play p) {
        // Opens the corner menu, enters screen 2 and saves on its first row; the two SOFT_RIGHTs
        // then return to play.
        p.press(Play.SOFT_LEFT);
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        p.press(Play.FIRE);
        p.press(Play.SOFT_RIGHT);
        p.press(Play.SOFT_RIGHT);
    }

    static void killAll(Play p) throws Exception {
        Character[] monsters = p.monsters();
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].alive = false;
        }
    }

    static void assertWave(Play p, int type) throws Exception {
        Character[] monsters = p.monsters();
        for (int i = 0; i < monsters.length; i++) {
            assertEquals(type, monsters[i].getType());
            assertTrue(monsters[i].alive);
        }
    }

    @Test
    public void continueLoadsEveryStatAndItemOfTheSave() throws Exception {
        Play p = PlayTest.noMonsters();
        Player saved = p.hero().getStats();
        // getFields lists only public fields. Each gets a different value, 100 + i, so a field
        // saved or loaded into the wrong place fails, and setInt requires them all to be ints.
        Field[] fields = Player.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].setInt(saved, 100 + i);
        }
        p.game.itemCounts[9] = 4;
        save(p);

        Play q = new Play(true);
        q.toMenu();
        // RIGHT then FIRE on the main menu continues from the save.
        q.press(Play.RIGHT);
        q.press(Play.FIRE);
        assertEquals(0, q.screenId());
        assertEquals(11, q.num("currentMap"));
        Player loaded = q.hero().getStats();
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i].getName(), 100 + i, fields[i].getInt(loaded));
        }
        assertEquals(4, q.game.itemCounts[9]);
    }

    @Test
    public void theBossWavesOfMaps9And18EndTheGameAndHardModeFollows() throws Exception {
        Play p = PlayTest.noMonsters();
        // a hero who dies in wave 2 finds wave 1 again when he comes back
        p.loadMap(9, 288, 168);
        // After loadMap(9), killing the whole wave and running one frame brings the next wave,
        // here type 7; on the second visit the first wave is type 6 again.
        killAll(p);
        p.frame();
        assertWave(p, 7);
        Character[] monsters = p.monsters();
        for (int i = 1; i < monsters.length; i++) {
            monsters[i].alive = false;
        }
        // With monster 0 beside the hero and the hero at 1 hp, he dies within 60 frames.
        monsters[0].setPosition(252, 168);
        p.hero().getStats().hp = 1;
        int frames = 0;
        while (p.screenId() != 23 && frames++ < 60) {
            p.frame();
        }
        p.frames(7);
        assertEquals(11, p.num("currentMap"));

        p.loadMap(9, 288, 168);
        // Each killAll and frame brings the next wave. After the third wave the hero is still on
        // map 9, and 16 frames later he is on map 18.
        int[] waves = {6, 7, 1};
        for (int i = 0; i < waves.length; i++) {
            assertWave(p, waves[i]);
            killAll(p);
            p.frame();
        }
        assertEquals(9, p.num("currentMap"));
        p.frames(16);
        assertEquals(18, p.num("currentMap"));
        waves = new int[]{0, 2, 3};
        for (int i = 0; i < waves.length; i++) {
            assertWave(p, waves[i]);
            killAll(p);
            p.frame();
        }
        // Clearing map 18 gives screen 20; after 17 frames the main menu follows, with the first
        // byte of record 3 set to 1 (record ids count from 1).
        assertEquals(20, p.screenId());
        p.frames(17);
        assertEquals(29, p.screenId());
        RecordStore store = RecordStore.openRecordStore("KT", false);
        assertEquals(1, store.getRecord(3)[0]);
        store.closeRecordStore();

        // RIGHT then FIRE on the main menu gives screen 21, and its second row starts hard mode
        // with monster 0's stats raised as asserted.
        p.press(Play.RIGHT);
        p.press(Play.FIRE);
        assertEquals(21, p.screenId());
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        assertEquals(0, p.screenId());
        Player monster = p.monsters()[0].getStats();
        assertEquals(1 + 45, monster.level);
        assertEquals((21 + 200) * 2, monster.attack);
        assertEquals(2 * 2, monster.defense);
        assertEquals(40 * 10 + 1000, monster.hp);

        // a new game after hard mode is an easy one
        p.frames(2);
        // The corner menu's quit item returns to the main menu before newGame starts an easy game.
        p.press(Play.SOFT_LEFT);
        p.press(Play.DOWN);
        p.press(Play.FIRE);
        p.press(Play.UP);
        p.press(Play.FIRE);
        p.newGame();
        assertEquals(1, p.monsters()[0].getStats().level);
    }
}
