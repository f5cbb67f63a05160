/*
 * Builds the OpenAPI component schemas for read responses and adds them to a supplied Components
 * object. register binds an instance to those components and runs registerViews, which defines
 * hand-built schemas and entity-backed view schemas. The scalar property types of the
 * entity-backed views are derived by reflection from entity fields, and each view also gets a
 * paginated wrapper that references it. DTO-backed schemas are resolved through the swagger
 * ModelConverters, and every schema they reference is added to the same components. After the
 * views exist, register patches some resolved DTO schemas: it renames a property, marks listed
 * properties nullable, and attaches a nullable copy of one schema to another. Each public constant
 * is the $ref path of a schema name that registerViews defines.
 */
package se.pelrabex.mt.backend.web;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.core.converter.ResolvedSchema;
import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.ByteArraySchema;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MapSchema;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.pelrabex.mt.backend.web.db.entities.ApiKeyEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ColorSchemeEntity;
import se.pelrabex.mt.backend.web.db.entities.ConfigurationTemplateEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntryEntity;
import se.pelrabex.mt.backend.web.db.entities.DirectoryEntity;
import se.pelrabex.mt.backend.web.db.entities.DocumentTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.InstalledPluginEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LayerTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;
import se.pelrabex.mt.backend.web.db.entities.NotificationModelEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.PublicationEntity;
import se.pelrabex.mt.backend.web.db.entities.PublishProfileEntity;
import se.pelrabex.mt.backend.web.db.entities.PublishTemplateEntity;
import se.pelrabex.mt.backend.web.db.entities.ReportJobEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.RevisionLogEntity;
import se.pelrabex.mt.backend.web.db.entities.ServerSettingEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.TimestampEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;

/**
 * Has only static entry points; the private constructor exists so that register can hold the
 * target Components in an instance field while the instance methods define schemas.
 */
