package se.pelrabex.mt.queries.ui.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeValue;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.PreparedBatchEntry;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Helper class to populate attribute data for columns in query result lists.
 *
 * @param <T> entity type of the listed objects, each of which has a unique key.
 */
public abstract class AttributeData<T> {

	private final MTStore store;
	private final AttributeHelper attributes;

	private final Set<MTAttributeType> loaded = new HashSet<>();
	// access guarded by synchronizing on this map
	private final Map<String, Map<MTAttributeType, AttributeContent>> data = new HashMap<>();

	private final AtomicBoolean loading = new AtomicBoolean(false);

	private AttributeData(MTStore store, AttributeHelper attributes) {
		this.store = store;
		this.attributes = attributes;
	}

	/**
	 * Map a given object to its unique key
	 *
	 * @param item the object to map
	 * @return the unique key of the object
	 */
	abstract String key(T item);

	/**
	 * fetch data from store
	 *
	 * @param results all results for which attribute data is to be fetched
	 * @param loadTypes attribute types that need to be loaded
	 * @return map containing content for elements of 'results'.
	 */
	abstract Map<T, Map<MTAttributeType, AttributeContent>> loadImpl(List<T> results,
																	 Collection<MTAttributeType> loadTypes);

	/**
	 * update/overwrite/purge/reload cached data for element.
	 *
	 * @param item element for which corresponding AttributeContent data should
	 * be fetched.
	 * @param loadTypes attribute types that need to be updated.
	 * @return map containing content for element 'item'
	 */
	abstract Map<MTAttributeType, AttributeContent> updateImpl(T item,
															   Collection<MTAttributeType> loadTypes);

	MTStore getStore() {
		return store;
	}

	AttributeHelper getAttributes() {
		return attributes;
	}

	/**
	 * Has a column's attribute type been loaded
	 *
	 * @param columnId the column to check
	 * @return true if the attribute type of the column has been loaded
	 */
	public boolean isLoaded(String columnId) {
		synchronized (loaded) {
			// Only column ids carrying the five-character "attr." prefix map to attribute types.
			// For example, "attr.abc" looks up type "abc". Any other id is never reported as
			// loaded.
			if (columnId.startsWith("attr.")) {
				return attributes.getAttributeType(columnId.substring(5))
						.map(loaded::contains)
						.orElse(false);
			}
		}
		return false;
	}

	/**
	 * Load data for results
	 *
	 * @param results resulting elements encountered from some query
	 * @param columnIds columnIds for which data should be loaded for results
	 * @return true if data was loaded
	 */
	public boolean load(List<T> results, List<String> columnIds) {
		// Only one load runs at a time: a call made while another is in progress returns false at
		// once and does not wait for that load or retry later.
		if (loading.compareAndSet(false, true)) {
			try {
				return loadNow(results, columnIds);
			} finally {
				loading.set(false);
			}
		}
		return false;
	}

	private boolean loadNow(List<T> results, List<String> columnIds) {
		// Without a current workspace nothing is loaded and the types stay unmarked, so a later
		// call will try them again.
		if (store.getCurrentWorkspace() == null) {
			return false;
		}
		List<MTAttributeType> toLoad;
		synchronized (loaded) {
			// Selects the types that are not yet loaded and have a requested column. The column id
			// is matched against the lower-cased type UUID, so column ids must be written in lower
			// case.
			toLoad = attributes.getAttributeTypes()
					.stream()
					.filter(t -> !loaded.contains(t))
					.filter(t -> columnIds.contains("attr." + t.getUUID().toLowerCase()))
					.collect(Collectors.toList());
		}
		// If every requested type is already loaded, or none matches a column, loadImpl is never
		// called and false is returned.
		if (!toLoad.isEmpty()) {
			// prepare based on presenter/editor availability

			loadImpl(results, toLoad)
					.entrySet()
					.stream()
					.forEach(entry -> {
						T e = entry.getKey();
						synchronized (data) {
							// New types are merged into the item's existing map, so content cached
							// earlier for other types is kept.
							data
									.computeIfAbsent(key(e), v -> new HashMap<>())
									.putAll(entry.getValue());
						}
					});
			// mark types as loaded
			synchronized (loaded) {
				// Types are marked loaded only after their content is in the cache, so isLoaded
				// never reports a type whose cells are still unfilled.
				loaded.addAll(toLoad);
			}
			return true;
		}
		return false;
	}

