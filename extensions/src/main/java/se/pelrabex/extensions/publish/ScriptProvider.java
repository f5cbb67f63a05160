package se.pelrabex.extensions.publish;

/**
 * Adds scripts to a published web site.
 */
public interface ScriptProvider {

    ScriptSources getScriptSources(ContentFilter filter);
}
