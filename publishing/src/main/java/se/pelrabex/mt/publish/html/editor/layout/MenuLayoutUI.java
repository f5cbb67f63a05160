/*
 * Builds the menu tab of the layout editor from two parts. The first is a functions column of
 * check boxes and a report profile combo box, each writing to the menu layout as soon as it
 * changes. The second is a tree that mirrors the layout's nested menus: each node carries its menu
 * item as the user object, and the root carries the menu layout. Add, remove and move change the
 * item in its parent menu first and then update the tree model at the same index. Items are added
 * or redrawn only after the menu item dialog ends with OK.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.HTMLProfileHelper;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.publish.html.profile.layout.DocumentMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.LatestChangesMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.ListMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.Menu;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;
import se.pelrabex.mt.publish.html.profile.layout.MenuLayout;
import se.pelrabex.mt.publish.html.profile.layout.ModelMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.NewRevisionsMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.ProvidedMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.SymbolMenuItem;

/**
 * Layout tab for the menu: the toolbar functions of the site, the report offered for download and
 * the menu tree. Menu items are added, edited, moved and removed in the tree; each change goes to
 * the menu layout at once.
 */
public class MenuLayoutUI extends JPanel {

    /**
     * The top menu of the tree; addChildren accepts it as a Menu, which is why a parent node's
     * user object can always be cast to Menu.
     */
    private final MenuLayout menuLayout;
    private final HTMLProfileHelper helper;
    private final HTMLProfile profile;
    /**
     * Lives as long as the panel; createMenuPanel builds its subtree once, and the add, remove and
     * move methods keep it in step afterwards.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
    private final JTree tree = new JTree(treeModel);

    public MenuLayoutUI(MenuLayout menuLayout, HTMLProfileHelper helper, List<PublishProfile> reportProfiles) {
        super(new BorderLayout(10, 0));
        this.menuLayout = menuLayout;
        this.helper = helper;
        this.profile = menuLayout.getHtmlProfile();
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        add(createFunctionsPanel(reportProfiles), BorderLayout.WEST);
        add(createMenuPanel(), BorderLayout.CENTER);
    }

    /**
     * The box starts from the getter's value and passes every later state change straight to the
     * setter, so the layout never needs a separate save step.
     */
    private JCheckBox checkBox(String key, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        JCheckBox box = new JCheckBox(Babel.getInstance().getString(key), getter.get());
        box.addItemListener(e -> setter.accept(box.isSelected()));
        return box;
    }

