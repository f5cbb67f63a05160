package se.pelrabex.mt.matrix.publish;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.matrix.service.MatrixService;

/**
 * This class only exists to wrap the same implementation in a different kind of provider. The VertexFieldProvider 
 * handles, as names suggest, fields on a vertex. All methods are delegated to MatrixFieldProvider.
 *
 */
public class MatrixFieldProviderVertex implements VertexFieldProvider {
    /**
     * Separate delegate from the model wrapper: its own cache and its own service references.
     */
    private final MatrixFieldProvider provider = new MatrixFieldProvider();
    
    /**
     * Declarative services
     * 
     * @param cc ComponentContext
     */
    protected void activate(ComponentContext cc) {
        // Nothing to start; the delegate depends only on the setters below.
        ;
    }
    
    /**
     * Declarative services
     * 
     * @param service MatrixService
     */
    protected void setMatrixService(MatrixService service) {
        // Must be bound before defaults, read, write or the editor are used, or the delegate
        // throws NullPointerException.
        this.provider.setMatrixService(service);
    }
    
    /**
     * Declarative services
     * 
     * @param scriptHandler MatrixScriptProvider
     */
    protected void setScriptProvider(MatrixScriptProvider scriptHandler) {
        // Forwarded so read can register the chosen matrix for publishing.
        this.provider.setScriptProvider(scriptHandler);
    }
    
    /**
     * Identifier of this provider.
     * 
     * @return String ID
     */
    @Override
    public String getProviderID() {
        // Distinct from "matrix-field-provider-model" so the two wrappers stay apart.
        return "matrix-field-provider-vertex";
    }
    
    /**
     * Create an array of content to register with the publish extension.
     * 
     * @param vertex MTCompleteVertex
     * @return List FieldContent
     */
    @Override
    public List<FieldContent> getContent(MTCompleteVertex vertex) {
        // The vertex is unused; every vertex gets identical content.
        return provider.getContent();
    }
    
    /**
     * Get suggested title in case it is shown. May be overridden by actual providers.
     * 
     * @return String title
     */
    @Override
    public String getStaticTitle() {
        return provider.getStaticTitle();
    }
    
    /**
     * Get extended description. May be overridden by actual providers.
     * 
     * @return String description
     */
    @Override
    public String getStaticDescription() {
        return provider.getStaticDescription();
    }
    
    /**
     * Get suggested icon. May or may not actually be used. May be overridden by actual providers.
     * 
     * @return Icon
     */
    @Override
    public Icon getStaticIcon() {
        return provider.getStaticIcon();
    }
    
    /**
     * Map content IDs to icons
     * 
     * @return Map String, Icon
     */
    @Override
    public Map<String, Icon> getContentIcons() {
        return provider.getContentIcons();
    }

    /**
     * Model types this provider provides content for.
     * 
     * @return Set String
     */
    @Override
    public Set<String> getModelTypes() {
        return provider.getModelTypes();
    }
    
    /**
     * This provider does have settings.
     * 
     * @return boolean true if this provider does have configurable content
     */
    @Override
    public boolean hasSettings() {
        return provider.hasSettings();
    }

    /**
     * Return an effective title based on the settings.
     * 
     * @param settings Map String, String (keys/values)
     * @param lang MTLanguage
     * @return String title
     */
    @Override
    public String getTitle(Map<String, String> settings, MTLanguage lang) {
        // Falls back to the static title when the delegate has not cached the chosen matrix.
        return provider.getTitle(settings, lang);
    }

    /**
     * Return an effective description based on the settings; if understood.
     * 
     * @param settings Map String, String (keys/values)
     * @return String description
     */
    @Override
    public String getDescription(Map<String, String> settings) {
        return provider.getDescription(settings);
    }

    /**
     * Return an effective icon based on the settings; if understood.
     * 
     * @param settings Map String, String (keys/values)
     * @return Icon
     */
    @Override
    public Icon getIcon(Map<String, String> settings) {
        return provider.getIcon(settings);
    }

    /**
     * Return default settings.
     *
     * @return Map String, String (keys/values)
     */
    @Override
    public Map<String, String> getDefaultSettings() {
        // Querying defaults caches every current matrix in the delegate.
        return provider.getDefaultSettings();
    }

    /**
     * Read settings from configuration element and return the element's text content.
     * 
     * @param settingElement Element
     * @return String text content of the element
     */
    @Override
    public String read(Element settingElement) {
        // Reading a chosen-matrix setting has the side effect of registering that matrix for
        // publishing.
        return provider.read(settingElement);
    }

    /**
     * Write settings to configuration element.
     * 
     * @param settingsElement Element
     * @param settings Map String, String (keys/values)
     */
    @Override
    public void write(Element settingsElement, Map<String, String> settings) {
        provider.write(settingsElement, settings);
    }

    /**
     * Update the settings from an editor component. The component must have been obtained from getEditor.
     * 
     * @param settings Map String, String
     * @param c JComponent
     */
    @Override
    public void update(Map<String, String> settings, JComponent c) {
        // Throws ClassCastException for a component not built by getEditor.
        provider.update(settings, c);
    }

    /**
     * Get a UI component to edit the settings.
     * 
     * @param settings Map String, String
     * @return JComponent
     */
    @Override
    public JComponent getEditor(Map<String, String> settings) {
        return provider.getEditor(settings);
    }
}
