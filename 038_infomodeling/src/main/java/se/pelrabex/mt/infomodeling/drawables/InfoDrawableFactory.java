/*
 * Supplies the drawables for the information, concept and dimension model plugin: icon drawables
 * for the model types, edge drawables for the relation edge types, and vertex drawables. The
 * platform drawable support, icon factory and data provider arrive through bind and unbind calls
 * and are held in atomic references that each create or transform call reads afresh. Unbinding
 * sets a reference to null, so calls made while a service is unbound get null from it. The
 * createDrawable overloads reject unknown IDs with IllegalArgumentException. transformDrawable and
 * transformPrototypeDrawable then choose the final vertex drawable from the symbol type, the model
 * type and the model's plugin settings, and return the incoming drawable for anything they do not
 * handle.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.infomodeling.rules.InfoLookAndFeel;
import se.pelrabex.mt.infomodeling.storage.ConceptModel;
import se.pelrabex.mt.infomodeling.storage.InfoModel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Factory for information modeling objects.
 */
public class InfoDrawableFactory implements DrawableFactory
{
  /**
   * Reference to the platform drawable support.
   */
  private final AtomicReference<DrawableSupport> drawableSupport = new AtomicReference<DrawableSupport>();

  /**
   * Reference to the application drawable icon factory.
   */
  private final AtomicReference<DrawableIconFactory> drawableIconFactory = new AtomicReference<DrawableIconFactory>();

  /**
   * Reference to the application data provider.
   */
  private final AtomicReference<MTDataProvider> dataProvider = new AtomicReference
    <MTDataProvider>();

  /**
   * The drawable factory identifier.
   */
  private static final String IDENTIFIER = "mt-info-drawables";

  /**
   * Binder for the platform drawable support.
   *
   * @param drawableSupport The drawable support.
   */
  protected void bindDrawableSupport( DrawableSupport drawableSupport )
  {
    // Each bind overwrites the previous value, so the latest bound service is used.
    this.drawableSupport.set( drawableSupport );
  }

  /**
   * Notifies the drawable factory that the platform drawable support has been
   * unbound.
   *
   * @param drawableSupport The drawable support.
   */
  protected void unbindDrawableSupport( DrawableSupport drawableSupport )
  {
    // Clears the reference whatever instance is passed, without comparing it to the bound one.
    this.drawableSupport.set( null );
  }

  /**
   * Binder for the application drawable icon factory.
   *
   * @param drawableIconFactory The drawable icon factory.
   */
  protected void bindDrawableIconFactory( DrawableIconFactory drawableIconFactory )
  {
    // Read by createIcon in the entity drawables, which call the factory directly.
    this.drawableIconFactory.set( drawableIconFactory );
  }

  /**
   * Notifies the drawable factory that the application drawable icon factory
   * has been unbound.
   *
   * @param drawableIconFactory The drawable icon factory.
   */
  protected void unbindDrawableIconFactory( DrawableIconFactory drawableIconFactory )
  {
    this.drawableIconFactory.set( null );
  }

  /**
   * Binder for the data provider.
   *
   * @param dataProvider The data provider.
   */
  protected void bindDataProvider( MTDataProvider dataProvider )
  {
    // Used to read model and symbol plugin data in the transform methods and edge drawables.
    this.dataProvider.set( dataProvider );
  }

  /**
   * Notifies the drawable factory that the data provider has been
   * unbound.
   *
   * @param dataProvider The data provider.
   */
  protected void unbindDataProvider( MTDataProvider dataProvider )
  {
    this.dataProvider.set( null );
  }

  @Override
  public String getIdentifier()
  {
    // Fixed identifier returned to the platform for this factory.
    return IDENTIFIER;
  }

  @Override
  public String getType()
  {
    return "info";
  }

