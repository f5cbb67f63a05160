/*
 * Draws a complete model onto a drawing target of type G by turning vertices, edges, labels and
 * decorations into Drawable objects and passing each one to a DrawableRenderer that the subclass
 * creates on first use. render(G) needs a model and a color scheme to be set first. It sorts
 * layers by layer-type z-order and narrows vertices and edges with a look-and-feel filter. It then
 * draws vertices and their labels layer by layer, recomputes edge crossings and overlaps, and
 * draws edges, edge labels, decorations and the overlay. headlessRender draws loose vertex and
 * edge collections without a model by swapping out the model, layers and margins for one call and
 * restoring them in a finally block. An optional clip shape is shared by every pass and skips
 * anything whose bounds miss it.
 */
package se.pelrabex.mt.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.router.OverlappingSegment;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.renderer.drawable.EdgeLabelDrawable;
import se.pelrabex.mt.renderer.drawable.TextSymbolLabelDrawable;
import se.pelrabex.mt.renderer.drawable.VertexImageDrawable;
import se.pelrabex.mt.renderer.drawable.VertexLabelDrawable;
import se.pelrabex.mt.renderer.g2.Graphics2DDrawableRenderer;
import se.pelrabex.mt.tools.text.HTMLPainter;

/**
 * Subclasses supply only the background fill and the DrawableRenderer for G; all ordering, color
 * fallback and culling is shared here. The setters store state in fields that render and
 * headlessRender read, so colors, languages and decorators must be set before either is called.
 */
public abstract class AbstractModelRenderer<G> implements ModelRenderer<G>
{
    
    /**
     * Space added beyond the content's right and bottom edges when sizing the canvas; only the
     * right and bottom values are read in this class. headlessRender replaces it with the caller's
     * insets for the length of one call.
     */
    private Insets margins = new Insets(0, 0, 10, 10);
    
    /**
     * Lower bound for getDimension when a model is set: a model whose bounds end at (300,200)
     * gives 310x210 with the default margins, so 640x480 is reported instead.
     */
    private final Dimension minimumDimension = new Dimension(640, 480);
    
    private final Insets vertexLabelInsets = new Insets(0, 5, 0, 0);
    
    /**
     * Created lazily by render or headlessRender through createDrawableRenderer and reused
     * afterwards. Every render helper delegates to it, so none of them can run before one of those
     * two entry points has been called.
     */
    private  DrawableRenderer<G> renderer;
    
    /**
     * Fallback source of transformers, border paints, strokes and label colors when a vertex or
     * edge carries none. render refuses to run while it is null but headlessRender does not check
     * it, which is why every helper tests it for null before use.
     */
    private MTColorScheme colorScheme;
    /**
     * When null, no background is painted and the target keeps whatever it already holds.
     */
    private Color backgroundColor;
    
    /**
     * Every vertex, edge, label and decoration is rendered once for each language in this
     * collection; the loops iterate it directly, so it must be set before rendering.
     */
    private Collection<MTLanguage> languages;
    
    private MTCompleteModel model;
    
    /**
     * Copy of the layers sorted by ascending layer-type z-order. It stays null until setLayers is
     * called, in which case render fills it from the model. In normal rendering it also decides
     * edge visibility, since both endpoint layers must be contained in it.
     */
    private List<MTCompleteLayer> layers;
    /**
     * Starts empty, so both decoration passes return at once until setDecorators supplies
     * decorators.
     */
    private List<ModelDecorator> decorators = new ArrayList<>();
    
    /**
     * Non-null only while headlessRender is running; getDimension() falls back to these two lists
     * when no model is set.
     */
    private List<MTCompleteVertex> headlessVertices;
    private List<MTCompleteEdge> headlessEdges;
    
    /**
     * Collaborators fixed at construction: support supplies the null drawable for unsupported edge
     * types, factoryLookup the drawable factories and lafLookup the look-and-feels used for
     * filters and label visibility.
     */
    private final DrawableSupport support;
    private final DrawableFactoryLookup factoryLookup;
    private final LookAndFeelLookup lafLookup;
    
    private final DrawableRenderer<Graphics2D> graphics2DDrawableRenderer = new Graphics2DDrawableRenderer();
    
    /**
     * Optional culling region shared by every pass. When it is null everything is drawn; otherwise
     * intersects() drops vertices, edges, labels and decorations whose bounds miss it.
     */
    private Shape clip;
    
    /**
     * One painter instance, handed to every text-symbol label drawable through getHtmlPainter.
     */
    private final HTMLPainter htmlPainter = new HTMLPainter();
    
    
    
    private boolean edgesUpdatedLastRendering = false;
    
    
    
    /**
     * Called only when a background color is set, and always before any vertex, so it is painted
     * underneath all content.
     */
    protected abstract void renderBackground(G target, Color color);
    
    protected HTMLPainter getHtmlPainter()
    {
        return htmlPainter;
    }

    public Shape getClip() {
        return clip;
    }

    public void setClip(Shape clip) {
        this.clip = clip;
    }

    public AbstractModelRenderer(DrawableSupport support, DrawableFactoryLookup factoryLookup, LookAndFeelLookup lafLookup)
    {
        this.support = support;
        this.factoryLookup = factoryLookup;
        this.lafLookup = lafLookup;
    }

    public DrawableSupport getSupport() {
        return support;
    }

    public DrawableFactoryLookup getFactoryLookup() {
        return factoryLookup;
    }

    public LookAndFeelLookup getLafLookup() {
        return lafLookup;
    }
    
    
    
