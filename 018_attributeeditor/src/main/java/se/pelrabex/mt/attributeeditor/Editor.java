/*
 * Edits attribute types in a popup and keeps a stack of edit supports so that a nested edit
 * returns to the previous one. startEdit pushes a support and shows it. stopEdit pops the top
 * support, checks that the panel validates, saves it on a background SwingWorker, and then shows
 * the previous support or hides the popup. cancelEdit pops without saving. Each start disposes the
 * old popup and builds a new one around the single shared EditorPanel.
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

public class Editor implements se.pelrabex.extensions.ui.editors.Editor {

    private final EditorPanel editorPanel;
    private final Deque<Support> supportStack = new ArrayDeque<>();
    private UIPopup popup;

    public Editor(MTStore store, List<MTLanguage> languages) {
        editorPanel = new EditorPanel(store, languages);
        // When the panel's size changes, the popup is repacked and shown again at the location of
        // the top support.
        editorPanel.addSizeChangeListener(causeID -> {
            Support top = supportStack.peek();
            if (top != null && popup != null) {
                popup.pack();
                popup.show(top.getLocationHint().x, top.getLocationHint().y);
                popup.toFront();
            }
        });
    }

    public boolean isEditing() {
        return editorPanel.isVisible();
    }

    @Override
    public void startEdit(EditSupport genericSupport, int x, int y) {
        if (genericSupport instanceof Support support) {
            // The support is not pushed again while its own edit is already showing on top.
            if (!isEditing() || !support.equals(supportStack.peek())) {
                supportStack.push(support);
                support.setLocationHint(x, y);
                start(support);
            }
        }
    }

    @Override
    public void cancelEdit() {
        if (!supportStack.isEmpty()) {
            // The current support is dropped. The previous one stays on the stack and is shown
            // again.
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

    @Override
    public boolean stopEdit() {
        //if a validation error requires the focus back in the
        //editing view, we return false to the calling code
        if (!supportStack.isEmpty()) {
            // The support is popped before validation. stop pushes it back when validation fails,
            // so a false result leaves the stack as it was.
            return stop(supportStack.pop());
        }
        return true;
    }

    @Override
    public void stopAll() {
        // Each pass removes one support, either by saving it or, when validation fails, by
        // cancelling it, so the loop ends.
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
        final MTAttributeType toSave = support.getAttributeType();
        // save runs off the event thread and done runs on it. A failed save is rethrown there as a
        // RuntimeException, and the onSave callback receives the unwrapped delegate.
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() throws Exception {
                toSave.save();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    support.getOnSave().ifPresent(os -> os.accept(
                            unwrap(toSave)));
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        // The popup moves on to the previous support or hides right away. The save itself finishes
        // later.
        boolean willSave = validateAndSave(worker);
        if (willSave) {
            if (supportStack.isEmpty()) {
                popup.setVisible(false);
            } else {
                start(supportStack.peek());
            }
        } else {
            supportStack.push(support);
        }
        return willSave;
    }

    /**
     * A wrapper is replaced by its delegate, and any other type is returned as it is.
     */
    private MTAttributeType unwrap(MTAttributeType type) {
        if (type instanceof AttributeTypeWrapper) {
            return ((AttributeTypeWrapper) type).getDelegate();
        }
        return type;
    }

    private void start(Support support) {
        if (popup != null) {
            popup.removeAll();
            popup.dispose();
        }
        // Confirming tries to save. If validation fails, the edit is cancelled instead. Cancelling
        // or hiding the popup also cancels the edit.
        popup = new UIPopup(true, false) {
            @Override
            protected void onConfirm() {
                if (!stopEdit()) {
                    cancelEdit();
                }
            }

            @Override
            protected void onCancel() {
                cancelEdit();
            }

            @Override
            protected void onHide() {
                cancelEdit();
            }
        };
        popup.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        popup.setPreferredArrowDirection(ShapeTools.Direction.TOP);
        // The editor panel decides whether the popup can be hidden.
        editorPanel.setCanHide(popup::setHideable);

        popup.add(editorPanel);
        popup.pack();
        if (popup.isDisplayable()) {
            // An ID of 0 marks an attribute type that has not been stored yet.
            boolean isNew = support.getAttributeType().getID() == 0;
            editorPanel.setAttributeType(support.getAttributeType(), isNew);
            popup.show(support.getLocationHint().x, support.getLocationHint().y);
            popup.toFront();
        } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,
                    "Cannot edit attribute types because the popup is disposed");
        }
    }

    void dispose() {
        if (popup != null) {
            popup.dispose();
        }
        editorPanel.dispose();
    }

    /**
     * The worker runs only when the panel validates. The result tells the caller whether a save
     * was started.
     */
    private boolean validateAndSave(SwingWorker<Void, Void> worker) {
        boolean didValidate = validate();
        if (didValidate) {
            worker.execute();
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

    void setSymbolTypes(Collection<SymbolType> types) {
        editorPanel.setSymbolTypes(types);
    }
}
