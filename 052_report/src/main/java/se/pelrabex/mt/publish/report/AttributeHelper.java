/*
 * Turns a stored attribute into report text or HTML. It looks up the attribute type's data type by
 * ID among the registered data types, then asks the first registered presenter that supports that
 * type. Presenters and data types are added through addPresenter and addType, which Context
 * forwards to. Both lists are copy-on-write, so registration can run while a lookup iterates.
 * getDataType offers the same ID lookup, returned as an Optional.
 */
package se.pelrabex.mt.publish.report;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * <strong>Internal use only!</strong> provides common functionality for publish engines.
 */
public class AttributeHelper {
    /**
     * Registration order matters here: getStringPresentation uses only the first presenter whose
     * isSupported accepts the data type.
     */
    private final List<AttributePresenter> presenters = new CopyOnWriteArrayList<>();
    private final List<AttributeDataType> dataTypes = new CopyOnWriteArrayList<>();

    /**
     * Represents the rendering of an attribute in an HTML report. In most
     * cases it will just be a String, but presenters may also supply an
     * HTML presentation, in which case {@link #isString()} returns false.
     */
    public static class AttributeRendering {
        private final String data;
        public AttributeRendering(String data) {
            this.data = data;
        }
        public boolean isString() {
            return true;
        }
        public String getRendering() {
            return data;
        }
    }

    /**
     * Returns null in two cases: no registered data type has the attribute's data type ID (logged
     * at INFO), or no presenter supports the matched type.
     */
    public AttributeRendering getStringPresentation(MTAttribute attr, String objectUUID, MTLanguage lang) {
        String strDataType = attr.getType().getDataType();
        AttributeDataType dataType = null;
        // The first registered type with an equal ID wins, so later duplicates of that ID are
        // ignored.
        for (AttributeDataType type : dataTypes) {
            if (type.getID().equals(strDataType)) {
                dataType = type;
                break;
            }
        }
        if (dataType == null) {
            Logger.getLogger(AttributeHelper.class.getName()).log(Level.INFO, "Could not find attribute data type: {0}", strDataType);
            return null; 
        }

        for (AttributePresenter p : presenters) {
            if (p.isSupported(dataType)) {
                // Both the data and the type refinement are taken in the requested language before
                // the presenter prepares them.
                PreparedAttribute pa = p.prepare(attr.getData(lang), attr.getType().getRefinement(lang), dataType, objectUUID);
                Optional<String> reportPresentation = p.htmlPresentation(pa);
                // An HTML presentation takes precedence over the plain string, and is marked by
                // overriding isString to return false.
                if (reportPresentation.isPresent()) {
                    return new AttributeRendering(reportPresentation.get()) {
                        @Override
                        public boolean isString() {
                            return false;
                        }
                    };
                } else {
                    // The loop returns on the first supporting presenter in either branch, so
                    // later presenters are never consulted.
                    return new AttributeRendering(p.stringPresentation(pa));
                }
            }
        }
        return null;
    }

    public void addPresenter(AttributePresenter p) {
        presenters.add(p);
    }

    public void addType(AttributeDataType type) {
        dataTypes.add(type);
    }

    public Optional<AttributeDataType> getDataType(String dataType) {
        // Unlike getStringPresentation, a missing ID gives an empty Optional rather than null, and
        // nothing is logged.
        return dataTypes.stream().filter(dt -> dt.getID().equals(dataType)).findAny();
    }
}