public final class ResponseSchemas {
    /**
     * Each constant is "#/components/schemas/" plus a schema name, the same prefix ref() builds,
     * so a name must stay identical to the one passed to define, view or page or the reference
     * dangles.
     */
    public static final String REPORT_JOB_ACCEPTED_SCHEMA = "#/components/schemas/ReportJobAccepted";
    public static final String REPORT_JOB_STATUS_SCHEMA = "#/components/schemas/ReportJobStatus";
    public static final String REPORT_DOWNLOAD_ERROR_SCHEMA = "#/components/schemas/ReportDownloadError";
    public static final String ACCESSOR_PAGE_SCHEMA = "#/components/schemas/AccessorPage";
    public static final String ACCESSOR_VIEW_SCHEMA = "#/components/schemas/AccessorView";
    public static final String API_KEY_PAGE_SCHEMA = "#/components/schemas/ApiKeyPage";
    public static final String API_KEY_VIEW_SCHEMA = "#/components/schemas/ApiKeyView";
    public static final String ATTACHED_PLUGIN_DATA_PAGE_SCHEMA = "#/components/schemas/AttachedPluginDataPage";
    public static final String ATTACHED_PLUGIN_DATA_VIEW_SCHEMA = "#/components/schemas/AttachedPluginDataView";
    public static final String BREAKDOWN_PAGE_SCHEMA = "#/components/schemas/BreakdownPage";
    public static final String COLOR_SCHEME_PAGE_SCHEMA = "#/components/schemas/ColorSchemePage";
    public static final String COLOR_SCHEME_VIEW_SCHEMA = "#/components/schemas/ColorSchemeView";
    public static final String CONFIGURATION_TEMPLATE_PAGE_SCHEMA = "#/components/schemas/ConfigurationTemplatePage";
    public static final String CONFIGURATION_TEMPLATE_VIEW_SCHEMA = "#/components/schemas/ConfigurationTemplateView";
    public static final String CUSTOM_RELATION_PAGE_SCHEMA = "#/components/schemas/CustomRelationPage";
    public static final String CUSTOM_RELATION_VIEW_SCHEMA = "#/components/schemas/CustomRelationView";
    public static final String DESCRIPTION_TYPE_PAGE_SCHEMA = "#/components/schemas/DescriptionTypePage";
    public static final String DESCRIPTION_TYPE_VIEW_SCHEMA = "#/components/schemas/DescriptionTypeView";
    public static final String DIRECTORY_PAGE_SCHEMA = "#/components/schemas/DirectoryPage";
    public static final String DIRECTORY_VIEW_SCHEMA = "#/components/schemas/DirectoryView";
    public static final String DOCUMENT_KEYS_SCHEMA = "#/components/schemas/DocumentKeys";
    public static final String DOCUMENT_ROOT_PAGE_SCHEMA = "#/components/schemas/DocumentRootPage";
    public static final String DOCUMENT_ROOT_VIEW_SCHEMA = "#/components/schemas/DocumentRootView";
    public static final String DOCUMENT_SOURCES_SCHEMA = "#/components/schemas/DocumentSources";
    public static final String DOCUMENT_TYPE_PAGE_SCHEMA = "#/components/schemas/DocumentTypePage";
    public static final String DOCUMENT_TYPE_VIEW_SCHEMA = "#/components/schemas/DocumentTypeView";
    public static final String GROUP_PAGE_SCHEMA = "#/components/schemas/GroupPage";
    public static final String GROUP_VIEW_SCHEMA = "#/components/schemas/GroupView";
    public static final String IMAGE_PAGE_SCHEMA = "#/components/schemas/ImagePage";
    public static final String IMAGE_VIEW_SCHEMA = "#/components/schemas/ImageView";
    public static final String INSTALLED_PLUGIN_PAGE_SCHEMA = "#/components/schemas/InstalledPluginPage";
    public static final String INSTALLED_PLUGIN_VIEW_SCHEMA = "#/components/schemas/InstalledPluginView";
    public static final String LANGUAGE_PAGE_SCHEMA = "#/components/schemas/LanguagePage";
    public static final String LANGUAGE_VIEW_SCHEMA = "#/components/schemas/LanguageView";
    public static final String LAYER_PAGE_SCHEMA = "#/components/schemas/LayerPage";
    public static final String LAYER_TYPE_PAGE_SCHEMA = "#/components/schemas/LayerTypePage";
    public static final String LAYER_TYPE_VIEW_SCHEMA = "#/components/schemas/LayerTypeView";
    public static final String MODEL_PAGE_SCHEMA = "#/components/schemas/ModelPage";
    public static final String MODEL_SUBSCRIBER_PAGE_SCHEMA = "#/components/schemas/ModelSubscriberPage";
    public static final String MODEL_SUBSCRIBER_VIEW_SCHEMA = "#/components/schemas/ModelSubscriberView";
    public static final String MODEL_VIEW_SCHEMA = "#/components/schemas/ModelView";
    public static final String MTB_DESCRIPTION_DTO_PAGE_SCHEMA
            = "#/components/schemas/MtbDescriptionDtoPage";
    public static final String MTB_LIST_DTO_PAGE_SCHEMA = "#/components/schemas/MtbListDtoPage";
    public static final String MTB_MATRIX_DTO_PAGE_SCHEMA
            = "#/components/schemas/MtbMatrixDtoPage";
    public static final String MTB_MODEL_CONTEXT_DTO_PAGE_SCHEMA
            = "#/components/schemas/MtbModelContextDtoPage";
    public static final String MTB_PERMISSION_GROUP_DTO_PAGE_SCHEMA
            = "#/components/schemas/MtbPermissionGroupDtoPage";
    public static final String MTB_PLUGIN_RELATION_DTO_PAGE_SCHEMA
            = "#/components/schemas/MtbPluginRelationDtoPage";
    public static final String MTB_SUBSCRIBER_DTO_PAGE_SCHEMA
            = "#/components/schemas/MtbSubscriberDtoPage";
    public static final String PLUGIN_DATA_PAGE_SCHEMA = "#/components/schemas/PluginDataPage";
    public static final String PLUGIN_DATA_VIEW_SCHEMA = "#/components/schemas/PluginDataView";
    public static final String PROPERTY_PAGE_SCHEMA = "#/components/schemas/PropertyPage";
    public static final String PROPERTY_VIEW_SCHEMA = "#/components/schemas/PropertyView";
    public static final String PUBLICATION_PAGE_SCHEMA = "#/components/schemas/PublicationPage";
    public static final String PUBLICATION_VIEW_SCHEMA = "#/components/schemas/PublicationView";
    public static final String PUBLISH_PROFILE_PAGE_SCHEMA = "#/components/schemas/PublishProfilePage";
    public static final String PUBLISH_PROFILE_VIEW_SCHEMA = "#/components/schemas/PublishProfileView";
    public static final String PUBLISH_TEMPLATE_PAGE_SCHEMA = "#/components/schemas/PublishTemplatePage";
    public static final String PUBLISH_TEMPLATE_VIEW_SCHEMA = "#/components/schemas/PublishTemplateView";
    public static final String REPOSITORY_CONFIGURATION_SCHEMA
            = "#/components/schemas/RepositoryConfiguration";
    public static final String REPOSITORY_PAGE_SCHEMA = "#/components/schemas/RepositoryPage";
    public static final String REPOSITORY_VIEW_SCHEMA = "#/components/schemas/RepositoryView";
    public static final String RESOLVED_DOCUMENTS_SCHEMA = "#/components/schemas/ResolvedDocuments";
    public static final String SETTING_PAGE_SCHEMA = "#/components/schemas/SettingPage";
    public static final String SETTING_VIEW_SCHEMA = "#/components/schemas/SettingView";
    public static final String SYMBOL_PAGE_SCHEMA = "#/components/schemas/SymbolPage";
    public static final String SYMBOL_VIEW_SCHEMA = "#/components/schemas/SymbolView";
    public static final String TIMESTAMP_PAGE_SCHEMA = "#/components/schemas/TimestampPage";
    public static final String TIMESTAMP_VIEW_SCHEMA = "#/components/schemas/TimestampView";
    public static final String USER_PAGE_SCHEMA = "#/components/schemas/UserPage";
    public static final String USER_VIEW_SCHEMA = "#/components/schemas/UserView";
    public static final String VERSION_PAGE_SCHEMA = "#/components/schemas/VersionPage";
    public static final String VERSION_VIEW_SCHEMA = "#/components/schemas/VersionView";
    public static final String VERSIONS_RESPONSE_SCHEMA = "#/components/schemas/VersionsResponse";
    public static final String VERTEX_PAGE_SCHEMA = "#/components/schemas/VertexPage";
    public static final String VERTEX_VIEW_SCHEMA = "#/components/schemas/VertexView";
    /**
     * Target of every define call; dto() also adds the schemas it resolves here, so DTO and view
     * schemas share one namespace.
     */
    private final Components components;
    /**
     * Set only on schemas passed to view(); schemas passed straight to define, page wrappers and
     * the DTO pages built in the final loop do not get this description.
     */
    private static final String PROJECTION = "Selectable response fields. Projection and field selection may omit properties; nullable values depend on the stored data. This is a read model, not a write DTO.";

