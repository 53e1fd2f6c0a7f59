/*
 * Turns resource files into arrays. readText reads a whole UTF-8 resource, parseInts pulls the
 * integers out of it, and readTable cuts them into fixed-width rows. loadAnimation and loadMap
 * instead walk the values in order, each count followed by the data it counts. loadPortals keeps
 * its table for loadStage to filter, so loadPortals must run first.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's data from the jar's resources: text files of whitespace-separated integers,
 * where '#' starts a comment that runs to the end of the line.
 */
public class MapLoader {

    /**
     * The portal table, rows {map, x, y, width, height, targetMap, targetX, targetY}.
     */
    private int[][] portals;

    static String readText(String path) {
        try {
            InputStream in = MapLoader.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
            reader.close();
            return text.toString();
        } catch (IOException e) {
            throw new RuntimeException("Can not read " + path);
        }
    }

    static int[] parseInts(String text) {
        // Numbers need at least one separator between them, so a text of n characters holds at
        // most n / 2 + 1 of them. For example "1 2 3" has 5 characters, giving 3 slots for 3
        // numbers.
        int[] values = new int[text.length() / 2 + 1];
        int count = 0;
        int start = -1;
        boolean comment = false;
        for (int i = 0; i <= text.length(); i++) {
            // One extra pass with a newline past the end closes a number that ends the text.
            char c = i < text.length() ? text.charAt(i) : '\n';
            // A '-' anywhere counts as part of a number, so a token such as "3-4" reaches
            // Integer.parseInt whole and makes it throw.
            boolean inNumber = !comment && (c == '-' || c >= '0' && c <= '9');
            if (inNumber && start < 0) {
                start = i;
            } else if (!inNumber && start >= 0) {
                values[count++] = Integer.parseInt(text.substring(start, i));
                start = -1;
            }
            // '#' is not a number character, so a number just before it has already been closed.
            // "12#5\n7" gives 12 and 7.
            if (c == '#') {
                comment = true;
            } else if (c == '\n') {
                comment = false;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * Cuts the values of a file into rows of the given length.
     */
    private static int[][] readTable(String path, int columns) {
        int[] values = parseInts(readText(path));
        // Values beyond the last full row are dropped: 10 values in 3 columns give 3 rows.
        int[][] table = new int[values.length / columns][columns];
        for (int i = 0; i < table.length * columns; i++) {
            table[i / columns][i % columns] = values[i];
        }
        return table;
    }

    /**
     * Rows {id, group, type}: type 1 passable, 2 blocked, 6 the trade tile.
     */
    public byte[][] loadTileTypes() {
        int[][] table = readTable("/tiles.txt", 3);
        byte[][] types = new byte[table.length][3];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < 3; j++) {
                // The cast keeps the low 8 bits, so values outside -128 to 127 wrap.
                types[i][j] = (byte) table[i][j];
            }
        }
        return types;
    }

    public int[][] loadMonsterStats() {
        return readTable("/monsters.txt", 10);
    }

    public int[][] loadPortals() {
        portals = readTable("/portals.txt", 8);
        return portals;
    }

    public int[][] loadPieceStats() {
        return readTable("/pieces.txt", 5);
    }

    public int[][] loadBowStats() {
        return readTable("/bows.txt", 6);
    }

    public FrameSet loadFrames(int id) {
        return new FrameSet(readTable("/frames" + id + ".txt", 4));
    }

    /**
     * The file's first line names the image; then come the frame count and a row {x, y, width,
     * height, dx, dy} per frame, the sequence count and per sequence its firing position, its
     * length and its frames.
     */
    public Animation loadAnimation(String name) {
        String text = readText("/" + name + ".txt");
        int lineEnd = text.indexOf('\n');
        // The name line is cut off before parsing, so digits in the image name never become
        // values.
        int[] v = parseInts(text.substring(lineEnd + 1));
        int at = 0;
        // After the name line, the values "1 0 0 8 8 0 0 1 0 1 0" give one 8 x 8 frame and one
        // sequence. That sequence fires at position 0 and has length 1, playing frame 0.
        int[][] frames = new int[v[at++]][6];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i][j] = v[at++];
            }
        }
        int[][] sequences = new int[v[at++]][];
        int[] firePositions = new int[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            firePositions[i] = v[at++];
            sequences[i] = new int[v[at++]];
            for (int j = 0; j < sequences[i].length; j++) {
                sequences[i][j] = v[at++];
            }
        }
        return new Animation(text.substring(0, lineEnd).trim(), frames, sequences, firePositions);
    }

    /**
     * The file holds the columns and rows, the grid of tile ids, then the grid of tile groups.
     */
    public TileMap loadMap(int id, Image[] tilesets) {
        int[] v = parseInts(readText("/map" + id + ".txt"));
        // For 3 columns and 2 rows, the 6 ids are v[2] to v[7] and the groups are v[8] to v[13].
        int cells = v[0] * v[1];
        int[] ids = new int[cells];
        int[] groups = new int[cells];
        System.arraycopy(v, 2, ids, 0, cells);
        System.arraycopy(v, 2 + cells, groups, 0, cells);
        return new TileMap(v[0], v[1], ids, groups, tilesets);
    }

    public Stage loadStage(int id) {
        // The first pass counts and the second fills, keeping file order. The rows placed in own
        // are the same arrays as in portals.
        int count = 0;
        for (int i = 0; i < portals.length; i++) {
            if (portals[i][0] == id) {
                count++;
            }
        }
        int[][] own = new int[count][];
        count = 0;
        for (int i = 0; i < portals.length; i++) {
            if (portals[i][0] == id) {
                own[count++] = portals[i];
            }
        }
        return new Stage(own);
    }
}
