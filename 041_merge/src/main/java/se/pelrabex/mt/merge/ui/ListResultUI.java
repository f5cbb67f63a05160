/*
 * List form of BasicResultUI. The result panel is a ListValueUI whose getCurrentValue follows
 * keepExisting, so it lists the items of whichever list the merge will keep.
 */
package se.pelrabex.mt.merge.ui;

import java.util.List;

import javax.swing.JPanel;

import se.pelrabex.mt.merge.diff.ListDifference;

public class ListResultUI extends BasicResultUI {

	public ListResultUI(ListDifference difference) {
		super(difference);
	}
	
	@Override
	public ListDifference getDifference() {
		return (ListDifference) super.getDifference();
	}

	@Override
	public JPanel getResultUI() {
		return new ListDifferenceUI.ListValueUI(getDifference(), false) {
			@Override
			protected List getCurrentValue() {
				return getDifference().isKeepExisting() ? getDifference().getExistingValue() : getDifference().getNewValue();
			}
		};
	}
	
}
