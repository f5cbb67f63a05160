/*
 * Builds a Swing panel where the user drags a multi-entity selection from a Browser into a list of
 * entities to replace, and a single entity onto a label as the replacement. Both drops go through
 * ReplaceTransferHandler, which puts entities into the shared replaceModel or sets replaceWith.
 * Every state change ends in refreshUI, which redraws the title and icon and enables the buttons.
 * Replace asks the user to confirm and then passes the list and the target to Browser.replace.
 * Reset, which also runs at the end of construction, clears both.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;
import javax.swing.TransferHandler;
import javax.swing.border.TitledBorder;

import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;
import se.pelrabex.mt.tools.text.HorizontalAlign;
import se.pelrabex.mt.tools.text.TextPainter;
import se.pelrabex.mt.tools.text.VerticalAlign;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ReplacePanel<T> extends javax.swing.JPanel {
    
    /**
     * Supplies the widget factory that ValueRenderer uses for its base cell styling.
     */
    private Context ctx;
    private Browser<T> browser;
    /**
     * The same instance is installed as the list's model by reset(), so adding to this field is
     * what makes entries appear in lstReplace.
     */
    private DefaultListModel replaceModel;
    /**
     * Null means no replacement target has been dropped yet; refreshUI, the label's hint painting
     * and the button rules all test this.
     */
    private T replaceWith;
    /**
     * Inserted into the confirmation dialog's message and title format strings.
     */
    private String entitiesName;
    

    public ReplacePanel(Context ctx, Browser<T> browser, String entities) {
        
        this.ctx = ctx;
        this.browser = browser;
        
        this.entitiesName = entities;
        
        // Must run first: every component field is null until initComponents creates it, and the
        // border, handlers and listener below use them.
        initComponents();
        
        setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(), 
                Babel.getInstance().getString("ReplacePanel.title"), 
                TitledBorder.CENTER, 
                TitledBorder.BELOW_TOP, 
                new JLabel().getFont().deriveFont(13f),
                UIColorScheme.MAIN_COLOR_MEDIUM));            
        
        lstReplace.setTransferHandler(new ReplaceTransferHandler());
        lblReplaceWith.setHorizontalAlignment(JLabel.CENTER);
        lblReplaceWith.setBorder(BorderFactory.createLineBorder(
                UIColorScheme.PELRABEX_GRAY_LIGHT));
        lblReplaceWith.setTransferHandler(new ReplaceTransferHandler());
        
        // When the list is resized, the label's maximum width is capped to the list's width while
        // its current height is kept.
        lstReplace.addComponentListener(new ComponentAdapter() {
            
            @Override
            public void componentResized(ComponentEvent e) {
                
                Dimension cur = lblReplaceWith.getSize();
                lblReplaceWith.setMaximumSize(new Dimension(
                        e.getComponent().getWidth(), cur.height));                
            }
        });
        
        // Installs the real empty model and sets the button states; until this runs the list holds
        // the models from initComponents.
        reset();        
    }
    
    /**
     * Shows a yes/no dialog over the browser; for example, count 3 is passed as the string "3"
     * with entitiesName to the message format. Any answer other than YES, including closing the
     * dialog, returns false.
     */
    private boolean userConfirmsReplace(int count) {
        
        String msg = String.format(
                Babel.getInstance().getString("ReplacePanel.replaceMsg"), 
                ""+count, entitiesName);                
        String title = String.format(
                Babel.getInstance().getString("ReplacePanel.replaceTitle"), 
                entitiesName);        
        
        int result = JOptionPane.showConfirmDialog(browser, msg, title, 
                JOptionPane.YES_NO_OPTION);
        
        return result == JOptionPane.YES_OPTION;
    }
    
    private void reset() {
        
        // Assigns the field and installs it on the list in one step, so the field and the list's
        // model stay the same instance.
        lstReplace.setModel(replaceModel = new DefaultListModel());
        replaceWith = null;
        
        refreshUI();
    }
    
    /**
     * Reached only from the Replace button, which refreshUI enables only when a target exists and
     * the list is non-empty. If the user declines, the list and target are kept unchanged.
     */
    private void replace() {
        
        if(userConfirmsReplace(replaceModel.getSize())) {
            
            // Takes a snapshot of the model's elements, which only addEntitiesToReplace has added
            // as T values. The unchecked cast relies on that.
            browser.replace((Collection<T>) Arrays.asList(replaceModel.toArray()), replaceWith);            
            // Clears both inputs after the replacement so the same entities are not replaced
            // twice.
            reset();
        }
    }    

    private void refreshUI() {
    
        if(replaceWith == null) {
        
            // Blank but non-empty text keeps a line of text height in the label's minimum size,
            // which getMinimumSize in createLabel takes from super.
            lblReplaceWith.setText("  ");
            lblReplaceWith.setIcon(null);
        }
        else {
            lblReplaceWith.setText(browser.getTitle(replaceWith));
            lblReplaceWith.setIcon(browser.getIcon(replaceWith));
        }

        // The hint overlays depend on replaceWith and the model size rather than on label
        // properties, so both components are repainted explicitly.
        lstReplace.repaint();
        lblReplaceWith.repaint();
                
        // Replace needs both a target and at least one entity, while Reset needs either. For
        // example, a target with an empty list gives Replace disabled and Reset enabled.
        btnReplace.setEnabled(replaceWith != null && replaceModel.getSize() > 0);
        btnReset.setEnabled(replaceWith != null || replaceModel.getSize() > 0);
    }   
    
    /**
     * Adds each dropped entity unless an equal one is already in the model. Because the check runs
     * against the growing model, duplicates within one drop are also skipped. Entities must be
     * non-null, since equals is called on each one.
     */
    private void addEntitiesToReplace(Collection<T> toReplace) {
            
        for(T entity : toReplace) {

            boolean exist = false;
            
            for(int i = 0; i < replaceModel.size(); i++) {
                
                if(entity.equals(replaceModel.getElementAt(i))) {
                    exist = true;
                    break;
                }
            }
            
            if(!exist) {
                replaceModel.addElement(entity);
            }       
        }
        
        refreshUI();
    }
    
    /**
     * Overwrites any earlier target. It is not checked against the entities already in the list.
     */
    private void setEntityToReplaceWith(T replaceWith) {
            
        this.replaceWith = replaceWith;
        refreshUI();
    }
    
    
    /**
     * Returns a JList that draws a centered hint text at 30% opacity over its normal painting
     * while its model is empty.
     */
    private JList createList() {
        
        JList list = new JList() {

            @Override
            protected void paintComponent(Graphics g) {

                super.paintComponent(g);

                if(getModel().getSize() == 0) {

                    // Paints on a copy of the Graphics so the composite, font and hints do not
                    // leak into later painting. The copy is disposed after drawing.
                    Graphics2D g2 = (Graphics2D)g.create();
                    g2.setRenderingHints((Map)Toolkit.
                            getDefaultToolkit().
                            getDesktopProperty("awt.font.desktophints"));
                    g2.setComposite(AlphaComposite.getInstance(
                            AlphaComposite.SRC_OVER, 0.3f));                
                    g2.setColor(Color.BLACK);
                    g2.setFont(g2.getFont().deriveFont(11f).deriveFont(Font.BOLD | Font.ITALIC));

                    String s = Babel.getInstance().getString("ReplacePanel.listText");

                    TextPainter.drawText(g2, new Rectangle(
                            0, 0, getWidth(), getHeight()), s, null, 
                            HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
                    g2.dispose();
                }
            }        
        };
        
        list.setCellRenderer(new ValueRenderer());
        return list;
    }
    
    
    /**
     * Returns a JLabel that draws its hint while no target is set. Its small preferred width lets
     * the layout, rather than the title length, decide the label's width.
     */
    private JLabel createLabel() {
        
        return new JLabel() {

            @Override
            protected void paintComponent(Graphics g) {

                super.paintComponent(g);
                
                if(replaceWith == null) {
                    Graphics2D g2 = (Graphics2D)g.create();
                    g2.setRenderingHints((Map)Toolkit.getDefaultToolkit().
                            getDesktopProperty("awt.font.desktophints"));
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                    
                    g2.setColor(Color.BLACK);
                    g2.setFont(g2.getFont().deriveFont(11f).deriveFont(Font.BOLD | Font.ITALIC));

                    String s = Babel.getInstance().getString("ReplacePanel.textFieldText");

                    TextPainter.drawText(g2, new Rectangle(
                            0, 0, getWidth(), getHeight()), s, null, 
                            HorizontalAlign.CENTER, VerticalAlign.MIDDLE);                
                    g2.dispose();
                }
            }
            
            @Override
            public Dimension getPreferredSize() {
                
                return new Dimension(10, 10);
            }

            @Override
            public Dimension getMinimumSize() {
                
                Dimension dim = super.getMinimumSize();
                // Keeps the height computed by super, which comes from the font and text, while
                // reducing the minimum width to 10.
                return new Dimension(10, dim.height);
            }         
        };
    }
    
    
    
    /**
     * Takes the selection colors and borders from the factory renderer, then replaces the text and
     * icon with the browser's title and icon for the entity. The delegate must return a JLabel.
     */
    private class ValueRenderer implements ListCellRenderer {
        
        private ListCellRenderer delegate;
        
        public ValueRenderer() {
            
            delegate = ctx.getWidgetFactory().createListRendererWidget();
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, 
                int index, boolean isSelected, boolean cellHasFocus) {
            
            JLabel label = (JLabel)delegate.getListCellRendererComponent(list, 
                    value, index, isSelected, cellHasFocus);
            label.setText(browser.getTitle((T) value));
            label.setIcon(browser.getIcon((T) value));
            return label;
        }
    }    
    
    
    /**
     * One class serves both drop targets and tells them apart by the component in the
     * TransferSupport. The list accepts the multi-entity flavor and the label accepts the
     * single-entity flavor.
     */
    private class ReplaceTransferHandler extends TransferHandler {

        @Override
        public boolean canImport(TransferSupport support) {

            if(support.getComponent() == lstReplace) {                
                return support.isDataFlavorSupported(Browser.BROWSER_SELECTION_FLAVOR);
            }
            else if(support.getComponent() == lblReplaceWith) {                
                return support.isDataFlavorSupported(Browser.BROWSER_SINGLE_SELECTION_FLAVOR);
            }
            // Drops on any other component are refused.
            return false;
        }

        @Override
        public boolean importData(TransferSupport support) {

            Transferable t = support.getTransferable();
            
            if(support.getComponent() == lstReplace) {
                try {
                    Browser.BrowserSelection sel = (Browser.BrowserSelection)t.getTransferData(
                            Browser.BROWSER_SELECTION_FLAVOR);
                    addEntitiesToReplace(sel.getData());
                    return true;
                }
                catch(Exception ex) {
                    return false;
                }
            }
            else if(support.getComponent() == lblReplaceWith) {
                try {
                    Browser.BrowserSingleSelection sel = (Browser.BrowserSingleSelection)t.getTransferData(
                            Browser.BROWSER_SINGLE_SELECTION_FLAVOR);
                    setEntityToReplaceWith((T)sel.getData());
                    return true;
                }
                catch(Exception ex) {
                    return false;
                }                
            }
            // Same outcome as in canImport for components other than the two drop targets.
            return false;
        }
        
        
    }    

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents(){
        spReplace = new javax.swing.JScrollPane();
        // The factory methods are used instead of plain constructors so the hint painting,
        // renderer and size overrides are in place.
        lstReplace = createList();
        btnReset = new javax.swing.JButton();
        btnReplace = new UILoadButton();
        lblReplaceWith = createLabel();

        // reset() in the constructor replaces this model with an empty DefaultListModel.
        lstReplace.setModel(new javax.swing.AbstractListModel() {
                String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
                public int getSize() { return strings.length; }
                public Object getElementAt(int i) { return strings[i]; }
            });
            spReplace.setViewportView(lstReplace);

            btnReset.setText(Babel.getInstance().getString("ReplacePanel.reset"));
            // Both buttons start disabled; refreshUI decides their state after reset().
            btnReset.setEnabled(false);
            btnReset.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        btnResetActionPerformed(evt);
                    }
                });

                btnReplace.setText(Babel.getInstance().getString("ReplacePanel.replace"));
                btnReplace.setEnabled(false);
                btnReplace.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                            btnReplaceActionPerformed(evt);
                        }
                    });

                    lblReplaceWith.setBackground(java.awt.Color.white);
                    lblReplaceWith.setText("replace with");
                    lblReplaceWith.setAutoscrolls(true);
                    lblReplaceWith.setOpaque(true);

                    GroupLayout layout = new GroupLayout(this);
                    this.setLayout(layout);
                    // Horizontally, Reset and Replace share one row and stretch equally, and the
                    // label and scroll pane span the full width between container gaps.
                    layout.setHorizontalGroup(
                            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                            .addComponent(btnReset, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(btnReplace, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(lblReplaceWith, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(spReplace, javax.swing.GroupLayout.Alignment.LEADING))
                            .addContainerGap())
                            );
                    // Vertically, the scroll pane absorbs extra height (preferred 83), the label
                    // is fixed at 23, and the two buttons are baseline-aligned on the bottom row.
                    layout.setVerticalGroup(
                            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(spReplace, javax.swing.GroupLayout.DEFAULT_SIZE, 83, Short.MAX_VALUE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(lblReplaceWith, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(btnReset)
                            .addComponent(btnReplace))
                            .addContainerGap())
                            );
                }// </editor-fold>//GEN-END:initComponents

                private void btnResetActionPerformed(java.awt.event.ActionEvent evt){//GEN-FIRST:event_btnResetActionPerformed
                    // Clears both the list and the target without asking for confirmation.
                    reset();
                }//GEN-LAST:event_btnResetActionPerformed

                private void btnReplaceActionPerformed(java.awt.event.ActionEvent evt){//GEN-FIRST:event_btnReplaceActionPerformed
                    // The confirmation dialog and the call to the browser happen inside replace().
                    replace();
                }//GEN-LAST:event_btnReplaceActionPerformed

                // Variables declaration - do not modify//GEN-BEGIN:variables
                private javax.swing.JButton btnReplace;
    private javax.swing.JButton btnReset;
    private javax.swing.JScrollPane spReplace;
    /**
     * Drop target for the single replacement entity; its text and icon are set by refreshUI.
     */
    private javax.swing.JLabel lblReplaceWith;
    /**
     * Created by createList, so it carries the empty-list hint and ValueRenderer. After
     * construction its model is replaceModel.
     */
    private javax.swing.JList lstReplace;
    // End of variables declaration//GEN-END:variables
}
