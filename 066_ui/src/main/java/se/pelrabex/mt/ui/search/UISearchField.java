package se.pelrabex.mt.ui.search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;

import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.icons.UIRunnableIcon;
import se.pelrabex.mt.ui.internal.UIIconStore;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Search field with settings button, enabling
 * the user to add more context to the search,
 * for instance more domain values or similar.
 * <p>
 * Realized as a text field with an icon-button
 * inside. The settings button is available when this field is given
 * a settings panel.
 * <p>
 * To this field you attach a search model, which will fire events when the search
 * fiels is set. You can fire these events yourself if you want to trigger
 * search at certain points, or you can use an associated "reset" component
 * to reset the search, which will also trigger a reset event in the model.
 * <p>
 * <strong>Search conditions:</strong> A search is triggered only when certain conditions are met:
 * <p>
 * (1) something is changed: context, data or focus is changed
 * <p>
 * (2) there must be either data in the search field or extra context
 * <p>
 * If the field has non-empty data, a timer is started whenever data is changed,
 * and it runs for half a second before it forces a new search.
 */
public class UISearchField<T> extends JComponent
{

    /**
     * Creates a search field without context panel.
     *
     * @param model
     *            the search model
     */
    public UISearchField(UISearchModel<T> model)
    {
        this(null, model, null);
    }

    /**
     * Creates a search field with a custom extra information panel.
     *
     * @param contextPanel
     *            optional extra information panel
     */
    public UISearchField(UIContextPanel<T> contextPanel, UISearchModel<T> model)
    {
        this(contextPanel, model, null);
    }

    /**
     * Creates a search field with an auxiliary action.
     *
     * @param contextPanel
     *            optional extra information panel
     */
    public UISearchField(UIContextPanel<T> contextPanel, UISearchModel<T> model, Action aux)
    {
        this(contextPanel, model, aux, null);
    }

    /**
     * Full constructor.
     *
     * @param contextPanel
     *            optional extra information panel
     */
    public UISearchField(final UIContextPanel<T> contextPanel, UISearchModel<T> model,
            Action aux, Action aux2)
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        this.model = model;
        // The model must not be null here, although setModel accepts null later.
        model.addSearchListener(searchHandler);

        contextMenu = new JPopupMenu();

        this.contextPanel = contextPanel;

