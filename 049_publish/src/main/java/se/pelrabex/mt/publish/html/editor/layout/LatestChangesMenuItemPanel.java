/*
 * Menu item editor for a latest-changes item. load copies the item's show-results flag and the
 * number of changes into the controls, and save writes them back; the number is stored on the
 * profile's LayoutsPart rather than on the item, so every such item reads and writes one shared
 * value. The constructor builds the controls, then replaces their placeholder texts with Babel
 * strings.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.layout.LatestChangesMenuItem;
import se.pelrabex.mt.publish.html.profile.layout.LayoutsPart;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;

public class LatestChangesMenuItemPanel extends MenuItemPanel {

    /**
     * Taken from the profile at construction; it holds the change count that load and save use.
     */
    private LayoutsPart layoutsPart;
    
    public LatestChangesMenuItemPanel(HTMLProfile profile, MenuItemDialog dialog) {
	super(dialog);
	this.layoutsPart = profile.getPart(LayoutsPart.class);
	// Must run before the setText calls below, since it creates the components they use.
	initComponents();
	
	cbShowResults.setText(Babel.getInstance().getString("ListMenuItemPanel.showResults"));
	lblShowLast.setText(Babel.getInstance().getString("LastChangesMenuItem.showLast"));
	lblChanges.setText(Babel.getInstance().getString("LastChangesMenuItem.changes"));
    }
    
    @Override
    public void load(MenuItem item) {
	// The cast throws ClassCastException if this panel is given a different kind of MenuItem.
	LatestChangesMenuItem latestChangesItem = (LatestChangesMenuItem) item;
	cbShowResults.setSelected(latestChangesItem.isShowResults());
	spnNumChanges.setValue(layoutsPart.getNumLatestChanges());
    }

    @Override
    public void save(MenuItem item) {
	LatestChangesMenuItem listItem = (LatestChangesMenuItem) item;
	listItem.setShowResults(cbShowResults.isSelected());
	// The spinner model holds Integer values, so the cast holds; the model keeps the value between
	// 1 and 100.
	layoutsPart.setNumLatestChanges((Integer) spnNumChanges.getValue());
    }    
    
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        cbShowResults = new javax.swing.JCheckBox();
        spnNumChanges = new javax.swing.JSpinner();
        lblChanges = new javax.swing.JLabel();
        lblShowLast = new javax.swing.JLabel();

        cbShowResults.setText("Show results in menu");

        // Starts at 10, limited to 1 through 100, step 1.
        spnNumChanges.setModel(new javax.swing.SpinnerNumberModel(10, 1, 100, 1));

        lblChanges.setText("changes.");

        lblShowLast.setText("Show the last");

        // The checkbox sits on the first row; the second row, 18 pixels lower, holds label,
        // 65-pixel spinner and label on one baseline.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cbShowResults)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblShowLast)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(spnNumChanges, javax.swing.GroupLayout.PREFERRED_SIZE, 65, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(12, 12, 12)
                        .addComponent(lblChanges)))
                .addContainerGap(100, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbShowResults)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblShowLast)
                    .addComponent(spnNumChanges, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblChanges))
                .addContainerGap(102, Short.MAX_VALUE))
        );
    }
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JCheckBox cbShowResults;
    private javax.swing.JLabel lblChanges;
    private javax.swing.JLabel lblShowLast;
    private javax.swing.JSpinner spnNumChanges;
}