    @Override
    public void setColorScheme(MTColorScheme colorScheme)
    {
        if (colorScheme == null)
        {
            throw new IllegalArgumentException("color profile can not be null");
        }
        
        this.colorScheme = colorScheme;
    }

    @Override
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
    
    @Override
    public void setLanguages(Collection<MTLanguage> languages)
    {
        this.languages = languages;
    }
    
    /**
     * A null collection is ignored and the previous list stays in place. Otherwise the layers are
     * copied and sorted by ascending layer-type z-order, so lower layers are drawn first.
     * Collections.sort is stable, which means layers with equal z-order keep the caller's order.
     */
    @Override
    public void setLayers(Collection<MTCompleteLayer> layers)
    {
        if (layers != null)
        {
            this.layers = new ArrayList<>(layers);
            Collections.sort(this.layers, new Comparator<MTCompleteLayer>()
            {
                @Override
                public int compare(MTCompleteLayer o1, MTCompleteLayer o2)
                {
                    int z1 = o1.getLayerType().getZOrder();
                    int z2 = o2.getLayerType().getZOrder();
                    
                    // Same result as Integer.compare(z1, z2): -1, 0 or 1, with no subtraction that
                    // could overflow.
                    return ((z1 == z2) ? 0 : ((z1 < z2) ? -1 : 1));
                }
            });
        }
    }

    @Override
    public List<MTCompleteLayer> getLayers() {
        return layers;
    }
    
    @Override
    public void setModel(MTCompleteModel model)
    {
        this.model = model;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }
    
    /**
     * With a model, each axis is the far edge of the model bounds plus the margin, raised to the
     * minimum size. For example, bounds x=100 and width=900 give 1000+10=1010, which is above 640
     * and so is kept. Without a model the headless collections are measured instead.
     */
    @Override
    public Dimension getDimension()
    {
        if (model != null)
        {
            Rectangle bounds = model.getBounds();
            
            return new Dimension(Math.max(bounds.x+bounds.width+margins.right,
                    minimumDimension.width),
                    Math.max(bounds.y+bounds.height+margins.bottom,
                    minimumDimension.height));
        }
        else
        {
            return getDimension(headlessVertices, headlessEdges);
        }
    }

    /**
     * The decorators are copied into a new list, so later changes to the caller's collection do
     * not affect rendering.
     */
    @Override
    public void setDecorators(Collection<ModelDecorator> decorators) {
        this.decorators = new ArrayList<>(decorators);
    }
    
    @Override
    public void headlessRender(final G target, final Collection<MTCompleteVertex> vertices,
            final Collection<MTCompleteEdge> edges, final Insets insets)
    {
        // Model, layers and margins are saved so the finally block can restore them even if
        // drawing throws; the caller's insets apply only within this call.
        final MTCompleteModel tmpModel = model;
        final List<MTCompleteLayer> tmpLayers = layers;
        final Insets tmpInsets = margins;
        margins = insets;
        
        try
        {
            // The collections are copied into fields so that getDimension() can measure them while
            // model is null during this call.
            headlessVertices = new ArrayList<>(vertices);
            headlessEdges = new ArrayList<>(edges);

            // With model set to null, getDimension() uses the headless lists. With layers set to
            // null, layer membership is never consulted, because headless edge visibility skips
            // that check.
            model = null;
            layers = null;

            if (renderer == null)
            {
                renderer = createDrawableRenderer();
            }

            if (backgroundColor != null)
            {
                renderBackground(target, backgroundColor);
            }

            // Passing true sorts by each vertex's layer z-order and then by vertex z-order,
            // because here there is no layer list to walk layer by layer.
            renderVertices(target, vertices, true);                                     

            // In headless mode an edge is kept when it is visible and has both endpoints; neither
            // the layer list nor the look-and-feel filter is applied.
            final List<MTCompleteEdge> visibleEdges = headlessEdges.stream().filter(
                    e -> isEdgeVisible(target, e, getEdgeBounds(e), true))
                    .collect(Collectors.toList());

            // Unlike render, every visible edge gets its crossings and overlaps recomputed,
            // including edges outside the clip.
            updateEdges(visibleEdges);

            renderEdges(target, visibleEdges, true);

            renderOverlay(target);

            // The headless lists are released once drawing has finished, so a later getDimension()
            // with a model set measures the model again.
            headlessVertices.clear();
            headlessEdges.clear();
            headlessVertices = null;
            headlessEdges = null;
        } finally {
            model = tmpModel;
            layers = tmpLayers;
            margins = tmpInsets;
        }
    }

