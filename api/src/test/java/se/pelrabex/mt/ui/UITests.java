package se.pelrabex.mt.ui;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Set;

import se.pelrabex.common.resources.IconURLConnectionFactory;
import se.pelrabex.mt.ui.checklist.UIChecklistDataSource;

/**
 * What the tests of the screens share.
 */
public final class UITests {

    private UITests() {
    }

    /**
     * Opens the screens' "icon:" addresses with the project's icon factory, as the framework's URL
     * handlers service does in the client. Each test class runs in a JVM of its own.
     */
    public static void openIcons() {
        URL.setURLStreamHandlerFactory(protocol -> "icon".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new IconURLConnectionFactory().createConnection(url, this);
            }
        } : null);
    }

    /**
     * A checklist's data source of two groups, "Editors" and "Readers", whose items are their ids.
     */
    public static class Names implements UIChecklistDataSource<String, Object> {
        @Override
        public List<String> loadAllIDs() {
            return List.of("Editors", "Readers");
        }

        @Override
        public Set<String> loadSelectedIDs() {
            return Set.of();
        }

        @Override
        public Set<String> loadFilteredIDs(String filter) {
            return Set.of();
        }

        @Override
        public boolean filter(Object item, String filter) {
            return true;
        }

        @Override
        public List<Object> loadItemsFromIDs(List<String> ids) {
            return List.copyOf(ids);
        }

        @Override
        public String getIDFromItem(Object item) {
            return (String) item;
        }
    }
}
