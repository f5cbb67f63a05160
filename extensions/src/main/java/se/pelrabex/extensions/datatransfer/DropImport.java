package se.pelrabex.extensions.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.concurrent.Future;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Plug-in service that takes data dropped on models, symbols and edges, or on the modelling view
 * where no object is.
 */
public interface DropImport {

    boolean canImport(DataFlavor flavor, MTCompleteModel model);

    boolean canImport(DataFlavor flavor, MTCompleteVertex vertex);

    boolean canImport(DataFlavor flavor, MTCompleteSymbol symbol);

    boolean canImport(DataFlavor flavor, MTCompleteEdge edge);

    /**
     * @return whether data of the flavor can be dropped where no object is
     */
    boolean canImportContextless(DataFlavor flavor);

    /**
     * @return tells, once the import is done, whether anything was imported
     */
    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteModel model);

    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteVertex vertex);

    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteSymbol symbol);

    Future<Boolean> importData(Object data, DataFlavor flavor, MTCompleteEdge edge);

    Future<Boolean> importData(Object data, DataFlavor flavor);
}
