/*
 * The grid lives in static fields set by the most recent constructor, so the static getters and
 * every instance's draw see the map loaded last. Cells are stored row by row at index row *
 * columns + col. The tileset images and the camera offset belong to the instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map: cells of 24 px, each a tile id and group. The group picks the tileset image,
 * the id the tile in its row. The offset is the camera: screen = map position + offset.
 */
public class TileMap {

    private static int columns;
    private static int rows;
    private static int[] tileIds;
    private static int[] tileGroups;
    private final Image[] tilesets;
    private int offsetX;
    private int offsetY;

    /**
     * Becomes the current map, which the static methods read.
     */
    public TileMap(int cols, int rowCount, int[] ids, int[] groups, Image[] tilesets) {
        columns = cols;
        rows = rowCount;
        tileIds = ids;
        tileGroups = groups;
        this.tilesets = tilesets;
    }

    public static int getColumns() {
        return columns;
    }

    public static int getRows() {
        return rows;
    }

    public static int getTileId(int col, int row) {
        return tileIds[row * columns + col];
    }

    public static int getTileGroup(int col, int row) {
        return tileGroups[row * columns + col];
    }

    public int getWidth() {
        return columns * 24;
    }

    public int getHeight() {
        return rows * 24;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void draw(Graphics g) {
        // Starts at the first row the offset leaves on screen: with offsetY -50 that is row 2,
        // drawn at y -2. Stops at the last row or once a row would start at y 208 or below;
        // columns work the same up to x 176.
        for (int row = -offsetY / 24; row < rows && row * 24 + offsetY < 208; row++) {
            for (int col = -offsetX / 24; col < columns && col * 24 + offsetX < 176; col++) {
                Image tileset = tilesets[getTileGroup(col, row)];
                int sx = col * 24 + offsetX;
                int sy = row * 24 + offsetY;
                if (tileset != null) {
                    g.setClip(sx, sy, 24, 24);
                    // Each tileset is a strip of 24 px tiles; shifting it left by id * 24 under
                    // the cell's clip shows tile id. A null tileset leaves the cell undrawn.
                    g.drawImage(tileset, sx - getTileId(col, row) * 24, sy, 20);
                }
            }
        }
    }
}
