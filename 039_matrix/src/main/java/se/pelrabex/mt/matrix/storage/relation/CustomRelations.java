/*
 * Marks matrix cells whose two axes are linked by a user-defined list: for the action object on
 * one axis, the list's result IDs must contain the ID of the object on the other axis. addResult
 * builds the cached list's results once. It takes the action class from the list's action object
 * and the result class from its result type, then checks each cell in one or both directions.
 * Query failures are logged per cell and do not stop the loop. validate confirms that the list
 * still exists among the repository's relative lists and is compilable.
 */
package se.pelrabex.mt.matrix.storage.relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.matrix.model.MatrixCell;

public class CustomRelations extends Relation {

    /**
     * Localized messages for validate, loaded per instance from the "i18n" bundle.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    /**
     * Cached list wrapper; null when the configured list could not be found.
     */
    private final MTCachedList list;
    /**
     * Returns the current relative lists on each call, so validate sees the repository as it is at
     * that moment.
     */
    private final Callable<List<MTList>> listFinder;

    public CustomRelations(MTCachedList list, boolean defaultIcon, Map<MTLanguage, String> iconURLByLanguage, 
            Callable<List<MTList>> relativeListFinder) {
        super(RelationType.CUSTOM_RELATIONS, defaultIcon, iconURLByLanguage);
        this.list = list;
        listFinder = relativeListFinder;
    }

    public MTList getRelativeList() {
        return list != null ? list.getList() : null;
    }

    @Override
    public String getName() {
        // Prefers the list's title and falls back to the relation type's localized name when no
        // list is available.
        return list != null && list.getList() != null ? list.getList().getTitle() : super.getName();
    }

    /**
     * Maps the list's result type to the header class expected on the result axis; any other
     * result type throws.
     */
    private static Class getResultClass(MTList list) {
        switch (list.getResultType()) {
            case DOCUMENT:
                return Document.class;
            case MODEL:
                return MTModelHeader.class;
            case SYMBOL:
                return MTSymbolHeader.class;
        }
        throw new RuntimeException("invalid result in list");
    }

    @Override
    public void addResult(List<MatrixCell> cells, String xGrouping, String yGrouping) throws InterruptedException {
        // Must run before getResultIDs so the lookups below read results built for this call.
        list.buildResults();

        String actionObject = list.getList().getActionObject();
        // Only the exact string "SELECTION@MODEL" selects models; every other action object is
        // treated as a symbol selection.
        Class actionClass = actionObject.equals("SELECTION@MODEL")
                ? MTModelHeader.class : MTSymbolHeader.class;
        Class resultClass = getResultClass(list.getList());

        for (var c : cells) {
            // When action and result are the same kind and both axes hold that class, either axis
            // may be the action object, so both directions are tried.
            if (actionClass.equals(resultClass)
                    && actionClass.isInstance(c.getRow())
                    && c.getRow().getClass().equals(c.getColumn().getClass())) {
                var rowObjectID = getId(c.getRow());
                var columnObjectID = getId(c.getColumn());

                try {
                    // The row is tried as the action object first: with models 3 and 9 on the
                    // axes, the cell is marked if 9 is among the results for 3, or else if 3 is
                    // among the results for 9.
                    if (list.getResultIDs((Long) rowObjectID).contains(columnObjectID)) {
                        c.addRelation(this);
                    } else if (list.getResultIDs((Long) columnObjectID).contains(rowObjectID)) {
                        c.addRelation(this);
                    }
                } catch (Exception ex) {
                    // The cell stays unmarked and the remaining cells are still processed.
                    Logger.getLogger(CustomRelations.class.getName())
                            .log(Level.SEVERE, "failed to execute qurey", ex);
                }
            } else {
                long actionObjectID = -1;
                Object resultObjectID = null;
                // Whichever axis holds the action class supplies the action ID, and the other axis
                // must hold the result class.
                if (actionClass.isInstance(c.getRow())
                        && resultClass.isInstance(c.getColumn())) {
                    actionObjectID = (Long) getId(c.getRow());
                    resultObjectID = getId(c.getColumn());
                } else if (actionClass.isInstance(c.getColumn())
                        && resultClass.isInstance(c.getRow())) {
                    actionObjectID = (Long) getId(c.getColumn());
                    resultObjectID = getId(c.getRow());
                }
                try {
                    if (list.getResultIDs(actionObjectID).contains(resultObjectID)) {
                        c.addRelation(this);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(CustomRelations.class.getName())
                            .log(Level.SEVERE, "failed to execute qurey", ex);
                }
            }
            // Checked after each cell; Thread.interrupted clears the flag, and the exception hands
            // the interruption on to the caller.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        }
    }

    @Override
    public Optional<String> validate() {
        try {
            // All four conditions must hold. Short-circuiting keeps the later calls from running
            // on a null list, and the UUID test fails once the list is no longer among the
            // repository's relative lists.
            boolean isValid = list != null
                    && list.getList() != null
                    && listFinder.call().stream().filter(relation -> relation.getUUID().equals(list.getList().getUUID())).findAny().isPresent()
                    && list.getList().isCompilable();

            if (isValid) {
                return Optional.empty();
            } else {
                return Optional.of(String.format(langBundle.getString("CustomRelations.relativeListValidation"), getName()));
            }
        } catch (Exception ex) {
            // Failures from listFinder or the list are rethrown unchecked, so the caller gets an
            // exception rather than a validation message.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Models and symbols yield their numeric ID and documents their global document ID; any other
     * content throws.
     */
    private Object getId(Object content) {
        if (content instanceof MTModelHeader) {
            return ((MTModelHeader) content).getID();
        } else if (content instanceof MTSymbolHeader) {
            return ((MTSymbolHeader) content).getID();
        } else if (content instanceof Document) {
            return ((Document) content).getGlobalID();
        } else {
            throw new IllegalArgumentException("Content is no model, object or document.");
        }
    }

}
