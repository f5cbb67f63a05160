/*
 * Presents the documents returned by a query as table rows, turning each column id into a cell
 * value, icon, sort comparator or editor tab. The constructor loads every repository variable
 * named "mtDocumentRoot" into documentRoots and registers two store listeners, which detach
 * removes again. The document listener adds, removes and updates rows, and the variable listener
 * keeps documentRoots current and repaints the table. getContentString reads documentRoots to show
 * ${key}-prefixed content as a root value or title. Drops either add document types to the
 * dropped-on documents or turn dropped files into new documents in a background worker.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.DocumentTypeList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.DocumentChangeEvent;
import se.pelrabex.extensions.store.event.MTDocumentListener;
import se.pelrabex.extensions.store.event.MTVariableListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.TransferData;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Table model for document query.
 */
public final class DocumentResult extends QueryResultModel<MTDocument, Long> {

    /**
     * Short date and time format used by getUserDateString for the CREATED and LAST_MODIFIED
     * cells.
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Matches content that starts with ${key}, where the key holds only ASCII letters and digits
     * and may be empty. Group 1 is the key and group 2 is the rest, e.g. "${docs}/a.pdf" gives
     * "docs" and "/a.pdf".
     */
    private final Pattern rootPattern =
            Pattern.compile("^\\$\\{([A-Za-z0-9]*)\\}(.*)");

    /**
     * Kept in a field so detach can remove the same instance that the constructor registered.
     */
    private final MTDocumentListener updateListener;
    private final MTVariableListener documentRootListener;
    /**
     * Root variables by key, seeded in the constructor and then updated by documentRootListener;
     * getContentString looks up group 1 of rootPattern here.
     */
    private final Map<String, MTVariable> documentRoots;
    /**
     * Chooses how a matched root prefix is rendered: as the root's value, or as its title in bold
     * brackets.
     */
    private final boolean showRootValues;

    /**
     * Built lazily by getResultColumns and null until its first call.
     */
    private List<String> columns;

    public DocumentResult(MTStore store, RepositoryConfiguration config,
            Shell shell, MTQuery query,
            Function<String, Optional<Integer>> columnFilter, boolean showAll,
            boolean showRootValues, AttributeHelper attributeHelper) {
        super(MTDocument.class, query, showAll, store, config, shell,
                attributeHelper);
        this.showRootValues = showRootValues;

        // Collectors.toMap throws IllegalStateException if two root variables share a key, so
        // construction fails in that case.
        documentRoots = store.getCurrentRepository()
                .findVariables("mtDocumentRoot").stream().collect(
                        Collectors.toMap(v -> v.getKey(), v -> v));

        if (columnFilter != null) {
            setColumnFilter(columnFilter);
        }
        else {
            // no special column rules, show default
            final List<String> defaultColumns = new ArrayList<>(
                    Arrays.asList(Column.TITLE.getId(), Column.TYPES.getId(),
                            Column.CONTENT.getId()));

            // getResultColumns can drop only GROUP, so all three defaults survive this step and
            // keep the order TITLE, TYPES, CONTENT.
            defaultColumns.retainAll(getResultColumns());

            // Maps each default column to its position in the list, e.g. TYPES gives 1, while
            // PREFIX or any other id gives empty.
            setColumnFilter(c -> {
                int idx = defaultColumns.indexOf(c);
                return idx < 0 ? Optional.empty() : Optional.of(idx);
            });
        }

        // The assignment inside the call stores the listener so that detach can remove exactly
        // this object later.
        store.addMTDocumentListener(updateListener = createUpdateListener());
        store.addVariableListener(
                documentRootListener = createDocumentRootListener());
    }

    @Override
    protected Optional<PreparedAttribute> getPresentablePreparedAttribute(
            final MTDocument document, final String columnId,
            final MTLanguage language) {
        // no prepared attributes for documents
        return Optional.empty();
    }

