/*
 * Turns a list of models from a store query into a table model, whose columns are a fixed set of
 * built-in columns, trimmed by repository configuration, plus one "attr.<uuid>" column per model
 * attribute type. Setting a column filter starts two loads: attribute values for the visible
 * columns through attributeData, and linked document titles through a document query whose result
 * is kept in modelDocuments. Cells show placeholders until those loads finish. Store and attribute
 * type listeners keep rows and columns current and are removed when the session closes or the
 * result is detached. Titles and prefixes are saved directly, attribute cells are saved on a
 * SwingWorker, and dropped document lists are connected to the editable target models.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellEditor;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.DocumentList;
import se.pelrabex.extensions.datatransfer.ModelList;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.AttributeCellEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.queries.ui.TransferData;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.UIRevisionTransitionPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Implements the functionality required to deliver search result from a search
 * for models in the storage.
 */
public final class ModelResult extends QueryResultModel<MTModel, Long> {

    /**
     * Pattern used to recognize if a text represents a prefix.
     */
    @SuppressWarnings("LocalVariableHidesMemberVariable")
    private final Pattern PREFIX_PATTERN = Pattern.compile("[\\w-\\.ÅÄÖåäö:/§#\\(\\)<>]+");
    
    /**
     * Used to format dates.
     */
    private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
	/**
	 * Used to listen for changed made to the model store.
	 */
	private final MTModelStoreListener updateListener;
	
	/**
	 * Listens for attribute type changes.
	 */
	private final MTAttributeTypeListener attributeTypeListener;
	
	/**
	 * Contains the columns.
	 */
	private List<String> columns;
	
	/**
	 * Attributes.
	 */
	private final AttributeHelper attributes;
	
	/**
	 * Contains attribute data for models.
	 */
	private final AttributeData.ModelAttributeData attributeData;
	
	/**
	 * {@code true} if the result is on a publishing repository.
	 */
	private final boolean isPublish;
	
	/**
	 * Contains the store.
	 */
	private final MTStore store;
    
    /**
     * An editor used to show and edit model dialogs.
     */
    private final Shell shell;

	/**
	 * {@code true} if approved models can be edited.
	 */
	private final boolean canEditApproved;
	
	/**
	 * Contains models with associated documents.
	 */
	private volatile Optional<Map<Long, Set<String>>> modelDocuments = Optional.empty();
	
