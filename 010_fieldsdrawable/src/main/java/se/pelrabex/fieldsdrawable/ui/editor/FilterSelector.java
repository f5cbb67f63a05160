/*
 * Lets the user choose one decorator from the shared model in a combo box whose first entry, null,
 * stands for the default filter, with a pencil button that calls `edit()` and a help icon beside
 * it. When the user changes the selection, `decoratorChanged()` is called. `update()` refills the
 * list without firing that callback. The panel starts disabled, and its `setEnabled` passes the
 * state on to all three controls.
 */
package se.pelrabex.fieldsdrawable.ui.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.fieldsdrawable.ui.editor.model.Decorator;
import se.pelrabex.fieldsdrawable.ui.editor.model.DecoratorListModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIHelpIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class FilterSelector extends JPanel {

  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("UITranslations");

  private final JComboBox<Decorator> cbDecorators;
  private final JButton btnEdit;
  private final JLabel lblHelp;

  private final DecoratorListModel model;
  private Decorator selected;
  /**
   * True while `update()` refills the combo, so the selection events caused by the refill do not
   * reach `decoratorChanged`.
   */
  private boolean suppressUpdate = false;

  public FilterSelector(DecoratorListModel model) {

    this.model = model;

    // build GUI
    cbDecorators = new JComboBox<>();
    btnEdit = new JButton(new HiDpiIcon(URLS.createURL("icon:o24/pencil.png")));
    btnEdit.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    btnEdit.setBorderPainted(false);
    btnEdit.setFocusPainted(false);
    btnEdit.setOpaque(false);
    lblHelp = new UIHelpIcon(BUNDLE.getString("FilterSelector.helpTooltip"),
            "icon:t16/question.png");

    cbDecorators.setRenderer(new DecoratorCellRenderer());
    // The combo is filled before the action listener is added, so the first fill fires no
    // callback.
    update();
    cbDecorators.addActionListener(e -> {
      // Only an actual change from the last recorded item counts, so choosing the same entry again
      // does not notify; any item that is not a `Decorator` is recorded as null.
      if (!Objects.equals(selected, cbDecorators.getSelectedItem())) {
        selected = Optional.ofNullable(cbDecorators.getSelectedItem())
                .filter(d -> d instanceof Decorator)
                .map(Decorator.class::cast)
                .orElse(null);
        if (!suppressUpdate) {
          decoratorChanged();
        }
      }
    });
    btnEdit.addActionListener(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        edit();
      }
    });

    setLayout(new MigLayout("fill, insets 0", "[grow][][]"));
    add(cbDecorators, "gapbefore push, width 0:200:200");
    add(btnEdit);
    add(lblHelp);

    // Starts disabled; the owner enables it when that applies.
    setEnabled(false);
  }

  protected abstract void edit();

  protected abstract void decoratorChanged();

  /**
   * Rebuilds the combo from scratch, with the null default entry first and then the model's
   * decorators in order; the previous selection is not chosen again here.
   */
  public void update() {
    suppressUpdate = true;
    cbDecorators.removeAllItems();
    cbDecorators.addItem(null);
    model.getDecorators().forEach(cbDecorators::addItem);
    revalidate();
    repaint();
    suppressUpdate = false;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Passes the state on to the combo, the button and the help icon, so all of them follow the
    // panel.
    super.setEnabled(enabled);
    cbDecorators.setEnabled(enabled);
    btnEdit.setEnabled(enabled);
    lblHelp.setEnabled(enabled);
  }

  /**
   * Reads the combo's current item instead of the `selected` field, so the answer matches what is
   * displayed.
   */
  public Decorator getSelectedDecorator() {
    if (cbDecorators.getSelectedItem() instanceof Decorator d) {
      return d;
    }
    return null;
  }

  /**
   * Draws null as the default-filter label, a decorator as its title, and anything else as
   * "Unknown".
   */
  private static class DecoratorCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if (value == null) {
        return new JLabel(BUNDLE.getString("FilterSelector.defaultFilter"));
      }
      if (value instanceof Decorator d) {
        return new JLabel(d.getTitle());
      }
      return new JLabel("Unknown");
    }
  }
}
