package se.pelrabex.extensions.publish;

/**
 * Adds files to a published web site.
 */
public interface WebResourceProvider {

    WebResources getResources(ContentFilter filter);
}
