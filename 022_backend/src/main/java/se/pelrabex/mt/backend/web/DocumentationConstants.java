/*
 * Holds shared text and values for the OpenAPI documentation: tag names that group endpoints,
 * parameter and sort descriptions, path-variable names with their descriptions and sample values,
 * and HTTP status codes with response descriptions. Interface fields are implicitly public, static
 * and final, so these are compile-time constants that can be used in annotation attributes.
 */
package se.pelrabex.mt.backend.web;

public interface DocumentationConstants {
    /**
     * Descriptions are written in Markdown, where backticks mark field names as code when the spec
     * is rendered. The literals joined with + are folded into one constant at compile time.
     */
    String DESCRIPTION_FIELDS_DESCRIPTION = "Optional comma-separated fields: `descriptionType`, `content`. Names are case-sensitive." +
            " Omit to include both fields." +
            " This endpoint does not support projections.";
    /**
     * Nothing here checks the listed names or the default `id` against the entity, so this text
     * must be kept in step with the sortable fields by hand.
     */
    String MODEL_CONTEXT_SORT_DESCRIPTION = "Optional entity field to sort by: `id`, `uuid`, `repositoryID`." +
            " Names are case-sensitive." +
            " Omit to use `id`.";
    /**
     * Lists six sortable fields in alphabetical order, and its closing sentences match the
     * model-context text so that both read alike.
     */
    String NOTIFICATION_SORT_DESCRIPTION = "Optional entity field to sort by: `id`, `modelUuid`, `publishDate`," +
            " `revision`, `uuid`, `workflowState`." +
            " Names are case-sensitive." +
            " Omit to use `id`.";
    /**
     * Tag names label groups of operations in the rendered documentation. The TAG_ constants run
     * alphabetically except for the last two, which come after TAG_VERTICES.
     */
    String TAG_ACCESSORS = "Accessors";
    String TAG_API_KEYS = "API keys";
    String TAG_BREAKDOWNS = "Breakdowns";
    String TAG_CANVAS = "Canvas";
    String TAG_COLOR_SCHEMES = "Color schemes";
    String TAG_CONFIGURATION_TEMPLATES = "Configuration templates";
    String TAG_DESCRIPTION_TYPES = "Description types";
    String TAG_DESCRIPTIONS = "Descriptions";
    String TAG_DIRECTORIES = "Directories";
    String TAG_DOCUMENT_ROOTS = "Document roots";
    String TAG_DOCUMENT_TYPES = "Document types";
    String TAG_DOCUMENTS = "Documents";
    String TAG_EDGES = "Edges";
    String TAG_GROUPS = "Groups";
    String TAG_ICONS = "Icons";
    String TAG_IMAGES = "Images";
    String TAG_INSTALLED_PLUGINS = "Installed plugins";
    String TAG_LANGUAGES = "Languages";
    String TAG_LAYER_TYPES = "Layer types";
    String TAG_LAYERS = "Layers";
    String TAG_LISTS = "Lists";
    String TAG_MATRICES = "Matrices";
    String TAG_MODEL_CONTEXTS = "Model contexts";
    String TAG_MODEL_SUBSCRIBERS = "Model subscribers";
    String TAG_MODELS = "Models";
    String TAG_NOTIFICATIONS = "Notifications";
    String TAG_PERMISSION_GROUPS = "Permission groups";
    String TAG_PLUGIN_DATA = "Plugin data";
    String TAG_PLUGIN_RELATIONS = "Plugin relations";
    String TAG_PUBLICATIONS = "Publications";
    String TAG_PUBLISH_PROFILES = "Publish profiles";
    String TAG_PUBLISH_TEMPLATES = "Publish templates";
    String TAG_QUERIES = "Queries";
    String TAG_RELATIONS = "Relations";
    String TAG_REPORTS = "Reports";
    String TAG_REPOSITORIES = "Repositories";
    String TAG_REPOSITORY_CONFIGURATION = "Repository configuration";
    String TAG_SETTINGS = "Settings";
    String TAG_SUBSCRIBERS = "Subscribers";
    String TAG_SYMBOLS = "Symbols";
    String TAG_TIMESTAMPS = "Timestamps";
    String TAG_USERS = "Users";
    String TAG_VERSIONS = "Versions";
    String TAG_VERTICES = "Vertices";
    String TAG_2C8_LIVE = "Examplesoft Live";
    String TAG_SNAPSHOTS = "Snapshots";

