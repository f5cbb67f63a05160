/*
 * Builds one check box for each given language, ticked when the model already shows that language.
 * The default language's box is always ticked and disabled. After the user is done, callers read
 * isEdited to see whether anything was changed and getLanguages for the ticked languages.
 */
package se.pelrabex.mt.queries.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.queries.ui.models.TranslationModel;

/**
 * Check boxes for the languages shown in the translation view. The default language cannot be
 * hidden.
 */
public class TranslationColumnFilter extends JPanel {

    /**
     * A LinkedHashMap keeps the languages in the order given, which is the order getLanguages
     * returns.
     */
    private final Map<MTLanguage, JCheckBox> boxes = new LinkedHashMap<>();
    private boolean edited;

    public TranslationColumnFilter(List<MTLanguage> languages, TranslationModel<?, ?> model) {
        super(new VerticalLayout(2));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JLabel title = new JLabel(Babel.getInstance().getString("TranslationColumnFilter.title"));
        title.setFont(title.getFont().deriveFont(14f));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        add(title);
        List<MTLanguage> shown = model.getLanguages();
        for (MTLanguage language : languages) {
            JCheckBox box = new JCheckBox(language.getTitle(),
                    shown.contains(language) || language.isDefaultLanguage());
            box.setEnabled(!language.isDefaultLanguage());
            // Any click sets the flag, even one that ticks a box back to where it was.
            box.addActionListener(evt -> edited = true);
            add(box);
            boxes.put(language, box);
        }
    }

    /**
     * @return whether the user changed the choice
     */
    public boolean isEdited() {
        return edited;
    }

    /**
     * @return the ticked languages, in the order given
     */
    public List<MTLanguage> getLanguages() {
        List<MTLanguage> result = new ArrayList<>();
        boxes.forEach((language, box) -> {
            // The disabled default box is always ticked, so the default language is always in the
            // result.
            if (box.isSelected()) {
                result.add(language);
            }
        });
        return result;
    }
}
