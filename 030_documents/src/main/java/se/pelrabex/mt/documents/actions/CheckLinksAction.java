/*
 * Offers a link-check action only for queries whose result type is DOCUMENT_SOURCES, working on
 * writable documents from the "mt.documents" source. The target documents come from the selection,
 * filtered when the action is built, or from all query results when nothing is selected. Running
 * the action builds a CheckLinksPanel, shows it in a popup through the query support, connects the
 * panel's callbacks to the popup, and then starts the scan.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class CheckLinksAction extends AbstractDocumentAction {

    /**
     * Loaded once with the class, and getString throws MissingResourceException for an absent key.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

    /**
     * Returns zero or one action: empty when the query has no result type or a type other than
     * DOCUMENT_SOURCES.
     */
    public static List<CheckLinksAction> getCompatible(MTQueryActionProvider.Support support, ActionContext context, List values) {
        List<CheckLinksAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent(type -> {
            switch (type) {
            case DOCUMENT_SOURCES:
                result.add(new CheckLinksAction(support, context, values));
                break;
            default:
                break;
            }
        });
        return result;
    }

    private CheckLinksAction(MTQueryActionProvider.Support support, ActionContext context,  List<Document> values) {
        // The values are filtered here, so the superclass only holds writable MT documents from
        // the selection.
        super(langBundle.getString("CheckLinksAction.title"),
                new HiDpiIcon(URLS.createURL("icon:t24/link_view.png")),
                support, context, getWritableMTDocuments(values, context.getStore()));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getToolTip() {
        // With no target documents, the tooltip explains why the action is disabled instead of
        // describing it.
        if (getValues().isEmpty()) {
            return Optional.of(langBundle.getString("AbstractQueryAction.noResults"));
        }
        return Optional.of(langBundle.getString("CheckLinksAction.description"));
    }

    // Without a selection, all writable MT documents in the result are used.
    @Override
    protected List<Document> getValues() {
        // Recomputed on every call from the current results, while the selected list was fixed at
        // construction.
        if (getSupport().isEmptySelection()) {
            return getSupport().getAllValues().stream().map(Document.class::cast)
                    .filter(AbstractDocumentAction::isMTDocument)
                    .filter(doc -> canWrite(doc, getContext().getStore()))
                    .collect(Collectors.toList());
        }
        return super.getValues();
    }

    @Override
    public boolean isEnabled() {
        // Uses the same getValues as the tooltip, so enabled state and tooltip always agree.
        return !getValues().isEmpty();
    }

    @Override
    public void performAction(Component invoker, Point p, MTRemoteChangeHandler errorHandler) {
        // The panel gets a lookup that maps one document to the first compatible
        // DocumentRootAction, or to empty when none applies.
        CheckLinksPanel ui = new CheckLinksPanel(getContext().getStore(), getValues(), doc -> {
            List<DocumentRootAction> actions = DocumentRootAction.getCompatible(getSupport(), getContext(), List.of(doc));
            return actions.isEmpty() ? Optional.empty() : Optional.of(actions.get(0));
        });
        UIPopup popup = (UIPopup) (Object) getSupport().showPopup(ui, Optional.empty(), ui::save, ui::cancel, ui::isInputValid,
                invoker, p, false);
        // The lambdas return null because the panel's setters take callbacks that return a value.
        ui.setSetConfirmButtonEnabled(show -> {
            popup.setConfirmButtonEnabled(show);
            popup.repaint();
            return null;
        });
        ui.setSetPopupHideable(hideable -> {
            popup.setHideable(hideable);
            return null;
        });
        // The scan starts only after both callbacks are wired, so the panel can already toggle the
        // confirm button and hideability while it scans.
        ui.scanDocuments();
    }

}
