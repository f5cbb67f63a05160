/*
 * Presents lists found by a store query as table rows with title, result type and last-modified
 * columns. For each column id it supplies the cell value, the cell and header icons and a
 * comparator; unknown ids end as null or fall back to the superclass comparator. Per-language
 * titles can be translated, and editing a row opens it in the shell. The constructor registers a
 * store list listener that adds, removes and refreshes rows, and detach must be called to
 * unregister it. Chosen rows are exposed as a narrowed query and as ListList drag data.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.ListList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Rows are MTList values keyed by the Long ID that getResultId returns.
 */
public class ListResult extends QueryResultModel<MTList, Long>
{
    /**
     * SHORT date and SHORT time style in the default locale, used only to render LAST_MODIFIED as
     * text.
     */
    private final DateFormat df;
    /**
     * Held so detach can remove exactly the listener registered in the constructor.
     */
    private final MTListListener updateListener;

    public ListResult(MTStore store,
            RepositoryConfiguration configuration, Shell shell, MTQuery query,
            boolean showAll, AttributeHelper attributes)
    {
        super(MTList.class, query, showAll, store, configuration,
                shell,
                attributes);
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Registering here keeps each constructed model subscribed to list events until detach is
        // called.
        store.addListListener(updateListener = createUpdateListener());
        // Gives a column's position among the shown columns: TITLE is 0, RESULT_TYPE is 1 and
        // LAST_MODIFIED is 2, while ID or any other id has indexOf -1 and gives empty. The order
        // matches getResultColumns.
        this.setColumnFilter(column ->
                Optional.of(Arrays.asList(Column.TITLE.getId(), Column.RESULT_TYPE.getId(), Column.LAST_MODIFIED.getId())
                .indexOf(column))
                .flatMap(
                        i -> i < 0 ? Optional.empty() : Optional.of(i)
                ));
    }

    /**
     * Lists have no prepared-attribute columns, so neither display nor editing uses one and both
     * lookups return empty.
     */
    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(
            MTList result, String columnId, MTLanguage language)
    {
        return Optional.empty();
    }

