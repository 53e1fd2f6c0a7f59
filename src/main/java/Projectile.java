/*
 * Moves and times one effect per frame. EffectManager calls update with a hit verdict for each
 * arrow and missile: a miss flies it speed px further until its range is spent, while a hit ends
 * it. Melee hits wait for detonated or their frame budget, and explosions end when their animation
 * wraps. hits tests box overlap with a character, and draw adds the camera offset that all
 * projectiles share.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An effect on the map. Kind 1 is the hero's arrow, 2 a monster's missile, 3 an unseen melee hit
 * and 4 an explosion.
 */
public class Projectile {

    private static int offsetX;
    private static int offsetY;

    /**
     * Set from outside; update ends a kind 3 hit on the first call that sees it true.
     */
    public boolean detonated;
    private int x;
    private int y;
    private final int width;
    private final int height;
    private final int type;
    private final int direction;
    private final int speed;
    private final int range;
    private final Animation animation;
    private final int damage;
    private final int frames;
    /**
     * Grows by speed on each moved frame. With speed 6 and range 48, the eighth move reaches 48
     * and ends the flight after moving.
     */
    private int travelled;
    /**
     * Counts update calls, starting from 0.
     */
    private int frame;
    private boolean active = true;

    /**
     * range is how far it flies, 0 for no limit of its own; frames is the life of a kind 3 hit.
     * An animation with a sequence per direction plays the one of direction.
     */
    public Projectile(int x, int y, int width, int height, int type, int direction, int speed, int range,
            Animation animation, int damage, int frames) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.type = type;
        this.direction = direction;
        this.speed = speed;
        this.range = range;
        this.animation = animation;
        this.damage = damage;
        this.frames = frames;
        // An animation with fewer than 4 sequences keeps the sequence it already has.
        if (animation != null && animation.getSequenceCount() >= 4) {
            animation.select(direction - 1);
        }
    }

    public static void setMapOffset(int ox, int oy) {
        offsetX = ox;
        offsetY = oy;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getDirection() {
        return direction;
    }

    public int getSpeed() {
        return speed;
    }

    public int getType() {
        return type;
    }

    public int getDamage() {
        return damage;
    }

    public int getFrame() {
        return frame;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hits(Character c) {
        // Strict comparisons mean touching edges do not count. An arrow at x 0 and 10 wide does
        // not hit a character at x 10.
        return x < c.getX() + c.getWidth() && c.getX() < x + width && y < c.getY() + c.getHeight()
                && c.getY() < y + height;
    }

    /**
     * One frame. moveOn false ends an arrow or a missile; true moves it speed px on, to the end
     * of its range. A melee hit ends once detonated or past its frames, an explosion when its
     * animation has played once.
     */
    void update(boolean moveOn) {
        frame++;
        if (type == 1 || type == 2) {
            if (!moveOn) {
                active = false;
                return;
            }
            switch (direction) {
                case 1:
                    y += speed;
                    break;

                case 2:
                    y -= speed;
                    break;

                case 3:
                    x -= speed;
                    break;

                default:
                    x += speed;
                    break;
            }
            travelled += speed;
            if (range > 0 && travelled >= range) {
                active = false;
            }
        } else if (type == 3 && (detonated || frame > frames)) {
            active = false;
        }
        // The animation advances for every kind that got this far, including one just ended above.
        // Only an explosion ends because its sequence wrapped.
        if (animation != null && animation.next() && type == 4) {
            active = false;
        }
    }

    public void draw(Graphics g) {
        if (animation != null) {
            animation.draw(g, x + offsetX, y + offsetY);
        }
    }
}
