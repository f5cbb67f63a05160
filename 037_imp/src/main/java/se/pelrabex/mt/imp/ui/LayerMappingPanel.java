/*
 * One row of the layer mapping step: shows an archive layer's title and icon and a combo for
 * choosing how it is imported. The combo mixes two ImportType choices, import as a new layer or
 * use local rules, with each repository layer of the same model type. The constructor fills the
 * combo and preselects a likely match found by couldBeSame; the getters read the current selection
 * so the caller can tell which kind of choice was made. LayerRenderer gives each entry its
 * localized text and icon.
 */
package se.pelrabex.mt.imp.ui;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;

import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Panel for mapping a layer from the importing CMT archive
 * to a local repository layer.
 * 
 */
public class LayerMappingPanel extends JPanel {
	/**
	 * Combo entries are these enum values or MTLayerType objects; the getters and the renderer
	 * tell them apart by identity and instanceof.
	 */
	private enum ImportType {
		NEW_LAYER, USE_RULES
	}
	
	private Context ctx;
	private MTLayerType fileLayerType;
	
	/**
	 * Create the mapping panel.
	 */
	public LayerMappingPanel(Context ctx, MTLayerType fileLayerType, 
			List<MTLayerType> repositoryLayerTypes) {
		// Must run first, because it creates lblTitle and actionCombo, whose placeholder model is
		// replaced below.
		initComponents();
		this.ctx = ctx;
		this.fileLayerType = fileLayerType;
		
		lblTitle.setText(fileLayerType.getTitle());
		lblTitle.setIcon(new HiDpiIcon(fileLayerType.getIconURL()));
		
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		Object selected = null;
		model.addElement(ImportType.NEW_LAYER);
		model.addElement(ImportType.USE_RULES);
		for (MTLayerType repoType : repositoryLayerTypes) {
			// Only repository layers with the same model type as the archive layer are offered.
			if (repoType.getModelType().equals(fileLayerType.getModelType())) {
				model.addElement(repoType);
				if (couldBeSame(repoType, fileLayerType)) {
					selected = repoType;
					// A likely match removes NEW_LAYER, so importing as a new layer is no longer
					// offered. The last match
					// found becomes the selection.
					model.removeElement(ImportType.NEW_LAYER);
				}
			}
		}
		actionCombo.setModel(model);
		actionCombo.setRenderer(new LayerRenderer());
		// Without a match the model keeps its first added element, NEW_LAYER, as the selection.
		if (selected != null) {
			actionCombo.setSelectedItem(selected);
		}
	}
	
	public MTLayerType getImportLayer() {
		return fileLayerType;
	}

	/**
	 * Returns null when NEW_LAYER or USE_RULES is selected; isNewLayer and isUseRules tell those
	 * two apart.
	 */
	public MTLayerType getMappedRepositoryLayer() {
		Object item = actionCombo.getSelectedItem();
		if (item instanceof MTLayerType) {
			return (MTLayerType)item;
		} else {
			return null;
		}
	}
	
	public boolean isNewLayer() {
		return actionCombo.getSelectedItem() == ImportType.NEW_LAYER;
	}
	
	public boolean isUseRules() {
		return actionCombo.getSelectedItem() == ImportType.USE_RULES;
	}
	
	/**
	 * Layers match by UUID, or else by equal non-empty sets of symbol types, so order and
	 * duplicates are ignored: lists A, B and B, A, B match, while two layers without symbol types
	 * never match this way.
	 */
	private boolean couldBeSame(MTLayerType first, MTLayerType second) {
		if (first.getUUID().equals(second.getUUID())) {
			return true;
		}
		Set<SymbolType> types1 = new HashSet<>(first.getSymbolTypes());
		Set<SymbolType> types2 = new HashSet<>(second.getSymbolTypes());
		return !types1.isEmpty() && types1.equals(types2);
	}

	/**
	 * Wraps the widget factory renderer and only replaces text and icon, assuming the delegate
	 * returns a JLabel.
	 */
	private class LayerRenderer implements ListCellRenderer {
		private ListCellRenderer delegate;
		public LayerRenderer() {
			delegate = ctx.getWidgetFactory().createListRendererWidget();
		}
		@Override
		public Component getListCellRendererComponent(JList list,
				Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			
			JLabel label = (JLabel)delegate.getListCellRendererComponent(list, value, 
					index, isSelected, cellHasFocus);
			if (value instanceof MTLayerType) {
				String title = ((MTLayerType)value).getTitle();
				// The localized pattern takes the repository layer title as its argument.
				label.setText(String.format(Babel.getInstance().getString("LayerMappingPanel.placeInExisting"), title));
				label.setIcon(new HiDpiIcon(((MTLayerType)value).getIconURL()));
			} else if (value == ImportType.NEW_LAYER) {
				label.setText(Babel.getInstance().getString("LayerMappingPanel.importAsNewLayer"));
				label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/plus.png")));
			} else if (value == ImportType.USE_RULES) {
				label.setText(Babel.getInstance().getString("LayerMappingPanel.useLocalRules"));
				label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/sign_forbidden.png")));
			}
			return label;
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		lblTitle = new JLabel();
		actionCombo = new JComboBox();

		// Placeholder text, replaced by the layer title in the constructor.
		lblTitle.setText("-");

		actionCombo.setModel(new DefaultComboBoxModel(new String[] { "Item 1",
				"Item 2", "Item 3", "Item 4" }));

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addComponent(lblTitle,
												GroupLayout.Alignment.TRAILING,
												GroupLayout.DEFAULT_SIZE, 420,
												Short.MAX_VALUE)
										.addComponent(actionCombo,
												GroupLayout.Alignment.TRAILING,
												0, 420,
												Short.MAX_VALUE))
						.addContainerGap()));
		// A flexible gap pushes the 14-pixel title and the combo to the bottom, leaving 8 pixels
		// below.
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup()
						.addContainerGap(GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)
						.addComponent(lblTitle, GroupLayout.PREFERRED_SIZE, 14,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(actionCombo,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE).addGap(8, 8, 8)));
	}// </editor-fold>//GEN-END:initComponents

	// Variables declaration//GEN-BEGIN:variables
	private JComboBox actionCombo;
	private JLabel lblTitle;
	// End of variables declaration//GEN-END:variables

}
