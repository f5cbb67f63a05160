-- 2026.1: version 86. Before each patch DatabaseUpdater moves repositories marked by the uuid 'removed'
-- to the status DELETED.
-- begin-patch-1
INSERT INTO version (database_version) VALUES (86);
-- end-patch
