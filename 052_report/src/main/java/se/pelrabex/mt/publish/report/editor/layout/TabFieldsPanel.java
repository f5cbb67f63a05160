/*
 * Holds an info panel's field list and shows one FieldPanel per field in the same order, stacked
 * vertically or horizontally. Drop handling keeps the list and the child components in step. A
 * drop from this panel reorders both; a drop from elsewhere adds a copy, which is made off the
 * event thread and inserted on it, and removes the original when the source is another
 * TabFieldsPanel. paintInsertLocation and dropField share getInsertIndex, so the indicator marks
 * the slot a drop will use.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.FieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.FieldWithAutomaticHeadingEditor;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.layout.InfoPanelLayout;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class TabFieldsPanel extends JPanel {
    
    /**
     * One of InfoPanelLayoutUI's layout codes; it fixes the axis used for insert slots and for the
     * indicator.
     */
    private int layout;
    /**
     * The list from getContent, changed in place here; its order must match the order of this
     * panel's children, because an index into one is used on the other.
     */
    private List<ReportField> fields;
    private IconHelper iconHelper;

    public TabFieldsPanel(InfoPanelLayout panelLayout, int layout, IconHelper iconHelper) {
       
        this.layout = layout;
        this.iconHelper = iconHelper;
        fields = panelLayout.getContent();
        if (layout == InfoPanelLayoutUI.VERTICAL_LAYOUT) {
            setLayout(new VerticalLayout());
        } else {
            setLayout(new HorizontalLayout());
        }
        this.setBackground(Color.WHITE);

        for (ReportField field : fields) {
            // Add field panel for each field
            add(new FieldPanel(field, iconHelper));
        }
       
        // Every resize rebuilds all field panels from the list, so nothing may be kept only in a
        // FieldPanel, and each new panel fetches its heading again.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                removeAll();
                for (ReportField field : fields) {
                    add(new FieldPanel(field, iconHelper));
                }
                revalidate();
                repaint();
            }                    
        });
    }
    
    /**
     * Returns the field whose panel bounds contain the point, or null in gaps and margins; every
     * child is cast to FieldPanel, so only field panels may be added.
     */
    public ReportField getField(Point point) {
        for (Component c : getComponents()) {
            if (c.getBounds().contains(point)) {
                return ((FieldPanel) c).field;
            }
        }
        return null;
    }
    
    public void dropField(Object source, Point dropLocation, ReportField field) {
        
        // Null when the point lies outside the visible area, in which case the drop is ignored.
        Integer index = getInsertIndex(dropLocation);
        if (index != null) {
            if (source == this) {
                // Maybe drop location has changed
                if (fields.contains(field)) {
                    int oldIndex = fields.indexOf(field);
                    // Slots oldIndex and oldIndex + 1 both sit next to the field, so a drop there
                    // keeps the order. For example, with [A, B, C], dragging A to slot 3 removes
                    // A, lowers the index to 2 and gives [B, C, A].
                    if (!((index < oldIndex) || (index > oldIndex + 1))) {
                        // No change
                    } else {
                        if (oldIndex < index) {
                            // Compensate for removal
                            index --;
                        }

                        // Move field index
                        fields.remove(oldIndex);
                        fields.add(index, field);                        
                        // The existing child panel is moved rather than rebuilt, keeping the
                        // children aligned with the list.
                        Component panel = getComponent(oldIndex);
                        remove(oldIndex);
                        add(panel, (int) index);
                        revalidate();
                        repaint();      
                    }
                }
            } else {
                // Drop field from another source
                if (!fields.contains(field)) {
                    // Add a copy of the field

                    int idx = index;
                    // The copy is made on the common fork-join pool; the insertion runs through
                    // SwingUtilities.invokeLater, so the list and the components change only on
                    // the event thread.
                    CompletableFuture.supplyAsync(() -> {
                        return field.copy();
                    }).thenAcceptAsync((ReportField copy) -> {
                        fields.add(idx, copy);

                        FieldPanel fieldPanel = new FieldPanel(copy, iconHelper);
                        add(fieldPanel, idx);
                        revalidate();
                        repaint();
                        
                        // A drop from another fields panel is a move, so the original is deleted
                        // there; from any other source the copy opens its editor at once if it
                        // asks for that.
                        if (source instanceof TabFieldsPanel) {
                            ((TabFieldsPanel) source).deleteField(field);                
                        } else {
                            // Edit the field right away if it asks for it
                            if (copy.isAutoEdit()) {
                                fieldPanel.editField();
                            }
                        }
                    }, SwingUtilities::invokeLater);

                }
            }
        }          
    }
    
    /**
     * Takes a point in this panel's coordinates and draws a 2 px, half-transparent bar at the
     * insert slot. In vertical mode the bar spans the width less 5 px at each side; in horizontal
     * mode it spans the height. Its ends are converted to the glass pane that the graphics belong
     * to.
     */
    public void paintInsertLocation(Component glassPane, Point point, Graphics g) {
        Integer index = getInsertIndex(point);
        if (index != null) {
            Integer loc = getInsertLocation(index);
            if (loc != null) {
                Point p1 = null;
                Point p2 = null;
                if (layout == InfoPanelLayoutUI.VERTICAL_LAYOUT) {
                    p1 = new Point(5, loc);
                    p2 = new Point(getWidth() - 5, loc);
                } else {
                   p1 = new Point(loc, 5);
                   p2 = new Point(loc, getHeight() - 5);
                }
                p1 = SwingUtilities.convertPoint(this, p1, glassPane);
                p2 = SwingUtilities.convertPoint(this, p2, glassPane);
                g.setColor(UIColorScheme.PELRABEX_GRAY_DARK);
                ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                g.fillRect(p1.x, p1.y, layout == InfoPanelLayoutUI.VERTICAL_LAYOUT ? p2.x - p1.x : 2, layout == InfoPanelLayoutUI.VERTICAL_LAYOUT ? 2 : p2.y - p1.y);
            }
        }
        
    }
    
    /**
     * Uses the field's list index as the child index too, which relies on the two staying in step;
     * a field that is not in the list is ignored.
     */
    private void deleteField(ReportField field) {
        int index = fields.indexOf(field);
        if (index >= 0) {
            fields.remove(index);
            remove(index);
            revalidate();
            repaint();
        }
    }
    
    /**
     * Maps a point to a slot from 0 to the child count: the first child whose midpoint along the
     * layout axis lies past the point, or the count after the last child. For example, with
     * children at y 0 and 40, each 40 high, a point at y 30 is not below 20 but is below 60, so
     * the slot is 1.
     */
    private Integer getInsertIndex(Point dropLocation) {  
        // Keep drop within panel
        Rectangle visibleRect = getVisibleRect();

        // Points outside the visible rectangle give no slot, so there is neither an indicator nor
        // a drop; points on the edges count as inside.
        if ((dropLocation.x < visibleRect.x) || (dropLocation.x > visibleRect.x + visibleRect.getWidth())) {
            return null;
        }

        if ((dropLocation.y < visibleRect.y) || (dropLocation.y > visibleRect.y + visibleRect.getHeight())) {
            return null;
        }
       
        if (layout == InfoPanelLayoutUI.VERTICAL_LAYOUT) {
            int y = dropLocation.y;
            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i); 
                if (y < c.getY() + c.getHeight() / 2) {
                    return i;
                }
            }
            return getComponentCount();               
        } else if (layout == InfoPanelLayoutUI.HORIZONTAL_LAYOUT) {
            int x = dropLocation.x;
            for (int i = 0; i < getComponentCount(); i++) {
                Component c = getComponent(i); 
                if (x < c.getX() + c.getWidth() / 2) {
                    return i;
                }
            }
            return getComponentCount();              
        }
        
        // Unknown layout   
        return null;
    }
    
    /**
     * Gives the indicator's position along the layout axis: 5 for the first slot, the leading edge
     * of the child at that slot, or the trailing edge of the last child for the end slot. The
     * index 0 test comes first, so an empty panel never reads a child at -1.
     */
    private Integer getInsertLocation(int index) {
        if (index == 0) {
            // At beginning
            return 5;
        }

        if (index < getComponentCount()) {
            // Before an existing field
            return layout == InfoPanelLayoutUI.VERTICAL_LAYOUT ? getComponent(index).getY() :
                                                                  getComponent(index).getX();
        } 
        
        if (index == getComponentCount()) {
           return layout == InfoPanelLayoutUI.VERTICAL_LAYOUT ? getComponent(index - 1).getY() + getComponent(index - 1).getHeight() :
                                                                 getComponent(index - 1).getX() + getComponent(index - 1).getWidth();
        }

        // Unknown position in panel
        return null;
    }
    
    /**
     * One field's card: a white header with the field's tiny icon and heading, plus edit and
     * delete buttons, inside a line border with 10 px padding. The header shows a move cursor, and
     * the buttons reset to the default cursor.
     */
    private class FieldPanel extends JPanel {
        
        private ReportField field;
        private JPanel header;
        private JLabel titleLabel;
        private final Color BORDER =  UIColorScheme.PELRABEX_PUBLISH_FIELD_BORDER_COLOR;
        private final Color HEADER_BACKGROUND = Color.WHITE;

        public FieldPanel(ReportField field, IconHelper iconHelper) {
            this.field = field;
            
            setOpaque(false);
            setLayout(new VerticalLayout());

            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
                                                         BorderFactory.createLineBorder(BORDER)));
            header = new JPanel(new BorderLayout());
            header.setBackground(HEADER_BACKGROUND);

            header.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            titleLabel = new JLabel();
            // The heading arrives asynchronously, and the label is filled in when the future
            // completes.
            field.getHeadingAsync().thenAccept(titleLabel::setText);
            titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
            titleLabel.setIcon(field.getTinyIcon());
            header.add(titleLabel, BorderLayout.CENTER);

            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.setOpaque(false);
            header.add(buttonPanel, BorderLayout.EAST);

            JButton button = new JButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/pencil.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    editField();                   
                } 
            });
            button.setBorderPainted(false);
            button.setCursor(Cursor.getDefaultCursor());
            button.setPreferredSize(new Dimension(20, 20));
            // Edit is disabled for fields that are not editable, while delete stays enabled.
            button.setEnabled(field.isEditable());
            buttonPanel.add(button);

            button = new JButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/trash.png"))) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Removes this card through the outer panel, which drops it from both the list
                    // and the children.
                    deleteField(field);
                } 
            });
            button.setBorderPainted(false);
            button.setCursor(Cursor.getDefaultCursor());
            button.setPreferredSize(new Dimension(20, 20));        
            buttonPanel.add(button);
            add(header);          
        }
          
        public void editField() {
            // The window ancestor must be a JDialog or the cast fails; fields that allow an
            // automatic heading get the editor variant for that.
            JDialog parent = (JDialog) SwingUtilities.getWindowAncestor(TabFieldsPanel.this);
            UIDialog editor = field.isAutomaticHeadingAllowed() ?
                                    new FieldWithAutomaticHeadingEditor(parent, true, field, iconHelper) :
                                    new FieldEditor(parent, true, field, iconHelper); 

            editor.setLocationRelativeTo(parent);
            editor.setVisible(true);
            // Fetches the heading again after setVisible returns, so the label shows the edited
            // heading.
            updateFieldPanel();
        }

        public void updateFieldPanel() {
            field.getHeadingAsync().thenAccept(titleLabel::setText);
            repaint();
        }          
    }
}
