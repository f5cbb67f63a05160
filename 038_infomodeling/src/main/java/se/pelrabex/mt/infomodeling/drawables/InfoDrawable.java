/*
 * Draws an entity as a table: a header band with a type icon and the upper-cased title, then a
 * grey band of identity rows and a white band of data rows. The constructor sorts the entity's
 * properties into identity and data lists according to the model type. For the fact table of a
 * dimension model, the identity rows are the primary keys of the vertices linked to it, and the
 * data rows are its fact table properties. The renderer first asks getShapeCount for the current
 * bounds and then queries shape, paint, stroke and text for each index. Indices 0 to 5 are the
 * fixed parts, and each index from 6 upward is one row, identity rows first. Rows that do not fit
 * in the bounds height are not drawn.
 */
package se.pelrabex.mt.infomodeling.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.infomodeling.storage.DimensionModel;
import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;

/**
 * The drawable that will be used for an entity.
 *
 */
public class InfoDrawable implements Drawable
{
  /**
   * Default header fill; the constructor replaces it with yellow for a dimension model's fact
   * table.
   */
  private static final Color HEADER_BACKGROUND_COLOR = new Color( 152, 206, 212 );
  private static final Color FACT_HEADER_BACKGROUND_COLOR = Color.YELLOW;
  private static final Color IDENTITY_BACKGROUND_COLOR = new Color( 240, 240, 240 );
  private static final Color DATA_BACKGROUND_COLOR = Color.WHITE;
  private static final Color DATA_TEXT_COLOR = Color.BLACK;
  private static final Color BORDER_COLOR = Color.DARK_GRAY;

  private static final Stroke BORDER_STROKE = new BasicStroke( 1 );

  private static final Font ROW_FONT = new Font( "Arial", Font.PLAIN, 12 );

  /**
   * These heights set every band's position and how many rows fit, so changing them moves all row
   * rectangles and changes the row counts.
   */
  private static final int ROW_HEIGHT = 20;
  private static final int HEADER_HEIGHT = 20;
  private static final int ICON_SIZE = 16;
  private static final int ICON_INSET = 5;
  private static final int ROW_INSET = 5;

  /**
   * Indices below this are the fixed parts named by the SHAPE_ constants, and index
   * BASE_SHAPE_COUNT + n is row n, so SHAPE_TITLE must stay the highest fixed index.
   */
  private static final int BASE_SHAPE_COUNT = 6;

  private static final int SHAPE_BACKGROUND = 0;
  private static final int SHAPE_HEADER = 1;
  private static final int SHAPE_IDENTITY = 2;
  private static final int SHAPE_DATA = 3;
  private static final int SHAPE_ICON = 4;
  private static final int SHAPE_TITLE = 5;

  /**
   * Null for prototype drawables; getPaint, getId, getText and getTextFont check for that.
   */
  private MTCompleteVertex vertex;

  private BufferedImage iconImage;

  /**
   * Identity rows are always numbered before data rows; getRowValue and the shape index layout
   * depend on this order.
   */
  private List<EntityProperty> identityRows = new ArrayList<EntityProperty>();
  private List<EntityProperty> dataRows = new ArrayList<EntityProperty>();

  private Color headerBackground;

  /**
   * When true, the data band is only as tall as its visible rows, leaving the rest of the bounds
   * unfilled below it; otherwise the data band stretches to the bottom edge.
   */
  private boolean spaceForChildren;

  private boolean drawObjectTypes;

