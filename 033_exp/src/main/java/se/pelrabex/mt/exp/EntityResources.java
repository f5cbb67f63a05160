/*
 * Registry that maps each exportable entity class to its exporter class and to a plural display
 * name looked up through Babel. It also fixes the order in which types are listed for export.
 * createExporter builds an exporter reflectively from this map, and getWritingString fills the
 * "writing" message with the plural name. User and timestamp have exporters and names but are kept
 * out of the export list, so they are reached only by passing their class to createExporter.
 */
package se.pelrabex.mt.exp;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Given an entity type, create exporter for it.
 */
public class EntityResources {
	/**
	 * The insertion order in the constructor is the order that getExportableTypes returns:
	 * languages first, document types before documents, and color schemes last.
	 */
	private List<Class> typesToExport = new ArrayList<Class>();
	/**
	 * Maps an entity class to its exporter class. Every exporter class registered here must have a
	 * public constructor that takes (ExportArchive, ExportContent, ExportCache,
	 * RepositoryXMLWriter) in that order.
	 */
	private Map<Class, Class> exporterTypes = new HashMap<Class, Class>();
	/**
	 * Each name is looked up once through Babel when this object is built, not on each call.
	 */
	private Map<Class, String> entityNamesPluralLowercase = new HashMap<Class, String>();
	
	public EntityResources() {

		// user, has an exporter but is not in the export list
		exporterTypes.put(MTUser.class, UserExporter.class);
		// MTUser gets an exporter and a name but is not added to typesToExport.
		entityNamesPluralLowercase.put(MTUser.class, Babel.getInstance().getString("EntityResources.users"));
		// language
		typesToExport.add(MTLanguage.class);			
		exporterTypes.put(MTLanguage.class, LanguageExporter.class);
		entityNamesPluralLowercase.put(MTLanguage.class, Babel.getInstance().getString("EntityResources.languages"));
		// definition
		typesToExport.add(MTAttributeType.class); 			
		exporterTypes.put(MTAttributeType.class, DescriptionTypeExporter.class);
		entityNamesPluralLowercase.put(MTAttributeType.class, Babel.getInstance().getString("EntityResources.descriptionTypes"));
		// variable
		typesToExport.add(MTVariable.class); 					
		exporterTypes.put(MTVariable.class, VariableExporter.class);
		entityNamesPluralLowercase.put(MTVariable.class, Babel.getInstance().getString("EntityResources.variables"));
		// timestamp, has an exporter but is not in the export list
		exporterTypes.put(MTTimestamp.class, TimestampExporter.class);
		// Like MTUser, MTTimestamp is registered without being added to typesToExport.
		entityNamesPluralLowercase.put(MTTimestamp.class, Babel.getInstance().getString("EntityResources.timestamps"));
		// layer types
		typesToExport.add(MTLayerType.class);			
		exporterTypes.put(MTLayerType.class, LayerTypeExporter.class);
		entityNamesPluralLowercase.put(MTLayerType.class, Babel.getInstance().getString("EntityResources.layerTypes"));
		// images
		typesToExport.add(MTImage.class); 						
		exporterTypes.put(MTImage.class, ImageExporter.class);
		entityNamesPluralLowercase.put(MTImage.class, Babel.getInstance().getString("EntityResources.images"));
		// lists
		typesToExport.add(MTList.class);						
		exporterTypes.put(MTList.class, ListExporter.class);
		entityNamesPluralLowercase.put(MTList.class, Babel.getInstance().getString("EntityResources.lists"));
		// document types
		typesToExport.add(MTDocumentType.class);		
		exporterTypes.put(MTDocumentType.class, DocumentTypeExporter.class);
		entityNamesPluralLowercase.put(MTDocumentType.class, Babel.getInstance().getString("EntityResources.documentTypes"));
		// documents
		typesToExport.add(MTDocument.class); 					
		exporterTypes.put(MTDocument.class, DocumentExporter.class);
		entityNamesPluralLowercase.put(MTDocument.class, Babel.getInstance().getString("EntityResources.documents"));		
		// Symbol
		typesToExport.add(MTCompleteSymbol.class);				
		exporterTypes.put(MTCompleteSymbol.class, SymbolExporter.class);
		entityNamesPluralLowercase.put(MTCompleteSymbol.class, Babel.getInstance().getString("EntityResources.symbols"));		
		// Model
		typesToExport.add(MTCompleteModel.class);				
		exporterTypes.put(MTCompleteModel.class, ModelExporter.class);
		entityNamesPluralLowercase.put(MTCompleteModel.class, Babel.getInstance().getString("EntityResources.models"));		
		// publish profile
		typesToExport.add(MutablePublishProfile.class);	
		// The publish profile comes from the publish package rather than the store, but it is
		// registered the same way as the store types.
		exporterTypes.put(MutablePublishProfile.class, PublishProfileExporter.class);
		entityNamesPluralLowercase.put(MutablePublishProfile.class, Babel.getInstance().getString("EntityResources.publishProfiles"));
		// color schemes
		typesToExport.add(MTColorScheme.class);
		exporterTypes.put(MTColorScheme.class, ColorSchemeExporter.class);
		entityNamesPluralLowercase.put(MTColorScheme.class, Babel.getInstance().getString("EntityResources.colorSchemes"));
	}

	/**
	 * @return types to export.
	 */
	public List<Class> getExportableTypes() {
		return typesToExport;
	}
	
	@SuppressWarnings("unchecked")
	public <T> AbstractExporter<T> createExporter(Class<T> type, ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter){
		// find constructor and create
		try {
			Class exporterClass = exporterTypes.get(type);
			// A class without a mapping yields null rather than an exception, so callers must
			// check the result.
			if (exporterClass == null) {
				return null;
			}
			// This takes the first public constructor. The exporters shown each declare exactly
			// one, whose parameters match the four arguments passed below.
			Constructor cons = exporterClass.getConstructors()[0];
			return (AbstractExporter<T>)cons.newInstance(archive, content, cache, xmlWriter);
		} catch (Exception ex) {
			// Reflection failures are rethrown unchecked, and so are exceptions thrown inside an
			// exporter constructor, which arrive wrapped by reflection.
			throw new RuntimeException(ex);
		}
	}

	public String getEntityNamePluralLowercase(Class type) {
		// Returns null for any class not registered in the constructor.
		return entityNamesPluralLowercase.get(type);
	}
	
	public String getWritingString(Class type) {
		// The message is treated as a format pattern. For example, a pattern "Writing %s" with
		// MTDocument inserts the documents name. An unregistered type inserts the text "null".
		String s = Babel.getInstance().getString("EntityResources.writing");
		return String.format(s, getEntityNamePluralLowercase(type));
	}
}
