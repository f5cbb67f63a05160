package se.pelrabex.mt.matrix.publish;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.DOMFieldContent;
import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.matrix.publish.ui.MatrixFieldEditor;
import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Shared implementation providing matrices as publish field content. The model and vertex field providers
 * delegate to an instance of this class.
 *
 */
public class MatrixFieldProvider {
    /**
     * Bundle "i18n" supplies the static title; a missing "publish.field.title" key makes
     * getStaticTitle throw.
     */
    private final ResourceBundle langBundle;
    /**
     * Matrices keyed by UUID. Only getDefaultSettings fills it, entries are never removed, and
     * every access synchronizes on the map itself.
     */
    private final Map<String, Matrix> cache;
    /**
     * Bound through setMatrixService; until then get() is null and every method that queries the
     * service throws NullPointerException.
     */
    private final AtomicReference<MatrixService> service = new AtomicReference<>();
    /**
     * Bound through setScriptProvider; read needs it whenever a chosen matrix is found.
     */
    private final AtomicReference<MatrixScriptProvider> scriptHandler = new AtomicReference<>();
    
    /**
     * Loads the resource bundle and creates an empty matrix cache.
     * 
     */
    public MatrixFieldProvider() {
        this.langBundle = ResourceBundle.getBundle("i18n");
        this.cache = new HashMap<>();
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
     * Create an array of content to register with the publish extension. Technically it is possible 
     * to provide multiple fields with one provider; this is not done by matrices, however.
     * 
     * @return List FieldContent
     */
    public List<FieldContent> getContent() {
        // A fresh mutable list with a single DOM content entry on every call; the same entry
        // serves every model or vertex.
        return new ArrayList<>(Arrays.asList(new DOMFieldContent() {
            @Override
            public String getManipulatorFn() {
                return "matrices.domManipulator";
            }
        }));
    }
    
    /**
     * Get suggested title in case it is shown. May be overridden by actual providers.
     * 
     * @return String title
     */
    public String getStaticTitle() {
        return langBundle.getString("publish.field.title");
    }
    
    /**
     * Get extended description. May be overridden by actual providers.
     * 
     * @return String description
     */
    public String getStaticDescription() {
        return "";
    }
    
    /**
     * Get suggested icon. May or may not actually be used. May be overridden by actual providers.
     * 
     * @return Icon
     */
    public Icon getStaticIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/table.png"));
    }
    
    /**
     * Map content IDs to icons
     * 
     * @return Map String, Icon
     */
    public Map<String, Icon> getContentIcons() {
        return new HashMap<>();
    }
    
    /**
     * Model types this provider provides content for. Empty here.
     * 
     * @return Set String
     */
    public Set<String> getModelTypes() {
        return new HashSet<>();
    }
    
    /**
     * Return the script this provider implements
     * 
     * @return String script
     */
    public String getScript() {
        return "";
    }
    
    /**
     * Return an effective title based on the settings.
     * 
     * @param settings Map String, String (keys/values)
     * @param lang MTLanguage
     * @return String title
     */
    public String getTitle(Map<String, String> settings, MTLanguage lang) {
        // Settings may be defaults, there is no problem reading from the cache.
        Matrix m;
        synchronized(cache) {
            // A missing "chosen-matrix" key looks up null; a UUID not cached by an earlier
            // getDefaultSettings call also misses.
            m = cache.get(settings.get("chosen-matrix"));
        }
        // Fall back to the bundle title rather than failing when the matrix is unknown to the
        // cache.
        if (m == null) return getStaticTitle();
        return m.getTitle(lang);
    }
    
    /**
     * Return an effective description based on the settings; if understood.
     * 
     * @param settings Map String, String (keys/values)
     * @return String description
     */
    public String getDescription(Map<String, String> settings) {
        return "";
        
    }
    
    /**
     * Return an effective icon based on the settings; if understood.
     * 
     * @param settings Map String, String (keys/values)
     * @return Icon
     */
    public Icon getIcon(Map<String, String> settings) {
        return getStaticIcon();
    }
    
    /**
     * This provider does have settings.
     * 
     * @return boolean true if this provider does have configurable content
     */
    public boolean hasSettings() {
        return true;
    }
    
