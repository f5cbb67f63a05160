package se.pelrabex.extensions.documents;

import java.awt.Color;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;

/**
 * A provider of documents, registered as a service. It names the metadata types its documents
 * carry, lists and reads its documents, and may create, save and remove them.
 */
public interface DocumentSource {

    /**
     * @return an ID unique among the sources
     */
    String getID();

    String getTitle();

    URL getIcon();

    /**
     * @return the colour marking documents of this source where sources are mixed
     */
    default Color getColor() {
        return Color.GRAY;
    }

    List<DocumentFilterType> getFilterTypes();

    List<MetaDataType<? extends MetaData<?>>> getMetaDataTypes();

    /**
     * @return the type with the given ID, or null
     */
    default MetaDataType<?> getMetaDataType(String id) {
        return getMetaDataTypes().stream()
                .filter(type -> type.getID().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * @return the groups in which an editor shows the metadata of the document
     */
    List<MetaDataGroup> getMetaDataGroups(Document document);

    /**
     * @return the IDs of the documents that pass the filters, sorted by the given type (null for
     * the source's own order)
     */
    List<String> getDocumentIDs(Collection<DocumentFilter> filters, MetaDataType orderBy, boolean ascendingOrder);

    /**
     * As getDocumentIDs, limited to the IDs of the search space; a null search space means every
     * document.
     */
    default List<String> getDocumentIDs(Collection<String> searchSpace, Collection<DocumentFilter> filters,
            MetaDataType orderBy, boolean ascendingOrder) {
        List<String> ids = getDocumentIDs(filters, orderBy, ascendingOrder);
        if (searchSpace == null) {
            return ids;
        }
        return ids.stream().filter(searchSpace::contains).collect(Collectors.toList());
    }

    /**
     * @param ids IDs of documents of this source
     * @param columns the types whose values are needed
     */
    List<Document> getDocuments(List<String> ids, Collection<? extends MetaDataType<?>> columns);

    /**
     * @return whether the document can be opened where it points
     */
    default boolean isReachable(Document document) {
        return true;
    }

    /**
     * Starts the source with its stored settings (an empty string when none are stored).
     */
    void initialize(String settings);

    /**
     * Applies changed settings.
     */
    void update(String settings);

    /**
     * @return whether the source offers a settings editor
     */
    default boolean isSettingsEditable() {
        return false;
    }

    /**
     * @param callback receives the settings when they change
     * @param current the stored settings
     * @return the settings editor, or null
     */
    JComponent getEditorComponent(Consumer<String> callback, String current);

    default Optional<Creator> getCreator() {
        return Optional.empty();
    }

    default Optional<Saver> getSaver() {
        return Optional.empty();
    }

    /**
     * @return a remover for the given documents, if they can be removed
     */
    default Optional<Remover> getRemover(Collection<Document> documents) {
        return Optional.empty();
    }

    /**
     * @return a filter on titles, if the source can filter by text
     */
    default Optional<DocumentFilter> getPatternFilter(String pattern, String locale, boolean exactMatch,
            boolean ignoreCase) {
        return Optional.empty();
    }

    default void addDocumentSourceListener(DocumentSourceListener listener) {
    }

    default void removeDocumentSourceListener(DocumentSourceListener listener) {
    }

    /**
     * Creates new documents of the kinds the source offers.
     */
    interface Creator {

        /**
         * @param kindId the ID of one of the kinds
         * @return a new, unsaved document
         */
        Document create(String kindId);

        /**
         * @return a new, unsaved document of the first kind
         */
        default Document create() {
            return create(getKinds().get(0).getId());
        }

        List<DocumentKind> getKinds();

        boolean save(Collection<Document> documents);
    }

    /**
     * A kind of document that a Creator makes.
     */
    interface DocumentKind {

        String getId();

        String getTitle();

        URL getIcon();
    }

    @FunctionalInterface
    interface Saver {

        /**
         * @return whether the documents were saved
         */
        boolean save(Collection<Document> documents);
    }

    @FunctionalInterface
    interface Remover {

        /**
         * @return the documents removed
         */
        Collection<Document> remove(Collection<Document> documents);
    }
}
