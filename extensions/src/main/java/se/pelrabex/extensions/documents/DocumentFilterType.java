package se.pelrabex.extensions.documents;

import java.util.Optional;

import javax.swing.Icon;

/**
 * A kind of filter that a document source offers, and the maker of its filters.
 */
public interface DocumentFilterType {

    String getID();

    String getTitle();

    default Optional<Icon> getIcon() {
        return Optional.empty();
    }

    DocumentSource getDocumentSource();

    /**
     * @return a filter in its initial state
     */
    DocumentFilter createFilter();

    /**
     * @param filterString the string a filter of this type gave by getFilterString
     * @return the filter that string describes
     */
    DocumentFilter createFilter(String filterString);
}
