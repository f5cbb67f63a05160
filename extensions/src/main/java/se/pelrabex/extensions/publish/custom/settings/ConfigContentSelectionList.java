/*
 * Content selection carrying an explicit set of model strings and a set of document IDs.
 */
package se.pelrabex.extensions.publish.custom.settings;

import java.util.Set;

import se.pelrabex.extensions.documents.Document;

/**
 * Selects the listed models and documents.
 */
public interface ConfigContentSelectionList extends ConfigContentSelection {

    Set<String> getModels();

    Set<Document.DocumentID> getDocuments();
}
