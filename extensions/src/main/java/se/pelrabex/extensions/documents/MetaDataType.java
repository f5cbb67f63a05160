package se.pelrabex.extensions.documents;

import java.util.Arrays;
import java.util.Optional;

import javax.swing.Icon;

/**
 * A kind of value that the documents of a source carry, such as the title or the link.
 *
 * @param <T> the MetaData class of the values
 */
public interface MetaDataType<T extends MetaData<?>> {

    /**
     * @return an ID, unique within the source
     */
    String getID();

    String getTitle();

    Class<T> getDataType();

    DocumentSource getDocumentSource();

    /**
     * @return the column in which document lists show the values; CUSTOM unless the type says
     * otherwise
     */
    default ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    default boolean isValue(ColumnType column) {
        return getColumnType() == column;
    }

    default Icon getIcon() {
        return null;
    }

    /**
     * @return whether the value may be changed on the given document
     */
    default boolean isEditable(Document document) {
        return false;
    }

    /**
     * @return the value given to a document that has none
     */
    default T getDefaultValue(Document document) {
        return null;
    }

    /**
     * @return how values of this type are entered, if they can be
     */
    default Optional<? extends InputDescriptor<T>> getInputDescriptor() {
        return Optional.empty();
    }

    /**
     * @return whether document lists may show the values as a column
     */
    default boolean isListColumn() {
        return true;
    }

    /**
     * Called before a value of this type is edited on the given document, so the type can load
     * what its descriptor offers.
     */
    default void populate(Document document) {
    }

    /**
     * The columns of document lists. Each predefined column has an ID and shows one kind of
     * value.
     */
    enum ColumnType {
        TITLE("title", MetaData.TextValue.class),
        PREFIX("mt.prefix", MetaData.TextValue.class),
        DOCUMENT_TYPES("types", MetaData.OptionsValue.class),
        LINK("mt.default.link", MetaData.UrlValue.class),
        CREATED("created", MetaData.DateTimeValue.class),
        LAST_MODIFIED("last-modified", MetaData.DateTimeValue.class),
        CUSTOM("custom", null),
        NONE("none", null);

        private final String id;
        private final Class<?> dataType;

        ColumnType(String id, Class<?> dataType) {
            this.id = id;
            this.dataType = dataType;
        }

        public String getId() {
            return id;
        }

        /**
         * @return whether this is one of the columns with a fixed meaning (not CUSTOM or NONE)
         */
        public boolean isPredefined() {
            return dataType != null;
        }

        /**
         * @return whether values of the given MetaData class may be shown in this column
         */
        public boolean isCompatibleWith(Class<?> metaDataClass) {
            return dataType == null || (metaDataClass != null && dataType.isAssignableFrom(metaDataClass));
        }

        /**
         * @return the predefined column with the given ID
         */
        public static Optional<ColumnType> fromId(String id) {
            return Arrays.stream(values())
                    .filter(ColumnType::isPredefined)
                    .filter(column -> column.id.equals(id))
                    .findFirst();
        }
    }

    interface TextMetaDataType extends MetaDataType<MetaData.TextValue> {
        @Override
        default Class<MetaData.TextValue> getDataType() {
            return MetaData.TextValue.class;
        }

        @Override
        default Optional<InputDescriptor.TextDescriptor> getInputDescriptor() {
            return Optional.empty();
        }
    }

    interface UrlMetaDataType extends MetaDataType<MetaData.UrlValue> {
        @Override
        default Class<MetaData.UrlValue> getDataType() {
            return MetaData.UrlValue.class;
        }

        @Override
        default Optional<InputDescriptor.UrlDescriptor> getInputDescriptor() {
            return Optional.empty();
        }
    }

    interface ImageMetaDataType extends MetaDataType<MetaData.ImageValue> {
        @Override
        default Class<MetaData.ImageValue> getDataType() {
            return MetaData.ImageValue.class;
        }

        @Override
        default Optional<InputDescriptor.ImageDescriptor> getInputDescriptor() {
            return Optional.empty();
        }
    }

    interface BooleanMetaDataType extends MetaDataType<MetaData.BooleanValue> {
        @Override
        default Class<MetaData.BooleanValue> getDataType() {
            return MetaData.BooleanValue.class;
        }

        @Override
        default Optional<InputDescriptor.BooleanDescriptor> getInputDescriptor() {
            return Optional.empty();
        }
    }

    interface OptionsMetaDataType extends MetaDataType<MetaData.OptionsValue> {
        @Override
        default Class<MetaData.OptionsValue> getDataType() {
            return MetaData.OptionsValue.class;
        }

        @Override
        default Optional<InputDescriptor.OptionsDescriptor> getInputDescriptor() {
            return Optional.empty();
        }
    }

    interface DateTimeMetaDataType extends MetaDataType<MetaData.DateTimeValue> {
        @Override
        default Class<MetaData.DateTimeValue> getDataType() {
            return MetaData.DateTimeValue.class;
        }

        @Override
        default Optional<InputDescriptor.DateTimeDescriptor> getInputDescriptor() {
            return Optional.empty();
        }
    }

    interface HtmlMetaDataType extends MetaDataType<MetaData.HtmlValue> {
        @Override
        default Class<MetaData.HtmlValue> getDataType() {
            return MetaData.HtmlValue.class;
        }

        @Override
        default Optional<InputDescriptor.HtmlDescriptor> getInputDescriptor() {
            return Optional.empty();
        }
    }

    interface MTSymbolMetaDataType extends MetaDataType<MetaData.MTSymbolValue> {
        @Override
        default Class<MetaData.MTSymbolValue> getDataType() {
            return MetaData.MTSymbolValue.class;
        }

        @Override
        default Optional<InputDescriptor.MTSymbolDescriptor> getInputDescriptor() {
            return Optional.empty();
        }
    }

    /**
     * Values that are carried but never shown or edited.
     */
    interface HiddenMetaDataType extends MetaDataType<MetaData.HiddenValue> {
        @Override
        default Class<MetaData.HiddenValue> getDataType() {
            return MetaData.HiddenValue.class;
        }

        @Override
        default ColumnType getColumnType() {
            return ColumnType.NONE;
        }

        @Override
        default boolean isListColumn() {
            return false;
        }
    }
}
