/*
 * Shows one check box for each language of the HTML profile, checked when the filter already
 * includes that language. Every check or uncheck recomputes the full list of checked languages and
 * stores it in the filter at once. If a change would leave no language checked, the box is checked
 * again instead, and the filter keeps its previous list.
 */
package se.pelrabex.mt.publish.html.editor.filter;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.profile.filter.FilterPart;

/**
 * Chooses the languages the site is published in. At least one language stays chosen: the last
 * checked box can not be cleared.
 */
public class LanguagesPanel extends JPanel {

    private final FilterPart filter;
    /**
     * Parallel to languages: box i stands for language i, because both follow the order of the
     * profile's languages.
     */
    private final List<JCheckBox> boxes = new ArrayList<>();
    private final List<MTLanguage> languages;

    public LanguagesPanel(FilterPart filter) {
        super(new BorderLayout());
        this.filter = filter;
        this.languages = filter.getHTMLProfile().getLanguages();

        JPanel panel = new JPanel(new VerticalLayout());
        panel.add(new JLabel(Babel.getInstance().getString("LanguagesPanel.description")));
        List<MTLanguage> included = filter.getIncludedLanguages();
        for (MTLanguage language : languages) {
            JCheckBox box = new JCheckBox(language.getTitle(), included.contains(language));
            // Fires on every state change, including the re-check that update performs itself.
            box.addItemListener(e -> update(box));
            boxes.add(box);
            panel.add(box);
        }
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(new JScrollPane(panel), BorderLayout.CENTER);
    }

    private void update(JCheckBox changed) {
        List<MTLanguage> selected = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isSelected()) {
                selected.add(languages.get(i));
            }
        }
        // Re-checking the box fires its listener again; that call finds the single checked
        // language and stores it as the filter's list.
        if (selected.isEmpty()) {
            changed.setSelected(true);
        } else {
            filter.setIncludedLanguages(selected);
        }
    }
}
