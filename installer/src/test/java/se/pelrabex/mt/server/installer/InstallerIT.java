/*
 * Integration tests that run the installer code against the folder laid out in target/dist. One
 * test checks that the start view leads to the database step. Another checks that the create
 * script yields the same tables as the server's MySQL script and stores the latest version. A
 * third checks that connecting to a closed local port fails with a SQL Server exception, and a
 * fourth that the mail step keeps port 2525. Each test builds its own config objects from the
 * shared factory.
 */
package se.pelrabex.mt.server.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.server.installer.ui.StartView;
import se.pelrabex.mt.server.installer.ui.install.DatabaseConfigView;
import se.pelrabex.mt.server.installer.ui.install.EmailView;

/**
 * The installer on the folder that the build lays out in target/dist, as the README starts it
 * with "-root".
 */
class InstallerIT {

    /**
     * The relative path resolves against the working directory, so the build must already have
     * filled target/dist.
     */
    private final ConfigFactory cf = new ConfigFactory(new String[] {"-root", "target/dist"});

    @Test
    void installLeadsToTheDatabaseView() {
        assertInstanceOf(DatabaseConfigView.class, new StartView(cf).getNextView());
    }

    /**
     * The script that the installer runs on an empty database creates the tables of the servers'
     * MySQL script and stores the version that the installer takes as the latest.
     */
    @Test
    void createScriptParsesIntoTheServersTables() throws Exception {
        List<String> commands;
        try (Reader reader = Files.newBufferedReader(cf.createDatabaseConfig().getCreateDatabaseScriptPath())) {
            commands = new SQLParser(reader).parse();
        }
        Set<String> tables = new TreeSet<>();
        for (String command : commands) {
            // The pattern is anchored at the start of each parsed command and needs a space after
            // the table name.
            Matcher m = Pattern.compile("^CREATE TABLE (\\w+) ").matcher(command);
            if (m.find()) {
                tables.add(m.group(1));
            }
        }
        // The path reaches the sibling mtserver module and assumes the tests run from the
        // installer module's directory.
        String mysql = Files.readString(Path.of("../mtserver/src/main/resources/sql/mt_mysql.sql"));
        Set<String> mysqlTables = new TreeSet<>();
        // The MySQL script is searched anywhere in the file, and a "(" must follow the name.
        // Comparing sets ignores order and duplicates.
        Matcher m = Pattern.compile("CREATE TABLE (\\w+) \\(").matcher(mysql);
        while (m.find()) {
            mysqlTables.add(m.group(1));
        }
        assertEquals(mysqlTables, tables);
        // The text must match the parser's output exactly, including the " ) ;" spacing and the
        // trailing newline.
        assertTrue(commands.contains("INSERT INTO version VALUES (" + Installer.LATEST_DB_VERSION + " ) ;\n"), commands.toString());
    }

    @Test
    void driverLoadsAndAnAbsentServerFailsToConnect() throws Exception {
        DatabaseConfig config = cf.createDatabaseConfig();
        config.setHost("127.0.0.1");
        // Port 0 picks a free port. The socket is closed before connecting, so nothing should be
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            config.setPort(socket.getLocalPort());
        }
        List<String> errors = new ArrayList<>();
        LogCallback log = new LogCallback() {
            @Override
            public void write(String message) {
            }

            @Override
            public void error(String message, Throwable cause) {
                // Recording the exception class alongside the message lets one assertion check
                // both.
                errors.add(message + " " + cause.getClass().getName());
            }
        };

        // connect reports the failure through the callback and returns null instead of throwing.
        assertNull(new DatabaseInstaller(config, null).connect(log));
        assertEquals(List.of("Failed to connect. com.microsoft.sqlserver.jdbc.SQLServerException"), errors);
    }

    @Test
    void emailViewTakesPort2525() {
        EmailView view = new EmailView(null, cf.createDatabaseConfig(), cf.createPayaraConfig());
        List<Component> fields = new ArrayList<>();
        collect(view, fields);
        ((JCheckBox) fields.stream().filter(JCheckBox.class::isInstance).findFirst().orElseThrow()).doClick();
        ((JTextField) fields.stream().filter(c -> c.getClass() == JTextField.class).findFirst().orElseThrow())
                .setText("smtp.localhost");
        JFormattedTextField port = (JFormattedTextField) fields.stream()
                .filter(JFormattedTextField.class::isInstance).findFirst().orElseThrow();

        port.setText("2525");
        // Losing focus makes the formatted field commit or revert its text. "2525" surviving shows
        // that the value was accepted.
        port.dispatchEvent(new FocusEvent(port, FocusEvent.FOCUS_LOST));

        assertEquals("2525", port.getText());
        assertTrue(view.isNextEnabled());
    }

    /**
     * Walks the tree depth-first, parents before children. Every Swing component is a Container,
     * so the walk descends into all of them.
     */
    private static void collect(Container container, List<Component> into) {
        for (Component c : container.getComponents()) {
            into.add(c);
            if (c instanceof Container child) {
                collect(child, into);
            }
        }
    }
}