    /**
     * Only register creates instances, so components is never reassigned after construction.
     */
    private ResponseSchemas(Components components) {
        this.components = components;
    }

    /**
     * registerViews must run before the patches below, because dto() resolution is what adds
     * schemas such as MtbColorSchemeDataDto; any patched schema still absent at this point is
     * skipped.
     */
    public static void register(Components components) {
        new ResponseSchemas(components).registerViews();
        // The property is removed and re-added under the new key, so the same schema object moves
        // without being copied; when the schema or the key is absent nothing changes.
        Schema<?> vertex = components.getSchemas().get("MtbVertexDto");
        // The resolver names the zOrder getter property "getzOrder"; expose it as "zOrder".
        if (vertex != null && vertex.getProperties() != null
                && vertex.getProperties().containsKey("getzOrder"))
            vertex.addProperty("zOrder", vertex.getProperties().remove("getzOrder"));
        // Each call throws if the named schema exists but lacks one of the listed properties, so
        // renaming a DTO field stops startup here instead of silently dropping the nullable mark.
        nullableProperties(components, "MtbColorSchemeDataDto", "symbol");
        nullableProperties(components, "MtbInstalledPluginDto", "logo", "targetVersion");
        nullableProperties(components, "MtbPluginDataDto", "content", "textContent");
        nullableProperties(components, "MtbGroupDto", "uuid");
        nullableProperties(components, "MtbSymbolDto", "prefix", "referenceId");
        nullableProperties(components, "MtbRawTitleDto", "rawTitle");
        nullableProperties(components, "MtbVertexDto", "accessLevel");
        // Both schemas must already be registered; if either is missing, swimlaneSettings is left
        // as the resolver produced it.
        Schema<?> canvas = components.getSchemas().get("MtbCanvasDto");
        Schema<?> swimlanes = components.getSchemas().get("MtbSwimlaneSettingsDto");
        if (canvas != null && swimlanes != null) {
            // Deep copy so marking it nullable leaves the shared schema untouched.
            Schema<?> copy = Json.mapper().convertValue(
                    Json.mapper().valueToTree(swimlanes), Schema.class);
            // addProperty puts into the property map, so this replaces any swimlaneSettings
            // property the resolver already put on the canvas schema; only the copy carries
            // nullable.
            canvas.addProperty("swimlaneSettings", copy.nullable(true));
        }
    }

