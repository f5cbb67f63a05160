/*
 * Declares a no-argument creator for each part of a custom publish configuration: the
 * configuration itself, its settings, content filters, always-included models, selections, removed
 * layers and steps. An implementation comes from CustomPublish.createConfigFactory and decides
 * which concrete classes the parsed parts are made of. Step creators are found by the tag name on
 * their return type, and ConfigStep itself carries no ConfigStepElement. So each step creator must
 * declare its own annotated step interface as the return type, not a shared supertype.
 */
package se.pelrabex.extensions.publish.custom;

import se.pelrabex.extensions.publish.custom.settings.ConfigContentAlwaysInclude;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterCategories;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterLockedRevisions;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterStatuses;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentLayers;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionAll;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionList;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionNamedQuery;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionNone;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelectionSubset;
import se.pelrabex.extensions.publish.custom.settings.ConfigSettings;
import se.pelrabex.extensions.publish.custom.step.ConfigStepChooseModel;
import se.pelrabex.extensions.publish.custom.step.ConfigStepCommand;
import se.pelrabex.extensions.publish.custom.step.ConfigStepCopyDocuments;
import se.pelrabex.extensions.publish.custom.step.ConfigStepDocuments;
import se.pelrabex.extensions.publish.custom.step.ConfigStepExport;
import se.pelrabex.extensions.publish.custom.step.ConfigStepFilter;
import se.pelrabex.extensions.publish.custom.step.ConfigStepIndex;
import se.pelrabex.extensions.publish.custom.step.ConfigStepLatestChanges;
import se.pelrabex.extensions.publish.custom.step.ConfigStepLists;
import se.pelrabex.extensions.publish.custom.step.ConfigStepLookup;
import se.pelrabex.extensions.publish.custom.step.ConfigStepMenu;
import se.pelrabex.extensions.publish.custom.step.ConfigStepModels;
import se.pelrabex.extensions.publish.custom.step.ConfigStepMove;
import se.pelrabex.extensions.publish.custom.step.ConfigStepNewRevisions;
import se.pelrabex.extensions.publish.custom.step.ConfigStepRemove;
import se.pelrabex.extensions.publish.custom.step.ConfigStepRenderJS;
import se.pelrabex.extensions.publish.custom.step.ConfigStepRenderPNG;
import se.pelrabex.extensions.publish.custom.step.ConfigStepReport;
import se.pelrabex.extensions.publish.custom.step.ConfigStepSearchIndex;
import se.pelrabex.extensions.publish.custom.step.ConfigStepSymbols;
import se.pelrabex.extensions.publish.custom.step.ConfigStepTransform;
import se.pelrabex.extensions.publish.custom.step.ConfigStepTree;
import se.pelrabex.extensions.publish.custom.step.ConfigStepUpdateReferences;

/**
 * Creates the parts of a custom publish configuration. The step-creating methods take no
 * arguments; a configuration reader maps each step element to the method whose return type
 * carries that element's {@link ConfigStepElement}.
 */
public interface CustomPublishConfigFactory {

    /**
     * The returned configuration is what CustomPublish.run takes, and what unpack writes the
     * archive's packed files from.
     */
    CustomPublishConfig createConfig();

    ConfigSettings createSettings();

    /**
     * Creators for the content filters; each returned type extends ConfigContentFilter and narrows
     * the included models by category, locked revision or status.
     */
    ConfigContentFilterCategories createFilterCategories();

    ConfigContentFilterLockedRevisions createFilterLockedRevisions();

    ConfigContentFilterStatuses createFilterStatuses();

    /**
     * Models are added by UUID and kept in a Set, so adding one twice has no further effect; they
     * are published regardless of selection and filters.
     */
    ConfigContentAlwaysInclude createAlwaysInclude();

    /**
     * Selection creators, named after the ConfigContentSelection.Type values ALL, LIST, NONE,
     * SUBSET and NAMED_QUERY.
     */
    ConfigContentSelectionAll createSelectionAll();

    ConfigContentSelectionList createSelectionList();

    ConfigContentSelectionNone createSelectionNone();

    ConfigContentSelectionSubset createSelectionSubset();

    ConfigContentSelectionNamedQuery createSelectionNamedQuery();

    /**
     * Removed layers are kept as a Set of long IDs, so a layer listed twice is removed once.
     */
    ConfigContentLayers createLayers();

    /**
     * Step creators start here; the reader calls the one whose return type has a ConfigStepElement
     * tag name matching the element, so a new step kind needs a new method with its own tag.
     */
    ConfigStepChooseModel createStepChooseModel();

    ConfigStepCommand createStepCommand();

    ConfigStepDocuments createStepDocuments();

    ConfigStepIndex createStepIndex();

    ConfigStepLatestChanges createStepLatestChanges();

    ConfigStepLists createStepLists();

    ConfigStepMenu createStepMenu();

    ConfigStepModels createStepModels();

    ConfigStepNewRevisions createStepNewRevisions();

    ConfigStepRemove createStepRemove();

    ConfigStepMove createStepMove();

    ConfigStepRenderJS createStepRenderJS();

    ConfigStepRenderPNG createStepRenderPNG();

    ConfigStepReport createStepReport();

    /**
     * Per ConfigStepElement, the tag name on this step type also names the element that an export
     * step handles.
     */
    ConfigStepExport createStepExport();

    ConfigStepLookup createStepLookup();

    ConfigStepSearchIndex createStepSearchIndex();

    ConfigStepSymbols createStepSymbols();

    ConfigStepTransform createStepTransform();

    ConfigStepTree createStepTree();

    ConfigStepFilter createStepFilter();

    ConfigStepUpdateReferences createStepUpdateReferences();

    ConfigStepCopyDocuments createStepCopyDocuments();
}
