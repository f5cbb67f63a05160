/*
 * Shows check lists of the browser model's categories and statuses so a search can be narrowed by
 * them, and turns the checked items into a FilterContext. The lists are built from the model at
 * construction and rebuilt whenever the model fires a supportData property change. If the model
 * has neither categories nor statuses, a message label is shown instead of lists. Checking nothing
 * counts as no filter, so getContext then returns null.
 */
package se.pelrabex.mt.browser.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.model.BrowserModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICheckList;
import se.pelrabex.mt.ui.layouts.UIBoundedFlowLayout;
import se.pelrabex.mt.ui.search.UIContextListener;
import se.pelrabex.mt.ui.search.UIContextPanel;

public class FilterContextPanel extends UIContextPanel<FilterContext> implements PropertyChangeListener {

	private final EventListenerList listeners = new EventListenerList();
	/**
	 * Placeholder lists with empty titles let the selection getters and clearContext work even
	 * when init shows only the message label and builds no lists.
	 */
	private UICheckList categoryList = new UICheckList("", new ImageIcon(URLS.createURL("icon:o16/pin2.png")));
	private UICheckList statusList = new UICheckList("", new ImageIcon(URLS.createURL("icon:o16/pin.png")));
	private final BrowserModel browserModel;

	/**
	 * Renders both header kinds by their title; any other object uses its toString, and null
	 * becomes an empty string.
	 */
	private final UICheckList.Formatter formatter = new UICheckList.Formatter() {
		@Override
		public String toString(Object obj) {
			if (obj instanceof MTCategoryHeader) {
				return ((MTCategoryHeader) obj).getTitle();
			} else if (obj instanceof MTStatusHeader) {
				return ((MTStatusHeader) obj).getTitle();
			} else {
				return obj != null ? obj.toString() : "";
			}
		}
	};

	public FilterContextPanel(BrowserModel browserModel) {
		this.browserModel = browserModel;
		browserModel.addPropertyChangeListener("supportData", this);
		init(browserModel.getCategories(), browserModel.getStatuses());
	}

	@Override
	public FilterContext getContext() {
		Set<MTCategoryHeader> categories = getSelectedCategories();
		Set<MTStatusHeader> statuses = getSelectedStatuses();
		// No checked category or status yields null rather than an empty context, which FindPanel
		// turns into a filter with null category and status sets.
		if (categories.isEmpty() && statuses.isEmpty()) {
			return null;
		} else {
			return new FilterContext(getSelectedCategories(), getSelectedStatuses());
		}
	}

	public void addContextListener(UIContextListener l) {
		listeners.add(UIContextListener.class, l);
	}

	public void removeContextListener(UIContextListener l) {
		listeners.remove(UIContextListener.class, l);		
	}

	public void clearContext() {
		statusList.reset();
		categoryList.reset();
	}

	private Set<MTStatusHeader> getSelectedStatuses() {
		return new HashSet<MTStatusHeader>(statusList.getSelectedItems());
	}

	private Set<MTCategoryHeader> getSelectedCategories() {
		return new HashSet<MTCategoryHeader>(categoryList.getSelectedItems());
	}

	private void init(List<MTCategoryHeader> categories, List<MTStatusHeader> statuses) {
		// Clears the previous children so a rebuild after a supportData change does not stack a
		// second set of lists or labels.
		removeAll();
		if (categories.isEmpty() && statuses.isEmpty()) {
			add(new JLabel(Babel.getInstance().getString("TreeSearchContextPanel.noCategoryOrStatus"))); //NOI18N
		} else {
			setLayout(new UIBoundedFlowLayout(500));
			// Fresh lists are created on every rebuild, so earlier checks are dropped when the
			// support data changes.
			categoryList = new UICheckList(Babel.getInstance().getString("TreeSearchContextPanel.category"), //NOI18N
					new ImageIcon(URLS.createURL("icon:o16/pin2.png")));
			statusList = new UICheckList(Babel.getInstance().getString("TreeSearchContextPanel.status"), //NOI18N
					new ImageIcon(URLS.createURL("icon:o16/pin.png")));
			
			// A list is added only when it has items, so with, for example, three categories and
			// no statuses the panel shows just the category list.
			if (!categories.isEmpty()) {
				add(categoryList);
				categoryList.setFormatter(formatter);
				DefaultListModel categoryModel = new DefaultListModel();
				for (MTCategoryHeader category : categories) {
					categoryModel.addElement(category);
				}
				categoryList.setModel(categoryModel);
			}

			if (!statuses.isEmpty()) {
				add(statusList);
				statusList.setFormatter(formatter);
				DefaultListModel statusModel = new DefaultListModel();
				for (MTStatusHeader status : statuses) {
					statusModel.addElement(status);
				}
				statusList.setModel(statusModel);				
			}

		}
		// Needed because children were removed and added while the panel may already be on screen.
		revalidate();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("supportData")) {
			init(browserModel.getCategories(), browserModel.getStatuses());
		}
	}

}
