/*
 * Builds the first export wizard page, where two radio buttons choose between exporting everything
 * and picking content, above an advanced-settings panel. The constructor creates one MTExporter
 * around a fresh ExportContent, builds the ordered list of ExportContentSelector wrappers for
 * built-in and plugin content types, and makes each radio selection fire a change. doNext copies
 * the advanced settings and the chosen ContentType into the exporter's content. It then hands the
 * same exporter and selector list to CustomSelectionView or, once an export file is chosen, to
 * ContentSelectorView.
 */
package se.pelrabex.mt.exp.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.mt.exp.Babel;
import se.pelrabex.mt.exp.Context;
import se.pelrabex.mt.exp.ExportContent;
import se.pelrabex.mt.exp.ExportContent.ContentType;
import se.pelrabex.mt.exp.MTExporter;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Where the user chooses what to export.
 * 
 */
public class ExportSettingsView extends UIAbstractWizardView {

    /**
     * Shared with the next view: doNext passes this instance on, so the settings written into its
     * content here are what later views see.
     */
    private final MTExporter exporter;
    /**
     * Filled by createSelectors; the order built there is the order in which the later views
     * receive the selectors.
     */
    private final List<ExportContentSelector> selectors
            = new ArrayList<ExportContentSelector>();
    private final WidgetFactory widgetFactory;
    private final Context ctx;
    
    /**
     * Creates a new view for choosing content to export.
     * @param ctx the export context
     */
    @SuppressWarnings("unchecked")
    public ExportSettingsView(Context ctx){
        super(null);
        this.ctx = ctx;

        // Copied into a HashSet, so equal plugin contents collapse into one. The same set goes to
        // ExportContent and to createSelectors, and unmatched plugin selectors follow the set's
        // iteration order, not the context's order.
        Set<PluginContent> pluginContents =
                new HashSet<PluginContent>(ctx.getPluginContents());
            
        widgetFactory = ctx.getWidgetFactory();
        exporter = new MTExporter(
            ctx.getStore(),
            new ExportContent(ctx.getStore(), pluginContents),
            ctx.getSerializerFactory());
        
        // Must run before the listeners below because it creates rbExportAll, rbSelectContent and
        // the advanced panel; it also reads ctx, which is why ctx is assigned first.
        initComponents();
        createSelectors(ctx.getContentSelectorFactory(), pluginContents);
        
        // Only SELECTED events fire a change. Switching buttons in a ButtonGroup also sends a
        // DESELECTED event for the other button, so without the check each switch would fire
        // twice.
        ItemListener itemListener = e -> {
            if(e.getStateChange() == ItemEvent.SELECTED){
                fireChange();
            }
        };
        rbExportAll.addItemListener(itemListener);
        rbSelectContent.addItemListener(itemListener);
    }
    
    @Override
    public String getNextButtonText(){
        // The label depends on the current radio choice, which is why the listener fires a change
        // whenever the selection moves.
        if(rbExportAll.isSelected()){
            return Babel.getInstance().getString("ExportWizard.export");
        }
        else{
            return super.getNextButtonText();
        }
    }
    
    /**
     * The field is typed JPanel, but initComponents assigns an AdvancedSettingsPanel to it, so the
     * cast holds.
     */
    private AdvancedSettingsPanel advanced(){
        return (AdvancedSettingsPanel)advanced;
    }

    @Override @SuppressWarnings("unchecked")
    public UIWizardView doNext() {
        // Advanced settings are copied before branching, so both next views get an exporter that
        // already carries them.
        exporter.getContent().setOnlyChangesTimestamp(
            advanced().getOnlyChangesTimestamp());
        exporter.setTimestampName(advanced().getNewTimestampName());
        exporter.setExportRemovalHistory(advanced().isExportRemovalHistory());

        // Only ALL or CUSTOM is set here; the MODELS value checked by the model selector is not
        // chosen on this page.
        if(rbExportAll.isSelected()){
            exporter.getContent().setContentType(ContentType.ALL);
        }
        else{
            exporter.getContent().setContentType(ContentType.CUSTOM);
        }
        
        // The two buttons share one ButtonGroup and one is selected from the start, so this test
        // and the one above take matching branches: custom selection goes to CustomSelectionView,
        // while export all asks for a file first.
        if(rbSelectContent.isSelected()){
            return new CustomSelectionView(
                this, exporter, selectors, widgetFactory);
        }
        else{
            // If no export file is selected, null is returned instead of a next view.
            if(!exporter.selectExportFile(this)){
                return null;
            }
            return new ContentSelectorView(this, exporter, selectors, 0);
        }
    }
    
