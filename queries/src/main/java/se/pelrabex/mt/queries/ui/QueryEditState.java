package se.pelrabex.mt.queries.ui;

/**
 * What may be changed in a query editor, and whether it shows or edits the query. Instances do not
 * change; mode gives a copy in another mode.
 */
public class QueryEditState {

    /**
     * VIEW shows the result, EDIT shows the filters for editing, VIEW_AND_EDIT shows both at once.
     */
    public enum Mode {
        VIEW,
        EDIT,
        VIEW_AND_EDIT
    }

    private final boolean listsEditable;
    private final boolean typeEditable;
    private final boolean filterEditable;
    private final Mode mode;

    /**
     * @param listsEditable  whether stored lists may be changed and saved
     * @param typeEditable   whether the result type of the query may be changed
     * @param filterEditable whether the filters and columns of the query may be changed
     * @param mode           the mode the editor starts in
     */
    public QueryEditState(boolean listsEditable, boolean typeEditable, boolean filterEditable, Mode mode) {
        this.listsEditable = listsEditable;
        this.typeEditable = typeEditable;
        this.filterEditable = filterEditable;
        this.mode = mode;
    }

    public boolean isListsEditable() {
        return listsEditable;
    }

    public boolean isTypeEditable() {
        return typeEditable;
    }

    public boolean isFilterEditable() {
        return filterEditable;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * @return a state with the same rights in the given mode
     */
    public QueryEditState mode(Mode mode) {
        return new QueryEditState(listsEditable, typeEditable, filterEditable, mode);
    }
}
