/*
 * Runs a case-insensitive title search over a list of XML index URLs. It starts one thread per
 * source, and each thread streams its index through a SAX SearchHandler. The handler reports hits
 * to the shared ResultCollector. All the running threads are kept in one collection, which is also
 * the lock and the wait/notify monitor. When the last thread ends, the collector's finished() is
 * called and waitForSearch wakes up. Only one search can run at a time.
 */
package se.pelrabex.mt.web.search.applet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SearchEngine {

	private ResultCollector result;
	/**
	 * Holds the threads of the current search. A thread is added before it starts and removed when
	 * it ends, so the collection is empty only when no search is running.
	 */
	private final Collection runningSearchThreads = new ArrayList();
	private List sources = new ArrayList();

	public SearchEngine(ResultCollector result) {
		this.result = result;
	}

	public String getEngineName() {
		return "Java applet";
	}

	public void addSource(URL url) {
		sources.add(url);
	}

	public void removeSource(URL url) {
		sources.remove(url);
	}

	public void clearSources() {
		sources.clear();
	}

	/**
	 * With no sources this returns at once, and neither finished() nor any other callback is
	 * called. If any thread from an earlier search is still registered, it throws a
	 * RuntimeException.
	 */
	public void search(String pattern) {
		synchronized (runningSearchThreads) {
			if (sources.isEmpty()) {
				return;
			}
			if (!runningSearchThreads.isEmpty()) {
				// TODO: if there is a running search, and the source list
				// has changed since the start of that search, then create
				// and start yet another search thread with the new sources,
				// rather than throwing a RuntimeException.
				throw new RuntimeException("Search already in progress: abort not yet implemented");
			}
			// Threads are started while the lock is held. A thread that ends quickly blocks in
			// searchThreadFinished until every thread is registered, so finished() cannot fire
			// after only the first source is done.
			for (int i = 0; i < sources.size(); i++) {
				SearchThread thread = new SearchThread(this, result, (URL)sources.get(i), pattern);
				runningSearchThreads.add(thread);
				thread.start();
			}
		}
	}

	/**
	 * The 10-second timeout only limits each wait; the loop rechecks the collection until it is
	 * empty. The notifyAll in searchThreadFinished normally ends each wait sooner.
	 */
	public void waitForSearch() throws InterruptedException {
		synchronized (runningSearchThreads) {
			while (!runningSearchThreads.isEmpty()) {
				runningSearchThreads.wait(10000); // poll every 10 seconds
			}
		}
	}

	// called from SearchThread.run():
	private void searchThreadFinished(SearchThread thread) {
		// finished() is called once per search, by whichever thread is removed last, and while the
		// lock is held.
		synchronized (runningSearchThreads) {
			runningSearchThreads.remove(thread);
			if (runningSearchThreads.isEmpty()) {
				result.finished();
			}
			runningSearchThreads.notifyAll();
		}
	}


	/**
	 * Searches one URL. It opens the stream as gzip if it can, or else as plain data, and parses
	 * it with a SearchHandler. It always reports back to the engine when done, even on failure.
	 */
	private static class SearchThread extends Thread {
		private URL url;
		private String pattern;
		private ResultCollector result;
		private final SearchEngine engine;

		public SearchThread(SearchEngine engine, ResultCollector result, URL url, String pattern) {
			this.engine = engine;
			if (result == null) {
				throw new IllegalArgumentException("ResultCollector can not be null");
			}
			if (url == null) {
				throw new IllegalArgumentException("URL can not be null");
			}
			if (pattern == null) {
				throw new IllegalArgumentException("pattern can not be null");
			}
			this.result = result;
			this.url = url;
			this.pattern = pattern;
		}

		public void run() {
			try {
				InputStream input = null;
				try {
					InputStream raw = null;
					try {
						// For a plain stream, the GZIPInputStream constructor fails on the header,
						// and the catch below reopens the URL without decompression.
						raw = url.openStream();
						input = new BufferedInputStream(new GZIPInputStream(raw));
					} catch (IOException ex) {
						// caught exception is probably
						// java.util.zip.ZipException: Not in GZIP format
						if (raw != null) {
							try {
								raw.close();
							} catch (IOException closeEx) {
								//ignore
							}
						}
						// This opens a second connection, because the first stream has already
						// been read by the gzip header check.
						input = new BufferedInputStream(url.openStream());
					}
					SAXParserFactory factory = SAXParserFactory.newInstance();
					factory.setValidating(false);
					SAXParser saxParser = factory.newSAXParser();
					// Every external entity, such as a DTD, resolves to empty input, so the parser
					// never fetches anything beyond the index URL.
					saxParser.getXMLReader().setEntityResolver(new EntityResolver() {
						public InputSource resolveEntity(String publicId, String systemId)
								throws SAXException, IOException {
							return new InputSource(new StringReader(""));
						}
					});
					saxParser.parse(input, new SearchHandler(result, pattern));
				} finally {
					try {
						// Throwable is caught so that a null input, which happens when opening
						// fails, cannot hide the real exception.
						input.close();
					} catch (Throwable t) {
						//ignore
					}
				}
			} catch (IOException ex) {
				// The error is reported to the collector before the finally block runs, so the
				// page gets error() before finished().
				result.error(ErrorMessages.SEARCH_THREAD_IO_ERROR, ex);
				throw new RuntimeException(ex);
			} catch (SAXException ex) {
				result.error(ErrorMessages.SEARCH_THREAD_XML_ERROR, ex);
				throw new RuntimeException(ex);
			} catch (Throwable th) {
				result.error(ErrorMessages.SEARCH_THREAD_GENERAL_ERROR, th);
				throw new RuntimeException(th);
			} finally {
				// This runs on every path, so the thread is always removed from the engine's
				// collection and a search cannot stay running forever.
				engine.searchThreadFinished(this);
			}
		}
	} // end class SearchThread
}