    @Override
    protected Optional<PreparedAttribute> getEditablePreparedAttribute(
            final MTDocument document, final String columnId,
            final MTLanguage language) {
        // no prepared attributes for documents
        return Optional.empty();
    }

    @Override
    public synchronized List<String> getResultColumns() {
        // Builds the list once; the method is synchronized so two first calls cannot both fill it.
        // GROUP is added and then taken out again unless the store is remote and the current
        // repository has permissions enabled.
        if (columns == null) {
            columns = new ArrayList<>();
            columns.add(Column.TITLE.getId());
            columns.add(Column.PREFIX.getId());
            columns.add(Column.TYPES.getId());
            columns.add(Column.CONTENT.getId());
            columns.add(Column.CREATED.getId());
            columns.add(Column.LAST_MODIFIED.getId());
            columns.add(Column.GROUP.getId());

            // group permissions not available in local mode or not enabled
            if (!getStore().isRemote() ||
                    !getStore().getCurrentRepository().isEnablePermissions()) {
                columns.remove(Column.GROUP.getId());
            }
        }

        return columns;
    }

    @Override
    public Class getExportType() {
        return MTDocument.class;
    }

    @Override
    public MTQuery getQuery(final MTQuery query,
            final List<MTDocument> values) {
        // Narrows the given query to the passed documents by their numeric IDs.
        return query.documents().select(
                values.stream().map(MTDocument::getID).collect(
                        Collectors.toList()));
    }

    @Override
    public boolean isTranslationEnabled() {
        return true;
    }

    @Override
    public TranslationModel<MTDocument, Long> getTranslationModel() {
        // Works over the store's current languages. setValue writes the title, marks that language
        // as translated and saves the document at once, so every edit is persisted immediately.
        return new TranslationModel<MTDocument, Long>(this,
                getStore().getCurrentLanguages()) {

            @Override
            public String getValue(MTDocument document, MTLanguage language) {
                return document.getTitle(language);
            }

            @Override
            public boolean isTranslated(MTDocument document,
                    MTLanguage language) {
                return document.isTranslated(language);
            }

            @Override
            public void setValue(MTDocument document, MTLanguage language,
                    String title) throws Exception {
                document.setTitle(language, title);
                document.setTranslated(language, true);
                document.save();
            }
        };
    }

    @Override
    public boolean isTitleEditable(final Optional<MTDocument> document) {
        return false; // not supported
    }

    @Override
    public void setTitle(MTDocument entity, String title) {
        // not supported
    }

    @Override
    public void detach() {
        // The base class detaches first, then both listeners registered in the constructor are
        // removed from the store.
        super.detach();
        getStore().removeMTDocumentListener(updateListener);
        getStore().removeVariableListener(documentRootListener);
    }

    @Override
    protected boolean isEditable(final MTDocument document) {
        // Per-document write permission; the drop handling also uses this to filter and recheck
        // its targets.
        return document.canUserWrite();
    }

    @Override
    public Long getResultId(MTDocument resultDocument) {
        // The numeric document ID is the result key, matching the Long type parameter.
        return resultDocument.getID();
    }

    @Override
    public QueryBuilder.RowId getResultRowId(MTDocument resultDocument) {
        // Rows are identified by the document's UUID string rather than by its numeric ID.
        return new QueryBuilder.RowId() {
            @Override
            public Optional<String> string() {
                return Optional.of(resultDocument.getUUID());
            }
        };
    }

    @Override
    public void editResult(MTDocument document, String columnId,
            Component invoker, Point location) {
        // Nothing happens when no shell is present. TYPES, LAST_MODIFIED and CONTENT open a named
        // editor tab; any other or unknown column falls through to the positional edit at the
        // given location.
        getShell().ifPresent(shell -> {
            Optional<Column> column = Column.valueOfId(columnId);
            if (column.isPresent()) {
                switch (column.get()) {
                case TYPES:
                    shell.edit(document, "types");
                    return;

                case LAST_MODIFIED:
                    shell.edit(document, "permissions");
                    return;

                case CONTENT:
                    // Managed content opens the "editor" tab, while content of any other source
                    // opens the "general" tab.
                    if (document.getContentSource().equals("MANAGED")) {
                        shell.edit(document, "editor");
                    }
                    else {
                        shell.edit(document, "general");
                    }
                    return;
                }
            }

            shell.edit(document, location.x, location.y, null);
        });
    }

