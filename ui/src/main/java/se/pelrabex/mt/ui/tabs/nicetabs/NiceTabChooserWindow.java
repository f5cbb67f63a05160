package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * The window that Ctrl+Tab opens over a tabbed pane: it lists the tabs in display order with the
 * tab after the selected one marked; each further Ctrl+Tab (or Ctrl+Shift+Tab) moves the mark.
 */
class NiceTabChooserWindow extends JWindow {

    private final List<NiceTabPage> pages;
    private final JList<NiceTabPage> list;

    NiceTabChooserWindow(List<NiceTabPage> pages, JTabbedPane tabbedPane) {
        super(SwingUtilities.getWindowAncestor(tabbedPane));
        this.pages = new ArrayList<>(pages);
        DefaultListModel<NiceTabPage> model = new DefaultListModel<>();
        this.pages.forEach(model::addElement);
        list = new JList<>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFocusable(false);
        list.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                NiceTabPage page = (NiceTabPage) value;
                label.setText(title(tabbedPane, page));
                label.setIcon(icon(tabbedPane, page));
                label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 16));
            }
        });
        list.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_POPUP_BORDER_COLOR));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(list, BorderLayout.CENTER);

        // Ctrl+Tab goes to the tab after the selected one, as the first press already means
        // "next".
        int selected = 0;
        for (int i = 0; i < this.pages.size(); i++) {
            if (this.pages.get(i).tabPaneIndex() == tabbedPane.getSelectedIndex()) {
                selected = i;
            }
        }
        list.setSelectedIndex(this.pages.isEmpty() ? -1 : (selected + 1) % this.pages.size());
    }

    private static String title(JTabbedPane pane, NiceTabPage page) {
        Component tab = page.tab();
        if (tab instanceof DefaultTabComponent dtc && dtc.getTitle() != null) {
            return dtc.getTitle();
        }
        return pane.getTitleAt(page.tabPaneIndex());
    }

    private static Icon icon(JTabbedPane pane, NiceTabPage page) {
        Component tab = page.tab();
        if (tab instanceof DefaultTabComponent dtc) {
            return dtc.getIcon();
        }
        return pane.getIconAt(page.tabPaneIndex());
    }

    /**
     * Marks the next tab, from the last back to the first.
     */
    void next() {
        move(1);
    }

    /**
     * Marks the previous tab, from the first back to the last.
     */
    void previous() {
        move(-1);
    }

    private void move(int step) {
        if (pages.isEmpty()) {
            return;
        }
        int index = (list.getSelectedIndex() + step + pages.size()) % pages.size();
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
    }

    /**
     * @return the marked tab, or null if there is none
     */
    NiceTabPage getSelected() {
        return list.getSelectedValue();
    }
}