    @Override
    public void render(G target)
    {
        // Both a model and a color scheme are required here, unlike headlessRender, which needs
        // neither.
        if (model == null)
        {
            throw new IllegalStateException("no model is set");
        }
        
        if (colorScheme == null)
        {
            throw new RuntimeException("can not render without a color profile");
        }
        
        // Layers default to the model's own layers, which setLayers copies and sorts.
        if (layers == null)
        {
            setLayers(model.getLayers());
        }
        
        if (renderer == null)
        {
            renderer = createDrawableRenderer();
        }
        
        if (backgroundColor != null)
        {
            renderBackground(target, backgroundColor);
        }
 
        // Visibility starts with every model vertex. The look-and-feel chosen by
        // ModelingLookAndFeel.findPrio for the model type may then supply a filter, provided it
        // supports that type, and the set is cut down to the filter's vertices. If no
        // look-and-feel or filter applies, every vertex stays.
        final Set<MTCompleteVertex> visibleVertices = new HashSet<>(model.getVertices());
        ModelingLookAndFeel.findPrio(lafLookup.getLookAndFeels(),
                model.getType(), laf -> laf)
            .filter(laf -> laf.supportsModel(model.getType()))
            .flatMap(laf -> laf.getFilter(model))
            .ifPresent(filter -> visibleVertices.retainAll(filter.getVertices(model)));
        
        // Layers are drawn in sorted z-order, so vertices in higher layers paint over those in
        // lower layers. A vertex whose layer is not in the list is never drawn, and within one
        // layer renderVertices orders vertices by their own z-order.
        for (final MTCompleteLayer layer : layers)
        {
            Collection<MTCompleteVertex> layerVertices = layer.getVertices();
            final List<MTCompleteVertex> filtered = layerVertices.stream()
                    .filter(v -> visibleVertices.contains(v))
                    .collect(Collectors.toList());

            renderVertices(target, filtered, false);
        }
        
        // The model's sorted edges are copied so that the filter can remove edges without altering
        // the model; retainAll keeps the remaining edges in sorted order.
        List<MTCompleteEdge> sortedEdges = new ArrayList<>(model.getSortedEdges());
        ModelingLookAndFeel.findPrio(lafLookup.getLookAndFeels(),
                model.getType(), laf -> laf)
            .filter(laf -> laf.supportsModel(model.getType()))
            .flatMap(laf -> laf.getFilter(model))
            .ifPresent(filter -> sortedEdges.retainAll(filter.getEdges(model)));

        // An edge is dropped here when it is hidden, lacks an endpoint, or has an endpoint whose
        // layer is not in the layer list.
        final List<MTCompleteEdge> visibleEdges = sortedEdges.stream().filter(
                e -> isEdgeVisible(target, e, getEdgeBounds(e), false))
                .collect(Collectors.toList());
        
        // Crossings and overlaps are computed only among edges that reach the clip, so an edge
        // outside the clip contributes no crossing marks to the others. Indices passed on by
        // updateEdges refer to positions in this reduced list.
        updateEdges(visibleEdges.stream()
                .filter(edge -> intersects(getWidenedEdgeBounds(edge)))
                .collect(Collectors.toList()));
        
        edgesUpdatedLastRendering = true;
        
        // All visible edges are passed here, but each one is tested against the clip again before
        // it and its label are drawn.
        renderEdges(target, visibleEdges, false);
        
        // Decorations are drawn after every edge so they sit on top. They walk each layer's full
        // vertex list and then the model's full edge list, without the look-and-feel filter.
        for(final MTCompleteLayer layer : layers)
        {
            renderVertexDecorations(target, layer.getVertices());
        }
        
        renderEdgeDecorations(target, model.getEdges());
        
        // The overlay hook runs last in both render and headlessRender, above all other content.
        renderOverlay(target);        
    }
    
    /**
     * Uses Object.clone, a shallow copy, so the clone shares the drawable renderer, lists, painter
     * and collaborators with this instance.
     */
    @Override
    public ModelRenderer<G> clone() throws CloneNotSupportedException
    {
        return (ModelRenderer<G>) super.clone();
    }
    
    protected abstract DrawableRenderer<G> createDrawableRenderer();
    
    /**
     * Hook for content drawn above everything else; it does nothing by default.
     */
    protected void renderOverlay(G g)   {}
    
    /**
     * Culling hook used by renderVertex and isLabelVisible. The default draws every vertex and
     * leaves culling to the clip tests.
     */
    protected boolean isVertexVisible(G g, MTCompleteVertex v, Rectangle bounds) {return true;}

    /**
     * Gives true only for vertex types with id WEB_COMPONENT or INDICATOR; a null vertex gives
     * false.
     */
    protected boolean isWebComponentType(final MTCompleteVertex v) 
    {
        if (v == null){
            return false;
        }        
        final String id = v.getType().getID();
        return "WEB_COMPONENT".equals(id) || "INDICATOR".equals(id);
    }
    
    
    
    /**
     * Rejects hidden edges and edges missing either endpoint in both modes. In normal mode both
     * endpoint layers must also be in the layer list. The target and bounds arguments are not read
     * by this implementation.
     */
    protected boolean isEdgeVisible(G g, MTCompleteEdge e, Rectangle b, boolean isHeadless)
    {
        if (!e.isVisible() || e.getFrom() == null || e.getTo() == null) {
            return false;
        }        
        final MTCompleteVertex from = e.getFrom();
        final MTCompleteVertex to = e.getTo();
        if (isHeadless)  {
            return true;
        } else {
            return layers.contains(from.getLayer()) && layers.contains(to.getLayer());
        }
    }
    
    /**
     * A vertex that isVertexVisible rejects never shows its label. Otherwise the look-and-feel
     * selected by findPrio for the model type decides, and the vertex's own show-label flag is
     * used when no look-and-feel gives an answer.
     */
    protected boolean isLabelVisible(G g, MTCompleteVertex v)
    {
        if (!isVertexVisible(g, v, v.getBounds()))
        {
            return false;
        }
        
        return ModelingLookAndFeel.findPrio(lafLookup.getLookAndFeels(),
                v.getModel().getType(), laf -> laf.isLabelVisible(v))
            .orElse(v.isShowLabel());
    }
    
    protected void renderVertex(G g, MTCompleteVertex v)
    {
        renderVertex(g, v, null, null);
    }
    
