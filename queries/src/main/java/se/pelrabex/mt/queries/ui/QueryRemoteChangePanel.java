package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Explains that a change could not be saved because someone else locked or changed the same
 * content, and that the result will be read again.
 */
public class QueryRemoteChangePanel extends JPanel {

    public QueryRemoteChangePanel(MTRemoteChangeException ex) {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Change cause 1 means the content is locked by the other user; anything else means it was
        // changed by them.
        boolean locked = ex.getChangeCause() == 1;
        String user = ex.getUserFullName() != null && !ex.getUserFullName().isBlank()
                ? ex.getUserFullName() : ex.getUserName();
        JLabel title = new JLabel(Babel.getInstance().getString(locked
                ? "QueryRemoteChangePanel.lockedTitle" : "QueryRemoteChangePanel.changedTitle"),
                new HiDpiIcon(URLS.createURL(locked ? "icon:t32/lock.png" : "icon:t32/error.png")),
                SwingConstants.LEADING);
        title.setFont(title.getFont().deriveFont(16f));
        add(title, BorderLayout.NORTH);
        add(new JLabel("<html><p width=\"300\">" + String.format(Babel.getInstance().getString(locked
                ? "QueryRemoteChangePanel.lockedMessage" : "QueryRemoteChangePanel.changedMessage"),
                escape(ex.getDataObjectName()), escape(user)) + "</p></html>"), BorderLayout.CENTER);
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
