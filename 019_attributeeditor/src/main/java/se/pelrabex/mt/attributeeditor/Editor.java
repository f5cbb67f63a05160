/*
 * Edits attribute types in one EditorPanel shown inside a popup, and keeps a stack of edit
 * requests so that finishing the top one reopens the one beneath it. startEdit pushes a request
 * and shows it. stopEdit pops it; if the panel validates, it saves on a background SwingWorker and
 * then hands the unwrapped attribute type to the request's onSave callback, otherwise it pushes
 * the request back. cancelEdit pops without saving. Each start throws away the previous popup and
 * builds a new one around the same panel, whose confirm, cancel and hide actions lead back to
 * stopEdit and cancelEdit.
 */
package se.pelrabex.mt.attributeeditor;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The editor for attribute types
 */
public class Editor implements se.pelrabex.extensions.ui.editors.Editor {

    private final EditorPanel editorPanel;
    /**
     * The top entry is the edit on screen; entries below it resume when the top one finishes.
     */
    private final Deque<Support> supportStack;
    private UIPopup popup;

    /**
     * Create an editor
     *
     * @param store The store where the edited attribute type resides
     * @param languages The currently active languages
     */
    public Editor(MTStore store, List<MTLanguage> languages) {
        this.supportStack = new ArrayDeque<>();
        this.editorPanel = new EditorPanel(store, languages);
        // When the panel changes size, the popup is repacked and shown again at the top request's
        // hint so it fits the new content; this is skipped when no edit is open.
        editorPanel.addSizeChangeListener(causeID -> {
            Support top = supportStack.peek();
            if (top != null) {
                popup.pack();
                popup.show(top.getLocationHint().x, top.getLocationHint().y);
                popup.toFront();
            }
        });
    }

    public boolean isEditing() {
        // Tied to the panel's visibility, not to whether the stack is empty.
        return editorPanel.isVisible();
    }

    public void startEdit(EditSupport genericSupport, int x, int y) {
        if (genericSupport instanceof Support) {
            Support support = (Support) genericSupport;

            /**
             * don't start attribute type editing, if it's already started
             *
             * this is not perfect: it isn't compared, if the Support contains
             * the same MTAttributeType
             */
            if (isEditing() && support.equals(supportStack.peek())) {
                return;
            }
            // Pushed before start so the size listener and a later stop see this request as the
            // top one; the hint is set first because start reads it.
            supportStack.push(support);
            support.setLocationHint(x, y);
            start(support);
        }
    }

    public void cancelEdit() {
        if (!supportStack.isEmpty()) {
            // Drops the current edit without saving; the previous one reopens, or the popup hides
            // once the stack is empty.
            supportStack.pop();
            if (!supportStack.isEmpty()) {
                start(supportStack.peek());
            } else {
                popup.setVisible(false);
            }
        } else {
            popup.setVisible(false);
        }
    }

    public boolean stopEdit() {
        if (!supportStack.isEmpty()) {
            // The request is popped here, and stop pushes it back if validation fails.
            return stop(supportStack.pop());
        }
        return true;
    }

    public void stopAll() {
        // Each pass removes one request: a failed stopEdit pushes the request back, so cancelEdit
        // then discards it, and the loop ends when the stack is empty.
        while (!supportStack.isEmpty()) {
            if (!stopEdit()) {
                cancelEdit();
            }
        }
    }

    void setActiveLanguage(MTLanguage active) {
        editorPanel.setActiveLanguage(active);
    }

    private boolean stop(Support support) {
        MTAttributeType toSave = support.getAttributeType();
        // Captured now, before start below loads the next request's attribute type into the shared
        // panel.
        final Set<String> removedRefinementKeys = editorPanel.getRemovedRefinementKeys();
        SwingWorker<Void, Void> w = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // save writes the wrapper's buffered edits; the removed refinement values are then
                // cleared on the underlying type.
                toSave.save();
                unwrap(toSave).removeRefinementValues(removedRefinementKeys);
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    support.getOnSave().ifPresent(onSave -> onSave.accept(unwrap(toSave)));
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        // True means validation passed and the save has started; it may not have finished yet.
        boolean willSave = validateAndSave(w);
        if (willSave) {
            if (supportStack.isEmpty()) {
                popup.setVisible(false);
            } else {
                start(supportStack.peek());
            }
        } else {
            // Validation failed, so the request goes back on top and the user keeps editing it.
            supportStack.push(support);
        }
        return willSave;
    }

    private MTAttributeType unwrap(MTAttributeType t) {
        // Callbacks and removeRefinementValues get the underlying attribute type rather than the
        // wrapper.
        if (t instanceof AttributeTypeWrapper) {
            return ((AttributeTypeWrapper) t).getDelegate();
        }
        return t;
    }

    private void start(Support s) {
        if (null != popup) {
            // The old popup is emptied and disposed so the shared panel can be placed into the new
            // one.
            popup.removeAll();
            popup.dispose();
        }
        popup = new UIPopup(true, false) {
            protected void onConfirm() {
                // Confirming always closes the current edit: if validation fails, the edit is
                // cancelled.
                if (!stopEdit()) {
                    cancelEdit();
                }
            }

            protected void onCancel() {
                cancelEdit();
            }

            // Hiding the popup counts as cancelling the edit.
            protected void onHide() {
                cancelEdit();
            }
        };
        popup.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
        // The panel decides whether each newly built popup may be hidden.
        editorPanel.setCanHide(popup::setHideable);
        popup.add(editorPanel);

        popup.pack();

        if (popup.isDisplayable()) {
            // An ID of 0 marks an attribute type that is not stored yet, and the panel is told it
            // is new.
            boolean isNew = s.getAttributeType().getID() == 0;
            editorPanel.setAttributeType(s.getAttributeType(), isNew);
            popup.show(s.getLocationHint().x, s.getLocationHint().y);
            popup.toFront();
        } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot edit attribute types because the popup is disposed");
        }
    }

    void dispose() {
        if (null != popup) {
            popup.dispose();
        }
        editorPanel.dispose();
    }

    /**
     * Returns true as soon as the worker is started, whatever the outcome of the save.
     */
    private boolean validateAndSave(SwingWorker<Void, Void> w) {
        boolean didValidate = validate();
        if (didValidate) {
            w.execute();
            return true;
        }
        return false;
    }

    private boolean validate() {
        return editorPanel.isValidated();
    }

    void setAttributeDataTypes(Collection<AttributeDataType> types) {
        editorPanel.setAttributeDataTypes(types);
    }

    void setAttributeEditors(Set<AttributeEditor> attributeEditors) {
        editorPanel.setAttributeEditors(attributeEditors);
    }

    /**
     * Provide the list of available symbol types.
     *
     * @param types the available symbol types
     */
    void setSymbolTypes(Collection<SymbolType> types) {
        editorPanel.setSymbolTypes(types);
    }

}
