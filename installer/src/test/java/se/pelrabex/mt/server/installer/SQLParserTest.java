/*
 * Feeds SQLParser a script through a BufferedReader and compares the list it returns with the
 * exact command text expected, spacing included. The expected strings carry the parser's rules:
 * comments are dropped, keywords come out upper-cased, a space is put before each closing bracket
 * of a name, quoted strings stay as written, and a semicolon ends a command with a newline after
 * it except inside BEGIN ... END. A GO line ends the current command.
 */
package se.pelrabex.mt.server.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The split of a T-SQL create script into the commands that the installer runs one by one on a
 * new database.
 */
class SQLParserTest {

    @Test
    void createScriptSplitsIntoCommands() throws Exception {
        // The script holds a block comment, a line comment, lower-case keywords, a doubled quote
        // inside a string and a trigger whose body has its own semicolon, so each rule is met at
        // least once.
        String script = """
                /* Tables of a new database */
                CREATE TABLE [dbo].[version] (
                    [database_version] INT NOT NULL
                );
                GO
                -- settings: one row per server
                create table [dbo].[server_settings] (
                    [id] BIGINT NOT NULL,
                    [name] NVARCHAR(255) DEFAULT 'it''s',
                    CONSTRAINT [PK_server_settings] PRIMARY KEY CLUSTERED ([id] ASC)
                );
                CREATE TRIGGER [trg_settings] ON [dbo].[server_settings] AFTER INSERT AS
                BEGIN
                    UPDATE [dbo].[server_settings] SET [name] = 'new' WHERE [id] = 1;
                END
                GO
                INSERT INTO version VALUES (86);
                ALTER TABLE [dbo].[server_settings] ADD [theme] NVARCHAR(50);
                """;

        List<String> commands = new SQLParser(new BufferedReader(new StringReader(script))).parse();

        // Five statements give five strings. The GO right after the first command's semicolon adds
        // an empty string, while the GO after END closes the trigger command. The last ALTER needs
        // no GO after it to be returned, and 'new'WHERE shows that no space follows a closing
        // quote.
        assertEquals(List.of(
                "CREATE TABLE [dbo ] .[version ] ([database_version ] INT NOT NULL ) ;\n",
                "",
                "CREATE TABLE [dbo ] .[server_settings ] ([id ] BIGINT NOT NULL ,[name ] NVARCHAR (255 ) DEFAULT 'it''s',"
                        + "CONSTRAINT [PK_server_settings ] PRIMARY KEY CLUSTERED ([id ] ASC ) ) ;\n",
                "CREATE TRIGGER [trg_settings ] ON [dbo ] .[server_settings ] AFTER INSERT AS BEGIN "
                        + "UPDATE [dbo ] .[server_settings ] SET [name ] ='new'WHERE [id ] =1 ;\nEND ",
                "INSERT INTO version VALUES (86 ) ;\n",
                "ALTER TABLE [dbo ] .[server_settings ] ADD [theme ] NVARCHAR (50 ) ;\n"), commands);
    }

    @Test
    void decimalsAndCommentMarksInStringsAreKept() throws Exception {
        // The comment marks sit inside quotes and 0.75 holds a dot, so the expected string checks
        // that neither starts a comment nor splits the number into tokens.
        String script = "INSERT INTO [dbo].[server_settings] VALUES (1, '/* kept */', 0.75);\n";

        assertEquals(List.of("INSERT INTO [dbo ] .[server_settings ] VALUES (1 ,'/* kept */',0.75 ) ;\n"),
                new SQLParser(new BufferedReader(new StringReader(script))).parse());
    }
}
