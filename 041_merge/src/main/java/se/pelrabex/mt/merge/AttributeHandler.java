/*
 * Maps attribute data types to presenters and turns a stored attribute value into display text.
 * Data types are keyed by their ID, and every add or remove of a data type or presenter rebuilds
 * the whole type-to-presenter map from the current registrations. stringPresentation looks up the
 * type by its ID string, then its presenter in that map. If either lookup fails, it falls back to
 * a built-in presenter that returns the raw value. The rebuild and the lookup are both
 * synchronized on the handler, because the mapping is a plain HashMap.
 */
package se.pelrabex.mt.merge;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTLanguage;

class AttributeHandler {
    /**
     * Keyed by AttributeDataType.getID(); adding a second type with the same ID replaces the
     * first.
     */
    private final Map<String,AttributeDataType> dataTypes;
    private final Set<AttributePresenter> presenters;
    /**
     * Rebuilt from scratch by updatePresenterMapping and only read or written inside synchronized
     * methods of this handler.
     */
    private final Map<AttributeDataType,AttributePresenter> presenterMapping;
    
    public AttributeHandler() {
        dataTypes = new ConcurrentHashMap<>();
        presenters = new CopyOnWriteArraySet<>();
        presenterMapping = new HashMap<>();
    }
    
    void addDataType(AttributeDataType type) {
        dataTypes.put(type.getID(), type);
        updatePresenterMapping();
    }
    
    void removeDataType(AttributeDataType type) {
        dataTypes.remove(type.getID());
        updatePresenterMapping();
    }
    
    void addPresenter(AttributePresenter presenter) {
        presenters.add(presenter);
        updatePresenterMapping();
    }
    
    void removePresenter(AttributePresenter presenter) {
        presenters.remove(presenter);
        updatePresenterMapping();
    }
    
    /**
     * Example: an unknown ID logs a warning and the value comes back unchanged through
     * nullPresenter, with a null data type. A known type that no presenter supports takes the same
     * fallback, but passes the real type.
     */
    synchronized String stringPresentation(String dataTypeString, String refinement, String value, String valueHolderUUID) {
        AttributeDataType dataType = dataTypes.get(dataTypeString);
        if(dataType==null) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,"Could not find the implementation for the attribute data type {0}",dataTypeString);
            return nullPresenter.stringPresentation(nullPresenter.prepare(value, refinement, dataType, valueHolderUUID));
        }
        AttributePresenter presenter = presenterMapping.get(dataType);
        if(presenter==null) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,"Could not find a suitable presenter for the data type {0}", dataTypeString);
            return nullPresenter.stringPresentation(nullPresenter.prepare(value, refinement, dataType, valueHolderUUID));
        }
        PreparedAttribute pa = presenter.prepare(value, refinement, dataType, valueHolderUUID);
        return presenter.stringPresentation(pa);
    }

    /**
     * When several presenters support one type, each match overwrites the previous put. The one
     * kept is the last in the set's iteration order, which for CopyOnWriteArraySet is insertion
     * order.
     */
    private synchronized void updatePresenterMapping() {
        presenterMapping.clear();
        for (AttributeDataType type: dataTypes.values()) {
            for (AttributePresenter p: presenters) {
                if (p.isSupported(type)) {
                    presenterMapping.put(type, p);
                }
            }
        }
    }

    /**
     * Fallback presenter that supports every type and prepares the value as is. It shows the value
     * unchanged, compares by the raw value string and creates no Swing component.
     */
    private final AttributePresenter nullPresenter = new AttributePresenter() {
        public Comparator getComparator(String refinement, MTLanguage language, AttributeDataType dataType) {
            return Comparator.comparing(PreparedAttribute::getValue);
        }

        @Override
        public String stringPresentation(PreparedAttribute prepared) {
            return prepared.getValue();
        }

        public JComponent createSwingPresenter(PreparedAttribute prepared, AttributeWidget.WidgetType type) {
            return null;
        }

        @Override
        public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
            return new PreparedAttribute() {
                @Override
                public String getValue() {
                    return value;
                }
                
                public String getRefinement() {
                    return refinement;
                }
                
                public AttributeDataType getDataType() {
                    return dataType;
                }
            };
        }

        @Override
        public boolean isSupported(AttributeDataType type) {
            return true;
        }

        public String getName() {
            return "Null presenter";
        }

        public String getID() {
            return "se.pelrabex.mt.merge.nullpresenter";
        }

        public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
            return new HashSet<>(Arrays.asList(AttributeWidget.WidgetType.CELL));
        }
    };
}
