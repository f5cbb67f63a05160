/*
 * Shows one info panel layout as a vertical column of field panels inside a left-padded container,
 * with a border chosen by panel type: a plain paper outline, a header wave or a footer wave. Mouse
 * listeners on the inner TabFieldsPanel turn a press on a field followed by a drag into a
 * startDrag call carrying a snapshot image, further drags into keepDragging calls, and the release
 * into drop; subclasses implement those three hooks. Callers then use paintInsertLocation and
 * performDrop with points in this panel's coordinates, which are translated into the fields panel
 * before the work is handed to it.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.layout.InfoPanelLayout;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;

public abstract class InfoPanelLayoutUI extends JPanel {
    
    /**
     * Layout codes passed to TabFieldsPanel, which compares against them: it stacks vertically
     * only for VERTICAL_LAYOUT and finds insert slots only for these two values.
     */
    public static final int HORIZONTAL_LAYOUT = 0;
    public static final int VERTICAL_LAYOUT = 1;


    private final InfoPanelLayout panelLayout;
    /**
     * True from the drag event that starts a gesture until the mouse release, and decides whether
     * a drag event starts a new drag or continues one.
     */
    private boolean dragging;
    /**
     * Field and panel under the last mouse press; a drag starts only while pressedField is
     * non-null, and pressedComponent supplies the drag snapshot.
     */
    private ReportField pressedField;
    private Component pressedComponent;
    private BufferedImage dragImage;
    private final TabFieldsPanel fieldsPanel;
    private final PageLayout pageLayout;
    private final PanelType type;
    private final IconHelper iconHelper;
    
    public InfoPanelLayoutUI(PageLayout pageLayout, InfoPanelLayout panelLayout, PanelType type, IconHelper iconHelper) {
        this.panelLayout = panelLayout;
        this.pageLayout = pageLayout;
        this.type = type;
        this.iconHelper = iconHelper;
      
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        
        // Built after type and iconHelper are assigned, because createTabUI reads both to pick the
        // border and to make the field panels.
        this.fieldsPanel = createTabUI(VERTICAL_LAYOUT);
        add(fieldsPanel, BorderLayout.CENTER);
        
    
        panelLayout.getContent();                                                    
        
    } 

    /**
     * Called by the mouse listeners in this order: startDrag once per gesture, keepDragging for
     * each later drag event, and drop on release; the points are in the fields panel's
     * coordinates.
     */
    public abstract void startDrag(Object source, BufferedImage image);
    public abstract void keepDragging(Component panel, Point point);
    public abstract void drop(Component panel, Point point);
    
    
    /**
     * Expects a point in this component's coordinates; a point outside the fields panel's visible
     * area draws nothing, because no insert slot is found there.
     */
    public void paintInsertLocation(Component glassPane, Point point, Graphics g) {
        // Convert to local coordinate system
        point = SwingUtilities.convertPoint(this, point, fieldsPanel);
        fieldsPanel.paintInsertLocation(glassPane, point, g);
    }
    
    /**
     * Inserts or reorders droppedField in the fields panel; source is where the drag began, which
     * lets the fields panel tell a reorder within itself from a drop from elsewhere.
     */
    public void performDrop(Object source, Point dropLocation, ReportField droppedField) {
        // Convert to local coordinate system
        dropLocation = SwingUtilities.convertPoint(this, dropLocation, fieldsPanel);

        fieldsPanel.dropField(source, dropLocation, droppedField);
    }
    
    /**
     * Paints the component into a new ARGB image of its current size for use as the drag image;
     * BufferedImage rejects a zero width or height, so the component must already be laid out.
     * Disposing in finally releases the graphics even if painting throws.
     */
    private BufferedImage createImage(Component c) {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
            c.paint(g);
        } finally {
            g.dispose();
        }
        return img;
    }
    
    private TabFieldsPanel createTabUI(int layout) {
        TabFieldsPanel panel = new TabFieldsPanel(panelLayout, layout, iconHelper);
        // PAGE gets a plain outline, and HEADER and FOOTER get wave-edged borders; any other value
        // leaves the panel's own border in place.
        switch (type) {
            case PAGE:
                panel.setBorder(new PaperBorder());
                break;
            case HEADER:
                panel.setBorder(new HeaderBorder());
                break;
            case FOOTER:
                panel.setBorder(new FooterBorder());
                break;
            default:
                break;
        }
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Remembers the field under the press; in a gap between fields this is null, and
                // the drag that follows will not start.
                pressedField = panel.getField(e.getPoint());
                if (pressedField != null) {
                    pressedComponent = panel.getComponentAt(e.getPoint());
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // Only a release that ends a started drag triggers drop; the flag is cleared first
                // so the next gesture begins fresh.
                if (dragging) {
                    dragging = false;
                    drop(panel, e.getPoint());
                }
            }
        });
        
        panel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // A drag starts only when both the pressed point and the current point lie on a
                // field. The snapshot is taken of the pressed component, while startDrag receives
                // the field under the current point.
                ReportField field = panel.getField(e.getPoint());
                if (dragging) {
                    keepDragging(panel, e.getPoint());
                } else if ((field != null) && (pressedField != null)) {
                    dragging = true;
                    dragImage = createImage(pressedComponent);
                    startDrag(field, dragImage);
                }
            }
        }); 
        
        return panel;
    }
    
    /**
     * Draws a box whose bottom edge is a wave: a cubic curve from the bottom-left corner to 15 px
     * above the bottom-right corner, with control points 40 px above and 20 px below the bottom.
     * For width 300, third is 100, so the controls sit at x 100 and 200 and the curve ends at x
     * 299.
     */
    private static class HeaderBorder implements Border {

        private static final Color BACKGROUND = Color.WHITE;

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g; 

            // Draw the border   
            GeneralPath path = new GeneralPath();
            path.moveTo(x, y + height - 1);
            
            int third = width / 3;
            Point c1 = new Point(x + third, y + height - 40);
            Point c2 = new Point(x + 2 * third, y + height + 20);
            Point target = new Point(x + width - 1, y + height - 15);
            path.curveTo(c1.x, c1.y, c2.x, c2.y, target.x, target.y);
            
            // Copied before the path is extended, so the outline draws only the curve while the
            // closed path is filled.
            Shape swirlOutline = (Shape) path.clone();

            path.lineTo(x, y + height - 15);
            path.lineTo(x, y + height - 1); 
            path.closePath();            
            Shape swirlBackground = path;

            // Fill background behind swirl
            g2.setColor(BACKGROUND);
            // A white strip across the bottom 15 px, painted first so the parts of that strip
            // outside the filled region show white.
            g2.fillRect(x, y + height - 15, width, 15);
            
            // Fill  swirl background
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(PageLayoutUI.paperColor);
            g2.fill(swirlBackground);

            // Draw swirl outline
            g2.setColor(PageLayoutUI.outerBorderColor);
            g2.draw(swirlOutline);            
            
            g2.setColor(PageLayoutUI.outerBorderColor);
            g2.drawLine(x, y, x + width - 1, y);
            g2.drawLine(x, y, x, y + height  - 1);
            // The right edge stops 15 px above the bottom, where the curve ends.
            g2.drawLine(x + width - 1, y, x + width - 1, y + height  - 15);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // 20 px at the bottom keeps the content out of the 15 px wave area.
            return new Insets(1, 1, 20, 1);
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }
        
    }      
    /**
     * Mirror of the header border at the top: the curve runs from the top-left corner to 15 px
     * below the top-right corner, with controls 40 px down and 20 px up, and the region between
     * the curve and the top edge is filled white.
     */
    private static class FooterBorder implements Border {

        private static final Color BACKGROUND = Color.WHITE;

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g; 

            // Draw the border   
            GeneralPath path = new GeneralPath();
            path.moveTo(x, y);
            
            int third = width / 3;
            Point c1 = new Point(x + third, y + 40);
            Point c2 = new Point(x + 2 * third, y - 20);
            Point target = new Point(x + width - 1, y + 15);
            path.curveTo(c1.x, c1.y, c2.x, c2.y, target.x, target.y);
            
            Shape swirlOutline = (Shape) path.clone();

            path.lineTo(x + width - 1, y);
            path.lineTo(x, y); 
            path.closePath();            
            Shape swirlBackground = path;
            
            // Fill  swirl background
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(BACKGROUND);
            g2.fill(swirlBackground);

            // Draw swirl outline 
            g2.setColor(PageLayoutUI.outerBorderColor);
            g2.draw(swirlOutline);            
            
            g2.setColor(PageLayoutUI.outerBorderColor);
            g2.drawLine(x, y, x, y + height - 1);
            // The right edge starts 15 px down, where the curve ends; along the top only the curve
            // is drawn.
            g2.drawLine(x + width - 1, y + 15, x + width - 1, y + height  - 1);
            
            g2.drawLine(x, y + height  - 1, x + width - 1, y + height  - 1);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // 20 px at the top keeps the content below the wave.
            return new Insets(20, 1, 1, 1);
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }
        
    } 

    /**
     * A one-pixel rectangle in the outer border color with matching 1 px insets, used for page
     * panels.
     */
    private static class PaperBorder implements Border {

        public PaperBorder() {   
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(PageLayoutUI.outerBorderColor);
            g.drawRect(x, y, width - 1, height - 1);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return new Insets(1, 1, 1, 1);
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }
        
    }    
}