  @Override
  public Drawable createDrawable( ModelType modelType )
  {
    if ( "INFORMATION_MODEL".equals( modelType.getID() ) )
    {
      // Four sizes are built: tiny and small base images, plus the @2x files of tiny and small as
      // medium and large. The tiny icon is passed as the main icon and the rest as an array.
      HiDpiIcon tiny = new HiDpiIcon(
        getClass().getResource( "/icons/tiny/info-model.png" ) );
      HiDpiIcon small = new HiDpiIcon(
        getClass().getResource( "/icons/small/info-model.png" ) );
      HiDpiIcon medium = new HiDpiIcon(
        getClass().getResource( "/icons/tiny/info-model@2x.png" ) );
      HiDpiIcon large = new HiDpiIcon(
        getClass().getResource( "/icons/small/info-model@2x.png" ) );

      // Needs drawable support to be bound; the other two model branches have the same
      // requirement.
      return drawableSupport.get().createIconDrawable( tiny, new Icon[] {
        small, medium, large } );
    }
    else if ( "CONCEPT_MODEL".equals( modelType.getID() ) )
    {
      HiDpiIcon tiny = new HiDpiIcon(
        getClass().getResource( "/icons/tiny/concept-model.png" ) );
      HiDpiIcon small = new HiDpiIcon(
        getClass().getResource( "/icons/small/concept-model.png" ) );
      HiDpiIcon medium = new HiDpiIcon(
        getClass().getResource( "/icons/tiny/concept-model@2x.png" ) );
      HiDpiIcon large = new HiDpiIcon(
        getClass().getResource( "/icons/small/concept-model@2x.png" ) );

      return drawableSupport.get().createIconDrawable( tiny, new Icon[] {
        small, medium, large } );
    }
    else if ( "DIMENSION_MODEL".equals( modelType.getID() ) )
    {
      HiDpiIcon tiny = new HiDpiIcon(
        getClass().getResource( "/icons/tiny/dimension-model.png" ) );
      HiDpiIcon small = new HiDpiIcon(
        getClass().getResource( "/icons/small/dimension-model.png" ) );
      HiDpiIcon medium = new HiDpiIcon(
        getClass().getResource( "/icons/tiny/dimension-model@2x.png" ) );
      HiDpiIcon large = new HiDpiIcon(
        getClass().getResource( "/icons/small/dimension-model@2x.png" ) );

      return drawableSupport.get().createIconDrawable( tiny, new Icon[] {
        small, medium, large } );
    }

    // Reached for any model type ID other than the three listed, which match supportsModelType.
    throw new IllegalArgumentException( "Unsupported type" );
  }

  @Override
  public Drawable createDrawable( SymbolVariant variant )
  {
    // Accepts the same four IDs as supportsSymbolVariant. transformDrawable later replaces these
    // results based on the symbol's type ID, except for frames, which it keeps and gives the
    // vertex.
    if ( "INFO_ENTITY".equals( variant.getID() ) )
      return new InfoEntityDrawable();
    else if ( "INFO_AREA".equals( variant.getID() ) )
      return new SimpleAreaDrawable();
    else if ( "INFO_GROUP".equals( variant.getID() ) )
      return new SimpleGroupDrawable();
    else if ( "INFO_FRAME".equals( variant.getID() ) )
      return new FrameDrawable();

    throw new IllegalArgumentException( "Unsupported type" );
  }

  @Override
  public Drawable createDrawable( EdgeType edgeType )
  {
    // ONE_TO_ONE and CONNECTED_DIMENSION share the same flag pair; ONE_TO_MANY sets only the
    // second flag, and MANY_TO_MANY sets both.
    if ( "ONE_TO_ONE".equals( edgeType.getID() ) )
      return new InfoEdgeTypeDrawable( false, false );
    else if ( "ONE_TO_MANY".equals( edgeType.getID() ) )
      return new InfoEdgeTypeDrawable( false, true );
    else if ( "CONNECTED_DIMENSION".equals( edgeType.getID() ) )
      return new InfoEdgeTypeDrawable( false, false );
    else if ( "MANY_TO_MANY".equals( edgeType.getID() ) )
      return new InfoEdgeTypeDrawable( true, true );
    else if ( "CONCEPT_RELATION_TO".equals( edgeType.getID() ) )
      return drawableSupport.get().createDefaultEdgeDrawable( new Color( 150, 150, 150 ),
        new BasicStroke( 1 ), false, true );

    throw new IllegalArgumentException( "Unsupported type" );
  }

