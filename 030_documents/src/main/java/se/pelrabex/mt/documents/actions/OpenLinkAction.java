/*
 * Offers one context action that opens the LINK metadata URI of a document in the desktop's
 * default browser. getCompatible creates it only for queries whose result type is
 * DOCUMENT_SOURCES. isEnabled then requires exactly one selected document that carries LINK
 * metadata. performAction reads that document, extracts its URI and passes it to Desktop.browse,
 * showing a dialog if browsing fails with an IOException.
 */
package se.pelrabex.mt.documents.actions;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class OpenLinkAction extends AbstractDocumentAction {
    private static final ResourceBundle langBundle
        = ResourceBundle.getBundle("/DocumentStrings");

    /**
     * Returns an empty list unless the query's result type is present and equals DOCUMENT_SOURCES,
     * in which case the list holds one action; the raw values list is passed on unchecked as
     * documents.
     */
    public static List<OpenLinkAction> getCompatible(
        MTQueryActionProvider.Support support,
        ActionContext context,
        List values) {
        List<OpenLinkAction> result = new ArrayList<>();
        getResultType(support.getQuery()).ifPresent((type) -> {
            switch(type) {
                case DOCUMENT_SOURCES:
                    result.add(new OpenLinkAction(support, context, values));
                    break;
                default:
                    break;
            }
        });
        return result;
    }

    private OpenLinkAction(
        MTQueryActionProvider.Support support,
        ActionContext context,
        List<Document> values) {
        super(
            langBundle.getString("OpenLinkAction.title"),
            new HiDpiIcon(URLS.createURL("icon:t24/earth_link.png")),
            support,
            context,
            values);
    }

    @Override
    public Optional<String> getToolTip() {
        // Zero selected values also take this branch, so the description text appears only when
        // exactly one value is selected.
        if(getValues().size() != 1) {
            return Optional.of(
                langBundle.getString("AbstractQueryAction.noSingleSelection"));
        }
        return Optional.of(langBundle.getString("OpenLinkAction.description"));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.HIGH;
    }

    @Override
    public void performAction(
        Component invoker,
        Point p,
        MTRemoteChangeHandler errorHandler) {
        // Assumes the state that isEnabled checks: with no values get(0) throws, a missing LINK
        // entry makes the Optional get() throw, and a LINK value that is not a UrlValue fails the
        // cast.
        Document document = getValues().get(0);
        MetaData.UrlValue value
            = (MetaData.UrlValue) document.getMetaData(MetaDataType.ColumnType.LINK).get();
        // When the value has no URI, nothing happens and no message is shown.
        value.getURI().ifPresent((uri) -> {
            try {
                Desktop.getDesktop().browse(uri);
            } catch(IOException ex) {
                // Only IOException is handled here; it is logged at INFO level and reported in a
                // dialog with no parent component.
                Logger.getLogger(this.getClass().getName())
                    .log(Level.INFO, null, ex);
                JOptionPane.showMessageDialog(
                    null,
                    langBundle.getString("OpenLinkAction.fileAccessDenied"),
                    langBundle.getString("Error"),
                    JOptionPane.INFORMATION_MESSAGE);
            }            
        });
    }        

    @Override
    public boolean isEnabled() {
        return getValues().size() == 1 &&
            getValues().get(0)
            .getMetaData(MetaDataType.ColumnType.LINK).isPresent();
    }

}
