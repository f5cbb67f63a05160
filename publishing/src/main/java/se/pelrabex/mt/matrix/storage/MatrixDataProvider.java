/*
 * Registers matrices with the store's plugin data system under a fixed provider UUID and otherwise
 * stays out of the way: it reports and creates no data for models, symbols or documents, and it
 * ignores vertex and edge changes. Its real work is rewriting matrix text when a language is
 * replaced and telling change listeners after an import. The matrix service is only held here for
 * others to fetch.
 */
package se.pelrabex.mt.matrix.storage;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.matrix.service.MatrixService;

/**
 * The plugin data provider that owns the matrices of a repository. Matrices are repository data,
 * so it keeps nothing on models, symbols or documents. Listeners hear when matrices may have
 * changed underneath, such as after an import.
 */
public class MatrixDataProvider implements MTDataProvider {

    /**
     * A constant, so getProviderUUID returns the same value on every call and in every instance.
     */
    private static final UUID ID = UUID.fromString("91330983-c1a4-4f42-a6d0-5cb74c4429a4");

    private final EventListenerList listeners = new EventListenerList();
    /**
     * Null until setMatrixService is called; the provider itself never reads it.
     */
    private MatrixService matrixService;

    @Override
    public UUID getProviderUUID() {
        return ID;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    public MatrixService getMatrixService() {
        return matrixService;
    }

    public void setMatrixService(MatrixService matrixService) {
        this.matrixService = matrixService;
    }

    private void fireChanged() {
        // Listeners are notified on the calling thread, one after another, and all receive the
        // same event with this provider as its source.
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(event);
        }
    }

    @Override
    public boolean hasData(MTCompleteModel model) {
        return false;
    }

    @Override
    public boolean hasData(MTCompleteSymbol symbol) {
        return false;
    }

    @Override
    public boolean hasData(MTDocument document) {
        return false;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTCompleteModel model, Collection<MTPluginData> existing) {
        return null;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTCompleteSymbol symbol, Collection<MTPluginData> existing) {
        return null;
    }

    @Override
    public Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> existing) {
        return null;
    }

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

    /**
     * Titles are kept by language UUID, so they move to the new language.
     */
    @Override
    public String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
        // Plain text replacement: each exact lang="A" becomes lang="B" when A is replaced by B,
        // and an attribute written any other way, such as with single quotes, is missed. Null text
        // stays null.
        String text = data.getTextContent();
        return text == null ? null
                : text.replace("lang=\"" + fromLangUUID + "\"", "lang=\"" + toLangUUID + "\"");
    }

    @Override
    public byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
        byte[] current = data.getBinaryContent();
        // Binary content does not depend on language, so an unchanged copy of the bytes is
        // returned, and null stays null.
        return current == null ? null : Arrays.copyOf(current, current.length);
    }

    /**
     * Imported matrices are not known to open editors yet.
     */
    @Override
    public void imported() {
        // Listeners are told synchronously, before imported returns.
        fireChanged();
    }
}
