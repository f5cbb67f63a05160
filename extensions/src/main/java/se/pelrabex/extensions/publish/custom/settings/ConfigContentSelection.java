package se.pelrabex.extensions.publish.custom.settings;

/**
 * How the models, symbols or documents of a custom publication are selected.
 */
public interface ConfigContentSelection {

    enum Type {
        ALL,
        NONE,
        LIST,
        SUBSET,
        NAMED_QUERY
    }

    Type getType();
}
