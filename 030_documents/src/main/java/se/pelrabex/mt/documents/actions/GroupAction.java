/*
 * Lets a user reassign the permission group of selected documents, and is offered only when the
 * store is remote. getCompatible creates the concrete subclass for document-source queries.
 * performAction loads the repository's permission groups in a background worker, then shows a
 * single-choice popup preselected with the group that the whole selection shares. On save, a
 * second worker expands the chosen header, applies it to each editable document and saves it, then
 * reports the updated documents and locked revisions back to the support object. A document is
 * editable when the current user is an admin or owns it; subclasses supply the per-document reads
 * and writes.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class GroupAction extends AbstractDocumentAction {

	private static final ResourceBundle langBundle = 
			ResourceBundle.getBundle("/DocumentStrings");

	/**
	 * Returns an empty list for a local store or for any result type other than DOCUMENT_SOURCES.
	 * The raw values list is cast without a check, and the Documents constructor filters it
	 * further.
	 */
	public static List<GroupAction> getCompatible(
			MTQueryActionProvider.Support support, 
			ActionContext context,
			List values)
	{
		List<GroupAction> result = new ArrayList<>();
		if (context.getStore().isRemote()) {
			getResultType(support.getQuery()).ifPresent(type -> {
				switch (type) {
				case DOCUMENT_SOURCES:
					result.add(
						new Documents(support, context, (List<Document>) values));
					break;
				default:
					break;
				}
			});
		}
		return result;
	}

	/**
	 * Per-document hooks for subclasses: getGroup feeds the preselection, isOwner decides
	 * editability, and isRevisionLocked, setGroup and save are called in that order during the
	 * update.
	 */
	abstract boolean isEnabled(QueryBuilderFactory.QueryType type);
	abstract String getDescription();
	abstract String getPermissionsMessage();
	abstract MTGroupHeader getGroup(Document value);
	abstract void setGroup(Document value, MTPermissionGroup group);
	abstract void save(Document value) throws MTRemoteChangeException;
	abstract boolean isOwner(Document value);
	abstract boolean isRevisionLocked(Document value);

	private GroupAction(
			final MTQueryActionProvider.Support support, 
			ActionContext context,
			List<Document> values) 
	{
		super(
			langBundle.getString("GroupAction.title"),
			new HiDpiIcon(URLS.createURL("icon:t24/users.png")),
			support, 
			context,
			values);
	}

	MTStore getStore() {
		return getContext().getStore();
	}

	public MTQueryActionProvider.Priority getPriority() {
		return MTQueryActionProvider.Priority.LOW;
	}

	/**
	 * Checks run in order: an empty selection wins first, then any non-admin user gets the
	 * owners-only text even if they own documents, and only admins see the subclass description.
	 */
	public Optional<String> getToolTip() {
		if (getValues().isEmpty()) {
			return Optional.of(langBundle.getString("AbstractQueryAction.noSelection"));
		}
		else if (!getStore().getCurrentUser().isAdmin()) {
			return Optional.of(langBundle.getString("GroupAction.ownersOnly"));
		}
		else {
			return Optional.of(getDescription());
		}
	}

	/**
	 * When the query has no result type this returns false; otherwise it needs a non-empty
	 * selection, a type the subclass accepts, and at least one document the current user may edit.
	 */
	public boolean isEnabled() {
		return getResultType(getSupport().getQuery()).map(
				t -> !getValues().isEmpty() && isEnabled(t) && isAnyEditable()).
				orElse(false);
	}

	@Override
	public void performAction(
			Component invoker, 
			Point p, 
			MTRemoteChangeHandler errorHandler)
	{
		// Groups are fetched and sorted by title off the event thread, and done() builds the popup
		// on the event thread.
		new SwingWorker<List<MTGroupHeader>,Void>() {
			@Override
			protected List<MTGroupHeader> doInBackground() throws Exception {
				return getStore().getCurrentRepository().findPermissionGroups().
					stream().sorted(
						Comparator.comparing(MTGroupHeader::getTitle)).
					collect(Collectors.toList());
			}
			@Override
			protected void done() {
				try {
					SingleUpdateUI<MTGroupHeader> ui = 
						new SingleUpdateUI<MTGroupHeader>(
								get(), 
								getInitialValue(get()),
								false,
								Optional.empty())
					{
						@Override
						String getNoSelectionText() {
							return " ";
						}
						@Override
						String getValueText(MTGroupHeader value) {
							return value.getTitle();
						}
						@Override
						Icon getValueIcon(MTGroupHeader value) {
							return new HiDpiIcon(URLS.createURL("icon:t16/users.png"));
						}
					};
					MTQueryActionProvider.RevisionHandler revisionHandler = 
							getSupport().createRevisionHandler(invoker, p);
					// When only some documents are editable, the popup shows the permissions
					// message, because the update skips non-editable documents without reporting
					// them.
					Optional<String> msg = Optional.of(isAllEditable() ? 
							getDescription() : getPermissionsMessage());
					// On confirm, ui.save hands the chosen Optional to the batch setGroup together
					// with the revision and error handlers. The cancel callback does nothing, and
					// ui::isInputValid is passed as the validity check.
					getSupport().showPopup(
						ui, 
						msg,
						() -> ui.save(group -> 
								setGroup(
										getValues(), 
										group, 
										revisionHandler,
										errorHandler)),
						() -> {},
						ui::isInputValid, 
						invoker, 
						p,
						true);
				}
				catch (InterruptedException | ExecutionException ex) {
					// A failure in the group fetch is rethrown unchecked on the event thread, so
					// no popup appears.
					throw new RuntimeException(ex);
				}
			}
		}.execute();
	}

	/**
	 * Needs a non-empty selection because the first document is read directly. Groups are compared
	 * with Objects.equals, so A, A, A yields A, A, B yields empty, and all-null also yields empty.
	 */
	private Optional<MTGroupHeader> getInitialValue(
			Collection<MTGroupHeader> users) 
	{
		MTGroupHeader firstGroup = getGroup(getValues().get(0));
		if (getValues().stream().allMatch(value -> Objects.equals(
				firstGroup, 
				getGroup(value)))) 
		{
			return Optional.ofNullable(firstGroup);
		}
		else {
			return Optional.empty();
		}
	}

	/**
	 * Nothing happens when no group was chosen. Otherwise a progress indicator is tied to a future
	 * that done() completes.
	 */
	private void setGroup(
			List<Document> values, 
			Optional<MTGroupHeader> groupMaybe,
			MTQueryActionProvider.RevisionHandler revisionHandler,
			MTRemoteChangeHandler errorHandler) 
	{
		if (groupMaybe.isPresent()) {
			MTGroupHeader group = groupMaybe.get();
			CompletableFuture<Void> f = new CompletableFuture<>();
			getContext().getShell().showProgress(
					f, 
					langBundle.getString("GroupAction.updating"));
			new SwingWorker<List<Object>, Void>() {
				@Override
				protected List<Object> doInBackground() throws Exception {
					Thread.sleep(250);
					List<Object> updated = new ArrayList<>();
					// Documents the user may not edit are skipped, and revision-locked ones go to
					// the revision handler without being changed.
					values.stream().filter(
							GroupAction.this::isEditable).forEach(value ->
					{
						try {
							if (isRevisionLocked(value)) {
								revisionHandler.addLockedRevision(value);
							}
							else {
								// The header is expanded once per editable document. When the
								// result is not an MTPermissionGroup, a warning is logged and that
								// document is left as it was.
								MTGroup expandedGroup = group.expand();
								if (expandedGroup instanceof MTPermissionGroup) {
									MTPermissionGroup mtPermissionGroup = 
											(MTPermissionGroup) expandedGroup;
									setGroup(value, mtPermissionGroup);
									// setGroup runs before save, so if save throws, the document
									// keeps the new group in memory but is not counted as updated.
									save(value);
									updated.add(value);
								}
								else {
									Logger.getLogger(
											GroupAction.class.getName()).
											log(Level.WARNING,(group.getTitle() + 
													" is not an mtPermission Group."));
								}
							}
						}
						catch (MTRemoteChangeException ex) {
							// A remote change conflict is handed to the caller's error handler,
							// and the loop goes on with the next document.
							errorHandler.remoteChangeException(ex);
						}
						catch(MTRevisionException ex) {
							revisionHandler.addLockedRevision(value);
						}
					});
					return updated;
				}
				@Override
				protected void done() {
					try {
						// The future is completed first, so the progress indicator closes even if
						// get() then throws. Only documents that were saved are reported, and then
						// the locked revisions are shown.
						f.complete(null);
						getSupport().valuesUpdated(get());
						
						revisionHandler.showLockedRevisions();
					}
					catch (ExecutionException | InterruptedException ex) {
						throw new RuntimeException(ex);
					}
				}
			}.execute();
		}
	}

	private boolean isAllEditable() {
		return getValues().stream().allMatch(this::isEditable);
	}
	
	private boolean isAnyEditable() {
		return getValues().stream().anyMatch(this::isEditable);
	}

	/**
	 * Admins may edit every document; other users may edit only those for which isOwner returns
	 * true.
	 */
	private boolean isEditable(Document value) {
		return getStore().getCurrentUser().isAdmin() || isOwner(value);
	}

	/**
	 * Handles document-source queries. Its constructor keeps only values that DocumentBridge
	 * accepts as MT documents, so the Optional.get in mtDoc holds for every stored value.
	 */
	private static class Documents extends GroupAction {

		private Documents(
				MTQueryActionProvider.Support support, 
				ActionContext context, 
				List<Document> values) 
		{
			super(support, context, 
					values.stream().filter(DocumentBridge::isMTDocument).collect(
							Collectors.toList()));
		}

		@Override
		boolean isEnabled(QueryBuilderFactory.QueryType type) {
			return type == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES;
		}

		@Override
		boolean isOwner(Document value) {
			// Ownership means the current user equals the document's owner.
			return getStore().getCurrentUser().equals(mtDoc(value).getOwner());
		}

		@Override
		String getDescription() {
			return langBundle.getString("GroupAction.documentDescription");
		}

		@Override
		String getPermissionsMessage() {
			return langBundle.getString("GroupAction.documentPermissions");
		}

		@Override
		MTGroupHeader getGroup(Document value) {
			return mtDoc(value).getGroup();
		}

		@Override
		void setGroup(Document value, MTPermissionGroup group) {
			mtDoc(value).setGroup(group);
		}

		@Override
		void save(Document value) throws MTRemoteChangeException {
			mtDoc(value).save();
		}

		@Override
		boolean isRevisionLocked(Document value) {
			// Never reports a lock, so the locked pre-check branch is not taken for this variant.
			return false;
		}

		private MTDocument mtDoc(Document value) { 
			return DocumentBridge.asMTDocument(value).get();
		}

	}

}
