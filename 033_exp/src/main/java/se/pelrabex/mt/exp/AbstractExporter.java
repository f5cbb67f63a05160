package se.pelrabex.mt.exp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.xml.RepositoryXMLWriter;
import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Common base class for exporters.
 */
public abstract class AbstractExporter<T>{
	/**
	 * Regex to find images embedded in content.
	 */
	private static final String REGEX_IMG_SRC = "(<img.*?src=\")(.*?)(\".*?/>)";
	
	/**
	 * The archive where to write content.
	 */
	private ExportArchive archive;

	/**
	 * Access to the store for the export.
	 */
	private ExportContent content;
	
	/**
	 * Cache of information.
	 */
	private ExportCache cache;
	
	/**
	 * Helper to create xml and schemas.
	 */
	private RepositoryXMLWriter xmlWriter;

	/**
	 * flag to tell if we wrote anything to the archive.
	 */
	private boolean contentWritten = false;

	/**
	 * Constructor.
	 * @param archive the archive where to write.
	 * @param content the store where we find resources.
	 * @param cache of information.
	 * @param xmlWriter helper to create xml and schemas.
	 */
	public AbstractExporter(ExportArchive archive, ExportContent content, ExportCache cache, RepositoryXMLWriter xmlWriter) {
		// The constructor stores all four collaborators as given. The getters below return these
		// same instances.
		this.archive = archive;
		this.content = content;
		this.cache = cache;
		this.xmlWriter = xmlWriter;
	}

	/**
	 * @return the entity type that we export.
	 */
	abstract Class getType();
	
	/**
	 * Extract a key for an entity.
	 * @param entity to create key for.
	 * @return a key, used both in the archive as name and when matching dependencies.
	 */
	abstract String getEntityKey(T entity);

	/**
	 * @return the name of the folder in the archive.
	 */
	abstract String getFolderName();

	/**
	 * Write the entity to the archive through the xmlWriter.
	 * @param w the writer.
	 * @param entity the entity to write.
	 * @param referenced set of entities that is referenced from the entity we are writing. References should be added to this set.
	 * @throws XMLStreamException
	 */
	abstract void writeEntity(XMLStreamWriter w, T entity, Set<EntityReference> referenced) throws XMLStreamException;

	/**
	 * Used by exporter to write custom data, such as object content.
	 * @param entity the entity to export
	 * @param referenced set of children.
	 */
	void writeCustom(T entity, Set<EntityReference> referenced) {
	}
	
	/**
	 * Create an entity reference from an entity, based on the entity's type.
	 * @param entity from which to create reference.
	 * @return the reference, or null if the type is not supported.
	 */
	EntityReference createEntityReference(Object entity)
	{
		// The first matching instanceof wins. An object implementing several of these interfaces
		// is referenced by the earliest branch.
		if (entity instanceof MTDocumentTypeHeader) {
			return new EntityReference(MTDocumentType.class, ((MTDocumentTypeHeader)entity).getUUID());
		}
		if (entity instanceof MTDocumentHeader) {
			return new EntityReference(MTDocument.class, ((MTDocumentHeader)entity).getUUID());
		}
		if (entity instanceof MTAttributeTypeHeader) {
			return new EntityReference(MTAttributeType.class, ((MTAttributeTypeHeader)entity).getUUID());
		}
		if (entity instanceof MTUserHeader) {
			// Users are keyed by user id rather than UUID, so user exporters must match on the
			// same value.
			return new EntityReference(MTUser.class, ((MTUserHeader)entity).getUserId());
		}
		if (entity instanceof MTVariable) {
			return new EntityReference(MTVariable.class, ((MTVariable)entity).getUUID());
		}
		if (entity instanceof MTSymbolHeader) {
			// Symbol and model headers are referenced under their complete types, which are the
			// keys EntityResources maps to SymbolExporter and ModelExporter.
			return new EntityReference(MTCompleteSymbol.class, ((MTSymbolHeader)entity).getUUID());
		}
		if (entity instanceof MTModelHeader) {
			return new EntityReference(MTCompleteModel.class, ((MTModelHeader)entity).getUUID());
		}
		if (entity instanceof MTImage) {
			return new EntityReference(MTImage.class, ((MTImage)entity).getUUID());
		}
		if (entity instanceof MTLayerTypeHeader) {
			return new EntityReference(MTLayerType.class, ((MTLayerTypeHeader)entity).getUUID());
		}
		if (entity instanceof MTTimestamp) {
			return new EntityReference(MTTimestamp.class, ((MTTimestamp)entity).getUUID());
		}
		if (entity instanceof MTListHeader) {
			return new EntityReference(MTList.class, ((MTListHeader)entity).getUUID());
		}
		// Callers must handle null for any type not listed above.
		return null;
	}

