package se.pelrabex.mt.publish.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.publish.html.editor.theme.ThemeDescriptionPanel;
import se.pelrabex.mt.publish.html.theme.ThemeDescription;
import se.pelrabex.mt.publish.html.theme.ThemePart;

/**
 * The HTML profile's fields and theme editor, without a repository.
 */
class HtmlProfileTest {

    @Test
    void changingFontStyleKeepsUnknownFontNameAndSize() {
        ThemeDescription description = new ThemeDescription(new ThemePart(null)) {
            private final DescriptionFontSetting setting =
                    new DescriptionFontSetting("Normal", "normal", "No Such Font", "normal", "1.25em", Color.BLACK, true);

            @Override
            public DescriptionFontSetting getNormal() {
                return setting;
            }

            @Override
            public DescriptionFontSetting getAnchor() {
                return setting;
            }

            @Override
            public DescriptionFontSetting getAnchorHover() {
                return setting;
            }

            @Override
            public DescriptionFontSetting getHeading1() {
                return setting;
            }

            @Override
            public DescriptionFontSetting getHeading2() {
                return setting;
            }

            @Override
            public DescriptionFontSetting getHeading3() {
                return setting;
            }
        };
        List<JComboBox<?>> boxes = new ArrayList<>();
        comboBoxes(new ThemeDescriptionPanel(description), boxes);

        // The first row's name, style and size.
        boxes.get(1).setSelectedItem("bold");

        assertEquals("bold", description.getNormal().getStyle());
        assertEquals("No Such Font", description.getNormal().getFontName());
        assertEquals("1.25em", description.getNormal().getSize());
    }

    private static void comboBoxes(Container container, List<JComboBox<?>> boxes) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof JComboBox<?> box) {
                boxes.add(box);
            } else if (component instanceof Container child) {
                comboBoxes(child, boxes);
            }
        }
    }
}
