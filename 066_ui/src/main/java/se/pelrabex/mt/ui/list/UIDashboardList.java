/*
 * Shows a selectable, optionally sorted list in which every row is painted by one shared panel
 * holding a title label, an optional italic workflow label below it and an optional icon on the
 * right. The renderer pulls text, icons and tooltips from the caller's functions on each paint and
 * takes every color from the color map, so the row under the mouse, selected rows and alternating
 * even and odd rows get their own colors. Mouse listeners keep the hover index and tooltip text in
 * step with the pointer. Selection changes reach the registered listeners with the lead element
 * moved to the front. Elements live in an inner model that keeps them in comparator order when a
 * comparator is given.
 */
package se.pelrabex.mt.ui.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

import se.pelrabex.mt.ui.list.UIDashboardEditableList.ColorArea;

/**
* The Dashboard list is a graphical list of objects.
* @param <T> the type of list elements.
*/
public final class UIDashboardList<T> extends JList<T> {

	/**
	 * Created by createCellRenderer, so layout, repaint and property-change calls on it do nothing
	 * while the renderer reconfigures it for each row.
	 */
	private final JLabel rendererLabelTitle;
	private final JLabel rendererLabelWorkflow;
	private final JPanel rendererPanel;
	/**
	 * The top and bottom insets of this border (5 each) are added into the row height computed by
	 * the renderer.
	 */
	private final EmptyBorder rendererPanelBorder =
		(EmptyBorder)BorderFactory.createEmptyBorder(5, 10, 5, 10);
	private final JLabel rightIconLabel;
	private final DashboardListModel listModel;
	/**
	 * Keyed by the strings handed out by addSelectionListener, so a caller can later remove
	 * exactly its own listener.
	 */
	private final Map<String, Consumer<List<T>>> selectionListeners = new HashMap<>();
	/**
	 * Captured at construction so that mouseExited can restore the shared tooltip delay after
	 * mouseEntered shortened it.
	 */
	private final int defaultTooltipDelay;
	/**
	 * Read on every paint, so a map set later through setColorMap is used from the next repaint
	 * on.
	 */
	private Function<UIDashboardEditableList.ColorArea, Color> colorMap;
	/**
	 * Index of the row under the mouse, or -1 when there is none; the renderer compares each row's
	 * index against it.
	 */
	private int hoverIndex = -1;