	/**
	 * Update data for result
	 *
	 * @param result entry for which data should be updated
	 * @return true if entry data was updated
	 */
	public boolean update(T result) {
		if (store.getCurrentWorkspace() == null) {
			return false;
		}
		List<MTAttributeType> toLoad;
		// An update re-prepares every type loaded so far for this one item, not just the types
		// shown in current columns.
		synchronized (loaded) {
			toLoad = attributes.getAttributeTypes()
					.stream()
					.filter(t -> loaded.contains(t))
					.collect(Collectors.toList());
		}
		if (!toLoad.isEmpty()) {
			// prepare based on presenter/editor availability

			Map<MTAttributeType, AttributeContent> content
					= updateImpl(result, toLoad);

			// update cached data
			synchronized (data) {
				// This replaces the item's whole entry. A type missing from updateImpl's result is
				// no longer cached for this item, and an empty result leaves the item with no
				// content.
				data.put(key(result), content);
			}
			return true;
		}
		return false;
	}

	/**
	 * Get string-presentation of attribute data for a table column
	 *
	 * @param result the element for which data is to be returned
	 * @param columnId columnId for which data is wanted
	 * @param language language
	 * @param isPublish whether any potential HTML content presentation should
	 * be given
	 * @return the presentation or empty string
	 */
	public Object getValue(T result, String columnId, MTLanguage language, boolean isPublish) {
		// Strips the first five characters without checking them, so callers pass only "attr."
		// column ids.
		return attributes.getAttributeType(columnId.substring(5))
				.map(t -> {
					synchronized (data) {
						String uuid = key(result);
						if (data.containsKey(uuid)) {
							AttributeContent ac = data.get(uuid).get(t);
							if (ac != null) {
								// The caller's publish flag is used here, not the flag the content
								// was built with.
								return ac.getPresentableValue(language, isPublish);
							}
						}
						return "";
					}
				})
				.orElse("");
	}

	/**
	 * Get prepared presentable content
	 *
	 * @param result the element for which data is to be returned
	 * @param columnId columnId for which data is wanted
	 * @param language language
	 * @return prepared presentable content, if any is available
	 */
	public Optional<PreparedAttribute> getPreparedPresentableContent(T result, String columnId, MTLanguage language) {
		return attributes.getAttributeType(columnId.substring(5))
				.map(t -> {
					synchronized (data) {
						String uuid = key(result);
						if (data.containsKey(uuid)) {
							AttributeContent ac = data.get(uuid).get(t);
							if (ac != null) {
								return ac.getPresentableContent(language);
							}
						}
						// Returning null from the mapping function turns the result into an empty
						// Optional, the same as for an unknown type.
						return null;
					}

				});
	}

	/**
	 * Get prepared editable content
	 *
	 * @param result the element for which data is to be returned
	 * @param columnId columnId for which data is wanted
	 * @param language language
	 * @return prepared editable content, if any is available
	 */
	public Optional<PreparedAttribute> getPreparedEditableContent(T result, String columnId, MTLanguage language) {
		return attributes.getAttributeType(columnId.substring(5))
				.map(t -> {
					synchronized (data) {
						String uuid = key(result);
						if (data.containsKey(uuid)) {
							AttributeContent ac = data.get(uuid).get(t);
							if (ac != null) {
								return ac.getEditableContent(language);
							}
						}
						return null;
					}
				});
	}

	/**
	 * Get a cell editor for the given result row and column
	 *
	 * @param result the element for which a cell editor should be returned
	 * @param columnId the column for which a cell editor should be returned
	 * @param language the current language in use
	 * @return cell editor, if any is available
	 */
	public Optional<AttributeEditor> getCellEditor(T result, String columnId, MTLanguage language) {
		return attributes.getAttributeType(columnId.substring(5))
				.map(t -> {
					synchronized (data) {
						String uuid = key(result);
						if (data.containsKey(uuid)) {
							AttributeContent ac = data.get(uuid).get(t);
							if (ac != null) {
								return ac.getCellEditor().orElse(null);
							}
						}
						return null;
					}
				});
	}

