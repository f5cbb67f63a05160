/*
 * Presents attribute types as rows of a query result table, giving each column its cell value,
 * header icon, row icon and sort comparator, plus a drag payload for a selection. Title edits,
 * translations and the shell editor are allowed only while the current user holds the
 * manage-fields repository privilege, which is checked again on every call. The constructor
 * registers a store listener that adds, removes or refreshes rows when attribute types in the
 * current repository change. Call detach to unregister that listener.
 */
package se.pelrabex.mt.queries.ui.models;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.datatransfer.AttributeTypeList;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AttributeTypeResult extends QueryResultModel<MTAttributeType, Long> {
	/**
	 * Short date plus short time in the default locale, used only to render the last-modified cell
	 * as text.
	 */
	private final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);

	private final MTAttributeTypeListener updateListener;
	private final AttributeHelper attributes;

	public AttributeTypeResult(MTStore store, RepositoryConfiguration cfg, Shell shell, AttributeHelper attributes, MTQuery query, boolean showFields) {
		super(MTAttributeType.class,query,showFields,store,cfg,shell,attributes);
		this.attributes = attributes;

		// Maps a column id to its index in the list of title and last-modified, so title gives 0
		// and last-modified gives 1; any other id, such as the field-type column, gives -1 from
		// indexOf and so an empty Optional.
		setColumnFilter(column -> Optional.of(Arrays.asList(Column.TITLE.getId(),Column.LAST_MODIFIED.getId()).indexOf(column)).
				flatMap(i -> i.intValue()<0 ? Optional.empty() : Optional.of(i)));

		// The listener is kept in a field so that detach can remove the very same instance.
		store.addMTAttributeTypeListener(updateListener = createUpdateListener());
	}

	@Override
	protected Optional<PreparedAttribute> getPresentablePreparedAttribute(MTAttributeType result, String key, MTLanguage lang) {
		// With no prepared attribute for any key, only the fixed columns below carry data.
		return Optional.empty();
	}

	@Override
	protected Optional<PreparedAttribute> getEditablePreparedAttribute(MTAttributeType result, String key, MTLanguage lang) {
		return Optional.empty();
	}

	@Override
	public Class getExportType() {
		return MTAttributeType.class;
	}

	@Override
	public MTQuery getQuery(MTQuery store, List<MTAttributeType> values) {
		// The parameter is a query despite its name; the new query selects exactly the given
		// attribute types by their IDs.
		return store.attributeTypes().
				           select(values.stream().map(MTHistoryEnabled::getID).collect(Collectors.toList()));
	}

	@Override
	public boolean isTranslationEnabled() {
		// Translation is offered only to users allowed to manage fields.
		return isFieldsEditable();
	}

	@Override
	public List<String> getResultColumns() {
		return Arrays.asList(Column.TITLE.getId(),Column.LAST_MODIFIED.getId(),Column.FIELD_TYPE.getId(),Column.CONNECTED_TO.getId());
	}

	@Override
	public TranslationModel<MTAttributeType, Long> getTranslationModel() {
		// Works over the store's current languages; isTranslated returns true, so every language
		// counts as translated, and each setValue saves the entity at once.
		return new TranslationModel<MTAttributeType,Long>(this,getStore().getCurrentLanguages()) {
			@Override
			public String getValue(MTAttributeType entity, MTLanguage language) {
				return entity.getTitle(language);
			}

			@Override
			public boolean isTranslated(MTAttributeType entity, MTLanguage language) {
				return true;
			}

			@Override
			public void setValue(MTAttributeType entity, MTLanguage language, String value) throws Exception {
				entity.setTitle(language,value);
				entity.save();
			}
		};
	}

	@Override
	protected boolean isEditable(MTAttributeType value) {
		// Both the privilege and the base class rule must allow the edit.
		return isFieldsEditable() && super.isEditable(value);
	}

	@Override
	public boolean isTitleEditable(Optional<MTAttributeType> value) {
		// With no value present, editability rests on the privilege alone.
		return isFieldsEditable() && value.map(this::isEditable).orElse(true);
	}

	@Override
	public void setTitle(MTAttributeType value, String title) {
		// Skips the save when the user lacks the privilege or the new title equals the
		// language-neutral getTitle(), not the per-language title shown in the column.
		if (isFieldsEditable() && !title.equals(value.getTitle())) {
			value.setTitle(title);
			value.save();
		}
	}

	@Override
	public void detach() {
		super.detach();

		getStore().removeMTAttributeTypeListener(updateListener);
	}

	@Override
	public void editResult(MTAttributeType result, String key, Component invoker, Point where) {
		if (isFieldsEditable()) {
			// Opens the shell's editor at the click point; nothing happens when no shell is
			// present.
			getShell().ifPresent(shell -> shell.edit(result,where.x,where.y,null));
		}
	}

	@Override
	public Long getResultId(MTAttributeType result) {
		return result.getID();
	}

	@Override
	public QueryBuilder.RowId getResultRowId(MTAttributeType result) {
		return new QueryBuilder.RowId() {
			@Override
			public Optional<String> string() {
				return Optional.of(result.getUUID());
			}
		};
	}

	@Override
	public Object getResultValue(MTAttributeType result, String key, MTLanguage lang) {
		// Unknown keys map to an empty Optional and so to null; a known column without a case also
		// returns null.
		return Column.valueOfId(key).map(column -> {
			switch(column) {
				case ID:
					return result.getID();
				case TITLE:
					return result.getTitle(lang);
				case LAST_MODIFIED:
					return df.format(result.getLastModified());
				case FIELD_TYPE:
					// Prefers the helper's name for the data type in the default locale and falls
					// back to the raw data type string.
					return (Serializable)attributes.getDataType(result).map(type -> type.getName(Locale.getDefault())).
								orElse(result.getDataType());
				case CONNECTED_TO:
					// Connected to models and to symbol types named B and A gives the models
					// label, then ", A, B"; models alone gives just the label; no models gives "A,
					// B".
					return ((result.isConnectedToModels() ? Babel.getInstance().getString("FixedQuery.models").
							concat(result.getConnectedSymbolTypes().isEmpty() ? "" : ", ") : "").
							concat(result.getConnectedSymbolTypes().keySet().stream().map(Type::getName).sorted().
							collect(Collectors.joining(", "))));
			}
			return null;
		}).orElse(null);
	}

	@Override
	public List<Object> getExpandedResultValue(MTAttributeType result, String key, MTLanguage lang) {
		// Each cell expands to a list holding its single value.
		return Arrays.asList(getResultValue(result,key,lang));
	}

	@Override
	public Icon getResultIcon(MTAttributeType result, String key) {
		return Column.valueOfId(key).map(column -> {
			switch(column) {
				case TITLE:
					// Only the title column has a per-row icon, taken from the attribute type's
					// own icon URL.
					return new HiDpiIcon(result.getIconURL());
			}
			return null;
		}).orElse(null);
	}

	@Override
	public Icon getResultColumnIcon(String key) {
		return Column.valueOfId(key).map(column -> {
			switch(column) {
				case ID:
					return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
				case TITLE:
					return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
				case LAST_MODIFIED:
					return new HiDpiIcon(URLS.createURL("icon:t16/calendar_clock.png"));
				case FIELD_TYPE:
					return new HiDpiIcon(URLS.createURL("icon:t16/fingerprint.png"));
				case CONNECTED_TO:
					return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection.png"));

			}
			return null;
		}).orElse(null);
	}

	@Override
	protected String getDefaultSortColumn() {
		// Rows are sorted by title until another column is chosen.
		return Column.TITLE.getId();
	}

	@Override
	protected Comparator<MTAttributeType> getComparator(String key) {
		// The connected-to column and unknown keys fall back to the base class comparator, which
		// is computed on every call because orElse takes a value.
		return Column.valueOfId(key).map(column -> {
			switch(column) {
				case ID:
					return compareLong(MTHistoryEnabled::getID);
				case TITLE:
					return compareString(MTNamedObject::getTitle);
				case LAST_MODIFIED:
					return compareDate(MTAttributeTypeHeader::getLastModified);
				case FIELD_TYPE:
					return compareString(MTAttributeTypeHeader::getDataType);
			}
			return null;
		}).orElse(super.getComparator(key));
	}

	@Override
	public Optional<Transferable> getTransferable(List<MTAttributeType> values) {
		// Offers only the attribute-type-list flavor, and each request for data wraps the given
		// values in a new AttributeTypeList.
		return Optional.of(new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{AttributeTypeList.getFlavor()};
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return flavor.match(AttributeTypeList.getFlavor());
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				return new AttributeTypeList(values);
			}
		});
	}

	private boolean isFieldsEditable() {
		// Read from the current user each time, so privilege changes take effect without
		// rebuilding the model.
		return getStore().getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS);
	}

	private MTAttributeTypeListener createUpdateListener() {
		return new MTAttributeTypeListener() {
			@Override
			public void attributeTypeAdded(MTAttributeType type, MTRepository repository) {
				// Events from repositories other than the current one are ignored.
				if (repository.equals(getStore().getCurrentRepository())) {
					addValue(type);
				}
			}

			@Override
			public void attributeTypeRemoved(MTAttributeType type, MTRepository repository) {
				if (repository.equals(getStore().getCurrentRepository())) {
					removeValues(Arrays.asList(type));
				}
			}

			@Override
			public void attributeTypeChanged(MTAttributeType type, MTRepository repository) {
				if (repository.equals(getStore().getCurrentRepository())) {
					updateValue(type);
				}
			}
		};
	}
}
