/*
 * Identifies the decorator settings' plugin data to the repository through a fixed provider UUID;
 * FDStore passes one instance of it to every lookup and create call. Every other callback is a
 * no-op: the hasData checks report false, the load and text-replace callbacks return null, and
 * binary replacement returns an empty array.
 */
package se.pelrabex.fieldsdrawable.persistance;

import java.util.Collection;
import java.util.UUID;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

public class FieldDrawablesDataProvider implements MTDataProvider {
    /**
     * getProviderUUID parses this string on every call, so a malformed value would make each call
     * throw IllegalArgumentException.
     */
    public static final String PLUGIN_UUID = "214f6357-9677-4f22-bced-568a840dad55";

    @Override
    public UUID getProviderUUID() {
        return UUID.fromString(PLUGIN_UUID);
    }

    @Override
    public void imported() {

    }

    @Override
    public byte[] replaceBinaryData(MTPluginDataOperations.Data data, String key, String newKey) {
        // Returns an empty array rather than null, whatever data and keys are passed in.
        return new byte[0];
    }

    @Override
    public String replaceTextData(MTPluginDataOperations.Data data, String key, String newKey) {
        // Returns null for every input; the data and both keys are not read.
        return null;
    }

    @Override
    public boolean hasData(MTCompleteModel model) {
        // The three hasData overloads all report false, and the matching createOrLoadData
        // overloads return null, for models, symbols and documents alike.
        return false;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTCompleteModel completeModel, Collection<MTPluginData> data) {
        return null;
    }

    @Override
    public boolean hasData(MTCompleteSymbol symbol) {
        return false;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTCompleteSymbol completeSymbol, Collection<MTPluginData> data) {
        return null;
    }

    @Override
    public boolean hasData(MTDocument document) {
        return false;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> data) {
        return null;
    }

    /**
     * The four graph-change callbacks ignore vertex and edge additions and removals.
     */
    @Override
    public void vertexAdded(MTCompleteVertex vertex) {

    }

    @Override
    public void vertexRemoved(MTCompleteVertex vertex) {

    }

    @Override
    public void edgeAdded(MTCompleteEdge edge) {

    }

    @Override
    public void edgeRemoved(MTCompleteEdge edge) {

    }
}
