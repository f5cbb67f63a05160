package se.pelrabex.extensions.attribute;

import java.util.Set;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;

/**
 * Common part of the services that show or edit attribute values of some data types.
 */
public interface AttributeWidget {

    /**
     * Where an attribute value is shown.
     */
    public enum WidgetType {
        /**
         * In a symbol on the modelling canvas.
         */
        CANVAS,
        /**
         * In a table cell.
         */
        CELL,
        /**
         * In a window or panel of its own.
         */
        WINDOW
    }

    String getID();

    String getName();

    Set<WidgetType> getSupportedWidgetTypes();

    boolean isSupported(AttributeDataType dataType);

    default void setStore(MTStore store) {
    }

    default void setIconFactory(DrawableIconFactory factory) {
    }
}
