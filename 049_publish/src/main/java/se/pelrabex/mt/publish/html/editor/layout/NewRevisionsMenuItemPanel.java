/*
 * Edits a menu item that lists new revisions, in one of two modes: a number of recent days or a
 * fixed start date. The constructor builds the form and sets localized texts. load copies state
 * into the controls and save copies it back. Only the show-results flag is stored on the menu item
 * itself. The mode, day count and date are read from and written into the object returned by the
 * LayoutsPart's getNewRevisions, not into the item.
 */
package se.pelrabex.mt.publish.html.editor.layout;

import java.text.DateFormat;
import java.util.Date;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.layout.LayoutsPart;
import se.pelrabex.mt.publish.html.profile.layout.MenuItem;
import se.pelrabex.mt.publish.html.profile.layout.NewRevisionsMenuItem;

public class NewRevisionsMenuItemPanel extends MenuItemPanel {

    /**
     * Layouts part of the profile, fetched once in the constructor; load and save both go through
     * it for the revision window settings.
     */
    private LayoutsPart layoutsPart;

    public NewRevisionsMenuItemPanel(HTMLProfile profile, MenuItemDialog dialog) {
        super(dialog);
        layoutsPart = profile.getPart(LayoutsPart.class);
        initComponents();
        cbShowResults.setText(Babel.getInstance().getString("ListMenuItemPanel.showResults"));
        lblShowNewRevisions.setText(Babel.getInstance().getString("NewRevisionsMenuItemPanel.showNewRevisions"));
        rbDays.setText(Babel.getInstance().getString("NewRevisionsMenuItemPanel.fromTheLast"));
        lblDays.setText(Babel.getInstance().getString("NewRevisionsMenuItemPanel.days"));
        rbDate.setText(Babel.getInstance().getString("NewRevisionsMenuItemPanel.since"));
        // The picker uses the short locale date format and starts at today, so it shows a date
        // even when load leaves the panel in days mode.
        datePicker.setFormats(new DateFormat[]{DateFormat.getDateInstance(DateFormat.SHORT)});
        datePicker.setDate(new Date());
    }

    @Override
    public void load(MenuItem item) {
        // The dialog must pass a NewRevisionsMenuItem; any other MenuItem type throws
        // ClassCastException at this cast.
        NewRevisionsMenuItem newRevisionsItem = (NewRevisionsMenuItem) item;
        cbShowResults.setSelected(newRevisionsItem.isShowResults());
        LayoutsPart.NewRevisions nr = layoutsPart.getNewRevisions();
        // Any type other than "numdays" is treated as date mode. In days mode no radio button is
        // set here because initComponents already selects rbDays.
        if (nr.type.equals("numdays")) {
            spnDays.setValue(nr.numDays);
        } else {
            rbDate.setSelected(true);
            datePicker.setDate(nr.sinceDate);
        }
    }

    @Override
    public void save(MenuItem item) {
        NewRevisionsMenuItem newRevisionsItem = (NewRevisionsMenuItem) item;
        newRevisionsItem.setShowResults(cbShowResults.isSelected());
        LayoutsPart.NewRevisions nr = layoutsPart.getNewRevisions();
        // The button group lets only one mode button be selected, and rbDays starts selected, so
        // the else branch means date mode. Only the field for the chosen mode is overwritten; the
        // other field keeps its earlier value.
        if (rbDays.isSelected()) {
            nr.type = "numdays";
            // The cast holds because the spinner's number model is built from Integer values.
            nr.numDays = (Integer) spnDays.getValue();
        } else {
            nr.type = "sincedate";
            nr.sinceDate = datePicker.getDate();
        }
    }

    /**
     * Creates the controls and lays them out with GroupLayout: the checkbox, a heading, then one
     * row for each mode. The English texts set here are defaults that the constructor replaces
     * with localized strings.
     */
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        cbShowResults = new javax.swing.JCheckBox();
        lblShowNewRevisions = new javax.swing.JLabel();
        rbDays = new javax.swing.JRadioButton();
        spnDays = new javax.swing.JSpinner();
        lblDays = new javax.swing.JLabel();
        rbDate = new javax.swing.JRadioButton();
        datePicker = new org.jdesktop.swingx.JXDatePicker();

        cbShowResults.setText("Show results in menu");

        lblShowNewRevisions.setText("Show new revisions:");

        // Both mode buttons join one group, so selecting one clears the other; days mode is the
        // default.
        buttonGroup1.add(rbDays);
        rbDays.setSelected(true);
        rbDays.setText("From the last");

        // The spinner starts at 30 days and steps by 1 between 1 and 365.
        spnDays.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(30), Integer.valueOf(1), Integer.valueOf(365), Integer.valueOf(1)));

        lblDays.setText("days.");

        buttonGroup1.add(rbDate);
        rbDate.setText("Since");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cbShowResults)
                    .addComponent(lblShowNewRevisions)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(rbDays)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(spnDays, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblDays))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(rbDate)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(datePicker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(179, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(cbShowResults)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblShowNewRevisions)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbDays)
                    .addComponent(spnDays, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblDays))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(rbDate)
                    .addComponent(datePicker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(180, Short.MAX_VALUE))
        );
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JCheckBox cbShowResults;
    private org.jdesktop.swingx.JXDatePicker datePicker;
    private javax.swing.JLabel lblDays;
    private javax.swing.JLabel lblShowNewRevisions;
    private javax.swing.JRadioButton rbDate;
    private javax.swing.JRadioButton rbDays;
    private javax.swing.JSpinner spnDays;
    // End of variables declaration//GEN-END:variables
}