  /**
   * Creates a new identity drawable.
   *
   * @param vertex The vertex.
   * @param dataProvider The application data provider.
   * @param iconFactory Factory for symbol variant type icons.
   * @param drawObjectTypes Whether object types should be drawn for the vertex.
   */
  public InfoDrawable( MTCompleteVertex vertex, MTDataProvider dataProvider,
    DrawableIconFactory iconFactory, boolean drawObjectTypes )
  {
    this.vertex = vertex;
    this.drawObjectTypes = drawObjectTypes;

    headerBackground = HEADER_BACKGROUND_COLOR;

    // createIcon reads drawObjectTypes, so that field must already be set.
    createIcon( vertex.getSymbol().getVariant(), iconFactory );

    InfoEntity entity = (InfoEntity) vertex.getSymbol().getPluginData( dataProvider );
    if ( entity != null )
    {
      // In an information model, primary keys become identity rows and all other properties become
      // data rows.
      if ( "INFORMATION_MODEL".equals( vertex.getModel().getTypeID() ) )
      {
        for ( EntityProperty property : entity.getInformationProperties() )
        {
          if ( property.isPrimaryKey() )
            identityRows.add( property );
          else
            dataRows.add( property );
        }

        // Computed only for information models; in every other case it stays false.
        spaceForChildren = entity.isParentEntity() && !dataRows.isEmpty();
      }

      if ( "DIMENSION_MODEL".equals( vertex.getModel().getTypeID() ) )
      {
        DimensionModel dimModel = (DimensionModel) vertex.getModel().getPluginData( dataProvider );
        // Only the vertex whose UUID matches the model's fact table UUID gets the fact layout;
        // every other vertex in a dimension model takes the else branch.
        if ( dimModel != null && vertex.getSymbol().getUUID().equals( dimModel.getFactTableUUID()) )
        {
          // This is the fact table, add the keys of the connected dimensions
          // and the properties of this table

          headerBackground = FACT_HEADER_BACKGROUND_COLOR;

          // Every edge of the model is scanned, and the far end is taken when this vertex is one
          // end, so a neighbour adds its primary keys once per connecting edge.
          for ( MTCompleteEdge edge : vertex.getModel().getEdges() )
          {
            MTCompleteVertex v = null;
            if ( edge.getFrom() == vertex )
              v = edge.getTo();
            else if ( edge.getTo() == vertex )
              v = edge.getFrom();

            // Excludes edges that start and end on this vertex.
            if ( v != null && v != vertex )
            {
              InfoEntity e = (InfoEntity) v.getSymbol().getPluginData( dataProvider );
              if ( e != null )
              {
                for ( EntityProperty p : e.getInformationProperties() )
                {
                  if ( p.isPrimaryKey() )
                    identityRows.add( p );
                }
              }
            }
          }

          for ( EntityProperty p : entity.getFactTableProperties() )
            dataRows.add( p );
        }
        else
        {
          for ( EntityProperty property : entity.getInformationProperties() )
          {
            if ( property.isPrimaryKey() )
              identityRows.add( property );
            else
              dataRows.add( property );
          }
        }
      }
    }
  }

  /**
   * Creates a new identity prototype drawable.
   *
   * @param variant The symbol variant that the prototype is for.
   * @param iconFactory Factory for symbol variant type icons.
   * @param drawObjectTypes Whether object types should be drawn for the vertex.
   */
  public InfoDrawable( SymbolVariant variant, DrawableIconFactory iconFactory, boolean drawObjectTypes )
  {
    headerBackground = HEADER_BACKGROUND_COLOR;
    this.drawObjectTypes = drawObjectTypes;

    createIcon( variant, iconFactory );
  }

  /**
   * Only the icon part is filled with an image.
   */
  @Override
  public BufferedImage getFillImage( int index, MTLanguage lang )
  {
    switch ( index )
    {
      case SHAPE_ICON:
        return iconImage;
      default:
        return null;
    }
  }

  @Override
  public Paint getPaint( PaintMode paintMode, int index, Rectangle bounds )
  {
    switch ( paintMode )
    {
      // Background, icon, title and row parts get no fill colour.
      case FILL:
        {
          switch ( index )
          {
            case SHAPE_HEADER:
              return headerBackground;
            case SHAPE_IDENTITY:
              return IDENTITY_BACKGROUND_COLOR;
            case SHAPE_DATA:
              return DATA_BACKGROUND_COLOR;
            default:
              return null;
          }
        }
      case STROKE:
        {
          switch ( index )
          {
            case SHAPE_BACKGROUND:
            case SHAPE_HEADER:
            case SHAPE_IDENTITY:
            case SHAPE_DATA:
              return BORDER_COLOR;
            default:
              return null;
          }
        }
      // Row text is always black, while the fixed parts use the vertex's label colour.
      case TEXT:
        {
          if ( index >= BASE_SHAPE_COUNT )
            return DATA_TEXT_COLOR;

          // Prototypes have no vertex and use the row text colour.
          return vertex == null ? DATA_TEXT_COLOR : vertex.getLabelColor();
        }
      default:
        return null;
    }
  }

