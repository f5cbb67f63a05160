/*
 * Editor page that holds one sub-editor per layout kept in LayoutsPart: page, functions, menu,
 * model and symbol, each in its own tab titled with a Babel string. The menu editor also gets the
 * helper and the report profiles passed in, and the model and symbol tabs use one editor class fed
 * two different layout sets. The title and icon name identify the page to the profile editor.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.HTMLProfileHelper;
import se.pelrabex.mt.publish.html.editor.EditorPanel;
import se.pelrabex.mt.publish.html.editor.HTMLProfileEditor;
import se.pelrabex.mt.publish.html.profile.layout.LayoutsPart;

public class LayoutsEditor extends EditorPanel {
    private PageLayoutUI pageLayout;
    private InfoLayoutsUI symbolLayout;
    private InfoLayoutsUI modelLayout;
    private MenuLayoutUI menuLayout;
    private FunctionsLayoutUI functionsLayout;

    public LayoutsEditor(HTMLProfileEditor profileEditor, LayoutsPart layoutsPart, HTMLProfileHelper helper, List<PublishProfile> reportProfiles) {
	super(profileEditor);
	setLayout(new BorderLayout());
	JTabbedPane pane = new JTabbedPane();
	add(pane, BorderLayout.CENTER);

	pane.addTab(Babel.getInstance().getString("LayoutsPanel.page"), 
		pageLayout = new PageLayoutUI(layoutsPart.getPageLayout()));
	pane.addTab(Babel.getInstance().getString("LayoutsPanel.functions"), 
		functionsLayout = new FunctionsLayoutUI(layoutsPart.getFunctionsLayout()));
	pane.addTab(Babel.getInstance().getString("LayoutsPanel.menu"), 
		menuLayout = new MenuLayoutUI(layoutsPart.getMenuLayout(), helper, 
			reportProfiles));
	// Same InfoLayoutsUI class as the symbol tab, fed the model layouts instead.
	pane.addTab(Babel.getInstance().getString("LayoutsPanel.model"), 
		modelLayout = new InfoLayoutsUI(layoutsPart.getModelLayouts()));
	pane.addTab(Babel.getInstance().getString("LayoutsPanel.symbol"), 
		symbolLayout = new InfoLayoutsUI(layoutsPart.getSymbolLayouts()));
	
	// Removes the border of each tab component that is a JComponent; tabs with no custom component
	// return null and are skipped.
	for (int i=0; i<pane.getTabCount(); i++) {
	    Component c = pane.getTabComponentAt(i);
	    if (c instanceof JComponent) {
		((JComponent) c).setBorder(BorderFactory.createEmptyBorder());
	    }
	}
    }

    @Override
    public String getIconName() {
	// Icon resource name reported to the profile editor for this page.
	return "window_sidebar.png";
    }

    @Override
    public String getTitle() {
	return Babel.getInstance().getString("LayoutsPanel.title");
    }
}