    @Override
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTList result, String columnId, MTLanguage language)
    {
        return Optional.empty();
    }

    @Override
    public List<String> getResultColumns()
    {
        // ID is not a default column, yet the values, icons and comparators below still support
        // it.
        return Arrays.asList(Column.TITLE.getId(), Column.RESULT_TYPE.getId(),
                Column.LAST_MODIFIED.getId());
    }

    @Override
    public Class getExportType()
    {
        return MTList.class;
    }

    @Override
    public MTQuery getQuery(MTQuery query, List<MTList> values)
    {
        // Restricts the given query to the lists whose IDs appear in values.
        return query.lists().select(values
                .stream()
                .map(MTHistoryEnabled::getID)
                .collect(Collectors.toList())
        );
    }

    @Override
    public boolean isTranslationEnabled()
    {
        return true;
    }

    @Override
    public TranslationModel<MTList, Long> getTranslationModel()
    {
        // Each call creates a new translation model over the store's current languages at that
        // moment.
        return new TranslationModel<MTList, Long>(this,
                getStore().getCurrentLanguages())
        {
            @Override
            public String getValue(MTList entity, MTLanguage language)
            {
                return entity.getTitle(language);
            }

            @Override
            public boolean isTranslated(MTList entity, MTLanguage language)
            {
                // No per-language flag is consulted: any list and language count as translated,
                // and setValue below sets no flag.
                return true;
            }

            @Override
            public void setValue(MTList entity, MTLanguage language,
                    String value) throws Exception
            {
                // Only the title for that language is changed before saving; an exception from
                // save propagates to the caller through the declared throws.
                entity.setTitle(language, value);
                entity.save();
            }
        };
    }

    @Override
    public void detach()
    {
        // Unregisters the constructor's listener, so store events stop adding, removing or
        // updating rows of this model.
        super.detach();
        this.getStore().removeListListener(updateListener);
    }

    @Override
    public void editResult(MTList result, String columnId, Component invoker,
            Point screenPoint)
    {
        // Opens the list in the shell editor whatever column or point triggered the edit; nothing
        // happens when no shell is available.
        getShell().ifPresent(shell -> shell.edit(result, null));
    }

    @Override
    public Long getResultId(MTList result)
    {
        return result.getID();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(MTList result)
    {
        // The query builder identifies list rows by the UUID string, not by the numeric ID.
        return new QueryBuilder.RowId()
        {

            @Override
            public Optional<String> string()
            {
                return Optional.of(result.getUUID());
            }

        };
    }

    @Override
    public Object getResultValue(MTList result, String columnId,
            MTLanguage language)
    {
        // Null for unknown ids and for columns the switch misses, since Optional.map turns a null
        // result into empty. RESULT_TYPE is shown as the text from StringUtil.enumToString and
        // LAST_MODIFIED as formatted text.
        return Column.valueOfId(columnId)
                .map(column ->
                {
                    switch (column)
                    {
                        case ID:
                            return result.getID();
                        case TITLE:
                            return result.getTitle(language);
                        case RESULT_TYPE:
                            return StringUtil.enumToString(result.getResultType());
                        case LAST_MODIFIED:
                            return df.format(result.getLastModified());
                    }
                    return null;
                }).orElse(null);
    }

    @Override
    public List<Object> getExpandedResultValue(MTList result, String columnId,
            MTLanguage language)
    {
        // One value per cell, so the expanded form is a one-element list, [null] when
        // getResultValue gives null.
        return Arrays.asList(getResultValue(result, columnId, language));
    }

    @Override
    public Icon getResultIcon(MTList result, String columnId)
    {
        // The TITLE icon depends on isStatic: a static list gets the list icon and any other list
        // gets the directed-graph icon. RESULT_TYPE picks an icon for MODEL, DOCUMENT or SYMBOL;
        // any other result type reaches the break and yields null, as do all other columns.
        return Column.valueOfId(columnId)
                .map(column ->
                {
                    switch (column)
                    {
                        case TITLE:
                            return new HiDpiIcon(
                                    URLS.createURL(result.isStatic() ? "icon:t16/list.png" : "icon:t24/graph_connection_directed.png"));
                        case RESULT_TYPE:
                            switch (result.getResultType())
                            {
                                case MODEL:
                                    return new HiDpiIcon(
                                            URLS.createURL("icon:t24/document_empty_landscape.png"));
                                case DOCUMENT:
                                    return new HiDpiIcon(
                                            URLS.createURL("icon:t24/document_empty.png"));
                                case SYMBOL:
                                    return new HiDpiIcon(URLS.createURL("icon:t24/objects.png"));
                            }
                            break;
                    }
                    return null;
                }).orElse(null);
    }

    @Override
    public Icon getResultColumnIcon(String columnId)
    {
        // Header icons exist for ID, TITLE, RESULT_TYPE and LAST_MODIFIED; any other id yields
        // null.
        return Column.valueOfId(columnId)
                .map(column ->
                {
                    switch (column)
                    {
                        case ID:
                            return new HiDpiIcon(
                                    URLS.createURL(
                                            "icon:t16/document_page_number.png"));
                        case TITLE:
                            return new HiDpiIcon(
                                    URLS.createURL("icon:t16/font.png"));
                        case RESULT_TYPE:
                            return new HiDpiIcon(
                                    URLS.createURL("icon:t16/list_style_bullets.png"));
                        case LAST_MODIFIED:
                            return new HiDpiIcon(
                                    URLS.createURL("icon:t16/calendar_clock.png"));
                    }
                    return null;
                }).orElse(null);
    }

    @Override
    protected String getDefaultSortColumn()
    {
        return Column.TITLE.getId();
    }

    @Override
    protected Comparator<MTList> getComparator(String columnId)
    {
        // RESULT_TYPE sorts by the same text that is displayed, so the order follows the
        // enumToString output rather than the enum order. A column the switch misses maps to null
        // and falls back to the superclass comparator, which orElse evaluates on every call.
        return Column.valueOfId(columnId)
                .map(column ->
                {
                    switch (column)
                    {
                        case ID:
                            return compareLong(MTHistoryEnabled::getID);
                        case TITLE:
                            return compareString(MTNamedObject::getTitle);
                        case RESULT_TYPE:
                            return compareString(
                                    l -> StringUtil.enumToString(l.getResultType()));
                        case LAST_MODIFIED:
                            return compareDate(MTListHeader::getLastModified);
                    }
                    return null;
                }).orElse(super.getComparator(columnId));
    }

    @Override
    public Optional<Transferable> getTransferable(List<MTList> values)
    {
        // Always present, offering the chosen lists in the single ListList flavor; each
        // getTransferData call wraps the captured values list in a new ListList.
        return Optional.of(new Transferable()
        {

            @Override
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[]
                {
                    ListList.getFlavor()
                };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                return flavor.match(ListList.getFlavor());
            }

            @Override
            public Object getTransferData(DataFlavor flavor)
                    throws UnsupportedFlavorException, IOException
            {
                return new ListList(values);
            }

        });
    }

    /**
     * Builds the listener held in updateListener; its callbacks change rows through the superclass
     * addValue, removeValues and updateValue.
     */
    private MTListListener createUpdateListener()
    {
        return new MTListListener()
        {

            @Override
            public void listAdded(MTList list, MTRepository repository)
            {
                // Additions from a repository other than the store's current one are ignored, as
                // are removals below.
                if (repository.equals(getStore().getCurrentRepository()))
                {
                    addValue(list);
                }
            }

            @Override
            public void listRemoved(MTList list, MTRepository repository)
            {
                if (repository.equals(getStore().getCurrentRepository()))
                {
                    // Rows are matched by ID.
                    removeValues(
                            l -> l.getID() == list.getID());
                }
            }

            @Override
            public void listChanged(MTList list, ListChangeEvent evt)
            {
                // Change events carry no repository argument, so they are passed to updateValue
                // without the repository check used for additions and removals.
                updateValue(list);
            }
        };
    }
}