    @Override
    public Object getResultValue(MTDocument document, String columnId,
            MTLanguage language) {
        // An unknown column id yields null. The ID column has a case here although
        // getResultColumns never lists it.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
            case ID:
                return document.getID();
            case TITLE:
                return document.getTitle(language);
            case PREFIX:
                return document.getPrefix();
            case TYPES:
                // Type titles in the requested language, joined by ", ", e.g. two types give "A,
                // B".
                return document.getDocumentTypes().stream().map(
                        t -> t.getTitle(language)).collect(
                        Collectors.joining(", "));
            case CREATED:
                return getUserDateString(
                        document.getCreatedBy(), document.getCreated());
            case LAST_MODIFIED:
                return getUserDateString(
                        document.getLastModifiedBy(), document.getLastModified());
            case GROUP:
                return document.getGroup().getTitle();
            case CONTENT:
                return getContentString(document);
            }

            return null;
        }).orElse(null);
    }

    @Override
    public List<Object> getExpandedResultValue(MTDocument document,
            String columnId, MTLanguage language) {
        // For TYPES each type title becomes its own list element; every other column gives a
        // one-element list holding the plain cell value, which may be null.
        if (Column.TYPES.getId().equals(columnId)) {
            return document.getDocumentTypes().stream().map(
                    t -> t.getTitle(language)).collect(Collectors.toList()); 
        }
        else {
            return Arrays.asList(getResultValue(document, columnId, language));
        }
    }

    @Override
    public Icon getResultIcon(MTDocument document, String columnId) {
        // Only TITLE and PREFIX cells carry icons: the document's own icon, and a lock when the
        // prefix is locked.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
            case TITLE:
                return (Icon) new HiDpiIcon(document.getIcon());
            case PREFIX:
                return document.isPrefixLocked() ?
                        new HiDpiIcon(URLS.createURL(
                                "icon:t16/lock.png")) :
                        null;
            }

            return null;
        }).orElse(null);
    }

    @Override
    public Icon getResultColumnIcon(final String columnId) {
        // Header icons per column, with CREATED and LAST_MODIFIED sharing the calendar icon; an
        // unknown id gives null.
        return Column.valueOfId(columnId).map(column -> {
            switch (column) {
                case ID:
                    return (Icon) new HiDpiIcon(
                            URLS.createURL("icon:t16/document_page_number.png"));
                case TITLE:
                    return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
                case PREFIX:
                    return new HiDpiIcon(URLS.createURL("icon:t16/fingerprint.png"));
                case TYPES:
                    return new HiDpiIcon(URLS.createURL("icon:t16/tag.png"));
                case CREATED:
                case LAST_MODIFIED:
                    return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
                case GROUP:
                    return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
                case CONTENT:
                    return new HiDpiIcon(URLS.createURL("icon:t16/earth_link.png"));
            }

            return null;
        }).orElse(null);
    }

    /**
     * A text/uri-list flavor delivered as a String, used for drops that come as URI lists instead
     * of a Java file list.
     */
    private final DataFlavor uriListFlavor = new DataFlavor(String.class,
            "text/uri-list");

    @Override
    public boolean canImportData(TransferHandler.TransferSupport transferSupport,
                                 List<MTDocument> resultDocuments,
                                 Optional<MTQueryActionProvider.Support> support)
            throws UnsupportedFlavorException, IOException {
        // A missing or locked workspace rejects every kind of drop.
        if (!isWorkspaceEditable())return false; // read-only

        // Because && binds tighter than ||, a type list needs at least one result document, while
        // file lists and URI lists are accepted even when the list is empty.
        return (!resultDocuments.isEmpty() &&
                transferSupport.isDataFlavorSupported(
                        DocumentTypeList.getFlavor())) ||
                transferSupport.isDataFlavorSupported(
                        DataFlavor.javaFileListFlavor) ||
                transferSupport.isDataFlavorSupported(
                        uriListFlavor);
    }

    @Override
    public boolean importData(final TransferData transferData,
            List<MTDocument> resultDocuments,
            final Optional<MTQueryActionProvider.Support> support,
            MTRemoteChangeHandler dataChangedHandler)
                    throws UnsupportedFlavorException,
                    IOException {
        // Type drops are checked first, so a transfer that offers both type and file flavors is
        // treated as a type drop.
        if (transferData.isDataFlavorSupported(
                DocumentTypeList.getFlavor())) {
            // add document types to documents
            final DocumentTypeList types = (DocumentTypeList)
                    transferData.getData(DocumentTypeList.getFlavor());
            // Only writable documents are targeted; if none remain, the drop is refused before any
            // work is started.
            final List<MTDocument> editableDocuments = resultDocuments.stream()
                    .filter(this::isEditable).collect(Collectors.toList());
            if (editableDocuments.isEmpty()) return false;

            String noteBuilderString = buildTypeDropMessage(types.size(),
                    editableDocuments.size());

            // The task checks isEditable again when it runs and skips documents that are no longer
            // writable. A document is saved only when at least one type was new to it, e.g.
            // dropping two types on a document that already has one adds the other and saves once.
            importData(() -> {
                for (MTDocument editableDocument : editableDocuments) {
                    if (isEditable(editableDocument)) {
                        boolean changed = false;

                        for (MTDocumentType documentType : types) {
                            if (!editableDocument.getDocumentTypes()
                                    .contains(documentType)) {
                                editableDocument.addDocumentType(
                                        documentType);
                                changed = true;
                            }
                        }

                        if (changed) {
                            editableDocument.save();
                        }
                    }
                }
            }, Babel.getInstance().getString("ModelResult.dropDocuments"),
            noteBuilderString);

            return true;
        }
        else if (transferData.isDataFlavorSupported(
                    DataFlavor.javaFileListFlavor) ||
                    transferData.isDataFlavorSupported(
                    uriListFlavor)) {
            // A Java file list takes precedence over a URI list when both are offered.
            final List<File> files;

            if (transferData.isDataFlavorSupported(
                    DataFlavor.javaFileListFlavor)) {
                files = (List<File>) transferData.getData(
                        DataFlavor.javaFileListFlavor);
            }
            else if (transferData.isDataFlavorSupported(
                    uriListFlavor)) {
                files = importFilesFromURIList(
                        (String) transferData.getData(uriListFlavor));
            }
            else files = null;

            if (files != null) {
                List<File> containingFiles = new ArrayList<>();

                // Directories are flattened into the plain files beneath them, so the count in the
                // dialog and the number of new documents both refer to files.
                for (File file : files) {
                    // collect files, descending into directories
                    scanDirectories(file, containingFiles);
                }

                // Documents are created only when at least one file was found and the user agrees;
                // a refusal returns false.
                if (!containingFiles.isEmpty() &&
                        // ask for permission to create documents
                        allowCreateDocuments(containingFiles)) {
                    // The worker is registered with the tracker before it starts, and its done
                    // method unregisters it.
                    swingWorkerTracker.workerStarted(
                            new CreateDocumentsWorker(containingFiles))
                            .execute();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Joins the type part and the document part with a space, e.g. 3 types onto 2 documents
     * formats dropManyTypes with 3 and dropToMany with 2.
     */
    private String buildTypeDropMessage(int typeCount,
            int entityCount) {
        final StringBuilder sb = new StringBuilder();

        if (typeCount == 1) {
            sb.append(Babel.getInstance().getString(
                    "DocumentResult.dropSingleType"));
        }
        else {
            sb.append(String.format(Babel.getInstance().getString(
                    "DocumentResult.dropManyTypes"), typeCount));
        }

        sb.append(buildDocumentCount(entityCount));
        return sb.toString();
    }

    /**
     * Picks the singular key for exactly one document; any other count, zero included, uses the
     * formatted plural key.
     */
    private String buildDocumentCount(int entityCount) {
        if (entityCount == 1) {
            return " " + Babel.getInstance().getString(
                    "DocumentResult.dropToSingle");

        }
        else {
            return " " + String.format(
                    Babel.getInstance().getString(
                            "DocumentResult.dropToMany"),
                            entityCount);
        }
    }

    /**
     * Managed content is shown as "..."; other content is shown raw unless it starts with a known
     * root. With root "docs" whose value is V, "${docs}/a.pdf" shows as V + "/a.pdf" when
     * showRootValues is set, or as HTML with the root title in bold brackets otherwise.
     */
    private String getContentString(MTDocument document) {
        if (document.getContentSource().equals("MANAGED")) {
            return "...";
        }
        else {
            String content = document.getContent();

            // check if content can be represented with a root value
            Matcher m;
            // The pattern is anchored with ^, so find only matches a prefix at the very start of
            // the content.
            if ((m = rootPattern.matcher(content)).find()) {
                MTVariable root = documentRoots.get(m.group(1));

                // An unknown key leaves the content exactly as stored, including the ${key} text.
                if (root != null) {
                    if (showRootValues) {
                        content = root.getValue() + m.group(2);
                    }
                    else {
                        content = "<html><nobr><b>[" + root.getTitle() +
                                "]</b>" + m.group(2) + "</nobr></html>";
                    }
                }
            }

            return content;
        }
    }

    private String getUserDateString(MTUserHeader user, Date date) {
        // Produces the user's full name, " - ", then the short date and time.
        return user.getFullName() + " - " + df.format(date);
    }

    @Override
    protected String getDefaultSortColumn() {
        return Column.TITLE.getId();
    }

    @Override
    protected Comparator<MTDocument> getComparator(String columnId) {
        // A case that returns null makes map yield empty, so that column and any unknown id both
        // fall back to the base comparator. The base comparator is always built, because orElse
        // evaluates its argument eagerly.
        return Column.valueOfId(columnId).<Comparator<MTDocument>> map(
                column -> {
            switch (column) {
            case ID:
                return compareLong(MTDocument::getID);
            case TITLE:
                // Sorts by the language-free getTitle, which can differ from the language-specific
                // title shown in the cell.
                return compareString(MTNamedObject::getTitle);
            case PREFIX:
                return compareString(MTDocumentHeader::getPrefix);
            case TYPES:
                // Sorts on the joined type titles as produced by the two-argument getResultValue.
                return compareString((d) -> getResultValue(d,
                        Column.TYPES.getId()).toString());
            case CREATED:
                return compareDate(MTDocument::getCreated);
            case LAST_MODIFIED:
                return compareDate(MTDocument::getLastModified);
            case GROUP:
                return compareString((d) -> d.getGroup().getTitle());
            case CONTENT:
                // Sorts on the displayed content text, so root-prefixed content sorts by its
                // substituted form.
                return compareString(this::getContentString);
            }

            return null;
        }).orElse(super.getComparator(columnId));
    }

    /**
     * Builds a document update listener.
     *
     * @return the listener
     */
    private MTDocumentListener createUpdateListener() {
        // Adds and removes apply only to the current repository. Changes are applied to any
        // document that is passed, and updateValue receives its expanded form.
        return new MTDocumentListener() {

            @Override
            public void documentAdded(MTDocument added,
                    MTRepository repository) {
                if (repository.equals(getStore().getCurrentRepository())) {
                    addValue(added.expand());
                }
            }

            @Override
            public void documentRemoved(MTDocumentHeader removed,
                    MTRepository repository) {
                if (repository.equals(getStore().getCurrentRepository())) {
                    // Removes the rows that the removed header reports as equal.
                    removeValues(removed::equals);
                }
            }

            @Override
            public void documentChanged(DocumentChangeEvent change) {
                updateValue(change.getSource().expand());
            }
        };
    }


    /**
     * Builds a document root listener.
     *
     * @return the listener
     */
    private MTVariableListener createDocumentRootListener() {
        return new MTVariableListener() {

            @Override
            public void variableAdded(MTVariable added,
                    MTRepository repository) {
                // Only variables of type mtDocumentRoot in the current repository matter here.
                // The whole table is refreshed because any content cell may
                // reference the changed root.
                if ("mtDocumentRoot".equals(
                        added.getType()) &&
                        repository.equals(getStore().getCurrentRepository())) {
                    DocumentResult.this.documentRoots.put(
                            added.getKey(), added);
                    fireTableDataChanged();
                }
            }

            @Override
            public void variableRemoved(MTVariable removed,
                    MTRepository repository) {
                // After a root is removed, content that used its key falls back to the raw ${key}
                // text on the next repaint.
                if ("mtDocumentRoot".equals(
                        removed.getType()) &&
                        repository.equals(getStore().getCurrentRepository())) {
                    DocumentResult.this.documentRoots.remove(
                            removed.getKey());
                    fireTableDataChanged();
                }
            }

            @Override
            public void variableChanged(MTVariable changed,
                    MTRepository repository) {
                if ("mtDocumentRoot".equals(
                        changed.getType()) &&
                        repository.equals(getStore().getCurrentRepository())) {
                    // Replacing the entry makes a changed value or title appear in every content
                    // cell that refers to this key.
                    DocumentResult.this.documentRoots.put(
                            changed.getKey(), changed);
                    fireTableDataChanged();
                }
            }
        };
    }

    private boolean isWorkspaceEditable() {
        final MTWorkspace ws = getStore().getCurrentWorkspace();
        // A null workspace counts as not editable, the same as a locked one.
        return ws != null && !ws.isLocked();
    }

    private List<File> importFilesFromURIList(String data) {
        List<File> result = new ArrayList<>();

        // Splits on CRLF line endings; empty lines are skipped. A line that is not a valid URI, or
        // that File(URI) rejects, such as a non-file scheme, is logged and skipped while the other
        // lines are kept.
        for (String url : data.split("\\r\\n")) {
            if (!url.isEmpty()) {
                try {
                    result.add(new File(new URI(url)));
                }
                catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(
                            Level.WARNING, "", ex);
                }
            }
        }

        return result;
    }

    /**
     * Recursively collects the files below a source file or directory.
     *
     * @param source source file or directory
     * @param result collected files
     */
    private void scanDirectories(File source, List<File> result) {
        // A plain file, or a path that does not exist, is added as is; a directory is scanned
        // recursively in listFiles order.
        if (source.isDirectory()) {
            File[] subFiles = source.listFiles();
            if (subFiles == null) {
                return; // directory could not be read
            }
            for (File sub : subFiles) {
                scanDirectories(sub, result);
            }
        }
        else {
            result.add(source);
        }
    }

    private boolean allowCreateDocuments(List<File> files) {
        // The singular message key is used only for exactly one file; the count is formatted into
        // the chosen message.
        final String msgKey = files.size() == 1 ?
                "create.1.new.document" :
                    "create.x.new.documents";
        String msg = String.format(Babel.getInstance().getString(msgKey),
                files.size());
        // The dialog is parented to the shell frame when a shell exists, or to null otherwise.
        // Only YES returns true, so closing the dialog counts as a refusal.
        int result = JOptionPane.showConfirmDialog(
                getShell().map(shell -> shell.getShellFrame()).orElse(null), msg,
                Babel.getInstance().getString("create.documents"),
                JOptionPane.YES_NO_OPTION);
        return result == JOptionPane.YES_OPTION;
    }

    /**
     * Creates new documents from files.
     */
    private class CreateDocumentsWorker extends SwingWorker<List<MTDocument>,
            Void> {

        private List<File> files;

        /**
         * Constructs worker instance with specified files.
         *
         * @param files the files which will be represented by new documents
         */
        public CreateDocumentsWorker(List<File> files) {
            this.files = files;
        }

        @Override
        protected List<MTDocument> doInBackground() throws Exception {
            final List<MTDocument> newDocuments = new ArrayList<>();

            for (final File file : files) {
                importFile(file, newDocuments);
            }

            return newDocuments;
        }

        @Override
        protected void done() {
            // get rethrows any failure from doInBackground, which is then rethrown unchecked on
            // the event thread; finally ensures the tracker is told that the worker completed
            // either way.
            try {
                get();
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            finally {
                swingWorkerTracker.workerCompleted(this);
            }
        }

        private void importFile(final File file,
                final List<MTDocument> newDocuments) throws
                MalformedURLException {

            // Each new document gets a random UUID. Its title, icon and content are set before the
            // single save.
            MTDocument document = getStore().getCurrentRepository()
                    .createDocument(UUID.randomUUID().toString());

            setTitle(document, file);
            setIcon(document, file);
            setContent(document, file);

            document.save();
            newDocuments.add(document);
        }

        private void setIcon(MTDocument document, File file) throws IllegalArgumentException, MalformedURLException {
            // Extensions are matched case-insensitively; any other extension leaves the document's
            // icon unchanged.
            if (file.getName().toLowerCase().endsWith(".docx") ||
                    file.getName().toLowerCase().endsWith(".doc")) {
                document.setIcon(new URL("icon:16/docx.png"));
            }
            else if (file.getName().toLowerCase().endsWith(".pdf")) {
                document.setIcon(new URL("icon:16/pdf.png"));
            }
            else if (file.getName().toLowerCase().endsWith(".xlsx") ||
                    file.getName().toLowerCase().endsWith(".xls")) {
                document.setIcon(new URL("icon:16/xlsx.png"));
            }
            else if (file.getName().toLowerCase().endsWith(".pptx") ||
                    file.getName().toLowerCase().endsWith(".ppt")) {
                document.setIcon(new URL("icon:16/pptx.png"));
            }
        }

        private void setContent(MTDocument document, File file)
                throws MalformedURLException {
            String content = "";

            // Shortcut files take their content from a line starting with "URL=", with those four
            // characters removed, e.g. "URL=abc" gives "abc". When no such line exists, or the
            // file cannot be read, the content stays empty and the read failure is logged.
            if (file.getName().toLowerCase().endsWith(".url") ||
                    file.getName().toLowerCase().endsWith(".website")) {
                document.setContentSource("URL");

                // extract the URL
                try {
                    content = Files.readAllLines(file.toPath()).stream().filter(
                            line -> line.startsWith("URL=")).findAny().map(
                            line -> line.substring(4)).orElse("");
                }
                catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(
                            Level.WARNING, "", ex);
                }
            }
            else {
                // Any other file is linked by its file URL, adjusted by fixJavaURL.
                document.setContentSource("FILE");

                URL url = file.toURI().toURL();
                content = fixJavaURL(url.toString());
            }

            // The same content is written for every current language.
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                document.setContent(lang, content);
            }
        }

        private void setTitle(MTDocument document, File file) {
            String title = file.getName();

            // remove extension
            int idx;
            // Only the last extension is removed, and only when the dot is not the first
            // character. So "report.v2.pdf" becomes "report.v2", while ".profile" keeps its full
            // name.
            if ((idx = title.lastIndexOf(".")) > 0) {
                title = title.substring(0, idx);
            }

            // set title for every language
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                document.setTitle(lang, title);
            }
        }

        private String fixJavaURL(String url) {
            if (url.startsWith("file:/") && url.length() > 6 &&
                    url.charAt(6) != '/') {
                return "file:///" + url.substring(6);
            }
            else if (url.startsWith("file:////") && url.length() > 9 &&
                    url.charAt(9) != '/') {
                return "file://///" + url.substring(9);
            }

            return url;
        }
    }
}