	/**
	* Creates a dashboard list.
	* @param initial the initial values.
	*/
	public UIDashboardList(
		List<T> initial,
		Comparator<T> comparator,
		Function<T, String> stringer,
		Function<T, String> workflowStringer,
		Function<T, Icon> iconer,
		Optional<Function<T, Icon>> rightIconer,
		Function<T, String> tooltipper,
		Function<UIDashboardEditableList.ColorArea, Color> cm
	) {
		// Assigned before the renderer is installed, because the renderer reads it on each call.
		colorMap = cm;
		this.rendererLabelTitle = createCellRenderer();
		this.rendererLabelWorkflow = createCellRenderer();
		this.defaultTooltipDelay = ToolTipManager.sharedInstance().getInitialDelay();

		// Setup renderer panel
		rendererPanel = new JPanel(new BorderLayout());
		// Transparent so that the labels, which report themselves opaque, supply the row
		// background.
		rendererPanel.setOpaque(false);
		rendererPanel.add(rendererLabelTitle, BorderLayout.CENTER);
		rendererPanel.add(rendererLabelWorkflow, BorderLayout.SOUTH);
		rendererPanel.setBorder(rendererPanelBorder);

		// Add a label for the right icon
		rightIconLabel = new JLabel("");
		rendererPanel.add(rightIconLabel, BorderLayout.EAST);

		// Setup the list
		this.setVisibleRowCount(0);
		this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// One panel instance is returned for every row, so each call must reset all text, icons,
		// colors and sizes, or values left over from the previously painted row would show.
		this.setCellRenderer((list, value, index, isSelected, hasFocus) -> {

			String title = stringer.apply(value);
			// An empty title becomes a single space, so the label keeps one line of height rather
			// than collapsing to zero.
			rendererLabelTitle.setText(title.isEmpty() ? " " : title);
			String workflowText = workflowStringer.apply(value);
			if (workflowText.isEmpty()) {
				// With no workflow text the label is taken off the panel, so the row is only as
				// tall as the title.
				rendererPanel.remove(rendererLabelWorkflow);
			} else {
				// The label may have been removed while rendering a previous row
				if (rendererLabelWorkflow.getParent() != rendererPanel) {
					rendererPanel.add(rendererLabelWorkflow, BorderLayout.SOUTH);
				}
				rendererLabelWorkflow.setText(workflowText);
				rendererLabelWorkflow.setFont(rendererLabelWorkflow.getFont().deriveFont(Font.ITALIC));
			}

			// Only the icon function may be null; with no function the icon set for an earlier row
			// is left on the label.
			if (iconer != null) {
				Icon icon = iconer.apply(value);
				rendererLabelTitle.setIcon(icon);
			}

			// Sets the list's own tooltip for the row being painted; mouseMoved overwrites it with
			// the tooltip of the row under the pointer.
			String tooltip = tooltipper.apply(value);
			this.setToolTipText(tooltip);

			Color background;
			Color foreground;
			// Hover colors take precedence over selection colors while the list is enabled; a
			// disabled list never shows the hover colors.
			if (hoverIndex == index && isEnabled()) {
				background = colorMap.apply(ColorArea.HOVER_ROW_BG);
				foreground = colorMap.apply(ColorArea.HOVER_ROW_FG);
			} else {
				// Row parity picks the stripe color, for example row 0 takes EVEN_ROW_BG and row 3
				// takes ODD_ROW_BG.
				background = isSelected
					? colorMap.apply(ColorArea.SELECTED_ROW_BG)
					: colorMap.apply(index % 2 == 0 ? ColorArea.EVEN_ROW_BG : ColorArea.ODD_ROW_BG);
				foreground = isSelected
					? colorMap.apply(ColorArea.SELECTED_ROW_FG)
					: colorMap.apply(index % 2 == 0 ? ColorArea.EVEN_ROW_FG : ColorArea.ODD_ROW_FG);
			}
			rendererLabelTitle.setBackground(background);
			rendererLabelWorkflow.setBackground(background);
			// A disabled list keeps the computed background but paints all text in
			// DISABLED_TEXT_FG.
			if (this.isEnabled()) {
				rendererLabelTitle.setForeground(foreground);
				rendererLabelWorkflow.setForeground(foreground);
			} else {
				rendererLabelTitle.setForeground(colorMap.apply(ColorArea.DISABLED_TEXT_FG));
				rendererLabelWorkflow.setForeground(colorMap.apply(ColorArea.DISABLED_TEXT_FG));
			}

			// Add the right icon
			rightIconLabel.setIcon(rightIconer.map(f -> f.apply(value)).orElse(null));

			// In vertical orientation every row spans the full list width; its height is title
			// plus workflow plus 10 border pixels, for example 16 + 14 + 5 + 5 = 40.
			if (this.getLayoutOrientation() == JList.VERTICAL) {
				Dimension titleDimension = rendererLabelTitle.getPreferredSize();
				Dimension titleWorkflow = workflowText.isEmpty()
					? new Dimension(0, 0)
					: rendererLabelWorkflow.getPreferredSize();
				Dimension max = new Dimension();
				max.width = this.getWidth();
				max.height =
					titleDimension.height +
					titleWorkflow.height +
					rendererPanelBorder.getBorderInsets().top +
					rendererPanelBorder.getBorderInsets().bottom;
				rendererPanel.setPreferredSize(max);
			}

			return rendererPanel;
		});

		// Add a selection listener
		this.getSelectionModel().addListSelectionListener(event -> {
			// Listeners are called only once the selection has settled, not during a drag that is
			// still adjusting it.
			if (!event.getValueIsAdjusting()) {

				// The list selection listener should ensure that the lead selection, if selected,
				// always appears to be the first element in the list.

				List<T> ts = new ArrayList<>(this.getSelectedValuesList());
				// The lead index can name an unselected row or be -1, so the element is moved only
				// when it is in range and actually selected; for example, a selection of [A, B, C]
				// with C as lead becomes [C, A, B].
				int lead = this.getLeadSelectionIndex();
				if (lead >= 0 && lead < this.getModel().getSize()) { // The lead selection index is valid
					T leadElement = this.getModel().getElementAt(lead);
					if (ts.contains(leadElement)) {
						ts.remove(leadElement);
						ts.add(0, leadElement);
					}
				}

				// Every listener receives the same list instance.
				selectionListeners.values().forEach(consumer -> consumer.accept(ts));
			}
		});

		// Highlight the mouse-hovering row
		this.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
			}
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				int idx = UIDashboardList.this.locationToIndex(p);
				// locationToIndex returns the closest row even below the last one, so the point is
				// also tested against that row's bounds before it counts as a hover.
				if (idx != -1) {
					Rectangle bounds = UIDashboardList.this.getCellBounds(idx, idx);
					if (bounds.contains(p)) {
						setHoverIndex(idx);
						T element = UIDashboardList.this.getElementAt(idx);
						String tooltipText = tooltipper.apply(element);
						// An empty tooltip is turned into null, which removes the tooltip instead
						// of showing an empty one.
						tooltipText = tooltipText != null && tooltipText.isEmpty() ? null : tooltipText;
						UIDashboardList.this.setToolTipText(tooltipText);
					} else {
						setHoverIndex(-1);
						UIDashboardList.this.setToolTipText(null);
					}
				} else {
					setHoverIndex(-1);
					UIDashboardList.this.setToolTipText(null);
				}
			}
		});
		this.addMouseListener(new MouseAdapter() {
			// The initial delay belongs to the shared ToolTipManager, so it is shortened only
			// while the pointer is inside this list and restored when it leaves.
			public void mouseEntered(MouseEvent e) {
				ToolTipManager.sharedInstance().setInitialDelay(500);
			}
			// Leaving the list clears the hover highlight, since no further mouseMoved events will
			// arrive.
			public void mouseExited(MouseEvent e) {
				setHoverIndex(-1);
				ToolTipManager.sharedInstance().setInitialDelay(defaultTooltipDelay);
			}
		});

		// Setup the model
		listModel = new DashboardListModel(comparator);
		// The model is installed before the initial elements are added, so the add notification
		// reaches the list.
		this.setModel(listModel);
		listModel.addElements(initial);
	}

	/**
	 * Walks a fresh copy of the elements using equals and returns the first matching position, or
	 * -1.
	 */
	public int indexOf(T t) {
		int i = 0;
		for (T element : this.getElements()) {
			if (element.equals(t)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public T getElementAt(int row) {
		return listModel.getElementAt(row);
	}

	/**
	 * Keys start at the map size plus one and count up until one is unused; with keys "1" and "2"
	 * present and "1" removed, the size is 1, so "2" is tried, found taken, and "3" is returned.
	 */
	public final String addSelectionListener(Consumer<List<T>> c) {
		Objects.requireNonNull(c, "The selection listener cannot be null.");
		int unique = selectionListeners.size();
		String key = Integer.toString(++unique);
		while (selectionListeners.containsKey(key)) {
			key = Integer.toString(++unique);
		}
		this.selectionListeners.put(key, c);
		return key;
	}

	/**
	 * Returns false when the key is unknown or was already removed.
	 */
	public boolean removeSelectionListener(String key) {
		return this.selectionListeners.remove(key) != null;
	}

	public void addElement(T element) {
		listModel.addElement(element);
	}

	public void addElements(Collection<T> elements) {
		listModel.addElements(elements);
	}

	/**
	 * Removes only the first element equal to the argument.
	 */
	public boolean removeElement(T element) {
		return listModel.removeElement(element);
	}

	public T removeAt(int index) {
		return listModel.remove(index);
	}

	/**
	 * Returns a new list, so changing it does not affect the model.
	 */
	public List<T> getElements() {
		List<T> result = new ArrayList<>();
		for (int i = 0; i < listModel.getSize(); ++i) {
			result.add(listModel.getElementAt(i));
		}
		return result;
	}

	public void clear() {
		listModel.clear();
	}

	public int getElementCount() {
		return listModel.getSize();
	}

	/**
	 * Repaints only when the hover row really changes, so every mouse move within one row does not
	 * trigger a repaint.
	 */
	private void setHoverIndex(int index) {
		if (hoverIndex != index) {
			hoverIndex = index;
			this.repaint();
		}
	}

	/**
	 * Each returned label reports itself opaque so that its background color is painted.
	 */
	private static JLabel createCellRenderer() {
		// The layout, repaint and property change methods are not needed
		// by a cell renderer, so they are turned into no-ops.
		return new JLabel() {
			@Override public void validate() {
			}
			@Override public void invalidate() {
			}
			@Override public void revalidate() {
			}
			@Override public void repaint() {
			}
			@Override public boolean isOpaque() {
				 return true;
			}
			@Override public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
			}
			@Override public void firePropertyChange(String propertyName, byte oldValue, byte newValue) {
			}
			@Override public void firePropertyChange(String propertyName, char oldValue, char newValue) {
			}
			@Override public void firePropertyChange(String propertyName, double oldValue, double newValue) {
			}
			@Override public void firePropertyChange(String propertyName, float oldValue, float newValue) {
			}
			@Override public void firePropertyChange(String propertyName, int oldValue, int newValue) {
			}
			@Override public void firePropertyChange(String propertyName, long oldValue, long newValue) {
			}
			@Override public void firePropertyChange(String propertyName, short oldValue, short newValue) {
			}
			@Override protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue) throws PropertyVetoException {
			}
		};
	}

	/**
	 * Does not repaint; the new colors appear on the list's next repaint.
	 */
	void setColorMap(Function<UIDashboardEditableList.ColorArea, Color> colorMap) {
		this.colorMap = colorMap;
	}

	/**
	 * Keeps the elements sorted whenever a comparator is given, and otherwise keeps them in
	 * insertion order.
	 */
	private class DashboardListModel extends AbstractListModel {

		private final ArrayList<T> model = new ArrayList<>();
		private final Comparator<T> comparator;

		public DashboardListModel(Comparator<T> comparator) {
			this.comparator = comparator;
		}

		public int getSize() {
			return model.size();
		}

		public T getElementAt(int index) {
			return model.get(index);
		}

		/**
		 * Without a comparator the element is appended, so the added index is the old size.
		 */
		public void addElement(T element) {
			int insertionPoint = model.size();
			if (comparator != null) {
				// A negative result encodes the insertion point as -(point) - 1; in [1, 3, 5] with
				// natural order, searching for 4 returns -3, which becomes index 2.
				insertionPoint = Collections.binarySearch(model, element, comparator);
				if (insertionPoint < 0) {
					insertionPoint = -(insertionPoint + 1);
				}
				// The element is appended and the whole list re-sorted, so it lands at the index
				// reported above.
				model.add(element);
				model.sort(comparator);
			} else {
				model.add(element);
			}
			// A single-index notification, even though the re-sort may have moved other elements.
			this.fireIntervalAdded(this, insertionPoint, insertionPoint);
		}

		/**
		 * Re-sorts everything after appending, so the added-range notification covers the whole
		 * list rather than only the new elements.
		 */
		public void addElements(Collection<T> elements) {
			model.addAll(elements);
			if (comparator != null) {
				model.sort(comparator);
			}
			// An empty model sends no notification, since an interval from 0 to -1 would not be
			// valid.
			if (!model.isEmpty()) {
				this.fireIntervalAdded(this, 0, model.size() - 1);
			}
		}

		/**
		 * The size is read before clearing so that the removed interval covers every former
		 * element.
		 */
		public void clear() {
			int size = this.getSize();
			model.clear();
			if (size > 0) {
				this.fireIntervalRemoved(this, 0, size - 1);
			}
		}

		public T remove(int index) {
			T obj = model.remove(index);
			this.fireIntervalRemoved(this, index, index);
			return obj;
		}

		public boolean removeElement(T element) {
			// The index is looked up first because the notification needs the position the element
			// had before it was removed.
			int index = model.indexOf(element);
			boolean removed = model.remove(element);
			if (removed) {
				this.fireIntervalRemoved(this, index, index);
			}
			return removed;
		}

	}

}
