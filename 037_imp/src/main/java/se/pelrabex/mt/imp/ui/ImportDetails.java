package se.pelrabex.mt.imp.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.EntityResources;
import se.pelrabex.mt.imp.ImportCallback;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

public class ImportDetails extends JPanel {

    private Context ctx;
    private EntityResources entityResources;
    private EntityNode currentEntityNode;
    private List<EntityNode> entityNodes = new ArrayList<>();
    private List<LogEntry> warnings = new ArrayList<>();
    private DetailsModel model;
    private LogEntry root = new LogEntry("", null, null);
    private LogEntry contentNode;
    private LogEntry noContentNode;
    private LogEntry warningNode;
    private LogEntry noWarningsNode;

    public ImportDetails(Context ctx) {
        this.ctx = ctx;
        entityResources = new EntityResources(ctx);
        initComponents();
        contentNode = new LogEntry(Babel.getInstance().getString("ImportDetails.importedContent"), "object_cube.png");
        noContentNode = new LogEntry(Babel.getInstance().getString("ImportDetails.noContent"), null, null);
        warningNode = new LogEntry(Babel.getInstance().getString("ImportDetails.warnings"), "sign_warning.png");
        noWarningsNode = new LogEntry(Babel.getInstance().getString("ImportDetails.noWarnings"), null, null);
        tree.setModel(model = new DetailsModel());
        tree.setCellRenderer(new DetailsRenderer(ctx));
        tree.setRootVisible(false);
        tree.setEditable(false);
        tree.expandPath(new TreePath(new Object[]{root, contentNode}));
        tree.expandPath(new TreePath(new Object[]{root, warningNode}));
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                    if (path != null) {
                        Object obj = path.getLastPathComponent();
                        if (obj instanceof LogEntry) {
                            ((LogEntry) obj).open();
                        }
                    }
                }
            }
        });
    }

    public void nextEntityType(Class type) {
        boolean first = entityNodes.isEmpty();
        currentEntityNode = new EntityNode(type);
        entityNodes.add(currentEntityNode);
        model.fireNodeAdded(new Object[]{root, contentNode}, entityNodes.size() - 1, currentEntityNode, first);
        if (first) {
            tree.expandPath(new TreePath(new Object[]{root, contentNode}));
        }
    }

    public void created(Object entity) {
        currentEntityNode.created(entity);
    }

    public void updated(Object entity) {
        currentEntityNode.updated(entity);
    }

    public void merged(Object entity) {
        currentEntityNode.merged(entity);
    }

    public void skipped(Object entity, ImportCallback.SkipReason reason) {
        currentEntityNode.skipped(entity, reason);
    }

    public void done() {
        btnSaveLog.setEnabled(true);
    }

    public void warning(ImportCallback.WarningType type, Object entity) {
        String msg = buildWarningMessage(type, entity);
        if (msg != null) {
            LogEntry entry = new LogEntry(buildWarningMessage(type, entity), "sign_warning.png");
            boolean first = warnings.isEmpty();
            warnings.add(entry);
            model.fireNodeAdded(new Object[]{root, warningNode}, warnings.size() - 1, entry, first);
            if (first) {
                tree.expandPath(new TreePath(new Object[]{root, warningNode}));
            }
        }
    }

    private String buildWarningMessage(ImportCallback.WarningType type, Object entity) {
        if (type == ImportCallback.WarningType.CREATED_USER) {
            String userName = entity instanceof MTUserHeader ? ((MTUserHeader)entity).getUserId() : "";
            return String.format(Babel.getInstance().getString("WarningMessage.createdUser"), userName);
        } else if (type == ImportCallback.WarningType.LOCKED_ENTITY) {
            if (entity instanceof MTModelHeader) {
                return String.format(Babel.getInstance().getString("WarningMessage.lockedModel"), ((MTModelHeader)entity).getTitle());
            } else if (entity instanceof MTSymbolHeader) {
                return String.format(Babel.getInstance().getString("WarningMessage.lockedSymbol"), ((MTSymbolHeader)entity).getTitle());
            }
        } else if (type == ImportCallback.WarningType.IMAGE_TOO_LARGE) {
            if (entity instanceof MTImage) {
                return String.format(Babel.getInstance().getString("WarningMessage.imageTooLarge"), ((MTImage)entity).getName());
            }
        } else if (type == ImportCallback.WarningType.MISSING_SYMBOL) {
            if (entity instanceof String) {
                return String.format(Babel.getInstance().getString("WarningMessage.missingSymbol"), ((String)entity));
            }
        }
        return null;
    }

    private class DetailsModel implements TreeModel {

        private EventListenerList listeners = new EventListenerList();

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(TreeModelListener.class, l);
        }

        @Override
        public Object getChild(Object parent, int index) {
            if (parent == root) {
                return index == 0 ? contentNode : warningNode;
            } else if (parent == contentNode) {
                if (entityNodes.isEmpty()) {
                    return noContentNode;
                } else {
                    return entityNodes.get(index);
                }
            } else if (parent == warningNode) {
                if (warnings.isEmpty()) {
                    return noWarningsNode;
                } else {
                    return warnings.get(index);
                }
            } else if (parent instanceof EntityNode) {
                return ((EntityNode)parent).getChildAtIndex(index);
            } else if (parent instanceof ImportTypeNode) {
                return ((ImportTypeNode)parent).getChildAtIndex(index);
            } else {
                return null;
            }
        }

        @Override
        public int getChildCount(Object parent) {
            if (parent == root) {
                return 2;
            } else if (parent == contentNode) {
                if (entityNodes.isEmpty()) {
                    return 1;
                } else {
                    return entityNodes.size();
                }
            } else if (parent == warningNode) {
                if (warnings.isEmpty()) {
                    return 1;
                } else {
                    return warnings.size();
                }
            } else if (parent instanceof EntityNode) {
                return ((EntityNode)parent).getChildCount();
            } else if (parent instanceof ImportTypeNode) {
                return ((ImportTypeNode)parent).getChildCount();
            } else {
                return 0;
            }
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            if (parent == root) {
                return child == contentNode ? 0 : 1;
            } else if (parent == contentNode) {
                if (entityNodes.isEmpty()) {
                    return 0;
                } else {
                    return entityNodes.indexOf(child);
                }
            } else if (parent == warningNode) {
                if (warnings.isEmpty()) {
                    return 0;
                } else {
                    return warnings.indexOf(child);
                }
            } else if (parent instanceof EntityNode) {
                return ((EntityNode)parent).getIndexOfChild(child);
            } else if (parent instanceof ImportTypeNode) {
                return ((ImportTypeNode)parent).getIndexOfChild(child);
            } else {
                return -1;
            }
        }

        @Override
        public Object getRoot() {
            return root;
        }

        @Override
        public boolean isLeaf(Object node) {
            if (node == root) {
                return false;
            } else if (node == contentNode) {
                return false;
            } else if (node == warningNode) {
                return false;
            } else if (node instanceof EntityNode) {
                return false;
            } else if (node instanceof ImportTypeNode) {
                return ((ImportTypeNode)node).entries.isEmpty();
            } else {
                return true;
            }
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(TreeModelListener.class, l);
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void fireNodeAdded(Object[] parentPath, int index, Object node, boolean first) {
            int[] indices = {index};
            Object[] children = {node};
            TreeModelEvent evt = new TreeModelEvent(this, parentPath, indices, children);
            if (first) {
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeStructureChanged(evt);
                }
            } else {
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesInserted(evt);
                }
            }
        }

        public void fireNodeChanged(Object[] parentPath, int index, Object node) {
            int[] indices = {index};
            Object[] children = {node};
            TreeModelEvent evt = new TreeModelEvent(this, parentPath, indices, children);
            for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                l.treeNodesChanged(evt);
            }
        }
    }

    private static class DetailsRenderer implements TreeCellRenderer {

        private TreeCellRenderer delegate = new UITreeCellRenderer();

        public DetailsRenderer(Context ctx) {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            JLabel lbl = (JLabel)delegate.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof LogEntry) {
                LogEntry entry = (LogEntry)value;
                lbl.setText(entry.text);
                lbl.setIcon(sel ? entry.selectedIcon : entry.icon);
            } else if (value instanceof EntityNode) {
                EntityNode node = (EntityNode)value;
                lbl.setText(node.text + " (" + node.count + ")");
                lbl.setIcon(sel ? node.selectedIcon : node.icon);
            } else if (value instanceof ImportTypeNode) {
                ImportTypeNode node = (ImportTypeNode)value;
                lbl.setText(node.text + " (" + node.count + ")");
                lbl.setIcon(sel ? node.selectedIcon : node.icon);
            }
            return lbl;
        }
    }

    private class EntityNode {

        Class type;
        String text;
        Icon icon;
        Icon selectedIcon;
        ImportTypeNode createdNode;
        ImportTypeNode updatedNode;
        ImportTypeNode mergedNode;
        ImportTypeNode skippedNode;
        int count = 0;

        public EntityNode(Class type) {
            this.type = type;
            text = entityResources.getNamePlural(type);
            icon = entityResources.getIcon(type, false);
            selectedIcon = entityResources.getIcon(type, true);
            createdNode = new ImportTypeNode(this, Babel.getInstance().getString("ImportDetails.created"), "plus.png");
            updatedNode = new ImportTypeNode(this, Babel.getInstance().getString("ImportDetails.updated"), "pencil.png");
            mergedNode = new ImportTypeNode(this, Babel.getInstance().getString("ImportDetails.merged"), "arrow_circle2.png");
            skippedNode = new ImportTypeNode(this, Babel.getInstance().getString("ImportDetails.skipped"), "redo.png");
        }

        public int getChildCount() {
            return 4;
        }

        public Object getChildAtIndex(int index) {
            switch (index) {
                case 0:
                    return createdNode;
                case 1:
                    return updatedNode;
                case 2:
                    return mergedNode;
                default:
                    return skippedNode;
            }
        }

        public int getIndexOfChild(Object child) {
            if (child == createdNode) {
                return 0;
            } else if (child == updatedNode) {
                return 1;
            } else if (child == mergedNode) {
                return 2;
            } else {
                return 3;
            }
        }

        public void created(Object entity) {
            addToCount();
            createdNode.add(type, entity);
        }

        public void updated(Object entity) {
            addToCount();
            updatedNode.add(type, entity);
        }

        public void merged(Object entity) {
            addToCount();
            mergedNode.add(type, entity);
        }

        public void skipped(Object entity, ImportCallback.SkipReason reason) {
            addToCount();
            skippedNode.add(type, entity, reason);
        }

        private void addToCount() {
            count++;
            model.fireNodeChanged(new Object[]{root, contentNode}, entityNodes.indexOf(this), this);
        }
    }

    private class ImportTypeNode {

        final EntityNode entityNode;
        final String text;
        final Icon icon;
        final Icon selectedIcon;
        final List<LogEntry> entries = new ArrayList<>();
        int count = 0;

        public ImportTypeNode(EntityNode entityNode, String text, Icon icon, Icon selectedIcon) {
            this.entityNode = entityNode;
            this.text = text;
            this.icon = icon;
            this.selectedIcon = selectedIcon;
        }

        public ImportTypeNode(EntityNode entityNode, String text, String iconURL) {
            this(entityNode, text, new HiDpiIcon(URLS.createURL(String.format("icon:t16/%s", iconURL))), new HiDpiIcon(URLS.createURL(String.format("icon:t16/%s", iconURL))));
        }

        public int getChildCount() {
            return entries.size();
        }

        public Object getChildAtIndex(int index) {
            return entries.get(index);
        }

        public int getIndexOfChild(Object child) {
            return entries.indexOf(child);
        }

        public void add(Class type, Object entity) {
            add(type, entity, null);
        }

        public void add(Class type, Object entity, ImportCallback.SkipReason reason) {
            LogEntry entry = new LogEntry(type, getID(entity), getTitle(type, entity, reason), entityResources.getIcon(type, entity, false), entityResources.getIcon(type, entity, true));
            boolean first = entries.isEmpty();
            entries.add(entry);
            count++;
            model.fireNodeChanged(new Object[]{root, contentNode, entityNode}, entityNode.getIndexOfChild(this), this);
            model.fireNodeAdded(new Object[]{root, contentNode, entityNode, this}, entries.size() - 1, entry, first);
        }

        private String getTitle(Class type, Object entity, ImportCallback.SkipReason reason) {
            String s = entityResources.getTitle(entity);
            if (reason != null) {
                switch (reason) {
                    case NEWER_IN_REPOSITORY:
                        s = s + " (" + Babel.getInstance().getString("ImportCallback.newerInRepository") + ")";
                        break;
                    case PERMISSION_DENIED:
                        s = s + " (" + Babel.getInstance().getString("ImportCallback.permissionDenied") + ")";
                        break;
                    case REVISION_LOCKED:
                        s = s + " (" + Babel.getInstance().getString("ImportCallback.revisionLocked") + ")";
                        break;
                    case LOCKED_OR_REMOVED:
                        s = s + " (" + Babel.getInstance().getString("ImportCallback.lockedOrRemoved") + ")";
                        break;
                    case NO_CHANGES:
                        s = s + " (" + Babel.getInstance().getString("ImportCallback.noChanges") + ")";
                        break;
                    case KEEP_EXISTING:
                        s = s + " (" + Babel.getInstance().getString("ImportCallback.keepExisting") + ")";
                        break;
                }
            }
            return s;
        }

        private Long getID(Object entity) {
            if (entity instanceof MTModelHeader) {
                return ((MTModelHeader)entity).getID();
            } else {
                return null;
            }
        }
    }

    private class LogEntry {

        final Class entityType;
        final Long entityID;
        final String text;
        final Icon icon;
        final Icon selectedIcon;

        public LogEntry(Class entityType, Long entityID, String text, Icon icon, Icon selectedIcon) {
            this.entityType = entityType;
            this.entityID = entityID;
            this.text = text;
            this.icon = icon;
            this.selectedIcon = selectedIcon;
        }

        public LogEntry(String text, Icon icon, Icon selectedIcon) {
            this(null, null, text, icon, selectedIcon);
        }

        public LogEntry(String text, String iconURL) {
            this(null, null, text, new HiDpiIcon(URLS.createURL(String.format("icon:t16/%s", iconURL))), new HiDpiIcon(URLS.createURL(String.format("icon:t16/%s", iconURL))));
        }

        public void open() {
            if (entityType != null && entityID != null) {
                if (entityType == MTCompleteModel.class) {
                    new SwingWorker<MTModel, Void>() {
                        @Override
                        protected MTModel doInBackground() throws Exception {
                            return ctx.getStore().getModelStore().findModel(entityID);
                        }

                        @Override
                        protected void done() {
                            try {
                                MTModel model = get();
                                ctx.getShell().open(model);
                            } catch (Exception ex) {
                                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    private String logToString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Import started: %s\n\n", new Date().toString()));
        for (EntityNode node : entityNodes) {
            if (node.count > 0) {
                sb.append(String.format("%s (%s) ---------------------------------------------------\n\n", node.text, node.count));
                for (ImportTypeNode typeNode : Arrays.asList(node.createdNode, node.updatedNode, node.mergedNode, node.skippedNode)) {
                    if (typeNode.count > 0) {
                        sb.append(String.format("%s (%s):\n", typeNode.text, typeNode.count));
                        for (LogEntry entry : typeNode.entries) {
                            sb.append(String.format("%s\n", entry.text));
                        }
                        sb.append("\n\n");
                    }
                }
            }
        }
        if (warnings.size() > 0) {
            sb.append(String.format("Warnings (%s)---------------------------------------------------\n\n", warnings.size()));
            for (LogEntry entry : warnings) {
                sb.append(String.format("%s\n", entry.text));
            }
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        spTree = new JScrollPane();
        tree = new JTree();
        btnSaveLog = new JButton();

        spTree.setViewportView(tree);

        btnSaveLog.setText(Babel.getInstance().getString("ImportDetails.saveLogToFile"));
        btnSaveLog.setEnabled(false);
        btnSaveLog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveLogActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(spTree, GroupLayout.DEFAULT_SIZE, 356, Short.MAX_VALUE)
                    .addComponent(btnSaveLog, GroupLayout.PREFERRED_SIZE, 157, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spTree, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSaveLog)
                .addContainerGap())
        );
    }

    private void btnSaveLogActionPerformed(ActionEvent evt) {
        File file = UISwingUtils.selectFile(this, JFileChooser.SAVE_DIALOG, null, "", "Save", "Import log", new String[]{".log"});
        if (file != null) {
            if (!file.getName().endsWith(".log")) {
                file = new File(file.getParentFile(), file.getName() + ".log");
            }
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                FileUtil.copy(new StringReader(logToString()), writer);
                writer.close();
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            }
        }
    }

    private JButton btnSaveLog;
    private JScrollPane spTree;
    private JTree tree;
}
