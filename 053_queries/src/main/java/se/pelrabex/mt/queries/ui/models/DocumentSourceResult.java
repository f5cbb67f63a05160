/*
 * Presents documents gathered from one or more document sources as rows of a query result table,
 * with columns built from the sources' list-column metadata types plus a computed usages column.
 * The constructor collects those metadata types and picks the column filter, which loads usage
 * data either synchronously or in the background. It then subscribes a listener to every source so
 * that added, removed and changed documents update the rows. Drag and drop either appends document
 * types to editable documents or creates new documents from dropped files, using a SwingWorker for
 * the creation.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.DocumentList;
import se.pelrabex.extensions.datatransfer.DocumentTypeList;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.DocumentSourceListener;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.TransferData;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public final class DocumentSourceResult extends QueryResultModel<Document, Document.DocumentID> {

	/**
	 * The sources that are listened to and searched; taken from the query state when the query
	 * carries its own document sources, otherwise from the constructor argument.
	 */
	private final Collection<DocumentSource> sources;
	/**
	 * Single listener instance, so the same object can be removed again on detach and on session
	 * close.
	 */
	private final DocumentSourceListener updateListener;
	/**
	 * List-column metadata types of all sources keyed by type ID; the linked map keeps first-seen
	 * order, and a later type with the same ID replaces the value without moving it.
	 */
	private final Map<String, MetaDataType> dataTypes = new LinkedHashMap<>();
	private final UsagesData.DocumentUsages usages;
	/**
	 * When true, the usage data is loaded synchronously whenever a column filter is set.
	 */
	private final boolean isPublish;
	/**
	 * Built lazily by getResultColumns and cached; null until first requested.
	 */
	private List<String> columns;

	public DocumentSourceResult(MTStore store,
								RepositoryConfiguration repository,
								Shell shell,
								AttributeHelper attributes,
								Collection<DocumentSource> documentSources,
								MTQuery query,
								Function<String, Optional<Integer>> columns,
								boolean showAll,
								boolean isPublish) {
		// isPublish and usages are assigned before setColumnFilter is called below, because that
		// override reads both.
		super(Document.class, query, showAll, store, repository, shell, attributes);
		this.isPublish = isPublish;
		this.usages = new UsagesData.DocumentUsages(store);
		// The metadata types must be collected before getResultColumns runs in the default-column
		// branch, or the column list would be cached empty.
		this.sources = query.getState().isWithDocumentSources() ? query.getState().getDocumentSources() : documentSources;

		this.sources.stream()
				.flatMap(s -> s.getMetaDataTypes().stream())
				.filter(MetaDataType::isListColumn)
				.forEach(dt -> dataTypes.put(dt.getID(), dt));

		if (columns != null) {
			setColumnFilter(columns);
		} else {
			// Without a caller filter, only the title column is shown and only if some source
			// offers it; e.g. with title available the filter maps it to index 0 and every other
			// column to empty, hiding it.
			List<String> defaultColumns = new ArrayList<>(Arrays.asList(MetaDataType.ColumnType.TITLE.getId()));
			defaultColumns.retainAll(getResultColumns());
			setColumnFilter(column -> {
				int index = defaultColumns.indexOf(column);
				return index < 0 ? Optional.empty() : Optional.of(index);
			});
		}
		updateListener = createUpdateListener();
		this.sources.forEach(s -> s.addDocumentSourceListener(updateListener));
		// Unsubscribing on session close as well as in detach ensures the sources stop calling
		// back into this model once its session ends.
		session.onClose(() -> this.sources.forEach(s -> s.removeDocumentSourceListener(updateListener)));
	}

	@Override
	public void detach() {
		super.detach();
		if(sources != null && updateListener != null) {
			sources.forEach(s -> s.removeDocumentSourceListener(updateListener));
		}
	}

	@Override
	protected Optional<PreparedAttribute> getPresentablePreparedAttribute(Document result, String columnId, MTLanguage language) {
		// empty dummy method
		return Optional.empty();
	}

	@Override
	protected Optional<PreparedAttribute> getEditablePreparedAttribute(Document result, String columnId, MTLanguage language) {
		// empty dummy method
		return Optional.empty();
	}

	/**
	 * Synchronized so concurrent first calls build the cached list once; the result is predefined
	 * column IDs in enum order, then usages, then custom IDs, with image-valued types left out.
	 */
	@Override
	public synchronized List<String> getResultColumns() {
		if (columns == null) {
			// distinct collapses the same predefined column offered by several sources, e.g. two
			// sources both having a title type give one title column.
			columns = dataTypes.values().stream()
					.filter(t -> t.getDataType() != MetaData.ImageValue.class)
					.map(MetaDataType::getColumnType)
					.filter(MetaDataType.ColumnType::isPredefined)
					.distinct()
					.sorted()
					.map(MetaDataType.ColumnType::getId)
					.collect(Collectors.toList());
			columns.add(Column.USAGES.getId());
			columns.addAll(dataTypes.values().stream()
					.filter(t -> t.getDataType() != MetaData.ImageValue.class)
					.filter(t -> t.getColumnType() == MetaDataType.ColumnType.CUSTOM)
					.map(MetaDataType::getID)
					.collect(Collectors.toList()));
		}
		return columns;
	}

	@Override
	public MTQuery getQuery(MTQuery query, List<Document> values) {
		// Narrows the given query to exactly these documents by their global IDs.
		return query.documentSources().select(values.stream().map(Document::getGlobalID).collect(Collectors.toList()));
	}

	@Override
	public boolean isTranslationEnabled() {
		return true;
	}

	/**
	 * Besides storing the filter, reloads usage data; a null filter skips loading.
	 */
	@Override
	public void setColumnFilter(Function<String, Optional<Integer>> columnFilter) {
		super.setColumnFilter(columnFilter);
		if (columnFilter != null) {
			if (isPublish) {
				// when publishing we need to do this sync, so we will not publish
				// empty values
				try {
					// Blocks until the usages are loaded, so published output holds real values
					// instead of placeholders; any failure is rethrown unchecked.
					session.call(this::loadLazyData);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			} else {
				// Loads in the background and refreshes the table only when the loader reports
				// that something changed.
				session.submit(this::loadLazyData, result -> {
					if (result) {
						fireTableDataChanged();
					}
				});
			}
		}
	}

	@Override
	public TranslationModel<Document, Document.DocumentID> getTranslationModel() {
		// Only documents from the source with ID "mt.documents" are translated through their
		// MTDocument; any other document shows its plain title, counts as translated and ignores
		// edits.
		return new TranslationModel<Document, Document.DocumentID>(this, getStore().getCurrentLanguages()) {

			@Override
			protected boolean isEditable(Document value) {
				return isMTDocument(value) && source(value).canUserWrite();
			}

			@Override
			public String getValue(Document entity, MTLanguage language) {
				if (isMTDocument(entity)) {
					return source(entity).getTitle(language);
				} else {
					return entity.getTitle();
				}
			}

			@Override
			public boolean isTranslated(Document entity, MTLanguage language) {
				if (isMTDocument(entity)) {
					return source(entity).isTranslated(language);
				}
				return true;
			}

			@Override
			public void setValue(Document entity, MTLanguage language, String value) throws Exception {
				if (isMTDocument(entity)) {
					MTDocument doc = source(entity);
					doc.setTitle(language, value);
					// The title is marked translated for that language before saving, so
					// isTranslated reports true afterwards.
					doc.setTranslated(language, true);
					doc.save();
				}
			}
		};
	}

	@Override
	public Document.DocumentID getResultId(Document result) {
		return result.getGlobalID();
	}

	@Override
	public QueryBuilder.RowId getResultRowId(Document result) {
		return new QueryBuilder.RowId() {
			@Override
			public Optional<Document.DocumentID> documentId() {
				return Optional.of(result.getGlobalID());
			}
		};
	}

	@Override
	public void editResult(Document result, String columnId, Component invoker, Point screenPoint) {
		getShell().ifPresent(s -> {
			MetaDataType<?> type = getDataType(result, columnId);
			// An empty type ID is passed when no metadata type matches the column for this
			// document's source.
			s.edit(result, screenPoint.x, screenPoint.y, type == null ? "" : type.getID());
		});
	}

	@Override
	public Object getResultValue(Document result, String columnId, MTLanguage language) {
		// Usages are shown as a comma-separated list of model titles, or "..." while not yet
		// loaded (null).
		if (columnId.equals(Column.USAGES.getId())) {
			List<MTModelHeader> headers = usages.getValue(result);
			return headers == null ? "..." : headers.stream().map(MTModelHeader::getTitle).collect(Collectors.joining(", "));
		} else if (columnId.equals(Column.TITLE.getId())) {
			return DocumentBridge.asMTDocument(result).map(doc -> doc.getTitle(language)).orElse(result.getTitle());
		} else if (columnId.equals(Column.PREFIX.getId())) {
			return DocumentBridge.asMTDocument(result).map(doc -> doc.getPrefix()).orElse("");
		} else {
			MetaDataType<?> type = getDataType(result, columnId);
			if (type == null) {
				return "";
			}
			return result.getMetaData(type.getID())
					.map(data -> {
						// Link columns holding a URL value are rendered as HTML with the prefix
						// part in bold.
						if (columnId.equals(MetaDataType.ColumnType.LINK.getId()) && data instanceof MetaData.UrlValue) {
							return getLinkString((MetaData.UrlValue)data);
						} else {
							return data.stringPresentation();
						}
					})
					.orElse("");
		}
	}

	@Override
	public List<Object> getExpandedResultValue(Document result, String columnId, MTLanguage language) {
		// Same "..." placeholder as getResultValue, but each usage title becomes its own element.
		if (Column.USAGES.getId().equals(columnId)) {
			List<MTModelHeader> headers = usages.getValue(result);
			if (headers == null) {
				return Arrays.asList("...");
			}
			return headers.stream().map(MTModelHeader::getTitle).collect(Collectors.toList());
		} else {
			return Arrays.asList(getResultValue(result, columnId, language));
		}
	}


	@Override
	public Icon getResultIcon(Document result, String columnId) {
		// Only "title" and "types" have icons; every other column falls through to null.
		switch (columnId) {
			case "title":
				return new HiDpiIcon(result.getIcon());
			case "types":
				String value = Objects.toString(getResultValue(result, columnId, getStore().getCurrentLanguage()), "");
				// The tag icon, coloured by the document's source, is shown only when rows come
				// from more than one source and the cell has a value.
				if (isMultiSource() && !value.isBlank()) {
					String hexColor = Colors.toHexString(result.getSource().getColor());
					return new HiDpiIcon("icon:o16/tag.png?color1=" + hexColor);
				}
		}
		return null;
	}

	@Override
	public String getResultColumnName(String columnId, MTLanguage language) {
		if (columnId.equals(Column.USAGES.getId())) {
			return Column.USAGES.getTitle();
		}
		// Custom column IDs come from dataTypes in getResultColumns, so the fallback lookup finds
		// them there.
		return MetaDataType.ColumnType.fromId(columnId)
				.map(this::getTitle)
				.orElseGet(() -> dataTypes.get(columnId).getTitle());
	}

	@Override
	public Icon getResultColumnIcon(String columnId) {
		if (columnId.equals(Column.USAGES.getId())) {
			return new HiDpiIcon(URLS.createURL("icon:t16/document_empty_landscape.png"));
		}
		return MetaDataType.ColumnType.fromId(columnId)
				.map(this::getIcon)
				.orElseGet(() -> dataTypes.get(columnId).getIcon());
	}

	@Override
	protected String getDefaultSortColumn() {
		return "title";
	}

	@Override
	protected Comparator<Document> getComparator(String columnId) {
		// Titles are compared with the locale of the current store language; other columns use
		// plain string comparison of the displayed value.
		if (columnId.equalsIgnoreCase(MetaDataType.ColumnType.TITLE.getId())) {
			MTLocale mtLocale = getStore().getCurrentLanguage().getLocale();
			return compareStringWithLocale(d -> getResultValue(d, columnId).toString(),
					new Locale(mtLocale.getLanguageISOCode(), mtLocale.getCountryISOCode()));
		} else {
			return compareString(d -> getResultValue(d, columnId).toString());
		}
	}

	@Override
	public boolean isTitleEditable(Optional<Document> value) {
		// With no document the title counts as editable; otherwise both the row and the title
		// metadata type must allow editing.
		return value
				.map(doc -> isEditable(doc)
						&& doc.getMetaData(MetaDataType.ColumnType.TITLE).get().getType().isEditable(doc))
				.orElse(true);
	}

	@Override
	public void setTitle(Document value, String title) {
		// setMetaData yields the document that is saved and passed to updateValue; an unchanged
		// title does nothing.
		if (!title.equals(value.getTitle())) {
			MetaData titleData = value.getMetaData(MetaDataType.ColumnType.TITLE).get();
			value = value.setMetaData(titleData.setData(title));
			value.getSource().getSaver().get().save(Arrays.asList(value));
			updateValue(value);
		}
	}

	@Override
	public void setPrefix(Document value, String prefix) throws MTRemoteChangeException {
		MetaData prefixData = value.getMetaData(MetaDataType.ColumnType.PREFIX.getId()).get();
		if (prefix.equals(prefixData.getData())) {
			return;
		}
		// The uniqueness check is skipped for an empty prefix, so several documents may have no
		// prefix; a prefix already in use shows a warning and saves nothing.
		if (getStore().getCurrentRepository().findDocumentByPrefix(prefix) != null && !prefix.equals("")) {
			JOptionPane.showMessageDialog(null,
					Babel.getInstance().getString("prefixInUse"),
					Babel.getInstance().getString("validationError"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!prefix.equals(prefixData.getData())) {
			value = value.setMetaData(prefixData.setData(prefix));
			value.getSource().getSaver().get().save(Arrays.asList(value));
			updateValue(value);
		}
	}

	@Override
	public boolean isPrefixEditable(Optional<Document> value) {
		return value
				.map(doc -> isEditable(doc)
						&& doc.getMetaData(MetaDataType.ColumnType.PREFIX.getId()).get().getType().isEditable(doc))
				.orElse(true);
	}

	@Override
	public Optional<Transferable> getTransferable(List<Document> values) {
		// Offers only the document-list flavor, and getTransferData returns the document list
		// whichever flavor is asked for.
		return Optional.of((new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{DocumentList.getFlavor()};
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.match(DocumentList.getFlavor());
			}

			@Override
			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				return new DocumentList(values);
			}
		}));
	}

	private boolean isMTDocument(Document document) {
		// Documents of this source carry an MTDocument in their "mt.source" metadata, which source
		// reads and casts.
		return document.getSource().getID().equals("mt.documents");
	}

	private MTDocument source(Document document) {
		return (MTDocument) document.getMetaData("mt.source").get().getData();
	}

	/**
	 * For a predefined column ID, picks a type of the document's own source with that column type
	 * and a compatible data type, or null; for any other ID, the custom type with that ID, also
	 * possibly null.
	 */
	private MetaDataType<?> getDataType(Document document, String columnId) {
		return MetaDataType.ColumnType.fromId(columnId)
				.map(ct -> dataTypes.values().stream()
						.filter(t -> document.getSource().getID().equals(t.getDocumentSource().getID()))
						.filter(t -> t.getColumnType() == ct && ct.isCompatibleWith(t.getDataType()))
						.findAny()
						.orElse(null))
				.orElseGet(() -> dataTypes.get(columnId));
	}

	private String getTitle(MetaDataType.ColumnType type) {
		switch (type) {
			case TITLE:
				return Babel.getInstance().getString("QueryResult.title");
			case PREFIX:
				return Babel.getInstance().getString("QueryResult.prefix");
			case CREATED:
				return Babel.getInstance().getString("QueryResult.created");
			case LAST_MODIFIED:
				return Babel.getInstance().getString("QueryResult.lastModified");
			case DOCUMENT_TYPES:
				return Babel.getInstance().getString("QueryResult.types");
			case LINK:
				return Babel.getInstance().getString("QueryResult.path");
		}
		return "";
	}

	private Icon getIcon(MetaDataType.ColumnType type) {
		switch (type) {
			case TITLE:
				return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
			case PREFIX:
				return new HiDpiIcon(URLS.createURL("icon:t16/fingerprint.png"));
			case CREATED:
				return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
			case LAST_MODIFIED:
				return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
			case DOCUMENT_TYPES:
				return new HiDpiIcon(URLS.createURL("icon:t16/tag.png"));
			case LINK:
				return new HiDpiIcon(URLS.createURL("icon:t16/earth_link.png"));
		}
		return null;
	}
	/**
	 * Flavor for the text/uri-list form of a file drop, read as a String and parsed by
	 * importFilesFromURIList.
	 */
	private final DataFlavor uriListFlavor = new DataFlavor(String.class, "text/uri-list");

	@Override
	public boolean canImportData(TransferHandler.TransferSupport transferSupport, List<Document> targets, Optional<MTQueryActionProvider.Support> actionSupport) throws UnsupportedFlavorException, IOException {
		// A missing or locked workspace refuses all drops.
		if (!isWorkspaceEditable()) {
			return false;
		}
		// Document types may be dropped only onto a non-empty selection made entirely of
		// "mt.documents" documents, while file and URI lists are accepted regardless of the
		// targets.
		return (!targets.isEmpty()
				&& targets.stream().allMatch(d -> d.getSource().getID().equals("mt.documents"))
				&& transferSupport.isDataFlavorSupported(DocumentTypeList.getFlavor()))
				|| (transferSupport.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
				|| transferSupport.isDataFlavorSupported(uriListFlavor));
	}

	@Override
	public boolean importData(TransferData transferData, List<Document> targets, Optional<MTQueryActionProvider.Support> actionSupport, MTRemoteChangeHandler errorHandler) throws UnsupportedFlavorException, IOException {
		if (transferData.isDataFlavorSupported(DocumentTypeList.getFlavor())) {
			DocumentTypeList typeList = (DocumentTypeList) transferData.getData(DocumentTypeList.getFlavor());
			// Non-editable targets are skipped; if none remain the drop is refused.
			List<Document> editable = targets.stream()
					.filter(this::isEditable)
					.collect(Collectors.toList());
			if (editable.isEmpty()) {
				return false;
			}
			String msg = buildTypeDropMessage(typeList.size(), editable.size());
			importData(() -> setDocumentTypes(editable, typeList.getDocumentTypes()),
					Babel.getInstance().getString("ModelResult.dropDocuments"),
					msg);
			return true;
		} else if ((transferData.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || transferData.isDataFlavorSupported(uriListFlavor))) {
			List<File> files = null;
			// The Java file list is preferred; the URI list is used only when it is the sole file
			// flavor offered.
			if (transferData.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				files = (List<File>) transferData.getData(DataFlavor.javaFileListFlavor);
			} else if (transferData.isDataFlavorSupported(uriListFlavor)) {
				files = importFilesFromURIList((String) transferData.getData(uriListFlavor));
			}
			if (files != null) {
				List<File> result = new ArrayList<>();
				// Directories are flattened into their contained files before counting, so the
				// confirmation shows the real number of documents.
				for (File f : files) {
					scanDirectories(f, result);
				}
				// Nothing is created unless at least one file was found and the user confirms.
				if (!result.isEmpty() && allowCreateDocuments(result)) {
					new CreateDocumentsWorker(result).execute();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as a second distinct source ID is seen among the results; empty or
	 * single-source results give false.
	 */
	private boolean isMultiSource() {
		Set<String> resultSources = new HashSet<>();
		for (Document doc : getResults()) {
			if (resultSources.add(doc.getSource().getID())) {
				if (resultSources.size() > 1) {
					return true;
				}
			}
		}
		return false;
	}

	private String getLinkString(MetaData.UrlValue value) {
		// The HTML form is used only when the URL has a prefix; the relative path is assumed
		// present in that case.
		return value.getPrefix()
				.map(pre -> "<html><nobr><b>" + pre.getValue() + "</b>"
						+ value.getRelativePath().get() + "</nobr></html>")
				.orElse(value.stringPresentation());
	}

	/**
	 * e.g. three types dropped on one document gives the many-types text formatted with 3, then a
	 * space and the single-document text.
	 */
	private String buildTypeDropMessage(int typeCount, int documentCount) {
		StringBuilder sb = new StringBuilder();
		if (typeCount == 1) {
			sb.append(Babel.getInstance().getString("DocumentResult.dropSingleType"));
		} else {
			sb.append(String.format(Babel.getInstance().getString("DocumentResult.dropManyTypes"),
					typeCount));
		}
		sb.append(buildDocumentCount(documentCount));
		return sb.toString();
	}

	private String buildDocumentCount(int documentCount) {
		if (documentCount == 1) {
			return " " + Babel.getInstance().getString("DocumentResult.dropToSingle");
		} else {
			return " " + String.format(Babel.getInstance().getString("DocumentResult.dropToMany"), documentCount);
		}
	}

	private List<File> importFilesFromURIList(String uriList) {
		List<File> result = new ArrayList<>();
		// text/uri-list separates entries with CRLF; empty entries are skipped and any entry that
		// cannot become a File is logged and left out.
		for (String s : uriList.split("\\r\\n")) {
			if (!s.isEmpty()) {
				try {
					result.add(new File(new URI(s)));
				} catch (Exception ex) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
				}
			}
		}
		return result;
	}

	private void scanDirectories(File source, List<File> result) {
		if (source.isDirectory()) {
			File[] subFiles = source.listFiles();
			// listFiles returns null when the directory cannot be read, and such a directory is
			// skipped.
			if (subFiles == null) {
				return;
			}
			for (File subFile : subFiles) {
				scanDirectories(subFile, result);
			}
		} else {
			result.add(source);
		}
	}

	private boolean allowCreateDocuments(List<File> files) {
		String msgKey = files.size() == 1 ? "create.1.new.document" : "create.x.new.documents";
		String msg = String.format(Babel.getInstance().getString(msgKey), files.size());
		int result = JOptionPane.showConfirmDialog(getShell().map(shell -> shell.getShellFrame()).orElse(null),
				msg,
				Babel.getInstance().getString("create.documents"),
				JOptionPane.YES_NO_OPTION);
		// The YES answer is 0, the same value as OK_OPTION, so this is true only for YES.
		return result == JOptionPane.OK_OPTION;
	}

	private boolean loadLazyData() {
		List<Document> rows = new ArrayList<>();
		// Snapshots the rows currently in the table and hands them with the query result to the
		// usage loader, whose boolean says whether data changed.
		for (int i = 0; i < getRowCount(); i++) {
			rows.add(getValueAt(i));
		}
		return usages.load(rows, getQueryResult());
	}

	private void setDocumentTypes(Collection<Document> docs, Collection<MTDocumentType> types) {
		// The docTypes metadata type is looked up on the first document's source, so docs must not
		// be empty and are assumed to share that type.
		DocumentSource source = docs.iterator().next().getSource();
		Collection<Document> updated = new ArrayList<>();
		MetaDataType.OptionsMetaDataType type = (MetaDataType.OptionsMetaDataType) source.getMetaDataType("mt.docTypes");
		docs.forEach(d -> {
			MetaData.OptionsValue options = d.getMetaData(type).get();
			Collection<String> currentTypes = options.getData();
			Collection<String> newTypes = types.stream().map(MTHistoryEnabled::getUUID).collect(Collectors.toSet());
			// Only missing type UUIDs are appended, keeping existing order; e.g. current [a, b]
			// with dropped {b, c} becomes [a, b, c], while a document already holding all of them
			// is not saved.
			if (!currentTypes.containsAll(newTypes)) {
				Collection<String> updatedTypes = new ArrayList<>(currentTypes);
				newTypes.forEach(t -> { if (!updatedTypes.contains(t)) updatedTypes.add(t); });
				updated.add(d.setMetaData(options.setData(updatedTypes)));
			}
		});
		// All changed documents are saved in one batch.
		if(!updated.isEmpty()) {
			source.getSaver().get().save(updated);
		}
	}

	private boolean isWorkspaceEditable() {
		MTWorkspace ws = getStore().getCurrentWorkspace();
		return ws != null && !ws.isLocked();
	}

	private DocumentSourceListener createUpdateListener() {
		return new DocumentSourceListener() {
			@Override
			public void documentAdded(Document added) {
				// Additions and removals go to the model directly, while changes are queued
				// through the session with invokeLater.
				DocumentSourceResult.this.addValue(added);
			}

			@Override
			public void documentRemoved(Document removed) {
				// Removes every row equal to the removed document.
				removeValues(removed::equals);

			}

			@Override
			public void documentChanged(Document document) {
				session.invokeLater(() -> updateValue(document));
			}
		};
	}

	/**
	 * Creates one document per dropped file off the event thread and saves them all in one batch.
	 */
	private class CreateDocumentsWorker extends SwingWorker<List<Document>, Void> {

		private List<File> files;

		public CreateDocumentsWorker(List<File> files) {
			this.files = files;
		}

		@Override
		protected List<Document> doInBackground() throws Exception {
			// Documents are created only in the source with ID "mt.documents"; without it nothing
			// is created or saved.
			DocumentSource source = sources.stream()
					.filter(s -> "mt.documents".equals(s.getID()))
					.findAny()
					.orElse(null);
			if (source == null) {
				return new ArrayList<>();
			}
			List<Document> result = new ArrayList<>();
			for (File f : files) {
				result.add(importFile(source, f));
			}
			if (!result.isEmpty()) {
				source.getSaver().get().save(result);
			}
			return result;
		}

		@Override
		protected void done() {
			// Calling get surfaces any exception thrown during creation and rethrows it unchecked
			// on the event thread.
			try {
				get();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		private Document importFile(DocumentSource source, File file) throws MalformedURLException {
			// Each new document receives its title, icon and link in that order, each step
			// producing the document used by the next.
			Document doc = source.getCreator().get().create();
			doc = setTitle(doc, file);
			doc = setIcon(doc, file);
			doc = setContent(doc, file);
			return doc;
		}

		private Document setIcon(Document doc, File file) throws MalformedURLException {
			MetaData.ImageValue value = null;
			// Extensions are matched case-insensitively; files with other extensions keep the
			// creator's default icon.
			if (file.getName().toLowerCase().endsWith(".docx") || file.getName().toLowerCase().endsWith(".doc")) {
				value = new MetaData.ImageValue(
						(MetaDataType.ImageMetaDataType) doc.getSource().getMetaDataType("mt.icon"),
						new URL("icon:16/docx.png"));
			} else if (file.getName().toLowerCase().endsWith(".pdf")) {
				value = new MetaData.ImageValue(
						(MetaDataType.ImageMetaDataType) doc.getSource().getMetaDataType("mt.icon"),
						new URL("icon:16/pdf.png"));
			} else if (file.getName().toLowerCase().endsWith(".xlsx") || file.getName().toLowerCase().endsWith(".xls")) {
				value = new MetaData.ImageValue(
						(MetaDataType.ImageMetaDataType) doc.getSource().getMetaDataType("mt.icon"),
						new URL("icon:16/xslx.png"));
			} else if (file.getName().toLowerCase().endsWith(".pptx") || file.getName().toLowerCase().endsWith(".ppt")) {
				value = new MetaData.ImageValue(
						(MetaDataType.ImageMetaDataType) doc.getSource().getMetaDataType("mt.icon"),
						new URL("icon:16/pptx.png"));
			}
			return value == null ? doc : doc.setMetaData(value);
		}

		private Document setContent(Document doc, File file) throws MalformedURLException {
			String content = "";
			// Shortcut files store their target in a "URL=" line; e.g. "URL=x" yields "x", and a
			// missing line or read failure leaves the link empty.
			if (file.getName().toLowerCase().endsWith(".url") || file.getName().toLowerCase().endsWith(".website")) {
				try {
					content = Files.readAllLines(file.toPath()).stream()
							.filter(l -> l.startsWith("URL="))
							.findAny()
							.map(l -> l.substring(4))
							.orElse("");
				} catch (IOException ex) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "", ex);
				}
			} else {
				// Any other file links to its own file URL with the leading slashes normalized.
				URL url = file.toURI().toURL();
				content = fixJavaURL(url.toString());
			}
			MetaDataType.UrlMetaDataType linkType = (MetaDataType.UrlMetaDataType) doc.getSource().getMetaDataType("mt.link");
			MetaData.UrlValue link = doc.getMetaData(linkType).get();
			return doc.setMetaData(link.setData(content));
		}

		private Document setTitle(Document doc, File file) {
			String title = file.getName();
			int idx = title.lastIndexOf(".");
			// idx > 0 keeps a name starting with a dot whole; e.g. "report.v2.pdf" becomes
			// "report.v2" and ".profile" stays ".profile".
			if (idx > 0) {
				title = title.substring(0, idx);
			}
			MetaDataType.TextMetaDataType titleType = (MetaDataType.TextMetaDataType) doc.getSource().getMetaDataType("mt.title");
			MetaData.TextValue link = doc.getMetaData(titleType).get();
			return doc.setMetaData(link.setData(title));
			
		}

		/** Normalizes the leading slashes of a file URL string:
		 * "file:/path" becomes "file:///path" and "file:////host" becomes "file://///host".
		 * @param urlString the file URL string
		 * @return the normalized URL string
		 */
		private String fixJavaURL(String urlString) {
			if(urlString.startsWith("file:/") && urlString.length() > 6 
					&& urlString.charAt(6) != '/') {
				return "file:///"+urlString.substring(6);
			}
			if(urlString.startsWith("file:////") && urlString.length() > 9 
					&& urlString.charAt(9) != '/') {
				return "file://///"+urlString.substring(9);
			}
			return urlString;
		}
	}
}
