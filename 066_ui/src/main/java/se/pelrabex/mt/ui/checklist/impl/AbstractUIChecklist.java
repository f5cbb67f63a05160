/*
 * Builds a two-part checklist panel: a chip list of selected items above a list of source items
 * loaded from a data source, with optional text filters and buttons for creating items or opening
 * a multi-selector popup. ChecklistModel loads through the data source on a shared thread pool,
 * SelectedListModel wraps that model, and the chip list and ChecklistList read from them.
 * createLayout rebuilds the layout from scratch whenever a visibility flag changes. Popups do slow
 * work in SwingWorkers and add results to the checklist model on the event thread. The pool lives
 * until dispose, which by default runs on removal from the parent.
 */
package se.pelrabex.mt.ui.checklist.impl;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.mt.ui.checklist.MultiSelector;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;
import se.pelrabex.mt.ui.checklist.UIChecklistEditor;
import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;
import se.pelrabex.mt.ui.chips.UIChiplist;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public abstract class AbstractUIChecklist<ID, T> extends JPanel {

	private static final Logger LOG = Logger.getLogger(AbstractUIChecklist.class.getName());

	private final JLabel selectedHeader = new JLabel("Selected");

	private final JLabel noSelectionLabel = new JLabel("No items selected");

	private final JTextFieldHint selectedFilter = new JTextFieldHint("Filter");

	private final UIChiplist<T> chiplist;

	private final JLabel sourceHeader = new JLabel("Source");

	private final JTextFieldHint checklistFilter = new JTextFieldHint("Filter");

	/**
	 * Background thread pool handed to ChecklistModel; shut down by dispose.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final SelectedListModel<ID, T> selectedModel;

	private final ChecklistList<ID, T> checklistList;

	private final ChecklistModel<ID, T> checklistModel;

	protected final MultiSelector<ID, T> selector;

	private final UIChecklistEditor<T> editor;

	// Properties

	private boolean showSelected;

	private boolean showSelectionFilter = true;

	private boolean showChecklistFilter = true;

	private boolean disposeOnRemove = true;

	/**
	 * True when a MultiSelector is given; the selected section then never toggles, and the layout
	 * gains a multi-select button.
	 */
	private boolean multiSelectMode;

	public AbstractUIChecklist(
			UIChecklistDataSource<ID, T> dataSource,
			UIChecklistItemViewer<T> viewer,
			UIChecklistEditor<T> editor,
			Predicate<T> removeAction) {
		this(dataSource, viewer, editor, null, removeAction);
	}

	public AbstractUIChecklist(
			UIChecklistDataSource<ID, T> dataSource,
			UIChecklistItemViewer<T> viewer,
			UIChecklistEditor<T> editor,
			MultiSelector<ID, T> selector,
			Predicate<T> removeAction) {

		// Order matters: the checklist model must exist before the selected model that wraps it,
		// and both before ChecklistList. Editor, selector and showSelected are set before
		// initComponents because createLayout reads them.
		multiSelectMode = selector != null;

		checklistModel = new ChecklistModel<>(dataSource, executor, multiSelectMode);

		ChecklistRenderer<T> renderer = new ChecklistRenderer<>(
				viewer,
				new ImageIcon(getClass().getResource("/icons/small/pencil.png")),
				new ImageIcon(getClass().getResource("/icons/small/trash.png")),
				new ImageIcon(getClass().getResource("/icons/small/delete.png")));

		selectedModel = new SelectedListModel<>(checklistModel, fn(dataSource));

		chiplist = new UIChiplist<>(selectedModel, viewer);

		checklistList = new ChecklistList<>(
				checklistModel,
				dataSource,
				renderer,
				selectedModel,
				editor,
				removeAction,
				multiSelectMode);

		this.editor = editor;
		this.selector = selector;
		// Without a selector the panel starts without the selected section; the listener below
		// turns it on once anything is selected.
		this.showSelected = !multiSelectMode;

		initComponents();

		selectedFilter.setEnabled(false);
		selectedModel.addListDataListener(new ListDataListener() {

			@Override
			public void intervalAdded(ListDataEvent arg0) {
				update();
			}

			@Override
			public void intervalRemoved(ListDataEvent arg0) {
				update();
			}

			@Override
			public void contentsChanged(ListDataEvent arg0) {
				update();
			}

			// Driven by the unfiltered size, so filtering the chips down to nothing still keeps
			// the filter enabled and the section shown.
			private void update() {
				selectedFilter.setEnabled(selectedModel.getUnfilteredSize() > 0);
				setShowSelected(selectedModel.getUnfilteredSize() > 0);
			}
		});

	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// After shutdown the executor accepts no more tasks, so a component that will be added
		// again needs setDisposeOnRemove(false).
		if (disposeOnRemove) {
			dispose();
		}
	}

	/**
	 * If set, disposes this component when it is removed from parent container. Defaults to true.
	 * 
	 * @param disposeOnRemove Whether to dispose on removal.
	 */
	public void setDisposeOnRemove(boolean disposeOnRemove) {
		this.disposeOnRemove = disposeOnRemove;
	}

	/**
	 * Shuts down the background threads of this component.
	 */
	public void dispose() {
		executor.shutdown();
	}

	public boolean isShowSelected() {
		return showSelected;
	}

	public void setShowSelected(boolean show) {
		// The empty-selection label tracks the flag in every mode. The layout is only rebuilt
		// outside multi-select mode, and only on a real change.
		noSelectionLabel.setVisible(!show);
		if (!multiSelectMode && showSelected != show) {
			showSelected = show;
			createLayout();
			revalidate();
		}
	}

	public String getSelectedTitle() {
		return selectedHeader.getText();
	}

	public void setSelectedTitle(String title) {
		selectedHeader.setText(title);
	}

	public String getChecklistTitle() {
		return sourceHeader.getText();
	}

	public void setChecklistTitle(String checklistTitle) {
		sourceHeader.setText(checklistTitle);
	}

	public void setNoSelectionText(String text) {
		noSelectionLabel.setText(text);
	}

	/**
	 * Returns the IDs of the presently selected items.
	 * 
	 * @return The IDs of the presently selected items.
	 */
	public List<ID> getSelectedIDs() {
		return selectedModel.rowsStream().map(ChecklistItem::getID).collect(Collectors.toList());
	}

	public String getSelectedFilterHint() {
		return selectedFilter.getHint();
	}

	public void setSelectedFilterHint(String selectedFilterHint) {
		selectedFilter.setHint(selectedFilterHint);
	}

	public String getChecklistFilterHint() {
		return checklistFilter.getHint();
	}

	public void setChecklistFilterHint(String checklistFilterHint) {
		checklistFilter.setHint(checklistFilterHint);
	}

	public void setSelectedFilterVisible(boolean visible) {
		// Rebuilds only on an actual change, since createLayout removes and recreates all
		// children.
		if (showSelectionFilter != visible) {
			showSelectionFilter = visible;
			createLayout();
			revalidate();
		}
	}

	public void setChecklistFilterVisible(boolean visible) {
		if (showChecklistFilter != visible) {
			showChecklistFilter = visible;
			createLayout();
			revalidate();
		}
	}

	public void addItemListener(ItemListener listener) {
		checklistModel.addItemListener(listener);
	}

	public void removeItemListener(ItemListener listener) {
		checklistModel.removeItemListener(listener);
	}

	public CompletableFuture<List<T>> getSelectedItems() {
		// One future per selected row, and the result keeps row order. allOf completes once all
		// have, so join never blocks. If any row fails, the returned future completes
		// exceptionally, and with no rows it completes at once with an empty list.
		List<CompletableFuture<T>> futures = selectedModel
				.rowsStream()
				.map(ChecklistItem::getValueAsync)
				.toList();

		@SuppressWarnings("unchecked")
		CompletableFuture<T>[] cfs = futures.toArray(new CompletableFuture[futures.size()]);
		return CompletableFuture
				.allOf(cfs)
				.thenApply(ignore -> futures
						.stream()
						.map(CompletableFuture::join)
						.collect(Collectors.toList()));
	}

	private void initComponents() {
		Font headingFont = new Font("SansSerif", Font.BOLD, 15);

		// Labels
		selectedHeader.setFont(headingFont);
		sourceHeader.setFont(headingFont);

		chiplist.setBorder(BorderFactory.createEmptyBorder());
		checklistList.setBorder(BorderFactory.createEmptyBorder());

		// Chip rows change the panel's height, so every change in the selected list triggers
		// revalidation.
		selectedModel.addListDataListener(new Revalidator());

		createLayout();

		addFilterListener(selectedFilter, filter -> selectedModel.setFilter(filter));
		addFilterListener(checklistFilter, filter -> checklistList.setFilter(filter));

		// Touching a chip removes that row from the selection.
		chiplist.addChipTouchedListener(rowIndex -> selectedModel.removeRow(rowIndex));

	}

	private class Revalidator implements ListDataListener {

		public void intervalAdded(ListDataEvent e) {
			revalidate();
		}

		public void intervalRemoved(ListDataEvent e) {
			revalidate();
		}

		public void contentsChanged(ListDataEvent e) {
			revalidate();
		}

	}

	private void createLayout() {
		// Clears every child. Buttons are recreated on each call from the current editor and
		// selector.
		removeAll();

		boolean creatable = editor != null && editor.isCreatable();

		JButton multiSelectorButton = null;
		JButton createButton = null;

		if (multiSelectMode) {
			multiSelectorButton = new JButton(new AbstractAction(
					selector.getTitle(),
					selector.getMediumIcon(false)) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					multiSelect((JButton) evt.getSource());
				}
			});
		}

		if (creatable) {
			createButton = new JButton(new AbstractAction(
					editor.getCreateText(),
					new HiDpiIcon(getClass().getResource("/icons/small/plus.png"))) {
				@Override
				public void actionPerformed(ActionEvent evt) {
					createValue((JButton) evt.getSource());
				}
			});
		}

		if (showSelected) {
			// Row constraints are assembled to match the components added below. With both filters
			// and a create button the spec is "[][][35::129][][][fill, grow, shrinkprio 200]10[]":
			// the chip list gets a height between 35 and 129 pixels, the checklist takes spare
			// space and shrinks first, and a 10-pixel gap precedes the button row.
			MigLayout layout = new MigLayout(
					"wrap 1, fill, ins 0",
					"[fill]",
					"[]" + (showSelectionFilter ? "[]" : "") + "[35::129][]"
							+ (showChecklistFilter ? "[]" : "")
							+ "[fill, grow, shrinkprio 200]"
							+ (!creatable && !multiSelectMode ? "" : "10[]"));
			setLayout(layout);

			add(selectedHeader, "");
			if (showSelectionFilter) {
				add(selectedFilter, "");
			}

			add(chiplist);
			add(sourceHeader, "");
			if (showChecklistFilter) {
				add(checklistFilter, "");
			}
			// hidemode 3 drops the label from the layout entirely while hidden, so it takes no
			// cell.
			add(noSelectionLabel, "hidemode 3, gap 0 0 30 10");
			add(checklistList, "");
			if (multiSelectMode) {
				// split puts the create button on the same row as this one; w pref! pins each
				// button to its preferred width.
				add(multiSelectorButton, "w pref!, split");
			}
			if (creatable) {
				add(createButton, "w pref!, alignx left");
			}
		} else {
			// Same scheme without the selected section: header, optional filter, growing checklist
			// and an optional button row.
			setLayout(new MigLayout(
					"wrap 1, fill, ins 0",
					"[]",
					"[]" + (showChecklistFilter ? "[]" : "")
							+ "[grow]"
							+ (!creatable && !multiSelectMode ? "" : "10[]")));

			add(sourceHeader, "");
			if (showChecklistFilter) {
				add(checklistFilter, "growx");
			}
			add(noSelectionLabel, "hidemode 3, gap 0 0 30 10");
			add(checklistList, "grow");

			if (multiSelectMode) {
				add(multiSelectorButton, "w pref!, split");
			}

			if (creatable) {
				add(createButton, "w pref!, alignx left");
			}
		}

	}

	private static DocumentListener addFilterListener(
			JTextField textField,
			Consumer<String> consumer) {
		// Debounces typing: the consumer receives the latest text once 400 ms pass without further
		// edits.
		FilterListener listener = new FilterListener(consumer);
		textField.getDocument().addDocumentListener(listener);
		return listener;
	}

	private static class FilterListener implements DocumentListener, ActionListener {

		private static final Logger LOG = Logger.getLogger(FilterListener.class.getName());

		private static final Duration TYPE_DELAY = Duration.ofMillis(400);

		private final Timer timer;

		private final Consumer<String> consumer;

		private String text;

		public FilterListener(Consumer<String> consumer) {
			// Non-repeating Swing timer, so it fires once on the event thread after the last
			// restart.
			timer = new Timer((int) TYPE_DELAY.toMillis(), this);
			this.consumer = consumer;
			timer.setRepeats(false);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			consumer.accept(text);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			documentChanged(e.getDocument());
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			documentChanged(e.getDocument());
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			documentChanged(e.getDocument());
		}

		private void documentChanged(Document doc) {
			try {
				// Captures the full text now and restarts the countdown; typing "a" then "b"
				// within 400 ms cancels the first firing and delivers only "ab".
				text = doc.getText(0, doc.getLength());
				timer.restart();
			} catch (BadLocationException ex) {
				LOG.log(Level.SEVERE, "Failed to get text from document", ex);
			}
		}

	}

	/**
	 * Adapts the data source's filter method to the predicate SelectedListModel expects.
	 */
	private BiPredicate<T, String> fn(UIChecklistDataSource<ID, T> dataSource) {
		return new BiPredicate<T, String>() {
			@Override
			public boolean test(T t, String str) {
				return dataSource.filter(t, str);
			}
		};
	}

	public void createValue(JComponent invoker) {

		Window w = SwingUtilities.getWindowAncestor(this);

		// An empty value asks the editor for a blank form for a new item. This needs a non-null
		// editor; the create button is only built when one is creatable.
		JComponent editorComponent = editor.getEditorComponent(Optional.empty());

		UIPopup popup = new UIPopup(w, true, true) {

			@Override
			protected void onConfirm() {
				// No future means the editor declined the input and nothing is added. Otherwise
				// the future is awaited off the event thread, and done() adds the result on the
				// event thread and scrolls the list to the top; a failure is rethrown unchecked
				// there.
				editor.onOk().ifPresent(future -> {
					new SwingWorker<T, Void>() {
						@Override
						protected T doInBackground() throws Exception {
							return future.get();
						}

						@Override
						protected void done() {
							try {
								checklistModel.addItem(get());
								checklistList.scrollToTop();
							} catch (ExecutionException | InterruptedException ex) {
								throw new RuntimeException(ex);
							}
						}
					}.execute();
				});
			}

			@Override
			protected boolean isInputValid() {
				return editor.isInputValid();
			}

			@Override
			protected void onCancel() {
				editor.onCancel();
			}

			// Hiding the popup by other means is treated like cancel.
			@Override
			protected void onHide() {
				editor.onCancel();
			}
		};

		// Keeps the popup open while isInputValid returns false.
		popup.setCloseOnValidationError(false);
		popup.add(editorComponent);
		// Opens centred on the invoking component.
		popup.show(invoker, invoker.getWidth() / 2, invoker.getHeight() / 2);
	}

	protected void removeSelected() {
		// Waits for all selected values off the event thread, then passes a non-empty result to
		// the selector on the event thread. Needs a non-null selector, so this is only used in
		// multi-select mode.
		new SwingWorker<List<T>, Void>() {

			@Override
			protected List<T> doInBackground() throws Exception {
				return getSelectedItems().get();
			}

			@Override
			protected void done() {
				try {
					List<T> selected = get();
					if (!selected.isEmpty()) {
						selector.removeSelected(selected);
					}
				} catch (InterruptedException | ExecutionException ex) {
					throw new RuntimeException(ex);
				}
			}

		}.execute();
	}

	public void multiSelect(JComponent invoker) {
		// Runs asynchronously, so the popup below may open before the selector has received the
		// current selection.
		removeSelected();

		Window w = SwingUtilities.getWindowAncestor(this);

		JComponent selectorComponent = selector;

		UIPopup popup = new UIPopup(w, true, true) {

			@Override
			protected void onConfirm() {

				// Reads the selector's picks in the background and adds each to the checklist
				// model on the event thread. It then clears the selector, so the next opening
				// starts empty.
				new SwingWorker<List<T>, Void>() {
					@Override
					@SuppressWarnings("unchecked")
					protected List<T> doInBackground() {
						return selector.getSelectedContent();
					}

					@Override
					protected void done() {
						try {
							for (T t : get()) {
								checklistModel.addItem(t);
							}

							selector.setNoneSelected();
							checklistList.scrollToTop();
						} catch (ExecutionException | InterruptedException ex) {
							throw new RuntimeException(ex);
						}
					}
				}.execute();
			}

			@Override
			protected boolean isInputValid() {
				return true;
			}

			@Override
			protected void onCancel() {
				// Cancelling or hiding clears the selector's picks without adding anything.
				selector.setNoneSelected();
			}

			@Override
			protected void onHide() {
				selector.setNoneSelected();
			}
		};

		popup.setCloseOnValidationError(false);
		popup.add(selectorComponent);
		// Anchored a quarter of the way across the invoker, at its top edge.
		popup.show(invoker, invoker.getWidth() / 4, 0);

	}

	/**
	 * Text field that paints a gray hint while its text is empty and the hint is not blank.
	 */
	private static class JTextFieldHint extends JTextField {

		private String hint;

		public JTextFieldHint(String hint) {
			this.hint = hint;
		}

		public String getHint() {
			return hint;
		}

		public void setHint(String hint) {
			this.hint = hint;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (getText().length() > 0) {
				return;
			}

			if (hint == null || hint.isBlank()) {
				return;
			}

			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);

			FontMetrics fm = g2.getFontMetrics();
			// Draws at x = 5 with the baseline centred: for height 30, font height 16 and ascent
			// 12 the baseline is (30 - 16) / 2 + 12 = 19.
			g.drawString(hint, 5, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
		}

	}

}