	/**
	 * Get icon for column representing its attribute type
	 *
	 * @param columnId the column for which the icon is wanted
	 * @return icon or null
	 */
	public Icon getIcon(String columnId) {
		// Returns null, not an empty icon, when the column's type is unknown.
		return attributes.getAttributeType(columnId.substring(5))
				.map(t -> new HiDpiIcon(t.getIconURL()))
				.orElse(null);
	}

	/**
	 * Get title for column representing its attribute type
	 *
	 * @param columnId the column for which the title is wanted
	 * @param language language
	 * @return title or empty string
	 */
	public String getTitle(String columnId, MTLanguage language) {
		return attributes.getAttributeType(columnId.substring(5))
				.map(t -> t.getTitle(language))
				.orElse("");
	}

	/**
	 * Cache holding attribute type metadata and data for cells.
	 */
	private static class AttributeContent {

		/**
		 * Guards the two language maps. cellEditor, cellPresenter and wasPublish are final and are
		 * read without it.
		 */
		private final Object LOCK = new Object();

		/**
		 * content prepared for table cell presentation
		 */
		private final Map<MTLanguage, PreparedAttribute> presentableContent
				= new HashMap<>();

		/**
		 * content prepared for table cell editing, can be left empty
		 */
		private final Map<MTLanguage, PreparedAttribute> preparedContent
				= new HashMap<>();

		/**
		 * editor to be used in tables
		 */
		private final AttributeEditor cellEditor;

		/**
		 * presenter to be used for creating presentable values
		 */
		private final AttributePresenter cellPresenter;

		/**
		 * whether the content should be publish mode
		 */
		private final boolean wasPublish;

		/**
		 * create content from the ground up with prepared data
		 *
		 * @param presentableContent content prepared for presentation, at
		 * most one entry per language.
		 * @param preparedContent content prepared for editing. Can be empty,
		 * and is ignored when no cell editor is given.
		 * @param cellPresenter the presenter to be used
		 * @param cellEditor the editor to be used
		 * @param isPublish whether to create publish mode presentations
		 */
		public AttributeContent(Map<MTLanguage, PreparedAttribute> presentableContent,
								Map<MTLanguage, PreparedAttribute> preparedContent,
								AttributePresenter cellPresenter,
								AttributeEditor cellEditor,
								boolean isPublish) {
			// Every entry is checked before any is copied, so one entry without a data type or
			// data type ID fails the whole constructor and nothing is stored.
			synchronized (LOCK) {
				presentableContent.forEach((lang, prep) -> {
					if (prep.getDataType() == null) {
						throw new IllegalStateException("Trying to create AttributeContent where presenter has null DataType: " + prep + ", " + lang);
					} else if (prep.getDataType().getID() == null) {
						throw new IllegalStateException("Trying to create AttributeContent where presenter has DataType.getID() == null: " + prep + ", " + lang);
					}
				});
				this.presentableContent.putAll(presentableContent);
			}
			this.cellPresenter = cellPresenter;
			this.wasPublish = isPublish;
			// Editable content is kept only when there is an editor to use it. Without an editor,
			// getEditableContent returns null for every language.
			if (cellEditor != null) {
				preparedContent.forEach((lang, prep) -> {
					this.preparedContent.put(lang, prep);
				});
			}
			this.cellEditor = cellEditor;
		}

		/**
		 * content creator which prepares the values themselves before caching.
		 *
		 * @param store store to fetch current languages from
		 * @param attribute the attribute for which data is to be cached
		 * @param type the type of the attribute
		 * @param dataType the data type to be used for preparing
		 * @param presenter the presenter for the given type
		 * @param cellEditor the editor for the given type. Can be null!
		 * @param uuid the uuid used to reference the object for which the
		 * content needs to be prepared.
		 * @param isPublish whether to render for publish mode
		 */
		public AttributeContent(MTStore store, MTAttribute attribute, MTAttributeType type,
								AttributeDataType dataType,
								AttributePresenter presenter,
								AttributeEditor cellEditor,
								String uuid,
								boolean isPublish) {
			this.cellPresenter = presenter;
			this.wasPublish = isPublish;
			// Prepares one presentable per current language. A language added later has no entry,
			// and lookups for it pass null to the presenter.
			store.getCurrentLanguages().forEach(lang -> {
				synchronized (LOCK) {
					PreparedAttribute preparedPresentable
							= presenter.prepare(
									attribute.getData(lang),
									type.getRefinement(lang),
									dataType,
									uuid);
					// Applies the same rule as the other constructor: a prepared value must have a
					// data type with a non-null ID.
					if (preparedPresentable.getDataType() == null) {
						throw new IllegalStateException("Trying to create AttributeContent where presenter has null DataType: " + preparedPresentable + ", " + lang);
					} else if (preparedPresentable.getDataType().getID() == null) {
						throw new IllegalStateException("Trying to create AttributeContent where presenter has DataType.getID() == null: " + preparedPresentable + ", " + lang);
					}
					presentableContent.put(lang, preparedPresentable);
					if (cellEditor != null) {
						PreparedAttribute preparedEditable
								= cellEditor.prepare(
										attribute.getData(lang),
										type.getRefinement(lang),
										dataType,
										uuid);
						preparedContent.put(lang, preparedEditable);
					}
				}
			});
			this.cellEditor = cellEditor;
		}

