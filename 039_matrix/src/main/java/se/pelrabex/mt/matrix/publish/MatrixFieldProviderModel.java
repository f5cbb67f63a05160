package se.pelrabex.mt.matrix.publish;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.matrix.service.MatrixService;

/**
 * This class only exists to wrap the same implementation in a different kind of provider. The ModelFieldProvider 
 * handles, as names suggest, fields on a model. All methods are delegated to MatrixFieldProvider.
 *
 */
public class MatrixFieldProviderModel implements ModelFieldProvider {
    /**
     * Each wrapper owns its own delegate, so cache and bound services are not shared with the
     * vertex wrapper.
     */
    private final MatrixFieldProvider provider = new MatrixFieldProvider();
    
    /**
     * Declarative services
     * 
     * @param cc ComponentContext
     */
    protected void activate(ComponentContext cc) {
        // No initialization; everything the delegate needs arrives through the two setters.
        ;
    }
    
    /**
     * Declarative services
     * 
     * @param service MatrixService
     */
    protected void setMatrixService(MatrixService service) {
        // Until this runs, delegate calls that query the service throw NullPointerException.
        this.provider.setMatrixService(service);
    }
    
    /**
     * Declarative services
     * 
     * @param scriptHandler MatrixScriptProvider
     */
    protected void setScriptProvider(MatrixScriptProvider scriptHandler) {
        // Needed before read meets a chosen-matrix setting that names an existing matrix.
        this.provider.setScriptProvider(scriptHandler);
    }
    
    /**
     * Identifier of this provider.
     * 
     * @return String ID
     */
    @Override
    public String getProviderID() {
        // Differs from the vertex wrapper's ID, so both wrappers can be registered together.
        return "matrix-field-provider-model";
    }
    
    /**
     * Create an array of content to register with the publish extension.
     * 
     * @param vertex MTCompleteModel
     * @return List FieldContent
     */
    @Override
    public List<FieldContent> getContent(MTCompleteModel vertex) {
        // The model argument is ignored; every model gets the same single content entry.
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
        // Always empty, as the delegate returns a new empty set.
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
        // Resolves only matrices the delegate cached through getDefaultSettings, otherwise the
        // static title.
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
        // Also fills the delegate's cache that getTitle reads.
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
        // May register the chosen matrix with the script provider as a side effect.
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
        // c must come from getEditor of this wrapper; other components cause ClassCastException.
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
