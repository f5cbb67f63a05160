-- Tables of a new MySQL database at version 86, the version DatabaseUpdater brings every database to.
-- Run as one script by DatabaseUpdater.createNewDatabase; later changes go into the patch scripts.

CREATE TABLE id_gen (
    table_id VARCHAR(255) NOT NULL,
    id BIGINT,
    PRIMARY KEY (table_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE version (
    database_version INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE version_history (
    from_version INT,
    to_version INT,
    success TINYINT DEFAULT 0,
    updated_time DATETIME(3),
    message LONGTEXT,
    patch INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE server_settings (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    setting_id VARCHAR(255),
    setting_value LONGTEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE users (
    user_id VARCHAR(255) NOT NULL,
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    administrator TINYINT(1) DEFAULT 0,
    privilege BIGINT,
    disabled TINYINT(1) DEFAULT 0,
    last_seen BIGINT,
    global_id VARCHAR(255),
    avatar LONGTEXT,
    PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
-- The user administration of servers that are not yet activated: the activation moves its
-- content into users, groups and repository access and drops these tables (PortalMigration);
-- empty on a new database.
CREATE TABLE roles (
    id BIGINT NOT NULL,
    role_name VARCHAR(255),
    uuid VARCHAR(36),
    fk_repository BIGINT,
    privilege BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE user_roles (
    fk_user VARCHAR(255) NOT NULL,
    fk_roles BIGINT NOT NULL,
    PRIMARY KEY (fk_user, fk_roles)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE repository_users (
    fk_repository BIGINT NOT NULL,
    fk_user VARCHAR(255) NOT NULL,
    privilege BIGINT,
    permissions INT,
    fk_group BIGINT,
    PRIMARY KEY (fk_repository, fk_user)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE users_group (
    group_id BIGINT NOT NULL,
    fk_repository BIGINT,
    group_name VARCHAR(255),
    repo_default TINYINT(1) DEFAULT 0,
    uuid VARCHAR(36),
    PRIMARY KEY (group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE users_group_user (
    fk_user VARCHAR(255) NOT NULL,
    fk_group BIGINT NOT NULL,
    PRIMARY KEY (fk_user, fk_group)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE customer_group (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE group_membership (
    fk_group BIGINT NOT NULL,
    fk_user VARCHAR(255) NOT NULL,
    PRIMARY KEY (fk_group, fk_user)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE user_settings (
    fk_user VARCHAR(255) NOT NULL,
    setting_id VARCHAR(255) NOT NULL,
    setting_value LONGTEXT,
    PRIMARY KEY (fk_user, setting_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE user_properties (
    fk_user VARCHAR(255) NOT NULL,
    property_key VARCHAR(255) NOT NULL,
    plugin_uuid VARCHAR(255),
    property_value LONGTEXT,
    PRIMARY KEY (fk_user, property_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE api_keys (
    id BIGINT AUTO_INCREMENT NOT NULL,
    uuid VARCHAR(36),
    application_name VARCHAR(255),
    fingerprint VARCHAR(255),
    api_key VARCHAR(255),
    salt VARCHAR(255),
    hash_version INT,
    created_at DATETIME(3),
    expires_at DATETIME(3),
    status VARCHAR(50),
    rate_limited TINYINT(1) DEFAULT 0,
    fk_user VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE operation_log (
    id BIGINT AUTO_INCREMENT NOT NULL,
    operation LONGTEXT,
    performed_by VARCHAR(255),
    performed_at DATETIME(3),
    status VARCHAR(50),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE server_directory (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    name VARCHAR(255),
    fk_parent BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE color_scheme (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    scheme_name VARCHAR(255),
    description LONGTEXT,
    scheme_data LONGTEXT,
    undo_data LONGTEXT,
    is_default TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE configuration_template (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    description LONGTEXT,
    config LONGTEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE publish_template (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    template_type VARCHAR(255),
    template_data LONGBLOB,
    is_default TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE installed_plugin (
    id BIGINT NOT NULL,
    plugin_id VARCHAR(255),
    version VARCHAR(50),
    min_api_version VARCHAR(50),
    max_api_version_exclusive VARCHAR(50),
    data LONGBLOB,
    auto_upgrade TINYINT(1) DEFAULT 0,
    repo_restricted TINYINT(1) DEFAULT 0,
    user_restricted TINYINT(1) DEFAULT 0,
    logo LONGTEXT,
    target_version VARCHAR(50),
    client_compatible TINYINT(1) DEFAULT 0,
    server_compatible TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE installed_plugin_users (
    fk_installed_plugin BIGINT NOT NULL,
    fk_user VARCHAR(255) NOT NULL,
    PRIMARY KEY (fk_installed_plugin, fk_user)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE repository (
    id BIGINT NOT NULL,
    name VARCHAR(255),
    uuid VARCHAR(36),
    creation_date DATETIME(3),
    last_modified_date DATETIME(3),
    fk_owner VARCHAR(255),
    fk_color_scheme BIGINT,
    admin_lock INT DEFAULT 0,
    status VARCHAR(50) DEFAULT 'ONLINE' NOT NULL,
    fk_server_directory BIGINT,
    template TINYINT(1) DEFAULT 0,
    enable_permissions TINYINT(1) DEFAULT 0,
    draft TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE installed_plugin_repos (
    fk_installed_plugin BIGINT NOT NULL,
    fk_repository BIGINT NOT NULL,
    PRIMARY KEY (fk_installed_plugin, fk_repository)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE repository_access (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository BIGINT NOT NULL,
    fk_user VARCHAR(255),
    fk_group BIGINT,
    privilege BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE permission_group (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository BIGINT NOT NULL,
    fk_group BIGINT NOT NULL,
    owner_read TINYINT(1) DEFAULT 0,
    owner_write TINYINT(1) DEFAULT 0,
    group_read TINYINT(1) DEFAULT 0,
    group_write TINYINT(1) DEFAULT 0,
    all_read TINYINT(1) DEFAULT 0,
    all_write TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE publish_profile (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    description LONGTEXT,
    profile_type VARCHAR(255),
    profile_data LONGBLOB,
    fk_repository BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE user_language (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    language_name VARCHAR(255),
    ikon VARCHAR(255),
    is_default TINYINT(1) DEFAULT 0,
    fk_repository BIGINT,
    hyphen_dict VARCHAR(255),
    iso VARCHAR(50),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE snapshot (
    id BIGINT NOT NULL,
    title VARCHAR(255),
    creation_date DATETIME(3),
    locked TINYINT(1) DEFAULT 0,
    fk_parent BIGINT,
    fk_repository BIGINT,
    config LONGTEXT,
    active TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE snapshot_removal_history (
    fk_snapshot BIGINT NOT NULL,
    uuid VARCHAR(36) NOT NULL,
    history_path LONGTEXT,
    PRIMARY KEY (fk_snapshot, uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE repository_variable (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    var_key VARCHAR(255),
    var_value LONGTEXT,
    var_type VARCHAR(255),
    fk_repository BIGINT,
    last_modified DATETIME(3),
    history_path VARCHAR(255),
    history_edited TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_repository_variable (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository_variable BIGINT,
    fk_language BIGINT,
    title LONGTEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE repository_timestamp (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    type_id VARCHAR(255),
    title VARCHAR(255),
    time_value DATETIME(3),
    fk_repository BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE user_image (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    image_name VARCHAR(255),
    image_data LONGBLOB,
    fk_repository BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE list (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    action_object VARCHAR(255),
    ui_generated TINYINT(1) DEFAULT 0,
    script LONGTEXT,
    columns LONGTEXT,
    fk_repository BIGINT,
    last_modified DATETIME(3),
    history_path VARCHAR(255),
    history_edited TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_list (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title LONGTEXT,
    fk_list BIGINT,
    fk_language BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE layer_type (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    zorder INT DEFAULT 0,
    model_type VARCHAR(255),
    object_types LONGTEXT,
    fk_repository BIGINT,
    ikon VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_layer (
    id BIGINT NOT NULL,
    title LONGTEXT,
    fk_layer_type BIGINT NOT NULL,
    fk_language BIGINT NOT NULL,
    translated TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE model (
    model_id BIGINT NOT NULL,
    model_type VARCHAR(255),
    uuid VARCHAR(36),
    discriminator VARCHAR(50),
    last_modified DATETIME(3),
    created DATETIME(3),
    fk_repository BIGINT,
    fk_owner VARCHAR(255),
    fk_group BIGINT,
    fk_last_modified_by VARCHAR(255),
    fk_created_by VARCHAR(255),
    locked_date DATETIME(3),
    rev INT DEFAULT 0,
    rev_from INT,
    rev_locked TINYINT(1) DEFAULT 0,
    alt_id VARCHAR(255),
    locked_by VARCHAR(255),
    history_path VARCHAR(255),
    history_edited TINYINT(1) DEFAULT 0,
    short_id VARCHAR(255),
    short_id_locked TINYINT(1) DEFAULT 0,
    workflow_state VARCHAR(50),
    notify TINYINT(1) DEFAULT 0,
    owner_read TINYINT(1) DEFAULT 0,
    owner_write TINYINT(1) DEFAULT 0,
    group_read TINYINT(1) DEFAULT 0,
    group_write TINYINT(1) DEFAULT 0,
    all_read TINYINT(1) DEFAULT 0,
    all_write TINYINT(1) DEFAULT 0,
    PRIMARY KEY (model_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE symbol (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    alt_symbol VARCHAR(255),
    fk_repository BIGINT,
    discriminator VARCHAR(255),
    fk_owner VARCHAR(255),
    fk_group BIGINT,
    created DATETIME(3),
    last_modified DATETIME(3),
    fk_last_modified_by VARCHAR(255),
    locked_date DATETIME(3),
    locked_by VARCHAR(255),
    fk_created_by VARCHAR(255),
    rev INT DEFAULT 0,
    rev_from INT,
    rev_locked TINYINT(1) DEFAULT 0,
    alt_id VARCHAR(255),
    short_id VARCHAR(255),
    short_id_locked TINYINT(1) DEFAULT 0,
    history_path VARCHAR(255),
    history_edited TINYINT(1) DEFAULT 0,
    owner_read TINYINT(1) DEFAULT 0,
    owner_write TINYINT(1) DEFAULT 0,
    group_read TINYINT(1) DEFAULT 0,
    group_write TINYINT(1) DEFAULT 0,
    all_read TINYINT(1) DEFAULT 0,
    all_write TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE snapshot_model (
    fk_snapshot BIGINT NOT NULL,
    fk_model BIGINT NOT NULL,
    model_uuid VARCHAR(36),
    PRIMARY KEY (fk_snapshot, fk_model)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE snapshot_symbol (
    fk_snapshot BIGINT NOT NULL,
    fk_symbol BIGINT NOT NULL,
    symbol_uuid VARCHAR(36),
    PRIMARY KEY (fk_snapshot, fk_symbol)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE model_removal_history (
    fk_model BIGINT NOT NULL,
    uuid VARCHAR(36) NOT NULL,
    history_path LONGTEXT,
    PRIMARY KEY (fk_model, uuid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_model (
    id BIGINT NOT NULL,
    title LONGTEXT,
    fk_model BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    translated TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_symbol (
    id BIGINT NOT NULL,
    title LONGTEXT,
    fk_symbol BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    raw_title LONGTEXT,
    translated TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE maintainers (
    fk_model BIGINT NOT NULL,
    fk_user VARCHAR(255) NOT NULL,
    workflow_role VARCHAR(50) NOT NULL,
    PRIMARY KEY (fk_model, fk_user, workflow_role)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE model_property (
    fk_model BIGINT NOT NULL,
    plugin_uuid VARCHAR(255) NOT NULL,
    property_name VARCHAR(255) NOT NULL,
    property_value LONGTEXT,
    PRIMARY KEY (fk_model, plugin_uuid, property_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE symbol_property (
    fk_symbol BIGINT NOT NULL,
    plugin_uuid VARCHAR(255) NOT NULL,
    property_name VARCHAR(255) NOT NULL,
    property_value LONGTEXT,
    PRIMARY KEY (fk_symbol, plugin_uuid, property_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE model_context (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository BIGINT NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE model_context_entry (
    fk_context BIGINT NOT NULL,
    fk_model BIGINT NOT NULL,
    PRIMARY KEY (fk_context, fk_model)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE layer (
    id BIGINT NOT NULL,
    uuid VARCHAR(36) NOT NULL,
    fk_model BIGINT NOT NULL,
    fk_layer_type BIGINT NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE vertex (
    id BIGINT NOT NULL,
    bounds_x INT DEFAULT 0,
    bounds_y INT DEFAULT 0,
    bounds_width INT DEFAULT 0,
    bounds_height INT DEFAULT 0,
    do_owner TINYINT(1) DEFAULT 0,
    fk_model BIGINT,
    z_order INT DEFAULT 0,
    uuid VARCHAR(36),
    txt_font VARCHAR(255),
    txt_size INT DEFAULT 0,
    txt_style INT DEFAULT 0,
    txt_color INT DEFAULT 0,
    is_breakdown_symbol TINYINT(1) DEFAULT 0,
    image_name VARCHAR(255),
    show_label TINYINT(1) DEFAULT 0,
    lock_label TINYINT(1) DEFAULT 0,
    transform_rgb INT,
    transform_hue FLOAT,
    transform_sat FLOAT,
    transform_br FLOAT,
    center_label TINYINT(1) DEFAULT 0,
    manual_label_color TINYINT(1) DEFAULT 0,
    lock_proportions TINYINT(1) DEFAULT 0,
    size_ratio FLOAT,
    fk_symbol BIGINT,
    elidable TINYINT(1) DEFAULT 0,
    locked TINYINT(1) DEFAULT 0,
    fk_layer BIGINT,
    border VARCHAR(255),
    history_path VARCHAR(255),
    history_edited TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE vertex_property (
    fk_vertex BIGINT NOT NULL,
    plugin_uuid VARCHAR(255) NOT NULL,
    property_name VARCHAR(255) NOT NULL,
    property_value LONGTEXT,
    PRIMARY KEY (fk_vertex, plugin_uuid, property_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE edge (
    id BIGINT NOT NULL,
    from_vertex BIGINT,
    to_vertex BIGINT,
    edge_type VARCHAR(255),
    fk_model BIGINT,
    uuid VARCHAR(36),
    txt_font VARCHAR(255),
    txt_size INT DEFAULT 0,
    txt_style INT DEFAULT 0,
    txt_color INT DEFAULT 0,
    z_order INT DEFAULT 0,
    manual_label_color TINYINT(1) DEFAULT 0,
    router_id VARCHAR(255),
    points LONGTEXT,
    history_path VARCHAR(255),
    history_edited TINYINT(1) DEFAULT 0,
    hide_arrows TINYINT(1) DEFAULT 0,
    rotate_label TINYINT(1) DEFAULT 0,
    stroke VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE edge_user_data (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    user_data LONGTEXT,
    fk_edge BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_edge (
    id BIGINT NOT NULL,
    title LONGTEXT,
    fk_edge BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    raw_title LONGTEXT,
    translated TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_bounds (
    id BIGINT NOT NULL,
    x INT DEFAULT 0,
    y INT DEFAULT 0,
    width INT DEFAULT 0,
    height INT DEFAULT 0,
    fk_language BIGINT,
    fk_vertex BIGINT,
    fk_edge BIGINT,
    uuid VARCHAR(36),
    cpindex INT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE model_breakdown (
    model_breakdown_id BIGINT NOT NULL,
    is_owning TINYINT(1) DEFAULT 0,
    fk_model BIGINT,
    fk_edge BIGINT,
    uuid VARCHAR(36),
    fk_symbol BIGINT,
    PRIMARY KEY (model_breakdown_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE revision_log_item (
    id BIGINT NOT NULL,
    fk_model BIGINT,
    fk_symbol BIGINT,
    fk_trigger BIGINT,
    fk_user VARCHAR(255),
    log_message LONGTEXT,
    reason VARCHAR(50),
    is_new_revision TINYINT(1) DEFAULT 0,
    rev_time DATETIME(3),
    model_svg LONGTEXT,
    workflow_state VARCHAR(50),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE swimlane_settings (
    id BIGINT NOT NULL,
    fk_model BIGINT NOT NULL,
    object_type VARCHAR(255) NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE swimlane_relation (
    id BIGINT NOT NULL,
    object_type VARCHAR(255) NOT NULL,
    edge_type VARCHAR(255) NOT NULL,
    direction VARCHAR(50) NOT NULL,
    fk_settings BIGINT NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE description_type (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository BIGINT,
    data_type_descr_xml LONGTEXT,
    last_modified DATETIME(3),
    history_edited TINYINT(1) DEFAULT 0,
    input_type VARCHAR(255),
    icon VARCHAR(255),
    history_path LONGTEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE description_type_entry (
    id BIGINT NOT NULL,
    object_type VARCHAR(255),
    list_pos INT,
    fk_type BIGINT,
    hidden LONGTEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_description_type (
    id BIGINT NOT NULL,
    title LONGTEXT,
    summary LONGTEXT,
    fk_description_type BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    translated TINYINT(1) DEFAULT 0,
    refinement LONGTEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE description (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_type BIGINT,
    fk_symbol BIGINT,
    fk_model BIGINT,
    fk_repository BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_description (
    id BIGINT NOT NULL,
    description_text LONGTEXT,
    fk_description BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    translated TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE doc_type (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository BIGINT,
    last_modified DATETIME(3),
    history_path VARCHAR(255),
    history_edited TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_document_type (
    id BIGINT NOT NULL,
    title LONGTEXT,
    fk_document_type BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    translated TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE external_doc (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    copy_on_publish TINYINT(1) DEFAULT 0,
    fk_repository BIGINT,
    fk_owner VARCHAR(255),
    fk_group BIGINT,
    created DATETIME(3),
    fk_created_by VARCHAR(255),
    last_modified DATETIME(3),
    fk_last_modified_by VARCHAR(255),
    fk_responsible BIGINT,
    document_data_type VARCHAR(50),
    owner_read TINYINT(1) DEFAULT 0,
    owner_write TINYINT(1) DEFAULT 0,
    group_read TINYINT(1) DEFAULT 0,
    group_write TINYINT(1) DEFAULT 0,
    all_read TINYINT(1) DEFAULT 0,
    all_write TINYINT(1) DEFAULT 0,
    history_path VARCHAR(255),
    history_edited TINYINT(1) DEFAULT 0,
    show_in_panel TINYINT(1) DEFAULT 0,
    icon_url LONGTEXT,
    short_id VARCHAR(255),
    short_id_locked TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE external_doc_doc_type (
    doc_id BIGINT NOT NULL,
    type_id BIGINT NOT NULL,
    PRIMARY KEY (doc_id, type_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE language_external_doc (
    id BIGINT NOT NULL,
    title LONGTEXT,
    fk_external_doc BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    xml_data LONGTEXT,
    translated TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE external_doc_property (
    fk_doc BIGINT NOT NULL,
    plugin_uuid VARCHAR(255) NOT NULL,
    property_name VARCHAR(255) NOT NULL,
    property_value LONGTEXT,
    PRIMARY KEY (fk_doc, plugin_uuid, property_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE object_link (
    id BIGINT NOT NULL,
    link_pos INT DEFAULT 0,
    uuid VARCHAR(36),
    fk_doc BIGINT,
    fk_symbol BIGINT,
    fk_model BIGINT,
    source_id VARCHAR(255),
    doc_id VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE extension_document (
    id BIGINT NOT NULL,
    is_leaf TINYINT(1) DEFAULT 0 NOT NULL,
    name_ VARCHAR(255) NOT NULL,
    provider VARCHAR(255) NOT NULL,
    list_position INT DEFAULT 0,
    fk_repository BIGINT NOT NULL,
    href LONGTEXT,
    uuid VARCHAR(36),
    created DATETIME(3),
    is_new TINYINT(1) DEFAULT 0,
    icon LONGBLOB,
    fk_model BIGINT,
    fk_symbol BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE plugin_data (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    plugin_uuid VARCHAR(255),
    data_key VARCHAR(255),
    content LONGBLOB,
    text_content LONGTEXT,
    fk_model BIGINT,
    fk_symbol BIGINT,
    fk_document BIGINT,
    fk_repository BIGINT,
    fk_snapshot BIGINT,
    is_root TINYINT(1) DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE plugin_relation (
    fk_parent BIGINT NOT NULL,
    fk_child BIGINT NOT NULL,
    relation_type VARCHAR(255) NOT NULL,
    uuid VARCHAR(36),
    pos INT DEFAULT 0,
    strong TINYINT(1) DEFAULT 0,
    PRIMARY KEY (fk_parent, fk_child, relation_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE email_subscriber (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    e_mail VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE user_subscriber (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_user VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE group_subscriber (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    group_name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE group_subscriber_member (
    id BIGINT NOT NULL,
    uuid VARCHAR(36) NOT NULL,
    fk_group BIGINT,
    fk_user_subscriber_member BIGINT,
    fk_email_subscriber_member BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE model_subscriber (
    fk_model BIGINT NOT NULL,
    fk_email_subscriber BIGINT,
    fk_user_subscriber BIGINT,
    fk_group_subscriber BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE publication (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    publish_date DATETIME(3),
    base_url LONGTEXT,
    profile_id VARCHAR(255),
    fk_snapshot BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE notification_model (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    workflow_state VARCHAR(50),
    rev INT DEFAULT 0,
    model_uuid VARCHAR(36),
    publish_date DATETIME(3),
    fk_publication BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE notification_receipt (
    id VARCHAR(255) NOT NULL,
    confirmed TINYINT(1) DEFAULT 0,
    token VARCHAR(255),
    bulk_token VARCHAR(255),
    confirmed_time DATETIME(3),
    fk_notification_model BIGINT,
    fk_email_subscriber BIGINT,
    fk_user_subscriber BIGINT,
    fk_group_subscriber BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE live_configuration (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    context_root VARCHAR(255),
    fk_profile BIGINT,
    fk_model_context BIGINT,
    fk_snapshot BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE live_access_control (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    access_type VARCHAR(50),
    access_data LONGTEXT,
    fk_live_configuration BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE report_job (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    status VARCHAR(50),
    export_format VARCHAR(50),
    file_path LONGTEXT,
    created_at DATETIME(3),
    updated_at DATETIME(3),
    fk_repository BIGINT,
    fk_model BIGINT,
    fk_language BIGINT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE group_membership ADD CONSTRAINT fk_group_membership_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE CASCADE;
ALTER TABLE group_membership ADD CONSTRAINT fk_group_membership_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE user_settings ADD CONSTRAINT fk_user_settings_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE user_properties ADD CONSTRAINT fk_user_properties_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE api_keys ADD CONSTRAINT fk_api_keys_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE server_directory ADD CONSTRAINT fk_server_directory_fk_parent FOREIGN KEY (fk_parent) REFERENCES server_directory (id) ON DELETE SET NULL;
ALTER TABLE installed_plugin_users ADD CONSTRAINT fk_installed_plugin_users_fk_installed_plugin FOREIGN KEY (fk_installed_plugin) REFERENCES installed_plugin (id) ON DELETE CASCADE;
ALTER TABLE installed_plugin_users ADD CONSTRAINT fk_installed_plugin_users_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE repository ADD CONSTRAINT fk_repository_fk_owner FOREIGN KEY (fk_owner) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE repository ADD CONSTRAINT fk_repository_fk_server_directory FOREIGN KEY (fk_server_directory) REFERENCES server_directory (id) ON DELETE SET NULL;
ALTER TABLE repository ADD CONSTRAINT fk_repository_fk_color_scheme FOREIGN KEY (fk_color_scheme) REFERENCES color_scheme (id) ON DELETE SET NULL;
ALTER TABLE installed_plugin_repos ADD CONSTRAINT fk_installed_plugin_repos_fk_installed_plugin FOREIGN KEY (fk_installed_plugin) REFERENCES installed_plugin (id) ON DELETE CASCADE;
ALTER TABLE installed_plugin_repos ADD CONSTRAINT fk_installed_plugin_repos_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE repository_access ADD CONSTRAINT fk_repository_access_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE repository_access ADD CONSTRAINT fk_repository_access_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE CASCADE;
ALTER TABLE repository_access ADD CONSTRAINT fk_repository_access_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE CASCADE;
ALTER TABLE permission_group ADD CONSTRAINT fk_permission_group_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE permission_group ADD CONSTRAINT fk_permission_group_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE CASCADE;
ALTER TABLE publish_profile ADD CONSTRAINT fk_publish_profile_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE user_language ADD CONSTRAINT fk_user_language_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE snapshot ADD CONSTRAINT fk_snapshot_fk_parent FOREIGN KEY (fk_parent) REFERENCES snapshot (id) ON DELETE SET NULL;
ALTER TABLE snapshot ADD CONSTRAINT fk_snapshot_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE snapshot_removal_history ADD CONSTRAINT fk_snapshot_removal_history_fk_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE;
ALTER TABLE repository_variable ADD CONSTRAINT fk_repository_variable_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE language_repository_variable ADD CONSTRAINT fk_language_repository_variable_fk_repository_variable FOREIGN KEY (fk_repository_variable) REFERENCES repository_variable (id) ON DELETE CASCADE;
ALTER TABLE language_repository_variable ADD CONSTRAINT fk_language_repository_variable_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE repository_timestamp ADD CONSTRAINT fk_repository_timestamp_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE user_image ADD CONSTRAINT fk_user_image_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE list ADD CONSTRAINT fk_list_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE language_list ADD CONSTRAINT fk_language_list_fk_list FOREIGN KEY (fk_list) REFERENCES list (id) ON DELETE CASCADE;
ALTER TABLE language_list ADD CONSTRAINT fk_language_list_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE layer_type ADD CONSTRAINT fk_layer_type_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE language_layer ADD CONSTRAINT fk_language_layer_fk_layer_type FOREIGN KEY (fk_layer_type) REFERENCES layer_type (id) ON DELETE CASCADE;
ALTER TABLE language_layer ADD CONSTRAINT fk_language_layer_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_owner FOREIGN KEY (fk_owner) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE SET NULL;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_last_modified_by FOREIGN KEY (fk_last_modified_by) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE model ADD CONSTRAINT fk_model_fk_created_by FOREIGN KEY (fk_created_by) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_owner FOREIGN KEY (fk_owner) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE SET NULL;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_last_modified_by FOREIGN KEY (fk_last_modified_by) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE symbol ADD CONSTRAINT fk_symbol_fk_created_by FOREIGN KEY (fk_created_by) REFERENCES users (user_id) ON DELETE SET NULL;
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
ALTER TABLE model_context ADD CONSTRAINT fk_model_context_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE model_context_entry ADD CONSTRAINT fk_model_context_entry_fk_context FOREIGN KEY (fk_context) REFERENCES model_context (id) ON DELETE CASCADE;
ALTER TABLE model_context_entry ADD CONSTRAINT fk_model_context_entry_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE layer ADD CONSTRAINT fk_layer_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE layer ADD CONSTRAINT fk_layer_fk_layer_type FOREIGN KEY (fk_layer_type) REFERENCES layer_type (id) ON DELETE CASCADE;
ALTER TABLE vertex ADD CONSTRAINT fk_vertex_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE vertex ADD CONSTRAINT fk_vertex_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE vertex ADD CONSTRAINT fk_vertex_fk_layer FOREIGN KEY (fk_layer) REFERENCES layer (id) ON DELETE SET NULL;
ALTER TABLE vertex_property ADD CONSTRAINT fk_vertex_property_fk_vertex FOREIGN KEY (fk_vertex) REFERENCES vertex (id) ON DELETE CASCADE;
ALTER TABLE edge ADD CONSTRAINT fk_edge_from_vertex FOREIGN KEY (from_vertex) REFERENCES vertex (id) ON DELETE CASCADE;
ALTER TABLE edge ADD CONSTRAINT fk_edge_to_vertex FOREIGN KEY (to_vertex) REFERENCES vertex (id) ON DELETE CASCADE;
ALTER TABLE edge ADD CONSTRAINT fk_edge_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE edge_user_data ADD CONSTRAINT fk_edge_user_data_fk_edge FOREIGN KEY (fk_edge) REFERENCES edge (id) ON DELETE CASCADE;
ALTER TABLE language_edge ADD CONSTRAINT fk_language_edge_fk_edge FOREIGN KEY (fk_edge) REFERENCES edge (id) ON DELETE CASCADE;
ALTER TABLE language_edge ADD CONSTRAINT fk_language_edge_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE language_bounds ADD CONSTRAINT fk_language_bounds_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE language_bounds ADD CONSTRAINT fk_language_bounds_fk_vertex FOREIGN KEY (fk_vertex) REFERENCES vertex (id) ON DELETE CASCADE;
ALTER TABLE language_bounds ADD CONSTRAINT fk_language_bounds_fk_edge FOREIGN KEY (fk_edge) REFERENCES edge (id) ON DELETE CASCADE;
ALTER TABLE model_breakdown ADD CONSTRAINT fk_model_breakdown_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE model_breakdown ADD CONSTRAINT fk_model_breakdown_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE model_breakdown ADD CONSTRAINT fk_model_breakdown_fk_edge FOREIGN KEY (fk_edge) REFERENCES edge (id) ON DELETE CASCADE;
ALTER TABLE revision_log_item ADD CONSTRAINT fk_revision_log_item_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE revision_log_item ADD CONSTRAINT fk_revision_log_item_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE revision_log_item ADD CONSTRAINT fk_revision_log_item_fk_user FOREIGN KEY (fk_user) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE revision_log_item ADD CONSTRAINT fk_revision_log_item_fk_trigger FOREIGN KEY (fk_trigger) REFERENCES revision_log_item (id) ON DELETE SET NULL;
ALTER TABLE swimlane_settings ADD CONSTRAINT fk_swimlane_settings_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE swimlane_relation ADD CONSTRAINT fk_swimlane_relation_fk_settings FOREIGN KEY (fk_settings) REFERENCES swimlane_settings (id) ON DELETE CASCADE;
ALTER TABLE description_type ADD CONSTRAINT fk_description_type_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE description_type_entry ADD CONSTRAINT fk_description_type_entry_fk_type FOREIGN KEY (fk_type) REFERENCES description_type (id) ON DELETE CASCADE;
ALTER TABLE language_description_type ADD CONSTRAINT fk_language_description_type_fk_description_type FOREIGN KEY (fk_description_type) REFERENCES description_type (id) ON DELETE CASCADE;
ALTER TABLE language_description_type ADD CONSTRAINT fk_language_description_type_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE description ADD CONSTRAINT fk_description_fk_type FOREIGN KEY (fk_type) REFERENCES description_type (id) ON DELETE CASCADE;
ALTER TABLE description ADD CONSTRAINT fk_description_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE description ADD CONSTRAINT fk_description_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE description ADD CONSTRAINT fk_description_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE language_description ADD CONSTRAINT fk_language_description_fk_description FOREIGN KEY (fk_description) REFERENCES description (id) ON DELETE CASCADE;
ALTER TABLE language_description ADD CONSTRAINT fk_language_description_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE doc_type ADD CONSTRAINT fk_doc_type_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE language_document_type ADD CONSTRAINT fk_language_document_type_fk_document_type FOREIGN KEY (fk_document_type) REFERENCES doc_type (id) ON DELETE CASCADE;
ALTER TABLE language_document_type ADD CONSTRAINT fk_language_document_type_fk_language FOREIGN KEY (fk_language) REFERENCES user_language (id) ON DELETE CASCADE;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_responsible FOREIGN KEY (fk_responsible) REFERENCES symbol (id) ON DELETE SET NULL;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_owner FOREIGN KEY (fk_owner) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_group FOREIGN KEY (fk_group) REFERENCES customer_group (id) ON DELETE SET NULL;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_last_modified_by FOREIGN KEY (fk_last_modified_by) REFERENCES users (user_id) ON DELETE SET NULL;
ALTER TABLE external_doc ADD CONSTRAINT fk_external_doc_fk_created_by FOREIGN KEY (fk_created_by) REFERENCES users (user_id) ON DELETE SET NULL;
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
ALTER TABLE extension_document ADD CONSTRAINT fk_extension_document_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_model FOREIGN KEY (fk_model) REFERENCES model (model_id) ON DELETE CASCADE;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_symbol FOREIGN KEY (fk_symbol) REFERENCES symbol (id) ON DELETE CASCADE;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_document FOREIGN KEY (fk_document) REFERENCES external_doc (id) ON DELETE CASCADE;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
ALTER TABLE plugin_data ADD CONSTRAINT fk_plugin_data_fk_snapshot FOREIGN KEY (fk_snapshot) REFERENCES snapshot (id) ON DELETE CASCADE;
ALTER TABLE plugin_relation ADD CONSTRAINT fk_plugin_relation_fk_parent FOREIGN KEY (fk_parent) REFERENCES plugin_data (id) ON DELETE CASCADE;
ALTER TABLE plugin_relation ADD CONSTRAINT fk_plugin_relation_fk_child FOREIGN KEY (fk_child) REFERENCES plugin_data (id) ON DELETE CASCADE;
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
ALTER TABLE report_job ADD CONSTRAINT fk_report_job_fk_repository FOREIGN KEY (fk_repository) REFERENCES repository (id) ON DELETE CASCADE;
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

-- Version 86, with patch 1 of the 2026.1 patch script counted as applied.
INSERT INTO version (database_version) VALUES (86);
INSERT INTO version_history (from_version, to_version, success, updated_time, message, patch) VALUES (0, 86, 1, CURRENT_TIMESTAMP, 'OK', /**PATCH**/1/**PATCH**/);