    private void createSelectors(
            ContentSelectorFactory factory,
            Set<PluginContent> pluginContents){
        
        // Plugin selectors are kept aside so that built-in types come first and unmatched plugins
        // are appended last.
        List<ExportContentSelector> pluginSelectors = new ArrayList<>();
        Optional<ExportContentSelector> listSelector = Optional.empty();
        Optional<ExportContentSelector> matrixSelector = Optional.empty();
        
        // split all plugin selectors into three different lists
        for(PluginContent pluginContent : pluginContents){
            @SuppressWarnings("unchecked")
            ExportContentSelector selector = new ExportContentSelector(
                pluginContent.getStructureType(),
                factory.createPluginDataSelector(false, pluginContent));
                
            // Two fixed data provider ids are pulled out to be placed among the built-in types. A
            // null id would make this string switch throw NullPointerException. If several plugin
            // contents share one of these ids, only the last one iterated is kept.
            switch(pluginContent.getDataProviderUUID()) {
                case "93e42c60-8419-11e3-baa7-0800200c9a66":
                    listSelector = Optional.of(selector);
                    break;
                case "19cb5362-246b-4e71-bf5f-1668ee14dfd4":
                    matrixSelector = Optional.of(selector);
                    break;
                default:
                    pluginSelectors.add(selector);
                    break;
            }
        }

        // Languages need custom behaviour so use an anonymous subclass
        selectors.add(new ExportContentSelector(
                MTLanguage.class,
                factory.createLanguageSelector(true)){
            
            // Languages go into the content through setLanguages with the selected list, not as a
            // query keyed by class.
            @Override @SuppressWarnings("unchecked")
            public void updateExportContent(ExportContent content){
                content.setLanguages((List)
                    getDelegate().getSelectedContent());
            }
        });
        
        // add built in content types (models before lists)
        selectors.add(new ExportContentSelector(
            MTCompleteModel.class,
            factory.createModelSelector(false, false)){
            
            // Also shown when the content type is MODELS; for any other type the base rule
            // applies, so it is shown only for CUSTOM.
            @Override
            public boolean isShownToUser(ContentType contentType){
                if(contentType == ContentType.MODELS){
                    // models are part of export all models
                    return true;
                }
                
                return super.isShownToUser(contentType);
            }
        });
        selectors.add(new ExportContentSelector(
            MTCompleteSymbol.class,
            factory.createSymbolSelector(false)));
        selectors.add(new ExportContentSelector(
            MTDocument.class,
            factory.createDocumentSelector(false)));
        selectors.add(new ExportContentSelector(
            MTDocumentType.class,
            factory.createDocumentTypeSelector(false)));

        // Example order with plugins A (first fixed id), B (other id) and C (second fixed id):
        // language, model, symbol, document, document type, A, MTList, C, layer type, attribute
        // type, color scheme, publish profile, B.
        listSelector.ifPresent(selectors::add);
        
        selectors.add(new ExportContentSelector(
            MTList.class,
            factory.createListSelector(false)));
        
        matrixSelector.ifPresent(selectors::add);
        
        selectors.add(new ExportContentSelector(
            MTLayerType.class,
            factory.createLayerTypeSelector(false)));
        selectors.add(new ExportContentSelector(
            MTAttributeType.class,
            factory.createDescriptionTypeSelector(false)));
        selectors.add(new ExportContentSelector(
            MTColorScheme.class,
            factory.createColorSchemeSelector(false)));
        selectors.add(new ExportContentSelector(
            MutablePublishProfile.class,
            factory.createPublishProfileSelector(false)));
        
        selectors.addAll(pluginSelectors);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents

        // The ButtonGroup makes the two radio buttons mutually exclusive.
        buttonGroup1 = new javax.swing.ButtonGroup();
        rbExportAll = new javax.swing.JRadioButton();
        rbSelectContent = new javax.swing.JRadioButton();
        jSeparator2 = new javax.swing.JSeparator();
        // Needs ctx, so the constructor assigns ctx before calling this method.
        advanced = new AdvancedSettingsPanel(ctx);

        buttonGroup1.add(rbExportAll);
        // Selected before the listeners are attached, so construction fires no change and export
        // all is the default choice.
        rbExportAll.setSelected(true);
        rbExportAll.setText(Babel.getInstance().getString("ContentSelectionView.exportAll"));

        buttonGroup1.add(rbSelectContent);
        rbSelectContent.setText(Babel.getInstance().getString("ContentSelectionView.selectContent"));

        advanced.setBorder(javax.swing.BorderFactory.createTitledBorder(
            Babel.getInstance().getString("ContentSelectionView.advancedSettings")));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally the advanced panel stretches to full width after a 7 pixel gap, while the
        // radio buttons and the separator share a column indented by the container gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addComponent(advanced, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(rbExportAll)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jSeparator2)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(rbSelectContent)
                        .addContainerGap(367, Short.MAX_VALUE)))
            )
        );
        // Vertically the separator is fixed at 18 pixels, and the advanced panel prefers 281
        // pixels but takes all extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rbExportAll)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rbSelectContent)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(advanced, javax.swing.GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE)
                .addContainerGap())
        );
    }//GEN-END:initComponents

    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Declared as JPanel; read through advanced() to reach the AdvancedSettingsPanel methods.
     */
    private javax.swing.JPanel advanced;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JRadioButton rbExportAll;
    private javax.swing.JRadioButton rbSelectContent;
    // End of variables declaration//GEN-END:variables
}
