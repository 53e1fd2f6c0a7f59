// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only what GameCanvas uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * manipulation 90 or 270 turns the image that many degrees counter-clockwise; Sprite's turns
     * are clockwise. Any other value draws it as it is.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == 90) {
            transform = Sprite.TRANS_ROT270;
        } else if (manipulation == 270) {
            transform = Sprite.TRANS_ROT90;
        }
        // Nokia's DirectGraphics also honours ROTATE_180 and the flip flags; this stub ignores
        // them.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
