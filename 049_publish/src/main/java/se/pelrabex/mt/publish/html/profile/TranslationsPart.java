/*
 * Holds the HTML profile's translation table, a map from text key to one string per profile
 * language, and rebuilds it in load from layered sources: the default profile document, document
 * service names, field provider titles, list provider texts, edge type names and finally the saved
 * profile document. A later put replaces an earlier one under the same key, so the saved profile
 * wins, while any language it lacks inherits the text already built for that key. save writes
 * every entry back as key and translation elements. Edits go through setTranslation,
 * addTranslation and renameKey, which tell Observable listeners, and the key lists split the table
 * into sorted relation and generated views.
 */
package se.pelrabex.mt.publish.html.profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;

/**
 * Observable so editors can react to table changes; each mutator below calls the overridden
 * notifyObservers, which sets the changed flag first.
 */
public class TranslationsPart extends Observable implements ProfilePart {

	private final HTMLProfile htmlProfile;

	/**
	 * Keyed by translation key; each Translation holds texts only for the languages the profile
	 * had when that entry was built.
	 */
	private Map<String, Translation> entries = new HashMap<String, Translation>();

	public TranslationsPart(final HTMLProfile htmlProfile) {
		this.htmlProfile = htmlProfile;
	}

	@Override
	public void load(final PublishProfile mtProfile, final Document doc, final Document defaultProfile) {
		// Starting from an empty map means a reload drops keys that no source provides any more.
		this.entries.clear();

		// Load the built-in defaults
		this.load(defaultProfile);

		// Now we add the document services
		for (final DocumentService svc : this.htmlProfile.getContext().getDocumentServices()) {
			// A document service's name is both its key and its default text in every language;
			// ExtensionDocumentField uses the same name as its title.
			final String serviceName = svc.getServiceName();
			this.entries.put(serviceName, new Translation(serviceName, serviceName));
		}

		// Now we add the Vertex field providers that have no settings
		for (final VertexFieldProvider provider : this.htmlProfile.getContext().getVertexFieldProviders()) {
			final String providerID = provider.getProviderID();
			// Only vertex providers without settings get a fixed key here.
			if (!provider.hasSettings()) {
				this.entries.put(providerID, new Translation(providerID, provider.getStaticTitle()));
			}
		}

		// Now we add the Model field providers that have settings
		for (final ModelFieldProvider provider : this.htmlProfile.getContext().getModelFieldProviders()) {
			final String providerID = provider.getProviderID();
			// For model providers the rule is the reverse: only those with settings are added.
			if (provider.hasSettings()) {
				this.entries.put(providerID, new Translation(providerID, provider.getStaticTitle()));
			}
		}

		// Now we load the translation keys managed by the ListProvider
		this.htmlProfile.getContext().getListProvider().getTranslations().forEach((key, value) -> {
			this.entries.put(key, new Translation(key, value));
		});

		// Now, we will load the forward and reverse names of the relation (edge) types
		final Locale english = new Locale("en", "US");
		final Locale swedish = new Locale("sv", "SE");
		for (final ModelExtension ext : this.htmlProfile.getContext().getModelExtensions()) {
			for (final EdgeType et : ext.getEdgeTypes()) {
				String id = et.getID();
				String eng = et.getForwardName(english);
				String swe = et.getForwardName(swedish);
				this.entries.put(id, new Translation(id, eng, swe));
				// A reverse key, the id plus _REV, is added only for edge types with no separate
				// reverse type; getRelationKeys repeats this rule, so both must change together.
				if (et.getReverseType() == null) {
					id = et.getID() + "_REV";
					eng = et.getReverseName(english);
					swe = et.getReverseName(swedish);
					this.entries.put(id, new Translation(id, eng, swe));
				}
			}
		}

		// Loaded last so saved texts override the generated ones; each entry read here falls back
		// to the existing entry for its key for any language it lacks.
		this.load(doc);
	}

