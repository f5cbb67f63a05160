/*
 * Implements a Swing page for editing a matrix definition: two axis combo boxes pick named
 * queries, each axis has a grouping combo box and a colour pattern picker, and a list holds the
 * matrix relations. User edits are written into MatrixEditorModel, and the model calls back
 * through MatrixChangeHandler, which refreshes the widgets, notifies page listeners, syncs the
 * save action with hasChanges and re-runs validation. Each validation result replaces the content
 * of resultContainer with either error lines or a fresh MatrixResultPanel. The axis values and
 * current selections load through a chain of futures, and the model listener and the combo box
 * item listeners are registered only at the end of that chain, so the initial population is not
 * fed back as user edits. The ignoreTitleChange flag guards programmatic title updates in the same
 * way.
 */
package se.pelrabex.mt.matrix.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.matrix.service.MatrixServiceListener;
import se.pelrabex.mt.matrix.service.NativeMatrixStore;
import se.pelrabex.mt.matrix.storage.relation.Relation;
import se.pelrabex.mt.matrix.storage.relation.RelationType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.dialog.UIListPopupRenderer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIComboBoxRenderer;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class MatrixEditor extends JPanel implements Page {

	/**
	 * Point size applied to the axis and grouping combo boxes, the axis labels and the rendered
	 * list cells.
	 */
	private static final float FONT_SIZE = 14f;
	private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
	private final MatrixEditorModel model;
	private final JFrame frame;
	private final AComboBoxModel cbXModel;
	private final AComboBoxModel cbYModel;
	private final GroupModel cbXGroupModel;
	private final GroupModel cbYGroupModel;
	private final DefaultListModel<Relation> relationsListModel;
	private final JList<Relation> lstRelations;
	private final MatrixChangeHandler changeHandler;
	private final JComboBox<MTNamedQuery> cbX;
	private final JComboBox<MTNamedQuery> cbY;
	private final JComboBox<String> cbXGroup;
	private final JComboBox<String> cbYGroup;
	private final JPanel resultContainer;
	private final UIDropDownButton addButton;
	private final DrawableIconFactory drawableIconFactory;
	private final JTextField tfTitle;
	private final Shell shell;
	/**
	 * Set to true around programmatic tfTitle.setText calls so the document listener does not copy
	 * that text back into model.setTitle as an edit.
	 */
	private boolean ignoreTitleChange = false;
	/**
	 * Language used for the page title and relation icons; replaced by setLanguage.
	 */
	private MTLanguage currentLanguage;
	private final List<MTLanguage> allLanguages;
	private final ContentSelectorFactory contentSelectorFactory;
	private final Action saveAction;
	/**
	 * Colour pickers for the X and Y groupings; updateColorPickerVisibility shows one only while
	 * its grouping combo is enabled and not on "NONE".
	 */
	private final ColorPatternPicker xCpp;
	private final ColorPatternPicker yCpp;

	/**
	 * Called by the cancel action with this editor as the sender; the editor itself does nothing
	 * else on cancel.
	 */
	@FunctionalInterface
	static interface CancelCallback {

	    void onCancel(Page sender);
	}	
		
	/**
	 * Renders axis entries as query name plus icon; a null value clears both so an empty selection
	 * shows blank, and any other value falls back to the base renderer.
	 */
	private final UIComboBoxRenderer listCellRenderer = new UIComboBoxRenderer() {

		@Override
		public void updateRendererComponent(JLabel label, Object value) {
			label.setFont(label.getFont().deriveFont(FONT_SIZE));
			if(value instanceof MTNamedQuery) {
				label.setText(((MTNamedQuery)value).getName());
				label.setIcon(((MTNamedQuery)value).getIcon());
			} else if(value == null) {
				label.setText("");
				label.setIcon(null);
			} else {
				super.updateRendererComponent(label, value);
			}
		}
	};
	
	/**
	 * The icon is resolved with currentLanguage at paint time, so after setLanguage the relation
	 * icons follow on the next repaint; a null value leaves the label untouched.
	 */
	private final ListCellRenderer relationCellRenderer = new UIListCellRenderer() {

		@Override
		public void updateRendererComponent(JLabel label, Object value) {
			label.setFont(label.getFont().deriveFont(FONT_SIZE));
			Relation relation = (Relation)value;
			if(relation != null) {
				label.setText(relation.getName());
				label.setIcon(relation.getIcon(currentLanguage));
			}
		}
	};
	
	/**
	 * Rebuilds the grouping choices for one axis from the query's result types, then restores or
	 * resets the selection. A null query, or result types without groupings, select index 0
	 * (always "NONE", which setAvailableGroupings puts first in every branch) and disable the
	 * combo.
	 */
	private void setupGroupingComboBox(MTNamedQuery query, boolean xAxis) {
		JComboBox cb = xAxis ? cbXGroup : cbYGroup;
		GroupModel cbModel = xAxis ? cbXGroupModel : cbYGroupModel;	
		String group = xAxis ? model.getMatrix().getXQueryGrouping() : model.getMatrix().getYQueryGrouping();
		Runnable removeGrouping = () -> {
			if(xAxis) {
				model.setXGrouping(null);
			} else {
				model.setYGrouping(null);
			}
		};
		// FILTER_BY_MODEL is offered only while no relation is of type CUSTOM_RELATIONS;
		// updateGroupingModels keeps the same rule later.
		cbModel.setAvailableGroupings(query, model.getRelations().stream().noneMatch(relation -> RelationType.CUSTOM_RELATIONS.equals(relation.getType())));
		if(query == null) {
			cb.setSelectedIndex(0);
			cb.setEnabled(false);
		} else {
			Collection<Class> resultTypes = query.getQuery().getResultTypes();
			if(GroupModel.hasGroupingsFor(resultTypes)) {
				// A stored null grouping maps to "NONE". Example: the stored grouping is
				// "FILTER_BY_MODEL" but a custom relation exists, so it is not offered; the first
				// entry ("NONE") is selected and the model grouping is cleared.
				String oldGrouping = group == null ? "NONE" : group;
				if(cbModel.contains(oldGrouping)) {
					cbModel.setSelectedItem(oldGrouping);
				} else {
					cbModel.setSelectedItem(cbModel.getElementAt(0));
					removeGrouping.run();
				}
				cb.setEnabled(true);		
			} else {
				cb.setSelectedIndex(0);
				cb.setEnabled(false);	
			}
		}
	}
		 
	/**
	 * Builds every widget and model synchronously, then starts the asynchronous load of the axis
	 * values, which finishes wiring the listeners.
	 */
	public MatrixEditor(MatrixEditorModel model, List<MTLanguage> allLanguages, MTLanguage currentLanguage, DrawableIconFactory drawableIconFactory, JFrame parentFrame, Shell shell, CancelCallback cancelCallback, ContentSelectorFactory contentSelectorFactory) {
		this.model = model;
		frame = parentFrame;
		cbXModel = new AComboBoxModel();
		cbYModel = new AComboBoxModel();
		cbXGroupModel = new GroupModel();
		cbYGroupModel = new GroupModel();
		relationsListModel = new DefaultListModel<>();
		this.currentLanguage = currentLanguage;
		this.allLanguages = allLanguages;
		changeHandler = new MatrixChangeHandler();
		cbX = new JComboBox<>(cbXModel);
		cbY = new JComboBox<>(cbYModel);
		cbXGroup = new JComboBox<>(cbXGroupModel);
		cbYGroup = new JComboBox<>(cbYGroupModel);
		lstRelations = new JList<>();
		addButton = new UIDropDownButton();
		resultContainer = new JPanel(new BorderLayout());
		this.drawableIconFactory = drawableIconFactory;
		this.contentSelectorFactory = contentSelectorFactory;
		this.shell = shell;
		// The cancel action only delegates to cancelCallback; it neither saves nor reverts the
		// model.
		AbstractAction cancleAction = new AbstractAction(langBundle.getString("cancel"), new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {

			{
				putValue("ShortDescription", "Cancel");

				putValue("UIToolbar.defaultStyle", true);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				cancelCallback.onCancel(MatrixEditor.this);
			}
		};

		// The action disables itself before saving so a second click cannot start another save; it
		// is enabled again by firePageChange or by the failure branch of save().
		saveAction = new AbstractAction(langBundle.getString("editor.matrix.save"), new HiDpiIcon(URLS.createURL("icon:t24/floppy_disk.png"))) {

			{
				langBundle.getString("editor.matrix.save");
				putValue("UIToolbar.defaultStyle", true);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				saveAction.setEnabled(false);
				save();
			}
		};
		
		SaveMatrixPanel savePanel = new SaveMatrixPanel(saveAction,cancleAction);
		tfTitle = savePanel.getTextField();
		tfTitle.setText(model.getTitle(currentLanguage));
		tfTitle.setFont(tfTitle.getFont().deriveFont(16f));
		
		// Five columns (label, axis combo up to 300, grouping, colour picker up to 300, growing
		// rest); rows 1 and 2 hold the axes, row 3 the relation list at a fixed 150 height, and
		// row 4 the validation result, which takes the extra space.
		JPanel contentPanel = new JPanel(new MigLayout("fill, insets 0", "[fill]10[fill, grow, ::300][fill]10[grow, fill, ::300][grow, fill]", "[fill]7[]7[]7[al top, 150!][fill, growprio 101]"));
		setLayout(new BorderLayout());
		add(savePanel, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
		
		// Ctrl+S saves while the editor's window has focus
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "save");
		// Unlike the toolbar action, the shortcut does not disable saveAction; save() returns at
		// once when there is nothing to save.
		getActionMap().put("save", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		JLabel lblRelation = new JLabel(langBundle.getString("MatrixEditorPanel.Relation.text"), new HiDpiIcon(URLS.createURL("icon:t24/table_selection_cell.png")), SwingConstants.LEFT);
		lblRelation.setFont(lblRelation.getFont().deriveFont(FONT_SIZE));
		JLabel lblXaxis = new JLabel(langBundle.getString("MatrixEditorPanel.Xaxis.text"), new HiDpiIcon(URLS.createURL("icon:t24/table_selection_row.png")), SwingConstants.LEFT);
		lblXaxis.setFont(lblXaxis.getFont().deriveFont(FONT_SIZE));
		JLabel lblYaxis = new JLabel(langBundle.getString("MatrixEditorPanel.Yaxis.text"), new HiDpiIcon(URLS.createURL("icon:t24/table_selection_column.png")), SwingConstants.LEFT);
		lblYaxis.setFont(lblYaxis.getFont().deriveFont(FONT_SIZE));
			// Must run after addButton is created, since it configures that button; it also adds
			// the selection listener that enables edit and remove.
			List<JButton> addEditRemove = createRelationListButtons(lstRelations);
			JScrollPane scrollRelations = new JScrollPane(lstRelations);
		lstRelations.setModel(relationsListModel);
		// The pattern is stored only while a real grouping is selected and the list is non-empty;
		// any other case clears it. Either way the page is marked changed and the matrix is
		// validated again.
		xCpp = new ColorPatternPicker(model.getMatrix().getXColorPattern(), list ->{
				if(!cbXGroup.getSelectedItem().equals("NONE") && !list.isEmpty()){
					model.setXColorPattern(list);
				}else{
					model.clearXColorPattern();
				}
				changeHandler.firePageChange();
				revalidateMatrix();
			});
		yCpp = new ColorPatternPicker(model.getMatrix().getYColorPattern(), list -> {
				if(!cbYGroup.getSelectedItem().equals("NONE") && !list.isEmpty()){
					model.setYColorPattern(list);
				}else{
					model.clearYColorPattern();
				}
				changeHandler.firePageChange();
				revalidateMatrix();
			});
			// Fills the X values, selects the stored X axis, then fills the Y values and fetches
			// the stored Y axis. removeAllElements fires no list event, so only the added elements
			// are announced.
			model.findXValues().thenCompose(xVals -> {
				cbXModel.removeAllElements();
				xVals.forEach(xVal -> cbXModel.addElement(xVal));
				return model.findXAxis();
			}).thenCompose(selectedX -> {
				selectedX.ifPresent(namedQuery -> cbXModel.setSelectedItem(namedQuery));
				return model.findYValues();
			}).thenCompose(yVals -> {
				cbYModel.removeAllElements();
				yVals.forEach(yVal -> cbYModel.addElement(yVal));
				return model.findYAxis();
			}).exceptionally(err -> {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, String.valueOf(err)));
				return Optional.empty();
			}).thenAccept(selectedY -> {
				selectedY.ifPresent(namedQuery -> cbYModel.setSelectedItem(namedQuery));
				model.getRelations().forEach(relation -> relationsListModel.addElement(relation));
				Optional.ofNullable(cbXModel.getSelectedItem()).map(MTNamedQuery.class::cast).ifPresent(namedQuery -> {
					model.setXAxis(namedQuery);
					setupGroupingComboBox(namedQuery, true);
				});
				Optional.ofNullable(cbYModel.getSelectedItem()).map(MTNamedQuery.class::cast).ifPresent(namedQuery -> {
					model.setYAxis(namedQuery);				
					setupGroupingComboBox(namedQuery, false);
				});				
				model.addPEMatrixModelListener(changeHandler);
				// Only SELECTED events are handled; the DESELECTED event of the previous item is
				// ignored, so each change writes the model once.
				cbX.addItemListener((ItemEvent evt) -> {
					if(evt.getStateChange() == ItemEvent.SELECTED) {
						MTNamedQuery selected = (MTNamedQuery)cbX.getSelectedItem();
						if(selected == null) {
							model.clearXAxis();
						} else {
							model.setXAxis(selected);
						}
					}
				});
				cbY.addItemListener((ItemEvent evt) -> {
					if(evt.getStateChange() == ItemEvent.SELECTED) {
						MTNamedQuery selected = (MTNamedQuery)cbY.getSelectedItem();
						if(selected == null) {
							model.clearYAxis();
						} else {
							model.setYAxis(selected);
						}
					}
				});
				// After storing the grouping, the picker is shown or hidden and loaded with the
				// pattern the model keeps for that axis.
				cbXGroup.addItemListener((ItemEvent evt) -> {
					if(evt.getStateChange() == ItemEvent.SELECTED) {
						model.setXGrouping(cbXGroupModel.getSelectedGrouping());
						updateColorPickerVisibility(true);
						updateColorPickerData(true,model.getMatrix().getXColorPattern());
					}
				});
				cbYGroup.addItemListener((ItemEvent evt) -> {
					if(evt.getStateChange() == ItemEvent.SELECTED) {
						model.setYGrouping(cbYGroupModel.getSelectedGrouping());
						updateColorPickerVisibility(false);
						updateColorPickerData(false, model.getMatrix().getYColorPattern());
					}
				});
				// Initial picker visibility can be computed only now, once the grouping combos are
				// set up.
				updateColorPickerVisibility(true);
				updateColorPickerVisibility(false);
				revalidateMatrix();
			});
		
		tfTitle.getDocument().addDocumentListener(new UIDocumentAdapter() {
			@Override
			protected void onChange(DocumentEvent e) {
				if(!ignoreTitleChange) {
					model.setTitle(tfTitle.getText());
				}
			}
		});		
		cbX.setFont(cbX.getFont().deriveFont(FONT_SIZE));
		cbX.setRenderer(listCellRenderer);
		cbY.setFont(cbY.getFont().deriveFont(FONT_SIZE));
		cbY.setRenderer(listCellRenderer);		
		lstRelations.setCellRenderer(relationCellRenderer);	
		// The grouping name doubles as the i18n key for the label text; the known names also get
		// an icon and, except "NONE", a tooltip.
		UIListPopupRenderer<String> groupRenderer = new UIListPopupRenderer<String>() {

			@Override
			public void updateRendererComponent(int index, JLabel label, String value) {
				if(value == null) {
					return;
				}
				label.setText(ResourceBundle.getBundle("i18n").getString(value));
				switch(value) {
					case "NONE":
						label.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/minus.png")));
						break;
					case "MODEL":
						label.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/element_selection.png")));
						label.setToolTipText(langBundle.getString("GROUP_BY_MODEL_TOOLTIP"));		
						break;
					case "FILTER_BY_MODEL":
						label.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/funnel.png")));
						label.setToolTipText(langBundle.getString("FILTER_BY_MODEL_TOOLTIP"));
						break;
					default:
						label.setIcon(null);
						break;
				}
			}
		};
		cbXGroup.setFont(cbXGroup.getFont().deriveFont(FONT_SIZE));
		cbYGroup.setFont(cbYGroup.getFont().deriveFont(FONT_SIZE));
		cbXGroup.setRenderer(groupRenderer);	
		cbYGroup.setRenderer(groupRenderer);
		// Both stay disabled until setupGroupingComboBox enables them for an axis whose query
		// supports grouping.
		cbXGroup.setEnabled(false);	
		cbYGroup.setEnabled(false);			

		contentPanel.add(lblXaxis,		"cell 0 1,gapx 11");
		contentPanel.add(cbX, 			"cell 1 1,w ::300");
		contentPanel.add(cbXGroup,		"cell 2 1");
		contentPanel.add(xCpp ,			"cell 3 1");
		contentPanel.add(lblYaxis, 		"cell 0 2,gapx 11");
		contentPanel.add(cbY, 			"cell 1 2,w ::300");
		contentPanel.add(cbYGroup, 		"cell 2 2");
		contentPanel.add(yCpp, 			"cell 3 2");
		contentPanel.add(lblRelation, 	"cell 0 3,gapx 11");
		contentPanel.add(scrollRelations, "cell 1 3");
			addEditRemove.forEach(button -> contentPanel.add(button, 	"cell 2 3, ay top, flowy, w 32!, h 32!"));	
		contentPanel.add(resultContainer,	"cell 0 4, span 5");
		
		// Hidden until the load chain computes their visibility.
		xCpp.setVisible(false);
		yCpp.setVisible(false);

		saveAction.setEnabled(model.hasChanges());

		// Reacts to a save of this matrix reported by the service: the title field is refreshed
		// from the matrix without writing back, and page listeners are notified.
		model.getService().addMatrixModelListener(new MatrixServiceListener() {
            @Override
            public void matrixSaved(String uuid) {
                if(uuid.equals(model.getMatrix().getUUID())){
					ignoreTitleChange = true;
					tfTitle.setText(model.getMatrix().getTitle());
					ignoreTitleChange = false;

                    changeHandler.firePageChange();
                }
            }
        });
	}

	public MatrixEditorModel getModel() {
		return model;
	}
	
	@Override
	public Object getContent() {
		return model.getUUID();
	}

	/**
	 * Returns null when there is nothing to save. Otherwise the callable saves and then returns
	 * model.hasChanges(), so it yields true only when changes remain after the save.
	 */
	@Override
	public Callable<Boolean> getSaveCallable() {
		if(!model.hasChanges()) {
			return null;
		}
		return () -> {
			model.save();
			return model.hasChanges();
		};
	}

	/**
	 * Runs the save callable through MatrixEditorModel.execute. On failure the save action is
	 * re-synced with hasChanges and an error dialog is shown on the event thread; on success
	 * nothing is done here.
	 */
	private void save() {
		Callable<Boolean> maybe = getSaveCallable();
		if(maybe != null) {
			MatrixEditorModel.execute(maybe).whenComplete((saved, ex) -> {
				if(ex != null) {
					SwingUtilities.invokeLater(() -> {
						saveAction.setEnabled(model.hasChanges());
						JOptionPane.showMessageDialog(frame, String.valueOf(ex), langBundle.getString("editor.matrix.save"), JOptionPane.ERROR_MESSAGE);
					});
				}
			});
		}
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public boolean isSaved() {
		return !model.hasChanges();
	}

	/**
	 * The handler is detached from the model first so no further model events reach it, then its
	 * page listeners are dropped, and only then is the model disposed.
	 */
	@Override
	public void dispose() {
		model.removePEMatrixModelListener(changeHandler);
		changeHandler.dispose();
		model.dispose();
	}

	@Override
	public String getTitle() {
		return model.getTitle(currentLanguage);
	}

	/**
	 * Example: a dimension of 24 or 32 gets the t24 icon, while 16 or 20 gets the t16 icon.
	 */
	@Override
	public Icon getIcon(int dimension) {
		if(dimension >= 24) {
			return new HiDpiIcon(URLS.createURL("icon:t24/table.png"));
		}
		return new HiDpiIcon(URLS.createURL("icon:t16/table.png"));
	}

	/**
	 * Only the title field is refreshed here, under the ignore flag so the model title is not
	 * rewritten; relation icons pick up the language through the renderer.
	 */
	@Override
	public void setLanguage(MTLanguage language) {
		currentLanguage = language;
		ignoreTitleChange = true;
		tfTitle.setText(getTitle());
		ignoreTitleChange = false;
	}

	@Override
	public void addChangeListener(ChangeListener cl) {
		changeHandler.addChangeListener(cl);
	}

	@Override
	public void removeChangeListener(ChangeListener cl) {
		changeHandler.removeChangeListener(cl);
	}

	/**
	 * Remote change handlers are refused; the handler is not stored.
	 */
	@Override
	public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
		return false;
	}
	
	/**
	 * Returns the add, edit and remove buttons in that order; they are stacked vertically in row
	 * 3. Edit and remove start disabled and follow the list selection, reacting only to final,
	 * non-adjusting selection events.
	 */
	private List<JButton> createRelationListButtons(JList list) {
		List<JButton> result = new ArrayList<>();
		addButton.setToolTipText(langBundle.getString("MatrixEditorPanel.add"));
		addButton.setIcon(new HiDpiIcon(URLS.createURL("icon:t24/plus.png")));
		addButton.setBorderPainted(false);
		updateAddButtonItems();
		((List) result).add(addButton);
		Action editAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editRelation(list);
			}
		};
		editAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/pencil.png")));
		editAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("MatrixEditorPanel.edit"));
		editAction.setEnabled(false);
		JButton editButton = new JButton(editAction);		
		editButton.setBorderPainted(false);
		result.add(editButton);
		Action removeAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The list is not changed here; relationRemoved updates it when the model reports
				// the removal.
				Relation r = (Relation)list.getSelectedValue();
				model.removeRelation(r);
			}
		};
		removeAction.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t24/trash.png")));
		removeAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("MatrixEditorPanel.remove"));
		removeAction.setEnabled(false);
		JButton removeButton = new JButton(removeAction);		
		removeButton.setBorderPainted(false);
		result.add(removeButton);
		list.addListSelectionListener(evt -> {
			if(!evt.getValueIsAdjusting()) {
				if(list.getSelectedIndex() != -1) {
					removeAction.setEnabled(true);
					editAction.setEnabled(true);
				} else {
					removeAction.setEnabled(false);
					editAction.setEnabled(false);
				}
			}
		});			
		return result;
	}	
	
	/**
	 * Needs a selected relation; the edit action is enabled only while one exists. The dialog is
	 * prefilled with that relation and its type, and an empty result means the dialog was
	 * cancelled and nothing changes.
	 */
	private void editRelation(JList list) {	

		Relation oldRelation = (Relation)list.getSelectedValue();
		RelationEditor.showDialog(frame, new MyRelationEditorModel(oldRelation, oldRelation.getType()), allLanguages, currentLanguage, contentSelectorFactory).ifPresent(newRelation -> {
			model.changeRelation(oldRelation, newRelation);
		});
	}
	
	/**
	 * Any custom relation removes FILTER_BY_MODEL from both grouping models; otherwise it is
	 * appended again. No list event is fired and the selections are not touched.
	 */
	private void updateGroupingModels() {
		if(model.getRelations().stream().anyMatch(relation -> RelationType.CUSTOM_RELATIONS.equals(relation.getType()))) {
			cbXGroupModel.setFilterByModelEnabled(false);
			cbYGroupModel.setFilterByModelEnabled(false);
		} else {
			cbXGroupModel.setFilterByModelEnabled(true);
			cbYGroupModel.setFilterByModelEnabled(true);
		}
	}
	
	/**
	 * One menu entry per RelationType, except that CUSTOM_RELATIONS is hidden while either axis is
	 * grouped by FILTER_BY_MODEL, which mirrors updateGroupingModels. Each entry opens the dialog
	 * with no relation and a fixed type, and a confirmed relation is added to the model.
	 */
	private void updateAddButtonItems() {
		addButton.clear();
		Stream.of(RelationType.values())
				.filter(rt -> !(RelationType.CUSTOM_RELATIONS.equals(rt)
						&& ("FILTER_BY_MODEL".equals(cbXGroupModel.getSelectedItem()) || "FILTER_BY_MODEL".equals(cbYGroupModel.getSelectedItem()))))
				.map(rt -> {
					Action action = new AbstractAction() {
						@Override
						public void actionPerformed(ActionEvent e) {
							RelationEditor.showDialog(frame, new MyRelationEditorModel(null, rt), allLanguages, currentLanguage, contentSelectorFactory)
									.ifPresent(model::addRelation);
						}
					};
					action.putValue("Name", rt.getName());
					return action;
				})
				.forEach(addButton::addAction);
	}
	
	/**
	 * An exception replaces the result with its text. A present message shows one label per line,
	 * split by BufferedReader.lines, so "a\nb" gives two labels. An empty result builds a new
	 * MatrixResultPanel.
	 */
	private void onValidation(Optional<String> validationResult, Throwable err) {
		if(err != null) {
				validationResult = Optional.of(String.valueOf(err));
		} 
		if(validationResult.isPresent()) {
			JPanel errorPanel = new JPanel(new MigLayout(""));
			resultContainer.removeAll();
			resultContainer.add(errorPanel, BorderLayout.CENTER);
			BufferedReader br = new BufferedReader(new StringReader(validationResult.get()));
			br.lines().forEach(error -> errorPanel.add(new JLabel(error), "aligny top, wrap"));
			revalidate();
		} else {
			resultContainer.removeAll();							
			resultContainer.add(new MatrixResultPanel(model, shell, drawableIconFactory, currentLanguage), BorderLayout.CENTER);
			revalidate();
		}		
	}
	
	/**
	 * Validation completes asynchronously. Overlapping calls each replace resultContainer when
	 * they finish, so whichever completes last is shown.
	 */
	private void revalidateMatrix() {
		model.validate().whenComplete(this::onValidation);
	}
		
	/**
	 * Bridges model events to the UI. Most callbacks notify page listeners, which also syncs the
	 * save action, then re-validate; relation events also rebuild the list and the grouping
	 * options.
	 */
	private class MatrixChangeHandler implements MatrixModelListener {
		
		private final List<ChangeListener> pageListeners = new ArrayList<>();

		public MatrixChangeHandler() {
		}

		/**
		 * The add menu is rebuilt because whether CUSTOM_RELATIONS may be added depends on the
		 * FILTER_BY_MODEL grouping.
		 */
		@Override
		public void xGroupingChanged(String newContext) {
			firePageChange();
			revalidateMatrix();
			updateAddButtonItems();
		}

		@Override
		public void yGroupingChanged(String newContext) {
			firePageChange();			
			revalidateMatrix();
			updateAddButtonItems();
		}

		public void addChangeListener(ChangeListener cl) {
			pageListeners.add(cl);
		}

		public void removeChangeListener(ChangeListener cl) {
			pageListeners.remove(cl);
		}

		@Override
		public void titleChanged(String newTitle) {
			firePageChange();
		}

		/**
		 * A new axis query can change the available groupings, so the grouping combo is rebuilt
		 * before validation.
		 */
		@Override
		public void xAxisChanged(MTNamedQuery query) {
			firePageChange();
			setupGroupingComboBox(query, true);
			revalidateMatrix();
		}

		@Override
		public void yAxisChanged(MTNamedQuery query) {
			firePageChange();
			setupGroupingComboBox(query, false);
			revalidateMatrix();
		}
		
		@Override
		public void xAxisRemoved() {
			firePageChange();
			setupGroupingComboBox(null, true);
			revalidateMatrix();			
		}

		@Override
		public void yAxisRemoved() {
			firePageChange();
			setupGroupingComboBox(null, false);
			revalidateMatrix();			
		}

		/**
		 * The list is rebuilt from the model to keep the model's order, and the previous selection
		 * is restored. Grouping options are refreshed because a custom relation disables
		 * FILTER_BY_MODEL.
		 */
		@Override
		public void relationAdded(Relation r) {
			Relation selected = lstRelations.getSelectedValue();
			relationsListModel.clear();
			model.getRelations().forEach(relation -> relationsListModel.addElement(relation));
			lstRelations.setSelectedValue(selected, true);
			firePageChange();
			revalidateMatrix();
			updateGroupingModels();
		}
		
		/**
		 * After removal the selection moves to the previous row, or to row 0 when the first row
		 * was removed. Example: removing index 2 of 4 selects index 1, and removing index 0 of 3
		 * selects the former index 1.
		 */
		@Override
		public void relationRemoved(Relation r) {
			int index = relationsListModel.indexOf(r);
			if(index != -1) {
				relationsListModel.remove(index);
				int size = relationsListModel.size();
				if(size > 0) {
					lstRelations.setSelectedIndex(index > 0 ? (index - 1) : 0);
				}
			} else {
				relationsListModel.removeElement(r);
			}
			firePageChange();
			revalidateMatrix();
			updateGroupingModels();
		}
		
		@Override
		public void relationChanged(Relation oldRelation, Relation newRelation) {
			Relation selected = lstRelations.getSelectedValue();
			relationsListModel.clear();
			model.getRelations().forEach(relation -> relationsListModel.addElement(relation));
			lstRelations.setSelectedValue(selected, true);
			firePageChange();
			revalidateMatrix();
			updateGroupingModels();
		}
		
		@Override
		public void xValueAdded(MTNamedQuery added) {
			// Inserted in name order; the current selection is kept, so no page change is fired.
			cbXModel.addSorted(added, Comparator.comparing(MTNamedQuery::getName));
		}

		/**
		 * Removes entries whose UUID string matches. If the selected entry goes, the first
		 * remaining entry is selected, or null when the list becomes empty. Example: [A,B,C] with
		 * C selected: removeElement first moves the selection to B, then this code selects A.
		 * Listeners are notified only if the selection actually changed.
		 */
		@Override
		public void xValueRemoved(String uuid) {
			MTNamedQuery oldSelection = (MTNamedQuery)cbXModel.getSelectedItem();
			cbXModel.elements().filter(list -> list.getUUID().toString().equals(uuid)).forEach(list -> {
				cbXModel.removeElement(list);
				if(oldSelection != null && oldSelection.getUUID().equals(list.getUUID()) && cbXModel.getSize() > 0) {
					cbXModel.setSelectedItem(cbXModel.getElementAt(0));
				} else if(oldSelection != null && oldSelection.getUUID().equals(list.getUUID())) {
					cbXModel.setSelectedItem(null);
				}
			});
			MTNamedQuery newSelection = (MTNamedQuery)cbXModel.getSelectedItem();
			if(!Objects.equals(oldSelection, newSelection)) {
				firePageChange();
				revalidateMatrix();
			} 
		}

		@Override
		public void yValueAdded(MTNamedQuery added) {
			cbYModel.addSorted(added, Comparator.comparing(MTNamedQuery::getName));
		}

		@Override
		public void yValueRemoved(String uuid) {
			MTNamedQuery oldSelection = (MTNamedQuery)cbYModel.getSelectedItem();
			cbYModel.elements().filter(list -> list.getUUID().toString().equals(uuid)).forEach(list -> {
				cbYModel.removeElement(list);
				if(oldSelection != null && oldSelection.getUUID().equals(list.getUUID()) && cbYModel.getSize() > 0) {
					cbYModel.setSelectedItem(cbYModel.getElementAt(0));
				} else if(oldSelection != null && oldSelection.getUUID().equals(list.getUUID())) {
					cbYModel.setSelectedItem(null);
				}
			});
			MTNamedQuery newSelection = (MTNamedQuery)cbYModel.getSelectedItem();
			if(!Objects.equals(oldSelection, newSelection)) {
				firePageChange();
				revalidateMatrix();
			}
		}

		/**
		 * Returns whether an entry with the same UUID was found and replaced. The repaint is
		 * needed because replace fires no list event, and validation runs only when the changed
		 * query is the selected axis.
		 */
		@Override
		public boolean xValueChanged(MTNamedQuery query) {
			if(cbXModel.replace(query)) {
				cbX.repaint();
				MTNamedQuery x = (MTNamedQuery)cbXModel.getSelectedItem();
				if(x != null && x.getUUID().equals(query.getUUID())) {
					revalidateMatrix();
				}				
				return true;
			}
			return false;
		}

		@Override
		public boolean yValueChanged(MTNamedQuery query) {
			if(cbYModel.replace(query)) {
				cbY.repaint();
				MTNamedQuery y = (MTNamedQuery)cbYModel.getSelectedItem();
				if(y != null && y.getUUID().equals(query.getUUID())) {
					revalidateMatrix();
				}				
				return true;
			}
			return false;
		}
		
		@Override
		public void hideEmptyChanged(boolean oldValue, boolean newValue) {
			firePageChange();
			revalidateMatrix();			
		}

		@Override
		public void saved() {
			firePageChange();
			revalidateMatrix();
		}
		
		
		void dispose() {
			pageListeners.clear();
		}

		/**
		 * Notifies each page listener with this editor as the source, then enables the save action
		 * exactly when the model has changes.
		 */
		void firePageChange() {
			pageListeners.forEach(listener -> {
				listener.stateChanged(new ChangeEvent(MatrixEditor.this));
			});

			saveAction.setEnabled(model.hasChanges());
		}
		
	}
	
	/**
	 * Supplies RelationEditor with the data it needs, backed by the editor model. A null relation
	 * means a new relation of the given type.
	 */
	private class MyRelationEditorModel implements RelationEditor.RelationEditorModel {
		
		final private Relation relation;
		final private RelationType type;

		public MyRelationEditorModel(Relation relation, RelationType type) {
			this.relation = relation;
			this.type = type;
		}

		@Override
		public Optional<Relation> getRelationToEdit() {
			return Optional.ofNullable(relation);
		}

		@Override
		public RelationType getRelationType() {
			// When a relation is being edited, its own type wins over the type passed in; for a
			// new relation the passed type is used.
			return getRelationToEdit().map(Relation::getType).orElse(type);
		}

		@Override
		public List<MTList> findRelativeLists() throws Exception {
			return model.findRelativeLists();
		}

		@Override
		public MTCachedList createCachedList(MTList list) {
			return model.createCachedList(list);
		}

		@Override
		public MTRepository getCurrentRepository() {
			return model.getCurrentRepository();
		}

		@Override
		public Stream<EdgeType> getEdgeTypes() {
			return model.getEdgeTypes().stream();
		}

		@Override
		public NativeMatrixStore getNativeStore() {
			return model.getNativeStore();
		}
		
	}

	/**
	 * Loads the given pattern into the X or Y picker.
	 */
	private void updateColorPickerData(boolean isXAxis, List<String> data) {
		ColorPatternPicker cpp =  (isXAxis) ? xCpp : yCpp;
		cpp.setColors(data);

	}


	/**
	 * Visible only when the grouping combo is enabled and its selection is not "NONE".
	 */
	private void updateColorPickerVisibility(boolean isXAxis){
			JComboBox groupBox = isXAxis ? cbXGroup : cbYGroup;
			ColorPatternPicker cpp =  (isXAxis) ? xCpp : yCpp;
			if(groupBox.isEnabled() && !groupBox.getSelectedItem().equals("NONE")){
				cpp.setVisible(true);
			}else{
				cpp.setVisible(false);
			}
	}
	
	/**
	 * Combo box model of named queries with its own selection. Listeners are added at the front,
	 * so the newest is notified first, and removeAllElements and replace fire no events.
	 */
	private static class AComboBoxModel implements ComboBoxModel<MTNamedQuery> {

		private final ArrayList<ListDataListener> listeners = new ArrayList<>();	
		private final List<MTNamedQuery> elements = new ArrayList<>();
		private Object selected;

		/**
		 * Inserts after the last element that compares less, stopping at the first non-greater
		 * element once one greater has been passed. Example: names [B,D] plus C: C>B gives index
		 * 1, then C<D stops the loop, giving [B,C,D]. Adding A never raises the index, so A goes
		 * to 0. Equal names insert before the match. A null query is ignored.
		 */
		public void addSorted(MTNamedQuery query, Comparator<MTNamedQuery> comp) {
			if(query == null) {
				return;
			}
			int index = 0;
			for(int i = 0; i < getSize(); i++) {
				MTNamedQuery cur = getElementAt(i);
				int comparison = comp.compare(query, cur);
				if(comparison > 0) {
					index = i + 1;
				} else if(index != 0) {
					break;
				}
			}
			elements.add(index, query);
			int lambdaIndex = index;
			listeners.forEach(l -> l.intervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, lambdaIndex, lambdaIndex)));			
			if(elements.size() == 1 && selected == null) {
				setSelectedItem(query);
			}
		}
		/**
		 * Matches by UUID and replaces only the first match; returns false when none matches. No
		 * listener is notified.
		 */
		public boolean replace(MTNamedQuery query) {
			int index = -1;
			for(int i = 0; i < elements.size(); i++) {
				if(elements.get(i) != null && elements.get(i).getUUID().equals(query.getUUID())) {
					index = i;
					break;
				}
			}				
			if(index != -1) {
				elements.set(index, query);
				if(elements.indexOf(selected) == index) {
					selected = query;
				}
				return true;
			}
			return false;
		}
		/**
		 * Fires contentsChanged only when the selection changes by equals, including a change to
		 * or from null; the item is not required to be in the list.
		 */
		@Override
		public void setSelectedItem(Object anItem) {
			if((selected != null && !selected.equals(anItem)) ||
					selected == null && anItem != null) {
				selected = anItem;
				listeners.forEach(l -> l.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1)));
			}
		}

		@Override
		public Object getSelectedItem() {
			return selected;
		}

		@Override
		public int getSize() {
			return elements.size();
		}

		@Override
		public MTNamedQuery getElementAt(int index) {
			return elements.get(index);
		}

		@Override
		public void addListDataListener(ListDataListener l) {
			listeners.add(0, l);
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			listeners.remove(l);
		}

		/**
		 * Clears the elements without an event and keeps the old selection; the load chain refills
		 * the list right after.
		 */
		public void removeAllElements() {
			elements.clear();
		}

		/**
		 * Appends and announces the new last index. The first non-null element is selected
		 * automatically when nothing was selected.
		 */
		public void addElement(MTNamedQuery elem) {
			elements.add(elem);
			listeners.forEach(l -> l.intervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, elements.size() - 1, elements.size() - 1)));
			if(elements.size() == 1 && selected == null && elem != null) {
				setSelectedItem(elem);
			}
		}

		/**
		 * When the selected element (by identity) is removed, the selection moves before the
		 * removal: to the next element if it was first, to null if it was the only one, otherwise
		 * to the previous one. Example: [A,B,C] with A selected, removing A selects B.
		 */
		public void removeElement(MTNamedQuery elem) {	
			int index = elements.indexOf(elem);
			if(index != -1) {
				if(elem == selected) {				
					if(index == 0) {
						setSelectedItem(getSize() == 1 ? null : getElementAt(index + 1));
					} else {
						setSelectedItem(getElementAt(index - 1));
					}
				}
				elements.remove(elem);
				listeners.forEach(l -> l.intervalRemoved(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index)));
			}
		}
		
		/**
		 * Returns a stream over a copy, so callers such as xValueRemoved can remove elements while
		 * iterating.
		 */
		public Stream<MTNamedQuery> elements() {
			return new ArrayList<MTNamedQuery>(elements).stream();
		} 
	}

	/**
	 * Grouping names for one axis; each name is also an i18n key used by the renderer.
	 */
	private static class GroupModel implements ComboBoxModel<String> {
	
		private String selected;
		private final List<String> elements = new ArrayList<>();
		private final List<ListDataListener> listeners = new ArrayList<>();

		public GroupModel() {
		}
				
		public String getSelectedGrouping() {
			return getSelectedItem();
		}

		/**
		 * True only for exactly one result type that is MTSymbol or Document; zero or several
		 * types mean no grouping.
		 */
		public static boolean hasGroupingsFor(Collection<Class> resultTypes) {
			if(resultTypes.size() == 1) {
				Class c = resultTypes.iterator().next();
				if(c == MTSymbol.class || c == Document.class) {
					return true;
				}
			}
			return false;
		}		
		
		/**
		 * "NONE" is always first. MODEL, and FILTER_BY_MODEL when allowed, are added only under
		 * the same single-type test as hasGroupingsFor. The current selection is not reset, so the
		 * caller must choose one afterwards.
		 */
		public void setAvailableGroupings(MTNamedQuery query, boolean enableFilterByModel) {
			elements.clear();
			if(query != null && query.getQuery().getResultTypes().size() == 1) {
				Class c = query.getQuery().getResultTypes().iterator().next();
				if(c == MTSymbol.class || c == Document.class) {
					elements.add("NONE");
					elements.add(MTQuery.ResultContext.MODEL.name());
					if(enableFilterByModel) {
						elements.add("FILTER_BY_MODEL");
					}
				} else {
					elements.add("NONE");
				}
			} else {
				elements.add("NONE");
			}
			ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, elements.size());
			listeners.forEach(listener -> listener.contentsChanged(evt));
		}
		
		/**
		 * Appends FILTER_BY_MODEL at the end or removes it, without firing an event or changing
		 * the selection.
		 */
		public void setFilterByModelEnabled(boolean enabled) {
			if(enabled) {
				if(!elements.contains("FILTER_BY_MODEL")) {
					elements.add("FILTER_BY_MODEL");
				}
			} else {
				elements.remove("FILTER_BY_MODEL");
			}			
		}
		
		/**
		 * Ignores anything not offered, including null, so the selection only moves to a listed
		 * grouping. An accepted item fires an event even when it is already selected.
		 */
		@Override
		public void setSelectedItem(Object anItem) {
			if(elements.contains(anItem)) {
				selected = (String)anItem;
				ListDataEvent evt = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, -1, -1);
				listeners.forEach(listener -> listener.contentsChanged(evt));
			}
		}

		@Override
		public String getSelectedItem() {
			return selected;
		}

		@Override
		public int getSize() {
			return elements.size();
		}

		@Override
		public String getElementAt(int index) {
			return elements.get(index);
		}

		@Override
		public void addListDataListener(ListDataListener l) {
			listeners.add(0, l);
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			listeners.remove(l);
		}

		private boolean contains(String oldGrouping) {
			return elements.contains(oldGrouping);
		}
	}
}
