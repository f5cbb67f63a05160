/*
 * Keeps a registry of renderer prototypes keyed by flavor and hands out clones of them on request.
 * The constructor seeds the flavor list with the Graphics2D default flavor. activate then
 * registers the Graphics2D, JavaScript and SVG model renderers and the Graphics2D drawable
 * renderer, while the other protected methods receive dependent services and add or remove
 * factories, look-and-feels and decorators. activate reads the drawable support, SVG transcoder
 * and model order generator at that moment, so they must be bound first for the renderers to
 * receive them. The factory and look-and-feel lookups are shared objects, so later additions reach
 * lists the renderers already hold.
 */
package se.pelrabex.mt.renderer;

import java.awt.Graphics2D;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.stream.XMLStreamWriter;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.graph.ModelOrderGenerator;
import se.pelrabex.mt.renderer.g2.Graphics2DDrawableRenderer;
import se.pelrabex.mt.renderer.g2.Graphics2DModelRenderer;
import se.pelrabex.mt.renderer.vector.javascript.JavascriptModelRenderer;
import se.pelrabex.mt.renderer.vector.svg.SVGModelRenderer;

/**
 *
 * Service implementation responsible for orchestrating implemented renderers
 * and drawable factories.
 */
public class RendererServiceImpl
	implements RendererService
{

	/**
	 * Prototype model renderers per flavor; lookups depend on RendererFlavor equality and hashing.
	 */
	private final Map<RendererFlavor, ModelRenderer> modelRenderers;
	private final Map<RendererFlavor, DrawableRenderer> drawableRenderers;
	/**
	 * Flavors in registration order; the register methods add a flavor only when no equal one is
	 * present.
	 */
	private final List<RendererFlavor> flavors;
	private final List<ModelDecorator> modelDecorators;
	private final RendererFlavor def;
	private final DrawableFactoryLookup factoryLookup;
	private final LookAndFeelLookup lafLookup;
	private final AtomicReference<DrawableSupport> support;
	private final AtomicReference<SVGTranscoder> svgTranscoder;
	private final AtomicReference<ModelOrderGenerator> modelOrderGeneratorRef;

	public RendererServiceImpl()
	{
		modelRenderers = new ConcurrentHashMap<RendererFlavor, ModelRenderer>();
		drawableRenderers = new ConcurrentHashMap<RendererFlavor, DrawableRenderer>();
		flavors = new CopyOnWriteArrayList<RendererFlavor>();
		modelDecorators = new CopyOnWriteArrayList<ModelDecorator>();
		// Default flavor for Graphics2D targets; the constructor adds it to the flavor list, so it
		// is listed before any renderer is registered.
		def = new RendererFlavorImpl( "application/x-java-graphics",
			Graphics2D.class,
			"Bitmap renderer for Graphics2D" );
		factoryLookup = new DrawableFactoryLookup();
		lafLookup = new LookAndFeelLookup();
		support = new AtomicReference<DrawableSupport>();
		svgTranscoder = new AtomicReference<SVGTranscoder>();
		modelOrderGeneratorRef = new AtomicReference<ModelOrderGenerator>();

		flavors.add( def );
	}

	public <G> ModelRenderer<G> createModelRenderer( RendererFlavor flavor )
	{
		if ( flavor == null ) {
			throw new IllegalArgumentException( "flavor" );
		}

		// Each call returns a fresh clone with the current decorator list set on it; an unknown
		// flavor yields null, and a failing clone is rethrown unchecked.
		ModelRenderer<G> renderer = modelRenderers.get( flavor );
		if ( renderer != null ) {
			try {
				ModelRenderer<G> result = renderer.clone();
				result.setDecorators( modelDecorators );
				return result;
			} catch ( CloneNotSupportedException ex ) {
				throw new RuntimeException( ex );
			}
		}

		return null;
	}

	public RendererFlavor createFlavor( String mimeType,
		Class representationClass, String humanPresentableName )
	{
		return new RendererFlavorImpl( mimeType, representationClass,
			humanPresentableName );
	}

	public <G> DrawableRenderer<G> createDrawableRenderer( RendererFlavor flavor )
	{
		// Unlike createModelRenderer there is no null check here; a null flavor makes the
		// ConcurrentHashMap lookup throw NullPointerException.
		DrawableRenderer<G> renderer = drawableRenderers.get( flavor );
		if ( renderer != null ) {
			try {
				return renderer.clone();
			} catch ( CloneNotSupportedException ex ) {
				throw new RuntimeException( ex );
			}
		}
		return null;
	}

	public RendererFlavor getDefaultFlavor()
	{
		return def;
	}

	public RendererFlavor getFlavor( String mimeType,
		Class representationClass )
	{
		// Linear scan that returns the first flavor with this MIME type and class name; after
		// activate, image/svg+xml with XMLStreamWriter finds the SVG flavor.
		for ( RendererFlavor flavor : flavors ) {
			if ( flavor.getMimeType().equals( mimeType )
				&& flavor.getRepresentationClass().getName().equals(
				representationClass.getName() ) ) {
				return flavor;
			}
		}
		return null;
	}

	public List<RendererFlavor> getRegisteredFlavors()
	{
		// Copies the list before wrapping it, so the result is a snapshot that later registrations
		// do not change.
		return Collections.unmodifiableList(
			new ArrayList<RendererFlavor>( flavors ) );
	}

	public void registerModelRenderer( RendererFlavor flavor,
		ModelRenderer renderer )
	{
		if ( !flavors.contains( flavor ) ) {
			flavors.add( flavor );
		}
		// Registering a renderer under an equal flavor replaces the earlier renderer.
		modelRenderers.put( flavor, renderer );
	}

	public void registerDrawableRenderer( RendererFlavor flavor,
		DrawableRenderer renderer )
	{
		if ( !flavors.contains( flavor ) ) {
			flavors.add( flavor );
		}
		drawableRenderers.put( flavor, renderer );
	}

	protected void activate( ComponentContext ctx )
	{
		// Renderers get the values the references hold now; a service bound or unbound later is
		// not passed to them.
		registerModelRenderer( getDefaultFlavor(),
			new Graphics2DModelRenderer( support.get(), factoryLookup,
			lafLookup ) );
		registerDrawableRenderer( getDefaultFlavor(),
			new Graphics2DDrawableRenderer() );
		registerModelRenderer(
			createFlavor( "text/javascript",
			PrintWriter.class,
			"Javascript renderer for XMLStreamWriter" ),
			new JavascriptModelRenderer( support.get(), factoryLookup,
			lafLookup ) );
		registerModelRenderer(
			createFlavor( "image/svg+xml", XMLStreamWriter.class,
			"SVG renderer for XMLStreamWriter" ),
			new SVGModelRenderer( support.get(), factoryLookup, lafLookup,
			svgTranscoder.get(), modelOrderGeneratorRef.get() ) );
	}

	/**
	 * Registered renderers stay in place after deactivation.
	 */
	protected void deactivate( ComponentContext ctx )
	{
	}

	protected synchronized void bindDrawableSupport(
		DrawableSupport support )
	{
		this.support.set( support );
	}

	protected synchronized void unbindDrawableSupport(
		DrawableSupport registry )
	{
		// The argument is ignored; whatever support is currently bound gets cleared.
		support.set( null );
	}

	protected synchronized void addDrawableFactory( DrawableFactory factory )
	{
		factoryLookup.add( factory );
	}

	protected synchronized void removeDrawableFactory( DrawableFactory factory )
	{
		factoryLookup.remove( factory );
	}

	protected synchronized void addLookAndFeel( ModelingLookAndFeel laf )
	{
		lafLookup.add( laf );
	}

	protected synchronized void removeLookAndFeel( ModelingLookAndFeel laf )
	{
		lafLookup.remove( laf );
	}

	protected void bindSVG( SVGTranscoder svgTranscoder )
	{
		this.svgTranscoder.set( svgTranscoder );
	}

	protected synchronized void addModelDecorator( ModelDecorator decorator )
	{
		modelDecorators.add( decorator );
	}

	protected synchronized void removeModelDecorator( ModelDecorator decorator )
	{
		modelDecorators.remove( decorator );
	}

	protected synchronized void bindModelOrderGenerator(
		ModelOrderGenerator modelOrderGenerator )
	{
		modelOrderGeneratorRef.set( modelOrderGenerator );
	}

}
