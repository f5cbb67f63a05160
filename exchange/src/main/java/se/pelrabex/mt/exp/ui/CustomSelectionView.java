/*
 * Wizard step that shows one tab for each ExportContentSelector shown for the exporter's content
 * type, in list order. Each shown selector's change listener re-fires this view's change event, so
 * canDoNext can be checked again. canDoNext passes when any shown selector has content selected.
 * doNext then asks the exporter for an export file and, on success, builds an ExportView with the
 * full selector list, including selectors not shown here.
 */
package se.pelrabex.mt.exp.ui;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JTabbedPane;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.exp.Babel;
import se.pelrabex.mt.exp.MTExporter;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Where the user picks the content of a custom export: one tab for each content selector shown
 * for a custom export. Next asks for the export file and starts the export.
 */
public class CustomSelectionView extends UIAbstractWizardView {

    private final MTExporter exporter;
    private final List<ExportContentSelector> selectors;
    /**
     * Tabs on the left with scrolling layout keep many selectors in one scrolling column instead
     * of wrapping into rows.
     */
    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);

    public CustomSelectionView(UIWizardView previous, MTExporter exporter,
            List<ExportContentSelector> selectors, WidgetFactory widgetFactory) {
        super(previous);
        this.exporter = exporter;
        this.selectors = selectors;
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        for (ExportContentSelector selector : selectors) {
            // canDoNext applies the same test, so only selectors that have a tab can enable Next.
            if (selector.isShownToUser(exporter.getContent().getContentType())) {
                ContentSelector<? extends MTQuery> delegate = selector.getDelegate();
                tabs.addTab(delegate.getTitle(), delegate.getTinyIcon(false), delegate.getSelectorUI());
                delegate.addChangeListener(e -> fireChange());
            }
        }
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("CustomSelectionView.description");
    }

    @Override
    public String getNextButtonText() {
        return Babel.getInstance().getString("ExportWizard.export");
    }

    /**
     * Something must be selected in at least one of the selectors.
     */
    @Override
    public boolean canDoNext() {
        for (ExportContentSelector selector : selectors) {
            if (selector.isShownToUser(exporter.getContent().getContentType())
                    && selector.getDelegate().isContentSelected()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public UIWizardView doNext() {
        // When selectExportFile returns false, null is returned and no next view is set.
        if (!exporter.selectExportFile(this)) {
            return null;
        }
        return new ExportView(exporter, selectors);
    }
}