    private JPanel createFunctionsPanel(List<PublishProfile> reportProfiles) {
        JPanel panel = new JPanel(new VerticalLayout());
        panel.setBorder(BorderFactory.createTitledBorder(Babel.getInstance().getString("MenuLayoutUI.functions")));
        panel.add(checkBox("MenuLayoutUI.showHome", menuLayout::isShowHome, menuLayout::setShowHome));
        panel.add(checkBox("MenuLayoutUI.showTogglePanels", menuLayout::isShowTogglePanels, menuLayout::setShowTogglePanels));
        panel.add(checkBox("MenuLayoutUI.showEmail", menuLayout::isShowEmail, menuLayout::setShowEmail));
        panel.add(checkBox("MenuLayoutUI.showBookmark", menuLayout::isShowBookmark, menuLayout::setShowBookmark));
        panel.add(checkBox("MenuLayoutUI.showPrint", menuLayout::isShowPrint, menuLayout::setShowPrint));
        panel.add(checkBox("MenuLayoutUI.showExport", menuLayout::isShowExport, menuLayout::setShowExport));

        // The three report boxes are added to the panel after the profile combo box is built, so
        // their enabled states can be tied to the report box.
        JCheckBox cbReport = checkBox("MenuLayoutUI.showReport", menuLayout::isShowReport, menuLayout::setShowReport);
        JCheckBox cbPDF = checkBox("MenuLayoutUI.reportPDF", menuLayout::isReportPDF, menuLayout::setReportPDF);
        JCheckBox cbDOC = checkBox("MenuLayoutUI.reportDOC", menuLayout::isReportDOC, menuLayout::setReportDOC);

        JComboBox<PublishProfile> cbProfile = new JComboBox<>();
        // Adds the profiles in order and selects the one matching the stored setting; if none
        // matches, the combo box keeps the first added profile selected.
        for (PublishProfile reportProfile : reportProfiles) {
            cbProfile.addItem(reportProfile);
            if (isCurrentReportProfile(reportProfile)) {
                cbProfile.setSelectedItem(reportProfile);
            }
        }
        // With no stored profile, the layout takes the current selection, that is, the first
        // profile, so a report profile is set once the tab opens; with an empty list it stays
        // null.
        if (!reportProfiles.isEmpty() && menuLayout.getReportProfile() == null) {
            menuLayout.setReportProfile((PublishProfile) cbProfile.getSelectedItem());
        }
        cbProfile.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object text = value instanceof PublishProfile ? ((PublishProfile) value).getTitle() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        // Registered after the combo box is filled, so the initial adds and selection do not
        // trigger it.
        cbProfile.addActionListener(e -> menuLayout.setReportProfile((PublishProfile) cbProfile.getSelectedItem()));

        // The PDF, DOC and profile controls are enabled only when the report box is checked and at
        // least one profile exists; for example, a checked box with an empty list leaves all three
        // disabled.
        Runnable updateReport = () -> {
            boolean on = cbReport.isSelected() && !reportProfiles.isEmpty();
            cbPDF.setEnabled(on);
            cbDOC.setEnabled(on);
            cbProfile.setEnabled(on);
        };
        cbReport.addItemListener(e -> updateReport.run());
        // Run once so that the enabled states match the loaded settings before any click.
        updateReport.run();

        panel.add(cbReport);
        panel.add(cbPDF);
        panel.add(cbDOC);
        panel.add(new JLabel(Babel.getInstance().getString("MenuLayoutUI.reportProfile")));
        panel.add(cbProfile);
        return panel;
    }

    /**
     * A stored profile is matched by ID when it has one, otherwise by title.
     */
    private boolean isCurrentReportProfile(PublishProfile reportProfile) {
        // The ID route applies only to mutable profiles; any other profile falls through to the
        // title comparison, even when an ID is stored.
        if (menuLayout.getReportProfileId() != null && reportProfile instanceof MutablePublishProfile) {
            return menuLayout.getReportProfileId() == ((MutablePublishProfile) reportProfile).getID();
        }
        return reportProfile.getTitle().equals(menuLayout.getReportProfile());
    }

