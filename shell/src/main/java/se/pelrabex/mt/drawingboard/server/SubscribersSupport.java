package se.pelrabex.mt.drawingboard.server;

import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.ui.editors.EditSupport;

/**
 * The subscribers of a model, as the shell asks its editor factories for them with the context
 * "subscribers".
 */
public class SubscribersSupport implements EditSupport {

    private final MTModel model;
    private Consumer onSave;

    SubscribersSupport(MTModel model) {
        this.model = model;
    }

    MTModel getModel() {
        return model;
    }

    @Override
    public boolean isSupporting() {
        return true;
    }

    @Override
    public SupportReason getReason() {
        return SupportReason.Class;
    }

    @Override
    public void setOnSave(Consumer<?> onSave) {
        this.onSave = onSave;
    }

    /**
     * Tells the consumer set by the shell, if any, that the model's subscribers were saved.
     */
    @SuppressWarnings("unchecked")
    void saved() {
        if (onSave != null) {
            onSave.accept(model);
        }
    }
}
