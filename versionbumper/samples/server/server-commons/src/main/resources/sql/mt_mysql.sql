-- Tables of a new MySQL database at version 86. The number between the PATCH markers is the last
-- patch of the newest patch script, which DatabasePatchUpdater keeps up to date.

CREATE TABLE version (
    database_version INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE version_history (
    from_version INT,
    to_version INT,
    success TINYINT(1) DEFAULT 0,
    updated_time DATETIME(3),
    message LONGTEXT,
    patch INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE server_settings (
    id BIGINT NOT NULL,
    name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO version (database_version) VALUES (86);
INSERT INTO version_history (from_version, to_version, success, updated_time, message, patch) VALUES (0, 86, 1, CURRENT_TIMESTAMP, 'OK', /**PATCH**/1/**PATCH**/);
