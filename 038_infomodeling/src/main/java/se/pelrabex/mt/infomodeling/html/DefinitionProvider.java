/*
 * Supplies a publishing field with an entity's definition text for vertices in information models.
 * bindDataProvider keeps the MTDataProvider in an atomic reference and unbindDataProvider clears
 * it. getContent uses that provider as the key to fetch the InfoEntity attached to a vertex's
 * symbol, and returns one DefinitionContent when the entity has a non-empty definition. Title,
 * description and icon come from fixed bundle keys and resources, and the settings maps passed in
 * are ignored.
 */
package se.pelrabex.mt.infomodeling.html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.TextFieldContent;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Information Modeling definition field content provider
 */
public class DefinitionProvider implements VertexFieldProvider {
    private final AtomicReference<MTDataProvider> dataProvider = new AtomicReference<>();
    
    protected void bindDataProvider(MTDataProvider dataProvider) {
        this.dataProvider.set(dataProvider);
    }   
    
    protected void unbindDataProvider(MTDataProvider provider) {
        // The argument is ignored, so any unbind clears the reference, and later getContent calls
        // then look up plugin data with null.
        this.dataProvider.set(null);
    }      
    
    @Override
    public List<FieldContent> getContent(MTCompleteVertex vertex) {
        List<FieldContent> content = new ArrayList<FieldContent>();
        
        // The cast assumes that whatever plugin data is stored under this data provider is an
        // InfoEntity.
        InfoEntity entity = (InfoEntity) vertex.getSymbol().getPluginData(dataProvider.get());
        // getDefinition() without a language serves only as a presence check; for example, an
        // empty definition returns an empty list, so no field is published.
        if (entity != null && entity.getDefinition() != null && !entity.getDefinition().isEmpty()) {
            content.add(new DefinitionContent(entity));
        }
        
        return content;
    }

    @Override
    public Map<String, Icon> getContentIcons() {
        return new HashMap<String, Icon>();
    }       
    
    @Override
    public String getDescription(Map<String, String> notUsed) {
        return getStaticDescription();
    }

    @Override
    public String getProviderID() {
        return "info-modeling-definition";
    }

    @Override
    public String getStaticTitle() {
        return Babel.getInstance().getString("DefinitionProvider.title");
    }

    @Override
    public String getStaticDescription() {
        return Babel.getInstance().getString("DefinitionProvider.description");
    }   
    
    @Override
    public Icon getStaticIcon() {
        return new HiDpiIcon(getClass().getResource("/icons/tiny/info-model.png"));
    }    
    
    @Override
    public Icon getIcon(Map<String, String> notUsed) {
        return getStaticIcon();
    }    
    
    @Override
    public String getTitle(Map<String, String> notUsed, MTLanguage lang) {
        return getStaticTitle();
    }
    
    @Override
    public Set<String> getModelTypes() {
        // Limits this field to models of type INFORMATION_MODEL.
        return new HashSet<String>(Arrays.asList("INFORMATION_MODEL"));
    }  
    
    /**
     * With no settings, read, getEditor and getDefaultSettings return null, and write and update
     * do nothing.
     */
    @Override
    public boolean hasSettings() {
        return false;
    }

    @Override
    public String read(Element settingElement) {
        return null;
    }

    @Override
    public void write(Element settingsElement, Map<String, String> settings) {
    }

    @Override
    public void update(Map<String, String> settings, JComponent c) {
    }

    @Override
    public JComponent getEditor(Map<String, String> settings) {
        return null;
    }

    @Override
    public Map<String, String> getDefaultSettings() {
        return null;
    }
        
    
    private static final class DefinitionContent extends TextFieldContent {
        private InfoEntity entity;
        
        public DefinitionContent(InfoEntity entity) {
            this.entity = entity;
        }
        @Override
        public String getContent(MTLanguage language) {
            // The text is fetched per language at render time, so one content object serves every
            // published language.
            return entity.getDefinition(language);
        }
    }
}
