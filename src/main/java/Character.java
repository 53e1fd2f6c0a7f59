/*
 * Moves and animates one actor on the map. The hero is driven by setInput once a frame. A monster
 * is prepared by canSeeTarget, setLineBlocked and setAllowedSides, and think then acts on what
 * they stored. takeDamage starts a hurt period that countHurt plays out as knockback. Map size,
 * camera offset and image keys are statics shared by every actor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The hero (type -1) or a monster (type 0 to 7): a box on the map, its stats and its animation.
 * Actions 0 to 3 walk down, up, left and right; 4 to 7 attack the same ways.
 */
public class Character {

    /**
     * countHurt decrements before it checks for an even count. From 4 the timer goes 3 (no push),
     * 2 (push), 1 (no push), 0 (push), so a hit pushes twice, 8 px in all.
     */
    private static final int HURT_FRAMES = 4;
    /**
     * GameCanvas.hashString of the name of each slot of GameCanvas.images.
     */
    static int[] imageKeys = new int[0];
    /**
     * Bounds that knockback and monster walking keep the box inside.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Added to the map position when drawing.
     */
    private static int offsetX;
    private static int offsetY;

    public boolean alive = true;
    private int x;
    private int y;
    private final int width;
    private final int height;
    private final int speed;
    private final Animation animation;
    private final Player stats;
    /**
     * 1 down, 2 up, 3 left, 4 right.
     */
    private int direction;
    private final int type;
    /**
     * Index of the animation sequence playing, 0 to 7.
     */
    private int action;
    private boolean attacking;
    private int hurtTimer;
    private int hurtDirection;
    /**
     * Set by canSeeTarget and setLineBlocked and read by think, so they must be called before it
     * each frame.
     */
    private boolean seesTarget;
    private boolean lineBlocked;
    /**
     * Down, up, left, right: true where GameCanvas allows a step.
     */
    private boolean[] allowedSides = new boolean[4];

