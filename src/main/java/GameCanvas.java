/*
 * Runs the whole game on one full-screen canvas whose own thread calls run(), which repaints about
 * every 120 ms. Key callbacks store the held key as a bit mask in static fields. Each paint()
 * first works out which keys are newly down, handles input for the current screen number, then
 * draws that screen. On the play screen, drawGame calls moveCamera, which checks tile collisions,
 * portals, trade tiles, arrow firing and monster AI (updateMonsters), while checkEffectHits
 * resolves projectile hits. Map loading (loadMap, then loadStage) rebuilds the tile grid, camera
 * and monsters. Progress is kept in the "KT" record store as three records: hero stats, item
 * counts and an end-of-game flag.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable itself, so start() can hand this canvas to a new thread whose run() loop
 * drives every repaint.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Holds the splash logos only while screen 30 runs; drawSplash sets it to null at frame 53 so
     * the images can be collected.
     */
    private Image[] logoImages;
    boolean quit;
    /**
     * Mask of the key currently held, from keyToMask. Each press or repeat replaces the whole
     * value, so only one key is tracked at a time.
     */
    static int keyState;
    /**
     * Releases of keys that no frame had seen yet. paint clears keyState after handling the frame,
     * so a tap shorter than one frame still counts once.
     */
    static int keyReleasedMask;
    /**
     * Counts frames, not milliseconds: run() lowers it by one per loop, and key presses are
     * ignored while it is above zero.
     */
    static long inputLockTime;
    /**
     * Keys newly down in this frame, worked out at the top of paint. Menus react to this value, so
     * holding a key does not repeat the action.
     */
    static int keyEdge;
    /**
     * keyState as it was at the previous paint. Play-screen movement reads this held value, so
     * walking continues while a key stays down.
     */
    static int prevKeys;
    private long frameStart;
    private long frameTime;
    public static boolean paused;
    /**
     * Selects both the input branch and the draw branch in paint. It starts at 30, the splash
     * sequence.
     */
    private int screen = 30;
    /**
     * Proposed hero map position for this frame. paint moves it by 6 px, and moveCamera applies it
     * only when canStep allows. centerCamera also sets it.
     */
    private int heroX;
    private int heroY;
    /**
     * Direction codes used throughout: 1 down, 2 up, 3 left, 4 right.
     */
    private int heroDir = 1;
    /**
     * Proposed map scroll offsets. They are zero or negative, and moveCamera applies them together
     * with the hero position.
     */
    private int scrollX;
    private int scrollY;
    private int heroScreenX;
    private int heroScreenY;
    /**
     * True in a frame when the fire key (mask 32) is held. fireArrow and hero.setInput read it.
     */
    private boolean actionHeld;
    private boolean moving;
    static boolean enabled = true;
    /**
     * Item counts by slot. Slots 0 to 47 hold armour pieces at material*4 + part, and slots 50 to
     * 68 hold bows at bow index + 50. The array is saved as record 2.
     */
    byte[] itemCounts;
    String[] materialNames;
    String[] bowNames;
    String[] partNames;
    String[] mapNames;
    private Character hero;
    /**
     * Six monsters for the current stage, rebuilt by loadStage on each map load or boss wave.
     */
    private Character[] monsters;
    private MapLoader loader;
    /**
     * Static rows of {tile id, tile group, tile type} from the loader, searched by lookupTile. It
     * is static so the static canStep can use it.
     */
    private static byte[][] tileCodes;
    private TileMap map;
    /**
     * Shared image slots. Slots 0 to 7 and 12 to 14 are loaded once in the constructor, and slots
     * 8 to 11 are replaced by loadStage for each stage's monsters and effects.
     */
    public static Image[] images;
    /**
     * Non-zero scales new monsters in createMonster. It must be set before loadMap runs, because
     * monsters are built during the load.
     */
    private int hardMode;
    /**
     * Frame counter shared by drawSplash (0 to 53) and drawMainMenu (images load when it equals
     * 1).
     */
    private int splashFrame;
    private Image splashImage;
    private boolean hasSave;
    /**
     * Indices of monsters that drawGame paints after the hero; -1 marks an empty slot.
     */
    private int[] visibleMonsters;
    private EffectManager effects;
    /**
     * Frame rectangles inside images[2] that drawPanel and drawCorners clip out.
     */
    FrameSet frames;
    Animation jianAnim;
    Animation effect2Anim;
    Animation effect3Anim;
    Animation effect4Anim;
    Animation effect5Anim;
    Animation effect6Anim;
    private Stage stage;
    boolean showMap;
    boolean blink;
    /**
     * Alternates each hurt frame, so scrollKnockback shifts the map only every other frame.
     */
    boolean toggle = true;
    /**
     * Written into record 3 by saveGame. When it is 1 on continue, checkContinue opens the
     * difficulty screen.
     */
    boolean gameEnded;
    /**
     * Set by a confirm key for one frame on screens 6, 25 and 26. The draw methods act on it, so
     * the purchase, sale or equip happens during drawing.
     */
    boolean buyPressed;
    /**
     * Corner picked on pause screen 1, from 1 to 4. Confirming it moves to screen pauseMenuItem +
     * 1, so 1 opens screen 2 and 4 opens screen 5.
     */
    int pauseMenuItem = 2;
    int pauseCursor = 1;
    /**
     * Row 1 to 6 on screen 3. Rows 1 to 5 open the equipment list for that slot and row 6 cycles
     * the potion type.
     */
    int equipMenuItem = 1;
    int introMenuItem = 1;
    int animTick;
    int[][] monsterStats;
    int[][] pieceStats;
    int[][] bowStats;
    /**
     * Paging state for the list screens. Draw methods set pageCount and maxCursor each frame, and
     * the next frame's input wraps itemPage and menuCursor against them.
     */
    int itemPage = 1;
    int menuCursor = 1;
    int pageCount = 1;
    int maxCursor = 0;
    int maxPage = 1;
    /**
     * Page of the text box shown on the dialog screens, kept between 1 and maxPage.
     */
    int dialogIndex = 1;
    /**
     * Per-map spawn table indexed by map number minus one; see the constructor for its layout.
     */
    byte[][][] mapSpawn;
    /**
     * Start map and position, used by a new game, by the return-to-town entry and by respawning
     * after defeat.
     */
    int startMap = 11;
    int startX = 288;
    int startY = 144;
    Random random;
    String lootMessage;
    boolean showLoot;
    boolean showLevelUp;
    boolean showSaved;
    boolean showHitEffect;
    boolean defeated;
    int lootTimer;
    int levelUpCount;
    int savedTimer;
    /**
     * Static so the static canStep can raise it. moveCamera turns it into opening trade screen 24.
     */
    static boolean tradeTriggered;
    static boolean canTrigger = true;
    /**
     * Level-up animation state used by drawLevelUp: rows started, animation step and delay
     * counter.
     */
    int effectCount;
    int effectFrame;
    int effectDelay;
    /**
     * Floating damage number state for drawHit: step, delay, screen position and value.
     */
    int hitStep;
    int hitDelay;
    int hitX;
    int hitY;
    int hitValue;
    /**
     * Frame counter shared by screens 20, 22 and 23; each resets it when it finishes.
     */
    int timer;
    int shownMap;
    /**
     * Type of the last monster hit by an arrow, reset at the start of each handleEffect call.
     * checkEffectHits uses it to place the impact effect.
     */
    int hitType;
    /**
     * Wave number, 1 to 3, on boss maps 9 and 18. loadStage picks the monster type from it.
     */
    int phase = 1;
    int currentMap;
    /**
     * True from entering map 9 until the final wave on map 18 is cleared or the hero dies. While
     * it is set, moveCamera counts live monsters and portals are ignored.
     */
    boolean specialMap;
    int bossTimer;
    /**
     * Tile type per [row][col] of the current map, built in loadMap and read by drawMinimap.
     */
    int[][] tileTypes;
    Thread thread;
    boolean blinkOn;
    int blinkTick;
    /**
     * Re-entry guard for paint. drawQuit leaves it set so no later frame draws.
     */
    boolean painting = false;
    TextBox textBox;
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Frames left on the quit screen before the app is destroyed.
     */
    int exitTimer = 15;

    /**
     * Picks one of five tile sheets by map number: below 5, 5 to 10, 11 to 14, 15 to 17, and 18 or
     * above. For example, map 12 uses "/DITU-03.png". If loading fails, the one-slot array is
     * returned with a null entry.
     */
    private static Image[] loadMapImages(int currMapID) {
        Image[] mapImages = new Image[1];
        try {
            String path;
            if (currMapID < 5) {
                path = "/DITU-01.png";
            } else if (currMapID < 11) {
                path = "/DITU-02.png";
            } else if (currMapID < 15) {
                path = "/DITU-03.png";
            } else if (currMapID < 18) {
                path = "/DITU-04.png";
            } else {
                path = "/DITU-05.png";
            }
            mapImages[0] = Image.createImage(path);
        } catch (Exception e) {
            System.out.print("Can not load map images.");
        }
        return mapImages;
    }

    /**
     * Builds the six monsters for a stage and loads their images. Boss maps 9 and 18 take both
     * monster types from phase; other maps read rows 6 and 7 of the stage's mapSpawn entry. It
     * also needs loader and random from the constructor and createMonster's hardMode.
     */
    private void loadStage(int stageId) {
        int[] monsterSpeeds = {1, 2, 1, 1, 3, 3, 2, 1};
        String[] monsterNames = {"monster_1", "monster_2", "monster_3", "monster_4", "monster_5", "monster_6",
                "monster_7", "monster_8"};
        String[] effectNames = {"kt_effect1", "kt_effect4", "kt_effect5", "kt_effect6"};
        // the first (split + 1) monsters get the first type, the rest the second
        int split = Math.abs(random.nextInt()) % 8;
        byte type1;
        byte type2;
        byte effect1;
        byte effect2;
        if (stageId == 9) {
            if (phase == 1) {
                type1 = 6;
                type2 = 6;
                effect1 = 1;
                effect2 = 1;
            } else if (phase == 2) {
                type1 = 7;
                type2 = 7;
                effect1 = 0;
                effect2 = 0;
            } else {
                type1 = 1;
                type2 = 1;
                effect1 = 3;
                effect2 = 3;
            }
        } else if (stageId == 18) {
            effect1 = 0;
            effect2 = 0;
            if (phase == 1) {
                type1 = 0;
                type2 = 0;
            } else if (phase == 2) {
                type1 = 2;
                type2 = 2;
            } else {
                type1 = 3;
                type2 = 3;
            }
        } else {
            type1 = mapSpawn[stageId - 1][6][0];
            type2 = mapSpawn[stageId - 1][6][1];
            effect1 = mapSpawn[stageId - 1][7][0];
            effect2 = mapSpawn[stageId - 1][7][1];
        }
        // The old array is dropped before the new one is built, as loadMap does with its own
        // fields, so both do not stay alive at once.
        monsters = null;
        monsters = new Character[6];
        int placed = 0;
        int spawnIdx = 0;
        for (int j = 0; j < monsters.length; j++) {
            byte m;
            // Post-increment compares the count before this monster. placed therefore equals j,
            // and monster j is type1 exactly when j <= split.
            if (placed++ <= split) {
                m = type1;
            } else {
                m = type2;
            }
            // Spawn points are stored in 24 px tile units; a point {4, 3, dir} becomes map
            // position (96, 72).
            int spawnX = mapSpawn[stageId - 1][spawnIdx][0] * 24;
            int spawnY = mapSpawn[stageId - 1][spawnIdx][1] * 24;
            byte spawnDir = mapSpawn[stageId - 1][spawnIdx++][2];
            // Monster type m indexes the speed table, names the animation "monster" + (m + 1) and
            // picks the monsterStats row used by createMonster.
            monsters[j] = new Character(spawnX, spawnY, 24, 24, monsterSpeeds[m],
                    loader.loadAnimation("monster" + (m + 1)), createMonster(m), spawnDir, m);
        }
        try {
            // Slots 8 to 11 are cleared first so the previous stage's images can be freed before
            // the new ones load.
            images[8] = null;
            images[9] = null;
            images[10] = null;
            images[11] = null;
            images[8] = Image.createImage("/" + monsterNames[type1] + ".png");
            images[9] = Image.createImage("/" + monsterNames[type2] + ".png");
            images[10] = Image.createImage("/" + effectNames[effect1] + ".png");
            images[11] = Image.createImage("/" + effectNames[effect2] + ".png");
            // The twelve hashes follow the same order as images slots 0 to 11, so Character
            // receives one key per slot.
            Character.setImageKeys(hashAll(new String[]{"zhujiao", "jian", "bujian", "zi", "logo", "sa",
                    "kt_effect2", "kt_effect3", monsterNames[type1], monsterNames[type2], effectNames[effect1],
                    effectNames[effect2]}));
        } catch (Exception e) {
            System.out.print("Can not load images.");
        }
    }

    /**
     * Computes h = h*33 + char for each character, starting from 0; overflow wraps silently in int
     * arithmetic. For example, "ab" gives 97, then 97*33 + 98 = 3299.
     */
    public static int hashString(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = (h << 5) + h + (s.charAt(i) & 0xFFFF);
        }
        return h;
    }

    /**
     * Returns hashString of each input, in the same order.
     */
    private static int[] hashAll(String[] strings) {
        int[] hashes = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            hashes[i] = hashString(strings[i]);
        }
        return hashes;
    }

    /**
     * Loads the fixed images and all loader tables, builds the name tables, and checks whether a
     * save exists. No hero or map exists yet; those are made by newGame.
     */
    public GameCanvas() {
        try {
            // Slots 8 to 11 stay empty here and are filled by loadStage.
            images = new Image[15];
            images[0] = Image.createImage("/zhujiao.png");
            images[1] = Image.createImage("/jian.png");
            images[2] = Image.createImage("/bujian.png");
            images[3] = Image.createImage("/zi.png");
            images[4] = Image.createImage("/logo.png");
            images[5] = Image.createImage("/sa.png");
            images[6] = Image.createImage("/kt_effect2.png");
            images[7] = Image.createImage("/kt_effect3.png");
            images[12] = Image.createImage("/tubiao.png");
            images[13] = Image.createImage("/w1.png");
            images[14] = Image.createImage("/name.png");
        } catch (Exception e) {
            System.out.print("Can not load images.");
        }
        // The text box is sized by the line height of the large proportional font used for dialog
        // pages.
        textBox = new TextBox(font.getHeight());
        random = new Random(System.currentTimeMillis());
        loader = new MapLoader();
        tileCodes = loader.loadTileTypes();
        monsterStats = loader.loadMonsterStats();
        loader.loadPortals();
        pieceStats = loader.loadPieceStats();
        bowStats = loader.loadBowStats();
        // Frame set 10 describes the pieces of images[2] used for panels and pause-menu corners.
        frames = loader.loadFrames(10);
        jianAnim = loader.loadAnimation("jian");
        effect2Anim = loader.loadAnimation("kt_effect2");
        effect3Anim = loader.loadAnimation("kt_effect3");
        effect4Anim = loader.loadAnimation("kt_effect4");
        effect5Anim = loader.loadAnimation("kt_effect5");
        effect6Anim = loader.loadAnimation("kt_effect6");
        effects = new EffectManager();
        materialNames = new String[]{"\u67d4\u4e1d", "\u9e7f\u76ae", "\u725b\u76ae", "\u9ec4\u94dc",
                "\u539f\u91ce\u4e4b\u821e", "\u5723\u8bd7\u4e4b\u7ae0", "\u54c0\u4f24", "\u5f00\u819b\u624b",
                "\u5996\u59ec", "\u9634\u8c32", "\u6df7\u4e71\u4e4b\u6ce3", "\u6f58\u591a\u62c9"};
        bowNames = new String[]{"\u6728\u5f13", "\u85e4\u5f13", "\u590d\u5408\u5f13", "\u56db\u7ffc\u5f13",
                "\u8a93\u8a00\u4e4b\u5f13", "\u6697\u9ed1\u4e4b\u5f13", "\u5e38\u80dc\u4e4b\u5f13",
                "\u56de\u98ce\u4e4b\u5f13", "\u5de8\u87d2\u4e4b\u7259", "\u5927\u5730\u4e4b\u5f13",
                "\u6697\u6708\u5f13", "\u897f\u62c9\u8d5b\u65af\u5f13", "\u5996\u5deb\u5de8\u5f13",
                "\u70bc\u72f1\u4ea1\u7075\u5f13", "\u8840\u9b49\u9b4d\u5f13", "\u5e7d\u51a5\u7ad6\u7434",
                "\u6551\u8d4e", "\u897f\u591a\u4e4b\u5f13", "\u535c\u5e93\u7684\u5486\u54ee"};
        partNames = new String[]{"\u6b66:", "\u76d4:", "\u7532:", "\u81c2:", "\u817f:"};
        // per map: six spawn points {column, row, direction}, then the two monster types and the two effect types
        mapSpawn = new byte[][][]{
                {{4, 3, 4}, {3, 6, 1}, {9, 5, 3}, {8, 9, 3}, {5, 11, 1}, {10, 11, 3}, {1, 7}, {3, 0}},
                {{5, 3, 3}, {2, 7, 4}, {5, 8, 2}, {2, 12, 3}, {7, 13, 3}, {12, 8, 4}, {7, 1}, {0, 3}},
                {{7, 11, 3}, {9, 9, 1}, {12, 6, 3}, {12, 3, 3}, {7, 4, 1}, {4, 6, 1}, {1, 0}, {3, 0}},
                {{11, 6, 1}, {11, 11, 3}, {3, 11, 1}, {2, 3, 1}, {3, 7, 4}, {7, 6, 4}, {0, 1}, {0, 3}},
                {{11, 12, 3}, {4, 12, 4}, {4, 8, 3}, {5, 4, 4}, {12, 3, 1}, {9, 8, 3}, {0, 2}, {0, 0}},
                {{3, 4, 3}, {11, 3, 4}, {4, 8, 4}, {10, 8, 3}, {3, 12, 3}, {10, 11, 4}, {0, 2}, {0, 0}},
                {{10, 11, 3}, {3, 12, 4}, {3, 6, 1}, {9, 2, 1}, {7, 7, 4}, {10, 8, 2}, {0, 2}, {0, 0}},
                {{2, 9, 3}, {2, 1, 3}, {9, 1, 2}, {7, 7, 1}, {9, 11, 4}, {6, 7, 3}, {2, 3}, {0, 0}},
                {{6, 3, 1}, {7, 1, 1}, {11, 3, 3}, {8, 3, 1}, {3, 3, 3}, {7, 5, 4}, {2, 3}, {0, 0}},
                {{12, 9, 1}, {12, 5, 2}, {12, 1, 3}, {5, 3, 3}, {8, 8, 4}, {6, 8, 1}, {2, 3}, {0, 0}},
                {{7, 2, 1}, {9, 2, 1}, {10, 1, 1}, {2, 3, 1}, {1, 4, 1}, {3, 6, 1}, {4, 4}, {2, 2}},
                {{3, 5, 1}, {7, 4, 1}, {9, 4, 1}, {5, 4, 1}, {1, 4, 1}, {11, 4, 1}, {5, 4}, {2, 3}},
                {{8, 4, 1}, {5, 6, 3}, {4, 9, 3}, {9, 8, 2}, {10, 6, 3}, {7, 6, 4}, {6, 6}, {1, 1}},
                {{5, 10, 1}, {6, 10, 1}, {9, 8, 1}, {10, 8, 1}, {13, 6, 1}, {12, 6, 1}, {5, 4}, {2, 3}},
                {{10, 4, 1}, {7, 2, 4}, {6, 5, 2}, {4, 9, 1}, {7, 12, 3}, {11, 6, 2}, {7, 6}, {0, 1}},
                {{10, 7, 1}, {9, 3, 2}, {2, 6, 3}, {5, 3, 3}, {5, 11, 2}, {9, 11, 1}, {7, 6}, {0, 1}},
                {{4, 5, 1}, {2, 7, 3}, {6, 9, 4}, {8, 12, 3}, {8, 3, 1}, {11, 6, 2}, {6, 7}, {1, 0}},
                {{5, 3, 3}, {8, 3, 2}, {11, 5, 1}, {10, 9, 3}, {8, 11, 3}, {4, 7, 3}, {6, 7}, {1, 0}}};
        mapNames = new String[]{"\u8352\u829c\u4e4b\u573001", "\u8352\u829c\u4e4b\u573002",
                "\u8352\u829c\u4e4b\u573003", "\u8352\u829c\u4e4b\u573004", "\u51a5\u754c\u4e4b\u95e801",
                "\u51a5\u754c\u4e4b\u95e802", "\u51a5\u754c\u4e4b\u95e803", "\u51a5\u754c\u4e4b\u95e804",
                "\u51a5\u754c\u4e4b\u95e806", "\u51a5\u754c\u4e4b\u95e805", "\u541f\u5531\u7684\u98ce\u743401",
                "\u541f\u5531\u7684\u98ce\u743402", "\u541f\u5531\u7684\u98ce\u743404",
                "\u541f\u5531\u7684\u98ce\u743403", "\u6b7b\u6d77\u6c99\u6f2003", "\u6b7b\u6d77\u6c99\u6f2002",
                "\u6b7b\u6d77\u6c99\u6f2001", "\u5ca9\u6d46\u7981\u5730"};
        // Read once here. saveGame and drawWelcome set hasSave again later, and the main menu uses
        // it to choose between 4 and 5 entries.
        hasSave = hasSaveData();
    }

    /**
     * Builds monster stats from one monsterStats row, by column. Hard mode adds 45 levels, sets
     * attack to (a + 200)*2, doubles defense and sets hp to v*10 + 1000. For example, attack 20
     * becomes 440 and hp 50 becomes 1500.
     */
    private Player createMonster(int monsterType) {
        int level = monsterStats[monsterType][6];
        int hp = monsterStats[monsterType][3];
        int attack = monsterStats[monsterType][1];
        int defense = monsterStats[monsterType][2];
        int exp = monsterStats[monsterType][4];
        int gold = monsterStats[monsterType][5];
        int movingSpeed = monsterStats[monsterType][9];
        int mpHp = monsterStats[monsterType][7];
        int attackRange = monsterStats[monsterType][8];
        int manipulation = monsterStats[monsterType][0];
        if (hardMode != 0) {
            level += 45;
            attack = (attack + 200) * 2;
            defense *= 2;
            hp = hp * 10 + 1000;
        }
        return new Player(level, 0, 0, 0, 0, 0, 0, hp, hp, 0, attack, 0, 0, defense, exp, gold,
                movingSpeed, mpHp, attackRange, 0, 0, 0, 0, manipulation, 0, 1, 1, 1, 1, 1, 0, 0, 0, 3);
    }

    /**
     * Starts the loop thread only on the first call; later calls do nothing while thread is set.
     */
    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Maps one key code to one bit. The negative codes share a bit with the keypad digit that
     * moves the same way, so -1 and 2 both give 4 (up), -2 and 8 give 256 (down), -3 and 4 give 16
     * (left), -4 and 6 give 64 (right), and -5 and 5 give 32 (fire). -6 gives 4096 and -7 gives
     * 8192, used as open and back. Unknown codes give 0.
     */
    private static int keyToMask(int code) {
        int keyStatusMask = 0;

        switch (code) {
            case -5:
            case KEY_NUM5:
                keyStatusMask = 32;
                break;

            case -2:
            case KEY_NUM8:
                keyStatusMask = 256;
                break;

            case -3:
            case KEY_NUM4:
                keyStatusMask = 16;
                break;

            case -4:
            case KEY_NUM6:
                keyStatusMask = 64;
                break;

            case -1:
            case KEY_NUM2:
                keyStatusMask = 4;
                break;

            case -6:
                keyStatusMask = 4096;
                break;

            case -7:
                keyStatusMask = 8192;
                break;

            case KEY_STAR:
                keyStatusMask = 1024;
                break;

            case KEY_POUND:
                keyStatusMask = 2048;
                break;

            case KEY_NUM0:
                keyStatusMask = 1;
                break;

            case KEY_NUM1:
                keyStatusMask = 2;
                break;

            case KEY_NUM3:
                keyStatusMask = 8;
                break;

            case KEY_NUM7:
                keyStatusMask = 128;
                break;

            case KEY_NUM9:
                keyStatusMask = 512;
                break;
            default:
                break;
        }

        return keyStatusMask;
    }

    /**
     * Overwrites keyState, so pressing a second key drops the first, and an unmapped key clears
     * it. Presses are dropped while inputLockTime is positive.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLockTime > 0L) {
            return;
        }
        keyState = keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (inputLockTime > 0L) {
            return;
        }
        keyState = keyToMask(keyCode);
    }

    /**
     * If a frame has already seen the key, its bit is cleared at once. Otherwise the release is
     * queued in keyReleasedMask and keyState is cleared at the end of the next paint, so the tap
     * acts for exactly one frame.
     */
    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((prevKeys & mask) != 0) {
            keyState &= ~mask;
            return;
        }
        keyReleasedMask |= mask;
    }

    /**
     * Clears all key state as well, so a key held during a new game's start does not carry into
     * play.
     */
    private static void setInputLock(long timeMs) {
        inputLockTime = timeMs;
        prevKeys = 0;
        keyEdge = 0;
        keyState = 0;
    }

    /**
     * Clears the key state when the canvas is hidden, so no key stays set when it is shown again.
     */
    public final void hideNotify() {
        prevKeys = 0;
        keyState = 0;
        keyEdge = 0;
    }

    public final void showNotify() {
    }

    /**
     * Runs once per loop frame. It works out keyEdge, handles input for the current screen, then
     * draws the screen as it stands after that input. A screen change made by input is therefore
     * drawn in the same frame.
     */
    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        g.setFont(font);
        g.setColor(16777215);
        // Clears the full 176 x 208 screen in white before any screen draws.
        g.fillRect(0, 0, 176, 208);
        // Bits down now but not last frame. For example, prevKeys 0 and keyState 32 give keyEdge
        // 32 on the first frame only.
        keyEdge = ~prevKeys & keyState;
        prevKeys = keyState;

        switch (screen) {
            case 0: {
                // Both flags are rebuilt from the held key each frame, so releasing a key stops
                // movement and firing on the next frame.
                moving = false;
                actionHeld = false;
                heroDir = hero.getDirection();
                int mapScrollX = map.getOffsetX();
                int mapScrollY = map.getOffsetY();
                int mapWidth = map.getWidth();
                int mapHeight = map.getHeight();
                heroX = hero.getX();
                heroY = hero.getY();
                // Hero position on screen, since offsets are zero or negative. The centre lines x
                // 88 and y 104 decide whether the map scrolls or the hero walks.
                heroScreenX = heroX + mapScrollX;
                heroScreenY = heroY + mapScrollY;
                scrollX = mapScrollX;
                scrollY = mapScrollY;
                // Compares the whole held mask, which holds at most one key, so diagonal movement
                // cannot happen.
                switch (prevKeys) {
                    case 4:
                        heroDir = 2;
                        if (heroScreenY <= 104 && mapScrollY != 0) {
                            // Scroll up only when the hero is at or above centre and the map is
                            // not at its top edge. An offset of -4 would become +2, above 0, so it
                            // stays at -4.
                            scrollY = mapScrollY + 6 > 0 ? mapScrollY : mapScrollY + 6;
                        }
                        // The hero cannot move above map y 0; a step from y 4 to -2 is refused and
                        // y stays 4.
                        heroY = heroY - 6 >= 0 ? heroY - 6 : heroY;
                        moving = true;
                        break;

                    case 16:
                        heroDir = 3;
                        if (heroScreenX <= 88 && mapScrollX != 0) {
                            scrollX = mapScrollX + 6 > 0 ? mapScrollX : mapScrollX + 6;
                        }
                        heroX = heroX - 6 >= 0 ? heroX - 6 : heroX;
                        moving = true;
                        break;

                    case 32:
                        actionHeld = true;
                        break;

                    case 64:
                        heroDir = 4;
                        // Scroll right only when at least 6 px of map remain past the right screen
                        // edge. With a 336 px map the lowest offset is 176 - 336 = -160.
                        if (heroScreenX >= 88 && mapScrollX - 6 >= 176 - mapWidth) {
                            scrollX = mapScrollX - 6 < 176 - mapWidth ? mapScrollX : mapScrollX - 6;
                        }
                        // Keeps the hero's 12 px body inside the map width. With width 336 the
                        // hero x stops below 324.
                        heroX = heroX + 6 < mapWidth - 12 ? heroX + 6 : heroX;
                        moving = true;
                        break;

                    case 256:
                        heroDir = 1;
                        if (heroScreenY >= 104 && mapScrollY - 6 >= 208 - mapHeight) {
                            scrollY = mapScrollY - 6 < 208 - mapHeight ? mapScrollY : mapScrollY - 6;
                        }
                        // Bottom limit is map height minus the 24 px body height.
                        heroY = heroY + 6 < mapHeight - 24 ? heroY + 6 : heroY;
                        moving = true;
                        break;

                    // Setting paused freezes the world: drawGame skips moveCamera and effect
                    // updates while it is set, and draws the corner menu instead.
                    case 4096:
                        paused = true;
                        screen = 1;
                        pauseMenuItem = 2;
                        break;

                    default:
                        break;
                }
                // Key 1 on a new press uses one potion of the chosen size. For example, hp 200 of
                // maxHp 400 with a large potion gives min(500, 400) = 400.
                if ((keyEdge & 2) != 0) {
                    Player player = hero.getStats();
                    switch (player.potionType) {
                        case 1:
                            if (player.largePotions > 0) {
                                player.largePotions--;
                                player.hp = player.hp + 300 > player.maxHp ? player.maxHp : player.hp + 300;
                            }
                            break;

                        case 2:
                            if (player.mediumPotions > 0) {
                                player.mediumPotions--;
                                player.hp = player.hp + 150 > player.maxHp ? player.maxHp : player.hp + 150;
                            }
                            break;

                        case 3:
                            if (player.smallPotions > 0) {
                                player.smallPotions--;
                                player.hp = player.hp + 50 > player.maxHp ? player.maxHp : player.hp + 50;
                            }
                            break;

                        default:
                            break;
                    }
                    // Leaves the screen switch, so the map-toggle check below is skipped in that
                    // frame.
                    break;
                }
                // Key 3 on a new press shows or hides the minimap.
                if ((keyEdge & 8) != 0) {
                    showMap = !showMap;
                }
                break;
            }

            case 1:
                // Pause screen 1: the arrows pick a corner (up 2, down 1, left 3, right 4) to
                // match drawCorners' layout, and back resumes play.
                switch (keyEdge) {
                    case 4:
                        pauseMenuItem = 2;
                        break;

                    case 16:
                        pauseMenuItem = 3;
                        break;

                    case 32:
                    case 4096:
                        // For example, the default corner 2 opens screen 3.
                        screen = pauseMenuItem + 1;
                        pauseCursor = 1;
                        menuCursor = 1;
                        break;

                    case 64:
                        pauseMenuItem = 4;
                        break;

                    case 256:
                        pauseMenuItem = 1;
                        break;

                    case 8192:
                        paused = false;
                        screen = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (keyEdge) {
                    case 4:
                        // Up wraps from entry 1 to entry 4; down, further below, wraps from 4 to
                        // 1.
                        pauseCursor = pauseCursor - 1 > 0 ? pauseCursor - 1 : 4;
                        break;

                    case 32:
                    case 4096:
                        switch (pauseCursor) {
                            case 1:
                                // Saving shows the confirmation that drawPauseMenu times out after
                                // about 11 frames.
                                saveGame();
                                showSaved = true;
                                break;

                            case 2:
                                if (showMap) {
                                    showMap = false;
                                    break;
                                }
                                showMap = true;
                                break;

                            case 3:
                                // Returns to the start map. The offsets are copied back into
                                // scrollX and scrollY so the next frame's proposed offsets begin
                                // from the new map's camera.
                                loadMap(startMap, alignToSix(startX), alignToSix(startY));
                                scrollX = map.getOffsetX();
                                scrollY = map.getOffsetY();
                                paused = false;
                                screen = 0;
                                specialMap = false;
                                heroDir = 1;
                                break;

                            case 4:
                                // Goes to the main menu with the splash image reloaded on the next
                                // draw, because splashFrame is 1.
                                screen = 29;
                                introMenuItem = 1;
                                splashFrame = 1;
                                paused = false;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 256:
                        pauseCursor = pauseCursor + 1 > 4 ? 1 : pauseCursor + 1;
                        break;

                    case 8192:
                        screen = 1;
                        showSaved = false;
                        break;

                    default:
                        break;
                }
                break;

            case 3:
                switch (keyEdge) {
                    case 4:
                        // Six rows wrap: up from 1 goes to 6, and down from 6 goes to 1.
                        equipMenuItem = equipMenuItem - 1 > 0 ? equipMenuItem - 1 : 6;
                        break;

                    case 32:
                    case 4096:
                        if (equipMenuItem == 6) {
                            // cycle the potion used by the quick-use key
                            Player player = hero.getStats();
                            // Cycles 1, 2, 3, then back to 1. Any other value is left unchanged.
                            if (player.potionType == 1) {
                                player.potionType = 2;
                                break;
                            }
                            if (player.potionType == 2) {
                                player.potionType = 3;
                                break;
                            }
                            if (player.potionType == 3) {
                                player.potionType = 1;
                            }
                            break;
                        }
                        // Rows 1 to 5 open equipment screen 6 for the slot equipMenuItem names,
                        // starting on page 1.
                        screen = 6;
                        itemPage = 1;
                        menuCursor = 1;
                        break;

                    case 256:
                        equipMenuItem = equipMenuItem + 1 > 6 ? 1 : equipMenuItem + 1;
                        break;

                    case 8192:
                        screen = 1;
                        equipMenuItem = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 4:
                switch (keyEdge) {
                    case 8192:
                        screen = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 5:
                switch (keyEdge) {
                    case 4:
                        menuCursor = menuCursor - 1 > 0 ? menuCursor - 1 : 3;
                        break;

                    case 32:
                    case 4096: {
                        // Spends one stat point on the stat under the cursor; with no points left
                        // nothing changes.
                        Player player = hero.getStats();
                        if (player.statPoints > 0) {
                            player.statPoints--;
                            if (menuCursor == 1) {
                                player.strength++;
                                // Adds only the change in strength/5. From 9 to 10, attack gains
                                // 10/5 - 9/5 = 1 and defense gains 10*6/10 - 9*6/10 = 1.
                                player.attack = player.attack - (player.strength - 1) / 5 + player.strength / 5;
                                player.defense = player.defense - (player.strength - 1) * 6 / 10
                                        + player.strength * 6 / 10;
                            } else if (menuCursor == 2) {
                                player.agility++;
                                // Attack is rebuilt from scratch here. With agility 30 and
                                // strength 10 it is 30/3 + 1*1 + 10/5 = 13, and bow columns 2 and
                                // 1 then set the max and min. For example, bow min 40 with agility
                                // 35 adds 40*35/350 = 4.
                                player.attack = player.agility / 3 + player.agility / 30 * (player.agility / 30)
                                        + player.strength / 5;
                                player.maxAttack = player.attack + bowStats[player.bow][2];
                                player.minAttack = player.attack + bowStats[player.bow][1] * player.agility / 350;
                                player.maxHitRate = player.level + player.agility * 35 / 10;
                                player.hitRate = player.maxHitRate;
                            } else {
                                player.vitality++;
                                // Only the maximum rises; current hp stays the same. Level 5 with
                                // vitality 20 gives (4 + 20)*5 = 120.
                                player.maxHp = (player.level - 1 + player.vitality) * 5;
                            }
                        }
                        break;
                    }

                    case 256:
                        menuCursor = menuCursor + 1 > 3 ? 1 : menuCursor + 1;
                        break;

                    case 8192:
                        screen = 1;
                        break;

                    default:
                        break;
                }
                break;

            case 6:
                buyPressed = false;
                switch (keyEdge) {
                    case 4:
                        // maxCursor and pageCount come from drawAttributes in the previous frame,
                        // so the wrap always uses the list as last drawn.
                        menuCursor = menuCursor - 1 > 0 ? menuCursor - 1 : maxCursor;
                        break;

                    case 16:
                        itemPage = itemPage - 1 > 0 ? itemPage - 1 : pageCount;
                        menuCursor = 1;
                        break;

                    case 32:
                    case 4096:
                        buyPressed = true;
                        break;

                    case 64:
                        itemPage = itemPage + 1 > pageCount ? 1 : itemPage + 1;
                        menuCursor = 1;
                        break;

                    case 256:
                        menuCursor = menuCursor + 1 > maxCursor ? 1 : menuCursor + 1;
                        break;

                    case 8192:
                        screen = 3;
                        break;

                    default:
                        break;
                }
                break;

            // Location menu: each of the three entries loads a fixed map and position, then copies
            // the new camera offsets into scrollX and scrollY.
            case 19:
                switch (keyEdge) {
                    case 4:
                        menuCursor = menuCursor - 1 > 0 ? menuCursor - 1 : 3;
                        break;

                    case 32:
                    case 4096:
                        if (menuCursor == 1) {
                            loadMap(17, 312, 168);
                            heroDir = 3;
                        } else if (menuCursor == 2) {
                            loadMap(1, 312, 288);
                            heroDir = 3;
                        } else {
                            loadMap(5, 264, 312);
                            heroDir = 2;
                        }
                        scrollX = map.getOffsetX();
                        scrollY = map.getOffsetY();
                        screen = 0;
                        menuCursor = 1;
                        break;

                    case 256:
                        menuCursor = menuCursor + 1 > 3 ? 1 : menuCursor + 1;
                        break;

                    // Back returns to trade screen 24 with its three entries.
                    case 8192:
                        screen = 24;
                        menuCursor = 1;
                        maxCursor = 3;
                        break;

                    default:
                        break;
                }
                break;

            // Difficulty screen, reached when the save says the game was finished. hardMode is set
            // before newGame, so the rebuilt monsters use it. loadGame then replaces the fresh
            // hero and items with the saved ones.
            case 21:
                switch (keyEdge) {
                    case 4:
                        menuCursor = menuCursor - 1 > 0 ? menuCursor - 1 : 2;
                        break;

                    case 32:
                    case 4096:
                        if (menuCursor == 1) {
                            hardMode = 0;
                        } else {
                            hardMode = 1;
                        }
                        menuCursor = 1;
                        itemPage = 1;
                        newGame();
                        loadGame();
                        screen = 0;
                        break;

                    case 256:
                        menuCursor = menuCursor + 1 > 2 ? 1 : menuCursor + 1;
                        break;

                    default:
                        break;
                }
                break;

            // Any new key press starts the loading count in drawLoading by setting timer to 15.
            case 22:
                if (keyEdge != 0) {
                    timer = 15;
                }
                break;

            case 24:
                switch (keyEdge) {
                    case 4:
                        menuCursor = menuCursor - 1 > 0 ? menuCursor - 1 : maxCursor;
                        break;

                    case 32:
                    case 4096:
                        // Trade entries: 1 buys (screen 25), 2 sells (screen 26) and 3 opens the
                        // location menu (screen 19).
                        if (menuCursor == 1) {
                            screen = 25;
                        } else if (menuCursor == 2) {
                            screen = 26;
                        } else {
                            screen = 19;
                        }
                        menuCursor = 1;
                        itemPage = 1;
                        break;

                    case 256:
                        menuCursor = menuCursor + 1 > maxCursor ? 1 : menuCursor + 1;
                        break;

                    case 8192:
                        screen = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 25:
            case 26:
                // Cleared every frame before the switch, so one confirm press acts on exactly one
                // frame of drawShopBuy or drawShopSell.
                buyPressed = false;
                switch (keyEdge) {
                    case 4:
                        menuCursor = menuCursor - 1 > 0 ? menuCursor - 1 : maxCursor;
                        break;

                    case 16:
                        itemPage = itemPage - 1 > 0 ? itemPage - 1 : pageCount;
                        menuCursor = 1;
                        break;

                    case 32:
                    case 4096:
                        buyPressed = true;
                        break;

                    case 64:
                        itemPage = itemPage + 1 > pageCount ? 1 : itemPage + 1;
                        menuCursor = 1;
                        break;

                    case 256:
                        menuCursor = menuCursor + 1 > maxCursor ? 1 : menuCursor + 1;
                        break;

                    case 8192:
                        screen = 24;
                        menuCursor = 1;
                        maxCursor = 3;
                        break;

                    default:
                        break;
                }
                break;

            case 27:
            case 28:
            case 31:
                switch (keyEdge) {
                    case 4:
                    case 16:
                        // Text pages clamp at 1 and at maxPage instead of wrapping.
                        dialogIndex = dialogIndex - 1 > 0 ? dialogIndex - 1 : 1;
                        break;

                    case 64:
                    case 256:
                        dialogIndex = dialogIndex + 1 > maxPage ? maxPage : dialogIndex + 1;
                        break;

                    case 8192:
                        screen = 29;
                        // Back returns to the main menu and closes the text box.
                        textBox.close();
                        break;

                    default:
                        break;
                }
                break;

            case 29: {
                // With a save, "continue" is inserted as entry 2, so entries 3 to 5 do what
                // entries 2 to 4 do without one.
                int introMenuCount;
                if (hasSave) {
                    introMenuCount = 5;
                } else {
                    introMenuCount = 4;
                }
                switch (keyEdge) {
                    case 16:
                        introMenuItem = introMenuItem - 1 < 1 ? introMenuCount : introMenuItem - 1;
                        break;

                    case 32:
                    case 4096:
                        switch (introMenuItem) {
                            case 1:
                                screen = 22;
                                dialogIndex = 1;
                                // Section 3 of "/test.txt" is laid out and paged on screen 22
                                // until any key starts the game.
                                textBox.load("/test.txt", 3);
                                textBox.layout(font, 1, 161, 188);
                                break;

                            case 2:
                                if (hasSave) {
                                    // With a save, this loads it through checkContinue; without
                                    // one, entry 2 shows text section 0.
                                    checkContinue();
                                    break;
                                }
                                screen = 28;
                                dialogIndex = 1;
                                textBox.load("/test.txt", 0);
                                textBox.layout(font, 1, 161, 188);
                                break;

                            case 3:
                                if (hasSave) {
                                    screen = 28;
                                    dialogIndex = 1;
                                    textBox.load("/test.txt", 0);
                                    textBox.layout(font, 1, 161, 188);
                                    break;
                                }
                                screen = 31;
                                dialogIndex = 1;
                                textBox.load("/test.txt", 1);
                                textBox.layout(font, 3, 161, 188);
                                break;

                            case 4:
                                if (hasSave) {
                                    screen = 31;
                                    dialogIndex = 1;
                                    textBox.load("/test.txt", 1);
                                    textBox.layout(font, 3, 161, 188);
                                    break;
                                }
                                dialogIndex = 1;
                                // The last entry shows text section 4 on quit screen 32, which
                                // ends the app after its timer runs out.
                                screen = 32;
                                textBox.load("/test.txt", 4);
                                textBox.layout(font, 3, 161, 188);
                                break;

                            case 5:
                                dialogIndex = 1;
                                screen = 32;
                                textBox.load("/test.txt", 4);
                                textBox.layout(font, 3, 161, 188);
                                break;

                            default:
                                break;
                        }
                        break;

                    case 64:
                        introMenuItem = introMenuItem + 1 > introMenuCount ? 1 : introMenuItem + 1;
                        break;

                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }

        switch (screen) {
            case 0:
            case 1:
                drawGame(g);
                break;

            case 2:
                drawPauseMenu(g);
                break;

            case 3:
                drawPlayerStatus(g);
                break;

            case 4:
                drawCharacterInfo(g);
                break;

            case 5:
                drawStats(g);
                break;

            case 6:
                drawAttributes(g);
                break;

            case 19:
                drawLocationMenu(g);
                break;

            case 20:
                drawWelcome(g);
                break;

            case 21:
                drawDifficulty(g);
                break;

            case 22:
                drawLoading(g);
                break;

            case 23:
                drawRetry(g);
                break;

            case 24:
                drawTrade(g);
                break;

            case 25:
                drawShopBuy(g);
                break;

            case 26:
                drawShopSell(g);
                break;

            case 28:
                drawDialog(g);
                break;

            case 29:
                drawMainMenu(g);
                break;

            case 30:
                drawSplash(g);
                break;

            case 31:
                drawDialogWide(g);
                break;

            case 32:
                drawQuit(g);
                break;

            default:
                break;
        }
        // A release that no frame had seen clears the whole key state here, after this frame has
        // acted on the press.
        if (keyReleasedMask != 0) {
            keyState = 0;
        }
        keyReleasedMask = 0;
        painting = false;
    }

    /**
     * Shows text page dialogIndex while exitTimer counts down. After 17 frames (about two seconds)
     * it stops the loop, blocks further painting and destroys the app.
     */
    private void drawQuit(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        maxPage = textBox.getPageCount();
        textBox.draw(g, dialogIndex, 7, 10);
        if (exitTimer-- < 0) {
            quit = true;
            painting = true;
            KTMobileMain.instance.destroyApp(true);
        }
    }

    /**
     * serviceRepaints makes the loop wait until paint has finished, so each loop pass measures one
     * full frame.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Fixed-rate loop: each pass paints, then sleeps out the rest of 120 ms. A 45 ms frame sleeps
     * 75 ms, and a slower frame does not sleep. Exceptions are printed and the loop continues
     * until quit is set.
     */
    public final void run() {
        while (!quit) {
            try {
                frameStart = System.currentTimeMillis();
                if (inputLockTime > 0L) {
                    inputLockTime--;
                }
                repaintNow();
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < 120L) {
                    Thread.sleep(120L - frameTime);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void drawLocationMenu(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        g.drawString("\u9009\u62e9\u5730\u70b9", 58, 20, 20);
        g.drawString("\u6b7b\u6d77\u6c99\u6f20", 58, 60, 20);
        g.drawString("\u8352\u829c\u4e4b\u5730", 58, 85, 20);
        g.drawString("\u51a5\u754c\u4e4b\u95e8", 58, 110, 20);
        // Cursor rows sit 25 px apart, matching the three entries drawn at y 60, 85 and 110.
        drawCursor(g, 270, 35, 62 + (menuCursor - 1) * 25);
    }

    /**
     * End screen after the last boss wave. After 17 frames it saves (recording gameEnded), resets
     * the play overlays and returns to the main menu.
     */
    private void drawWelcome(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        String welcomeText = "\u606d\u559c\u4f60\u6765\u5230\u8fd9\u91cc";
        Font currentFont = g.getFont();
        g.drawString(welcomeText, (176 - currentFont.stringWidth(welcomeText)) / 2, 69, 20);
        String storyText = "\u7ee7\u7eed\u66f4\u5927\u7684\u6311\u6218\u5427";
        g.drawString(storyText, (176 - currentFont.stringWidth(storyText)) / 2, 94, 20);
        if (timer++ > 15) {
            timer = 0;
            saveGame();
            screen = 29;
            introMenuItem = 1;
            splashFrame = 1;
            paused = false;
            hasSave = true;
            showMap = false;
            showLoot = false;
            lootTimer = 0;
            showLevelUp = false;
            showHitEffect = false;
        }
    }

    private void drawDifficulty(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        String difficultyText = "\u6e38\u620f\u96be\u5ea6";
        Font currentFont = g.getFont();
        int baseX = (176 - currentFont.stringWidth(difficultyText)) / 2;
        g.drawString(difficultyText, baseX, 20, 20);
        String easyText = "\u6613";
        int easyX = (176 - currentFont.stringWidth(easyText)) / 2;
        g.drawString(easyText, easyX, 60, 20);
        g.drawString("\u96be", easyX, 85, 20);
        int cursorX = easyX - 18;
        drawCursor(g, 270, cursorX, 62 + (menuCursor - 1) * 25);
    }

    /**
     * Before a key press it shows text page dialogIndex with a prompt that blinks every third
     * frame. A key sets timer to 15; the loading text is drawn while timer rises to 17, then a new
     * game starts in easy mode.
     */
    private void drawLoading(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        if (timer >= 15) {
            String loadingText = "\u8f7d\u5165\u4e2d...";
            g.drawString(loadingText, (176 - font.stringWidth(loadingText)) / 2, 78, 20);
            timer++;
        } else {
            textBox.draw(g, dialogIndex, 7, 10);
            g.setClip(0, 0, 176, 208);
            String pressText = "\u6309\u4efb\u610f\u952e\u8fdb\u5165";
            int textX = (176 - font.stringWidth(pressText)) / 2;
            if (blinkOn) {
                g.drawString(pressText, textX, 188, 20);
            }
            if (blinkTick++ % 3 == 0) {
                blinkOn = !blinkOn;
            }
        }
        if (timer > 16) {
            timer = 0;
            hardMode = 0;
            newGame();
        }
    }

    /**
     * Transition screen for portals and defeat. The map name is chosen on frame 0 and the map
     * loads on frame 1, so the name is already drawn before the load. The screen returns to play
     * after seven frames.
     */
    private void drawRetry(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        if (timer == 0) {
            if (defeated) {
                // After a defeat the start map is shown and loaded.
                shownMap = startMap;
            } else {
                shownMap = stage.getTargetMap();
            }
        } else if (timer == 1) {
            if (defeated) {
                loadMap(startMap, alignToSix(startX), alignToSix(startY));
            } else {
                loadMap(stage.getTargetMap(), stage.getTargetX(), stage.getTargetY());
            }
        }
        String retryText;
        if (defeated) {
            retryText = "\u4e0d\u8981\u6c14\u9981,\u7ee7\u7eed\u6218\u6597\u5427";
        } else {
            // Map numbers start at 1, so map 11 shows mapNames[10].
            retryText = mapNames[shownMap - 1];
        }
        g.drawString(retryText, (176 - g.getFont().stringWidth(retryText)) / 2, 89, 20);
        if (timer > 5) {
            timer = 0;
            screen = 0;
            if (defeated) {
                defeated = false;
                // The hero is revived only once the new map is in place.
                hero.revive();
            }
        } else {
            timer++;
        }
    }

    /**
     * Treats anything as a 24 x 24 box. It is visible when any part overlaps the 176 x 208 screen
     * after the offset, so x = -20 still counts because -20 + 24 >= 0.
     */
    private static boolean isOnScreen(int x, int y, int offsetX, int offsetY) {
        if (x + offsetX + 24 >= 0 && y + offsetY + 24 >= 0 && x + offsetX < 176 && y + offsetY < 208) {
            return true;
        }
        return false;
    }

    /**
     * Advances the world unless paused, then draws the map, monsters, effects, hero and HUD. Draw
     * order gives depth: monsters above the hero are drawn before him, and those level with or
     * below him after.
     */
    private void drawGame(Graphics g) {
        if (!paused) {
            // The probe point is near the hero's feet and is used for portal checks. For heroX
            // 100, heroY 200 facing left it is (112, 218).
            moveCamera(attackOffsetX(heroX, 12, heroDir), attackOffsetY(heroY, 24, heroDir), heroX, heroY, heroDir);
        }
        map.draw(g);
        int frontCount = 0;
        for (int i = 0; i < visibleMonsters.length; i++) {
            visibleMonsters[i] = -1;
        }
        // monsters above the hero are drawn before him, the others after him
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].getY() < hero.getY()) {
                if (monsters[i].alive && isOnScreen(monsters[i].getX(), monsters[i].getY(), map.getOffsetX(),
                        map.getOffsetY())) {
                    monsters[i].draw(g);
                }
            } else {
                // visibleMonsters has 20 slots, so a 21st entry stops the frame with an exception.
                if (frontCount > 20) {
                    throw new IndexOutOfBoundsException();
                }
                if (monsters[i].alive && isOnScreen(monsters[i].getX(), monsters[i].getY(), map.getOffsetX(),
                        map.getOffsetY())) {
                    visibleMonsters[frontCount] = i;
                    frontCount++;
                }
            }
        }
        if (!paused) {
            // Hits are resolved before effects.update moves the effects, and the returned array
            // tells the manager which effects stay alive.
            boolean[] activeProj = checkEffectHits();
            effects.update(activeProj);
        }
        // Effects are drawn by layer: layer 1 under the hero, and layers 2 and 4 over the monsters
        // in front.
        effects.draw(g, 1);
        hero.draw(g);
        for (int i = 0; i < visibleMonsters.length; i++) {
            int enemy;
            if ((enemy = visibleMonsters[i]) != -1) {
                monsters[enemy].draw(g);
            }
        }
        effects.draw(g, 2);
        effects.draw(g, 4);
        if (paused) {
            drawCorners(g);
        }
        Player player = hero.getStats();
        g.setClip(0, 0, 176, 208);
        g.drawImage(images[4], 10, 10, 20);
        drawSymbol(g, 35, 10, 35);
        drawBar(g, 61, 11);
        // Bars are 34 px at full value. hp 45 of 90 fills 45*34/90 = 17 px.
        drawBar(g, 62, 12, player.hp, player.maxHp, -327424);
        drawSymbol(g, 35, 20, 33);
        drawBar(g, 61, 21);
        drawBar(g, 62, 22, player.exp, player.nextLevelExp, -12566273);
        if (showMap) {
            drawMinimap(g);
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (showLoot) {
            g.drawString("\u83b7\u5f97: ", 5, 30, 20);
            g.drawString(lootMessage, 5, 50, 20);
            lootTimer++;
            // The loot text stays for 13 frames, about 1.5 s.
            if (lootTimer > 12) {
                lootTimer = 0;
                showLoot = false;
            }
        }
        if (showLevelUp) {
            drawLevelUp(g, levelUpCount, hero.getX() + map.getOffsetX(), hero.getY() + map.getOffsetY());
        }
        if (showHitEffect) {
            drawHit(g, hitValue, hitX, hitY);
        }
    }

    /**
     * Tests whether a bw x bh box can occupy (x, y), using only its bottom row y + bh - 1. Facing
     * down or up it checks x and x + bw; facing right it checks x + bw; facing left it checks x.
     * Only tile type 1 passes, and a point outside the map blocks. For example, (30, 48) with a 12
     * x 24 box facing down tests (30, 71) and (42, 71), both in tile (1, 2).
     */
    public static boolean canStep(int x, int y, int direction, int bw, int bh, boolean isHero) {
        int steps = 1;
        boolean canMove = true;
        int checkY = y + (bh - 1);
        switch (direction) {
            case 1:
                steps = 2;
                break;

            case 2:
                steps = 2;
                break;

            case 4:
                x += bw;
                break;

            default:
                break;
        }
        for (int i = 0; i < steps && canMove; i++) {
            int tileX = x / 24;
            int tileY = checkY / 24;
            if (!inMapBounds(tileX, tileY)) {
                canMove = false;
            } else {
                int tileIndex = lookupTile(TileMap.getTileId(tileX, tileY), TileMap.getTileGroup(tileX, tileY));
                // A trade tile (type 6) is reported once, and only for the hero.
                // moveCamera clears canTrigger here and sets it again only after a move that
                // succeeds, so standing against the tile does not fire it every frame.
                if (canTrigger && isHero && tileIndex == 6) {
                    tradeTriggered = true;
                    canTrigger = false;
                }
                canMove = isPassable(tileIndex);
                // The second loop pass, used only when facing down or up, checks the box's right
                // edge.
                x += bw;
            }
        }
        return canMove;
    }

    /**
     * Runs one world step from the proposed hero position (hX, hY): boss-wave progress, portals,
     * firing, collision, movement or knockback, trade, then monster AI. The static map offsets for
     * Character and Projectile are set last so this frame's drawing uses the final camera.
     */
    private void moveCamera(int probeX, int probeY, int hX, int hY, int dir) {
        if (specialMap) {
            int remaining = 0;
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].alive) {
                    remaining++;
                }
            }
            // On map 9 waves 2 and 3 reload stage 9. After the third wave is cleared, 17 more
            // frames pass before map 18 loads. On map 18 the third cleared wave ends the game on
            // screen 20.
            if (remaining == 0) {
                if (currentMap == 9) {
                    if (phase < 3) {
                        phase++;
                        loadStage(9);
                    } else if (bossTimer++ > 15) {
                        // phase is reset before loadMap so the first wave of map 18 is built.
                        // specialMap stays true because only map 9 sets it, so map 18 keeps the
                        // wave logic.
                        phase = 1;
                        bossTimer = 0;
                        loadMap(18, 144, 144);
                        hX = 144;
                        hY = 144;
                        heroX = 144;
                        heroY = 144;
                        scrollX = map.getOffsetX();
                        scrollY = map.getOffsetY();
                    }
                } else if (phase < 3) {
                    phase++;
                    loadStage(18);
                } else {
                    phase = 1;
                    gameEnded = true;
                    screen = 20;
                    specialMap = false;
                }
            }
        }
        // A portal ends the step at once; screen 23 then loads the target map from stage. Portals
        // are off during boss waves.
        if (stage.hitsPortal(probeX, probeY) && !specialMap) {
            screen = 23;
            return;
        }
        if (!hero.isHurt()) {
            fireArrow();
        }
        Character.setMapSize(map.getWidth(), map.getHeight());
        // The hero box is 12 x 24; a live monster overlapping the proposed position also blocks
        // the move.
        boolean canMove = canStep(hX, hY, dir, 12, 24, true);
        if (touchesMonster(hX, hY)) {
            canMove = false;
        }
        hero.setInput(dir, moving, actionHeld);
        // An attacking hero stays in place. A hurt hero is knocked back on every other frame
        // through scrollKnockback.
        if (canMove) {
            if (!hero.isHurt()) {
                if (!hero.isAttacking()) {
                    hero.setPosition(hX, hY);
                    map.setOffset(scrollX, scrollY);
                }
            } else if (toggle) {
                scrollKnockback(hero.getX(), hero.getY(), scrollX, scrollY, map.getWidth(), map.getHeight(),
                        hero.getHurtDirection());
                toggle = false;
            } else {
                toggle = true;
            }
            // Re-arms the trade trigger only after a move that passes the collision check, so
            // moving away and back lets it fire again.
            canTrigger = true;
        } else if (tradeTriggered) {
            screen = 24;
            menuCursor = 1;
            maxCursor = 3;
            tradeTriggered = false;
        }
        updateMonsters(hero.getX(), hero.getY());
        Character.setMapOffset(map.getOffsetX(), map.getOffsetY());
        Projectile.setMapOffset(map.getOffsetX(), map.getOffsetY());
    }

    /**
     * Checks only monsters whose isActive is true, against the hero's 12 x 24 box at the proposed
     * position.
     */
    private boolean touchesMonster(int mapX, int mapY) {
        for (int i = 0; i < monsters.length; i++) {
            Character m;
            if ((m = monsters[i]).isActive() && rectsOverlap(m.getX(), m.getY(), m.getWidth(), m.getHeight(), mapX,
                    mapY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shifts only the map offset, by 4 px in the knockback direction, and only when the hero is
     * past screen centre on that side and the edge still has room. Facing down it needs at least 6
     * px of room.
     */
    private void scrollKnockback(int x, int y, int mx, int my, int mapW, int mapH, int direction) {
        int mapX = x + mx;
        int mapY = y + my;
        switch (direction) {
            case 1:
                if (mapY >= 104 && my - 6 >= 208 - mapH) {
                    my -= 4;
                }
                break;

            case 2:
                if (mapY <= 104 && my + 4 <= 0) {
                    my += 4;
                }
                break;

            case 3:
                if (mapX <= 88 && mx + 4 <= 0) {
                    mx += 4;
                }
                break;

            case 4:
                if (mapX >= 88 && mx - 6 >= 176 - mapW) {
                    mx -= 4;
                }
                break;

            default:
                break;
        }
        map.setOffset(mx, my);
    }

    /**
     * Replaces the whole world for a map: effects are cleared, the tiles and the tile-type grid
     * are rebuilt, stage data is loaded, the camera is centred on the target, the hero is placed
     * and reset, and six new monsters are spawned. The hero must already exist, so newGame creates
     * it first.
     */
    private void loadMap(int nextMap, int targetX, int targetY) {
        effects.clear();
        map = null;
        stage = null;
        if (nextMap == 9) {
            specialMap = true;
            phase = 1;
        }
        currentMap = nextMap;
        map = loader.loadMap(nextMap, loadMapImages(nextMap));
        int w = TileMap.getColumns();
        int h = TileMap.getRows();
        tileTypes = null;
        tileTypes = new int[h][w];
        // Fills the grid with lookupTile for each cell, using the columns and rows read after
        // loader.loadMap, so drawMinimap can colour cells without searching again.
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                tileTypes[row][col] = lookupTile(TileMap.getTileId(col, row), TileMap.getTileGroup(col, row));
            }
        }
        stage = loader.loadStage(nextMap);
        // centerCamera also sets heroX and heroY to the aligned target, and loadGame later uses
        // them when it rebuilds the hero.
        centerCamera(targetX, targetY);
        hero.setPosition(targetX, targetY);
        for (int i = 0; i < 8; i++) {
            hero.clearAction(i);
        }
        loadStage(nextMap);
    }

    private void fireArrow() {
        // Fires only while the fire key is held and the hero's animation reaches the action frame
        // for its direction (direction + 3), so holding the key gives one arrow per attack cycle.
        if (actionHeld && hero.isActionFrame(heroDir + 3)) {
            int x = 0;
            int y = 0;
            int dir = hero.getDirection();
            switch (dir) {
                case 1:
                    x = hero.getX() + 6;
                    y = hero.getY() + 12 - 9;
                    break;

                case 2:
                    x = hero.getX() + 6 + 1;
                    y = hero.getY() + 12;
                    break;

                case 3:
                case 4:
                    x = hero.getX() + 7;
                    y = hero.getY() + 12;
                    break;

                default:
                    break;
            }
            Player player = hero.getStats();
            // Damage is min + (max - min)*r/10 with r from 1 to 10. For min 20 and max 40, r = 5
            // gives 30 and r = 10 gives 40.
            int damage = (player.maxAttack - player.minAttack) * (Math.abs(random.nextInt()) % 10 + 1) / 10
                    + player.minAttack;
            // Kind 1 marks the hero's arrow: checkEffectHits sends it to handleEffect against the
            // monsters.
            effects.add(new Projectile(x, y, 5, 12, 1, dir, 12, 60, new Animation(jianAnim), damage, 0));
        }
    }

    /**
     * Adds half the width plus 6 px, or minus 6 px when facing right. For x 100 and width 12: 112,
     * or 100 when facing right.
     */
    private static int attackOffsetX(int x, int width, int direction) {
        int shift = 6;
        if (direction == 4) {
            shift = -6;
        }
        return x + width / 2 + shift;
    }

    /**
     * Adds half the height plus 6 px, or minus 6 px when facing down. For y 200 and height 24:
     * 218, or 206 when facing down.
     */
    private static int attackOffsetY(int y, int height, int direction) {
        int shift = 6;
        if (direction == 1) {
            shift = -6;
        }
        return y + height / 2 + shift;
    }

    /**
     * Facing left (3), the right edge (x + width) is used. For example, 30 + 12 gives cell 1.
     */
    private static int edgeCellX(int x, int direction, int width) {
        if (direction == 3) {
            x += width;
        }
        return x / 24;
    }

    /**
     * Facing up (2), the bottom edge (y + height - 1) is used before dividing by the 24 px cell.
     */
    private static int edgeCellY(int y, int direction, int height) {
        if (direction == 2) {
            y += height - 1;
        }
        return y / 24;
    }

    private static int toTileX(int x) {
        return x / 24;
    }

    private static int toTileY(int y) {
        return y / 24;
    }

    /**
     * Moves a coordinate one stride: down and right add, up and left subtract. For 100 with stride
     * 12 facing left the result is 88.
     */
    private static int endPosition(int point, int dirIndex, int stride) {
        switch (dirIndex) {
            case 1:
            case 4:
                point += stride;
                break;

            case 2:
            case 3:
                point -= stride;
                break;

            default:
                break;
        }
        return point;
    }

    /**
     * For each live effect that is not a plain animation (kind 4), it predicts the effect's next
     * position and resolves hits. Arrows go through handleEffect; monster kinds 2 and 3 are tested
     * against the hero. It returns whether each effect stays alive: it must not have hit anything,
     * and its next point must lie inside the map on a passable tile.
     */
    private boolean[] checkEffectHits() {
        boolean hit = false;
        int active = effects.size();
        int counter = 0;
        // Entries are filled in the order effects pass the filter, and unfilled trailing entries
        // stay false.
        boolean[] activeProj = new boolean[active];
        for (int r = 0; r < active; r++) {
            Projectile currEffect;
            if ((currEffect = effects.get(r)) != null && currEffect.getType() != 4 && currEffect.isActive()) {
                int fx = currEffect.getX();
                int fy = currEffect.getY();
                int direction = currEffect.getDirection();
                int step = currEffect.getSpeed();
                int kind = currEffect.getType();
                // Only the moving axis is advanced; an arrow at (50, 80) flying down at speed 12
                // is tested at (50, 92).
                if (direction != 1 && direction != 2) {
                    fx = endPosition(fx, direction, step);
                } else {
                    fy = endPosition(fy, direction, step);
                }
                switch (kind) {
                    case 1:
                        hit = handleEffect(currEffect);
                        break;

                    case 2:
                    case 3:
                        // Kind 3 hits land once: damage comes only after frame 2, and detonated
                        // stops repeats. Kind 2 damages whenever it overlaps.
                        if (currEffect.isActive() && !currEffect.detonated && (hit = currEffect.hits(hero))) {
                            if (currEffect.getType() == 3) {
                                if (currEffect.getFrame() > 2) {
                                    hero.takeDamage(currEffect.getDamage(), direction);
                                    currEffect.detonated = true;
                                }
                            } else {
                                hero.takeDamage(currEffect.getDamage(), direction);
                            }
                            // A fatal hit sends play to screen 23 with defeated set, which
                            // respawns the hero on the start map, and clears overlays and boss
                            // mode.
                            if (!hero.alive) {
                                defeated = true;
                                screen = 23;
                                showLoot = false;
                                showLevelUp = false;
                                showHitEffect = false;
                                specialMap = false;
                                lootTimer = 0;
                            }
                        }
                        break;

                    default:
                        break;
                }
                if (fx >= 0 && fx <= map.getWidth() && fy >= 0 && fy <= map.getHeight() && !hit) {
                    int tileX = toTileX(fx);
                    int tileY = toTileY(fy);
                    if (!inMapBounds(tileX, tileY)) {
                        activeProj[counter] = false;
                    } else {
                        activeProj[counter] = isPassable(lookupTile(TileMap.getTileId(tileX, tileY),
                                TileMap.getTileGroup(tileX, tileY)));
                    }
                } else {
                    activeProj[counter] = false;
                }
                // Impact animations for kind 3 appear on the hero's centre. For an upward arrow
                // that hit a monster of type 4 or 5 they appear 10 px lower.
                if (kind == 3) {
                    fx = hero.getX() + 6;
                    fy = hero.getY() + 12;
                } else if (kind == 1 && (hitType == 4 || hitType == 5) && direction == 2) {
                    fy += 10;
                }
                // A finished arrow, or a kind 3 hit that has landed, leaves a kind 4 impact
                // animation that no hit test ever touches.
                if (!activeProj[counter]
                        && (currEffect.getType() == 1 || currEffect.getType() == 3 && currEffect.detonated)) {
                    effects.add(new Projectile(fx, fy, 10, 10, 4, 1, 0, 0, new Animation(effect2Anim), 0, 0));
                    Projectile.setMapOffset(map.getOffsetX(), map.getOffsetY());
                }
                counter++;
            }
        }
        return activeProj;
    }

    /**
     * Tile coordinates are valid from 0 up to one less than the current map's columns and rows.
     */
    private static boolean inMapBounds(int tileX, int tileY) {
        if (tileX >= 0 && tileX < TileMap.getColumns() && tileY >= 0 && tileY < TileMap.getRows()) {
            return true;
        }
        return false;
    }

    /**
     * Applies an arrow to the first live monster it overlaps and returns true, or returns false if
     * none. A kill adds a death effect, experience, possible level-ups and a loot roll.
     */
    private boolean handleEffect(Projectile currEffect) {
        hitType = 0;
        for (int j = 0; j < monsters.length; j++) {
            Character monster;
            if ((monster = monsters[j]).alive && currEffect.hits(monster)) {
                hitType = monster.getType();
                monster.takeDamage(currEffect.getDamage(), currEffect.getDirection());
                showHitEffect = true;
                hitStep = 0;
                hitValue = currEffect.getDamage();
                hitX = monster.getX() + map.getOffsetX();
                hitY = monster.getY() + map.getOffsetY() + 10;
                if (!monster.alive) {
                    effects.add(new Projectile(monster.getX() + 10, monster.getY() + 10, 20, 20, 4, 1, 0, 0,
                            new Animation(effect3Anim), 0, 0));
                    Projectile.setMapOffset(map.getOffsetX(), map.getOffsetY());
                    Player player = hero.getStats();
                    if (player.level <= 98) {
                        Player killedStats = monster.getStats();
                        // Experience is (level² + defense)*3. A level 10 monster with defense 20
                        // gives (100 + 20)*3 = 360.
                        int addExp = (killedStats.level * killedStats.level + killedStats.defense) * 3;
                        player.totalExp += addExp;
                        player.exp += addExp;
                        if (player.exp >= player.nextLevelExp) {
                            boolean maxed = false;
                            levelUpCount = 0;
                            // Several levels can be gained from one kill. After reaching level L,
                            // nextLevelExp is (L + 1)³; for example, level 2 needs 27 for level 3.
                            // Each level restores full hp and adds 5 stat points.
                            while (player.exp >= player.nextLevelExp && !maxed) {
                                player.exp -= player.nextLevelExp;
                                player.level++;
                                player.maxHp = player.vitality * 5 + (player.level - 1) * 5;
                                player.hp = player.maxHp;
                                player.statPoints += 5;
                                int next = player.level + 1;
                                player.nextLevelExp = next * next * next;
                                levelUpCount++;
                                // At level 99 the bar is shown as full and the loop stops; the
                                // level <= 98 check above then stops all further experience.
                                if (player.level == 99) {
                                    player.exp = player.nextLevelExp;
                                    maxed = true;
                                }
                            }
                            showLevelUp = true;
                            effectCount = 1;
                            effectFrame = 0;
                        }
                        // Loot drops when the roll is 0 to 3, a 40% chance. Its tier is (level -
                        // 1)/10 + 1, so a level 25 monster gives tier 3.
                        int lootRoll = Math.abs(random.nextInt()) % 10;
                        int lootLevel = (killedStats.level - 1) / 10 + 1;
                        if (lootRoll < 4) {
                            int lootCount = 0;
                            int[] lootPool = new int[(pieceStats.length + bowStats.length) / 2];
                            for (int m = 0; m < pieceStats.length; m++) {
                                // Both bounds together select only items whose level column equals
                                // the tier.
                                if (pieceStats[m][4] >= lootLevel && pieceStats[m][4] <= lootLevel) {
                                    lootPool[lootCount++] = m;
                                }
                            }
                            for (int m = 0; m < bowStats.length; m++) {
                                if (bowStats[m][5] >= lootLevel && bowStats[m][5] <= lootLevel) {
                                    // Rows of bowStats are stored in itemCounts at offset 50
                                    // (bows). Rows of pieceStats use slots 0 to 47: material
                                    // index/4, piece index%4.
                                    lootPool[lootCount++] = m + 50;
                                }
                            }
                            if (lootCount > 0) {
                                int lootType = lootPool[Math.abs(random.nextInt()) % lootCount];
                                itemCounts[lootType]++;
                                if (lootType < 48) {
                                    String materialPart;
                                    // Slot 9, for example, is material 9/4 = 2, and (9 + 1) % 4 =
                                    // 2 picks the second part name.
                                    int pieceType = (lootType + 1) % 4;
                                    if (pieceType == 1) {
                                        materialPart = "\u76d4\u7532";
                                    } else if (pieceType == 2) {
                                        materialPart = "\u62a4\u7532";
                                    } else if (pieceType == 3) {
                                        materialPart = "\u62a4\u81c2";
                                    } else {
                                        materialPart = "\u62a4\u817f";
                                    }
                                    lootMessage = new StringBuffer().append(materialNames[lootType / 4]).append("  ")
                                            .append(materialPart).toString();
                                } else {
                                    lootType -= 50;
                                    lootMessage = bowNames[lootType];
                                }
                                showLoot = true;
                            }
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs AI for each live monster. It works out which 4 px steps are open, checks whether the
     * line of fire to the hero is clear when the monster sees him, lets the monster decide, and
     * spawns an attack effect on the monster's action frame.
     */
    private void updateMonsters(int playerX, int playerY) {
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].alive) {
                Character monster = monsters[i];
                int monsterX = monster.getX();
                int monsterY = monster.getY();
                int monsterW = monster.getWidth();
                int monsterH = monster.getHeight();
                // whether the monster can step down, up, left or right
                boolean[] allowedSides = new boolean[4];
                for (int j = 0; j < 4; j++) {
                    int stepX = monsterX;
                    int stepY = monsterY;
                    int farX = monsterX;
                    int farY = monsterY;
                    // Index j tests down, up, left, right in that order, and is passed to canStep
                    // as direction j + 1 so the codes match. Only down and right check the far
                    // edge against the map size.
                    if (j == 0) {
                        stepY += 4;
                        farY = stepY + monsterH;
                    } else if (j == 1) {
                        stepY -= 4;
                    } else if (j == 2) {
                        stepX -= 4;
                    } else if (j == 3) {
                        stepX += 4;
                        farX = stepX + monsterW;
                    }
                    if (stepX >= 0 && stepY >= 0 && farX <= map.getWidth() && farY <= map.getHeight()
                            && !rectsOverlap(stepX, stepY, monsterW, monsterH, playerX, playerY)) {
                        // The collision test always uses the hero's 12 x 24 box, even for 24 x 24
                        // monsters.
                        allowedSides[j] = canStep(stepX, stepY, j + 1, 12, 24, false);
                    } else {
                        allowedSides[j] = false;
                    }
                }
                int anchorX = 0;
                int anchorY = 0;
                int dir = 1;
                if (monster.canSeeTarget(playerX, playerY)) {
                    anchorX = attackAnchorX(monsterX, monster.getDirection(), monster.getWidth());
                    anchorY = attackAnchorY(monsterY);
                    dir = monster.getDirection();
                    int columns = TileMap.getColumns();
                    int rows = TileMap.getRows();
                    int heroCellX = edgeCellX(playerX, hero.getDirection(), 12);
                    int heroCellY = edgeCellY(playerY, hero.getDirection(), 24);
                    int cellX = edgeCellX(monsterX, dir, monsterW);
                    int cellY = edgeCellY(monsterY, dir, monsterH);
                    int destX = cellX;
                    int destY = cellY;
                    int spanLen = 0;
                    boolean lineBlocked = false;
                    switch (dir) {
                        case 1:
                        case 2:
                            // Counts the tiles strictly between monster and hero. A monster in row
                            // 2 facing down at a hero in row 6 gives 3, so rows 3, 4 and 5 are
                            // tested.
                            spanLen = Math.abs(heroCellY - cellY) - 1;
                            break;

                        case 3:
                        case 4:
                            spanLen = Math.abs(heroCellX - cellX) - 1;
                            break;

                        default:
                            break;
                    }
                    // walk the tiles between monster and hero to see if the line of fire is clear
                    for (int j = 0; j < spanLen && !lineBlocked; j++) {
                        switch (dir) {
                            case 1:
                                // The step stops at the map edge instead of leaving it, so a walk
                                // that reaches the edge keeps testing the edge tile.
                                destY = destY + 1 >= rows ? destY : destY + 1;
                                break;

                            case 2:
                                destY = destY - 1 < 0 ? destY : destY - 1;
                                break;

                            case 3:
                                destX = destX - 1 < 0 ? destX : destX - 1;
                                break;

                            case 4:
                                destX = destX + 1 >= columns ? destX : destX + 1;
                                break;

                            default:
                                break;
                        }
                        if (!inMapBounds(destX, destY)) {
                            lineBlocked = true;
                        } else if (!isPassable(lookupTile(TileMap.getTileId(destX, destY),
                                TileMap.getTileGroup(destX, destY)))) {
                            lineBlocked = true;
                        }
                    }
                    monster.setLineBlocked(lineBlocked);
                }
                monster.setAllowedSides(allowedSides);
                monster.think(playerX, playerY);
                // One effect per attack: only on the action frame for the monster's direction, and
                // not while it is hurt. The monster's attack stat becomes the effect's damage.
                if (monster.isAttacking() && !monster.isHurt() && monster.isActionFrame(dir + 3)) {
                    effects.add(createEffect(monster.getType(), anchorX, anchorY, monsterH, dir,
                            monster.getStats().attack));
                }
            }
        }
    }

    /**
     * x and y are the anchor passed by updateMonsters. Types 0, 2, 3 and 7 make an
     * invisible 20 x 20 kind 3 hit placed next to the monster. Types 1, 4, 5 and 6 make an
     * animated kind 2 missile. Any other type returns null.
     */
    private Projectile createEffect(int type, int x, int y, int monHeight, int attackDir, int baseAttack) {
        Projectile currEffect = null;
        // ox and oy place kind 3 hits next to the monster. For example, anchor (100, 50) facing
        // left gives a hit box at (64, 58), and facing down with a 24 px monster gives (100, 82).
        int ox = x;
        int oy = y;
        switch (attackDir) {
            case 1:
                oy = y + 8 + monHeight;
                break;

            case 2:
                oy = y - 8;
                break;

            case 3:
                ox -= 36;
                oy += 8;
                break;

            case 4:
                ox = x + 18;
                break;

            default:
                break;
        }
        // x and y place animated missiles. Type 1 facing down from anchor (100, 50) starts at (96,
        // 38).
        switch (attackDir) {
            case 1:
                if (type == 1) {
                    x -= 4;
                } else if (type == 5) {
                    x -= 3;
                }
                y -= 12;
                break;

            case 2:
                y += 24;
                if (type == 1) {
                    x -= 4;
                    break;
                }
                if (type == 6) {
                    y -= 12;
                }
                break;

            case 3:
                if (type == 6) {
                    x -= 2;
                }
                break;

            case 4:
                if (type == 6) {
                    x += 7;
                }
                x -= 24;
                break;

            default:
                break;
        }
        switch (type) {
            case 0:
            case 2:
            case 3:
            case 7:
                currEffect = new Projectile(ox, oy, 20, 20, 3, attackDir, 0, 0, null, baseAttack, 3);
                break;

            case 1:
            case 5: {
                Animation a = new Animation(effect6Anim);
                currEffect = new Projectile(x, y, 16, 16, 2, attackDir, 12, 84, a, baseAttack, 0);
                break;
            }

            case 4: {
                Animation a = new Animation(effect5Anim);
                currEffect = new Projectile(x - 3, y + 10, 14, 12, 2, attackDir, 12, 84, a, baseAttack, 0);
                break;
            }

            case 6: {
                Animation a = new Animation(effect4Anim);
                currEffect = new Projectile(x - 3, y + 10, 20, 20, 2, attackDir, 12, 72, a, baseAttack, 0);
                break;
            }

            default:
                break;
        }
        return currEffect;
    }

    /**
     * The x anchor is the monster's centre shifted by direction: minus 8 when facing down or up,
     * plus 6 when facing left, minus 6 when facing right. A monster at x 48 that is 24 px wide and
     * faces left gives 66.
     */
    private static int attackAnchorX(int x, int dir, int width) {
        int a = 0;
        switch (dir) {
            case 1:
            case 2:
                a = x + width / 2 - 8;
                break;

            case 3:
                a = x + width / 2 + 6;
                break;

            case 4:
                a = x + width / 2 - 6;
                break;

            default:
                break;
        }
        return a;
    }

    /**
     * The y anchor is 8 px above the monster's top.
     */
    private static int attackAnchorY(int y) {
        return y - 8;
    }

    /**
     * Tests the monster box against a 12 x 24 hero box at (hX, hY). x overlaps when the monster's
     * left edge is left of the hero and it reaches past his left edge, lies inside his width, or
     * equals his x. y overlaps when the monster's bottom or top lies strictly inside his height.
     * Monster (90, 100, 24, 24) against hero (100, 110) overlaps on both.
     */
    private static boolean rectsOverlap(int mX, int mY, int mWidth, int mHeight, int hX, int hY) {
        if ((mX < hX && mX + mWidth > hX || mX > hX && mX < hX + 12 || mX == hX)
                && (mY + mHeight > hY && mY + mHeight < hY + 24 || mY < hY + 24 && mY > hY)) {
            return true;
        }
        return false;
    }

    /**
     * Only tile type 1 can be walked on; type 2, the trade type 6 and every other value block.
     */
    private static boolean isPassable(int tileType) {
        boolean canPass;
        switch (tileType) {
            case 1:
                canPass = true;
                break;

            case 2:
                canPass = false;
                break;

            default:
                canPass = false;
                break;
        }
        return canPass;
    }

    /**
     * Linear search for the row matching both id and group. If none matches, i ends at the table
     * length and the last row's type is returned.
     */
    private static int lookupTile(int id, int group) {
        boolean found = false;
        int i;
        for (i = 0; i < tileCodes.length && !found; i++) {
            if (tileCodes[i][1] == group && tileCodes[i][0] == id) {
                found = true;
            }
        }
        return tileCodes[i - 1][2];
    }

    /**
     * Finds the offset a player would reach by walking from (0, 0) to the target in 6 px steps.
     * Each step either scrolls the map (when the hero is past screen centre and the edge allows)
     * or moves the hero, until heroX and heroY equal the aligned target. The target must be
     * smaller than the map size, or the loops never end.
     */
    private void centerCamera(int centerX, int centerY) {
        int scrollX = map.getOffsetX();
        int scrollY = map.getOffsetY();
        int mapWidth = map.getWidth();
        int mapHeight = map.getHeight();
        heroX = 0;
        heroY = 0;
        boolean flag = false;
        centerX = alignToSix(centerX);
        while (!flag) {
            int mapX = heroX + scrollX;
            if (heroX == centerX) {
                flag = true;
            } else if (mapX >= 88 && scrollX - 6 >= 176 - mapWidth) {
                scrollX = scrollX - 6 < 176 - mapWidth ? scrollX : scrollX - 6;
            } else {
                heroX = heroX + 6 < mapWidth ? heroX + 6 : heroX;
            }
        }
        flag = false;
        centerY = alignToSix(centerY);
        while (!flag) {
            int mapY = heroY + scrollY;
            if (heroY == centerY) {
                flag = true;
            } else if (mapY >= 104 && scrollY - 6 >= 208 - mapHeight) {
                scrollY = scrollY - 6 < 208 - mapHeight ? scrollY : scrollY - 6;
            } else {
                heroY = heroY + 6 < mapHeight ? heroY + 6 : heroY;
            }
        }
        map.setOffset(scrollX, scrollY);
    }

    /**
     * Rounds up to the next multiple of 6, the walking step, so centerCamera's 6 px walk can land
     * on it exactly. 145 becomes 150, and 144 stays 144.
     */
    private static int alignToSix(int value) {
        if (value % 6 != 0) {
            value += 6 - value % 6;
        }
        return value;
    }

    /**
     * Fills the screen with the menu background and leaves the colour set to black for text drawn
     * after it.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(14009520);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0);
    }

    private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setClip(0, 0, 176, 208);
        g.setColor(color);
        // Fill width is value*34/max; callers pass a max that is never zero here (maxHp,
        // nextLevelExp).
        g.fillRect(x, y, value * 34 / max, 4);
    }

    /**
     * Outline for the bars above: a 35 x 5 box, one pixel up and left of the fill.
     */
    private static void drawBar(Graphics g, int x, int y) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.drawLine(x, y, x + 35, y);
        g.drawLine(x, y, x, y + 5);
        g.drawLine(x + 35, y, x + 35, y + 5);
        g.drawLine(x, y + 5, x + 35, y + 5);
    }

    /**
     * Draws the four pause-menu corners from images[2]. animTick cycles 1 to 4; on ticks 1 and 2
     * the chosen corner uses its alternate frame (12 to 15), shifted 2 px up and left, and
     * otherwise its normal frame (8 to 11), so the chosen corner pulses.
     */
    private void drawCorners(Graphics g) {
        animTick++;
        int[][] boxes = new int[4][3];
        int x;
        int y;
        int frame;
        if (pauseMenuItem == 2) {
            if (animTick > 4) {
                animTick = 1;
            }
            if (animTick > 2) {
                x = 82;
                y = 82;
                frame = 9;
            } else {
                x = 80;
                y = 80;
                frame = 13;
            }
        } else {
            x = 82;
            y = 82;
            frame = 9;
        }
        boxes[0][0] = x;
        boxes[0][1] = y;
        boxes[0][2] = frame;
        if (pauseMenuItem == 1) {
            if (animTick > 4) {
                animTick = 1;
            }
            if (animTick > 2) {
                x = 82;
                y = 114;
                frame = 10;
            } else {
                x = 80;
                y = 112;
                frame = 14;
            }
        } else {
            x = 82;
            y = 114;
            frame = 10;
        }
        boxes[1][0] = x;
        boxes[1][1] = y;
        boxes[1][2] = frame;
        if (pauseMenuItem == 3) {
            if (animTick > 4) {
                animTick = 1;
            }
            if (animTick > 2) {
                x = 66;
                y = 98;
                frame = 8;
            } else {
                x = 64;
                y = 96;
                frame = 12;
            }
        } else {
            x = 66;
            y = 98;
            frame = 8;
        }
        boxes[2][0] = x;
        boxes[2][1] = y;
        boxes[2][2] = frame;
        if (pauseMenuItem == 4) {
            if (animTick > 4) {
                animTick = 1;
            }
            if (animTick > 2) {
                x = 98;
                y = 98;
                frame = 11;
            } else {
                x = 96;
                y = 96;
                frame = 15;
            }
        } else {
            x = 98;
            y = 98;
            frame = 11;
        }
        boxes[3][0] = x;
        boxes[3][1] = y;
        boxes[3][2] = frame;
        for (int i = 0; i < boxes.length; i++) {
            int bx = boxes[i][0];
            int by = boxes[i][1];
            int fi = boxes[i][2];
            // Each piece is clipped out of the image by moving the whole image so the frame's
            // source corner falls at (bx, by).
            g.setClip(bx, by, frames.getFrameWidth(fi), frames.getFrameHeight(fi));
            g.drawImage(images[2], bx - frames.getFrameX(fi), by - frames.getFrameY(fi), 20);
        }
    }

    /**
     * Draws the damage number rising 5 px per step on steps 0 to 2. hitDelay is reset to 0 each
     * time, so the step advances every frame and the number is gone after four frames.
     */
    private void drawHit(Graphics g, int damage, int x, int y) {
        if (hitStep < 3) {
            drawNumber(g, damage, x, y - 5 * hitStep, false, true);
        }
        if (hitDelay > -1) {
            hitStep++;
            hitDelay = 0;
        } else {
            hitDelay++;
        }
        if (hitStep > 3) {
            showHitEffect = false;
        }
    }

    /**
     * Draws one rising row per level gained, each row starting one step after the previous. Row i
     * is drawn while effectFrame - i is from 1 to 4, at y - 5*step. effectFrame advances every
     * fourth frame, and the effect ends when it passes levels + 5; one level therefore ends at
     * effectFrame 7.
     */
    private void drawLevelUp(Graphics g, int levels, int x, int y) {
        int rowX = x;
        int[] glyphs = {12, 22, 21, 16};
        if (effectCount <= levels) {
            int step = effectFrame;
            for (int i = 0; i < effectCount; i++) {
                if (step > 0 && step < 5) {
                    int offset = y - 5 * step;
                    for (int k = 0; k < glyphs.length; k++) {
                        // Leaves a 3 px gap between the second and third of the four glyphs.
                        if (k == 2) {
                            x += 3;
                        }
                        drawGlyph(g, glyphs[k], x, offset);
                        x += 6;
                    }
                    x = rowX;
                }
                step--;
            }
            if (effectDelay > 2) {
                effectFrame++;
                if (effectCount < levels) {
                    effectCount++;
                }
                effectDelay = 0;
            } else {
                effectDelay++;
            }
            if (effectCount >= levels && effectFrame > levels + 5) {
                showLevelUp = false;
            }
        } else {
            showLevelUp = false;
        }
    }

    private void drawStats(Graphics g) {
        clearScreen(g);
        Player player = hero.getStats();
        drawPanel(g, 0, 0, 176, 208, 57);
        g.setClip(25, 16, 16, 24);
        g.drawImage(images[0], 25, 16, 20);
        g.setClip(85, 16, 36, 13);
        g.drawImage(images[14], 85, 16, 20);
        drawSymbol(g, 85, 32, 36);
        drawNumber(g, player.level, 115, 32, false, true);
        drawSymbol(g, 24, 75, 57);
        drawNumber(g, player.statPoints, 43, 75, false, true);
        drawSymbol(g, 41, 98, 28);
        drawNumber(g, player.strength, 100, 100, true, true);
        drawSymbol(g, 41, 113, 29);
        drawNumber(g, player.agility, 100, 115, true, true);
        drawSymbol(g, 40, 128, 30);
        drawNumber(g, player.vitality, 100, 130, true, true);
        drawSymbol(g, 41, 153, 35);
        drawSymbol(g, 110, 153, 39);
        drawNumber(g, player.hp, 100, 153, true, true);
        drawNumber(g, player.maxHp, 120, 153, false, true);
        drawSymbol(g, 41, 166, 31);
        drawNumber(g, player.attack, 100, 168, true, true);
        drawSymbol(g, 41, 181, 32);
        drawNumber(g, player.defense, 100, 183, true, true);
        // Cursor rows start at y 99 and step 15 px, matching the strength, agility and vitality
        // rows that screen 5's cursor 1 to 3 selects.
        drawCursor(g, 270, 19, 99 + (menuCursor - 1) * 15);
        drawSymbol(g, 155, 190, 27);
    }

    private void drawTrade(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        g.drawString("\u4ea4    \u6613", 58, 20, 20);
        g.drawString("\u4e70", 73, 70, 20);
        g.drawString("\u5356", 73, 95, 20);
        g.drawString("\u4f20\u9001", 73, 120, 20);
        drawCursor(g, 270, 36, 72 + (menuCursor - 1) * 25);
    }

    /**
     * Builds the shop list each frame: three potion sizes, then pieces and bows of level 3 or
     * lower. It pages the list, performs a purchase when buyPressed is set on the row under the
     * cursor, and records maxCursor and pageCount for the next frame's input.
     */
    private void drawShopBuy(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 145);
        Player player = hero.getStats();
        int[][] itemsOffered = new int[itemCounts.length][3];
        int count = 0;
        // the three potion sizes come first
        itemsOffered[count++][1] = -3;
        itemsOffered[count++][1] = -4;
        itemsOffered[count++][1] = -5;
        for (int i = 0; i < pieceStats.length; i++) {
            if (pieceStats[i][4] <= 3) {
                itemsOffered[count][0] = i;
                // Column 1 is the part (index % 4) for pieces, -1 for bows and -3 to -5 for the
                // potion sizes. Column 2 is the item level used for the price.
                itemsOffered[count][1] = i % 4;
                itemsOffered[count++][2] = pieceStats[i][4];
            }
        }
        for (int i = 0; i < bowStats.length; i++) {
            if (bowStats[i][5] <= 3) {
                itemsOffered[count][0] = i + 50;
                itemsOffered[count][1] = -1;
                itemsOffered[count++][2] = bowStats[i][5];
            }
        }
        int itemPageCount = 1;
        int currentPage = itemPage;
        int row = 1;
        int cost = 0;
        int itemEquipType = 6;
        int listY = 8;
        String tname = "";
        for (int i = 0; i < count; i++) {
            if (itemsOffered[i][1] == -1) {
                tname = bowNames[itemsOffered[i][0] - 50];
                itemEquipType = 1;
            } else if (itemsOffered[i][1] >= 0) {
                tname = materialNames[itemsOffered[i][0] / 4];
                int part = itemsOffered[i][1];
                if (part == 0) {
                    itemEquipType = 2;
                } else if (part == 1) {
                    itemEquipType = 3;
                } else if (part == 2) {
                    itemEquipType = 4;
                } else if (part == 3) {
                    itemEquipType = 5;
                }
            } else if (itemsOffered[i][1] == -3) {
                tname = "(\u5927)";
            } else if (itemsOffered[i][1] == -4) {
                tname = "(\u4e2d)";
            } else if (itemsOffered[i][1] == -5) {
                tname = "(\u5c0f)";
            }
            // Rows start at y 8 and step 20 px, so y 8 to 128 holds 7 rows and the eighth item
            // starts page 2.
            if (listY > 130) {
                itemPageCount++;
                listY = 8;
            }
            if (itemPageCount == currentPage) {
                if (row == menuCursor) {
                    if (itemsOffered[i][1] == -3) {
                        cost = 300;
                    } else if (itemsOffered[i][1] == -4) {
                        cost = 150;
                    } else if (itemsOffered[i][1] == -5) {
                        cost = 50;
                    } else {
                        // Equipment costs level*5000, so a level 2 piece costs 10000 gold.
                        cost = itemsOffered[i][2] * 5000;
                    }
                    // A purchase needs gold >= cost; otherwise the press does nothing.
                    if (buyPressed && player.gold - cost >= 0) {
                        if (itemsOffered[i][1] == -3) {
                            player.largePotions++;
                        } else if (itemsOffered[i][1] == -4) {
                            player.mediumPotions++;
                        } else if (itemsOffered[i][1] == -5) {
                            player.smallPotions++;
                        } else {
                            itemCounts[itemsOffered[i][0]]++;
                        }
                        player.gold -= cost;
                    }
                }
                drawIcon(g, 50, listY, itemEquipType);
                g.setClip(0, 0, 176, 208);
                g.drawString(tname, 72, listY, 20);
                row++;
            }
            listY += 20;
        }
        maxCursor = row - 1;
        pageCount = itemPageCount;
        drawNumber(g, currentPage, 141, 196, true, true);
        drawSymbol(g, 150, 196, 39);
        drawNumber(g, itemPageCount, 159, 196, false, true);
        g.setClip(0, 0, 176, 208);
        g.drawString("\u4ef7\u683c:", 8, 158, 20);
        g.drawString("\u91d1\u94b1:", 8, 178, 20);
        g.drawString("\u4e70", 138, 158, 20);
        drawNumber(g, cost, 53, 160, false, false);
        drawNumber(g, player.gold, 53, 180, false, false);
        drawCursor(g, 270, 18, 8 + (menuCursor - 1) * 20);
    }

    /**
     * Builds the sell list from owned items, holding back one piece of each equipped item, then
     * potions. It sells the row under the cursor when buyPressed is set, and pulls the cursor and
     * page back if the list became shorter.
     */
    private void drawShopSell(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 145);
        Player player = hero.getStats();
        int[][] items = new int[itemCounts.length + 3][3];
        int count = 0;
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i] != 0) {
                int itemCount;
                // one piece of each equipped item can't be sold
                if (i != player.bow + 50 && i != player.helmet * 4 && i != player.armor * 4 + 1
                        && i != player.bracer * 4 + 2 && i != player.greaves * 4 + 3) {
                    itemCount = itemCounts[i];
                } else {
                    itemCount = itemCounts[i] - 1;
                }
                if (itemCount != 0 && (i >= 0 && i <= 47 || i >= 50 && i <= 68)) {
                    items[count][0] = itemCount;
                    if (i >= 50) {
                        items[count][1] = i - 50;
                        items[count++][2] = -1;
                    } else {
                        items[count][1] = i / 4;
                        items[count++][2] = i;
                    }
                }
            }
        }
        if (player.largePotions != 0) {
            items[count][0] = player.largePotions;
            items[count++][2] = -3;
        }
        if (player.mediumPotions != 0) {
            items[count][0] = player.mediumPotions;
            items[count++][2] = -4;
        }
        if (player.smallPotions != 0) {
            items[count][0] = player.smallPotions;
            items[count++][2] = -5;
        }
        int itemPageCount = 1;
        int currentPage = itemPage;
        int row = 1;
        int itemPrice = 0;
        int itemEquipType = 0;
        int listY = 8;
        String tname = "";
        for (int i = 0; i < count; i++) {
            if (items[i][2] == -1) {
                tname = bowNames[items[i][1]];
                itemEquipType = 1;
            } else if (items[i][2] >= 0) {
                tname = materialNames[items[i][1]];
                int part = items[i][2] % 4;
                if (part == 0) {
                    itemEquipType = 2;
                } else if (part == 1) {
                    itemEquipType = 3;
                } else if (part == 2) {
                    itemEquipType = 4;
                } else if (part == 3) {
                    itemEquipType = 5;
                }
            } else if (items[i][2] == -3) {
                tname = "(\u5927)";
                itemEquipType = 6;
            } else if (items[i][2] == -4) {
                tname = "(\u4e2d)";
                itemEquipType = 6;
            } else if (items[i][2] == -5) {
                tname = "(\u5c0f)";
                itemEquipType = 6;
            }
            if (listY > 130) {
                itemPageCount++;
                listY = 8;
            }
            if (itemPageCount == currentPage) {
                if (row == menuCursor) {
                    if (items[i][2] == -1) {
                        // Equipment sells for level*500, a tenth of its buy price; potions sell
                        // for the same price they are bought for.
                        itemPrice = bowStats[items[i][1]][5] * 500;
                        if (buyPressed) {
                            itemCounts[items[i][1] + 50]--;
                            player.gold += itemPrice;
                        }
                    } else if (items[i][2] >= 0) {
                        itemPrice = pieceStats[items[i][2]][4] * 500;
                        if (buyPressed) {
                            itemCounts[items[i][2]]--;
                            player.gold += itemPrice;
                        }
                    } else if (items[i][2] == -3) {
                        itemPrice = 300;
                        if (buyPressed) {
                            player.largePotions--;
                            player.gold += 300;
                        }
                    } else if (items[i][2] == -4) {
                        itemPrice = 150;
                        if (buyPressed) {
                            player.mediumPotions--;
                            player.gold += 150;
                        }
                    } else if (items[i][2] == -5) {
                        itemPrice = 50;
                        if (buyPressed) {
                            player.smallPotions--;
                            player.gold += 50;
                        }
                    }
                }
                int amount = items[i][0];
                drawIcon(g, 50, listY, itemEquipType);
                g.setClip(0, 0, 176, 208);
                g.drawString(new StringBuffer().append(tname).append(": ").toString(), 72, listY, 20);
                // The count is placed 15 px per character after the name.
                drawNumber(g, amount, 90 + tname.length() * 15, listY + 2, false, false);
                row++;
            }
            listY += 20;
        }
        maxCursor = row - 1;
        // After selling the last row, the cursor moves up by one row, but never below 1.
        if (menuCursor > maxCursor) {
            menuCursor = menuCursor - 1 == 0 ? menuCursor : menuCursor - 1;
        }
        pageCount = itemPageCount;
        if (currentPage > itemPageCount) {
            currentPage--;
            itemPage = currentPage;
        }
        drawNumber(g, currentPage, 138, 196, true, true);
        drawSymbol(g, 147, 196, 39);
        drawNumber(g, itemPageCount, 156, 196, false, true);
        g.setClip(0, 0, 176, 208);
        g.drawString("\u4ef7\u683c:", 8, 158, 20);
        g.drawString("\u91d1\u94b1:", 8, 178, 20);
        g.drawString("\u5356", 138, 158, 20);
        drawNumber(g, itemPrice, 53, 160, false, false);
        drawNumber(g, player.gold, 53, 180, false, false);
        int py = 8 + (menuCursor - 1) * 20;
        if (count > 0) {
            drawCursor(g, 270, 18, py);
        }
    }

    /**
     * Draws text page dialogIndex and records maxPage for the paging keys.
     */
    private void drawDialogWide(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        maxPage = textBox.getPageCount();
        textBox.draw(g, dialogIndex, 7, 10);
    }

    private void drawDialog(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        maxPage = textBox.getPageCount();
        textBox.draw(g, dialogIndex, 7, 10, 3);
    }

    /**
     * Draws the title image, one 15 px row of the menu strip images[13], and two rotated arrow
     * images that move in and out by 2 px every two frames. Image loading happens only when
     * splashFrame is 1.
     */
    private void drawMainMenu(Graphics g) {
        try {
            if (splashFrame == 1) {
                splashImage = Image.createImage("/kt_s.png");
                Image.createImage("/greatelsoft.png");
            }
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(splashImage, 0, 0, 20);
            splashFrame++;
            // Maps menu entries to strip rows. With a save, entries 1 to 5 show rows 1, 2, 3, 4
            // and 6. Without one, entries 1 to 4 show rows 1, 3, 4 and 6.
            int frame = introMenuItem;
            // without a save the menu image rows for "continue" and the last entry are skipped
            if (!hasSave) {
                if (frame >= 2) {
                    frame++;
                }
                if (frame >= 5) {
                    frame++;
                }
            } else if (frame >= 5) {
                frame++;
            }
            int leftX = 40;
            int rightX = 123;
            g.setClip(62, 172, splashImage.getWidth(), 15);
            // Shifting the strip up by (frame - 1)*15 puts row frame inside the 15 px clip at y
            // 172.
            g.drawImage(images[13], 62, 172 - (frame - 1) * 15, 20);
            animTick++;
            if (animTick > 4) {
                animTick = 1;
            }
            if (animTick > 2) {
                leftX += 2;
                rightX -= 2;
            } else {
                leftX -= 2;
                rightX += 2;
            }
            g.setClip(0, 0, 176, 208);
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // DirectGraphics takes the rotation in degrees, so the two arrows are drawn rotated
            // 270 and 90 to face each other.
            dg.drawImage(images[5], leftX, 176, 20, 270);
            dg.drawImage(images[5], rightX, 176, 20, 90);
        } catch (Exception exception) {
            System.out.println("paint main menu error.");
        }
    }

    /**
     * Shows three logos for 18 frames each, about 2.2 s apiece. Images load on frames 0 and 1, and
     * at frame 53 they are freed and the main menu opens.
     */
    private void drawSplash(Graphics g) {
        if (splashFrame == 0) {
            logoImages = new Image[4];
            logoImages[0] = loadImage("/logo1.png");
        } else if (splashFrame == 1) {
            logoImages[2] = loadImage("/digifun.png");
            logoImages[3] = loadImage("/gts_l.png");
        }
        if (splashFrame < 18) {
            g.drawImage(logoImages[0], (176 - logoImages[0].getWidth()) / 2, (208 - logoImages[0].getHeight()) / 2,
                    20);
        } else if (splashFrame < 36) {
            g.drawImage(logoImages[2], (176 - logoImages[2].getWidth()) / 2, (208 - logoImages[2].getHeight()) / 2,
                    20);
        } else if (splashFrame < 54) {
            g.drawImage(logoImages[3], (176 - logoImages[3].getWidth()) / 2, (208 - logoImages[3].getHeight()) / 2,
                    20);
        }
        if (splashFrame == 53) {
            logoImages = null;
            System.gc();
            screen = 29;
            splashFrame = 0;
        }
        splashFrame++;
    }

    /**
     * Returns null instead of throwing when the image cannot be loaded.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Equipment screen for slot equipMenuItem: 1 is the bow, 2 to 5 are the armour parts. It lists
     * owned items that fit the slot, shows their strength and agility needs, equips the row under
     * the cursor on a confirm press when level, strength and agility suffice, and shows a mark
     * comparing it with the current item.
     */
    private void drawAttributes(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 70);
        Player player = hero.getStats();
        String defense = "\u9632\u5fa1\u529b\uff1a";
        g.drawString(partNames[equipMenuItem - 1], 10, 5, 20);
        switch (equipMenuItem) {
            case 1:
                g.drawString(bowNames[player.bow], 53, 5, 20);
                defense = "\u653b\u51fb\u529b\uff1a";
                break;

            case 2:
                g.drawString(materialNames[player.helmet], 53, 5, 20);
                break;

            case 3:
                g.drawString(materialNames[player.armor], 53, 5, 20);
                break;

            case 4:
                g.drawString(materialNames[player.bracer], 53, 5, 20);
                break;

            case 5:
                g.drawString(materialNames[player.greaves], 53, 5, 20);
                break;

            default:
                break;
        }
        g.drawString(defense, 10, 25, 20);
        g.drawString("\u529b:", 10, 45, 20);
        g.drawString("\u654f:", 96, 45, 20);
        int[][] items = new int[itemCounts.length][3];
        int count = 0;
        int slot = equipMenuItem;
        for (int i = 0; i < itemCounts.length; i++) {
            if (itemCounts[i] != 0 && canEquip(i, slot)) {
                items[count][0] = itemCounts[i];
                // Bows store their bow index; pieces store the material (slot/4) and the raw slot.
                if (slot == 1) {
                    items[count++][1] = i - 50;
                } else {
                    items[count][1] = i / 4;
                    items[count++][2] = i;
                }
            }
        }
        int itemPageCount = 1;
        int currentPage = itemPage;
        int row = 1;
        int difference = 0;
        int maxBonus = 0;
        int minBonus = 0;
        int newDefense = 0;
        int needStrength = 0;
        int needAgility = 0;
        int listY = 55;
        for (int i = 0; i < count; i++) {
            String tname2;
            if (slot == 1) {
                tname2 = bowNames[items[i][1]];
            } else {
                tname2 = materialNames[items[i][1]];
            }
            int nameLength = tname2.length();
            // Rows start at y 75 and step 20 px, so 75 to 175 holds 6 rows and the seventh item
            // starts page 2 at 75.
            if ((listY += 20) > 193) {
                itemPageCount++;
                listY = 75;
            }
            if (itemPageCount == currentPage) {
                if (row == menuCursor) {
                    if (slot == 1) {
                        // The comparison is current minus candidate: a better candidate gives a
                        // negative difference.
                        difference = bowStats[player.bow][2] - bowStats[items[i][1]][2];
                        maxBonus = bowStats[items[i][1]][2];
                        minBonus = bowStats[items[i][1]][1];
                        needStrength = bowStats[items[i][1]][3];
                        needAgility = bowStats[items[i][1]][4];
                        if (buyPressed && player.level >= bowStats[items[i][1]][5]
                                && player.strength >= bowStats[items[i][1]][3]
                                && player.agility >= bowStats[items[i][1]][4]) {
                            player.bow = items[i][1];
                            // Only the min and max change; the base attack stays as the stats
                            // screen set it.
                            player.maxAttack = player.attack + maxBonus;
                            player.minAttack = player.attack + minBonus * player.agility / 350;
                        }
                    } else {
                        needStrength = pieceStats[items[i][2]][2];
                        needAgility = pieceStats[items[i][2]][3];
                        if (buyPressed && player.level >= pieceStats[items[i][2]][4]
                                && player.strength >= pieceStats[items[i][2]][2]
                                && player.agility >= pieceStats[items[i][2]][3]) {
                            if (slot == 2) {
                                player.helmet = items[i][1];
                            } else if (slot == 3) {
                                player.armor = items[i][1];
                            } else if (slot == 4) {
                                player.bracer = items[i][1];
                            } else if (slot == 5) {
                                player.greaves = items[i][1];
                            }
                            player.defense = calcDefense(player.helmet, player.armor, player.bracer, player.greaves,
                                    player.strength);
                        }
                        // Defence is recomputed with the candidate swapped in, so the screen shows
                        // the defence the candidate would give.
                        int helmet = player.helmet;
                        int armor = player.armor;
                        int bracer = player.bracer;
                        int greaves = player.greaves;
                        int piece = items[i][1];
                        if (slot == 2) {
                            helmet = piece;
                        } else if (slot == 3) {
                            armor = piece;
                        } else if (slot == 4) {
                            bracer = piece;
                        } else if (slot == 5) {
                            greaves = piece;
                        }
                        newDefense = calcDefense(helmet, armor, bracer, greaves, player.strength);
                        difference = player.defense - newDefense;
                    }
                }
                int amount = items[i][0];
                g.drawString(new StringBuffer().append(tname2).append(": ").toString(), 23, listY, 20);
                drawNumber(g, amount, 38 + nameLength * 15, listY + 2, false, false);
                row++;
            }
        }
        drawNumber(g, needStrength, 40, 47, false, false);
        drawNumber(g, needAgility, 126, 47, false, false);
        maxCursor = row - 1;
        pageCount = itemPageCount;
        if (equipMenuItem == 1) {
            drawNumber(g, player.attack + minBonus * player.agility / 350, 103, 25, true, false);
            g.drawString("-", 112, 25, 20);
            drawNumber(g, player.attack + maxBonus, 120, 25, false, false);
        } else {
            drawNumber(g, newDefense, 103, 25, false, false);
        }
        drawNumber(g, currentPage, 141, 196, true, true);
        drawSymbol(g, 150, 196, 39);
        drawNumber(g, itemPageCount, 159, 196, false, true);
        drawCursor(g, 270, 6, 76 + (menuCursor - 1) * 20);
        // Symbol 40 marks a candidate stronger than the current item, 41 a weaker one, and 38 an
        // equal one.
        if (difference < 0) {
            drawSymbol(g, 155, 28, 40);
            return;
        }
        if (difference > 0) {
            drawSymbol(g, 155, 28, 41);
            return;
        }
        drawSymbol(g, 155, 28, 38);
    }

    /**
     * Adds the defence column of the four equipped pieces, found at material*4 + part, then 30%
     * more for a full set of one material, then strength*6/10. For example, pieces 10 + 20 + 15 +
     * 5 of one material give 65, and strength 15 adds 9 for 74.
     */
    private int calcDefense(int helmet, int armor, int bracer, int greaves, int strength) {
        boolean fullSet = false;
        if (helmet == armor && armor == bracer && bracer == greaves) {
            fullSet = true;
        }
        int sum = pieceStats[helmet * 4][1] + pieceStats[armor * 4 + 1][1] + pieceStats[bracer * 4 + 2][1]
                + pieceStats[greaves * 4 + 3][1];
        // a complete set of one material gives 30% more
        if (fullSet) {
            sum = sum * 130 / 100;
        }
        return strength * 6 / 10 + sum;
    }

    /**
     * Bows (slots 50 to 68) fit only equipment slot 1. A piece fits by its index % 4: 0 fits slot
     * 2, 1 fits 3, 2 fits 4 and 3 fits 5. Slot 9 gives (9 + 1) % 4 = 2, so it fits slot 3.
     */
    private static boolean canEquip(int index, int slot) {
        boolean result = false;
        if (index >= 50 && index <= 68 && slot == 1) {
            result = true;
        } else if (index >= 0 && index <= 47) {
            if (slot == 2) {
                if ((index + 1) % 4 == 1) {
                    result = true;
                }
            } else if (slot == 3) {
                if ((index + 1) % 4 == 2) {
                    result = true;
                }
            } else if (slot == 4) {
                if ((index + 1) % 4 == 3) {
                    result = true;
                }
            } else if (slot == 5 && (index + 1) % 4 == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Rows are 25 px apart from y 28 and match equipMenuItem 1 to 6. The last row shows the count
     * for the potion type that key 1 uses.
     */
    private void drawPlayerStatus(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        Player player = hero.getStats();
        drawIcon(g, 50, 28, 1);
        g.setClip(0, 0, 176, 208);
        g.drawString(bowNames[player.bow], 85, 28, 20);
        drawIcon(g, 50, 53, 2);
        g.setClip(0, 0, 176, 208);
        g.drawString(materialNames[player.helmet], 85, 53, 20);
        drawIcon(g, 50, 78, 3);
        g.setClip(0, 0, 176, 208);
        g.drawString(materialNames[player.armor], 85, 78, 20);
        drawIcon(g, 50, 103, 4);
        g.setClip(0, 0, 176, 208);
        g.drawString(materialNames[player.bracer], 85, 103, 20);
        drawIcon(g, 50, 128, 5);
        g.setClip(0, 0, 176, 208);
        g.drawString(materialNames[player.greaves], 85, 128, 20);
        int potionCount = 0;
        String size = "";
        if (player.potionType == 1) {
            potionCount = player.largePotions;
            size = "\u5927";
        } else if (player.potionType == 2) {
            potionCount = player.mediumPotions;
            size = "\u4e2d";
        } else if (player.potionType == 3) {
            potionCount = player.smallPotions;
            size = "\u5c0f";
        }
        drawIcon(g, 50, 153, 6);
        g.setClip(0, 0, 176, 208);
        g.drawString(new StringBuffer().append("(").append(size).append("):").toString(), 70, 153, 20);
        drawNumber(g, potionCount, 118, 154, false, false);
        drawCursor(g, 270, 26, 29 + (equipMenuItem - 1) * 25);
    }

    /**
     * Four entries sit 25 px apart from y 30, matching pauseCursor 1 to 4. The save confirmation
     * appears for 11 frames and then clears itself.
     */
    private void drawPauseMenu(Graphics g) {
        clearScreen(g);
        drawPanel(g, 0, 0, 176, 208, 0);
        String mapState;
        if (showMap) {
            mapState = "\u5c0f\u5730\u56fe(\u5f00)";
        } else {
            mapState = "\u5c0f\u5730\u56fe(\u5173)";
        }
        String[] pauseMenu = {"\u4fdd\u5b58", mapState, "\u56de\u57ce", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        int i = 30;
        for (int j = 0; j < pauseMenu.length; j++) {
            g.drawString(pauseMenu[j], 58, i, 20);
            i += 25;
        }
        drawCursor(g, 270, 28, 32 + (pauseCursor - 1) * 25);
        g.setClip(0, 0, 176, 208);
        if (showSaved) {
            if (savedTimer > 10) {
                savedTimer = 0;
                showSaved = false;
                return;
            }
            savedTimer++;
            g.drawString("\u4fdd\u5b58\u6210\u529f", 10, 178, 20);
        }
    }

    /**
     * The direction is passed as a DirectGraphics rotation in degrees; callers use 270.
     */
    private static void drawCursor(Graphics g, int direction, int px, int py) {
        g.setClip(0, 0, 176, 208);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(images[5], px, py, 20, direction);
    }

    private void drawCharacterInfo(Graphics g) {
        clearScreen(g);
        Player player = hero.getStats();
        drawPanel(g, 0, 0, 176, 208, 57);
        g.setClip(25, 16, 16, 24);
        g.drawImage(images[0], 25, 16, 20);
        g.setClip(85, 16, 36, 13);
        g.drawImage(images[14], 85, 16, 20);
        drawSymbol(g, 85, 32, 36);
        drawNumber(g, player.level, 115, 32, false, true);
        drawSymbol(g, 30, 70, 35);
        drawSymbol(g, 110, 70, 39);
        drawNumber(g, player.hp, 100, 70, true, true);
        drawNumber(g, player.maxHp, 120, 70, false, true);
        drawSymbol(g, 30, 85, 33);
        drawSymbol(g, 110, 85, 39);
        drawNumber(g, player.exp, 100, 85, true, true);
        drawNumber(g, player.nextLevelExp, 120, 85, false, true);
        drawSymbol(g, 30, 98, 28);
        drawNumber(g, player.strength, 100, 100, true, true);
        drawSymbol(g, 30, 113, 29);
        drawNumber(g, player.agility, 100, 115, true, true);
        drawSymbol(g, 29, 128, 30);
        drawNumber(g, player.vitality, 100, 130, true, true);
        drawSymbol(g, 30, 143, 31);
        drawNumber(g, player.attack, 100, 145, true, true);
        drawSymbol(g, 31, 158, 32);
        drawNumber(g, player.defense, 100, 160, true, true);
        drawSymbol(g, 22, 181, 34);
        drawNumber(g, player.gold, 100, 181, true, true);
        drawSymbol(g, 155, 190, 27);
    }

    /**
     * Clips a single icon out of the sheet images[12], for example icon 6 is the 16 x 18 area at
     * (0, 32). An unknown icon gets a zero-size clip and draws nothing.
     */
    private static void drawIcon(Graphics g, int x, int y, int icon) {
        int width = 0;
        int height = 0;
        int srcX = 0;
        int srcY = 0;
        switch (icon) {
            case 1:
                width = 17;
                height = 17;
                srcX = 0;
                srcY = 0;
                break;

            case 2:
                width = 18;
                height = 18;
                srcX = 16;
                srcY = 32;
                break;

            case 3:
                width = 16;
                height = 14;
                srcX = 0;
                srcY = 17;
                break;

            case 4:
                width = 18;
                height = 15;
                srcX = 16;
                srcY = 17;
                break;

            case 5:
                width = 17;
                height = 17;
                srcX = 17;
                srcY = 0;
                break;

            case 6:
                width = 16;
                height = 18;
                srcX = 0;
                srcY = 32;
                break;

            default:
                break;
        }
        g.setClip(x, y, width, height);
        g.drawImage(images[12], x - srcX, y - srcY, 20);
    }

    /**
     * Draws one region of the sheet images[3]. Symbols 52 to 56 instead draw two or three 7 x 7
     * cells from the top row, 8 px apart. An unknown symbol has a zero-size clip.
     */
    private static void drawSymbol(Graphics g, int x, int y, int symbol) {
        int width = 0;
        int height = 0;
        int srcX = 0;
        int srcY = 0;
        int glyphCount = 3;
        boolean glyphs = false;
        int[] glyphX = new int[3];
        switch (symbol) {
            case 27:
                width = 10;
                height = 9;
                srcX = 182;
                srcY = 0;
                break;

            case 28:
                width = 11;
                height = 11;
                srcX = 192;
                srcY = 0;
                break;

            case 29:
                width = 12;
                height = 11;
                srcX = 204;
                srcY = 0;
                break;

            case 30:
                width = 13;
                height = 11;
                srcX = 216;
                srcY = 0;
                break;

            case 31:
                width = 12;
                height = 11;
                srcX = 229;
                srcY = 0;
                break;

            case 32:
                width = 12;
                height = 11;
                srcX = 242;
                srcY = 0;
                break;

            case 33:
                width = 21;
                height = 7;
                srcX = 0;
                srcY = 7;
                break;

            case 34:
                width = 7;
                height = 7;
                srcX = 21;
                srcY = 7;
                break;

            case 35:
                width = 14;
                height = 7;
                srcX = 28;
                srcY = 7;
                break;

            case 36:
                width = 13;
                height = 7;
                srcX = 42;
                srcY = 7;
                break;

            case 37:
                width = 7;
                height = 7;
                srcX = 55;
                srcY = 7;
                break;

            case 38:
                width = 7;
                height = 7;
                srcX = 62;
                srcY = 7;
                break;

            case 39:
                width = 7;
                height = 7;
                srcX = 69;
                srcY = 7;
                break;

            case 40:
                width = 7;
                height = 7;
                srcX = 76;
                srcY = 7;
                break;

            case 41:
                width = 7;
                height = 7;
                srcX = 83;
                srcY = 7;
                break;

            case 52:
                glyphs = true;
                glyphX[0] = 126;
                glyphX[1] = 133;
                glyphX[2] = 119;
                break;

            case 53:
                glyphs = true;
                glyphX[0] = 0;
                glyphX[1] = 133;
                glyphCount = 2;
                break;

            case 54:
                glyphs = true;
                glyphX[0] = 0;
                glyphX[1] = 42;
                glyphX[2] = 56;
                break;

            case 55:
                glyphs = true;
                glyphX[0] = 21;
                glyphX[1] = 28;
                glyphX[2] = 35;
                break;

            case 56:
                glyphs = true;
                glyphX[0] = 147;
                glyphX[1] = 56;
                glyphX[2] = 133;
                break;

            case 57:
                width = 7;
                height = 7;
                srcX = 35;
                srcY = 7;
                break;

            default:
                break;
        }
        if (glyphs) {
            for (int i = 0; i < glyphCount; i++) {
                g.setClip(x, y, 7, 7);
                g.drawImage(images[3], x - glyphX[i], y, 20);
                x += 8;
            }
        } else {
            g.setClip(x, y, width, height);
            g.drawImage(images[3], x - srcX, y - srcY, 20);
        }
    }

    /**
     * Cell index n of the top row starts at (n - 1)*7; index 12 starts at x 77.
     */
    private static void drawGlyph(Graphics g, int index, int x, int y) {
        g.setClip(x, y, 7, 7);
        g.drawImage(images[3], x - (index - 1) * 7, y, 20);
    }

    /**
     * Draws a number digit by digit 8 px apart, either from the sheet (digit d at source x 91 +
     * 7d, y 7) or as text. Right-aligned numbers end at x; 123 puts its 3 at x, 2 at x - 8 and 1
     * at x - 16.
     */
    private static void drawNumber(Graphics g, int value, int x, int y, boolean rightAligned, boolean useImage) {
        String text = Integer.toString(value);
        g.setClip(0, 0, 176, 208);
        if (rightAligned) {
            int length = text.length();
            for (int i = 0; i < length; i++) {
                int digit = text.charAt(length - i - 1) - 48;
                int dx = x - i * 8;
                if (useImage) {
                    g.setClip(dx, y, 7, 7);
                    g.drawImage(images[3], dx - digit * 7 - 91, y - 7, 20);
                } else {
                    g.drawString(text.substring(length - i - 1, length - i), dx, y, 20);
                }
            }
        } else {
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                int dx = x + i * 8;
                if (useImage) {
                    g.setClip(dx, y, 7, 7);
                    g.drawImage(images[3], dx - digit * 7 - 91, y - 7, 20);
                } else {
                    g.drawString(text.substring(i, i + 1), dx, y, 20);
                }
            }
        }
    }

    /**
     * Draws each tile as a 2 x 2 px cell starting at (142, 4), with walkable tiles in one colour,
     * then a border panel. The hero's cell is drawn on every other frame, so it blinks.
     */
    private void drawMinimap(Graphics g) {
        int w = TileMap.getColumns();
        int h = TileMap.getRows();
        g.setClip(0, 0, 176, 208);
        int xi = 142;
        int yi = 4;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                if (tileTypes[row][col] == 1) {
                    g.setColor(-1513108011);
                } else {
                    g.setColor(-1520805286);
                }
                g.fillRect(xi, yi, 2, 2);
                xi += 2;
            }
            yi += 2;
            xi = 142;
        }
        if (blink) {
            g.setColor(-788594688);
            g.fillRect(toTileX(hero.getX()) * 2 + 142, toTileY(hero.getY()) * 2 + 4, 2, 2);
            blink = false;
        } else {
            blink = true;
        }
        drawPanel(g, 138, 0, 2 * w + 8, 2 * h + 8, 0);
    }

    /**
     * Builds a panel border from frame-set pieces: top and bottom rows, an optional divider row at
     * py + divider, left and right sides, and four corners. The last piece of each row and side is
     * moved flush to the far end, so any width is covered without overrun. totalCount exactly
     * matches the pieces listed.
     */
    private void drawPanel(Graphics g, int px, int py, int width, int height, int divider) {
        int pieceWidth = frames.getFrameWidth(3);
        int pieceHeight = frames.getFrameHeight(2);
        int cornerWidth = frames.getFrameWidth(1);
        int cornerHeight = frames.getFrameHeight(1);
        // One extra piece covers the remainder. Width 176 with 16 px pieces gives 12 pieces, the
        // last placed at x 160.
        int topCount = width / pieceWidth + 1;
        int sideCount = (height - cornerHeight * 2) / pieceHeight + 1;
        int totalCount;
        if (divider != 0) {
            totalCount = topCount * 3 + sideCount * 2 + 4;
        } else {
            totalCount = topCount * 2 + sideCount * 2 + 4;
        }
        int[][] pieces = new int[totalCount][3];
        int count = 0;
        int xi = px;
        int yi = py;
        for (int i = 0; i < topCount; i++) {
            if (count == topCount - 1) {
                xi = px + width - pieceWidth;
            }
            pieces[count][0] = xi;
            pieces[count][1] = yi;
            pieces[count][2] = 3;
            count++;
            xi += pieceWidth;
        }
        xi = px;
        yi = py + height - 3;
        for (int i = 0; i < topCount; i++) {
            if (count == topCount * 2 - 1) {
                xi = px + width - pieceWidth;
            }
            pieces[count][0] = xi;
            pieces[count][1] = yi;
            pieces[count][2] = 3;
            count++;
            xi += pieceWidth;
        }
        if (divider != 0) {
            xi = px;
            yi = py + divider;
            for (int i = 0; i < topCount; i++) {
                if (count == topCount * 3 - 1) {
                    xi = px + width - pieceWidth;
                }
                pieces[count][0] = xi;
                pieces[count][1] = yi;
                pieces[count][2] = 3;
                count++;
                xi += pieceWidth;
            }
        }
        xi = px;
        yi = py + cornerHeight;
        for (int i = 0; i < sideCount; i++) {
            if (i == sideCount - 1) {
                yi = py + height - cornerHeight - pieceHeight;
            }
            pieces[count][0] = xi;
            pieces[count][1] = yi;
            pieces[count][2] = 2;
            count++;
            yi += pieceHeight;
        }
        xi = px + width - 3 - 5;
        yi = py + cornerHeight;
        for (int i = 0; i < sideCount; i++) {
            if (i == sideCount - 1) {
                yi = py + height - cornerHeight - pieceHeight;
            }
            pieces[count][0] = xi;
            pieces[count][1] = yi;
            pieces[count][2] = 6;
            count++;
            yi += pieceHeight;
        }
        pieces[count][0] = px;
        pieces[count][1] = py;
        pieces[count][2] = 1;
        count++;
        pieces[count][0] = px + width - cornerWidth;
        pieces[count][1] = py;
        pieces[count][2] = 5;
        count++;
        pieces[count][0] = px;
        pieces[count][1] = py + height - cornerHeight;
        pieces[count][2] = 0;
        count++;
        pieces[count][0] = px + width - cornerWidth;
        pieces[count][1] = py + height - cornerHeight;
        pieces[count][2] = 7;
        for (int i = 0; i < totalCount; i++) {
            int x = pieces[i][0];
            int y = pieces[i][1];
            int fi = pieces[i][2];
            g.setClip(x, y, frames.getFrameWidth(fi), frames.getFrameHeight(fi));
            g.drawImage(images[2], x - frames.getFrameX(fi), y - frames.getFrameY(fi), 20);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Starts fresh play on the start map. The hero must exist before loadMap, which positions him
     * and spawns monsters. Input is then locked for two frames so the key that started the game
     * does not act in play.
     */
    private void newGame() {
        phase = 1;
        specialMap = false;
        splashImage = null;
        hero = null;
        hero = new Character(heroX, heroY, 12, 24, 0, loader.loadAnimation("zhujiao"),
                new Player(1, 0, 8, 0, 12, 27, 18, 90, 90, 0, 11, 25, 16, 17, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 5, 3), 1, -1);
        loadMap(startMap, startX, startY);
        heroDir = 1;
        visibleMonsters = null;
        visibleMonsters = new int[20];
        for (int i = 0; i < visibleMonsters.length; i++) {
            visibleMonsters[i] = -1;
        }
        itemCounts = null;
        // Starts with one each of slots 0 to 3, a full set of material 0, and bow 0 in slot 50.
        itemCounts = new byte[69];
        itemCounts[0] = 1;
        itemCounts[1] = 1;
        itemCounts[2] = 1;
        itemCounts[3] = 1;
        itemCounts[50] = 1;
        screen = 0;
        scrollX = map.getOffsetX();
        scrollY = map.getOffsetY();
        setInputLock(2L);
    }

    /**
     * Any record in the "KT" store counts as a save. If the store cannot be opened, the answer is
     * false.
     */
    private static boolean hasSaveData() {
        int recordCount = 0;
        try {
            RecordStore gameRecords = RecordStore.openRecordStore("KT", true);
            recordCount = gameRecords.getNumRecords();
            gameRecords.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (recordCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * A fresh store first gets three placeholder records, which a new record store numbers 1 to 3.
     * Those records are then overwritten: 1 holds the hero stats, 2 the item counts and 3 the end
     * flag. Errors are printed and the save is skipped.
     */
    private void saveGame() {
        try {
            RecordStore gameRecords = RecordStore.openRecordStore("KT", true);
            int recordCount = gameRecords.getNumRecords();
            if (recordCount <= 0) {
                byte[] defaultBytes = new byte[2];
                defaultBytes[0] = 1;
                defaultBytes[1] = 2;
                for (int i = 0; i < 3; i++) {
                    gameRecords.addRecord(defaultBytes, 0, defaultBytes.length);
                }
            }
            int[] statData = hero.getStats().toArray();
            byte[] recordData = new byte[statData.length * 4];
            int at = 0;
            // little-endian ints
            for (int i = 0; i < statData.length; i++) {
                int value = statData[i];
                recordData[at++] = (byte) value;
                recordData[at++] = (byte) (value >> 8);
                recordData[at++] = (byte) (value >> 16);
                recordData[at++] = (byte) (value >> 24);
            }
            gameRecords.setRecord(1, recordData, 0, recordData.length);
            gameRecords.setRecord(2, itemCounts, 0, itemCounts.length);
            byte[] flagData = new byte[1];
            if (gameEnded) {
                flagData[0] = 1;
            } else {
                flagData[0] = 0;
            }
            gameRecords.setRecord(3, flagData, 0, flagData.length);
            gameRecords.closeRecordStore();
            hasSave = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the end flag. A finished game goes to the difficulty screen; otherwise play resumes
     * with the current difficulty through newGame then loadGame. If reading fails the screen does
     * not change.
     */
    private void checkContinue() {
        try {
            RecordStore gameRecords = RecordStore.openRecordStore("KT", true);
            byte[] flagData = gameRecords.getRecord(3);
            gameRecords.closeRecordStore();
            if (flagData[0] == 1) {
                gameEnded = true;
                screen = 21;
            } else {
                gameEnded = false;
                screen = 0;
                newGame();
                loadGame();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the hero from record 1 at heroX and heroY, which the loadMap inside newGame set,
     * and takes record 2 as the item counts. It must therefore run after newGame.
     */
    private void loadGame() {
        try {
            RecordStore gameRecords = RecordStore.openRecordStore("KT", true);
            byte[] recordData = gameRecords.getRecord(1);
            int[] statData = new int[recordData.length / 4];
            int at = 0;
            for (int i = 0; i < statData.length; i++) {
                // Reverses saveGame's byte order: bytes 2, 1, 0, 0 give 2 | 1 << 8 = 258.
                statData[i] = recordData[at++] & 0xff | (recordData[at++] & 0xff) << 8
                        | (recordData[at++] & 0xff) << 16 | (recordData[at++] & 0xff) << 24;
            }
            hero = null;
            hero = new Character(heroX, heroY, 12, 24, 0, loader.loadAnimation("zhujiao"),
                    new Player(statData), 1, -1);
            byte[] itemData = gameRecords.getRecord(2);
            gameRecords.closeRecordStore();
            itemCounts = null;
            itemCounts = itemData;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
