/*
 * Provides a page field that shows the value of one selected attribute type for a symbol or a
 * model. It keeps every candidate type, the subset valid for a layout and the selection, and the
 * selection feeds the type id, description and panel title. Copies are rebuilt from all types plus
 * the selected UUID, and layout copies return null when the layout has nothing to show.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.html.editor.fields.DescriptionEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DescriptionField extends HTMLField {

	/**
	 * All candidates as given, copied so later changes to the caller's list do not reach them.
	 */
	private final List<MTAttributeType> allTypes;
	private final List<MTAttributeType> availableTypes;
	private final boolean isForSymbol;
	private MTAttributeType selected;

	public DescriptionField(final boolean isForSymbol, final List<MTAttributeType> availableTypes) {
		this(isForSymbol, availableTypes, null);
	}

	public DescriptionField(final boolean isForSymbol, final List<MTAttributeType> availableTypes, final String selectedUUID) {
		this(isForSymbol ? "symbol-descriptions" : "model-descriptions", isForSymbol, availableTypes, selectedUUID, "ANY");
	}

	/**
	 * For symbols, the ANY filter keeps every type and any other value keeps only types connected
	 * to the symbol type with that id; for models the filter is ignored and types connected to
	 * models are kept.
	 */
	protected DescriptionField(final String typeID, final boolean isForSymbol, final List<MTAttributeType> allTypes, final String selectedUUID, final String layoutTypeFilter) {
		super(typeID);

		this.isForSymbol = isForSymbol;

		this.allTypes = new ArrayList<>(allTypes);
		this.availableTypes = allTypes.stream().filter(attributeType -> {
			return isForSymbol ?
			// symbol filter is true if ANY or if attribute is applicable to
			// selected layout
					"ANY".equals(layoutTypeFilter) || attributeType.getConnectedSymbolTypes().keySet().stream().anyMatch(symbolType -> symbolType.getID().equals(layoutTypeFilter)) :
					attributeType.isConnectedToModels();
		}).collect(Collectors.toList());

		// The default selection is the first of all types, not of the available ones; a
		// selectedUUID that matches no type leaves this default, and an empty list leaves no
		// selection.
		if (allTypes.size() > 0) {
			this.selected = allTypes.get(0);
		}

		if (selectedUUID != null) {
			for (final MTAttributeType type : allTypes) {
				if (type.getUUID().equals(selectedUUID)) {
					this.setDescriptionType(type);
					break;
				}
			}
		}
	}

	@Override
	public final String getTypeID() {
		// Appends the selected UUID, so model-descriptions with selected UUID abc gives
		// model-descriptions-abc.
		String id = super.getTypeID();
		if (this.selected != null) {
			id = id + "-" + this.selected.getUUID();
		}
		return id;
	}

	@Override
	public String getRealTypeIDWithNoFuckingDataInIt() {
		return super.getTypeID();
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("DescriptionField.title");
	}

	@Override
	public final String getDescription() {
		return this.selected == null ? "" : this.selected.getSummary();
	}

	@Override
	public HTMLField copyImpl() {
		return new DescriptionField(this.isForSymbol, this.allTypes, this.selected == null ? null : this.selected.getUUID());
	}

	@Override
	public DescriptionField copyToNewLayout(final String layoutType) {
		final DescriptionField copy = this.copyToNewLayoutAsPrototype(layoutType);
		if (copy != null) {
			final boolean isSelectedAvailable = copy.availableTypes.stream().anyMatch(attrType -> attrType.getUUID().equalsIgnoreCase(this.selected.getUUID()));
			if (!isSelectedAvailable) {
				return null;
			}
		}

		return copy;
	}

	@Override
	public DescriptionField copyToNewLayoutAsPrototype(final String layoutType) {
		// Passes the base id; passing getTypeID here would make the copy's id carry the UUID
		// twice.
		final DescriptionField copy = new DescriptionField(super.getTypeID(), this.isForSymbol, this.allTypes, this.selected == null ? null : this.selected.getUUID(), layoutType);
		if (copy.getAvailableTypes().isEmpty()) {
			return null;
		}

		return copy;
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/text.png"));
	}

	@Override
	public final String getPanelTitle() {
		return this.selected == null ? super.getPanelTitle() : this.selected.getTitle();
	}

	@Override
	public CustomFieldEditor getCustomEditor() {
		return new DescriptionEditor();
	}

	public final List<MTAttributeType> getAvailableTypes() {
		return Collections.unmodifiableList(this.availableTypes);
	}

	public final List<MTAttributeType> getAllTypes() {
		return Collections.unmodifiableList(this.allTypes);
	}

	public final MTAttributeType getDescriptionType() {
		return this.selected;
	}

	public final void setDescriptionType(final MTAttributeType descriptionType) {
		this.selected = descriptionType;
	}

	/**
	 * Keeps only rich text types.
	 */
	public static List<MTAttributeType> filter(final List<? extends MTAttributeType> toFilter, final Collection<AttributeDataType> dataTypes) {
		final List<MTAttributeType> result = new ArrayList<MTAttributeType>();
		for (final MTAttributeType type : toFilter) {
			if (type.getDataType().equals("se.pelrabex.rich.text")) {
				result.add(type);
			}
		}
		return result;
	}

	protected final boolean isForSymbol() {
		return this.isForSymbol;
	}
}