  @Override
  public boolean isPaintTransformable( PaintMode paintMode, int index )
  {
    // Only the header fill may be transformed by the renderer.
    return paintMode == PaintMode.FILL && index == SHAPE_HEADER;
  }

  @Override
  public String getId()
  {
    // Prototypes all share the bare id, and vertex drawables append the vertex UUID so that each
    // vertex gets a distinct id.
    String id = "info-entity-drawable";
    if ( vertex != null )
      id += "-" + vertex.getUUID();

    return id;
  }

  @Override
  public Shape getOutline( Rectangle bounds )
  {
    return bounds;
  }

  @Override
  public Shape getShape( int index, Rectangle bounds )
  {
    // Example: bounds (10,10,200,100) and index 7 give row 1, which is the rectangle (15, 50, 190,
    // 20).
    if ( index >= BASE_SHAPE_COUNT )
    {
      int row = index - BASE_SHAPE_COUNT;

      return new Rectangle( bounds.x + ROW_INSET,
        bounds.y + HEADER_HEIGHT + row * ROW_HEIGHT,
        bounds.width - 2 * ROW_INSET, ROW_HEIGHT );
    }

    switch ( index )
    {
      case SHAPE_BACKGROUND:
        return bounds;
      case SHAPE_HEADER:
        return new Rectangle( bounds.x, bounds.y, bounds.width, HEADER_HEIGHT );
      case SHAPE_IDENTITY:
        return new Rectangle( bounds.x, bounds.y + HEADER_HEIGHT,
          bounds.width, getIdentityRowCount( bounds ) * ROW_HEIGHT );
      case SHAPE_DATA:
        {
          // Example: height 200 with 2 identity rows gives spaceBefore 60. With spaceForChildren
          // and 1 data row, the height is 20 and 120 pixels stay unfilled; without it, the height
          // is 140.
          int spaceBefore = HEADER_HEIGHT + getIdentityRowCount( bounds ) * ROW_HEIGHT;
          int height;

          if ( spaceForChildren )
            height = getDataRowCount( bounds ) * ROW_HEIGHT;
          else
            height = bounds.height - spaceBefore;

          return new Rectangle( bounds.x, bounds.y + spaceBefore,
            bounds.width, height );
        }
      case SHAPE_ICON:
        // Centres the icon vertically in the header: (20 - 16) / 2 = 2 pixels down.
        return new Rectangle( bounds.x + ICON_INSET, bounds.y + ( HEADER_HEIGHT - ICON_SIZE ) / 2,
          ICON_SIZE, ICON_SIZE );
      case SHAPE_TITLE:
        // Same rectangle as the header; getTextHorizontalAlign centres the title text in it.
        return new Rectangle( bounds.x, bounds.y, bounds.width, HEADER_HEIGHT );
      default:
        return null;
    }
  }

  @Override
  public int getShapeCount( Rectangle bounds )
  {
    // Example: 3 identity and 4 data rows at height 100 give min(3, 80/20) = 3 identity rows and
    // min(4, 20/20) = 1 data row, so 10 shapes.
    return BASE_SHAPE_COUNT + getIdentityRowCount( bounds ) + getDataRowCount( bounds );
  }

  @Override
  public Stroke getStroke( int index )
  {
    switch ( index )
    {
      case SHAPE_BACKGROUND:
      case SHAPE_HEADER:
      case SHAPE_IDENTITY:
      case SHAPE_DATA:
        return BORDER_STROKE;
      default:
        return null;
    }
  }