    /**
     * A missing schema, or one with no properties, returns silently. A missing property throws
     * instead; for example, if "content" were gone from MtbPluginDataDto, the message would read
     * "Review nullable documentation: MtbPluginDataDto.content".
     */
    private static void nullableProperties(Components components, String name,
            String... properties) {
        Schema<?> schema = components.getSchemas().get(name);
        if (schema == null || schema.getProperties() == null)
            return;
        for (String property : properties) {
            Schema<?> value = schema.getProperties().get(property);
            if (value == null)
                throw new IllegalStateException("Review nullable documentation: "
                        + name + "." + property);
            value.setNullable(true);
        }
    }

    /**
     * define registers a schema under a single name. view additionally sets the projection
     * description and registers a "...Page" wrapper. A name defined twice keeps only the later
     * schema.
     */
    private void registerViews() {
        // object() forbids undeclared properties, and required lists jobUuid, so this is the only
        // field the accepted-job body carries.
        define("ReportJobAccepted", object().required(List.of("jobUuid"))
                .addProperty("jobUuid", new StringSchema().format("uuid")));
        // The enum values are the Status constant names, read at startup, so adding a constant
        // updates the schema; unlike string(), this schema is not marked nullable.
        StringSchema reportStatus = new StringSchema();
        reportStatus.setEnum(Arrays.stream(ReportJobEntity.Status.values())
                .map(Enum::name).toList());
        define("ReportJobStatus", object().required(List.of("status"))
                .addProperty("status", reportStatus));
        define("ReportDownloadError", object().required(List.of("error"))
                .addProperty("error", new StringSchema()));
        // Entries such as "permissions:enablePermissions" publish the entity field
        // enablePermissions under the property name permissions. owner, directory, colorScheme and
        // locked are declared by hand as uuid or boolean values.
        view("RepositoryView", fields(RepositoryEntity.class, "uuid", "name", "status",
                "template", "permissions:enablePermissions", "draft", "created:creationDate",
                "lastModified:lastModifiedDate").addProperty("owner", uuid())
                .addProperty("directory", uuid()).addProperty("colorScheme", uuid())
                .addProperty("locked", bool()));
        // Built entirely by hand with no entity lookup; privileges is a map from string keys to
        // nullable booleans.
        view("AccessorView", object().addProperty("uuid", uuid())
                .addProperty("type", string()).addProperty("user", uuid())
                .addProperty("group", uuid()).addProperty("privileges", map(bool())));
        view("ApiKeyView", fields(ApiKeyEntity.class, "uuid", "applicationName", "createdAt",
                "expiresAt", "status"));
        view("DirectoryView", fields(DirectoryEntity.class, "uuid", "name")
                .addProperty("parent", uuid()));
        view("GroupView", fields(GroupEntity.class, "uuid", "name"));
        // The property is named uuid, so fields() replaces whatever schema userId's type produced
        // with a uuid-format string; userId must still be a supported type to pass the type
        // checks.
        view("UserView", fields(UserEntity.class, "uuid:userId", "email:globalID", "firstName",
                "lastName", "administrator", "lastSeen", "disabled", "avatar:avatar24")
                .addProperty("privileges", array(string()))
                .addProperty("repositories", array(object().addProperty("uuid", uuid()))));
        view("LanguageView", fields(LanguageEntity.class, "uuid", "defaultLanguage", "name",
                "iso", "hyphenationDictionary", "icon"));
        view("SettingView", fields(ServerSettingEntity.class, "uuid", "key", "value"));
        view("TimestampView", fields(TimestampEntity.class, "uuid", "type", "title", "time"));
        // content is a byte-array (base64 string) schema, which the helpers do not cover, so it is
        // marked nullable here by hand.
        view("ImageView", object().addProperty("uuid", uuid()).addProperty("title", string())
                .addProperty("content", new ByteArraySchema().nullable(true)));
        view("PropertyView", object().addProperty("key", string()).addProperty("value", string()));
        // logo and targetVersion also appear in register's nullable patch for
        // MtbInstalledPluginDto; here their schemas come from the entity field types, which must
        // be among the supported scalars.
        view("InstalledPluginView", fields(InstalledPluginEntity.class,
                "id:pluginId", "version", "minApiVersion", "maxApiVersionExclusive",
                "autoUpgrade", "logo", "targetVersion")
                .addProperty("repositories", array(uuid())).addProperty("users", array(uuid())));
        // dto() returns a $ref and registers MtbColorSchemeDataDto in components, which is what
        // lets register later mark its symbol property nullable.
        view("ColorSchemeView", fields(ColorSchemeEntity.class,
                "uuid", "title", "default:defaultColorScheme")
                .addProperty("content", dto("MtbColorSchemeDataDto")));
        view("ConfigurationTemplateView", fields(ConfigurationTemplateEntity.class,
                "id", "uuid", "title").addProperty("config", dto("MtbConfigurationTemplateDataDto")));
        // Resolves the same DTO a second time, so addSchemas overwrites the earlier entries under
        // the same names; RepositoryConfiguration ends up as a $ref to that DTO.
        define("RepositoryConfiguration", dto("MtbConfigurationTemplateDataDto"));
        // Registered with define, so it gets no Page wrapper; titles() refers to it by name in
        // many views.
        define("LocalizedTitle", object().addProperty("title", string())
                .addProperty("rawTitle", string()).addProperty("text", string())
                .addProperty("translated", bool()).addProperty("refinement", string()));
        // connectedTo items are built inline from DescriptionTypeEntryEntity, exposing the field
        // objectType as type.
        view("DescriptionTypeView", fields(DescriptionTypeEntity.class,
                "uuid", "dataType", "inputType", "icon").addProperty("titles", titles())
                .addProperty("connectedTo", array(fields(DescriptionTypeEntryEntity.class,
                        "type:objectType", "position", "hidden"))));
        view("DocumentTypeView", fields(DocumentTypeEntity.class,
                "uuid", "lastModified", "historyEdited")
                .addProperty("historyPath", array(string())).addProperty("titles", titles()));
        // Reads its scalar fields from VariableEntity; titles and historyPath are not derived from
        // entity fields but added by hand.
        view("DocumentRootView", fields(VariableEntity.class,
                "uuid", "type", "key", "value", "lastModified", "historyEdited")
                .addProperty("historyPath", array(string())).addProperty("titles", titles()));
        // "ikon" must match a declared field name exactly, as field() looks it up reflectively.
        view("LayerTypeView", fields(LayerTypeEntity.class,
                "uuid", "zOrder", "modelType", "objectTypes", "ikon")
                .addProperty("titles", titles()));
        // Produces LayerView and, through view(), the LayerPage wrapper.
        view("LayerView", object().addProperty("layerType", uuid())
                .addProperty("titles", titles()));
        // Built in a local variable so that the two loops below can add their runs of same-typed
        // properties before the view is registered.
        Schema<?> model = fields(ChartModelEntity.class,
                "uuid", "modelType", "alternativeId:referenceID", "workflowState",
                "parentVersion:parentRevision", "version:revision",
                "versionLocked:revisionLocked", "prefix", "locked", "lockedBy",
                "created", "lastModified")
                .addProperty("titles", titles())
                .addProperty("documents", array(object().addProperty("sourceId", string())
                        .addProperty("uuid", string())))
                .addProperty("historyPath", array(string()));
        // These flags are declared as nullable booleans by hand and are not looked up on
        // ChartModelEntity.
        for (String name : List.of("prefixLocked", "ownerRead", "ownerWrite",
                "groupRead", "groupWrite", "allRead", "allWrite", "notify", "historyEdited"))
            model.addProperty(name, bool());
        for (String name : List.of("owner", "group", "createdBy", "lastModifiedBy"))
            model.addProperty(name, uuid());
        view("ModelView", model);
        // Each listed name, or the part after a colon, must be a field of SymbolEntity or of one
        // of its superclasses.
        Schema<?> symbol = fields(SymbolEntity.class,
                "uuid", "alternativeSymbol", "parentVersion:parentRevision", "version:revision",
                "versionLocked:revisionLocked", "prefix", "prefixLocked", "referenceId",
                "historyEdited", "objectType", "lockedBy", "ownerRead", "ownerWrite",
                "groupRead", "groupWrite", "allRead", "allWrite", "locked", "created",
                "lastModified")
                .addProperty("titles", titles()).addProperty("historyPath", array(string()))
                .addProperty("breakdowns", array(uuid())).addProperty("documents",
                        array(object().addProperty("source", string()).addProperty("id", string())));
        for (String name : List.of("owner", "group", "createdBy", "lastModifiedBy"))
            symbol.addProperty(name, uuid());
        view("SymbolView", symbol);
        // This one schema object is placed in BreakdownView twice and in VertexView, so any change
        // to it would show up in all three places.
        Schema<?> versionedId = object().addProperty("uuid", uuid())
                .addProperty("version", integer());
        // BreakdownView nests an edge object whose model uses the same uuid-plus-version shape as
        // symbol.
        view("BreakdownView", object().addProperty("uuid", uuid())
                .addProperty("symbol", versionedId)
                .addProperty("edge", object().addProperty("uuid", uuid())
                        .addProperty("model", versionedId)));
        // Registered with define and no Page wrapper; VersionView refers to it through a $ref.
        define("VersionLogItem", fields(RevisionLogEntity.class,
                "message", "reason", "workflowState", "newVersion:newRevision")
                .addProperty("user", uuid()).addProperty("version", integer())
                .addProperty("trigger", object().addProperty("type", string())
                        .addProperty("uuid", uuid()).addProperty("version", integer())));
        view("VersionView", object().addProperty("version", integer())
                .addProperty("logItems", array(ref("VersionLogItem"))));
        // Shape is an array of maps, each mapping a key to an array of relation objects; the same
        // instance is shared by both plugin data views.
        Schema<?> relationGroups = array(map(array(object().addProperty("uuid", string())
                .addProperty("strong", bool()).addProperty("position", integer()))));
        view("PluginDataView", fields(PluginDataEntity.class,
                "uuid", "plugin", "key", "root").addProperty("relations", relationGroups));
        // Differs from PluginDataView only by the extra textContent field and the nullable
        // byte-array content.
        view("AttachedPluginDataView", fields(PluginDataEntity.class,
                "uuid", "plugin", "key", "root", "textContent")
                .addProperty("relations", relationGroups)
                .addProperty("content", new ByteArraySchema().nullable(true)));
        // Notification items are built inline from NotificationModelEntity, exposing the field
        // modelUuid as model.
        view("PublicationView", fields(PublicationEntity.class,
                "uuid", "baseUrl", "profileId", "publishDate").addProperty("notifications",
                        array(fields(NotificationModelEntity.class, "revision", "model:modelUuid"))));
        view("PublishProfileView", fields(PublishProfileEntity.class,
                "uuid", "title", "description", "type"));
        view("PublishTemplateView", fields(PublishTemplateEntity.class,
                "uuid", "title", "type", "default:defaultPublishTemplate"));
        // Reads its fields from ListEntity; columns and historyPath are declared by hand as string
        // arrays.
        view("CustomRelationView", fields(ListEntity.class,
                "uuid", "actionObject", "uiGenerated", "lastModified",
                "historyEdited", "script").addProperty("titles", titles())
                .addProperty("columns", array(string())).addProperty("historyPath",
                        array(string())));
        view("ModelSubscriberView", object().addProperty("uuid", uuid())
                .addProperty("type", string()).addProperty("email", string())
                .addProperty("userId", uuid()).addProperty("name", string()));
        // Builds VertexView from VertexEntity fields. border accepts either a string or an array
        // capped at zero items, so an empty array is the only array form allowed.
        Schema<?> vertex = fields(VertexEntity.class,
                "uuid", "x", "y", "width", "height", "sizeRatio", "lockProportions",
                "zOrder", "centerLabel", "labelTextFont", "labelTextSize", "labelTextStyle",
                "labelTextColor", "manualLabelColor", "lockLabel", "showLabel",
                "transformRGB", "transformBr", "transformHue", "transformSat", "locked",
                "elidable", "breakDownSymbol", "historyEdited", "owningDataObject")
                .addProperty("symbol", versionedId).addProperty("titles", titles())
                .addProperty("image", string())
                .addProperty("labelBounds", map(object().addProperty("x", integer())
                        .addProperty("y", integer()).addProperty("width", integer())
                        .addProperty("height", integer())))
                .addProperty("inputs", array(uuid())).addProperty("outputs", array(uuid()))
                .addProperty("layer", uuid()).addProperty("historyPath", array(string()))
                .addProperty("border", new ComposedSchema().addAnyOfItem(string())
                        .addAnyOfItem(array(string()).maxItems(0)));
        view("VertexView", vertex);
        // ResolvedDocuments refers to this schema, so it must be defined, as it is here, under
        // exactly this name.
        define("ResolvedDocument", object().addProperty("documentId", object()
                .addProperty("source", string()).addProperty("id", string()))
                .addProperty("link", string()).addProperty("title", string())
                .addProperty("iconURL", string()).addProperty("metadata",
                        array(object().addProperty("columnType", string())
                                .addProperty("id", string()).addProperty("data", string()))));
        // Top-level array schemas have no wrapper object and no projection description.
        define("DocumentSources", array(string()));
        define("DocumentKeys", array(string()));
        define("ResolvedDocuments", array(ref("ResolvedDocument")));
        define("VersionsResponse", object().addProperty("mtBackendVersion", string())
                .addProperty("dbVersion", string()));
        // Each DTO gets only a Page wrapper whose data items are the resolved $ref, e.g.
        // MtbListDto gives MtbListDtoPage; no View schema is created for these.
        for (String name : List.of("MtbDescriptionDto", "MtbModelContextDto", "MtbListDto",
                "MtbMatrixDto", "MtbPluginRelationDto", "MtbSubscriberDto",
                "MtbPermissionGroupDto"))
            page(name + "Page", dto(name));
    }

