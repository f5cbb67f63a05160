package se.pelrabex.mt.queries.ui.models;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.filters.QueryTypeFilter;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Implements the functionality required to deliver search result from a search for entities that
 * show only their title: layer types, colour schemes, publish profiles, plug-in data, images,
 * subscribers, timestamps, variables, users and entity properties. Each row shows its title with
 * the icon of its query type.
 *
 * @param <T> result type
 */
public final class TitleResult<T> extends QueryResultModel<T, String> {

    private final BiFunction<T, MTLanguage, String> title;
    private final Function<T, String> uuid;
    private final Icon icon;

    /**
     * Creates a new result.
     *
     * @param title        the title of a row in a language
     * @param uuid         the UUID of a row, or null where its type has none
     * @param columnFilter The filter, or null to show every column.
     */
    public TitleResult(
            Class<T> type,
            BiFunction<T, MTLanguage, String> title,
            Function<T, String> uuid,
            MTStore store,
            RepositoryConfiguration configuration,
            Shell shell,
            AttributeHelper attributes,
            MTQuery query,
            Function<String, Optional<Integer>> columnFilter,
            boolean showAll) {
        super(type, query, showAll, store, configuration, shell, attributes);
        this.title = title;
        this.uuid = uuid;
        this.icon = QueryTypeFilter.getTypeIcon(16, QueryBuilderFactory.QueryType.valueOf(type), null, null);
        if (columnFilter != null) {
            setColumnFilter(columnFilter);
        } else {
            setOrder(getResultColumns());
        }
    }

    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(T result, String columnId,
            MTLanguage language) {
        return Optional.empty();
    }

    @Override
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(T result, String columnId,
            MTLanguage language) {
        return Optional.empty();
    }

    @Override
    public List<String> getResultColumns() {
        return List.of(Column.TITLE.getId());
    }

    @Override
    public String getResultId(T result) {
        return uuid.apply(result);
    }

    @Override
    public QueryBuilder.RowId getResultRowId(T result) {
        return new QueryBuilder.RowId() {

            @Override
            public Optional<String> string() {
                return Optional.ofNullable(uuid.apply(result));
            }
        };
    }

    @Override
    public Object getResultValue(T result, String columnId, MTLanguage language) {
        return Column.TITLE.equalsId(columnId) ? title.apply(result, language) : null;
    }

    @Override
    public Icon getResultIcon(T result, String columnId) {
        return Column.TITLE.equalsId(columnId) ? icon : null;
    }

    @Override
    public Icon getResultColumnIcon(String columnId) {
        return Column.TITLE.equalsId(columnId) ? new HiDpiIcon(URLS.createURL("icon:t16/font.png")) : null;
    }

    @Override
    protected String getDefaultSortColumn() {
        return Column.TITLE.getId();
    }
}
