/*
 * Parses entities out of an XML event stream by routing each one to an entity reader chosen by the
 * entity's class. The constructor builds every reader up front with the same store, language map,
 * resolvers and one shared hints map. A caller can call getElementInfo to identify the next
 * element and its attributes, then call readEntity with the matching class to fill an existing
 * entity object.
 */
package se.pelrabex.mt.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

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
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.MutablePluginDataStructure;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.RepositoryXMLReader;
import se.pelrabex.extensions.xml.TypeResolver;

/**
 * This class serves as a facade to the structure of entity readers that
 * performs the parsing of a MTXML document
 */
public class XMLReaderImpl implements RepositoryXMLReader
{
   /**
    * Keyed by the exact Class object, so readEntity finds only the classes registered here, not
    * their subclasses. getElementInfo also scans the values to match tag names.
    */
   private final Map<Class, AbstractEntityReader> readers
         = new HashMap<Class, AbstractEntityReader>();
   /**
    * One map instance is handed to every reader's constructor. It is seeded with the two read
    * hints set to their "True" values before any reader is built, and setHint can overwrite or
    * extend it.
    */
   private final Map<String, Object> hints = new HashMap<String, Object>();

   public XMLReaderImpl( MTStore store,
                         Map<String, MTLanguage> languageMap,
                         TypeResolver typeResolver,
                         ReferenceResolver referenceResolver )
   {
      hints.put( "hintReadPluginData",
                 "hintReadPluginDataTrue" );
      hints.put( "hintReadExtensionDocuments",
                 "hintReadExtensionDocumentsTrue" );

      readers.put( MTLanguage.class,
                   new LanguageReader( store, hints, languageMap,
                                       referenceResolver, typeResolver ) );
      readers.put( MTList.class,
                   new ListReader( store, hints, languageMap,
                                   referenceResolver, typeResolver ) );
      readers.put( MTDocumentType.class,
                   new DocumentTypeReader( store, hints, languageMap,
                                       referenceResolver, typeResolver ) );
      readers.put( MTUser.class,
                   new UserReader( store, hints, languageMap,
                                   referenceResolver, typeResolver ) );
      readers.put( MTDocument.class,
                   new DocumentReader( store, hints, languageMap,
                                       referenceResolver, typeResolver ) );
      readers.put( MTAttributeType.class,
                   new DescriptionTypeReader( store, hints, languageMap,
                                              referenceResolver, typeResolver ) );
      readers.put( MTVariable.class,
                   new VariableReader( store, hints, languageMap,
                                       referenceResolver, typeResolver ) );
      readers.put( MTCompleteSymbol.class,
                   new SymbolReader( store, hints, languageMap,
                                     referenceResolver, typeResolver ) );
      readers.put( MTCompleteModel.class,
                   new ModelReader( store, hints, languageMap,
                                    referenceResolver, typeResolver ) );
      readers.put( MTImage.class,
                   new ImageReader( store, hints, languageMap,
                                    referenceResolver, typeResolver ) );
      readers.put( MTLayerType.class,
                   new LayerTypeReader( store, hints, languageMap,
                                        referenceResolver, typeResolver ) );
      readers.put( MTTimestamp.class,
                   new TimestampReader( store, hints, languageMap,
                                        referenceResolver, typeResolver ) );
      readers.put( MutablePublishProfile.class,
                   new PublishProfileReader( store, hints, languageMap,
                                             referenceResolver, typeResolver ) );
      readers.put( MTColorScheme.class,
                   new ColorSchemeReader( store, hints, languageMap,
                                          referenceResolver, typeResolver ) );
      // Registered under MutablePluginDataStructure, while the writing side uses
      // PluginDataStructure, so readEntity must receive this exact class.
      readers.put( MutablePluginDataStructure.class,
                   new PluginDataReader( store, hints, languageMap,
                                         referenceResolver, typeResolver ) );
   }

   /**
    * Peeks at the element without consuming it, so the same event reader can then go to readEntity
    * still positioned on that start element. Returns null when the next event is not a start
    * element or its local name matches no reader's tag.
    */
   public ElementInfo getElementInfo( XMLEventReader reader )
         throws XMLStreamException
   {
      XMLEvent evt = reader.peek ();
      // Only one leading StartDocument event is consumed. Whitespace, a comment or a processing
      // instruction after it is not skipped, so such an event leads to a null result.
      if( evt.isStartDocument () )
      {
         reader.nextEvent ();
         evt = reader.peek ();
      }

      if( evt.isStartElement () )
      {
         StartElement element = evt.asStartElement ();
         String tagName = element.getName ().getLocalPart ();
         // HashMap iteration order is unspecified, and the first reader whose tag matches wins.
         for( AbstractEntityReader r : readers.values () )
         {
            if( tagName.equals ( r.getElementType ().getTagName () ) )
            {
               Map<String, String> map = new HashMap<String, String> ();
               Iterator it = element.getAttributes ();
               while( it.hasNext() )
               {
                  Attribute attr = (Attribute)it.next();
                  // Attributes are keyed by local name only, so namespace prefixes are dropped.
                  // For example, a:id="1" and b:id="2" collapse into a single "id" entry, and the
                  // attribute iterated last wins.
                  map.put( attr.getName().getLocalPart (), 
                           attr.getValue () );
               }
               return new ElementInfoImpl( r.getElementType(), map );
            }
         }
      }

      return null;
   }

   public <T> void readEntity( XMLEventReader reader, Class<T> type, T entity )
         throws XMLStreamException
   {
      // The class must be one of the constructor's keys. For any other class, get returns null and
      // the call throws NullPointerException before anything is read.
      readers.get( type ).readEntity( reader, entity );
   }

   public void setHint( String hint, Object value )
   {
      // Replaces any earlier value for the key, including the two defaults.
      hints.put( hint, value );
   }
}