    /**
     * Maps a DTO simple name to a class under se.pelrabex.mt.backend.dto. Only MtbListDto and
     * MtbMatrixDto live in subpackages (query and matrices). Any other unknown name throws at
     * startup.
     */
    private Schema<?> dto(String name) {
        try {
            // Prepends the subpackage for the two nested DTOs; for example, "MtbMatrixDto"
            // resolves to the class name se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto.
            String s = switch (name) {
                case "MtbListDto" -> "query." + name;
                case "MtbMatrixDto" -> "matrices." + name;
                default -> name;
            };
            Class<?> type = Class.forName("se.pelrabex.mt.backend.dto." + s);
            // resolveAsRef(true) makes the returned schema a $ref to the DTO rather than an inline
            // copy. The DTO itself and its nested types come back in referencedSchemas.
            ResolvedSchema resolved = ModelConverters.getInstance()
                    .resolveAsResolvedSchema(new AnnotatedType((Type) type).resolveAsRef(true));
            // Every referenced schema is put into components by name, replacing any entry of the
            // same name, so resolving a DTO twice is harmless.
            resolved.referencedSchemas.forEach(components::addSchemas);
            return resolved.schema;
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Unknown response DTO " + name, exception);
        }
    }

    /**
     * The description is set before registering. The Page name comes from replacing "View", so
     * "ModelSubscriberView" becomes "ModelSubscriberPage", and the wrapper references the view by
     * $ref.
     */
    private void view(String name, Schema<?> schema) {
        schema.setDescription(PROJECTION);
        define(name, schema);
        page(name.replace("View", "Page"), ref(name));
    }

