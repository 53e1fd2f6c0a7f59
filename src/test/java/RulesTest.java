/*
 * Checks the game's rules by calling GameCanvas, Character, EffectManager, Projectile, MapLoader,
 * Stage and TextBox directly instead of going through menus. The rules covered are which cells can
 * be entered, whether spawns and portal targets are usable, damage, melee timing, effect flags,
 * gaining several levels at once, monster sight and steering, and text paging. Every test first
 * starts a game, whose result is often unused, so that the static map and loaded data these calls
 * read are in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest {

    @Test
    public void tilesDecideWhoPassesAndTheTradeTileTriggersOnceForTheHero() throws Exception {
        Play p = PlayTest.noMonsters();
        // On map 11, the start cell is open, y 174 reaches into wall row 8, and points below the
        // map or left of x 0 are refused.
        assertTrue(GameCanvas.canStep(288, 150, 1, 12, 24, true));
        assertFalse(GameCanvas.canStep(288, 174, 1, 12, 24, true));
        assertFalse(GameCanvas.canStep(288, 340, 1, 12, 24, true));
        assertFalse(GameCanvas.canStep(-30, 144, 3, 12, 24, true));
        // tradeTriggered is static, so it is reset first. The trade tile blocks every mover, but
        // only a step whose last argument is true, the hero's, sets the flag.
        GameCanvas.tradeTriggered = false;
        assertFalse(GameCanvas.canStep(330, 144, 4, 12, 24, false));
        assertFalse(GameCanvas.tradeTriggered);
        assertFalse(GameCanvas.canStep(330, 144, 4, 12, 24, true));
        assertTrue(GameCanvas.tradeTriggered);
        Method lookup = GameCanvas.class.getDeclaredMethod("lookupTile", new Class[]{int.class, int.class});
        lookup.setAccessible(true);
        // lookupTile is private and static, so it is invoked with a null receiver.
        assertEquals(2, ((Integer) lookup.invoke(null, new Object[]{Integer.valueOf(9), Integer.valueOf(0)}))
                .intValue());
    }

    @Test
    public void everySpawnAndPortalTargetStandsOnAPassableCellClearOfPortals() throws Exception {
        Play p = PlayTest.noMonsters();
        MapLoader loader = new MapLoader();
        int[][] portals = loader.loadPortals();
        byte[][][] spawns = p.game.mapSpawn;
        // On maps 1–18, each of the six spawns (given in 24-px cells) must be enterable. Each
        // portal row whose column 5 names this map must land, at columns 6 and 7 in pixels, on an
        // open point whose (x + 12, y + 18) lies outside every portal of that map, so arriving
        // cannot set off a portal at once.
        for (int map = 1; map <= 18; map++) {
            loader.loadMap(map, new Image[1]);
            for (int i = 0; i < 6; i++) {
                assertTrue("map " + map, GameCanvas.canStep(spawns[map - 1][i][0] * 24, spawns[map - 1][i][1] * 24,
                        1, 12, 24, false));
            }
            for (int i = 0; i < portals.length; i++) {
                if (portals[i][5] == map) {
                    int x = portals[i][6];
                    int y = portals[i][7];
                    assertTrue("to map " + map, GameCanvas.canStep(x, y, 1, 12, 24, false));
                    assertFalse(loader.loadStage(map).hitsPortal(x + 12, y + 18));
                }
            }
        }
        // Map 11's portal covers x 10 but not x 30 at y 200 and leads to (288, 168) on map 12; map
        // 9 has no portal there.
        Stage stage = loader.loadStage(11);
        assertFalse(stage.hitsPortal(30, 200));
        assertTrue(stage.hitsPortal(10, 200));
        assertEquals(12, stage.getTargetMap());
        assertEquals(288, stage.getTargetX());
        assertEquals(168, stage.getTargetY());
        assertFalse(loader.loadStage(9).hitsPortal(10, 200));
    }

    @Test
    public void damageIsLessDefenseAtLeastOneAndKillsAtZero() throws Exception {
        Play p = PlayTest.noMonsters();
        Character hero = p.hero();
        // Damage is the amount less defense 17, but at least 1. So 20 costs 3 (90 → 87), 5 costs
        // 1, and 103 costs 86, exactly the hp left, which kills. revive then restores full hp and
        // clears the hurt state.
        hero.takeDamage(20, 3);
        assertEquals(87, hero.getStats().hp);
        assertTrue(hero.isHurt());
        assertEquals(3, hero.getHurtDirection());
        hero.takeDamage(5, 3);
        assertEquals(86, hero.getStats().hp);
        hero.takeDamage(17 + 86, 3);
        assertFalse(hero.alive);
        hero.revive();
        assertTrue(hero.alive);
        assertFalse(hero.isHurt());
        assertEquals(90, hero.getStats().hp);
    }

    @Test
    public void aMeleeHitHurtsOnceOnItsThirdFrameThenExplodes() throws Exception {
        Play p = PlayTest.noMonsters();
        Character hero = p.hero();
        EffectManager effects = (EffectManager) p.get("effects");
        // A projectile placed on the hero does nothing for three frames. On the fourth it takes 50
        // − 17 = 33 and turns into a type-4 effect, and it never hits again.
        effects.add(new Projectile(hero.getX(), hero.getY(), 20, 20, 3, 1, 0, 0, null, 50, 3));
        p.frames(3);
        assertEquals(90, hero.getStats().hp);
        p.frame();
        assertEquals(90 - 33, hero.getStats().hp);
        assertEquals(1, PlayTest.kind(p, 4));
        p.frames(3);
        assertEquals(90 - 33, hero.getStats().hp);
        assertEquals(0, PlayTest.kind(p, 3));
    }

    @Test
    public void effectsTakeTheFlagsOfTheEffectsThatWereTestedInListOrder() throws Exception {
        PlayTest.noMonsters();
        // EffectManager ignores the null, so it holds three effects. The flags array is read in
        // list order for the effects the update tests, here the two arrows. After one update a
        // single effect is gone, the first arrow has moved 12 px left to 88 and the explosion is
        // on frame 1; four more updates leave none.
        EffectManager effects = new EffectManager();
        Projectile explosion = new Projectile(0, 0, 10, 10, 4, 1, 0, 0, new MapLoader().loadAnimation("kt_effect2"),
                0, 0);
        Projectile first = new Projectile(100, 100, 5, 12, 1, 3, 12, 60, null, 10, 0);
        Projectile second = new Projectile(100, 100, 5, 12, 1, 4, 12, 60, null, 10, 0);
        effects.add(explosion);
        effects.add(null);
        effects.add(first);
        effects.add(second);
        assertEquals(3, effects.size());
        effects.update(new boolean[]{true, false});
        assertEquals(2, effects.size());
        assertEquals(88, first.getX());
        assertEquals(1, explosion.getFrame());
        for (int i = 0; i < 4; i++) {
            effects.update(new boolean[]{true});
        }
        assertEquals(0, effects.size());
    }

    @Test
    public void oneKillCanGiveSeveralLevels() throws Exception {
        Play p = PlayTest.oneMonsterAt(240, 144);
        Player monster = p.monsters()[0].getStats();
        // A level-5 monster is worth (5 + 2) × 3 × 5 = 105 exp, the same formula that gives 9 for
        // level 1. The thresholds 8, 27 and 64 (2³, 3³, 4³) are all spent on one kill, leaving 6
        // with 125 next. statPoints gain 5 per level, and maxHp gains 5 per level on top of
        // vitality × 5.
        monster.level = 5;
        monster.defense = 10;
        monster.hp = 1;
        p.hold(Play.LEFT, 1);
        p.game.keyPressed(Play.FIRE);
        p.frames(8);
        Player hero = p.hero().getStats();
        assertEquals(4, hero.level);
        assertEquals(105 - 8 - 27 - 64, hero.exp);
        assertEquals(125, hero.nextLevelExp);
        assertEquals(5 + 15, hero.statPoints);
        assertEquals(18 * 5 + 3 * 5, hero.maxHp);
        assertEquals(3, p.num("levelUpCount"));
    }

    @Test
    public void monstersSeeAlongTheirLinesTurnFromBlockedSidesAndStayOnTheMap() throws Exception {
        PlayTest.noMonsters();
        // The map is set to 360 × 360, and the monster stands at (100, 100) with attackRange 56.
        Character.setMapSize(360, 360);
        Player stats = new Player(new int[34]);
        stats.attackRange = 56;
        Character m = new Character(100, 100, 24, 24, 2, new MapLoader().loadAnimation("monster1"), stats, 1, 0);
        // The monster sees only along its own column or row and within range: 50 below is seen and
        // it faces 1, 60 below or off the column is not seen, and 50 to the west is seen and it
        // faces 3.
        assertTrue(m.canSeeTarget(106, 150));
        assertEquals(1, m.getDirection());
        assertFalse(m.canSeeTarget(106, 160));
        assertFalse(m.canSeeTarget(140, 150));
        assertTrue(m.canSeeTarget(50, 100));
        assertEquals(3, m.getDirection());
        // With every side allowed, think attacks when the line is open; with the line blocked it
        // walks instead, 2 px west to 98.
        m.setAllowedSides(new boolean[]{true, true, true, true});
        m.setLineBlocked(false);
        m.think(50, 100);
        assertTrue(m.isAttacking());
        m.setLineBlocked(true);
        m.think(50, 100);
        assertFalse(m.isAttacking());
        assertEquals(98, m.getX());

        // With only the second side allowed, it turns to direction 2 and moves 2 px up to y 98.
        m.setAllowedSides(new boolean[]{false, true, false, false});
        m.canSeeTarget(0, 0);
        m.think(0, 0);
        assertEquals(2, m.getDirection());
        assertEquals(98, m.getY());
        // From x 335, a 2-px step would reach 337, but the monster stops at 336, the 360-px map
        // width less its 24-px width.
        m.setPosition(335, 0);
        m.setAllowedSides(new boolean[]{false, false, false, true});
        m.think(0, 0);
        assertEquals(336, m.getX());
    }

    @Test
    public void textIsWrappedToTheWidthAndPagedToTheHeight() throws Exception {
        PlayTest.noMonsters();
        // MIDP's proportional face (32), plain style (0) and large size (16).
        Font font = Font.getFont(32, 0, 16);
        TextBox text = new TextBox(font.getHeight());
        text.load("/test.txt", 3);
        text.layout(font, 1, 161, 188);
        int pages = text.getPageCount();
        assertTrue(pages > 1);
        // A narrower width or a shorter height gives more pages; the text loaded with 2 instead of
        // 3 fits on one page.
        text.layout(font, 1, 80, 188);
        assertTrue(text.getPageCount() > pages);
        text.layout(font, 1, 161, 94);
        assertTrue(text.getPageCount() > pages);
        text.load("/test.txt", 2);
        text.layout(font, 1, 161, 188);
        assertEquals(1, text.getPageCount());
    }
}
