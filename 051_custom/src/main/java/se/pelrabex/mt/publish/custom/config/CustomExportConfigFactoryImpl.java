/*
 * Concrete factory that hands out fresh, empty implementation objects for the config tree: the
 * root config, settings, content filters and selections, layers, every step kind, and the menu
 * item classes nested in ConfigStepMenuImpl. Each create method builds a new instance per call and
 * the class holds no state, so callers own what they get and fill it in afterwards. Build methods
 * receive this factory and also use findChild and findChildren to walk direct element children by
 * name. ConfigStepFactory reaches the step creators reflectively through the
 * CustomPublishConfigFactory interface and invokes them on this object.
 */
package se.pelrabex.mt.publish.custom.config;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.custom.CustomPublishConfigFactory;
import se.pelrabex.extensions.publish.custom.step.ConfigStepCopyDocuments;
import se.pelrabex.extensions.publish.custom.step.ConfigStepExport;
import se.pelrabex.extensions.publish.custom.step.ConfigStepFilter;
import se.pelrabex.extensions.publish.custom.step.ConfigStepLookup;
import se.pelrabex.extensions.publish.custom.step.ConfigStepMenu;
import se.pelrabex.extensions.publish.custom.step.ConfigStepReport;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentAlwaysIncludeImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentFilterCategoriesImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentFilterLockedRevisionsImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentFilterStatusesImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentLayersImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentSelectionAllImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentSelectionListImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentSelectionNamedQueryImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentSelectionNoneImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigContentSelectionSubsetImpl;
import se.pelrabex.mt.publish.custom.config.settings.ConfigSettingsImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepChooseModelImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepCommandImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepCopyDocumentsImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepDocumentsImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepExportImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepFilterImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepIndexImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepLatestChangesImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepListsImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepLookupImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepMenuImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepModelsImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepMoveImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepNewRevisionsImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepRemoveImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepRenderJSImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepRenderPNGImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepReportImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepSearchIndexImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepSymbolsImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepTransformImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepTreeImpl;
import se.pelrabex.mt.publish.custom.config.step.ConfigStepUpdateReferencesImpl;

public class CustomExportConfigFactoryImpl implements CustomPublishConfigFactory {

    /**
     * ConfigParser calls this, then calls build on the result with this same factory.
     */
    @Override
    public CustomExportConfigImpl createConfig() {
        return new CustomExportConfigImpl();
    }

    /**
     * Returned empty; CustomExportConfigImpl.build fills it from the first settings element.
     */
    @Override
    public ConfigSettingsImpl createSettings()  {
        return new ConfigSettingsImpl();
    }

    /**
     * The filter, always-include and selection creators below only instantiate. No configuration
     * happens in the factory, so any state comes from whoever receives the object.
     */
    @Override
    public ConfigContentFilterCategoriesImpl createFilterCategories() {
        return new ConfigContentFilterCategoriesImpl();
    }

    @Override
    public ConfigContentFilterLockedRevisionsImpl createFilterLockedRevisions() {
        return new ConfigContentFilterLockedRevisionsImpl();
    }

    @Override
    public ConfigContentFilterStatusesImpl createFilterStatuses() {
        return new ConfigContentFilterStatusesImpl();
    }

    @Override
    public ConfigContentAlwaysIncludeImpl createAlwaysInclude() {
        return new ConfigContentAlwaysIncludeImpl();
    }

    /**
     * Each selection kind has its own creator, so the caller decides which kind applies and the
     * factory never inspects XML.
     */
    @Override
    public ConfigContentSelectionAllImpl createSelectionAll() {
        return new ConfigContentSelectionAllImpl();
    }

    @Override
    public ConfigContentSelectionListImpl createSelectionList() {
        return new ConfigContentSelectionListImpl();
    }

    @Override
    public ConfigContentSelectionNoneImpl createSelectionNone() {
        return new ConfigContentSelectionNoneImpl();
    }

    @Override
    public ConfigContentSelectionSubsetImpl createSelectionSubset() {
        return new ConfigContentSelectionSubsetImpl();
    }

    @Override
    public ConfigContentSelectionNamedQueryImpl createSelectionNamedQuery() {
        return new ConfigContentSelectionNamedQueryImpl();
    }

