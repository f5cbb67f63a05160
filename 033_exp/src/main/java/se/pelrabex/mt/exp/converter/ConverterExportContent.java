/*
 * Reads every entity of an old-format archive into maps grouped by entity class. It then serves
 * them to the exporter through getIterator and getLanguages, and to the converters themselves as
 * their ConverterLookup. readContentFromFile runs the converters in a fixed order so that each one
 * can resolve references to types converted before it through getReference. Languages come first
 * because every later converter receives the language map. Type lookups search the registered
 * model extensions and fall back to Unknown placeholders, so any non-null ID still yields a type.
 */
package se.pelrabex.mt.exp.converter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.exp.ExportContent;

/**
 * Export content read from an old format export file, so that MTConverterExporter can write it
 * in the new format. Also serves as the lookup for the converters.
 */
public class ConverterExportContent extends ExportContent implements ConverterLookup {

    private ZipFile bmtFile;
    private Set<ModelExtension> modelExtensions = new HashSet<ModelExtension>();
    private Map<String, MTLanguage> languages;
    /**
     * Maps each entity class to the key-to-entity map that its converter returned. Raw types are
     * used so that one map can hold every entity type.
     */
    private Map<Class, Map> data = new HashMap<Class, Map>();
    /**
     * User references are resolved by user ID through this index, not by the keys of the map that
     * UserConverter returns.
     */
    private Map<String, MTUser> userIdMap = new HashMap<String, MTUser>();
    
    public ConverterExportContent(MTStore store, ZipFile bmtFile, 
            Set<ModelExtension> modelExtensions) {
        super(store, new HashSet<>());
        this.bmtFile = bmtFile;
        // The caller's set replaces the initial HashSet without copying, so extensions added to it
        // later are still visible to the lookups.
        this.modelExtensions = modelExtensions;
    }
    
    public ZipFile getBMTFile() {
        return bmtFile;
    }
    
    /**
     * Must run before getReference, getIterator or getLanguages return any data. The order of the
     * statements below is the dependency order between entity types.
     */
    public void readContentFromFile() throws XMLStreamException, IOException {
        languages = new LanguageConverter(getStore(), bmtFile, 
                this).convertToEntities();
        data.put(MTLanguage.class, languages);
        
        // Users are converted with the language map, and their IDs are indexed immediately so that
        // later converters can look up users.
        data.put(MTUser.class, 
                new UserConverter(getStore(), bmtFile, languages, this).convertToEntities());
        for (Object object : data.get(MTUser.class).values()) {
            MTUser user = (MTUser) object;
            userIdMap.put(user.getUserId(), user);
        }
        
        DocumentConverter docConverter = 
                new DocumentConverter(getStore(), bmtFile, languages, this);
        data.put(MTDocument.class, docConverter.convertToEntities());
        // Document types are gathered during the same pass that reads the documents.
        data.put(MTDocumentType.class, docConverter.getDocumentTypes());
        
        data.put(MTAttributeType.class, 
                new DescriptionTypeConverter(getStore(), bmtFile, languages, this).
                convertToEntities());
        
        data.put(MTColorScheme.class, 
                new ColorSchemeConverter(getStore(), bmtFile, languages, this).convertToEntities());
        data.put(MTImage.class, 
                new ImageConverter(getStore(), bmtFile, languages, this).convertToEntities());
        data.put(MTList.class, 
                new ListConverter(getStore(), bmtFile, languages, this).convertToEntities());
        data.put(MTLayerType.class, 
                new LayerTypeConverter(getStore(), bmtFile, languages, this).convertToEntities());
        data.put(MTVariable.class, 
                new VariableConverter(getStore(), bmtFile, languages, this).convertToEntities());
        data.put(MTCompleteSymbol.class, 
                new SymbolConverter(getStore(), bmtFile, languages, this).convertToEntities());
        data.put(MTCompleteModel.class, 
                new ModelConverter(getStore(), bmtFile, languages, this).convertToEntities());
        
        // Runs only after every other type is stored in data; the map it returns is not kept.
        new SecondPassDocumentConverter(getStore(), bmtFile, languages, this).convertToEntities();
    }
    
