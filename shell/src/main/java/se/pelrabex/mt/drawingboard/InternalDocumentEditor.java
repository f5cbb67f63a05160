/*
 * Builds a scrolling HTML view of 480 by 360 pixels inside a popup owned by the shell frame; the
 * popup's confirm, cancel and hide hooks do nothing.
 */
package se.pelrabex.mt.drawingboard;

import java.awt.Desktop;
import java.awt.Dimension;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Shows the HTML content of a document that is kept in the repository, read only. Links in it
 * open in the web browser.
 */
class InternalDocumentEditor extends UIPopup {

    private static final Logger LOG = Logger.getLogger(InternalDocumentEditor.class.getName());

    InternalDocumentEditor(Services services, String content) {
        super(services.getShell().getShellFrame(), false, true);
        // Null content shows as an empty page.
        JEditorPane pane = new JEditorPane("text/html", content == null ? "" : content);
        pane.setEditable(false);
        // Caret at 0 so the view opens at the top of the document.
        pane.setCaretPosition(0);
        pane.addHyperlinkListener(evt -> {
            // Only clicks act, not hovering; a link whose URL cannot be formed gives null and is
            // ignored.
            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED && evt.getURL() != null) {
                try {
                    Desktop.getDesktop().browse(evt.getURL().toURI());
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Cannot open " + evt.getURL(), ex);
                }
            }
        });
        JScrollPane scroll = new JScrollPane(pane);
        scroll.setPreferredSize(new Dimension(480, 360));
        getContentPane().add(scroll);
        pack();
    }

    @Override
    protected void onConfirm() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected void onHide() {
    }
}