    /**
     * Scans only direct children, skips text and comment nodes, and returns the first element
     * whose node name equals tagName, or null if there is none. With the namespace-aware parser
     * the node name is the qualified name, so a prefix must match too. For example, parent a with
     * children b, text, b returns the first b.
     */
    public Element findChild(Element parent, String tagName) {
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) nl.item(i);
                if (element.getNodeName().equals(tagName)) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Same matching as findChild, but collects every match in document order. It returns an empty
     * list, never null, when nothing matches. Unlike getElementsByTagName, it does not descend
     * into grandchildren.
     */
    public List<Element> findChildren(Element parent, String tagName) {
        List<Element> result = new ArrayList<Element>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) nl.item(i);
                if (element.getNodeName().equals(tagName)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * Layers get a fresh object per call like the other content parts.
     */
    @Override
    public ConfigContentLayersImpl createLayers() {
        return new ConfigContentLayersImpl();
    }

    /**
     * Each step creator returns a new, unloaded step; ConfigStepFactory calls load(element) on it
     * right after invoking the creator.
     */
    @Override
    public ConfigStepChooseModelImpl createStepChooseModel() {
        return new ConfigStepChooseModelImpl();
    }

    @Override
    public ConfigStepCommandImpl createStepCommand() {
        return new ConfigStepCommandImpl();
    }

    /**
     * The step creators here must return AbstractConfigStep subclasses, or ConfigStepFactory
     * rejects the result with a RuntimeException.
     */
    @Override
    public ConfigStepDocumentsImpl createStepDocuments() {
        return new ConfigStepDocumentsImpl();
    }

    @Override
    public ConfigStepIndexImpl createStepIndex() {
        return new ConfigStepIndexImpl();
    }

    @Override
    public ConfigStepLatestChangesImpl createStepLatestChanges() {
        return new ConfigStepLatestChangesImpl();
    }

    @Override
    public ConfigStepListsImpl createStepLists() {
        return new ConfigStepListsImpl();
    }

    @Override
    public ConfigStepMenuImpl createStepMenu() {
        return new ConfigStepMenuImpl();
    }

    @Override
    public ConfigStepModelsImpl createStepModels() {
        return new ConfigStepModelsImpl();
    }

    @Override
    public ConfigStepNewRevisionsImpl createStepNewRevisions() {
        return new ConfigStepNewRevisionsImpl();
    }

    @Override
    public ConfigStepRemoveImpl createStepRemove() {
        return new ConfigStepRemoveImpl();
    }

    @Override
    public ConfigStepMoveImpl createStepMove() {
        return new ConfigStepMoveImpl();
    }

    @Override
    public ConfigStepRenderJSImpl createStepRenderJS() {
        return new ConfigStepRenderJSImpl();
    }

    @Override
    public ConfigStepRenderPNGImpl createStepRenderPNG() {
        return new ConfigStepRenderPNGImpl();
    }

    /**
     * Tag lookup uses the return type declared on CustomPublishConfigFactory, so changing the
     * declared return type here does not change which tag maps to this method.
     */
    public ConfigStepReport createStepReport() {
        return new ConfigStepReportImpl();
    }

    public ConfigStepExport createStepExport() {
        return new ConfigStepExportImpl();
    }

    public ConfigStepLookup createStepLookup() {
        return new ConfigStepLookupImpl();
    }

    /**
     * A new instance per call keeps steps of the same kind independent when a config lists that
     * tag more than once.
     */
    @Override
    public ConfigStepSearchIndexImpl createStepSearchIndex() {
        return new ConfigStepSearchIndexImpl();
    }

    @Override
    public ConfigStepSymbolsImpl createStepSymbols() {
        return new ConfigStepSymbolsImpl();
    }

    @Override
    public ConfigStepTransformImpl createStepTransform() {
        return new ConfigStepTransformImpl();
    }

    @Override
    public ConfigStepTreeImpl createStepTree() {
        return new ConfigStepTreeImpl();
    }

    /**
     * Returns the implementation behind the extension's filter step type; like the other steps, it
     * is empty until loaded.
     */
    public ConfigStepFilter createStepFilter() {
        return new ConfigStepFilterImpl();
    }

    @Override
    public ConfigStepUpdateReferencesImpl createStepUpdateReferences() {
        return new ConfigStepUpdateReferencesImpl();
    }

    public ConfigStepCopyDocuments createStepCopyDocuments() {
        return new ConfigStepCopyDocumentsImpl();
    }

    /**
     * The menu creators return nested implementation classes of ConfigStepMenuImpl. Each call
     * yields a separate object, so every node of a menu tree gets its own instance.
     */
    public ConfigStepMenu.DocumentItem createDocumentMenuItem() {
        return new ConfigStepMenuImpl.DocumentItemImpl();
    }

    public ConfigStepMenu.LatestChangesItem createLatestChangesMenuItem() {
        return new ConfigStepMenuImpl.LatestChangesItemImpl();
    }

    public ConfigStepMenu.ListItem createListMenuItem() {
        return new ConfigStepMenuImpl.ListItemImpl();
    }

    public ConfigStepMenu.Menu createMenuItem() {
        return new ConfigStepMenuImpl.MenuImpl();
    }

    public ConfigStepMenu.ModelItem createModelMenuItem() {
        return new ConfigStepMenuImpl.ModelItemImpl();
    }

    public ConfigStepMenu.NewRevisionsItem createNewRevisionsMenuItem() {
        return new ConfigStepMenuImpl.NewRevisionsItemImpl();
    }

    public ConfigStepMenu.SymbolItem createSymbolMenuItem() {
        return new ConfigStepMenuImpl.SymbolItemImpl();
    }

    public ConfigStepMenu.ProvidedItem createProvidedMenuItem() {
        return new ConfigStepMenuImpl.ProvidedItemImpl();
    }

}
