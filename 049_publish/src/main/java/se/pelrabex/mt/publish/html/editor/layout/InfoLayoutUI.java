/*
 * Builds the editor view for one InfoLayout. A scrollable strip of available fields sits on top,
 * with four drop panels below it (left, right, bottom and popup), each wrapping an
 * InfoPanelLayoutUI for the matching HTMLPanel. Every child view forwards its drag callbacks to
 * this class. This class installs a DragGlassPane on the enclosing dialog on first use, draws the
 * dragged image and the insert markers there, and on release offers the drop to each visible
 * panel. Panel visibility follows the page layout's show flags through a property listener, but
 * the popup stays hidden when the layouts are for models.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.publish.html.profile.layout.HTMLPanel;
import se.pelrabex.mt.publish.html.profile.layout.InfoLayout;
import se.pelrabex.mt.publish.html.profile.layout.PageLayout;

public class InfoLayoutUI extends JPanel {

    /**
     * Glass pane shared by every drag and created by the first startDrag, so keepDragging and drop
     * must only be called after a drag has started.
     */
    private DragGlassPane gp;
    private InfoLayout layout;

    /**
     * Holds one panel view for each of the four HTMLPanel values, filled in the constructor. The
     * listener, getVisibleLayouts and the glass pane painting all look panels up here.
     */
    private Map<HTMLPanel, InfoPanelLayoutUI> panelUIs = new HashMap<>();

    public InfoLayoutUI(InfoLayout layout) {

        this.layout = layout;

        // Must run first, because it creates spFields and the four pnl fields used below.
        initComponents();

        spFields.setBorder(null);

        spFields.setViewportView(createFieldsPanel());

        panelUIs.put(HTMLPanel.LEFT, createPanelLayout(HTMLPanel.LEFT));
        panelUIs.put(HTMLPanel.RIGHT, createPanelLayout(HTMLPanel.RIGHT));
        panelUIs.put(HTMLPanel.BOTTOM, createPanelLayout(HTMLPanel.BOTTOM));
        panelUIs.put(HTMLPanel.POPUP, createPanelLayout(HTMLPanel.POPUP));

        pnlLeft.add(panelUIs.get(HTMLPanel.LEFT), BorderLayout.CENTER);
        pnlRight.add(panelUIs.get(HTMLPanel.RIGHT), BorderLayout.CENTER);
        pnlBottom.add(panelUIs.get(HTMLPanel.BOTTOM), BorderLayout.CENTER);
        pnlPopup.add(panelUIs.get(HTMLPanel.POPUP), BorderLayout.CENTER);

        pnlLeft.setBackground(Color.WHITE);
        pnlRight.setBackground(Color.WHITE);
        pnlBottom.setBackground(Color.WHITE);
        pnlPopup.setBackground(Color.WHITE);

        // Keeps panel visibility in step with later changes to the page layout's show flags; the
        // initial state is applied after registration.
        getPageLayout().addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {

                String p = evt.getPropertyName();

                if ("showBottomPanel".equals(p)) {

                    // The cast unboxes the event's new value, so the event must carry a non-null
                    // Boolean.
                    pnlBottom.setVisible((boolean) evt.getNewValue());
                } else if ("showLeftPanel".equals(p)) {

                    pnlLeft.setVisible((boolean) evt.getNewValue());
                } else if ("showRightPanel".equals(p)) {

                    pnlRight.setVisible((boolean) evt.getNewValue());
                } else if ("showPopup".equals(p)) {

                    // if models do not use popup
                    if (!layout.getInfoLayouts().isForModels()) {
                        // The popup case hides the inner panel view rather than pnlPopup, so the
                        // bordered frame stays. This is why getVisibleLayouts checks the inner
                        // view for the popup.
                        panelUIs.get(HTMLPanel.POPUP).setVisible((boolean) evt.getNewValue());
                    }
                }
            }
        });

        // The listener only sees later changes, so the current flags are copied once here.
        pnlBottom.setVisible(getPageLayout().isShowBottomPanel());
        pnlLeft.setVisible(getPageLayout().isShowLeftPanel());
        pnlRight.setVisible(getPageLayout().isShowRightPanel());

        if (!layout.getInfoLayouts().isForModels()) {
            panelUIs.get(HTMLPanel.POPUP).setVisible(getPageLayout().isShowPopup());
        } else {
            // For model layouts the popup view is always hidden whatever showPopup says. This also
            // keeps it out of getVisibleLayouts, so it never receives drops or insert markers.
            panelUIs.get(HTMLPanel.POPUP).setVisible(false);
        }
    }

    public InfoLayout getInfoLayout() {

        return layout;
    }

    private PageLayout getPageLayout() {

        // Reaches the page layout through the owning InfoLayouts and its layouts part.
        return layout.getInfoLayouts().getLayoutsPart().getPageLayout();
    }

    private JPanel createPopupPanel() {

        JPanel panel = new JPanel() {

            @Override
            protected void paintComponent(Graphics g) {

                super.paintComponent(g);
            }
        };

        // Light gray outline with a 25-pixel empty inset on each side around the popup contents.
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(25, 25, 25, 25)));

        return panel;
    }

    private FieldsPanel createFieldsPanel() {

        // Field strip built from the layout's available fields. Its drag callbacks are redirected
        // here, so drags from the strip and from the panels share one glass pane.
        FieldsPanel panel = new FieldsPanel(layout.getAvailableFields()) {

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

        return panel;
    }

    private InfoPanelLayoutUI createPanelLayout(HTMLPanel panelType) {

        // Each view edits the panel layout of its own type. Its drags go through the same
        // handlers, so a field dragged in one panel can be dropped into another.
        InfoPanelLayoutUI panel = new InfoPanelLayoutUI(layout.getPanelLayout(panelType)) {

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

        return panel;
    }

    /**
     * Installs the glass pane on the first drag only, then records what is dragged and shows the
     * pane. The cast requires the window ancestor to be a JDialog.
     */
    private void startDrag(Object draggable, BufferedImage dragImage) {

        if (gp == null) {

            JDialog frame = (JDialog) SwingUtilities.getWindowAncestor(this);
            frame.setGlassPane(gp = new DragGlassPane());
        }

        gp.draggedObject = draggable;
        gp.img = dragImage;
        gp.setVisible(true);
    }

    public void keepDragging(Component source, Point point) {

        // Moves the point from the source component's coordinates into the glass pane's, so the
        // image follows the cursor across panels. For example, (10,5) in a source whose origin is
        // at (100,40) on the pane becomes (110,45).
        point = SwingUtilities.convertPoint(source, point, gp);
        gp.position = point;
        gp.repaint();
    }

    public void drop(Component source, Point point) {

        point = SwingUtilities.convertPoint(source, point, gp);

        // Hidden before the drop is delivered, so the insert markers and the dragged image stop
        // painting.
        gp.setVisible(false);

        // Every visible panel is offered the drop, each with the point in its own coordinates, so
        // a panel far from the cursor receives a point outside its bounds.
        for (InfoPanelLayoutUI panelUI : getVisibleLayouts()) {

            Point dropPoint = SwingUtilities.convertPoint(gp, point, panelUI);
            // The cast requires every dragged object to be an HTMLField.
            panelUI.performDrop(source, dropPoint, (HTMLField) gp.draggedObject);
        }
    }

    /**
     * Returns panels in the order bottom, left, right, popup. For the popup it tests the inner
     * view rather than pnlPopup, matching how the listener hides it.
     */
    List<InfoPanelLayoutUI> getVisibleLayouts() {

        List<InfoPanelLayoutUI> visibleLayouts = new ArrayList();

        if (pnlBottom.isVisible()) {
            visibleLayouts.add(panelUIs.get(HTMLPanel.BOTTOM));
        }

        if (pnlLeft.isVisible()) {
            visibleLayouts.add(panelUIs.get(HTMLPanel.LEFT));
        }

        if (pnlRight.isVisible()) {
            visibleLayouts.add(panelUIs.get(HTMLPanel.RIGHT));
        }

        if (panelUIs.get(HTMLPanel.POPUP).isVisible()) {
            visibleLayouts.add(panelUIs.get(HTMLPanel.POPUP));
        }

        return visibleLayouts;
    }

    /**
     * Overlay covering the dialog during a drag. startDrag sets img and draggedObject, and
     * keepDragging sets position.
     */
    private class DragGlassPane extends JComponent {

        BufferedImage img;
        Point position;
        Object draggedObject;

        @Override
        protected void paintComponent(Graphics g) {

            super.paintComponent(g);

            // Nothing is drawn until both an image and a cursor position exist.
            if (img != null && position != null) {

                Graphics2D g2 = (Graphics2D) g;

                // paint drop locations
                for (InfoPanelLayoutUI panelUI : getVisibleLayouts()) {

                    // gp is this same pane, so position is converted from pane coordinates into
                    // each panel's.
                    Point dropPoint = SwingUtilities.convertPoint(gp, position, panelUI);
                    panelUI.paintInsertLocation(this, dropPoint, g2);
                }

                // paint dragged field
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                // The dragged image is drawn at 50% opacity and centred on the cursor. For
                // example, an 80x20 image at position (200,100) is drawn from (160,90).
                g2.drawImage(img, position.x - img.getWidth() / 2, position.y - img.getHeight() / 2, null);
            }
        }
    }

    /**
     * Puts the field strip across the full width at a preferred height of 125. Below it sit the
     * left panel, a middle column with the popup above the bottom panel, and the right panel. The
     * middle column takes any extra width.
     */
    private void initComponents() {

        spFields = new JScrollPane();
        pnlLeft = new JPanel();
        pnlRight = new JPanel();
        pnlBottom = new JPanel();
        pnlPopup = createPopupPanel();

        setBackground(Color.white);

        pnlLeft.setLayout(new BorderLayout());

        pnlRight.setLayout(new BorderLayout());

        pnlBottom.setLayout(new BorderLayout());

        pnlPopup.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(pnlLeft, GroupLayout.PREFERRED_SIZE, 245, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pnlBottom, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE)
                    .addComponent(pnlPopup, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlRight, GroupLayout.PREFERRED_SIZE, 208, GroupLayout.PREFERRED_SIZE))
            .addComponent(spFields, GroupLayout.DEFAULT_SIZE, 646, Short.MAX_VALUE)
        );

        // Both side panels get the same width, the larger of their preferred widths, which is 245
        // here.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {pnlLeft, pnlRight});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(spFields, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlLeft, GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE)
                    .addComponent(pnlRight, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(pnlPopup, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(pnlBottom, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE))))
        );
    }

    /**
     * All five are created in initComponents and must not be used before it runs.
     */
    private JScrollPane spFields;
    private JPanel pnlLeft;
    private JPanel pnlRight;
    private JPanel pnlBottom;
    private JPanel pnlPopup;
}
