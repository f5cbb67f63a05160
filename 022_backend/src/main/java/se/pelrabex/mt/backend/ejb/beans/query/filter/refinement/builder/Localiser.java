/*
 * Turns a message key into text for the given locale.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.builder;

import java.util.Locale;

public interface Localiser {

    String localize(Locale locale, String key);
}
