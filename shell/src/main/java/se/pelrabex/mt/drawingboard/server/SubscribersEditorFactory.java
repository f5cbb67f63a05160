package se.pelrabex.mt.drawingboard.server;

import galvovan.language.Babel;

import java.util.UUID;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * The shell's subscriber editor: edits who is told about changes of a model, for the context
 * "subscribers" that the shell's edit asks for.
 */
public class SubscribersEditorFactory implements EditorFactory {

    private static final UUID ID = UUID.fromString("0b5d6f5e-3c41-4d0e-9a57-6f7a3b1c2d90");

    private MTStore store;
    private Shell shell;

    public void bindStore(MTStore store) {
        this.store = store;
    }

    public void bindShell(Shell shell) {
        this.shell = shell;
    }

    @Override
    public UUID getUUID() {
        return ID;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("LiteSubscriberAction.title");
    }

    /**
     * A model in the context "subscribers" is supported; anything else gets a support that is not
     * supporting and has no reason.
     */
    @Override
    public EditSupport getSupport(Object toEdit, String requestedContext) {
        if (toEdit instanceof MTModel model && "subscribers".equals(requestedContext)) {
            return new SubscribersSupport(model);
        }
        return new EditSupport() {
            @Override
            public boolean isSupporting() {
                return false;
            }

            @Override
            public SupportReason getReason() {
                return null;
            }
        };
    }

    @Override
    public Editor getEditor(EditSupport support) {
        return new SubscribersEditor(store, shell);
    }
}
