package se.pelrabex.extensions.type;

import java.util.List;
import java.util.Optional;

/**
 * A kind of symbol (object) that a model extension defines. A symbol type has at least one
 * variant; the first variant is the default one.
 */
public interface SymbolType extends Type {

    /**
     * @return the type that this type is grouped under, the type itself when it has no parent
     */
    SymbolType getGroupParent();

    List<SymbolVariant> getVariants();

    default Optional<String> getDescription() {
        return Optional.empty();
    }
}
