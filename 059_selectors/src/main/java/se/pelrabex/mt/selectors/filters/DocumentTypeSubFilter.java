/*
 * Builds and shows a popup of key-picking filters drawn from the context's document sources, and
 * keeps the set of filters that currently narrow the documents. show builds the filters on a
 * SwingWorker background thread. Its done step then runs on the event thread and lays out one of
 * three menus, plus OK and cancel buttons drawn inside a custom menu item. Each checkbox toggle
 * writes that filter's keys at once and rebuilds activeFilters through filterUpdated, which then
 * runs the onChange callback. Cancel puts back the keys saved when the menu opened. addFilter
 * reuses an active filter with the same type ID, so earlier picks reappear.
 */
package se.pelrabex.mt.selectors.filters;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.mt.selectors.Babel;
import se.pelrabex.mt.selectors.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class DocumentTypeSubFilter {

    /**
     * Default label font enlarged to 16 points, used for the single-filter heading and for every
     * checkbox.
     */
    private final Font CONTROL_FONT = new JLabel().getFont().deriveFont(16.0f);
    private final Context context;
    private final Runnable onChange;
    /**
     * Decides which filter types from the sources are offered: a type passes when a freshly
     * created filter of it reports isQuickFilter, so a type that passes has createFilter called a
     * second time when the filter is actually built.
     */
    private final Predicate<DocumentFilterType> typeFilter;

    /**
     * Filters that narrow documents after the last update; only filterUpdated fills it, with
     * filters whose isFiltering is true, and reset empties it. addFilter searches it so that
     * reopening the popup edits these same instances.
     */
    private final Set<DocumentFilter> activeFilters = new HashSet<>();

    public DocumentTypeSubFilter(Context context, Runnable onChange) {
        this.context = context;
        this.typeFilter = type -> type.createFilter().isQuickFilter();
        this.onChange = onChange;
    }

    public Set<DocumentFilter> getActiveFilters() {
        // A read-only view over the live set, so later updates show through to a caller that keeps
        // the returned set.
        return Collections.unmodifiableSet(activeFilters);
    }

    public boolean isFiltering() {
        return !activeFilters.isEmpty();
    }

    /**
     * Whether the active filters pick the no-type entry, the document type with ID -1.
     */
    public boolean isFilterOnNoType() {
        return selectedTypeKeys().anyMatch(type -> type.getID() == -1);
    }

    /**
     * The document types the active filters pick, without the no-type entry.
     */
    public List<MTDocumentTypeHeader> getSelectedTypes() {
        return selectedTypeKeys().filter(type -> type.getID() != -1).collect(Collectors.toList());
    }

    /**
     * Flattens the selected keys of every active filter and keeps only document type headers, so
     * keys of any other class drop out; a header picked in two filters appears twice.
     */
    private Stream<MTDocumentTypeHeader> selectedTypeKeys() {
        return activeFilters.stream()
                .flatMap(filter -> filter.getSelectedKeys().stream())
                .filter(MTDocumentTypeHeader.class::isInstance)
                .map(MTDocumentTypeHeader.class::cast);
    }

    /**
     * Notifies only when something was active, so resetting an empty filter fires no change; the
     * filter instances keep their own selected keys, but the next show no longer finds them in
     * activeFilters.
     */
    public void reset() {
        if (isFiltering()) {
            activeFilters.clear();
            onChange.run();
        }
    }

    /**
     * Returns at once because the filters are built on a worker thread; the popup appears at p,
     * relative to invoker, once done runs.
     */
    public void show(Component invoker, Point p) {
        new SwingWorker<List<DocumentFilter>, Void>() {
            @Override
            protected List<DocumentFilter> doInBackground() throws Exception {
                final var filters = new ArrayList<DocumentFilter>();
                // The source filter is offered only with two or more sources, where picking among
                // them can narrow the result.
                if (context.getDocumentSources().size() > 1) {
                    addFilter(new SourceFilter(context.getDocumentSources()), filters);
                }
                // Filters are listed in source order and, within a source, in the order its filter
                // types come back.
                context.getDocumentSources().stream()
                        .flatMap(e -> e.getFilterTypes().stream())
                        .filter(typeFilter)
                        .forEach(type -> {
                            final var filter = type.createFilter();
                            addFilter(filter, filters);
                        });
                return filters;
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a failure from doInBackground as ExecutionException, which is
                    // wrapped below in an unchecked exception thrown on the event thread.
                    final var filters = get();
                    // Snapshot of each filter's keys at the moment the popup opens, keyed by
                    // instance identity so filters that compare equal keep separate snapshots;
                    // cancel replays it.
                    final var selectedKeys = new IdentityHashMap<DocumentFilter, List<Object>>();
                    filters.forEach(filter -> selectedKeys.put(filter, new ArrayList<>(filter.getSelectedKeys())));
                    final var menu = new JPopupMenu();
                    // No filters gives a do-nothing entry, one filter gives its checkbox list
                    // inline with a heading, and several give one submenu each plus a clear item.
                    if (filters.isEmpty()) {
                        menu.add(emptyAction());
                    } else if (filters.size() == 1) {
                        menu.add(filterKeyMenuItems(filters.get(0), true, () -> filterUpdated(filters)));
                    } else {
                        filters.forEach(filter -> menu.add(filterMenu(filter, () -> filterUpdated(filters))));
                        final String clearTitle = Babel.getInstance().getString("DocumentTypeSubFilter.clear");
                        final var clearAction = new AbstractAction(clearTitle, new HiDpiIcon(URLS.createURL("icon:t24/funnel_delete.png"))) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Clears activeFilters and notifies, but leaves each filter's own
                                // selected keys as they were.
                                reset();
                            }
                        };
                        menu.add(new JMenuItem(clearAction));
                    }

                    // The restore step is stored on the popup under this class as key, because
                    // createButtons only receives the popup; it puts back every snapshot and then
                    // recomputes activeFilters.
                    menu.putClientProperty(DocumentTypeSubFilter.class, (Runnable) () -> {
                        selectedKeys.forEach(DocumentFilter::setSelectedKeys);
                        filterUpdated(filters);
                    });
                    // Added last so the button row sits at the bottom of the popup.
                    menu.add(createButtons(menu));
                    menu.show(invoker, p.x, p.y);
                } catch (ExecutionException | InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Rebuilds activeFilters from scratch out of the filters in this popup, keeping only those
     * still filtering, so a filter whose last key was unticked drops out, as does any filter not
     * in this list.
     */
    private void filterUpdated(List<DocumentFilter> filters) {
        activeFilters.clear();
        filters.stream()
                .filter(DocumentFilter::isFiltering)
                .forEach(activeFilters::add);
        onChange.run();
    }

    /**
     * Builds a scrollable column with one icon and checkbox row for each available key; useHeading
     * adds the filter type's title and icon, or a default tag icon, above a separator.
     */
    private JComponent filterKeyMenuItems(DocumentFilter filter, boolean useHeading, Runnable onChange) {
        JPanel content = new JPanel(new VerticalLayout());
        JScrollPane sp = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setViewportView(content);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);

        // Working list that the checkbox listeners edit and pass whole to setSelectedKeys on every
        // toggle.
        final var selected = new ArrayList<Object>(filter.getSelectedKeys());
        final var selectedCopy = new ArrayList<Object>(filter.getSelectedKeys());

        if (useHeading) {
            final var label = new JLabel(filter.getFilterType().getTitle(),
                    filter.getFilterType().getIcon()
                            .orElse(new HiDpiIcon(URLS.createURL("icon:t24/tag.png"))), JLabel.LEADING);
            label.setFont(CONTROL_FONT);
            content.add(label);
            content.add(Box.createVerticalStrut(5));
            content.add(new JSeparator(JSeparator.HORIZONTAL));
            content.add(Box.createVerticalStrut(5));
        }

        // Wraps the existing border in padding of 5 px at the top and bottom and 10 px at the left
        // and right.
        content.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10), content.getBorder()));

        filter.getAvailableKeys().forEach(value -> {
            final var item = new JPanel(new HorizontalLayout());
            final var iconLabel = new JLabel(filter.getIcon(value));
            item.add(iconLabel);
            // The starting tick comes from contains, so it depends on available and selected keys
            // matching by equals.
            final var cb = new JCheckBox(filter.getTitle(value), selected.contains(value));
            cb.setBorder(BorderFactory.createEmptyBorder(5, 6, 5, 0));
            cb.setFont(CONTROL_FONT);
            cb.setIconTextGap(10);
            // A key is added on SELECTED and otherwise its first occurrence is removed; the full
            // list is then written back and onChange runs, so every toggle takes effect at once.
            cb.addItemListener((evt) -> {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    selected.add(value);
                } else {
                    selected.remove(value);
                }
                filter.setSelectedKeys(selected);
                onChange.run();
            });
            item.add(cb);
            content.add(item);
        });

        // Width follows the content; height is capped at 500, so 840 px of rows shows as 500 px
        // with a vertical scrollbar, while 300 px of rows stays 300 px.
        sp.setPreferredSize(new Dimension(content.getPreferredSize().width,
                Math.min(content.getPreferredSize().height, 500)));

        return sp;
    }

    /**
     * Submenu for one filter in the multi-filter layout; its checkbox list has no heading because
     * the menu title already names the type.
     */
    private JMenuItem filterMenu(DocumentFilter filter, Runnable onChange) {
        final var filterName = filter.getFilterType().getTitle();
        final var filterIcon = filter.getFilterType().getIcon()
                .orElse(new HiDpiIcon(URLS.createURL("icon:t24/tag.png")));
        final JMenu result;
        // An active filter gets a JMenu that paints the localized active label after its title.
        if (filter.isFiltering()) {
            final var activeString = Babel.getInstance().getString("DocumentTypeSubFilter.active");
            result = new JMenu(filterName) {
                @Override
                protected void paintComponent(Graphics g) {
                    final var g2 = (Graphics2D) g;
                    super.paintComponent(g2);
                    final var f = g2.getFontMetrics();
                    final int y = f.getAscent() + 5;
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setPaint(UIColorScheme.PELRABEX_GRAY_MEDIUM_DARK);
                    // x is a 45 px offset plus the title width plus a 10 px gap, so a 60 px wide
                    // title puts the label at 115; y is the font ascent plus 5.
                    g2.drawString(activeString, 45 + f.stringWidth(filterName) + 10, y);
                }
            };
        } else {
            result = new JMenu(filterName);
        }
        result.setIcon(filterIcon);
        // The extra 100 px of width leaves room for the painted active label.
        result.setPreferredSize(new Dimension(result.getPreferredSize().width + 100, result.getPreferredSize().height));
        result.add(filterKeyMenuItems(filter, false, onChange));
        return result;
    }

    /**
     * The item paints OK and cancel as two 30 px round buttons at its right edge and handles its
     * own presses. State shared by painting, mouse handling and the motion listener lives in
     * one-element arrays so the inner classes can change it.
     */
    private JComponent createButtons(JPopupMenu popup) {
        final var color = Colors.toHexString(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        final int okIconSize = 24;
        final var buttonMargin = 2;
        final var buttonSize = 30;
        final var okIcon = new HiDpiIcon(URLS.createURL("icon:t" + okIconSize + "/color1=" + color + "&color2=" + color + "/check.png"));
        final var cancelIcon = new HiDpiIcon(getClass().getResource("/icons/cancel.png"));
        // An armed flag is true only while a press that began inside that button is held, and it
        // switches the fill colour.
        final var okReallyArmed = new boolean[]{false};
        final var cancelReallyArmed = new boolean[]{false};
        final var okButtonRect = new Rectangle[]{new Rectangle()};
        final var cancelButtonRect = new Rectangle[]{new Rectangle()};
        // The point -1,-1 means no press or pointer position yet; it lies outside both rectangles.
        final var pressed = new Point[]{new Point(-1, -1)};
        final var current = new Point[]{new Point(-1, -1)};
        final var item = new JMenuItem() {
            private void paintButton(Graphics2D g2, Rectangle buttonRect, Icon icon, boolean armed) {
                // A circle is filled only while the pointer is inside the button: medium gray when
                // armed, the selection colour when only hovering.
                if (buttonRect.contains(current[0])) {
                    if (armed) {
                        g2.setPaint(UIColorScheme.PELRABEX_GRAY_MEDIUM);
                    } else {
                        g2.setPaint(UIColorScheme.PELRABEX_SELECTION);
                    }
                    final Ellipse2D circle = new Ellipse2D.Double(
                            buttonRect.x, buttonRect.y,
                            buttonRect.width, buttonRect.height);
                    g2.fill(circle);

                }
                // Centres the icon: a 30 px button at x 0 with a 24 px icon draws it at 0 + 15 -
                // 12 = 3.
                icon.paintIcon(this, g2,
                        buttonRect.x + buttonRect.width / 2 - icon.getIconWidth() / 2,
                        buttonRect.y + buttonRect.height / 2 - icon.getIconHeight() / 2
                );
            }

            @Override
            protected void paintComponent(Graphics g) {
                final var g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                g2.clearRect(0, 0, getWidth(), getHeight());

                // The rectangles are recomputed on every paint from the current width, so hit
                // tests use the last painted layout and are empty before the first paint; a width
                // of 200 puts cancel at x 168 and OK at x 138.
                cancelButtonRect[0] = new Rectangle(
                        getWidth() - buttonSize - buttonMargin,
                        0, buttonSize, buttonSize);
                paintButton(g2, cancelButtonRect[0], cancelIcon, cancelReallyArmed[0]);

                okButtonRect[0] = new Rectangle(
                        cancelButtonRect[0].x - buttonSize,
                        0, buttonSize, buttonSize
                );
                paintButton(g2, okButtonRect[0], okIcon, okReallyArmed[0]);
            }

            @Override
            public void processMouseEvent(MouseEvent e) {
                // A press records its start point and arms whichever button it hit; press and
                // release skip the superclass handling.
                if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                    current[0] = e.getPoint();
                    pressed[0] = e.getPoint();
                    okReallyArmed[0] = okButtonRect[0].contains(current[0]);
                    cancelReallyArmed[0] = cancelButtonRect[0].contains(current[0]);
                    repaint();
                } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                    // A click counts only when press and release fall in the same button; ending
                    // anywhere else just disarms both and repaints.
                    if (okButtonRect[0].contains(pressed[0]) && okButtonRect[0].contains(e.getPoint())) {
                        // OK only hides the popup. Key changes were already applied as
                        // each box was toggled.
                        popup.setVisible(false);
                    } else if (cancelButtonRect[0].contains(pressed[0]) && cancelButtonRect[0].contains(e.getPoint())) {
                        // Runs the restore step stored by show, if there is one, which puts back
                        // the opening keys and notifies before the popup closes.
                        final Object restore = popup.getClientProperty(DocumentTypeSubFilter.class);
                        if (restore instanceof Runnable) {
                            ((Runnable) restore).run();
                        }
                        popup.setVisible(false);
                    } else {
                        current[0] = e.getPoint();
                        okReallyArmed[0] = false;
                        cancelReallyArmed[0] = false;
                        repaint();
                    }
                } else {
                    // Other mouse events update the hover point, disarm both buttons and still
                    // reach the default handling.
                    current[0] = e.getPoint();
                    okReallyArmed[0] = false;
                    cancelReallyArmed[0] = false;
                    repaint();
                    super.processMouseEvent(e);
                }
            }

            @Override
            public void processMouseEvent(MouseEvent e, MenuElement[] path, MenuSelectionManager manager) {
                super.processMouseEvent(e, path, manager);
                if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                    current[0] = e.getPoint();
                    repaint();
                }
            }
        };
        item.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                current[0] = e.getPoint();
                item.repaint();
            }
        });
        // Preferred size is two buttons wide and one button plus the margin high; the item can be
        // laid out wider, which is why the button positions come from getWidth at paint time.
        item.setPreferredSize(new Dimension(buttonSize * 2, buttonSize + buttonMargin));
        return item;
    }

    /**
     * Entry shown when no filter is offered; choosing it does nothing.
     */
    private Action emptyAction() {
        return new AbstractAction(Babel.getInstance().getString("DocumentTypeSubFilter.noFilters")) {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
    }

    /**
     * Only filters edited by picking keys are offered. If an active filter has the same type ID,
     * that instance is used instead of the new one, so its current picks are shown and edited in
     * place.
     */
    private void addFilter(DocumentFilter filter, List<DocumentFilter> filters) {
        if (filter.getEditorType() == FilterEditorType.SELECTED_KEYS) {
            filters.add(activeFilters.stream()
                    .filter(active -> active.getFilterType().getID().equals(filter.getFilterType().getID()))
                    .findAny().orElse(filter));
        }
    }

    /**
     * A filter whose keys are the document sources themselves. The available keys are all sources
     * in case-insensitive title order, while the picks are kept as an unordered set.
     */
    public final class SourceFilter implements DocumentFilter {

        private final List<Object> allSources;

        private Set<Object> selectedSources = new HashSet<>();

        public SourceFilter(Collection<DocumentSource> allSources) {
            this.allSources = allSources.stream()
                    .sorted((first, second) -> first.getTitle().compareToIgnoreCase(second.getTitle()))
                    .collect(Collectors.toList());
        }

        /**
         * Casts each picked key; setSelectedKeys accepts any object, so a key that is not a
         * DocumentSource throws ClassCastException here.
         */
        public Collection<DocumentSource> getSources() {
            return selectedSources.stream()
                    .map(DocumentSource.class::cast)
                    .collect(Collectors.toList());
        }

        @Override
        public DocumentFilterType getFilterType() {
            return SOURCE_FILTER_TYPE;
        }

        public String getFilterString() {
            return null;
        }

        public String getFilterRepresentation() {
            return null;
        }

        @Override
        public boolean isFiltering() {
            return !selectedSources.isEmpty();
        }

        @Override
        public FilterEditorType getEditorType() {
            return FilterEditorType.SELECTED_KEYS;
        }

        @Override
        public List<Object> getAvailableKeys() {
            // Returns a copy, so callers cannot change the stored sorted list.
            return new ArrayList<>(allSources);
        }

        @Override
        public String getTitle(Object key) {
            return ((DocumentSource) key).getTitle();
        }

        @Override
        public Icon getIcon(Object key) {
            return new HiDpiIcon(((DocumentSource) key).getIcon());
        }

        @Override
        public List<Object> getSelectedKeys() {
            // A new list on every call, in HashSet order rather than title order.
            return new ArrayList<>(selectedSources);
        }

        @Override
        public void setSelectedKeys(List<Object> selectedKeys) {
            // Replaces the whole selection; duplicate keys collapse into one.
            selectedSources.clear();
            selectedSources.addAll(selectedKeys);
        }
    }

    /**
     * A single type shared by every SourceFilter; addFilter matches by its ID, so a SourceFilter
     * left active from an earlier popup is reused.
     */
    private static final DocumentFilterType SOURCE_FILTER_TYPE = new DocumentFilterType() {
        @Override
        public String getID() {
            return "DocumentTypeSubFilter.sources";
        }

        @Override
        public String getTitle() {
            return Babel.getInstance().getString("SourceFilter.title");
        }

        @Override
        public Optional<Icon> getIcon() {
            return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/document_empty.png")));
        }

        public DocumentSource getDocumentSource() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public DocumentFilter createFilter() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public DocumentFilter createFilter(String filterString) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    };
}
