-- 2026.1: version 86.
-- begin-patch-1
INSERT INTO version (database_version) VALUES (86);
-- end-patch
-- begin-patch-2
ALTER TABLE server_settings ADD description VARCHAR(255);
-- end-patch