  @Override
  public String getText( int index, MTLanguage lang )
  {
    if ( index >= BASE_SHAPE_COUNT )
      return getRowValue( index, lang );

    // Every fixed index returns the title here, but hasText is true only for SHAPE_TITLE;
    // prototypes get an empty string.
    return vertex == null ? "" : vertex.getSymbol().getTitle( lang ).toUpperCase();
  }

  @Override
  public TextDirection getTextDirection( int index )
  {
    return TextDirection.HORIZONTAL;
  }

  @Override
  public Font getTextFont( int index )
  {
    if ( index >= BASE_SHAPE_COUNT )
      return ROW_FONT;

    // Prototypes have no label font, so they use 11-point Arial.
    return vertex == null ? new Font( "Arial", Font.PLAIN, 11 ) : vertex.getLabelFont();
  }

  @Override
  public TextHorizontalAlign getTextHorizontalAlign( int index )
  {
    return index == SHAPE_TITLE ? TextHorizontalAlign.CENTER : TextHorizontalAlign.LEFT;
  }

  @Override
  public TextVerticalAlign getTextVerticalAlign( int index )
  {
    return TextVerticalAlign.MIDDLE;
  }

  @Override
  public boolean hasShadow()
  {
    return true;
  }

  @Override
  public boolean hasText( int index )
  {
    if ( index >= BASE_SHAPE_COUNT )
      return true;

    return index == SHAPE_TITLE;
  }

  @Override
  public boolean isBorder( int index )
  {
    return false;
  }

  @Override
  public boolean isFillImage( int index )
  {
    return index == SHAPE_ICON;
  }

  /**
   * Creates the type icon for the given symbol variant.
   *
   * @param variant The symbol variant to create the icon for.
   * @param iconFactory The icon factory to use to create the drawable icons.
   */
  private void createIcon( SymbolVariant variant, DrawableIconFactory iconFactory )
  {
    // The image is created in every case, so the icon part always has an image; it stays fully
    // transparent unless painted below.
    iconImage = new BufferedImage( ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB );

    Icon icon = iconFactory.createDrawableIcon( variant, new Dimension( ICON_SIZE, ICON_SIZE ) );
    // The icon is painted only when object types are enabled, the factory returned an icon, and
    // the variant's type is not INFO_ENTITY.
    if ( drawObjectTypes && icon != null &&
      !"INFO_ENTITY".equals( variant.getType().getID() ) )
    {
      Graphics2D g2 = iconImage.createGraphics();
      icon.paintIcon( null, g2, 0, 0 );
      g2.dispose();
    }
  }

  /**
   * Returns the number of identity rows that should be drawn given the outer
   * bounds of the drawable.
   *
   * @param bounds The current bounds of the drawable.
   */
  private int getIdentityRowCount( Rectangle bounds )
  {
    // Example: height 70 leaves 50 pixels below the header, so at most 2 identity rows fit.
    int space = bounds.height - HEADER_HEIGHT;
    return Math.min( identityRows.size(), space / ROW_HEIGHT );
  }

  /**
   * Returns the number of data rows that should be drawn given the outer
   * bounds of the drawable.
   *
   * @param bounds The current bounds of the drawable.
   */
  private int getDataRowCount( Rectangle bounds )
  {
    // Data rows get only the space left below the header and the identity rows that fit.
    int space = bounds.height - HEADER_HEIGHT - getIdentityRowCount( bounds ) *
      ROW_HEIGHT;

    return Math.min( dataRows.size(), space / ROW_HEIGHT );
  }

  /**
   * Returns the row for the given shape index.
   *
   * @param index The shape index.
   * @param language The language to return text in.
   */
  private String getRowValue( int index, MTLanguageHeader language )
  {
    // Example: with 2 identity rows, index 9 is row 3, which maps to dataRows[1].
    int row = index - BASE_SHAPE_COUNT;
    if ( row < identityRows.size() )
      return identityRows.get( row ).getTitle( language );

    return dataRows.get( row - identityRows.size() ).getTitle( language );
  }
}