	@Override
	public void save(final MutablePublishProfile mtProfile, final Document doc) {
		// Appends a fresh translations element under the root; entries come out in HashMap order,
		// which is unspecified, and load reads them back by key.
		final Element root = doc.getDocumentElement();

		final Element translations = doc.createElement("translations");
		root.appendChild(translations);
		for (final Translation translation : this.entries.values()) {
			final Element entry = doc.createElement("entry");
			translations.appendChild(entry);
			translation.save(doc, entry);
		}
	}

	public List<MTLanguage> getLanguages() {
		return this.htmlProfile.getLanguages();
	}

	/**
	 * Resolves the key for the store's current language, checking each link of the chain first so
	 * a missing context, store or language fails with a named IllegalStateException rather than a
	 * NullPointerException.
	 */
	public String getTranslation(final String key) {
		if (this.htmlProfile == null) {
			throw new IllegalStateException("This object has not been constructed yet, stop being worthless with threading");
		}
		if (this.htmlProfile.getContext() == null) {
			throw new IllegalStateException("The TranslationPart's HTMLProfile has no Context.");
		}
		if (this.htmlProfile.getContext().getStore() == null) {
			throw new IllegalStateException("The TranslationPart's HTMLProfile's Context has no MTStore.");
		}
		if (this.htmlProfile.getContext().getStore().getCurrentLanguage() == null) {
			throw new IllegalStateException("The TranslationPart's current MTStore has no current language.");
		}
		return this.getTranslation(key, this.htmlProfile.getContext().getStore().getCurrentLanguage());
	}

