/*
 * Turns each search callback into a call to a function under MT.search in the page's JavaScript,
 * using JSObject.callEval on the window handle it was given.
 */
package se.pelrabex.mt.web.search.applet;

import se.pelrabex.mt.web.search.js.JSObject;

public class ResultCollectorImpl implements ResultCollector {

	private JSObject jsWindow;

	public ResultCollectorImpl(JSObject jsWindow) {
		this.jsWindow = jsWindow;

	}

	public void indexLoaded() {
		jsWindow.callEval("MT.search.indexLoaded");
	}

	public void start() {
		jsWindow.callEval("MT.search.start");
	}

	public void finished() {
		jsWindow.callEval("MT.search.finish");
	}

	/**
	 * Several search threads report matches at the same time, so this is synchronized to send one
	 * script call to the window at a time.
	 */
	public synchronized void match(String type, String subType, String title, String ref, String modelRef) {
		jsWindow.callEval("MT.search.match", new Object[] { type, subType, title, ref, modelRef });
	}

	/**
	 * Only the key reaches the script, as a string argument; the Throwable is not passed on.
	 */
	public void error(String error_code, Throwable context) {
		jsWindow.callEval("MT.search.error", new Object[] { error_code });
	}

}
