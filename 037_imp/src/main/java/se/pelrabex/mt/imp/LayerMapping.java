package se.pelrabex.mt.imp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTLayerType;

/**
 * A class used during import to keep track of the layer type information in the
 * imported file.
 */
public class LayerMapping {

    private final MTImporter importer;

    /**
     * A list of all read layer types
     */
    private final List<MTLayerType> importedLayers;
    /**
     * Keys are layer UUIDs as found in the file. Values stay ImportLayerType placeholders until
     * createNewLayerTypes replaces them.
     */
    private final Map<String, MTLayerType> layerMap;

    public LayerMapping(MTImporter importer, List<MTLayerType> importedLayers, Map<String, MTLayerType> layerMap) {
        this.importer = importer;
        this.importedLayers = importedLayers;
        this.layerMap = layerMap;
    }

    public List<MTLayerType> getImportedLayers() {
        return importedLayers;
    }

    /**
     * Returns a layer type for the given UUID. If the UUID is not known, null
     * is returned.
     *
     * @param uuidInFile the layer type UUID as found in the imported file
     * @return the mapped layer type, or null
     */
    public MTLayerType getMappedLayer(String uuidInFile) {
        return layerMap.get(uuidInFile);
    }

    /**
     * Replaces every placeholder with a real repository layer type and returns only the new ones.
     * Entries that are already real are left alone, so a second call returns an empty list.
     */
    public List<MTLayerType> createNewLayerTypes() {
        List<MTLayerType> newLayerTypes = new ArrayList<>();

        // Iterates over a copy of the keys because the loop removes entries from the map.
        for (String key : new HashSet<>(layerMap.keySet())) {
            MTLayerType type = layerMap.get(key);
            if (type instanceof ImportLayerType) {
                layerMap.remove(key);
                type = ((ImportLayerType) type).createRealLayerType(importer.getLanguageMapping());
                layerMap.put(key, type);
                newLayerTypes.add(type);
            }
        }

        return newLayerTypes;
    }
}
