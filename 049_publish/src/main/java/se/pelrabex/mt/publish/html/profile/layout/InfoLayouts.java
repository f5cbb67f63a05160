/*
 * Keeps the list of information layouts for either models or symbols. That choice is fixed in the
 * constructor, which also fixes the XML tag each layout is stored under. load must run first: it
 * stores the profile that the language getters and the field list depend on, then builds one
 * InfoLayout per matching element with the fields available to its type. addLayout and
 * removeLayout edit the list by type name, and save writes each layout back in list order.
 */
package se.pelrabex.mt.publish.html.profile.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.fields.AttributeField;
import se.pelrabex.mt.publish.html.profile.fields.BreaksDownField;
import se.pelrabex.mt.publish.html.profile.fields.DescriptionField;
import se.pelrabex.mt.publish.html.profile.fields.DocumentsField;
import se.pelrabex.mt.publish.html.profile.fields.ExtensionDocumentField;
import se.pelrabex.mt.publish.html.profile.fields.HTMLField;
import se.pelrabex.mt.publish.html.profile.fields.ListField;
import se.pelrabex.mt.publish.html.profile.fields.ModelCustomRelationField;
import se.pelrabex.mt.publish.html.profile.fields.ModelExtensionField;
import se.pelrabex.mt.publish.html.profile.fields.PropertiesField;
import se.pelrabex.mt.publish.html.profile.fields.RelationsField;
import se.pelrabex.mt.publish.html.profile.fields.ResponsibleForField;
import se.pelrabex.mt.publish.html.profile.fields.RevisionField;
import se.pelrabex.mt.publish.html.profile.fields.SubscribersField;
import se.pelrabex.mt.publish.html.profile.fields.SymbolCustomRelationField;
import se.pelrabex.mt.publish.html.profile.fields.TitleField;
import se.pelrabex.mt.publish.html.profile.fields.TreeField;
import se.pelrabex.mt.publish.html.profile.fields.UsedInField;
import se.pelrabex.mt.publish.html.profile.fields.VertexExtensionField;

public class InfoLayouts {
    private boolean forModels;
    private String tagName;
    private LayoutsPart layoutsPart;
    /**
     * Null until load is called; getLanguages, getCurrentLanguage, getProfile and
     * getAvailableFields all read it.
     */
    private HTMLProfile htmlProfile;
    private List<InfoLayout> layouts = new ArrayList<>();

    public InfoLayouts(LayoutsPart layoutsPart, boolean forModels) {
        this.layoutsPart = layoutsPart;
        this.forModels = forModels;
        this.tagName = forModels ? "model-layout" : "symbol-layout";
    }

    public Collection<MTLanguage> getLanguages() {
        return htmlProfile.getLanguages();
    }

    public MTLanguage getCurrentLanguage() {
        return htmlProfile.getCurrentLanguage();
    }

    public LayoutsPart getLayoutsPart() {
        return layoutsPart;
    }

    public List<InfoLayout> getLayouts() {
        // Read-only view of the list; changes go through addLayout and removeLayout.
        return Collections.unmodifiableList(layouts);
    }

    HTMLProfile getProfile() {
        return htmlProfile;
    }

    public boolean isForModels() {
        return forModels;
    }

    /**
     * Types must be unique. A second layout for the same type is refused with
     * IllegalStateException, and the list is left unchanged. The new layout starts as a copy of
     * copyFrom with its fields re-created for the new type, and it is appended at the end.
     */
    public InfoLayout addLayout(String type, InfoLayout copyFrom) {
        for (InfoLayout layout : layouts) {
            if (layout.getType().equals(type)) {
                throw new IllegalStateException("There is already a layout for this object type: " + type);
            }
        }
        InfoLayout newLayout = copyFrom.copy(type);
        layouts.add(newLayout);
        return newLayout;
    }

    public void removeLayout(String type) {
        // Removing "ANY" is refused with IllegalArgumentException. A type with no layout is
        // ignored, and only the first layout of a matching type is removed.
        if (type.equals("ANY")) {
            throw new IllegalArgumentException("Cannot remove the 'ANY' layout");
        }
        Iterator<InfoLayout> it = layouts.iterator();
        while (it.hasNext()) {
            if (it.next().getType().equals(type)) {
                it.remove();
                return;
            }
        }
    }

