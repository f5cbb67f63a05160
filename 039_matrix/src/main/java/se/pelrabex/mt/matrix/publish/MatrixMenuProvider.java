/*
 * Exposes every stored matrix as a menu item, lets a dialog pick one matrix with a context-filter
 * toggle, and turns the picks into work for the script provider at publish time. Menu keys go to
 * and from strings as the matrix UUID and title, plus an optional filter marker. The editor builds
 * one radio button per matrix and reports the chosen matrix and toggle state as a new key. Both
 * injected services are read through their references without null checks, so they must be bound
 * before publish, loadItems, editing or deserializing is used.
 */
package se.pelrabex.mt.matrix.publish;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.publish.MenuEditor;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.custom.OnOffButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Provide actual menu items managed by this plugin. 
 *
 */
public class MatrixMenuProvider implements MenuProvider {
    /**
     * Fixed identity returned by getProviderUUID and reused as the id in loadProviderInfo, so both
     * always agree.
     */
    public static final String PROVIDER_UUID = "d6b65d76-0940-11e5-a6c0-1697f925ec7b";
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    /**
     * The 16-pixel icon marks each provided item; the 24-pixel icon below represents the provider
     * as a whole.
     */
    private final Icon tinyIcon = new HiDpiIcon(URLS.createURL("icon:t16/table.png"));
    private final Icon smallIcon = new HiDpiIcon(URLS.createURL("icon:t24/table.png"));
    /**
     * Filled by setMatrixService; every lookup in this class calls get() on it, and an unbound
     * reference yields null and a NullPointerException.
     */
    private final AtomicReference<MatrixService> service = new AtomicReference<>();
    private final AtomicReference<MatrixScriptProvider> scriptHandler = new AtomicReference<>();
    
    /**
     * Declarative services
     * 
     * @param cc ComponentContext
     */
    protected void activate(ComponentContext cc) {
        ;
    }
    
    /**
     * Declarative services
     * 
     * @param service MatrixService
     */
    protected void setMatrixService(MatrixService service) {
        this.service.set(service);
    }
    
    /**
     * Declarative services
     * 
     * @param scriptHandler MatrixScriptProvider
     */
    protected void setScriptProvider(MatrixScriptProvider scriptHandler) {
        this.scriptHandler.set(scriptHandler);
    }
    
    /**
     * Register the matrices of the given menu keys with the script provider, filtered or unfiltered as the key says.
     * 
     * @param root Path
     * @param keys Collection MenuKey
     * @param includedModelUUIDs Set String
     * @param languages Collection MTLanguage
     * @throws IOException in case something goes wrong, usually with IO
     */
    @Override
    public void publish(Path root, Collection<MenuKey> keys, Set<String> includedModelUUIDs, Collection<MTLanguage> languages) throws IOException {
        // The included model set is handed over first, before any matrix from this call is
        // registered.
        scriptHandler.get().setIncludedModelUUIDs(includedModelUUIDs);
        // Only keys created by this provider are considered; keys from other providers in the
        // collection are skipped silently.
        keys.stream()
                .filter(MatrixMenuKey.class::isInstance)
                .map(MatrixMenuKey.class::cast)
                .forEach((key) -> {
                    Matrix matrix = service.get().findMatrixByUUID(key.getMatrixUUID());
                    // A saved key whose matrix no longer exists is dropped without error.
                    if (matrix != null) {
                        if (key.isFilterContext()) 
                            scriptHandler.get().addFilteredMatrixToPublish(matrix);
                        else 
                            scriptHandler.get().addUnfilteredMatrixToPublish(matrix);
                    }
                });
    }
    
    /**
     * This positively identifies the provider.
     * 
     * @return String 
     */
    @Override
    public String getProviderUUID() {
        return PROVIDER_UUID;
    }

    /**
     * Load provider info
     * 
     * @return MenuProviderInfo
     */
    @Override
    public MenuProviderInfo loadProviderInfo() {
        return MenuProviderInfo.create(PROVIDER_UUID, smallIcon, langBundle.getString("publish.field.title"));
    }

