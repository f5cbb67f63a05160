package se.pelrabex.mt.rest;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Resource carrying attribute values.
 */
public interface RestAttributeEnabled extends RestData {

    /**
     * @return interpreted value of attribute
     */
    Optional<String> getAttributeValue(RestAttribute attribute, RestLocale locale);

    /**
     * @return raw string value of attribute
     */
    Optional<String> getAttributeStringValue(RestAttribute attribute, RestLocale locale);


    /**
     * Values for one locale, keyed by attribute.
     */
    Map<RestAttribute, String> getAttributeValues(RestLocale locale);


    /**
     * Takes no locale, so it is the same set for every language.
     */
    Set<RestAttribute> getAttributes();
}
