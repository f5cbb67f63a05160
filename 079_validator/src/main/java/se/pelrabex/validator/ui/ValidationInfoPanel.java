/*
 * Swing panel that shows one validation error at a time and lets the user pick how to correct it.
 * setError fills a bold heading, an HTML description and a combo box of candidate actions chosen
 * by the error's numeric type. It then shows or hides the revision controls depending on whether
 * the affected model or symbol is revision locked and whether the parent dialog has approved
 * editing turned on. Choosing an action registers it with the validator, and a button applies it
 * to similar errors. For locked items, background SwingWorkers create and load a new revision,
 * hand the loaded model to the parent dialog and then call setError again on the same error so the
 * whole panel is rebuilt.
 */
package se.pelrabex.validator.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.dialog.UIConfirmDialog;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.validator.Babel;
import se.pelrabex.validator.Validator;
import se.pelrabex.validator.errors.FontSymbolValidationError;
import se.pelrabex.validator.errors.ReferenceIDValidationError;
import se.pelrabex.validator.errors.RelationValidationError;
import se.pelrabex.validator.errors.SymbolSizeValidationError;
import se.pelrabex.validator.errors.SymbolTypeValidationError;
import se.pelrabex.validator.errors.ValidationError;
import se.pelrabex.validator.ui.actions.AltIDErrorAction;
import se.pelrabex.validator.ui.actions.ErrorAction;
import se.pelrabex.validator.ui.actions.FontRelationErrorAction;
import se.pelrabex.validator.ui.actions.FontSymbolErrorAction;
import se.pelrabex.validator.ui.actions.ModelTypeErrorAction;
import se.pelrabex.validator.ui.actions.NoAction;
import se.pelrabex.validator.ui.actions.RelationErrorAction;
import se.pelrabex.validator.ui.actions.SymbolSizeErrorAction;
import se.pelrabex.validator.ui.actions.SymbolTypeErrorAction;

public class ValidationInfoPanel extends JPanel implements HyperlinkListener, ActionListener {

	//swing components
	private final ValidationDialog parentDialog;
	private final JEditorPane paneDescription = new JEditorPane();
	private final JButton btnApplyToSimilar = new JButton();
	private final JButton btnCreateNewRevision = new JButton();
	private final JComboBox<ErrorActionComboBoxModel> comboActions = new JComboBox<>();
	private final JLabel actionLabel = new JLabel();
	private final JLabel errorTypeLabel = new JLabel();
	private final JLabel revisionLockedLabel = new JLabel();

	/**
	 * The error currently shown; set by setError and read by the combo, button and hyperlink
	 * handlers below.
	 */
	private ValidationError error;
	private final RepositoryConfiguration config;
	private final ErrorActionComboBoxModel comboBoxModel = new ErrorActionComboBoxModel();
	private final Validator validator;
	/**
	 * Set once the user ticks "do not ask again" in the confirmation; later apply-to-similar
	 * clicks on this panel skip the dialog.
	 */
	private boolean doNotAskForConfirm = false;
	private final List<ModelingRules> modelingRules;
	private final List<ModelExtension> modelExtensions;
	private final Shell shell;
	private final MTStore store;
	
	public ValidationInfoPanel(ValidationDialog parent, Validator validator, RepositoryConfiguration config,
							   List<ModelingRules> modelingRules, List<ModelExtension> modelExtensions, Shell shell,
							   MTStore store) {
		// Components are configured and laid out before the constructor arguments are stored;
		// neither method reads those fields.
		setComponents();
		layoutComponents();
		this.modelingRules = modelingRules;
		this.modelExtensions = modelExtensions;
		parentDialog = parent;
		this.config = config;
		this.validator = validator;
		this.shell = shell;
		this.store = store;
	}