    /**
     * total uses int64 while startAt and maxResults use the default integer format; like every
     * object() schema, the wrapper forbids undeclared properties.
     */
    private void page(String name, Schema<?> item) {
        define(name, object().description("Paginated response. data contains the "
                        + "selected item fields. Optional metadata is endpoint-specific.")
                .addProperty("startAt", integer()).addProperty("maxResults", integer())
                .addProperty("total", new IntegerSchema().format("int64"))
                .addProperty("data", array(item)).addProperty("sortColumns", string())
                .addProperty("availableExpansions", string())
                .addProperty("expanded", string()));
    }

    /**
     * components.addSchemas puts into a name-keyed map, so a later define with the same name
     * replaces the earlier schema.
     */
    private void define(String name, Schema<?> schema) {
        components.addSchemas(name, schema);
    }

    /**
     * A bare $ref with no nullable flag; nullability of the target comes from the referenced
     * schema.
     */
    private static Schema<?> ref(String name) {
        return new Schema<>().$ref("#/components/schemas/" + name);
    }

    /**
     * additionalProperties(false) makes every hand-built object, and every fields() result,
     * declare its full property set.
     */
    private static Schema<?> object() {
        return new ObjectSchema().additionalProperties(false);
    }

    /**
     * The scalar, array and map helpers below each mark their schema nullable, since stored data
     * may hold nulls for any projected field.
     */
    private static Schema<?> string() {
        return new StringSchema().nullable(true);
    }

