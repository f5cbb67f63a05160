/*
 * A list popup for picking a translation key. Its first row is a localized "new key" prompt,
 * followed by every generated key that is not in excludedKeys. Picking the prompt opens a modal
 * NewTranslationDialog and passes the created key to onChange only if the dialog is confirmed.
 * Picking any other row passes that key directly.
 */
package se.pelrabex.mt.publish.html.editor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.ListModel;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIListPopup;
import se.pelrabex.mt.ui.dialog.UIListPopupRenderer;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TranslationPopup extends UIListPopup<String> {

    /**
     * Icons that mark the prompt row and the key rows.
     */
    private final Icon newIcon = new HiDpiIcon(URLS.createURL("icon:t16/navigate_plus.png"));
    private final Icon translationIcon = new HiDpiIcon(URLS.createURL("icon:t16/messages.png"));

    public TranslationPopup(Window parent, TranslationsPart translations, Set<String> excludedKeys,
            Consumer<String> onChange) {
        super(parent, createListModel(translations, excludedKeys), (index, key) -> {
            // Index 0 is always the prompt, because createListModel inserts it first.
            if (index.intValue() == 0) {
                createNewString(parent, translations, onChange);
            } else {
                onChange.accept(key);
            }
        });
        setCellRenderer(new UIListPopupRenderer<String>() {

            @Override
            public void updateRendererComponent(int index, JLabel label, String value) {
                // Row 0 holds display text rather than a key, so it is shown as is in bold. The
                // other rows show each key's translation.
                if (index == 0) {
                    label.setFont(label.getFont().deriveFont(Font.BOLD));
                    label.setText(value);
                    label.setIcon(newIcon);
                } else {
                    label.setFont(label.getFont().deriveFont(Font.PLAIN));
                    label.setText(translations.getTranslation(value));
                    label.setIcon(translationIcon);
                }
            }
        });
        setPreferredSize(new Dimension(250, 300));
    }

    /**
     * For generated keys [a, b, c] and excluded {b}, the model becomes [prompt, a, c], keeping the
     * generated order.
     */
    private static ListModel<String> createListModel(TranslationsPart translations, Set<String> excludedKeys) {
        DefaultListModel<String> model = new DefaultListModel<>();
        model.addElement(Babel.getInstance().getString("TranslationChooser.newKey"));
        translations.getGeneratedKeys().stream().filter(key -> !excludedKeys.contains(key))
                .forEach(key -> model.addElement(key));
        return model;
    }

    /**
     * The dialog can take a JFrame or JDialog owner, and any other window gets a null owner. If
     * the dialog result is anything other than 1, onChange is not called.
     */
    private static void createNewString(Window parent, TranslationsPart translations, Consumer<String> onChange) {
        NewTranslationDialog dialog = null;
        if (parent instanceof JFrame) {
            dialog = new NewTranslationDialog((JFrame)parent, true, translations);
        } else {
            dialog = new NewTranslationDialog(parent instanceof JDialog ? (JDialog)parent : null, true, translations);
        }
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        if (dialog.getResult() == 1) {
            onChange.accept(dialog.getKey());
        }
    }
}
