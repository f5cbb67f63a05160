package se.pelrabex.mt.ui.search;

/**
 * The model behind a search field: runs searches for a text in a context and tells its listeners
 * when a search starts, finishes or is reset.
 *
 * @param <T> the type of the search context, for example a set of types to search in
 */
public interface UISearchModel<T> {

    void addSearchListener(UISearchListener listener);

    void removeSearchListener(UISearchListener listener);

    /**
     * Starts a search.
     *
     * @param text the text to search for
     * @param context the context to search in, or null for none
     */
    void search(String text, T context);

    /**
     * Ends filtering; listeners get searchReset.
     */
    void reset();
}
