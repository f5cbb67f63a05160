/*
 * Dialog that lets the user settle the differences of one entity and reports whether to merge. The
 * body is a MergeContainer whose ignore-all and accept-all actions set keepExisting on every
 * unresolved difference. Merge sets the result to MERGED and disposes the dialog. Abort and the
 * window close button both ask for confirmation and, on yes, set ABORTED and dispose. A modal
 * dialog blocks in setVisible until disposed, so getResult can be read right after.
 */
package se.pelrabex.mt.merge.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.mt.merge.AbstractDifferences;
import se.pelrabex.mt.merge.Babel;

public class MergeDialog<T> extends JDialog {
    
    /** Result of the dialog; stays ABORTED unless the merge button is pressed */
    private MTMerger.MergeResult result = MTMerger.MergeResult.ABORTED;

    /**
     * Kept so the ignore-all and accept-all actions can reach the differences after init.
     */
    private MergeDifferences<T> diffs;	
    
    /**
     * Creates new form MergeDialog
     */
    public MergeDialog(JFrame parent, boolean modal, Class<T> type, AbstractDifferences<T> diffs) {
        super(parent, modal);
        init(type, diffs);
    }
    
    /**
     * Creates new form MergeDialog
     */
    public MergeDialog(JDialog parent, boolean modal, Class<T> type, AbstractDifferences<T> diffs) {
        super(parent, modal);
        init(type, diffs);
    }  
    
    @Override
    public void dispose() {
    	super.dispose();
    }
    
    public MTMerger.MergeResult getResult() {
        return result;
    }
    
    private void init(Class<T> type, AbstractDifferences<T> diffs) {
		this.diffs = diffs;
        // initComponents must come first because it creates pnlMain, which is used just below.
        initComponents();
        setTitle(Babel.getInstance().getString("MergeDialog.merging"));
        
        pnlMain.add(new MergeContainer(diffs, new Runnable() {
			public void run() {
				ignoreAll();
			}
		}, new Runnable() {
			public void run() {
				acceptAll();
			}
		}));
        
        // Because the close operation is DO_NOTHING_ON_CLOSE, closing the window only runs abort,
        // and the dialog stays open if the user answers no.
        addWindowListener(new WindowAdapter() {
        	@Override
        	public void windowClosing(WindowEvent e) {
        		abort();
        	}
        });
    }
    
    /**
     * Only unresolved differences change, and resolved ones keep their setting; true keeps the
     * existing value for each.
     */
    private void ignoreAll() {
    	 for (Difference<T> diff : diffs.getDifferences()) {
    		 if (!diff.isResolved()) {
    			 diff.setKeepExisting(true);	    		 
    		 }
    	 }
    }
    
    /**
     * Same as ignoreAll but with false, taking the new value for each unresolved difference.
     */
    private void acceptAll() {
   	 for (Difference<T> diff : diffs.getDifferences()) {
   		 if (!diff.isResolved()) {
   			 diff.setKeepExisting(false);	    		 
   		 }
   	 }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        pnlMain = new javax.swing.JPanel();
        pnlButtons = new javax.swing.JPanel();
        btnMerge = new javax.swing.JButton();
        btnAbort = new javax.swing.JButton();

        // Closing is handled instead by the window listener added in init.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        pnlMain.setLayout(new java.awt.BorderLayout());

        btnMerge.setText(Babel.getInstance().getString("MergeDialog.merge"));
        btnMerge.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnMergeActionPerformed(evt);
            }
        });
        pnlButtons.add(btnMerge);

        btnAbort.setText(Babel.getInstance().getString("MergeDialog.abort"));
        btnAbort.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAbortActionPerformed(evt);
            }
        });
        pnlButtons.add(btnAbort);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // pnlMain and the button row span the full width. Vertically, the button row keeps its
        // preferred height and pnlMain takes the rest.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(pnlMain, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE)
                        .addComponent(pnlButtons, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 540, Short.MAX_VALUE))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(pnlMain, javax.swing.GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(pnlButtons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

        // pack runs here, before init adds the MergeContainer, so this size is computed without
        // it.
        pack();
    }

    private void btnAbortActionPerformed(java.awt.event.ActionEvent evt) {
    	abort();
    }

    private void abort() {
    	// Any answer other than yes, including closing the confirmation, leaves the dialog open
    	// and the result unchanged.
    	int option = JOptionPane.showConfirmDialog(this, Babel.getInstance().getString("MergeDialog.abortMessage"), Babel.getInstance().getString("MergeDialog.abort"), JOptionPane.YES_NO_OPTION);
        if (option == JOptionPane.YES_OPTION) {
            result = MTMerger.MergeResult.ABORTED;
            dispose();
        }
    }    
    private void btnMergeActionPerformed(java.awt.event.ActionEvent evt) {
        // The result is set before dispose, so it is in place when a modal caller resumes.
        result = MTMerger.MergeResult.MERGED;
        dispose();
    }
    
    private javax.swing.JButton btnAbort;
    private javax.swing.JButton btnMerge;
    private javax.swing.JPanel pnlButtons;
    private javax.swing.JPanel pnlMain;
    
}
