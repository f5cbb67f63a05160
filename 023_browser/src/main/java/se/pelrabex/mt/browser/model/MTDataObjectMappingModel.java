/*
 * Adapts MTDataObjectMappable keys and MTDataObject values to UIAbstractMappingModel. The links
 * themselves live in the keys: map, unmap and getMappings ask each key directly, and events fire
 * only when the key reports a change. The constructor takes a snapshot of each key's links at
 * construction time, and reset restores a key to that snapshot.
 */
package se.pelrabex.mt.browser.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.mt.ui.mapping.UIAbstractMappingModel;

public class MTDataObjectMappingModel
        extends UIAbstractMappingModel<MTDataObjectMappable, MTDataObject> {

    private final List<? extends MTDataObject> valueSpace;
    private final List<MTDataObjectMappable> keySpace;
    /**
     * Snapshot of each key's links, taken once at construction and read back only by reset.
     */
    private final Map<MTDataObjectMappable, Set<MTDataObject>> initialMap;
    private final String keySpaceTitle;
    private final String valueSpaceTitle;

    public MTDataObjectMappingModel(List<? extends MTDataObject> valueSpace, List<MTDataObjectMappable> keySpace,
            String keySpaceTitle, String valueSpaceTitle) {
        this.valueSpace = valueSpace;
        this.keySpace = keySpace;
        this.initialMap = new HashMap<MTDataObjectMappable, Set<MTDataObject>>();

        for (MTDataObjectMappable key : keySpace) {
            // The lookup finds a set only when keySpace holds the same key twice, so a duplicate
            // key adds to the set it already has.
            Set<MTDataObject> symbols = initialMap.get(key);

            if (symbols == null) {
                symbols = new HashSet<>();
            }

            for (MTDataObject value : valueSpace) {
                if (key.isMappedTo(value)) {
                    symbols.add(value);
                }
            }

            initialMap.put(key, symbols);
        }

        this.keySpaceTitle = keySpaceTitle;
        this.valueSpaceTitle = valueSpaceTitle;
    }

    /**
     * The key must come from the keySpace given to the constructor. Otherwise initialValues is
     * null and the loop throws NullPointerException. The superclass reset runs first, and the
     * snapshot is then mapped again link by link, so listeners see an added event for each
     * restored link.
     */
    @Override
    public void reset(MTDataObjectMappable key) {
        super.reset(key);
        Set<MTDataObject> initialValues = initialMap.get(key);

        for (MTDataObject value : initialValues) {
            map(key, value);
        }
    }

    public List<MTDataObjectMappable> getKeySpace() {
        return new ArrayList<>(keySpace);
    }

    public List<MTDataObject> getValueSpace() {
        return new ArrayList<>(valueSpace);
    }

    /**
     * Mapping a value that is already linked fires nothing when mapTo returns false, so listeners
     * see only real changes. unmap follows the same rule.
     */
    @Override
    public void map(MTDataObjectMappable key, MTDataObject value) {
        if (key.mapTo(value)) {
            fireMappingAdded(key, value);
        }
    }

    @Override
    public void unmap(MTDataObjectMappable key, MTDataObject value) {
        if (key.removeMapTo(value)) {
            fireMappingRemoved(key, value);
        }
    }

    /**
     * Builds a new set on every call by testing the key against a copy of the value space, so the
     * result reflects the key's current links.
     */
    @Override
    public Collection<MTDataObject> getMappings(MTDataObjectMappable key) {
        Set<MTDataObject> mapped = new HashSet<>();

        for (MTDataObject symbol : getValueSpace()) {
            if (key.isMappedTo(symbol)) {
                mapped.add(symbol);
            }
        }

        return mapped;
    }

    @Override
    public String keyToString(MTDataObjectMappable key) {
        return key.getTitle();
    }

    @Override
    public String valueToString(MTDataObject value) {
        return value.getTitle();
    }

    public String getKeySpaceTitle() {
        return keySpaceTitle;
    }

    public String getValueSpaceTitle() {
        return valueSpaceTitle;
    }
}