		/**
		 * string-presentation of content to use for given language. uses
		 * wasPublish value for determining presentation.
		 *
		 * @param language language in which the presentation should be given
		 * @return content or empty string
		 */
		public String getPresentableValue(MTLanguage language) {
			synchronized (LOCK) {
				return getPresentableValue(language, wasPublish);
			}
		}

		/**
		 * string-presentation of content to use for given language and publish
		 * mode
		 *
		 * @param language language in which the presentation should be given
		 * @param isPublish whether to render for publish mode
		 * @return content or empty string
		 */
		public String getPresentableValue(MTLanguage language, boolean isPublish) {
			synchronized (LOCK) {
				PreparedAttribute prep = presentableContent.get(language);

				Optional<String> htmlPresentationOp = cellPresenter.htmlPresentation(prep);
				String result;
				// HTML is used only in publish mode and only when the presenter offers it;
				// otherwise the plain string is used. A null result becomes "".
				if (isPublish && htmlPresentationOp.isPresent()) {
					result = htmlPresentationOp.get();
				} else {
					result = cellPresenter.stringPresentation(prep);
				}
				return (result == null) ? "" : result;
			}
		}

		/**
		 * @param language the language for which content is to be retrieved
		 * @return the prepared content for the object
		 */
		public PreparedAttribute getPresentableContent(MTLanguage language) {
			synchronized (LOCK) {
				return presentableContent.get(language);
			}
		}

		/**
		 * @param language the language for which content is to be retrieved
		 * @return the editable content for the object
		 */
		public PreparedAttribute getEditableContent(MTLanguage language) {
			synchronized (LOCK) {
				return preparedContent.get(language);
			}
		}

		/**
		 * @return cell editor if there is one - empty otherwise
		 */
		public Optional<AttributeEditor> getCellEditor() {
			// Needs no lock because cellEditor is final.
			return Optional.ofNullable(cellEditor);
		}

	}

	public static class ModelAttributeData extends AttributeData<MTModel> {

		private final boolean isPublish;

		public ModelAttributeData(MTStore store, AttributeHelper attributes, boolean isPublish) {
			super(store, attributes);
			this.isPublish = isPublish;
		}

		@Override
		String key(MTModel entity) {
			return entity.getUUID();
		}

		@Override
		Map<MTModel, Map<MTAttributeType, AttributeContent>> loadImpl(List<MTModel> results, Collection<MTAttributeType> types) {
			Map<MTModel, Map<MTAttributeType, AttributeContent>> map = new HashMap<>();
			// Content is created only when the type has both a data type and a presenter.
			// Otherwise the type is absent from that model's map, and a model with no such types
			// is absent from the result.
			for (MTModel model : results) {
				types.forEach(attrType -> {
					MTAttribute attr = model.getAttribute(attrType);
					getAttributes().getDataType(attrType)
							.ifPresent(dataType -> {
								getAttributes().getPresenter(attrType)
										.ifPresent(presenter -> {
											// Only an editor that supports the CELL widget is used
											// for table cells; any other editor counts as none.
											AttributeEditor cellEditor = getAttributes().getEditor(attrType)
													.filter(t -> t.getSupportedWidgetTypes()
													.contains(AttributeWidget.WidgetType.CELL))
													.orElse(null);
											map
													.computeIfAbsent(model, m -> new HashMap<>())
													.put(attrType, new AttributeContent(
															getStore(),
															attr,
															attrType,
															dataType,
															presenter,
															cellEditor,
															model.getUUID(),
															isPublish));
										});
							});
				});
			}
			return map;
		}

