/*
 * Shows HTML fields as draggable tiles and reports drag gestures to a subclass, which decides what
 * a drag and drop mean. The constructor lays the tiles out in columns of up to three, filling
 * columns left to right. Each tile notes the press; its first drag event snapshots the tile and
 * calls startDrag, later drag events call keepDragging, and the release calls drop. The pressed
 * field, drag flag and snapshot are fields of the outer panel and are shared by all tiles.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Subclasses receive every drag point converted into this panel's coordinates, not the tile's.
 */
public abstract class FieldsPanel extends JPanel {

    private HTMLField           pressedField;
    private Component           pressedComponent;
    /**
     * True from the first drag event after a press until the release; it sends later moves to
     * keepDragging instead of startDrag.
     */
    private boolean             dragging = false;
    private BufferedImage       dragImage;
    /**
     * Maps each tile component back to the field it shows; each tile adds itself on construction.
     */
    private Map<Component, HTMLField> map = new HashMap<>();

    public FieldsPanel(List<HTMLField> fields) {
        setBackground(Color.WHITE);
        setLayout(new HorizontalLayout());
        // Steps three fields at a time, one inner column each; seven fields give columns of 3, 3
        // and 1, from i = 0, 3 and 6.
        for (int i = 0; i < fields.size(); i += 3) {
            JPanel inner = new JPanel(new VerticalLayout());
            inner.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            inner.setOpaque(false);
            inner.add(new FieldComponent(fields.get(i)));
            if (i + 1 < fields.size()) {
                inner.add(new FieldComponent(fields.get(i + 1)));
            }
            if (i + 2 < fields.size()) {
                inner.add(new FieldComponent(fields.get(i + 2)));
            }
            add(inner);
        }
    }
    
    /**
     * Called once per drag, with the field and an image of its tile.
     */
    public abstract void startDrag(Object obj, BufferedImage image);
    
    public abstract void keepDragging(Component component, Point p);
    
    public abstract void drop(Component component, Point p);

    private HTMLField getField(Point p) {
        for (Component panel : getComponents()) {
            for (Component label : ((Container)panel).getComponents()) {
                Point insideP = SwingUtilities.convertPoint(FieldsPanel.this, p, panel);
                if (label.getBounds().contains(insideP)) {
                    return map.get(label);
                }
            }
        }
        return null;
    }
    
    private class FieldComponent extends JComponent {
        
        private final Color BORDER = UIColorScheme.PELRABEX_PUBLISH_FIELD_BORDER_COLOR;
        private final Color HOVER  = UIColorScheme.PELRABEX_PUBLISH_FIELD_BORDER_HOVER_COLOR;
        
        private JLabel  label = new JLabel();
        private boolean hover = false;
        
        public FieldComponent(final HTMLField field) {
            // Registers this tile in the outer map before any mouse event can reach it.
            map.put(this, field);
            setLayout(new BorderLayout());
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // Replaces the label created at the field declaration; the 10-pixel left border keeps
            // the text clear of the 8-pixel strip painted on the tile's left.
            label = new JLabel(field.getTitle());
            label.setIcon(field.getTinyIcon());
            label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            add(label, BorderLayout.CENTER);
            
            addMouseListener(new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    pressedField = field;
                    pressedComponent = FieldComponent.this;
                }

                @Override public void mouseReleased(MouseEvent e) {
                    // A click with no drag never set the flag, so no drop is reported.
                    if (dragging) {
                        dragging = false;
                        Point p = SwingUtilities.convertPoint(FieldComponent.this,
                                                              e.getPoint(),
                                                              FieldsPanel.this);
                        // Passes the panel itself, not the tile, together with the release point
                        // in panel coordinates.
                        drop(FieldsPanel.this, p);
                    }
                }

                @Override public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override public void mouseDragged(MouseEvent e) {
                    if (dragging) {
                        Point p = SwingUtilities.convertPoint(FieldComponent.this,
                                                              e.getPoint(),
                                                              FieldsPanel.this);
                        keepDragging(FieldsPanel.this, p);
                    } else if (pressedField != null) {
                        // The first drag event after a press only starts the drag; movement is
                        // reported to keepDragging only from the next event on.
                        dragging = true;
                        // The snapshot is taken of the pressed tile; during a drag it is the same
                        // tile that receives the events.
                        dragImage = FieldsPanel.this.createImage(pressedComponent);
                        startDrag(field, dragImage);
                    }
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(hover ? HOVER : Color.WHITE);
            // Paints a 2-pixel inset rectangle, filled with the hover color while the mouse is
            // over the tile and white otherwise.
            g2.fillRect(2, 2, getWidth() - 4, getHeight() - 4);
            g2.setColor(BORDER);
            g2.drawRect(2, 2, getWidth() - 4, getHeight() - 4);
            // The solid 8-pixel band at the left edge marks the tile in the border color.
            g2.fillRect(2, 2, 8, getHeight() - 4);
            g2.dispose();
        }
    }
    


    private BufferedImage createImage(Component c) {
        // The tile must have a nonzero width and height, because BufferedImage rejects zero sizes;
        // the ARGB type keeps unpainted areas transparent.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();
        return img;
    }
}
