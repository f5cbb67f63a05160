/*
 * Step bound to the tag name update-references, holding targets for models, symbols, documents,
 * lists, menu and search index, the copied and internal documents targets, and a relative URL.
 */
package se.pelrabex.extensions.publish.custom.step;

import java.util.List;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Rewrites the references between the written parts of the publication.
 */
@ConfigStepElement(tagName = "update-references")
public interface ConfigStepUpdateReferences extends ConfigStep {

    String getModelsTarget();

    String getSymbolsTarget();

    String getDocumentsTarget();

    String getListsTarget();

    String getMenuTarget();

    String getSearchIndexTarget();

    String getCopiedDocsTarget();

    String getInternalDocsTarget();

    /**
     * Both relation ID getters return lists rather than sets, so IDs keep their order and may
     * repeat.
     */
    List<Long> getCustomRelationIds();

    List<Long> getModelCustomRelationIds();

    String getTargetRelURL();
}
