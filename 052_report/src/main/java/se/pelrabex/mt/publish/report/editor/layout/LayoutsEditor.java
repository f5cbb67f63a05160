/*
 * Builds the layout editor as a tabbed pane of six tabs: page, model, symbol, header, footer and
 * functions layouts. Each tab is bound to its own part of the layouts settings, and most of them
 * also get the shared page layout. Tabs report edits through the profile editor's panel-edit
 * listener. isChanged combines the per-tab change flags so the profile editor can ask this panel
 * as a whole.
 */
package se.pelrabex.mt.publish.report.editor.layout;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.editor.EditorPanel;
import se.pelrabex.mt.publish.report.editor.ReportProfileEditor;
import se.pelrabex.mt.publish.report.settings.LogoPart;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;

public class LayoutsEditor extends EditorPanel {
      
    /**
     * Kept as fields so isChanged can ask each tab for its change state.
     */
    private final PageLayoutUI pageLayoutUI;
    private final InfoLayoutsUI modelsLayoutsUI;
    private final InfoLayoutsUI symbolLayoutsUI;
    private final InfoLayoutsHeaderUI headerUI;
    private final InfoLayoutsFooterUI footerUI;
    private final FunctionsLayoutUI functionsLayoutUI;
    
    public LayoutsEditor(ReportProfileEditor profileEditor, LayoutsPart layoutsPart, LogoPart logoPart, StoreHelper storeHelper, 
                          IconHelper iconHelper, PaperSizeService pss) {
        super(profileEditor);
        
        setLayout(new BorderLayout());
        
        JTabbedPane pane = new JTabbedPane();
        add(pane, BorderLayout.CENTER);
        
        // Fetched once and handed to the page, model, symbol, header and functions tabs so that
        // their edits notify the profile editor.
        final ChangeListener changeListener = profileEditor.getPanelEditListener();
        
        pageLayoutUI = new PageLayoutUI(layoutsPart.getPageLayout(), pss, changeListener);
        // Models and symbols use the same UI class on different layout lists, and both also
        // receive the page layout.
        modelsLayoutsUI = new InfoLayoutsUI(layoutsPart.getModelsLayouts(), layoutsPart.getPageLayout(), storeHelper, iconHelper, changeListener);
        symbolLayoutsUI = new InfoLayoutsUI(layoutsPart.getSymbolsLayouts(), layoutsPart.getPageLayout(), storeHelper, iconHelper, changeListener);
        headerUI = new InfoLayoutsHeaderUI(layoutsPart.getHeaderLayouts(), layoutsPart.getPageLayout(), logoPart, iconHelper, changeListener);
        footerUI = new InfoLayoutsFooterUI(layoutsPart.getFooterLayouts(), layoutsPart.getPageLayout(), iconHelper);
        functionsLayoutUI = new FunctionsLayoutUI(layoutsPart.getFunctionsLayout(), changeListener);

        // The order of these calls sets the tab order users see; titles come from the localisation
        // bundle by key.
        pane.addTab(Babel.getInstance().getString("LayoutsPanel.page"), pageLayoutUI);
        pane.addTab(Babel.getInstance().getString("LayoutsPanel.model"), modelsLayoutsUI);
        pane.addTab(Babel.getInstance().getString("LayoutsPanel.symbol"), symbolLayoutsUI);
        pane.addTab(Babel.getInstance().getString("LayoutsPanel.header"), headerUI);
        pane.addTab(Babel.getInstance().getString("LayoutsPanel.footer"), footerUI);
        pane.addTab(Babel.getInstance().getString("LayoutsPanel.functions"), functionsLayoutUI);        

        // Only tabs whose tab component is a JComponent get an empty border; a tab without a
        // custom tab component returns null here and is skipped.
        for (int i = 0; i < pane.getTabCount(); i++) {
            Component c = pane.getTabComponentAt(i);
            if (c instanceof JComponent) {
                ((JComponent) c).setBorder(BorderFactory.createEmptyBorder());
            }
        }
    }  

    @Override
    public String getIconName() {
        return "window_sidebar.png";
    }   

    @Override
    public boolean isChanged() {
        // Asks the page, models, symbols, header and functions tabs in that order and stops at the
        // first one that reports a change.
        return pageLayoutUI.isChanged() || 
                modelsLayoutsUI.isChanged() ||
                symbolLayoutsUI.isChanged() || 
                headerUI.isChanged() ||
                functionsLayoutUI.isChanged();
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("LayoutsPanel.title");
    }
}
