package se.pelrabex.mt.ui.list;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Icon;

/**
 * A list model whose elements are split into groups. A group is an element itself, and the
 * elements after it belong to it up to the next group. Collapsing a group hides its elements.
 */
public class UIGroupedListModel extends AbstractListModel<Object> {

    /**
     * A group heading in the list.
     */
    public interface Group {

        String getTitle();

        /**
         * @return the icon of a group that cannot be collapsed, or null for none
         */
        Icon getIcon();

        boolean isCollapsible();

        boolean isCollapsed();

        /**
         * Hides or shows the elements of the group; only collapsible groups collapse.
         */
        void setCollapsed(boolean collapsed);
    }

    private final List<Object> elements = new ArrayList<>();
    private final List<Object> visible = new ArrayList<>();

    /**
     * Creates a group; it shows up in the list once it is added with {@link #addElement(Object)}.
     *
     * @param title the title of the group
     * @param collapsible if the user can collapse the group
     */
    public Group createGroup(String title, boolean collapsible) {
        return new GroupImpl(title, collapsible);
    }

    /**
     * Adds an element or a group at the end of the list.
     */
    public void addElement(Object element) {
        elements.add(element);
        refresh();
    }

    @Override
    public int getSize() {
        return visible.size();
    }

    @Override
    public Object getElementAt(int index) {
        return visible.get(index);
    }

    /**
     * Rebuilds the visible elements: groups always, other elements unless their group is
     * collapsed.
     */
    private void refresh() {
        int oldSize = visible.size();
        visible.clear();
        boolean hidden = false;
        for (Object element : elements) {
            if (element instanceof Group group) {
                hidden = group.isCollapsible() && group.isCollapsed();
                visible.add(element);
            } else if (!hidden) {
                visible.add(element);
            }
        }
        if (oldSize > visible.size()) {
            fireIntervalRemoved(this, visible.size(), oldSize - 1);
        } else if (oldSize < visible.size()) {
            fireIntervalAdded(this, oldSize, visible.size() - 1);
        }
        if (!visible.isEmpty()) {
            fireContentsChanged(this, 0, visible.size() - 1);
        }
    }

    private class GroupImpl implements Group {

        private final String title;
        private final boolean collapsible;
        private boolean collapsed;

        GroupImpl(String title, boolean collapsible) {
            this.title = title;
            this.collapsible = collapsible;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public Icon getIcon() {
            return null;
        }

        @Override
        public boolean isCollapsible() {
            return collapsible;
        }

        @Override
        public boolean isCollapsed() {
            return collapsed;
        }

        @Override
        public void setCollapsed(boolean collapsed) {
            if (collapsible && this.collapsed != collapsed) {
                this.collapsed = collapsed;
                refresh();
            }
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