    /**
     * Resolves the transformer, border paint and border stroke through the same fallback order:
     * the vertex's own value, then for field drawables the drawable's own value, then the color
     * scheme. A border paint or stroke passed in by the caller skips its whole fallback chain.
     */
    protected final void renderVertex(G g, MTCompleteVertex v, Paint borderPaint,
            Stroke borderStroke)
    {
        final Rectangle b = v.getBounds();        
        
        if (isVertexVisible(g, v, b))
        {
            final Drawable d = createVertexDrawable(v);
            
            MTColorTransformer tr = v.getColorTransformer();
            
            // Swimlane drawables and TEXT symbols never take transformers, border paints or
            // strokes from the color scheme, so when the vertex sets none they keep whatever the
            // drawable itself paints.
            final boolean useColorScheme =
                    !d.getClass().getName().equals("se.pelrabex.swimlane.drawable.SwimlaneDrawable")
                    && !d.getClass().getName().equals("se.pelrabex.swimlane.drawable.BpmnSwimlaneDrawable")
                    && !d.getClass().getName().equals("se.pelrabex.swimlane.drawable.SwimlanePrototypeDrawable")
                    && !"TEXT".equals(v.getSymbol().getTypeID());
            
            if (tr == null && "field-drawable".equals(d.getId()))
            {
                tr = d.getColorTransformer();
            }
            
            // The scheme transformer is keyed by the symbol's variant, while the border paint and
            // stroke below are keyed by the vertex's variant.
            if (tr == null && colorScheme != null && useColorScheme)
            {
                tr = colorScheme.getTransformer(v.getSymbol().getVariant());
            }
            
            if (borderPaint == null) {
                
                borderPaint = v.getBorderColor();
                
                if (borderPaint == null && "field-drawable".equals(d.getId()))
                {
                    // The first shape that the field drawable flags as a border supplies the
                    // paint; shapes are counted against the vertex bounds.
                    for(int i = 0; i < d.getShapeCount(v.getBounds()); i++)
                    {
                        if (d.isBorder(i))
                        {
                            borderPaint = d.getPaint(Drawable.PaintMode.STROKE, i, v.getBounds());
                            break;
                        }
                    }
                }
                
                if (borderPaint == null && colorScheme != null && useColorScheme)
                {
                    borderPaint = colorScheme.getBorderColor(v.getVariant());
                }
            }
            
            if (borderStroke == null) {
                
                borderStroke = v.getBorderStroke();
                
                if (borderStroke == null && "field-drawable".equals(d.getId()))
                {
                    // The border stroke is taken from the first border shape, in the same way as
                    // the paint above.
                    for(int i = 0; i < d.getShapeCount(v.getBounds()); i++)
                    {
                        if (d.isBorder(i))
                        {
                            borderStroke = d.getStroke(i);
                            break;
                        }
                    }
                }
                
                if (borderStroke == null && colorScheme != null && useColorScheme)
                {
                    borderStroke = colorScheme.getBorderStroke(v.getVariant());
                }
            }
            
            // The same drawable, bounds and colors are rendered once for each language.
            for (MTLanguage language : languages)
            {
                renderer.render(g, null, d, b, language, tr,
                        borderPaint, borderStroke, null);
            }
        }
    }
    
    /**
     * The stroke color and stroke come from the edge and fall back to the color scheme for the
     * edge type. A non-null stroke color is wrapped in a solid-color transformer that maps every
     * input color to that one color, so the whole edge drawable is painted in it.
     */
    protected void renderEdge(G g, MTCompleteEdge e, boolean isHeadless)
    {
        final Rectangle b = getEdgeBounds(e);
        
        if (isEdgeVisible(g, e, b, isHeadless))
        {
            final Drawable d = createEdgeDrawable(e);
            
            Color strokeColor = e.getStrokeColor();
            
            if (strokeColor == null && colorScheme != null)
            {
                strokeColor = colorScheme.getStrokeColor(e.getType());
            }
            
            Stroke stroke = e.getStroke();
            
            if (stroke == null && colorScheme != null)
            {
                stroke = colorScheme.getStroke(e.getType());
            }
            
            MTColorTransformer tr = null;
            
            if (strokeColor != null)
            {
                // An effectively final local is needed so that the anonymous transformer can
                // capture the color.
                Color c = strokeColor;
                
                tr = new MTColorTransformer()
                {
                    @Override
                    public Type getType()
                    {
                        return Type.SOLID_COLOR;
                    }

                    @Override
                    public Color getBaseColor()
                    {
                        return c;
                    }

                    @Override
                    public Color transformColor(Color paint)
                    {
                        return c;
                    }
                };
            }
            
            for (MTLanguage language : languages)
            {            
                renderer.render(g, null, d, b, language, tr, strokeColor, stroke, null);
            }
        }
    }
    
