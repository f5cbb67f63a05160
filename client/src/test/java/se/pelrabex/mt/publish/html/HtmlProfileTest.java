/*
 * Checks two parts of the HTML profile without a repository. The first test copies an attribute
 * field that was made for one layout and expects the copy to keep the full type list while only
 * that layout's type stays available. The second test changes the font style in the theme editor
 * panel and expects an unknown font name and a size in em to stay as they were. The second test
 * builds the panel over a theme description whose six font getters share one setting, then finds
 * the panel's combo boxes by walking its component tree.
 */
package se.pelrabex.mt.publish.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static se.pelrabex.mt.PartTests.stub;

import java.awt.Color;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.publish.html.editor.theme.ThemeDescriptionPanel;
import se.pelrabex.mt.publish.html.profile.fields.AttributeField;
import se.pelrabex.mt.publish.html.theme.ThemeDescription;
import se.pelrabex.mt.publish.html.theme.ThemePart;

/**
 * The HTML profile's fields and theme editor, without a repository.
 */
class HtmlProfileTest {

    /** An attribute type that symbols of the type may have. */
    private static MTAttributeType attributeType(String uuid, String symbolTypeID) {
        // The map gives the attribute type one connected symbol type, which carries the given ID,
        // so the two types in the test differ only in UUID and symbol type ID.
        SymbolType symbolType = stub(SymbolType.class, Map.of("getID", symbolTypeID));
        return stub(MTAttributeType.class, Map.of("getUUID", uuid, "getDataType", "text",
                "getConnectedSymbolTypes", Map.of(symbolType, 1), "isConnectedToModels", false));
    }

    @Test
    void copyOfLayoutAttributeFieldKeepsAllTypes() {
        MTAttributeType task = attributeType("a", "TASK");
        MTAttributeType event = attributeType("b", "EVENT");
        // The field starts with both types and "a", and is then copied to a layout for "TASK"; the
        // assertions expect that copy to list both types but make only the TASK type available.
        AttributeField taskField = new AttributeField(true, List.of(task, event), "a").copyToNewLayoutAsPrototype("TASK");

        AttributeField copy = (AttributeField) taskField.copy();

        assertEquals(List.of(task, event), copy.getAllTypes());
        assertEquals(List.of(task), copy.getAvailableTypes());
        // The plain copy must still accept a layout for EVENT, whose type now appears only in
        // getAllTypes, and give back a non-null field.
        assertNotNull(copy.copyToNewLayoutAsPrototype("EVENT"));
    }

    @Test
    void changingFontStyleKeepsUnknownFontNameAndSize() {
        // Every getter returns the same setting object, so the change lands in the setting that
        // getNormal reads below, whichever row the second combo box belongs to.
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

        // The style changes to the chosen item, while the unknown font name and the size with its
        // em unit are expected to come back exactly as they were set.
        assertEquals("bold", description.getNormal().getStyle());
        assertEquals("No Such Font", description.getNormal().getFontName());
        assertEquals("1.25em", description.getNormal().getSize());
    }

    /**
     * Collects combo boxes depth first, in component order. A JComboBox is itself a Container, so
     * the JComboBox check must come first; otherwise a box's own child components would be
     * searched and could add boxes.
     */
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
