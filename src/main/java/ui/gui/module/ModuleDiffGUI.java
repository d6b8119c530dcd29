/*
 * Holds a colour, stroke and circular outline and paints a 4 px ring centred on the origin of the
 * current graphics transform. Callers set the colour before drawing and move the transform to
 * place the ring. setRadius rebuilds the arc so the next draw uses the new size.
 */
package ui.gui.module;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Arc2D;

/**
 * Draws a circle outline of the given radius around the origin
 */
public class ModuleDiffGUI {

    private Color color;
    private Arc2D.Float arc;
    private float stroke_width;
    private Stroke stroke;
    private float radius;

    public ModuleDiffGUI(float radius) {
        this.radius = radius;
        this.stroke_width = 4.0f;
        stroke = new BasicStroke(stroke_width);

        // A full 360-degree open arc gives a closed-looking circle; it is centred at (0,0), so the
        // ring follows any translation applied to g2.
        arc = new Arc2D.Float(Arc2D.OPEN);
        arc.setArcByCenter(0.0, 0.0, radius, 0.0, 360.0, Arc2D.OPEN);
    }

    /**
     * Set radius
     *
     * @param new_radius
     */
    public void setRadius(float new_radius) {
        this.radius = new_radius;
        arc.setArcByCenter(0.0, 0.0, radius, 0.0, 360.0, Arc2D.OPEN);
    }

    /**
     * Draw
     */
    public void draw(Graphics2D g2) {
        // The colour is null until setColor is called.
        g2.setColor(getColor());
        g2.setStroke(stroke);
        g2.draw(arc);
    }
    
    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