	/**
	 * Access the store and generate an iterator that iterates over all entities (for the type)
	 * that is referenced by this exporter.
	 * @param type type to retrieve entities for.
	 * @param keys to search for.
	 * @return an iterator over the search result.
	 */
	MTIterator getReferencedEntities(Class type, Set<String> keys)
	{
		// The keys are copied into a new list, so later changes to the set do not alter this
		// query.
		return content.getReferencedEntities(type, new ArrayList<String>(keys));
	}
	
	/**
	 * @return the type to use to create schema, allow faking schema type.
	 */
	Class getSchemaType()
	{
		// Override this to write a schema for a different type than the one returned by getType.
		return getType();
	}
	
	/**
	 * Lock an entity.
	 * @param entity to lock entity for.
	 */
	void lockEntity(T entity, MTBulkOperations ops)
	{
		// Only history-enabled entities with a non-null history are locked. Anything else passes
		// through untouched.
		if (entity instanceof MTHistoryEnabled) {
			MTHistory ph = ((MTHistoryEnabled)entity).getHistory();
			if (ph != null) {
				ph.lock(ops);
			}
		}
	}

	/**
	 * Access to the archive.
	 * @return the argument passed in the constructor.
	 */
	ExportArchive getArchive() {
		return archive;
	}

	/**
	 * Access to the content.
	 * @return the argument passed in the constructor.
	 */
	ExportContent getContent() {
		return content;
	}

	/**
	 * Access to the cache.
	 * @return the argument passed in the constructor.
	 */
	ExportCache getCache() {
		return cache;
	}

	/**
	 * Access to the xmlWriter.
	 * @return the argument passed in the constructor.
	 */
	RepositoryXMLWriter getXmlWriter() {
		return xmlWriter;
	}
	
	/**
	 * Start an xml document
	 * @param docName
	 * @return an xml stream writer
	 * @throws IOException 
	 * @throws XMLStreamException 
	 */
	XMLStreamWriter startDocument(String docName) throws XMLStreamException, IOException {
        XMLOutputFactory f = XMLOutputFactory.newFactory();
        // Each document gets its own entry, for example folder "documents" and docName "abc" give
        // "documents/abc.xml". The writer encoding must agree with the declared encoding.
        XMLStreamWriter w = f.createXMLStreamWriter(getArchive().nextEntry(getFolderName() + "/" + docName + ".xml"), "utf-8");
        w.writeStartDocument("utf-8", "1.0");
        return w;
	}
	
	/**
	 * Finish existing xml document 
	 * @throws XMLStreamException 
	 * @throws IOException 
	 */
	void finishDocument(XMLStreamWriter w) throws XMLStreamException, IOException {
		// The end is written and the writer flushed before the entry is closed, so buffered XML
		// reaches the entry.
		w.writeEndDocument();
		w.flush();
		getArchive().closeEntry();
		
		// note that we have written content so that we later 
		// can add schema etc.
		contentWritten = true;
	}
	
	/**
	 * Write schema and any other meta data to zip file.
	 * @throws IOException
	 */
	void exportMetaData() throws IOException {
		// The schema is written at most once per call, as folder/schema.xsd. It is skipped when no
		// document was finished or when the writer has no schema for the type.
		if (contentWritten) {
			String entryName = getFolderName() + "/schema.xsd";
			InputStream in = xmlWriter.getSchema(getSchemaType());
			if (in != null) {
				OutputStream out = getArchive().nextEntry(entryName);
				try {
					FileUtil.copy(in, out);
				}
				finally {
					// Both streams and the entry are closed even if the copy throws.
					out.close();
					in.close();
					getArchive().closeEntry();
				}
			}
		}
	}

	/**
	 * Given a string extract embedded images and return the uuids for all embedded images.
	 * @param s to parse for images.
	 * @return set of image UUIDs.
	 */
	Set<String> findImagesInText(String s) {
		Set<String> uuids = new HashSet<String>();
		if (s != null && !s.isEmpty()) {
			// CASE_INSENSITIVE and DOTALL let tags in any case and spanning line breaks match. The
			// lazy groups keep each tag separate.
			Pattern p = Pattern.compile(REGEX_IMG_SRC, Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
			Matcher m = p.matcher(s);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String src = m.group(2);
				// Only internal sources count. For example,
				// src="mt:image/123e4567-e89b-12d3-a456-426614174000" yields the part after the
				// prefix. External URLs are ignored.
				if (src.startsWith("mt:image/")) {
					String uuid = src.substring("mt:image/".length());
					try {
						// Values that do not parse as a UUID are dropped silently rather than
						// failing the export.
						UUID.fromString(uuid);
						uuids.add(uuid);
					} catch(Exception ex) {
						// not an uuid
					}
				}
			}
			// not that it matters as we are not replacing the group
			m.appendTail(sb);
		}
		// Null or empty input gives an empty set. An image embedded several times appears once.
		return uuids;
	}
}
