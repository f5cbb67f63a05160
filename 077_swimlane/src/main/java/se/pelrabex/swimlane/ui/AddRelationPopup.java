/*
 * Popup for choosing a symbol type, a direction and an edge type, in that order, to form one
 * relation for a swimlane. The three combo boxes are chained through listeners. Choosing a symbol
 * type selects FORWARD and enables the direction box. A direction change rebuilds the relation
 * list from a RelationHelper, and choosing a relation enables the confirm button. Symbol types for
 * which hasSetting is true are left out. On confirm the three selections go to the consumer given
 * to the constructor as a SwimlaneSettingPanel.Relation, while cancel and hide do nothing.
 */
package se.pelrabex.swimlane.ui;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.swimlane.type.RelationHelper;

public class AddRelationPopup extends UIPopup {
	
	/**
	 * Receives the chosen relation on confirm; it is not called on cancel or while any of the
	 * three selections is missing.
	 */
	private final Consumer<SwimlaneSettingPanel.Relation> confirm; 
	
	private final JComboBox<SymbolType> cbSymbolType;
	private final JComboBox<SwimlaneRelationDirection> cbDirection;
	private final JComboBox<EdgeType> cbRelationType;

	public AddRelationPopup(List<SymbolType> symbolTypes, List<EdgeType> edgeTypes, Collection<ModelingRules> modelingRules, ModelType modelType, SymbolType swimlaneType, Predicate<SymbolType> hasSetting,
			Consumer<SwimlaneSettingPanel.Relation> confirm) {
		super(true, true);
		
		this.confirm = confirm;
		
		ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
		
		// GUI
		JLabel lblTitle = new JLabel(langBundle.getString("SwimlaneSettingPanel.AddRelationForFrame"));
		JLabel lblSymbolType = new JLabel(langBundle.getString("SwimlaneSettingPanel.SymbolType"));
		JLabel lblDirection = new JLabel(langBundle.getString("SwimlaneSettingPanel.RelationDirection"));
		JLabel lblRelationType = new JLabel(langBundle.getString("SwimlaneSettingPanel.RelationType"));
		
		cbSymbolType = new JComboBox<>();
		cbDirection = new JComboBox<>();
		cbRelationType = new JComboBox<>();
		
		// Symbol types
		cbSymbolType.setRenderer(new SymbolTypeRenderer());
		// Symbol types that already have a setting are dropped and the rest sorted by name; types
		// A, B, C with B already set give the list A, C.
		symbolTypes.stream()
				.filter(symbolType -> !hasSetting.test(symbolType))
				.sorted(Comparator.comparing(se.pelrabex.extensions.type.Type::getName))
				.forEach(cbSymbolType::addItem);
		// With no initial selection the renderer shows the select-symbol prompt until the user
		// picks a type.
		cbSymbolType.setSelectedItem(null);
		// Re-selecting FORWARD always fires the direction box's action listener, so the relation
		// list is rebuilt for each newly chosen symbol type.
		cbSymbolType.addActionListener(e -> {
			if (cbSymbolType.getSelectedItem() != null) {
				cbDirection.setSelectedItem(SwimlaneRelationDirection.FORWARD);
				cbDirection.setEnabled(true);
			}
		});
		
		// Direction
		cbDirection.setRenderer(new DirectionRenderer());
		Arrays.stream(SwimlaneRelationDirection.values())
				.forEach(cbDirection::addItem);
		// Disabled until a symbol type is chosen; FORWARD is preselected before the listener is
		// attached, so this initial selection triggers no relation lookup.
		cbDirection.setEnabled(false);
		cbDirection.setSelectedItem(SwimlaneRelationDirection.FORWARD);
		cbDirection.addActionListener(e -> {
			// Acts only when both a symbol type and a direction are selected.
			if (cbSymbolType.getSelectedItem() instanceof SymbolType selectedSymbolType && cbDirection.getSelectedItem() instanceof SwimlaneRelationDirection direction) {
				RelationHelper helper;
				// FORWARD passes the swimlane type before the chosen symbol type to the helper;
				// any other direction swaps the two.
				if (SwimlaneRelationDirection.FORWARD.equals(direction)) {
					helper = new RelationHelper(edgeTypes, modelingRules, modelType, swimlaneType, selectedSymbolType);
				} else {
					helper = new RelationHelper(edgeTypes, modelingRules, modelType, selectedSymbolType, swimlaneType);
				}
				List<EdgeType> recommended = helper.getRecommendedRelations();
				List<EdgeType> others = helper.getNonRecommendedRelations();
				// The selection is cleared before and after refilling, so no relation stays
				// preselected and the user must pick one for the new symbol and direction.
				cbRelationType.setSelectedItem(null);
				cbRelationType.removeAllItems();
				recommended.forEach(cbRelationType::addItem);
				// The placeholder goes in only when both groups are non-empty; 2 recommended and 3
				// other relations give 6 items with the placeholder at index 2.
				if (!recommended.isEmpty() && !others.isEmpty()) {
					// Placeholder entry rendered as a separator between recommended and other relations
					cbRelationType.addItem(new EdgeType() {

						public String getForwardName(Locale locale) {
							return null;
						}

						public String getForwardName() {
							return null;
						}

						public String getReverseName(Locale locale) {
							return null;
						}

						public String getReverseName() {
							return null;
						}

						public EdgeType getReverseType() {
							return null;
						}

						// The renderer and the relation listener recognise the placeholder only by
						// this ID; all its other members return null.
						@Override
						public String getID() {
							return "SEPARATOR";
						}

						@Override
						public String getName() {
							return null;
						}

						public String getName(Locale locale) {
							return null;
						}

						public ModelExtension definedBy() {
							return null;
						}
					});
				}
				others.forEach(cbRelationType::addItem);
				cbRelationType.setSelectedItem(null);
				cbRelationType.setEnabled(true);
			}
		});
		
		// Relation type
		cbRelationType.setRenderer(new EdgeTypeRenderer());
		// Filled with all edge types but left disabled; the direction listener replaces this
		// content before the box is first enabled.
		edgeTypes.forEach(cbRelationType::addItem);
		cbRelationType.setSelectedItem(null);
		cbRelationType.setEnabled(false);
		cbRelationType.addActionListener(e -> {
			// Selecting the placeholder moves the selection one step down to the first other
			// relation, which exists because the placeholder is only added when other relations
			// follow; the nested selection fires this listener again with a real edge type.
			if (cbRelationType.getSelectedItem() instanceof EdgeType t && "SEPARATOR".equals(t.getID())) {
				cbRelationType.setSelectedIndex(cbRelationType.getSelectedIndex() + 1);
			}
			// Once all three boxes hold values the button is enabled, and it stays enabled when
			// the relation list is later rebuilt empty-handed, which is why onConfirm checks all
			// three again.
			if (cbRelationType.getSelectedItem() instanceof EdgeType && cbSymbolType.getSelectedItem() instanceof SymbolType
					&& cbDirection.getSelectedItem() instanceof SwimlaneRelationDirection) {
				setConfirmButtonEnabled(true);
			}
		});
		
		// Starts disabled until the relation listener sees all three selections.
		setConfirmButtonEnabled(false);
		
		// All rows share one leading-aligned column, stacked top to bottom with related-component
		// gaps between them.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(lblTitle)
			.addComponent(lblSymbolType)
			.addComponent(cbSymbolType)
			.addComponent(lblDirection)
			.addComponent(cbDirection)
			.addComponent(lblRelationType)
			.addComponent(cbRelationType)
		);
		layout.setVerticalGroup(
			layout.createSequentialGroup()
			.addComponent(lblTitle)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(lblSymbolType)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(cbSymbolType)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(lblDirection)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(cbDirection)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(lblRelationType)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addComponent(cbRelationType)
			.addContainerGap()
		);
		pack();
	}

	protected void onConfirm() {
		// The relation is built only when all three selections are real values; otherwise the
		// consumer is not called.
		if (cbRelationType.getSelectedItem() instanceof EdgeType t && cbSymbolType.getSelectedItem() instanceof SymbolType && cbDirection.getSelectedItem() instanceof SwimlaneRelationDirection) {
			confirm.accept(new SwimlaneSettingPanel.Relation((SymbolType) cbSymbolType.getSelectedItem(), t, (SwimlaneRelationDirection) cbDirection.getSelectedItem()));
		}
	}

	/**
	 * Cancelling and hiding leave the consumer uncalled.
	 */
	protected void onCancel() {
	}

	protected void onHide() {
	}
	
	/**
	 * Shows the forward label for FORWARD and the reversed label for any other direction; a null
	 * value, as when nothing is selected, shows the select-direction prompt.
	 */
	private static class DirectionRenderer extends UIListCellRenderer {

		private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof SwimlaneRelationDirection) {
				setText(SwimlaneRelationDirection.FORWARD.equals(value)
						? langBundle.getString("SwimlaneSettingPanel.DirectionForward")
						: langBundle.getString("SwimlaneSettingPanel.DirectionReversed"));
			} else {
				setText(langBundle.getString("SwimlaneSettingPanel.SelectDirection"));
			}
			return this;
		}
	}
	
	/**
	 * Labels each symbol type with its name and an icon keyed by the ID of its first variant, so
	 * each listed type needs at least one variant; a null value shows the select-symbol prompt.
	 */
	private static class SymbolTypeRenderer extends UIListCellRenderer {

		private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof SymbolType symbolType) {
				setText(symbolType.getName());
				setIcon(new HiDpiIcon(URLS.createURL("icon:symbol/16/" + symbolType.getVariants().get(0).getID())));
			} else {
				setText(langBundle.getString("SwimlaneSettingPanel.SelectSymbol"));
			}
			return this;
		}
	}
	
	/**
	 * The placeholder entry is drawn as a horizontal separator instead of this label; other edge
	 * types get their name and an icon keyed by their ID, and a null value shows the
	 * select-relation prompt.
	 */
	private static class EdgeTypeRenderer extends UIListCellRenderer {

		private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
		/**
		 * One separator instance is reused for every rendering of the placeholder.
		 */
		private final JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
		
		public EdgeTypeRenderer() {
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof EdgeType edgeType) {
				if ("SEPARATOR".equals(edgeType.getID())) {
					return separator;
				}
				setText(edgeType.getName());
				setIcon(new HiDpiIcon(URLS.createURL("icon:edge/16/" + edgeType.getID())));
			} else {
				setText(langBundle.getString("SwimlaneSettingPanel.SelectRelation"));
			}
			return this;
		}
	}

}
