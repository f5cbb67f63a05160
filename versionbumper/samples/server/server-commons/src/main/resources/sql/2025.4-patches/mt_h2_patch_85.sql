-- 2025.4: version 85.
-- begin-patch-1
ALTER TABLE server_settings ADD COLUMN theme VARCHAR(50);
-- end-patch
-- begin-patch-2
ALTER TABLE server_settings ADD COLUMN locale VARCHAR(10);
-- end-patch
-- begin-patch-3
ALTER TABLE server_settings ADD COLUMN time_zone VARCHAR(50);
-- end-patch
