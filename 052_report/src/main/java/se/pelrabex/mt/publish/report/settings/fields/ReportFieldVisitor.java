package se.pelrabex.mt.publish.report.settings.fields;

/**
 * Double dispatch over the report field classes: each field's visit calls accept(this), and Java
 * picks the overload for that field's concrete class, so an implementation gets one method per
 * field type without casts. A new field type needs an overload here and a visit method in its
 * class.
 */
public interface ReportFieldVisitor {

    void accept(AllRelatedDocumentsField field) throws Exception;

    void accept(BreaksDownField field) throws Exception;

    void accept(DescriptionField field) throws Exception;

    void accept(DocumentsField field) throws Exception;

    void accept(DocumentTitleField field) throws Exception;

    void accept(EndsWithField field) throws Exception;

    void accept(ExtensionDocumentField field) throws Exception;

    /**
     * This overload declares no checked exception, so implementations cannot throw checked
     * exceptions from it.
     */
    void accept(ExtensionImageField field);

    void accept(LastModifiedField field) throws Exception;

    void accept(LastModifiedByField field) throws Exception;

    void accept(ListField field) throws Exception;

    void accept(ModelContentsField field) throws Exception;

    void accept(ModelCustomRelationField field) throws Exception;

    void accept(ModelImageField field) throws Exception;

    void accept(OwnerField field) throws Exception;

    void accept(PageNumberField field) throws Exception;

    void accept(UsedInField field) throws Exception;

    void accept(PropertiesField field) throws Exception;

    void accept(PublishedDateField field) throws Exception;

    void accept(RelationsField field) throws Exception;

    void accept(ResponsibleForField field) throws Exception;

    void accept(RevisionField field) throws Exception;

    void accept(StartsWithField field) throws Exception;

    void accept(StaticTextField field) throws Exception;

    void accept(SymbolCustomRelationField field) throws Exception;

    void accept(TitleField field) throws Exception;

    void accept(TitleWithHeadingField field) throws Exception;

    void accept(VertexExtensionField field) throws Exception;

    /**
     * These four have empty default bodies, so a visitor that needs no behaviour for these field
     * types does not have to implement them.
     */
    default void accept(CategoryField field) throws Exception {}
    default void accept(ModelExtensionField field) throws Exception {}
    default void accept(ParticipatesInField field) throws Exception {}
    default void accept(StatusField field) throws Exception {}
}
