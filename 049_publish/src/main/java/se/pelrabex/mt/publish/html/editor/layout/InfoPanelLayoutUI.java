/*
 * Edits one InfoPanelLayout as a tabbed pane: one tab per layout tab key, followed by a trailing
 * "+" tab that adds a tab when clicked instead of being selected. Each tab wraps a TabFieldsPanel
 * in a scroll pane, and the helpers near the end map between tab indexes and those panels. Whole
 * tabs can be dragged between panes; the importer and exporter move the key and its field list
 * from one InfoPanelLayout to the other. Presses and drags on a field panel update shared drag
 * state and call the abstract startDrag, keepDragging and drop, which subclasses implement. Tab
 * titles are read from TranslationsPart and refresh when it notifies its observers.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SingleSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.TranslationPopup;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.publish.html.profile.layout.HTMLPanel;
import se.pelrabex.mt.publish.html.profile.layout.InfoPanelLayout;
import se.pelrabex.mt.ui.laf.PelrabexTabbedPaneUI;
import se.pelrabex.mt.ui.tabs.UITabbedPane;

public abstract class InfoPanelLayoutUI extends JPanel {

    /**
     * Picked once in the constructor and passed to every TabFieldsPanel: a BOTTOM panel lays
     * fields out horizontally, every other panel type vertically.
     */
    public static final int HORIZONTAL_LAYOUT = 0;
    public static final int VERTICAL_LAYOUT = 1;

    private int layout;

    private InfoPanelLayout panelLayout;
    private UITabbedPane<InfoPanelLayout> tp;
    /**
     * Shown on the trailing add tab, and returned by a header's getTitle when it sits on that last
     * index.
     */
    private String newTabTitle = "+";
    
    /**
     * Drag state shared by all field panels from createTabUI: set on the first drag event after a
     * press on a field, cleared on the next release.
     */
    private boolean dragging;
    private HTMLField pressedField;
    private Component pressedComponent;
    private BufferedImage dragImage;
    
    public InfoPanelLayoutUI(InfoPanelLayout panelLayout) {
	this.panelLayout = panelLayout;
	setLayout(new BorderLayout());

	setBackground(Color.WHITE);
	add(tp = new UITabbedPane<>(), BorderLayout.CENTER);
	tp.setUI(new PelrabexTabbedPaneUI());
	tp.setBackground(Color.WHITE);
	tp.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

	// Read once for the initial build; the listeners call isUsingTabs() again because addTab and
	// tab drops can change it later.
	final boolean useTabs = isUsingTabs();
	this.layout = panelLayout.getPanelType() == HTMLPanel.BOTTOM ? 
		HORIZONTAL_LAYOUT : VERTICAL_LAYOUT;

	for (final String key : panelLayout.getTabKeys()) {
	    TabFieldsPanel tabUI = createTabUI(key);
	    // With tabs disabled each content tab gets an empty title.
	    addToPane(useTabs ?
		    getTranslations().getTranslation(key) : "",
		    tabUI);
	}
	// The trailing tab's view is a plain JPanel, not a TabFieldsPanel, so getSelectedTab's cast
	// only holds while the selection model keeps this index unselected.
	addToPane(newTabTitle, new JPanel());
	tp.setName(panelLayout.getPanelType().name());
	// The user object lets the importer of another pane read this pane's layout and tab keys.
	tp.setUserObject(panelLayout);

	tp.setTabImporter(new UITabbedPane.TabImporter() {
	    
	    @Override
	    public boolean canImport(int sourceIndex, UITabbedPane source, int targetIndex, UITabbedPane target, Component content) {
		// Example with two keys plus "+" (count 3): index 3 is always refused, index 2 only when
		// reordering within the same pane, so content never lands after the "+" tab.
		if (targetIndex == target.getTabCount() ||
			(target == source && targetIndex == target.getTabCount() - 1)) {
		    return false;
		}
		InfoPanelLayout sourceLayout = (InfoPanelLayout) source.getUserObject();
		String sourceKey = sourceLayout.getTabKeys().get(sourceIndex);
		// Moving between panes is refused if this layout already has the key, which keeps keys
		// unique per layout.
		if (source != target) {
		    for (String key : panelLayout.getTabKeys()) {
			if (sourceKey.equals(key)) {
			    return false;
			}
		    }
		}
		if (!isUsingTabs() && sourceKey.equals("NEW_KEY")) {
			    return false;
		}
		return true;
	    }
	    @Override
	    public void importDone(int sourceIndex, UITabbedPane source, int targetIndex, UITabbedPane target, Component content) {
		 boolean setTabHeaderBecauseWeAreNowUsingTabs = false;
		// If this pane had tabs disabled, a NEW_KEY tab is added first; for target index 1 the
		// header at 0 gets a close button at once, for index 0 the header at 1 is set only after
		// the dropped key is inserted ahead of it.
		if (!isUsingTabs() && targetIndex == 1) {
		    panelLayout.addTab("NEW_KEY");
		    setTabHeader(0, true);
		} else if (!isUsingTabs() && targetIndex == 0) {
		    panelLayout.addTab("NEW_KEY");
		    setTabHeaderBecauseWeAreNowUsingTabs = true;
		}
		InfoPanelLayout sourceLayout = (InfoPanelLayout) source.getUserObject();
		String sourceKey = sourceLayout.getTabKeys().get(sourceIndex);
		// The field list is taken before removeTab drops the key from the source layout, then
		// copied under the same key here.
		List<HTMLField> fields = sourceLayout.getContent(sourceKey);
		sourceLayout.removeTab(sourceKey);
		
		panelLayout.addTab(sourceKey, targetIndex);
		// Cleared first so the moved fields replace, rather than extend, whatever this layout
		// already held under the key.
		panelLayout.getContent(sourceKey).clear();
		panelLayout.getContent(sourceKey).addAll(fields);
		if (setTabHeaderBecauseWeAreNowUsingTabs) {
		    setTabHeader(1, true);
		}
	    }
	});

	tp.setTabExporter(new UITabbedPane.TabExporter() {
	    @Override
	    public boolean canExport(int index, UITabbedPane source) {
		// The "+" tab and any tab with a null key, such as the one exportDone creates, cannot be
		// dragged out.
		if (index >= source.getTabCount() - 1 ||
			((InfoPanelLayout) source.getUserObject()).getTabKeys().get(index) == null) {
		    return false;
		}
		return true;
	    }

	    @Override
	    public void exportDone(int index, UITabbedPane source) {
		// When an export leaves only the "+" tab, a fresh tab with a null key and empty content is
		// inserted at index 0 ahead of it.
		if (source.getTabCount() == 1) {
		    panelLayout.getContent(null).clear();
		    TabFieldsPanel tabUI = createTabUI(null);
		    insertInPane(0, tabUI);
		}
	    }
	});

	tp.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseReleased(MouseEvent e) {
		// indexAtLocation gives -1 when the pointer is not over a tab, which the checks below
		// exclude.
		int index = tp.indexAtLocation(e.getX(), e.getY());
		if (e.getButton() == MouseEvent.BUTTON1) {
		    // A left release on the "+" tab adds a tab; a right release on a content tab with tabs
		    // enabled opens the key chooser.
		    if (index == tp.getTabCount() -1) {
			addTab();
		    } else if (index >= 0) {
			tp.setSelectedIndex(index);
		    }
		} else if (e.getButton() == MouseEvent.BUTTON3 &&
			isUsingTabs() && index >= 0 &&
			index < tp.getTabCount() -1){
		    chooseTranslation(index);
		}
	    }
	    @Override
	    public void mouseClicked(MouseEvent e) {
		int index = tp.indexAtLocation(e.getX(), e.getY());
		if (e.getClickCount() == 2 &&
			isUsingTabs() && index >= 0 && index < tp.getTabCount() -1) {
		    chooseTranslation(index);
		}
	    }
	});
	
	// Installed after all tabs exist; from here on a request to select the last index is ignored.
	tp.setModel(noLastElementSelection);

	tp.setSelectedIndex(0);
	if (useTabs) {
	    for (int i=0; i<tp.getTabCount()-1; i++) {
		setTabHeader(i, true);
	    }
	}
	// The "+" tab's header has no close button.
	setTabHeader(tp.getTabCount() - 1, false);
	getTranslations().addObserver(new Observer() {
	    @Override
	    public void update(Observable o, Object arg) {
		for (int i=0; i<tp.getTabCount(); i++) {
		    Component header = tp.getTabComponentAt(i);
		    if (header instanceof TabHeader) {
			((TabHeader) header).refreshTitle();
		    }
		}
	    }
	});
	tp.setBorder(BorderFactory.createEmptyBorder());
    }

    public abstract void startDrag(Object source, BufferedImage image);
    public abstract void keepDragging(Component component, Point dragLocation);
    public abstract void drop(Component component, Point dropLocation);
    
    /**
     * The point is in this panel's coordinates and is converted to the selected tab's before
     * delegating; performDrop does the same for drops.
     */
    public void paintInsertLocation(Component glassPane, Point point, Graphics g) {
	TabFieldsPanel tab = getSelectedTab();
	point = SwingUtilities.convertPoint(this, point, tab);
	tab.paintInsertLocation(glassPane, point, g);
    }

    public void performDrop(Object source, Point dropLocation, HTMLField droppedField) {
	TabFieldsPanel tab = getSelectedTab();
	dropLocation = SwingUtilities.convertPoint(this, dropLocation, tab);
	tab.dropField(source, dropLocation, droppedField);
    }

    private boolean isUsingTabs() {
	return panelLayout.isTabsEnabled();
    }

    private TranslationsPart getTranslations() {
	return panelLayout.getLayout().getInfoLayouts().
		getLayoutsPart().getHtmlProfile().getPart(TranslationsPart.class);
    }

    /**
     * Only one NEW_KEY tab may exist at a time; a second request shows a message naming its
     * translation and stops. With tabs enabled, a new panel is inserted just before "+" (three
     * tabs: inserted at 2, "+" moves to 3) and selected; otherwise only the key is added and tab 0
     * gets a close button.
     */
    private void addTab() {
	String tabKey = "NEW_KEY";
	if (panelLayout.getTabKeys().contains(tabKey)) {
	    String msg = Babel.getInstance().getString("InfoPanelLayoutUI.uniqueKeyMessage");
	    JOptionPane.showMessageDialog( (JDialog) SwingUtilities.getWindowAncestor(this),
		    String.format(msg, getTranslations().getTranslation(tabKey)), 
		    Babel.getInstance().getString("InfoPanelLayoutUI.uniqueKeyTitle"), 
		    JOptionPane.INFORMATION_MESSAGE);
	    return;
	}
	
	if (panelLayout.isTabsEnabled()) {
	    	    panelLayout.addTab(tabKey);
	    
	    TabFieldsPanel tabUI = createTabUI(tabKey);
	    
	    int index = tp.getTabCount()-1;
	    
	    insertInPane(index, tabUI);
	    setTabHeader(index, true);
	    tp.setSelectedIndex(index);
	} else {
	    panelLayout.addTab(tabKey);
	    
	    setTabHeader(0, true);
	}
    }

    private void removeTab(TabFieldsPanel fieldsPanel) {
	// Confirmation is asked only when tabs are enabled and more than one key remains; in every
	// other case removal goes ahead without asking.
	if (panelLayout.isTabsEnabled() && 
		panelLayout.getTabKeys().size() > 1 &&
		JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), 
		    Babel.getInstance().getString("InfoPanelLayoutUI.removeTabMessage"), 
		    Babel.getInstance().getString("InfoPanelLayoutUI.removeTabTitle"), 
		    JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
	    return;
	}
	// The index is looked up from the panel each time because earlier moves and removals shift tab
	// positions.
	int index = indexOfTabComponent(fieldsPanel);
	String key = panelLayout.getTabKeys().get(index);
	panelLayout.removeTab(key);
	
	if (panelLayout.isTabsEnabled()) {
	    tp.removeTabAt(index);
	    // If removal leaves the selection on "+", it steps back one to the last content tab.
	    if (tp.getSelectedIndex() == tp.getTabCount() - 1) {
		tp.setSelectedIndex(tp.getSelectedIndex()-1);
	    }
	} else {
	    // Without tabs the single panel stays in place; its header just loses the close button.
	    setTabHeader(0, false);
	    tp.setSelectedIndex(0);
	}
    }

    private void setTabHeader(final int index, boolean showClose) {
	final Component component = getComponentAtTabIndex(index);
	// The header keeps the component, not the index, so close and getTitle still find the right
	// tab after tabs move; the title is resolved from the current index on every call.
	TabHeader header = new TabHeader(showClose) {
	    @Override
	    public void close() {
		if (component instanceof TabFieldsPanel) {
		    removeTab((TabFieldsPanel) component);
		}
	    }
	    @Override
	    public String getTitle() {
		int index = indexOfTabComponent(component);
		if (isUsingTabs()) {
		    if (index == tp.getTabCount()-1) {
			return newTabTitle;
		    }
		    String tabKey = panelLayout.getTabKeys().get(index);
		    return getTranslations().getTranslation(tabKey);
		} else {
		    return index == 0 ? "" : newTabTitle;
		}
	    }
	};
	tp.setTabComponentAt(index, header);
    }

    private void chooseTranslation(int index) {
	final Component fieldPanel = getComponentAtTabIndex(index);
	final String oldKey = panelLayout.getTabKeys().get(index);
	// All other keys are excluded so renaming cannot duplicate a key; the tab's own key stays
	// selectable.
	Set<String> excludedKeys = new HashSet<>(panelLayout.getTabKeys());
	excludedKeys.remove(oldKey);

	JDialog frame = (JDialog) SwingUtilities.getWindowAncestor(this);
	TranslationPopup popup = new TranslationPopup(
			    frame, getTranslations(), excludedKeys,
			    	newKey -> {
				    // Picking the current key does nothing; otherwise the key is renamed and the
				    // header, found again by its panel, redraws its title.
				    if (!oldKey.equals(newKey)) {
					panelLayout.renameTabKey(oldKey, newKey);

					int index1 = indexOfTabComponent(fieldPanel);
					TabHeader header = (TabHeader) tp.getTabComponentAt(index1);
					header.refreshTitle();
				    }
				});

	Rectangle tabBounds = tp.getBoundsAt(index);
	// The popup opens just below the clicked tab.
	popup.show(tp, tabBounds.x, tabBounds.y + tabBounds.height);
    }

    private void addToPane(String name, final Component component) {
	JScrollPane sp = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	// Every tab gets a borderless scroll pane that moves 20 pixels per scroll unit; insertInPane
	// gives it an empty title because the header component shows the title.
	sp.getVerticalScrollBar().setUnitIncrement(20);
	sp.getHorizontalScrollBar().setUnitIncrement(20);
	sp.setBorder(null);
	sp.setViewportView(component);
	tp.addTab(name, sp);
    }
    private void insertInPane(int index, final Component component) {
	JScrollPane sp = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	sp.getVerticalScrollBar().setUnitIncrement(20);
	sp.getHorizontalScrollBar().setUnitIncrement(20);
	sp.setBorder(null);
	sp.setViewportView(component);
	tp.insertTab("", null, sp, "", index);
    }
    private TabFieldsPanel getSelectedTab() {
	JScrollPane sp = (JScrollPane) tp.getSelectedComponent();
	return (TabFieldsPanel) sp.getViewport().getView();
    }
    private Component getComponentAtTabIndex(int index) {
	JScrollPane sp = (JScrollPane) tp.getComponentAt(index);
	return sp.getViewport().getView();
    }
    private int indexOfTabComponent(Component component) {
	for (int i=0; i<tp.getTabCount(); i++) {
	    JScrollPane sp = (JScrollPane) tp.getComponentAt(i);
	    if (sp.getViewport().getView() == component) {
		return i;
	    }
	}
	// -1 when no tab wraps the component; callers index tab keys with the result without checking.
	return -1;
    }

    private TabFieldsPanel createTabUI(String tabKey) {
	TabFieldsPanel panel = new TabFieldsPanel(panelLayout, tabKey, layout);
	panel.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mousePressed(MouseEvent e) {
		// Records the field under the pointer and its component; the component is what createImage
		// later snapshots.
		pressedField = panel.getField(e.getPoint());
		if (pressedField != null) {
		    pressedComponent = panel.getComponentAt(e.getPoint());
		}
	    }
	    @Override
	    public void mouseReleased(MouseEvent e) {
		if (dragging) {
		    dragging = false;
		    drop(panel, e.getPoint());
		}
	    }
	});
	panel.addMouseMotionListener(new MouseMotionAdapter() {
	    @Override
	    public void mouseDragged(MouseEvent e) {
		HTMLField field = panel.getField(e.getPoint());
		if (dragging) {
		    keepDragging(panel, e.getPoint());
		} else if (field != null && pressedField != null) {
			dragging = true;
			dragImage = createImage(pressedComponent);
			startDrag(field, dragImage);
		}
	    }
	});
	return panel;
    }
    private BufferedImage createImage(Component c) {
	// Snapshot of the component at its current size, painted into an ARGB image used as the drag
	// image.
	BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
	Graphics2D g = img.createGraphics();
	c.paint(g);
	g.dispose();
	return img;
    }

    // Selection model that never selects the trailing "new tab" tab
    private SingleSelectionModel noLastElementSelection = new SingleSelectionModel(){
	// Every call except setSelectedIndex is passed straight to a DefaultSingleSelectionModel.
	private final DefaultSingleSelectionModel model = new DefaultSingleSelectionModel();

	@Override
	public int getSelectedIndex() {
	    return model.getSelectedIndex();
	}
	@Override
	public void setSelectedIndex(int index) {
	    // Example with three tabs: setSelectedIndex(2) is dropped and the previous selection
	    // stays.
	    if (index == tp.getTabCount() - 1) {
		return;
	    }
	    model.setSelectedIndex(index);
	}
	@Override
	public void clearSelection() {
	    model.clearSelection();  
	}
	@Override
	public boolean isSelected() {
	    return model.isSelected();
	}
	@Override
	public void addChangeListener(ChangeListener listener) {
	    model.addChangeListener(listener);  
	}
	@Override
	public void removeChangeListener(ChangeListener listener) {
	    model.removeChangeListener(listener);  
	}
    };
}
