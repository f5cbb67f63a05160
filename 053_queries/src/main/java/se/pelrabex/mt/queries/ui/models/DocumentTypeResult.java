/*
 * Presents document types found by a store query as table rows with title and last-modified
 * columns. For each column id it supplies the cell value, the cell and header icons and a
 * comparator. It also offers per-language title translation, title editing, a narrowed query and
 * drag data for chosen rows. The constructor registers a store listener that adds and removes rows
 * for the current repository, and detach must be called to unregister it.
 */
package se.pelrabex.mt.queries.ui.models;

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
import se.pelrabex.extensions.datatransfer.DocumentTypeList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTDocumentTypeListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentTypeResult extends QueryResultModel<MTDocumentType, Long>
{
    /**
     * SHORT date and SHORT time style in the default locale; only LAST_MODIFIED cells are
     * formatted with it.
     */
    private final DateFormat df;
    /**
     * Kept in a field so detach removes the same listener instance the constructor added.
     */
    private final MTDocumentTypeListener updateListener;

    public DocumentTypeResult(MTStore store,
            RepositoryConfiguration configuration, Shell shell, MTQuery query,
            boolean showAll, AttributeHelper attributes)
    {
        super(MTDocumentType.class, query, showAll, store,
                configuration, shell, attributes);
        df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Because the listener is added here, every constructed model stays subscribed to document
        // type events until detach is called.
        store.addMTDocumentTypeListener(updateListener = createUpdateListener());
        // Maps a column id to its position among the shown columns: TITLE gives 0 and
        // LAST_MODIFIED gives 1, while ID or any other id has indexOf -1 and gives empty. The list
        // repeats the order of getResultColumns.
        this.setColumnFilter(column ->
                Optional.of(Arrays.asList(Column.TITLE.getId(), Column.LAST_MODIFIED.getId())
                .indexOf(column))
                .flatMap(
                        i -> i < 0 ? Optional.empty() : Optional.of(i)
                ));
    }

    /**
     * No column of this model is backed by a prepared attribute, so this lookup and the editable
     * one below both return empty.
     */
    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(
            MTDocumentType result, String columnId, MTLanguage language)
    {
        return Optional.empty();
    }

    @Override
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTDocumentType result, String columnId, MTLanguage language)
    {
        return Optional.empty();
    }

    @Override
    public List<String> getResultColumns()
    {
        // ID is not a default column, although the values, header icons and comparators below
        // still handle it.
        return Arrays.asList(Column.TITLE.getId(),
                Column.LAST_MODIFIED.getId());
    }

    @Override
    public Class getExportType()
    {
        return MTDocumentType.class;
    }

    @Override
    public MTQuery getQuery(MTQuery query, List<MTDocumentType> values)
    {
        // Narrows the given query to the document types whose IDs appear in values.
        return query.documentTypes().select(values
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
    public TranslationModel<MTDocumentType, Long> getTranslationModel()
    {
        // A new model is built on each call, over the store's current languages at that moment.
        return new TranslationModel<MTDocumentType, Long>(this,
                getStore().getCurrentLanguages())
        {
            @Override
            public String getValue(MTDocumentType entity, MTLanguage language)
            {
                return entity.getTitle(language);
            }

            @Override
            public boolean isTranslated(MTDocumentType entity, MTLanguage language)
            {
                return entity.isTranslated(language);
            }

            @Override
            public void setValue(MTDocumentType entity,
                    MTLanguage language, String value) throws Exception
            {
                // The title and the translated flag are both set before the one save, so they are
                // stored together; an exception from save reaches the caller through the declared
                // throws.
                entity.setTitle(language, value);
                entity.setTranslated(language, true);
                entity.save();
            }
        };
    }

    @Override
    public boolean isTitleEditable(Optional<MTDocumentType> value)
    {
        // An empty Optional counts as editable; for a present value, isEditable decides.
        return value
                .map(this::isEditable)
                .orElse(true);
    }

    @Override
    public void setTitle(MTDocumentType value, String title)
    {
        // Compares against the untranslated title and saves only when it differs; title must not
        // be null, since equals is called on it.
        if (!title.equals(value.getTitle()))
        {
            value.setTitle(title);
            value.save();
        }
    }

    @Override
    public void detach()
    {
        // Unregisters the constructor's listener, so later store events no longer add or remove
        // rows here.
        super.detach();
        this.getStore().removeMTDocumentTypeListener(updateListener);
    }

    @Override
    public Long getResultId(MTDocumentType result)
    {
        return result.getID();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(MTDocumentType result)
    {
        // The query builder identifies rows by the UUID string, not by the numeric ID.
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
    public Object getResultValue(MTDocumentType result, String columnId, MTLanguage language)
    {
        // An unknown id gives empty from valueOfId, and a column the switch misses returns null,
        // which Optional.map also turns into empty; both cases end as null. LAST_MODIFIED comes
        // back as formatted text, not as a date.
        return Column.valueOfId(columnId)
                .map(column ->
                {
                    switch (column)
                    {
                        case ID:
                            return result.getID();
                        case TITLE:
                            return result.getTitle(language);
                        case LAST_MODIFIED:
                            return df.format(result.getLastModified());
                    }
                    return null;
                }).orElse(null);
    }

    @Override
    public List<Object> getExpandedResultValue(MTDocumentType result, String columnId,
            MTLanguage language)
    {
        // Each cell holds a single value, so the expanded form is a one-element list, [null] when
        // getResultValue gives null.
        return Arrays.asList(getResultValue(result, columnId, language));
    }

    @Override
    public Icon getResultIcon(MTDocumentType result, String columnId)
    {
        // Only TITLE cells get an icon; every other column id yields null.
        return Column.valueOfId(columnId)
                .map(column ->
                {
                    switch (column)
                    {
                        case TITLE:
                            return new HiDpiIcon(
                                    URLS.createURL("icon:t24/tag.png"));
                    }
                    return null;
                }).orElse(null);
    }

    @Override
    public Icon getResultColumnIcon(String columnId)
    {
        // Header icons exist for ID, TITLE and LAST_MODIFIED; other ids yield null.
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
    protected Comparator<MTDocumentType> getComparator(String columnId)
    {
        // A column the switch misses maps to null, so Optional.map gives empty and the superclass
        // comparator is used, just as for an unknown id. Because orElse takes a value,
        // super.getComparator runs on every call.
        return Column.valueOfId(columnId)
                .map(column ->
                {
                    switch (column)
                    {
                        case ID:
                            return compareLong(MTHistoryEnabled::getID);
                        case TITLE:
                            return compareString(MTNamedObject::getTitle);
                        case LAST_MODIFIED:
                            return compareDate(MTDocumentTypeHeader::getLastModified);
                    }
                    return null;
                }).orElse(super.getComparator(columnId));
    }

    @Override
    public Optional<Transferable> getTransferable(List<MTDocumentType> values)
    {
        // Always present, offering the chosen rows in the single DocumentTypeList flavor; each
        // getTransferData call wraps the captured values list in a new DocumentTypeList.
        return Optional.of(new Transferable()
        {

            @Override
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[]
                {
                    DocumentTypeList.getFlavor()
                };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                return flavor.match(DocumentTypeList.getFlavor());
            }

            @Override
            public Object getTransferData(DataFlavor flavor)
                    throws UnsupportedFlavorException, IOException
            {
                return new DocumentTypeList(values);
            }

        });
    }

    /**
     * Builds the listener held in updateListener; its callbacks change rows through the superclass
     * addValue and removeValues.
     */
    private MTDocumentTypeListener createUpdateListener()
    {
        return new MTDocumentTypeListener()
        {

            @Override
            public void documentTypeAdded(MTDocumentType added, MTRepository repository)
            {
                // Events for any repository other than the store's current one are ignored, so
                // only the current repository's document types reach the rows.
                if (repository.equals(getStore().getCurrentRepository()))
                {
                    addValue(added);
                }
            }

            @Override
            public void documentTypeRemoved(MTDocumentType removed,
                    MTRepository repository)
            {
                if (repository.equals(getStore().getCurrentRepository()))
                {
                    // Rows are matched by ID.
                    removeValues(type -> type.getID() == removed.getID());
                }
            }
        };
    }
}