    /**
     * Edges with labels along the line are rotated by the router's angle, in radians, about the
     * centre of the label bounds. Other labels are drawn unrotated in their own bounds, and no
     * border paint or stroke is passed.
     */
    protected void renderEdgeLabel(G g, MTCompleteEdge e, Drawable d, Rectangle b, 
            MTLanguage l, MTColorTransformer tr, Paint override)
    {
        AffineTransform at = new AffineTransform();
        Rectangle newBounds = new Rectangle(b);
        
        if (e.isLabelAlongLine())
        {
            EdgeRouter router = e.getEdgeRouter();
            double rotation = router.rotateLabelToFollowShape(b, e.getPath().getControlPoints());

            at.rotate(rotation, b.getCenterX(), b.getCenterY());
            double sin = Math.sin(rotation);
            double cos = Math.cos(rotation);
            // √2/2 is cos 45°. When the rotation is within 45 degrees of horizontal the bounds are
            // kept; otherwise width and height are swapped around the same centre. For example,
            // bounds (100,50,80,20) rotated 90° give cos 0 and become (130,20,20,80), with centre
            // (140,60).
            double middle = Math.sqrt(2) / 2;
            
            if (cos < -middle)
            {
                //Rotate top
                newBounds = b;
            }
            else if (cos > middle)
            {
                newBounds = b;
            }
            else if (sin < 0)
            {
                //Rotate left
                newBounds = new Rectangle((int)b.getCenterX() - b.height / 2,
                        (int)b.getCenterY() - b.width / 2, b.height, b.width);
            }
            else
            {
                //Rotate right
                newBounds = new Rectangle((int)b.getCenterX() - b.height / 2,
                        (int)b.getCenterY() - b.width / 2, b.height, b.width);
            }
        }

        renderer.render(g, at, d, newBounds, l, tr, null, null, override);
    }
    
    /**
     * Hook for vertex labels; it draws in the given bounds with the transformer and override color
     * and no border.
     */
    protected void renderVertexLabel(G g, MTCompleteVertex v, Drawable d, Rectangle b, 
            MTLanguage l, MTColorTransformer tr, Paint override)
    {
        renderer.render(g, null, d, b, l, tr, null, null, override);
    }
    
