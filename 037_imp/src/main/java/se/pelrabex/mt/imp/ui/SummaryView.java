/*
 * Lists, before the import starts, what the importer is set to do: the chosen strategies, how many
 * entities will be removed, where each archive language goes and where each imported layer goes.
 * initView builds one scroll panel, and the add methods append their sections to it in a fixed
 * order, reading state held by the importer. The data is read once, in the constructor. The Next
 * button, whose text comes from the import key, moves on to CreateLanguagesView.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.Dimension;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.imp.RemovedEntityImporter;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Summarizes the actions that will be performed during the import.
 */
public class SummaryView extends UIAbstractWizardView {
    private Context     ctx;
    private MTImporter  importer;

    public SummaryView(UIWizardView previous, Context ctx,
            MTImporter importer) {
        super(previous);
        this.ctx = ctx;
        this.importer = importer;
        initComponents();
        initView();
    }

    @Override
    public String getHeading() {
        return Babel.getInstance().getString("SummaryView.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("SummaryView.description");
    }

    @Override
    public UIWizardView doNext() {
        return new CreateLanguagesView(ctx, importer);
    }

    @Override
    public String getNextButtonText() {
        return Babel.getInstance().getString("SummaryView.import");
    }

    private void initView() {
        JPanel pnl = new JPanel();
        pnl.setLayout(new VerticalLayout());
        // The empty border gives 5 pixels at the top and 15 on the other sides.
        pnl.setBorder(BorderFactory.createEmptyBorder(5, 15, 15, 15));
        spSummary.setViewportView(pnl);
        spSummary.getVerticalScrollBar().setUnitIncrement(20);
        spSummary.setBorder(null);
        // Section order on screen follows these calls; removed entities and layers can be left out
        // entirely.
        addSettings(pnl);
        addRemovedEntities(pnl);
        addLanguages(pnl);
        addLayers(pnl);
    }

    private void addSettings(JPanel pnl) {
        addHeading(pnl, "SummaryView.existingContent");
        // Each line shows the strategy object's toString, so the wording comes from those types.
        pnl.add(new JLabel("  - " + importer.getImportType().toString()));
        pnl.add(new JLabel("  - " + importer.getRevisionStrategy().toString()));
        pnl.add(new JLabel("  - " + importer.getUserStrategy().toString()));
        pnl.add(new JLabel("  - " + importer.getConflictStrategy().toString()));
    }

    private void addRemovedEntities(JPanel pnl) {
        int count = 0;
        // Needs the removed-entity importer that LoadRemovedEntitiesView attaches. Only entities
        // marked as removed are counted, the same rule RemoveEntitiesView uses.
        for(RemovedEntityImporter.RemovedEntity r : importer.getRemovedEntityImporter().getRemovedEntities()) {
            if(r.isRemoved()) {
                count++;
            }
        }
        if(count > 0) {
            addHeading(pnl, "SummaryView.removedFromWorkspace");
            String s = Babel.getInstance().getString("SummaryView.removedEntities");
            // The count is passed as a string, so the translated text must use a string
            // placeholder. With 3 marked entities, the message is shown with 3 filled in.
            pnl.add(new JLabel("  - " + String.format(s, "" + count)));
        }
    }

    private void addLanguages(JPanel pnl) {
        addHeading(pnl, "SummaryView.languages");

        Collection<MTLanguage> importLanguages = importer.getArchive().getImportLanguages();
        Map<String, MTLanguage> mappings = importer.getLanguageMapping();
        for(MTLanguage fileLang : importLanguages) {
            // The language mapping is keyed by the archive language UUID. A missing entry means
            // the language is not imported, an ID of 0 means a new language, and any other ID
            // names the repository language it goes into.
            MTLanguage repoLang = mappings.get(fileLang.getUUID());

            JLabel lbl = new JLabel(fileLang.getTitle() + ":");
            lbl.setIcon(new HiDpiIcon(fileLang.getLocale().getIconURL()));
            pnl.add(Box.createRigidArea(new Dimension(5, 5)));
            pnl.add(lbl);
            if(repoLang == null) {
                lbl = new JLabel("  - " +
                        Babel.getInstance().getString("SummaryView.doNotImport"));
                pnl.add(lbl);
            } else if(repoLang.getID() == 0) {
                lbl = new JLabel("  - " +
                        Babel.getInstance().getString("SummaryView.importAsNewLanguage"));
                pnl.add(lbl);
            } else {
                lbl = new JLabel("  - " + String.format(
                        Babel.getInstance().getString("SummaryView.importTo"),
                        repoLang.getTitle()));
                pnl.add(lbl);
            }
        }
    }

    private void addLayers(JPanel pnl) {
        // Needs the LayerMapping set by LayerMappingView.doNext. With no imported layers the
        // section is left out.
        List<MTLayerType> importedLayers = importer.getLayerMapping().getImportedLayers();
        if(importedLayers.isEmpty()) {
            return;
        }
        addHeading(pnl, "SummaryView.layers");
        for(MTLayerType fileLayer : importedLayers) {
            JLabel lbl = new JLabel(fileLayer.getTitle() +
                    " (" + fileLayer.getModelType().getName() + "):");
            lbl.setIcon(new HiDpiIcon(fileLayer.getIconURL()));
            pnl.add(lbl);
            MTLayerType repoLayer =
                    importer.getLayerMapping().getMappedLayer(fileLayer.getUUID());
            // The same three cases as for languages: no mapping shows local rules, a mapped layer
            // with ID 0 shows import as a new layer, and any other shows the existing layer's
            // title. The texts reuse the LayerMappingPanel keys.
            if(repoLayer == null) {
                lbl = new JLabel("  - " +
                        Babel.getInstance().getString("LayerMappingPanel.useLocalRules"));
                pnl.add(lbl);
            } else if(repoLayer.getID() == 0) {
                lbl = new JLabel("  - " +
                        Babel.getInstance().getString("LayerMappingPanel.importAsNewLayer"));
                pnl.add(lbl);
            } else {
                lbl = new JLabel("  - " +
                        String.format(Babel.getInstance().getString(
                                "LayerMappingPanel.placeInExisting"),
                                repoLayer.getTitle()));
                pnl.add(lbl);
            }
            pnl.add(Box.createRigidArea(new Dimension(10, 10)));
        }
    }

    private void addHeading(JPanel pnl, String key) {
        // Every heading is a 10 by 10 spacer, then a bold HTML label with the translated key, then
        // a 10 by 5 spacer.
        pnl.add(Box.createRigidArea(new Dimension(10, 10)));
        pnl.add(new JLabel("<html><b>" +
                Babel.getInstance().getString(key) + "</b></html>"));
        pnl.add(Box.createRigidArea(new Dimension(10, 5)));
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        // In this generated layout the scroll pane fills the whole view, with a preferred size of
        // 310 by 197 and no upper bound.
        spSummary = new JScrollPane();

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(spSummary, GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(spSummary, GroupLayout.DEFAULT_SIZE, 197, Short.MAX_VALUE)
        );
    }// </editor-fold>     
    private JScrollPane spSummary;
    // End of variables declaration                   
}
