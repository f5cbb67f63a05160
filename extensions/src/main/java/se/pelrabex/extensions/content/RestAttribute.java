package se.pelrabex.extensions.content;

import se.pelrabex.mt.rest.RestLocale;

/**
 * An attribute type as the content API shows it. Titles and refinements vary by locale.
 */
public interface RestAttribute extends RestData {

    long getId();

    String getUUID();

    String getTitle(RestLocale locale);

    String getIcon();

    String getRefinement(RestLocale locale);

    String getDataType();

    String getInputType();
}
