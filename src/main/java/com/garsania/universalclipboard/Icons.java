/*
 * Builds small vector icons from JavaFX shapes, each static factory taking a fill color and
 * returning a newly created node, so every caller gets its own instance, as a JavaFX node can sit
 * under only one parent. Shapes use coordinates in a box of about 20 to 24 units; outline-style
 * icons set a transparent fill and stroke with the given color. The three color constants are the
 * only shared state.
 */
package com.garsania.universalclipboard;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

/* Icons drawn as JavaFX shape nodes so they scale cleanly at any size
   and can take the theme color, instead of sampling pixels from a raster file. */
final class Icons {

    static final Color DEFAULT_FILL = Color.web("#EEEEEE");
    static final Color ACCENT_FILL = Color.web("#7C4DFF");
    static final Color ERROR_FILL = Color.web("#CF6679");

    private Icons() {}

    static Node copy(Color fill) {
        // The back sheet is stroked only, while the filled front sheet is offset by 4 so the two
        // overlap between 6 and 14, reading as two stacked pages.
        Rectangle back = new Rectangle(2, 2, 12, 12);
        back.setFill(Color.TRANSPARENT);
        back.setStroke(fill);
        back.setStrokeWidth(1.6);
        Rectangle front = new Rectangle(6, 6, 12, 12);
        front.setFill(fill);
        return new Group(back, front);
    }

    static Node delete(Color fill) {
        Rectangle handle = new Rectangle(8, 1, 4, 2);
        handle.setFill(fill);
        Rectangle lid = new Rectangle(3, 3, 14, 2);
        lid.setFill(fill);
        Rectangle body = new Rectangle(4, 6, 12, 12);
        body.setFill(fill);
        return new Group(handle, lid, body);
    }

    static Node send(Color fill) {
        // Points trace the tip at (21,10), the tail corners at (1,19) and (1,1), and a notch
        // through (1,8), (15,10) and (1,12).
        Polygon plane = new Polygon(1, 19, 21, 10, 1, 1, 1, 8, 15, 10, 1, 12);
        plane.setFill(fill);
        return plane;
    }

    static Node qrCode(Color fill) {
        Group g = new Group();
        double size = 4.0;   // cell size of a 5x5 grid
        // Each pair is {column, row}; {4,1} lands at (16,4), and each cell is 3.2 wide, leaving a
        // 0.8 gap between neighbours.
        int[][] filledCells = {{0,0},{1,0},{0,1},{2,0},{0,4},{1,4},{0,3},{4,0},{4,1},{3,0},{2,2},{3,3},{4,4},{3,4}};
        for (int[] c : filledCells) {
            Rectangle r = new Rectangle(c[0] * size, c[1] * size, size - 0.8, size - 0.8);
            r.setFill(fill);
            g.getChildren().add(r);
        }
        return g;
    }

    static Node createText(Color fill) {
        // Both bars are centered on 10 and span 2 to 18, forming a plus sign.
        Rectangle vertical = new Rectangle(9, 2, 2, 16);
        vertical.setFill(fill);
        Rectangle horizontal = new Rectangle(2, 9, 16, 2);
        horizontal.setFill(fill);
        return new Group(vertical, horizontal);
    }

    static Node connectedDot(Color fill) {
        // Center (6,6) with radius 6 places the dot exactly in a 12 by 12 box at the origin.
        return new Circle(6, 6, 6, fill);
    }

    static Node edit(Color fill) {
        Polygon pencil = new Polygon(2, 22, 2, 19, 16, 5, 19, 8, 5, 22);
        pencil.setFill(fill);
        return pencil;
    }

    /* Generic "file/attachment" glyph - an SVG path in a 24x24 space, scaled by the given factor. */
    static Node file(Color fill, double scale) {
        SVGPath p = new SVGPath();
        p.setContent("M6 2h8l6 6v14H6z M14 2v6h6");   // page outline + folded corner
        p.setFill(Color.TRANSPARENT);
        p.setStroke(fill);
        p.setStrokeWidth(1.8);
        // Scaling happens about the path's center; the wrapping Group's layout bounds include that
        // scale.
        p.setScaleX(scale);
        p.setScaleY(scale);
        return new Group(p);
    }

    static Node download(Color fill) {
        SVGPath p = new SVGPath();
        p.setContent("M12 3v12 M7 10l5 5 5-5 M5 20h14");   // shaft + arrow head + tray line, all stroked
        p.setFill(Color.TRANSPARENT);
        p.setStroke(fill);
        p.setStrokeWidth(2.0);
        return new Group(p);
    }

    static Node photo(Color fill) {
        Rectangle frame = new Rectangle(3, 4, 18, 16);
        frame.setFill(Color.TRANSPARENT);
        frame.setStroke(fill);
        frame.setStrokeWidth(1.8);
        Circle sun = new Circle(8, 10, 1.6, fill);
        Polygon mountains = new Polygon(4, 18, 9, 11, 13, 15, 17, 9, 21, 18);
        mountains.setFill(fill);
        return new Group(frame, sun, mountains);
    }
}