  @Override
  public Drawable createDrawable( MTCompleteEdge edge )
  {
    // Uses the same ID-to-flag mapping as the edge type overload, but passes the edge itself and
    // the current data provider.
    EdgeType edgeType = edge.getType();
    if ( "ONE_TO_ONE".equals( edgeType.getID() ) )
      return new InfoEdgeDrawable( edge, false, false, dataProvider.get() );
    else if ( "ONE_TO_MANY".equals( edgeType.getID() ) )
      return new InfoEdgeDrawable( edge, false, true, dataProvider.get() );
    else if ( "CONNECTED_DIMENSION".equals( edgeType.getID() ) )
      return new InfoEdgeDrawable( edge, false, false, dataProvider.get() );
    else if ( "MANY_TO_MANY".equals( edgeType.getID() ) )
      return new InfoEdgeDrawable( edge, true, true, dataProvider.get() );
    else if ( "CONCEPT_RELATION_TO".equals( edgeType.getID() ) )
      return drawableSupport.get().createDefaultEdgeDrawable( edge.getPath(), new Color( 150, 150, 150 ),
        new BasicStroke( 1 ), false, true );

    // Edge types outside the five handled IDs end here, the same set that supportsEdgeType
    // accepts.
    throw new IllegalArgumentException( "Unsupported type" );
  }

  @Override
  public Drawable decorateDrawable( Drawable drawable, MTCompleteVertex vertex )
  {
    // Nothing to do here, vertex drawables are set up in transformDrawable

    return drawable;
  }

  @Override
  public boolean supportsEdgeType( EdgeType edgeType )
  {
    // This list must match the branches of both edge createDrawable overloads; an ID accepted here
    // but missing there would throw.
    return "ONE_TO_ONE".equals( edgeType.getID() ) ||
      "ONE_TO_MANY".equals( edgeType.getID() ) ||
      "MANY_TO_MANY".equals( edgeType.getID() ) ||
      "CONCEPT_RELATION_TO".equals( edgeType.getID() ) ||
      "CONNECTED_DIMENSION".equals( edgeType.getID() );
  }

  @Override
  public boolean supportsModelType( ModelType modelType )
  {
    return "INFORMATION_MODEL".equals( modelType.getID() ) ||
      "CONCEPT_MODEL".equals( modelType.getID() ) ||
      "DIMENSION_MODEL".equals( modelType.getID() );
  }

  @Override
  public boolean supportsSymbolVariant( SymbolVariant variant )
  {
    // Must stay in step with createDrawable(SymbolVariant), which handles exactly these four IDs.
    return "INFO_ENTITY".equals( variant.getID() ) ||
      "INFO_AREA".equals( variant.getID() ) ||
      "INFO_FRAME".equals( variant.getID() ) ||
      "INFO_GROUP".equals( variant.getID() );
  }