        // Auxiliary action with data wipe as default:
        if (aux != null) {
            auxAction = aux;
        }
        else {
            auxAction = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    UISearchField.this.model.reset();
                }
            };
            auxAction.putValue(AbstractAction.SMALL_ICON, UIIconStore.getTinyIcon("clear2.png"));
        }

        // Second auxiliary action with no default:
        this.auxAction2 = aux2;

        // A small filled triangle, 6 pixels wide, starting 7 pixels down inside a 10x16 box.
        contextIcon = new Icon()
        {
            public void paintIcon(Component cmpnt, Graphics g, int x, int y)
            {
                // Small downward pointing triangle.
                GeneralPath path = new GeneralPath();
                path.moveTo(x + 1, y + 7);
                path.lineTo(x + 7, y + 7);
                path.lineTo(x + 4, y + 7 + 4);
                path.closePath();
                Graphics2D g2 = (Graphics2D)g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIColorScheme.MAIN_COLOR_MEDIUM);
                g2.fill(path);
                g2.dispose();
            }

            public int getIconWidth()
            {
                return 10;
            }

            public int getIconHeight()
            {
                return 16;
            }
        };

        searchField = new JTextField();

        // Search in progress "icon":
        Icon staticSearchIcon = UIIconStore.getTinyIcon("search.png");
        // The search icon swaps to the animated icon while the model reports a search in progress.
        // The animation repaints searchField.
        searchIcon = new SearchIcon(staticSearchIcon, new UIBarsLoadIcon(new Dimension(16, 16), 3),
            searchField);

        // Search field aesthetics:
        searchField.setMargin(new Insets(2, 2, 2, 2));

        // Captured before setBorder replaces it, so every rebuilt border wraps the original one.
        defaultBorder = searchField.getBorder();
        setBorder();

        // A 500 ms debounce: every document change restarts it, so a search runs half a second
        // after typing pauses.
        searchTimer = new Timer(500, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The timer fires once per start or restart. The search uses currentSearch and
                // currentContext as they are at firing time, so only the latest typed value is
                // searched.
                searchTimer.stop();
                if (isAutoSearch()) {
                    search(currentSearch, currentContext);
                }
            }
        });

        currentHelpString = searchHelpString;

        JXLayer<JTextField> layer = new JXLayer<JTextField>(searchField,
            new AbstractLayerUI<JTextField>()
        {
            private boolean isOverLeftClickableArea(MouseEvent me)
            {
                Insets ins = searchField.getBorder().getBorderInsets(searchField);
                int x = ins.left + searchField.getX();
                // The context area spans everything left of the left border inset. It only counts
                // while a context panel is attached.
                return me.getPoint().x <= x && UISearchField.this.contextPanel != null;
            }

            // The right inset is the aux icon area. With a second action its left half belongs to
            // the first action. Example: right inset 33 and field width 200, so a press at x=180
            // gives 13. That is at most 33/2 = 16, which means the first action.
            private boolean isOverAuxAction(MouseEvent me)
            {
                Insets ins = searchField.getBorder().getBorderInsets(searchField);
                int width = ins.right;
                int x = me.getPoint().x - (searchField.getWidth() - width);
                if (x > 0) {
                    return auxAction2 == null ? true : x <= width / 2;
                }
                return false;
            }

            private boolean isOverAux2Action(MouseEvent me)
            {
                if (auxAction2 == null) {
                    return false;
                }
                Insets ins = searchField.getBorder().getBorderInsets(searchField);
                int width = ins.right;
                // Pixels past the start of the right inset. Anything beyond half the inset width
                // belongs to the second action.
                int x = me.getPoint().x - (searchField.getWidth() - width);
                return x > width / 2;
            }

            protected void processMouseEvent(MouseEvent me, JXLayer<JTextField> jxl)
            {
                // Only left-button presses are intercepted. They are consumed so the text field
                // does not move the caret or take the press. Aux actions receive a null
                // ActionEvent.
                if (me.getButton() == MouseEvent.BUTTON1 && me.getID() == MouseEvent.MOUSE_PRESSED) {
                    if (isOverLeftClickableArea(me) && !contextMenu.isVisible()) {
                        // The press is consumed even when no icon border exists and no menu is
                        // shown.
                        if (iconBorder != null) {
                            contextMenu.pack();
                            contextMenu.show(searchField, searchField.getX(), searchField.getY()
                                + searchField.getHeight() + 2);
                        }
                        me.consume();
                        return;
                    }
                    if (isOverAuxAction(me)) {
                        me.consume();
                        auxAction.actionPerformed(null);
                        return;
                    }
                    else if (isOverAux2Action(me)) {
                        me.consume();
                        auxAction2.actionPerformed(null);
                        return;
                    }
                }
                super.processMouseEvent(me, jxl);
            }

            @Override
            protected void paintLayer(Graphics2D g2, JXLayer<JTextField> l)
            {
                // Left offset of the hint text, clearing the search icon and the context arrow.
                final int ICON_AND_ARROW_BUTTON_WIDTH = 31;

                super.paintLayer(g2, l);

                g2.setFont(searchField.getFont());
                g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
                FontMetrics metrics = g2.getFontMetrics();
                Rectangle2D bounds = metrics.getStringBounds(currentHelpString, g2);
                // Vertically centres the text box of the current help string within the layer.
                // That height is used to place the out-of-focus string as well.
                int y = (int)((l.getHeight() / 2) - (bounds.getHeight() / 2) + metrics
                    .getMaxAscent());

                // When unfocused, the field's own text is painted over with the background colour
                // and the out-of-focus string is drawn instead. Example: width 200, insets 1 each:
                // 200 - 31 - 1 - 1 - 20 = 147 pixels are covered, leaving 20 at the right for the
                // aux icons.
                if (outofFocusString != null && !searchField.isFocusOwner()) {
                    g2.setColor(l.getBackground());
                    Insets insets = l.getInsets();
                    g2.fillRect(ICON_AND_ARROW_BUTTON_WIDTH, insets.top + 1,
                        l.getWidth() - ICON_AND_ARROW_BUTTON_WIDTH - insets.left - insets.right - 20,
                        l.getHeight() - insets.top - insets.bottom - 2);
                    g2.setColor(Color.GRAY);
                    g2.drawString(outofFocusString, ICON_AND_ARROW_BUTTON_WIDTH, y);
                }
                else {
                    g2.setColor(Color.GRAY);
                    g2.drawString(currentHelpString, ICON_AND_ARROW_BUTTON_WIDTH, y);
                }
            }

            @Override
            protected void processMouseMotionEvent(MouseEvent me, JXLayer<JTextField> jxl)
            {
                if (me.getID() == MouseEvent.MOUSE_MOVED) {
                    if (isOverLeftClickableArea(me) || isOverAuxAction(me) || isOverAux2Action(me)) {
                        searchField.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                    else {
                        searchField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                    }
                }
                super.processMouseMotionEvent(me, jxl);
            }

        });

        documentListener = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                update();
            }

            public void removeUpdate(DocumentEvent e)
            {
                update();
            }

            public void changedUpdate(DocumentEvent e)
            {
                update();
            }

            private void update()
            {
                // This is true unless the field is both empty and focused. In that case the
                // current hint is left as it is.
                if (!searchField.getText().isEmpty()
                        || (searchField.getText().isEmpty() && !searchField.hasFocus())) {
                    currentHelpString = "";
                    searchField.repaint();
                }

                T context = null;
                if (UISearchField.this.contextPanel != null
                        && UISearchField.this.contextPanel.getContext() != null) {
                    context = UISearchField.this.contextPanel.getContext();
                }

                // With something filtered, the debounce timer is started or restarted. When
                // nothing is filtered any more, the model is reset at once, without waiting.
                if (testAndUpdateSearchParameters(searchField.getText(), context)) {
                    if (isFiltered() && searchTimer.isRunning()) {
                        searchTimer.restart();
                    }
                    else if (isFiltered()) {
                        searchTimer.start();
                    }
                    else {
                        model.reset();
                        if (selectOnFocus) {
                            searchField.selectAll();
                        }
                    }
                }
            }
        };
        searchField.getDocument().addDocumentListener(documentListener);
        searchField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                currentHelpString = "";
                if (selectOnFocus) {
                    searchField.selectAll();
                }
                searchField.repaint();
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                // Passes the stored context, so losing focus only picks up text changes. The help
                // string then reflects whether anything is filtered.
                testAndUpdateSearchParameters(searchField.getText(), currentContext);
                if (!isFiltered()) {
                    currentHelpString = searchHelpString;
                }
                else {
                    if (searchField.getText().isEmpty()) {
                        currentHelpString = refineSearchHelpString;
                    }
                    else {
                        currentHelpString = "";
                    }
                }
            }
        });

        contextMenu.addPropertyChangeListener("visible", evt -> {
            if (evt.getNewValue() instanceof Boolean) {
                if ((Boolean)evt.getNewValue()) {
                    // Focus goes to the popup when it opens, so the Enter binding on its input
                    // maps can close it.
                    if (SwingUtilities.getWindowAncestor(contextMenu).isLightweight()) {
                        contextMenu.requestFocusInWindow();
                    }
                    else {
                        contextMenu.requestFocus();
                    }
                }
            }

        });

        contextMenu.addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {}

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                contextMenuWillBecomeVisible();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                // Closing the menu is the point where a changed context is applied. With auto
                // search on, the search runs immediately rather than through the timer.
                if (UISearchField.this.contextPanel != null) {
                    T context = UISearchField.this.contextPanel.getContext();
                    if (testAndUpdateSearchParameters(currentSearch, context)) {
                        if (isFiltered()) {
                            // The generic hint switches to the refine hint once something is
                            // filtered. A custom hint already shown is kept.
                            if (currentHelpString.equals(searchHelpString)) {
                                currentHelpString = refineSearchHelpString;
                            }
                            if (isAutoSearch()) {
                                search(currentSearch, context);
                            }
                        }
                        else {
                            model.reset();
                            currentHelpString = searchHelpString;
                        }
                    }
                    // Subclass hook. It runs only when a context panel is attached.
                    contextMenuWillBecomeInvisible();
                }
            }
        });

        // Key for closing context menu with Return:
        contextMenu.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "closeContextMenu");
        contextMenu.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            "closeContextMenu");
        Action closeContextAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                contextMenu.setVisible(false);
            }
        };
        contextMenu.getActionMap().put("closeContextMenu", closeContextAction);

        if (this.contextPanel != null) {
            contextPanel.addContextListener(contextHandler);
            contextMenu.add(contextPanel);
        }

        // The unfiltered background is the text field's initial background.
        filterOffColor = searchField.getBackground();

        add(layer);
    }

    protected void contextMenuWillBecomeVisible()
    {
        // Do nothing.
    }

    protected void contextMenuWillBecomeInvisible()
    {
        // Do nothing.
    }

    /**
     * Let subclasses easily add listeners to the internal text field,
     * as super methods use a totally custom implementation.
     */
    public synchronized void addInnerMouseListener(MouseListener l)
    {
        searchField.addMouseListener(l);
    }

    /**
     * Let subclasses easily remove listeners to the internal text field,
     * as super methods use a totally custom implementation.
     */
    public synchronized void removeInnerMouseListener(MouseListener l)
    {
        searchField.removeMouseListener(l);
    }

    /**
     * Key listeners go to the inner text field, which holds the focus.
     */
    @Override
    public synchronized void addKeyListener(KeyListener l)
    {
        searchField.addKeyListener(l);
    }

    @Override
    public synchronized void removeKeyListener(KeyListener l)
    {
        searchField.removeKeyListener(l);
    }

    /**
     * Let subclasses easily add listeners to the internal text field,
     * as super methods use a totally custom implementation.
     */
    public void addDocumentListener(DocumentListener dl)
    {
        searchField.getDocument().addDocumentListener(dl);
    }

    /**
     * Let subclasses easily remove listeners to the internal text field,
     * as super methods use a totally custom implementation.
     */
    public void removeDocumentListener(DocumentListener dl)
    {
        searchField.getDocument().removeDocumentListener(dl);
    }

    /**
     * Set the auto search setting: true means that the search will be
     * automatically triggered when typing pauses or when the context
     * menu is closed. Default is true.
     */
    public void setAutoSearch(boolean autoSearch)
    {
        this.autoSearch = autoSearch;
    }

    /**
     * Get the auto search setting: true means that the search will be
     * automatically triggered when typing pauses or when the context
     * menu is closed. Default is true.
     */
    public boolean isAutoSearch()
    {
        return autoSearch;
    }

    /**
     * Set the select on focus setting: true means that the content will be
     * marked as selected when the component receives focus (default),
     * false means that the caret will be placed according to default
     * behavior of the search field.
     */
    public void setSelectOnFocus(boolean selectOnFocus)
    {
        this.selectOnFocus = selectOnFocus;
    }

    /**
     * Get the select on focus setting: true means that the content will be
     * marked as selected when the component receives focus (default),
     * false means that the caret will be placed according to default
     * behavior of the search field.
     */
    public boolean isSelectOnFocus()
    {
        return selectOnFocus;
    }

    /**
     * Conforms to {@link JComponent#isEnabled()}.
     */
    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Kept in its own field and propagated to the text field and the popup.
        this.enabled = enabled;
        super.setEnabled(enabled);
        searchField.setEnabled(enabled);
        contextMenu.setEnabled(enabled);
    }

    @Override
    public void setForeground(Color fg)
    {
        searchField.setForeground(fg);
    }

    @Override
    public Font getFont()
    {
        return searchField.getFont();
    }

    @Override
    public void setFont(Font font)
    {
        searchField.setFont(font);
    }

    @Override
    public Color getForeground()
    {
        return searchField.getForeground();
    }

    /**
     * Get the search box text
     *
     * @return the text
     */
    public String getText()
    {
        return searchField.getText();
    }

    /**
     * Set the search box text. If you are sure you don't want to trigger a
     * search event, consider to use {@link #setTextWithoutTriggerSearch(String)}
     *
     * @param text
     *            the text
     */
    public void setText(String text)
    {
        searchField.setText(text);
    }

    /**
     * Set the search box text without triggering a search event.
     *
     * @param text
     *            the text
     */
    public void setTextWithoutTriggerSearch(String text)
    {
        // Only this field's own listener is detached, so listeners added through
        // addDocumentListener still fire. The listener is re-attached right after, and the stored
        // search state is not updated for this text.
        searchField.getDocument().removeDocumentListener(documentListener);
        searchField.setText(text);
        searchField.getDocument().addDocumentListener(documentListener);
    }

    /**
     * Get the dot position of the caret
     *
     * @see javax.swing.text.JTextComponent#getCaret
     */
    public int getDot()
    {
        return searchField.getCaret().getDot();
    }

    /**
     * Get the mark position of the caret
     *
     * @see javax.swing.text.JTextComponent#getCaret
     */
    public int getMark()
    {
        return searchField.getCaret().getMark();
    }

    /**
     * Set the caret position of the search text field.
     */
    public void setCaretPosition(int pos)
    {
        searchField.setCaretPosition(pos);
    }

    /**
     * Request focus on the search text field
     */
    @Override
    public boolean requestFocusInWindow()
    {
        return searchField.requestFocusInWindow();
    }

    /**
     * Marks the text in the field as selected. Any existing selection in the
     * view is dropped.
     *
     */
    public void selectAll()
    {
        searchField.selectAll();
    }

    /**
     * Set a text string to display while out of focus
     *
     * @param txt
     *            The text to show
     */
    public void setOutOfFocusText(String txt)
    {
        outofFocusString = txt;
    }

    /**
     * Set keystroke for closing open context panel
     */
    public void setContextCloseKey(KeyStroke stroke)
    {
        contextMenu.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, "closeContextMenu");
        contextMenu.getInputMap(WHEN_FOCUSED).put(stroke, "closeContextMenu");
    }

    /**
     * Set close on context change for context panel preference
     *
     * @see #getCloseContextPanelOnContextChange
     */
    public void setCloseContextPanelOnContextChange(boolean close)
    {
        closeOnContextChange = close;
    }

    /**
     * Get close on context change for context panel preference.
     * Default is true, meaning that the context panel will automatically
     * be closed on context change.
     */
    public boolean getCloseContextPanelOnContextChange()
    {
        return closeOnContextChange;
    }

    /**
     * Set the background color used to indicate
     * that filter is active
     */
    public void setFilterColor(Color c)
    {
        filterOnColor = c;
    }

    /**
     * Change the underlying search model.
     * Will move listeners to the new model.
     */
    public void setModel(UISearchModel<T> model)
    {
        // The search listener moves to the new model. Passing null detaches it from the old model.
        if (this.model == model) {
            return;
        }
        if (this.model != null) { // Transfer over.
            this.model.removeSearchListener(searchHandler);
        }
        this.model = model;
        if (this.model != null) {
            this.model.addSearchListener(searchHandler);
        }
    }

    /**
     * Get the underlying search model used.
     */
    public UISearchModel<T> getModel()
    {
        return model;
    }

    /**
     * Set an icon that will be shown in the context button.
     */
    public void setContextIcon(Icon contextIcon)
    {
        this.contextIcon = contextIcon;
        setBorder();
    }

    /**
     * Set a runnable icon that will be shown when the model is searching.
     */
    public void setRunnableIcon(UIRunnableIcon icon)
    {
        searchIcon.setRunnableIcon(icon);
        setBorder();
    }

    /**
     * Set an icon that will be shown when the model is idle.
     */
    public void setSearchIcon(Icon searchIcon)
    {
        this.searchIcon.setStaticIcon(searchIcon);
        setBorder();
    }

    /**
     * Set the search help that will be shown in the search field
     * in case no search has been activated yet. This can not be empty,
     * doing so it would not be possible to get a search box to
     * fill out.
     */
    public void setSearchHelp(String searchHelp)
    {
        // The displayed hint follows the new text only if the old hint was being shown.
        boolean set = currentHelpString.equals(searchHelpString);
        searchHelpString = searchHelp;
        if (set) {
            currentHelpString = searchHelpString;
        }
    }

    /**
     * Set the refined search help that will be shown in the search field
     * in case some search has been activated. This can not be empty,
     * doing so it would not be possible to get a search box to
     * fill out.
     */
    public void setRefinedSearchHelp(String refinedSearchHelp)
    {
        // Same rule as setSearchHelp, for the refine hint.
        boolean set = currentHelpString.equals(refineSearchHelpString);
        refineSearchHelpString = refinedSearchHelp;
        if (set) {
            currentHelpString = refineSearchHelpString;
        }
    }

    public void setContextPanel(UIContextPanel<T> contextPanel)
    {
        // The old panel's context listener is removed and it leaves the popup when the panel
        // changes. A new panel is added to the popup and the background recoloured.
        if (this.contextPanel != null && this.contextPanel != contextPanel) {
            this.contextPanel.removeContextListener(contextHandler);
            contextMenu.remove(this.contextPanel);
        }
        this.contextPanel = contextPanel;

        if (this.contextPanel != null) {
            contextPanel.addContextListener(contextHandler);
            contextMenu.add(contextPanel);
        }
        setBorder();

        if (isFiltered()) {
            searchField.setBackground(filterOnColor);
        }
        else {
            searchField.setBackground(filterOffColor);
        }
    }

    private boolean isFiltered()
    {
        // Operator precedence makes this (context set and panel present) OR text non-empty. A
        // stored context therefore counts only while a context panel is attached.
        return currentContext != null && contextPanel != null || !currentSearch.isEmpty();
    }

    /**
     * Decides whether a change warrants a new search and records the new values. It returns true
     * when the context goes from null to non-null, from non-null to null, or to a value that is
     * not equal to the stored one. It also returns true when the text differs from currentSearch
     * and is not one of the help strings. Text that equals a help string empties currentSearch
     * without asking for a search. The background is recoloured on every call, even when nothing
     * changed.
     */
    private boolean testAndUpdateSearchParameters(String filter, T context)
    {
        boolean shouldSearch = false;
        if ((currentContext == null && context != null) || context == null
            && currentContext != null) {
            currentContext = context;
            shouldSearch = true;
        }
        else if (context != null && !context.equals(currentContext)) {
            currentContext = context;
            shouldSearch = true;
        }

        if (!filter.equals(currentSearch)) {
            if (filter.equals(refineSearchHelpString) || filter.equals(searchHelpString)) {
                currentSearch = "";
            }
            else {
                currentSearch = filter;
                shouldSearch = true;
            }
        }

        if (isFiltered()) {
            searchField.setBackground(filterOnColor);
        }
        else {
            searchField.setBackground(filterOffColor);
        }
        searchField.repaint();

        return shouldSearch;
    }

    private void search(String filter, T context)
    {
        if (isFiltered()) {
            model.search(filter, context);
        }
    }

    private void setBorder()
    {
        // The context arrow is drawn, and its space reserved, only while a context panel is
        // attached.
        Icon ctxIcon = contextPanel == null ? null : contextIcon;
        if (defaultBorder != null) {
            // The icon border is nested inside the text field's original border, so the
            // look-and-feel frame is kept. It is rebuilt whenever an icon or the context panel
            // changes, since its insets are fixed at construction.
            Border compound = BorderFactory.createCompoundBorder(defaultBorder, iconBorder = new IconBorder(
                searchIcon, ctxIcon, auxAction, auxAction2));
            searchField.setBorder(compound);
        }
        else {
            // Use only icon border:
            searchField.setBorder(iconBorder = new IconBorder(searchIcon, ctxIcon, auxAction,
                auxAction2));
        }
    }

    public JTextField getSearchField()
    {
        return searchField;
    }

    /**
     * This border draws the search and context icons at the left,
     * and the auxiliary icons at the right.
     */
    private static class IconBorder implements Border
    {

        private final Icon searchIcon;
        private final Icon contextIcon;
        private final Action auxAction;
        private final Action auxAction2;

        private final Insets insets;

        /**
         * Initialize data
         *
         * @param searchIcon
         *            Left icon for search
         * @param contextIcon
         *            Icon for opening context panel
         */
        public IconBorder(Icon searchIcon, Icon contextIcon, Action auxAction, Action auxAction2)
        {

            this.searchIcon = searchIcon;
            this.contextIcon = contextIcon;
            this.auxAction = auxAction;
            this.auxAction2 = auxAction2;

            // We add the insets here.
            int sw = searchIcon.getIconWidth();
            int cw = contextIcon == null ? 0 : contextIcon.getIconWidth();
            int rw = auxAction == null ? 0 : getAuxIcon().getIconWidth();
            int rw2 = auxAction2 == null ? 0 : getAux2Icon().getIconWidth();
            insets = new Insets(1, 1 + sw + cw, 1, 1 + rw + rw2);
        }

        private int getY(Component c, Icon icon, int y)
        {
            if (c == null || icon == null) {
                return y + 1;
            }
            // A negative baseline means the component has none. In that case the icons are drawn 1
            // pixel below y.
            int baseline = c.getBaseline(c.getWidth(), c.getHeight());
            if (baseline < 0) {
                return y + 1;
            }
            // Offset from the top inset by half the font descent.
            int bottom = baseline + c.getFontMetrics(c.getFont()).getDescent();
            int top = c instanceof JComponent ? ((JComponent)c).getInsets().top : 0;
            return top + (bottom - baseline) / 2 + 1;
        }

        /**
         * {@inheritDoc}
         */
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
        {
            Graphics2D g2 = (Graphics2D)g.create();

            // Assume default values as left and right gaps etc.:
            searchIcon.paintIcon(c, g2, x + 1, getY(c, searchIcon, y));

            if (contextIcon != null) {
                contextIcon.paintIcon(c, g2, x + searchIcon.getIconWidth() + 1, getY(c, contextIcon, y));
            }

            // Aux icons are right-aligned. The second one is drawn rightmost, directly after the
            // first.
            if (auxAction != null) {
                x = x + w - getAuxIcon().getIconWidth();
                if (auxAction2 != null) { // Make room for the second auxiliary icon:
                    x -= getAux2Icon().getIconWidth();
                }

                getAuxIcon().paintIcon(c, g2, x, getY(c, getAuxIcon(), y));

                if (auxAction2 != null) {
                    getAux2Icon().paintIcon(c, g2, x + getAuxIcon().getIconWidth(),
                        getY(c, getAux2Icon(), y));
                }
            }
            g2.dispose();
        }

        /**
         * {@inheritDoc}
         */
        public Insets getBorderInsets(Component cmpnt)
        {
            return insets;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isBorderOpaque()
        {
            return true;
        }

        private Icon getAuxIcon()
        {
            return auxAction == null ? null : (Icon)auxAction.getValue(AbstractAction.SMALL_ICON);
        }

        private Icon getAux2Icon()
        {
            return auxAction2 == null ? null : (Icon)auxAction2.getValue(AbstractAction.SMALL_ICON);
        }

    }

    private static class SearchIcon implements Icon
    {

        private final JComponent component;
        private final int w, h;
        private Icon searchDoneIcon;
        private UIRunnableIcon searchInProgressIcon;
        private int startCalls = 0;

        /**
         * Initialize
         *
         * @param searchDoneIcon
         *            Icon to show when search task is done
         * @param searchInProgressIcon
         *            Animated icon to show when search task is running
         * @param component
         *            The component the animated icon is started on and
         *            that is repainted when searching stops
         */
        public SearchIcon(Icon searchDoneIcon, UIRunnableIcon searchInProgressIcon,
                JComponent component)
        {
            this.searchDoneIcon = searchDoneIcon;
            this.searchInProgressIcon = searchInProgressIcon;
            this.component = component;
            // The size is fixed here as the larger of the two icons. The border insets therefore
            // do not change when the icons switch, and icons set later keep this size.
            w = Math.max(searchDoneIcon.getIconWidth(), searchInProgressIcon.getIconWidth());
            h = Math.max(searchDoneIcon.getIconHeight(), searchInProgressIcon.getIconHeight());
        }

        /**
         * Nested start calls are counted. The animation stops only once every start has been
         * matched by a finish.
         */
        public void setIsSearching(boolean started)
        {
            if (started) {
                startCalls++;
                if (!searchInProgressIcon.isRunning()) {
                    searchInProgressIcon.start(component);
                }
            }
            else {
                startCalls--;
                if (startCalls == 0) {
                    searchInProgressIcon.stop();
                    component.repaint();
                }
                // Extra finish or reset calls are clamped at zero, so a later start still shows
                // the animation.
                if (startCalls < 0) {
                    startCalls = 0;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            if (startCalls > 0) {
                searchInProgressIcon.paintIcon(c, g, x, y);
            }
            else {
                searchDoneIcon.paintIcon(c, g, x, y);
            }
        }

        /**
         * {@inheritDoc}
         */
        public int getIconHeight()
        {
            return h;
        }

        /**
         * {@inheritDoc}
         */
        public int getIconWidth()
        {
            return w;
        }

        public void setStaticIcon(Icon icon)
        {
            searchDoneIcon = icon;
            component.repaint();
        }

        public void setRunnableIcon(UIRunnableIcon icon)
        {
            // The animation state is carried over, so a search already in progress keeps animating
            // with the new icon.
            boolean wasRunning = searchInProgressIcon.isRunning();
            searchInProgressIcon.stop();
            searchInProgressIcon = icon;
            if (wasRunning) {
                searchInProgressIcon.start(component);
            }
        }

    }

    private final UIContextListener contextHandler = new UIContextListener()
    {
        public void contextChanged()
        {
            // With the preference on (the default), any context change closes an open popup.
            if (closeOnContextChange) {
                if (contextMenu.isVisible()) {
                    contextMenu.setVisible(false);
                }
            }
        }
    };

    private final UISearchListener searchHandler = new UISearchListener()
    {
        public void searchStarted()
        {
            searchIcon.setIsSearching(true);
        }

        public void searchFinished()
        {
            searchIcon.setIsSearching(false);
        }

        public void searchReset()
        {
            // The help string is chosen before the text is cleared, so a focused field shows no
            // hint.
            currentHelpString = searchField.hasFocus() ? "" : searchHelpString;
            // The document listener runs during this call and may call model.reset() again when
            // nothing is filtered.
            searchField.setText(""); // Which triggers the document listener.
            searchIcon.setIsSearching(false);

            currentSearch = "";
            // currentSearch was emptied on the line above, so the empty filter never counts as
            // changed. This returns true only when a context was stored, which is the only case
            // where the panel's context gets cleared.
            boolean searchWasNonEmptyButIsNowEmpty = testAndUpdateSearchParameters("", null);

            if (contextPanel != null && searchWasNonEmptyButIsNowEmpty) {
                contextPanel.clearContext();
            }
        }
    };

    private final JTextField searchField;

    private final JPopupMenu contextMenu;
    private final SearchIcon searchIcon;
    private Icon contextIcon;

    private IconBorder iconBorder;

    private UISearchModel<T> model;
    private UIContextPanel<T> contextPanel;

    private String outofFocusString = null;
    private String currentSearch = "";
    private String currentHelpString;
    private String searchHelpString = "Search...";
    private String refineSearchHelpString = "Refine search...";
    private T currentContext;
    private boolean closeOnContextChange = true;
    /**
     * The filter colour defaults to red at half alpha over the field.
     */
    private Color filterOnColor = new Color(255, 0, 0, 128), filterOffColor;

    private boolean enabled = true;

    private boolean autoSearch = true;
    private boolean selectOnFocus = true;

    private final Border defaultBorder;
    private final Timer searchTimer;
    private final Action auxAction;
    private final Action auxAction2;

    private final DocumentListener documentListener;

}
