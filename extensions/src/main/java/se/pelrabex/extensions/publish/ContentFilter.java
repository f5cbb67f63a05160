/*
 * Gives the languages a publication covers and answers, by UUID or document ID, whether each
 * model, symbol and document is included in it.
 */
package se.pelrabex.extensions.publish;

import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Tells what a publication includes.
 */
public interface ContentFilter {

    Set<MTLanguage> getLanguages();

    boolean isModelIncluded(String uuid);

    boolean isSymbolIncluded(String uuid);

    boolean isDocumentIncluded(Document.DocumentID id);

    /**
     * The three prefix flags return true unless an implementation overrides them.
     */
    default boolean isShowModelPrefix() {
        return true;
    }

    default boolean isShowObjectPrefix() {
        return true;
    }

    default boolean isShowDocumentPrefix() {
        return true;
    }
}
