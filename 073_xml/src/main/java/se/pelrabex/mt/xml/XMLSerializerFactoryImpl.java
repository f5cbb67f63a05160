/*
 * Creates XML readers and writers bound to the store supplied by the component framework, and
 * resolves type IDs against registered model extensions and edge routers. bindStore and
 * unbindStore keep the store in an atomic reference, and each create method reads it once, so a
 * reader or writer keeps the store present when it was built, or null if none was bound. One
 * TypeResolver instance is passed to every reader, and it iterates the live extension and router
 * sets on each call.
 */
package se.pelrabex.mt.xml;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.RepositoryXMLReader;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;
import se.pelrabex.extensions.xml.TypeResolver;
import se.pelrabex.extensions.xml.XMLSerializerFactory;

/**
 * Factory service for creating XML readers and writers
 */
public class XMLSerializerFactoryImpl implements XMLSerializerFactory
{
   private final AtomicReference<MTStore> store
         = new AtomicReference<MTStore> ();
   private final TypeResolver typeResolver
         = new TypeResolverImpl ();
   /**
    * CopyOnWriteArraySet lets lookups iterate a snapshot while extensions are added or removed on
    * other threads. Iteration follows insertion order, so the earliest-registered extension
    * defining an ID wins.
    */
   private final Set<ModelExtension> modelExtensions
         = new CopyOnWriteArraySet<ModelExtension> ();
   private final Set<EdgeRouter> edgeRouters
         = new CopyOnWriteArraySet<EdgeRouter> ();

   public RepositoryXMLReader createXMLReader(
                     Map<String, MTLanguage> languageMapping,
                     ReferenceResolver referenceResolver )
   {
      return new XMLReaderImpl( store.get(), languageMapping,
                                typeResolver, referenceResolver ) ;
   }

   /**
    * Uses an empty language mapping and a reference resolver that throws
    * UnsupportedOperationException on any lookup.
    */
   public RepositoryXMLReader createSimpleXMLReader()
   {
      return new XMLReaderImpl(
         store.get(), new HashMap<String, MTLanguage>(), typeResolver,
         new ReferenceResolver()
         {
            public <T> T getReferencedEntity(
                                             Class<T> entityClass, String entityUUID)
            {
               throw new UnsupportedOperationException( "Not supported yet." );
            }
         });
   }

   public RepositoryXMLWriter createXMLWriter( List<MTLanguage> languages )
   {
      return new XMLWriterImpl( store.get(), languages );
   }

   public TypeResolver getTypeResolver()
   {
      return typeResolver;
   }

   /**
    * Component lifecycle callbacks that do no work.
    */
   protected void activate( ComponentContext ctx ) { }

   protected void deactivate( ComponentContext ctx ) { }

   protected synchronized void addModelExtension( ModelExtension extension )
   {
      modelExtensions.add( extension );
   }

   protected synchronized void removeModelExtension( ModelExtension extension )
   {
      modelExtensions.remove( extension );
   }

   protected synchronized void addEdgeRouter( EdgeRouter router )
   {
      edgeRouters.add( router );
   }

   protected synchronized void removeEdgeRouter( EdgeRouter router )
   {
      edgeRouters.remove( router );
   }

   protected void bindStore( MTStore store )
   {
      this.store.set( store );
   }

   protected void unbindStore( MTStore store )
   {
      // Clears the store whatever argument is passed, so readers and writers created afterwards
      // get null until bindStore runs again.
      this.store.set( null );
   }

   private class TypeResolverImpl implements TypeResolver
   {
      public EdgeType getEdgeType(String typeID)
      {
         // A null ID yields null. An unmatched non-null ID yields a new UnknownType built from
         // that ID instead of null.
         if( typeID == null )
         {
            return null;
         }
         for( ModelExtension ext : modelExtensions )
         {
            for( EdgeType type : ext.getEdgeTypes() )
            {
               if( type.getID().equals( typeID ) )
               {
                  return type;
               }
            }
         }
         return new UnknownType( typeID );
      }

      public ModelType getModelType( String typeID )
      {
         if( typeID == null )
         {
            return null;
         }
         for( ModelExtension ext : modelExtensions )
         {
            for( ModelType type : ext.getModelTypes() )
            {
               if( type.getID().equals( typeID ) )
               {
                  return type;
               }
            }
         }
         return new UnknownType( typeID );
      }

      public SymbolType getSymbolType( String typeID )
      {
         if( typeID == null )
         {
            return null;
         }
         for( ModelExtension ext : modelExtensions )
         {
            for( SymbolType type : ext.getSymbolTypes() )
            {
               if( type.getID().equals( typeID ) )
               {
                  return type;
               }
            }
         }
         return new UnknownType( typeID );
      }

      /**
       * Falls back to the type's first variant when no variant ID matches, including a null
       * variantID, since equals(null) is false. For example, "x" on a type with variants [a, b]
       * returns a. A type with an empty variant list throws IndexOutOfBoundsException at get(0).
       */
      public SymbolVariant getSymbolVariant( String typeID, String variantID )
      {
         SymbolType type = getSymbolType( typeID );
         if( type != null )
         {
            for( SymbolVariant variant : type.getVariants() )
            {
               if( variant.getID().equals( variantID ) )
               {
                  return variant;
               }
            }
            return type.getVariants().get( 0 );
         }
         return null;
      }

      /**
       * Unlike the type lookups, an unmatched or null routerID returns null.
       */
      public EdgeRouter getEdgeRouter( String routerID )
      {
         for( EdgeRouter router : edgeRouters )
         {
            if( router.getID().equals( routerID ) )
            {
               return router;
            }
         }
         return null;
      }
   }
}
