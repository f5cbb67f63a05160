/*
 * A report field backed by a vertex field provider from an extension. The title, description and
 * icon all come from the provider, and the type ID comes from its provider ID.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.extensions.publish.VertexFieldProvider;

public class VertexExtensionField extends ReportField {

    
    private VertexFieldProvider provider;

    public VertexExtensionField(VertexFieldProvider provider) {
	// For a provider whose ID is "x", the base ID becomes "vertex-field-x".
	super("vertex-field-" + provider.getProviderID(), provider.getStaticTitle());
	this.provider = provider;
    }
    
    public VertexFieldProvider getProvider() {
        return provider;
    }

    
    @Override
    ReportField copyImpl() {
	// The copy shares the same provider instance rather than getting a new one.
	return new VertexExtensionField(provider);
    }

    @Override
    public String getDescription() {
        return provider.getStaticDescription();
    }

    @Override
    public Icon getTinyIcon() {
        return provider.getStaticIcon();
    }

    @Override
    public String getTitle() {
        return provider.getStaticTitle();
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }

}
