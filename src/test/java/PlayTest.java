/*
 * Plays stretches of a new game through keys and frames: the way in from the menu, walking into
 * walls and monsters, shooting and killing, monster wandering and attacks, death and revival,
 * portals and the number-key shortcuts. The helpers start a new game on map 11 and disable every
 * monster but one, or all of them, by clearing alive, so monsters keeps its six slots. kind counts
 * effects of one type in the canvas's EffectManager.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class PlayTest {

    /**
     * A new game on map 11 with only monster 0 left alive, standing at (x, y).
     */
    static Play oneMonsterAt(int x, int y) throws Exception {
        // keepSave false, so every helper game starts without a save.
        Play p = new Play(false);
        p.newGame();
        Character[] monsters = p.monsters();
        for (int i = 1; i < monsters.length; i++) {
            monsters[i].alive = false;
        }
        monsters[0].setPosition(x, y);
        return p;
    }

    static Play noMonsters() throws Exception {
        Play p = oneMonsterAt(0, 0);
        p.monsters()[0].alive = false;
        return p;
    }

    static int kind(Play p, int kind) throws Exception {
        EffectManager effects = (EffectManager) p.get("effects");
        int n = 0;
        // Effects are matched by getType; an arrow in flight has type 1 and leaves a type-4 effect
        // where it hits, as arrowsExplodeAtWalls shows.
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getType() == kind) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void newGameShowsTheStoryThenPlaysOnMap11() throws Exception {
        Play p = new Play(false);
        p.toMenu();
        // FIRE picks the first item, and five frames later the story page (screen 22) is up. Any
        // key, here '5', ends it, and two frames later play has begun on map 11 at (288, 144) with
        // six monsters.
        p.press(Play.FIRE);
        p.frames(5);
        assertEquals(22, p.screenId());
        p.press('5');
        p.frames(2);
        assertEquals(0, p.screenId());
        assertEquals(11, p.num("currentMap"));
        assertEquals(288, p.hero().getX());
        assertEquals(144, p.hero().getY());
        assertEquals(6, p.monsters().length);
    }

    @Test
    public void theHeroWalksSixPxAStepTheCameraFollowsAndWallsBlock() throws Exception {
        Play p = noMonsters();
        // row 8 holds a wall under the start column 12
        p.hold('8', 10);
        // From y 144 the hero gets to 168, one 24-px cell, and no further despite the key being
        // held.
        assertEquals(168, p.hero().getY());
        TileMap map = (TileMap) p.get("map");
        int offset = map.getOffsetX();
        // Nine frames, eight of them with LEFT down, move the hero 48 px, six per step. The map
        // scrolls so that his screen x, hero x plus offset, stays within 88, half the 176-px
        // width.
        p.hold(Play.LEFT, 8);
        assertEquals(240, p.hero().getX());
        assertTrue(map.getOffsetX() > offset);
        assertTrue(p.hero().getX() + map.getOffsetX() <= 88);
    }

    @Test
    public void monstersBlockTheHero() throws Exception {
        // any step the monster takes this frame still leaves it in the hero's way
        Play p = oneMonsterAt(264, 150);
        // The monster 24 px to the west keeps one frame of '4' from moving the hero at all.
        p.hold('4', 1);
        assertEquals(288, p.hero().getX());
    }

    @Test
    public void arrowsHurtKillGiveExpLevelsAndLoot() throws Exception {
        Play p = oneMonsterAt(240, 144);
        // Only nextInt() is fixed at 0, so every draw the game makes through it comes out the same
        // on each run.
        p.game.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        Character monster = p.monsters()[0];
        // One frame of LEFT turns the hero towards the monster on his row; FIRE then stays down,
        // so he keeps shooting.
        p.hold(Play.LEFT, 1);
        p.game.keyPressed(Play.FIRE);
        int frames = 0;
        while (monster.getStats().hp == 40 && frames < 60) {
            p.frame();
            frames++;
        }
        assertTrue(frames <= 6);
        assertTrue(((Boolean) p.get("showHitEffect")).booleanValue());
        // The first hit must land within six frames: 16, the new hero's minAttack, less the
        // monster's defense of 2 takes hp from 40 to 26.
        assertEquals(40 - (16 - 2), monster.getStats().hp);
        while (monster.alive && frames++ < 60) {
            p.frame();
        }
        assertFalse(monster.alive);
        assertTrue(kind(p, 4) > 0);
        Player hero = p.hero().getStats();
        assertEquals(2, hero.level);
        // The kill gives (1 + 2) × 3 = 9 exp; 8 of it makes level 2 and 1 is left over, while
        // statPoints rise from 5 to 10. Loot raises itemCounts[0] from 1 to 2.
        assertEquals((1 + 2) * 3 - 8, hero.exp);
        assertEquals(10, hero.statPoints);
        assertTrue(((Boolean) p.get("showLevelUp")).booleanValue());
        assertTrue(((Boolean) p.get("showLoot")).booleanValue());
        assertEquals(2, p.game.itemCounts[0]);
        assertNotNull(p.game.lootMessage);
    }

    @Test
    public void arrowsExplodeAtWalls() throws Exception {
        Play p = noMonsters();
        // facing down from (288,144): row 8 is a wall two cells below
        p.game.keyPressed(Play.FIRE);
        // Three frames with FIRE down launch one arrow (type 1); three frames later it has hit the
        // wall, and only the type-4 effect remains.
        p.frames(3);
        p.game.keyReleased(Play.FIRE);
        assertEquals(1, kind(p, 1));
        p.frames(3);
        assertEquals(0, kind(p, 1));
        assertEquals(1, kind(p, 4));
    }

    @Test
    public void monstersWanderFaceAndShootTheHeroWhoIsPushedBackAndRevivedOnMap11() throws Exception {
        // Far from the hero, at (96, 24), the monster moves within five frames but does not
        // attack.
        Play p = oneMonsterAt(96, 24);
        Character monster = p.monsters()[0];
        p.frames(5);
        assertTrue(monster.getX() != 96 || monster.getY() != 24);
        assertFalse(monster.isAttacking());

        // On the hero's row 48 px to the west, the monster turns to direction 4, towards him, and
        // attacks at once.
        monster.setPosition(240, 144);
        p.frame();
        assertEquals(4, monster.getDirection());
        assertTrue(monster.isAttacking());
        Character hero = p.hero();
        int frames = 0;
        while (hero.getStats().hp == 90 && frames++ < 20) {
            p.frame();
        }
        // Each hit costs 21 − 17 = 4, the monster's attack less the hero's defense; the push back
        // shows as x beyond 288 after six frames.
        assertEquals(90 - (21 - 17), hero.getStats().hp);
        assertTrue(hero.isHurt());
        p.frames(6);
        assertTrue(hero.getX() > 288);

        // At 1 hp the next hit kills. Screen 23 comes up, and seven frames later the hero is back
        // on map 11, alive at his full 90 hp.
        hero.getStats().hp = 1;
        frames = 0;
        while (p.screenId() != 23 && frames++ < 40) {
            p.frame();
        }
        assertFalse(hero.alive);
        p.frames(7);
        assertEquals(0, p.screenId());
        assertEquals(11, p.num("currentMap"));
        assertTrue(hero.alive);
        assertEquals(90, hero.getStats().hp);
    }

    @Test
    public void aPortalShowsTheTargetMapsNameAndMovesTheHeroThere() throws Exception {
        Play p = noMonsters();
        // The route ends on map 11's west portal. Screen 23 names map 12 (shownMap) for seven
        // frames, then the hero stands at the portal's target, (288, 168) on map 12.
        p.hold(Play.LEFT, 40);
        p.hold(Play.DOWN, 8);
        p.hold(Play.LEFT, 8);
        assertEquals(23, p.screenId());
        assertEquals(12, p.num("shownMap"));
        p.frames(7);
        assertEquals(0, p.screenId());
        assertEquals(12, p.num("currentMap"));
        assertEquals(288, p.hero().getX());
        assertEquals(168, p.hero().getY());
    }

    @Test
    public void key1DrinksTheChosenPotionAndKey3TogglesTheMinimap() throws Exception {
        Play p = noMonsters();
        Player hero = p.hero().getStats();
        // With no potions, '1' does nothing; with potions, each one heals 50, capped at maxHp: 30
        // → 80 → 90.
        hero.hp = 30;
        p.press('1');
        assertEquals(30, hero.hp);
        hero.smallPotions = 2;
        p.press('1');
        assertEquals(80, hero.hp);
        assertEquals(1, hero.smallPotions);
        p.press('1');
        assertEquals(90, hero.hp);
        assertEquals(0, hero.smallPotions);

        p.press('3');
        assertTrue(((Boolean) p.get("showMap")).booleanValue());
        p.press('3');
        assertFalse(((Boolean) p.get("showMap")).booleanValue());
    }
}