    /**
     * Creates a new model result.
     * 
     * @param store A reference to the store.
     * @param configuration The repository configuration.
     * @param shell An editor used to show and edit models.
     * @param attributes A cache used to handle attributes.
     * @param query The query. 
     * @param columnFilter The filter.
     * @param showAll {@code true} to show all rows when the data is filtered.
     * @param isPublish {@code true} if the result is on a publishing repository.
     */
    public ModelResult(
            MTStore store,
            RepositoryConfiguration configuration,
            @SuppressWarnings("LocalVariableHidesMemberVariable") 
            Shell shell,
            AttributeHelper attributes,
            MTQuery query,
            Function<String, Optional<Integer>> columnFilter,
            boolean showAll,
            boolean isPublish) {
        // The base class receives MTModel.class as the row type along with the query, the showAll
        // flag and the shared services. Field initializers such as modelDocuments run after this
        // call returns and before the assignments below.
        super(MTModel.class, query, showAll, store, configuration, shell, attributes);
		this.attributes = attributes;
		// One attribute data cache per result; the publish flag is passed on so it can choose
		// published attribute content where needed.
		attributeData = new AttributeData.ModelAttributeData(store, attributes, isPublish);
		this.isPublish = isPublish;
		this.store = store;
        this.shell = shell;
		// Both the repository setting and the user's EDIT_APPROVED privilege must be present; the
		// flag is only handed to the revision transition popup.
		canEditApproved = configuration.isEditLockedRevisionsEnabled()
				&& store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);
		// A caller-supplied filter is used as-is; otherwise only title and revision are shown, in
		// that order. Either way setColumnFilter starts the lazy loads, so getResultColumns and
		// attributeData must already be ready here.
		if (columnFilter != null) {
			setColumnFilter(columnFilter);
		} else {
            // Default filter.
			final List<String> defaultColumns = new ArrayList(Arrays.asList(
					Column.TITLE.getId(),
					Column.REVISION.getId()));
			// Drops ids that the column list lacks, so the positions stay gapless; with revisions
			// disabled the list becomes [TITLE], and TITLE maps to 0 while REVISION maps to empty.
			defaultColumns.retainAll(getResultColumns());
			// The filter maps a column id to its display position, and to empty for hidden
			// columns.
			setColumnFilter(column -> {
				final int index = defaultColumns.indexOf(column);

				return index < 0 ? Optional.empty() : Optional.of(index);
			});
		}
		// The listeners are created and stored in the final fields in the same expression, so
		// these exact instances can be removed later.
		store.getModelStore().addMTModelStoreListener(
				updateListener = createUpdateListener());
		store.addMTAttributeTypeListener(
				attributeTypeListener = createAttributeTypeListener());
		// Closing the session removes both listeners; detach removes them as well, so either path
		// stops updates.
		session.onClose(() -> {
			store.getModelStore().removeMTModelStoreListener(updateListener);
			store.removeMTAttributeTypeListener(attributeTypeListener);
		});
    }

	/**
	 * Cell rendering content for attribute columns comes straight from the attribute data cache.
	 */
	@Override
	protected Optional<PreparedAttribute> getPresentablePreparedAttribute(
			MTModel result,
			String columnId,
			MTLanguage language) {
		return attributeData.getPreparedPresentableContent(result, columnId, language);
	}

	/**
	 * Content for the attribute cell editor comes from the same cache as the presentable content,
	 * in editable form.
	 */
	@Override
	protected Optional<PreparedAttribute> getEditablePreparedAttribute(
			MTModel result,
			String columnId,
			MTLanguage language) {
		return attributeData.getPreparedEditableContent(result, columnId, language);
	}

	/**
	 * Synchronized because the attribute type listener sets columns to null under the same
	 * monitor; the next call then rebuilds the whole list, including attribute columns added or
	 * removed since.
	 */
	@Override
	public final synchronized List<String> getResultColumns() {
		if (columns == null) {
			columns = new ArrayList<>();
			columns.add(Column.TITLE.getId());
			columns.add(Column.ID_FOR_WEBB.getId());
			columns.add(Column.PREFIX.getId());
			columns.add(Column.REVISION.getId());
            columns.add(Column.CREATED.getId());
			columns.add(Column.LAST_APPROVED.getId());
			columns.add(Column.LAST_APPROVED_BY.getId());
            columns.add(Column.LAST_MODIFIED.getId());
			columns.add(Column.LAST_MODIFIED_BY.getId());
			columns.add(Column.LAST_MODIFIED_DATE.getId());
			columns.add(Column.DOCUMENT.getId());
			columns.add(Column.GROUP.getId());
			columns.add(Column.WORKFLOW_STATE.getId());	
			columns.add(Column.MAINTAINERS.getId());
			columns.add(Column.REVIEWERS.getId());
			columns.add(Column.SUBSCRIBERS.getId());
			columns.add(Column.APPROVERS.getId());
			
			// Remove optional columns.
			columns.remove(Column.ID.getId());
			// Optional columns are removed from the fixed list according to configuration;
			// removing an id that is absent leaves the list unchanged.
			if (!getConfiguration().isReferenceIDEnabled()) {
				columns.remove(Column.ID_FOR_WEBB.getId());
			}
			// With revisions disabled both the revision number and the workflow state column go
			// away.
			if (!getConfiguration().isRevisionsEnabled()) {
				columns.remove(Column.REVISION.getId());
				columns.remove(Column.WORKFLOW_STATE.getId());
			}
			// The four role columns need a remote store and revisions; if either is missing, all
			// four are removed.
			if (!getStore().isRemote() || !getConfiguration().isRevisionsEnabled()) {
				columns.remove(Column.MAINTAINERS.getId());
				columns.remove(Column.REVIEWERS.getId());
				columns.remove(Column.APPROVERS.getId());
				columns.remove(Column.SUBSCRIBERS.getId());
			}
			// The group column needs a remote store whose current repository has permissions
			// enabled.
			if (!getStore().isRemote() 
					|| !getStore().getCurrentRepository().isEnablePermissions()) {
				columns.remove(Column.GROUP.getId());
			}
			// Attribute columns always come after the built-in ones, with ids "attr." plus the
			// lower-cased UUID; every method here recognizes attribute columns by this prefix.
			attributes.getTypesForModels()
					.forEach(attr -> columns.add("attr." + attr.getUUID().toLowerCase()));
		}
		
		// The cached list itself is returned, not a copy, so callers see later rebuilds only after
		// calling again.
		return columns;
	}
	
	/**
	 * Setting a non-null filter reloads attribute data for the newly visible columns and, if no
	 * document titles are held, loads them for every row.
	 */
	@Override
	public void setColumnFilter(Function<String, Optional<Integer>> columnFilter) {
		super.setColumnFilter(columnFilter);
		if (columnFilter != null) {
			// On a publishing repository the load runs through session.call and waits for it, and
			// any failure is rethrown unchecked.
			if (isPublish) {
				try {
					session.call(this::loadLazyData);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			} else {
				// Otherwise the load runs in the background after a 200 ms pause, and the table is
				// redrawn only when loadLazyData reports that something changed.
				session.submit(
						() -> {
							Thread.sleep(200);
							return loadLazyData();
						}, 
						updated -> {
							if (updated) {
								fireTableDataChanged();
							}
						});
			}
			// modelDocuments is also empty while a document load is running, so a filter change
			// during that time starts a full reload for all rows.
			if (modelDocuments.isEmpty()) {
				loadAllModelDocumentWorker();
			}
		}
	}
	
    /**
     * Exports use the full model type rather than the header type the rows hold.
     */
    @Override
    public Class getExportType() {
        return MTCompleteModel.class;
    }

    /**
     * Builds a query selecting exactly the IDs of the given models, e.g. models 4 and 9 give a
     * select on [4, 9].
     */
    @Override
    public MTQuery getQuery(MTQuery query, List<MTModel> values) {
        return query.models().select(values.stream().map(m -> m.getID()).collect(Collectors.toList()));
    }
    
    /**
     * Models always support title translation, whatever the configuration.
     */
    @Override
	public boolean isTranslationEnabled() {
        return true;
    }
	
    @Override
    public TranslationModel<MTModel, Long> getTranslationModel() {
        // The translation grid edits model titles, one column per current store language.
        return new TranslationModel<MTModel, Long>(
				this,
                getStore().getCurrentLanguages()) {

            @Override
            public String getValue(MTModel entity, MTLanguage language) {
                return entity.getTitle(language);
            }

            @Override
            public boolean isTranslated(MTModel entity, MTLanguage language) {
                // The default language always counts as translated; other languages depend on the
                // model's own flag.
                return language.isDefaultLanguage() || entity.isTranslated(language);
            }

            @Override
            public void setValue(
					MTModel entity, 
					MTLanguage language, 
					String value) throws Exception {
                // Title and translated flag are set first and then saved once; a failing save
                // propagates to the translation model caller.
                entity.setTitle(language, value);
                entity.setTranslated(language, true);
                entity.save();
            }

			@Override
			protected boolean isEditable(MTModel value) {
				// Translation editing uses the same write check as the rest of the result.
				return ModelResult.this.isEditable(value);
			}
        };
    }

	/**
	 * With no model (for instance a new row) the title is editable; otherwise the user needs write
	 * access.
	 */
	@Override
	public boolean isTitleEditable(Optional<MTModel> value) {
		return value
				.map(v -> isEditable(v))
				.orElse(true);
	}

	@Override
	public boolean isRevisionLocked(MTModel value) {
		return value.isRevisionLocked();
	}

	/**
	 * Each call asks the model for a new revision operation, which is always present.
	 */
	@Override
	public Optional<MTRevisionOperation> getRevisionOperation(MTModel value) {
		return Optional.of(value.createRevision());
	}

	@Override
	public Optional<UIRevisionTransitionPopup> getRevisionTransitionDialog(
			MTModel value,
			MTRevisionOperation op) {
		// The popup handles just this one model, keyed by the operation, and receives
		// canEditApproved so approved revisions can be edited when allowed.
		return Optional.of(
				new UIRevisionTransitionPopup(
						shell.getShellFrame(),
						new UIRevisionTransitionPopup.Models(
								Map.of(op, value),
								shell,
								store,
								false),
						canEditApproved,
						false,
						false));
	}

	@Override
	public void setTitle(
			MTModel value, 
			String title) throws MTRemoteChangeException, MTRevisionException, MTAccessException {
		// Saves only when the title actually differs, avoiding a store write for an unchanged
		// value.
		if (!title.equals(value.getTitle())) {
			value.setTitle(title);
			value.save();
		}
	}

	@Override
	public boolean isPrefixEditable(Optional<MTModel> value) {
		return value
				.map(v -> isEditable(v))
				.orElse(true);
	}

	/**
	 * With no model the prefix is reported as not locked.
	 */
	@Override
	public boolean isPrefixLocked(Optional<MTModel> value) {
		return value
				.map(v -> v.isPrefixLocked())
				.orElse(false);
	}

	/**
	 * Validates and saves a prefix in three steps: a locked prefix shows a warning, an unchanged
	 * prefix does nothing, and a prefix already used in the current workspace shows a validation
	 * error.
	 */
	@Override
	public void setPrefix(
			MTModel value, 
			String prefix) throws MTRemoteChangeException {
		if (isPrefixLocked(Optional.of(value))) {
			JOptionPane.showMessageDialog(
					null,
					Babel.getInstance().getString("prefixLocked"), 
					Babel.getInstance().getString("prefixLockedTitle"), 
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (prefix.equals(value.getPrefix())) {
			return;
		}
		// Because the unchanged case has already returned, a hit here is another model. An empty
		// prefix is never rejected as in use, so several models may have none.
		if (getStore().getCurrentWorkspace().findModelByPrefix(prefix) != null
				&& !prefix.equals("")) {
			JOptionPane.showMessageDialog(
					null,
					Babel.getInstance().getString("prefixInUse"), 
					Babel.getInstance().getString("validationError"), 
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Prevent saving data if the prefix has not been changed.
		if (!prefix.equals(value.getPrefix())) {
			value.setPrefix(prefix);
			value.save();
		}
	}

	/**
	 * After the base detach, both store listeners are removed so a detached result receives no
	 * further events.
	 */
	@Override
	public void detach() {
		super.detach();
        // Prevent listening when the editor session has been banished.
		getStore().getModelStore().removeMTModelStoreListener(updateListener);
		getStore().removeMTAttributeTypeListener(attributeTypeListener);
    }
	
	/**
	 * Row editability is the user's write permission on the model.
	 */
	@Override
	protected boolean isEditable(MTModel value) {
		return value.canUserWrite();
	}

    /**
     * Rows are identified by the numeric model ID, which is also the key of modelDocuments.
     */
    @Override
    public Long getResultId(MTModel result) {
        return result.getID();
    }

    /**
     * The query builder row id is the model's UUID string.
     */
    @Override
    public QueryBuilder.RowId getResultRowId(MTModel result) {
        return new QueryBuilder.RowId() {

            @Override
            public Optional<String> string() {
                return Optional.of(result.getUUID());
            }
        };
    }

	/**
	 * Only attribute columns are edited in the table; built-in columns use dialogs or the
	 * dedicated title and prefix setters.
	 */
	@Override
	public boolean isColumnEditable(int columnIndex) {
		return getColumnId(columnIndex).startsWith("attr.");
	}

	/**
	 * Attribute columns get a new editor per request, built on this result and the shared
	 * attribute cache.
	 */
	@Override
	public Optional<TableCellEditor> getCellEditor(
			JTable table,
			int column) {
		if (isColumnEditable(column)) {
			return Optional.of(new AttributeCellEditor<MTModel, Long>(table, this, attributes, attributeData));
		}
		return Optional.empty();
	}

	/**
	 * Attribute cells are written on a SwingWorker; other columns go to the base implementation.
	 * If the id names no known attribute type, the edit is dropped silently.
	 */
	@Override
	public void setValueAt(
			Object aValue,
			int rowIndex,
			int columnIndex) {
		String columnId = getColumnId(columnIndex);
		if (columnId.startsWith("attr.")) {
			attributes.getAttributeType(columnId.substring("attr.".length())).ifPresent(type -> {
				// The model is fetched on the calling thread before the worker starts, so the save
				// targets the row as it was when the value was set.
				MTModel model = getValueAt(rowIndex);
				swingWorkerTracker.workerStarted(new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {
						// The editor value is cast to String and stored as the attribute's raw
						// data, then the whole model is saved.
						model.getAttribute(type).setData((String) aValue);
						model.save();
						return null;
					}

					@Override
					protected void done() {
						// get() rethrows any failure from doInBackground; on success the row is
						// refreshed from the saved model.
						try {
							get();
							updateValue(model);
						} catch (ExecutionException | InterruptedException ex) {
							// Remote change conflicts go to the error handler without being
							// rethrown; any other failure is reported and rethrown unchecked.
							if (ex.getCause() instanceof MTRemoteChangeException && getErrorHandler() != null) {
								getErrorHandler().remoteChangeException((MTRemoteChangeException) ex.getCause());
							} else {
								getErrorHandler().unknownError(ex);
								throw new RuntimeException(ex);
							}
						} finally {
							// The worker is marked completed in every outcome, so the tracker
							// never keeps a finished worker.
							swingWorkerTracker.workerCompleted(this);
						}
					}

					@Override
					public String toString() {
						// Gives the tracked worker a readable name.
						return "ModelResult::setValueAt";
					}
				}).execute();
			});
		} else {
			super.setValueAt(aValue, rowIndex, columnIndex);
		}
	}

	/**
	 * Opens the model dialog on the page matching the clicked column; nothing happens when no
	 * shell is available.
	 */
	@Override
	public void editResult(
			MTModel result,
			String columnId,
			Component invoker,
			Point screenPoint) {
		getShell().ifPresent(shell -> {
			// Determine what type of dialog we need to show.
			Optional<Column> column = Column.valueOfId(columnId);
			if (column.isPresent()) {
				// Web id, prefix and revision open the general page; created, last modified and
				// group open the permissions page; other built-in columns fall through to the
				// checks below.
				switch (column.get()) {
					case ID_FOR_WEBB:                                       
					case PREFIX:                                    
					case REVISION:                                  
						shell.edit(result, "general");
						return;
					case CREATED:                                   
					case LAST_MODIFIED:                                 
					case GROUP:                                 
						shell.edit(result, "permissions");
						return;
					default:
				}
			}
			// No dedicated dialog page for this column.
			if (columnId.startsWith("attr.")) {
				attributes.getAttributeType(columnId.substring("attr.".length())).ifPresent(type -> {
					// Rich text attributes open the description page and all other attribute types
					// open the attributes page; an unknown type opens nothing.
					if ("se.pelrabex.rich.text".equals(type.getDataType())) {
						shell.edit(result, "description");
					} else {
						shell.edit(result, "attributes");
					}
				});
			} else {
				// Built-in columns without a dedicated page just open the model.
				shell.open(result);
			}

		});
	}

	/**
	 * Returns the cell value for a column id, or null for an id that is neither an attribute nor a
	 * known built-in column.
	 */
	@Override
	public Object getResultValue(
			MTModel result,
			String columnId, 
			MTLanguage language) {
		if (columnId.startsWith("attr.")) {
			// Attribute cells show "..." until attributeData has loaded that column; after that
			// the publish flag decides between published and current content.
			return attributeData.isLoaded(columnId) ? attributeData.getValue(result, columnId, language, isPublish) : "...";
		} else {
			return Column.valueOfId(columnId).map(column -> {
				switch (column) {
					case ID: 
						return result.getID();
					case TITLE: 
						return result.getTitle(language);
					case ID_FOR_WEBB:                       
						return getPresentableWebId(result);
					case PREFIX:                        
						return result.getPrefix();
					case REVISION:                      
						// The revision column shows the revision number taken from the model's
						// revision object.
						return result.getRevision().getRevision();
					case CREATED:
						// Created and last modified show "name - short date", built by
						// getUserDateString.
						return getUserDateString(result.getCreatedBy(), result.getCreated());
					case LAST_APPROVED:
						return getLastApproved(result);
					case LAST_APPROVED_BY:
						return getLastApprovedBy(result);
					case LAST_MODIFIED:                         
						return getUserDateString(result.getLastModifiedBy(), result.getLastModified()); 
                    case LAST_MODIFIED_BY:
                        return result.getLastModifiedByName();
					case LAST_MODIFIED_DATE:
						// The date-only column returns the Date object itself, not text.
						return result.getLastModified();
					case GROUP:                                 
						return result.getGroup().getTitle();      
					case DOCUMENT:
						// Shows the model's document titles joined by ", ", e.g. "Spec, Manual";
						// before the first load finishes, or while a reload runs, the map is empty
						// and the cell is blank.
						return result != null ? String.join(", ", modelDocuments.orElse(new HashMap<>()).getOrDefault(result.getID(), new HashSet<>())) : "...";
					case WORKFLOW_STATE:         
						return getStateTitle(result.getWorkflowState());
					case MAINTAINERS:
						// Role columns join full names with ", "; subscribers without a full name
						// fall back to their email address.
						return (Serializable) result.getMaintainers().stream().map(MTUserHeader::getFullName).collect(Collectors.joining(", "));
					case APPROVERS:
						return (Serializable) result.getApprovers().stream().map(MTUserHeader::getFullName).collect(Collectors.joining(", "));
					case REVIEWERS:
						return (Serializable) result.getReviewers().stream().map(MTUserHeader::getFullName).collect(Collectors.joining(", "));
					case SUBSCRIBERS:
						return (Serializable) result.getSubscribers().stream().map(s -> s.getFullName().orElse(s.getEmail())).collect(Collectors.joining(", "));
					default: return null;
				}
			}).orElse(null);
		}
	}

	/**
	 * Role columns expand to one entry per person; any other column yields a single-element list
	 * holding the published or current value, depending on isPublish.
	 */
	@Override
	public List<Object> getExpandedResultValue(
			MTModel result,
			String columnId,
			MTLanguage language) {
		if (Column.MAINTAINERS.getId().equals(columnId)) {
			return (List) result.getMaintainers().stream().map(MTUserHeader::getFullName).collect(Collectors.toList());
		} 
		if (Column.APPROVERS.getId().equals(columnId)) {
			return (List) result.getApprovers().stream().map(MTUserHeader::getFullName).collect(Collectors.toList());
		} 
		if (Column.REVIEWERS.getId().equals(columnId)) {
			return (List) result.getReviewers().stream().map(MTUserHeader::getFullName).collect(Collectors.toList());
		} 
		if (Column.SUBSCRIBERS.getId().equals(columnId)) {
			return (List) result.getSubscribers().stream().map(s -> s.getFullName().orElse(s.getEmail())).collect(Collectors.toList());
		} 
		return Arrays.asList(isPublish ? getPublishedResultValue(result, columnId, language) : getResultValue(result, columnId, language));
	}

	/**
	 * Attribute columns return published content even before the lazy load finishes; other columns
	 * use the base implementation.
	 */
	@Override
	public Object getPublishedResultValue(
			MTModel result,
			String columnId,
			MTLanguage language) {
		if (columnId.startsWith("attr.")) {
			return attributeData.getValue(result, columnId, language, true);
		} 
		return super.getPublishedResultValue(result, columnId, language);
	}

	@Override
	public Icon getResultIcon(
			MTModel result,
			String columnId) {
		// An hourglass marks attribute cells whose column is still loading.
		if (columnId.startsWith("attr.") && !attributeData.isLoaded(columnId)) {
			return new HiDpiIcon(URLS.createURL("icon:t24/hourglass.png"));
		} 
		return Column.valueOfId(columnId).map(column -> {
			// Should we present an icon for this column?
			switch (column) {
				case TITLE:
					// The title cell shows the icon of the model's type, looked up by type id.
					return new HiDpiIcon(URLS.createURL("type-icon:model/24/" + result.getTypeID()));
				case PREFIX:
					// The prefix cell shows a lock only when the prefix is locked.
					return result.isPrefixLocked() ? new HiDpiIcon(URLS.createURL("icon:t16/lock.png")) : null;
				default: return null;
			}
		}).orElse(null);
	}

    /**
     * Header icons: attribute columns get theirs from attributeData, and the role columns reuse
     * the icons of the related workflow states.
     */
    @Override
    public Icon getResultColumnIcon(String columnId) {
        if (columnId.startsWith("attr.")) {
            return attributeData.getIcon(columnId);
        } else {
			return Column.valueOfId(columnId).map(column -> {
				// Should we present an icon for this column?
				switch (column) {
					case ID: 
						return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
					case TITLE:
						return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
					case ID_FOR_WEBB: 
						return new HiDpiIcon(URLS.createURL("icon:t16/earth_link.png"));
					case PREFIX: 
						return new HiDpiIcon(URLS.createURL("icon:t16/fingerprint.png"));
					case REVISION: 
						return new HiDpiIcon(URLS.createURL("icon:t16/clock.png"));
					case CREATED: 
					case LAST_APPROVED_BY:
					case LAST_MODIFIED_BY: 
						return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
					case LAST_APPROVED: 
					case LAST_MODIFIED:
					case LAST_MODIFIED_DATE: 
						return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
					case GROUP: 
						return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
					case DOCUMENT: 
						return new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"));
					case WORKFLOW_STATE: 
						return new HiDpiIcon(URLS.createURL("icon:t16/workflow.png"));
					case MAINTAINERS: 
						return new HiDpiIcon(URLS.createURL("icon:t16/" + WorkflowState.EDITABLE.getSmallIconName()));
					case APPROVERS: 
						return new HiDpiIcon(URLS.createURL("icon:t16/" + WorkflowState.UNDER_APPROVAL.getSmallIconName()));
					case REVIEWERS: 
						return new HiDpiIcon(URLS.createURL("icon:t16/" + WorkflowState.UNDER_REVIEW.getSmallIconName()));
					case SUBSCRIBERS:
						return new HiDpiIcon(URLS.createURL("icon:t16/user_earth.png"));
				default: 
					return null;
				}
			}).orElse(null);
        }
    }

    /**
     * Attribute column headers use the attribute type title in the requested language.
     */
    @Override
    public String getResultColumnName(
			String columnId,
			MTLanguage language) {
        if (columnId.startsWith("attr.")) {
			return attributeData.getTitle(columnId, language);
        } else {
			return super.getResultColumnName(columnId, language);
		}
    }

	/**
	 * New results are sorted by title unless another column is chosen.
	 */
	@Override
	protected String getDefaultSortColumn() {
		return Column.TITLE.getId();
	}

	/**
	 * Raw fields are compared as typed values; derived columns compare their display text. Ids
	 * that are not built-in, such as attribute columns, get the base comparator, which is also
	 * used when a case returns null.
	 */
	@Override
	protected Comparator<MTModel> getComparator(String columnId) {
		return Column.valueOfId(columnId).map(column -> {
			switch (column) {
				case ID: 
					return this.<Long>compareLong(MTHistoryEnabled::getID);
				case TITLE:
					return this.<String>compareString(MTNamedObject::getTitle);
				case ID_FOR_WEBB: 
					return this.<String>compareString(this::getPresentableWebId);
				case PREFIX: 
					return this.<String>compareString(MTDataObject::getPrefix);
				case REVISION: 
					return this.<Integer>compareInteger(m -> m.getRevision().getRevision());
				case CREATED: 
					return this.<Date>compareDate(MTDataObject::getCreated);
				case LAST_APPROVED: 
					// Last approved is compared by its timestamp text, as produced by
					// getLastApproved.
					return this.<String>compareString(m -> getResultValue(m, Column.LAST_APPROVED.getId()).toString());
				case LAST_APPROVED_BY: 
					return this.<String>compareString(m -> getResultValue(m, Column.LAST_APPROVED_BY.getId()).toString());
				case LAST_MODIFIED: 
					return this.<Date>compareDate(MTDataObject::getLastModified);
				case LAST_MODIFIED_BY: 
					return this.<String>compareString(MTDataObject::getLastModifiedByName);
				case LAST_MODIFIED_DATE: 
					return this.<Date>compareDate(MTDataObject::getLastModified);
				case GROUP: 
					return this.<String>compareString(m -> m.getGroup().getTitle());
				case DOCUMENT: 
					// The document column compares the joined title text, so it sorts by what is
					// currently loaded.
					return this.<String>compareString(m -> getResultValue(m, Column.DOCUMENT.getId()).toString());
				case WORKFLOW_STATE: 
					// Workflow state sorts by the enum's string form rather than the translated
					// title shown in the cell.
					return this.<String>compareString(m -> StringUtil.enumToString(m.getWorkflowState()));
				case MAINTAINERS: 
					return this.<String>compareString(m -> getResultValue(m, Column.MAINTAINERS.getId()).toString());
				case APPROVERS: 
					return this.<String>compareString(m -> getResultValue(m, Column.APPROVERS.getId()).toString());
				case REVIEWERS: 
					return this.<String>compareString(m -> getResultValue(m, Column.REVIEWERS.getId()).toString());
				case SUBSCRIBERS: 
					return this.<String>compareString(m -> getResultValue(m, Column.SUBSCRIBERS.getId()).toString());
				default: return null;
			}
		}).orElse(super.getComparator(columnId));
	}

    /**
     * Dragged rows are offered only as a ModelList; getTransferData builds that list without
     * checking which flavor was asked for.
     */
    @Override
    public Optional<Transferable> getTransferable(List<MTModel> values) {
        return Optional.of(new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{ModelList.getFlavor()};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.match(ModelList.getFlavor());
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {        
                    return new ModelList(values);
			}
		});
	}

	/**
	 * A drop is accepted only if the current workspace exists and is unlocked, there is at least
	 * one target, and the data is a document list.
	 */
	@Override
	public boolean canImportData(
			TransferHandler.TransferSupport transferSupport,
			List<MTModel> targets,
			Optional<MTQueryActionProvider.Support> actionSupport) throws UnsupportedFlavorException, IOException {
		/* If there is no workspace or it is locked for changes, 
			* no drop is allowed at all 
		*/
		if (!isWorkspaceEditable()) {
			return false;
		}
		// If no target has been given, don't allow this
		if (targets.isEmpty()) {
			return false;
		}
		if (transferSupport.isDataFlavorSupported(DocumentList.getFlavor())) {
			return true;
		}
		return false;
	}

	/**
	 * Connects dropped documents to the targets the user can write; if none is writable, nothing
	 * is imported and false is returned.
	 */
	@Override
	public boolean importData(
			TransferData transferData,
			List<MTModel> targets,
			Optional<MTQueryActionProvider.Support> actionSupport,
			MTRemoteChangeHandler errorHandler) throws UnsupportedFlavorException, IOException {
		if (transferData.isDataFlavorSupported(DocumentList.getFlavor())) {
			DocumentList documents = (DocumentList) transferData
					.getData(DocumentList.getFlavor());
			List<MTModel> editable = targets.stream().filter(this::isEditable).collect(Collectors.toList());
			if (editable.isEmpty()) {
				return false;
			}
			// The confirmation text counts documents and editable models, e.g. 3 documents on 2
			// writable models out of 5 targets uses counts 3 and 2.
			String msg = buildDocumentDropMessage(documents.size(), editable.size());
			importData(() -> {
				try {
					for (MTModel node : editable) {
						// Each model's write access is checked again when the task runs.
						if (isEditable(node)) {
							boolean updated = false;
							MTCompleteModel full = node.load();
							for (Document doc : documents) {
								// Only documents whose global ID is not yet connected are added,
								// and the full model is saved once if at least one was added.
								if (!full.getConnectedDocumentIDs().contains(doc.getGlobalID())) {
									full.connectDocument(doc);
									updated = true;
								}
							}
							if (updated) {
								full.save();
							}
						}
					}
					// Document titles are reloaded for the edited models only, merging into the
					// existing map.
					loadModelDocumentsWorker(editable.stream().map(model -> (MTModelHeader) model).collect(Collectors.toList()));
				} catch (MTRemoteChangeException ex) {
					// Remote change conflicts are reported on the event thread and not rethrown;
					// other failures are reported and rethrown.
					SwingUtilities.invokeLater(() -> errorHandler.remoteChangeException(ex));
				} catch (Throwable t) {
					errorHandler.unknownError(t);
					throw t;
				}
			},
					Babel.getInstance().getString("ModelResult.dropDocuments"), msg);
			return true;
		}
		return false;
	}

	/**
	 * Return a message for dropping a number of documents onto a number of
	 * models
	 * 
	 * @param documentCount Number of documents being dropped.
	 * @param modelCount    Number of nodes the drop will be targeted at.
	 * @return internationalized message
	 */
	private String buildDocumentDropMessage(int documentCount, int modelCount) {
		// The message is a documents part, singular or formatted with the count, followed by the
		// model count part.
		StringBuilder sb = new StringBuilder();
		if (documentCount == 1) {
			sb.append(Babel.getInstance().getString("ModelResult.dropSingleDocument"));
		} else {
			sb.append(String.format(
					Babel.getInstance().getString("ModelResult.dropManyDocuments"),
					documentCount));
		}
		sb.append(buildModelCount(modelCount));
		return sb.toString();
	}

	/**
	 * Return a message for dropping a number of categories onto a number of
	 * models
	 * 
	 * @param categoryCount Number of categories being dropped.
	 * @param modelCount    Number of nodes the drop will be targeted at.
	 * @return internationalized message
	 */
	private String buildCategoryDropMessage(int categoryCount, int modelCount) {
		// Built like the document message, with the category texts.
		StringBuilder sb = new StringBuilder();
		if (categoryCount == 1) {
			sb.append(
					Babel.getInstance().getString("ModelResult.dropSingleCategory"));
		} else {
			sb.append(
					String.format(Babel.getInstance()
							.getString("ModelResult.dropManyCategories"),
							categoryCount));
		}
		sb.append(buildModelCount(modelCount));
		return sb.toString();
	}

	/**
	 * Return a message for dropping a status onto a set of models
	 * @param modelCount Number of nodes the drop will be targeted at.
	 * @return internationalized message
	 */
	private String buildStatusDropMessage(int modelCount) {
		// We drop a single status
		StringBuilder sb = new StringBuilder();
		// The status part is always singular and is followed by the model count part.
		sb.append(Babel.getInstance().getString("ModelResult.dropSingleStatus"));
		sb.append(buildModelCount(modelCount));
		return sb.toString();
	}
	

	/**
	 * Return a short description of how many nodes the drop will be targeted at.
	 * @param modelCount Number of nodes the drop will be targeted at.
	 * @return internationalized message
	 */
	private String buildModelCount(int modelCount) {
		// The leading space separates this part from the sentence before it; the many-models form
		// is formatted with the count.
		if (modelCount == 1) {
			return " "
					+ Babel.getInstance().getString("ModelResult.dropToSingle");
		}
		return " " + String.format(
				Babel.getInstance().getString("ModelResult.dropToMany"),
				modelCount);
	}	

	/**
	 * Sorts a copy of the revision log newest first and returns the full name of the user on the
	 * newest entry whose workflow state is "APPROVED", or an empty string if there is none.
	 */
	private String getLastApprovedBy(MTModel model) {
		List<MTRevisionLogEntry> entries = new ArrayList<>(model.getRevisionLog());
		Comparator<MTRevisionLogEntry> entryComp = new Comparator<MTRevisionLogEntry>() {
			@Override
			public int compare(MTRevisionLogEntry o1, MTRevisionLogEntry o2) {
				return o1.getTimestamp().compareTo(o2.getTimestamp());
			}
		}.reversed();
		entries.sort(entryComp);
		String user = entries.stream()
				.filter(entry -> {
					if (entry.getWorkflowState() != null) {
						return entry.getWorkflowState().equals("APPROVED");
					}
					return false;
				})
				.map(entry -> entry.getUser().getFullName()).findFirst().orElse("");
		return user;
	}

	/**
	 * Uses the same newest-first search as getLastApprovedBy but returns the timestamp's toString
	 * text, or an empty string if the model was never approved.
	 */
	private String getLastApproved(MTModel model) {
		List<MTRevisionLogEntry> entries = new ArrayList<>(model.getRevisionLog());
		Comparator<MTRevisionLogEntry> entryComp = new Comparator<MTRevisionLogEntry>() {
			@Override
			public int compare(MTRevisionLogEntry o1, MTRevisionLogEntry o2) {
				return o1.getTimestamp().compareTo(o2.getTimestamp());
			}
		}.reversed();
		entries.sort(entryComp);
		String last = entries.stream()
				.filter(entry -> {
					if (entry.getWorkflowState() != null) {
						return entry.getWorkflowState().equals("APPROVED");
					}
					return false;
				})
				.map(entry -> entry.getTimestamp().toString()).findFirst().orElse("");
		return last;
	}

    /**
     * Formats as "full name - date" using the short date and time format.
     */
    private String getUserDateString(MTUserHeader user, Date date) {
        return user.getFullName() + " - " + df.format(date);
    }
	
    /**
     * The web id is blank when the reference id is just the UUID, so only custom reference ids are
     * shown.
     */
    private String getPresentableWebId(MTModel result) {
        return (result.getReferenceID().equals(result.getUUID()) ? "" : result.getReferenceID());
    }
	
	/**
	 * Store events for the session's workspace are applied to the rows on the session's event
	 * thread; events for other workspaces are ignored.
	 */
	private MTModelStoreListener createUpdateListener() {
		return new MTModelStoreListener() {

			@Override
			public void modelAdded(
					MTModel model,
					MTWorkspace workspace,
					MTRepository repository) {
				if (workspace.equals(session.getWorkspace())) {
					session.invokeLater(() -> addValue(model));
				}
			}

			@Override
			public void modelRemoved(
					String modelUUID, 
					ModelType type,
					MTWorkspace workspace,
					MTRepository repository) {
				if (workspace.equals(session.getWorkspace())) {
					// Removed models are matched by UUID, because only the UUID arrives with the
					// event.
					session.invokeLater(() -> removeValues(m -> m.getUUID().equals(modelUUID)));
				}
			}

			@Override
			public void revisionCreated(
					MTModel model,
					MTWorkspace workspace,
					MTRepository repository) {
				if (workspace.equals(session.getWorkspace())) {
					// A new revision replaces the rows whose UUID matches the event's model.
					session.invokeLater(() -> updateValues(m -> m.getUUID().equals(model.getUUID()), model));
				}
			}

			@Override
			public void revisionLocked(
					MTModel model,
					MTWorkspace workspace,
					MTRepository repository) {
				if (workspace.equals(session.getWorkspace())) {
					session.invokeLater(() -> updateValue(model));
				}
			}

			@Override
			public void revisionChanged(
					MTModel model,
					MTWorkspace workspace,
					MTRepository repository) {
				if (workspace.equals(session.getWorkspace())) {
					session.invokeLater(() -> updateValue(model));
				}
			}

			@Override
			public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
				// modelChanged carries no workspace, so every change is handled: the header is
				// expanded and attribute data refreshed in the background, then matching rows are
				// replaced and the model's document titles reloaded.
				session.submit(() -> {
					MTModel value = model.expand();
					attributeData.update(value);
					return value;
				},
						value -> {
							updateValues(value::equals, value);
							loadModelDocumentsWorker(List.of(value));
						});
			}
		};
	}
	
	/**
	 * Attribute type changes in the session's repository reset the column cache under the same
	 * lock as getResultColumns, so the next call rebuilds the list.
	 */
	private MTAttributeTypeListener createAttributeTypeListener() {
		return new MTAttributeTypeListener() {
			@Override
			public void attributeTypeAdded(MTAttributeType type, MTRepository repository) {
				synchronized (ModelResult.this) {
					if (session.isActive() && repository.equals(session.getRepository())) {
						columns = null;
					}
				}
			}

			@Override
			public void attributeTypeRemoved(MTAttributeType type, MTRepository repository) {
				synchronized (ModelResult.this) {
					if (session.isActive() && repository.equals(session.getRepository())) {
						columns = null;
						// When a removed attribute column is visible, the filter is wrapped to
						// hide it; other ids keep the positions given by the old filter.
						Function<String, Optional<Integer>> columnFilter = getColumnFilter();
						String columnId = "attr." + type.getUUID().toLowerCase();
						if (columnFilter.apply(columnId).isPresent()) {
							setColumnFilter(id -> id.equals(columnId) ? Optional.empty() : columnFilter.apply(id));
						}
					}
				}
			}

			@Override
			public void attributeTypeChanged(MTAttributeType type, MTRepository repository) {
				synchronized (ModelResult.this) {
					if (session.isActive() && repository.equals(session.getRepository())) {
						columns = null;
					}
				}
			}
		};
	}

    /**
     * Maps workflow states to translated titles; EDITABLE shows the maintenance text and
     * UNDER_REVISION the rejected text, and any other state gives an empty string.
     */
    private String getStateTitle(WorkflowState state) {
        switch (state) {
            case APPROVED: return Babel.getInstance().getString("WorkflowState.approved");
            case ARCHIVED: return Babel.getInstance().getString("WorkflowState.archived");
            case DRAFT: return Babel.getInstance().getString("WorkflowState.draft");
            case EDITABLE: return Babel.getInstance().getString("WorkflowState.maintenance");
            case NEW: return Babel.getInstance().getString("WorkflowState.new");
            case UNDER_REVIEW: return Babel.getInstance().getString("WorkflowState.underReview");
            case UNDER_APPROVAL: return Babel.getInstance().getString("WorkflowState.underApproval");
            case UNDER_REVISION: return Babel.getInstance().getString("WorkflowState.rejected");
        }
        return "";
    }
	
	/**
	 * Loads attribute data for all rows, limited to columns the current filter shows; the result
	 * tells whether anything changed and so whether the table needs a redraw.
	 */
	private boolean loadLazyData() {
		List<MTModel> rows = new ArrayList<>();
		for (int i = 0; i < getRowCount(); i++) {
			rows.add(getValueAt(i));
		}
		return attributeData.load(rows, getResultColumns().stream()
				.filter(id -> getColumnFilter().apply(id).isPresent())
				.collect(Collectors.toList()));
	}

	/**
	 * Collects every current row as a header and loads document titles for all of them.
	 */
	private void loadAllModelDocumentWorker() {
		List<MTModelHeader> models = new ArrayList<>();
		for (int i = 0; i < getRowCount(); i++) {
			models.add(getValueAt(i));
		}
		loadModelDocumentsWorker(models);
	}
	
	private void loadModelDocumentsWorker(List<MTModelHeader> models) {
		Callable<Map<Long, Set<String>>> load = () -> {
			// Starts from a copy of the current map, so entries for models outside this batch are
			// kept.
			Map<Long, Set<String>> documents = new HashMap<>(modelDocuments.orElse(new HashMap<>()));
			// The shared map is cleared while loading; meanwhile document cells show blank.
			modelDocuments = Optional.empty();
			// One query fetches the document sources for all given models, stored by model context
			// so each model's documents can be read separately.
			MTQueryResult result = session.getWorkspace().createQuery().
					documentSources().
					selectByModels(models).
					storeContexts(MTQuery.ResultContext.MODEL).
					execute();
			for (MTModelHeader model : models) {
				// Titles are kept as a set, so duplicate titles appear once; a model with no
				// documents gets an empty set.
				documents.put(
						model.getID(), 
						result.getContextIterator(Document.class, MTQuery.ResultContext.MODEL, model.getID()).stream()
							.map(doc -> doc.getTitle())
							.collect(Collectors.toSet())
				);
			}
			return documents;
		};
		Consumer<Map<Long, Set<String>>> apply = documents -> {
			// The finished map replaces the shared one and the whole table is redrawn.
			modelDocuments = Optional.of(documents);
			fireTableDataChanged();
		};
		// On a publishing repository the load runs through session.call and its result is applied
		// at once, and failures are rethrown unchecked; otherwise it runs in the background and is
		// applied when done.
		if (isPublish) {
			try {
				apply.accept(session.call(load));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		} else {
			session.submit(load, apply);
		}
	}

	/**
	 * Checks if the current workspace exists and is not locked for changes.
	 *
	 * @return true if the workspace is OK to edit in, false if not.
	 */
	private boolean isWorkspaceEditable() {
		// A missing current workspace counts as not editable, as does a locked one.
		MTWorkspace ws = this.getStore().getCurrentWorkspace();
		return ws != null && !ws.isLocked();
	}
}
