/*
 * Holds an information entity: per-language definition texts, a parent-entity flag, a link to a
 * relation edge found by UUID, a lazily built table example, and two ordered lists of
 * EntityProperty children. The children are kept as strong relations under the keys
 * informationProperties and factTableProperties. Each constructor passes the plugin data to load,
 * and the XML hooks saveToXML and loadFromXML write and rebuild the definitions and the table
 * example. Definitions are keyed by language UUID. The single definition field mirrors the default
 * language's text and is the fallback when stored XML has no language support.
 */
package se.pelrabex.mt.infomodeling.storage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.EntityFactory;
import se.pelrabex.mt.pluginutils.EntityRoot;
import se.pelrabex.mt.pluginutils.StrongRelation;

/**
 * Entity node. Function both as information entity and
 * as a model "wrapper" for information modeling.
 *
 */
public class InfoEntity extends AbstractEntity implements EntityRoot {

    public static final String ENTITY_KEY = "informationEntity";
    public static final String R_INFORMATION_PROPERTIES = "informationProperties";
    public static final String R_FACT_TABLE_PROPERTIES = "factTableProperties";

    /**
     * Set only by the model and edge constructors; it stays null under the symbol constructor or
     * when no edge UUID matches.
     */
    private MTCompleteEdge relation;
    /**
     * Set only by the symbol constructor.
     */
    private MTSymbol symbol;
    private EntityFactory entityCache;
    private TableExample tableExample;

    /**
     * Serialized single text that setDefinition keeps equal to the default language's definition;
     * loadFromXML copies it into every language when the XML lacks language support.
     */
    @XmlElement
    private String definition;
    @XmlElement
    private boolean parentEntity;
    @XmlElement
    private String relationUUID;

    /**
     * Maps language UUID to definition text; it feeds getDefinition and the definition elements
     * written by saveToXML.
     */
    private final Map<String, String> definitions = new HashMap<>();

    public InfoEntity(MTStore store, MTSymbol symbol, MTPluginData data) {
        super(store, null, ENTITY_KEY);
        this.symbol = symbol;
        load(data);
    }

    public InfoEntity(MTStore store, MTCompleteModel model, MTPluginData data) {
        super(store, null, ENTITY_KEY);
        load(data);
        // Runs after load(data), so it compares against the relationUUID held once loading is
        // done; without a match relation remains null.
        for (MTCompleteEdge edge : model.getEdges()) {
            if (edge.getUUID().equals(relationUUID)) {
                relation = edge;
                break;
            }
        }
    }

    public InfoEntity(MTStore store, MTCompleteEdge relation, MTPluginData data) {
        super(store, null, ENTITY_KEY);
        this.relation = relation;
        this.relationUUID = relation.getUUID();
        load(data);
    }

    public MTCompleteEdge getRelation() {
        return relation;
    }

    public MTSymbol getSymbol() {
        return symbol;
    }

    @Override
    public EntityFactory entityFactory() {
        // Created on the first call and reused, so every caller gets the same factory bound to
        // this entity.
        if (entityCache == null) {
            entityCache = new EntityFactory(this);
        }
        return entityCache;
    }

    public String getDefinition() {
        return getDefinition(getStore().getCurrentLanguage());
    }

    public String getDefinition(MTLanguageHeader language) {
        String result = definitions.get(language.getUUID());
        // A language with no stored entry yields an empty string, never null.
        return result == null ? "" : result;
    }

    public void setDefinition(String definition) {
        // The old value is read before the map is overwritten, so updateEdited can compare the
        // previous and new text.
        updateEdited(getDefinition(), definition);
        definitions.put(getStore().getCurrentLanguage().getUUID(), definition);
        // Only edits made in the default language reach the serialized definition field.
        if (getStore().getCurrentLanguage().isDefaultLanguage()) {
            this.definition = definition;
        }
    }

    public boolean isParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(boolean parentEntity) {
        updateEdited(this.parentEntity, parentEntity);
        this.parentEntity = parentEntity;
    }

    public String getRelationUUID() {
        return relationUUID;
    }

    public void setRelationUUID(String relationUUID) {
        this.relationUUID = relationUUID;
    }

    public TableExample getTableExample() {
        if (tableExample == null) {
            tableExample = new TableExample(this);
        }
        return tableExample;
    }

    @Override
    protected void saveToXML(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("info-entity");
        // Marks the per-language format, so loadFromXML reads the definition elements instead of
        // falling back to the single definition field.
        writer.writeAttribute("language-support", "true");
        // Entries are written in HashMap iteration order, one empty element per language with the
        // text in its value attribute.
        for (Map.Entry<String, String> entry : definitions.entrySet()) {
            writer.writeStartElement("definition");
            writer.writeAttribute("lang", entry.getKey());
            writer.writeAttribute("value", entry.getValue());
            writer.writeEndElement();
        }
        // Always writes a table example, creating an empty one if none was loaded or requested.
        getTableExample().saveToXML(writer);
        writer.writeEndElement();
    }

