/*
 * Marks matrix cells whose row and column pair a document with a model or symbol that the native
 * store reports as linked to it. addResult first gathers the distinct model, symbol and document
 * IDs from both axes of every cell. The store is then asked at most twice per call, once for
 * models and once for symbols, rather than once per cell. Each cell is classified by the header
 * types on its axes, and its (header ID, document ID) pair is looked up in the returned entry
 * sets. Nothing is marked when no cell has a document on either axis.
 */
package se.pelrabex.mt.matrix.storage.relation;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.matrix.model.MatrixCell;
import se.pelrabex.mt.matrix.service.NativeMatrixStore;

public class ConnectedTo extends Relation {

    /**
     * Store queried for the model-document and symbol-document pairs, supplied by whoever creates
     * the relation.
     */
    private final NativeMatrixStore nativeStore;

    public ConnectedTo(boolean defaultIcon, Map<MTLanguage, String> iconURLByLanguage, NativeMatrixStore nativeStore) {
        super(RelationType.CONNECTED_TO, defaultIcon, iconURLByLanguage);
        this.nativeStore = nativeStore;
    }

    @Override
    public Optional<String> validate() {
        // This relation needs no configuration, so validation never returns a message.
        return Optional.empty();
    }

    @Override
    public void addResult(List<MatrixCell> cells, String xGrouping, String yGrouping) throws InterruptedException {
        Set<Long> usedModels = new HashSet<>();
        Set<Long> usedSymbols = new HashSet<>();
        Set<Document.DocumentID> usedDocuments = new HashSet<>();
        cells.stream().forEach(c -> {
            addIfModel(c.getRow(), usedModels);
            addIfModel(c.getColumn(), usedModels);
            addIfSymbol(c.getRow(), usedSymbols);
            addIfSymbol(c.getColumn(), usedSymbols);
            addIfDocument(c.getRow(), usedDocuments);
            addIfDocument(c.getColumn(), usedDocuments);
        });

        // Without a document there is no pair to check, so the store is not queried and no cell is
        // marked.
        if (!usedDocuments.isEmpty()) {
            // These start as empty sets so that a missing model or symbol axis yields no matches
            // while the contains checks below still work.
            Set<Map.Entry<Long, Document.DocumentID>> modelEntries = new HashSet<>();
            Set<Map.Entry<Long, Document.DocumentID>> symbolEntries = new HashSet<>();
            if (!usedModels.isEmpty()) {
                modelEntries = nativeStore.findModelDocuments(usedModels, usedDocuments);
            }
            if (!usedSymbols.isEmpty()) {
                symbolEntries = nativeStore.findSymbolDocuments(usedSymbols, usedDocuments);
            }

            for (var c : cells) {
                // Checked once per cell; Thread.interrupted clears the flag, and the exception
                // hands the interruption on to the caller.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                Document foundDoc = null;
                MTSymbolHeader foundSymbol = null;
                MTModelHeader foundModel = null;
                var x = c.getColumn();
                if (x instanceof Document) {
                    foundDoc = (Document) x;
                } else if (x instanceof MTModelHeader) {
                    foundModel = (MTModelHeader) x;
                } else if (x instanceof MTSymbolHeader) {
                    foundSymbol = (MTSymbolHeader) x;
                }
                // The row is read after the column, so when both axes hold the same kind of
                // object, the row's value wins.
                var y = c.getRow();
                if (y instanceof Document) {
                    foundDoc = (Document) y;
                } else if (y instanceof MTModelHeader) {
                    foundModel = (MTModelHeader) y;
                } else if (y instanceof MTSymbolHeader) {
                    foundSymbol = (MTSymbolHeader) y;
                }
                if (foundDoc != null) {
                    // Map.Entry equality compares key and value, so a fresh SimpleEntry matches
                    // whatever entry type the store returned; model 7 with document D matches only
                    // if (7, D) is in modelEntries. The model test comes first, so a cell is
                    // marked at most once.
                    if (foundModel != null && modelEntries.contains(new AbstractMap.SimpleEntry(foundModel.getID(), foundDoc.getGlobalID()))) {
                        c.addRelation(this);
                    } else if (foundSymbol != null && symbolEntries.contains(new AbstractMap.SimpleEntry(foundSymbol.getID(), foundDoc.getGlobalID()))) {
                        c.addRelation(this);
                    }
                }

            }
        }

    }

    /**
     * Adds the ID only when o is a model header; any other object, including null, is ignored.
     */
    private void addIfModel(Object o, Set<Long> ids) {
        if (o instanceof MTModelHeader) {
            ids.add(((MTModelHeader) o).getID());
        }
    }

    private void addIfSymbol(Object o, Set<Long> ids) {
        if (o instanceof MTSymbolHeader) {
            ids.add(((MTSymbolHeader) o).getID());
        }
    }

    private void addIfDocument(Object o, Set<Document.DocumentID> ids) {
        if (o instanceof Document) {
            ids.add(((Document) o).getGlobalID());
        }
    }

}
