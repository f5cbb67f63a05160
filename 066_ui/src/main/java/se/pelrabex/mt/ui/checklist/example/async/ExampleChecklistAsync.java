/*
 * Runs a demo window holding a checklist over 5000 generated subscribers. It offers a
 * multi-selector for adding several at once, a one-field editor for creating new entries and a
 * confirm dialog before removal. Item events are printed to standard output.
 */
package se.pelrabex.mt.ui.checklist.example.async;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklist;
import se.pelrabex.mt.ui.checklist.UIChecklistBasicEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistEditor;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

class ExampleChecklistAsync extends JPanel {

	private final UIChecklist<Long, DAOImpl> checklist;

	public static void main(String[] args) {
		// The look and feel is set before any component is built, and the frame is then created on
		// the event thread.
		UISwingUtils.initLAF(false);

		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame();
			frame.setSize(430, 600);
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			frame.setLocationRelativeTo(null);
			frame.setLayout(new BorderLayout());
			frame.add(new ExampleChecklistAsync(), BorderLayout.CENTER);
			frame.setVisible(true);
		});
	}

	public ExampleChecklistAsync() {

		setLayout(new BorderLayout());

		// Shared by the selector and the checklist so both work over the same items.
		AsyncDataSourceImpl dataSource = new AsyncDataSourceImpl(5000);
		ItemViewerImpl viewer = new ItemViewerImpl();
		MultiSelector<Long, DAOImpl> selector = new MultiSelector<Long, DAOImpl>(
				dataSource,
				viewer,
				"Add subscriber",
				new HiDpiIcon(getClass().getResource("/icons/small/user.png")));

		checklist = new UIChecklist<Long, DAOImpl>(
				dataSource,
				viewer,
				createEditor(),
				selector,
				this::clickedOnRemove);

		checklist.setShowSelected(true);
		checklist.setChecklistFilterVisible(false);
		checklist.setSelectedFilterVisible(false);

		checklist.setSelectedTitle("Test");
		checklist.setChecklistTitle("Lägg till prenumeranter för modellen");
		checklist.setNoSelectionText("Inga prenumeranter valda");

		// Prints each item event with its state-change code.
		checklist.addItemListener(evt -> {
			System.out.println("selected " + evt.getItem() + ", " + evt.getStateChange());
		});

		add(checklist, BorderLayout.CENTER);

	}

	/**
	 * Numbers passed to new DAOImpl for created entries; starts above the 0 to 4999 given to the
	 * generated items.
	 */
	private int nextId = 5001;

	private UIChecklistEditor<DAOImpl> createEditor() {

		return new UIChecklistBasicEditor<DAOImpl>() {

			@Override
			public List<Field<DAOImpl>> getFields(Optional<DAOImpl> value) {
				// One editable field. It shows the entity's first name, or "New subscriber" when
				// creating, writes the text back through the setter and accepts any input.
				return Arrays.asList(new Field<DAOImpl>(
						"first-name",
						"First name",
						value.map(DAOImpl::getFirstName).orElse("New subscriber"),
						(entity, name) -> entity.setFirstName(name),
						name -> true));
			}

			@Override
			public Optional<Future<DAOImpl>> onOk() {
				// Edits the entity under edit, or a fresh one for the create case. The value comes
				// back as an already completed future, or as an empty Optional when updateValues
				// returns false.
				DAOImpl item = getEntity().orElse(new DAOImpl(nextId++));
				if (updateValues(item)) {
					CompletableFuture<DAOImpl> result = new CompletableFuture<>();
					result.complete(item);
					return Optional.of(result);
				}

				return Optional.empty();
			}

			@Override
			public boolean isCreatable() {
				return true;
			}

			@Override
			public String getCreateText() {
				return "Create new subscriber";
			}
		};

	}

	private boolean clickedOnRemove(DAOImpl item) {
		// Used as the removal predicate: only a Yes answer returns true, while No, Cancel or
		// closing the dialog keep the item.
		return JOptionPane.showConfirmDialog(
				ExampleChecklistAsync.this,
				"Remove item?") == JOptionPane.YES_OPTION;
	}

}
