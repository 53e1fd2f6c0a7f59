/*
 * Keeps one play position per sequence, so switching sequences with select leaves each one's place
 * intact. select picks the sequence that next, isFiring and draw act on, and reset rewinds any
 * sequence. draw finds its picture by matching the image's key against Character.imageKeys, which
 * runs parallel to GameCanvas.images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image and the sequences that play them: one per action of a character, one
 * per direction of a projectile, or one for all. Each sequence has a firing position. Copies
 * share the frames but play on their own.
 */
public class Animation {

    private final int imageKey;
    /**
     * Rows {x, y, width, height, dx, dy}: the region of the image and where it is drawn from the
     * owner's position.
     */
    private final int[][] frames;
    /**
     * Each row lists indices into frames in play order.
     */
    private final int[][] sequences;
    /**
     * Per sequence, the position at which isFiring reports true.
     */
    private final int[] firePositions;
    /**
     * A copy gets a new positions array, so it starts every sequence at 0.
     */
    private final int[] positions;
    private int current;

    public Animation(String imageName, int[][] frames, int[][] sequences, int[] firePositions) {
        // The image is known only by this hash, which draw compares with the keys of the loaded
        // slots.
        this.imageKey = GameCanvas.hashString(imageName);
        this.frames = frames;
        this.sequences = sequences;
        this.firePositions = firePositions;
        this.positions = new int[sequences.length];
    }

    public Animation(Animation a) {
        this.imageKey = a.imageKey;
        this.frames = a.frames;
        this.sequences = a.sequences;
        this.firePositions = a.firePositions;
        this.positions = new int[sequences.length];
    }

    int getSequenceCount() {
        return sequences.length;
    }

    void select(int sequence) {
        current = sequence;
    }

    void reset(int sequence) {
        positions[sequence] = 0;
    }

    /**
     * Returns true when the sequence starts over.
     */
    boolean next() {
        // Wraps at the sequence length: with length 3, position 2 goes to 0 and the method returns
        // true.
        positions[current] = (positions[current] + 1) % sequences[current].length;
        return positions[current] == 0;
    }

    boolean isFiring() {
        return positions[current] == firePositions[current];
    }

    /**
     * Draws from the slot of GameCanvas.images whose key (Character.setImageKeys) is this image's;
     * nothing when that image is not loaded.
     */
    void draw(Graphics g, int x, int y) {
        int[] keys = Character.imageKeys;
        for (int i = 0; i < keys.length; i++) {
            Image image = GameCanvas.images[i];
            if (keys[i] == imageKey && image != null) {
                int[] f = frames[sequences[current][positions[current]]];
                // The clip limits drawing to the frame's width and height. The whole image is then
                // shifted by the frame's x and y, so that region's top-left lands at the draw
                // spot. Anchor 20 is TOP | LEFT.
                g.setClip(x + f[4], y + f[5], f[2], f[3]);
                g.drawImage(image, x + f[4] - f[0], y + f[5] - f[1], 20);
                return;
            }
        }
    }
}
