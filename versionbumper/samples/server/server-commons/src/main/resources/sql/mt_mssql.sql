-- Tables of a new SQL Server database at version 86. The number between the PATCH markers is the
-- last patch of the newest patch script, which DatabasePatchUpdater keeps up to date; the server
-- installer reads the database version from the INSERT INTO version statement.

CREATE TABLE [dbo].[version] (
    [database_version] INT NOT NULL
);
GO
CREATE TABLE [dbo].[version_history] (
    [from_version] INT,
    [to_version] INT,
    [success] BIT DEFAULT 0,
    [updated_time] DATETIME2(3),
    [message] NVARCHAR(MAX),
    [patch] INT
);
GO
CREATE TABLE [dbo].[server_settings] (
    [id] BIGINT NOT NULL,
    [name] NVARCHAR(255),
    CONSTRAINT [PK_server_settings] PRIMARY KEY CLUSTERED ([id] ASC)
);
GO

INSERT INTO version VALUES (86);
INSERT INTO version_history (from_version, to_version, success, updated_time, message, patch) VALUES (0, 86, 1, CURRENT_TIMESTAMP, 'OK', /**PATCH**/1/**PATCH**/);
GO