	public void setError(ValidationError error){
		// The listener is detached while the list is emptied, refilled and reselected, so these
		// programmatic changes are not handled as a user pick; it is attached again once the
		// selection is restored.
		comboActions.removeActionListener(this);
		this.error = error;
		// The action the validator already holds for this error, or null when none has been
		// chosen, in which case the fresh NoAction below is selected.
		ErrorAction errorAction = validator.getErrorAction(this.error);
		ErrorAction noAction = new NoAction();
		if (errorAction == null) {
			errorAction = noAction;
		}

		errorTypeLabel.setText(error.getErrorType());
		paneDescription.setText(error.getDescription());
        comboBoxModel.removeAllElements();
        // NoAction is always entry 0; actionPerformed falls back to index 0 when an action
        // declines to collect its correction info.
        comboBoxModel.addElement(noAction);

		boolean revLocked = false;
		boolean editingApproved = parentDialog.isEditingApproved();
		// Each case builds its own candidates. Corrections are offered only when the item is not
		// locked or approved editing is on; otherwise NoAction stays the only entry. The default
		// case leaves the revision controls as the previous error set them.
		switch (error.getType()) {
			case 0 -> {
				revLocked = error.getModel().isRevisionLocked();
				 if (!revLocked || editingApproved) {
					// One entry per model type across all extensions, then an entry with a null
					// type.
					for (ModelExtension ext : modelExtensions) {
						for (ModelType type :  ext.getModelTypes()) {
							comboBoxModel.addElement(new ModelTypeErrorAction(type));
						}
					 }
					comboBoxModel.addElement(new ModelTypeErrorAction(null));
				}
				setRevisionLocked(revLocked, error.isModel());
			}
			case 1 -> {
				revLocked = ((SymbolTypeValidationError)error).getVertex().getSymbol().isRevisionLocked();
				if (!revLocked || editingApproved) {
					ModelType modelType = error.getModel().getType();
					// A symbol type is offered only if no rule set that applies to the model type
					// rejects it. For example, with two applicable rule sets where one rejects the
					// type, it is skipped. If no rule set applies, every type in the family is
					// offered.
					for (SymbolType symbolType : modelType.getFamily().getSymbolTypes()) {
						boolean accepted = true;
						for (ModelingRules rules : modelingRules) {
							if (rules.applyTo(modelType)) {
								if (!rules.acceptSymbol(modelType, symbolType).isOk()) {
									accepted = false;
								}
							}
						}
						if (accepted) {
							comboBoxModel.addElement(new SymbolTypeErrorAction(symbolType));
						}
					}
					comboBoxModel.addElement(new SymbolTypeErrorAction(null));
				}
				setRevisionLocked(revLocked, error.isModel());
			}
			case 2 -> {
				revLocked = error.getModel().isRevisionLocked();
				if (!revLocked || editingApproved) {
					Dimension defaultSize;
					// Swimlanes are reset to the variant's default frame size, other symbols to
					// its default size; a null-size entry follows.
					if (isSwimalane(((SymbolSizeValidationError)error).getVertex())) {
						defaultSize = ((SymbolSizeValidationError)error).getVertex().getSymbol().getVariant().getDefaultFrameSize();
					} else {
						defaultSize = ((SymbolSizeValidationError)error).getVertex().getSymbol().getVariant().getDefaultSize();
					}
					comboBoxModel.addElement(new SymbolSizeErrorAction(defaultSize));
					comboBoxModel.addElement(new SymbolSizeErrorAction(null));
				}
				setRevisionLocked(revLocked, error.isModel());

			}
			case 3 -> {
				revLocked = error.getModel().isRevisionLocked();
				if (!revLocked || editingApproved) {
					MTSymbolHeader fromSymbol = ((RelationValidationError)error).getEdge().getFrom().getSymbol();
					MTSymbolHeader toSymbol = ((RelationValidationError)error).getEdge().getTo().getSymbol();

					// Candidates are the edge types the model type recommends between the from and
					// to symbol types, followed by a null entry.
					List<? extends EdgeType> allowedRelationsBetween = error.getModel().getType().definedBy()
							.getEdgeRecommendations(fromSymbol.getType(), toSymbol.getType());
					for (EdgeType edgeType : allowedRelationsBetween) {
						comboBoxModel.addElement(new RelationErrorAction(edgeType));
					}
					comboBoxModel.addElement(new RelationErrorAction(null));
				}
				setRevisionLocked(revLocked, error.isModel());
			}
			case 4 -> {
				ReferenceIDValidationError e = (ReferenceIDValidationError) error;
				// Reference-ID errors can sit on a model or a symbol, so the lock is checked on
				// whichever one the error concerns.
				revLocked = e.isModel() ? e.getModel().isRevisionLocked() : e.getSymbol().isRevisionLocked();
				if (!revLocked || editingApproved) {
					comboBoxModel.addElement(new AltIDErrorAction());
				}
				setRevisionLocked(revLocked, e.isModel());
			}
			case 5 -> {
				revLocked = ((FontSymbolValidationError)error).getVertex().getSymbol().isRevisionLocked();
				if (!revLocked || editingApproved) {
					// The suggested font is the repository's default label font in plain style.
					Font font = new Font(config.getDefaultLabelFontName(), Font.PLAIN, config.getDefaultLabelFontSize());
					comboBoxModel.addElement(new FontSymbolErrorAction(font));
				}
				setRevisionLocked(revLocked, error.isModel());
			}
			case 6 -> {
				revLocked = error.getModel().isRevisionLocked();
				if (!revLocked || editingApproved) {
					Font font = new Font(config.getDefaultLabelFontName(), Font.PLAIN, config.getDefaultLabelFontSize());
					comboBoxModel.addElement(new FontRelationErrorAction(font));
				}
				setRevisionLocked(revLocked, error.isModel());
			}
			default -> {
			}
		}
		// The custom model accepts any item as the selection, so the validator's earlier choice is
		// shown even though it is not one of the instances just added.
		comboBoxModel.setSelectedItem(errorAction);

		this.repaint();
		comboActions.addActionListener(this);

		// When approved editing is on, the new-revision button is hidden even if setRevisionLocked
		// made it visible.
		if (parentDialog.isEditingApproved()) {
			btnCreateNewRevision.setVisible(false);
		}
		// Overrides the enabled state that setRevisionLocked left. For example, a locked error
		// with approved editing off stays disabled even when similar errors exist.
		btnApplyToSimilar.setEnabled((!revLocked || editingApproved) &&
				validator.hasSimilarErrors(error,false));
	}

