package se.pelrabex.extensions.content;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.mt.rest.RestLocale;

/**
 * Content carrying attribute values.
 */
public interface RestAttributeEnabled extends RestData {

    /**
     * @return the value of the attribute in the locale
     */
    Optional<String> getAttributeValue(RestAttribute attribute, RestLocale locale);

    /**
     * @return the values in the locale, by attribute
     */
    Map<RestAttribute, String> getAttributeValues(RestLocale locale);

    /**
     * @return the attributes that have values, in any locale
     */
    Set<RestAttribute> getAttributes();
}
