/*
 * Replaces literal text in the current-language titles of selected models and objects.
 * performAction builds a find/replace form with a match-case box and hands it to the support's
 * popup, together with a callback that reads the fields and calls replace and a supplier that is
 * true only for a non-empty search text. replace edits the values in a SwingWorker and collects
 * those it changed. Locked revisions go to a revision handler and remote conflicts go to the error
 * handler. On the event thread it then reports the updated values and shows the collected locked
 * revisions.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Finds a text in the titles of the selected models or objects, in the current language, and
 * replaces it. Values in locked revisions are changed only by users who may edit approved
 * revisions; the others are collected by the revision handler.
 */
public class SearchReplaceAction extends AbstractQueryAction<Object> {

    private final MTStore store;
    /**
     * When true, locked revisions are edited too; when false they are only handed to the revision
     * handler.
     */
    private final boolean canEditApproved;

    /**
     * Adds the action only for MODEL and SYMBOL query results; every other type, or an unknown
     * one, yields an empty list.
     */
    public static List<SearchReplaceAction> getCompatible(MTStore store, Shell shell, WidgetFactory widgetFactory,
            MTQueryActionProvider.Support support, List values, boolean canEditApproved) {
        List<SearchReplaceAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
                case MODEL:
                case SYMBOL:
                    result.add(new SearchReplaceAction(store, shell, support, values, canEditApproved));
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private SearchReplaceAction(MTStore store, Shell shell, MTQueryActionProvider.Support support,
            List<Object> values, boolean canEditApproved) {
        super(shell, Babel.getInstance().getString("SearchReplaceAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/font_edit.png")), support, values);
        this.store = store;
        this.canEditApproved = canEditApproved;
    }

    @Override
    public Optional<String> getToolTip() {
        return Optional.of(Babel.getInstance().getString(getValues().isEmpty()
                ? "AbstractQueryAction.noSelection" : "SearchReplaceAction.description"));
    }

    @Override
    public boolean isEnabled() {
        // Enabled as soon as one selected value is a writable model or symbol; unwritable values
        // in a mixed selection are skipped later in replace.
        return getValues().stream().anyMatch(v -> (v instanceof MTModel && ((MTModel) v).canUserWrite())
                || (v instanceof MTSymbol && ((MTSymbol) v).canUserWrite()));
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        JTextField find = new JTextField(25);
        JTextField replace = new JTextField(25);
        JCheckBox matchCase = new JCheckBox(Babel.getInstance().getString("SearchReplaceAction.matchCase"));
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        panel.add(new JLabel(Babel.getInstance().getString("SearchReplaceAction.find")), c);
        c.gridx = 1;
        panel.add(find, c);
        c.gridx = 0;
        c.gridy = 1;
        panel.add(new JLabel(Babel.getInstance().getString("SearchReplaceAction.replaceWith")), c);
        c.gridx = 1;
        panel.add(replace, c);
        c.gridy = 2;
        panel.add(matchCase, c);
        // Created before the popup opens, so one handler collects every locked revision met during
        // a replace and shows them together at the end.
        MTQueryActionProvider.RevisionHandler revisionHandler = getSupport().createRevisionHandler(invoker, p);
        // The fields are read only when the callback runs, not now; the last supplier is true only
        // for a non-empty search text.
        getSupport().showPopup(panel, Optional.of(Babel.getInstance().getString("SearchReplaceAction.description")),
                () -> replace(find.getText(), replace.getText(), matchCase.isSelected(), revisionHandler, errorHandler),
                () -> {
                }, () -> !find.getText().isEmpty(), invoker, p, false, false);
    }

    private void replace(String find, String replacement, boolean matchCase,
            MTQueryActionProvider.RevisionHandler revisionHandler, MTRemoteChangeHandler errorHandler) {
        // Read once on the calling thread, so every title in this run is read and written in the
        // same language.
        MTLanguage language = store.getCurrentLanguage();
        // Quoting makes the search text literal: finding "a.b" matches only that text, not "axb".
        // Because | binds tighter than ?:, without match case both CASE_INSENSITIVE and
        // UNICODE_CASE apply, so "Ö" also matches "ö".
        Pattern pattern = Pattern.compile(Pattern.quote(find), matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // Completed first thing in done, even when the background work failed.
        CompletableFuture<Void> progress = new CompletableFuture<>();
        getShell().showProgress(progress, Babel.getInstance().getString("SearchReplaceAction.replacing"));
        new SwingWorker<List<Object>, Void>() {
            @Override
            protected List<Object> doInBackground() {
                List<Object> updated = new ArrayList<>();
                for (Object value : getValues()) {
                    // Anything that is neither a model nor a symbol, or has no title in this
                    // language, yields null and is skipped.
                    String title = value instanceof MTModel ? ((MTModel) value).getTitle(language)
                            : value instanceof MTSymbol ? ((MTSymbol) value).getTitle(language) : null;
                    if (title == null) {
                        continue;
                    }
                    // quoteReplacement keeps "$" and "\" in the replacement literal. Example:
                    // title "Old plan old", find "old" without match case and replacement "New"
                    // give "New plan New".
                    String newTitle = pattern.matcher(title).replaceAll(Matcher.quoteReplacement(replacement));
                    // Titles with no match are left alone, so nothing is saved for them.
                    if (newTitle.equals(title)) {
                        continue;
                    }
                    try {
                        if (value instanceof MTModel) {
                            MTModel model = (MTModel) value;
                            if (!model.canUserWrite()) {
                                continue;
                            }
                            // A locked revision is written only with canEditApproved; otherwise it
                            // is queued for the revision handler and not counted as updated.
                            if (model.isRevisionLocked() && !canEditApproved) {
                                revisionHandler.addLockedRevision(value);
                                continue;
                            }
                            model.setTitle(language, newTitle);
                            model.save();
                        } else {
                            MTSymbol symbol = (MTSymbol) value;
                            if (!symbol.canUserWrite()) {
                                continue;
                            }
                            if (symbol.isRevisionLocked() && !canEditApproved) {
                                revisionHandler.addLockedRevision(value);
                                continue;
                            }
                            symbol.setTitle(language, newTitle);
                            symbol.save();
                        }
                        // Reached only after a save that threw nothing, so the list holds just the
                        // values whose titles were changed and saved.
                        updated.add(value);
                    } catch (MTRevisionException ex) {
                        revisionHandler.addLockedRevision(value);
                    } catch (MTRemoteChangeException ex) {
                        errorHandler.remoteChangeException(ex);
                    }
                }
                return updated;
            }

            @Override
            protected void done() {
                progress.complete(null);
                try {
                    // get rethrows any failure of doInBackground; then the handler below runs
                    // instead and the locked revisions are not shown.
                    getSupport().valuesUpdated(get());
                    revisionHandler.showLockedRevisions();
                } catch (Exception ex) {
                    errorHandler.unknownError(ex);
                }
            }
        }.execute();
    }
}