    /**
     * Return default settings.
     *
     * @return Map String, String (keys/values)
     */
    public Map<String, String> getDefaultSettings() {
        Map<String, String> result = new HashMap<>();
        // Default is to select the first matrix that can be determined.
        List<Matrix> matrices = service.get().findMatrices();
        // Cache every listed matrix so getTitle can resolve titles without calling the service. A
        // repeated UUID overwrites the earlier entry.
        synchronized(cache) {
            matrices.stream().forEach(m1 -> {
                cache.put(m1.getUUID(),m1);
            });
        }
        // No matrices: the choice is an empty string and no "title" key is set.
        if (matrices.isEmpty()) {
            result.put("chosen-matrix","");
        } else {
            Matrix m = matrices.get(0);
            result.put("chosen-matrix", m.getUUID());
            result.put("title",m.getTitle());
        }
        // The context filter is on by default whether or not a matrix exists.
        result.put("filter-context","true");
        return result;
    }
    
    /**
     * Read settings from configuration element and return the element's text content.
     * 
     * @param settingElement Element
     * @return String text content of the element
     */
    public String read(Element settingElement) {
        // Side effect: reading the chosen matrix registers it for publishing. A UUID with no
        // matching matrix registers nothing.
        if ("chosen-matrix".equals(settingElement.getAttribute("name"))) {
            String uuid = settingElement.getTextContent();
            // Register the chosen matrix with the script provider so it is published unfiltered.
            service.get().findMatrices().stream()
                    .filter((matrix) -> (uuid.equals(matrix.getUUID())))
                    .findFirst()
                    .ifPresent((matrix) -> {
                        scriptHandler.get().addUnfilteredMatrixToPublish(matrix);
                    });            
        }
        if ("filter-context".equals(settingElement.getAttribute("name"))) {
        }
        // Every setting, known or not, yields its text content.
        return settingElement.getTextContent();
    }
    
    /**
     * Write settings to configuration element.
     * 
     * @param settingsElement Element
     * @param settings Map String, String (keys/values)
     */
    public void write(Element settingsElement, Map<String, String> settings) {
        String selected = settings.get("chosen-matrix");
        // Anything but exactly "true", including a missing key, is written as "false".
        boolean filterContext = "true".equals(settings.get("filter-context"));
        Document doc = settingsElement.getOwnerDocument();
        Element settingElement = doc.createElement("setting");
        settingElement.setAttribute("name", "chosen-matrix");
        settingElement.setTextContent(selected);
        settingsElement.appendChild(settingElement);
        // The title setting is written only for a matrix that still exists. The resulting order is
        // chosen-matrix, then title if any, then filter-context.
        Matrix matrix = service.get().findMatrixByUUID(selected);
        if (matrix != null) {
            settingElement = doc.createElement("setting");
            settingElement.setAttribute("name", "title");
            settingElement.setTextContent(StringUtil.normalize(matrix.getTitle()));
            settingsElement.appendChild(settingElement);
        }
        settingElement = doc.createElement("setting");
        settingElement.setAttribute("name", "filter-context");
        settingElement.setTextContent(filterContext ? "true" : "false");
        settingsElement.appendChild(settingElement);
    }
    
    /**
     * Update the settings from an editor component. The component must have been obtained from getEditor.
     * 
     * @param settings Map String, String
     * @param c JComponent
     */
    public void update(Map<String, String> settings, JComponent c) {
        // Throws ClassCastException unless c came from getEditor.
        settings.put("chosen-matrix", ((MatrixFieldEditor)c).getSelectedUUID());
        settings.put("filter-context", ((MatrixFieldEditor)c).isFilterContext()? "true" : "false");
    }

    /**
     * Get a UI component to edit the settings.
     * 
     * @param settings Map String, String
     * @return JComponent
     */
    public JComponent getEditor(Map<String, String> settings) {
        // A missing filter flag opens the editor with the filter off.
        return new MatrixFieldEditor(service.get(), settings.get("chosen-matrix"), "true".equals(settings.get("filter-context")));
    }
    
}
