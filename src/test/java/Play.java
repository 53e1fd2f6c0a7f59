/*
 * Runs the real game under JUnit. It starts the MIDlet in headless MicroEmulator, stops the
 * canvas's thread, and advances the game by calling paint on an offscreen 176 × 208 image, sending
 * key events between frames. Reflection reads and sets GameCanvas's private fields and calls its
 * private loadMap, so tests check state rather than pixels. A test builds a Play, usually calls
 * toMenu or newGame, then taps, holds keys and runs frames.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts KTMobileMain in headless MicroEmulator, stops the canvas's own loop and plays its frames
 * one by one, as run() does, with key presses in between.
 */
class Play {

    /**
     * Raw key codes are sent straight to keyPressed and keyReleased; number keys are sent as their
     * characters, such as '5', which are MIDP's KEY_NUM codes.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /**
     * Static, so Headless.main boots the emulator only once per JVM; later games restart the
     * MIDlet through startApp instead.
     */
    private static boolean started;
    final GameCanvas game;
    final Image screen;
    private final Graphics g;

    /**
     * A fresh start of the MIDlet: a new canvas, with or without the record store of the last one.
     */
    Play(boolean keepSave) throws Exception {
        // Removing "KT" gives a game with no save; SaveTest passes true to continue from the
        // previous game.
        if (!keepSave) {
            try {
                RecordStore.deleteRecordStore("KT");
            } catch (Exception e) {
                // there was none
            }
        }
        if (!started) {
            Headless.main(new String[]{"--appclassloader", "system", "KTMobileMain"});
            started = true;
        } else {
            KTMobileMain.instance.canvas = null;
            KTMobileMain.instance.startApp();
        }
        game = KTMobileMain.instance.canvas;
        // quit ends the canvas's own loop, and join waits for its thread to exit. From then on
        // only frame() advances the game, and no two threads paint at once.
        game.quit = true;
        game.thread.join();
        // the emulator's own paint of the new screen must be over before the test paints
        while (!game.isShown()) {
            Thread.sleep(10);
        }
        game.serviceRepaints();
        // These are statics and outlive any canvas, so a pause or input lock left by an earlier
        // test is cleared here.
        GameCanvas.paused = false;
        GameCanvas.inputLockTime = 0;
        screen = Image.createImage(176, 208);
        g = screen.getGraphics();
    }

    /**
     * One tick: counts down the input lock as the canvas's loop would, then calls paint, which
     * also advances the game's state.
     */
    void frame() {
        if (GameCanvas.inputLockTime > 0) {
            GameCanvas.inputLockTime--;
        }
        game.paint(g);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /**
     * A tap: down for one frame, up for the next.
     */
    void press(int code) {
        // Each tap takes two frames, so press(code, n) takes 2n frames.
        game.keyPressed(code);
        frame();
        game.keyReleased(code);
        frame();
    }

    void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /**
     * Held down for n frames.
     */
    void hold(int code, int n) {
        // The key is down for n frames, followed by one frame after release.
        game.keyPressed(code);
        frames(n);
        game.keyReleased(code);
        frame();
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so screen pixels compare equal to colourOf whatever alpha
        // the image carries.
        return rgb[0] & 0xffffff;
    }

    static int colourOf(String image) throws Exception {
        int[] rgb = new int[1];
        // Samples the resource image's top-left pixel, so a screen pixel of that colour means the
        // image was drawn there.
        Image.createImage(image).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game);
    }

    int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
    }

    /**
     * Loads a map as a portal does (GameCanvas.loadMap).
     */
    void loadMap(int id, int x, int y) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("loadMap", new Class[]{int.class, int.class, int.class});
        m.setAccessible(true);
        m.invoke(game, new Object[]{Integer.valueOf(id), Integer.valueOf(x), Integer.valueOf(y)});
    }

    int screenId() throws Exception {
        return num("screen");
    }

    Character hero() throws Exception {
        return (Character) get("hero");
    }

    Character[] monsters() throws Exception {
        return (Character[]) get("monsters");
    }

    /**
     * Past the three logos to the main menu.
     */
    void toMenu() throws Exception {
        // Screen 30 is the logo sequence; frames run until the main menu replaces it.
        while (screenId() == 30) {
            frame();
        }
    }

    /**
     * Main menu item 1, the story, any key, the loading page: play on map 11.
     */
    void newGame() throws Exception {
        toMenu();
        // The first FIRE picks the first main-menu item and the second leaves the story. Frames
        // then run until play (screen 0) begins, and two more frames of play follow.
        press(FIRE);
        press(FIRE);
        while (screenId() != 0) {
            frame();
        }
        frames(2);
    }
}
