/* Tables and seed rows of a new local repository at version 86: one repository owned by the placeholder user
   removeme with its default language, active workspace and default description type. */
CREATE TABLE id_gen (
    table_id VARCHAR(255) NOT NULL,
    id BIGINT,
    PRIMARY KEY (table_id)
);
CREATE TABLE version (
    database_version INT NOT NULL
);
CREATE TABLE version_history (
    from_version INT,
    to_version INT,
    success BOOLEAN DEFAULT FALSE,
    updated_time TIMESTAMP,
    message VARCHAR,
    patch INT
);
CREATE TABLE server_settings (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    setting_id VARCHAR(255),
    setting_value VARCHAR,
    PRIMARY KEY (id)
);
CREATE TABLE users (
    user_id VARCHAR(255) NOT NULL,
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    administrator BOOLEAN DEFAULT FALSE,
    privilege BIGINT,
    disabled BOOLEAN DEFAULT FALSE,
    last_seen BIGINT,
    global_id VARCHAR(255),
    avatar VARCHAR,
    PRIMARY KEY (user_id)
);
CREATE TABLE customer_group (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE group_membership (
    fk_group BIGINT NOT NULL,
    fk_user VARCHAR(255) NOT NULL,
    PRIMARY KEY (fk_group, fk_user)
);
CREATE TABLE user_settings (
    fk_user VARCHAR(255) NOT NULL,
    setting_id VARCHAR(255) NOT NULL,
    setting_value VARCHAR,
    PRIMARY KEY (fk_user, setting_id)
);
CREATE TABLE user_properties (
    fk_user VARCHAR(255) NOT NULL,
    property_key VARCHAR(255) NOT NULL,
    plugin_uuid VARCHAR(255),
    property_value VARCHAR,
    PRIMARY KEY (fk_user, property_key)
);
CREATE TABLE api_keys (
    id BIGINT AUTO_INCREMENT NOT NULL,
    uuid VARCHAR(36),
    application_name VARCHAR(255),
    fingerprint VARCHAR(255),
    api_key VARCHAR(255),
    salt VARCHAR(255),
    hash_version INT,
    created_at TIMESTAMP,
    expires_at TIMESTAMP,
    status VARCHAR(50),
    rate_limited BOOLEAN DEFAULT FALSE,
    fk_user VARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE operation_log (
    id BIGINT AUTO_INCREMENT NOT NULL,
    operation VARCHAR,
    performed_by VARCHAR(255),
    performed_at TIMESTAMP,
    status VARCHAR(50),
    PRIMARY KEY (id)
);
CREATE TABLE server_directory (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    name VARCHAR(255),
    fk_parent BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE color_scheme (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    scheme_name VARCHAR(255),
    description VARCHAR,
    scheme_data VARCHAR,
    undo_data VARCHAR,
    is_default BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE configuration_template (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    description VARCHAR,
    config VARCHAR,
    PRIMARY KEY (id)
);
CREATE TABLE publish_template (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    template_type VARCHAR(255),
    template_data BLOB,
    is_default BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE installed_plugin (
    id BIGINT NOT NULL,
    plugin_id VARCHAR(255),
    version VARCHAR(50),
    min_api_version VARCHAR(50),
    max_api_version_exclusive VARCHAR(50),
    data BLOB,
    auto_upgrade BOOLEAN DEFAULT FALSE,
    repo_restricted BOOLEAN DEFAULT FALSE,
    user_restricted BOOLEAN DEFAULT FALSE,
    logo VARCHAR,
    target_version VARCHAR(50),
    client_compatible BOOLEAN DEFAULT FALSE,
    server_compatible BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE installed_plugin_users (
    fk_installed_plugin BIGINT NOT NULL,
    fk_user VARCHAR(255) NOT NULL,
    PRIMARY KEY (fk_installed_plugin, fk_user)
);
CREATE TABLE repository (
    id BIGINT NOT NULL,
    name VARCHAR(255),
    uuid VARCHAR(36),
    creation_date TIMESTAMP,
    last_modified_date TIMESTAMP,
    fk_owner VARCHAR(255),
    fk_color_scheme BIGINT,
    admin_lock INT DEFAULT 0,
    status VARCHAR(50) DEFAULT 'ONLINE' NOT NULL,
    fk_server_directory BIGINT,
    template BOOLEAN DEFAULT FALSE,
    enable_permissions BOOLEAN DEFAULT FALSE,
    draft BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE installed_plugin_repos (
    fk_installed_plugin BIGINT NOT NULL,
    fk_repository BIGINT NOT NULL,
    PRIMARY KEY (fk_installed_plugin, fk_repository)
);
CREATE TABLE repository_access (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository BIGINT NOT NULL,
    fk_user VARCHAR(255),
    fk_group BIGINT,
    privilege BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE permission_group (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository BIGINT NOT NULL,
    fk_group BIGINT NOT NULL,
    owner_read BOOLEAN DEFAULT FALSE,
    owner_write BOOLEAN DEFAULT FALSE,
    group_read BOOLEAN DEFAULT FALSE,
    group_write BOOLEAN DEFAULT FALSE,
    all_read BOOLEAN DEFAULT FALSE,
    all_write BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE publish_profile (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    description VARCHAR,
    profile_type VARCHAR(255),
    profile_data BLOB,
    fk_repository BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE user_language (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    language_name VARCHAR(255),
    ikon VARCHAR(255),
    is_default BOOLEAN DEFAULT FALSE,
    fk_repository BIGINT,
    hyphen_dict VARCHAR(255),
    iso VARCHAR(50),
    PRIMARY KEY (id)
);
CREATE TABLE snapshot (
    id BIGINT NOT NULL,
    title VARCHAR(255),
    creation_date TIMESTAMP,
    locked BOOLEAN DEFAULT FALSE,
    fk_parent BIGINT,
    fk_repository BIGINT,
    config VARCHAR,
    active BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE snapshot_removal_history (
    fk_snapshot BIGINT NOT NULL,
    uuid VARCHAR(36) NOT NULL,
    history_path VARCHAR,
    PRIMARY KEY (fk_snapshot, uuid)
);
CREATE TABLE repository_variable (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    var_key VARCHAR(255),
    var_value VARCHAR,
    var_type VARCHAR(255),
    fk_repository BIGINT,
    last_modified TIMESTAMP,
    history_path VARCHAR(255),
    history_edited BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE language_repository_variable (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository_variable BIGINT,
    fk_language BIGINT,
    title VARCHAR,
    PRIMARY KEY (id)
);
CREATE TABLE repository_timestamp (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    type_id VARCHAR(255),
    title VARCHAR(255),
    time_value TIMESTAMP,
    fk_repository BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE user_image (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    image_name VARCHAR(255),
    image_data BLOB,
    fk_repository BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE list (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    action_object VARCHAR(255),
    ui_generated BOOLEAN DEFAULT FALSE,
    script VARCHAR,
    columns VARCHAR,
    fk_repository BIGINT,
    last_modified TIMESTAMP,
    history_path VARCHAR(255),
    history_edited BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE language_list (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR,
    fk_list BIGINT,
    fk_language BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE layer_type (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    zorder INT DEFAULT 0,
    model_type VARCHAR(255),
    object_types VARCHAR,
    fk_repository BIGINT,
    ikon VARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE language_layer (
    id BIGINT NOT NULL,
    title VARCHAR,
    fk_layer_type BIGINT NOT NULL,
    fk_language BIGINT NOT NULL,
    translated BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE model (
    model_id BIGINT NOT NULL,
    model_type VARCHAR(255),
    uuid VARCHAR(36),
    discriminator VARCHAR(50),
    last_modified TIMESTAMP,
    created TIMESTAMP,
    fk_repository BIGINT,
    fk_owner VARCHAR(255),
    fk_group BIGINT,
    fk_last_modified_by VARCHAR(255),
    fk_created_by VARCHAR(255),
    locked_date TIMESTAMP,
    rev INT DEFAULT 0,
    rev_from INT,
    rev_locked BOOLEAN DEFAULT FALSE,
    alt_id VARCHAR(255),
    locked_by VARCHAR(255),
    history_path VARCHAR(255),
    history_edited BOOLEAN DEFAULT FALSE,
    short_id VARCHAR(255),
    short_id_locked BOOLEAN DEFAULT FALSE,
    workflow_state VARCHAR(50),
    notify BOOLEAN DEFAULT FALSE,
    owner_read BOOLEAN DEFAULT FALSE,
    owner_write BOOLEAN DEFAULT FALSE,
    group_read BOOLEAN DEFAULT FALSE,
    group_write BOOLEAN DEFAULT FALSE,
    all_read BOOLEAN DEFAULT FALSE,
    all_write BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (model_id)
);
CREATE TABLE symbol (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    alt_symbol VARCHAR(255),
    fk_repository BIGINT,
    discriminator VARCHAR(255),
    fk_owner VARCHAR(255),
    fk_group BIGINT,
    created TIMESTAMP,
    last_modified TIMESTAMP,
    fk_last_modified_by VARCHAR(255),
    locked_date TIMESTAMP,
    locked_by VARCHAR(255),
    fk_created_by VARCHAR(255),
    rev INT DEFAULT 0,
    rev_from INT,
    rev_locked BOOLEAN DEFAULT FALSE,
    alt_id VARCHAR(255),
    short_id VARCHAR(255),
    short_id_locked BOOLEAN DEFAULT FALSE,
    history_path VARCHAR(255),
    history_edited BOOLEAN DEFAULT FALSE,
    owner_read BOOLEAN DEFAULT FALSE,
    owner_write BOOLEAN DEFAULT FALSE,
    group_read BOOLEAN DEFAULT FALSE,
    group_write BOOLEAN DEFAULT FALSE,
    all_read BOOLEAN DEFAULT FALSE,
    all_write BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE snapshot_model (
    fk_snapshot BIGINT NOT NULL,
    fk_model BIGINT NOT NULL,
    model_uuid VARCHAR(36),
    PRIMARY KEY (fk_snapshot, fk_model)
);
CREATE TABLE snapshot_symbol (
    fk_snapshot BIGINT NOT NULL,
    fk_symbol BIGINT NOT NULL,
    symbol_uuid VARCHAR(36),
    PRIMARY KEY (fk_snapshot, fk_symbol)
);
CREATE TABLE model_removal_history (
    fk_model BIGINT NOT NULL,
    uuid VARCHAR(36) NOT NULL,
    history_path VARCHAR,
    PRIMARY KEY (fk_model, uuid)
);
CREATE TABLE language_model (
    id BIGINT NOT NULL,
    title VARCHAR,
    fk_model BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    translated BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE language_symbol (
    id BIGINT NOT NULL,
    title VARCHAR,
    fk_symbol BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    raw_title VARCHAR,
    translated BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE maintainers (
    fk_model BIGINT NOT NULL,
    fk_user VARCHAR(255) NOT NULL,
    workflow_role VARCHAR(50) NOT NULL,
    PRIMARY KEY (fk_model, fk_user, workflow_role)
);
CREATE TABLE model_property (
    fk_model BIGINT NOT NULL,
    plugin_uuid VARCHAR(255) NOT NULL,
    property_name VARCHAR(255) NOT NULL,
    property_value VARCHAR,
    PRIMARY KEY (fk_model, plugin_uuid, property_name)
);
CREATE TABLE symbol_property (
    fk_symbol BIGINT NOT NULL,
    plugin_uuid VARCHAR(255) NOT NULL,
    property_name VARCHAR(255) NOT NULL,
    property_value VARCHAR,
    PRIMARY KEY (fk_symbol, plugin_uuid, property_name)
);
CREATE TABLE model_context (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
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
    uuid VARCHAR(36) NOT NULL,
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
    do_owner BOOLEAN DEFAULT FALSE,
    fk_model BIGINT,
    z_order INT DEFAULT 0,
    uuid VARCHAR(36),
    txt_font VARCHAR(255),
    txt_size INT DEFAULT 0,
    txt_style INT DEFAULT 0,
    txt_color INT DEFAULT 0,
    is_breakdown_symbol BOOLEAN DEFAULT FALSE,
    image_name VARCHAR(255),
    show_label BOOLEAN DEFAULT FALSE,
    lock_label BOOLEAN DEFAULT FALSE,
    transform_rgb INT,
    transform_hue REAL,
    transform_sat REAL,
    transform_br REAL,
    center_label BOOLEAN DEFAULT FALSE,
    manual_label_color BOOLEAN DEFAULT FALSE,
    lock_proportions BOOLEAN DEFAULT FALSE,
    size_ratio REAL,
    fk_symbol BIGINT,
    elidable BOOLEAN DEFAULT FALSE,
    locked BOOLEAN DEFAULT FALSE,
    fk_layer BIGINT,
    border VARCHAR(255),
    history_path VARCHAR(255),
    history_edited BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE vertex_property (
    fk_vertex BIGINT NOT NULL,
    plugin_uuid VARCHAR(255) NOT NULL,
    property_name VARCHAR(255) NOT NULL,
    property_value VARCHAR,
    PRIMARY KEY (fk_vertex, plugin_uuid, property_name)
);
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
    manual_label_color BOOLEAN DEFAULT FALSE,
    router_id VARCHAR(255),
    points VARCHAR,
    history_path VARCHAR(255),
    history_edited BOOLEAN DEFAULT FALSE,
    hide_arrows BOOLEAN DEFAULT FALSE,
    rotate_label BOOLEAN DEFAULT FALSE,
    stroke VARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE edge_user_data (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    user_data VARCHAR,
    fk_edge BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE language_edge (
    id BIGINT NOT NULL,
    title VARCHAR,
    fk_edge BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    raw_title VARCHAR,
    translated BOOLEAN DEFAULT FALSE,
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
    uuid VARCHAR(36),
    cpindex INT,
    PRIMARY KEY (id)
);
CREATE TABLE model_breakdown (
    model_breakdown_id BIGINT NOT NULL,
    is_owning BOOLEAN DEFAULT FALSE,
    fk_model BIGINT,
    fk_edge BIGINT,
    uuid VARCHAR(36),
    fk_symbol BIGINT,
    PRIMARY KEY (model_breakdown_id)
);
CREATE TABLE revision_log_item (
    id BIGINT NOT NULL,
    fk_model BIGINT,
    fk_symbol BIGINT,
    fk_trigger BIGINT,
    fk_user VARCHAR(255),
    log_message VARCHAR,
    reason VARCHAR(50),
    is_new_revision BOOLEAN DEFAULT FALSE,
    rev_time TIMESTAMP,
    model_svg VARCHAR,
    workflow_state VARCHAR(50),
    PRIMARY KEY (id)
);
CREATE TABLE swimlane_settings (
    id BIGINT NOT NULL,
    fk_model BIGINT NOT NULL,
    object_type VARCHAR(255) NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE swimlane_relation (
    id BIGINT NOT NULL,
    object_type VARCHAR(255) NOT NULL,
    edge_type VARCHAR(255) NOT NULL,
    direction VARCHAR(50) NOT NULL,
    fk_settings BIGINT NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE description_type (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository BIGINT,
    data_type_descr_xml VARCHAR,
    last_modified TIMESTAMP,
    history_edited BOOLEAN DEFAULT FALSE,
    input_type VARCHAR(255),
    icon VARCHAR(255),
    history_path VARCHAR,
    PRIMARY KEY (id)
);
CREATE TABLE description_type_entry (
    id BIGINT NOT NULL,
    object_type VARCHAR(255),
    list_pos INT,
    fk_type BIGINT,
    hidden VARCHAR,
    PRIMARY KEY (id)
);
CREATE TABLE language_description_type (
    id BIGINT NOT NULL,
    title VARCHAR,
    summary VARCHAR,
    fk_description_type BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    translated BOOLEAN DEFAULT FALSE,
    refinement VARCHAR,
    PRIMARY KEY (id)
);
CREATE TABLE description (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_type BIGINT,
    fk_symbol BIGINT,
    fk_model BIGINT,
    fk_repository BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE language_description (
    id BIGINT NOT NULL,
    description_text VARCHAR,
    fk_description BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    translated BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE doc_type (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_repository BIGINT,
    last_modified TIMESTAMP,
    history_path VARCHAR(255),
    history_edited BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE language_document_type (
    id BIGINT NOT NULL,
    title VARCHAR,
    fk_document_type BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    translated BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE external_doc (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    copy_on_publish BOOLEAN DEFAULT FALSE,
    fk_repository BIGINT,
    fk_owner VARCHAR(255),
    fk_group BIGINT,
    created TIMESTAMP,
    fk_created_by VARCHAR(255),
    last_modified TIMESTAMP,
    fk_last_modified_by VARCHAR(255),
    fk_responsible BIGINT,
    document_data_type VARCHAR(50),
    owner_read BOOLEAN DEFAULT FALSE,
    owner_write BOOLEAN DEFAULT FALSE,
    group_read BOOLEAN DEFAULT FALSE,
    group_write BOOLEAN DEFAULT FALSE,
    all_read BOOLEAN DEFAULT FALSE,
    all_write BOOLEAN DEFAULT FALSE,
    history_path VARCHAR(255),
    history_edited BOOLEAN DEFAULT FALSE,
    show_in_panel BOOLEAN DEFAULT FALSE,
    icon_url VARCHAR,
    short_id VARCHAR(255),
    short_id_locked BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE external_doc_doc_type (
    doc_id BIGINT NOT NULL,
    type_id BIGINT NOT NULL,
    PRIMARY KEY (doc_id, type_id)
);
CREATE TABLE language_external_doc (
    id BIGINT NOT NULL,
    title VARCHAR,
    fk_external_doc BIGINT,
    fk_language BIGINT,
    uuid VARCHAR(36),
    xml_data VARCHAR,
    translated BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE external_doc_property (
    fk_doc BIGINT NOT NULL,
    plugin_uuid VARCHAR(255) NOT NULL,
    property_name VARCHAR(255) NOT NULL,
    property_value VARCHAR,
    PRIMARY KEY (fk_doc, plugin_uuid, property_name)
);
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
);
CREATE TABLE extension_document (
    id BIGINT NOT NULL,
    is_leaf BOOLEAN DEFAULT FALSE NOT NULL,
    name_ VARCHAR(255) NOT NULL,
    provider VARCHAR(255) NOT NULL,
    list_position INT DEFAULT 0,
    fk_repository BIGINT NOT NULL,
    href VARCHAR,
    uuid VARCHAR(36),
    created TIMESTAMP,
    is_new BOOLEAN DEFAULT FALSE,
    icon BLOB,
    fk_model BIGINT,
    fk_symbol BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE plugin_data (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    plugin_uuid VARCHAR(255),
    data_key VARCHAR(255),
    content BLOB,
    text_content VARCHAR,
    fk_model BIGINT,
    fk_symbol BIGINT,
    fk_document BIGINT,
    fk_repository BIGINT,
    fk_snapshot BIGINT,
    is_root BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (id)
);
CREATE TABLE plugin_relation (
    fk_parent BIGINT NOT NULL,
    fk_child BIGINT NOT NULL,
    relation_type VARCHAR(255) NOT NULL,
    uuid VARCHAR(36),
    pos INT DEFAULT 0,
    strong BOOLEAN DEFAULT FALSE,
    PRIMARY KEY (fk_parent, fk_child, relation_type)
);
CREATE TABLE email_subscriber (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    e_mail VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE user_subscriber (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    fk_user VARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE group_subscriber (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    group_name VARCHAR(255),
    PRIMARY KEY (id)
);
CREATE TABLE group_subscriber_member (
    id BIGINT NOT NULL,
    uuid VARCHAR(36) NOT NULL,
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
    uuid VARCHAR(36),
    publish_date TIMESTAMP,
    base_url VARCHAR,
    profile_id VARCHAR(255),
    fk_snapshot BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE notification_model (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    workflow_state VARCHAR(50),
    rev INT DEFAULT 0,
    model_uuid VARCHAR(36),
    publish_date TIMESTAMP,
    fk_publication BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE notification_receipt (
    id VARCHAR(255) NOT NULL,
    confirmed BOOLEAN DEFAULT FALSE,
    token VARCHAR(255),
    bulk_token VARCHAR(255),
    confirmed_time TIMESTAMP,
    fk_notification_model BIGINT,
    fk_email_subscriber BIGINT,
    fk_user_subscriber BIGINT,
    fk_group_subscriber BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE live_configuration (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    title VARCHAR(255),
    context_root VARCHAR(255),
    fk_profile BIGINT,
    fk_model_context BIGINT,
    fk_snapshot BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE live_access_control (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    access_type VARCHAR(50),
    access_data VARCHAR,
    fk_live_configuration BIGINT,
    PRIMARY KEY (id)
);
CREATE TABLE report_job (
    id BIGINT NOT NULL,
    uuid VARCHAR(36),
    status VARCHAR(50),
    export_format VARCHAR(50),
    file_path VARCHAR,
    created_at TIMESTAMP,
    updated_at TIMESTAMP,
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
INSERT INTO id_gen (table_id, id) VALUES ('COLOR_SCHEME', 1);
INSERT INTO id_gen (table_id, id) VALUES ('CONFIGURATION_TEMPLATE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('CUSTOMER_GROUP', 0);
INSERT INTO id_gen (table_id, id) VALUES ('DESCRIPTION', 0);
INSERT INTO id_gen (table_id, id) VALUES ('DESCRIPTION_TYPE', 1);
INSERT INTO id_gen (table_id, id) VALUES ('DESCRIPTION_TYPE_ENTRY', 8);
INSERT INTO id_gen (table_id, id) VALUES ('DOC_TYPE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('EDGE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('EDGE_USER_DATA', 0);
INSERT INTO id_gen (table_id, id) VALUES ('EXTENSION_DOCUMENT', 0);
INSERT INTO id_gen (table_id, id) VALUES ('EXTERNAL_LINK', 0);
INSERT INTO id_gen (table_id, id) VALUES ('GROUP_SUBSCRIBER_MEMBER', 0);
INSERT INTO id_gen (table_id, id) VALUES ('INSTALLED_PLUGIN', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_BOUNDS', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_DESCRIPTION', 0);
INSERT INTO id_gen (table_id, id) VALUES ('LANGUAGE_DESCRIPTION_TYPE', 1);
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
INSERT INTO id_gen (table_id, id) VALUES ('REPOSITORY', 1);
INSERT INTO id_gen (table_id, id) VALUES ('REPOSITORY_ACCESS', 1);
INSERT INTO id_gen (table_id, id) VALUES ('REPOSITORY_TIMESTAMP', 0);
INSERT INTO id_gen (table_id, id) VALUES ('REPOSITORY_VARIABLE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('REVISION_LOG_ITEM', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SERVER_DIRECTORY', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SERVER_SETTING', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SNAPSHOT', 1);
INSERT INTO id_gen (table_id, id) VALUES ('SUBSCRIBER', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SWIMLANE_RELATION', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SWIMLANE_SETTINGS', 0);
INSERT INTO id_gen (table_id, id) VALUES ('SYMBOL', 0);
INSERT INTO id_gen (table_id, id) VALUES ('USER_IMAGE', 0);
INSERT INTO id_gen (table_id, id) VALUES ('USER_LANGUAGE', 1);
INSERT INTO id_gen (table_id, id) VALUES ('VERTEX', 0);
INSERT INTO users VALUES ('removeme', NULL, NULL, TRUE, 0, FALSE, 0, NULL, NULL);
INSERT INTO repository (id, name, uuid, status, creation_date, last_modified_date, fk_owner, admin_lock, template, enable_permissions, draft) VALUES (1, 'Repository', RANDOM_UUID(), 'ONLINE', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'removeme', 0, FALSE, FALSE, FALSE);
INSERT INTO user_language (id, uuid, language_name, ikon, iso, is_default, fk_repository) VALUES (1, RANDOM_UUID(), 'English', 'FLAG_GREAT_BRITAIN', NULL, TRUE, 1);
INSERT INTO snapshot (id, title, creation_date, locked, fk_parent, fk_repository, active, config) VALUES (1, 'Default', CURRENT_TIMESTAMP, FALSE, NULL, 1, TRUE, NULL);
INSERT INTO description_type (id, uuid, fk_repository, data_type_descr_xml, last_modified, history_edited, input_type, icon, history_path) VALUES (1, 'f21aef69-9772-49bd-b6c1-4f3e55fc3887', 1, 'se.pelrabex.rich.text', CURRENT_TIMESTAMP, FALSE, 'rich-text-editor', NULL, NULL);
INSERT INTO language_description_type (id, title, fk_description_type, fk_language, translated, uuid, refinement, summary) VALUES (1, 'Description', 1, 1, FALSE, RANDOM_UUID(), NULL, 'A describing text for the object.');
INSERT INTO description_type_entry (id, object_type, list_pos, fk_type, hidden) VALUES (1, 'MODEL', 1, 1, '');
INSERT INTO description_type_entry (id, object_type, list_pos, fk_type, hidden) VALUES (2, 'PROCESS', 1, 1, '');
INSERT INTO description_type_entry (id, object_type, list_pos, fk_type, hidden) VALUES (3, 'ACTIVITY', 1, 1, '');
INSERT INTO description_type_entry (id, object_type, list_pos, fk_type, hidden) VALUES (4, 'POSSIBILITY', 1, 1, '');
INSERT INTO description_type_entry (id, object_type, list_pos, fk_type, hidden) VALUES (5, 'RISK', 1, 1, '');
INSERT INTO description_type_entry (id, object_type, list_pos, fk_type, hidden) VALUES (6, 'TARGET', 1, 1, '');
INSERT INTO description_type_entry (id, object_type, list_pos, fk_type, hidden) VALUES (7, 'INDICATOR', 1, 1, '');
INSERT INTO description_type_entry (id, object_type, list_pos, fk_type, hidden) VALUES (8, 'CAPABILITY', -1, 1, ' ');
INSERT INTO version (database_version) VALUES (86);
INSERT INTO version_history (from_version, to_version, success, updated_time, message, patch) VALUES (0, 86, TRUE, CURRENT_TIMESTAMP, 'OK', /**PATCH**/1/**PATCH**/);
