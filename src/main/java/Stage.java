/**
 * The portals of the current map, rows {map, x, y, width, height, targetMap, targetX, targetY}.
 */
public class Stage {

    /**
     * Tests a point against each portal's rectangle, where the left and top edges are inside and
     * the right and bottom are outside. It remembers the first match, so the target getters need a
     * successful hitsPortal before them.
     */
    private final int[][] portals;
    private int[] hit;

    public Stage(int[][] portals) {
        this.portals = portals;
    }

    /**
     * On a hit, keeps that portal for the target getters.
     */
    public boolean hitsPortal(int x, int y) {
        for (int i = 0; i < portals.length; i++) {
            int[] p = portals[i];
            if (x >= p[1] && x < p[1] + p[3] && y >= p[2] && y < p[2] + p[4]) {
                hit = p;
                return true;
            }
        }
        // A miss leaves the earlier match in place.
        return false;
    }

    public int getTargetMap() {
        return hit[5];
    }

    public int getTargetX() {
        return hit[6];
    }

    public int getTargetY() {
        return hit[7];
    }
}
