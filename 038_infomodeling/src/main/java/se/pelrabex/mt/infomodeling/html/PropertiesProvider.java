/*
 * Publishes an entity's information properties as a table of titles and definitions for vertices
 * in information models. The MTDataProvider set through bindDataProvider is the key for looking up
 * the InfoEntity on the vertex symbol. getContent adds a PropertiesContent only for a persisted
 * entity with at least one property. PropertiesContent reads the entity's property list on each
 * row count and cell request, so the table shows the list as it is at render time, not at
 * creation. The provider has no settings.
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
import se.pelrabex.extensions.publish.TableFieldContent;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.infomodeling.Babel;
import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.infomodeling.ui.PropertiesModel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Provide the properties (table) as HTML content
 */
public class PropertiesProvider implements VertexFieldProvider {
    private final AtomicReference<MTDataProvider> dataProvider = new AtomicReference<>();
    
    protected void bindDataProvider(MTDataProvider dataProvider) {
        this.dataProvider.set(dataProvider);
    }   
    
    protected void unbindDataProvider(MTDataProvider provider) {
        // The argument is ignored, so any unbind clears the reference.
        this.dataProvider.set(null);
    }      
    
    @Override
    public List<FieldContent> getContent(MTCompleteVertex vertex) {
        List<FieldContent> content = new ArrayList<FieldContent>();
        
        // The cast assumes the plugin data stored under this data provider is an InfoEntity.
        InfoEntity entity = (InfoEntity) vertex.getSymbol().getPluginData(dataProvider.get());
        // An entity that is not persisted, or one with an empty property list, yields an empty
        // content list.
        if (entity != null 
                && entity.isPersisted() 
                && !entity.getInformationProperties().isEmpty())
        {
            content.add(new PropertiesContent(entity));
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
    public String getStaticDescription() {
        return Babel.getInstance().getString("PropertiesProvider.description");
    }   
    
    @Override
    public String getProviderID() {
        return "info-modeling-properties";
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
    public String getStaticTitle() {
        return Babel.getInstance().getString("PropertiesProvider.title");
    }
    
    @Override
    public String getTitle(Map<String, String> notUsed, MTLanguage lang) {
        return getStaticTitle();
    }
    
    @Override
    public Set<String> getModelTypes() {
        return new HashSet<String>(Arrays.asList("INFORMATION_MODEL"));
    }    
    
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
    
    
    private static final class PropertiesContent extends TableFieldContent {
        private InfoEntity entity;
        /**
         * The order of this list sets the column order: index 0 is TITLE and index 1 is
         * DEFINITION.
         */
        private List<PropertiesModel.ColumnType> columns;
        
        public PropertiesContent(InfoEntity entity) {
            this.entity = entity;
            // TODO set this from a joint location as well?
            this.columns = new ArrayList<PropertiesModel.ColumnType>();
            columns.add(PropertiesModel.ColumnType.TITLE);
            columns.add(PropertiesModel.ColumnType.DEFINITION);
        }
        
        @Override
        public int getColumnCount() {
            // Returns 2, the number of column types the constructor adds.
            return columns.size();
        }

        @Override
        public String getColumnTitle(MTLanguage language, int column) {
            // Column titles are fixed English words that do not depend on the language argument;
            // any column type without a case gets an empty string.
            switch(columns.get(column)) {
                case DEFINITION:
                    return "Definition";
                case PRIMARY_KEY:
                    return "Key";
                case TITLE:
                    return "Title";
            }
            return ""; 
        }

        @Override
        public int getRowCount() {
            return entity.getInformationProperties().size();
        }

        @Override
        public String getValueAt(MTLanguage language, int row, int column) {
            // The row index is the position in the property list; for example, row 2 and column 1
            // return the third property's definition in the given language.
            EntityProperty p = entity.getInformationProperties().get(row);
            switch(columns.get(column)) {
                case DEFINITION:
                    return p.getDefinition(language);
                case PRIMARY_KEY:
                    return booleanString(p.isPrimaryKey());
                case TITLE:
                    return p.getTitle(language);                
            }            
            return "";
        }
        
        /**
         * Shows true as "x" and false as an empty cell.
         */
        private String booleanString(boolean value) {
            return value ? "x" : "";
        }
    }
}
