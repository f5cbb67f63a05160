/*
 * A combo box of translation keys whose first entry is a localized "new key" prompt, not a key.
 * Choosing that entry opens a modal NewTranslationDialog; on confirm the new key is selected,
 * otherwise the previous item is restored. Choosing a real key calls the abstract keyChanged. The
 * box observes its TranslationsPart and rebuilds its list on each change while keeping the current
 * selection.
 */
package se.pelrabex.mt.publish.html.editor;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.TranslationsPart;

public abstract class TranslationChooser extends JComboBox implements Observer {

    /**
     * Snapshot of the generated keys taken by the latest updateModel call.
     */
    private List<String> keys;
    private TranslationsPart translations;
    /**
     * The item most recently deselected, used to restore the selection after the new-key dialog is
     * cancelled, or during a rebuild while the prompt is selected.
     */
    private Object previousSelected;

    public TranslationChooser(TranslationsPart translations, String initialKey) {
        super();
        this.translations = translations;
        translations.addObserver(this);
        updateModel();
        // The initial key is selected before the item listener is added, so keyChanged is not
        // called for it.
        setSelectedItem(initialKey);
        addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Swing reports a DESELECTED event for the old item before the SELECTED event for
                // the new one, so previousSelected is already set when the prompt branch needs it.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (getSelectedIndex() == 0) {
                        // Requires the chooser to sit in a JDialog; any other window type makes
                        // this cast throw.
                        JDialog parent = (JDialog)SwingUtilities.getWindowAncestor(TranslationChooser.this);
                        NewTranslationDialog dialog = new NewTranslationDialog(parent, true, translations);
                        dialog.setLocationRelativeTo(parent);
                        dialog.setVisible(true);
                        // A result of 1 counts as confirmation. Either setSelectedItem call fires
                        // this listener again, so keyChanged runs for the newly selected key.
                        if (dialog.getResult() == 1) {
                            setSelectedItem(dialog.getKey());
                        } else {
                            setSelectedItem(previousSelected);
                        }
                    } else {
                        keyChanged((String)e.getItem());
                    }
                } else {
                    previousSelected = e.getItem();
                }
            }
        });
        setRenderer(new MyRenderer());
    }

    public abstract void keyChanged(String key);

    @Override
    public void addNotify() {
        super.addNotify();
        // Observing follows the component's display lifetime, and removeNotify detaches it so a
        // removed chooser stops rebuilding.
        translations.addObserver(this);
    }

    @Override
    public void removeNotify() {
        translations.deleteObserver(this);
        super.removeNotify();
    }

    public void setSelectedKey(String key) {
        setSelectedItem(key);
    }

    @Override
    public void setModel(ComboBoxModel aModel) {
        // Skips the reset when the same model instance is passed in again.
        if (aModel != getModel()) {
            super.setModel(aModel);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // When the prompt is selected, the real selection is the item saved in previousSelected.
        Object selected = getSelectedIndex() == 0 ? previousSelected : getSelectedItem();
        updateModel();
        setSelectedItem(selected);
    }

    private void updateModel() {
        keys = translations.getGeneratedKeys();
        DefaultComboBoxModel model = new DefaultComboBoxModel(keys.toArray());
        // The prompt always takes index 0, which the listener relies on to detect a new-key
        // request.
        model.insertElementAt(Babel.getInstance().getString("TranslationChooser.newKey"), 0);
        setModel(model);
    }

    /**
     * Known keys are shown as their translated text in the label's normal font. Any other value,
     * such as the prompt, keeps its raw text and uses the italic derived font.
     */
    private class MyRenderer extends DefaultListCellRenderer {

        private Font normalFont = (new JLabel()).getFont();
        private Font boldFont = normalFont.deriveFont(Font.ITALIC);

        public MyRenderer() {
            super();
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (translations.hasKey((String)value)) {
                label.setFont(normalFont);
                label.setText(translations.getTranslation((String)value));
            } else {
                label.setFont(boldFont);
            }
            return label;
        }
    }
}
