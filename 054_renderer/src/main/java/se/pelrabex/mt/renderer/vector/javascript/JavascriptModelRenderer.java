/*
 * Produces JavaScript drawing code for a model by passing all configuration to a
 * RaphaelTargetModelRenderer and writing the code it records to a PrintWriter. Every setter and
 * both attribute methods pass straight to the delegate, which holds all state; clipping has no
 * effect, since setClip does nothing and getClip returns null. render draws into a new
 * RaphaelTargetImpl and serializes it, minifying the result through MinifyJS when the delegate's
 * minifyJS attribute is Boolean.TRUE and falling back to the plain code if minifying fails.
 */
package se.pelrabex.mt.renderer.vector.javascript;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Shape;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.drawable.DrawableSupport;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.renderer.AbstractModelRenderer;
import se.pelrabex.mt.renderer.DrawableFactoryLookup;
import se.pelrabex.mt.renderer.LookAndFeelLookup;
import se.pelrabex.mt.renderer.vector.javascript.raphael.RaphaelTarget;
import se.pelrabex.mt.renderer.vector.javascript.raphael.RaphaelTargetImpl;
import se.pelrabex.mt.renderer.vector.javascript.raphael.RaphaelTargetModelRenderer;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Renders a model as Raphael javascript code, optionally minified.
 */
public class JavascriptModelRenderer
        implements ModelRenderer<PrintWriter> {

    /**
     * Holds the model, the settings and the drawing logic; this class adds only output handling.
     */
    private AbstractModelRenderer<RaphaelTarget> delegate;

    public void setClip(Shape clip) {
    }

    public Shape getClip() {
        return null;
    }

    public JavascriptModelRenderer(DrawableSupport support,
            DrawableFactoryLookup factoryLookup,
            LookAndFeelLookup lafLookup) {
        this.delegate = new RaphaelTargetModelRenderer(support, factoryLookup,
                lafLookup);
    }

    @Override
    public ModelRenderer<PrintWriter> clone() throws CloneNotSupportedException {
        // The copy is built only from the delegate's support and lookups, so attributes, model,
        // layers and other settings applied to this renderer are not carried over.
        return new JavascriptModelRenderer(delegate.getSupport(),
                delegate.getFactoryLookup(), delegate.getLafLookup());
    }

    public void setBackgroundColor(Color backgroundColor) {
        delegate.setBackgroundColor(backgroundColor);
    }

    @Override
    public void setAttribute(String name, Object value) throws
            IllegalArgumentException {
        delegate.setAttribute(name, value);
    }

    @Override
    public Object getAttribute(String name) throws IllegalArgumentException {
        return delegate.getAttribute(name);
    }

    public Dimension getDimension() {
        return delegate.getDimension();
    }

    public void setModel(MTCompleteModel model) {
        delegate.setModel(model);
    }

    public void setColorScheme(MTColorScheme scheme) {
        delegate.setColorScheme(scheme);
    }

    public void setLanguages(Collection<MTLanguage> languages) {
        delegate.setLanguages(languages);
    }

    public void setLayers(Collection<MTCompleteLayer> layers) {
        delegate.setLayers(layers);
    }

    @Override
    public void setDecorators(Collection<ModelDecorator> decorators) {
        delegate.setDecorators(decorators);
    }

    @Override
    public void headlessRender(PrintWriter target, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Insets insets) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void render(PrintWriter writer) {
        // A fresh target for each call, so every render starts from empty output.
        RaphaelTargetImpl rt = new RaphaelTargetImpl();
        delegate.render(rt);

        // The value comes from the delegate through getAttribute; anything other than Boolean.TRUE
        // writes the code unminified.
        if (Boolean.TRUE.equals(getAttribute("minifyJS"))) {
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                rt.serialize(pw);
                // Closing flushes the PrintWriter into the StringWriter before its text is read.
                pw.close();
                String jsCode = sw.toString();
                // Called with empty externs and without advanced optimizations.
                jsCode = new MinifyJS().minify("", jsCode, false);

                FileUtil.copy(new StringReader(jsCode), writer);
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).
                        log(Level.WARNING, "minify-js failed", ex);
                // Any exception from serializing, minifying or copying is logged, and the
                // unminified code is written to the caller's writer instead.
                rt.serialize(writer);
            }
        } else {
            rt.serialize(writer);
        }
    }
}