    private JPanel createMenuPanel() {
        // The root node carries the menu layout itself, so addItem and removeSelected can treat a
        // parent at any level as a Menu.
        root.setUserObject(menuLayout);
        addChildren(root, menuLayout);
        // Needed because the nodes were added to the model directly rather than through
        // insertNodeInto, so the tree has not yet been notified.
        treeModel.reload();
        tree.setRootVisible(true);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {
                // Each node is labelled with its item text, and a menu is never drawn as a leaf,
                // so an empty menu keeps its menu icon.
                Object item = ((DefaultMutableTreeNode) value).getUserObject();
                return super.getTreeCellRendererComponent(t, getItemText((MenuItem) item), sel, expanded,
                        item instanceof Menu ? false : leaf, row, hasFocus);
            }
        });
        // getRowCount grows as rows expand, so the loop also reaches nested menus and leaves every
        // level expanded.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }

        JButton btnAdd = new JButton(Babel.getInstance().getString("MenuLayoutUI.add"));
        JPopupMenu addMenu = new JPopupMenu();
        addMenu.add(Babel.getInstance().getString("MenuLayoutUI.addMenu")).addActionListener(e -> addItem(new Menu()));
        addMenu.add(Babel.getInstance().getString("MenuLayoutUI.addModel")).addActionListener(e -> addItem(new ModelMenuItem()));
        addMenu.add(Babel.getInstance().getString("MenuLayoutUI.addSymbol")).addActionListener(e -> addItem(new SymbolMenuItem()));
        addMenu.add(Babel.getInstance().getString("MenuLayoutUI.addDocument")).addActionListener(e -> addItem(new DocumentMenuItem()));
        addMenu.add(Babel.getInstance().getString("MenuLayoutUI.addList")).addActionListener(e -> addItem(new ListMenuItem()));
        addMenu.add(Babel.getInstance().getString("MenuLayoutUI.addLatestChanges")).addActionListener(e -> addItem(new LatestChangesMenuItem()));
        addMenu.add(Babel.getInstance().getString("MenuLayoutUI.addNewRevisions")).addActionListener(e -> addItem(new NewRevisionsMenuItem()));
        // Adds one extra entry for each menu provider in the profile's context, labelled with the
        // provider's name.
        for (MenuProvider provider : profile.getContext().getMenuProviders()) {
            addMenu.add(String.format(Babel.getInstance().getString("MenuLayoutUI.addProvided"),
                    provider.loadProviderInfo().getName()))
                    .addActionListener(e -> addItem(new ProvidedMenuItem(provider)));
        }
        // Opens the popup just below the button.
        btnAdd.addActionListener(e -> addMenu.show(btnAdd, 0, btnAdd.getHeight()));

        JButton btnEdit = new JButton(Babel.getInstance().getString("MenuLayoutUI.edit"));
        btnEdit.addActionListener(e -> editSelected());
        JButton btnRemove = new JButton(Babel.getInstance().getString("MenuLayoutUI.remove"));
        btnRemove.addActionListener(e -> removeSelected());
        JButton btnUp = new JButton(Babel.getInstance().getString("MenuLayoutUI.up"));
        // A step of -1 moves the item up and 1 moves it down within the same parent.
        btnUp.addActionListener(e -> moveSelected(-1));
        JButton btnDown = new JButton(Babel.getInstance().getString("MenuLayoutUI.down"));
        btnDown.addActionListener(e -> moveSelected(1));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        buttons.add(btnAdd);
        buttons.add(btnEdit);
        buttons.add(btnRemove);
        buttons.add(btnUp);
        buttons.add(btnDown);

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(Babel.getInstance().getString("MenuLayoutUI.menu")));
        panel.add(new JScrollPane(tree), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Recurses into nested menus and follows each menu's item order, so a node's index under its
     * parent equals the item's index in its menu, which add and move rely on.
     */
    private void addChildren(DefaultMutableTreeNode node, Menu menu) {
        for (MenuItem item : menu.getMenuItems()) {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(item);
            node.add(child);
            if (item instanceof Menu) {
                addChildren(child, (Menu) item);
            }
        }
    }

    /**
     * The menu layout is checked first because it is also a Menu. Other menus show their
     * translated title, or empty text when there is no key. Model, symbol, document and list items
     * show their target's title, or the add label while no target is chosen. The remaining known
     * kinds use a fixed label or their own title, and anything else falls back to toString.
     */
    private String getItemText(MenuItem item) {
        Babel babel = Babel.getInstance();
        if (item == menuLayout) {
            return babel.getString("MenuLayoutUI.menu");
        } else if (item instanceof Menu) {
            String key = ((Menu) item).getTitleKey();
            return key != null ? profile.getPart(TranslationsPart.class).getTranslation(key) : "";
        } else if (item instanceof ModelMenuItem) {
            ModelMenuItem modelItem = (ModelMenuItem) item;
            return modelItem.getModel() != null ? modelItem.getModel().getTitle() : babel.getString("MenuLayoutUI.addModel");
        } else if (item instanceof SymbolMenuItem) {
            SymbolMenuItem symbolItem = (SymbolMenuItem) item;
            return symbolItem.getSymbol() != null ? symbolItem.getSymbol().getTitle() : babel.getString("MenuLayoutUI.addSymbol");
        } else if (item instanceof DocumentMenuItem) {
            DocumentMenuItem documentItem = (DocumentMenuItem) item;
            return documentItem.getDocument() != null ? documentItem.getDocument().getTitle() : babel.getString("MenuLayoutUI.addDocument");
        } else if (item instanceof ListMenuItem) {
            ListMenuItem listItem = (ListMenuItem) item;
            return listItem.getList() != null ? listItem.getList().getTitle() : babel.getString("MenuLayoutUI.addList");
        } else if (item instanceof LatestChangesMenuItem) {
            return babel.getString("MenuLayoutUI.addLatestChanges");
        } else if (item instanceof NewRevisionsMenuItem) {
            return babel.getString("MenuLayoutUI.addNewRevisions");
        } else if (item instanceof ProvidedMenuItem) {
            return ((ProvidedMenuItem) item).getTitle();
        }
        return item.toString();
    }

    /**
     * Returns null when nothing is selected.
     */
    private DefaultMutableTreeNode getSelectedNode() {
        TreePath path = tree.getSelectionPath();
        return path != null ? (DefaultMutableTreeNode) path.getLastPathComponent() : null;
    }

    /**
     * Blocks until the modal dialog closes, then reports whether it ended with OK.
     */
    private boolean showDialog(MenuItem item) {
        MenuItemDialog dialog = new MenuItemDialog((JDialog) SwingUtilities.getWindowAncestor(this), true,
                profile, item, helper);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        return dialog.getResult() == MenuItemDialog.OK_OPTION;
    }

    /**
     * The new item goes into the selected menu, after the selected item, or last in the menu.
     */
    private void addItem(MenuItem item) {
        // A dialog that does not end with OK adds nothing.
        if (!showDialog(item)) {
            return;
        }
        DefaultMutableTreeNode selected = getSelectedNode();
        DefaultMutableTreeNode parent;
        int index;
        // With a plain item selected, the new item goes right after it. For example, if the
        // selected item sits at index 2 of its menu, the new one is inserted at index 3; if a menu
        // is selected, the new item is appended inside it.
        if (selected == null) {
            parent = root;
            index = root.getChildCount();
        } else if (selected.getUserObject() instanceof Menu) {
            parent = selected;
            index = selected.getChildCount();
        } else {
            parent = (DefaultMutableTreeNode) selected.getParent();
            index = parent.getIndex(selected) + 1;
        }
        ((Menu) parent.getUserObject()).addMenuItem(index, item);
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(item);
        // insertNodeInto notifies the tree, unlike the direct adds used while building it.
        treeModel.insertNodeInto(node, parent, index);
        // Selecting the new node makes the next add go directly after it.
        tree.setSelectionPath(new TreePath(node.getPath()));
    }

    private void editSelected() {
        DefaultMutableTreeNode selected = getSelectedNode();
        // The root cannot be edited; nodeChanged redraws the node so a label changed through the
        // dialog is shown.
        if (selected != null && selected != root && showDialog((MenuItem) selected.getUserObject())) {
            treeModel.nodeChanged(selected);
        }
    }

    private void removeSelected() {
        DefaultMutableTreeNode selected = getSelectedNode();
        // The root cannot be removed; removing a menu node also drops its whole subtree from the
        // tree.
        if (selected != null && selected != root) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
            ((Menu) parent.getUserObject()).removeMenuItem((MenuItem) selected.getUserObject());
            treeModel.removeNodeFromParent(selected);
        }
    }

    private void moveSelected(int step) {
        DefaultMutableTreeNode selected = getSelectedNode();
        if (selected == null || selected == root) {
            return;
        }
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
        int index = parent.getIndex(selected);
        int target = index + step;
        // A move past either end is ignored; for example, moving the first item up gives a target
        // of -1 and does nothing.
        if (target < 0 || target >= parent.getChildCount()) {
            return;
        }
        Menu menu = (Menu) parent.getUserObject();
        // Removes by index and reinserts at the target, for example from index 1 to 2 on a move
        // down; the node is moved the same way so the tree keeps the menu's order.
        MenuItem item = menu.removeMenuItem(index);
        menu.addMenuItem(target, item);
        treeModel.removeNodeFromParent(selected);
        treeModel.insertNodeInto(selected, parent, target);
        // Keeps the moved node selected so that repeated clicks go on moving it.
        tree.setSelectionPath(new TreePath(selected.getPath()));
    }
}
