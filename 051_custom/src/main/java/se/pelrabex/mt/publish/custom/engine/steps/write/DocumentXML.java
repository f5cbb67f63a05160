/*
 * Turns one document into XML through a StAX writer: a root "document" element with source, id and
 * optional prefix attributes, followed by child elements for titles, dates, authors, icon, flags,
 * per-language content, types and properties. emit writes a complete standalone XML document.
 * emitHeader writes a shorter "document" element into a writer the caller has already opened. Most
 * values come through DocumentBridge.asMTDocument, and when that Optional is empty, text falls
 * back to "-" and flags to false. The shared ImageUtil is locked around each use, so one instance
 * can serve several threads, and every multilingual element repeats once per language in the
 * collection's iteration order.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.tools.text.StringUtil;

public class DocumentXML {
	
	/**
	 * Iterated by every multilingual element, so the order of this collection fixes the order of
	 * the "language" children in titles, content and types.
	 */
	private Collection<MTLanguage> languages;
	private ImageUtil imageUtil;
	/**
	 * Directory name handed to CopyDocumentsStep when building hrefs for FILE documents copied on
	 * publish; stays "documents" unless setCopiedDocsTarget replaces it.
	 */
	private String copiedDocumentsTarget = "documents";
	private Context context;
	/**
	 * When true, emitTitle puts the document prefix and a space before each language's title; the
	 * root "prefix" attribute is written whatever this flag holds.
	 */
	private boolean usePrefix;
	
	/**
	 * Relative URL given to ImageUtil.convertHTML when rewriting MANAGED HTML content.
	 */
	private final String targetRelURL;
	
	public DocumentXML(Context context, String targetRelURL, ImageUtil imageUtil, Collection<MTLanguage> languages){
		this.context = context;
		this.targetRelURL = targetRelURL;
		this.imageUtil = imageUtil;
		this.languages = languages;
	}
	
	public void setUsePrefix(boolean usePrefix){
		this.usePrefix = usePrefix;
	}
	
	public void setCopiedDocsTarget(String target){
		this.copiedDocumentsTarget  = target;
	}
	
	/**
	 * Starts with an XML declaration (UTF-8, 1.0) and binds the "xi" prefix to the XInclude
	 * namespace on the root, so the writer must be fresh. The sequence of emit calls below is the
	 * child element order in the output. MTAccessException can only come from emitTypes.
	 */
	public void emit(XMLStreamWriter writer, Document document) throws XMLStreamException, MTAccessException {
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("document");
		writer.writeNamespace("xi", "http://www.w3.org/2001/XInclude");
		writer.writeAttribute("source", document.getGlobalID().getSource());
		writer.writeAttribute("id", document.getGlobalID().getXMLSafeId());
		String prefix = DocumentBridge.asMTDocument(document).map(MTDocumentHeader::getPrefix).orElse(null);
		// A missing or blank prefix leaves the attribute out entirely instead of writing an empty
		// value.
		if(prefix != null && !prefix.isBlank()) {
			writer.writeAttribute("prefix", prefix);
		}
		emitTitle(writer, document);
		emitCreationDate(writer, document);
		emitCreatedBy(writer, document);
		emitLastModifiedDate(writer, document);
		emitLastModifiedBy(writer, document);
		emitApplication(writer, document);
		emitIcon(writer, document);
		emitShowInPanel(writer, document);
		emitCopyOnPublish(writer, document);
		emitContentSource(writer, document);
		emitContent(writer, document);
		emitTypes(writer, document);
		emitProperties(writer, document);
		writer.writeEndElement();
		writer.writeEndDocument();
	}

	/**
	 * Writes no XML declaration and no namespace, so the caller must already have started a
	 * document or parent element. It writes owner and last-modifier names as plain strings instead
	 * of createdBy/lastModifiedBy with icons, and it leaves out copy-on-publish, types and
	 * properties.
	 */
	public void emitHeader(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("document");
		writer.writeAttribute("source", document.getGlobalID().getSource());
		writer.writeAttribute("id", document.getGlobalID().getXMLSafeId());
		String prefix = DocumentBridge.asMTDocument(document).map(MTDocumentHeader::getPrefix).orElse(null);
		if(prefix != null && !prefix.isBlank()) {
			writer.writeAttribute("prefix", prefix);
		}
		emitTitle(writer, document);
		emitContentSource(writer, document);
		emitContent(writer, document);
		emitCreationDate(writer, document);
		emitOwnerName(writer, document);
		emitLastModifiedDate(writer, document);
		emitLastModifiedByName(writer, document);
		emitApplication(writer, document);
		emitIcon(writer, document);
		emitShowInPanel(writer, document);
		writer.writeEndElement();
	}

	private void emitApplication(XMLStreamWriter writer, Document document) throws XMLStreamException {
		boolean isApplication = false;
		if(document.getIcon() != null) {
			// Only an exact match of the icon's external form against one of these two icon
			// strings makes the flag true; a null icon gives false.
			isApplication = "icon:16/application.png".equals(document.getIcon().toExternalForm());
			isApplication = isApplication || "icon:16/ifs.png".equals(document.getIcon().toExternalForm());
		}
		writer.writeStartElement("isApplication");
		writer.writeCharacters(Boolean.toString(isApplication));
		writer.writeEndElement();
	}

	private void emitIcon(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("icon");
		// ImageUtil is shared by all worker threads of DocumentsStep, which also locks this same
		// instance before writing images and icons.
		synchronized(imageUtil){
			writer.writeCharacters(imageUtil.generateIconName(document.getIcon()));
		}
		writer.writeEndElement();
	}
	
	private void emitCopyOnPublish(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("isCopyOnPublish");
		boolean copyOnPublish = DocumentBridge.asMTDocument(document).map(MTDocumentHeader::isCopyOnPublish).orElse(false);
		writer.writeCharacters(Boolean.toString(copyOnPublish));
		writer.writeEndElement();
	}

	/**
	 * For each language, the content source chooses the transform. MANAGED: the HTML is rewritten
	 * by ImageUtil against targetRelURL and cut down to the inside of the body. FILE with
	 * copy-on-publish: the content is replaced by an href from CopyDocumentsStep. Any other case:
	 * environment variables are substituted.
	 */
	private void emitContent(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("content");
		for(MTLanguage language : languages){
			writer.writeStartElement("language");
			writer.writeAttribute("lang", language.getTitle());
			writer.writeAttribute("id", language.getUUID());
			String content = DocumentBridge.getContent(document, language);
			if("MANAGED".equals(DocumentBridge.getContentSource(document))){
				// Lock held across convertHTML because that call runs on the shared ImageUtil.
				synchronized(imageUtil){
					content = retainBody(imageUtil.convertHTML(targetRelURL, content));
				}
			}else if("FILE".equals(DocumentBridge.getContentSource(document))) {
				boolean copyOnPublish = DocumentBridge.asMTDocument(document).map(MTDocumentHeader::isCopyOnPublish).orElse(false);
				if(copyOnPublish) {
					content = CopyDocumentsStep.generateCopyOnPublishHref(context, copiedDocumentsTarget, document, language);
				}else {
					content = context.substituteEnviromentVariables(content);
				}
			}else{
				content = context.substituteEnviromentVariables(content);
			}
			writer.writeCharacters(content);
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	/**
	 * Returns the text between the first "<body>" and the first "</body>", so
	 * "<html><body>x</body></html>" gives "x". If either tag is missing, or the close tag comes
	 * first, the input is returned unchanged. Only the exact lowercase "<body>" with no attributes
	 * is matched.
	 */
	private String retainBody(String html) {
		int idx1 = html.indexOf("<body>");
		int idx2 = html.indexOf("</body>");
		if(idx1 >= 0 && idx2 > idx1) {
			return  html.substring(idx1 + "<body>".length(), idx2);
		}
		return html;
	}

	private void emitContentSource(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("contentSource");
		writer.writeCharacters(DocumentBridge.getContentSource(document));
		writer.writeEndElement();
	}

	private void emitTitle(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("title");
		String docPrefix = DocumentBridge.asMTDocument(document).map(MTDocumentHeader::getPrefix).orElse(null);
		String prefix = "";
		// With usePrefix set, prefix "A1" and title "Pump" give the text "A1 Pump"; otherwise the
		// title is written as is.
		if(docPrefix != null && usePrefix) {
			prefix = docPrefix + " ";
		}
		for(MTLanguage language : languages){
			writer.writeStartElement("language");
			writer.writeAttribute("lang", language.getTitle());
			writer.writeAttribute("id", language.getUUID());
			// The default language's element carries no "translated" attribute; every other
			// language gets true or false from DocumentBridge.isTranslated.
			if(!language.isDefaultLanguage()){
				writer.writeAttribute("translated", Boolean.toString(DocumentBridge.isTranslated(document, language)));
			}
			writer.writeCharacters(prefix + DocumentBridge.getTitle(document, language));
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	/**
	 * MT documents list their type headers with a localized title per language. Otherwise the
	 * bridge's id-to-title map supplies a single title, repeated unchanged under every language.
	 * Non-MT documents still get an empty or filled "types" element, never none.
	 */
	private void emitTypes(XMLStreamWriter writer, Document document) throws XMLStreamException, MTAccessException {
		writer.writeStartElement("types");
		Optional<MTDocument> mtDoc = DocumentBridge.asMTDocument(document);
		if(mtDoc.isPresent()) {
			for(MTDocumentTypeHeader type : mtDoc.get().getDocumentTypes()){
				writer.writeStartElement("type");
				writer.writeAttribute("id", type.getUUID());
				writer.writeStartElement("title");
				for(MTLanguage language : languages){
					writer.writeStartElement("language");
					writer.writeAttribute("lang", language.getTitle());
					writer.writeAttribute("id", language.getUUID());
					writer.writeCharacters(type.getTitle(language));
					writer.writeEndElement();
				}
				writer.writeEndElement();
				writer.writeEndElement();
			}
		}else {
			for(Map.Entry<String, String> entry : DocumentBridge.getDocumentTypes(document).entrySet()){
				writer.writeStartElement("type");
				writer.writeAttribute("id", entry.getKey());
				writer.writeStartElement("title");
				for(MTLanguage language : languages){
					writer.writeStartElement("language");
					writer.writeAttribute("lang", language.getTitle());
					writer.writeAttribute("id", language.getUUID());
					writer.writeCharacters(entry.getValue());
					writer.writeEndElement();
				}
				writer.writeEndElement();
				writer.writeEndElement();
			}
		}
		writer.writeEndElement();
	}

	private void emitCreationDate(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("creationDate");
		// Dates are formatted by StringUtil.dateTime; documents with no MT view get "-".
		writer.writeCharacters(DocumentBridge.asMTDocument(document).
				map(doc -> StringUtil.dateTime(doc.getCreated())).orElse("-"));
		writer.writeEndElement();
	}

	private void emitCreatedBy(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("createdBy");
		writer.writeStartElement("name");
		writer.writeCharacters(DocumentBridge.asMTDocument(document).map(doc -> doc.getCreatedBy().getFullName()).orElse("-"));
		writer.writeEndElement();
		writer.writeStartElement("icon");
		// The icon text is the same fixed string for every document.
		writer.writeCharacters("icon:16/user.png");
		writer.writeEndElement();
		writer.writeEndElement();
	}

	private void emitLastModifiedDate(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("lastModifiedDate");
		writer.writeCharacters(DocumentBridge.asMTDocument(document).
				map(doc -> StringUtil.dateTime(doc.getLastModified())).orElse("-"));
		writer.writeEndElement();
	}

	private void emitLastModifiedBy(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("lastModifiedBy");
		writer.writeStartElement("name");
		writer.writeCharacters(DocumentBridge.asMTDocument(document).
				map(doc -> doc.getLastModifiedBy().getFullName()).orElse("-"));
		writer.writeEndElement();
		writer.writeStartElement("icon");
		writer.writeCharacters("icon:16/user.png");
		writer.writeEndElement();
		writer.writeEndElement();
	}

	private void emitOwnerName(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("owner");
		writer.writeStartElement("name");
		writer.writeCharacters(DocumentBridge.asMTDocument(document).map(doc -> doc.getOwnerName()).orElse("-"));
		writer.writeEndElement();
		writer.writeEndElement();
	}

	private void emitLastModifiedByName(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("lastModifiedBy");
		writer.writeStartElement("name");
		writer.writeCharacters(DocumentBridge.asMTDocument(document).map(doc -> doc.getLastModifiedByName()).orElse("-"));
		writer.writeEndElement();
		writer.writeEndElement();
	}
	
	/**
	 * Properties are grouped by provider; each "property" element carries provider and name
	 * attributes with the value as text, and a non-MT document yields an empty "properties"
	 * element.
	 */
	private void emitProperties(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("properties");
		Optional<MTDocument> mtDoc = DocumentBridge.asMTDocument(document);
		if(mtDoc.isPresent()) {
			for(String provider : mtDoc.get().getPropertyProviders()){
				for(String name : mtDoc.get().getPropertyKeys(provider)) {
					writer.writeStartElement("property");
					writer.writeAttribute("provider", provider);
					writer.writeAttribute("name", name);
					writer.writeCharacters(mtDoc.get().getProperty(provider, name));
					writer.writeEndElement();
				}
			}
		}
		writer.writeEndElement();
	}

	private void emitShowInPanel(XMLStreamWriter writer, Document document) throws XMLStreamException {
		writer.writeStartElement("showInPanel");
		writer.writeCharacters(Boolean.toString(DocumentBridge.asMTDocument(document).
				map(MTDocumentHeader::isShowInPanel).orElse(false)));
		writer.writeEndElement();
	}
	
}
