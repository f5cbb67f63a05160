package se.pelrabex.mt.ui.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * This class extends the JList class and has the possiblity of showing groups in the list.
 * Groups are represented by the UIGroupedListModel.Group class.<p>
 * <br>
 * Features in this list is that groups are collapsible and that the selection never touches groups.
 * It is possible to tune the look of the rendered groups by changing the icons and the styling.<p>
 * <br>
 * In order to to use the advantages of this list the UIGroupedListModel should be used.<p>
 * <br>
 * The setCellRenderer method sets the delegate renderer that paints the normal elements. Groups
 * are painted by the list's own group renderer.<p>
 * <br>
 * Use the method getRealElements to get all values in the list except the groups.
 */
public class UIGroupedList extends JList
{
    private ListCellRenderer delegateRenderer = new DefaultListCellRenderer();
    private Font groupFont = new JLabel().getFont().deriveFont(13f);
    private Color groupColor = UIColorScheme.PELRABEX_GRAY_DARK;

    private GroupRenderer renderer = new GroupRenderer(delegateRenderer, groupFont, groupColor);

    public UIGroupedList()
    {
        this(new UIGroupedListModel());
    }

    public UIGroupedList(UIGroupedListModel model)
    {
        super(model);

        // Set the selection model for this list.
        setSelectionModel(new GroupSelectionModel(this));

        // Add the mouse listener for collapsable group support.
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                int idx = locationToIndex(e.getPoint());
                if (idx != -1 && getCellBounds(idx, idx).contains(e.getPoint()))
                {
                    // Check if index is a group.
                    Object o = getModel().getElementAt(idx);
                    if (o instanceof UIGroupedListModel.Group)
                    {
                        UIGroupedListModel.Group group = (UIGroupedListModel.Group)o;
                        if (group.isCollapsible())
                            group.setCollapsed(!group.isCollapsed());
                    }
                }
            }
        });
    }

    /**
     * This method returns all real elements in the list except for the groups.
     *
     * @return  The actual values in the list excluding groups.
     */
    public List getRealElements()
    {
        List list = new ArrayList();
        // Add non-group elements.
        for (int i = 0; i < getModel().getSize(); i++)
        {
            Object o = getModel().getElementAt(i);
            if (!(o instanceof UIGroupedListModel.Group))
                list.add(o);
        }
        return list;
    }

    /**
     * Returns the renderer that renders both values and groups.
     *
     * @return  the renderer that renders both values and groups.
     */
    @Override
    public ListCellRenderer getCellRenderer()
    {
        return renderer;
    }

    /**
     * Sets the delegate renderer for the list. This means that this renderer will in the end also
     * do the painting of regular values. This method will create a new instance of the outer
     * group renderer to keep the outer parts for the group layout like colors and font look.
     *
     * @param cellRenderer  the renderer to set.
     */
    @Override
    public void setCellRenderer(ListCellRenderer cellRenderer)
    {
        delegateRenderer = cellRenderer;
        renderer = new GroupRenderer(delegateRenderer, groupFont, groupColor);
    }

    @Override
    public void ensureIndexIsVisible(int index)
    {
        // If the index before the visible index is a group, always make that visible (will happen
        // when moving up and when moving to a collapsible group).
        if (index > 0 && isGroup(index - 1))
            super.ensureIndexIsVisible(index - 1);
        else
            super.ensureIndexIsVisible(index);
    }

    /**
     * Sets the color that will be used to paint the group elements.
     *
     * @param groupColor    the color to set.
     */
    public void setGroupColor(Color groupColor)
    {
        this.groupColor = groupColor;
        renderer = new GroupRenderer(delegateRenderer, groupFont, groupColor);
    }

    /**
     * Sets the group font that will be used for the group headers.
     *
     * @param groupFont the font to use.
     */
    public void setGroupFont(Font groupFont)
    {
        this.groupFont = groupFont;
        renderer = new GroupRenderer(delegateRenderer, groupFont, groupColor);
    }

    /**
     * This method returns true if the index given is a group. If the index is less than zero or
     * bigger than the last index false will always be returned.
     *
     * @param index the index to check.
     * @return      true if the index is a group and false if not.
     */
    private boolean isGroup(int index)
    {
        return index >= 0 && index < getModel().getSize() &&
            getModel().getElementAt(index) instanceof UIGroupedListModel.Group;
    }

    /**
     * This class renders groups in the grouped list.
     */
    private static final class GroupRenderer implements ListCellRenderer
    {
        private final ListCellRenderer delegate;
        private final JPanel groupPanel;
        private final JLabel label;

        public GroupRenderer(ListCellRenderer delegate, Font groupFont, Color groupColor)
        {
            this.delegate = delegate;

            groupPanel = new JPanel()
            {
                @Override
                protected void paintComponent(Graphics g)
                {
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            };
            groupPanel.setBorder(BorderFactory.createEmptyBorder(4, 3, 3, 3));
            groupPanel.setLayout(new BorderLayout());
                groupPanel.add((label = new JLabel()), BorderLayout.CENTER);
                label.setFont(groupFont);
                label.setForeground(groupColor);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            if (value instanceof UIGroupedListModel.Group)
            {
                UIGroupedListModel.Group group = (UIGroupedListModel.Group)value;
                label.setText(group.getTitle());
                if (group.isCollapsible())
                {
                    if (group.isCollapsed())
                        label.setIcon(UIIconStore.getTinyIcon("plus.png"));
                    else
                        label.setIcon(UIIconStore.getTinyIcon("minus.png"));
                }
                else
                    label.setIcon(group.getIcon());
                return groupPanel;
            }
            else
            {
                JComponent c = (JComponent)delegate.getListCellRendererComponent(list, value,
                    index, isSelected, cellHasFocus);
                c.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 0));
                return c;
            }
        }
    }

    /**
     * This selection model has the possibility to make sure that the list will never select
     * groups.
     */
    private static final class GroupSelectionModel extends DefaultListSelectionModel
    {
        private UIGroupedList list;

        /**
         * Creates a new grouped item selection model. The method adds two actions to the list that
         * is invoked when the user presses arrow up and arrow down. The reason is to make sure
         * that the groups is skipped when stepping.
         *
         * @param list  the list to install the selection model on.
         */
        public GroupSelectionModel(final UIGroupedList list)
        {
            this.list = list;

            // Add a key binding to the list that catches arrow up (for selecting a previous index
            // that is not a group).
            list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "selectPrevious");
            list.getActionMap().put("selectPrevious", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    int[] selected = list.getSelectedIndices();
                    if (selected.length == 1)
                    {
                        // Go up until first non-group.
                        int prev = selected[0];
                        do
                            if (--prev < 0) // Start from the end.
                                prev = list.getModel().getSize() - 1;
                        while (list.isGroup(prev));

                        // Select the non-group we found.
                        setSelectionInterval(prev, prev);
                        if (prev > 0 && list.isGroup(prev - 1))
                            list.ensureIndexIsVisible(prev - 1);
                        else
                            list.ensureIndexIsVisible(prev);
                    }
                }
            });

            // Add a key binding to the list that catches arrow down (for selecting a next index that
            // is not a group).
            list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "selectNext");
            list.getActionMap().put("selectNext", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    int[] selected = list.getSelectedIndices();
                    if (selected.length == 1)
                    {
                        // Go down until first non-group.
                        int next = selected[0];
                        do
                            if (++next > list.getModel().getSize() - 1) // Start from the beginning.
                                next = 0;
                        while (list.isGroup(next));

                        // Select the non-group we found.
                        setSelectionInterval(next, next);
                        if (next > 0 && list.isGroup(next - 1))
                            list.ensureIndexIsVisible(next - 1);
                        else
                            list.ensureIndexIsVisible(next);
                    }
                }
            });
        }

        /**
         * Before calling the original method the interval given is divided into sub intervals
         * based only on non-groups. The methods will then be called with each sub interval divided.
         *
         * @param index0    start interval index.
         * @param index1    end interval index.
         */
        @Override
        public void addSelectionInterval(int index0, int index1)
        {
            if (index0 > index1)
            {
                int tmp = index0;
                index0 = index1;
                index1 = tmp;
            }

            List<AbstractMap.SimpleEntry<Integer, Integer>> intervals = divideInterval(index0, index1);
            if (getSelectionMode() == ListSelectionModel.SINGLE_SELECTION ||
                (getSelectionMode() == ListSelectionModel.SINGLE_INTERVAL_SELECTION && isSelectionEmpty()))
            {
                // If only single selection is allowed only save the first non-group sub interval.
                // So too for a single interval on an empty selection, which the base method
                // would hand back to setSelectionInterval.
                if (!intervals.isEmpty()) {
                    AbstractMap.SimpleEntry<Integer, Integer> interval = intervals.get(0);
                    super.setSelectionInterval(interval.getKey(), interval.getValue());
                }
            }
            else
            {
                // Add all non-group sub intervals.
                for (AbstractMap.SimpleEntry<Integer, Integer> interval : intervals)
                    super.addSelectionInterval(interval.getKey(), interval.getValue());
            }
        }

        /**
         * This method never move the lead index to a group.
         *
         * @param leadIndex the lead index to set.
         */
        @Override
        public void moveLeadSelectionIndex(int leadIndex)
        {
            if (!list.isGroup(leadIndex))
                super.moveLeadSelectionIndex(leadIndex);
        }

        /**
         * This method never sets the lead index to a group.
         *
         * @param leadIndex the lead index to set.
         */
        @Override
        public void setLeadSelectionIndex(int leadIndex)
        {
            if (!list.isGroup(leadIndex))
                super.setLeadSelectionIndex(leadIndex);
        }

        /**
         * Creates and returns a list of (start, end) pairs. These pairs are the sub intervals which
         * only contain non-groups. Every sub interval will contain at least one non-group.
         *
         * @param index0    start interval index.
         * @param index1    end interval index.
         * @return          a list of (start, end) pairs.
         */
        private List<AbstractMap.SimpleEntry<Integer, Integer>> divideInterval(int index0, int index1)
        {
            List<AbstractMap.SimpleEntry<Integer, Integer>> result = new ArrayList();
            for (int i = index0; i <= index1; )
            {
                // Walk over groups.
                int j = i;
                while (j <= index1 && list.isGroup(j))
                    j++;

                if (j > index1)
                    // All the rest are groups.
                    break;

                // Walk over non-groups.
                int k = j;
                while (k < index1 && !list.isGroup(k + 1))
                    k++;

                result.add(new AbstractMap.SimpleEntry(j, k));
                i = k + 1;
            }
            return result;
        }

        /**
         * Always sets the new interval to (index0, index1).
         *
         * @param index0    new start index.
         * @param index1    new end index.
         */
        @Override
        public void setSelectionInterval(int index0, int index1)
        {
            clearSelection();
            addSelectionInterval(index0, index1);
        }
    }

    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JFrame frame = new JFrame();
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.setSize(300, 400);

                    frame.getContentPane().setLayout(new BorderLayout());

                JList list = new UIGroupedList();
                    frame.getContentPane().add(list, BorderLayout.CENTER);

                UIGroupedListModel model = new UIGroupedListModel();
                    model.addElement(model.createGroup("Recommendations", false));
                    model.addElement("Flow");
                    model.addElement("Is followed by");
                    UIGroupedListModel.Group others = model.createGroup("Others", true);
                    others.setCollapsed(true);
                    model.addElement(others);
                    model.addElement("Corresponds with");
                    model.addElement("Supports");
                    model.addElement("Requires");
                    model.addElement("Is a part of");
                list.setModel(model);

                frame.setVisible(true);
            }
        });
    }
}
