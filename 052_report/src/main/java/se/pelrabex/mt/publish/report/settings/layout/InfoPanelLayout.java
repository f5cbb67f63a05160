/*
 * Holds the ordered selection of fields a layout shows and converts it to and from XML content
 * elements. load rebuilds each field from the element's type string in one of three ways: a known
 * prefix followed by an ID, a matching vertex field provider, or a copy of the same-typed entry in
 * the shared map of available fields. The field then reads its settings child. save writes each
 * field back with its type ID and a settings child.
 */
package se.pelrabex.mt.publish.report.settings.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.settings.fields.DescriptionField;
import se.pelrabex.mt.publish.report.settings.fields.ListField;
import se.pelrabex.mt.publish.report.settings.fields.ModelCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.fields.SymbolCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.VertexExtensionField;

public class InfoPanelLayout {

    /**
     * Shared by reference with the owning InfoLayout and keyed by type ID. Its entries are
     * templates that load copies rather than selects directly.
     */
    private Map<String, ReportField> allFields;
    private final StoreHelper storeHelper;
    private final Collection<VertexFieldProvider> vertexFieldProviders;
    private final List<ReportField> selectedFields = new ArrayList<ReportField>();

    public InfoPanelLayout(Map<String, ReportField> allFields, StoreHelper storeHelper, Collection<VertexFieldProvider> vfps) {
        this.storeHelper = storeHelper;
        this.allFields = allFields;
        this.vertexFieldProviders = vfps;
    }

    public List<ReportField> getAvailableFields() {
        return new ArrayList<ReportField>(allFields.values());
    }

    public List<ReportField> getContent() {
        // Returns the live list, so callers edit the selection by changing it directly; its order
        // is the save order.
        return this.selectedFields;
    }

    public void load(Element panelElement) {
        // Clearing first makes load replace the selection rather than append to it.
        this.selectedFields.clear();
        this.selectedFields.addAll(loadContent(panelElement));
    }

    public void save(Document doc, Element panelElement) {
        saveContent(doc, panelElement, selectedFields);
    }

    private List<ReportField> loadContent(Element parentElement) {
        List<ReportField> list = new ArrayList<ReportField>();
        // Content elements are matched at any depth below the given element, in document order,
        // which becomes the selection order.
        NodeList nl = parentElement.getElementsByTagName("content");
        for (int i=0; i<nl.getLength(); i++) {
            ReportField field = null;
            String type = ((Element)nl.item(i)).getAttribute("type");
            // Prefixed types are tested before the map lookup, so they never reach it. The text
            // after the prefix is the ID: "static-list-42" gives idString "42" and a ListField for
            // ID 42. Non-numeric text makes new Long throw NumberFormatException, which leaves
            // load after the selection was already cleared.
            if (type.startsWith("symbol-custom-relation-")) {
                List<MTList> relations = storeHelper.getSymbolCustomRelations();
                String idString = type.substring("symbol-custom-relation-".length());
                list.add(field = new SymbolCustomRelationField(relations, new Long(idString).longValue()));
            } else if (type.startsWith("model-custom-relation-")) {
                List<MTList> relations = storeHelper.getModelCustomRelations();
                String idString = type.substring("model-custom-relation-".length());
                list.add(field = new ModelCustomRelationField(relations, new Long(idString).longValue()));
            } else if (type.startsWith("static-list-")) {
                List<PublishListProvider.PublishedList> staticLists = storeHelper.getStaticLists();
                String idString = type.substring("static-list-".length());
                list.add(field = new ListField(staticLists, new Long(idString).longValue()));
            } else if (type.startsWith("model-descriptions-")) {
                List<MTAttributeTypeHeader> types = storeHelper.getDescriptionTypes();
                String uuid = type.substring("model-descriptions-".length());
                list.add(field = new DescriptionField(false, types, uuid));
            } else if (type.startsWith("symbol-descriptions-")) {
                List<MTAttributeTypeHeader> types = storeHelper.getDescriptionTypes();
                String uuid = type.substring("symbol-descriptions-".length());
                list.add(field = new DescriptionField(true, types, uuid));
            } else if (type.startsWith("vertex-field-")) {
                // The first provider whose ID equals the text after the prefix is used. If none
                // matches, nothing is added and field stays null.
                String providerID = type.substring("vertex-field-".length());
                for (VertexFieldProvider provider : vertexFieldProviders) {
                    if (provider.getProviderID().equals(providerID)) {
                        list.add(field = new VertexExtensionField(provider));
                        break;
                    }
                }
            } else if (allFields.containsKey(type)) {
                list.add(field = allFields.get(type).copy());
            }
            NodeList settings = ((Element)nl.item(i)).getElementsByTagName("settings");
            // Only the first settings element is read, and only when a field was created.
            if (field != null && settings.getLength() > 0) {
                field.load((Element)settings.item(0));
            }
        }
        return list;
    }

    private void saveContent(Document doc, Element parentElement, List<ReportField> fields) {
        for (ReportField field : fields) {
            Element contentElement = doc.createElement("content");
            parentElement.appendChild(contentElement);
            // loadContent later decides how to rebuild the field from this type ID.
            contentElement.setAttribute("type", field.getTypeID());

            Element settingsElement = doc.createElement("settings");
            // A settings element is always written, even if the field stores nothing in it.
            contentElement.appendChild(settingsElement);
            field.save(doc, settingsElement);
        }
    }

    /**
     * Each selected field is kept when the copy has an available field with the same type ID, and
     * fields with no match are dropped. The selected entries are separate copies of this panel's
     * fields, as with load.
     */
    InfoPanelLayout copy(InfoLayout layoutCopy) {
        InfoPanelLayout copy = layoutCopy.createPanelLayout();
        List<ReportField> fields = new ArrayList<ReportField>();
        for (ReportField field : selectedFields) {
            // The lookup only checks that the target layout offers this type ID. The entry added
            // is a copy of this panel's own field, not the target's available instance.
            ReportField fieldCopy = layoutCopy.getField(field.getTypeID());
            if (fieldCopy != null) {
                fields.add(field.copy());
            }
        }
        copy.selectedFields.addAll(fields);
        return copy;
    }
}