    @Override
    public List<MTLanguage> getLanguages() {
        // Returns a new list on each call. Before readContentFromFile has run, languages is null
        // and this call throws.
        return new ArrayList<MTLanguage>(languages.values());
    }
    
    @Override
    public <T> T getReference(Class<T> type, String key) {
        // Users are the one type looked up through userIdMap instead of data.
        if (type == MTUser.class) {
            return (T) userIdMap.get(key);
        }
        
        Map map = data.get(type);
        // Both an unconverted type and an unknown key give null.
        return map == null ? null : (T) map.get(key);
    }
    
    @Override
    public EdgeType getEdgeType(String typeID) {
        // A null ID gives null, while an unmatched non-null ID gives an UnknownType. When several
        // extensions share an ID, the first one iterated wins.
        if (typeID == null) {
            return null;
        }
        
        for (ModelExtension ext : modelExtensions) {
            for (EdgeType type : ext.getEdgeTypes()) {
                if (type.getID().equals(typeID)) {
                    return type;
                }
            }
        }
        
        return new UnknownType(typeID);
    }    
    
    @Override
    public ModelType getModelType(String typeID) {
        if (typeID == null) {
            return null;
        }
        
        for (ModelExtension ext : modelExtensions) {
            for (ModelType type : ext.getModelTypes()) {
                if (type.getID().equals(typeID)) {
                    return type;
                }
            }
        }
        
        return new UnknownType(typeID);
    }
    
    @Override
    public SymbolType getSymbolType(String typeID) {
        if (typeID == null) {
            return null;
        }
            
        for (ModelExtension ext : modelExtensions) {
            for (SymbolType type : ext.getSymbolTypes()) {
                if (type.getID().equals(typeID)) {
                    return type;
                }
            }
        }
        
        return new UnknownType(typeID);
    }
    
    @Override
    public SymbolVariant getSymbolVariant(String typeID, String variantID) {
        // The result is chosen as follows: the variant whose ID matches; otherwise the type's
        // first variant; otherwise, when the type has no variants, an UnknownVariant. A null
        // variantID never matches, so for a known type it falls to the first variant.
        SymbolType type = getSymbolType(typeID);
        if (type != null) {
            for (SymbolVariant variant : type.getVariants()) {
                if (variant.getID().equals(variantID)) {
                    return variant;
                }
            }
            
            if (!type.getVariants().isEmpty()) {
                return type.getVariants().get(0);
            }
        }
        
        // getSymbolType returns null only for a null typeID. In that case a null variantID stays
        // null, and an UnknownVariant(null, null) is returned.
        if (variantID == null) {
            variantID = typeID;
        }
        return new UnknownVariant(typeID, variantID);
    }    
    
    @Override
    public MTIterator getReferencedEntities(Class type, List<String> keys) {
        List result = new ArrayList();
        Map map = data.get(type);
        if (map != null) {
            // Keys with no converted entity are skipped silently, and the result keeps the order
            // of the keys.
            for (String key : keys) {
                Object entity = map.get(key);
                if (entity != null) {
                    result.add(entity);
                }
            }
        }
        return new ListIterator(result);
    }    

    @Override
    public <T> MTIterator<T> getIterator(Class<T> type) {
        // The values are copied into a new list, and an unconverted type yields an empty iterator.
        List list = data.containsKey(type) ? new ArrayList(data.get(type).values()) : new ArrayList();
        return new ListIterator(list);
    }

    /**
     * A plain cursor over a fixed list. dispose and remove do nothing, and iterator() starts from
     * the beginning regardless of pos.
     */
    private class ListIterator implements MTIterator {

        private List list;
        private int pos = 0;
        
        public ListIterator(List list) {
            this.list = list;
        }

        @Override
        public void dispose() {
        }

        @Override
        public int getPosition() {
            return pos;
        }

        @Override
        public int getSize() {
            return list.size();
        }

        @Override
        public boolean hasNext() {
            return pos < list.size();
        }

        @Override
        public Object next() {
            return list.get(pos++);
        }

        @Override
        public void remove() {
        }

        public Iterator iterator() {
            return list.iterator();
        }
        
    }
    
}