    // Shared OpenAPI path-variable contract values.
    String PATH_VARIABLE_TYPE_STRING = "string";
    /**
     * Type and format pair up as in OpenAPI: type `integer` with format `int64` marks a 64-bit
     * integer, and type `string` with format `uuid` marks a UUID string.
     */
    String PATH_VARIABLE_TYPE_INTEGER = "integer";
    String PATH_VARIABLE_FORMAT_UUID = "uuid";
    String PATH_VARIABLE_FORMAT_STRING = "string";
    String PATH_VARIABLE_FORMAT_INTEGER = "int64";
    /**
     * Describes the installed-plugin identifier, which, unlike most identifiers here, is a plain
     * name rather than a UUID.
     */
    String PATH_INSTALLED_PLUGIN_ID_DESCRIPTION = "The installed plugin identifier, for example `stratsys`.";
    /**
     * Regex for that identifier, requiring the whole value to be one or more ASCII letters, digits
     * or hyphens. So `stratsys` and `my-plugin-2` match, while `my_plugin` and an empty string
     * don't. The backslash is doubled for Java, which leaves `\-` in the pattern.
     */
    String PATH_INSTALLED_PLUGIN_ID_PATTERN = "^[A-Za-z0-9\\-]+$";
    /**
     * PATH_ constants without a suffix hold path-variable names, while the _DESCRIPTION and
     * _EXAMPLE ones hold the text and sample value shown for a variable. Here, and for the
     * layer-type and plugin-data names, the constant name differs from its value, so go by the
     * value.
     */
    String PATH_PERMISSION_GROUP_UUID = "permissionGroupId";
    String PATH_DESCRIPTION_TYPE_ID_DESCRIPTION = "The UUID of the field (called a description type in the API).";
    String PATH_DESCRIPTION_TYPE_ID = "descriptionTypeId";
    String PATH_REPOSITORY_ID = "repositoryId";
    String PATH_MODEL_ID = "modelId";
    String PATH_SYMBOL_ID = "symbolId";
    String PATH_DESCRIPTION_ID = "descriptionId";
    String PATH_KEY_DESCRIPTION = "The property key.";
    /**
     * A sample key made of a UUID plus a dotted suffix, showing that general property keys need
     * not be bare UUIDs, unlike the key described by PATH_UUID_KEY_DESCRIPTION.
     */
    String PATH_KEY_EXAMPLE = "c34c84a3-c361-4de9-855d-fcda148d3a7f.preferredGroup";
    String PATH_LAYER_TYPE_UUID = "layerTypeId";
    String PATH_NOTIFICATION_ID = "notificationId";
    String PATH_USER_ID_DESCRIPTION = "The UUID of the user.";
    String PATH_USER_ID_EXAMPLE = "d46070f8-4e55-4c4b-bd61-8e6b5b45e94b";
    String PATH_USER_ID = "userId";
    String PATH_REPOSITORY_ID_DESCRIPTION = "The UUID of the repository.";
    String PATH_MODEL_ID_DESCRIPTION = "The UUID of the model.";
    String PATH_SYMBOL_ID_DESCRIPTION = "The UUID of the symbol.";
    String PATH_VERTEX_ID = "vertexId";
    String PATH_VERTEX_ID_DESCRIPTION = "The UUID of the vertex.";
    String PATH_VERTEX_ID_EXAMPLE = "cc217c21-8c3d-495e-97ff-f116ac67c0ce";
    String PATH_PROVIDER_ID = "providerId";
    /**
     * Provider identifiers are described as free strings here, while
     * PATH_UUID_PROVIDER_ID_DESCRIPTION covers endpoints that accept only UUIDs.
     */
    String PATH_PROVIDER_ID_DESCRIPTION = "The property provider identifier (a string, not necessarily a UUID).";
    String PATH_REPOSITORY_ID_EXAMPLE = "5bda3e9f-ff66-45df-8c58-33a70df059df";
    String PATH_DESCRIPTION_TYPE_ID_EXAMPLE = "5bda3e9f-ff66-45df-8c58-33a70df059df";
    String PATH_INSTALLED_PLUGIN_ID_EXAMPLE = "stratsys";
    String PATH_MODEL_ID_EXAMPLE = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0";
    String PATH_SYMBOL_ID_EXAMPLE = "674820b3-3317-4786-86f4-f8a8ea660a1a";
    String PATH_USER_PROPERTY_ID_DESCRIPTION = "The id of the user property";
    String PATH_USER_PROPERTY_ID_EXAMPLE = "mt-server";
    String PATH_PROPERTY_KEY_NAME = "key";
    String PATH_PLUGIN_ID = "pluginDataId";
    String PATH_PLUGIN_ID_DESCRIPTION = "The UUID of the plugin data.";
    String PATH_PLUGIN_ID_EXAMPLE = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34";
    String PATH_PLUGIN_RELATION_ID = "pluginRelationId";
    String PATH_PLUGIN_RELATION_ID_DESCRIPTION = "The UUID of the plugin relation.";
    String PATH_PLUGIN_RELATION_ID_EXAMPLE = "fc9777a5-6b09-494b-a113-ebbea6a72d9a";
    String PATH_EDGE_ID = "edgeId";
    String PATH_EDGE_ID_DESCRIPTION = "The UUID of the edge.";
    String PATH_EDGE_ID_EXAMPLE = "fada8022-a780-42c9-8209-ddba8b89c25a";

