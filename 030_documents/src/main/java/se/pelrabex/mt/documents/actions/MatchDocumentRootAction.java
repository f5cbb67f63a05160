/*
 * Rewrites the content of selected documents so that a leading path matching a repository variable
 * becomes a ${key} reference. findDocumentRoots loads the variables returned by
 * findVariables("mtDocumentRoot") in a background worker. performAction then shows a preview built
 * by findMatches, and on confirm a second worker applies the same prefix rule, saves each changed
 * document and reports it. Documents whose content source is "MANAGED" are left out of both the
 * preview and the rewrite. The constructor narrows the selection with getWritableMTDocuments.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MatchDocumentRootAction extends AbstractDocumentAction {

	private static final ResourceBundle langBundle = 
			ResourceBundle.getBundle("/DocumentStrings");

	/**
	 * Unlike GroupAction, this is offered for local and remote stores alike; only DOCUMENT_SOURCES
	 * queries get an action.
	 */
	public static List<MatchDocumentRootAction> getCompatible(
			MTQueryActionProvider.Support support, 
			ActionContext context, 
			List values)
	{
		List<MatchDocumentRootAction> result = new ArrayList<>();
		getResultType(support.getQuery()).ifPresent(type -> {
			switch (type) {
			case DOCUMENT_SOURCES:
				result.add(new MatchDocumentRootAction(
						support, 
						context, 
						(List<Document>) values));
				break;
			default:
				break;
			}
		});
		return result;
	}

	private MatchDocumentRootAction(
			final MTQueryActionProvider.Support support, 
			ActionContext context,
			List<Document> values) 
	{
		super(
			langBundle.getString("MatchDocumentRootAction.title"),
			new HiDpiIcon(URLS.createURL("icon:t24/server_document.png")),
			support,
			context,
			getWritableMTDocuments(values, context.getStore()));
	}

	public MTQueryActionProvider.Priority getPriority() {
		return MTQueryActionProvider.Priority.LOW;
	}

	public Optional<String> getToolTip() {
		if (getValues().isEmpty()) {
			return Optional.of(langBundle.getString("AbstractQueryAction.noSelection"));
		}
		else {
			return Optional.of(langBundle.getString("MatchDocumentRootAction.description"));
		}
	}

	public boolean isEnabled() {
		return getResultType(getSupport().getQuery()).map(t ->
			!getValues().isEmpty() && t == QueryBuilderFactory.QueryType.DOCUMENT_SOURCES).orElse(false);
	}

	@Override
	public void performAction(
			Component invoker, 
			Point p, 
			MTRemoteChangeHandler errorHandler)
	{
		// The same roots collection feeds both the preview and the rewrite, so the two agree. The
		// popup's validity check always returns true.
		findDocumentRoots(roots -> {
			MatchDocumentRootUI ui = 
				new MatchDocumentRootUI(findMatches(getValues(), roots));
			getSupport().showPopup(
				ui, 
				getToolTip(),
				() -> matchDocumentRoots(roots),
				() -> {},
				() -> true,
				invoker, 
				p,
				false);
		});
	}

	/**
	 * Queries the repository off the event thread and calls the consumer from done(), on the event
	 * thread.
	 */
	private void findDocumentRoots(Consumer<Collection<MTVariable>> consumer) {
		new SwingWorker<Collection<MTVariable>,Void>() {
			@Override
			protected Collection<MTVariable> doInBackground() throws Exception {
				return getContext().getStore().getCurrentRepository().
					findVariables("mtDocumentRoot").stream().
					collect(Collectors.toList());
			}
			@Override
			protected void done() {
				try {
					consumer.accept(get());
				}
				catch (InterruptedException | ExecutionException ex) {
					throw new RuntimeException(ex);
				}
			}
		}.execute();
	}
	
	/**
	 * For each document, the first root in iteration order whose non-blank value prefixes the
	 * content wins. Blank values are skipped because an empty prefix would match everything. The
	 * LinkedHashMap keeps selection order for the preview.
	 */
	private Map<MTDocument, MTVariable> findMatches(
			List<Document> values,
			Collection<MTVariable> roots) 
	{
		Map<MTDocument, MTVariable> matches = new LinkedHashMap<>();
		values.stream().map(AbstractDocumentAction::source).forEach(value -> {
			if (!value.getContentSource().equals("MANAGED")) {
				boolean contentChanged = false;
				String content = value.getContent();
				for (MTVariable root : roots) {
					if (!root.getValue().trim().isEmpty() && 
							content.startsWith(root.getValue())) 
					{
						matches.put(value, root);
						break;
					}
				}
			}
		});
		return matches;
	}
	
	private void matchDocumentRoots(Collection<MTVariable> roots) {
		// The progress indicator stays up until done() completes this future.
		CompletableFuture<Void> f = new CompletableFuture<>();
		getContext().getShell().showProgress(
				f, 
				langBundle.getString("DocumentRootAction.updating"));
		new SwingWorker<List<Object>, Void>() {
			@Override
			protected List<Object> doInBackground() throws Exception {
				Thread.sleep(250);
				return matchDocumentRoots(getValues(), roots);
			}
			@Override
			protected void done() {
				try {
					f.complete(null);
					// Only documents that were actually saved are reported to the support object.
					getSupport().valuesUpdated(get());
					get();
				}
				catch (InterruptedException | ExecutionException ex) {
					throw new RuntimeException(ex);
				}
			}
		}.execute();
	}
	
	/**
	 * Example: for key DOCROOT with value "/srv/files", content "/srv/files/a.txt" becomes
	 * "${DOCROOT}/a.txt". Only the first matching root is applied, and a document is saved only
	 * when its content changed.
	 */
	private List<Object> matchDocumentRoots(
			List<Document> values,
			Collection<MTVariable> roots) 
	{
		List<Object> updated = new ArrayList<>();
		values.stream().forEach(value ->
		{
			MTDocument source = source(value);
			if (!source.getContentSource().equals("MANAGED")) {
				boolean contentChanged = false;
				String oldContent = source.getContent();
				for (MTVariable root : roots) {
					if (!root.getValue().trim().isEmpty() && 
							oldContent.startsWith(root.getValue())) 
					{
						String newContent = 
								"${" + root.getKey() + "}" +
								oldContent.substring(root.getValue().length());
						source.setContent(newContent);
						contentChanged = true;
						break;
					}
				}
				if (contentChanged) {
					try {
						source.save();
						updated.add(source);
					}
					catch (MTAccessException ex) {
						// On an access failure, the in-memory content is restored and the document
						// is not reported. Other exceptions leave the worker and are rethrown from
						// done().
						source.setContent(oldContent);
						Logger.getLogger(getClass().getName()).
							log(Level.WARNING,null, ex);
					}
				}
			}
		});
		return updated;
	}

}