    public Character(int x, int y, int width, int height, int speed, Animation animation, Player stats,
            int direction, int type) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.speed = speed;
        this.animation = animation;
        this.stats = stats;
        this.direction = direction;
        this.type = type;
        // Starts on the walk sequence of the facing direction.
        action = direction - 1;
        animation.select(action);
    }

    public static void setImageKeys(int[] keys) {
        imageKeys = keys;
    }

    public static void setMapSize(int w, int h) {
        mapWidth = w;
        mapHeight = h;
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

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDirection() {
        return direction;
    }

    public int getType() {
        return type;
    }

    public Player getStats() {
        return stats;
    }

    public int getHurtDirection() {
        return hurtDirection;
    }

    public boolean isHurt() {
        return hurtTimer > 0;
    }

    public boolean isAttacking() {
        return attacking;
    }

    public boolean isActive() {
        return alive;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void clearAction(int i) {
        animation.reset(i);
    }

    public boolean isActionFrame(int a) {
        // True only while action a plays and is at its firing position.
        return action == a && animation.isFiring();
    }

    /**
     * A new action starts at its first frame; the same action plays on.
     */
    private void play(int a) {
        if (action != a) {
            action = a;
            animation.reset(a);
            animation.select(a);
        } else {
            animation.next();
        }
    }

    /**
     * The hero, once a frame: the fire key makes him attack where he faces, moving walks, else he
     * stands on the first frame of his walk.
     */
    public void setInput(int dir, boolean moving, boolean actionHeld) {
        direction = dir;
        attacking = actionHeld;
        countHurt();
        if (actionHeld) {
            // Maps directions 1 to 4 onto attacks 4 to 7: facing left (3) plays action 6.
            play(dir + 3);
        } else if (moving) {
            // Maps directions 1 to 4 onto walks 0 to 3.
            play(dir - 1);
        } else {
            // Standing rewinds the walk, so the next step starts from its first frame.
            action = dir - 1;
            animation.reset(action);
            animation.select(action);
        }
    }

    /**
     * Counts the hurt state down and pushes 4 px along the hit every other frame, where a step is
     * allowed: for the hero as GameCanvas.canStep says, for a monster as setAllowedSides said.
     */
    private void countHurt() {
        if (hurtTimer <= 0) {
            return;
        }
        hurtTimer--;
        if (hurtTimer % 2 != 0) {
            return;
        }
        int nx = x;
        int ny = y;
        switch (hurtDirection) {
            case 1:
                ny += 4;
                break;

            case 2:
                ny -= 4;
                break;

            case 3:
                nx -= 4;
                break;

            case 4:
                nx += 4;
                break;

            default:
                // A hurtDirection outside 1 to 4, such as 0 before any hit, gives no push.
                return;
        }
        boolean allowed;
        if (type < 0) {
            allowed = GameCanvas.canStep(nx, ny, hurtDirection, width, height, false);
        } else {
            // allowedSides is indexed by direction - 1, the same way as the knockback switch.
            allowed = allowedSides[hurtDirection - 1];
        }
        // Even an allowed step must leave the whole box inside the map.
        if (allowed && nx >= 0 && ny >= 0 && nx + width <= mapWidth && ny + height <= mapHeight) {
            x = nx;
            y = ny;
        }
    }

    /**
     * hp falls by the damage less defense, at least 1.
     */
    public void takeDamage(int damage, int dir) {
        // Damage 10 against defense 7 costs 3; damage 5 against defense 7 still costs 1.
        int loss = damage - stats.defense;
        if (loss < 1) {
            loss = 1;
        }
        stats.hp -= loss;
        hurtTimer = HURT_FRAMES;
        hurtDirection = dir;
        if (stats.hp <= 0) {
            stats.hp = 0;
            alive = false;
        }
    }

    public void revive() {
        alive = true;
        stats.hp = stats.maxHp;
        hurtTimer = 0;
    }

    /**
     * The hero, a 12 x 24 box, is in line when his centre lies in this one's column or row band
     * and within the stats' attack range of this one's centre; the monster then faces him.
     */
    public boolean canSeeTarget(int heroX, int heroY) {
        // Compares centres. For a 24 px wide monster at x 100 (centre 112) and the hero at x 104
        // (centre 110), dx is -2. That is within half the width, so the hero is in the monster's
        // column.
        int dx = heroX + 6 - (x + width / 2);
        int dy = heroY + 12 - (y + height / 2);
        int range = stats.attackRange;
        seesTarget = true;
        // The column band is tested first, so a hero inside both bands is faced vertically.
        if (Math.abs(dx) < width / 2 && Math.abs(dy) <= range) {
            // A positive dy means the hero is below, so the monster faces down (1).
            direction = dy > 0 ? 1 : 2;
        } else if (Math.abs(dy) < height / 2 && Math.abs(dx) <= range) {
            // A positive dx means the hero is to the right, so the monster faces right (4).
            direction = dx > 0 ? 4 : 3;
        } else {
            seesTarget = false;
        }
        return seesTarget;
    }

    public void setLineBlocked(boolean b) {
        lineBlocked = b;
    }

    public void setAllowedSides(boolean[] sides) {
        allowedSides = sides;
    }

    /**
     * A monster's step: attacks a hero it sees along a clear line, else walks on, turning to the
     * next allowed side when its own is not. A hurt monster is only pushed.
     */
    public void think(int heroX, int heroY) {
        // While hurt, the monster neither attacks nor walks; its current sequence still advances.
        if (hurtTimer > 0) {
            countHurt();
            animation.next();
            return;
        }
        if (seesTarget && !lineBlocked) {
            attacking = true;
            play(direction + 3);
            return;
        }
        attacking = false;
        // Turns through 1, 2, 3, 4 and back to 1, trying at most four sides. If none is allowed,
        // the monster stays put but still plays its walk.
        for (int k = 0; k < 4 && !allowedSides[direction - 1]; k++) {
            direction = direction % 4 + 1;
        }
        if (allowedSides[direction - 1]) {
            switch (direction) {
                case 1:
                    // Each step is clamped so the box stays inside the map.
                    y = Math.min(y + speed, mapHeight - height);
                    break;

                case 2:
                    y = Math.max(y - speed, 0);
                    break;

                case 3:
                    x = Math.max(x - speed, 0);
                    break;

                default:
                    x = Math.min(x + speed, mapWidth - width);
                    break;
            }
        }
        play(direction - 1);
    }

    public void draw(Graphics g) {
        animation.draw(g, x + offsetX, y + offsetY);
    }
}