	/**
	 * Reads the swimlane property of the vertex. Any value other than "true" (ignoring case),
	 * including null, counts as not a swimlane.
	 */
	private boolean isSwimalane(MTCompleteVertex vertex){
		return Boolean.parseBoolean(vertex.getProperty("se.pelrabex.swimlane", "swimlane"));
	}

	/**
	 * Chooses the model or symbol wording for the label and button. Approved editing then
	 * overrides the label text, keeps the combo usable even on locked items and disables the
	 * button. The label and button are visible only when the item is locked.
	 */
	private void setRevisionLocked(boolean locked, boolean isModel) {
		boolean isEditingApproved = parentDialog.isEditingApproved();
		if (isModel) {
			revisionLockedLabel.setText(Babel.getInstance().getString("ValidationInfoPanel.modelRevisionLocked")); 
			btnCreateNewRevision.setText(Babel.getInstance().getString("ValidationInfoPanel.editApprovedModel")); 
		} else {
			revisionLockedLabel.setText(Babel.getInstance().getString("ValidationInfoPanel.symbolRevisionLocked")); 
			btnCreateNewRevision.setText(Babel.getInstance().getString("ValidationInfoPanel.editApprovedObject")); 
		}
		if (isEditingApproved) {
			revisionLockedLabel.setText(Babel.getInstance().getString("ValidationInfoPanel.editingApproved")); 
			btnCreateNewRevision.setEnabled(false);
			comboActions.setEnabled(true);
			btnApplyToSimilar.setEnabled(validator.hasSimilarErrors(error, false));
		} else {
			btnCreateNewRevision.setEnabled(locked);
			comboActions.setEnabled(!locked);
			btnApplyToSimilar.setEnabled(!locked && validator.hasSimilarErrors(error, false));
		}
		btnCreateNewRevision.setVisible(locked);
		revisionLockedLabel.setVisible(locked);
	}
	
	private void setComponents(){
		paneDescription.setBorder(null);
		paneDescription.setContentType("text/html");
		paneDescription.setEditable(false);
		paneDescription.setForeground(new java.awt.Color(53, 53, 53));
		paneDescription.setText("<html></html>\n");
		paneDescription.setAlignmentX(0.0F);
		paneDescription.setAlignmentY(0.0F);
		paneDescription.setFocusable(false);
		paneDescription.setOpaque(false);
		paneDescription.addHyperlinkListener(this);
		
		// Makes the HTML description use the same font family and size as standard labels.
		Font font = UIManager.getFont("Label.font");
		String bodyRule = "body { font-family: " + font.getFamily() + "; " +
        "font-size: " + font.getSize() + "pt; }";
		((HTMLDocument)paneDescription.getDocument()).getStyleSheet().addRule(bodyRule);
		
		comboActions.setModel(comboBoxModel);
		// Every cell gets the same padding, whatever border the look and feel tries to set.
		comboActions.setRenderer(new DefaultListCellRenderer(){
			@Override
			public void setBorder(Border border) {
				super.setBorder(new EmptyBorder(2,5,2,10));
			}
		});
		
		errorTypeLabel.setFont(new Font(null, Font.BOLD, 18));
		actionLabel.setText(Babel.getInstance().getString("ValidationInfoPanel.action")); 
		revisionLockedLabel.setForeground(UIColorScheme.PELRABEX_RED);
		
		btnApplyToSimilar.addActionListener(this::btnApplyToSimilarActionPerformed);
		btnApplyToSimilar.setToolTipText(Babel.getInstance().getString("ValidationInfoPanel.useForSimilar")); 
		btnApplyToSimilar.setText(Babel.getInstance().getString("ValidationInfoPanel.applyToAll")); 
		btnCreateNewRevision.addActionListener(this::btnCreateNewRevisionAction);
	}
	
