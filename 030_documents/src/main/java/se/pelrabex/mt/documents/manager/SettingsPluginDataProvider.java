/*
 * Identifies the repository plugin data in which document source settings are stored as text,
 * under a fixed provider UUID. It attaches no data to models, symbols or documents and ignores
 * graph changes, so entries exist only where callers create them explicitly. When content is
 * carried from one language to another, text is passed through unchanged and binary content is
 * copied, so settings do not depend on language.
 */
package se.pelrabex.mt.documents.manager;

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

public class SettingsPluginDataProvider
    implements MTDataProvider
{
    /**
     * Must stay the same across runs, because stored settings are looked up by this UUID; a
     * different value would leave every saved entry unfound.
     */
    private static final UUID PROVIDER_UUID =
            UUID.fromString ("aa80b307-498a-475e-9e33-2c7edf04896c");

    public static final String SETTINGS = "se.pelrabex.documentapi.sidebar.SETTINGS";

    @Override
    public UUID getProviderUUID()
    {
        return PROVIDER_UUID;
    }

    @Override
    public void imported()
    {
    }

    @Override
    public byte[] replaceBinaryData (final MTPluginDataOperations.Data data,
            final String fromLangUUID,
            final String toLangUUID)
    {
        final byte[] bytes = data.getBinaryContent();

        // Returns a new array rather than the one getBinaryContent returned; null content stays
        // null.
        return (bytes == null) ? null : Arrays.copyOf (bytes, bytes.length);
    }

    @Override
    public String replaceTextData (final MTPluginDataOperations.Data data,
            final String fromLangUUID,
            final String toLangUUID)
    {
        // The language UUIDs are ignored: settings text is the same in every language.
        return data.getTextContent();
    }

    @Override
    public boolean hasData (final MTCompleteModel model)
    {
        // Never reports data for a model, and the matching createOrLoadData returns null, so
        // models get no settings entries from here.
        return false;
    }

    @Override
    public Object createOrLoadData (final MTStore store,
            final MTCompleteModel model,
            final Collection<MTPluginData> existing)
    {
        return null;
    }

    @Override
    public boolean hasData (final MTCompleteSymbol symbol)
    {
        return false;
    }

    @Override
    public Object createOrLoadData (final MTStore store,
            final MTCompleteSymbol symbol,
            final Collection<MTPluginData> existing)
    {
        return null;
    }

    @Override
    public boolean hasData (final MTDocument document)
    {
        return false;
    }

    @Override
    public Object createOrLoadData (final MTStore store,
            final MTDocument document,
            final Collection<MTPluginData> existing)
    {
        return null;
    }

    @Override
    public void vertexAdded (final MTCompleteVertex vertex)
    {
    }

    @Override
    public void vertexRemoved (final MTCompleteVertex vertex)
    {
    }

    @Override
    public void edgeAdded (final MTCompleteEdge edge)
    {
    }

    @Override
    public void edgeRemoved (final MTCompleteEdge edge)
    {
    }
}
