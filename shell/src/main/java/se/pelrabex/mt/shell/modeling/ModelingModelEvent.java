package se.pelrabex.mt.shell.modeling;

import java.util.EventObject;

/**
 * An event of a {@link ModelingModel}; its ID tells which part of the model it concerns.
 */
public class ModelingModelEvent extends EventObject {

    /**
     * The language the model is shown in.
     */
    public static final int LANGUAGE = 1;

    /**
     * The symbol and edge types that can be used in the model.
     */
    public static final int TYPES = 2;

    /**
     * The whole model with its layers.
     */
    public static final int MODEL = 3;

    private final int id;

    public ModelingModelEvent(ModelingModel source, int id) {
        super(source);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