    /**
     * Without layers, vertices are sorted by their own z-order. With uselayers true they are
     * sorted by layer-type z-order and then by vertex z-order. A vertex lacking a layer or layer
     * type logs a warning and compares equal.
     */
    private void renderVertices(final G target,
            final Collection<MTCompleteVertex> unsortedVertices, boolean uselayers)
    {
        List<MTCompleteVertex> vertices = new ArrayList<>(unsortedVertices);
        if (!uselayers) {
            Collections.sort(vertices, Comparator.comparingInt(
                    MTVertexHeader::getZOrder));
        } else {
            
            Collections.sort(vertices, new Comparator<MTCompleteVertex>()
            {
                @Override
                public int compare(MTCompleteVertex o1, MTCompleteVertex o2) {
                    int layerZ1, layerZ2;
                    try {
                        layerZ1 = o1.getLayer().getLayerType().getZOrder();
                        layerZ2 = o2.getLayer().getLayerType().getZOrder();
                        if (layerZ1 == layerZ2)
                        {
                            int vertexZ1 = o1.getZOrder();
                            int vertexZ2 = o2.getZOrder();
                            return ((vertexZ1 == vertexZ2) ? 0 : (vertexZ1 < vertexZ2) ? -1 : 1);
                        }
                        return ((layerZ1 < layerZ2) ? -1 : 1);
                        } catch (NullPointerException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING,
                                "One or more of the vertices to render is missing a layer, or the layer is missing a type.");
                        }
                       return 0;
                }
            });
        }
        // The performance.indicator attribute counts as 0 when it is absent or not a Number. Below
        // 2, labels are drawn even outside the clip; at 2 or above a label must intersect it, so
        // quality 2 with a clip skips off-clip labels.
        final Object performance = getAttribute("performance.indicator");
        final int quality = performance instanceof Number ? ((Number)performance).intValue() : 0;
        for (MTCompleteVertex v : vertices)
        {
            // The vertex body and its label are culled separately, so a vertex outside the clip
            // can still have its label drawn, and the reverse.
            if(intersects(v.getBounds())) {
                renderVertex(target, v);
            }
            final boolean isLabVis = isLabelVisible(target, v);
            final boolean inter = intersects(v.getLabelBounds());
            if (isLabVis  && (quality < 2 || inter))  {
                renderVertexLabels(target, v);
            }
        }
    }
    
    /**
     * Walks the list backwards and records, on each edge i, the crossings with edges 0..i (itself
     * included), passing j as the other edge's index. Each crossing pair is therefore stored only
     * on the edge with the higher index, so list order decides which edge shows the crossing. The
     * forward pass then stores overlaps on the lower-index edge of each pair.
     */
    private void updateEdges(List<MTCompleteEdge> visibleEdges)
    {
        for (int i = visibleEdges.size() - 1; i > -1; i--)
        {
            List<IntersectionPoint> intersections = new ArrayList<>();
            Set<Long> layerIds = new HashSet<>();

            MTEdgePath edgePath = visibleEdges.get(i).getPath();
            layerIds.add(visibleEdges.get(i).getFrom().getLayer().getID());
            layerIds.add(visibleEdges.get(i).getTo().getLayer().getID());

            for (int j = i; j > -1; j--)
            {
                MTEdgePath otherEdgePath = visibleEdges.get(j).getPath();
                Set<Long> otherLayerIds = new HashSet<>();
                otherLayerIds.add(visibleEdges.get(j).getFrom().getLayer().getID());
                otherLayerIds.add(visibleEdges.get(j).getTo().getLayer().getID());

                // The two endpoint-layer sets must be equal. For example, an edge with both ends
                // in layer 1 gives {1}, and one spanning layers 1 and 2 gives {1,2}; {1} is
                // contained in {1,2} but not the reverse, so that pair is skipped.
                if (layerIds.stream().allMatch(id -> otherLayerIds.contains(id))
                        && otherLayerIds.stream().allMatch(id -> layerIds.contains(id)))
                {
                    intersections.addAll(edgePath.getIntersections(otherEdgePath, j));
                }
            }

            // Replaces the path's previous crossings with the ones just collected, so stale
            // crossings from an earlier pass do not remain.
            edgePath.setIntersections(intersections);   
        }
        
        for (int i = 0; i < visibleEdges.size(); i++)
        {
            List<OverlappingSegment> overlappingSegments = new ArrayList<>();
            Set<Long> layerIds = new HashSet<>();

            MTEdgePath edgePath = visibleEdges.get(i).getPath();
            layerIds.add(visibleEdges.get(i).getFrom().getLayer().getID());
            layerIds.add(visibleEdges.get(i).getTo().getLayer().getID());

            for (int j = i; j < visibleEdges.size(); j++)
            {
                MTEdgePath otherEdgePath = visibleEdges.get(j).getPath();
                Set<Long> otherLayerIds = new HashSet<>();
                otherLayerIds.add(visibleEdges.get(j).getFrom().getLayer().getID());
                otherLayerIds.add(visibleEdges.get(j).getTo().getLayer().getID());

                if (layerIds.stream().allMatch(id -> otherLayerIds.contains(id))
                        && otherLayerIds.stream().allMatch(id -> layerIds.contains(id)))
                {
                    List<OverlappingSegment> osCandidates =
                            edgePath.getOverlappingSegments(otherEdgePath, j);

                    // The first batch of overlaps is taken as found. Later candidates with the
                    // same direction that touch an existing segment at their start or end extend
                    // that segment instead of being added, and a candidate matching no segment is
                    // appended.
                    if (overlappingSegments.isEmpty())
                    {
                        overlappingSegments.addAll(osCandidates);
                    }
                    else
                    {
                        for (OverlappingSegment candidate : osCandidates)
                        {
                            boolean anyMatch = false;

                            for (OverlappingSegment existing : overlappingSegments)
                            {
                                if (existing.getDirection() == candidate.getDirection()
                                        && (existing.contains(candidate.getStart())
                                        || existing.contains(candidate.getEnd())))
                                {
                                    anyMatch = true;

                                    // Direction 1 compares y coordinates; any other direction
                                    // compares x. For example, an existing segment from y=100 to
                                    // 200 and a candidate from 80 to 150: 80 lies before the
                                    // ascending start, so the start becomes 80 and the candidate's
                                    // hide flag is copied; 150 is not past 200, so the merged
                                    // segment runs from 80 to 200.
                                    if (existing.getDirection() == 1)
                                    {
                                        if ((existing.getStart().y < existing.getEnd().y
                                                && candidate.getStart().y < existing.getStart().y)
                                                || (existing.getStart().y > existing.getEnd().y
                                                && candidate.getStart().y > existing.getStart().y))
                                        {
                                            existing.setStart(candidate.getStart());
                                            existing.setHideQuad(candidate.isHideQuad());
                                        }

                                        if ((existing.getEnd().y > existing.getStart().y
                                                && candidate.getEnd().y > existing.getEnd().y)
                                                || (existing.getEnd().y < existing.getStart().y
                                                && candidate.getEnd().y < existing.getEnd().y))
                                        {
                                            existing.setEnd(candidate.getEnd());
                                        }
                                    }
                                    else
                                    {
                                        if ((existing.getStart().x < existing.getEnd().x
                                                && candidate.getStart().x < existing.getStart().x)
                                                || (existing.getStart().x > existing.getEnd().x
                                                && candidate.getStart().x > existing.getStart().x))
                                        {
                                            existing.setStart(candidate.getStart());
                                            existing.setHideQuad(candidate.isHideQuad());
                                        }

                                        if ((existing.getEnd().x > existing.getStart().x
                                                && candidate.getEnd().x > existing.getEnd().x)
                                                || (existing.getEnd().x < existing.getStart().x
                                                && candidate.getEnd().x < existing.getEnd().x))
                                        {
                                            existing.setEnd(candidate.getEnd());
                                        }
                                    }
                                }
                            }

                            if (!anyMatch)
                            {
                                overlappingSegments.add(candidate);
                            }
                        }
                    }
                }
            }

            edgePath.setOverlappingSegments(overlappingSegments);
        }
    }
    
    /**
     * The edge body is culled by its widened bounds. The label is drawn when no clip is set or its
     * bounds touch the clip, so a label with null bounds is drawn only when there is no clip.
     */
    private void renderEdges(final G target, List<MTCompleteEdge> visibleEdges, boolean isHeadless)
    {
        visibleEdges.forEach(edge ->
        {
            if (intersects(getWidenedEdgeBounds(edge)))
            {
                renderEdge(target, edge, isHeadless);
            }
            if (clip == null || (edge.getLabelBounds() != null && intersects(edge.getLabelBounds())))
            {
                renderEdgeLabels(target, edge);
            }
        });
    }
    
    private void renderEdgeLabels(G target, MTCompleteEdge edge)
    {
        Color overrideColor = null;

        // Any label color other than black counts as explicit. Black is treated as unset, and the
        // scheme's label color for the edge type applies instead.
        if (!edge.getLabelColor().equals(Color.BLACK))
        {
            overrideColor = edge.getLabelColor();
        }
        else if (colorScheme != null)
        {
            overrideColor = colorScheme.getLabelColor(edge.getType());
        }

        final Drawable d = createEdgeLabelDrawable(edge);

        MTColorTransformer tr = null;
        
        if (colorScheme != null)
        {
            tr = colorScheme.getLabelTransformer(edge.getType());
        }

        for (MTLanguage language : languages)
        {
            // Languages for which the edge has no label bounds are skipped.
            final Rectangle b = edge.getLabelBounds(language);
            if (b == null) {
                continue;
            }
            renderEdgeLabel(target, edge, d, b, language, tr, overrideColor);
        }
    }
    
    /**
     * The override color starts as the vertex label color. For field label drawables without a
     * manual color, the text paint of the first text shape replaces it when that paint is a Color.
     */
    private void renderVertexLabels(G target, MTCompleteVertex vertex)
    {
        final Drawable d = createVertexLabelDrawable(vertex);
        
        Color override = vertex.getLabelColor();

        if (!vertex.isManualLabelColor() && "field-drawable-label".equals(d.getId()))
        {
            for (int i = 0; i < d.getShapeCount(vertex.getLabelBounds()); i++)
            {
                if (d.hasText(i))
                {
                    final Paint p = d.getPaint(Drawable.PaintMode.TEXT, i, vertex.getLabelBounds());
                    if (p instanceof Color color)  {
                        override = color;
                    }
                    break;
                }
            }
        }
        
        MTColorTransformer tr = null;
        
        // The scheme's label transformer applies only to non-manual, non-field labels, and when it
        // applies it also transforms the override color.
        if (colorScheme != null && !vertex.isManualLabelColor()
                && !"field-drawable-label".equals(d.getId()))
        {
            tr = colorScheme.getLabelTransformer(vertex.getSymbol().getVariant());
        }
        
        if (tr != null && override != null)
        {
            override = tr.transformColor(override);
        }

        for (MTLanguage language : languages)
        {
            final Rectangle b = vertex.getLabelBounds(language);
            // Negative label sizes are clamped to zero before drawing.
            b.width = Math.max(b.width, 0);
            b.height = Math.max(b.height, 0);

            renderVertexLabel(target, vertex, d, b, language, tr, override);
        }
    }
        
    /**
     * Each decorator enabled for the vertex's model type may supply a drawable, and null means it
     * has nothing to draw. Vertices outside the clip are skipped, and each decoration is drawn in
     * the vertex bounds with no colors.
     */
    private void renderVertexDecorations(G target, Collection<MTCompleteVertex> unsortedVertices)
    {
        if (decorators.isEmpty())
        {
            return;
        }
        for (MTCompleteVertex vertex : unsortedVertices)
        {
            if (!intersects(vertex.getBounds()))  continue;
            for(ModelDecorator decorator : decorators)
            {
                if (!decorator.isEnabled(vertex.getModel().getType())) {
                    continue;
                }                    
                final Drawable drawable = decorator.getDrawable(vertex);
                if (drawable == null) {
                    continue;
                }
                for (MTLanguage l : languages)
                {
                    renderVertexDecoration(target, drawable, vertex, vertex.getBounds(), l);
                }
            }
        }
    }
    
    protected void renderVertexDecoration(G g, Drawable d,
	MTCompleteVertex edge, Rectangle r, MTLanguage l)
    {
        renderer.render(g, null, d, r, l, null, null, null, null);
    }
    
    private void renderEdgeDecorations(G target, Collection<MTCompleteEdge> unsortedEdges)
    {
        if (decorators.isEmpty())
        {
            return;
        }
        
        // Edges are culled by their widened bounds but decorated in their unwidened path bounds.
        for (MTCompleteEdge edge : unsortedEdges)
        {
            if (!intersects(getWidenedEdgeBounds(edge)))  continue;

            for(ModelDecorator decorator : decorators)
            {
                if (!decorator.isEnabled(edge.getModel().getType())) {
                    continue;
                }
                final Drawable drawable = decorator.getDrawable(edge);
                if (drawable == null) {
                    continue;
                }

                for (MTLanguage language : languages)
                {
                    renderEdgeDecoration(target, drawable, edge, getEdgeBounds(edge), language);
                }
            }
        }
    }

    protected void renderEdgeDecoration(final G target, final Drawable drawable,
            final MTCompleteEdge edge, final Rectangle bounds, final MTLanguage language)
    {
        renderer.render(target, null, drawable, bounds, language, null, null, null, null);
    }

    /**
     * A vertex with an image URL and a cached image is drawn as that image while the performance
     * indicator is below 3; otherwise, or without an image, the vertex's own drawable is used and
     * must exist. Every factory then wraps the result in turn, in lookup order, and a null result
     * throws.
     */
    protected Drawable createVertexDrawable(final MTCompleteVertex v)
    {
        Drawable drawable = null;

        if (v.getImageURL() != null && v.getCachedImage() != null) {

            final Object performance = getAttribute("performance.indicator");
            final int perf = performance instanceof Number ? ((Number)performance).intValue() : 0;

            if (perf < 3) {
                drawable = new VertexImageDrawable(v);
            } else {
                drawable = getOwnDrawableOrThrow(v);
            }
        } else {
            drawable = getOwnDrawableOrThrow(v);
        }

        for (DrawableFactory factory : factoryLookup.getFactories())
        {
            drawable = factory.decorateDrawable(drawable, v);

            if (drawable == null)
            {
                throw new RuntimeException("factory returned null when trying to decorate");
            }
        }

        return drawable;
    }

    /**
     * The first factory in lookup order that supports the edge type creates the drawable. When
     * none supports it, the null drawable from support is used.
     */
    protected Drawable createEdgeDrawable(MTCompleteEdge e)
    {
        for (DrawableFactory factory : factoryLookup.getFactories())
        {
            if (factory.supportsEdgeType(e.getType()))
            {
                return factory.createDrawable(e);
            }
        }

        return support.createNullDrawable();
    }

    /**
     * TEXT symbols get an HTML-painted label drawable and skip the factories. Other vertices start
     * with a plain label drawable.
     */
    protected Drawable createVertexLabelDrawable(MTCompleteVertex vertex)
    {
        if (vertex.getSymbol().getTypeID().equals("TEXT"))
        {
            return new TextSymbolLabelDrawable(vertex, getHtmlPainter());
        }

        Drawable drawable = new VertexLabelDrawable(vertex);
        
        final List<DrawableFactory> supportedFactories = new ArrayList<>();
        
        factoryLookup.getFactories().stream().filter(DrawableFactory::supportsVertexLabelTransform)
            .forEach(supportedFactories::add);
        
        // Factories are sorted by their transform priority, with null counted as DEFAULT, in enum
        // order. List.sort is stable, so factories with equal priority keep lookup order.
        supportedFactories.sort((o1, o2) ->
        {
            DrawableFactory.TransformPriority prio1 = Optional.ofNullable(o1.getTransformPriority(vertex))
                .orElse(DrawableFactory.TransformPriority.DEFAULT);
            DrawableFactory.TransformPriority prio2 = Optional.ofNullable(o2.getTransformPriority(vertex))
                .orElse(DrawableFactory.TransformPriority.DEFAULT);
            
            return prio1.compareTo(prio2);
        });
        
        // Each factory sees the previous factory's result and may replace it; a null result keeps
        // the current drawable. The factory that sorts last therefore has the final say.
        for (DrawableFactory factory : supportedFactories)
        {
            Drawable d = factory.transformVertexLabelDrawable(drawable, vertex);
            if (d != null)
            {
                drawable = d;
            }
        }

        return drawable;
    }
    
    private Drawable getOwnDrawableOrThrow(MTCompleteVertex v)
    {
        final Drawable drawable = v.getDrawable();
        
        if (drawable == null)
        {
            throw new RuntimeException("vertex has no drawable");
        }
        
        return drawable;
    }
    
    private Drawable createEdgeLabelDrawable(MTCompleteEdge edge)
    {
        return new EdgeLabelDrawable(edge);
    }
    
    private Rectangle getEdgeBounds(MTCompleteEdge e)
    {
        MTEdgePath path = e.getPath();
        
        return path.getPathBounds();
    }
    
    /**
     * Adds one pixel to width and height, so a straight horizontal or vertical edge, whose path
     * bounds have zero height or width, still has an area to test against the clip.
     */
    private Rectangle getWidenedEdgeBounds(MTCompleteEdge e)
    {
        MTEdgePath path = e.getPath();
        Rectangle widened = new Rectangle(path.getPathBounds());
        widened.height++;
        widened.width++;
        
        return widened;
    }
    
    /**
     * Takes the largest right and bottom extent of vertex bounds, vertex label bounds, edge
     * control points and edge label bounds, starting from 20 on each axis, and adds the right and
     * bottom margins; no minimum size applies here. For example, one vertex at (50,40) sized
     * 100x60, with its label inside its bounds and margins (0,0,10,10), gives 160x110.
     */
    protected final Dimension getDimension(final List<MTCompleteVertex> vertices,
            final List<MTCompleteEdge> edges)
    {
        int maxX = 20;
        int maxY = 20;
        for(MTCompleteVertex v : vertices)
        {
            int x = v.getBounds().x;
            int y = v.getBounds().y;
            int width = v.getBounds().width;
            int height = v.getBounds().height;

            if (x + width > maxX)
            {
                maxX = x + width;
            }
            if (y + height > maxY)
            {
                maxY = y + height;

            }           
            
            int lx = v.getLabelBounds().x;
            int ly = v.getLabelBounds().y;
            int lw = v.getLabelBounds().width;
            int lh = v.getLabelBounds().height;
            
            if (lx + lw > maxX)
            {
                maxX = lx + lw;
            }
            if (ly + lh > maxY)
            {
                maxY = ly + lh;
            }
        }
        
        for(MTCompleteEdge e : edges)
        {
            // Edges contribute their control points, with coordinates truncated to int; an edge
            // with no control points contributes only its label bounds.
            if (!e.getPath().getControlPoints().isEmpty())
            {
                Point p = e.getPath().getControlPoints().get(0);

                if (p.getX() > maxX)
                {
                    maxX = (int) p.getX();
                }

                if (p.getY() > maxY)
                {
                    maxY = (int) p.getY();
                }

                p = e.getPath().getControlPoints().get(e.getPath().getControlPoints().size() - 1);

                if (p.getX() > maxX)
                {
                    maxX = (int) p.getX();
                }

                if (p.getY() > maxY)
                {
                    maxY = (int) p.getY();
                }

                for(Point ep : e.getPath().getControlPoints())
                {
                    if ((int)ep.getX() > maxX)
                    {
                        maxX = (int) ep.getX();
                    }

                    if ((int)ep.getY() > maxY)
                    {
                        maxY = (int) ep.getY();
                    }
                }
            }
            
            if (e.getLabelBounds() != null)
            {
                int lx = e.getLabelBounds().x;
                int ly = e.getLabelBounds().y;
                int lw = e.getLabelBounds().width;
                int lh = e.getLabelBounds().height;

                if (lx + lw > maxX)
                {
                    maxX = lx + lw;
                }
                if (ly + lh > maxY)
                {
                    maxY = ly + lh;
                }
            }
        }
        
        return new Dimension(maxX + margins.right, maxY + margins.bottom);
    }
    
    /**
     * A null clip counts as intersecting everything, so without a clip nothing is culled.
     */
    private boolean intersects(Rectangle r) {
        return clip == null || clip.intersects(r);
    }
}
