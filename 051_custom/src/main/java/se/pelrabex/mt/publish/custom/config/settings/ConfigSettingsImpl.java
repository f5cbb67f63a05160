/*
 * Reads the settings element of a custom export configuration and keeps the result: model, symbol
 * and document selections, model filters, always-included models, removed layers, prefix flags and
 * the language choice. build walks the direct child elements once and hands each known tag to a
 * helper that creates parts through the factory; any other tag stops the read with an exception.
 * Afterward, init passes the context to list and subset selections, which need it to substitute
 * values when read. isLanguageIncluded substitutes the language UUIDs on its first call and reuses
 * them afterward.
 */
package se.pelrabex.mt.publish.custom.config.settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentAlwaysInclude;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilter;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterCategories;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterLockedRevisions;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentFilterStatuses;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentLayers;
import se.pelrabex.extensions.publish.custom.settings.ConfigContentSelection;
import se.pelrabex.extensions.publish.custom.settings.ConfigSettings;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.custom.config.CustomExportConfigFactoryImpl;
import se.pelrabex.mt.publish.custom.engine.Context;

public class ConfigSettingsImpl implements ConfigSettings {

	private ConfigContentSelection modelSelection;

	private ConfigContentSelection symbolSelection;

	private ConfigContentSelection documentSelection;
	/**
	 * Filters in the order they were added; each included-models element adds locked revisions,
	 * statuses, then categories, and repeated elements keep adding.
	 */
	private List<ConfigContentFilter> filters = new ArrayList<>();
	private ConfigContentAlwaysInclude alwaysInclude;
	private ConfigContentLayers layers;

	/**
	 * The three prefix flags start true and change only when their element appears in the
	 * settings.
	 */
	private boolean showModelPrefix = true;
	private boolean showObjectPrefix = true;
	private boolean showDocumentPrefix = true;

	// Included languages
	private boolean hasDoneSubstitution = false;
	/**
	 * True until a languages element is read; it then stays true only if include-all-languages is
	 * exactly "true", so a missing attribute means false.
	 */
	private boolean includeAllLanguages = true;
	/**
	 * Raw UUID strings from the settings, until the first isLanguageIncluded call replaces them
	 * with substituted values.
	 */
	private Set<String> languageUUIDs = new HashSet<>();

	public ConfigSettingsImpl() {
	}

	/**
	 * Must run after build, since it only sees selections already set. Only list and subset
	 * selections receive the context, because their getters substitute through it; other selection
	 * kinds are left as they are, and null selections fail instanceof and are skipped.
	 */
	public void init(Context context) {
		if (modelSelection instanceof ConfigContentSelectionSubsetImpl) {
			((ConfigContentSelectionSubsetImpl) modelSelection).init(context);
		}
		if (modelSelection instanceof ConfigContentSelectionListImpl) {
			((ConfigContentSelectionListImpl) modelSelection).init(context);
		}
		if (symbolSelection instanceof ConfigContentSelectionSubsetImpl) {
			((ConfigContentSelectionSubsetImpl) symbolSelection).init(context);
		}
		if (symbolSelection instanceof ConfigContentSelectionListImpl) {
			((ConfigContentSelectionListImpl) symbolSelection).init(context);
		}
		if (documentSelection instanceof ConfigContentSelectionSubsetImpl) {
			((ConfigContentSelectionSubsetImpl) documentSelection).init(context);
		}
		if (documentSelection instanceof ConfigContentSelectionListImpl) {
			((ConfigContentSelectionListImpl) documentSelection).init(context);
		}
	}

	/**
	 * Substitution uses the context of the first call only; later calls reuse that set even if
	 * another context is passed. Example: include-all-languages absent and set {a, b}, unchanged
	 * by substitution: a language with UUID b gives true, one with c gives false.
	 */
	public boolean isLanguageIncluded(MTLanguage language, Context context) {
		if (!hasDoneSubstitution) {
			hasDoneSubstitution = true;

			Set<String> newSet = new HashSet<>();
			for (String old : languageUUIDs) {
				newSet.add(context.substituteEnviromentVariablesLegacy(old));
			}
			languageUUIDs = newSet;
		}

		return includeAllLanguages || languageUUIDs.contains(language.getUUID());
	}

