/*
 * A Swing panel that edits a many-to-many relation between targets and values using tri-state
 * checkboxes, with all reads and writes going through a MultiUpdateModel. The constructor adds one
 * checkbox per value: selected when every target has the value, unselected when none do, and
 * indefinite otherwise. It can also add a row for creating a new value by name. save() applies
 * each definite checkbox state to every target, collects the targets the model reports as changed,
 * and passes them to persist once, after any requested creation finishes. Indefinite rows leave
 * targets untouched.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIMultiValueCheckBox;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MultiUpdateUI<T,V> extends JPanel {
	
	private static final ResourceBundle langBundle = 
			ResourceBundle.getBundle("/DocumentStrings");

	private final List<T> targets;
	private final MultiUpdateModel<T, V> model;
	/**
	 * When present, the create row is built and cbCreate and tfCreate are set; otherwise both stay
	 * null.
	 */
	private final Optional<Function<String,V>> creator;

	/**
	 * Maps each value to its checkbox. As a HashMap, persistChanges visits the values in no fixed
	 * order.
	 */
	private final Map<V, UIMultiValueCheckBox> controls;

	private JCheckBox cbCreate;

	private JTextField tfCreate;

	private JButton btnSelectAll;

	private JButton btnSelectNone;

	private JPanel pnlSelection;

	private JScrollPane scrollPane;

	@SuppressWarnings("OverridableMethodCallInConstructor")
	public MultiUpdateUI(
			List<T> targets, 
			List<V> values,
			MultiUpdateModel<T,V> model, 
			Optional<Function<String,V>> creator) 
	{
		this.targets = targets;
		this.model = model;
		this.creator = creator;
		controls = new HashMap<>();
		initComponents();
		JPanel content = new JPanel(new VerticalLayout());
		scrollPane.setViewportView(content);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		// Example: with 3 targets of which 2 have the value, both flags end false and the box
		// starts INDEFINITE. With no targets, both stay true and the box starts SELECTED.
		values.stream().forEach(value -> {
			boolean allSelected = true;
			boolean noneSelected = true;
			for (T target : targets) {
				if (model.isSet(target, value)) {
					noneSelected = false;
				}
				else {
					allSelected = false;
				}
			}
			JPanel row = new JPanel(new HorizontalLayout());
			JLabel iconLabel = new JLabel(model.getValueIcon(value));
			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
			row.add(iconLabel);
			UIMultiValueCheckBox cb = new UIMultiValueCheckBox(
					model.getValueTitle(value));
			if (allSelected) {
				cb.setState(UIMultiValueCheckBox.State.SELECTED);
			}
			else if (noneSelected) {
				cb.setState(UIMultiValueCheckBox.State.UNSELECTED);
			}
			else {
				cb.setState(UIMultiValueCheckBox.State.INDEFINITE);
			}
			// The "different values" tooltip is cleared on the first state change, since the box
			// then holds a definite choice.
			if (cb.getState() == UIMultiValueCheckBox.State.INDEFINITE) {
				cb.setToolTipText(langBundle.getString("MultiUpdateUI.differentValues"));
				cb.addItemListener(evt -> cb.setToolTipText(null));
			}
			controls.put(value, cb);
			row.add(cb);
			content.add(row);
		});
		creator.ifPresent(c -> {
			JLabel iconLabel = new JLabel(new HiDpiIcon(
					URLS.createURL("icon:t24/plus.png")));
			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
			cbCreate = new JCheckBox(
					langBundle.getString("MultiUpdateUI.createNew"), 
					false);
			tfCreate = new JTextField(30);
			tfCreate.setFont(cbCreate.getFont());
			// The text field follows the checkbox for every later toggle.
			cbCreate.addItemListener(evt -> 
					tfCreate.setEnabled(evt.getStateChange() == ItemEvent.SELECTED));
			JPanel container = new JPanel(new HorizontalLayout());
			container.add(iconLabel);
			container.add(cbCreate);
			container.add(tfCreate);
			content.add(container);
		});
	}

	public void save() {
		persistChanges();
	}

	/**
	 * Input is valid when there is no create row, creation is not ticked, or the name is
	 * non-blank.
	 */
	public boolean isInputValid() {
		return cbCreate == null || !cbCreate.isSelected() || 
				!tfCreate.getText().trim().isEmpty();
	}

	private void persistChanges() {
		// A set keeps each target once, even when several values change it.
		Set<T> updatedTargets = new HashSet<>();
		for (Map.Entry<V, UIMultiValueCheckBox> entry : controls.entrySet()) {
			V value = entry.getKey();
			if (entry.getValue().getState() == UIMultiValueCheckBox.State.SELECTED) {
				for (T target : targets) {
					if (model.set(target, value)) {
						updatedTargets.add(target);
					}
				}
			}
			else if (entry.getValue().getState() == UIMultiValueCheckBox.State.UNSELECTED) {
				for (T target : targets) {
					if (model.unset(target, value)) {
						updatedTargets.add(target);
					}
				}
			}
		}
		if (creator.isPresent() && cbCreate.isSelected() && 
				!tfCreate.getText().trim().isEmpty()) 
		{
			String name = tfCreate.getText().trim();
			// The new value is created off the event thread. Persist runs in done(), after the
			// value is set on all targets when creation succeeds, so persist happens once on
			// either branch.
			new SwingWorker<V, Void>() {
				@Override
				protected V doInBackground() throws Exception {
					return creator.get().apply(name);
				}
				@Override
				protected void done() {
					try {
						// If creation fails, the finally block still persists the targets changed
						// by the checkboxes, and the exception is then rethrown on the event
						// thread.
						V value = get();
						for (T target : targets) {
							if (model.set(target, value)) {
								updatedTargets.add(target);
							}
						}
					}
					catch (Exception ex) {
						throw new RuntimeException(ex);
					}
					finally {
						model.persist(updatedTargets);
					}
				}
			}.execute();
		}
		else {
			model.persist(updatedTargets);
		}
	}

	/**
	 * Places the select-all and select-none buttons above the scroll pane; 427 and 297 are the
	 * preferred width and height in pixels.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {
		scrollPane = new JScrollPane();
		pnlSelection = new JPanel();
		btnSelectAll = new JButton();
		btnSelectNone = new JButton();

		btnSelectAll.setText(langBundle.getString("MultiUpdateUI.selectAll")); // NOI18N
		btnSelectAll.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSelectAllActionPerformed(evt);
			}
		});
		pnlSelection.add(btnSelectAll);

		btnSelectNone.setText(langBundle.getString("MultiUpdateUI.selectNone")); // NOI18N
		btnSelectNone.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSelectNoneActionPerformed(evt);
			}
		});
		pnlSelection.add(btnSelectNone);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(layout.createSequentialGroup().
				addContainerGap().
				addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
				addComponent(scrollPane).
				addComponent(pnlSelection, GroupLayout.DEFAULT_SIZE, 427, Short.MAX_VALUE)).
				addContainerGap()));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING).
				addGroup(javax.swing.GroupLayout.Alignment.TRAILING, 
						layout.createSequentialGroup().
				addContainerGap().
				addComponent(pnlSelection, GroupLayout.PREFERRED_SIZE, 
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
				addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
				addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 297, Short.MAX_VALUE).
				addContainerGap()));
	}

	/**
	 * Forces every value box to a definite state, including indefinite ones, so save then writes
	 * that value to all targets; the create row is not affected.
	 */
	private void btnSelectAllActionPerformed(ActionEvent evt) {
		controls.values().forEach(cb -> cb.setState(UIMultiValueCheckBox.State.SELECTED));
		repaint();
	}

	private void btnSelectNoneActionPerformed(ActionEvent evt) {
		controls.values().forEach(cb -> cb.setState(UIMultiValueCheckBox.State.UNSELECTED));
		repaint();
	}

	/**
	 * set and unset return whether the target actually changed, and only targets that changed
	 * reach persist.
	 */
	public interface MultiUpdateModel<T,V> {

		Icon getValueIcon(V value);
		String getValueTitle(V value);

		boolean isSet(T target, V value);
		boolean set(T target, V value);
		boolean unset(T target, V value);
		void persist(Collection<T> targets);

	}

}