    // Resource path variables and their descriptions.
    String PATH_JOB_ID = "ReportJobId";
    /**
     * This group holds only descriptions; no matching name or example constants exist for these
     * resources.
     */
    String PATH_ACCESSOR_ID_DESCRIPTION = "The UUID of the accessor.";
    String PATH_DOCUMENT_TYPE_ID_DESCRIPTION = "The UUID of the document type.";
    String PATH_LAYER_TYPE_ID_DESCRIPTION = "The UUID of the layer type.";
    String PATH_RELATION_ID_DESCRIPTION = "The UUID of the custom relation.";
    String PATH_SUBSCRIBER_ID_DESCRIPTION = "The UUID of the subscriber.";
    String PATH_GROUP_SUBSCRIBER_ID_DESCRIPTION = "The UUID of the group subscriber.";
    String PATH_MEMBER_SUBSCRIBER_ID_DESCRIPTION = "The UUID of the member subscriber.";
    String PATH_API_KEY_ID_DESCRIPTION = "The UUID of the API key.";
    String PATH_MODEL_CONTEXT_ID_DESCRIPTION = "The UUID of the model context.";
    String PATH_NOTIFICATION_ID_DESCRIPTION = "The UUID of the notification.";
    String PATH_MT_DOCUMENT_ID_DESCRIPTION = "The UUID of the MT document.";
    /**
     * Tells clients that the permission-group path takes the resource's own UUID, and that the
     * UUID in the resource's `group` field is a different value.
     */
    String PATH_PERMISSION_GROUP_ID_DESCRIPTION = "The UUID of the permission-group resource, not the customer-group UUID returned in its `group` field.";
    String PATH_MODEL_VERSION_NUMBER_DESCRIPTION = "The model version number.";
    String PATH_SYMBOL_VERSION_NUMBER_DESCRIPTION = "The symbol version number.";
    String PATH_UUID_KEY_DESCRIPTION = "The property key. This endpoint currently requires a UUID-formatted key.";
    String PATH_UUID_PROVIDER_ID_DESCRIPTION = "The property provider identifier. This endpoint currently requires a UUID-formatted provider identifier.";
    /**
     * Describes a path segment that accepts either a repository UUID or the literal alias `draft`
     * in any letter case, such as `Draft`.
     */
    String PATH_DRAFT_ACCEPTANCE_REPOSITORY_DESCRIPTION = "The repository UUID, or the case-insensitive draft repository alias `draft`.";
    /**
     * States that the provider segment must be present in the path even though, as this text says,
     * its value doesn't narrow the returned list.
     */
    String PATH_USER_PROPERTY_LIST_PROVIDER_DESCRIPTION = "Required provider segment. The list currently does not filter by this value.";

