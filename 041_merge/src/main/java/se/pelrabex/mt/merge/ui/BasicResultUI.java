/*
 * Shows the outcome of one difference: its underlined description and icon above a single value
 * panel. The panel is a DefaultValueUI whose getCurrentValue returns the existing or new value
 * according to keepExisting. Its change listener re-reads that value, so the panel shows the value
 * the merge will use.
 */
package se.pelrabex.mt.merge.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import se.pelrabex.mt.merge.diff.BasicDifference;

public class BasicResultUI extends JPanel {

	// initialized in constructor
	private BasicDifference difference;
	
	// created in initComponents
	private JLabel lblDescription;
	private JPanel pnlContent;
	
	public BasicResultUI(BasicDifference difference) {
		this.difference = difference;
		initComponents();

		lblDescription.setOpaque(false);
		// Replaces the placeholder text set in initComponents.
		lblDescription.setText("<html><center><u>" + difference.getDescription() + "</u></center></html>");
		lblDescription.setIcon(difference.getIcon());
		
		pnlContent.setOpaque(false);
		// Swaps the GridLayout from initComponents for BorderLayout. The single result panel,
		// added without a constraint, then goes to the center and fills the area.
		pnlContent.setLayout(new BorderLayout());
		pnlContent.add(getResultUI());
	}
	
	public BasicDifference getDifference() {
		return difference;
	}


	public JPanel getResultUI() {
		// The false flag only affects isStriped, which is therefore true only while the new value
		// is kept. The shown value comes from the override below.
		return new BasicDifferenceUI.DefaultValueUI(getDifference(), false) {
			@Override
			protected Object getCurrentValue() {
				return getDifference().isKeepExisting() ? getDifference().getExistingValue() : getDifference().getNewValue();
			}
		};
	}
	
	private void initComponents() {

		lblDescription = new JLabel();
		pnlContent = new JPanel();

		lblDescription.setHorizontalAlignment(SwingConstants.CENTER);
		lblDescription.setText("Description");

		pnlContent.setLayout(new GridLayout(1, 2));

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		// Both components stretch to the full width. Vertically, the description keeps its
		// preferred height and the content takes the extra space.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(pnlContent, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE)
					.addComponent(lblDescription, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(lblDescription)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);
	}

}