		@Override
		Map<MTAttributeType, AttributeContent> updateImpl(MTModel value, Collection<MTAttributeType> types) {
			Map<MTAttributeType, AttributeContent> result = new HashMap<>();
			// A model with no content gets an empty map rather than null.
			result.putAll(loadImpl(Arrays.asList(value), types).getOrDefault(value, new HashMap<>()));
			return result;
		}

	}

	public static class SymbolAttributeData extends AttributeData<MTSymbol> {

		private final boolean isPublish;

		public SymbolAttributeData(MTStore store, AttributeHelper attributes, boolean isPublish) {
			super(store, attributes);
			this.isPublish = isPublish;
		}

		@Override
		String key(MTSymbol entity) {
			return entity.getUUID();
		}

		/**
		 * Ignores its argument so it can serve as the mapping function in computeIfAbsent for any
		 * key type.
		 */
		private <K, V> HashMap<K, V> newMap(Object arg) {
			return new HashMap<>();
		}

		private static class UnpreparedValues {

			Collection<AttributeValue> values;
			MTLanguage lang;
			MTAttributeType type;

			public UnpreparedValues(
					Collection<AttributeValue> values,
					MTLanguage lang,
					MTAttributeType type) {
				this.values = values;
				this.lang = lang;
				this.type = type;
			}

		}

		private static class AttributeContentBuilder {

			private final Map<MTLanguage, PreparedAttribute> presentables
					= new HashMap<>();
			private final Map<MTLanguage, PreparedAttribute> editables
					= new HashMap<>();
			private final boolean isPublish;
			private AttributePresenter presenter;
			private AttributeEditor editor;

			public AttributeContentBuilder(boolean isPublish) {
				this.isPublish = isPublish;
			}

			public AttributeContentBuilder addPresentable(MTLanguage lang, PreparedAttribute a) {
				presentables.put(lang, a);
				return this;
			}

			public AttributeContentBuilder addEditable(MTLanguage lang, PreparedAttribute a) {
				editables.put(lang, a);
				return this;
			}

			public AttributeContentBuilder setPresenter(AttributePresenter p) {
				this.presenter = p;
				return this;
			}

			public AttributeContentBuilder setEditor(AttributeEditor e) {
				this.editor = e;
				return this;
			}

			public AttributeContent build() {
				return new AttributeContent(
						presentables,
						editables,
						presenter,
						editor,
						isPublish);
			}
		}

