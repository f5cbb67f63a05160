/*
 * Lets the user choose which symbol serves as a dimension model's fact table, and saves that
 * choice when the dialog closes. init builds the widgets and fills the combo box with a blank
 * entry followed by every supplied symbol. It preselects the symbol whose UUID matches the model's
 * stored fact-table UUID, then writes each later selection straight into the model. The close
 * button and the window-closing event both lead to saveAndClose, which shows a loading state and
 * saves the model on a SwingWorker before disposing the dialog.
 */
package se.pelrabex.mt.infomodeling.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.DimensionModel;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class DimensionModelEditor extends InfoDialog<Object> {

	private DimensionModel model;
	private Collection<MTCompleteSymbol> symbols;
	private DrawableIconFactory iconFactory;

    public DimensionModelEditor(Frame parent, boolean modal,
    		DimensionModel model,
    		Collection<MTCompleteSymbol> symbols,
    		DrawableIconFactory iconFactory) {
        super(parent, modal);
        this.model = model;
        this.symbols = symbols;
        this.iconFactory = iconFactory;
        setSize(700, 400);
        // Kept after the field assignments, since init and the renderer read model, symbols and
        // iconFactory.
        executeLoadWorker();
    }

	@Override
	public Object load() {
		// Nothing is loaded; init ignores its argument and works only from the constructor's
		// fields.
		return null;
	}
	
	@Override
	public void init(Object data) {
		// Must run first: it creates comboFactTable and the other widgets, with a placeholder
		// model that is replaced below.
		initComponents();
		
		setTitle(Babel.getInstance().getString("DimensionModelEditor.title"));

		// With no symbols the list would hold only the blank entry, so the combo box is disabled.
		comboFactTable.setEnabled(!this.symbols.isEmpty());
		
		// add symbols to combo box
		DefaultComboBoxModel<Object> m = new DefaultComboBoxModel<>();
		// add empty selection
		m.addElement("   ");
		for (MTCompleteSymbol symbol : this.symbols) {
			m.addElement(symbol);
		}
		this.comboFactTable.setModel(m);
		this.comboFactTable.setRenderer(new SymbolRenderer());

		// set selection of combo box if any
		for (MTCompleteSymbol symbol : this.symbols) {
			// This runs before the listener is added, so preselecting does not write back into the
			// model. If nothing matches, including when the stored UUID is null, the blank first
			// entry stays selected. If several symbols match, the last one wins.
			if (symbol.getUUID().equals(this.model.getFactTableUUID())) {
				this.comboFactTable.setSelectedItem(symbol);
			}
		}

		this.comboFactTable.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// A change fires DESELECTED for the old item and SELECTED for the new one, so
				// handling only SELECTED writes the model once per change.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (e.getItem() instanceof MTCompleteSymbol) {
						// The model changes at once but is only persisted by SaveWorker when the
						// dialog closes.
						model.setFactTableUUID(((MTCompleteSymbol)e.getItem()).getUUID());
					}
					else {
						// is empty selection
						model.setFactTableUUID(null);
					}
				}
			}
		});
		
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent e) {
				saveAndClose();
			}
		});
	}
    
    private void saveAndClose() {
        ((UILoadButton)btnClose).setLoading(true);
        new SaveWorker().execute();
    }

    /**
     * Runs model.save off the event thread. done runs back on it, where get() rethrows any save
     * failure, and the finally block disposes the dialog either way.
     */
    private class SaveWorker extends SwingWorker<Void, Void> {

    	@Override
    	protected Void doInBackground() throws Exception {
    		model.save();
    		return null;
    	}

    	@Override
    	protected void done() {
    		try {
    			get();
    		} 
    		catch (Exception ex) {
    			throw new RuntimeException(ex);
    		}
    		finally {
        		dispose();    			
    		}
    	}
    }
    
    private class SymbolRenderer extends UIListCellRenderer {
		
		@Override
		public void updateRendererComponent(final JLabel label, Object value) {
			// Only symbols get their title and a 16 by 16 icon from iconFactory; the blank string
			// entry is passed over.
			if (value instanceof MTCompleteSymbol) {
				MTCompleteSymbol symbol = (MTCompleteSymbol)value;
				label.setText(symbol.getTitle());
				label.setIcon(iconFactory.createDrawableIcon(symbol.getVariant(),new Dimension(16, 16)));
			}
		}
	}

	// Variables declaration - do not modify
    private JButton btnClose;
    /**
     * Raw type, because its items mix the blank String entry with MTCompleteSymbol values.
     */
    private JComboBox comboFactTable;
    private JLabel lblFactTable;
    private JSeparator separator;
    // End of variables declaration

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        separator = new JSeparator();
        btnClose = new UILoadButton();
        lblFactTable = new JLabel();
        comboFactTable = new JComboBox<>();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        btnClose.setText(Babel.getInstance().getString("text.close")); // NOI18N
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });

        lblFactTable.setText(Babel.getInstance().getString("DimensionModelEditor.factTable"));

        // Placeholder items; init swaps in the real model.
        comboFactTable.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(separator, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 493, Short.MAX_VALUE)
                    .addComponent(btnClose, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblFactTable)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(comboFactTable, GroupLayout.PREFERRED_SIZE, 315, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFactTable)
                    .addComponent(comboFactTable, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 238, Short.MAX_VALUE)
                .addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnClose)
                .addContainerGap())
        );

        // Sizes the dialog to the layout's preferred sizes.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        // Same path as closing the window, so either way the model is saved.
        saveAndClose();
    }//GEN-LAST:event_btnCloseActionPerformed
}
