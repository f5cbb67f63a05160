/*
 * Pairs category headers with status headers, storing an empty list in place of any null argument
 * so callers can use both getters without null checks.
 */
package se.pelrabex.mt.selectors.single;

import java.util.ArrayList;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTStatusHeader;

public class SymbolSearchContext {

    private final Collection<MTCategoryHeader> categories;
    private final Collection<MTStatusHeader> statuses;

    public SymbolSearchContext(
            final Collection<MTCategoryHeader> categories,
            final Collection<MTStatusHeader> statuses) {

        // A non-null argument is kept as the same object, so edits made elsewhere to it stay
        // visible here.
        this.categories = categories != null ? categories : new ArrayList<>();
        this.statuses = statuses != null ? statuses : new ArrayList<>();
    }

    public Collection<MTCategoryHeader> getCategories() {
        return categories;
    }

    public Collection<MTStatusHeader> getStatuses() {
        return statuses;
    }

    /**
     * Both must be empty for true; two categories and no statuses yields false.
     */
    public boolean isEmpty() {
        return getCategories().isEmpty() &&
                getStatuses().isEmpty();
    }
}
