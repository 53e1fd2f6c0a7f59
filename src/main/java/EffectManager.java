/*
 * Keeps projectiles in the order they were added. update advances each one with the verdict
 * GameCanvas.checkEffectHits gave it, then drops the ones that went inactive. draw renders them
 * one kind per call, so the caller picks the layering.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The live projectiles of the map.
 */
public class EffectManager {

    private final Vector effects = new Vector();

    /**
     * A null is not kept, so size and get agree with what checkEffectHits reads.
     */
    public void add(Projectile p) {
        if (p != null) {
            effects.addElement(p);
        }
    }

    public int size() {
        return effects.size();
    }

    public Projectile get(int i) {
        return (Projectile) effects.elementAt(i);
    }

    public void clear() {
        effects.removeAllElements();
    }

    /**
     * flags holds one value per effect that GameCanvas.checkEffectHits tested (not an explosion,
     * active), in list order.
     */
    public void update(boolean[] flags) {
        int counter = 0;
        for (int i = 0; i < effects.size(); i++) {
            Projectile p = get(i);
            boolean moveOn = true;
            // Explosions and effects already inactive get no flag and are updated with moveOn
            // true.
            if (p.getType() != 4 && p.isActive()) {
                // A missing flag counts as false, which ends that arrow or missile.
                moveOn = counter < flags.length && flags[counter];
                counter++;
            }
            p.update(moveOn);
        }
        // Removing from the back keeps the indices of the elements not yet visited valid.
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (!get(i).isActive()) {
                effects.removeElementAt(i);
            }
        }
    }

    /**
     * Draws the effects whose kind is layer.
     */
    public void draw(Graphics g, int layer) {
        for (int i = 0; i < effects.size(); i++) {
            Projectile p = get(i);
            if (p.getType() == layer) {
                p.draw(g);
            }
        }
    }
}
