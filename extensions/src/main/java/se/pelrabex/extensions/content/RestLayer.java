package se.pelrabex.extensions.content;

import java.util.Collection;

import se.pelrabex.mt.rest.RestLocale;

/**
 * A layer of a diagram, grouping vertices and edges by the objects shown.
 */
public interface RestLayer extends RestData {

    boolean isBackgroundLayer();

    long getId();

    String getUUID();

    int getZOrder();

    String getModelType();

    Collection<String> getObjectTypes();

    String getIcon();

    String getTitle(RestLocale locale);
}