	/**
	 * An unknown key is logged and shown as ---; a known key with no text for this language gives
	 * null, since a Translation holds only the languages present when it was built.
	 */
	public String getTranslation(final String key, final MTLanguage language) {
		final Translation tr = this.entries.get(key);
		if (tr == null) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Missing translation key: " + key);
			return "---";
		} else {
			return tr.getTranslation(language);
		}
	}

	/**
	 * The key must already be in the table; only the one language's text changes.
	 */
	public void setTranslation(final String key, final MTLanguage language, final String translation) {
		this.entries.get(key).setTranslation(language, translation);
		this.notifyObservers();
	}

	/**
	 * Replaces any existing entry under the key, with the same text in every current language.
	 */
	public void addTranslation(final String key, final String defaultText) {
		this.entries.put(key, new Translation(key, defaultText));
		this.notifyObservers();
	}

	public boolean hasKey(final String key) {
		return this.entries.containsKey(key);
	}

	/**
	 * Fails when newKey is taken, which includes renaming a key to itself; an unknown oldKey
	 * changes nothing and notifies no one.
	 */
	public void renameKey(final String oldKey, final String newKey) {
		if (this.hasKey(newKey)) {
			throw new IllegalStateException("There is already an entry for key: " + newKey);
		}

		final Translation t = this.entries.remove(oldKey);
		if (t != null) {
			this.entries.put(newKey, t);
			this.notifyObservers();
		}
	}

	/**
	 * Builds the edge-type keys the same way load does, keeps those present in the table and sorts
	 * them by current-language text ignoring case, so the store must have a current language.
	 */
	public List<String> getRelationKeys() {
		final Set<String> ids = new HashSet<>();
		for (final ModelExtension ext : this.htmlProfile.getContext().getModelExtensions()) {
			for (final EdgeType et : ext.getEdgeTypes()) {
				ids.add(et.getID());
				if (et.getReverseType() == null) {
					ids.add(et.getID() + "_REV");
				}
			}
		}

		final List<String> result = new ArrayList<>();
		for (final String key : this.entries.keySet()) {
			if (ids.contains(key)) {
				result.add(key);
			}
		}
		Collections.sort(result, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// A null text, from a language the entry lacks, sorts as an empty string.
				o1 = Objects.toString(TranslationsPart.this.getTranslation(o1), "");
				o2 = Objects.toString(TranslationsPart.this.getTranslation(o2), "");
				return o1.compareToIgnoreCase(o2);
			}
		});
		return result;
	}

	/**
	 * Everything that is neither a relation key, a heading key nor NEW_KEY, sorted like
	 * getRelationKeys; relationKeys is a list, so each check scans it.
	 */
	public List<String> getGeneratedKeys() {
		final List<String> result = new ArrayList<>();
		final List<String> relationKeys = this.getRelationKeys();
		for (final String key : this.entries.keySet()) {
			if (!relationKeys.contains(key) && !HEADING_KEYS.contains(key) && !TranslationsPart.NEW_KEY.equals(key)) {
				result.add(key);
			}
		}
		Collections.sort(result, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				o1 = Objects.toString(TranslationsPart.this.getTranslation(o1), "");
				o2 = Objects.toString(TranslationsPart.this.getTranslation(o2), "");
				return o1.compareToIgnoreCase(o2);
			}
		});
		return result;
	}

	/**
	 * Tries string0, string1 and so on and returns the first key not in the table; with string0
	 * and string1 taken it returns string2. The key is not reserved, so calling again before
	 * adding it returns the same key.
	 */
	public String generateUniqueKey() {
		String id;
		int i = 0;
		do {
			id = "string" + i++;
		} while (this.entries.containsKey(id));
		return id;
	}

	/**
	 * Observable.notifyObservers does nothing unless the changed flag is set, so setting it here
	 * makes every call announce a change.
	 */
	@Override
	public void notifyObservers() {
		this.setChanged();
		super.notifyObservers();
	}

	/**
	 * Reads only the first translations element, which must exist, and puts each entry by key,
	 * replacing what the earlier sources set.
	 */
	private void load(final Document doc) {
		final Element translations = (Element) doc.getElementsByTagName("translations").item(0);

		final NodeList nl = translations.getElementsByTagName("entry");
		for (int i = 0; i < nl.getLength(); i++) {
			final Element entry = (Element) nl.item(i);
			final Translation tr = new Translation(entry);
			this.entries.put(tr.getKey(), tr);
		}
	}

	/**
	 * One key's texts mapped by MTLanguage; an inner class so its constructors can read the
	 * profile's languages and the current table.
	 */
	private class Translation {
		private String key;
		private Map<MTLanguage, String> translations = new HashMap<>();

		public Translation(final String key, final String english, final String swedish) {
			this.key = key;
			for (final MTLanguage lang : TranslationsPart.this.getLanguages()) {
				if ("sv".equals(lang.getLocale().getLanguageISOCode())) {
					this.translations.put(lang, swedish);
				} else {
					this.translations.put(lang, english);
				}
			}
		}

		public Translation(final String key, final String defaultText) {
			this.key = key;
			for (final MTLanguage lang : TranslationsPart.this.getLanguages()) {
				this.translations.put(lang, defaultText);
			}
		}

		/**
		 * Matches each profile language by UUID first, then by ISO code, then by the text already
		 * held for this key, then by the en text, else empty. A language added after the file was
		 * saved has no UUID match but can still match by code. When two children share a UUID or
		 * code, the later one wins.
		 */
		public Translation(final Element entry) {
			final Element keyElement = (Element) entry.getElementsByTagName("key").item(0);
			this.key = keyElement.getTextContent();

			final Map<String, String> uuidMap = new HashMap<>();
			final Map<String, String> isoMap = new HashMap<>();

			final NodeList nl = entry.getElementsByTagName("translation");
			for (int i = 0; i < nl.getLength(); i++) {
				final Element tr = (Element) nl.item(i);
				final String uuid = tr.getAttribute("uuid");
				final String iso = tr.getAttribute("lang");
				final String text = tr.getTextContent();
				uuidMap.put(uuid, text);
				isoMap.put(iso, text);
			}

			for (final MTLanguage lang : TranslationsPart.this.getLanguages()) {
				if (uuidMap.containsKey(lang.getUUID())) {
					this.translations.put(lang, uuidMap.get(lang.getUUID()));
				} else if (isoMap.containsKey(lang.getLocale().getLanguageISOCode())) {
					this.translations.put(lang, isoMap.get(lang.getLocale().getLanguageISOCode()));
				} else if (TranslationsPart.this.entries.containsKey(this.key)) {
					this.translations.put(lang, TranslationsPart.this.entries.get(this.key).getTranslation(lang));
				} else if (isoMap.containsKey("en")) {
					this.translations.put(lang, isoMap.get("en"));
				} else {
					this.translations.put(lang, "");
				}
			}
		}

		/**
		 * Writes both the UUID and the ISO code so the element constructor can match a language by
		 * either.
		 */
		public void save(final Document doc, final Element entryElement) {
			final Element keyElement = doc.createElement("key");
			keyElement.setTextContent(this.key);
			entryElement.appendChild(keyElement);
			for (final Map.Entry<MTLanguage, String> e : this.translations.entrySet()) {
				final MTLanguageHeader language = e.getKey();
				final Element translationElement = doc.createElement("translation");
				translationElement.setAttribute("uuid", language.getUUID());
				translationElement.setAttribute("lang", language.getLocale().getLanguageISOCode());
				translationElement.setTextContent(e.getValue());
				entryElement.appendChild(translationElement);
			}
		}

		public String getKey() {
			return this.key;
		}

		public String getTranslation(final MTLanguage language) {
			return this.translations.get(language);
		}

		public void setTranslation(final MTLanguage language, final String translation) {
			Objects.requireNonNull(language, "language can not be null");
			this.translations.put(language, translation);
		}

	}

	/**
	 * Fixed keys kept out of getGeneratedKeys; the list from Arrays.asList cannot grow or shrink.
	 */
	public final static List<String> HEADING_KEYS = Arrays.asList(
			"TITLE",
			"BREAKS_DOWN_TO",
			"PARTICIPATES_IN",
			"DOCUMENTS",
			"RESPONSIBLE_FOR",
			"LANGUAGE",
			"SEARCH",
			"BACKGROUND",
			"LAYERS",
			"LAYERS_MENU",
			"LANGUAGES",
			"VIEWS",
			"LEFT_VIEW",
			"RIGHT_VIEW",
			"BOTTOM_VIEW",
			"ZOOM_ADJUST",
			"ZOOM_FULL",
			"FILTER",
			"CREATED",
			"OWNER",
			"GROUP",
			"LAST_MODIFIED",
			"LAST_MODIFIED_BY",
			"PROPERTIES",
			"STATUS",
			"CATEGORY",
			"SUMMARY",
			"REVISION",
			"LOCKED",
			"USER",
			"MESSAGE",
			"CURRENT_REVISION",
			"CHANGED",
			"MODELS",
			"SYMBOLS",
			"EMAIL_DESCRIPTION",
			"BOOKMARK_DESCRIPTION",
			"PRINT_DESCRIPTION",
			"EXPORT_DESCRIPTION",
			"HOME_DESCRIPTION",
			"TOGGLE_PANELS_DESCRIPTION",
			"LAYERS_DESCRIPTION",
			"ZOOM_DESCRIPTION",
			"LATEST_CHANGES",
			"NEW_REVISIONS",
			"LOADING",
			"VIEW",
			"SEARCH_SHOW_MORE",
			"SEARCH_SEARCH_ELLIPSIS",
			"SEARCH_SEARCHING_ELLIPSIS",
			"SEARCH_NO_SEARCH_RESULT",
			"SEARCH_SYMBOLS",
			"SEARCH_PROCESSES",
			"SEARCH_DOCUMENTS",
			"SEARCH_FILES",
			"SUBSCRIBERS" );

	/**
	 * Another key kept out of getGeneratedKeys.
	 */
	public final static String NEW_KEY = "NEW_KEY";

}
