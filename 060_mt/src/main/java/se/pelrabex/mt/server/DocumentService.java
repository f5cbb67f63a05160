package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The interface for services for documents and document types
 * 
 *
 */
public interface DocumentService {
	/**
	 * Interface for constants which use as a key in value maps used to transfer
	 * document and document type data
	 *
	 */
	public final static class Key {
		/** Identification */
		public static final String ID = "id";
		/** UUID */
		public static final String UUID = "uuid";
		/** User can edit header */
		public static final String EDITABLE = "_editable";
		/** Whether the document is copied on publish */
		public static final String COPY_ON_PUBLISH = "copyOnPublish";
		/** From source replicated document */
		public static final String DOCUMENT_SOURCE = "documentSource";
		/** Identification of owner */
		public static final String OWNER = "owner";
		/** Name of owner */
		public static final String OWNER_NAME = "ownerName";
		/** Identification of related group */
		public static final String GROUP = "_group";
		/** Document permissions */
		public static final String PERMISSIONS = "permissions";
		/** Time of the last update */
		public static final String LAST_MODIFIED = "lastModified";
		/** Time when document was created */
		public static final String CREATED = "created";
		/** Override globally defined document creation time stamp */
		public static final String OVERRIDE_CREATED = "overrideCreated";
		/** Identification of identity that performed last updates */
		public static final String LAST_MODIFIED_BY = "lastModifiedBy";
		/** Name of member who performed last updates */
		public static final String LAST_MODIFIED_BY_NAME = "lastModifiedByName";
		/** Identification of identity that created document */
		public static final String CREATED_BY = "createdBy";
		/** Person who takes responsibility for the document */
		public static final String RESPONSIBLE = "responsible";
		/** Names of document types */
		public static final String TYPE_TITLES = "typeTitles";
		/** Language dependent attribute values */
		public static final String LANGUAGE_MAP = "languageMap";
		/** Titles */
		public static final String LANGUAGE_MAP_TITLE = "languageMapTitle";
		/** Document content */
		public static final String LANGUAGE_MAP_CONTENT = "languageMapContent";
		/** Translated content */
		public static final String LANGUAGE_MAP_TRANSLATED = "languageMapTranslated";
		/** Document type added during operation */
		public static final String ADDED_TYPES = "addedTypes";
		/** Document type removed during operation */
		public static final String REMOVED_TYPES = "removedTypes";
		/** Repository identification */
		public static final String REPOSITORY_ID = "repositoryID";

		//EXTENSION DOCUMENT KEYS ONLY
		/** url */
		public static final String HREF = "href";

		// DOCUMENT TYPE KEYS ONLY
		/** Name */
		public static final String NAME = "name";
		/** Document provider name */
		public static final String PROVIDER = "provider";
		/** Flag that determines if document type is leaf */
		public static final String IS_LEAF = "isLeaf";
		/** Flag that determines if document type was just added */
		public static final String IS_NEW = "isNew";
		/** Document type position in collection */
		public static final String POSITION = "position";
		/** Document type icon */
		public static final String ICON = "icon";

		/** Model identification */
		public static final String MODEL_ID = "modelID";
		/** Model UUID */
		public static final String MODEL_UUID = "modelUUID";
		/** Symbol identification */
		public static final String SYMBOL_ID = "symbolID";
		/** Symbol UUID */
		public static final String SYMBOL_UUID = "symbolUUID";

		/** Allow overwrite modified time stamp with specified one */
		public static final String OVERRIDE_LAST_MODIFIED = "updatedLastModified";
		/** Allow overwrite identification of person who modified document */
		public static final String OVERRIDE_LAST_MODIFIED_BY = "updatedLastModifiedBY";

		/** Document properties */
		public static final String PROPERTIES = "properties";

		/** Collection of related document types entrance IDs */
		public static final String DOCUMENT_TYPES = "documentTypes";
		
		/** Indicates if the the symbol has plugin data */
		public static final String HAS_PLUGIN_DATA = "hasPluginData";
		/** Document prefix */
		public static final String PREFIX = "prefix";
		/** Document prefix locked */
		public static final String PREFIX_LOCKED = "prefixLocked";
		/** Document show in panel */
		public static final String SHOW_IN_PANEL = "showInPanel";
	}

	/**
	 * Get document ID for specified document prefix
	 * @param prefix prefix
	 * @param repositoryID repository ID
	 * @return document ID
	 */
	public Long getDocumentByPrefix(final String prefix, final long repositoryID);

	/**
	 * Returns a list IDs of documents containing the provided string
	 * @param searchString search string
	 * @param modelID model identification
	 * @param symbolID symbol identification
	 * @return search result
	 */
	public List<Long> searchDocument(final String searchString, final Long modelID, final Long symbolID);

