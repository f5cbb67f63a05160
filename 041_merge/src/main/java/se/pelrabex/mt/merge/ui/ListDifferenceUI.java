/*
 * Variant of BasicDifferenceUI for ListDifference, whose values are lists: each side shows one
 * label per list item instead of a single label. The base constructor calls the overridden
 * value-panel factories, so the ListValueUI panels are built before this constructor's body runs.
 */
package se.pelrabex.mt.merge.ui;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.mt.merge.Babel;
import se.pelrabex.mt.merge.diff.ListDifference;
import se.pelrabex.mt.ui.UIStripedPanel;

public class ListDifferenceUI extends BasicDifferenceUI {

	public ListDifferenceUI(ListDifference difference) {
		super(difference);
	}
	
	@Override
	public JPanel getExistingValueUI() {
		return new ListValueUI(getDifference(), true);
	}
	
	@Override
	public JPanel getNewValueUI() {
		return new ListValueUI(getDifference(), false);
	}
	
	/**
	 * The cast holds because the only constructor takes a ListDifference.
	 */
	@Override
	public ListDifference getDifference() {
		return (ListDifference) super.getDifference();
	}

	/**
	 * Rebuilds its labels on each change event; existing true shows the existing list, and false
	 * shows the new one.
	 */
	public static class ListValueUI extends UIStripedPanel {

		private boolean existing;
		private ListDifference diff;
		
		public ListValueUI(ListDifference diff, boolean existing) {
			this.diff = diff;
			this.existing = existing;
			
			setOpaque(false);
			setLayout(new VerticalLayout());
			
			updateState();

			diff.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateState();
				}
			});
		}

		protected boolean isStriped() {
			return existing == diff.isKeepExisting();
		}
		
		protected List getCurrentValue() {
			if (existing) {
				return diff.getExistingValue();
			} else {
				return diff.getNewValue();
			}
		}
		
		private void updateState() {
			List value = getCurrentValue();
			
			// All labels are rebuilt each time. revalidate is needed because the number of
			// children can change, and an empty list leaves the panel empty.
			removeAll();
			
			if (!value.isEmpty()) {
				boolean first = true;
				for (Object item : value) {
					addLabel(item, first);
					first = false;
				}
			}
			
			revalidate();
			repaint();
		}

		private void addLabel(Object item, boolean first) {
			JLabel label = new JLabel();
			// Only the first label gets a 10-pixel top gap, so the items below it sit close
			// together.
			label.setBorder(BorderFactory.createEmptyBorder(
					first ? 10 : 0,
					10, 0, 0));
			label.setOpaque(false);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			// A null item shows the localized empty-list text.
			if (item == null) {
				label.setText(Babel.getInstance().getString("Difference.emptyList"));
				label.setIcon(null);
			} else {
				// String.valueOf turns a null item text into "null"; the text is escaped before it
				// goes into HTML.
				label.setText("<html><center>" + escapeHtml(String.valueOf(diff.getStringForItem(item))) + "</center></html>");
			}
			add(label);
		}

		/**
		 * & must be replaced first, or the & of the added entities would be escaped again; for
		 * example, "<" becomes "&lt;", not "&amp;lt;".
		 */
		private static String escapeHtml(String text) {
			return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		
	}
}
