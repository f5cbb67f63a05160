/*
 * Holds the settings of an update-references step, which are several target paths, a relative URL
 * and two lists of relation ids. load gives the nested targets element to super.load, then
 * collects relation-id texts from custom-relations and model-custom-relations. The target getters
 * pass values through substLegacy. The id getters substitute each text, parse it to a long and
 * leave out any text that does not parse, with a warning.
 */
package se.pelrabex.mt.publish.custom.config.step;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.custom.step.ConfigStepUpdateReferences;

public class ConfigStepUpdateReferencesImpl extends AbstractConfigStep
        implements ConfigStepUpdateReferences {
    
    @XmlElement(name = "models")
    private String models;
    @XmlElement(name = "symbols")
    private String symbols;
    @XmlElement(name = "documents")
    private String documents;
    @XmlElement(name = "lists")
    private String lists;
    @XmlElement(name = "menu-xml")
    private String menuXML;
    @XmlElement(name = "search-index")
    private String searchIndex;
    @XmlElement(name = "copied-docs")
    private String copiedDocs;
    @XmlElement(name = "internal-docs")
    private String internalDocs;
    @XmlElement(name = "target-rel-url")
    private String targetRelURL;
    /**
     * These lists hold the raw relation-id texts in document order; load only appends, so calling
     * it twice keeps the earlier ids as well.
     */
    private List<String> customRelationIds = new ArrayList<String>();
    private List<String> modelCustomRelationIds = new ArrayList<String>();
    
    @Override
    public void load(Element e) {
        // The superclass reads the first targets descendant, not e itself; if there is none,
        // item(0) is null and that null is what super.load receives.
        super.load((Element) e.getElementsByTagName("targets").item(0));
        // Only the first custom-relations element found is read, and every relation-id under it,
        // at any depth, is added.
        NodeList nl = e.getElementsByTagName("custom-relations");
        if (nl.getLength() > 0) {
            Element customRelationsElement = (Element) nl.item(0);
            NodeList list = customRelationsElement.getElementsByTagName("relation-id");
            for (int i = 0; i < list.getLength(); i++) {
                Element relationIdElement = (Element) list.item(i);
                String relationId = relationIdElement.getTextContent();
                this.customRelationIds.add(relationId);
            }
        }
        // These are the same steps for model-custom-relations, and they fill the second list.
        nl = e.getElementsByTagName("model-custom-relations");
        if (nl.getLength() > 0) {
            Element customRelationsElement = (Element) nl.item(0);
            NodeList list = customRelationsElement.getElementsByTagName("relation-id");
            for (int i = 0; i < list.getLength(); i++) {
                Element relationIdElement = (Element) list.item(i);
                String relationId = relationIdElement.getTextContent();
                this.modelCustomRelationIds.add(relationId);
            }
        }
    }
    
    @Override
    public String getModelsTarget() {
        return substLegacy(models);
    }
    
    @Override
    public String getSymbolsTarget() {
        return substLegacy(symbols);
    }
    
    @Override
    public String getDocumentsTarget() {
        return substLegacy(documents);
    }
    
    @Override
    public String getListsTarget() {
        return substLegacy(lists);
    }
    
    @Override
    public String getMenuTarget() {
        return substLegacy(menuXML);
    }
    
    @Override
    public String getSearchIndexTarget() {
        return substLegacy(searchIndex);
    }

    @Override
    public String getCopiedDocsTarget() {
        return substLegacy(copiedDocs);
    }

    @Override
    public String getInternalDocsTarget() {
        return substLegacy(internalDocs);
    }

    @Override
    public List<Long> getCustomRelationIds() {
        List<Long> result = new ArrayList<Long>();
        // Each text is substituted and then parsed, and parseLong does not trim, so " 42 " fails
        // like any non-number. A failing id is logged at WARNING and skipped without stopping the
        // loop, so the texts "12" and "x" give [12].
        for (String element : this.customRelationIds) {
            element = substLegacy(element);
            try {
                result.add(Long.parseLong(element));
            } catch (NumberFormatException ex) {
                // The apostrophes are doubled because java.util.logging formats parameters with
                // MessageFormat, where a single quote would stop {0} from being replaced.
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                        "The custom-relation id ''{0}'' could not be converted to a number", element);
            }
        }
        return result;
    }
    @Override
    public List<Long> getModelCustomRelationIds() {
        // The same parse-and-skip rule applies to the model-level list, and because the warning
        // text is identical the log does not show which list held the bad id.
        List<Long> result = new ArrayList<Long>();
        for (String element : this.modelCustomRelationIds) {
            element = substLegacy(element);
            try {
                result.add(Long.parseLong(element));
            } catch (NumberFormatException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                        "The custom-relation id ''{0}'' could not be converted to a number", element);
            }
        }
        return result;
    }

    @Override
    public String getTargetRelURL() {
        // Unlike the other targets, the relative URL is returned without substLegacy.
        return targetRelURL;
    }

}
