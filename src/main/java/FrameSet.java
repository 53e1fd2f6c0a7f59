/**
 * Regions of one image, rows {x, y, width, height}.
 */
public class FrameSet {

    /**
     * Wraps a table from MapLoader.loadFrames; each getter reads one column of the given row, and
     * a row out of range throws.
     */
    private final int[][] frames;

    public FrameSet(int[][] frames) {
        this.frames = frames;
    }

    public int getFrameX(int i) {
        return frames[i][0];
    }

    public int getFrameY(int i) {
        return frames[i][1];
    }

    public int getFrameWidth(int i) {
        return frames[i][2];
    }

    public int getFrameHeight(int i) {
        return frames[i][3];
    }
}
