package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayout;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;

/**
 * UI for layout of a specific element information.
 */
@SuppressWarnings("serial")
public class InfoLayoutUI extends JPanel {

    private DragGlassPane gp;
    private InfoLayout infoLayout;
    private final InfoPanelLayoutUI panelUI;
    private final PageLayout pageLayout;
    private final PanelType type;
    private final IconHelper iconHelper;
    private JPanel panelContent;
    private JScrollPane spFields;

    /**
     * Create a new instance.
     * @param infoLayout the layout that backs this ui.
     * @param pageLayout the overall page layout
     * @param type the panel type
     * @param iconHelper a helper for retrieving layout like icons
     */
    public InfoLayoutUI(InfoLayout infoLayout, PageLayout pageLayout, PanelType type, IconHelper iconHelper) {
        // The fields panel and the panel layout below both read these fields, so they must be set
        // first.
        this.infoLayout = infoLayout;
        this.pageLayout = pageLayout;
        this.iconHelper = iconHelper;
        this.type = type;
        initComponents();

        // Must follow initComponents, which creates spFields and panelContent.
        spFields.setBorder(null);
        spFields.setViewportView(createFieldsPanel());

        // Drags from the fields panel and from the panel layout both run through this class's
        // startDrag, keepDragging and drop. A field can therefore be dropped from either side onto
        // panelUI.
        panelUI = createPanelLayout();
        panelContent.add(panelUI, BorderLayout.CENTER);
    }

    /**
     * Get the relating layout.
     * @return the layout that backs this UI.
     */
    public InfoLayout getInfoLayout() {
        return infoLayout;
    }

    private FieldsPanel createFieldsPanel() {
        return new FieldsPanel(infoLayout.getAvailableFields()) {
            @Override
            public void startDrag(Object draggable, BufferedImage dragImage) {
                InfoLayoutUI.this.startDrag(draggable, dragImage);
            }

            @Override
            public void keepDragging(Component source, Point point) {
                InfoLayoutUI.this.keepDragging(source, point);
            }

            @Override
            public void drop(Component source, Point point) {
                InfoLayoutUI.this.drop(source, point);
            }
        };
    }

    private InfoPanelLayoutUI createPanelLayout() {
        return new InfoPanelLayoutUI(pageLayout, infoLayout.getPanelLayout(), type, iconHelper) {
            @Override
            public void startDrag(Object draggable, BufferedImage dragImage) {
                InfoLayoutUI.this.startDrag(draggable, dragImage);
            }

            @Override
            public void keepDragging(Component source, Point point) {
                InfoLayoutUI.this.keepDragging(source, point);
            }

            @Override
            public void drop(Component source, Point point) {
                InfoLayoutUI.this.drop(source, point);
            }
        };
    }

    /**
     * Creates the glass pane on the first drag and reuses it for later drags. Requires this panel
     * to be shown inside a JDialog, since the window ancestor is cast to one. keepDragging and
     * drop both use gp, so this must run before either.
     */
    private void startDrag(Object draggable, BufferedImage dragImage) {
        if (gp == null) {
            JDialog frame = (JDialog)SwingUtilities.getWindowAncestor(this);
            frame.setGlassPane(gp = new DragGlassPane());
        }
        gp.draggedObject = draggable;
        gp.img = dragImage;
        gp.setVisible(true);
    }

    /**
     * Called to notify the UI of a move of the dragged object.
     * @param source the source component that initiated the keeping.
     * @param point the new location
     */
    public void keepDragging(Component source, Point point) {
        point = SwingUtilities.convertPoint(source, point, gp);
        // Stored in glass-pane coordinates; paintComponent maps it onto panelUI to draw the
        // insertion marker.
        gp.position = point;
        gp.repaint();
    }

    /**
     * Called to notify the UI of a drop of the dragged object.
     * @param source the source component that initiated the dropping.
     * @param point the location of the drop
     */
    public void drop(Component source, Point point) {
        point = SwingUtilities.convertPoint(source, point, gp);
        // Hidden before the drop is performed, so the preview does not stay on screen while
        // panelUI handles the drop.
        gp.setVisible(false);
        gp.position = null;

        Point dropPoint = SwingUtilities.convertPoint(gp, point, panelUI);
        // The dragged object must be a ReportField, or this cast throws ClassCastException.
        panelUI.performDrop(source, dropPoint, (ReportField)gp.draggedObject);
    }

    private class DragGlassPane extends JComponent {
        BufferedImage img;
        Point position;
        Object draggedObject;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Nothing is painted until a position is known. The first drag event sets only the
            // image.
            if (img != null && position != null) {
                Graphics2D g2 = (Graphics2D)g;

                Point dropPoint = SwingUtilities.convertPoint(gp, position, panelUI);
                // The insertion marker is painted first so the half-transparent preview lies on
                // top of it.
                panelUI.paintInsertLocation(this, dropPoint, g2);

                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                // Centers the image on the cursor. Example: a 100x30 image at (200,50) is drawn
                // from (150,35).
                g2.drawImage(img, position.x - img.getWidth()/2, position.y - img.getHeight()/2, null);
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        spFields = new JScrollPane();
        panelContent = new JPanel();

        panelContent.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(spFields, GroupLayout.PREFERRED_SIZE, 207, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelContent, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(spFields, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
            .addComponent(panelContent, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

}
