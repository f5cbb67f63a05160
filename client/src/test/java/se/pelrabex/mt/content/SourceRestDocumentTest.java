/*
 * Builds a document from a proxied source with a title value and a URL value that carry no
 * language, wraps it in a SourceRestDocument with no further entries and a null RestContext, and
 * checks what the title and the content read as for a locale.
 */
package se.pelrabex.mt.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.rest.RestLocale;

/**
 * A document of the content service, read without a repository.
 */
class SourceRestDocumentTest {

    /**
     * Answers getID with "links" and every other method with null.
     */
    private static final DocumentSource SOURCE = (DocumentSource) Proxy.newProxyInstance(
            SourceRestDocumentTest.class.getClassLoader(), new Class<?>[] {DocumentSource.class},
            (proxy, method, args) -> "getID".equals(method.getName()) ? "links" : null);

    @Test
    void contentForALocaleOfNoLanguageIsTheDefaultContent() {
        // The test expects the value of the TITLE column type as the title and the value of the
        // LINK column type as the content.
        MetaDataType.TextMetaDataType titleType = new MetaDataType.TextMetaDataType() {
            public String getID() { return "title"; }
            public String getTitle() { return "Title"; }
            public DocumentSource getDocumentSource() { return SOURCE; }
            public ColumnType getColumnType() { return ColumnType.TITLE; }
        };
        MetaDataType.UrlMetaDataType linkType = new MetaDataType.UrlMetaDataType() {
            public String getID() { return "link"; }
            public String getTitle() { return "Link"; }
            public DocumentSource getDocumentSource() { return SOURCE; }
            public ColumnType getColumnType() { return ColumnType.LINK; }
        };
        Document document = Document.createExisting(SOURCE, "1", Arrays.<MetaData<?>>asList(
                new MetaData.TextValue(titleType, "Handbook"),
                new MetaData.UrlValue(linkType, "https://example.com/handbook.pdf")));

        // Built with an empty list and a null context, so the title and the content must come from
        // the document alone.
        SourceRestDocument restDocument = new SourceRestDocument(document, Collections.emptyList(), (RestContext) null);

        // Read with RestLocale.FLAG_GREAT_BRITAIN; the expected values are the document's values,
        // which carry no language.
        assertEquals("Handbook", restDocument.getTitle(RestLocale.FLAG_GREAT_BRITAIN));
        assertEquals("https://example.com/handbook.pdf", restDocument.getContent(RestLocale.FLAG_GREAT_BRITAIN));
    }
}
