/*
 * Callbacks a search reports through: start and finish events, index loading, one match call per
 * hit, and errors keyed by an ErrorMessages constant.
 */
package se.pelrabex.mt.web.search.applet;

public interface ResultCollector {

	public void start();
	public void indexLoaded();
	public void match(String type, String subType, String title, String ref, String modelRef);
	public void error(String error_message_key, Throwable context);
	public void finished();
}
