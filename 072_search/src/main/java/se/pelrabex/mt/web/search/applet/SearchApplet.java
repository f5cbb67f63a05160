/*
 * Applet that gives page script a search API. Its init step builds the JavaScript window handle,
 * the result collector and the SearchEngine on the event thread. Page script must call init before
 * it uses the other methods. After that, page script adds or removes index sources by path,
 * relative to the page's directory, and starts searches. Results come back to the page through the
 * collector.
 */
package se.pelrabex.mt.web.search.applet;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;

import se.pelrabex.mt.web.search.js.JSObject;

public class SearchApplet extends JApplet implements Runnable {

	private ResultCollector result;
	private SearchEngine engine;
	private JSObject jsWindow;

	/**
	 * invokeAndWait runs run() on the AWT event thread and blocks until it returns, so the engine
	 * exists when init finishes. Any failure is only printed.
	 */
	public void init() {
		try {
			EventQueue.invokeAndWait(this);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public void run() {
		jsWindow = JSObject.getWindow(this);
		engine = new SearchEngine(result = new ResultCollectorImpl(jsWindow));
	}

	public String ping() {
		return "pong";
	}

	public void addSource(String path) throws MalformedURLException {
		String base = getDocumentBase().toExternalForm();
		int idx = base.indexOf("/index.html");
		if (idx == -1)
			idx = base.indexOf("/#");
		if (idx == -1)
			idx = base.lastIndexOf('/');
		base = base.substring(0, idx + 1);
		URL url = new URL(base + path);
		engine.addSource(url);
	}

	/**
	 * Resolves the path the same way as addSource, but a malformed URL is silently ignored.
	 */
	public void removeSource(String path) {
		try {
			String base = getDocumentBase().toExternalForm();
			int idx = base.indexOf("/index.html");
			if (idx == -1)
				idx = base.indexOf("/#");
			if (idx == -1)
				idx = base.lastIndexOf('/');
			base = base.substring(0, idx + 1);
			URL url = new URL(base + path);
			engine.removeSource(url);
		} catch (MalformedURLException ex) {}
	}

	public void clearSources() {
		engine.clearSources();
	}

	public void search(String pattern) {
		engine.search(pattern);
	}

	public String getEngineName() {
		return engine.getEngineName();
	}
}
