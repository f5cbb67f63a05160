/*
 * Builds a panel of tri-state check boxes for a list of values and writes the user's choices back
 * to many targets through a MultiUpdateModel. The constructor reads each box's starting state from
 * model.isSet. save then calls set or unset for every target of each box that is definite, and
 * gathers the targets that report a change. The model's persist receives those targets once. When
 * a creator is given, an extra row can create a new value by name. That value is built on a worker
 * thread and set on every target before persist runs.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Panel with one tri-state check box per value, for setting or clearing values across many
 * targets at once. An optional row creates a new value by name.
 *
 * @param <T> the type of the targets
 * @param <V> the type of the values
 */
public class MultiUpdateUI<T, V> extends JPanel {

    private final List<T> targets;
    private final MultiUpdateModel<T, V> model;
    private final Optional<Function<String, V>> creator;
    /**
     * Insertion order is kept, so save goes through the values in the same order as the rows were
     * added.
     */
    private final Map<V, UIMultiValueCheckBox> controls = new LinkedHashMap<>();
    /**
     * cbCreate and tfCreate are only assigned when a creator is present. In every other case they
     * stay null.
     */
    private JCheckBox cbCreate;
    private JTextField tfCreate;

    public MultiUpdateUI(List<T> targets, List<V> values, MultiUpdateModel<T, V> model,
            Optional<Function<String, V>> creator) {
        super(new BorderLayout(0, 5));
        this.targets = targets;
        this.model = model;
        this.creator = creator;
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel content = new JPanel(new VerticalLayout());
        // A box starts selected if all targets have the value, unselected if none do, and
        // indefinite otherwise.
        for (V value : values) {
            // Both flags start true and each target clears one of them. Example: with three
            // targets and the value set on two, both flags end false and the box is indefinite.
            // With no targets, both stay true and the box starts selected.
            boolean allSelected = true;
            boolean noneSelected = true;
            for (T target : targets) {
                if (model.isSet(target, value)) {
                    noneSelected = false;
                } else {
                    allSelected = false;
                }
            }
            JPanel row = new JPanel(new HorizontalLayout());
            JLabel iconLabel = new JLabel(model.getValueIcon(value));
            iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            row.add(iconLabel);
            UIMultiValueCheckBox cb = new UIMultiValueCheckBox(model.getValueTitle(value));
            if (allSelected) {
                cb.setState(UIMultiValueCheckBox.State.SELECTED);
            } else if (noneSelected) {
                cb.setState(UIMultiValueCheckBox.State.UNSELECTED);
            } else {
                cb.setState(UIMultiValueCheckBox.State.INDEFINITE);
                cb.setToolTipText(Babel.getInstance().getString("MultiUpdateUI.differentValues"));
                // The "different values" hint is removed at the first state change, because after
                // that the box no longer shows the mixed state.
                cb.addItemListener(evt -> cb.setToolTipText(null));
            }
            controls.put(value, cb);
            row.add(cb);
            content.add(row);
        }
        creator.ifPresent(c -> {
            JLabel iconLabel = new JLabel(new HiDpiIcon(URLS.createURL("icon:t24/plus.png")));
            iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
            cbCreate = new JCheckBox(Babel.getInstance().getString("MultiUpdateUI.createNew"), false);
            tfCreate = new JTextField(30);
            tfCreate.setEnabled(false);
            // The name field can only be typed in while "create new" is ticked.
            cbCreate.addItemListener(evt -> tfCreate.setEnabled(evt.getStateChange() == ItemEvent.SELECTED));
            JPanel row = new JPanel(new HorizontalLayout());
            row.add(iconLabel);
            row.add(cbCreate);
            row.add(tfCreate);
            content.add(row);
        });
        JScrollPane scrollPane = new JScrollPane(content);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        add(scrollPane, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        buttons.add(new JButton(new AbstractAction(Babel.getInstance().getString("MultiUpdateUI.selectAll")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Select all and select none make every box definite, so save then applies it to
                // all targets, including the ones that differed before.
                setAll(UIMultiValueCheckBox.State.SELECTED);
            }
        }));
        buttons.add(new JButton(new AbstractAction(Babel.getInstance().getString("MultiUpdateUI.selectNone")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setAll(UIMultiValueCheckBox.State.UNSELECTED);
            }
        }));
        add(buttons, BorderLayout.NORTH);
    }

    /**
     * Applies the boxes to the targets and persists the targets that changed.
     */
    public void save() {
        // A set, because a target changed by several values must be persisted only once.
        Set<T> updated = new HashSet<>();
        // Indefinite boxes are left alone, so each target keeps its own setting for that value.
        controls.forEach((value, cb) -> {
            if (cb.getState() == UIMultiValueCheckBox.State.SELECTED) {
                // set or unset runs for every target. Only a target whose call returns true is
                // counted as changed.
                targets.stream().filter(t -> model.set(t, value)).forEach(updated::add);
            } else if (cb.getState() == UIMultiValueCheckBox.State.UNSELECTED) {
                targets.stream().filter(t -> model.unset(t, value)).forEach(updated::add);
            }
        });
        // Checking creator first ensures cbCreate and tfCreate are non-null here. A blank or
        // whitespace-only name creates nothing.
        if (creator.isPresent() && cbCreate.isSelected() && !tfCreate.getText().trim().isEmpty()) {
            String name = tfCreate.getText().trim();
            // The new value is created in the background and then set on every target.
            new SwingWorker<V, Void>() {
                @Override
                protected V doInBackground() throws Exception {
                    return creator.get().apply(name);
                }

                @Override
                protected void done() {
                    try {
                        V value = get();
                        // The new value is applied to every target on the event thread, after the
                        // check-box changes already gathered in updated.
                        targets.stream().filter(t -> model.set(t, value)).forEach(updated::add);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    } finally {
                        // persist runs in finally, so the check-box changes are still saved when
                        // creating or applying the new value throws.
                        model.persist(updated);
                    }
                }
            }.execute();
        } else {
            model.persist(updated);
        }
    }

    /**
     * Invalid only when "create new" is ticked with a blank name.
     */
    public boolean isInputValid() {
        // A null cbCreate means there is no create row, so the input is always valid then.
        return cbCreate == null || !cbCreate.isSelected() || !tfCreate.getText().trim().isEmpty();
    }

    private void setAll(UIMultiValueCheckBox.State state) {
        controls.values().forEach(cb -> cb.setState(state));
        // Repaint follows the state change so the boxes show their new states at once.
        repaint();
    }

    /**
     * Reads and changes the values of the targets. set and unset tell whether the target
     * changed; only changed targets are persisted.
     */
    public interface MultiUpdateModel<T, V> {

        Icon getValueIcon(V value);

        String getValueTitle(V value);

        boolean isSet(T target, V value);

        /**
         * Returns true only when the call changed the target. The same holds for unset, and save
         * relies on this to choose what to persist.
         */
        boolean set(T target, V value);

        boolean unset(T target, V value);

        void persist(Collection<T> targets);
    }
}
