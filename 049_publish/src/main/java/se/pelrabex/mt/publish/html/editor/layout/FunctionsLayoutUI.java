/*
 * Provides a Swing panel that edits a FunctionsLayout: zoom, layers, name prefixes, PDF and XLS
 * list export, and an external search engine URL. The constructor builds the components, replaces
 * their default texts with localized strings, and copies the current layout values into them. Only
 * then does it attach listeners, which write each change straight back into the same
 * FunctionsLayout object. A shared ItemListener tells controls apart by event source. The two
 * update helpers work out which dependent controls are enabled from the current selections, and
 * must run again after any change those selections depend on.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.layout.FunctionsLayout;
import se.pelrabex.mt.ui.images.UIImageChooser;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class FunctionsLayoutUI extends JPanel 
{
    /**
     * Settings object shown by this panel; the listeners mutate it in place. selectIcon also uses
     * it to reach the current image repository.
     */
    private final FunctionsLayout functionsLayout;

    /**
     * initComponents must run first because it creates every control field used below. Initial
     * values are loaded before any listener is attached, so loading them writes nothing back to
     * the layout.
     */
    public FunctionsLayoutUI(FunctionsLayout functionsLayout) {
        
        this.functionsLayout = functionsLayout;
        
        initComponents();
        
        // Overwrites the fixed English texts set in initComponents with strings looked up by key
        // in Babel.
        cbUseZoom.setText(Babel.getInstance().getString("FunctionsLayoutUI.useZoom"));
        cbUseLayers.setText(Babel.getInstance().getString("FunctionsLayoutUI.useLayers"));
        rbShowLayersInMenuBar.setText(Babel.getInstance().getString("FunctionsLayoutUI.showLayersInMenuBar"));
        cbShowLayerNames.setText(Babel.getInstance().getString("FunctionsLayoutUI.showLayerNames"));
        rbShowLayerDropDown.setText(Babel.getInstance().getString("FunctionsLayoutUI.showLayersInDropDown"));
        cbUseModelPrefix.setText(Babel.getInstance().getString("FunctionsLayoutUI.useModelPrefix"));
        cbUseObjectPrefix.setText(Babel.getInstance().getString("FunctionsLayoutUI.useObjectPrefix"));
        cbUseDocumentPrefix.setText(Babel.getInstance().getString("FunctionsLayoutUI.useDocumentPrefix"));
        cbGeneratePDF.setText(Babel.getInstance().getString("FunctionsLayoutUI.generateListPdfs"));
        cbGenerateXLS.setText(Babel.getInstance().getString("FunctionsLayoutUI.generateListXLS"));
        cbExpandXLS.setText(Babel.getInstance().getString("FunctionsLayoutUI.generateListExpandXLS"));
        cbUseExternalSearchEngine.setText(Babel.getInstance().getString("FunctionsLayoutUI.useExternalSearchEngine"));
        lblUseExternalSearchEngineUrl.setText(Babel.getInstance().getString("FunctionsLayoutUI.useExternalSearchEngineUrl"));
        
        cbUseZoom.setSelected(functionsLayout.isUseZoom());
        cbUseLayers.setSelected(functionsLayout.isUseLayers());        
        // The two radio buttons share buttonGroup1, so selecting the drop-down option clears the
        // menu-bar option. cbShowLayerNames shows the stored value in either mode, so it is right
        // when the user switches to the menu bar.
        if(functionsLayout.isShowLayersInMenuBar())
            rbShowLayersInMenuBar.setSelected(true);
        else
            rbShowLayerDropDown.setSelected(true);        
        cbShowLayerNames.setSelected(functionsLayout.isShowLayerNames());
        // The icon button shows the stored layers icon. Clicking it opens a chooser anchored on
        // the button. The callback runs only after a confirmed choice; it stores the new URL in
        // the layout and then refreshes the button icon from the same URL.
        btnLayersIcon.setIcon(new HiDpiIcon(functionsLayout.getLayersIcon()));
        btnLayersIcon.addActionListener(evt -> selectIcon((Component) evt.getSource(), UIImageChooser.ImageTag.LAYERS, (url) -> {
            functionsLayout.setLayersIcon(url);
            btnLayersIcon.setIcon(new HiDpiIcon(url));
        }));
        
        // Needed here because initComponents leaves all layer sub-controls disabled; this derives
        // their real enabled state from the selections just loaded.
        updateLayerControls();

        // The text is set before the document listener exists, so the initial value is not echoed
        // back. Afterwards each change copies the whole field text, not a delta, into the layout.
        tfExternalSearchEngineUrl.setText(functionsLayout.getExternalSearchEngineUrl());
        tfExternalSearchEngineUrl.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                functionsLayout.setExternalSearchEngineUrl(tfExternalSearchEngineUrl.getText());
            }
        });
        // The check box is set first, because updateExternalSearchEngineControls reads its state
        // to enable the URL label and field.
        cbUseExternalSearchEngine.setSelected(functionsLayout.isUseExternalSearchEngine());
        updateExternalSearchEngineControls();
        
        cbUseModelPrefix.setSelected(functionsLayout.isUseModelPrefix());
        cbUseObjectPrefix.setSelected(functionsLayout.isUseObjectPrefix());
        cbUseDocumentPrefix.setSelected(functionsLayout.isUseDocumentPrefix());
        cbGeneratePDF.setSelected(functionsLayout.isGenerateListPdf());
        cbGenerateXLS.setSelected(functionsLayout.isGenerateListXls());
        // Expand columns can only be changed while XLS generation is on. Its stored value is still
        // loaded when it is disabled, so the setting survives until XLS is turned back on.
        cbExpandXLS.setEnabled(cbGenerateXLS.isSelected());
        cbExpandXLS.setSelected(functionsLayout.isExpandListXls());
        
        // Shared handler for every check box and both radio buttons. A DESELECTED event yields
        // false and SELECTED yields true, so each branch simply stores the new state. For example,
        // clearing cbGenerateXLS sets generateListXls to false and disables cbExpandXLS, while
        // expandListXls keeps its value.
        ItemListener il = (ItemEvent e) -> {
            boolean selected = e.getStateChange() == ItemEvent.SELECTED;
            if(e.getSource() == cbUseZoom)
                functionsLayout.setUseZoom(selected);
            else if(e.getSource() == cbUseLayers) {
                functionsLayout.setUseLayers(selected);
                updateLayerControls();
            }
            else if(e.getSource() == cbUseModelPrefix)
                functionsLayout.setUseModelPrefix(selected);
            else if(e.getSource() == cbUseObjectPrefix)
                functionsLayout.setUseObjectPrefix(selected);
            else if(e.getSource() == cbUseDocumentPrefix)
                functionsLayout.setUseDocumentPrefix(selected);
            else if(e.getSource() == cbGeneratePDF)
                functionsLayout.setGenerateListPdf(selected);
            else if(e.getSource() == cbGenerateXLS) {
                functionsLayout.setGenerateListXls(selected);
                cbExpandXLS.setEnabled(selected);
            }
            else if(e.getSource() == cbExpandXLS)
                functionsLayout.setExpandListXls(selected);            
            else if(e.getSource() == cbShowLayerNames)
                functionsLayout.setShowLayerNames(selected);
            else if(e.getSource() == rbShowLayersInMenuBar) {
                functionsLayout.setShowLayersInMenuBar(selected);
                updateLayerControls();
            }
            else if(e.getSource() == rbShowLayerDropDown) {
                functionsLayout.setShowLayersInMenuBar(!selected);
                updateLayerControls();
            }
            else if(e.getSource() == cbUseExternalSearchEngine) {
                functionsLayout.setUseExternalSearchEngine(selected);
                // Enabling the search engine copies the URL that is currently shown into the
                // layout, so the stored URL matches the field at that moment.
                if(selected)
                    functionsLayout.setExternalSearchEngineUrl(tfExternalSearchEngineUrl.getText());
                updateExternalSearchEngineControls();
            }
        };
        // Registration comes last so that none of the setSelected calls above trigger writes into
        // the layout.
        cbUseZoom.addItemListener(il);
        cbUseLayers.addItemListener(il);
        cbUseModelPrefix.addItemListener(il);
        cbUseObjectPrefix.addItemListener(il);
        cbUseDocumentPrefix.addItemListener(il);
        cbGeneratePDF.addItemListener(il);
        cbGenerateXLS.addItemListener(il);
        cbExpandXLS.addItemListener(il);
        cbShowLayerNames.addItemListener(il);
        rbShowLayersInMenuBar.addItemListener(il);
        rbShowLayerDropDown.addItemListener(il);        
        cbUseExternalSearchEngine.addItemListener(il);
    }
    
    /**
     * Both radio buttons are usable only while layers are on. Show layer names needs menu-bar mode
     * to be enabled and selected. The icon button needs drop-down mode to be enabled and selected.
     * For example, layers on with drop-down chosen gives names disabled and icon enabled, and
     * layers off disables all four. Each radio button's enabled state is set before the line that
     * reads it.
     */
    private void updateLayerControls() {
        rbShowLayersInMenuBar.setEnabled(cbUseLayers.isSelected());
        cbShowLayerNames.setEnabled(rbShowLayersInMenuBar.isEnabled() && rbShowLayersInMenuBar.isSelected());
        rbShowLayerDropDown.setEnabled(cbUseLayers.isSelected());
        btnLayersIcon.setEnabled(rbShowLayerDropDown.isEnabled() && rbShowLayerDropDown.isSelected());
    }

    /**
     * The URL label and text field follow the check box. Disabling them keeps the stored URL
     * unchanged.
     */
    private void updateExternalSearchEngineControls() {
        lblUseExternalSearchEngineUrl.setEnabled(cbUseExternalSearchEngine.isSelected());
        tfExternalSearchEngineUrl.setEnabled(cbUseExternalSearchEngine.isSelected());
    }
    
    /**
     * Gets the current repository by walking from the layout to its layouts part, HTML profile,
     * context and store. The chooser opens just below the invoker, centred horizontally: a
     * 20-pixel-wide button gives x = 10 and y = its height. Cancelling or hiding does nothing, and
     * a confirm without an image URL passes nothing to urlConsumer.
     */
    private void selectIcon(Component invoker, UIImageChooser.ImageTag selectedTag, Consumer<URL> urlConsumer) {
        MTRepository repo = functionsLayout.getLayoutsPart().getHtmlProfile().getContext().getStore().getCurrentRepository();
        var chooser = new UIImageChooser(repo, 16, null, selectedTag) {
            @Override
            protected void onConfirm() {
                getImageURL().ifPresent(url -> urlConsumer.accept(url));
            }
            @Override
            protected void onCancel() {}
            @Override
            protected void onHide() {}
        };
        chooser.show(invoker, invoker.getWidth() / 2, invoker.getHeight());        
    }
    
    /**
     * Creates the controls with default English texts and starting states: every layer sub-control
     * starts disabled, menu-bar mode is selected, and show names is checked. The constructor then
     * overrides all of these from the layout and through updateLayerControls.
     */
    private void initComponents() {
        buttonGroup1 = new javax.swing.ButtonGroup();
        cbUseZoom = new javax.swing.JCheckBox();
        cbUseLayers = new javax.swing.JCheckBox();
        cbUseModelPrefix = new javax.swing.JCheckBox();
        cbUseObjectPrefix = new javax.swing.JCheckBox();
        cbUseDocumentPrefix = new javax.swing.JCheckBox();
        cbShowLayerNames = new javax.swing.JCheckBox();
        rbShowLayersInMenuBar = new javax.swing.JRadioButton();
        rbShowLayerDropDown = new javax.swing.JRadioButton();
        btnLayersIcon = new javax.swing.JButton();
        cbUseExternalSearchEngine = new javax.swing.JCheckBox();
        lblUseExternalSearchEngineUrl = new javax.swing.JLabel();
        tfExternalSearchEngineUrl = new javax.swing.JTextField();
        cbGeneratePDF = new javax.swing.JCheckBox();
        cbGenerateXLS = new javax.swing.JCheckBox();
        cbExpandXLS = new javax.swing.JCheckBox();

        cbUseZoom.setText("Use zoom function");

        cbUseLayers.setText("Use layers");

        cbUseModelPrefix.setText("Show prefix on models");

        cbUseObjectPrefix.setText("Show prefix on objects");

        cbUseDocumentPrefix.setText("Show prefix on documents");

        cbShowLayerNames.setSelected(true);
        cbShowLayerNames.setText("Show layer names");
        cbShowLayerNames.setEnabled(false);

        // Adding both radio buttons to buttonGroup1 makes them mutually exclusive, so exactly one
        // can be selected.
        buttonGroup1.add(rbShowLayersInMenuBar);
        rbShowLayersInMenuBar.setSelected(true);
        rbShowLayersInMenuBar.setText("Show layers in menu bar");
        rbShowLayersInMenuBar.setEnabled(false);

        buttonGroup1.add(rbShowLayerDropDown);
        rbShowLayerDropDown.setText("Show layers in drop-down menu");
        rbShowLayerDropDown.setEnabled(false);

        btnLayersIcon.setBorderPainted(false);
        btnLayersIcon.setEnabled(false);

        cbUseExternalSearchEngine.setText("Use external search engine");

        lblUseExternalSearchEngineUrl.setText("URL");

        cbGeneratePDF.setText("Generate PDF for lists");

        cbGenerateXLS.setText("Generate XLS (Microsoft Excel) for lists");

        cbExpandXLS.setText("Expand columns");
        // Changes to this check box are stored by the shared ItemListener registered in the
        // constructor, not by this action handler.
        cbExpandXLS.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbExpandXLSActionPerformed(evt);
            }
        });

        // Horizontally, controls that depend on another option are indented by a 21-pixel gap
        // under it. The stretchable 0 to 252 gap after the main column lets the panel widen
        // without stretching the check boxes, while the URL field fills its row.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addComponent(cbExpandXLS)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(21, 21, 21)
                                .addComponent(lblUseExternalSearchEngineUrl)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(tfExternalSearchEngineUrl))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(cbUseZoom)
                                    .addComponent(cbUseLayers)
                                    .addComponent(cbUseModelPrefix)
                                    .addComponent(cbUseObjectPrefix)
                                    .addComponent(cbUseDocumentPrefix)
                                    .addGroup(layout.createSequentialGroup()
                                        .addGap(21, 21, 21)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(rbShowLayerDropDown)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(btnLayersIcon, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                                            .addGroup(layout.createSequentialGroup()
                                                .addComponent(rbShowLayersInMenuBar)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(cbShowLayerNames))))
                                    .addComponent(cbUseExternalSearchEngine)
                                    .addComponent(cbGeneratePDF)
                                    .addComponent(cbGenerateXLS))
                                .addGap(0, 252, Short.MAX_VALUE)))
                        .addContainerGap())))
        );
        // Vertically, the rows follow the same top-to-bottom order. The two layer-mode rows are
        // centre-aligned with their icon button or names box. The URL label and field share a
        // baseline, and the field keeps its preferred height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbUseZoom)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbUseLayers)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(rbShowLayersInMenuBar)
                    .addComponent(cbShowLayerNames))
                .addGap(3, 3, 3)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(btnLayersIcon, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(rbShowLayerDropDown))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbUseModelPrefix)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbUseObjectPrefix)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbUseDocumentPrefix)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbGeneratePDF)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbGenerateXLS)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbExpandXLS)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(cbUseExternalSearchEngine)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblUseExternalSearchEngineUrl)
                    .addComponent(tfExternalSearchEngineUrl, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(18, Short.MAX_VALUE))
        );
    }

    private void cbExpandXLSActionPerformed(java.awt.event.ActionEvent evt) {
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnLayersIcon;
    /**
     * Holds the two layer-mode radio buttons so that selecting one clears the other, which the
     * item listener relies on.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JCheckBox cbExpandXLS;
    private javax.swing.JCheckBox cbGeneratePDF;
    private javax.swing.JCheckBox cbGenerateXLS;
    private javax.swing.JCheckBox cbShowLayerNames;
    private javax.swing.JCheckBox cbUseDocumentPrefix;
    private javax.swing.JCheckBox cbUseExternalSearchEngine;
    private javax.swing.JCheckBox cbUseLayers;
    private javax.swing.JCheckBox cbUseModelPrefix;
    private javax.swing.JCheckBox cbUseObjectPrefix;
    private javax.swing.JCheckBox cbUseZoom;
    private javax.swing.JLabel lblUseExternalSearchEngineUrl;
    private javax.swing.JRadioButton rbShowLayerDropDown;
    private javax.swing.JRadioButton rbShowLayersInMenuBar;
    private javax.swing.JTextField tfExternalSearchEngineUrl;
    // End of variables declaration//GEN-END:variables

}
