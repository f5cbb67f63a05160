/*
 * Lays an editor component out in a row with a clickable delete icon, two pixels apart; clicking
 * the icon runs the given remover while the panel is enabled, and the panel passes its tooltip and
 * enabled state on to the editor.
 */
package se.pelrabex.mt.queries.builders.filters.editors;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A filter editor with a small remove button after it, which runs the remover when clicked.
 */
public class RemovableFilterEditor extends JPanel {

    private final JComponent editor;

    public RemovableFilterEditor(JComponent editor, Runnable remover) {
        super(new HorizontalLayout(2));
        this.editor = editor;
        setOpaque(false);
        add(editor);
        JLabel remove = new JLabel(new HiDpiIcon(URLS.createURL("icon:t16/delete.png")));
        remove.setToolTipText(Babel.getInstance().getString("RemovableFilterEditor.remove"));
        remove.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        remove.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        remove.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The label itself is never disabled, so this check is what stops a disabled panel
                // from running the remover.
                if (RemovableFilterEditor.this.isEnabled()) {
                    remover.run();
                }
            }
        });
        add(remove);
    }

    @Override
    public void setToolTipText(String text) {
        // The tooltip goes only to the editor; the panel keeps none, and the remove icon keeps its
        // own.
        editor.setToolTipText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editor.setEnabled(enabled);
    }
}