	public void build(CustomExportConfigFactoryImpl factory, Element settings) {
		NodeList children = settings.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Whitespace text, comments and other non-element nodes are skipped, so only elements
			// are matched by name.
			if (children.item(i).getNodeType() != Element.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) children.item(i);
			if (element.getTagName().equals("languages")) {
				buildIncludedLanguages(element);
			} else if (element.getTagName().equals("included-models")) {
				buildIncludedModels(factory, element);
			} else if (element.getTagName().equals("included-documents")) {
				buildIncludedDocuments(factory, element);
			} else if (element.getTagName().equals("included-symbols")) {
				buildIncludedSymbols(factory, element);
			} else if (element.getTagName().equals("layers")) {
				buildLayers(factory, element);
			} else if (element.getTagName().equals("show-model-prefix")) {
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text, including text with surrounding whitespace, gives false.
				showModelPrefix = Boolean.parseBoolean(element.getTextContent());
			} else if (element.getTagName().equals("show-object-prefix")) {
				showObjectPrefix = Boolean.parseBoolean(element.getTextContent());
			} else if (element.getTagName().equals("show-document-prefix")) {
				showDocumentPrefix = Boolean.parseBoolean(element.getTextContent());
			} else {
				// Any unknown tag aborts the whole build with an exception naming the tag path.
				throw new RuntimeException("export/settings/" + element.getTagName() + " was not expected");
			}
		}
	}

	private void buildIncludedLanguages(Element languagesElement) {
		// Exact string match, so "TRUE" or a missing attribute (an empty string under DOM) turns
		// off inclusion of all languages.
		includeAllLanguages = "true".equals(languagesElement.getAttribute("include-all-languages"));
		if (!includeAllLanguages) {
			// getElementsByTagName searches all descendants, not only direct children, and each
			// match's text is stored untrimmed; repeated languages elements add to the same set.
			NodeList nl = languagesElement.getElementsByTagName("language");
			for (int i = 0; i < nl.getLength(); i++) {
				languageUUIDs.add(((Element) nl.item(i)).getTextContent());
			}
		}
	}

	private void buildIncludedModels(CustomExportConfigFactoryImpl factory, Element includedModelsElement) {
		// The select text is upper-cased before valueOf, so "list" and "List" both give LIST; text
		// that names no constant makes valueOf throw IllegalArgumentException before the else
		// branch is reached.
		ConfigContentSelection.Type select = ConfigContentSelection.Type.valueOf(factory.findChild(includedModelsElement, "select").getTextContent().toUpperCase());
		if (select == ConfigContentSelection.Type.ALL) {
			setModelSelection(factory.createSelectionAll());
		} else if (select == ConfigContentSelection.Type.NONE) {
			setModelSelection(factory.createSelectionNone());
		} else if (select == ConfigContentSelection.Type.LIST) {
			ConfigContentSelectionListImpl list = factory.createSelectionList();
			// Without a list element, the selection stays empty rather than failing.
			Element listElement = factory.findChild(includedModelsElement, "list");
			if (listElement != null) {
				for (Element model : factory.findChildren(listElement, "model")) {
					list.addModel(model.getTextContent());
				}
			}
			setModelSelection(list);
		} else if (select == ConfigContentSelection.Type.SUBSET) {
			ConfigContentSelectionSubsetImpl subset = factory.createSelectionSubset();
			Element listElement = factory.findChild(includedModelsElement, "list");
			if (listElement != null) {
				for (Element model : factory.findChildren(listElement, "model")) {
					subset.addModel(model.getTextContent());
				}
			}
			setModelSelection(subset);
		} else if (select == ConfigContentSelection.Type.NAMED_QUERY) {
			ConfigContentSelectionNamedQueryImpl mtQuery = factory.createSelectionNamedQuery();
			Element uuidElement = factory.findChild(includedModelsElement, "uuid");
			// With no uuid element the query stays null; malformed text makes UUID.fromString
			// throw.
			if (uuidElement != null) {
				mtQuery.setQuery(UUID.fromString(uuidElement.getTextContent()));
			}
			setModelSelection(mtQuery);
		} else {
			throw new RuntimeException("Unknown constant: " + select);
		}
		Element filter = factory.findChild(includedModelsElement, "filter");
		if (filter != null) {
			Element lockedRevisions = factory.findChild(filter, "locked-revisions");
			// The filter is added only when the element text is exactly "true"; the
			// include-non-revised attribute then sets its flag by the same exact match.
			if (lockedRevisions != null && "true".equals(lockedRevisions.getTextContent())) {
				ConfigContentFilterLockedRevisions revisionsFilter = new ConfigContentFilterLockedRevisionsImpl();
				revisionsFilter.setIncludeNonRevised("true".equals(lockedRevisions.getAttribute("include-non-revised")));
				addContentFilter(revisionsFilter);
			}
			Element statuses = factory.findChild(filter, "statuses");
			// A statuses element with no status children still adds a filter with an empty set.
			if (statuses != null) {
				ConfigContentFilterStatuses statusFilter = new ConfigContentFilterStatusesImpl();
				statusFilter.setIncludeNoStatus("true".equals(statuses.getAttribute("include-no-status")));
				for (Element status : factory.findChildren(statuses, "status")) {
					statusFilter.addStatus(status.getTextContent());
				}
				addContentFilter(statusFilter);
			}
			Element categories = factory.findChild(filter, "categories");
			if (categories != null) {
				ConfigContentFilterCategories categoryFilter = new ConfigContentFilterCategoriesImpl();
				categoryFilter.setIncludeNoCategory("true".equals(categories.getAttribute("include-no-category")));
				for (Element category : factory.findChildren(categories, "category")) {
					categoryFilter.addCategory(category.getTextContent());
				}
				addContentFilter(categoryFilter);
			}
		}

		// Each read of included-models replaces any earlier always-include set, and the set is
		// created even with no always-include elements, so it is non-null after this method.
		alwaysInclude = new ConfigContentAlwaysIncludeImpl();
		for (Element model : factory.findChildren(includedModelsElement, "always-include")) {
			alwaysInclude.addModel(model.getTextContent());
		}
	}

	private void buildIncludedSymbols(CustomExportConfigFactoryImpl factory, Element includedSymbolsElement) {
		// Symbols accept only all, none and list; subset or named-query text reaches the else
		// branch and throws.
		ConfigContentSelection.Type select = ConfigContentSelection.Type.valueOf(factory.findChild(includedSymbolsElement, "select").getTextContent().toUpperCase());
		if (select == ConfigContentSelection.Type.ALL) {
			setSymbolSelection(factory.createSelectionAll());
		} else if (select == ConfigContentSelection.Type.NONE) {
			setSymbolSelection(factory.createSelectionNone());
		} else if (select == ConfigContentSelection.Type.LIST) {
			ConfigContentSelectionListImpl list = factory.createSelectionList();
			Element listElement = factory.findChild(includedSymbolsElement, "list");
			if (listElement != null) {
				for (Element symbol : factory.findChildren(listElement, "symbol")) {
					list.addSymbol(symbol.getTextContent());
				}
			}
			setSymbolSelection(list);
		} else {
			throw new RuntimeException("Unknown constant: " + select);
		}
	}

	private void buildIncludedDocuments(CustomExportConfigFactoryImpl factory, Element includedDocumentsElement) {
		ConfigContentSelection.Type select = ConfigContentSelection.Type
				.valueOf(factory.findChild(includedDocumentsElement, "select").getTextContent().toUpperCase());
		if (select == ConfigContentSelection.Type.ALL) {
			setDocumentSelection(factory.createSelectionAll());
		} else if (select == ConfigContentSelection.Type.NONE) {
			setDocumentSelection(factory.createSelectionNone());
		} else if (select == ConfigContentSelection.Type.LIST) {
			ConfigContentSelectionListImpl list = factory.createSelectionList();
			Element listElement = factory.findChild(includedDocumentsElement, "list");
			if (listElement != null) {
				for (Element document : factory.findChildren(listElement, "document")) {
					// An absent source attribute yields an empty string, which isBlank treats like
					// whitespace-only text, so both fall back to mt.documents.
					String source = document.getAttribute("source");
					if (source.isBlank()) {
						source = "mt.documents";
					}
					String id = document.getTextContent();
					// Document IDs are stored raw; unlike models and symbols, they are not
					// substituted when read back.
					list.addDocument(new Document.DocumentID(source, id));
				}
			}
			setDocumentSelection(list);
		} else {
			throw new RuntimeException("Unknown constant: " + select);
		}
	}

	private void buildLayers(CustomExportConfigFactoryImpl factory, Element layersElement) {
		ConfigContentLayersImpl layers = factory.createLayers();
		for (Element removed : factory.findChildren(layersElement, "removed-layer")) {
			// Each id is parsed as a long, so id="42" adds 42, while a missing or non-numeric id
			// throws NumberFormatException.
			layers.addRemovedLayer(Long.parseLong(removed.getAttribute("id")));
		}
		// A later layers element replaces the earlier layer set instead of merging with it.
		setLayers(layers);
	}

	/**
	 * The setters replace the stored part outright; only addContentFilter accumulates.
	 */
	public void setModelSelection(ConfigContentSelection selection) {
		this.modelSelection = selection;
	}

	public void setSymbolSelection(ConfigContentSelection selection) {
		this.symbolSelection = selection;
	}

	public void setDocumentSelection(ConfigContentSelection selection) {
		this.documentSelection = selection;
	}

	public void addContentFilter(ConfigContentFilter filter) {
		this.filters.add(filter);
	}

	public void setAlwaysInclude(ConfigContentAlwaysInclude alwaysInclude) {
		this.alwaysInclude = alwaysInclude;
	}

	public void setLayers(ConfigContentLayers layers) {
		this.layers = layers;
	}

	@Override
	public ConfigContentSelection getModelSelection() {
		// Null when the settings had no included-models element and no selection was set directly.
		return modelSelection;
	}

	@Override
	public ConfigContentSelection getSymbolSelection() {
		return symbolSelection;
	}

	@Override
	public ConfigContentSelection getDocumentSelection() {
		return documentSelection;
	}

	@Override
	public List<ConfigContentFilter> getContentFilters() {
		// Returns the internal list itself, so callers see filters added later.
		return filters;
	}

	@Override
	public ConfigContentAlwaysInclude getAlwaysInclude() {
		// Null unless an included-models element was read or setAlwaysInclude was called.
		return alwaysInclude;
	}

	@Override
	public ConfigContentLayers getLayers() {
		// Null when the settings had no layers element and setLayers was never called.
		return layers;
	}

	@Override
	public boolean isShowModelPrefix() {
		return showModelPrefix;
	}

	@Override
	public boolean isShowObjectPrefix() {
		return showObjectPrefix;
	}

	@Override
	public boolean isShowDocumentPrefix() {
		return showDocumentPrefix;
	}

}
