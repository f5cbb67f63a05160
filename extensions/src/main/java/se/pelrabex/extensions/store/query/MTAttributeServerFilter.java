package se.pelrabex.extensions.store.query;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * An attribute filter that the server can apply too: as a BooM expression, and on single
 * attribute values.
 */
public interface MTAttributeServerFilter extends MTAttributeFilter {

    String getBooMExpression();

    boolean match(MTAttribute attribute, MTLanguage language);
}
