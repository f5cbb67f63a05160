/*
 * Shows one radio button for each given language, all in one button group. A choice is written
 * straight into the shared filter and then reported to the change listener. The language the
 * filter held at construction is kept, so isChanged can compare the filter against it.
 */
package se.pelrabex.mt.publish.report.editor.filter;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.settings.filter.FilterPart;

/**
 * Chooses the language the report is written in. The choice goes to the filter at once.
 */
public class LanguagePanel extends JPanel {

    private final MTLanguage initialLanguage;
    private final FilterPart filter;

    public LanguagePanel(FilterPart filter, List<MTLanguage> languages, IconHelper iconHelper,
            ChangeListener changeListener) {
        super(new BorderLayout());
        this.filter = filter;
        this.initialLanguage = filter.getLanguage();

        JPanel panel = new JPanel(new VerticalLayout());
        ButtonGroup group = new ButtonGroup();
        for (MTLanguage language : languages) {
            // Only the button whose language equals the filter's language starts selected. With a
            // null filter language, no button does.
            JRadioButton button = new JRadioButton(language.getTitle(),
                    language.equals(initialLanguage));
            // An item listener fires on deselection as well as selection. The isSelected check
            // ignores the button being turned off, so each choice updates the filter and notifies
            // only once. The initial selection is set before the listener is added, so it fires
            // nothing.
            button.addItemListener(e -> {
                if (button.isSelected()) {
                    filter.setLanguage(language);
                    changeListener.stateChanged(new ChangeEvent(this));
                }
            });
            group.add(button);
            panel.add(button);
        }
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(new JScrollPane(panel), BorderLayout.CENTER);
    }

    public boolean isChanged() {
        MTLanguage current = filter.getLanguage();
        // A null current language counts as changed only when the initial language was not null.
        return current == null ? initialLanguage != null : !current.equals(initialLanguage);
    }
}