	private void layoutComponents(){
		// Single column: each add below becomes its own row, with a small or large gap below it.
		setLayout(new MigLayout("wrap 1"));
		String minorGap = "gapbottom 10";
		String majorGap = "gapbottom 40";

		add(errorTypeLabel, minorGap);
		add(paneDescription, majorGap);
		add(actionLabel, minorGap);
		add(comboActions, minorGap);          
		add(btnApplyToSimilar, majorGap);
		add(revisionLockedLabel, minorGap);
		add(btnCreateNewRevision);
	}
	
	
	/**
	 * A confirmation result of 0 proceeds and any other result cancels. The do-not-ask flag is
	 * stored only after the user confirms.
	 */
	private void btnApplyToSimilarActionPerformed(ActionEvent e){
		if (!doNotAskForConfirm){
            UIConfirmDialog dlg = new UIConfirmDialog(
					parentDialog, 
					true,
					Babel.getInstance().getString("ValidationInfoPanel.useForSimilarTitle"), 
					Babel.getInstance().getString("ValidationInfoPanel.useForSimilarMsg"), 
					false, 
					1);
            dlg.setVisible(true);
			if (dlg.getResult() != 0){
				return;
			}
            doNotAskForConfirm = dlg.isDoNotAskAgain();
		}		
		validator.setActionForAllSimilar(error, btnApplyToSimilar);
	}

	private void btnCreateNewRevisionAction(ActionEvent actionEvent) {
		// Model errors revise the model. Otherwise only a locked object that is an
		// MTCompleteSymbol gets a new revision, and any other object does nothing.
		MTDataObject lockedDataObject = error.getLockedDataObject();
		if (error.isModel()) {
			createNewModelRevision(error.getModel());
		} else if (lockedDataObject instanceof MTCompleteSymbol symbol) {
			createNewSymbolRevision(symbol);
		}
	}

