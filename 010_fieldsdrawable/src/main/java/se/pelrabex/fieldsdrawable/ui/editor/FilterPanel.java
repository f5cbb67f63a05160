/*
 * Shows one decorator as an item in the filter list: a header with its title, an object count, and
 * edit and remove buttons that appear while the pointer is over the panel, plus an editor section
 * holding a title field and a query builder. `startEditing` records the title, filter and query.
 * While editing, the title field and the query builder write straight into the decorator. Saving
 * copies the values and calls `filterSaved`; cancelling puts the recorded values back. Removal
 * goes through a confirmation popup and then `filterRemoved`. Built with a null decorator, the
 * panel is the "default filter" entry, with no buttons and no editor.
 */
package se.pelrabex.fieldsdrawable.ui.editor;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.fieldsdrawable.ui.editor.model.Decorator;
import se.pelrabex.fieldsdrawable.ui.editor.model.Filter;
import se.pelrabex.fieldsdrawable.ui.editor.model.FromFilter;
import se.pelrabex.fieldsdrawable.ui.editor.model.FromQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

/**
 * The {@link FilterPanel} represents a filter item in the list of filters. This
 * panel provides functions to edit a filter definition including the title.
 *
 */
public abstract class FilterPanel extends JPanel {

  /**
   * Supplies the default-filter title, the count suffixes and the delete confirmation text.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("UITranslations");

  private final JLabel lblTitle;
  private final JPanel pnlButtons;
  private final JPanel pnlEditor;
  private final JLabel lblCount;
  private final JButton btnRemove;
  private final JTextField tfTitle;

  /**
   * While editing, updatableDecorator refers to this same instance, so title and query changes are
   * written to it directly. Cancel puts back the title, filter and query kept when editing started.
   */
  private final Decorator savedDecorator;
  /**
   * Non-null only between `startEditing` and `doneEditing`; the title listener uses null here to
   * ignore text changes made outside editing.
   */
  private Decorator updatableDecorator = null;
  private String originalTitle;
  private Filter originalFilter;
  private MTQuery originalQuery;
  private QueryBuilder queryBuilder;
  private boolean editing = false;
  /**
   * Set only for panels with a decorator, and registered with the toolkit only while the panel is
   * displayable.
   */
  private AWTEventListener mouseListener = null;

  /**
   * Builds the "default filter" entry: no decorator, query builder or buttons.
   */
  public FilterPanel() {
    this(null, null, null, null, null);
  }

  public FilterPanel(Decorator decorator, QueryBuilderFactory queryBuilderFactory,
                     Collection<Type> types,
                     Collection<MTAttributeFilterType> filters,
                     Collection<MTAttributeType> attributeTypes) {

    this.savedDecorator = decorator;

    var pnlHeader = new JPanel();
    pnlButtons = new JPanel();
    pnlEditor = new JPanel();
    lblTitle = new JLabel(decorator == null
            ? BUNDLE.getString("FilterSelector.defaultFilter")
            : decorator.getTitle());
    // Shows zero with the plural suffix until the first `setCount`.
    lblCount = new JLabel("0 " + BUNDLE.getString("FilterPanel.objectCountSuffixPlural"));

    var btnEdit = createIconButton(new HiDpiIcon(URLS.createURL("icon:o16/pencil.png")));
    btnRemove = createIconButton(new HiDpiIcon(URLS.createURL("icon:o16/trash.png")));
    var btnSave = createIconButton(new HiDpiIcon(getClass().getResource("/icons/check-smaller.png")));
    var btnCancel = createIconButton(new HiDpiIcon(getClass().getResource("/icons/cancel.png")));

    // Button actions
    btnEdit.addActionListener(e -> startEditing());
    btnRemove.addActionListener(e -> removeDecorator());
    btnSave.addActionListener(e -> doneEditing(true));
    btnCancel.addActionListener(e -> doneEditing(false));

    // Layout
    pnlHeader.setLayout(new MigLayout("fill", "[][][50!]"));
    pnlHeader.add(lblTitle, "width 0:200:200");
    pnlHeader.add(lblCount, "width 100");

    // Pencil and trash buttons on cursor over
    if (decorator != null) {
      pnlButtons.setLayout(new MigLayout("insets 0"));
      pnlButtons.add(btnEdit, "cell 0 0");
      pnlButtons.add(btnRemove, "cell 1 0");
      pnlHeader.add(pnlButtons, "gapbefore push");
      pnlButtons.setVisible(false);

      // Receives every mouse event in the application, converts its point into this panel's
      // coordinates, and shows the buttons only while that point lies inside the panel; events are
      // ignored while editing so the buttons stay hidden.
      AWTEventListener l = (AWTEvent e) -> {
        if (!editing && e instanceof MouseEvent evt) {
          var origin = SwingUtilities.convertMouseEvent(evt.getComponent(), evt, this);
          pnlButtons.setVisible(contains(origin.getPoint()));
        }
      };
      mouseListener = l;
    }

    setLayout(new MigLayout("fill, insets 0"));
    add(pnlHeader, "cell 0 0, grow");

    // Editor panel
    // tfTitle is an editable title field, set text to existing title
    tfTitle = new JTextField(decorator == null
            ? BUNDLE.getString("FilterSelector.defaultFilter")
            : decorator.getTitle());
    // Typing changes the decorator only while editing, because `updatableDecorator` is null at
    // other times.
    tfTitle.getDocument().addDocumentListener(new UIDocumentAdapter() {

      @Override
      protected void onChange(DocumentEvent de) {
        Optional.ofNullable(updatableDecorator)
                .ifPresent(d -> d.setTitle(tfTitle.getText()));
      }
    });

    if (decorator != null) {

      // The decorator's filter is converted into a query using the given types, filter types and
      // attribute types, so the builder opens on the current definition.
      queryBuilder = queryBuilderFactory.createBuilder(false,
              true, true, false,
              new QueryBuilderFactory.QueryType[]{QueryBuilderFactory.QueryType.SYMBOL});
      queryBuilder.setQuery(FromFilter.fromFilter(decorator.getFilter(),
              queryBuilder, types, filters, attributeTypes));
      // On every query change, the decorator's filter is replaced by one converted back from the
      // query, and the owner is told through `filterUpdated`.
      queryBuilder.addChangeListener(le -> {
        updatableDecorator.setFilter(FromQuery.fromQuery(queryBuilder.getQuery()));
        filterUpdated();
      });

      pnlEditor.setLayout(new MigLayout("fill", "[]", "[][][]"));
      pnlEditor.add(tfTitle, "width 0:200:200, wrap");
      pnlEditor.add(queryBuilder.getBuilderUI(), "growy, width 415!, wrap");
      pnlEditor.add(btnSave, "cell 0 2, gapbefore push");
      pnlEditor.add(btnCancel, "cell 0 2");
      add(pnlEditor, "cell 0 1, grow, hidemode 3");
    }
    // Hidden until editing starts; `hidemode 3` makes the hidden editor take no space in the
    // layout.
    pnlEditor.setVisible(false);

    // Panel border
    setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
  }

