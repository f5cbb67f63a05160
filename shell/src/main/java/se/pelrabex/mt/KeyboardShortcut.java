package se.pelrabex.mt;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * The keyboard shortcuts of the modelling actions, each with the key of its description in the
 * language bundle.
 */
public enum KeyboardShortcut {
    DESCRIPTIONS(KeyEvent.VK_D, "KeyboardShortcut.descriptions");

    private final int keyCode;
    private final String descriptionKey;

    private KeyboardShortcut(int keyCode, String descriptionKey) {
        this.keyCode = keyCode;
        this.descriptionKey = descriptionKey;
    }

    /**
     * @return the key together with the platform's menu shortcut modifier
     */
    public KeyStroke getKeyStroke() {
        return KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    }

    /**
     * @return the key of the shortcut's description in the language bundle
     */
    public String getDescriptionKey() {
        return descriptionKey;
    }
}
