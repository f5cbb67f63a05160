package se.pelrabex.mt.ui.list;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Painter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.internal.DashboardScrollBarSkin;
import se.pelrabex.mt.ui.internal.ScrollBarOrientation;
import se.pelrabex.mt.ui.internal.SkinnableScrollBarUI;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A list/selectable panel with two columns, labels and a base action.
 * The panel can have its coloring modified through a map of ColorArea to Color.
 * The defaults have only a few non-default colors.
 */
public class UIDashboardDoubleList<T> extends JPanel {
    /**
     * Picks which of the two lists an element operation targets.
     */
    public enum Side {
        LEFT, RIGHT
    }
    
    private final Consumer<T> baseAction;
    private final JScrollPane leftScroll;
    private final JScrollPane rightScroll;
    private final JLabel lblMainTitle;
    private final JLabel lblLeftTitle;
    private final JLabel lblRightTitle;
    private final JLabel lblAction;
    private final JPanel extraActions;
    private final UIDashboardList<T> leftList;
    private final UIDashboardList<T> rightList;
    private Function<ColorArea, Color> colorMap;

    /**
     * List to the left + list to the right.
     * The elements for each list can be the same or a subset or any other combination - not validated in any way.
     * @param left The initial content of the list to the left
     * @param right The initial content of the list to the right
     * @param action The base action when double-clicking a panel (equivalent to selecting an item, click on action, enter). 
     * It can be null
     * @param stringer Rendering text for an item (must be !null)
     * @param workflowStringer What to workflow after the action if no further actions
     * @param tooltipper Text to display on tooltip over the rows. This is called multiple times, avoid heavy computations per call.
     */    
    public UIDashboardDoubleList(List<T> left, List<T> right, 
            Consumer<T> action, 
            Function<T, String> stringer, 
            Function<T, String> workflowStringer,
            Function<T, String> tooltipper) {
        this.baseAction = action;
        
        
        leftList = new UIDashboardList<>(left, null, stringer, workflowStringer, null, Optional.empty(), tooltipper, UIDashboardEditableList.colorMapFrom(UIColorScheme.PELRABEX_ORANGE_MEDIUM, 7));
        rightList = new UIDashboardList<>(right, null, stringer, workflowStringer, null, Optional.empty(), tooltipper, UIDashboardEditableList.colorMapFrom(UIColorScheme.PELRABEX_ORANGE_MEDIUM, 7));
        leftScroll = new JScrollPane(leftList);
        rightScroll = new JScrollPane(rightList);
        lblMainTitle = new JLabel();
        lblLeftTitle = new JLabel();
        lblRightTitle = new JLabel();
        // Shows "open" by default. It stays empty when there is no base action, since nothing
        // would be triggered.
        lblAction = new JLabel(action == null ? "" : "open");
        // rtl makes each added column appear further left, so extra actions line up leftward from
        // the base action.
        extraActions = new JPanel(new MigLayout("rtl, ins 0", "[fill]", "[]"));
        
        // This must run after every label, list and scroll pane exists, since it colors all of
        // them. It must also run before addAction, which reads colorMap. It replaces the orange
        // maps given to the lists above.
        setColorMap(getDefaultColors());

        lblMainTitle.setOpaque(true);
        lblLeftTitle.setOpaque(true);
        lblRightTitle.setOpaque(true);
        lblAction.setOpaque(true);
        extraActions.setOpaque(true);
        
        // The extra 16 px on the right keeps the title text clear of the panel edge.
        lblMainTitle.setBorder(BorderFactory.createEmptyBorder(4, 5, 4, 16));
        lblLeftTitle.setBorder(BorderFactory.createEmptyBorder(4, 5, 0, 0));
        lblRightTitle.setBorder(BorderFactory.createEmptyBorder(4, 5, 0, 0));
        lblAction.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        
        // The 8 px bottom gap separates the lists from the action bar.
        leftScroll.setBorder(BorderFactory.createEmptyBorder(2, 0, 8, 0));
        rightScroll.setBorder(BorderFactory.createEmptyBorder(2, 0, 8, 0));
        
        lblAction.setHorizontalAlignment(SwingConstants.RIGHT);

        Font verdanaSmallest = Font.decode("Verdana-plain-12");
        Font verdanaSmall = Font.decode("Verdana-bold-15");
        Font verdanaBig = Font.decode("Verdana-plain-18");

        lblMainTitle.setFont(verdanaBig);
        
        lblLeftTitle.setFont(verdanaSmall);
        lblRightTitle.setFont(verdanaSmall);
        lblAction.setFont(verdanaSmallest);
        
        lblAction.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        Painter<JPanel> thumbPainter = (Graphics2D g, JPanel component, int w, int h) -> {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The thumb is inset 2 px on the left and narrowed by 5. For w = 12 it covers x 2 to
            // 9, leaving 3 px free on the right.
            Rectangle2D.Double rrect = new Rectangle2D.Double(2, 0, (double) w - 5, (double)h);
            // The color map is read on every paint, so a later setColorMap recolors the thumb
            // without reinstalling the scroll bar UI.
            g.setPaint(colorMap.apply(ColorArea.SCROLL_THUMB)); //darkest
            g.fill(rrect);
        };

        // The thumb painter is shared, so both sides always use the same thumb color.
        SkinnableScrollBarUI scrollBarUILeft = new SkinnableScrollBarUI((ScrollBarOrientation orientation) -> {
            return new DashboardScrollBarSkin(thumbPainter, null);
        });
        
        SkinnableScrollBarUI scrollBarUIRight = new SkinnableScrollBarUI((ScrollBarOrientation orientation) -> {
            return new DashboardScrollBarSkin(thumbPainter, null);
        });
        
        // The horizontal bar is never shown, so only the vertical skin is ever visible.
        leftScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        leftScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        leftScroll.getHorizontalScrollBar().setUI(scrollBarUILeft);
        leftScroll.getVerticalScrollBar().setUI(scrollBarUILeft);
        
        rightScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        rightScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        rightScroll.getHorizontalScrollBar().setUI(scrollBarUIRight);
        rightScroll.getVerticalScrollBar().setUI(scrollBarUIRight);

        // There are four rows: main title, side titles, lists and action bar. Only the list row
        // takes spare height, and only the action bar may shrink. Columns and rows have zero gaps.
        setLayout(new MigLayout("fill, ins 0", "[]0[]", "[fill, grow 0, shrink 0]0[fill, grow 0, shrink 0]0[fill]0[grow 0, shrink 1]"));
        
        add(lblMainTitle, "cell 0 0, span 2, grow");
        
        add(lblLeftTitle, "cell 0 1, grow");
        add(lblRightTitle, "cell 1 1, grow");
        
        // The shared size group "list" keeps both scroll panes the same size, so the columns stay
        // equal. hmin 0 lets them shrink below their preferred height.
        add(leftScroll, "cell 0 2, grow, hmin 0, sg list");
        add(rightScroll, "cell 1 2, grow, hmin 0, sg list");
        
        //| Extra actions | Base action|
        add(extraActions, "cell 0 3, growprio 100, span 2, grow, split, gap 0 0 0 0, h 0:20:20");
        if (action != null) {
            // This shares the action-bar cell with extraActions through the split above. The
            // growprio values 100 against 20 give extraActions most of the spare width, which
            // pushes this label to the right edge. It is added only when there is a base action.
            add(lblAction, "cell 0 3, growprio 20, grow, h 0:20:20");
        }
        
        addListeners();
    }
    
