package se.pelrabex.mt.drawingboard.server;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.ui.editors.EditSupport;

/**
 * The subscribers of a model, as the shell asks its editor factories for them with the context
 * "subscribers".
 */
public class SubscribersSupport implements EditSupport {

    private final MTModel model;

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
}
