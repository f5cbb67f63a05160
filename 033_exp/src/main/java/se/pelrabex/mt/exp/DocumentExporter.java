/*
 * Exports documents. Before serializing a document, it records references to the entities the
 * document depends on: its creator and last modifier, its responsible symbol, its document types,
 * variables named at the start of URL or FILE content, images embedded in managed content, and an
 * image used as its icon. The caller can then export those entities too. The document itself is
 * written by the shared XML writer into the "documents" folder, keyed by UUID.
 */
package se.pelrabex.mt.exp;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;

/**
 * Exporter for document.
 */
public class DocumentExporter extends AbstractExporter<MTDocument> {
	/**
	 * Matches content that starts with a ${variable} reference.
	 */
	private final Pattern ROOT_PATTERN = Pattern.compile("^\\$\\{(.*?)\\}.*");

	public DocumentExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
		super(archive, content, cache, xmlWriter);
	}

	@Override
	void writeEntity(XMLStreamWriter w, MTDocument entity, Set<EntityReference> referenced) throws XMLStreamException {
		// document object with meta data
		referenced.add(new EntityReference(MTUser.class, entity.getCreatedBy().getUserId()));
		// The creator and last modifier are both recorded by user id, so one user may account for
		// both references.
		referenced.add(new EntityReference(MTUser.class, entity.getLastModifiedBy().getUserId()));

		// responsible is referenced as an object
		if (entity.getResponsible() != null) {
			// The responsible entity is recorded under MTSymbol with its UUID.
			referenced.add(new EntityReference(MTSymbol.class, entity.getResponsible().getUUID()));
		}
		
		for (MTDocumentTypeHeader dth : entity.getDocumentTypes()) {
			referenced.add(new EntityReference(MTDocumentType.class, dth.getUUID()));
		}
		

		// handle text content
		if ("URL".equals(entity.getContentSource()) 
				|| "FILE".equals(entity.getContentSource())) {
			// content may or may not be variables.
			for (MTLanguage language : getContent().getLanguages()) {
				String content = entity.getContent(language);
				// The content must begin with a ${...} reference. For example, "${base}/a.pdf"
				// yields the key "base". Because the trailing ".*" is compiled without DOTALL,
				// content with a line break after the variable does not match at all.
				Matcher m = ROOT_PATTERN.matcher(content);
				if (m.matches()) {
					// a variable.
					String key = m.group(1);
					// find variable
					referenced.add(new EntityReference(MTVariable.class, key));
				}
				// not a variable, ignore.
			}
		}
		// managed content may embed images, reference them.
		if ("MANAGED".equals(entity.getContentSource())) {
			for (MTLanguage lang : getContent().getLanguages()) {
				// findImagesInText only returns srcs of the form "mt:image/<uuid>" whose rest
				// parses as a UUID, and its set already drops duplicates within one language's
				// text.
				for (String imageUUID : findImagesInText(entity.getContent(lang))) {
					referenced.add(new EntityReference(MTImage.class, imageUUID));
				}
			}
		}
		if (entity.getIcon() != null) {
			if ("mt".equals(entity.getIcon().getProtocol())) {
				// An icon path "image/abc" splits into ["image", "abc"] and records image "abc". A
				// path such as "/image/abc" splits into three parts (the first one empty), so it
				// is skipped.
				String[] pathComponents = entity.getIcon().getPath().split("/");
				if (pathComponents.length == 2) {
					if ("image".equals(pathComponents[0])) {
						referenced.add(new EntityReference(MTImage.class, pathComponents[1]));
					}
				}
			}
		}
		// Serialization runs only after all references have been gathered. The references are just
		// collected here; exporting them is left to the caller.
		getXmlWriter().writeEntity(w, MTDocument.class, entity);
	}
	
	@Override
	String getFolderName() {
		return "documents";
	}

	@Override
	Class getType() {
		return MTDocument.class;
	}

	@Override
	String getEntityKey(MTDocument entity) {
		return entity.getUUID();
	}
}
