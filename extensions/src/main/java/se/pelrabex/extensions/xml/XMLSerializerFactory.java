package se.pelrabex.extensions.xml;

import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Creates readers and writers of repository XML.
 */
public interface XMLSerializerFactory {

    /**
     * @param languageMapping the repository language to use for each language UUID of the XML
     */
    RepositoryXMLReader createXMLReader(Map<String, MTLanguage> languageMapping, ReferenceResolver referenceResolver);

    /**
     * Creates a reader for XML that refers to no other entities and needs no language mapping.
     */
    RepositoryXMLReader createSimpleXMLReader();

    /**
     * @param languages the languages whose texts are written
     */
    RepositoryXMLWriter createXMLWriter(List<MTLanguage> languages);

    TypeResolver getTypeResolver();
}
