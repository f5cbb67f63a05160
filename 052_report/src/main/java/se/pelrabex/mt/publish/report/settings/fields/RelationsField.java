/*
 * Report field that lets the user pick which edge types to list and relabel each type's forward
 * and reverse names. The public constructor selects every given type and seeds each type's labels
 * from the type's own names. The setters change the labels and the selection, and saveSettings and
 * loadSetting write them to and read them from XML "setting" elements when ReportField.save and
 * load call them. The translation map's keys are fixed when the field is built, so the label
 * getters and setters work only for those types.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.RelationsEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RelationsField extends ReportField {

    /**
     * Keys of the "entry" elements inside each saved "translation" element; saveSettings writes
     * them and loadSetting reads them back under the same names.
     */
    private static final String TRANSLATION_KEY_EDGE_TYPE = "type";
    private static final String TRANSLATION_KEY_FORWARD = "forward";
    private static final String TRANSLATION_KEY_REVERSE = "reverse";

    private final List<EdgeType> avaliableTypes;
    /**
     * Holds one mutable Translation per type, created in a constructor; no key is added later, so
     * a lookup for any other type returns null.
     */
    private final Map<EdgeType, Translation> translations;
    /**
     * The order of this list is the order in which saveSettings writes the selected IDs.
     */
    private List<EdgeType> selected = new ArrayList<>();

    public RelationsField(List<EdgeType> avaliableTypes) {
        super("symbol-relations", Babel.getInstance().getString("RelationsField.title"));
        // Copies are taken so that later changes to the caller's list do not alter this field.
        this.avaliableTypes = new ArrayList<>(avaliableTypes);
        // By default every available type is selected.
        this.selected = new ArrayList<>(avaliableTypes);
        this.translations = new HashMap<>();

        for (EdgeType type : avaliableTypes) {
            this.translations.put(type, new RelationsField.Translation(type.getForwardName(), type.getReverseName()));
        }
    }

    /**
     * Copies the list, the map and the selection; the map copy is shallow, so its Translation
     * objects are shared with the map passed in.
     */
    private RelationsField(List<EdgeType> avaliableTypes,
            Map<EdgeType, Translation> translations, List<EdgeType> selected) {
        super("symbol-relations", Babel.getInstance().getString("RelationsField.title"));
        this.avaliableTypes = new ArrayList<>(avaliableTypes);
        this.translations = new HashMap<>(translations);
        this.selected = new ArrayList<>(selected);
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("RelationsField.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("RelationsField.description");
    }

    @Override
    public ReportField copyImpl() {
        // The public constructor creates fresh Translation objects, and every label is then copied
        // into them, so relabelling the copy leaves this field's labels unchanged;
        // setSelectedTypes takes its own copy of the selection.
        RelationsField copy = new RelationsField(avaliableTypes);
        for (EdgeType type : this.translations.keySet()) {
            copy.setForwardTranslation(type, getForwardTranslation(type));
            copy.setReverseTranslation(type, getReverseTranslation(type));
        }
        copy.setSelectedTypes(this.selected);
        return copy;
    }

    @Override
    public Icon getTinyIcon() {
    	return new HiDpiIcon( URLS.createURL("icon:t16/graph_connection.png"));
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }

    @Override
    public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
        return new RelationsEditor(iconHelper);
    }

    public List<EdgeType> getAvaliableTypes() {
        return avaliableTypes;
    }

    /**
     * Precondition: type must be one of the types given at construction, otherwise
     * translations.get returns null and this throws NullPointerException; the same holds for the
     * other three label accessors.
     */
    public String getForwardTranslation(EdgeType type) {
        return this.translations.get(type).getForward();
    }

    public String getReverseTranslation(EdgeType type) {
        return this.translations.get(type).getReverse();
    }

    public void setForwardTranslation(EdgeType type, String trans) {
        this.translations.get(type).setForward(trans);
    }

    public void setReverseTranslation(EdgeType type, String trans) {
        this.translations.get(type).setReverse(trans);
    }

    public Icon getIconForType(EdgeType type) {
        return null;
    }

    /**
     * Stores a copy of the given list, while getSelectedTypes returns a read-only view of the live
     * list, so that view shows later changes made by loadSetting.
     */
    public void setSelectedTypes(List<EdgeType> selected) {
        this.selected = new ArrayList<>(selected);
    }

    public List<EdgeType> getSelectedTypes() {
        return Collections.unmodifiableList(this.selected);
    }

    @Override
    protected void loadSetting(Element settingElement) {
        // Settings with any other name fall through the switch and are ignored; ReportField.load
        // has already taken the heading settings.
        switch (settingElement.getAttribute("name")) {
            case "selected-types":
                // The stored selection replaces the current one instead of being added to it.
                this.selected.clear();
                // Example: the text "a:b:" splits to ["a","b"] because split drops trailing empty
                // strings, while empty text gives [""], which the isEmpty check skips and so
                // leaves the selection empty; IDs matching no available type are dropped.
                String[] ids = settingElement.getTextContent().trim().split(":");
                for (String id : ids) {
                    if (!id.isEmpty()) {
                        EdgeType type = getTypeByID(id);
                        if (type != null) {
                            this.selected.add(type);
                        }
                    }
                }
                break;
            case "translations":
                NodeList nl = settingElement.getElementsByTagName("translation");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element translationElem = (Element) nl.item(i);
                    // Entries are collected by their "key" attribute, so a later entry with the
                    // same key replaces an earlier one.
                    Map<String, String> entry = new HashMap<>();
                    NodeList nl2 = translationElem.getElementsByTagName("entry");
                    for (int j = 0; j < nl2.getLength(); j++) {
                        Element e = (Element) nl2.item(j);
                        entry.put(e.getAttribute("key"), e.getTextContent());
                    }

                    String typeID = entry.get(TRANSLATION_KEY_EDGE_TYPE);
                    String forward = entry.get(TRANSLATION_KEY_FORWARD);
                    String reverse = entry.get(TRANSLATION_KEY_REVERSE);

                    // A translation whose type ID matches no key is ignored, and a missing forward
                    // or reverse entry leaves the current label as it is.
                    for (EdgeType type : this.translations.keySet()) {
                        if (type.getID().equals(typeID)) {
                            if (forward != null) {
                                setForwardTranslation(type, forward);
                            }
                            if (reverse != null) {
                                setReverseTranslation(type, reverse);
                            }
                            // Stops at the first type with a matching ID.
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement) {
        Element selectedElem = doc.createElement("setting");
        selectedElem.setAttribute("name", "selected-types");
        StringBuilder sb = new StringBuilder();
        // Every ID is followed by a colon, so types with IDs a and b give "a:b:", which
        // loadSetting splits back into the same two IDs.
        for (EdgeType type : this.selected) {
            sb.append(type.getID()).append(":");
        }
        selectedElem.setTextContent(sb.toString());
        settingsElement.appendChild(selectedElem);

        Element translationsElem = doc.createElement("setting");
        translationsElem.setAttribute("name", "translations");

        // Writes one translation element per type in HashMap iteration order, which is
        // unspecified; loadSetting matches by type ID, so this order has no effect.
        for (EdgeType type : this.translations.keySet()) {
            Element translationElem = doc.createElement("translation");

            Element typeIdEntry = doc.createElement("entry");
            typeIdEntry.setAttribute("key", TRANSLATION_KEY_EDGE_TYPE);
            typeIdEntry.setTextContent(type.getID());
            translationElem.appendChild(typeIdEntry);

            Element forwardEntry = doc.createElement("entry");
            forwardEntry.setAttribute("key", TRANSLATION_KEY_FORWARD);
            forwardEntry.setTextContent(getForwardTranslation(type));
            translationElem.appendChild(forwardEntry);

            Element reverseEntry = doc.createElement("entry");
            reverseEntry.setAttribute("key", TRANSLATION_KEY_REVERSE);
            reverseEntry.setTextContent(getReverseTranslation(type));
            translationElem.appendChild(reverseEntry);

            translationsElem.appendChild(translationElem);
        }

        settingsElement.appendChild(translationsElem);
    }

    /**
     * Linear search over the available types; a null result means no ID matched, and loadSetting
     * then skips that ID.
     */
    private EdgeType getTypeByID(String id) {
        for (EdgeType type : avaliableTypes) {
            if (id.equals(type.getID())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Mutable pair of labels for one edge type; the setters replace the values in place.
     */
    private static class Translation {

        private String forward;
        private String reverse;

        public Translation(String forward, String reverse) {
            this.forward = forward;
            this.reverse = reverse;
        }

        public String getForward() {
            return this.forward;
        }

        public void setForward(String forward) {
            this.forward = forward;
        }

        public String getReverse() {
            return this.reverse;
        }

        public void setReverse(String reverse) {
            this.reverse = reverse;
        }
    }
}
