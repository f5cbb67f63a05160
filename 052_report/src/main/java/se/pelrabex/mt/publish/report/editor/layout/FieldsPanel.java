/*
 * Shows each given ReportField as a bordered row in a vertical stack and turns a mouse press
 * followed by a drag into callbacks for a subclass. Pressing a row records its field and
 * component. The first drag event renders that row into an image and calls startDrag. Later drag
 * events report the pointer through keepDragging, and the mouse release calls drop, with every
 * point converted into this panel's coordinates. The map from row components to fields is filled
 * as each row is built.
 */
package se.pelrabex.mt.publish.report.editor.layout;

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

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A helper panel that shows a list of fields that can be dragged. The picked up
 * fields needs to be dropped somewhere to have any effect. The container must
 * be sensitive to the dragging.
 */
public abstract class FieldsPanel extends JPanel {

    /**
     * Field of the last row pressed; a drag can start only once this is non-null.
     */
    private ReportField pressedField;
    private Component pressedComponent;
    /**
     * True from the first drag event until release; it chooses between startDrag and keepDragging
     * and gates drop.
     */
    private boolean dragging = false;
    private BufferedImage dragImage;
    /**
     * Keyed by each FieldComponent, filled in that row's constructor.
     */
    private Map<Component, ReportField> map = new HashMap<Component, ReportField>();

    /**
     * Rows are added in list order, so the VerticalLayout stacks them top to bottom in the same
     * order; an empty list gives an empty panel.
     */
    public FieldsPanel(List<ReportField> fields) {
        setLayout(new VerticalLayout());
        for (int i = 0; i < fields.size(); i++) {
            add(new FieldComponent(fields.get(i)));
        }
    }

    /**
     * Called once per gesture with the pressed row's field and its rendered image.
     */
    public abstract void startDrag(Object draggable, BufferedImage dragImage);

    /**
     * The source is always this panel and the point is in this panel's coordinates.
     */
    public abstract void keepDragging(Component source, Point point);

    public abstract void drop(Component source, Point point);

    /**
     * Converts p from this panel into each row's coordinates and tests it against that row's child
     * bounds; returns null when no child contains it.
     */
    private ReportField getField(Point p) {
        for (Component panel: getComponents()) {
            for (Component label: ((Container)panel).getComponents()) {
                Point pt = SwingUtilities.convertPoint(this, p, panel);
                if (label.getBounds().contains(pt)) {
                    return map.get(label);
                }
            }
        }
        return null;
    }

    /**
     * Renders the component at its current size into an ARGB image, so areas it does not paint
     * stay transparent; a zero width or height makes the BufferedImage constructor throw.
     */
    private BufferedImage createImage(Component c) {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            c.paint(g);
        } finally {
            // Disposing in finally releases the graphics even if painting throws.
            g.dispose();
        }
        return img;
    }

    /**
     * One row: a label with the field's title and tiny icon, drawn as a box that shades while
     * hovered.
     */
    private class FieldComponent extends JComponent {

        private final Color BORDER = UIColorScheme.PELRABEX_PUBLISH_FIELD_BORDER_COLOR;
        private final Color HOVER = new Color(240, 240, 240);

        private JLabel label = new JLabel();
        private boolean hover = false;

        public FieldComponent(final ReportField field) {
            map.put(this, field);

            setLayout(new BorderLayout());
            // Not opaque because paintComponent leaves a margin of about two pixels unpainted,
            // which lets the parent show through.
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

            label = new JLabel(field.getTitle());
            label.setIcon(field.getTinyIcon());
            // The 10-pixel left inset keeps the text clear of the bar that paintComponent draws.
            label.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
            add(label);

            addMouseListener(new MouseAdapter(){
                @Override
                public void mousePressed(MouseEvent e) {
                    pressedField = field;
                    pressedComponent = FieldComponent.this;
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (dragging) {
                        dragging = false;
                        // The point is converted to panel coordinates and the panel is passed as
                        // source, so receivers can convert from one known component.
                        Point p = SwingUtilities.convertPoint(FieldComponent.this, e.getPoint(), FieldsPanel.this);
                        drop(FieldsPanel.this, p);
                    }
                }
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }
            });
            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    // Swing keeps sending drag events to the pressed component even after the
                    // pointer leaves it, so this row handles the whole gesture.
                    if (dragging) {
                        Point p = SwingUtilities.convertPoint(FieldComponent.this, e.getPoint(), FieldsPanel.this);
                        keepDragging(FieldsPanel.this, p);
                    } else if (pressedField != null) {
                        // The first drag event only starts the drag; positions are reported from
                        // the next event on.
                        dragging = true;
                        dragImage = FieldsPanel.this.createImage(pressedComponent);
                        startDrag(field, dragImage);
                    }
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy so the colour changes do not leak into later painting.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setColor(hover ? HOVER : Color.WHITE);
            // For a 100x30 row the fill covers 96x26 from (2,2), while drawRect reaches x 98 and y
            // 28, leaving one pixel at the right and bottom edges.
            g2.fillRect(2, 2, getWidth()-4, getHeight()-4);
            g2.setColor(BORDER);
            g2.drawRect(2, 2, getWidth()-4, getHeight()-4);
            // Solid 8-pixel bar down the left edge in the border colour.
            g2.fillRect(2, 2, 8, getHeight()-4);

            g2.dispose();
        }
    }
}
