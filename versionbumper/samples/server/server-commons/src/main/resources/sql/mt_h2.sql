-- Tables of a new H2 database at version 86. The number between the PATCH markers is the last
-- patch of the newest patch script, which DatabasePatchUpdater keeps up to date.

CREATE TABLE version (
    database_version INT NOT NULL
);
CREATE TABLE version_history (
    from_version INT,
    to_version INT,
    success BOOLEAN DEFAULT FALSE,
    updated_time TIMESTAMP,
    message CLOB,
    patch INT
);
CREATE TABLE server_settings (
    id BIGINT NOT NULL,
    name VARCHAR(255),
    PRIMARY KEY (id)
);

INSERT INTO version (database_version) VALUES (86);
INSERT INTO version_history (from_version, to_version, success, updated_time, message, patch) VALUES (0, 86, TRUE, CURRENT_TIMESTAMP, 'OK', /**PATCH**/1/**PATCH**/);
