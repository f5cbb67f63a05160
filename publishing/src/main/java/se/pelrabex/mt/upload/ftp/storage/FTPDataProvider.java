/*
 * Registers one provider under a constant UUID and answers every data query for models, symbols
 * and documents with false. Each matching createOrLoadData throws, so the code needs callers to
 * check hasData before asking for data. Vertex, edge and import events change nothing, and
 * language replacement gives back the content already stored.
 */
package se.pelrabex.mt.upload.ftp.storage;

import java.util.Arrays;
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

/**
 * Plugin data provider that owns the FTP settings entry of a repository. It keeps no data on
 * models, symbols or documents and passes plugin data through unchanged.
 */
public class FTPDataProvider implements MTDataProvider {

    /**
     * A constant, so getProviderUUID gives the same identity on every call and in every run.
     */
    private static final UUID ID = UUID.fromString("fafb29f1-1bcc-4762-9c2e-65e41e0d75e8");

    public FTPDataProvider() {
    }

    @Override
    public UUID getProviderUUID() {
        return ID;
    }

    @Override
    public boolean hasData(final MTCompleteModel modelEntity) {
        return false;
    }

    @Override
    public Object createOrLoadData(final MTStore store, final MTCompleteModel modelEntity, final Collection<MTPluginData> pluginData) {
        // Matches the false from hasData above; a caller that skips that check gets this
        // exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasData(final MTCompleteSymbol symbolEntity) {
        return false;
    }

    @Override
    public Object createOrLoadData(final MTStore store, final MTCompleteSymbol symbolEntity, final Collection<MTPluginData> pluginData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasData(final MTDocument documentEntity) {
        return false;
    }

    @Override
    public Object createOrLoadData(final MTStore store, final MTDocument documentEntity, final Collection<MTPluginData> pluginData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * No model data is kept, so added or removed vertices and edges leave nothing to update.
     */
    @Override
    public void vertexAdded(final MTCompleteVertex vertexEntity) {
    }

    @Override
    public void vertexRemoved(final MTCompleteVertex vertexEntity) {
    }

    @Override
    public void edgeAdded(final MTCompleteEdge edgeEntity) {
    }

    @Override
    public void edgeRemoved(final MTCompleteEdge edgeEntity) {
    }

    @Override
    public String replaceTextData(final MTPluginDataOperations.Data data, final String fromLanguage, final String toLanguage) {
        // The languages are ignored; the stored text comes back as it is.
        return data.getTextContent();
    }

    @Override
    public byte[] replaceBinaryData(final MTPluginDataOperations.Data data, final String fromLanguage, final String toLanguage) {
        // Arrays.copyOf with the full length gives a new array of equal content, so changes to the
        // result do not reach the array held by data.
        byte[] current = data.getBinaryContent();
        return Arrays.copyOf(current, current.length);
    }

    @Override
    public void imported() {
    }

}
