package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;

/**
 * Base class for MT built-in meta data types.
 *
 * @param <T> data type
 */
public abstract class AbstractMetaDataType<T extends MetaData<?>> implements MetaDataType<T> {

    /**
     * Set once in the constructor; every subclass reaches the repository data through this source.
     */
    private final MTDocumentSource documentSource;

    /**
     * Returned by getDataType so callers can check a MetaData value against T at runtime.
     */
    private final Class<T> dataType;

    private final String title;

    /**
     * Constructor.
     *
     * @param documentSource the document source
     * @param dataType data type
     * @param title title
     */
    public AbstractMetaDataType(MTDocumentSource documentSource, Class<T> dataType, String title) {
        this.documentSource = documentSource;
        this.dataType = dataType;
        this.title = title;
    }

    /**
     * The default implementation does nothing.
     */
    public void init() {}

    /**
     * The default implementation does nothing.
     */
    public void dispose() {}

    /**
     * Subclasses of AbstractMetaDataType should implement this method.
     */
    public abstract T extract(ExternalDocEntity source);

    /**
     * Subclasses of AbstractMetaDataType should implement this method.
     */
    public abstract void store(ExternalDocEntity source, T data);

    @Override
    public Class<T> getDataType() {
        return dataType;
    }

    /**
     * The document source controlling this type.
     *
     * @return the document source
     */
    @Override
    public MTDocumentSource getDocumentSource() {
        return documentSource;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * The default implementation throws new RuntimeException().
     *
     * @param doc ignored
     *
     * @return never returns normally
     */
    public boolean isEditable(Document doc) {
        // Subclasses whose values can be shown for editing override this; the base version always
        // throws.
        throw new RuntimeException("Not yet implemented");
    }

    /**
     * Convenience method for subclasses, returns the ExternalDocEntity matching the Document:
     * getDocumentSource().getMetaData().getSource(doc).
     *
     * @param doc the document
     *
     * @return the {@link ExternalDocEntity} matching the Document
     */
    public ExternalDocEntity getSource(Document doc) {
        // Resolved through the source's metadata on every call; nothing is cached here.
        return getDocumentSource().getMetaData().getSource(doc);
    }
}
