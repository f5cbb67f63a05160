/*
 * One information layout for a single object type. It indexes the fields offered to that type by
 * type id and holds at most one panel layout per HTMLPanel. load fills the panels from "panel"
 * elements and save writes them back, tagging the element with the owner's model-or-symbol flag.
 * copy builds a layout for another type from prototype copies of the fields and from copies of the
 * panels.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;

public class InfoLayout {
    private InfoLayouts layouts;
    private String type;
    /**
     * Keyed by field type id. A later field with an existing id replaces the earlier one but keeps
     * its position. Every panel layout this layout creates is handed this same map.
     */
    private Map<String, HTMLField> allFields = new LinkedHashMap<>();
    private Map<HTMLPanel, InfoPanelLayout> panels = new LinkedHashMap<>();

    public InfoLayout(InfoLayouts layouts, List<HTMLField> availableFields) {
        // "ANY" is only the starting type; load replaces it with the element's type attribute.
        this(layouts, "ANY", availableFields);
    }

    public InfoLayout(InfoLayouts layouts, String type, List<HTMLField> availableFields) {
        this.type = type;
        this.layouts = layouts;
        for (HTMLField field : availableFields) {
            allFields.put(field.getTypeID(), field);
        }
    }

    public List<HTMLField> getAvailableFields() {
        return new ArrayList<>(allFields.values());
    }

    public InfoLayouts getInfoLayouts() {
        return layouts;
    }

    public String getType() {
        return type;
    }

    public InfoPanelLayout getPanelLayout(HTMLPanel panelType) {
        return panels.get(panelType);
    }

    public void load(HTMLProfile htmlProfile, Element layoutElement) {
        // An absent attribute yields "", and that empty type is then written back by save.
        type = layoutElement.getAttribute("type");
        NodeList nl = layoutElement.getElementsByTagName("panel");
        for (int i = 0; i < nl.getLength(); i++) {
            InfoPanelLayout panelLayout = createPanelLayout();
            panelLayout.load(htmlProfile, (Element) nl.item(i));
            // Panels are keyed by their own panel type, so when two panel elements share a type
            // only the later one is kept.
            panels.put(panelLayout.getPanelType(), panelLayout);
        }
    }

    public void save(HTMLProfile htmlProfile, Document doc, Element layoutElement) {
        layoutElement.setAttribute("type", type);
        layoutElement.setAttribute("for", getInfoLayouts().isForModels() ?
                "model" : "symbol");
        for (InfoPanelLayout panel : panels.values()) {
            Element panelElement = doc.createElement("panel");
            layoutElement.appendChild(panelElement);
            panel.save(htmlProfile, doc, panelElement);
        }
    }

    InfoPanelLayout createPanelLayout() {
        return new InfoPanelLayout(this, allFields);
    }

    HTMLField getField(String typeID) {
        return allFields.get(typeID);
    }

    InfoLayout copy(String otherType) {
        List<HTMLField> availableFields = new ArrayList<>();
        for (HTMLField field : allFields.values()) {
            // Fields whose prototype copy is null are not offered to the new type.
            HTMLField copy = field.copyToNewLayoutAsPrototype(otherType);
            if (copy != null) {
                availableFields.add(copy);
            }
        }
        InfoLayout copy = new InfoLayout(layouts, otherType, availableFields);
        for ( Map.Entry<HTMLPanel, InfoPanelLayout> entry : panels.entrySet()) {
            // Each panel is copied with the new layout as its owner, so it works against the new
            // layout's copied fields.
            copy.panels.put(entry.getKey(), entry.getValue().copy(copy));
        }
        return copy;
    }
}