    public void load(HTMLProfile htmlProfile, Element layoutsElement) {
        // Set before the loop, because getAvailableFields reads the profile's types, relations,
        // lists and context.
        this.htmlProfile = htmlProfile;
        // getElementsByTagName matches descendants at any depth, not only direct children.
        NodeList nl = layoutsElement.getElementsByTagName(tagName);
        for (int i = 0; i < nl.getLength(); i++) {
            Element elem = (Element) nl.item(i);
            String type = elem.getAttribute("type");
            // The type attribute selects the available fields here. The layout itself starts as
            // "ANY" and takes on the same type when it loads the element. Layouts loaded here skip
            // the duplicate-type check that addLayout applies.
            InfoLayout layout = new InfoLayout(this, getAvailableFields(type));
            layout.load(htmlProfile, elem);
            layouts.add(layout);
        }
    }

    /**
     * Writes one tagName element per layout, in list order. Each layout adds its own type and
     * "for" attributes.
     */
    public void save(HTMLProfile htmlProfile, Document doc, Element layoutsElement) {
        for (InfoLayout layout : layouts) {
            Element layoutElement = doc.createElement(tagName);
            layoutsElement.appendChild(layoutElement);
            layout.save(htmlProfile, doc, layoutElement);
        }
    }

    /**
     * Builds fresh field objects in a fixed order, separately for models and symbols. That order
     * becomes the order of the layout's available fields. Description and attribute fields are
     * added only when their filtered attribute types are non-empty. Custom-relation and list
     * fields are added only when the profile has any. One extension field is added per document
     * service and per field provider in the context.
     */
    private List<HTMLField> getAvailableFields(String type) {
        List<HTMLField> fields = new ArrayList<>();
        if (forModels) {
            fields.add(new TitleField(true));
            fields.add(new PropertiesField());
            fields.add(new TreeField());
            fields.add(new DocumentsField(true));
            fields.add(new SubscribersField());

            // The flag passed to DescriptionField and AttributeField is false on the model side
            // and true on the symbol side.
            List<MTAttributeType> types = DescriptionField.filter(htmlProfile.getDescriptionTypes(),
                    htmlProfile.getAttributeDataTypes());
            if (!types.isEmpty()) {
                fields.add(new DescriptionField(false, types));
            }
            types = AttributeField.filter(htmlProfile.getDescriptionTypes(),
                    htmlProfile.getAttributeDataTypes(), htmlProfile.getContext().getAttributeWebWidgets());
            if (!types.isEmpty()) {
                fields.add(new AttributeField(false, types));
            }

            if (!htmlProfile.getModelCustomRelations().isEmpty()) {
                fields.add(new ModelCustomRelationField(htmlProfile.getModelCustomRelations()));
            }
            if (!htmlProfile.getStaticLists().isEmpty()) {
                fields.add(new ListField(htmlProfile.getStaticLists()));
            }

            // Revision and subscriber fields are offered only to model layouts. Symbol layouts get
            // breakdown, used-in, relations and responsible-for fields instead.
            fields.add(new RevisionField());

            for (DocumentService docService : htmlProfile.getContext().getDocumentServices()) {
                fields.add(new ExtensionDocumentField(docService));
            }

            for (ModelFieldProvider provider : htmlProfile.getContext().getModelFieldProviders()) {
                fields.add(new ModelExtensionField(provider, getLanguages(), getCurrentLanguage()));
            }
        } else {
            fields.add(new TitleField(false));
            fields.add(new PropertiesField());
            fields.add(new TreeField());
            fields.add(new BreaksDownField());
            fields.add(new DocumentsField(false));

            List<MTAttributeType> types = DescriptionField.filter(htmlProfile.getDescriptionTypes(),
                    htmlProfile.getAttributeDataTypes());
            if (!types.isEmpty()) {
                fields.add(new DescriptionField(true, types));
            }
            types = AttributeField.filter(htmlProfile.getDescriptionTypes(),
                    htmlProfile.getAttributeDataTypes(), htmlProfile.getContext().getAttributeWebWidgets());
            if (!types.isEmpty()) {
                fields.add(new AttributeField(true, types));
            }

            fields.add(new UsedInField());
            fields.add(new RelationsField());
            if (!htmlProfile.getSymbolCustomRelations().isEmpty()) {
                // This is the only field given the layout type, and only for symbol layouts.
                fields.add(new SymbolCustomRelationField(htmlProfile.getSymbolCustomRelations(), type));
            }
            if (!htmlProfile.getStaticLists().isEmpty()) {
                fields.add(new ListField(htmlProfile.getStaticLists()));
            }

            fields.add(new ResponsibleForField());

            for (DocumentService docService : htmlProfile.getContext().getDocumentServices()) {
                fields.add(new ExtensionDocumentField(docService));
            }

            for (VertexFieldProvider provider : htmlProfile.getContext().getVertexFieldProviders()) {
                fields.add(new VertexExtensionField(provider, getLanguages(), getCurrentLanguage()));
            }
        }
        return fields;
    }
}
