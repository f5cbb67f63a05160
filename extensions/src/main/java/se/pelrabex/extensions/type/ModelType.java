package se.pelrabex.extensions.type;

import java.util.Optional;

/**
 * A kind of model (diagram) that a model extension defines.
 */
public interface ModelType extends Type {

    ModelFamily getFamily();

    default Optional<String> getDescription() {
        return Optional.empty();
    }
}