    /**
     * Return an editor for the selected key. Must not be called on the event dispatch thread.
     * 
     * @param accepted Consumer Boolean enabling or disabling the accept button of the surrounding dialog
     * @param selected MenuKey
     * @return MenuEditor
     */
    @Override
    public MenuEditor loadMenuItemEditor(Consumer<Boolean> accepted, MenuKey selected) {
        // Enforces the documented precondition; the matrix lookup below runs on the calling
        // thread.
        if (SwingUtilities.isEventDispatchThread()) throw new IllegalStateException();
        // Disable accepting until the editor reports a selection
        SwingUtilities.invokeLater(() -> {
            // Posted to the event thread, so it runs after this method returns, not before the
            // editor is built.
            accepted.accept(false);
        });
        // The selected key must be a MatrixMenuKey or null, otherwise the cast throws
        // ClassCastException; null gives an editor with no initial choice.
        return new Editor(service.get().findMatrices(), (MatrixMenuKey)selected, accepted);
    }

    /**
     * Provide the complete set of managed items.
     * 
     * @return List ProvidedMenuItem
     */
    @Override
    public List<ProvidedMenuItem> loadItems() {
        List<ProvidedMenuItem> items = new ArrayList<>();
        for (Matrix matrix : service.get().findMatrices()) {
            // One localized title per language the service reports, used by the menu to show the
            // item in each language.
            Map<MTLanguage,String> titles = new HashMap<>();
            for (MTLanguage lang : service.get().getLanguages()) {
                titles.put(lang, matrix.getTitle(lang));
            }
            // Items listed here always start with the context filter off; only the editor can turn
            // it on.
            MatrixMenuKey key = new MatrixMenuKey(matrix.getUUID(), matrix.getTitle(), false);
            items.add(ProvidedMenuItem.createMenuItem(matrix.getTitle(), titles, tinyIcon, key));
        }
        return items;
    }
    
    /**
     * Serialize a key as "uuid:title", with "&amp;filter" appended when the context filter is on.
     * 
     * @param key MenuKey must be of compatible type
     * @return String serialized
     */
    @Override
    public String serializeMenuKey(MenuKey key) {
        // Throws ClassCastException for keys from other providers.
        MatrixMenuKey mmk = (MatrixMenuKey)key;
        // Example: UUID "abc" and title "Sales" with the filter on give "abc:Sales&filter"; with
        // it off, "abc:Sales".
        return mmk.isFilterContext() ? String.format("%s:%s&filter", mmk.getMatrixUUID(), mmk.getMatrixTitle()) : String.format("%s:%s", mmk.getMatrixUUID(), mmk.getMatrixTitle());
    }
    
    /**
     * Inverse to the above. The title is taken from the stored matrix, if it still exists.
     * 
     * @param serializedKey String
     * @return MenuKey
     */
    @Override
    public MenuKey deserializeMenuKey(String serializedKey) {
        // Tracing "abc:Sales&filter": idx is found, content becomes "abc:Sales", the UUID is "abc"
        // and the filter flag is true. The serialized title is ignored in favour of the stored
        // one.
        int idx = serializedKey.indexOf("&filter");
        String title = "matrixnotfound";
        String content = idx > -1 ? serializedKey.substring(0, idx) : serializedKey;
        // With no colon, the whole remaining string is taken as the UUID.
        int idx2 = content.indexOf(":");
        String uuid = idx2 > -1 ? content.substring(0, idx2) : content;
        // If the matrix was deleted, the key keeps the UUID but carries the placeholder title.
        Matrix matrix = service.get().findMatrixByUUID(uuid);
        if (matrix != null) {
            title = matrix.getTitle();
        }
        return new MatrixMenuKey(uuid, title, idx > -1);
    }

    /**
     * Implementation of the item itself. Note the java-bean likeness.
     */
    private static class MatrixMenuKey implements MenuKey {
        private final String matrixUUID;
        private final String matrixTitle;
        private final boolean filterContext;

        public MatrixMenuKey(String matrixUUID, String matrixTitle, boolean filterContext) {
            this.matrixUUID = matrixUUID;
            // Titles are normalized on every construction, so serialized keys always use the
            // normalized form.
            this.matrixTitle = StringUtil.normalize(matrixTitle);
            this.filterContext = filterContext;
        }

        public String getMatrixUUID() {
            return matrixUUID;
        }

        public String getMatrixTitle() {
            return matrixTitle;
        }

        public boolean isFilterContext() {
            return filterContext;
        }

        /**
         * Only the UUID takes part, matching equals: keys for the same matrix with different
         * titles or filter flags are equal and hash alike.
         */
        @Override
        public int hashCode() {
            int hash = 5;
            // With a UUID hash of h, the result is 29 * 5 + h, that is 145 + h.
            hash = 29 * hash + Objects.hashCode(this.matrixUUID);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MatrixMenuKey other = (MatrixMenuKey) obj;
            if (!Objects.equals(this.matrixUUID, other.matrixUUID)) {
                return false;
            }
            return true;
        }
    }
    