	private void createNewModelRevision(MTCompleteModel model) {
		SwingWorker<MTCompleteModel, Void> worker = new SwingWorker<>() {
			@Override
			protected MTCompleteModel doInBackground() throws MTRemoteChangeException, InterruptedException {
				// A one-element list lets the anonymous listener pass the new model back to this
				// worker thread.
				List<MTModel> resultModel = new ArrayList<>(); // List in order to copy by reference
				// The only permit is taken at once, so tryAcquire below waits until the listener
				// releases it.
				Semaphore semaphore = new Semaphore(1);
				semaphore.acquire();
				MTModelStoreAdapter listener = new MTModelStoreAdapter() {
					@Override
					public void revisionCreated(MTModel newModel, MTWorkspace workspace, MTRepository repo) {
						super.revisionCreated(newModel, workspace, repo);
						// Only a revision of the same model, matched by UUID, ends the wait; other
						// revisions are ignored.
						if (model.getUUID().equals(newModel.getUUID())) {
							resultModel.add(newModel);
							semaphore.release();
						}
					}
				};
				// The listener is registered before the operation runs, so an event fired during
				// performOperation is not missed. The finally block removes it on success, failure
				// or timeout.
				store.getModelStore().addMTModelStoreListener(listener);
				try {
					MTRevisionOperation op = model.createRevision();
					op.performOperation("model");

					// Wait until the listener has received the new revision, but not forever: an
					// event that never comes fails the worker instead of blocking it.
					if (!semaphore.tryAcquire(1, TimeUnit.MINUTES)) {
						throw new IllegalStateException("No new revision of the model arrived");
					}
				} finally {
					store.getModelStore().removeMTModelStoreListener(listener);
				}

				// Returns the loaded new revision. done then passes it to setErrorWithNewModel,
				// which loads it again off the EDT.
				return resultModel.get(0).load();
			}

			@Override
			protected void done() {
				try {
					// get rethrows any failure from the background step, including the timeout, as
					// an ExecutionException. Both exceptions are rethrown unchecked on the EDT.
					setErrorWithNewModel(get());
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				} catch (ExecutionException ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		worker.execute();
	}

	private void createNewSymbolRevision(MTCompleteSymbol symbol) {
		SwingWorker<MTRevisionOperation, Void> worker = new SwingWorker<>() {
			@Override
			protected MTRevisionOperation doInBackground() {
				// Only creating the revision operation runs off the EDT; the popup is built in
				// done, on the EDT.
				return symbol.createRevision();
			}

			@Override
			protected void done() {
				try {
					MTRevisionOperation op = get();
					UIRevisionTransitionPopup.Symbols lockedItems = new UIRevisionTransitionPopup.Symbols(
							Map.of(op, symbol), Set.of(symbol), shell, store, false);
					UIRevisionTransitionPopup ui = new UIRevisionTransitionPopup(shell.getShellFrame(), lockedItems,
							false, false, false);
					// The popup is anchored at the centre of the new-revision button.
					ui.show(btnCreateNewRevision, btnCreateNewRevision.getWidth() / 2,
							btnCreateNewRevision.getHeight() / 2);
					UIRevisionTransitionPopup.Option pickedOption = ui.getUserOption();
					// CREATE_NEW_VERSIONS refreshes the panel for each new model. EDIT_APPROVED
					// puts the parent dialog into approved editing. Any other option does nothing.
					if (pickedOption == UIRevisionTransitionPopup.Option.CREATE_NEW_VERSIONS) {
						lockedItems.getNewModels().forEach(model -> setErrorWithNewModel(model));
					} else if (pickedOption == UIRevisionTransitionPopup.Option.EDIT_APPROVED) {
						parentDialog.editApproved();
					}

				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				} catch (ExecutionException ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		worker.execute();
	}

	/**
	 * Loads the model off the EDT, hands it to the parent dialog, then calls setError on the
	 * current error so the lock state and action list are recomputed.
	 */
	private void setErrorWithNewModel(MTModel model) {
		SwingWorker<MTCompleteModel, Void> worker = new SwingWorker<>() {
			@Override
			protected MTCompleteModel doInBackground() {
				return model.load();
			}

			@Override
			protected void done() {
				try {
					MTCompleteModel completeModel = get();
					parentDialog.updateErrorModels(completeModel);
					setError(error);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				} catch (ExecutionException e) {
					throw new RuntimeException(e);
				}
			}
		};
		worker.execute();
	}

	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only a click (ACTIVATED) opens the error's model in the shell; hover enter and exit
		// events are ignored.
		if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {			
			shell.open(error.getModel());
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Guards on the source because the two buttons use their own listeners, so only combo
		// events are handled here.
		if (e.getSource() instanceof JComboBox){
			ErrorAction action = (ErrorAction) comboBoxModel.getSelectedItem();
			if (action != null) {
				// An action can decline to collect its correction info. The selection then returns
				// to NoAction and the validator is not updated.
				if (action.collectCorrectionInfo()){
					validator.setErrorAction(error,(ErrorAction) comboBoxModel.getSelectedItem());
				} else {
					comboActions.setSelectedIndex(0);
				}
			}
		}
	}
	
	/**
	 * Holds ErrorActions in its own list, with a separate selection that need not be in that list.
	 * setSelectedItem fires no change event, and adding an item that is not an ErrorAction throws
	 * ClassCastException.
	 */
	private static class ErrorActionComboBoxModel extends DefaultComboBoxModel{

		private final List<ErrorAction> actions = new ArrayList<>();
		private ErrorAction selected;

		@Override
		public void setSelectedItem(Object anItem) {
			selected = (ErrorAction) anItem;
		}

		@Override
		public Object getSelectedItem() {
			return selected;
		}

		@Override
		public int getSize() {
			return actions.size();
		}

		@Override
		public Object getElementAt(int index) {
			return actions.get(index);
		}

		@Override
		public void addElement(Object anObject) {
			actions.add((ErrorAction) anObject);
			// indexOf finds the first equal element, so a duplicate is reported at the earlier
			// index.
			int index = actions.indexOf(anObject);
			fireIntervalAdded(this, index, index);
		}

		@Override
		public int getIndexOf(Object anObject) {
			return actions.indexOf(anObject);
		}

		@Override
		public void insertElementAt(Object anObject, int index) {
			actions.add(index,(ErrorAction) anObject);
			fireIntervalAdded(this, index, index);
		}

		@Override
		public void removeAllElements() {
			int size = actions.size();
			actions.clear();
			// Clears every entry, but the selected item is kept.
			fireIntervalRemoved(this, 0, size);
		}

		@Override
		public void removeElement(Object anObject) {
			// The index is looked up before removal, and remove(Object) drops the first equal
			// element.
			int index = actions.indexOf(anObject);
			actions.remove((ErrorAction) anObject);
			fireIntervalRemoved(this, index, index);
		}

		@Override
		public void removeElementAt(int index) {
			actions.remove(index);
			fireIntervalRemoved(this, index, index);
		}
	}
	
}
