/*
 * A property of an InfoEntity with a title and definition per language, plus a primary-key flag.
 * The two maps keyed by language UUID hold the working values, and the title and definition fields
 * mirror the default language. loadFromXML rebuilds the maps from title and definition elements
 * and fills missing languages from the default language, or from the fields when the XML has no
 * language support. saveToXML always writes the per-language form. Getters and setters without a
 * language argument use the store's current language.
 */
package se.pelrabex.mt.infomodeling.storage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.ParentEntity;
import se.pelrabex.mt.pluginutils.XmlElement;

@ParentEntity(type = InfoEntity.class)
public class EntityProperty extends AbstractEntity
{

  public static final String ENTITY_KEY = "entityProperty";

  /*
   * Default-language values; used for all languages when the stored XML has
   * no language support.
   */

  @XmlElement
  private String title = Babel.getInstance().getString("EntityProperty.new");

  /**
   * The default-language definition starts empty.
   */
  @XmlElement
  private String definition = "";

  @XmlElement
  private boolean primaryKey = false;

  /*
   * Per-language values, keyed by language UUID.
   */
  private final Map<String, String> titles = new HashMap<String, String>();
  private final Map<String, String> definitions = new HashMap<String, String>();

  public EntityProperty(MTStore store, InfoEntity entity)
  {
    super(store, entity, ENTITY_KEY);
    // Each current language starts with the localized placeholder title. The definitions map
    // starts empty, so getDefinition returns "" until a definition is set.
    getStore().getCurrentLanguages().stream().forEach(
        lang -> {
          titles.put(lang.getUUID(), Babel.getInstance().getString("EntityProperty.new"));
        });
  }

  @Override
  public InfoEntity getParent()
  {
    return (InfoEntity) super.getParent();
  }

  public String getDataUUID()
  {
    return getData().getUUID();
  }

  @Override
  protected void loadFromXML(XMLEventReader reader) throws XMLStreamException
  {
    // Both maps are cleared so that entries from an earlier state do not survive a reload.
    titles.clear();
    definitions.clear();
    boolean languageSupport = false;
    // Reads every remaining event; it does not stop at an end element.
    while (reader.hasNext()) {
      XMLEvent evt = reader.nextEvent();
      if (evt.isStartElement()) {
        StartElement start = evt.asStartElement();

        if ("entity-property".equals(start.getName().getLocalPart())) {
          javax.xml.stream.events.Attribute support = start.getAttributeByName(QName.valueOf("language-support"));
          // A missing attribute, or any value other than "true", means the older single-language
          // format.
          languageSupport = support != null && "true".equals(support.getValue());
        }

        if ("title".equals(start.getName().getLocalPart())) {
          // Each title element must carry both lang and value attributes.
          String lang = start.getAttributeByName(QName.valueOf("lang")).getValue();
          String value = start.getAttributeByName(QName.valueOf("value")).getValue();
          titles.put(lang, value);
        }

        else if ("definition".equals(start.getName().getLocalPart())) {
          // Each definition element must carry both lang and value attributes.
          String lang = start.getAttributeByName(QName.valueOf("lang")).getValue();
          String value = start.getAttributeByName(QName.valueOf("value")).getValue();
          definitions.put(lang, value);
        }
      }
    }

    // Older format: every current language gets the title and definition field values, overwriting
    // any per-language entries read above.
    if (!languageSupport) {
      getStore().getCurrentLanguages().forEach(lang -> {
        titles.put(lang.getUUID(), title);
        definitions.put(lang.getUUID(), definition);
      });
    }
    else {
      // Languages with no entry copy the default language's entry, if it has one. For example, if
      // the default has the title "Id" and another language has none, that language gets "Id".
      // Nothing is filled when no language is flagged as default.
      getDefaultLanguage().ifPresent(defLang -> {

        for (MTLanguage lang : (List<MTLanguage>) (List) getStore().getCurrentLanguages()) {
          if (!titles.containsKey(lang.getUUID()) && titles.containsKey(defLang.getUUID())) {
            titles.put(lang.getUUID(), titles.get(defLang.getUUID()));
          }
          if (!definitions.containsKey(lang.getUUID()) && definitions.containsKey(defLang.getUUID())) {
            definitions.put(lang.getUUID(), definitions.get(defLang.getUUID()));
          }
        }
      });
    }
  }

