/*
 * Loads one section of a text resource, breaks it into display lines for a font, and draws a page
 * of them. load must run before layout, and layout before the page calls, which read lines. A page
 * is linesPerPage lines, derived from the height given to layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A section of a text resource, wrapped into lines and pages. Sections are separated by a line
 * holding only "%%".
 */
public class TextBox {

    private final int lineHeight;
    private String text;
    private Vector lines;
    private int lineGap;
    private int linesPerPage = 1;

    public TextBox(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void load(String path, int section) {
        String all = MapLoader.readText(path);
        int start = 0;
        for (int i = 0; i < section; i++) {
            // Each skip moves past the next separator and its newline; section 0 starts at the
            // beginning.
            start = all.indexOf("%%\n", start) + 3;
        }
        int end = all.indexOf("%%\n", start);
        // The last section has no closing separator and runs to the end of the text.
        text = all.substring(start, end < 0 ? all.length() : end);
    }

    /**
     * Wraps the text into lines no wider than width and pages of the lines that fit height, with
     * lineGap px between lines.
     */
    public void layout(Font font, int lineGap, int width, int height) {
        this.lineGap = lineGap;
        lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Dropping carriage returns makes "\r\n" a single line break.
            if (c == '\r') {
                continue;
            }
            // A character that would overflow the width starts the next line, so breaks can fall
            // inside a word. Consecutive newlines give empty lines.
            if (c == '\n' || font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (c != '\n') {
                line.append(c);
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        // A height of 100 with lineHeight 12 and lineGap 4 gives 6 lines per page; never fewer
        // than 1.
        linesPerPage = Math.max(1, height / (lineHeight + lineGap));
    }

    public int getPageCount() {
        // Rounds up: 13 lines at 6 per page make 3 pages. No lines still counts as 1 page.
        return Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
    }

    public void draw(Graphics g, int page, int x, int y) {
        draw(g, page, x, y, 0);
    }

    /**
     * Draws page (counted from 1) with its lines indent px right of x.
     */
    public void draw(Graphics g, int page, int x, int y, int indent) {
        for (int i = 0; i < linesPerPage; i++) {
            // Page 2 at 6 lines per page starts at line index 6.
            int n = (page - 1) * linesPerPage + i;
            if (n >= lines.size()) {
                return;
            }
            g.drawString((String) lines.elementAt(n), x + indent, y + i * (lineHeight + lineGap), 20);
        }
    }

    public void close() {
        text = null;
        lines = null;
    }
}
