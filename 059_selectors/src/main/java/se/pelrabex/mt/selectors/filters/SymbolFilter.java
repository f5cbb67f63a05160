/*
 * Content filter over the store's symbols that adds a funnel button to the panel built by the base
 * class. The button opens an AttributeTypeSubFilter restricted to attribute types with at least
 * one connected symbol type. Changes there run onDataChange, which keeps the button selected while
 * any attribute filter is active and fires the base class change event. filterContent applies the
 * text pattern first, then every active attribute filter in turn, and isFiltering and the reset
 * hook cover both the text and the attribute parts.
 */
package se.pelrabex.mt.selectors.filters;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SymbolFilter extends AbstractContentFilter {

    private final JPanel filterComponent;
    private final JButton dataButton;
    private final AttributeTypeSubFilter dataFilter;

    public SymbolFilter(Context context) {
        super(context.getStore());
        // The base component must be a JPanel or this cast throws; the button row goes into its
        // WEST region.
        this.filterComponent = (JPanel) super.getFilterComponent();

        final JPanel left = new JPanel(new HorizontalLayout());
        this.dataFilter = new AttributeTypeSubFilter(context,
                type -> !(type.getConnectedSymbolTypes().isEmpty()),
                this::onDataChange);
        this.dataButton = new JButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/funnel_popup.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dataFilter.show(dataButton);
            }
        });
        this.dataButton.setPreferredSize(new Dimension(28, 28));
        this.dataButton.setBorderPainted(false);
        left.add(this.dataButton);
        left.add(Box.createHorizontalStrut(5));
        this.filterComponent.add(left, BorderLayout.WEST);
        // Called once in the constructor to set the button's initial selected state and fire a
        // change.
        onDataChange();
    }

    @Override
    protected void resetCustomFilters() {
        dataFilter.reset();
    }

    @Override
    public JComponent getFilterComponent() {
        return this.filterComponent;
    }

    @Override
    public boolean isFiltering() {
        return super.isFiltering() || dataFilter.isFiltering();
    }

    @Override
    MTQuery allContent() {
        return createQuery().symbols().selectAll();
    }

    @Override
    MTQuery filterContent(MTQuery query, String searchString, MTLanguage language) {
        if (query instanceof MTSymbolQuery symbolQuery) {
            // Null or blank text adds no pattern, and the attribute filters apply either way; a
            // query that is not a symbol query is returned unchanged.
            if (searchString != null && !searchString.trim().isEmpty()) {
                symbolQuery = symbolQuery.withPattern(searchString, language, false, true);
            }
            for (MTAttributeFilter filter : dataFilter.getActiveFilters()) {
                symbolQuery = symbolQuery.withAttributeValues(filter);
            }
            return symbolQuery;
        }
        return query;
    }

    private void onDataChange() {
        this.dataButton.setSelected(dataFilter.isFiltering());
        super.fireChange();
    }
}
