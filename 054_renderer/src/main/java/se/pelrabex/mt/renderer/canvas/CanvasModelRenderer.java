/*
 * Exposes a Graphics2DModelRenderer through the ModelRenderer interface with a PrintWriter target.
 * Attributes, clip, model, colours, languages, layers and decorators are forwarded to the delegate
 * unchanged. To produce output, the delegate draws into a new CanvasGraphics2D, and the script it
 * builds is printed to the writer. The delegate therefore holds all rendering state, and this
 * class only adapts the output.
 */
package se.pelrabex.mt.renderer.canvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Shape;
import java.io.PrintWriter;
import java.util.Collection;

import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.renderer.DrawableFactoryLookup;
import se.pelrabex.mt.renderer.LookAndFeelLookup;
import se.pelrabex.mt.renderer.g2.Graphics2DModelRenderer;

public class CanvasModelRenderer implements ModelRenderer<PrintWriter> {

    /**
     * Holds every setting made through this renderer; the fields below are kept only so that clone
     * can build a new delegate.
     */
    private final Graphics2DModelRenderer delegate;
    private final DrawableSupport support;
    private final DrawableFactoryLookup factoryLookup;
    private final LookAndFeelLookup lafLookup;

    public CanvasModelRenderer(DrawableSupport support, DrawableFactoryLookup factoryLookup,
        LookAndFeelLookup lafLookup) {
        delegate = new Graphics2DModelRenderer(support, factoryLookup,
            lafLookup);
        this.support = support;
        this.factoryLookup = factoryLookup;
        this.lafLookup = lafLookup;
    }

    public void setAttribute(String name, Object value) throws
        IllegalArgumentException {
        delegate.setAttribute(name, value);
    }

    public Object getAttribute(String name) throws IllegalArgumentException {
        return delegate.getAttribute(name);
    }

    public Dimension getDimension() {
        return delegate.getDimension();
    }

    /**
     * Same flow as render, but it draws only the given vertices and edges within the insets.
     */
    public void headlessRender(PrintWriter target, Collection<MTCompleteVertex> vs,
        Collection<MTCompleteEdge> es, Insets insets) {
        CanvasGraphics2D g2 = new CanvasGraphics2D("foo");
        delegate.headlessRender(g2, vs, es, insets);
        target.print(g2.getScript());
    }

    public Shape getClip() {
        return delegate.getClip();
    }

    public void setClip(Shape clip) {
        delegate.setClip(clip);
    }

    public void setModel(MTCompleteModel model) {
        delegate.setModel(model);
    }

    public void setColorScheme(MTColorScheme colorScheme) {
        delegate.setColorScheme(colorScheme);
    }

    public void setBackgroundColor(Color backgroundColor) {
        delegate.setBackgroundColor(backgroundColor);
    }

    public void setLanguages(Collection<MTLanguage> languages) {
        delegate.setLanguages(languages);
    }

    public void setLayers(Collection<MTCompleteLayer> layers) {
        delegate.setLayers(layers);
    }

    public void setDecorators(Collection<ModelDecorator> decorators) {
        delegate.setDecorators(decorators);
    }

    /**
     * A new CanvasGraphics2D is made for each call, and its script is printed only after the
     * delegate has finished drawing. Nothing is flushed or closed on the writer.
     */
    public void render(PrintWriter target) {
        CanvasGraphics2D g2 = new CanvasGraphics2D("foo");
        delegate.render(g2);
        target.print(g2.getScript());
    }

    /**
     * Builds a new renderer from the three constructor collaborators only, so the model,
     * attributes, clip and other settings on this delegate are not carried over.
     */
    public ModelRenderer<PrintWriter> clone() throws CloneNotSupportedException {
        return new CanvasModelRenderer(support, factoryLookup,
            lafLookup);
    }

}
