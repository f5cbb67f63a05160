package se.pelrabex.mt.queries.actions;

import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Combo box of values with optional "none" and "new" entries, plus a text field for naming a new
 * value. Subclasses supply the text and icon for real values.
 *
 * @param <T> the type of the values
 */
public abstract class SingleUpdateUI<T> extends JPanel {

    /**
     * Sentinels kept in the combo model beside the values.
     */
    private static final String NONE = "none";
    private static final String NEW = "new";

    private final Optional<Function<String, T>> creator;
    private final JComboBox<Object> combo = new JComboBox<>();
    private final JTextField tfNew = new JTextField(25);

    abstract String getNoSelectionText();

    abstract String getValueText(T value);

    abstract Icon getValueIcon(T value);

    /**
     * @param allowEmptyValue whether "none" can be chosen
     * @param creator         makes a new value from a name; without one "new" is not offered
     */
    @SuppressWarnings("unchecked")
    public SingleUpdateUI(List<T> values, Optional<T> initialValue, boolean allowEmptyValue,
            Optional<Function<String, T>> creator) {
        super(new VerticalLayout(5));
        this.creator = creator;
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        if (allowEmptyValue) {
            model.addElement(NONE);
        }
        values.forEach(model::addElement);
        creator.ifPresent(c -> model.addElement(NEW));
        combo.setModel(model);
        // With no initial value the first element stays selected.
        initialValue.ifPresent(combo::setSelectedItem);
        combo.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (NONE.equals(value)) {
                    label.setText(getNoSelectionText());
                    label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/delete.png")));
                } else if (NEW.equals(value)) {
                    label.setText(Babel.getInstance().getString("SingleUpdateUI.createNew"));
                    label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/plus.png")));
                } else if (value != null) {
                    label.setText(getValueText((T) value));
                    label.setIcon(getValueIcon((T) value));
                }
            }
        });

        // The name field is shown only with a creator, and enabled only while "new" is selected.
        tfNew.setEnabled(NEW.equals(combo.getSelectedItem()));
        tfNew.setVisible(creator.isPresent());
        combo.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                boolean isNew = NEW.equals(evt.getItem());
                tfNew.setEnabled(isNew);
                if (isNew) {
                    SwingUtilities.invokeLater(() -> {
                        tfNew.selectAll();
                        tfNew.requestFocusInWindow();
                    });
                }
            }
        });
        add(combo);
        add(tfNew);
    }

    /**
     * Passes the choice to the consumer: empty for "none", the created value for "new" (later, on
     * the event thread, once created in the background), otherwise the selected value.
     */
    @SuppressWarnings("unchecked")
    public void save(Consumer<Optional<T>> consumer) {
        Object selected = combo.getSelectedItem();
        if (NEW.equals(selected)) {
            String name = tfNew.getText().trim();
            new SwingWorker<T, Void>() {
                @Override
                protected T doInBackground() throws Exception {
                    return creator.get().apply(name);
                }

                @Override
                protected void done() {
                    try {
                        consumer.accept(Optional.of(get()));
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        } else if (NONE.equals(selected) || selected == null) {
            consumer.accept(Optional.empty());
        } else {
            consumer.accept(Optional.of((T) selected));
        }
    }

    /**
     * Invalid only when "new" is chosen with a blank name.
     */
    public boolean isInputValid() {
        return !NEW.equals(combo.getSelectedItem()) || !tfNew.getText().trim().isEmpty();
    }
}
