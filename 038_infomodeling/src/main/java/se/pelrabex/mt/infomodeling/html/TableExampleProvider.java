/*
 * Publishes an entity's example table for vertices in information models. getContent uses the
 * bound MTDataProvider to read both the model's plugin data and the InfoEntity on the vertex
 * symbol. When the entity's table example has rows, the example is refreshed against the model if
 * the model data is an InfoModel, then wrapped in a TableContent. TableContent passes column
 * count, titles, row count and cell values straight through to the TableExample, together with the
 * language. Title, description and icon come from bundle keys and resources, and the provider has
 * no settings.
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
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.infomodeling.storage.InfoModel;
import se.pelrabex.mt.infomodeling.storage.TableExample;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TableExampleProvider implements VertexFieldProvider {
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
        
        // The model data is fetched before the entity check; only an InfoModel triggers a refresh,
        // and null or any other value skips it.
        Object modelData = vertex.getModel().getPluginData(dataProvider.get());
        InfoEntity entity = (InfoEntity) vertex.getSymbol().getPluginData(dataProvider.get());
        
        // Rows are counted before the refresh, so an example that has no rows at this point is
        // neither refreshed nor published.
        if (entity != null && entity.getTableExample().getRowCount() > 0) {
            TableExample example = entity.getTableExample();
            
            if (modelData instanceof InfoModel) {
                // The refresh runs on every getContent call that passes the check, before the
                // content is built, so published cells come from the refreshed example.
                example.refresh((InfoModel) modelData, dataProvider.get());
            }

            // TableContent keeps the example object and reads from it later, at render time.
            content.add(new TableContent(entity.getTableExample()));            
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
        return Babel.getInstance().getString("TableExampleProvider.description");
    }    
    
    @Override
    public String getProviderID() {
        return "info-modeling-table-example";
    }
    
    @Override
    public Icon getIcon(Map<String, String> notUsed) {
        return getStaticIcon();
    }

    @Override
    public Icon getStaticIcon() {
        return new HiDpiIcon(getClass().getResource("/icons/tiny/info-model.png"));
    }    

    @Override
    public String getTitle(Map<String, String> notUsed, MTLanguage lang) {
        return getStaticTitle();
    }    
    
    @Override
    public String getStaticTitle() {
        return Babel.getInstance().getString("TableExampleProvider.title");
    }
    
    @Override
    public Set<String> getModelTypes() {
        // Limits this field to models of type INFORMATION_MODEL.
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
    
    private static final class TableContent extends TableFieldContent {
        private TableExample table;
        
        public TableContent(TableExample table) {
            this.table = table;
        }
        
        @Override
        public int getColumnCount() {
            return table.getColumnCount();
        }

        @Override
        public String getColumnTitle(MTLanguage language, int column) {
            // The argument order differs: TableExample takes the column before the language here,
            // but the language first in getValue.
            return table.getColumnTitle(column, language);
        }

        @Override
        public int getRowCount() {
            return table.getRowCount();
        }

        @Override
        public String getValueAt(MTLanguage language, int row, int column) {
            return table.getValue(language, row, column);
        }
    }
}