	/**
	 * Returns a document for the supplied UUID
	 * 
	 * @param repositoryID
	 *            repository identification
	 * @param documentUUID
	 *            document UUID
	 * @see DocumentService.Key
	 * @return document by UUID
	 */
	public ValueMap getDocumentByUUID(long repositoryID, String documentUUID);

	/**
	 * Returns a list of IDs of the documents of a model or it's symbols
	 * @param repositoryID the repository ID
	 * @param modelID the ID of the model
	 * @return IDs
	 */
	public List<Long> getDocumentIDs(long repositoryID,  final Long modelID);

	/**
	 * Returns headers for documents with supplied IDs
	 * @param documentIDs IDs of documents whose headers will be returned
	 * @see DocumentService.Key
	 * @return headers of documents
	 */
	public List<ValueMap> getDocumentHeaders(List<Long> documentIDs);

	/**
	 * Returns headers with contents for documents related to the specified
	 * model in the defined language.
	 * 
	 * @param repositoryID
	 *            repository identification
	 * @param modelID
	 *            the id of the root model
	 * @param language
	 *            the language to retrieve
	 * @param snapshotID
	 *            snapshot identification
	 * @see DocumentService.Key
	 * @return Documents with content
	 */
	public List<ValueMap> getDocumentsWithContent(long repositoryID,
			final long modelID, final String language, final int snapshotID);

	/**
	 * Returns Documents information for documents with supplied IDs
	 * @param documentIDs IDs of documents who's information will be returned
	 * @see DocumentService.Key
	 * @return information about document
	 */
	public List<ValueMap> getDocuments(List<Long> documentIDs);

	/**
	 * Returns matching document IDs for defined search criteria
	 * @param searchTerm term
	 * @param documentIDs IDs from which results will be returned
	 * @param matchWhole whether matches should be whole words
	 * @param caseSensitive whether search terms case sensitive
	 * @return matching IDs
	 */
	public List<Long> getDocumentsByName(final String searchTerm, 
			final Collection<Long> documentIDs, final boolean matchWhole,
			final boolean caseSensitive);

	/**
	 * Returns list of documents for supplied list of UUIDs
	 * @param repositoryID repository identification
	 * @param uuids list of UUIDs
	 * @return list of document headers
	 */
	public List<ValueMap> getDocumentsByUUID(long repositoryID, List<String> uuids);

	/**
	 * Returns a collection of collections of duplicate documents in the
	 * specified repositories
	 * 
	 * @param repositoryID
	 *            repository identification
	 * @param modelID
	 *            model identification
	 * @see DocumentService.Key
	 * @return collection of list of document headers put in collection
	 */
	public List<List<ValueMap>> getAllDuplicateDocuments(long repositoryID, long modelID);

	/**
	 * Returns a collection of collections of duplicate documents in the
	 * specified repositories
	 * 
	 * @param repositoryID
	 *            repository identification
	 * @param modelID
	 *            model identification
	 * @param documentIDs
	 *            document identifications
	 * @see DocumentService.Key
	 * @return collection of list of document headers put in collection
	 */
	public List<List<ValueMap>> getDuplicateDocuments(long repositoryID, long modelID, List<Long> documentIDs);

	/**
	 * Returns extension documents with supplied IDs
	 * @param extensionDocumentIDs IDs of extension documents who's information will be returned
	 * @return information about extension documents
	 */
	public List<ValueMap> getExtensionDocuments(List<Long> extensionDocumentIDs);

	/**
	 * Save values of parameterized extensions document
	 * 
	 * @throws IllegalArgumentException
	 *             if extension documents param is null.
	 * @param extensionDocument
	 *            extension document params
	 * @see DocumentService.Key
	 * @return updated revision number
	 */
	@TransactionRequired
	public long saveExtensionDocument(ValueMap extensionDocument) throws IllegalArgumentException;

	/**
	 * Deletes extension documents with supplied IDs
	 * 
	 * @param extensionDocumentIDs
	 *            IDs of related extension documents
	 */
	@TransactionRequired
	public void removeExtensionDocuments(List<Long> extensionDocumentIDs);

	/**
	 * <b>Release method</b> Saves data of parameterized documents
	 * 
	 * @param newDocument
	 *            document parameters
	 * @see DocumentService.Key
	 * @return save information
	 */
	@TransactionRequired
	public long saveDocument(ValueMap newDocument);

	/**
	 * Deletes documents with supplied IDs
	 * 
	 * @param repositoryID
	 *            repository identification
	 * @param documentIDs
	 *            IDs of related documents
	 */
	@TransactionRequired
	public void removeDocuments(long repositoryID, List<Long> documentIDs);

