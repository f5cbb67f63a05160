/*
 * A Swing panel for choosing one value of type T from a combo box, optionally with a none entry
 * and a new entry that enables a name field. The combo model mixes the caller's values with the
 * string sentinels "none" and "new", and both the renderer and save branch on those sentinels.
 * Subclasses supply the text and icons for none and for real values. save passes the choice to a
 * consumer as an Optional. When new is chosen it first builds the value from the trimmed name in a
 * SwingWorker, and isInputValid rejects a blank name.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public abstract class SingleUpdateUI<T> extends javax.swing.JPanel {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");
    /**
     * When present, this turns a typed name into a T. It also adds the new entry to the model and
     * makes tfNew visible.
     */
    private final Optional<Function<String, T>> creator;

    abstract String getNoSelectionText();

    abstract String getValueText(T value);

    abstract Icon getValueIcon(T value);

    /**
     * Creates new form SingleUpdateUI
     */
    public SingleUpdateUI(List<T> values, Optional<T> initialValue, boolean allowEmptyValue, Optional<Function<String, T>> creator) {
        initComponents();
        this.creator = creator;

        // The model holds none first, then the values, then new. Without an initial value,
        // DefaultComboBoxModel's first-added selection picks none if it is allowed, otherwise the
        // first value, otherwise new. A value equal to the string "none" or "new" is rendered and
        // saved as that sentinel.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        if (allowEmptyValue) {
            model.addElement("none");
        }
        values.stream().forEach(model::addElement);
        creator.ifPresent(c -> model.addElement("new"));

        combo.setModel(model);
        // This runs after the model is filled, so it replaces the default first-element selection.
        initialValue.ifPresent(combo::setSelectedItem);

        combo.setRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if ("none".equals(value)) {
                    label.setText(getNoSelectionText());
                    label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/delete.png")));
                } else if ("new".equals(value)) {
                    label.setText(langBundle.getString("SingleUpdateUI.createNew"));
                    label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/plus.png")));
                } else {
                    label.setText(getValueText((T) value));
                    label.setIcon(getValueIcon((T) value));
                }
            }
        });

        // The listener below fires only on later changes, so this reflects the starting selection.
        // For example, with no values, no none entry and a creator, new starts selected and the
        // field starts enabled.
        tfNew.setEnabled("new".equals(combo.getSelectedItem()));
        tfNew.setVisible(creator.isPresent());

        combo.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                if ("new".equals(evt.getItem())) {
                    tfNew.setEnabled(true);
                    // selectAll and the focus request are queued to run after the current
                    // selection event has been handled.
                    SwingUtilities.invokeLater(() -> {
                        tfNew.selectAll();
                        tfNew.requestFocusInWindow();

                    });
                } else {
                    tfNew.setEnabled(false);
                }
                revalidate();
                repaint();
            }
        });
    }

    public void save(Consumer<Optional<T>> consumer) {
        // The new branch calls creator.get(), which can only be reached when a creator was given,
        // because only then does the model contain new.
        if ("new".equals(combo.getSelectedItem())) {
            String name = tfNew.getText().trim();

            // The creator runs off the event thread and the consumer is called later from done, so
            // save returns before the value exists. A failure in the creator is rethrown
            // unchecked.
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
        } else if ("none".equals(combo.getSelectedItem())) {
            consumer.accept(Optional.empty());
        } else {
            consumer.accept(Optional.of((T) combo.getSelectedItem()));
        }
    }

    public boolean isInputValid() {
        // This is true when there is no creator, when new is not selected, or when the trimmed
        // name is non-empty. With new selected and a name of two spaces, it returns false.
        return !tfNew.isVisible() || !tfNew.isEnabled() || !tfNew.getText().trim().isEmpty();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        combo = new javax.swing.JComboBox<>();
        tfNew = new javax.swing.JTextField();

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(combo, 0, 272, Short.MAX_VALUE)
                    .addComponent(tfNew))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(combo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tfNew, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JComboBox combo;
    private javax.swing.JTextField tfNew;
    // End of variables declaration//GEN-END:variables
}
