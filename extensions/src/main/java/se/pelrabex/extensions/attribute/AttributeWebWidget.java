package se.pelrabex.extensions.attribute;

import java.util.Map;

/**
 * Plug-in service that shows attribute values of the data types it supports in published web
 * pages.
 */
public interface AttributeWebWidget extends AttributeWidget {

    /**
     * @param refinements the refinements of the attribute types, by attribute type id
     * @return the script that renders the values
     */
    String getRenderer(AttributeWidget.WidgetType widgetType, AttributeDataType type,
            Map<String, Refinement> refinements);
}
