/*
 * Marks matrix cells that pair a model with a symbol that the native store reports as used in that
 * model. addResult collects the distinct model and symbol IDs from both axes of every cell and
 * asks the store once for the matching (model ID, symbol ID) pairs. It then marks each cell whose
 * pair is in that set. A cell's orientation does not matter, because each axis is classified by
 * its type.
 */
package se.pelrabex.mt.matrix.storage.relation;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.matrix.model.MatrixCell;
import se.pelrabex.mt.matrix.service.NativeMatrixStore;

public class ParticipatesIn extends Relation {

    /**
     * Source of the model-symbol pairs, supplied by whoever creates the relation.
     */
    private final NativeMatrixStore nativeStore;

    public ParticipatesIn(boolean defaultIcon, Map<MTLanguage, String> iconURLByLanguage, NativeMatrixStore nativeStore) {
        super(RelationType.PARTICIPATES_IN, defaultIcon, iconURLByLanguage);
        this.nativeStore = nativeStore;
    }

    @Override
    public Optional<String> validate() {
        return Optional.empty();
    }

    @Override
    public void addResult(List<MatrixCell> cells, String xGrouping, String yGrouping) throws InterruptedException {
        Set<Long> usedModels = new HashSet<>();
        Set<Long> usedSymbols = new HashSet<>();
        cells.stream().forEach(c -> {
            addIfModel(c.getRow(), usedModels);
            addIfModel(c.getColumn(), usedModels);
            addIfSymbol(c.getRow(), usedSymbols);
            addIfSymbol(c.getColumn(), usedSymbols);
        });

        // Both kinds must appear somewhere in the cells, otherwise no cell can pair them and the
        // store is not queried.
        if (!usedModels.isEmpty() && !usedSymbols.isEmpty()) {
            var participates = nativeStore.findModelSymbols(usedModels, usedSymbols);
            for (var c : cells) {
                MTModelHeader foundModel = null;
                MTSymbolHeader foundSymbol = null;
                var x = c.getColumn();
                var y = c.getRow();
                if (x instanceof MTModelHeader) {
                    foundModel = (MTModelHeader) x;
                } else if (x instanceof MTSymbolHeader) {
                    foundSymbol = (MTSymbolHeader) x;
                }
                // The row overrides the column when both hold the same kind, which leaves the
                // other reference null so the cell is skipped.
                if (y instanceof MTModelHeader) {
                    foundModel = (MTModelHeader) y;
                } else if (y instanceof MTSymbolHeader) {
                    foundSymbol = (MTSymbolHeader) y;
                }
                if (foundModel != null && foundSymbol != null) {
                    // Entry equality compares key and value, so model 4 with symbol 12 matches
                    // only if (4, 12) was returned by the store.
                    if (participates.contains(new AbstractMap.SimpleEntry(foundModel.getID(), foundSymbol.getID()))) {
                        c.addRelation(this);
                    }
                }
                // Checked after each cell; Thread.interrupted clears the flag, and the exception
                // hands the interruption on to the caller.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }
    }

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

}