    // Top-level resource identifier descriptions.
    String PATH_BREAKDOWN_ID_DESCRIPTION = "The UUID of the breakdown.";
    String PATH_COLOR_SCHEME_ID_DESCRIPTION = "The UUID of the color scheme.";
    String PATH_CONFIGURATION_TEMPLATE_ID_DESCRIPTION = "The UUID of the configuration template.";
    String PATH_DIRECTORY_ID_DESCRIPTION = "The UUID of the directory.";
    String PATH_DOCUMENT_ROOT_ID_DESCRIPTION = "The UUID of the document root.";
    String PATH_GROUP_ID_DESCRIPTION = "The UUID of the group.";
    String PATH_LANGUAGE_ID_DESCRIPTION = "The UUID of the language.";
    String PATH_LIST_ID_DESCRIPTION = "The UUID of the list.";
    String PATH_MATRIX_ID_DESCRIPTION = "The UUID of the matrix.";
    String PATH_PUBLICATION_ID_DESCRIPTION = "The UUID of the publication.";
    String PATH_PUBLISH_PROFILE_ID_DESCRIPTION = "The UUID of the publish profile.";
    String PATH_PUBLISH_TEMPLATE_ID_DESCRIPTION = "The UUID of the publish template.";
    String PATH_SETTING_ID_DESCRIPTION = "The UUID of the setting.";
    String PATH_SNAPSHOT_ID_DESCRIPTION = "The UUID of the snapshot.";
    String PATH_TIMESTAMP_ID_DESCRIPTION = "The UUID of the timestamp.";
    String PATH_IMAGE_ID_DESCRIPTION = "The UUID of the image.";
    /**
     * Unlike the others in this group, a source identifier is not described as a UUID.
     */
    String PATH_SOURCE_ID_DESCRIPTION = "The document source identifier.";

    // HTTP response status codes and descriptions.
    String HTTP_RESPONSE_OK_STRING = "200";
    /**
     * Status codes are kept as strings, the form OpenAPI uses for response keys such as "201".
     */
    String HTTP_RESPONSE_CREATED_STRING = "201";
    String HTTP_RESPONSE_CREATED_DESCRIPTION = "Created. Request has been successfully created";
    String HTTP_RESPONSE_ACCEPTED_STRING = "202";
    String HTTP_RESPONSE_ACCEPTED_DESCRIPTION = "Accepted. Request has been accepted for processing";
    String HTTP_RESPONSE_NO_CONTENT_STRING = "204";
    String HTTP_RESPONSE_NO_CONTENT_DESCRIPTION = "No Content. Server successfully processed the request but returned no content.";
    /**
     * The 200 code has no single description; one of these three is chosen by what the endpoint
     * returns: a list of resources, an array of strings, or one resource.
     */
    String HTTP_RESPONSE_OK_RESOURCE_LIST_DESCRIPTION = "A list of resource objects is returned.";
    String HTTP_RESPONSE_OK_STRING_LIST_DESCRIPTION = "An array of strings is returned.";
    String HTTP_RESPONSE_OK_SINGLE_RESOURCE_DESCRIPTION = "A resource object is returned.";
    String HTTP_RESPONSE_BAD_REQUEST_STRING = "400";
    String HTTP_RESPONSE_BAD_REQUEST_DESCRIPTION = "Bad Request. Something is wrong with the request provided, see response message for details.";
    String HTTP_RESPONSE_UNAUTHORIZED_STRING = "401";
    String HTTP_RESPONSE_UNAUTHORIZED_DESCRIPTION = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials.";
    String HTTP_RESPONSE_FORBIDDEN_STRING = "403";
    String HTTP_RESPONSE_FORBIDDEN_DESCRIPTION = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details.";
    String HTTP_RESPONSE_NOT_FOUND_STRING = "404";
    String HTTP_RESPONSE_NOT_FOUND_DESCRIPTION = "Resource not found";
    String HTTP_RESPONSE_INTERNAL_SERVER_ERROR_STRING = "500";
    String HTTP_RESPONSE_INTERNAL_SERVER_ERROR_DESCRIPTION = "An internal server error occurred. Please check the server logs or contact Examplesoft Support if you are using a hosted service.";
    String HTTP_RESPONSE_CONFLICT_STRING = "409";
    String HTTP_RESPONSE_CONFLICT_DESCRIPTION = "There is a resource conflict. A resource may be locked or already exist.";
}
