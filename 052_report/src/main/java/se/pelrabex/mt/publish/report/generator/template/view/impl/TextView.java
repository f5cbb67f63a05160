/*
 * An immutable leaf view that carries a text string and an optional style map of property names to
 * values.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.Map;

import se.pelrabex.mt.publish.report.generator.template.view.ITextView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;

public class TextView implements ITextView {

    private final String text;

    /**
     * May be null; the one-argument constructor leaves it null.
     */
    private final Map<String, String> style;

    public TextView( final String text ) {
	this( text, null );
    }

    public TextView( final String text, final Map<String, String> style ) {
	super();
	this.text = text;
	this.style = style;
    }

    @Override
    public String getTextContent() {
	return text;
    }

    @Override
    public void render( final IViewRenderer renderer ) throws Exception {
	// Has no children, so enter is followed at once by exit.
	renderer.enter( this );
	renderer.exit( this );
    }

    @Override
    public Map<String, String> getStyle() {
	return style;
    }
}
