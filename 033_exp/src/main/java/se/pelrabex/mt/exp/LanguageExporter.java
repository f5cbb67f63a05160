/*
 * Supplies the language-specific parts of AbstractExporter: MTLanguage entities are keyed by UUID,
 * grouped under the "languages" folder name and written by passing each one to the shared
 * RepositoryXMLWriter as MTLanguage. The referenced set is left unchanged, so languages add no
 * references.
 */
package se.pelrabex.mt.exp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exports languages to the archive.
 */
public class LanguageExporter extends AbstractExporter<MTLanguage> {

    public LanguageExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
        super(archive, content, cache, xmlWriter);
    }

    @Override
    void writeEntity(XMLStreamWriter w, MTLanguage entity, Set<EntityReference> referenced) throws XMLStreamException {
        getXmlWriter().writeEntity(w, MTLanguage.class, entity);
    }

    @Override
    String getFolderName() {
        return "languages";
    }

    @Override
    String getEntityKey(MTLanguage entity) {
        return entity.getUUID();
    }

    @Override
    Class getType() {
        return MTLanguage.class;
    }
}