  @Override
  public Drawable transformDrawable( Drawable drawable, MTCompleteVertex vertex,
    DrawableRenderer<Graphics2D> renderer, MTColorScheme colorScheme )
  {
    // The checks run in order: retained core types keep the incoming drawable before any
    // info-specific replacement is tried.
    String id = vertex.getSymbol().getTypeID();

    if ( InfoLookAndFeel.RETAINED_CORE_TYPES.contains( id ) )
      return drawable;

    if ( "INFO_AREA".equals( id ) )
      return new AreaDrawable( vertex );

    // Assumes the incoming drawable is the FrameDrawable that createDrawable returns for
    // INFO_FRAME; it is given the vertex and reused rather than replaced.
    if ( "INFO_FRAME".equals( id ) )
    {
      ((FrameDrawable) drawable).setVertex( vertex );
      return drawable;
    }

    if ( "INFO_GROUP".equals( id ) )
      return new GroupDrawable( vertex );

    // In an information model, the properties setting chooses the table-style InfoDrawable;
    // otherwise InfoSimpleDrawable is used. Without plugin data, the simple drawable is used with
    // object types off.
    if ( "INFORMATION_MODEL".equals( vertex.getModel().getTypeID() ) )
    {
      InfoModel infoModel = (InfoModel) vertex.getModel().getPluginData(
        dataProvider.get() );
      boolean showObjectTypes = infoModel != null && infoModel.isShowObjectType();

      if ( infoModel != null && infoModel.isShowProperties() )
      {
        return new InfoDrawable( vertex, dataProvider.get(),
          drawableIconFactory.get(), showObjectTypes );
      }

      return new InfoSimpleDrawable( vertex, dataProvider.get(),
        drawableIconFactory.get(), showObjectTypes );
    }
    else if ( "CONCEPT_MODEL".equals( vertex.getModel().getTypeID() ) )
    {
      ConceptModel conceptModel = (ConceptModel) vertex.getModel().getPluginData(
        dataProvider.get() );
      // Missing concept plugin data means object types are off.
      boolean showObjectTypes = conceptModel != null && conceptModel.isShowObjectType();

      ConceptDrawable d = new ConceptDrawable( vertex, dataProvider.get(),
        drawableIconFactory.get(), showObjectTypes );
      // The definition flag is set only when plugin data exists; otherwise the drawable keeps its
      // own default.
      if ( conceptModel != null )
        d.setDrawDefinition( conceptModel.isShowDefinition() );

      return d;
    }
    else if ( "DIMENSION_MODEL".equals( vertex.getModel().getTypeID() ) )
    {
      // Dimension models always use the table drawable, with object type icons turned off.
      return new InfoDrawable( vertex, dataProvider.get(),
        drawableIconFactory.get(), false );
    }

    // Vertices of other model types keep the drawable they came in with.
    return drawable;
  }

  @Override
  public Drawable transformPrototypeDrawable( Drawable drawable, SymbolVariant variant,
    MTCompleteModel model, DrawableRenderer<Graphics2D> renderer, MTColorScheme colorScheme )
  {
    // Follows transformDrawable without a vertex: frame prototypes are returned unchanged, area
    // and group get vertex-less drawables, and the model's settings choose the entity prototype.
    String id = variant.getID();

    if ( InfoLookAndFeel.RETAINED_CORE_TYPES.contains( id ) )
      return drawable;

    if ( "INFO_AREA".equals( id ) )
      return new AreaDrawable();

    if ( "INFO_FRAME".equals( id ) )
      return drawable;

    if ( "INFO_GROUP".equals( id ) )
      return new GroupDrawable();

    if ( "INFORMATION_MODEL".equals( model.getTypeID() ) )
    {
      InfoModel infoModel = (InfoModel) model.getPluginData(
        dataProvider.get() );
      // Without plugin data, object types are off and the simple prototype is chosen below.
      boolean showObjectTypes = infoModel != null && infoModel.isShowObjectType();

      if ( infoModel != null && infoModel.isShowProperties() )
      {
        return new InfoDrawable( variant, drawableIconFactory.get(),
          showObjectTypes );
      }

      return new InfoSimpleDrawable( variant, drawableIconFactory.get(),
        showObjectTypes );
    }
    else if ( "CONCEPT_MODEL".equals( model.getTypeID() ) )
    {
      ConceptModel conceptModel = (ConceptModel) model.getPluginData(
        dataProvider.get() );
      boolean showObjectTypes = conceptModel != null && conceptModel.isShowObjectType();

      // Unlike the vertex path, the concept prototype never has its definition flag set.
      return new ConceptDrawable( variant, drawableIconFactory.get(),
        showObjectTypes );
    }
    else if ( "DIMENSION_MODEL".equals( model.getTypeID() ) )
    {
      // Dimension prototypes use the table drawable without object type icons, as for dimension
      // vertices.
      return new InfoDrawable( variant, drawableIconFactory.get(), false );
    }

    // Prototypes for other model types keep the incoming drawable.
    return drawable;
  }
}