    /**
     * Implementation of the interface managing the editor 
     */
    private static class Editor implements MenuEditor {
        private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
        private final List<Matrix> matrices;
        private final String initiallySelectedUUID;
        private final Consumer<Boolean> okButtonEnabled;
        private final List<MatrixSelector> selectors = new ArrayList<>();
        private final JLabel lblFilterOnActiveModel;
        private final OnOffButton oobFilterOnActiveModel;
        
        public Editor(List<Matrix> matrices, MatrixMenuKey key, Consumer<Boolean> okButtonEnabled) {
            this.lblFilterOnActiveModel = new JLabel(langBundle.getString("MatrixFieldEditor.filterOnActiveModel"));
            // Copied so that later changes to the caller's list do not alter the radio buttons
            // built from it.
            this.matrices = new ArrayList<>(matrices);
            // Without a key nothing is preselected and the filter toggle starts off.
            if (key != null) {
                initiallySelectedUUID = key.getMatrixUUID();
                oobFilterOnActiveModel = new OnOffButton(key.isFilterContext());
            } else {
                oobFilterOnActiveModel = new OnOffButton(false);
                initiallySelectedUUID = null;
            }
            this.okButtonEnabled = okButtonEnabled;
        }

        @Override
        public JComponent getEditorComponent() {
            // Cleared so a repeated call rebuilds the buttons, each time in a fresh ButtonGroup,
            // instead of piling up stale ones.
            selectors.clear();
            ButtonGroup group = new ButtonGroup();
            JPanel panel = new JPanel();
            panel.setLayout(new VerticalLayout());
            boolean anyoneSelected = false;
            for (Matrix matrix : matrices) {
                MatrixSelector selector = new MatrixSelector(matrix,initiallySelectedUUID);
                // Becomes true once any button matched the initial UUID and stays true.
                anyoneSelected = selector.isSelected() || anyoneSelected;
                group.add(selector);
                panel.add(selector);
                selectors.add(selector);
            }
            if (anyoneSelected) okButtonEnabled.accept(true);
            
            // When nothing matched (a new item, or a deleted matrix), the first matrix is chosen
            // so the dialog can accept. With no matrices at all, the earlier accept(false) leaves
            // the accept button disabled.
            if (anyoneSelected == false && selectors.isEmpty() == false) {
                selectors.iterator().next().setSelected(true);
                okButtonEnabled.accept(true);
            }
            
            JPanel wrapper = new JPanel();
            wrapper.setLayout(new MigLayout("insets 0", "[grow, fill]"));
            // The scroll list spans the full width; the label and the toggle share the next row,
            // with the toggle pushed right.
            wrapper.add(new JScrollPane(panel),"span 2, growx, wrap");
            wrapper.add(lblFilterOnActiveModel,"gaptop 5, growx");
            wrapper.add(oobFilterOnActiveModel,"gaptop 7, gapleft push");
            return wrapper;
        }

        @Override
        public MenuKey getSelectedKey() {
            // The ButtonGroup allows at most one selected button, so the first hit is the choice.
            // Null is returned before getEditorComponent has run or when there are no matrices.
            for (MatrixSelector selector : selectors) {
                if (selector.isSelected()) {
                    return oobFilterOnActiveModel.isOn() ? 
                            new MatrixMenuKey(selector.matrix.getUUID(), selector.matrix.getTitle(), true) :
                            new MatrixMenuKey(selector.matrix.getUUID(), selector.matrix.getTitle(), false);
                }
            }
            return null;
        }

        @Override
        public void addPropertyListener(PropertyChangeListener listener) {
            // Only changes to the toggle's "on" property reach the listener; radio selection
            // changes are not forwarded.
            oobFilterOnActiveModel.addPropertyChangeListener("on", listener);
        }

        @Override
        public void removePropertyListener(PropertyChangeListener listener) {
            oobFilterOnActiveModel.removePropertyChangeListener("on", listener);
        }
    }
    
    /**
     * Radio button labelled with the matrix title that keeps its matrix for getSelectedKey.
     */
    private static class MatrixSelector extends JRadioButton {
        public final Matrix matrix;
        
        public MatrixSelector(Matrix matrix,String curSelectedUUID) {
            super(matrix.getTitle());
            // A null UUID preselects nothing rather than matching.
            boolean selected = curSelectedUUID != null ? matrix.getUUID().equals(curSelectedUUID) : false;
            setSelected(selected);
            this.matrix = matrix;
        }
    }
}
