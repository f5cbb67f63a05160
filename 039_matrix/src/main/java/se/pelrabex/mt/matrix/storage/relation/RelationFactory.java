/*
 * Creates relations from XML start elements and writes them back as "relation" elements with the
 * same attributes, so a saved matrix can be restored. setStore must be called before either
 * direction is used, since both read the current languages and repository from the store. The type
 * attribute selects the subclass. Icons are written once per current language, plus a single
 * "icon" attribute for the default language that also serves as the fallback when reading. Model
 * extensions registered here supply the edge types that RELATIONS elements refer to.
 */
package se.pelrabex.mt.matrix.storage.relation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.matrix.service.NativeMatrixStore;

public class RelationFactory {

    /**
     * Read at call time, including by the list finder handed to CustomRelations, so a later
     * setStore changes what those calls see.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    /**
     * Built in setStore and passed only to RELATIONS relations; the other store-backed relations
     * each get their own instance.
     */
    private NativeMatrixStore nativeStore;

    /**
     * Copy-on-write, so extensions can be added or removed while createRelation streams over them.
     */
    private final List<ModelExtension> modelExtensions = new CopyOnWriteArrayList<>();

    public void setStore(MTStore store) {
        this.store.set(store);
        nativeStore = new NativeMatrixStore(store);
    }

    public void addModelExtension(ModelExtension ext) {
        modelExtensions.add(ext);
    }

    public void removeModelExtension(ModelExtension ext) {
        modelExtensions.remove(ext);
    }

    public Relation createRelation(StartElement element) throws ParseException {
        // The type attribute is required, and its value must be the name of an enum constant.
        RelationType type = RelationType.valueOf(element.getAttributeByName(QName.valueOf("type")).getValue());
        Map<MTLanguage, String> iconURLByLanguage = readIcon(element);
        Attribute defValue = element.getAttributeByName(QName.valueOf("default-icon"));
        // A missing default-icon attribute means the type's default icon is used.
        boolean defaultIcon = defValue != null ? Boolean.parseBoolean(defValue.getValue()) : true;
        switch (type) {
            case CONNECTED_TO:
                return new ConnectedTo(defaultIcon, iconURLByLanguage, new NativeMatrixStore(store.get()));
            case CUSTOM_RELATIONS:
                String listUUID = element.getAttributeByName(QName.valueOf("relativeList")).getValue();
                // When the UUID matches no list, the relation is created with a null list, and its
                // validate then reports a message.
                var foundList = store.get().getCurrentRepository().findList(listUUID);
                MTCachedList list = foundList != null ? store.get().getCurrentRepository().createCachedList(foundList) : null;
                return new CustomRelations(list, defaultIcon, iconURLByLanguage,
                        () -> store.get().getCurrentRepository().findRelativeLists());
            case PARTICIPATES_IN:
                return new ParticipatesIn(defaultIcon, iconURLByLanguage, new NativeMatrixStore(store.get()));
            case RELATIONS:
                String edgeTypeID = element.getAttributeByName(QName.valueOf("edgeType")).getValue();
                // The first matching edge type across all registered extensions wins; no match
                // raises a ParseException.
                EdgeType edgeType = modelExtensions.stream()
                        .flatMap(e -> e.getEdgeTypes().stream())
                        .filter(t -> t.getID().equals(edgeTypeID))
                        .findFirst()
                        .orElseThrow(() -> new ParseException("Unknown edge type: " + edgeTypeID));
                return new Relations(edgeType, defaultIcon, iconURLByLanguage, nativeStore);
            // MAINTAINER, REVIEWER and APPROVER have no subclass here and end up in this branch.
            default:
                throw new RuntimeException("Unknown relation type: " + type);
        }
    }

    public void writeRelation(Relation relation, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("relation");
        // Written as the enum constant name, which is what createRelation parses back with
        // valueOf.
        writer.writeAttribute("type", relation.getType().name());
        writeIcon(relation, writer);
        writer.writeAttribute("default-icon", Boolean.toString(relation.isDefaultIcon()));

        switch (relation.getType()) {
            case CUSTOM_RELATIONS:
                CustomRelations relations = (CustomRelations) relation;
                MTList list = relations.getRelativeList();
                // An empty value stands for a relation that has no list.
                writer.writeAttribute("relativeList", list != null ? list.getUUID() : "");
                break;
            case RELATIONS:
                Relations rel = (Relations) relation;
                EdgeType edgeType = rel.getRelation();
                writer.writeAttribute("edgeType", edgeType != null ? edgeType.getID() : "");
                break;
            default:
        }
        writer.writeEndElement();
    }

    private Map<MTLanguage, String> readIcon(StartElement element) throws ParseException {
        // The plain icon attribute must be present; it fills in every language that lacks its own
        // icon attribute. With two current languages and a language attribute for only one of
        // them, the other language gets this value.
        String oldStyleIcon = element.getAttributeByName(QName.valueOf("icon")).getValue();

        Map<MTLanguage, String> icons = new HashMap<>();
        // Only the store's current languages get an entry, so attributes for any other language
        // are ignored.
        for (var language : store.get().getCurrentLanguages()) {
            QName attrName = getIconLanguageAttributeQName(language);
            Attribute iconByLangAttr = element.getAttributeByName(attrName);
            if (iconByLangAttr != null) {
                icons.put(language, iconByLangAttr.getValue());
            } else {
                icons.put(language, oldStyleIcon);
            }
        }

        return icons;

    }

    private void writeIcon(Relation relation, XMLStreamWriter writer) throws XMLStreamException {
        for (var language : store.get().getCurrentLanguages()) {
            String iconURL = relation.getCustomIconURL(language);
            String attrName = getIconLanguageAttributeName(language);
            // The attribute name is "icon-" followed by the locale's combined ISO code, the same
            // name readIcon looks up.
            writer.writeAttribute(attrName, iconURL != null ? iconURL : "");
        }
        MTLanguage defLang = getDefaultLanguage();
        // The plain attribute carries the default language's icon, so readIcon has a value for
        // languages that have no attribute of their own.
        writer.writeAttribute("icon", relation.getCustomIconURL(defLang) != null ? relation.getCustomIconURL(defLang) : "");
    }

    private String getIconLanguageAttributeName(MTLanguage language) {
        String combinedISO = language.getLocale().getCombinedISOCode();
        return String.format("icon-%s", combinedISO);
    }

    private QName getIconLanguageAttributeQName(MTLanguage language) {
        return QName.valueOf(getIconLanguageAttributeName(language));
    }

    /**
     * Returns the first current language flagged as default, or the store's current language if
     * none is flagged.
     */
    private MTLanguage getDefaultLanguage() {
        for (var language : store.get().getCurrentLanguages()) {
            if (language.isDefaultLanguage()) {
                return language;
            }
        }
        return store.get().getCurrentLanguage();
    }

}
