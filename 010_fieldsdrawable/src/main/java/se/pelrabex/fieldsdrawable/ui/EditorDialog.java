/*
 * Modal dialog for editing the ordered decorator filters of one symbol type, followed by a fixed
 * default filter at the bottom. The filterRows list holds the state: each FilterRow pairs a number
 * label, a FilterPanel and a draggable RowComponent. updateIndices keeps each decorator's index
 * equal to its list position, and updateView rebuilds the visible rows from that list. Match
 * counts come from a background worker whose result replaces the counts map and triggers a redraw
 * without a recount. setSymbolType must be called before adding filters, recounting or saving,
 * because those steps read symbolType's ID.
 */
package se.pelrabex.fieldsdrawable.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.fieldsdrawable.ui.editor.FilterPanel;
import se.pelrabex.fieldsdrawable.ui.editor.model.Decorator;
import se.pelrabex.fieldsdrawable.ui.editor.model.DecoratorListModel;
import se.pelrabex.fieldsdrawable.ui.editor.model.FromFilter;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dnd.RowComponent;
import se.pelrabex.mt.ui.dnd.RowContainer;

public class EditorDialog extends UIDialog {
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("UITranslations");

  private final RowContainer rowContainer;

  private final JPanel pnlNumbers;
  private final FilterPanel defaultFilterPanel;
  private final FilterNumberPanel numberForDefaultFilter;
  /**
   * Display order follows decorator indices, which updateIndices keeps equal to positions in this
   * list.
   */
  private final List<FilterRow> filterRows;

  private final DecoratorListModel model;
  private final QueryBuilderFactory queryBuilderFactory;
  private final Supplier<Collection<MTAttributeType>> attrTypeLookup;
  private final Supplier<Collection<se.pelrabex.extensions.type.Type>> typeLookup;
  private final Supplier<Collection<MTAttributeFilterType>> attributeFilters;
  /**
   * Keyed by decorator id, with the null key holding the default filter's count. HashMap accepts
   * that null key, and the worker callback replaces the whole map.
   */
  private final Map<UUID, Integer> counts = new HashMap<>();
  /**
   * Stays null until setSymbolType is called with a value; addNewFilter, updateCounts and Save
   * dereference it.
   */
  private SymbolType symbolType;

  /**
   * Only the latest worker reports results, because each new one flags the previous one as
   * cancelled.
   */
  private ElementCountUpdaterWorker elementCountUpdaterWorker;

