-- Tables of a new SQL Server database at version 86: the tables of mt_mysql.sql in T-SQL. The server
-- installer runs it on an empty database (copied beside the installer as sql/mt_mssql_<version>.sql
-- and split by its SQLParser), as DatabaseUpdater.createNewDatabase does; later changes go into the
-- patch scripts. The installer's version tool reads the version from INSERT INTO [version] VALUES.
-- SQL Server refuses a cascading foreign key that closes a cycle or makes a second cascade path to a
-- table; those delete with NO ACTION here, the references to repository among them (a repository is
-- deleted table by table, following the foreign keys).

CREATE TABLE id_gen (
    table_id NVARCHAR(255) NOT NULL,
    id BIGINT,
    PRIMARY KEY (table_id)
);
CREATE TABLE version (
    database_version INT NOT NULL
);
CREATE TABLE version_history (
    from_version INT,
    to_version INT,
    success TINYINT DEFAULT 0,
    updated_time DATETIME2(3),
    message NVARCHAR(MAX),
    patch INT
);
CREATE TABLE server_settings (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    setting_id NVARCHAR(255),
    setting_value NVARCHAR(MAX),
    PRIMARY KEY (id)
);
CREATE TABLE users (
    user_id NVARCHAR(255) NOT NULL,
    first_name NVARCHAR(255),
    last_name NVARCHAR(255),
    administrator BIT DEFAULT 0,
    privilege BIGINT,
    disabled BIT DEFAULT 0,
    last_seen BIGINT,
    global_id NVARCHAR(255),
    avatar NVARCHAR(MAX),
    PRIMARY KEY (user_id)
);
-- The user administration of servers that are not yet activated: the activation moves its
-- content into users, groups and repository access and drops these tables (PortalMigration);
-- empty on a new database.
CREATE TABLE roles (
    id BIGINT NOT NULL,
    role_name NVARCHAR(255),
    uuid NVARCHAR(36),
    fk_repository BIGINT,
    privilege BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE user_roles (
    fk_user NVARCHAR(255) NOT NULL,
    fk_roles BIGINT NOT NULL,
    PRIMARY KEY (fk_user, fk_roles)
);
CREATE TABLE repository_users (
    fk_repository BIGINT NOT NULL,
    fk_user NVARCHAR(255) NOT NULL,
    privilege BIGINT,
    permissions INT,
    fk_group BIGINT,
    PRIMARY KEY (fk_repository, fk_user)
);
CREATE TABLE users_group (
    group_id BIGINT NOT NULL,
    fk_repository BIGINT,
    group_name NVARCHAR(255),
    repo_default BIT DEFAULT 0,
    uuid NVARCHAR(36),
    PRIMARY KEY (group_id)
);
CREATE TABLE users_group_user (
    fk_user NVARCHAR(255) NOT NULL,
    fk_group BIGINT NOT NULL,
    PRIMARY KEY (fk_user, fk_group)
);
CREATE TABLE customer_group (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    title NVARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE group_membership (
    fk_group BIGINT NOT NULL,
    fk_user NVARCHAR(255) NOT NULL,
    PRIMARY KEY (fk_group, fk_user)
);
CREATE TABLE user_settings (
    fk_user NVARCHAR(255) NOT NULL,
    setting_id NVARCHAR(255) NOT NULL,
    setting_value NVARCHAR(MAX),
    PRIMARY KEY (fk_user, setting_id)
);
CREATE TABLE user_properties (
    fk_user NVARCHAR(255) NOT NULL,
    property_key NVARCHAR(255) NOT NULL,
    plugin_uuid NVARCHAR(255),
    property_value NVARCHAR(MAX),
    PRIMARY KEY (fk_user, property_key)
);
CREATE TABLE api_keys (
    id BIGINT IDENTITY(1,1) NOT NULL,
    uuid NVARCHAR(36),
    application_name NVARCHAR(255),
    fingerprint NVARCHAR(255),
    api_key NVARCHAR(255),
    salt NVARCHAR(255),
    hash_version INT,
    created_at DATETIME2(3),
    expires_at DATETIME2(3),
    status NVARCHAR(50),
    rate_limited BIT DEFAULT 0,
    fk_user NVARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE operation_log (
    id BIGINT IDENTITY(1,1) NOT NULL,
    operation NVARCHAR(MAX),
    performed_by NVARCHAR(255),
    performed_at DATETIME2(3),
    status NVARCHAR(50),
    PRIMARY KEY (id)
);
CREATE TABLE server_directory (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    name NVARCHAR(255),
    fk_parent BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE color_scheme (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    scheme_name NVARCHAR(255),
    description NVARCHAR(MAX),
    scheme_data NVARCHAR(MAX),
    undo_data NVARCHAR(MAX),
    is_default BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE configuration_template (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    title NVARCHAR(255),
    description NVARCHAR(MAX),
    config NVARCHAR(MAX),
    PRIMARY KEY (id)
);
CREATE TABLE publish_template (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    title NVARCHAR(255),
    template_type NVARCHAR(255),
    template_data VARBINARY(MAX),
    is_default BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE installed_plugin (
    id BIGINT NOT NULL,
    plugin_id NVARCHAR(255),
    version NVARCHAR(50),
    min_api_version NVARCHAR(50),
    max_api_version_exclusive NVARCHAR(50),
    data VARBINARY(MAX),
    auto_upgrade BIT DEFAULT 0,
    repo_restricted BIT DEFAULT 0,
    user_restricted BIT DEFAULT 0,
    logo NVARCHAR(MAX),
    target_version NVARCHAR(50),
    client_compatible BIT DEFAULT 0,
    server_compatible BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE installed_plugin_users (
    fk_installed_plugin BIGINT NOT NULL,
    fk_user NVARCHAR(255) NOT NULL,
    PRIMARY KEY (fk_installed_plugin, fk_user)
);
CREATE TABLE repository (
    id BIGINT NOT NULL,
    name NVARCHAR(255),
    uuid NVARCHAR(36),
    creation_date DATETIME2(3),
    last_modified_date DATETIME2(3),
    fk_owner NVARCHAR(255),
    fk_color_scheme BIGINT,
    admin_lock INT DEFAULT 0,
    status NVARCHAR(50) DEFAULT 'ONLINE' NOT NULL,
    fk_server_directory BIGINT,
    template BIT DEFAULT 0,
    enable_permissions BIT DEFAULT 0,
    draft BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE installed_plugin_repos (
    fk_installed_plugin BIGINT NOT NULL,
    fk_repository BIGINT NOT NULL,
    PRIMARY KEY (fk_installed_plugin, fk_repository)
);
CREATE TABLE repository_access (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    fk_repository BIGINT NOT NULL,
    fk_user NVARCHAR(255),
    fk_group BIGINT,
    privilege BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE permission_group (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    fk_repository BIGINT NOT NULL,
    fk_group BIGINT NOT NULL,
    owner_read BIT DEFAULT 0,
    owner_write BIT DEFAULT 0,
    group_read BIT DEFAULT 0,
    group_write BIT DEFAULT 0,
    all_read BIT DEFAULT 0,
    all_write BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE publish_profile (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    title NVARCHAR(255),
    description NVARCHAR(MAX),
    profile_type NVARCHAR(255),
    profile_data VARBINARY(MAX),
    fk_repository BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE user_language (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    language_name NVARCHAR(255),
    ikon NVARCHAR(255),
    is_default BIT DEFAULT 0,
    fk_repository BIGINT,
    hyphen_dict NVARCHAR(255),
    iso NVARCHAR(50),
    PRIMARY KEY (id)
);
CREATE TABLE snapshot (
    id BIGINT NOT NULL,
    title NVARCHAR(255),
    creation_date DATETIME2(3),
    locked BIT DEFAULT 0,
    fk_parent BIGINT,
    fk_repository BIGINT,
    config NVARCHAR(MAX),
    active BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE snapshot_removal_history (
    fk_snapshot BIGINT NOT NULL,
    uuid NVARCHAR(36) NOT NULL,
    history_path NVARCHAR(MAX),
    PRIMARY KEY (fk_snapshot, uuid)
);
CREATE TABLE repository_variable (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    var_key NVARCHAR(255),
    var_value NVARCHAR(MAX),
    var_type NVARCHAR(255),
    fk_repository BIGINT,
    last_modified DATETIME2(3),
    history_path NVARCHAR(255),
    history_edited BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE language_repository_variable (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    fk_repository_variable BIGINT,
    fk_language BIGINT,
    title NVARCHAR(MAX),
    PRIMARY KEY (id)
);
CREATE TABLE repository_timestamp (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    type_id NVARCHAR(255),
    title NVARCHAR(255),
    time_value DATETIME2(3),
    fk_repository BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE user_image (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    image_name NVARCHAR(255),
    image_data VARBINARY(MAX),
    fk_repository BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE list (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    action_object NVARCHAR(255),
    ui_generated BIT DEFAULT 0,
    script NVARCHAR(MAX),
    columns NVARCHAR(MAX),
    fk_repository BIGINT,
    last_modified DATETIME2(3),
    history_path NVARCHAR(255),
    history_edited BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE language_list (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    title NVARCHAR(MAX),
    fk_list BIGINT,
    fk_language BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE layer_type (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    zorder INT DEFAULT 0,
    model_type NVARCHAR(255),
    object_types NVARCHAR(MAX),
    fk_repository BIGINT,
    ikon NVARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE language_layer (
    id BIGINT NOT NULL,
    title NVARCHAR(MAX),
    fk_layer_type BIGINT NOT NULL,
    fk_language BIGINT NOT NULL,
    translated BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE model (
    model_id BIGINT NOT NULL,
    model_type NVARCHAR(255),
    uuid NVARCHAR(36),
    discriminator NVARCHAR(50),
    last_modified DATETIME2(3),
    created DATETIME2(3),
    fk_repository BIGINT,
    fk_owner NVARCHAR(255),
    fk_group BIGINT,
    fk_last_modified_by NVARCHAR(255),
    fk_created_by NVARCHAR(255),
    locked_date DATETIME2(3),
    rev INT DEFAULT 0,
    rev_from INT,
    rev_locked BIT DEFAULT 0,
    alt_id NVARCHAR(255),
    locked_by NVARCHAR(255),
    history_path NVARCHAR(255),
    history_edited BIT DEFAULT 0,
    short_id NVARCHAR(255),
    short_id_locked BIT DEFAULT 0,
    workflow_state NVARCHAR(50),
    notify BIT DEFAULT 0,
    owner_read BIT DEFAULT 0,
    owner_write BIT DEFAULT 0,
    group_read BIT DEFAULT 0,
    group_write BIT DEFAULT 0,
    all_read BIT DEFAULT 0,
    all_write BIT DEFAULT 0,
    PRIMARY KEY (model_id)
);
CREATE TABLE symbol (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    alt_symbol NVARCHAR(255),
    fk_repository BIGINT,
    discriminator NVARCHAR(255),
    fk_owner NVARCHAR(255),
    fk_group BIGINT,
    created DATETIME2(3),
    last_modified DATETIME2(3),
    fk_last_modified_by NVARCHAR(255),
    locked_date DATETIME2(3),
    locked_by NVARCHAR(255),
    fk_created_by NVARCHAR(255),
    rev INT DEFAULT 0,
    rev_from INT,
    rev_locked BIT DEFAULT 0,
    alt_id NVARCHAR(255),
    short_id NVARCHAR(255),
    short_id_locked BIT DEFAULT 0,
    history_path NVARCHAR(255),
    history_edited BIT DEFAULT 0,
    owner_read BIT DEFAULT 0,
    owner_write BIT DEFAULT 0,
    group_read BIT DEFAULT 0,
    group_write BIT DEFAULT 0,
    all_read BIT DEFAULT 0,
    all_write BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE snapshot_model (
    fk_snapshot BIGINT NOT NULL,
    fk_model BIGINT NOT NULL,
    model_uuid NVARCHAR(36),
    PRIMARY KEY (fk_snapshot, fk_model)
);
CREATE TABLE snapshot_symbol (
    fk_snapshot BIGINT NOT NULL,
    fk_symbol BIGINT NOT NULL,
    symbol_uuid NVARCHAR(36),
    PRIMARY KEY (fk_snapshot, fk_symbol)
);
CREATE TABLE model_removal_history (
    fk_model BIGINT NOT NULL,
    uuid NVARCHAR(36) NOT NULL,
    history_path NVARCHAR(MAX),
    PRIMARY KEY (fk_model, uuid)
);
CREATE TABLE language_model (
    id BIGINT NOT NULL,
    title NVARCHAR(MAX),
    fk_model BIGINT,
    fk_language BIGINT,
    uuid NVARCHAR(36),
    translated BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE language_symbol (
    id BIGINT NOT NULL,
    title NVARCHAR(MAX),
    fk_symbol BIGINT,
    fk_language BIGINT,
    uuid NVARCHAR(36),
    raw_title NVARCHAR(MAX),
    translated BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE maintainers (
    fk_model BIGINT NOT NULL,
    fk_user NVARCHAR(255) NOT NULL,
    workflow_role NVARCHAR(50) NOT NULL,
    PRIMARY KEY (fk_model, fk_user, workflow_role)
);
CREATE TABLE model_property (
    fk_model BIGINT NOT NULL,
    plugin_uuid NVARCHAR(255) NOT NULL,
    property_name NVARCHAR(255) NOT NULL,
    property_value NVARCHAR(MAX),
    PRIMARY KEY (fk_model, plugin_uuid, property_name)
);
CREATE TABLE symbol_property (
    fk_symbol BIGINT NOT NULL,
    plugin_uuid NVARCHAR(255) NOT NULL,
    property_name NVARCHAR(255) NOT NULL,
    property_value NVARCHAR(MAX),
    PRIMARY KEY (fk_symbol, plugin_uuid, property_name)
);
CREATE TABLE model_context (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    fk_repository BIGINT NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE model_context_entry (
    fk_context BIGINT NOT NULL,
    fk_model BIGINT NOT NULL,
    PRIMARY KEY (fk_context, fk_model)
);
CREATE TABLE layer (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36) NOT NULL,
    fk_model BIGINT NOT NULL,
    fk_layer_type BIGINT NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE vertex (
    id BIGINT NOT NULL,
    bounds_x INT DEFAULT 0,
    bounds_y INT DEFAULT 0,
    bounds_width INT DEFAULT 0,
    bounds_height INT DEFAULT 0,
    do_owner BIT DEFAULT 0,
    fk_model BIGINT,
    z_order INT DEFAULT 0,
    uuid NVARCHAR(36),
    txt_font NVARCHAR(255),
    txt_size INT DEFAULT 0,
    txt_style INT DEFAULT 0,
    txt_color INT DEFAULT 0,
    is_breakdown_symbol BIT DEFAULT 0,
    image_name NVARCHAR(255),
    show_label BIT DEFAULT 0,
    lock_label BIT DEFAULT 0,
    transform_rgb INT,
    transform_hue REAL,
    transform_sat REAL,
    transform_br REAL,
    center_label BIT DEFAULT 0,
    manual_label_color BIT DEFAULT 0,
    lock_proportions BIT DEFAULT 0,
    size_ratio REAL,
    fk_symbol BIGINT,
    elidable BIT DEFAULT 0,
    locked BIT DEFAULT 0,
    fk_layer BIGINT,
    border NVARCHAR(255),
    history_path NVARCHAR(255),
    history_edited BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE vertex_property (
    fk_vertex BIGINT NOT NULL,
    plugin_uuid NVARCHAR(255) NOT NULL,
    property_name NVARCHAR(255) NOT NULL,
    property_value NVARCHAR(MAX),
    PRIMARY KEY (fk_vertex, plugin_uuid, property_name)
);
CREATE TABLE edge (
    id BIGINT NOT NULL,
    from_vertex BIGINT,
    to_vertex BIGINT,
    edge_type NVARCHAR(255),
    fk_model BIGINT,
    uuid NVARCHAR(36),
    txt_font NVARCHAR(255),
    txt_size INT DEFAULT 0,
    txt_style INT DEFAULT 0,
    txt_color INT DEFAULT 0,
    z_order INT DEFAULT 0,
    manual_label_color BIT DEFAULT 0,
    router_id NVARCHAR(255),
    points NVARCHAR(MAX),
    history_path NVARCHAR(255),
    history_edited BIT DEFAULT 0,
    hide_arrows BIT DEFAULT 0,
    rotate_label BIT DEFAULT 0,
    stroke NVARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE edge_user_data (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    user_data NVARCHAR(MAX),
    fk_edge BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE language_edge (
    id BIGINT NOT NULL,
    title NVARCHAR(MAX),
    fk_edge BIGINT,
    fk_language BIGINT,
    uuid NVARCHAR(36),
    raw_title NVARCHAR(MAX),
    translated BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE language_bounds (
    id BIGINT NOT NULL,
    x INT DEFAULT 0,
    y INT DEFAULT 0,
    width INT DEFAULT 0,
    height INT DEFAULT 0,
    fk_language BIGINT,
    fk_vertex BIGINT,
    fk_edge BIGINT,
    uuid NVARCHAR(36),
    cpindex INT,
    PRIMARY KEY (id)
);
CREATE TABLE model_breakdown (
    model_breakdown_id BIGINT NOT NULL,
    is_owning BIT DEFAULT 0,
    fk_model BIGINT,
    fk_edge BIGINT,
    uuid NVARCHAR(36),
    fk_symbol BIGINT,
    PRIMARY KEY (model_breakdown_id)
);
CREATE TABLE revision_log_item (
    id BIGINT NOT NULL,
    fk_model BIGINT,
    fk_symbol BIGINT,
    fk_trigger BIGINT,
    fk_user NVARCHAR(255),
    log_message NVARCHAR(MAX),
    reason NVARCHAR(50),
    is_new_revision BIT DEFAULT 0,
    rev_time DATETIME2(3),
    model_svg NVARCHAR(MAX),
    workflow_state NVARCHAR(50),
    PRIMARY KEY (id)
);
CREATE TABLE swimlane_settings (
    id BIGINT NOT NULL,
    fk_model BIGINT NOT NULL,
    object_type NVARCHAR(255) NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE swimlane_relation (
    id BIGINT NOT NULL,
    object_type NVARCHAR(255) NOT NULL,
    edge_type NVARCHAR(255) NOT NULL,
    direction NVARCHAR(50) NOT NULL,
    fk_settings BIGINT NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE description_type (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    fk_repository BIGINT,
    data_type_descr_xml NVARCHAR(MAX),
    last_modified DATETIME2(3),
    history_edited BIT DEFAULT 0,
    input_type NVARCHAR(255),
    icon NVARCHAR(255),
    history_path NVARCHAR(MAX),
    PRIMARY KEY (id)
);
CREATE TABLE description_type_entry (
    id BIGINT NOT NULL,
    object_type NVARCHAR(255),
    list_pos INT,
    fk_type BIGINT,
    hidden NVARCHAR(MAX),
    PRIMARY KEY (id)
);
CREATE TABLE language_description_type (
    id BIGINT NOT NULL,
    title NVARCHAR(MAX),
    summary NVARCHAR(MAX),
    fk_description_type BIGINT,
    fk_language BIGINT,
    uuid NVARCHAR(36),
    translated BIT DEFAULT 0,
    refinement NVARCHAR(MAX),
    PRIMARY KEY (id)
);
CREATE TABLE description (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    fk_type BIGINT,
    fk_symbol BIGINT,
    fk_model BIGINT,
    fk_repository BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE language_description (
    id BIGINT NOT NULL,
    description_text NVARCHAR(MAX),
    fk_description BIGINT,
    fk_language BIGINT,
    uuid NVARCHAR(36),
    translated BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE doc_type (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    fk_repository BIGINT,
    last_modified DATETIME2(3),
    history_path NVARCHAR(255),
    history_edited BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE language_document_type (
    id BIGINT NOT NULL,
    title NVARCHAR(MAX),
    fk_document_type BIGINT,
    fk_language BIGINT,
    uuid NVARCHAR(36),
    translated BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE external_doc (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    copy_on_publish BIT DEFAULT 0,
    fk_repository BIGINT,
    fk_owner NVARCHAR(255),
    fk_group BIGINT,
    created DATETIME2(3),
    fk_created_by NVARCHAR(255),
    last_modified DATETIME2(3),
    fk_last_modified_by NVARCHAR(255),
    fk_responsible BIGINT,
    document_data_type NVARCHAR(50),
    owner_read BIT DEFAULT 0,
    owner_write BIT DEFAULT 0,
    group_read BIT DEFAULT 0,
    group_write BIT DEFAULT 0,
    all_read BIT DEFAULT 0,
    all_write BIT DEFAULT 0,
    history_path NVARCHAR(255),
    history_edited BIT DEFAULT 0,
    show_in_panel BIT DEFAULT 0,
    icon_url NVARCHAR(MAX),
    short_id NVARCHAR(255),
    short_id_locked BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE external_doc_doc_type (
    doc_id BIGINT NOT NULL,
    type_id BIGINT NOT NULL,
    PRIMARY KEY (doc_id, type_id)
);
CREATE TABLE language_external_doc (
    id BIGINT NOT NULL,
    title NVARCHAR(MAX),
    fk_external_doc BIGINT,
    fk_language BIGINT,
    uuid NVARCHAR(36),
    xml_data NVARCHAR(MAX),
    translated BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE external_doc_property (
    fk_doc BIGINT NOT NULL,
    plugin_uuid NVARCHAR(255) NOT NULL,
    property_name NVARCHAR(255) NOT NULL,
    property_value NVARCHAR(MAX),
    PRIMARY KEY (fk_doc, plugin_uuid, property_name)
);
CREATE TABLE object_link (
    id BIGINT NOT NULL,
    link_pos INT DEFAULT 0,
    uuid NVARCHAR(36),
    fk_doc BIGINT,
    fk_symbol BIGINT,
    fk_model BIGINT,
    source_id NVARCHAR(255),
    doc_id NVARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE extension_document (
    id BIGINT NOT NULL,
    is_leaf BIT DEFAULT 0 NOT NULL,
    name_ NVARCHAR(255) NOT NULL,
    provider NVARCHAR(255) NOT NULL,
    list_position INT DEFAULT 0,
    fk_repository BIGINT NOT NULL,
    href NVARCHAR(MAX),
    uuid NVARCHAR(36),
    created DATETIME2(3),
    is_new BIT DEFAULT 0,
    icon VARBINARY(MAX),
    fk_model BIGINT,
    fk_symbol BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE plugin_data (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    plugin_uuid NVARCHAR(255),
    data_key NVARCHAR(255),
    content VARBINARY(MAX),
    text_content NVARCHAR(MAX),
    fk_model BIGINT,
    fk_symbol BIGINT,
    fk_document BIGINT,
    fk_repository BIGINT,
    fk_snapshot BIGINT,
    is_root BIT DEFAULT 0,
    PRIMARY KEY (id)
);
CREATE TABLE plugin_relation (
    fk_parent BIGINT NOT NULL,
    fk_child BIGINT NOT NULL,
    relation_type NVARCHAR(255) NOT NULL,
    uuid NVARCHAR(36),
    pos INT DEFAULT 0,
    strong BIT DEFAULT 0,
    PRIMARY KEY (fk_parent, fk_child, relation_type)
);
CREATE TABLE email_subscriber (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    e_mail NVARCHAR(255),
    first_name NVARCHAR(255),
    last_name NVARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE user_subscriber (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    fk_user NVARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE group_subscriber (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    group_name NVARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE group_subscriber_member (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36) NOT NULL,
    fk_group BIGINT,
    fk_user_subscriber_member BIGINT,
    fk_email_subscriber_member BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE model_subscriber (
    fk_model BIGINT NOT NULL,
    fk_email_subscriber BIGINT,
    fk_user_subscriber BIGINT,
    fk_group_subscriber BIGINT
);
CREATE TABLE publication (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    publish_date DATETIME2(3),
    base_url NVARCHAR(MAX),
    profile_id NVARCHAR(255),
    fk_snapshot BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE notification_model (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    workflow_state NVARCHAR(50),
    rev INT DEFAULT 0,
    model_uuid NVARCHAR(36),
    publish_date DATETIME2(3),
    fk_publication BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE notification_receipt (
    id NVARCHAR(255) NOT NULL,
    confirmed BIT DEFAULT 0,
    token NVARCHAR(255),
    bulk_token NVARCHAR(255),
    confirmed_time DATETIME2(3),
    fk_notification_model BIGINT,
    fk_email_subscriber BIGINT,
    fk_user_subscriber BIGINT,
    fk_group_subscriber BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE live_configuration (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    title NVARCHAR(255),
    context_root NVARCHAR(255),
    fk_profile BIGINT,
    fk_model_context BIGINT,
    fk_snapshot BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE live_access_control (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    access_type NVARCHAR(50),
    access_data NVARCHAR(MAX),
    fk_live_configuration BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE report_job (
    id BIGINT NOT NULL,
    uuid NVARCHAR(36),
    status NVARCHAR(50),
    export_format NVARCHAR(50),
    file_path NVARCHAR(MAX),
    created_at DATETIME2(3),
    updated_at DATETIME2(3),
    fk_repository BIGINT,
    fk_model BIGINT,
    fk_language BIGINT,
    PRIMARY KEY (id)
);

ALTER TABLE group_membership ADD CONSTRAINT fk_group_membership_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE CASCADE;
ALTER TABLE group_membership ADD CONSTRAINT fk_group_membership_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE user_settings ADD CONSTRAINT fk_user_settings_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE user_properties ADD CONSTRAINT fk_user_properties_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE api_keys ADD CONSTRAINT fk_api_keys_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE server_directory ADD CONSTRAINT fk_server_directory_fk_parent FOREIGN KEY (fk_parent) REFERENCES server_directory (id) ON DELETE NO ACTION;
ALTER TABLE installed_plugin_users ADD CONSTRAINT fk_installed_plugin_users_fk_installed_plugin FOREIGN KEY (fk_installed_plugin) REFERENCES installed_plugin (id) ON DELETE CASCADE;
ALTER TABLE installed_plugin_users ADD CONSTRAINT fk_installed_plugin_users_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE repository ADD CONSTRAINT fk_repository_fk_owner FOREIGN KEY (fk_owner) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE repository ADD CONSTRAINT fk_repository_fk_server_directory FOREIGN KEY (fk_server_directory) REFERENCES server_directory (id) ON DELETE SET NULL;
ALTER TABLE repository ADD CONSTRAINT fk_repository_fk_color_scheme FOREIGN KEY (fk_color_scheme) REFERENCES color_scheme (id) ON DELETE SET NULL;
ALTER TABLE installed_plugin_repos ADD CONSTRAINT fk_installed_plugin_repos_fk_installed_plugin FOREIGN KEY (fk_installed_plugin) REFERENCES installed_plugin (id) ON DELETE CASCADE;
ALTER TABLE installed_plugin_repos ADD CONSTRAINT fk_installed_plugin_repos_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE repository_access ADD CONSTRAINT fk_repository_access_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE repository_access ADD CONSTRAINT fk_repository_access_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE repository_access ADD CONSTRAINT fk_repository_access_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE CASCADE;
ALTER TABLE permission_group ADD CONSTRAINT fk_permission_group_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE permission_group ADD CONSTRAINT fk_permission_group_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE CASCADE;
ALTER TABLE publish_profile ADD CONSTRAINT fk_publish_profile_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE user_language ADD CONSTRAINT fk_user_language_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE snapshot ADD CONSTRAINT fk_snapshot_fk_parent FOREIGN KEY (fk_parent) REFERENCES snapshot (id) ON DELETE NO ACTION;
ALTER TABLE snapshot ADD CONSTRAINT fk_snapshot_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE snapshot_removal_history ADD CONSTRAINT fk_snapshot_removal_history_fk_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE;
ALTER TABLE repository_variable ADD CONSTRAINT fk_repository_variable_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE language_repository_variable ADD CONSTRAINT fk_language_repository_variable_fk_repository_variable FOREIGN KEY (fk_repository_variable) REFERENCES repository_variable (id) ON DELETE CASCADE;
ALTER TABLE language_repository_variable ADD CONSTRAINT fk_language_repository_variable_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE repository_timestamp ADD CONSTRAINT fk_repository_timestamp_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE user_image ADD CONSTRAINT fk_user_image_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE list ADD CONSTRAINT fk_list_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE language_list ADD CONSTRAINT fk_language_list_fk_list FOREIGN KEY (fk_list) REFERENCES list (id) ON DELETE CASCADE;
ALTER TABLE language_list ADD CONSTRAINT fk_language_list_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE layer_type ADD CONSTRAINT fk_layer_type_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE language_layer ADD CONSTRAINT fk_language_layer_fk_layer_type FOREIGN KEY (fk_layer_type) REFERENCES layer_type (id) ON DELETE CASCADE;
ALTER TABLE language_layer ADD CONSTRAINT fk_language_layer_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_owner FOREIGN KEY (fk_owner) REFERENCES users (user_id) ON DELETE NO ACTION;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE SET NULL;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_last_modified_by FOREIGN KEY (fk_last_modified_by) REFERENCES users (user_id) ON DELETE NO ACTION;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_created_by FOREIGN KEY (fk_created_by) REFERENCES users (user_id) ON DELETE NO ACTION;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_owner FOREIGN KEY (fk_owner) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE NO ACTION;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_last_modified_by FOREIGN KEY (fk_last_modified_by) REFERENCES users (user_id) ON DELETE NO ACTION;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_created_by FOREIGN KEY (fk_created_by) REFERENCES users (user_id) ON DELETE NO ACTION;
ALTER TABLE snapshot_model ADD CONSTRAINT fk_snapshot_model_fk_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE;
ALTER TABLE snapshot_model ADD CONSTRAINT fk_snapshot_model_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE snapshot_symbol ADD CONSTRAINT fk_snapshot_symbol_fk_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE;
ALTER TABLE snapshot_symbol ADD CONSTRAINT fk_snapshot_symbol_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE model_removal_history ADD CONSTRAINT fk_model_removal_history_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE language_model ADD CONSTRAINT fk_language_model_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE language_model ADD CONSTRAINT fk_language_model_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE language_symbol ADD CONSTRAINT fk_language_symbol_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE language_symbol ADD CONSTRAINT fk_language_symbol_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE maintainers ADD CONSTRAINT fk_maintainers_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE maintainers ADD CONSTRAINT fk_maintainers_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE model_property ADD CONSTRAINT fk_model_property_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE symbol_property ADD CONSTRAINT fk_symbol_property_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE model_context ADD CONSTRAINT fk_model_context_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE model_context_entry ADD CONSTRAINT fk_model_context_entry_fk_context FOREIGN KEY (fk_context) REFERENCES model_context (id) ON DELETE CASCADE;
ALTER TABLE model_context_entry ADD CONSTRAINT fk_model_context_entry_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE layer ADD CONSTRAINT fk_layer_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE layer ADD CONSTRAINT fk_layer_fk_layer_type FOREIGN KEY (fk_layer_type) REFERENCES layer_type (id) ON DELETE CASCADE;
ALTER TABLE vertex ADD CONSTRAINT fk_vertex_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE vertex ADD CONSTRAINT fk_vertex_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE vertex ADD CONSTRAINT fk_vertex_fk_layer FOREIGN KEY (fk_layer) REFERENCES layer (id) ON DELETE NO ACTION;
ALTER TABLE vertex_property ADD CONSTRAINT fk_vertex_property_fk_vertex FOREIGN KEY (fk_vertex) REFERENCES vertex (id) ON DELETE CASCADE;
ALTER TABLE edge ADD CONSTRAINT fk_edge_from_vertex FOREIGN KEY (from_vertex) REFERENCES vertex (id) ON DELETE CASCADE;
ALTER TABLE edge ADD CONSTRAINT fk_edge_to_vertex FOREIGN KEY (to_vertex) REFERENCES vertex (id) ON DELETE NO ACTION;
ALTER TABLE edge ADD CONSTRAINT fk_edge_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE NO ACTION;
ALTER TABLE edge_user_data ADD CONSTRAINT fk_edge_user_data_fk_edge FOREIGN KEY (fk_edge) REFERENCES edge (id) ON DELETE CASCADE;
ALTER TABLE language_edge ADD CONSTRAINT fk_language_edge_fk_edge FOREIGN KEY (fk_edge) REFERENCES edge (id) ON DELETE CASCADE;
ALTER TABLE language_edge ADD CONSTRAINT fk_language_edge_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE language_bounds ADD CONSTRAINT fk_language_bounds_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE language_bounds ADD CONSTRAINT fk_language_bounds_fk_vertex FOREIGN KEY (fk_vertex) REFERENCES vertex (id) ON DELETE CASCADE;
ALTER TABLE language_bounds ADD CONSTRAINT fk_language_bounds_fk_edge FOREIGN KEY (fk_edge) REFERENCES edge (id) ON DELETE NO ACTION;
ALTER TABLE model_breakdown ADD CONSTRAINT fk_model_breakdown_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE model_breakdown ADD CONSTRAINT fk_model_breakdown_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE model_breakdown ADD CONSTRAINT fk_model_breakdown_fk_edge FOREIGN KEY (fk_edge) REFERENCES edge (id) ON DELETE NO ACTION;
ALTER TABLE revision_log_item ADD CONSTRAINT fk_revision_log_item_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE revision_log_item ADD CONSTRAINT fk_revision_log_item_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE revision_log_item ADD CONSTRAINT fk_revision_log_item_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE NO ACTION;
ALTER TABLE revision_log_item ADD CONSTRAINT fk_revision_log_item_fk_trigger FOREIGN KEY (fk_trigger) REFERENCES revision_log_item (id) ON DELETE NO ACTION;
ALTER TABLE swimlane_settings ADD CONSTRAINT fk_swimlane_settings_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE swimlane_relation ADD CONSTRAINT fk_swimlane_relation_fk_settings FOREIGN KEY (fk_settings) REFERENCES swimlane_settings (id) ON DELETE CASCADE;
ALTER TABLE description_type ADD CONSTRAINT fk_description_type_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE description_type_entry ADD CONSTRAINT fk_description_type_entry_fk_type FOREIGN KEY (fk_type) REFERENCES description_type (id) ON DELETE CASCADE;
ALTER TABLE language_description_type ADD CONSTRAINT fk_language_description_type_fk_description_type FOREIGN KEY (fk_description_type) REFERENCES description_type (id) ON DELETE CASCADE;
ALTER TABLE language_description_type ADD CONSTRAINT fk_language_description_type_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE description ADD CONSTRAINT fk_description_fk_type FOREIGN KEY (fk_type) REFERENCES description_type (id) ON DELETE CASCADE;
ALTER TABLE description ADD CONSTRAINT fk_description_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE description ADD CONSTRAINT fk_description_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE description ADD CONSTRAINT fk_description_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE language_description ADD CONSTRAINT fk_language_description_fk_description FOREIGN KEY (fk_description) REFERENCES description (id) ON DELETE CASCADE;
ALTER TABLE language_description ADD CONSTRAINT fk_language_description_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE doc_type ADD CONSTRAINT fk_doc_type_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE language_document_type ADD CONSTRAINT fk_language_document_type_fk_document_type FOREIGN KEY (fk_document_type) REFERENCES doc_type (id) ON DELETE CASCADE;
ALTER TABLE language_document_type ADD CONSTRAINT fk_language_document_type_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_responsible FOREIGN KEY (fk_responsible) REFERENCES symbol (id) ON DELETE NO ACTION;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_owner FOREIGN KEY (fk_owner) REFERENCES users (user_id) ON DELETE NO ACTION;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE NO ACTION;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_last_modified_by FOREIGN KEY (fk_last_modified_by) REFERENCES users (user_id) ON DELETE NO ACTION;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_created_by FOREIGN KEY (fk_created_by) REFERENCES users (user_id) ON DELETE NO ACTION;
ALTER TABLE external_doc_doc_type ADD CONSTRAINT fk_external_doc_doc_type_doc_id FOREIGN KEY (doc_id) REFERENCES external_doc (id) ON DELETE CASCADE;
ALTER TABLE external_doc_doc_type ADD CONSTRAINT fk_external_doc_doc_type_type_id FOREIGN KEY (type_id) REFERENCES doc_type (id) ON DELETE CASCADE;
ALTER TABLE language_external_doc ADD CONSTRAINT fk_language_external_doc_fk_external_doc FOREIGN KEY (fk_external_doc) REFERENCES external_doc (id) ON DELETE CASCADE;
ALTER TABLE language_external_doc ADD CONSTRAINT fk_language_external_doc_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE external_doc_property ADD CONSTRAINT fk_external_doc_property_fk_doc FOREIGN KEY (fk_doc) REFERENCES external_doc (id) ON DELETE CASCADE;
ALTER TABLE object_link ADD CONSTRAINT fk_object_link_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE object_link ADD CONSTRAINT fk_object_link_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE object_link ADD CONSTRAINT fk_object_link_fk_doc FOREIGN KEY (fk_doc) REFERENCES external_doc (id) ON DELETE SET NULL;
ALTER TABLE extension_document ADD CONSTRAINT fk_extension_document_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE extension_document ADD CONSTRAINT fk_extension_document_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE extension_document ADD CONSTRAINT fk_extension_document_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_document FOREIGN KEY (fk_document) REFERENCES external_doc (id) ON DELETE CASCADE;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE;
ALTER TABLE plugin_relation ADD CONSTRAINT fk_plugin_relation_fk_parent FOREIGN KEY (fk_parent) REFERENCES plugin_data (id) ON DELETE CASCADE;
ALTER TABLE plugin_relation ADD CONSTRAINT fk_plugin_relation_fk_child FOREIGN KEY (fk_child) REFERENCES plugin_data (id) ON DELETE NO ACTION;
ALTER TABLE user_subscriber ADD CONSTRAINT fk_user_subscriber_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE group_subscriber_member ADD CONSTRAINT fk_group_subscriber_member_fk_group FOREIGN KEY (fk_group) REFERENCES group_subscriber (id) ON DELETE CASCADE;
ALTER TABLE group_subscriber_member ADD CONSTRAINT fk_group_subscriber_member_fk_user_subscriber_member FOREIGN KEY (fk_user_subscriber_member) REFERENCES user_subscriber (id) ON DELETE CASCADE;
ALTER TABLE group_subscriber_member ADD CONSTRAINT fk_group_subscriber_member_fk_email_subscriber_member FOREIGN KEY (fk_email_subscriber_member) REFERENCES email_subscriber (id) ON DELETE CASCADE;
ALTER TABLE model_subscriber ADD CONSTRAINT fk_model_subscriber_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE model_subscriber ADD CONSTRAINT fk_model_subscriber_fk_email_subscriber FOREIGN KEY (fk_email_subscriber) REFERENCES email_subscriber (id) ON DELETE CASCADE;
ALTER TABLE model_subscriber ADD CONSTRAINT fk_model_subscriber_fk_user_subscriber FOREIGN KEY (fk_user_subscriber) REFERENCES user_subscriber (id) ON DELETE CASCADE;
ALTER TABLE model_subscriber ADD CONSTRAINT fk_model_subscriber_fk_group_subscriber FOREIGN KEY (fk_group_subscriber) REFERENCES group_subscriber (id) ON DELETE CASCADE;
ALTER TABLE publication ADD CONSTRAINT fk_publication_fk_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE;
ALTER TABLE notification_model ADD CONSTRAINT fk_notification_model_fk_publication FOREIGN KEY (fk_publication) REFERENCES publication (id) ON DELETE CASCADE;
ALTER TABLE notification_receipt ADD CONSTRAINT fk_notification_receipt_fk_notification_model FOREIGN KEY (fk_notification_model) REFERENCES notification_model (id) ON DELETE CASCADE;
ALTER TABLE notification_receipt ADD CONSTRAINT fk_notification_receipt_fk_email_subscriber FOREIGN KEY (fk_email_subscriber) REFERENCES email_subscriber (id) ON DELETE CASCADE;
ALTER TABLE notification_receipt ADD CONSTRAINT fk_notification_receipt_fk_user_subscriber FOREIGN KEY (fk_user_subscriber) REFERENCES user_subscriber (id) ON DELETE CASCADE;
ALTER TABLE notification_receipt ADD CONSTRAINT fk_notification_receipt_fk_group_subscriber FOREIGN KEY (fk_group_subscriber) REFERENCES group_subscriber (id) ON DELETE CASCADE;
ALTER TABLE live_configuration ADD CONSTRAINT fk_live_configuration_fk_profile FOREIGN KEY (fk_profile) REFERENCES publish_profile (id) ON DELETE CASCADE;
ALTER TABLE live_configuration ADD CONSTRAINT fk_live_configuration_fk_model_context FOREIGN KEY (fk_model_context) REFERENCES model_context (id) ON DELETE CASCADE;
ALTER TABLE live_configuration ADD CONSTRAINT fk_live_configuration_fk_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE;
ALTER TABLE live_access_control ADD CONSTRAINT fk_live_access_control_fk_live_configuration FOREIGN KEY (fk_live_configuration) REFERENCES live_configuration (id) ON DELETE CASCADE;
ALTER TABLE report_job ADD CONSTRAINT fk_report_job_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE NO ACTION;
ALTER TABLE report_job ADD CONSTRAINT fk_report_job_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE report_job ADD CONSTRAINT fk_report_job_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;

CREATE INDEX object_link_idx1 ON object_link (source_id);
CREATE INDEX object_link_idx2 ON object_link (doc_id);
CREATE INDEX model_uuid_idx ON model (uuid);
CREATE INDEX symbol_uuid_idx ON symbol (uuid);
CREATE INDEX vertex_uuid_idx ON vertex (uuid);
CREATE INDEX plugin_data_key_idx ON plugin_data (plugin_uuid, data_key);
CREATE INDEX server_settings_idx ON server_settings (setting_id);

-- Id counters of the table generators (the last id handed out).
INSERT INTO id_gen (table_id, id) VALUES ('COLOR_SCHEME', 0);
INSERT INTO id_gen (table_id, id) VALUES ('CONFIGURATION_TEMPLATE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('CUSTOMER_GROUP', 0);
INSERT INTO id_gen (table_id, id) VALUES ('DESCRIPTION', 0);
INSERT INTO id_gen (table_id, id) VALUES ('DESCRIPTION_TYPE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('DESCRIPTION_TYPE_ENTRY', 0);
INSERT INTO id_gen (table_id, id) VALUES ('DOC_TYPE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('EDGE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('EDGE_USER_DATA', 0);
INSERT INTO id_gen (table_id, id) VALUES ('EXTENSION_DOCUMENT', 0);
INSERT INTO id_gen (table_id, id) VALUES ('EXTERNAL_LINK', 0);
INSERT INTO id_gen (table_id, id) VALUES ('GROUP_SUBSCRIBER_MEMBER', 0);
INSERT INTO id_gen (table_id, id) VALUES ('INSTALLED_PLUGIN', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_BOUNDS', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_DESCRIPTION', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_DESCRIPTION_TYPE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_DOCUMENT_TYPE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_EDGE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_EXTERNAL_DOC', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_LAYER', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_LIST', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_MODEL', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_REPOSITORY_VARIABLE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_SYMBOL', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LAYER', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LIST', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LIVE_ACCESS_CONTROL', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LIVE_CONFIGURATION', 0);
INSERT INTO id_gen (table_id, id) VALUES ('MODEL', 0);
INSERT INTO id_gen (table_id, id) VALUES ('MODEL_BREAKDOWN', 0);
INSERT INTO id_gen (table_id, id) VALUES ('MODEL_CONTEXT', 0);
INSERT INTO id_gen (table_id, id) VALUES ('NOTIFICATION_MODEL', 0);
INSERT INTO id_gen (table_id, id) VALUES ('OBJECT_LINK', 0);
INSERT INTO id_gen (table_id, id) VALUES ('PERMISSION_GROUP', 0);
INSERT INTO id_gen (table_id, id) VALUES ('PLUGIN_DATA', 0);
INSERT INTO id_gen (table_id, id) VALUES ('PUBLICATION', 0);
INSERT INTO id_gen (table_id, id) VALUES ('PUBLISH_PROFILE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('PUBLISH_TEMPLATE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('REPORT_JOB', 0);
INSERT INTO id_gen (table_id, id) VALUES ('REPOSITORY', 0);
INSERT INTO id_gen (table_id, id) VALUES ('REPOSITORY_ACCESS', 0);
INSERT INTO id_gen (table_id, id) VALUES ('REPOSITORY_TIMESTAMP', 0);
INSERT INTO id_gen (table_id, id) VALUES ('REPOSITORY_VARIABLE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('REVISION_LOG_ITEM', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SERVER_DIRECTORY', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SERVER_SETTING', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SNAPSHOT', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SUBSCRIBER', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SWIMLANE_RELATION', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SWIMLANE_SETTINGS', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SYMBOL', 0);
INSERT INTO id_gen (table_id, id) VALUES ('USER_IMAGE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('USER_LANGUAGE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('VERTEX', 0);

-- Version 86, with patch 1 counted as applied, as in mt_mysql.sql.
INSERT INTO version VALUES (86);
INSERT INTO version_history (from_version, to_version, success, updated_time, message, patch) VALUES (0, 86, 1, CURRENT_TIMESTAMP, 'OK', /**PATCH**/1/**PATCH**/);
