package se.pelrabex.mt.ui.tree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A tree model whose top level holds group nodes. The user object of a group node is a
 * {@link Group}; the nodes below it belong to the group.
 */
public class UIGroupedTreeModel extends DefaultTreeModel {

    /**
     * The user object of a group node.
     */
    public interface Group {

        String getTitle();
    }

    public UIGroupedTreeModel(DefaultMutableTreeNode root) {
        super(root);
    }

    /**
     * Adds a group node at the end of the root's children.
     *
     * @param title the title of the group
     * @return the group node, to insert the members of the group into
     */
    public DefaultMutableTreeNode addGroup(String title) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new GroupImpl(title));
        insertNodeInto(node, root, root.getChildCount());
        return node;
    }

    private static class GroupImpl implements Group {

        private final String title;

        GroupImpl(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