    private static Schema<?> uuid() {
        return new StringSchema().format("uuid").nullable(true);
    }

    private static Schema<?> integer() {
        return new IntegerSchema().nullable(true);
    }

    private static Schema<?> bool() {
        return new BooleanSchema().nullable(true);
    }

    /**
     * items is the element schema; the array itself, not the elements, carries the nullable flag.
     */
    private static Schema<?> array(Schema<?> items) {
        return new ArraySchema().items(items).nullable(true);
    }

    /**
     * MapSchema takes additionalProperties as the value schema, so keys are free-form strings and
     * every value must match values.
     */
    private static Schema<?> map(Schema<?> values) {
        return new MapSchema().additionalProperties(values).nullable(true);
    }

    /**
     * Localized titles are a map whose values are LocalizedTitle references.
     */
    private static Schema<?> titles() {
        return map(ref("LocalizedTitle"));
    }

    // Each name is "property" or "property:entityField"; the schema follows the field's type.
    private static Schema<?> fields(Class<?> entity, String... names) {
        Schema<?> result = object();
        for (String name : names) {
            // The limit of 2 splits only at the first colon: "created:creationDate" gives the
            // property created read from the field creationDate, while "uuid" gives one part used
            // for both.
            String[] parts = name.split(":", 2);
            // The lookup uses the entity field name, after the colon when present; the property
            // added later always uses the part before the colon.
            Field field = field(entity, parts.length == 2 ? parts[1] : parts[0]);
            Class<?> type = field.getType();
            Schema<?> scalar;
            // The order matters: long and Long are tested before the general Number check, so they
            // get int64 rather than a plain number; int, Integer, short and Short get integer.
            if (type == boolean.class || type == Boolean.class)
                scalar = bool();
            else if (type == long.class || type == Long.class)
                scalar = new IntegerSchema().format("int64").nullable(true);
            else if (type == int.class || type == Integer.class
                    || type == short.class || type == Short.class)
                scalar = integer();
            else if (Number.class.isAssignableFrom(type)
                    || type == float.class || type == double.class)
                scalar = new NumberSchema().nullable(true);
            else if (TemporalAccessor.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type))
                scalar = new DateTimeSchema().nullable(true);
            else if (type == String.class)
                scalar = string();
            else if (type == UUID.class)
                scalar = uuid();
            else if (type.isEnum()) {
                // The enum values are the constant names of the field's own enum type, taken
                // through name() rather than toString().
                StringSchema enumeration = new StringSchema();
                enumeration.setEnum(Arrays.stream(type.getEnumConstants())
                        .map(value -> ((Enum<?>) value).name()).toList());
                scalar = enumeration.nullable(true);
            } else
                throw new IllegalStateException(
                        "Response field needs an explicit transformed schema: "
                                + entity.getSimpleName() + "." + field.getName());
            // Runs after the type checks, so a field published as uuid must still have a supported
            // type; its schema is then replaced by a uuid-format string.
            if (parts[0].equals("uuid"))
                scalar = uuid();
            // Properties are added in the order listed, so the names array sets the property order
            // in the generated document.
            result.addProperty(parts[0], scalar);
        }
        return result;
    }

    /**
     * getDeclaredField also finds private fields, and walking up getSuperclass finds fields
     * inherited from base classes; reaching Object without a match throws with the entity and
     * field name.
     */
    private static Field field(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new IllegalStateException("Unknown response field "
                + type.getSimpleName() + "." + name);
    }
}
