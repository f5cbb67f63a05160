/*
 * A wizard step where the user picks the import mode (compare history or always overwrite) and can
 * open a panel of advanced settings. The constructor preselects the mode from the importer's
 * current type and keeps the advanced panel hidden until its checkbox is ticked. doNext writes
 * every choice into the shared MTImporter and then returns the language-mapping step. When the
 * advanced checkbox is unticked, fixed defaults replace whatever the advanced panel holds.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.ImportArchive;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.ui.wizard.UIAbstractWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

public class ImportSettingsView extends UIAbstractWizardView {

	/**
	 * Kept only so the next wizard step can be built with the same context.
	 */
	private Context ctx;
	
	private MTImporter importer;
	
	/**
	 * Built on the first doNext and returned unchanged by later calls, so moving back and forward
	 * reuses one instance.
	 */
	private LanguageMappingView nextView;
	
	private AdvancedSettingsPanel advanced;
	
    /**
     * Creates new form ImportSettingsView
     */
    public ImportSettingsView(UIWizardView previous, Context ctx, ImportArchive archive, MTImporter importer) {
    	super(previous);
    	this.ctx = ctx;
    	this.importer = importer;
        initComponents();
        // The advanced panel reads its initial values from the same importer that doNext later
        // writes to.
        advanced = new AdvancedSettingsPanel(importer);
        this.spAdvanced.setViewportView(advanced);
        this.spAdvanced.setVisible(false);
        this.cbAdvanced.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Showing or hiding the scroll pane changes the layout's preferred sizes, so
				// revalidate is needed for the view to re-lay out immediately.
				boolean selected = e.getStateChange() == ItemEvent.SELECTED; 
				spAdvanced.setVisible(selected);
				revalidate();
			}
		});
        // Scrolls 20 pixels per wheel notch or arrow click instead of the default unit increment.
        this.spAdvanced.getVerticalScrollBar().setUnitIncrement(20);
        // Import types other than these two leave the radio selection from initComponents, where
        // compare history is preselected.
        switch (importer.getImportType()) {
        case COMPARE_HISTORY:
        	this.rbCompareHistory.setSelected(true);
        	break;
        case OVERWRITE_ALWAYS:
        	this.rbOverwriteAlways.setSelected(true);
        	break;
        default:
        	break;
        }
    }

    public String getHeading() {
    	return Babel.getInstance().getString("SettingsView.title"); 
    }
    
    public String getDescription() {
    	return Babel.getInstance().getString("SettingsView.description"); 
    }
    
    /**
     * The radio buttons share one ButtonGroup and one of them starts selected, so one of the two
     * branches sets the import type.
     */
    public UIWizardView doNext() {
    	if (this.rbCompareHistory.isSelected()) {
    		importer.setImportType(MTImporter.ImportType.COMPARE_HISTORY);
    	}
    	else if (this.rbOverwriteAlways.isSelected()) {
    		importer.setImportType(MTImporter.ImportType.OVERWRITE_ALWAYS);
    	}
    	// With the advanced checkbox unticked, the advanced panel's values are ignored. Copies are
    	// off, new revisions are created, users are imported, conflicts show the merge UI, and no
    	// timestamp name is set.
    	if (!this.cbAdvanced.isSelected()) {
    		importer.setImportCopies(false);
    		importer.setRevisionStrategy(MTImporter.RevisionStrategy.CREATE_NEW_REVISIONS);
    		importer.setUserStrategy(MTImporter.UserStrategy.IMPORT_USERS);
    		importer.setConflictStrategy(MTImporter.ConflictStrategy.SHOW_MERGE_UI);
    		importer.setTimestampName(null);
    	}
    	else {
    		importer.setImportCopies(advanced.isImportCopies());
    		importer.setRevisionStrategy(advanced.getRevisionStrategy());
    		importer.setUserStrategy(advanced.getUserStrategy());
    		importer.setConflictStrategy(advanced.getConflictStrategy());
    		importer.setTimestampName(advanced.getNewTimestampName());
    	}
    	if (this.nextView == null) {
    		this.nextView = new LanguageMappingView(this, ctx, importer);
    	}
    	return this.nextView;
    }
    
    /**
     * The radio labels come from the enum constants' toString, so their wording depends on
     * MTImporter.ImportType.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroup1 = new ButtonGroup();
        buttonGroup2 = new ButtonGroup();
        buttonGroup3 = new ButtonGroup();
        rbCompareHistory = new JRadioButton();
        rbOverwriteAlways = new JRadioButton();
        cbAdvanced = new JCheckBox();
        jSeparator1 = new JSeparator();
        spAdvanced = new JScrollPane();

        buttonGroup1.add(rbCompareHistory);
        rbCompareHistory.setSelected(true);
        rbCompareHistory.setText(MTImporter.ImportType.COMPARE_HISTORY.toString());
        rbCompareHistory.setBorder(null);

        buttonGroup1.add(rbOverwriteAlways);
        rbOverwriteAlways.setText(MTImporter.ImportType.OVERWRITE_ALWAYS.toString());
        rbOverwriteAlways.setBorder(null);

        cbAdvanced.setText(Babel.getInstance().getString("SettingsView.advancedSettings"));
        cbAdvanced.setBorder(null);

        spAdvanced.setBorder(null);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator1)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(spAdvanced, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                            .addComponent(rbCompareHistory, GroupLayout.Alignment.LEADING)
                            .addComponent(rbOverwriteAlways, GroupLayout.Alignment.LEADING)
                            .addComponent(cbAdvanced, GroupLayout.Alignment.LEADING))
                        .addContainerGap())))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(rbCompareHistory)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(rbOverwriteAlways)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbAdvanced)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spAdvanced, GroupLayout.DEFAULT_SIZE, 217, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroup1;
    private ButtonGroup buttonGroup2;
    private ButtonGroup buttonGroup3;
    private JCheckBox cbAdvanced;
    private JSeparator jSeparator1;
    private JRadioButton rbCompareHistory;
    private JRadioButton rbOverwriteAlways;
    private JScrollPane spAdvanced;
    // End of variables declaration//GEN-END:variables
}