    @Override
    protected void loadFromXML(XMLEventReader reader) throws XMLStreamException {
        // State is cleared first, so a reload never keeps definitions or a table example from an
        // earlier load.
        tableExample = null;
        definitions.clear();
        boolean languageSupport = false;
        while (reader.hasNext()) {
            XMLEvent evt = reader.nextEvent();
            if (evt.isStartElement()) {
                StartElement start = evt.asStartElement();
                if ("info-entity".equals(start.getName().getLocalPart())) {
                    Attribute langAttr = start.getAttributeByName(QName.valueOf("language-support"));
                    languageSupport = langAttr != null && "true".equals(langAttr.getValue());
                } else if ("table-example".equals(start.getName().getLocalPart())) {
                    tableExample = new TableExample(this);
                    // Hands the same reader to TableExample, which consumes the nested events; the
                    // language flag comes from the enclosing info-entity element, which saveToXML
                    // writes before its children.
                    tableExample.loadFromXML(reader, languageSupport);
                } else if ("definition".equals(start.getName().getLocalPart())) {
                    // Both lang and value attributes must be present; if one is missing,
                    // getAttributeByName returns null and the getValue call fails.
                    String lang = start.getAttributeByName(QName.valueOf("lang")).getValue();
                    String value = start.getAttributeByName(QName.valueOf("value")).getValue();
                    definitions.put(lang, value);
                }
            }
        }
        // Older format: every current language gets the single definition text, or an empty string
        // if that text is null.
        if (!languageSupport) {
            getStore().getCurrentLanguages().forEach(language -> {
                definitions.put(language.getUUID(), definition == null ? "" : definition);
            });
        } else {
            // Fills only languages with no stored definition, copying the default language's text.
            // For example, with default language A and another language B, XML holding only A's
            // text gives B the same text. Nothing is filled if there is no default language or it
            // has no entry.
            getDefaultLanguage().ifPresent(defLang -> {
                for (MTLanguage language : (List<MTLanguage>) (List) getStore().getCurrentLanguages()) {
                    if (!definitions.containsKey(language.getUUID())) {
                        if (definitions.containsKey(defLang.getUUID())) {
                            definitions.put(language.getUUID(), definitions.get(defLang.getUUID()));
                        }
                    }
                }
            });
        }
    }

    /**
     * When fromLang is not among the store's current languages, every lang="fromLang" attribute in
     * the content is rewritten to toLang by plain text replacement.
     */
    public static String replaceTextContent(MTStore store, String content, String fromLang, String toLang) {
        return store.getCurrentLanguages().stream().filter(lang -> lang.getUUID().equals(fromLang)).findAny()
            .map(lang -> copyLanguageData(content, fromLang, toLang))
            .orElseGet(() -> content.replace("lang=\"" + fromLang + "\"", "lang=\"" + toLang + "\""));
    }

    private static String copyLanguageData(String content, String fromLang, String toLang) {
        return content;
    }

    private Optional<MTLanguage> getDefaultLanguage() {
        // findAny returns one of the flagged languages if several are marked default, and an empty
        // Optional if none is.
        return getStore().getCurrentLanguages().stream().filter(MTLanguageHeader::isDefaultLanguage).findAny();
    }

    @StrongRelation(type = EntityProperty.class)
    public List<EntityProperty> getInformationProperties() {
        return findStrongRelations(R_INFORMATION_PROPERTIES, EntityProperty.class);
    }

    /**
     * With addToEntity false, the property is created with this entity as owner but is not in the
     * informationProperties list until addInformationProperty is called.
     */
    public EntityProperty createInformationProperty(boolean addToEntity) {
        EntityProperty property = new EntityProperty(getStore(), this);
        if (addToEntity) {
            addInformationProperty(property);
        }
        return property;
    }

    public void addInformationProperty(EntityProperty property) {
        addStrongRelation(R_INFORMATION_PROPERTIES, property);
    }

    public void removeInformationProperty(EntityProperty property) {
        removeStrongRelation(R_INFORMATION_PROPERTIES, property);
    }

    public void sortInformationProperties(List<EntityProperty> newOrder) {
        sortStrongRelations(R_INFORMATION_PROPERTIES, EntityProperty.class, newOrder);
    }

    /**
     * Checks only the informationProperties list, not fact-table properties, and the HashSet drops
     * the list order.
     */
    public Set<EntityProperty> getPrimaryKeys() {
        Set<EntityProperty> keys = new HashSet<>();
        for (EntityProperty p : getInformationProperties()) {
            if (p.isPrimaryKey()) {
                keys.add(p);
            }
        }
        return keys;
    }

    @StrongRelation(type = EntityProperty.class)
    public List<EntityProperty> getFactTableProperties() {
        return findStrongRelations(R_FACT_TABLE_PROPERTIES, EntityProperty.class);
    }

    /**
     * Same pattern as createInformationProperty, but the property is attached under
     * factTableProperties.
     */
    public EntityProperty createFactTableProperty(boolean addToEntity) {
        EntityProperty property = new EntityProperty(getStore(), this);
        if (addToEntity) {
            addFactTableProperty(property);
        }
        return property;
    }

    public void addFactTableProperty(EntityProperty property) {
        addStrongRelation(R_FACT_TABLE_PROPERTIES, property);
    }

    public void removeFactTableProperty(EntityProperty property) {
        removeStrongRelation(R_FACT_TABLE_PROPERTIES, property);
    }

    public void sortFactTableProperties(List<EntityProperty> newOrder) {
        sortStrongRelations(R_FACT_TABLE_PROPERTIES, EntityProperty.class, newOrder);
    }
}