  public EditorDialog(JFrame parent, List<Decorator> decorators, DecoratorListModel model, QueryBuilderFactory queryBuilderFactory, Supplier<Collection<MTAttributeType>> attrTypeLookup, Supplier<Collection<se.pelrabex.extensions.type.Type>> typeLookup, Supplier<Collection<MTAttributeFilterType>> attributeFilters) {
    super(parent, true);

    this.model = model;
    this.queryBuilderFactory = queryBuilderFactory;
    this.attrTypeLookup = attrTypeLookup;
    this.typeLookup = typeLookup;
    this.attributeFilters = attributeFilters;

    // Rows are created here but only placed in rowContainer by updateView, which the constructor
    // does not call.
    filterRows = createFilterRows(decorators);

    // The title is first shown with an empty symbol type name; setSymbolType fills it in.
    setTitle(String.format(BUNDLE.getString("EditorDialog.title"), ""));
    setLayout(new MigLayout("insets 15 14 15 14, width 525::, height 400::, filly, gapy 10", "[grow]", "[][grow][]"));

    JLabel lblAddFilter = new JLabel(BUNDLE.getString("EditorDialog.addNewFilter"), new ImageIcon(URLS.createURL("icon:o16/plus.png")), SwingConstants.LEADING);

    // DnD rows
    rowContainer = new RowContainer();
    // Fires after the user drags a row; reorderFilters receives the source and target positions.
    rowContainer.addRowOrderListener(this::reorderFilters);

    JPanel pnlContent = new JPanel();
    pnlContent.setLayout(new MigLayout("insets 0", "[grow]", "[]0![]"));
    pnlContent.add(rowContainer, "grow, wrap, hidemode 3");

    // create default filter panel
    defaultFilterPanel = new FilterPanel() {
      @Override protected void filterSaved(Decorator decorator) {
      }

      @Override protected void filterRemoved(Decorator decorator) {
      }

      @Override protected void filterUpdated() {
      }
    };
    pnlContent.add(defaultFilterPanel, "grow");

    // create panel for the numbering for the default filter
    numberForDefaultFilter = new FilterNumberPanel(0);
    JPanel pnlNumberContainer = new JPanel();
    pnlNumberContainer.setLayout(new MigLayout("fill, insets 0", "[grow, center]", "[]0![]"));

    // numbering
    pnlNumbers = new JPanel();
    pnlNumbers.setLayout(new MigLayout("fill, insets 0", "[grow, center]"));
    pnlNumberContainer.add(pnlNumbers, "grow, wrap, hidemode 3");

    // keep the default filter number as tall as the default filter panel
    defaultFilterPanel.addComponentListener(new ComponentAdapter() {
      @Override public void componentResized(ComponentEvent e) {
        numberForDefaultFilter.setPreferredSize(new Dimension(numberForDefaultFilter.getPreferredSize().width, defaultFilterPanel.getPreferredSize().height));
        pnlNumberContainer.revalidate();
        pnlNumberContainer.repaint();
      }
    });

    // add default filter number
    pnlNumberContainer.add(numberForDefaultFilter, "grow");

    // container for content and numbering
    JPanel pnlViewPort = new JPanel();
    // The first column is fixed at 18 pixels for the number labels, and the content takes the
    // rest.
    pnlViewPort.setLayout(new MigLayout("insets 0", "[18!][grow]", "[]"));
    pnlViewPort.add(pnlNumberContainer, "grow");
    pnlViewPort.add(pnlContent, "grow");

    // scroll pane
    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setViewportView(pnlViewPort);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.getVerticalScrollBar().setUnitIncrement(10);

    JButton btnSave = new JButton(BUNDLE.getString("EditorDialog.save"));
    JButton btnCancel = new JButton(BUNDLE.getString("EditorDialog.cancel"));

    lblAddFilter.addMouseListener(new MouseAdapter() {
      @Override public void mouseReleased(MouseEvent e) {
        addNewFilter();
      }
    });
    btnSave.addActionListener(this::btnSaveActionPerformed);
    btnCancel.addActionListener(this::btnCancelActionPerformed);

    add(lblAddFilter, "wrap");
    add(scrollPane, "split 2, grow, wrap");
    add(btnSave, "gapbefore push, split 2");
    add(btnCancel, "gapbefore 6!");
    // Pressing Enter in the dialog triggers Save.
    getRootPane().setDefaultButton(btnSave);
    pack();
  }

  public void setSymbolType(SymbolType symbolType) {
    this.symbolType = symbolType;

    if (symbolType != null) {
      // A null type keeps the current title.
      setTitle(String.format(BUNDLE.getString("EditorDialog.title"), symbolType.getName(Locale.getDefault())));
    }
  }

  public void updateDecorators(List<Decorator> decorators) {
    // The list is final, so it is refilled in place, and the view is rebuilt with a fresh count.
    filterRows.clear();
    filterRows.addAll(createFilterRows(decorators));
    updateView(true);
  }

  @Override public void dispose() {
    if (elementCountUpdaterWorker != null) {
      // Flags the running worker so that its done() discards the result instead of updating this
      // dialog.
      elementCountUpdaterWorker.cancel();
    }

    super.dispose();
  }

  private void addNewFilter() {
    // The new filter goes on top. For example, rows at indices 0 and 1 move to 1 and 2 after
    // updateIndices.
    filterRows.add(0, createFilterRow(Decorator.empty(symbolType.getID(), BUNDLE.getString("EditorDialog.newFilterTitle"))));
    updateIndices();
    updateView(true);
  }

  private void reorderFilters(int from, int to) {
    // Requests with from or to outside the list are ignored. The move is a remove then an insert:
    // in [A,B,C], from 0 to 2 gives [B,C,A].
    if (from > -1 && from < filterRows.size() && to > -1 && to <= filterRows.size()) {
      FilterRow row = filterRows.get(from);
      filterRows.remove(from);
      filterRows.add(to, row);
      updateIndices();
      updateView(true);
    }
  }

  private void updateIndices() {
    for (int i = 0; i < filterRows.size(); i++) {
      // filterRemoved removes by index and updateView sorts by index, so both depend on this
      // renumbering.
      filterRows.get(i).filterPanel().getDecorator().setIndex(i);
    }
  }

