/*
 * Builds lookup tables keyed by entity class that the import uses to decide which types to import,
 * in what order, which importer to create, and which folder name, icon and display strings belong
 * to each type. The constructor fills every table once: first plugin content types whose data
 * provider is available, then the built-in types in a fixed order. After that the tables are only
 * read. createImporter turns a type into an importer instance, the getIcon overloads and getTitle
 * resolve icons and titles for single entities, and the remaining getters are plain map lookups
 * that return null for types that were never registered.
 */
package se.pelrabex.mt.imp;

import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.PluginDataStructure;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class EntityResources {

    /**
     * Supplies the plugin contents and data providers read by the constructor, and the drawable
     * icon factory that getIcon(type, entity, inverted) queries on every call.
     */
    private final Context ctx;
    /**
     * Insertion order is import order: plugin types first, then MTVariable, MTImage,
     * MTAttributeType, MTList, MTDocumentType, MTDocument, MTCompleteSymbol, MTCompleteModel,
     * MutablePublishProfile and MTColorScheme.
     */
    private final List<Class> typesToImport = new ArrayList<>();
    /**
     * Also holds folder names for MTLanguage, MTLayerType and MTUser, which have no importer entry
     * and are not in typesToImport.
     */
    private final Map<Class, String> folders = new HashMap<>();
    /**
     * Each value is instantiated reflectively by createImporter through a public constructor
     * taking (MTImporter, ImportCallback).
     */
    private final Map<Class, Class> importerTypes = new HashMap<>();
    private final Map<Class, String> pluralMap = new HashMap<>();
    private final Map<Class, Icon> iconMap = new HashMap<>();
    /**
     * Built-in types map to resource keys such as "EntityResources.numImages"; plugin types get a
     * ready format, so content named "Risks" gives "PLUGIN_DATARisks: %s".
     */
    private final Map<Class, String> entityImportCountFormatStrings = new HashMap<>();
    private final Map<Class, String> entityNames = new HashMap<>();
    /**
     * Keyed by the plugin structure type; createImporter passes the matching content to
     * PluginDataImporter.
     */
    private final Map<Class, PluginContent> pluginContents;
    public static final String PLUGIN_FORMAT_STRING_PREFIX = "PLUGIN_DATA";

    public EntityResources(Context ctx) {
        this.ctx = ctx;
        var contents = ctx.getPluginContents();
        pluginContents = new HashMap<>();
        // Contents whose data provider UUID resolves to null are skipped, so they get no entry in
        // any table.
        for(var content : contents) {      
            if(ctx.getDataProvider(content.getDataProviderUUID()) != null) {
                typesToImport.add(content.getStructureType());
                importerTypes.put(content.getStructureType(), PluginDataImporter.class);
                folders.put(content.getStructureType(), content.getDataKey());     
                // Uses a 16x16 icon stream; the helper returns null when the stream is absent or
                // unreadable, so the icon map may hold null for a plugin type.
                iconMap.put(content.getStructureType(), getIcon(content.getContentIconStream(16,16,false)));
                // Plugin types use their content display name as plural name, singular name and
                // inside the count format.
                pluralMap.put(content.getStructureType(), content.getContentDisplayName());
                entityImportCountFormatStrings.put(content.getStructureType(), 
                        PLUGIN_FORMAT_STRING_PREFIX + content.getContentDisplayName()+": %s");
                entityNames.put(content.getStructureType(), content.getContentDisplayName());   
                pluginContents.put(content.getStructureType(), content);
            }
        }
        ctx.getDrawableIconFactory();
        
        // These three types get only folder names.
        folders.put(MTLanguage.class, "languages");
        folders.put(MTLayerType.class, "layer-types");
        folders.put(MTUser.class, "users");       
        // Breakdowns get only an icon and a plural name, with no importer, folder or count format.
        iconMap.put(BreakdownImporter.Breakdown.class, new HiDpiIcon(URLS.createURL("icon:t16/nav_down.png")));
        pluralMap.put(BreakdownImporter.Breakdown.class, Babel.getInstance().getString("EntityResources.breakdowns"));
        // From here each built-in type is registered with the same seven tables; the order of the
        // typesToImport.add calls sets the import order.
        typesToImport.add(MTVariable.class);
        importerTypes.put(MTVariable.class, VariableImporter.class);
        folders.put(MTVariable.class, "variables");     
        iconMap.put(MTVariable.class, new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png")));
        pluralMap.put(MTVariable.class, Babel.getInstance().getString("EntityResources.variables"));
        entityImportCountFormatStrings.put(MTVariable.class, "EntityResources.numVariables");
        entityNames.put(MTVariable.class, Babel.getInstance().getString("EntityResources.variable"));
        typesToImport.add(MTImage.class);
        importerTypes.put(MTImage.class, ImageImporter.class);
        folders.put(MTImage.class, "images");     
        iconMap.put(MTImage.class, new HiDpiIcon(URLS.createURL("icon:t16/photo_landscape.png")));
        pluralMap.put(MTImage.class, Babel.getInstance().getString("EntityResources.images"));
        entityImportCountFormatStrings.put(MTImage.class, "EntityResources.numImages");
        entityNames.put(MTImage.class, Babel.getInstance().getString("EntityResources.images"));        
        typesToImport.add(MTAttributeType.class);
        importerTypes.put(MTAttributeType.class, DescriptionTypeImporter.class);
        folders.put(MTAttributeType.class, "description-types");   
        iconMap.put(MTAttributeType.class, new HiDpiIcon(URLS.createURL("icon:t16/text.png")));
        pluralMap.put(MTAttributeType.class, Babel.getInstance().getString("EntityResources.descriptionTypes"));
        entityImportCountFormatStrings.put(MTAttributeType.class, "EntityResources.numDescriptionTypes");
        entityNames.put(MTAttributeType.class, Babel.getInstance().getString("EntityResources.descriptionType"));    
        typesToImport.add(MTList.class);
        importerTypes.put(MTList.class, ListImporter.class);
        folders.put(MTList.class, "lists");  
        iconMap.put(MTList.class, new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png")));
        pluralMap.put(MTList.class, Babel.getInstance().getString("EntityResources.lists"));
        entityImportCountFormatStrings.put(MTList.class, "EntityResources.numLists");
        entityNames.put(MTList.class, Babel.getInstance().getString("EntityResources.list"));    
        typesToImport.add(MTDocumentType.class);
        importerTypes.put(MTDocumentType.class, DocumentTypeImporter.class);
        folders.put(MTDocumentType.class, "document-types");  
        iconMap.put(MTDocumentType.class, new HiDpiIcon(URLS.createURL("icon:t16/tag.png")));
        pluralMap.put(MTDocumentType.class, Babel.getInstance().getString("EntityResources.documentTypes"));
        entityImportCountFormatStrings.put(MTDocumentType.class, "EntityResources.numDocumentTypes");
        entityNames.put(MTDocumentType.class, Babel.getInstance().getString("EntityResources.documentType"));  
        typesToImport.add(MTDocument.class);
        importerTypes.put(MTDocument.class, DocumentImporter.class);
        folders.put(MTDocument.class, "documents");  
        iconMap.put(MTDocument.class, new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png")));
        pluralMap.put(MTDocument.class, Babel.getInstance().getString("EntityResources.documents"));
        entityImportCountFormatStrings.put(MTDocument.class, "EntityResources.numDocuments");
        entityNames.put(MTDocument.class, Babel.getInstance().getString("EntityResources.document"));
        typesToImport.add(MTCompleteSymbol.class);
        importerTypes.put(MTCompleteSymbol.class, SymbolImporter.class);
        folders.put(MTCompleteSymbol.class, "symbols");
        iconMap.put(MTCompleteSymbol.class, new HiDpiIcon(URLS.createURL("icon:t16/objects.png")));
        pluralMap.put(MTCompleteSymbol.class, Babel.getInstance().getString("EntityResources.symbols"));
        entityImportCountFormatStrings.put(MTCompleteSymbol.class, "EntityResources.numSymbols");
        entityNames.put(MTCompleteSymbol.class, Babel.getInstance().getString("EntityResources.symbol"));
        typesToImport.add(MTCompleteModel.class);
        importerTypes.put(MTCompleteModel.class, ModelImporter.class);
        folders.put(MTCompleteModel.class, "models");
        iconMap.put(MTCompleteModel.class, new HiDpiIcon(URLS.createURL("icon:t16/document_empty_landscape.png")));
        pluralMap.put(MTCompleteModel.class, Babel.getInstance().getString("EntityResources.models"));
        entityImportCountFormatStrings.put(MTCompleteModel.class, "EntityResources.numModels");
        entityNames.put(MTCompleteModel.class, Babel.getInstance().getString("EntityResources.model"));  
        typesToImport.add(MutablePublishProfile.class);
        importerTypes.put(MutablePublishProfile.class, PublishProfileImporter.class);
        folders.put(MutablePublishProfile.class, "publish-profiles");
        iconMap.put(MutablePublishProfile.class, new HiDpiIcon(URLS.createURL("icon:t16/newspaper.png")));
        pluralMap.put(MutablePublishProfile.class, Babel.getInstance().getString("EntityResources.publishProfiles"));
        entityImportCountFormatStrings.put(MutablePublishProfile.class, "EntityResources.numPublishProfiles");
        entityNames.put(MutablePublishProfile.class, Babel.getInstance().getString("EntityResources.publishProfile")); 
        typesToImport.add(MTColorScheme.class);
        importerTypes.put(MTColorScheme.class, ColorSchemeImporter.class);
        folders.put(MTColorScheme.class, "color-schemes");
        iconMap.put(MTColorScheme.class, new HiDpiIcon(URLS.createURL("icon:t16/painters_palette.png")));
        pluralMap.put(MTColorScheme.class, Babel.getInstance().getString("EntityResources.colorSchemes"));
        entityImportCountFormatStrings.put(MTColorScheme.class, "EntityResources.numColorSchemes");
        entityNames.put(MTColorScheme.class, Babel.getInstance().getString("EntityResources.colorScheme")); 
    }
    
    
    /**
     * Picks the title by testing the runtime type in sequence; images use getName instead of a
     * title.
     */
    public String getTitle(Object entity) {
        if(entity instanceof MTLanguageHeader) {
            return ((MTLanguageHeader)entity).getTitle();
        } else if(entity instanceof MTList) {
            return ((MTList)entity).getTitle();
        } else if(entity instanceof MTDocumentType) {
            return ((MTDocumentType)entity).getTitle();
        } else if(entity instanceof MTDocument) {
            return ((MTDocument)entity).getTitle();
        } else if(entity instanceof MTAttributeType) {
            return ((MTAttributeType)entity).getTitle();
        } else if(entity instanceof MTVariable) {
            return ((MTVariable)entity).getTitle();
        } else if(entity instanceof MTCompleteSymbol) {
            return ((MTCompleteSymbol)entity).getTitle();
        } else if(entity instanceof MTCompleteModel) {
            return ((MTCompleteModel)entity).getTitle();
        } else if(entity instanceof MTImage) {
            return ((MTImage)entity).getName(); 
        } else if(entity instanceof MTTimestamp) {
            return ((MTTimestamp)entity).getTitle(); 
        } else if(entity instanceof MTColorScheme) {
            return ((MTColorScheme)entity).getTitle(); 
        }else if(entity instanceof MutablePublishProfile) {
            return ((MutablePublishProfile)entity).getTitle();
        } else if(entity instanceof PluginDataStructureImpl) {
            return ((PluginDataStructureImpl)entity).getTitle();
        }else if(entity instanceof PluginDataStructure) {
            var structure = (PluginDataStructure)entity;
            // Other plugin structures ask their content for a display name computed from the
            // structure's root.
            return structure.getContent().getDataDisplayName(structure.getRoot());
        } else {
            // A null entity gives an empty string and an unrecognised type gives a diagnostic text
            // with its class name; neither case throws.
            return entity == null ? "" : "Unknown entity type: "+entity.getClass().getName();
        }
    }

    public List<Class> getTypesToImport() {
        // Returns the internal list itself, not a copy or a wrapped view.
        return typesToImport;
    }

    public Map<Class, String> getFolders() {
        // Callers get a read-only view that still reflects the underlying map.
        return Collections.unmodifiableMap(folders);
    }

    /**
     * Plugin structure types skip the reflective path and get a PluginDataImporter built with
     * their registered PluginContent; all other types go through importerTypes.
     */
    public <T> EntityImporter<T> createImporter(Class<T> type, MTImporter importer, ImportCallback callback) {
        if(PluginDataStructure.class.isAssignableFrom(type)) {
            return (EntityImporter<T>) new PluginDataImporter(importer, callback, pluginContents.get(type));
        }
        try {
            Class importerClass = importerTypes.get(type);
            // getConstructors has no defined order, so the importer classes are expected to
            // declare exactly one public constructor with the (MTImporter, ImportCallback)
            // parameters.
            Constructor cons = importerClass.getConstructors()[0];
            return (EntityImporter<T>) cons.newInstance(importer, callback);                
        } catch (Exception ex) {
            // Any failure, including a type with no importer entry (the null class lookup fails on
            // getConstructors), surfaces as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(ex);
        }
    }

    public String getNamePlural(Class type) {
        // Null for a type with no registered plural name, such as MTLanguage.
        return pluralMap.get(type);
    }

    public Icon getIcon(Class type, boolean inverted) {    
        // Null for types without a registered icon, or for plugin types whose icon could not be
        // read.
        return iconMap.get(type);
    }

    /**
     * Header entities get an icon drawn from their data when a factory exists; otherwise, or for
     * other entities, falls back to the per-type icon.
     */
    public Icon getIcon(Class type, Object entity, boolean inverted) {   
        DrawableIconFactory iconFactory = ctx.getDrawableIconFactory();
        if(iconFactory != null) {
            if(entity instanceof MTModelHeader) {
                // Model headers are drawn from their type and symbol headers from their variant,
                // both at 16x16.
                return iconFactory.createDrawableIcon(((MTModelHeader)entity).getType(), new Dimension(16, 16));
            } else if(entity instanceof MTSymbolHeader) {
                 return iconFactory.createDrawableIcon(((MTSymbolHeader)entity).getVariant(), new Dimension(16, 16));
            }
        }
        return getIcon(type, inverted);
    }

    
    public String getImportCountFormatString(Class type) {
        // Returns either a resource key or, for plugin types, a format string starting with
        // PLUGIN_FORMAT_STRING_PREFIX; null if unregistered.
        return entityImportCountFormatStrings.get(type);
    }

    public String getEntityName(Class type) {
        return entityNames.get(type);
    }
    
   /**
    * The try-with-resources closes the stream on both success and failure; an IOException is
    * logged at SEVERE and the method then returns null.
    */
   private Icon getIcon(InputStream is) {
       if(is != null) {
            try (is) {
                return new HiDpiIcon(new Image[]{ImageIO.read(is)});
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
       }
       return null;
    } 
}
