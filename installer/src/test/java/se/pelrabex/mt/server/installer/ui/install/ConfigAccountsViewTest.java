/*
 * Builds the account step on a PayaraConfig whose root is a JUnit temporary directory holding an
 * asadmin.bat and a .war file. The test then drives the step through its Swing components, which
 * it finds by a recursive search of the container tree. It checks that a second Remove click, made
 * after the first click has cleared the selection, leaves the list as it is.
 */
package se.pelrabex.mt.server.installer.ui.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.mt.server.installer.PayaraConfig;

/**
 * The wizard step that collects the configuration accounts.
 */
class ConfigAccountsViewTest {

    @TempDir
    Path root;

    @Test
    void removeClickedTwiceAfterSelectingTheLastAccountRemovesOnlyThatOne() throws Exception {
        Files.createDirectories(root.resolve("payara6/bin"));
        Files.createFile(root.resolve("payara6/bin/asadmin.bat"));
        Files.createDirectories(root.resolve("deploy"));
        Files.createFile(root.resolve("deploy/MTServer-WEB-2026.1-u3.war"));
        PayaraConfig config = new PayaraConfig(root);
        config.setConfigAccounts(List.of("a@example.com", "b@example.com", "c@example.com"));
        ConfigAccountsView view = new ConfigAccountsView(null, null, config);
        JList<?> list = find(view, JList.class);
        JButton remove = find(view, JButton.class, "Remove");

        // With three accounts and index 2 selected, the first click removes the third account and
        // leaves two. The asserts expect no selection afterwards, so the second click has nothing
        // to remove and the size stays 2.
        list.setSelectedIndex(2);
        remove.doClick();
        remove.doClick();

        assertEquals(2, list.getModel().getSize());
        assertEquals("b@example.com", list.getModel().getElementAt(1));
        assertEquals(-1, list.getSelectedIndex());
    }

    /**
     * Depth-first search over parent's children and all their descendants that returns the first
     * component of the given type, or null. When a text is passed, only text[0] is compared and
     * the component is cast to JButton, so text may only be given together with the JButton type.
     */
    private static <T extends Component> T find(Container parent, Class<T> type, String... text) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (text.length == 0 || text[0].equals(((JButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container container) {
                T found = find(container, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
