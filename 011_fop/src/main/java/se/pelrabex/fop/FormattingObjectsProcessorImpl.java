/*
 * Renders XML to an output stream with Apache FOP. Each processor builds one FopFactory,
 * optionally configured from a user configuration, and each call creates a user agent that the
 * given settings fill in. The source runs through an XSLT stylesheet, or through the identity
 * transform when none is given, and the resulting SAX events reach FOP's handler through
 * AbortableContentHandlerDecorator. An abort raised by that decorator is logged and swallowed, and
 * FOPException is rethrown unchecked as WrappedFOPException. Other failures propagate, while FOP
 * events go to java.util.logging through SysOutEventListener.
 */
package se.pelrabex.fop;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FormattingResults;
import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.fop.FOPOutputFormat;
import se.pelrabex.extensions.fop.FOPSettings;
import se.pelrabex.extensions.fop.FormattingObjectsProcessor;

public class FormattingObjectsProcessorImpl implements FormattingObjectsProcessor {
	private FopFactory fopFactory;

	public FormattingObjectsProcessorImpl(InputSource userConfig) {
		fopFactory = FopFactory.newInstance();
		// Tells FOP to ignore the XML Schema instance namespace, so attributes from that namespace
		// in the input are skipped.
		fopFactory.ignoreNamespace("http://www.w3.org/2001/XMLSchema-instance");
		if (userConfig != null) {
			try {
				DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
				Configuration cfg = cfgBuilder.build(userConfig);
				fopFactory.setUserConfig(cfg);
			} catch (Exception ex) {
				// Any failure to read or apply the configuration surfaces as an unchecked
				// exception from the constructor.
				throw new RuntimeException(ex);
			}
		}
	}

	public FormattingObjectsProcessorImpl() {
		this(null);
	}

	@Override
	public void transform(FOPOutputFormat format, OutputStream out, Source source, Source stylesheet, FOPSettings settings) throws IOException, TransformerException {
		// Never-aborting variant, because the supplier always returns false.
		transform(format, out, source, stylesheet, settings, () -> false);
	}

	@Override
	public void transform(FOPOutputFormat format, OutputStream out, Source source, Source stylesheet, FOPSettings settings, Supplier<Boolean> aborted) throws IOException, TransformerException {
		try {
			// A new user agent per call keeps the settings of one document from carrying over into
			// the next.
			FOUserAgent ua = fopFactory.newFOUserAgent();
			ua.getEventBroadcaster().addEventListener(new SysOutEventListener());
			if (settings != null) {
				if (settings.getAuthor() != null) {
					ua.setAuthor(settings.getAuthor());
				}
				if (settings.getBaseURL() != null) {
					ua.setBaseURL(settings.getBaseURL());
				}
				if (settings.getCreationDate() != null) {
					ua.setCreationDate(settings.getCreationDate());
				}
				if (settings.getCreator() != null) {
					ua.setCreator(settings.getCreator());
				}
				if (settings.getKeywords() != null) {
					ua.setKeywords(settings.getKeywords());
				}
				if (settings.getProducer() != null) {
					ua.setProducer(settings.getProducer());
				}
				if (settings.getSubject() != null) {
					ua.setSubject(settings.getSubject());
				}
				if (settings.getTitle() != null) {
					ua.setTitle(settings.getTitle());
				}
				// A value of -1 marks an unset resolution, and any other value, including 0, is
				// passed on.
				if (settings.getTargetResolution() != -1) {
					ua.setTargetResolution(settings.getTargetResolution());
				}
				if (settings.getURIResolver() != null) {
					ua.setURIResolver(settings.getURIResolver());
				}
			}

			Fop fop;
			try {
				fop = fopFactory.newFop(format.getMimeType(), ua, out);
			} catch (NullPointerException ex) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex1) {
					// Restores the interrupt flag so callers can still see it, and the retry
					// happens anyway.
					Thread.currentThread().interrupt();
				}
				fop = fopFactory.newFop(format.getMimeType(), ua, out);
			}

			// Setup JAXP, identity transformer unless a stylesheet is given
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = null;
			if (stylesheet != null) {
				transformer = factory.newTransformer(stylesheet);
			} else {
				transformer = factory.newTransformer(); // identity
				// transformer
			}

			// Every event the transformer emits passes the abort check before reaching FOP.
			AbortableContentHandlerDecorator ch = new AbortableContentHandlerDecorator(fop.getDefaultHandler(), aborted);
			Result res = new SAXResult(ch);

			// Start XSLT transformation and FOP processing
			transformer.transform(source, res);

			FormattingResults results = fop.getResults();
			results.getPageCount();
		} catch (FOPException ex) {
			throw new WrappedFOPException(ex);
		} catch (Exception ex) {
			Throwable th = ex.getCause();
			// The transformer wraps the SAXException thrown by the decorator, so only the direct
			// cause is inspected. An abort is logged at INFO and the method returns normally.
			if (th instanceof AbortableContentHandlerDecorator.AbortedSAXException) {
				Logger.getLogger(FormattingObjectsProcessorImpl.class.getName()).log(Level.INFO, "User aborted pdf generation");
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Maps FOP event severities to log levels: INFO and WARN are dropped, ERROR is logged as
	 * WARNING and FATAL as SEVERE. Any other severity trips an assertion when assertions are
	 * enabled.
	 */
	public class SysOutEventListener implements EventListener {

		@Override
		public void processEvent(Event event) {
			String msg = EventFormatter.format(event);
			EventSeverity severity = event.getSeverity();
			if (severity == EventSeverity.INFO) {

			} else if (severity == EventSeverity.WARN) {
			} else if (severity == EventSeverity.ERROR) {
				Logger.getLogger(SysOutEventListener.class.getName()).log(Level.WARNING, msg);
			} else if (severity == EventSeverity.FATAL) {
				Logger.getLogger(SysOutEventListener.class.getName()).log(Level.SEVERE, msg);
			} else {
				assert false;
			}
		}
	}
}
