package se.pelrabex.extensions.type;

import java.util.Locale;
import java.util.Optional;

/**
 * A kind of relation between two symbols that a model extension defines.
 */
public interface EdgeType extends Type {

    String getForwardName();

    String getForwardName(Locale locale);

    String getReverseName();

    String getReverseName(Locale locale);

    /**
     * @return the type of the same relation read in the other direction, or null
     */
    EdgeType getReverseType();

    default Optional<String> getDescription() {
        return Optional.empty();
    }
}
