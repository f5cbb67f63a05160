/*
 * Writes a settings object out as an XML document and then validates the bytes that were written.
 * createOutput builds a namespace-aware DOM document and a root element named by the root
 * setting's code. It lets the subclass fill that root through createChildren, then serializes the
 * document as pretty-printed UTF-8 into a wrapping stream. That wrapper keeps an in-memory copy of
 * every byte written. When createOutput closes the wrapper, the copy is handed to the subclass's
 * validateOutput.
 */
package se.pelrabex.config.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

import se.pelrabex.config.Setting;

public abstract class XmlConstructor<T> {

	/**
	 * Set at the start of each createOutput call, before createChildren runs, so subclasses can
	 * create nodes with it; it is null until then.
	 */
	protected Document document;

	private final BufferedFilterOutputStream outputStream;
	private final Setting rootSetting;
	private final String nameSpace;

	private static final String XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public XmlConstructor(
		OutputStream outputStream, Setting rootSetting, String nameSpace
	) {
		this.outputStream = new BufferedFilterOutputStream(outputStream);
		this.rootSetting = rootSetting;
		this.nameSpace = nameSpace;
	}


	public void createOutput(T preferences)
		throws IOException {
		DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
		dBF.setNamespaceAware(true);
		try {
			DocumentBuilder builder = dBF.newDocumentBuilder();
			document = builder.newDocument();

			Element root =
				document.createElementNS(nameSpace, rootSetting.getCode());
			// Declares the xsi prefix on the root so it is in scope for the whole document.
			Attr xsi = document.createAttribute("xmlns:xsi");
			xsi.setValue(XMLNS_XSI);
			root.setAttributeNode(xsi);

			// Children are built while the root is still detached; it is appended afterwards as
			// the document element.
			createChildren(preferences, root);

			document.appendChild(root);

			try {
				saveDocument(document, outputStream);
			} finally {
				// if this method aborts the output needs to be closed
				outputStream.close();
			}
		} catch (ParserConfigurationException ex) {
			// A parser configuration failure is only logged: nothing is written and the stream is
			// not closed.
			Logger.getLogger(XmlConstructor.class.getName())
				  .log(Level.SEVERE, null, ex);
		}
	}


	private static void saveDocument(
		Document document, OutputStream outputStream
	) throws IOException {
		try {
			DOMImplementationRegistry registry =
				DOMImplementationRegistry.newInstance();

			DOMImplementationLS impl =
				(DOMImplementationLS) registry.getDOMImplementation("LS");
			LSOutput domOutput = impl.createLSOutput();
			domOutput.setEncoding("UTF-8");
			domOutput.setByteStream(outputStream);

			LSSerializer domWriter = impl.createLSSerializer();
			DOMConfiguration domConfig = domWriter.getDomConfig();
			domConfig.setParameter("format-pretty-print", true);
			domConfig.setParameter("element-content-whitespace", true);
			// Keeps CDATA sections as CDATA instead of merging them into text.
			domConfig.setParameter("cdata-sections", Boolean.TRUE);

			domWriter.write(document, domOutput);
		} catch (Exception ex) {
			// Any failure in the registry lookup or in serialization reaches the caller as an
			// IOException.
			throw new IOException(ex);
		}
	}


	/**
	 * Receives the root element before it is attached to the document.
	 */
	protected abstract void createChildren(T preferences, Element parent);


	protected abstract void validateOutput(InputStream input)
		throws SAXException, ParserConfigurationException, IOException;


	// keeps a copy of everything written so the output can be validated on close
	private class BufferedFilterOutputStream extends FilterOutputStream {

		private final ByteArrayOutputStream bout =
			new ByteArrayOutputStream();


		public BufferedFilterOutputStream(OutputStream out) {
			super(out);
		}


		@Override
		public void flush() throws IOException {
			super.flush();
			bout.flush();
		}


		@Override
		public void write(int b) throws IOException {
			// FilterOutputStream sends array writes through this method one byte at a time, so
			// every byte reaches both the target and the copy.
			super.write(b);
			bout.write(b);
		}


		@Override
		public void close() throws IOException {
			// Validation runs after the target is closed, on the captured bytes; SAX and parser
			// errors are rethrown as IOException.
			super.close();
			byte[] buf = bout.toByteArray();
			bout.close();
			try {
				validateOutput(new ByteArrayInputStream(buf));
			} catch (SAXException|ParserConfigurationException ex) {
				throw new IOException(ex);
			}
		}
	}
}