  @Override
  public void addNotify() {
    super.addNotify();
    if (mouseListener != null) {
      Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener,
              AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }
  }

  @Override
  public void removeNotify() {
    if (mouseListener != null) {
      Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
    }
    // The global listener is removed before the superclass tears the panel down, matching its
    // registration in `addNotify`.
    super.removeNotify();
  }

  protected abstract void filterSaved(final Decorator decorator);

  protected abstract void filterRemoved(final Decorator decorator);

  protected abstract void filterUpdated();

  /**
   * For example, 1 gives "1 " plus the singular suffix, 0 or 5 give the plural suffix, and null
   * clears the label.
   */
  public void setCount(Integer count) {
    lblCount.setText(count == null
            ? ""
            : count + " "
            + (count == 1
            ? BUNDLE.getString("FilterPanel.objectCountSuffixSingular")
            : BUNDLE.getString("FilterPanel.objectCountSuffixPlural")));
    revalidate();
    repaint();
  }

  public Decorator getDecorator() {
    // While editing, both fields point to the same instance, so either branch returns the live
    // decorator.
    return editing ? updatableDecorator : savedDecorator;
  }

  /**
   * Needs a real decorator and its query builder, so it only applies to panels built with one.
   */
  public void startEditing() {
    editing = true;
    updatableDecorator = savedDecorator;
    originalTitle = savedDecorator.getTitle();
    originalFilter = savedDecorator.getFilter();
    originalQuery = queryBuilder.getQuery();
    pnlButtons.setVisible(false);
    pnlEditor.setVisible(true);
  }

  public void doneEditing(boolean save) {
    // Cleared first so that the hover listener reacts to mouse movement again.
    editing = false;

    if (save) {
      updateDecorator();
    } else {
      // The fields write into updatableDecorator, so the kept values are put back after them.
      tfTitle.setText(originalTitle);
      queryBuilder.setQuery(originalQuery);
      savedDecorator.setTitle(originalTitle);
      savedDecorator.setFilter(originalFilter);
    }

    // Cleared only after the restore above, so any change callbacks fired while restoring still
    // have a decorator to write to.
    updatableDecorator = null;
    pnlEditor.setVisible(false);
    // The buttons are shown right away rather than waiting for the next mouse event.
    pnlButtons.setVisible(true);
  }

  /**
   * The decorator is the same object being edited, so the copy leaves the values unchanged; the
   * useful steps are refreshing the header label and notifying the owner.
   */
  private void updateDecorator() {
    savedDecorator.setTitle(updatableDecorator.getTitle());
    savedDecorator.setFilter(updatableDecorator.getFilter());
    lblTitle.setText(savedDecorator.getTitle());
    filterSaved(savedDecorator);
  }

  private void removeDecorator() {
    // The confirmation text is a format string that receives the decorator title; only confirming
    // calls `filterRemoved`, while cancel and hide do nothing.
    var lblConfirmation = new JLabel(String.format(BUNDLE.getString("FilterPanel.deleteConfirmation"),
            savedDecorator.getTitle()));
    var confirmationPopup = new UIPopup(true, true) {
      @Override
      protected void onConfirm() {
        filterRemoved(savedDecorator);
      }

      @Override
      protected void onCancel() {
        // do nothing
      }

      @Override
      protected void onHide() {
        // do nothing
      }
    };
    confirmationPopup.setLayout(new MigLayout("insets 0 0 0 0"));
    confirmationPopup.add(lblConfirmation);
    // Opens the popup at the centre of the trash button.
    confirmationPopup.show(btnRemove, btnRemove.getWidth() / 2, btnRemove.getHeight() / 2, true);
  }

  /**
   * Makes a borderless, transparent, 16 by 16 button so that only the icon shows.
   */
  private JButton createIconButton(HiDpiIcon icon) {
    var b = new JButton(icon);
    b.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    b.setBorderPainted(false);
    b.setFocusPainted(false);
    b.setOpaque(false);
    b.setSize(16, 16);
    return b;
  }
}
