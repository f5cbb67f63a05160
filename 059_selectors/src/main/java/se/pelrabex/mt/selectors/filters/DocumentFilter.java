/*
 * Builds a document-list filter. A funnel button, placed west of the inherited filter panel, opens
 * a document-type sub-filter popup. Content starts from a select-all documents query.
 * filterContent narrows document queries by search text and selected types. Whenever the
 * sub-filter reports a change, onDataChange restyles the button border to show whether types are
 * filtered and fires a change through the base class.
 */
package se.pelrabex.mt.selectors.filters;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Structure (document) filter. Adds a document type selection button
 * to the filter component.
 * 
 */
public class DocumentFilter extends AbstractContentFilter {
	
	/**
	 * Field initializers run after super(), so the inherited component already exists here; the
	 * cast requires it to be a JPanel.
	 */
	private final JPanel filterComponent = (JPanel)super.getFilterComponent();
	
	private final JButton typeButton;
	
	private final DocumentTypeSubFilter typeFilter;

	public DocumentFilter(final Context context) {
		super(context.getStore());
		
		final JPanel left = new JPanel(new HorizontalLayout());

		typeFilter = new DocumentTypeSubFilter(context, this::onDataChange);
		typeButton = new JButton(new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t16/funnel_popup.png"))) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Opens the popup directly below the button, since y equals the button's height.
				typeFilter.show(typeButton, new Point(0, typeButton.getHeight()));
			}
		});
		
		typeButton.setPreferredSize(new Dimension(28, 28));
		typeButton.setBorderPainted(false);
		left.add(typeButton);
		left.add(Box.createHorizontalStrut(5));
		
		filterComponent.add(left, BorderLayout.WEST);
		// Called once so the border matches the sub-filter's starting state; typeButton must be
		// assigned before this runs.
		this.onDataChange();
	}
	
	@Override
	protected void resetCustomFilters() {
		typeFilter.reset();
	}
	
	@Override
	public JComponent getFilterComponent() {
		return(filterComponent);
	}

	@Override
	MTQuery allContent() {
		return(createQuery().documents().selectAll());
	}
	
	@Override
	public boolean isFiltering() {
		// Reports filtering if either the base filter or the type sub-filter is active.
		return(super.isFiltering() || typeFilter.isFiltering());
	}
	
	@Override
	MTQuery filterContent(final MTQuery query, final String searchString, final MTLanguage language) {
		if (query instanceof MTDocumentQuery) {
			MTDocumentQuery documentQuery = (MTDocumentQuery)query;
			
			// Null, empty or whitespace-only search text adds no pattern.
			if ((searchString != null) && !searchString.trim().isEmpty()) {
				documentQuery = documentQuery.withPattern(searchString, language, false, true);
			}

			if (typeFilter.isFiltering()) {
				// A zero-length array makes toArray allocate one sized to the selection.
				documentQuery = documentQuery.withTypes(typeFilter.isFilterOnNoType(), typeFilter.getSelectedTypes().toArray(new MTDocumentTypeHeader[0]));
			}
			
			return(documentQuery);
		} else {
			// Queries that are not document queries pass through unchanged.
			return(query);
		}
	}
	
	private void onDataChange() {
		final Border defaultFilterBorder = BorderFactory.createEmptyBorder(1,5,1,5);
		final Border activeFilterBorder = BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(UIColorScheme.PELRABEX_ORANGE_MEDIUM, 2), 
				BorderFactory.createEmptyBorder(1,5,1,5)
				);
		
		// Both borders keep the same 1,5,1,5 padding, so only the orange frame appears or
		// disappears.
		typeButton.setBorder(typeFilter.isFiltering() ? activeFilterBorder : defaultFilterBorder);
		
		super.fireChange();
	}
}