  private void updateView(boolean updateCounts) {
    // The panels are rebuilt from scratch, so components no longer in filterRows disappear.
    rowContainer.removeAll();
    pnlNumbers.removeAll();
    // Sorting by index lets lists that arrive out of order, as in updateDecorators, display by
    // index.
    filterRows.sort(Comparator.comparing(filterRow -> filterRow.filterPanel().getDecorator().getIndex()));

    // Callers pass false from the worker callback, so a finished count does not start another one.
    if (updateCounts) {
      updateCounts();
    }

    for (int i = 0; i < filterRows.size(); i++) {
      FilterRow row = filterRows.get(i);
      // A row shows a null count until the worker has delivered a value for its decorator id.
      row.filterPanel().setCount(counts.getOrDefault(row.filterPanel().getDecorator().getId(), null));
      row.numberPanel().setNumber(i + 1);
      rowContainer.add(row.rowComponent());
      pnlNumbers.add(row.numberPanel(), "grow, wrap");
    }

    // Empty containers are hidden, and hidemode 3 makes them take no space.
    rowContainer.setVisible(rowContainer.getComponentCount() != 0);
    pnlNumbers.setVisible(pnlNumbers.getComponentCount() != 0);
    defaultFilterPanel.setCount(counts.getOrDefault(null, null));
    // The default filter is always numbered after the last row, e.g. 3 when there are two rows.
    numberForDefaultFilter.setNumber(filterRows.size() + 1);
    revalidate();
    repaint();
  }

  private FilterRow createFilterRow(Decorator decorator) {
    FilterPanel filterPanel = new FilterPanel(decorator, queryBuilderFactory, typeLookup.get(), attributeFilters.get(), attrTypeLookup.get()) {
      @Override protected void filterSaved(Decorator decorator) {
        EditorDialog.this.updateView(true);
      }

      @Override protected void filterRemoved(Decorator decorator) {
        // Removal by index depends on the decorator's index matching its position in filterRows.
        EditorDialog.this.filterRows.remove(decorator.getIndex());
        EditorDialog.this.updateIndices();
        EditorDialog.this.updateView(true);
      }

      @Override protected void filterUpdated() {
        // Only the counts are refreshed; the rows are left in place until the worker's callback
        // redraws them.
        EditorDialog.this.updateCounts();
      }
    };

    RowComponent rowComponent = RowComponent.wrap(filterPanel);
    FilterNumberPanel number = new FilterNumberPanel(0);
    // Keeps each number label as tall as its row, so the numbers line up beside the filters.
    rowComponent.addComponentListener(new ComponentAdapter() {
      @Override public void componentResized(ComponentEvent e) {
        number.setPreferredSize(new Dimension(number.getPreferredSize().width, e.getComponent().getPreferredSize().height));

        pnlNumbers.revalidate();
        pnlNumbers.repaint();
      }
    });

    return new FilterRow(number, filterPanel, rowComponent);
  }

  private List<FilterRow> createFilterRows(List<Decorator> decorators) {
    List<FilterRow> result = new ArrayList<>();

    for (Decorator decorator : decorators) {
      result.add(createFilterRow(decorator));
    }

    return result;
  }

  private List<Decorator> getDecorators() {
    return filterRows.stream().map(FilterRow::filterPanel).map(FilterPanel::getDecorator).collect(Collectors.toList());
  }

  private void updateCounts() {
    if (elementCountUpdaterWorker != null) {
      elementCountUpdaterWorker.cancel();
    }

    // The lambda parameter counts shadows the field, hence this.counts. The callback passes false
    // to updateView so it does not recount.
    elementCountUpdaterWorker = new ElementCountUpdaterWorker(getDecorators(), symbolType.getID(), queryBuilderFactory, typeLookup.get(), attributeFilters.get(), attrTypeLookup.get(), counts -> {
      this.counts.clear();
      this.counts.putAll(counts);
      updateView(false);
    });
    elementCountUpdaterWorker.execute();
  }

  private void btnCancelActionPerformed(ActionEvent actionEvent) {
    dispose();
  }

  private void btnSaveActionPerformed(ActionEvent actionEvent) {
    // Decorators are handed over in the current list order, stored under the symbol type's ID.
    model.set(symbolType.getID(), getDecorators());
    dispose();
  }

