/*
 * Builds the theme page of the HTML profile editor as two tabs over the same ThemePart: a general
 * settings panel in a scroll pane, and a ThemeRollerPanel. getIconName and getTitle supply the
 * page's icon file name and its localized title.
 */
package se.pelrabex.mt.publish.html.editor.theme;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.EditorPanel;
import se.pelrabex.mt.publish.html.editor.HTMLProfileEditor;
import se.pelrabex.mt.publish.html.theme.ThemePart;

/**
 * Editor panel for editing the theme inside an HTML profile.
 */
public class ThemeEditor extends EditorPanel {

    private JTabbedPane tp;

    /**
     * Creates new form ThemeEditor.
     */
    public ThemeEditor(HTMLProfileEditor editor, ThemePart theme) {
        super(editor);
        // tp is created in initComponents, so that must run before the tabs are added.
        initComponents();

        JScrollPane sp = new JScrollPane();
        sp.setViewportView(new GeneralThemePanel(theme));
        sp.setBorder(BorderFactory.createEmptyBorder());
        // Each arrow or wheel step scrolls 20 pixels.
        sp.getVerticalScrollBar().setUnitIncrement(20);
        tp.addTab(Babel.getInstance().getString("ThemeEditor.general"), sp);
        tp.addTab(Babel.getInstance().getString("ThemeEditor.theme"), new ThemeRollerPanel(theme));
        // Tabs added with addTab have no custom tab component, so getTabComponentAt gives null and
        // the instanceof check skips them; only custom tab components lose their border.
        for(int i = 0;i < tp.getTabCount();i++){
            Component c = tp.getTabComponentAt(i);
            if(c instanceof JComponent){
                ((JComponent)c).setBorder(BorderFactory.createEmptyBorder());
            }
        }
    }

    @Override
    public String getIconName() {
        return "painters_palette.png";
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ThemeEditor.title");
    }

    private void initComponents() {
        tp = new JTabbedPane();

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The tabbed pane fills the panel, preferring 502 by 322 pixels and growing without limit.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(tp, javax.swing.GroupLayout.DEFAULT_SIZE, 502, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(tp, javax.swing.GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE));
    }
}