		@Override
		Map<MTSymbol, Map<MTAttributeType, AttributeContent>> loadImpl(List<MTSymbol> results, Collection<MTAttributeType> types) {

			// look up symbols by their UUID
			Map<String, MTSymbol> symbolUUIDs = new HashMap<>();
			for (MTSymbol symbol : results) {
				symbolUUIDs.put(symbol.getUUID(), symbol);
			}
			// Collected into a HashMap by hand because the value may be null, when there is no
			// CELL editor. Collectors.toMap throws on null values.
			Map<MTAttributeType, AttributeEditor> editors = types
					.stream()
					.collect(
							HashMap::new,
							(map, type) -> {
								map.put(type, getAttributes().getEditor(type)
										.filter(e -> e.getSupportedWidgetTypes()
										.contains(AttributeWidget.WidgetType.CELL))
										.orElse(null));
							},
							HashMap::putAll
					);

			Map<MTAttributeType, AttributeDataType> dataTypes = types
					.stream()
					.collect(
							HashMap::new,
							(map, type) -> {
								map.put(type, getAttributes().getDataType(type).orElse(null));
							},
							HashMap::putAll
					);

			Map<MTAttributeType, AttributePresenter> presenters = types
					.stream()
					.collect(
							HashMap::new,
							(map, type) -> {
								map.put(type, getAttributes().getPresenter(type).orElse(null));
							},
							HashMap::putAll
					);

			// Values are grouped by type and then by language, so each presenter or editor call
			// prepares all symbols in one batch. For example, 3 symbols, 2 types and 2 languages
			// give 4 batches of 3 values each. Each value carries its symbol's UUID so results can
			// be matched back.
			Map<MTAttributeType, Map<MTLanguage, UnpreparedValues>> unprepped = new HashMap<>();
			for (MTSymbol symbol : results) {
				for (MTAttributeType type : types) {
					MTAttribute attr = symbol.getAttribute(type);
					for (MTLanguage language : getStore().getCurrentLanguages()) {
						AttributeValue av = new AttributeValue(attr.getData(language), symbol.getUUID());
						unprepped
								.computeIfAbsent(type, this::newMap)
								.computeIfAbsent(language, l -> new UnpreparedValues(new ArrayList<>(), l, type))
								.values
								.add(av);
					}

				}
			}

			Map<MTSymbol, Map<MTAttributeType, AttributeContentBuilder>> contentBuilders = new HashMap<>();

			// prepare presentables and editables
			for (Map.Entry<MTAttributeType, Map<MTLanguage, UnpreparedValues>> typeEntries : unprepped.entrySet()) {
				for (Map.Entry<MTLanguage, UnpreparedValues> langEntries : typeEntries.getValue().entrySet()) {
					MTLanguage lang = langEntries.getKey();
					UnpreparedValues unprepared = langEntries.getValue();
					AttributeDataType dataType = dataTypes.get(unprepared.type);
					// Types without a data type are skipped entirely, so their symbols get no
					// content for that type.
					if (dataType != null) {
						AttributePresenter presenter = presenters.get(unprepared.type);
						AttributeEditor editor = editors.get(unprepared.type);
						if (presenter != null) {
							// batch prepare presentables
							Collection<PreparedBatchEntry> preppedPresentable
									= presenter.prepareBatch(
											unprepared.values,
											lang,
											unprepared.type.getRefinement(unprepared.lang),
											dataType);
							for (PreparedBatchEntry pbe : preppedPresentable) {
								String uuid = pbe.value.valueHolderUUID;
								// Batch results are matched back to symbols through the UUID
								// stored in each value, not by their order.
								MTSymbol symbol = symbolUUIDs.get(uuid);
								// Builders are created only for presentables, so every built
								// content has a presenter.
								AttributeContentBuilder acb = contentBuilders
										.computeIfAbsent(symbol, this::newMap)
										.computeIfAbsent(typeEntries.getKey(), type -> new AttributeContentBuilder(isPublish));
								acb.addPresentable(langEntries.getKey(), pbe.prepared);
								acb.setPresenter(presenter);
							}
						}
						if (editor != null) {
							// batch prepare editables
							Collection<PreparedBatchEntry> preppedEditable = editor.prepareBatch(
									unprepared.values,
									lang,
									unprepared.type.getRefinement(unprepared.lang),
									dataType);
							for (PreparedBatchEntry pbe : preppedEditable) {
								String uuid = pbe.value.valueHolderUUID;
								MTSymbol symbol = symbolUUIDs.get(uuid);
								// An editable is attached only when the presenter already produced
								// a builder for this symbol and type; otherwise it is dropped.
								// computeIfAbsent may still add an empty inner map for the symbol,
								// which gives that symbol an empty content map in the result.
								AttributeContentBuilder acb = contentBuilders
										.computeIfAbsent(symbol, this::newMap)
										.get(typeEntries.getKey());
								if (acb != null) {
									acb.addEditable(langEntries.getKey(), pbe.prepared);
									acb.setEditor(editor);
								}

							}
						}
					}

				}
			}
			Map<MTSymbol, Map<MTAttributeType, AttributeContent>> result = new HashMap<>();

			for (Map.Entry<MTSymbol, Map<MTAttributeType, AttributeContentBuilder>> symbolEntries : contentBuilders.entrySet()) {
				Map<MTAttributeType, AttributeContent> typeContent = new HashMap<>();
				result.put(symbolEntries.getKey(), typeContent);

				for (Map.Entry<MTAttributeType, AttributeContentBuilder> typeEntries : symbolEntries.getValue().entrySet()) {
					typeContent.put(typeEntries.getKey(), typeEntries.getValue().build());
				}

			}
			return result;
		}

		@Override
		Map<MTAttributeType, AttributeContent> updateImpl(MTSymbol value, Collection<MTAttributeType> types) {
			Map<MTAttributeType, AttributeContent> result = new HashMap<>();
			// A symbol with no content gets an empty map rather than null.
			result.putAll(loadImpl(Arrays.asList(value), types).getOrDefault(value, new HashMap<>()));
			return result;
		}

	}

}
