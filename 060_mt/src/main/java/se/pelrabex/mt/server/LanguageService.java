/*
 * Declares language management for a repository: reading language headers or full records, saving
 * and removing a language, and working with entry IDs by EntryType. getEntryIDs returns a
 * Set<Long> for one EntryType and repository, and createEntries takes an EntryType, a language ID
 * and a Set<Long>, so the two signatures fit together. Only the writes are marked
 * @TransactionRequired.
 */
package se.pelrabex.mt.server;

import java.util.List;
import java.util.Set;

public interface LanguageService
extends Service
{
	public List<ValueMap> getLanguageHeaders(long repositoryID);
	public List<ValueMap> getLanguages(long repositoryID);
	
	@TransactionRequired
	public long saveLanguage(ValueMap language);
	
	@TransactionRequired
	public void removeLanguage(long languageID);
	
	public Set<Long> getEntryIDs(EntryType entryType, long repositoryID);
	
	@TransactionRequired
	public void createEntries(EntryType entryType, long languageID, Set<Long> entryIDs);
	
	/**
	 * Lists the eleven entry kinds that getEntryIDs and createEntries choose between.
	 */
	public enum EntryType
	{
		MODEL,
		LAYER_TYPE,
		SYMBOL,
		EDGE,
		LABEL_BOUNDS,
		DOCUMENT_TYPE,
		DOCUMENT,
		DESCRIPTION_TYPE,
		DESCRIPTION,
		LIST,
		VARIABLE
	}
	
	public static final class Key
	{
		public static final String ID = "id";
		public static final String UUID = "uuid";
		public static final String TITLE = "title";
		public static final String LOCALE = "locale";
		public static final String ISO = "iso";
		public static final String IS_DEFAULT = "isDefault";
		public static final String SET_AS_DEFAULT = "setAsDefault";
		public static final String REPOSITORY_ID = "repositoryID";
		public static final String HYPHENATION_DICTIONARY = "hyphenationDictionary";
	}
	
}
