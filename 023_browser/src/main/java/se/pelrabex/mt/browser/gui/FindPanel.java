/*
 * Builds the find area of a browser: a radio group of selection options chosen by the caller, a
 * search field with a category and status refinement panel, and a Find button. Pressing Find or
 * Enter reads the text and the refinement into a Filter. That filter is combined with the selected
 * option and, for the query and type options, with the value picked in that option's combo box.
 * The browser model is then asked to load the resulting SearchCriteria, keeping its current sort
 * column and direction. The Find button shows a loading state whenever the model reports its
 * loading property as true.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.EventListenerList;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;
import se.pelrabex.mt.browser.model.BrowserModel;
import se.pelrabex.mt.browser.model.BrowserModel.Filter;
import se.pelrabex.mt.browser.model.BrowserModel.SearchCriteria;
import se.pelrabex.mt.browser.model.BrowserModel.Selection;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.search.UIContextPanel;
import se.pelrabex.mt.ui.search.UISearchField;
import se.pelrabex.mt.ui.search.UISearchListener;

public class FindPanel extends javax.swing.JPanel {
    
    private Context ctx;
    private Browser browser;
	/**
	 * Every radio button joins this group, including those inside combo selectors, so at most one
	 * option is selected at a time.
	 */
	private ButtonGroup bg = new ButtonGroup();
	/**
	 * Options in the order they were added; find() scans this list for the selected one, and the
	 * first entry is preselected.
	 */
	private List<Selector> buttons = new ArrayList<Selector>();
    private final UIContextPanel<FilterContext> searchPanel;
    private final UISearchField searchField;
	private javax.swing.JButton btnFind;
	private javax.swing.JPanel pnlFindButton;
	private javax.swing.JPanel pnlInner;

	public FindPanel(Context ctx, Browser browserUI, List<Selection> selectionOptions) {
        this.ctx = ctx;
        // The browser must be stored before the option loop and the filter panel, because
        // addQuery, addType and the panel read the model through it.
        this.browser = browserUI;
        
		initComponents();
		
		setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(10, 2, 2, 2),
                Babel.getInstance().getString("FindPanel.title"), //NOI18N
                javax.swing.border.TitledBorder.CENTER,
                javax.swing.border.TitledBorder.BELOW_TOP,
                (new JLabel()).getFont().deriveFont(13f),
                UIColorScheme.MAIN_COLOR_MEDIUM));
        
		pnlInner.setLayout(new VerticalLayout());
		
		// Options follow the caller's list order; query and type options are skipped when the
		// model offers no queries or types, so there can be fewer buttons than selectionOptions.
		for (Selection option : selectionOptions) {
			switch (option) {
			case UNUSED:
				addUnused();
				break;
			case ALL:
				addAll();
				break;
			case QUERY:
				addQuery();
				break;
			case TYPE:
				addType();
				break;
			default:
				break;
			}
		}
        
        searchPanel = new FilterContextPanel(getModel());
        // The anonymous model keeps its own listener list so that resetting the search field
        // notifies registered listeners; its search method keeps the inherited empty body, since
        // find() does the loading.
        final EventListenerList searchListeners = new EventListenerList(); 
        searchField = new UISearchField(searchPanel, new FilterSearchModel() {
        	@Override
        	public void addSearchListener(final UISearchListener l) {
        		searchListeners.add(UISearchListener.class, l);
        	}
        	@Override
        	public void removeSearchListener(final UISearchListener l) {
        		searchListeners.remove(UISearchListener.class, l);
        	}
        	@Override
        	public void reset() {
        		for (UISearchListener l : searchListeners.getListeners(UISearchListener.class)) {
        			l.searchReset();
        		}
        	}
        });
        searchField.setAutoSearch(false);
        searchField.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        searchField.setFilterColor(new Color(253, 202, 48));
        searchField.setSearchHelp(Babel.getInstance().getString("FindPanel.filter"));
        searchField.setRefinedSearchHelp(Babel.getInstance().getString("FindPanel.filterFurther"));
        pnlInner.add(searchField);
        
        
        // Preselecting the first option means find() has a selection whenever at least one option
        // was added.
        if (!buttons.isEmpty()) {
			buttons.get(0).setSelected(true);
		}

        // The cast holds because createFindButton returns a UILoadButton; a true new value turns
        // loading on, and anything else, including null, turns it off.
        browserUI.getModel().addPropertyChangeListener("loading", new PropertyChangeListener() { //NOI18N
    		@Override
    		public void propertyChange(PropertyChangeEvent evt) {
    			((UILoadButton) btnFind).setLoading(Boolean.TRUE.equals(evt.getNewValue()));
    		}
    	});
        
        //Click the find button on Enter
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "find");
		getActionMap().put("find", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// doClick goes through the button's action listener, so Enter and a mouse click
				// take the same path into find().
				btnFind.doClick();
			}
		});
    }
    
    /**
     * Returns the load-aware button subclass that the loading listener later casts to.
     */
    private JButton createFindButton() {
		return new UILoadButton();
	}

	/**
	 * Common view of a plain radio option and a radio-plus-combo option, so find() can treat both
	 * alike.
	 */
	private static interface Selector<T> {
		Selection getSelection();
		boolean isSelected();
		void setSelected(boolean selected);
		T getValue();
	}

	/**
	 * A radio button for options that carry no value; its getValue always returns null.
	 */
	private class DefaultSelector extends JRadioButton implements Selector<Void> {
		private final Selection selection;
		public DefaultSelector(Selection selection, String title) {
			super(title);
			this.selection = selection;
		}
		@Override
		public Selection getSelection() {
			return selection;
		}
		@Override
		public Void getValue() {
			return null;
		}
	}
	
	// Selection option that allows select a certain value like a type, a query etc.
	private class ComboSelector<T> extends JPanel implements Selector<T> {

		private JComboBox combo;
		private final DefaultSelector innerSelector;

		public ComboSelector(Selection selection, String title, List<T> available, ListCellRenderer renderer) {
			combo = new JComboBox(available.toArray());
			combo.setRenderer(renderer);
			// The combo starts disabled and follows its radio button: selecting the radio enables
			// it, and deselecting it, for example when another option in the group is chosen,
			// disables it again.
			combo.setEnabled(false);
			innerSelector = new DefaultSelector(selection, title);
			innerSelector.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					combo.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
				}
			});
			// Only the preferred width is fixed at 50, keeping the height; in the BorderLayout
			// center the combo still stretches to fill the space the radio leaves.
			combo.setPreferredSize(new Dimension(50, (int) combo.getPreferredSize().getHeight()));
			setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 3));
			setLayout(new BorderLayout());
			add(innerSelector, BorderLayout.WEST);
			add(combo, BorderLayout.CENTER);
		}
		
		@Override
		public boolean isSelected() {
			return innerSelector.isSelected();
		}
		
		@Override
		public void setSelected(boolean selected) {
			innerSelector.setSelected(selected);
		}

		@Override
		public Selection getSelection() {
			return innerSelector.getSelection();
		}
		@Override
		public T getValue() {
			// Unchecked cast; the items come from the list given to the constructor, which
			// addQuery and addType only pass when non-empty, so the value is one of those items.
			return (T) combo.getSelectedItem();
		}
		
		/**
		 * Exposed so the caller can put the radio itself, not the whole panel, into the shared
		 * button group.
		 */
		public DefaultSelector getInnerSelector() {
			return innerSelector;
		}
	}
	
	private void addUnused() {
		DefaultSelector sel = new DefaultSelector(Selection.UNUSED, Babel.getInstance().getString("FindPanel.unused")); //NOI18N
		buttons.add(sel);
		bg.add(sel);
		pnlInner.add(sel);
	}
	
	private void addAll() {
		DefaultSelector sel = new DefaultSelector(Selection.ALL, Babel.getInstance().getString("FindPanel.all")); //NOI18N
		buttons.add(sel);
		bg.add(sel);
		pnlInner.add(sel);
	}
	
	/**
	 * With no queries the option is left out entirely rather than shown with an empty combo.
	 */
	private void addQuery() {
		List<MTNamedQuery> queries = getModel().getQueries();
		if (!queries.isEmpty()) {
			ComboSelector<MTNamedQuery> sel = 
				new ComboSelector<MTNamedQuery>(Selection.QUERY, 
						Babel.getInstance().getString("FindPanel.fromList"), //NOI18N
						queries,
						new QueryRenderer());
			buttons.add(sel);
			bg.add(sel.getInnerSelector());
			pnlInner.add(sel);
		}
	}
	
	private void addType() {
		List<Type> types = getModel().getTypes();
		if (!types.isEmpty()) {
			ComboSelector<Type> sel = 
				new ComboSelector<Type>(Selection.TYPE, 
						Babel.getInstance().getString("FindPanel.byType"), //NOI18N
						types,
						new TypeRenderer());
			buttons.add(sel);
			bg.add(sel.getInnerSelector());
			pnlInner.add(sel);
		}
	}
	
	/**
	 * Reads the model from the browser on each call, so the panel uses whatever model the browser
	 * returns at that moment.
	 */
	private BrowserModel getModel() {
		return browser.getModel();
	}
	
	private void find() {
		@SuppressWarnings("unchecked")
		final FilterContext filterContext = searchPanel.getContext(); 
		final String searchString = searchField.getText();
		// A null filter context becomes null category and status sets; the typed text is passed on
		// as it is.
		final Filter filter = 
			new Filter(
					filterContext == null ? null : filterContext.getCategories(), 
					filterContext == null ? null : filterContext.getStatuses(),
					searchString);
		// The button group allows at most one selected selector, so each call starts at most one
		// load, and none when nothing is selected.
		for (Selector sel : buttons) {
			if (sel.isSelected()) {
				// The current criteria are read only to carry over their sort column and
				// direction, so a new search keeps the user's sort.
				SearchCriteria current = getModel().getSearchCriteria();
				switch (sel.getSelection()) {
				case QUERY:
					getModel().load(new SearchCriteria(
							Selection.QUERY, 
							(MTNamedQuery) sel.getValue(), 
							filter,
							current.getSortColumn(),
							current.isSortAscending()));
					break;
				case TYPE:
					getModel().load(new SearchCriteria(
							Selection.TYPE, 
							(Type) sel.getValue(), 
							filter,
							current.getSortColumn(),
							current.isSortAscending()));
					break;
				// UNUSED and ALL carry no value, so they use the constructor without one.
				default:
					getModel().load(new SearchCriteria(
							sel.getSelection(),
							filter,
							current.getSortColumn(),
							current.isSortAscending()));
					break;
				}				
			}
		}
	}
	
	/**
	 * Starts from the widget factory's list renderer for the usual look, then replaces its text
	 * and icon with the query's name and icon; the result is cast to JLabel, so that renderer must
	 * return one.
	 */
	private class QueryRenderer implements ListCellRenderer {
		private final ListCellRenderer delegate;
		public QueryRenderer() {
			delegate = ctx.getWidgetFactory().createListRendererWidget();
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel) delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setText(((MTNamedQuery) value).getName());
			label.setIcon(((MTNamedQuery) value).getIcon());
			return label;
		}
	}
	
	/**
	 * Same approach for types, with the icon supplied by the browser.
	 */
	private class TypeRenderer implements ListCellRenderer {
		private final ListCellRenderer delegate;
		public TypeRenderer() {
			delegate = ctx.getWidgetFactory().createListRendererWidget();
		}
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			JLabel label = (JLabel) delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setText(((Type) value).getName());
			label.setIcon(browser.getTypeIcon((Type) value));
			return label;
		}
	}

	/**
	 * The find button comes from createFindButton so it is the loading-capable subclass; the inner
	 * panel fills the width and stretches vertically, while the button panel keeps its preferred
	 * height below it.
	 */
	private void initComponents() {

		pnlInner = new javax.swing.JPanel();
		pnlFindButton = new javax.swing.JPanel();
		btnFind = createFindButton();

		pnlFindButton.setMinimumSize(new java.awt.Dimension(138, 45));
		pnlFindButton.setPreferredSize(new java.awt.Dimension(110, 36));
		pnlFindButton.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 6, 6));

		btnFind.setText(Babel.getInstance().getString("FindPanel.find")); 
		btnFind.setMargin(new java.awt.Insets(2, 2, 2, 2));
		btnFind.setPreferredSize(new java.awt.Dimension(100, 24));
		btnFind.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnFindActionPerformed(evt);
			}
		});
		pnlFindButton.add(btnFind);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
				.addComponent(pnlInner, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(pnlFindButton, javax.swing.GroupLayout.DEFAULT_SIZE, 194, Short.MAX_VALUE)
					.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addComponent(pnlInner, javax.swing.GroupLayout.DEFAULT_SIZE, 62, Short.MAX_VALUE)
					.addGap(4, 4, 4)
					.addComponent(pnlFindButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                	.addContainerGap())
				);
	}

	private void btnFindActionPerformed(java.awt.event.ActionEvent evt) {
		find();
	}

    
}
