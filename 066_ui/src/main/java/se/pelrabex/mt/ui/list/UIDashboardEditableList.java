/*
 * Builds a titled dashboard list panel: a UIDashboardList in a skinned scroll pane, with an add
 * label, a remove label, a main action label and optional extra action labels below. Adding calls
 * the adder function, either directly with an empty string or after the user types into a text
 * field that slides in over the title. Removing calls the remover once for each selected value and
 * drops the rows whose futures yield true; the panel stays disabled until every future finishes.
 * The main action fires from the action label, a double click or Enter, but only while exactly one
 * row is selected and no removal is running. Colors come from one ColorArea-to-Color function that
 * setColorMap applies and that the paint code reads on each paint.
 */
package se.pelrabex.mt.ui.list;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.ui.animation.UIAnimation;
import se.pelrabex.mt.ui.colors.UIColorTool;
import se.pelrabex.mt.ui.internal.DashboardScrollBarSkin;
import se.pelrabex.mt.ui.internal.SkinnableScrollBarUI;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UISwitchLayout;

/**
 * The constructor is package-private, so instances are built by code in this package. Callbacks
 * that are null leave out their label: no add label without an adder, no remove label without a
 * remover, no action label without an action.
 */
public class UIDashboardEditableList<T> extends JPanel {

    // ----------------------------------------------------------------------- Constants and enums

    private static final int lumiCutoff = 168;
    /**
     * Grey blended with the remove background to draw the separator line; screen lightens dark
     * backgrounds, multiply darkens light ones.
     */
    private static final Color SCREEN_COLOR = new Color(100, 100, 100);
    private static final Color MULTIPLY_COLOR = new Color(100, 100, 100);

    // ----------------------------------------------------------------------- Members

    private final java.util.function.Function<String, CompletableFuture<T>> adder;
    /**
     * Asked once per selected value on removal; a true result removes that value from the list,
     * and false leaves it in place.
     */
    private final java.util.function.Function<T, CompletableFuture<Boolean>> remover;
    /**
     * Main action for a single element; null hides the action label and turns off double click and
     * Enter.
     */
    private final Consumer<T> baseAction;
    private final JScrollPane scroller;

    private final JLabel lblAdd;
    private final JLabel lblRemove;
    private final JLabel lblTitle;
    private final UIDashboardLabel lblAction;
    private final JPanel extraActions;
    private final JPanel pnlTitle;
    private final JTextField tfInput;

    /**
     * When false, the adder's result is ignored, so the adder must put any new element into the
     * list by some other means.
     */
    private final boolean adderReturnsResult;
    /**
     * Chooses between sliding in the text field and calling the adder at once with an empty
     * string.
     */
    private final boolean adderWantsString;
    private final UIAnimation showTimer;
    private final UIAnimation hideTimer;
    private final UIDashboardList<T> list;

    /**
     * Current color lookup; the separator, the scroll thumbs and new extra action labels read it
     * when they paint or are created, so it must be set before any of those.
     */
    private java.util.function.Function<ColorArea, Color> colorMap;
    /**
     * Horizontal offset of the title panel, as set by the two animations; 0 means the input field
     * is hidden, and hideInput relies on that.
     */
    private int transX = 0;
    /**
     * True only while the selection holds exactly one row and no removal is running; it guards the
     * main action.
     */
    private boolean actionsEnabled = false;
    /**
     * True while a removal is in progress; the remove, extra action and main action handlers
     * return early while it is set.
     */
    private boolean disabled = false;

    // ----------------------------------------------------------------------- Constructors

