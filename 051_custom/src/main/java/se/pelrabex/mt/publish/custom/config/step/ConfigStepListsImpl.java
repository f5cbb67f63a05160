/*
 * Configures list output. A target, a relative URL, three prefix flags and PDF and XLS switches
 * come from same-named child elements through the base loader, and load then adds the set of list
 * ids. Only getTarget substitutes variables and so needs init; the other getters return the loaded
 * values.
 */
package se.pelrabex.mt.publish.custom.config.step;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.custom.step.ConfigStepLists;

public class ConfigStepListsImpl extends AbstractConfigStep implements ConfigStepLists {
    @XmlElement(name = "target")
    private String target;
    @XmlElement(name = "show-model-prefix")
    private boolean showModelPrefix = true;
    @XmlElement(name = "show-object-prefix")
    private boolean showObjectPrefix = true;
    @XmlElement(name = "show-document-prefix")
    private boolean showDocumentPrefix = true;
    @XmlElement(name = "target-rel-url")
    private String targetRelURL;
    @XmlElement(name = "generate-pdf")
    private boolean generatePDF = false;
    @XmlElement(name = "generate-xls")
    private boolean generateXLS = false;
    @XmlElement(name = "expand-xls")
    private boolean expandXLS = false;

    /**
     * Null until load or setLists runs; getLists depends on one of them having been called.
     */
    private Set<Long> lists;

    @Override
    public void load(Element element) {
        super.load(element);

        // A new set is created on every load, so reloading replaces earlier ids instead of merging
        // them.
        lists = new HashSet<>();

        // Matches list-id elements at any depth below the step; duplicate ids collapse to one
        // entry.
        NodeList nl = element.getElementsByTagName("list-id");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element)nl.item(i);
            // The text must be a bare decimal long: 42 works, but 42 with surrounding spaces or
            // letters throws NumberFormatException.
            lists.add(new Long(e.getTextContent()));
        }
    }

    @Override
    public String getTarget() {
        return substLegacy(target);
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public Set<Long> getLists() {
        // A read-only view of the current set; setLists replaces the field, so a view taken
        // earlier keeps showing the old set.
        return Collections.unmodifiableSet(lists);
    }

    public void setLists(Set<Long> lists) {
        this.lists = new HashSet<>(lists);
    }

    public boolean isShowModelPrefix() {
        return showModelPrefix;
    }

    public boolean isShowObjectPrefix() {
        return showObjectPrefix;
    }

    public boolean isShowDocumentPrefix() {
        return showDocumentPrefix;
    }

    @Override
    public String getTargetRelURL() {
        return targetRelURL;
    }

    @Override
    public boolean isGeneratePDF() {
        return generatePDF;
    }

    @Override
    public boolean isGenerateXLS() {
        return generateXLS;
    }

    @Override
    public boolean isExpandXLS() {
        return expandXLS;
    }
}
