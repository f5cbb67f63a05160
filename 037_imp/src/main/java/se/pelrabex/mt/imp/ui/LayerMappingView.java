/*
 * Builds the wizard step where each imported layer type with no repository counterpart gets a
 * LayerMappingPanel, so the user can choose between a new layer and a repository layer. The
 * constructor loads the repository and archive layer types. initMappings auto-maps imported layers
 * whose UUID already exists in the repository and groups the rest by model type into panels. On
 * Next, createLayerMapping merges the auto mappings with the panel choices into a LayerMapping
 * stored on the importer, and the flow moves on to loading or choosing removed entities.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.LayerMapping;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * GUI element that is used by the user to determine if imported layers should
 * be treated as new layers, or mapped to existing layer types.
 */
class LayerMappingView extends UIAbstractWizardView {
    private Context             ctx;
    private MTImporter          importer;
    private List<MTLayerType>   repoLayers;
    private List<MTLayerType>   importedLayers;
    /**
     * Holds one panel for each imported layer that needs a user decision. It is empty when nothing
     * was imported or every layer was auto-mapped, and that makes skipView skip this step.
     */
    private List<LayerMappingPanel> panels = new ArrayList();
    private JPanel              mappingPanel = new JPanel();
    /**
     * Maps an imported layer UUID to the repository layer with the same UUID. initMappings fills
     * it, and createLayerMapping copies it into every LayerMapping it builds.
     */
    private Map<String, MTLayerType> autoMappedLayers = new HashMap();

    public LayerMappingView(UIWizardView previous, Context ctx,
            MTImporter importer) {
        super(previous);
        this.ctx = ctx;
        this.importer = importer;
        initComponents();
        spMain.setBorder(null);
        spMain.getVerticalScrollBar().setUnitIncrement(20);

        // Read layer types from repository and from import files.
        repoLayers = importer.getRepositoryLayerTypes();
        try {
            importedLayers = importer.getArchive().readLayerTypes(
                    importer.getLanguageMapping());
        } catch(Exception ex) {
            // Any read failure is rethrown unchecked, so the view is never built with
            // importedLayers unset.
            throw new RuntimeException(ex);

        }
        if(!importedLayers.isEmpty()) {
            initMappings();
        }
    }

    @Override
    public UIWizardView doNext() {
        // The mapping must be on the importer before the next view is created, because later steps
        // such as SummaryView read it from there.
        importer.setLayerMapping(createLayerMapping());

        // Removed entities are only loaded once; if they already have been,
        // go straight to the ChooseRemovedEntitiesView.
        if(importer.getRemovedEntityImporter() == null) {
            return new LoadRemovedEntitiesView(this, ctx, importer);
        }
        return new ChooseRemovedEntitiesView(this, ctx, importer);
    }

    @Override
    public boolean skipView() {
        return panels.isEmpty();
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("LayerMappingView.description");
    }

    private void initMappings() {
        mappingPanel.setLayout(new VerticalLayout());
        spMain.setViewportView(mappingPanel);

        // Divide the imported layers into the different kinds of model types.
        Map<ModelType, List<MTLayerType>> map = new HashMap();
        for(MTLayerType layerType : importedLayers) {
            // If a layer with the same UUID already exists in the repository,
            // automatically map the two instances.
            boolean foundInRepository = false;
            for(MTLayerType repoType : repoLayers) {
                // Every repository match is put, so if several repository layers share the UUID,
                // the last one in repoLayers wins.
                if(repoType.getUUID().equals(layerType.getUUID())) {
                    autoMappedLayers.put(layerType.getUUID(), repoType);
                    foundInRepository = true;
                }
            }
            if(foundInRepository) {
                continue;
            }

            // Grouping uses a HashMap, so the order of the model type sections on screen follows
            // hash order, not archive order.
            List<MTLayerType> list = map.get(layerType.getModelType());
            if(list == null) {
                list = new ArrayList<MTLayerType>();
                map.put(layerType.getModelType(), list);
            }
            list.add(layerType);
        }

        // Create one panel for each new layer.
        for(Map.Entry<ModelType, List<MTLayerType>> entry :
                map.entrySet()) {
            mappingPanel.add(new JLabel("<html><b>" +
                    entry.getKey().getName() + "</b></html>"));
            for(MTLayerType layerType : entry.getValue()) {
                LayerMappingPanel p = new LayerMappingPanel(ctx, layerType,
                        repoLayers);
                panels.add(p);
                mappingPanel.add(p);
            }
            mappingPanel.add(Box.createRigidArea(new Dimension(10, 10)));
        }
        mappingPanel.revalidate();
    }

    private LayerMapping createLayerMapping() {
        // This is a copy, so conflict removal and appended new layers never change repoLayers.
        // Panels are handled in order and each new layer is appended, so later new layers are also
        // checked against earlier ones.
        List<MTLayerType> allLayers = new ArrayList<MTLayerType>(repoLayers);
        Map<String, MTLayerType> mappedLayers = new HashMap();
        mappedLayers.putAll(autoMappedLayers);
        for(LayerMappingPanel p : panels) {
            MTLayerType importLayer = p.getImportLayer();
            if(p.isNewLayer()) {
                // We're creating a new layer - remove all symbol type uses that
                // conflicts with the new layer.
                removeConflictingRules(allLayers, importLayer);
                // The layer is appended only after conflict removal; otherwise it would match
                // itself and lose all its symbol types.
                allLayers.add(importLayer);
                mappedLayers.put(importLayer.getUUID(), importLayer);
            } else {
                // When local rules are chosen no entry is put, so the imported UUID maps to
                // nothing, and SummaryView shows a null mapping as using local rules.
                if(!p.isUseRules()) {
                    MTLayerType mappedLayer = p.getMappedRepositoryLayer();
                    mappedLayers.put(importLayer.getUUID(), mappedLayer);
                }
            }
        }
        return new LayerMapping(importer, importedLayers, mappedLayers);
    }

    /**
     * Modifies the layer object in such a way that the new layer doesn't
     * conflict with any already existing layers.
     */
    private void removeConflictingRules(List<MTLayerType> allLayers, MTLayerType layer) {
        // Works on a copy of the symbol types, so entries can be dropped through the iterator and
        // the layer is updated once at the end. Example: a model type A layer with {S, T}, next to
        // an existing type A layer using S, keeps {T}; a type B layer using S has no effect.
        Set<SymbolType> types = new HashSet<SymbolType>(layer.getSymbolTypes());
        Iterator<SymbolType> it = types.iterator();
        while(it.hasNext()) {
            SymbolType type = it.next();
            for(MTLayerType other : allLayers) {
                if(layer.getModelType().equals(other.getModelType()) &&
                        other.getSymbolTypes().contains(type)) {
                    it.remove();
                    // One conflicting layer is enough to drop the type, so the inner search stops
                    // there.
                    break;
                }
            }
        }
        layer.setSymbolTypes(types);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        // In this generated layout the scroll pane fills the view inside the default container
        // gaps, with a preferred size of 493 by 318 and no upper bound.
        spMain = new JScrollPane();

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spMain, GroupLayout.DEFAULT_SIZE, 493, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spMain, GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>     
    private JScrollPane spMain;
    // End of variables declaration  
}