    /**
     * A demo window with two sample lists, which prints the name of the chosen item to standard
     * output.
     */
    public static void main(String[] args) {
        UISwingUtils.initLAF(false);
        SwingUtilities.invokeLater(() -> {
            class Country {
                private final String name;

                public Country(String name) {
                    this.name = name;
                }

                public String getName() {
                    return name;
                }
            }

            List<Country> initial = Arrays.asList(new Country("Denmark"), new Country("Germany"), new Country("France"), new Country("Russia"), new Country("Saudi Arabia"), new Country("Croatia"));
            List<Country> initial2 = Arrays.asList(new Country("Serbia"), new Country("Greece"), new Country("Turkey"), new Country("China"), new Country("USA"), new Country("United Kingdom"));

            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new MigLayout("fill", "[]", "[]"));
            frame.getContentPane().setBackground(Color.WHITE);

            UIDashboardDoubleList<Country> list = new UIDashboardDoubleList<>(initial, initial2, (Country country) -> {
                System.out.println(country.getName());
            }, Country::getName, (item) -> "", (item) -> "");

            list.setTitle("Hello?");
            list.setActionText("travel to");
            list.setLeftTitle("Europe-ish");
            list.setRightTitle("Also others");

            frame.add(list, "cell 0 0, grow");
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * Add a new action besides the base action. 
     * Reacts even when nothing is selected, so manage this through model.
     * These actions are placed to the left of a non-null base action. When multiple are added, 
     * they are displayed right to left respectively.
     * @param r The action to react
     * @param title The title of this action
     */
    public final void addAction(Runnable r, String title) {
        addAction(title).addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // This runs on every release over the label, with or without a selection.
                r.run();
            }
        });
    }
    
    /**
     * Add a new action besides the base action. Requires an item to be selected upon clicking it
     * @param action The action to react to with the selected value
     * @param title The title of this action
     */
    public final void addAction(Consumer<T> action, String title) {
        addAction(title).addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // This fires only when a row is selected, and the lookup may clear the right list
                // as described in findSelection.
                Selection<T> selection = findSelection();
                
                if (!selection.isEmpty()) {
                    T val = selection.getSelected();
                    action.accept(val);
                }
            }
        });
    }

    private JLabel addAction(String title) {
        // A null title throws NullPointerException.
        JLabel label = new JLabel(title.toLowerCase());
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setFont(Font.decode("verdana-12"));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.setBackground(colorMap.apply(ColorArea.ACTION_BG));
        label.setForeground(colorMap.apply(ColorArea.ACTION_FG));

        // The component count becomes the next free column. For two existing actions the new label
        // goes in cell 2 0, which rtl places leftmost.
        int x = extraActions.getComponentCount();
        extraActions.add(label, "cell " + x + " 0, grow 0, wmin 0, h 0:20:20, gapleft 10");
        extraActions.revalidate();
        
        return label;
    }
    
    /**
     * Set the title of this component
     * @param title Title
     */
    public final void setTitle(String title) {
        // Stored in upper case. A null title throws NullPointerException.
        lblMainTitle.setText(title.toUpperCase());
    }
    
    /**
     * Set the UI title for the left list
     * @param leftTitle The title
     */
    public final void setLeftTitle(String leftTitle) {
        lblLeftTitle.setText(leftTitle);
    }
    
    /**
     * Set the UI title for the right list
     * @param rightTitle The title
     */
    public final void setRightTitle(String rightTitle) {
        lblRightTitle.setText(rightTitle);
    }
    
    /**
     * Set the UI text of the base action
     * @param actionText The UI text
     */
    public final void setActionText(String actionText) {
        // Without a base action the label was never added to the layout, so the text is ignored
        // and stays empty.
        if (baseAction != null) {
            lblAction.setText(actionText);
        }
    }
    
    /**
     * Clear the selected index (for whichever list has it)
     */
    public final void clearSelection() {
        leftList.clearSelection();
        rightList.clearSelection();
    }

    /**
     * Set the color map for this list.
     * @param map The map
     */
    public final void setColorMap(Function<ColorArea, Color> map) {
        this.colorMap = map;
        leftList.setColorMap(toEditableColorMap(colorMap));
        rightList.setColorMap(toEditableColorMap(colorMap));
        
        lblMainTitle.setBackground(colorMap.apply(ColorArea.TITLE_BG));
        lblAction.setBackground(colorMap.apply(ColorArea.ACTION_BG));
        
        leftList.setBackground(colorMap.apply(ColorArea.BASE_BG));
        rightList.setBackground(colorMap.apply(ColorArea.BASE_BG));
        leftScroll.setBackground(colorMap.apply(ColorArea.BASE_BG));
        rightScroll.setBackground(colorMap.apply(ColorArea.BASE_BG));
        extraActions.setBackground(colorMap.apply(ColorArea.ACTION_BG));
        
        lblLeftTitle.setForeground(colorMap.apply(ColorArea.LEFT_RIGHT_TITLE_FG));
        lblRightTitle.setForeground(colorMap.apply(ColorArea.LEFT_RIGHT_TITLE_FG));
        lblLeftTitle.setBackground(colorMap.apply(ColorArea.LEFT_RIGHT_TITLE_BG));
        lblRightTitle.setBackground(colorMap.apply(ColorArea.LEFT_RIGHT_TITLE_BG));
        
        lblMainTitle.setForeground(colorMap.apply(ColorArea.TITLE_FG));
        lblAction.setForeground(colorMap.apply(ColorArea.ACTION_FG));
    }
    
    /**
     * Add an element on either list
     * @param side The side
     * @param element The value to add (allowing duplicates and null)
     */
    public final void addElement(Side side, T element) {
        // A null side throws NullPointerException from the switch. An element may be null or a
        // duplicate.
        switch(side) {
            case LEFT:
                leftList.addElement(element);
                break;
            case RIGHT:
                rightList.addElement(element);
        }
    }

    /**
     * Remove an element from either list. Depending on the Object.equals implementation, only for one of the 
     * overlapping values e.g. duplicates can be\were added so exact removal can not be ensured, 
     * instead removeAt can be used where the index is specified.
     * @param side the side
     * @param element The element value to remove
     * @return {@code true} if it removed something
     */
    public final boolean removeElement(Side side, T element) {
        switch(side) {
            case LEFT:
                return leftList.removeElement(element);
            case RIGHT:
                return rightList.removeElement(element);
        }
        
        // Reached only for a Side constant that has no case above.
        return false;
    }
    
    /**
     * Remove an element from either list or null if it is out of bounds
     * @param side The side
     * @param index The index to remove
     * @return The removed value
     */
    public final T removeAt(Side side, int index) {
        // Any side other than RIGHT, including a new constant, acts on the left list.
        switch(side) {
            case RIGHT:
                return rightList.removeAt(index);
            default:
                return leftList.removeAt(index);
        }
    }

    /**
     * Get all elements for a specific list as it is ordered in the UI
     * @return The elements
     */
    public final List<T> getElements(Side side) {
        // Any side other than RIGHT returns the left list's elements.
        switch(side) {
            case RIGHT:
                return rightList.getElements();
            default:
                return leftList.getElements();
        }
    }

    /**
     * Clear the list on one side
     * @param side The side
     */
    public final void clear(Side side) {
        // A null side throws NullPointerException from the switch.
        switch(side) {
            case LEFT:
                leftList.clear();
                break;
            case RIGHT:
                rightList.clear();
        }
    }

    /**
     * These are the areas of this panel that a color map can style. All but the LEFT_RIGHT_TITLE
     * pair are forwarded by name to both inner lists.
     */
    public enum ColorArea {
        /**
         * Base background of the editable list (also of the scroll pane itself)
         */
        BASE_BG, 
        /**
         * Background of the title
         */
        TITLE_BG, 
        /**
         * Background of the action
         */
        ACTION_BG, 
        /**
         * Color of the scroll thumb
         */
        SCROLL_THUMB, 
        /**
         * Foreground of the title
         */
        TITLE_FG, 
        /**
         * Foreground of the action
         */
        ACTION_FG, 
        /**
         * Background of a selected row
         */
        SELECTED_ROW_BG,
        /**
         * Background on all even (pair) rows
         */
        EVEN_ROW_BG,
        /**
         * Background on all odd rows
         */
        ODD_ROW_BG,
        /**
         * Foreground of a selected row
         */
        SELECTED_ROW_FG,
        /**
         * Foreground on all even (pair) rows
         */
        EVEN_ROW_FG,
        /**
         * Foreground on all odd rows
         */
        ODD_ROW_FG,
        /**
         * Background of the hovered row
         */
        HOVER_ROW_BG, 
        /**
         * Foreground of the hovered row
         */
        HOVER_ROW_FG,
        /**
         * Background of the left right title
         */
        LEFT_RIGHT_TITLE_BG,
        /**
         * Foreground of the left right title
         */
        LEFT_RIGHT_TITLE_FG
    }
    
    private void addListeners() {
        lblAction.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (baseAction == null) {
                    return;
                }
                // Works for whichever list holds the selection, with the left list taking
                // precedence.
                Selection<T> selection = findSelection();
                
                if (!selection.isEmpty()) {
                    T val = selection.getSelected();
                    UIDashboardDoubleList.this.baseAction.accept(val);
                }
            }
        });
        
        leftList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Pressing in one list clears the other, which normally keeps at most one selected
                // row across both columns.
                rightList.clearSelection();
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                if (baseAction == null) {
                    return;
                }
                // Exactly two clicks fire the action. Single clicks and three or more clicks do
                // not.
                if (e.getClickCount() == 2) {
                    int index = leftList.locationToIndex(e.getPoint());
                    // An index of -1 means no row maps to the click point.
                    if(index != -1) {
                        UIDashboardDoubleList.this.baseAction.accept(leftList.getElementAt(index));
                    }
                }
            }
        });
        
        leftList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Enter fires on key release, for the selected row of this list only.
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    int selected = leftList.getSelectedIndex();
                    if(selected != -1 && baseAction != null) {
                        T val = leftList.getElementAt(selected);
                        baseAction.accept(val);
                    }
                }
            }
        });
        
        rightList.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Mirrors the left list: pressing here clears the left selection.
                leftList.clearSelection();
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                if (baseAction == null) {
                    return;
                }
                if (e.getClickCount() == 2) {
                    int index = rightList.locationToIndex(e.getPoint());
                    // An index of -1 means no row maps to the click point.
                    if(index != -1) {
                        UIDashboardDoubleList.this.baseAction.accept(rightList.getElementAt(index));
                    }
                }
            }
        });
        
        rightList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    int selected = rightList.getSelectedIndex();
                    if(selected != -1 && baseAction != null) {
                        T val = rightList.getElementAt(selected);
                        baseAction.accept(val);
                    }
                }
            }
        });
    }
    
    /**
     * Adapts this panel's map to the inner lists' own ColorArea type by matching constant names.
     */
    private Function<UIDashboardEditableList.ColorArea, Color> toEditableColorMap(Function<ColorArea, Color> colorMap) {
        return (UIDashboardEditableList.ColorArea area) -> {
            switch (area) {
                case ACTION_BG:
                case ACTION_FG:
                case BASE_BG:
                case EVEN_ROW_BG:
                case EVEN_ROW_FG:
                case HOVER_ROW_BG:
                case HOVER_ROW_FG:
                case ODD_ROW_BG:
                case ODD_ROW_FG:
                case SCROLL_THUMB:
                case SELECTED_ROW_BG:
                case SELECTED_ROW_FG:
                case TITLE_BG:
                case TITLE_FG:
                    
                    // Colors are forwarded by constant name, so every case listed here must exist
                    // in both enums, or valueOf throws IllegalArgumentException. The
                    // LEFT_RIGHT_TITLE areas belong only to this panel and are never passed to the
                    // lists.
                    return colorMap.apply(ColorArea.valueOf(area.name()));
            }
            
            // Any editable-list area not listed above is painted black, whatever the panel map
            // says.
            return Color.BLACK;
        };
    }
    
    /**
     * Orange defaults built around PELRABEX_ORANGE_MEDIUM. Even and odd rows share the base
     * color, and selected and hovered rows share the dark shade.
     */
    private Function<ColorArea, Color> getDefaultColors() {
        return area -> {
            Color darkest = new Color(135, 77, 0);
            Color dark = new Color(175, 100, 0);
            Color base = UIColorScheme.PELRABEX_ORANGE_MEDIUM;
            Color bright = new Color(243, 161, 52);
            Color brightest = new Color(255, 187, 96);
            
            switch (area) {
                case BASE_BG:
                    return base;
                case TITLE_BG:
                    return bright;
                case ACTION_BG:
                    return bright;
                case SCROLL_THUMB:
                    return darkest;
                case TITLE_FG:
                    return Color.WHITE;
                case ACTION_FG:
                    return Color.WHITE;
                case SELECTED_ROW_BG:
                case HOVER_ROW_BG:
                    return dark;
                case EVEN_ROW_BG:
                    return base;
                case ODD_ROW_BG:
                    return base;
                case SELECTED_ROW_FG:
                case HOVER_ROW_FG:
                    return Color.WHITE;
                case EVEN_ROW_FG:
                case ODD_ROW_FG:
                    return Color.WHITE;
                case LEFT_RIGHT_TITLE_BG:
                    return base;
                case LEFT_RIGHT_TITLE_FG:
                    return Color.WHITE; 
                // Covers constants added later, which then get the base color.
                default: return base;
            }
        };
    }
    
    /**
     * Returns an empty Selection, with row -1 and no list, when neither list has a selected row.
     */
    private Selection<T> findSelection() {
        int left = leftList.getSelectedIndex();
        int right = rightList.getSelectedIndex();
        
        if(left == -1 && right == -1) {
            return new Selection<>(-1, null);
        } else if(left == -1) {
            return new Selection<>(right, rightList);
        } else if(right == -1) {
            return new Selection<>(left, leftList);
        } else {
            //Both are selected
            rightList.clearSelection();
            return new Selection<>(left, leftList);
        }
    }
    
    /**
     * Pairs a row index with the list it came from. Row -1 or a null list means nothing is
     * selected.
     */
    private static class Selection<S> {
        public final int row;
        public final UIDashboardList<S> list;

        public Selection(int row, UIDashboardList<S> list) {
            this.row = row;
            this.list = list;
        }
        
        public S getSelected() {
            // Callers must check isEmpty first, otherwise this throws NoSuchElementException.
            if (isEmpty()) {
                throw new NoSuchElementException("Nothing is currently selected");
            }
            return list.getElementAt(row);
        }
        
        public boolean isEmpty() {
            return (row == -1 || list == null);
        }
    }
}
