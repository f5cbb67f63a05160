/*
 * Presents a document from the document layer as a REST document, reading prefix, title, content,
 * content type and flags from the underlying Document through DocumentBridge rather than from
 * JSON, which is why the inherited data starts empty. Locale-dependent values pick a language from
 * the supplied collection whose locale maps to the requested RestLocale and fall back to the
 * document's defaults when none does. Document types come from the document's metadata, each id
 * resolved to a REST type through the context.
 */
package se.pelrabex.mt.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestDocument;
import se.pelrabex.extensions.content.RestDocumentType;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.RestLocale;

/**
 * Represents a Document.
 */
public class SourceRestDocument extends AbstractRestData implements RestDocument {

    /**
     * Used only to warn when document types are asked for without a context.
     */
    private static final Logger LOG = Logger.getLogger(SourceRestDocument.class.getName());
    /**
     * Required; a null document makes either constructor throw NullPointerException.
     */
    private final Document document;
    /**
     * Languages offered for locale-specific title and content lookups.
     */
    private final Collection<MTLanguage> languages;

    SourceRestDocument(Document document, Collection<MTLanguage> languages, RestContext context) {
        // The context must be a RestContextImpl, or the cast throws ClassCastException.
        super((RestContextImpl)context, new JsonData());
        this.document = Objects.requireNonNull(document);
        this.languages = languages;
    }

    SourceRestDocument(Document document, Collection<MTLanguage> languages, RestContextImpl context) {
        super(context, new JsonData());
        this.document = Objects.requireNonNull(document);
        this.languages = languages;
    }

    @Override
    public Document.DocumentID getID() {
        return document.getGlobalID();
    }

    public String getPrefix() {
        return DocumentBridge.getPrefix(document);
    }

    public String getTitle(RestLocale locale) {
        // A language matches when its locale name maps to the same RestLocale; if several match,
        // any one may be used, and with no match the document's own title is returned.
        return languages.stream().filter(lang-> locale == RestLocale.fromMTLocale(lang.getLocale().name()))
                .findAny()
                .map(lang -> DocumentBridge.getTitle(document, lang)).orElseGet(()->document.getTitle());
    }

    public String getContentType() {
        return DocumentBridge.getContentSource(document);
    }

    public String getIcon() {
        // Returns the icon location in its external string form.
        return document.getIcon().toExternalForm();
    }

    public boolean showInPanel() {
        return DocumentBridge.isShowInPanel(document);
    }

    public boolean copyOnPublish() {
        return DocumentBridge.isCopyOnPublish(document);
    }

    public String getContent(RestLocale locale) {
        // With no match, the document's default content is used: a repository document's own
        // content, otherwise its link.
        return languages.stream().filter(lang-> locale == RestLocale.fromMTLocale(lang.getLocale().name()))
                .findAny()
                .map(lang -> DocumentBridge.getContent(document, lang))
                .orElseGet(() -> DocumentBridge.asMTDocument(document).map(MTDocumentHeader::getContent)
                        .orElseGet(() -> DocumentBridge.getLink(document).orElse("")));
    }

    public Collection<RestModel> getModelsUsing() {
        return new ArrayList<>();
    }

    public Collection<RestObject> getObjectsUsing() {
        return new ArrayList<>();
    }

    public Collection<RestDocumentType> getDocumentTypes() {
        List<RestDocumentType> documentTypes = new ArrayList<>();
        // Without a context no type can be resolved, so an empty list is returned after logging a
        // warning.
        if(context() == null){
            LOG.log(Level.WARNING,"Cannot get document types because rest context is null.");
            return documentTypes;
        }
        // The DOCUMENT_TYPES metadata is expected to hold a list of type ids; absent metadata or
        // data that is not a List leaves the result empty.
        document.getMetaData(MetaDataType.ColumnType.DOCUMENT_TYPES).ifPresent(metaData -> {
            Object data = metaData.getData();
            if(data instanceof List){
                ((List<String>)data).stream().map(uuid -> context().documentType(uuid))
                        .filter(Objects::nonNull)
                        .forEach(documentTypes::add);
            }
        });
        return documentTypes;
    }

    @Override
    public String toString() {
        return "SourceRestDocument["+getID()+"]";
    }

}