  @Override
  protected void saveToXML(XMLStreamWriter writer) throws XMLStreamException
  {
    writer.writeStartElement("entity-property");
    // Always marks the output as language-aware, so the next load takes the per-language branch.
    writer.writeAttribute("language-support", "true");

    // HashMap iteration order, so the order of the title elements can differ between saves.
    for (Map.Entry<String, String> e : titles.entrySet()) {
      writer.writeStartElement("title");
      writer.writeAttribute("lang", e.getKey());
      writer.writeAttribute("value", e.getValue());
      writer.writeEndElement();
    }

    for (Map.Entry<String, String> e : definitions.entrySet()) {
      writer.writeStartElement("definition");
      writer.writeAttribute("lang", e.getKey());
      writer.writeAttribute("value", e.getValue());
      writer.writeEndElement();
    }

    writer.writeEndElement();
  }

  public String getDefinition()
  {
    return getDefinition(getStore().getCurrentLanguage());
  }

  public String getDefinition(MTLanguageHeader language)
  {
    // A language with no entry yields "" rather than null.
    String result = definitions.get(language.getUUID());
    return result == null ? "" : result;
  }

  public void setDefinition(String definition)
  {
    setDefinition(getStore().getCurrentLanguage(), definition);
  }

  public void setDefinition(MTLanguage lang, String definition)
  {
    // The old value comes from getDefinition, so a missing entry is compared as "".
    updateEdited(getDefinition(lang), definition);
    definitions.put(lang.getUUID(), definition);
    // Keeps the default-language field in step so that the single-language fallback has current
    // values.
    if (lang.isDefaultLanguage()) {
      this.definition = definition;
    }
  }

  public boolean isPrimaryKey()
  {
    return primaryKey;
  }

  public void setPrimaryKey(boolean primaryKey)
  {
    updateEdited(this.primaryKey, primaryKey);
    this.primaryKey = primaryKey;
  }

  public String getTitle()
  {
    return getTitle(getStore().getCurrentLanguage());
  }

  public String getTitle(MTLanguageHeader language)
  {
    String result = titles.get(language.getUUID());
    return result == null ? "" : result;
  }

  public void setTitle(String title)
  {
    setTitle(getStore().getCurrentLanguage(), title);
  }

  public void setTitle(MTLanguage lang, String title)
  {
    updateEdited(getTitle(lang), title);
    titles.put(lang.getUUID(), title);
    // Example: if languages A and B both still hold the placeholder, setTitle(A, "Name") gives
    // both "Name". A language that was already renamed keeps its own title.
    for (MTLanguageHeader l : getStore().getCurrentLanguages()) {
      // Languages still holding the default title take the new one too.
      if (Babel.getInstance().getString("EntityProperty.new").equals(getTitle(l))) {
        titles.put(l.getUUID(), title);
      }
    }

    // Keeps the default-language title field in step with the map.
    if (lang.isDefaultLanguage()) {
      this.title = title;
    }
  }

  public static String replaceTextContent(MTStore store, String content, String fromLang, String toLang)
  {
    // If fromLang is one of the current languages, the result comes from copyLanguageData.
    // Otherwise every lang="fromLang" attribute in the text is renamed to toLang by plain string
    // replacement.
    return store.getCurrentLanguages().stream().filter(
        lang -> lang.getUUID().equals(fromLang)).findAny().map(
            lang -> copyLanguageData(content, fromLang, toLang)).orElseGet(
                () -> content.replace("lang=\"" + fromLang + "\"", "lang=\"" + toLang + "\""));
  }

  private static String copyLanguageData(String content, String fromLang, String toLang)
  {
    return content;
  }

  private Optional<MTLanguage> getDefaultLanguage()
  {
    // Empty when no current language is flagged as default.
    return getStore().getCurrentLanguages().stream().filter(MTLanguageHeader::isDefaultLanguage).findAny();
  }
}
