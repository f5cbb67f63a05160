/*
 * Builds placeholder documents for references whose document cannot be found. The static document
 * factory creates a new source carrying the given source ID, builds four metadata values through
 * meta, wraps them in a Document and stores that Document in the source, so each source made there
 * holds one document. The listing methods then return that stored document whatever filters,
 * ordering or IDs they receive. The inner metadata types report the enclosing source as their
 * owner.
 */
package se.pelrabex.mt.store;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataGroup;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.tools.URLS;

/**
 * Document source to use when a document that does not exist is referenced.
 */
public class UnknownDocumentSource implements DocumentSource{
	
	private final String id;
	
	private final MetaDataType.TextMetaDataType titleType;
	private final MetaDataType.TextMetaDataType sourceType;
	private final MetaDataType.ImageMetaDataType iconType;
	private final MetaDataType.TextMetaDataType idType;
	
	/**
	 * Filled only by setDocument; document() adds one entry to each source it creates.
	 */
	private final List<Document> documents;
	
	private UnknownDocumentSource(String id){
		this.titleType = new TitleType();
		this.sourceType = new SourceType();
		this.iconType = new IconType();
		this.idType = new IDType();
		
		this.documents = new ArrayList<>();
		this.id = id;
	}
	
	/**
	 * Returns a Document for documents not present in the current project.
	 * 
	 * @param documentSourceID the document source ID.
	 * @param customTitle the title of the source, or null to use a default
	 *					  title.
	 * @param documentID the document ID.
	 * @return a Document.
	 */
	public static Document document(String documentSourceID, String customTitle, String documentID){
		UnknownDocumentSource source = new UnknownDocumentSource(documentSourceID);
		// A null customTitle is replaced by localized not-found text from the Strings bundle, so
		// the source metadata value gets a bundle text instead of null.
		customTitle = customTitle == null ? 
						ResourceBundle.getBundle("Strings").getString(
                            "UnknownDocumentSource.documentNotFoundUnknownSource") :
						customTitle;
		Document document = Document.createExisting(
						source, 
						documentID, 
						source.meta(documentID, customTitle));
		// createExisting takes the source as an argument, so the document can only be stored after
		// it is built; without this step getDocumentIDs and getDocuments would return empty lists.
		source.setDocument(document);
		return document;
	}
	
	private void setDocument(Document document){
		this.documents.add(document);
	}
	
	/**
	 * Return the meta data of this document.
	 * 
	 * @param documentSourceID the document ID
	 * @param customTitle the title of the source.
	 * @return a Collection of MetaData.
	 */
	private Collection<MetaData> meta(String documentSourceID, String customTitle){
        
		// The title value is always this localized text; customTitle fills the source value, and
		// the documentSourceID parameter receives the document ID passed from document() and fills
		// the ID value.
		String title = ResourceBundle.getBundle("Strings").getString(
                "UnknownDocumentSource.documentNotFoundDocumentTitle");

		// the casts make the list a list of MetaData
		return Arrays.asList(
			(MetaData) new MetaData.TextValue(titleType, title),
			(MetaData) new MetaData.ImageValue(iconType, URLS.createURL("icon:t16/question.png")), 
			(MetaData) new MetaData.TextValue(sourceType, customTitle),
			(MetaData) new MetaData.TextValue(idType, documentSourceID)
		);
	}
	
	@Override
	public String getID(){
		return this.id;
	}
    
	@Override
	public String getTitle() {
        return "Unknown source";
	}
	
	public URL getIcon() {
		return URLS.createURL("icon:t24/question.png");
	}
    
	@Override
	public List<DocumentFilterType> getFilterTypes() {
		// A fresh empty list on each call, so no filter types are offered.
		return new ArrayList<>();
	}
	
	public List<MetaDataGroup> getMetaDataGroups(Document document) {
        final String groupName = ResourceBundle.getBundle("Strings").getString(
            "UnknownDocumentSource.documentNotFoundGroupName");
		// The default group shows only the source and ID values; title and icon are left out of
		// it.
		final MetaDataGroup info = MetaDataGroup
				.createGroup("", URLS.createURL("icon:t24/document_information.png"))
				.addMetaDataTypes(List.of(sourceType, idType))
				.setTitle(groupName)
				.setDefaultGroup(true);
		return List.of(info);
	}