  private record FilterRow(FilterNumberPanel numberPanel,
                           FilterPanel filterPanel,
                           RowComponent rowComponent) {
  }

  private static class FilterNumberPanel extends JPanel {
    private final JLabel label;

    public FilterNumberPanel(int num) {
      setLayout(new MigLayout("fill"));
      label = new JLabel(String.valueOf(num));
      add(label, "align 50% 0%, gaptop 1");
    }

    public void setNumber(int number) {
      label.setText(String.valueOf(number));
    }
  }

  /**
   * Works out, off the event thread, how many symbols each decorator claims. Each symbol is
   * counted only for the first decorator in index order that matches it, and the rest go to the
   * default filter.
   */
  private static class ElementCountUpdaterWorker extends SwingWorker<Map<UUID, Integer>, Void> {
    private final Logger LOG = Logger.getLogger(ElementCountUpdaterWorker.class.getName());

    private final List<Decorator> decorators;
    private final Decorator defaultDecorator;
    private final QueryBuilderFactory queryBuilderFactory;
    private final Collection<se.pelrabex.extensions.type.Type> types;
    private final Collection<MTAttributeFilterType> attributeFilterTypes;
    private final Collection<MTAttributeType> attributeTypes;
    private final Consumer<Map<UUID, Integer>> countsSetter;
    /**
     * Checked between decorators in doInBackground and again in done(); setting it does not
     * interrupt a query already running.
     */
    private boolean cancelled = false;

    public ElementCountUpdaterWorker(List<Decorator> decorators, String objectType, QueryBuilderFactory queryBuilderFactory, Collection<se.pelrabex.extensions.type.Type> types, Collection<MTAttributeFilterType> attributeFilterTypes, Collection<MTAttributeType> attributeTypes, Consumer<Map<UUID, Integer>> countsSetter) {
      // Copied so the sort in doInBackground does not reorder the caller's list.
      this.decorators = new ArrayList<>(decorators);
      // The default filter's decorator is built for the object type with a null title; its query
      // result is the pool that the other decorators draw from.
      this.defaultDecorator = Decorator.empty(objectType, null);
      this.queryBuilderFactory = queryBuilderFactory;
      this.types = types;
      this.attributeFilterTypes = attributeFilterTypes;
      this.attributeTypes = attributeTypes;
      this.countsSetter = countsSetter;
    }

    @Override
    protected Map<UUID, Integer> doInBackground() {
      Map<UUID, Integer> counts = new HashMap<>();

      // Precedence follows the displayed order, so the lower index claims a shared symbol.
      decorators.sort(Comparator.comparing(Decorator::getIndex));

      // handle default filter
      List<Long> allElements = new ArrayList<>(FromFilter.fromFilter(defaultDecorator.getFilter(), queryBuilderFactory.createBuilder(), types, attributeFilterTypes, attributeTypes).execute().getIDs(MTCompleteSymbol.class));

      for (Decorator decorator : decorators) {
        MTQuery mtQuery = FromFilter.fromFilter(decorator.getFilter(), queryBuilderFactory.createBuilder(), types, attributeFilterTypes, attributeTypes);

        MTQueryResult content = mtQuery.execute();
        List<Long> modelAndObjectIDs = content.getIDs(MTCompleteSymbol.class);

        // update count, only elements not already matched
        int count = (int)modelAndObjectIDs.stream().filter(allElements::contains).peek(allElements::remove).count();

        counts.put(decorator.getId(), count);

        // The check runs after each decorator's count is stored, so a cancelled worker stops early
        // with partial counts.
        if (cancelled) {
          break;
        }
      }

      // handle default case
      counts.put(null, allElements.size());

      return counts;
    }

    @Override
    protected void done() {
      // A cancelled worker's result is dropped. get() returns at once here, and an exception
      // thrown in doInBackground arrives wrapped in ExecutionException, whose cause is logged.
      if (!cancelled) {
        try {
          countsSetter.accept(get());
        } catch (ExecutionException e) {
          LOG.log(Level.WARNING, "Failed to calculate object counts for filters.", e.getCause());
        } catch (InterruptedException e) {
          LOG.log(Level.WARNING, "Failed to calculate object counts for filters.", e);
        }
      }
    }

    public void cancel() {
      cancelled = true;
    }
  }
}
