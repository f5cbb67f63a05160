package se.pelrabex.extensions.type;

import java.util.Locale;

/**
 * Common part of the model, symbol and edge types that a model extension defines.
 */
public interface Type {

    /**
     * @return the identifier of the type, unique within its extension
     */
    String getID();

    /**
     * @return the name of the type in the default locale
     */
    String getName();

    String getName(Locale locale);

    /**
     * @return the extension that defines this type
     */
    ModelExtension definedBy();
}