    UIDashboardEditableList(
            final List<T> initial,
            final Comparator<T> comparator,
            //
            final java.util.function.Function<String, CompletableFuture<T>> adder,
            final java.util.function.Function<T, CompletableFuture<Boolean>> remover,
            final Consumer<T> action,
            //
            final Function<T, String> stringer,
            final Function<T, String> workflowStringer,
            final Function<T, Icon> iconer,
            final Optional<Function<T, Icon>> rightIconer,
            final Function<T, String> tooltipper,
            //
            final Icon removeIcon,
            final boolean adderWantsString,
            final boolean adderReturnsResult,
            final String lblActionText)
    {

        this.adder = adder;
        this.remover = remover;
        baseAction = action;

        // The list gets its own orange-derived color map here; the setColorMap call below replaces
        // it with the same kind of map.
        list = new UIDashboardList<>(initial, comparator,
                stringer, workflowStringer, iconer, rightIconer, tooltipper,
                colorMapFrom(UIColorScheme.PELRABEX_ORANGE_MEDIUM, 7));
        scroller = new JScrollPane(list);
        lblAdd = new UIDashboardLabel("Add New+".toUpperCase());
        lblTitle = new UIDashboardLabel();
        // With no action the label is built empty, and setActionText will not change it later.
        lblAction = new UIDashboardLabel(action == null ? "" : lblActionText);
        tfInput = new JTextField();
        extraActions = new JPanel(new MigLayout("rtl, ins 0", "[fill]", "[]"));
        pnlTitle = new JPanel();

        // Remove label that also draws a one-pixel vertical separator at its left edge, from y 8
        // to 8 pixels above its bottom. The separator is drawn only when an adder exists, which
        // places the add label to its left.
        lblRemove = new JLabel(removeIcon) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if(adder != null) {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setStroke(new BasicStroke(1));
                    final Color base = colorMap.apply(ColorArea.REMOVE_BG);
                    final double brightness = UIColorTool.brightness(base);
                    // Blend the separator with grey 100 so it stays visible. A dark background
                    // below brightness 0.5 is screened to a lighter line, and any other background
                    // is multiplied to a darker one.
                    if(brightness < 0.5) {
                        g2.setPaint(UIColorTool.screen(base, SCREEN_COLOR));
                    } else {
                        g2.setPaint(UIColorTool.multiply(base, MULTIPLY_COLOR));
                    }
                    final Rectangle r = getBounds();
                    g2.drawLine(0, 8, 0, r.height - 8);
                }
            }
        };
        lblRemove.setToolTipText(UIBabel.getInstance().getString("UIDashboardEditableList.remove"));

        this.adderWantsString = adderWantsString;
        this.adderReturnsResult = adderReturnsResult;

        // Must run before anything paints, because the separator and the thumb skins read colorMap
        // during painting.
        setColorMap(UIDashboardEditableList.colorMapFrom(UIColorScheme.PELRABEX_ORANGE_MEDIUM, 7));
        lblTitle.setOpaque(true);
        lblAdd.setOpaque(true);
        lblAction.setOpaque(true);
        lblRemove.setOpaque(true);
        extraActions.setOpaque(true);
        lblTitle.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 16));
        lblAdd.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 16));
        lblRemove.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        lblAction.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        scroller.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
        lblAction.setHorizontalAlignment(SwingConstants.RIGHT);
        lblAdd.setFont(lblAdd.getFont().deriveFont(Font.BOLD, 14));
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 14));
        lblAction.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 14));
        lblAdd.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblAction.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblRemove.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Nothing is selected yet, so the main action starts disabled and with the default cursor.
        setMainActionEnabled(false);

        // The vertical thumb fills a rectangle inset 2 pixels from the left and 5 pixels narrower
        // than the track, over the full height, in the SCROLL_THUMB color.
        final SkinnableScrollBarUI vScrollBarUI = new SkinnableScrollBarUI(orientation ->
            new DashboardScrollBarSkin((g, thumb, w, h) -> {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                final Rectangle2D.Double rrect = new Rectangle2D.Double(2, 0, (w - 5), h);
                g.setPaint(colorMap.apply(ColorArea.SCROLL_THUMB));
                g.fill(rrect);
            }, null));
        // The horizontal thumb is the same shape turned on its side: inset 2 pixels from the top,
        // 5 pixels shorter, full width.
        final SkinnableScrollBarUI hScrollBarUI = new SkinnableScrollBarUI(orientation ->
            new DashboardScrollBarSkin((g, thumb, w, h) -> {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                final Rectangle2D.Double rrect = new Rectangle2D.Double(0, 2, w, h - 5);
                g.setPaint(colorMap.apply(ColorArea.SCROLL_THUMB));
                g.fill(rrect);
            }, null));
        scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scroller.getHorizontalScrollBar().setUI(hScrollBarUI);
        scroller.getVerticalScrollBar().setUI(vScrollBarUI);

        // Enter submits the text and slides the field out; Escape only slides it out, and the text
        // stays until the next submit clears it.
        tfInput.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    addElementFromString(tfInput.getText());
                    hideInput();
                } else if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    hideInput();
                }
            }
        });
        // Leaving the field without Enter or Escape also hides it, so an abandoned input does not
        // stay over the title.
        tfInput.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if(tfInput.isVisible()) {
                    hideInput();
                }
            }
        });

        // The title panel holds the title label and, when there is an adder, the input field; the
        // animations below shift it sideways by transX to switch between them.
        final UISwitchLayout switchLayout = new UISwitchLayout();
        pnlTitle.setLayout(switchLayout);
        pnlTitle.add(lblTitle, "true");
        pnlTitle.setOpaque(true);

        // Three columns: the title grows and the add and remove labels keep their size. Three
        // rows: the title row never grows or shrinks, the list fills the middle, and the action
        // row may shrink.
        setLayout(new MigLayout("fill, ins 0", "[growprio 100, grow]0[growprio 0]0[growprio 0]",
                "[fill, grow 0, shrink 0]0[fill]0[grow 0, shrink 1]"));

        add(pnlTitle, "cell 0 0, growx, wmin 30, hmin 0, id title");
        if(this.adder != null) {
            pnlTitle.add("", tfInput);
        }

        if(this.adder != null) {
            add(lblAdd, "cell 1 0, hmin 0");
        }
        if(remover != null) {
            add(lblRemove, "cell 2 0, w 34!, h 0:34:34");
        }
        // The scroller spans all three columns so the list sits under the title, add and remove
        // labels.
        add(scroller, "cell 0 1, span 3, grow, hmin 0");
        // Extra actions share the bottom cell with the main action label through split, and extra
        // actions get the higher grow priority.
        add(extraActions, "cell 0 2, growprio 100, span 3, grow, split, gap 0 0 0 0, h 0:20:20");
        if(action != null) {
            add(lblAction, "cell 0 2, growprio 20, grow, h 0:20:20");
        }

        addListeners();

        // Both animations write their current value into transX and shift the title panel by it;
        // only the start and end values given in showInput and hideInput differ.
        showTimer = new UIAnimation((l, done) -> {
            transX = l;
            switchLayout.translate(l, pnlTitle);
            pnlTitle.repaint();
        });
        hideTimer = new UIAnimation((l, done) -> {
            transX = l;
            switchLayout.translate(l, pnlTitle);
            pnlTitle.repaint();
        });

    }

    // ----------------------------------------------------------------------- List API

    public void setLayoutOrientation(int layoutOrientation) {
        list.setLayoutOrientation(layoutOrientation);
        if (layoutOrientation == JList.VERTICAL) {
            scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        } else {
            scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        }
    }

    /**
     * Runs the runnable on each mouse release, with no selection or disabled check.
     */
    public final void addAction(final Runnable r, final String title) {
        addAction(title).addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                r.run();
            }
        });
    }

    /**
     * Passes every selected value to the consumer. It does nothing while a removal runs or when
     * nothing is selected, so the consumer never sees an empty list.
     */
    public final void addAction(final Consumer<List<T>> action, final String title) {
        addAction(title).addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if(disabled) {
                    return;
                }
                final int selected = list.getSelectedIndex();
                if(selected != -1) {
                    final List<T> values = list.getSelectedValuesList();
                    action.accept(values);
                }
            }
        });
    }

    /**
     * Builds an extra action label styled like the main action label and appends it to the
     * right-to-left action panel. Its colors are read from colorMap now, so a later setColorMap
     * does not restyle it.
     */
    private JLabel addAction(final String title) {
        final UIDashboardLabel label = new UIDashboardLabel(title);
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        label.setBackground(colorMap.apply(ColorArea.ACTION_BG));
        label.setForeground(colorMap.apply(ColorArea.ACTION_FG));
        label.setDisabledForeground(colorMap.apply(ColorArea.DISABLED_TEXT_FG));

        // The component count is the next free column, so the first label goes in cell 0 and each
        // later one in the next column.
        final int x = extraActions.getComponentCount();
        extraActions.add(label, "cell " + x + " 0, grow 0, wmin 0, h 0:20:20, gapleft 10");
        extraActions.revalidate();
        return label;
    }

    public final void setTitle(final String title) {
        lblTitle.setText(title);
    }

    /**
     * Text is shown upper-case, as in the constructor; the call is ignored when the panel has no
     * adder.
     */
    public final void setAddText(final String addText) {
        if(adder != null) {
            lblAdd.setText(addText.toUpperCase());
        }
    }

    public final void setAddIcon(final Icon icon) {
        if(adder != null) {
            lblAdd.setIcon(icon);
        }
    }

    public final void setRemoveIcon(final Icon icon) {
        if(remover != null) {
            lblRemove.setIcon(icon);
        }
    }

    public final void setActionText(final String actionText) {
        if(baseAction != null) {
            lblAction.setText(actionText);
        }
    }

    public final void clearSelection() {
        list.clearSelection();
    }

    /**
     * Returns a key for the listener, which removeSelectionListener needs later to take it off.
     */
    public final String addSelectionListener(final Consumer<List<T>> c) {
        return list.addSelectionListener(c);
    }

    public final boolean removeSelectionListener(final String listenerKey) {
        return list.removeSelectionListener(listenerKey);
    }

    /**
     * Applies a color for each area to the title, add, remove and action labels, the list, the
     * scroll pane, the input border and the outer one-pixel border. Labels already made by
     * addAction keep their old colors.
     */
    public final void setColorMap(final java.util.function.Function<ColorArea, Color> map) {
        colorMap = map;
        list.setColorMap(colorMap);
        pnlTitle.setBackground(colorMap.apply(ColorArea.TITLE_BG));
        lblTitle.setBackground(colorMap.apply(ColorArea.TITLE_BG));
        lblAdd.setBackground(colorMap.apply(ColorArea.ADD_BG));
        lblRemove.setBackground(colorMap.apply(ColorArea.REMOVE_BG));
        lblAction.setBackground(colorMap.apply(ColorArea.ACTION_BG));
        list.setBackground(colorMap.apply(ColorArea.BASE_BG));
        scroller.setBackground(colorMap.apply(ColorArea.BASE_BG));
        extraActions.setBackground(colorMap.apply(ColorArea.ACTION_BG));

        lblTitle.setForeground(colorMap.apply(ColorArea.TITLE_FG));
        lblAdd.setForeground(colorMap.apply(ColorArea.ADD_FG));
        lblAction.setForeground(colorMap.apply(ColorArea.ACTION_FG));
        lblAction.setDisabledForeground(colorMap.apply(ColorArea.DISABLED_TEXT_FG));

        tfInput.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(colorMap.apply(ColorArea.INPUT_BORDER), 1),
            BorderFactory.createEmptyBorder(2, 9, 2, 9)));
        setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, colorMap.apply(ColorArea.BORDER)));
    }

    /**
     * Looks up a fixed scheme through getColorMap and applies it like any other map.
     */
    public final void setColorMap(final ColorMapPresets preset) {
        setColorMap(getColorMap(preset));
    }

    // ------------------------------------------------------------------- Element management

    private void addElementFromString(final String s) {
        tfInput.setText("");
        final CompletableFuture<T> f = adder.apply(s);
        f.whenComplete((t, ex) -> {
            onEDT(() -> {
                if(!f.isCompletedExceptionally()) {
                    if(adderReturnsResult) {
                        list.addElement(t);
                    }
                } else {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "", ex);
                    throw new RuntimeException(ex);
                }
            });
        });
    }

    /**
     * Expects an adder. With adderWantsString the text field slides in and takes focus, and the
     * adder runs on Enter; otherwise the adder is called at once with an empty string.
     */
    public final void addNewElement() {
        if (adderWantsString) {
            showInput();
            tfInput.requestFocusInWindow();
        } else {
            addElementFromString("");
        }
    }

    public final void addElement(final T element) {
        list.addElement(element);
    }

    public final void addElements(final Collection<T> elements) {
        list.addElements(elements);
    }

    public final boolean removeElement(final T element) {
        return list.removeElement(element);
    }

    public final T removeAt(final int index) {
        return list.removeAt(index);
    }

    public final List<T> getElements() {
        return list.getElements();
    }

    public final void clear() {
        list.clear();
    }

    // ----------------------------------------------------------------------- Private methods

    static java.util.function.Function<ColorArea, Color> colorMapFrom(final Color base, final int angle) {
        return area -> {
            final Color dark = getColor(base, -1 * angle);
            final Color darkest = getColor(dark, -1 * angle);
            final Color bright = getColor(base, 1 * angle);
            // The thumb is a darker version of darkest, so it stands out against the base-colored
            // list.
            final Color scrollThumbColor = darkest.darker();
            return switch (area) {
                case BASE_BG -> base;
                case TITLE_BG -> bright;
                case ADD_BG -> darkest;
                case REMOVE_BG -> darkest;
                case ACTION_BG -> bright;
                case SCROLL_THUMB -> scrollThumbColor;
                case TITLE_FG, ACTION_FG -> getLuminance(bright) < lumiCutoff ? Color.WHITE : Color.DARK_GRAY;
                case ADD_FG -> getLuminance(darkest) < lumiCutoff ? Color.WHITE : Color.DARK_GRAY;
                case SELECTED_ROW_BG, HOVER_ROW_BG -> dark;
                case EVEN_ROW_BG, ODD_ROW_BG -> base;
                case SELECTED_ROW_FG, HOVER_ROW_FG -> getLuminance(dark) < lumiCutoff ? Color.WHITE : Color.DARK_GRAY;
                case EVEN_ROW_FG, ODD_ROW_FG -> getLuminance(base) < lumiCutoff ? Color.WHITE : Color.DARK_GRAY;
                case INPUT_BORDER -> base;
                case DISABLED_TEXT_FG -> base;
                case BORDER -> base;
            };
        }; 
    }

    /**
     * Connects listeners that are managed by this class.
     */
    private void addListeners() {
        // Enables the main action only for a selection of exactly one row; multi-selection and an
        // empty selection both disable it.
        list.addSelectionListener(ts -> {
            setMainActionEnabled(ts.size() == 1);
        });
        lblAdd.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                addNewElement();
            }
        });
        // Removes the selected values. The panel is disabled before any remover is called and
        // enabled again when all futures have finished, whether they succeeded or failed.
        lblRemove.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if(disabled) {
                    return;
                }
                final int selected = list.getSelectedIndex();
                if(selected != -1) {
                    UIDashboardEditableList.this.setDisabled(true);
                    final List<T> values = list.getSelectedValuesList();
                    // Only a single removed row moves the selection to a neighbor; removing
                    // several rows ends with no selection.
                    final boolean singleSelection = values.size() == 1;
                    final CompletableFuture[] allFutures = values.stream()
                            .map(val -> {
                                final CompletableFuture<Boolean> f = remover.apply(val);
                                // Completion runs through EventQueue.invokeLater, so list changes
                                // happen on the event dispatch thread.
                                return f.whenCompleteAsync((wasRemoved, ex) -> {
                                    if(ex == null) {
                                        if(wasRemoved) {
                                            list.removeElement(val);
                                            // Moves the selection to the next row, now at the same
                                            // index, or else to the previous row. For example,
                                            // removing index 2 from three rows leaves two rows; 2
                                            // is not below 2, so index 1 is selected.
                                            if (list.getSelectedIndex() == -1 && singleSelection) {
                                                list.setSelectedIndex(
                                                    (selected < list.getElementCount()) ? selected : (selected > 0) ? selected - 1 : 0);
                                            } else {
                                                list.clearSelection();
                                            }
                                        }
                                    } else {
                                        Exceptions.rethrowExceptionOnEDT(ex);
                                    }
                                }, EventQueue::invokeLater);
                            })
                            .toArray(size -> new CompletableFuture[size]);
                    // allOf finishes once every future is done, including a failed one, so
                    // whenComplete re-enables the panel in every case.
                    CompletableFuture.allOf(allFutures).whenComplete((nil, ex) -> {
                        UIDashboardEditableList.this.setDisabled(false);
                    });
                }
            }
        });

        // The label acts only when an action exists, the main action is enabled and a row is
        // selected. It uses the lowest selected index.
        lblAction.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if(baseAction == null) {
                    return;
                }
                if(actionsEnabled && !disabled) {
                    final int selected = list.getSelectedIndex();
                    if(selected != -1) {
                        final T val = list.getElementAt(selected);
                        baseAction.accept(val);
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                toggleActionTextUnderline(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                toggleActionTextUnderline(false);
            }
        });

        // A double click acts on the row under the pointer. JList.locationToIndex returns the
        // nearest row and -1 only for an empty list, so a click below the last row picks the last
        // row.
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if(baseAction == null) {
                    return;
                }
                if(actionsEnabled && !disabled) {
                    if(e.getClickCount() == 2 && actionsEnabled) {
                        final int index = list.locationToIndex(e.getPoint());
                        if(index != -1) {
                            baseAction.accept(list.getElementAt(index));
                        }
                    }
                }
            }
        });

        // Enter on the list acts like clicking the action label.
        list.addKeyListener(new KeyAdapter(){
            @Override
            public void keyReleased(final KeyEvent e) {
                if(e.getKeyCode() == KeyEvent.VK_ENTER && baseAction != null && actionsEnabled && !disabled) {
                    final int selected = list.getSelectedIndex();
                    if(selected != -1) {
                        final T val = list.getElementAt(selected);
                        baseAction.accept(val);
                    }
                }
            }
        });
    }

    /**
     * Underlines the action text while the pointer is over it, but only when a row is selected.
     * Turning it off puts -1 as the underline value instead of UNDERLINE_ON.
     */
    private void toggleActionTextUnderline(boolean isOn) {
        if(list.getSelectedIndex() != -1) {
            Font underLineFont = lblAction.getFont();
            Map attributes = underLineFont.getAttributes();
            attributes.put(TextAttribute.UNDERLINE, (isOn ? TextAttribute.UNDERLINE_ON : -1));
            lblAction.setFont(underLineFont.deriveFont(attributes));
        }
    }

    /**
     * Runs the task at once on the event dispatch thread; from any other thread it queues the task
     * there.
     */
    private void onEDT(final Runnable r) {
        if(SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Slides the title panel left by the title's width, from offset 0 to minus that width,
     * bringing the input field into view.
     */
    private void showInput() {
        showTimer.start(0, -lblTitle.getWidth(), 150);
    }

    private void hideInput() {
        // Does nothing while the show animation runs or when the offset is already 0, so Enter
        // followed by focus loss cannot start two hide animations.
        if(!showTimer.isRunning() && transX != 0) {
            hideTimer.start(-lblTitle.getWidth(), 0, 150);
        }
    }

    /**
     * Turns the hue by angle/360 of a full circle; Color.getHSBColor uses only the fractional
     * part, so negative angles wrap. Colors with hue 0 cannot show a hue turn, so brightness moves
     * instead, by (angle % 255)/255, about 0.027 for angle 7.
     */
    private static Color getColor(final Color baseColor, final int angle) {
        final float[] hsb = Color.RGBtoHSB(baseColor.getRed(), baseColor.getGreen(),
                baseColor.getBlue(), null);
        final float hue = hsb[0];
        float brightness = hsb[2];
        if(hue == 0) {
            brightness += (angle % 255) / 255f;
        }
        return Color.getHSBColor(hue + angle / 360f, hsb[1], brightness);
    }

    /**
     * Weighted root-mean-square of the channels, from 0 to 255. Pure red gives about 139 and pure
     * green about 195, so against the cutoff of 168 red gets white text and green gets dark gray.
     */
    private static double getLuminance(final Color c) {
        final double rSquare = Math.pow(c.getRed(), 2);
        final double gSquare = Math.pow(c.getGreen(), 2);
        final double bSquare = Math.pow(c.getBlue(), 2);
        return Math.sqrt(((0.299 * rSquare) + (0.587 * gSquare) + (0.114 * bSquare)));
    }

    /**
     * Enables or disables the main action and updates the action label and its cursor.
     */
    private void setMainActionEnabled(final boolean enabled) {
        actionsEnabled = enabled;
        final Cursor cursor = actionsEnabled ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        lblAction.setEnabled(actionsEnabled);
        lblAction.setCursor(cursor);
    }

    /**
     * Used around a removal. While disabled, the main action is off and the extra actions, remove
     * label and list are disabled with the default cursor; enabling restores the hand cursor.
     * Re-enabling passes the current actionsEnabled back in, which the disable step set to false.
     */
    private void setDisabled(final boolean disable) {
        disabled = disable;
        setMainActionEnabled(disable ? false : actionsEnabled);
        final Cursor waitCursor = disable ? Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
                : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        for(final Component c : extraActions.getComponents()) {
            c.setEnabled(!disable);
            c.setCursor(waitCursor);
        }
        lblRemove.setEnabled(!disabled);
        lblRemove.setCursor(waitCursor);
        list.setEnabled(!disable);
    }

    /**
     * Fixed schemes understood by getColorMap and setColorMap.
     */
    public enum ColorMapPresets {
        ORANGE,
        DARK_TURQUOISE,
        TURQUOISE;
    }

    /**
     * Builds a map from seven explicit colors. The dark color serves the add and remove
     * backgrounds, the thumb and the border; bright serves the title and action backgrounds;
     * brightest serves selected and hovered rows.
     */
    public static java.util.function.Function<ColorArea, Color> colorMapOf(
            final Color dark, final Color base, final Color bright, final Color brightest,
            final Color titleFont, final Color font, final Color disabledFont)
    {
        return area -> {
            return switch (area) {
                case BASE_BG, EVEN_ROW_BG, ODD_ROW_BG -> base;
                case TITLE_BG, ACTION_BG -> bright;
                case ADD_BG, REMOVE_BG -> dark;
                case SCROLL_THUMB, BORDER -> dark;
                case TITLE_FG, ADD_FG, ACTION_FG -> titleFont;
                case SELECTED_ROW_BG, HOVER_ROW_BG -> brightest;
                case SELECTED_ROW_FG, EVEN_ROW_FG, ODD_ROW_FG, HOVER_ROW_FG -> font;
                case INPUT_BORDER -> base;
                case DISABLED_TEXT_FG -> disabledFont;
            };
        };
    }

    /**
     * All three presets share the background, selection, white title text, body text and light
     * grey disabled text; only the border and header colors differ.
     */
    private static java.util.function.Function<ColorArea, Color> getColorMap(final ColorMapPresets preset) {
        return switch (preset) {
            case ORANGE -> colorMapOf(UIColorScheme.DASHBOARD_ORANGE_BORDER,
                    UIColorScheme.PELRABEX_BACKGROUND,
                    UIColorScheme.DASHBOARD_ORANGE_HEADER,
                    UIColorScheme.PELRABEX_SELECTION,
                    Color.WHITE,
                    UIColorScheme.PELRABEX_TEXT_COLOR,
                    UIColorScheme.PELRABEX_GRAY_LIGHT);
            case DARK_TURQUOISE -> colorMapOf(UIColorScheme.DASHBOARD_DARK_TURQUOISE_BORDER,
                    UIColorScheme.PELRABEX_BACKGROUND,
                    UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER,
                    UIColorScheme.PELRABEX_SELECTION,
                    Color.WHITE,
                    UIColorScheme.PELRABEX_TEXT_COLOR,
                    UIColorScheme.PELRABEX_GRAY_LIGHT);
            case TURQUOISE -> colorMapOf(UIColorScheme.DASHBOARD_TURQUOISE_BORDER,
                    UIColorScheme.PELRABEX_BACKGROUND,
                    UIColorScheme.DASHBOARD_TURQUOISE_HEADER,
                    UIColorScheme.PELRABEX_SELECTION,
                    Color.WHITE,
                    UIColorScheme.PELRABEX_TEXT_COLOR,
                    UIColorScheme.PELRABEX_GRAY_LIGHT);
        };
    }

    /**
     * Every area that a color map must answer; both map builders cover each constant in exhaustive
     * switches, so a new constant needs a case in each.
     */
    public enum ColorArea {

        /**
         * The base background for the list and its scroll pane.
         */
        BASE_BG,

        /**
         * Background color of the title area of a dashboard block.
         */
        TITLE_BG,

        /**
         * Background color of the button to add a new element.
         */
        ADD_BG,

        /**
         * Background color of the button to remove an element.
         */
        REMOVE_BG,

        /**
         * Background color of the action area.
         */
        ACTION_BG,

        /**
         * Foreground thumb color of the scroll bars.
         */
        SCROLL_THUMB,

        /**
         * Foreground color (mostly text) of the title.
         */
        TITLE_FG,

        /**
         * Foreground color of the add button.
         */
        ADD_FG,

        /**
         * The foreground color (mostly text) of the action labels.
         */
        ACTION_FG,

        /**
         * The background color of a selected row in the list.
         */
        SELECTED_ROW_BG,

        /**
         * The generic background color for even numbered (starting with zero) rows of the list.
         */
        EVEN_ROW_BG,

        /**
         * The generic background color for odd numbered(starting with zero) rows of the list.
         */
        ODD_ROW_BG,

        /**
         * The foreground color (mostly text) of the selected rows.
         */
        SELECTED_ROW_FG,

        /**
         * The generic foreground color (mostly text) for the even numbered (starting with zero)
         * rows of the list.
         */
        EVEN_ROW_FG,

        /**
         * The generic foreground color for the odd numbered (starting with zero) rows of the list.
         */
        ODD_ROW_FG,

        /**
         * The background color for a currently hovered-over row in the list.
         */
        HOVER_ROW_BG,

        /**
         * The foreground color for a currently hovered-over row in the list.
         */
        HOVER_ROW_FG,

        /**
         * The color of the border of the input field when adding a new element if the adder
         * has input.
         */
        INPUT_BORDER,

        /**
         * The color of disabled foreground text.
         */
        DISABLED_TEXT_FG,

        /**
         * The color of the border.
         */
        BORDER;
    }

}
