/*
 * Builds a dialog that holds tabbed browsers over the context's store. It has an objects tab and a
 * models tab, each with its own model sharing the same support data. A search-and-replace tab is
 * added too, but only when the current workspace is unlocked. After a replace, both browser models
 * reload with the criteria they already hold, so their results reflect the change. Every close
 * route ends in the overridden dispose: the Close button, Escape, and the window close box via
 * DISPOSE_ON_CLOSE. That method releases both browsers before the window itself.
 */
package se.pelrabex.mt.browser.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import se.pelrabex.mt.browser.Babel;
import se.pelrabex.mt.browser.Context;
import se.pelrabex.mt.browser.model.ModelBrowserModel;
import se.pelrabex.mt.browser.model.SupportData;
import se.pelrabex.mt.browser.model.SymbolBrowserModel;

public class BrowserDialog extends JDialog {
	
	private final SymbolBrowser symbolBrowser;
	private SymbolBrowserModel symbolBrowserModel;
	private final ModelBrowser modelBrowser;
	private ModelBrowserModel modelBrowserModel;
	private javax.swing.JButton btnClose;
	private javax.swing.JTabbedPane tabbedPane;

	public BrowserDialog(java.awt.Frame parent, boolean modal, Context ctx, SupportData supportData) {
		super(parent, modal);
		initComponents();
		// Called after initComponents because its pack() sizes the dialog to the layout's
		// preferred size; setting the size afterwards replaces that with a fixed 1000 by 730.
		setSize(1000, 730);
		
		symbolBrowserModel = new SymbolBrowserModel(ctx.getStore(), supportData);
		symbolBrowser = new SymbolBrowser(ctx, symbolBrowserModel);
		tabbedPane.addTab(Babel.getInstance().getString("BrowserDialog.objects"), 
				symbolBrowser);
		
		modelBrowserModel = new ModelBrowserModel(ctx.getStore(), supportData);
		modelBrowser = new ModelBrowser(ctx, modelBrowserModel); 
		tabbedPane.addTab(Babel.getInstance().getString("BrowserDialog.models"), 
				modelBrowser);

		// Search and replace is offered only when the workspace is not locked, so a locked
		// workspace shows just the two browsing tabs.
		if (!ctx.getStore().getCurrentWorkspace().isLocked()) {
			SearchReplacePanel searchAndReplace = new SearchReplacePanel(ctx);
			searchAndReplace.setReplaceCallback(new Runnable() {
				public void run() {
					
					// Each model reloads with its own current criteria, so the user's option,
					// filter and sort are kept while the results are refreshed after a replace.
					symbolBrowserModel.load(symbolBrowserModel.getSearchCriteria());
					modelBrowserModel.load(modelBrowserModel.getSearchCriteria());
					
				}
			});
			
			tabbedPane.addTab(Babel.getInstance().getString("BrowserDialog.searchAndReplace"), 
					searchAndReplace);
			
		}
		
		// Escape is bound on the root pane for any focused descendant, so it closes the dialog
		// from whichever tab holds focus.
		getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOnEscape");
		getRootPane().getActionMap().put("closeOnEscape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
			
		});
	}
	
	@Override
	public void dispose() {
		symbolBrowser.dispose();
		modelBrowser.dispose();
		super.dispose();
	}

	private void initComponents() {

		tabbedPane = new JTabbedPane();
		btnClose = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(Babel.getInstance().getString("BrowserDialog.title")); 

		btnClose.setText(Babel.getInstance().getString("BrowserDialog.close")); 
		btnClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCloseActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                	.addContainerGap()
                	.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    	.addComponent(btnClose, javax.swing.GroupLayout.PREFERRED_SIZE, 121, javax.swing.GroupLayout.PREFERRED_SIZE)
                    	.addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE))
                		.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                	.addContainerGap()
                	.addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                	.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                	.addComponent(btnClose)
                	.addContainerGap())
				);

		pack();
	}

	private void btnCloseActionPerformed(ActionEvent evt) {
		dispose();
	}
	
}
