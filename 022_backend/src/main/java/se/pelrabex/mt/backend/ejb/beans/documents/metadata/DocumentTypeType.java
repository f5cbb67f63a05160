/*
 * Offers a document's document types as a multi-value options metadata entry keyed by type UUID.
 * init caches the document source's types in a list, and both the option list and extract work
 * only from that cache. init must therefore run before either of them, and again to pick up types
 * added later. Titles are shown in the language passed to the constructor.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.HiDpiIcon;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class DocumentTypeType extends AbstractMetaDataType<MetaData.OptionsValue> implements MetaDataType.OptionsMetaDataType {

    public static final String ID = "mt.docTypes";

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    /**
     * Filled by init and empty until then. While it is empty, extract reports no types and the
     * descriptor offers no options.
     */
    private final List<DocumentTypeEntity> types = new ArrayList<>();

    /**
     * Picks each type's title, both for display and for sorting the options.
     */
    private final LanguageEntity language;

    public DocumentTypeType(MTDocumentSource documentSource, LanguageEntity language) {
        super(documentSource, MetaData.OptionsValue.class, langBundle.getString("DocumentType.title"));
        this.language = language;
    }

    @Override
    public String getID() {
        return "mt.docTypes";
    }

    public Icon getIcon() {
        return new HiDpiIcon("icon:t16/tag.png");
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.DOCUMENT_TYPES;
    }

    @Override
    public void init() {
        // Clearing first makes repeated init calls replace the cache instead of appending
        // duplicates.
        types.clear();
        getDocumentSource().getDocumentTypes().forEach(types::add);
    }

    @Override
    public void dispose() {
        /* nop */ }

    public Optional<InputDescriptor.OptionsDescriptor> getInputDescriptor() {
        InputDescriptor.OptionsInputBuilder options = InputDescriptor.options(this)
                .creator(this::createType)
                .saver(this::saveType)
                .remover(this::removeType);
        // Options are ordered by lowercased localized title, so "alpha", "Beta" and "gamma" sort
        // in that order. A plain string sort would put "Beta" first. Each option's key is the type
        // UUID and its label is the title.
        types.stream()
                .sorted(Comparator.comparing(t -> t.getTitle(language).toLowerCase()))
                .forEach(type -> options.option(type.getUuid(), type.getTitle(language), null));
        return Optional.of(options.build());
    }

    @Override
    public MetaData.OptionsValue extract(ExternalDocEntity source) {
        // The result follows the cache order, not the sorted option order. Any type on the entity
        // that is not in the cache is left out.
        Collection<String> selected = types.stream()
                .filter(t -> source.getDocumentTypeEntities().contains(t))
                .map(DocumentTypeEntity::getUuid)
                .collect(Collectors.toList());
        return new MetaData.OptionsValue(this, selected);
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.OptionsValue data) {
        throw new RuntimeException("Not yet implemented");
    }

    private InputDescriptor.OptionsDescriptor.Option createType() {
        throw new RuntimeException("Not yet implemented");
    }

    private void saveType(InputDescriptor.OptionsDescriptor.Option option) {
        throw new RuntimeException("Not yet implemented");
    }

    private void removeType(Collection<InputDescriptor.OptionsDescriptor.Option> options) {
        throw new RuntimeException("Not yet implemented");
    }

    private Optional<DocumentTypeEntity> type(InputDescriptor.OptionsDescriptor.Option option) {
        return types.stream()
                .filter(type -> type.getUuid().equals(option.getKey()))
                .findAny();
    }

}
