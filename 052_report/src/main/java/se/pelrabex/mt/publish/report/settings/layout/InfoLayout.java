/*
 * Pairs a layout type with the fields it may show and the panel of fields actually chosen. The
 * available fields are indexed by type ID in insertion order, and that same map is handed to each
 * panel this object creates, so panel lookups see exactly this layout's fields. copy builds a
 * separate layout for another type from fresh copies of the fields and the current selection.
 */
package se.pelrabex.mt.publish.report.settings.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;

public class InfoLayout {

    private final InfoLayouts layouts;
    private String type;
    private final Map<String, ReportField> allFields = new LinkedHashMap<String, ReportField>();
    private InfoPanelLayout panelLayout;
    private final StoreHelper storeHelper;
    private final Collection<VertexFieldProvider> vfps;

    public InfoLayout(
            InfoLayouts layouts,
            String type,
            List<ReportField> availableFields,
            StoreHelper storeHelper,
            Collection<VertexFieldProvider> vfps) {
        this.type = type;
        this.layouts = layouts;
        this.storeHelper = storeHelper;
        this.vfps = vfps;
        // A later field whose type ID is already present replaces the earlier value but keeps the
        // earlier key's position in the map.
        for (ReportField field : availableFields) {
            this.allFields.put(field.getTypeID(), field);
        }
    }

    public List<ReportField> getAvailableFields() {
        return new ArrayList<ReportField>(allFields.values());
    }

    public String getType() {
        return type;
    }

    public InfoPanelLayout getPanelLayout() {
        return panelLayout;
    }

    public void load(Element layoutElement) {
        // The type stored in the element replaces the one given to the constructor. The panel is
        // created only here or in copy, so panelLayout is null until one of them has run, and save
        // and copy need that first.
        this.type = layoutElement.getAttribute("type");
        this.panelLayout = createPanelLayout();
        panelLayout.load(layoutElement);
    }

    public void save(Document doc, Element layoutElement) {
        layoutElement.setAttribute("type", type);
        panelLayout.save(doc, layoutElement);
    }

    InfoPanelLayout createPanelLayout() {
        return new InfoPanelLayout(allFields, storeHelper, vfps);
    }

    ReportField getField(String typeID) {
        return allFields.get(typeID);
    }

    InfoLayout copy(String otherType) {
        List<ReportField> availableFields = new ArrayList<ReportField>();
        for (ReportField field : allFields.values()) {
            availableFields.add(field.copy());
        }
        InfoLayout copy = new InfoLayout(layouts, otherType, availableFields, storeHelper, vfps);
        copy.panelLayout = panelLayout.copy(copy);
        return copy;
    }
}