	@Override
	public List<MetaDataType<? extends MetaData<?>>> getMetaDataTypes() {
		// Same four types, in the same order, as the values built in meta.
		return Arrays.asList(titleType, iconType, sourceType, idType);
	}

	/**
	 * Always false for any document given.
	 */
	public boolean isReachable(Document document) {
		return false;
	}
	
	@Override
	public List<String> getDocumentIDs(
			Collection<DocumentFilter> filters, 
			MetaDataType orderBy, 
			boolean ascending) {
		// Ignores filters, orderBy and ascending; a document whose ID Optional is empty is listed
		// as an empty string.
		return documents.stream().map((d) -> d.getID().orElse("")).collect(Collectors.toList());
	}

	@Override
	public List<Document> getDocuments(
			List<String> ids, 
			Collection<? extends MetaDataType<?>> columns) {
		// Ignores ids and columns and returns a new list, so callers can change it without
		// touching this source's own list.
		return new ArrayList<>(this.documents);
	}

	/*
	 * There is no editor for this source.
	 */
	public JComponent getEditorComponent(Consumer<String> consumer, String lastSavedSettings) {
		return null;
	}

	public void initialize(String previousSettings) {}

	public void update(String lastSavedSettings) {}
	
    /**
     * The unrelated DocumentSource instances are here all equal...
     */
	@Override
	public boolean equals(Object object) {
		// Any two UnknownDocumentSource instances are equal regardless of their id, because only
		// the runtime class is compared.
		return object != null && object.getClass() == UnknownDocumentSource.class;
	}
	
	@Override
	public int hashCode() {
		// Every instance returns the same class hash, which keeps hashCode consistent with the
		// class-only equals.
		return UnknownDocumentSource.class.hashCode();
	}
	
	private class TitleType implements MetaDataType.TextMetaDataType {

		public DocumentSource getDocumentSource() {
			// Returning the enclosing instance ties each metadata type to the source whose meta
			// built values with it.
			return UnknownDocumentSource.this;
		}

		@Override
		public String getID() {
			return "mt.unknown.title";
		}

		public String getTitle() {
			return "Title";
		}

		public Class<MetaData.TextValue> getDataType() {
			return MetaData.TextValue.class;
		}

		public MetaDataType.ColumnType getColumnType() {
			// Title and icon types use ColumnType.TITLE, while the source and ID types use NONE.
			return MetaDataType.ColumnType.TITLE;
		}
		
	}
    
	private class SourceType implements MetaDataType.TextMetaDataType {
		
		public DocumentSource getDocumentSource() {
			return UnknownDocumentSource.this;
		}

		@Override
		public String getID() {
			return "mt.unknown.source";
		}

		public String getTitle() {
            return ResourceBundle.getBundle("Strings").getString(
                "UnknownDocumentSource.documentNotFoundSource");
		}

		public Class<MetaData.TextValue> getDataType() {
			return MetaData.TextValue.class;
		}

		public MetaDataType.ColumnType getColumnType() {
			return MetaDataType.ColumnType.NONE;
		}	
	}
	
	private class IDType implements MetaDataType.TextMetaDataType {
		
		public DocumentSource getDocumentSource() {
			return UnknownDocumentSource.this;
		}

		@Override
		public String getID() {
			return "mt.unknown.id";
		}

		public String getTitle() {
            return ResourceBundle.getBundle("Strings").getString(
                "UnknownDocumentSource.documentNotFoundID");
		}

		public Class<MetaData.TextValue> getDataType() {
			return MetaData.TextValue.class;
		}

		public MetaDataType.ColumnType getColumnType() {
			return MetaDataType.ColumnType.NONE;
		}
	}
	
	private class IconType implements MetaDataType.ImageMetaDataType {

		public DocumentSource getDocumentSource() {
			return UnknownDocumentSource.this;
		}
		
		@Override
		public String getID() {
			return "mt.unknown.icon";
		}

		public String getTitle() {
			return "Icon";
		}

		public Class<MetaData.ImageValue> getDataType() {
			return MetaData.ImageValue.class;
		}

		public MetaDataType.ColumnType getColumnType() {
			return MetaDataType.ColumnType.TITLE;
		}
		
	}
}
