/*
 * Supplies the rows of a search for symbols, in two columns: the title in the requested language
 * with an icon for the symbol's variant, and the last-modified time as short date-time text. The
 * base model is given the result type and the shared services, and then asks this class for ids,
 * row ids, cell values, icons and comparators. No prepared attributes are offered, so cells are
 * only shown through getResultValue. Each column is handled by an equalsId check, and any other
 * column id gets null.
 */
package se.pelrabex.mt.queries.ui.models;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Implements the functionality required to deliver search result from a search
 * for objects in the storage: each object's title with its type icon, and when it was last
 * modified.
 */
public final class SymbolResult extends QueryResultModel<MTSymbol, Long> {

    /**
     * Used to format dates.
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Creates a new object result.
     *
     * @param columnFilter The filter, or null to show every column.
     */
    public SymbolResult(
            MTStore store,
            RepositoryConfiguration configuration,
            Shell shell,
            AttributeHelper attributes,
            MTQuery query,
            Function<String, Optional<Integer>> columnFilter,
            boolean showAll) {
        // The base class must be set up first, because the column setup below calls back into it.
        super(MTSymbol.class, query, showAll, store, configuration, shell, attributes);
        // If a filter is given, it decides which columns show and where; otherwise both columns
        // show in the order that getResultColumns returns.
        if (columnFilter != null) {
            setColumnFilter(columnFilter);
        } else {
            // This gives the title first and then the last-modified column.
            setOrder(getResultColumns());
        }
    }

    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(
            MTSymbol result,
            String columnId,
            MTLanguage language) {
        // An empty result means no attribute-based rendering, so the cell falls back to
        // getResultValue.
        return Optional.empty();
    }

    @Override
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(
            MTSymbol result,
            String columnId,
            MTLanguage language) {
        return Optional.empty();
    }

    @Override
    public List<String> getResultColumns() {
        // The order here is the default column order when no filter is given.
        return List.of(Column.TITLE.getId(), Column.LAST_MODIFIED.getId());
    }

    @Override
    public Long getResultId(MTSymbol result) {
        // The numeric store ID, boxed to the Long id type of the base model.
        return result.getID();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(MTSymbol result) {
        // The row id exposes only a string form, the symbol's UUID; Optional.of means a null UUID
        // would throw here.
        return new QueryBuilder.RowId() {

            @Override
            public Optional<String> string() {
                return Optional.of(result.getUUID());
            }
        };
    }

    @Override
    public Object getResultValue(
            MTSymbol result,
            String columnId,
            MTLanguage language) {
        // The title is resolved per call in the language the caller passes, so switching language
        // needs no reload.
        if (Column.TITLE.equalsId(columnId)) {
            return result.getTitle(language);
        }
        if (Column.LAST_MODIFIED.equalsId(columnId)) {
            // The cell holds formatted text, not a date, so sorting this column relies on
            // getComparator below rather than on the cell value.
            return df.format(result.getLastModified());
        }
        return null;
    }

    @Override
    public Icon getResultIcon(
            MTSymbol result,
            String columnId) {
        // Only title cells get an icon, and its URL ends with the symbol's variant ID, so each
        // variant has its own icon.
        return Column.TITLE.equalsId(columnId)
                ? new HiDpiIcon(URLS.createURL("type-icon:symbol/24/" + result.getVariant().getID()))
                : null;
    }

    @Override
    public Icon getResultColumnIcon(String columnId) {
        if (Column.TITLE.equalsId(columnId)) {
            return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
        }
        if (Column.LAST_MODIFIED.equalsId(columnId)) {
            return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
        }
        return null;
    }

    @Override
    protected String getDefaultSortColumn() {
        // Results start out sorted by title.
        return Column.TITLE.getId();
    }

    @Override
    protected Comparator<MTSymbol> getComparator(String columnId) {
        // Last-modified rows are compared by the raw date from getLastModified; comparing the
        // formatted strings would sort by text instead of by time.
        return Column.LAST_MODIFIED.equalsId(columnId)
                ? compareDate(MTDataObject::getLastModified)
                : super.getComparator(columnId);
    }
}
