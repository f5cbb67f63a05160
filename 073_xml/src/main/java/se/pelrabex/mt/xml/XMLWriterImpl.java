/*
 * Serialises entities to an XML stream by dispatching on the entity class to one of a fixed set of
 * entity writers, and serves the XSD for each entity class from the classpath. The constructor
 * builds every writer with the same store, language list and one shared hints map, and registers a
 * schema path for each of the same classes. Callers pass an entity class to writeEntity, and can
 * fetch its schema through getSchema and the fixed namespace through getNamespaceURI.
 */
package se.pelrabex.mt.xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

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
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.PluginDataStructure;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * This class serves as a facade to the structure of entity writers that
 * performs the serialisation of a MTXML document
 */
public class XMLWriterImpl implements RepositoryXMLWriter
{
   private final Map<Class, AbstractEntityWriter> writers
         = new HashMap<Class, AbstractEntityWriter>();
   /**
    * Paths start with a slash, so getResourceAsStream resolves them from the classpath root rather
    * than from this class's package.
    */
   private final Map<Class, String> schemaResources
         = new HashMap<Class, String>();
   /**
    * One map instance is handed to every writer, seeded with the two write hints set to their
    * "True" values.
    */
   private final Map<String, Object> hints = new HashMap<String, Object>();

   public XMLWriterImpl( MTStore store, List<MTLanguage> languages )
   {
      hints.put( "hintWritePluginData",
                 "hintWritePluginDataTrue" );
      hints.put( "hintWriteExtensionDocuments",
                 "hintWriteExtensionDocumentsTrue" );

      writers.put( MTLanguage.class,
                   new LanguageWriter( store, hints, languages ) );
      writers.put( MTList.class,
                   new ListWriter( store, hints, languages ) );
      writers.put( MTDocumentType.class,
                   new DocumentTypeWriter( store, hints, languages ) );
      writers.put( MTUser.class,
                   new UserWriter( store, hints, languages ) );
      writers.put( MTDocument.class,
                   new DocumentWriter( store, hints, languages ) );
      writers.put( MTAttributeType.class,
                   new DescriptionTypeWriter( store, hints, languages ) );
      writers.put( MTVariable.class,
                   new VariableWriter( store, hints, languages ) );
      writers.put( MTCompleteSymbol.class,
                   new SymbolWriter( store, hints, languages ) );
      writers.put( MTCompleteModel.class,
                   new ModelWriter( store, hints, languages ) );
      writers.put( MTImage.class,
                   new ImageWriter( store, hints, languages ) );
      writers.put( MTLayerType.class,
                   new LayerTypeWriter( store, hints, languages ) );
      writers.put( MTTimestamp.class,
                   new TimestampWriter( store, hints, languages ) );
      writers.put( MutablePublishProfile.class,
                   new PublishProfileWriter( store, hints, languages ) );
      writers.put( MTColorScheme.class,
                   new ColorSchemeWriter( store, hints, languages ) );
      // Keyed by PluginDataStructure, not the MutablePluginDataStructure used when reading, so
      // writeEntity must be called with this exact class.
      writers.put( PluginDataStructure.class,
                   new PluginDataWriter( store, hints, languages ) );

      // Each class registered as a writer above gets a schema here. Adding a class to only one of
      // the two maps would leave a writer without a schema, or a schema without a writer.
      schemaResources.put( MTLanguage.class, "/schema/mt-language.xsd" );
      schemaResources.put( MTList.class, "/schema/mt-list.xsd" );
      schemaResources.put( MTDocumentType.class, "/schema/mt-document-type.xsd" );
      schemaResources.put( MTUser.class, "/schema/mt-user.xsd" );
      schemaResources.put( MTDocument.class, "/schema/mt-document.xsd" );
      schemaResources.put( MTAttributeType.class, "/schema/mt-description-type.xsd" );
      schemaResources.put( MTVariable.class, "/schema/mt-variable.xsd" );
      schemaResources.put( MTCompleteSymbol.class, "/schema/mt-symbol.xsd" );
      schemaResources.put( MTCompleteModel.class, "/schema/mt-model.xsd" );
      schemaResources.put( MTImage.class, "/schema/mt-image.xsd" );
      schemaResources.put( MTLayerType.class, "/schema/mt-layer-type.xsd" );
      schemaResources.put( MTTimestamp.class, "/schema/mt-timestamp.xsd" );
      schemaResources.put( MutablePublishProfile.class, "/schema/publish-profile.xsd" );
      schemaResources.put( MTColorScheme.class, "/schema/mt-color-scheme.xsd" );
      schemaResources.put( PluginDataStructure.class, "/schema/mt-plugin-data.xsd" );
   }

   /**
    * Returns null for an unregistered class and also when the resource is absent from the
    * classpath. Otherwise it returns a newly opened stream that the caller must close.
    */
   public <T> InputStream getSchema( Class<T> type )
   {
      String res = schemaResources.get( type );
      return res == null ? null : getClass().getResourceAsStream( res );
   }

   public String getNamespaceURI()
   {
      // A constant namespace, independent of the store and languages passed to the constructor.
      return "http://www.vendor.example/ns/mt-export";
   }

   public <T> void writeEntity( XMLStreamWriter writer, Class<T> type, T entity )
         throws XMLStreamException
   {
      // An unregistered class, or a subclass of a registered one, finds no writer, and the call
      // throws NullPointerException.
      writers.get( type ).writeEntity( writer, entity );
   }

   public void setHint( String hint, Object value )
   {
      // Overwrites any earlier value for the key, including the two defaults.
      hints.put( hint, value );
   }
}
