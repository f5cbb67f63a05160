package se.pelrabex.mt.exp.ui;

import java.awt.BorderLayout;
import java.util.List;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.mt.exp.MTExporter;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Shows one content selector of the export, the one at the given index. Selectors that are not
 * shown for the export's content type skip their view and select all of their content, and after
 * the last selector the export starts.
 */
public class ContentSelectorView extends UIAbstractWizardView {

    private final MTExporter exporter;
    private final List<ExportContentSelector> selectors;
    private final int index;
    private final ContentSelector<? extends MTQuery> delegate;

    public ContentSelectorView(UIWizardView previous, MTExporter exporter,
            List<ExportContentSelector> selectors, int index) {
        super(previous);
        this.exporter = exporter;
        this.selectors = selectors;
        this.index = index;
        this.delegate = selectors.get(index).getDelegate();
        setLayout(new BorderLayout());
        if (!skipView()) {
            add(delegate.getSelectorUI(), BorderLayout.CENTER);
            delegate.addChangeListener(e -> fireChange());
        } else {
            delegate.setAllSelected();
        }
    }

    @Override
    public String getHeading() {
        return delegate.getTitle();
    }

    @Override
    public String getDescription() {
        return delegate.getSelectedContentRepresentation();
    }

    @Override
    public boolean skipView() {
        return !selectors.get(index).isShownToUser(exporter.getContent().getContentType());
    }

    @Override
    public UIWizardView doNext() {
        if (index + 1 < selectors.size()) {
            return new ContentSelectorView(this, exporter, selectors, index + 1);
        }
        return new ExportView(exporter, selectors);
    }
}