	/**
	 * Replaces the provided documents with the provided document
	 * 
	 * @param repositoryID
	 *            the ID of the repository where the revisions are created
	 * @param oldDocuments
	 *            the documents being replaced
	 * @param newDocument
	 *            the new document
	 * @throws OutOfDateException
	 *             if a document is old
	 * @throws LockException
	 *             if a document is locked
	 * @return collection of identification of affected components
	 */
	@TransactionRequired
	public Collection<Long> replaceDocuments(long repositoryID, List<Long> oldDocuments, Long newDocument)
			throws OutOfDateException, LockException;
	
	/**
	 * Replaces the provided document type document with the provided one
	 * 
	 * @param repositoryID
	 *            the workspace ID where the document is to be replaced
	 * @param oldDocumentTypes
	 *            the document type documents being replaced
	 * @param newDocumentType
	 *            the new document type document
	 * @throws OutOfDateException
	 *             if a document is old
	 * @throws LockException
	 *             if a document is locked
	 * @return collection of identification of affected components
	 */
	@TransactionRequired
	public Collection<Long> replaceDocumentTypes(long repositoryID, List<Long> oldDocumentTypes, Long newDocumentType)
			throws OutOfDateException, LockException;

	/**
	 * Returns a list of IDs of the models using the supplied document
	 * @param repositoryID the repository ID
	 * @param documentID the document ID
	 * @return the model IDs
	 */
	@TransactionRequired
	public List<Long> getModelsUsingDocument(long repositoryID, long documentID);

	/**
	 * Returns a list of IDs of the symbols using the supplied document
	 * @param repositoryID the repository ID
	 * @param documentID the document ID
	 * @return the symbol IDs
	 */
	@TransactionRequired
	public List<Long> getSymbolsUsingDocument(long repositoryID, long documentID);

	/**
	 * Returns document type VM for supplied UUID
	 * 
	 * @param repositoryID
	 *            repository identification in which document type is stored
	 * @param uuid
	 *            document type UUID
	 * @see DocumentService.Key
	 * @return information about document type
	 */
	public ValueMap getDocumentTypeByUUID(long repositoryID, String uuid);

	/**
	 * Returns a list of IDs of document types
	 * @param repositoryID the repository
	 * @param symbolTypeID the type of symbol to restrain the documents to or null
	 *            for unrestrained document types
	 * @see DocumentService.Key
	 * @return IDs
	 */
	public List<Long> getDocumentTypeIDs(long repositoryID, Long symbolTypeID);

	/** Returns headers for supplied document types
	 * @param documentTypeIDs collection of document type identifications
	 * @see #getDocumentTypes
	 * @return information about document type
	 */
	public List<ValueMap> getDocumentTypeHeaders(List<Long> documentTypeIDs);

	/**
	 * Returns document types for supplied IDs
	 * @param documentTypeIDs collection of document types identifications
	 * @see #getDocumentTypeHeaders
	 * @return information about corresponding document type
	 */
	public List<ValueMap> getDocumentTypes(List<Long> documentTypeIDs);

	/**
	 * Returns headers of document types related to the supplied document
	 * 
	 * @param documentID
	 *            the document ID to get document types headers for
	 * @see DocumentService.Key
	 * @return header information about document type related to document
	 */
	public List<ValueMap> getTypeHeadersForDocument(long documentID);
	
	/**
	 * Returns document types related to the supplied document
	 * @param documentID the document ID to get document types for
	 * @see DocumentService.Key
	 * @return information about document type related to document
	 */
	public List<ValueMap> getTypesForDocument(long documentID);

	/**
	 * Saves data of parameterized document type
	 * 
	 * @param values
	 *            document type values
	 * @see DocumentService.Key
	 * @return save information
	 */
	@TransactionRequired
	public long saveDocumentType(ValueMap values);

	/**
	 * Deletes document types with supplied IDs
	 * 
	 * @param repositoryID
	 *            repository identification
	 * @param documentTypeIDs
	 *            IDs of related document types
	 */
	@TransactionRequired
	public void removeDocumentTypes(long repositoryID, List<Long> documentTypeIDs);
	
	/* 
	 * SELECT SUMMARY methods
	 */
	
	/**
	 * @param symbolIDs the symbol IDs
	 * @return the document IDs for all the symbols keyed by the symbol ID
	 */
	public Map<Long, List<Long>> getDocumentIDsForSymbols(List<Long> symbolIDs);
	
	/**
	 * @param symbolIDs the symbol IDs
	 * @return the extension document IDs for all the symbols keyed by the symbol ID
	 */
	public Map<Long, List<Long>> getExtensionDocumentIDsForSymbols(List<Long> symbolIDs);
}
// end DocumentService
