/*
 * Offers a page field that shows one chosen attribute type, reusing DescriptionField's selection
 * and layout filtering under the type ids symbol-attributes or model-attributes. It remembers the
 * layout type it was built for, so plain copies keep the same filter while layout copies rebuild
 * it for the new one.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AttributeField extends DescriptionField {

	/**
	 * Layout filter handed to the superclass, kept so copyImpl rebuilds the same available list.
	 */
	private final String layoutType;

	/**
	 * The public constructors use ANY, so for symbols every attribute type is available.
	 */
	public AttributeField(final boolean isForSymbol, final List<MTAttributeType> availableTypes) {
		this(isForSymbol, availableTypes, null, "ANY");
	}

	public AttributeField(final boolean isForSymbol, final List<MTAttributeType> availableTypes, final String selected) {
		this(isForSymbol, availableTypes, selected, "ANY");
	}

	private AttributeField(final boolean isForSymbol, final List<MTAttributeType> availableTypes, final String selected, final String layoutType) {
		super(isForSymbol ? "symbol-attributes" : "model-attributes", isForSymbol, availableTypes, selected, layoutType);
		this.layoutType = layoutType;
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("AttributeField.title");
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/document_text.png"));
	}

	@Override
	public HTMLField copyImpl() {
		return new AttributeField(this.isForSymbol(), this.getAllTypes(), this.selectedUUID(), this.layoutType);
	}

	private String selectedUUID() {
		return this.getDescriptionType() == null ? null : this.getDescriptionType().getUUID();
	}

	/**
	 * Returns null when the layout offers no types, or when the selected type's UUID, compared
	 * ignoring case, is not among those it offers.
	 */
	@Override
	public AttributeField copyToNewLayout(final String layoutType) {
		final AttributeField copy = this.copyToNewLayoutAsPrototype(layoutType);
		if (copy != null) {
			final boolean isSelectedAvailable = copy.getAvailableTypes().stream().anyMatch(attrType -> attrType.getUUID().equalsIgnoreCase(this.getDescriptionType().getUUID()));

			if (!isSelectedAvailable) {
				return null;
			}
		}
		return copy;
	}

	@Override
	public AttributeField copyToNewLayoutAsPrototype(final String layoutType) {
		final AttributeField copy = new AttributeField(this.isForSymbol(), this.getAllTypes(), this.selectedUUID(), layoutType);
		if (copy.getAvailableTypes().isEmpty()) {
			return null;
		}

		return copy;
	}

	/**
	 * Keeps attribute types other than rich text whose data type id matches a given
	 * AttributeDataType that at least one web widget supports; a data type id with no match drops
	 * the type. DescriptionField.filter keeps only the rich text ones.
	 */
	public static List<MTAttributeType> filter(final List<? extends MTAttributeType> types, final Collection<AttributeDataType> dataTypes, final Collection<AttributeWebWidget> webWidgets) {
		final List<MTAttributeType> result = new ArrayList<MTAttributeType>();

		final Predicate<MTAttributeTypeHeader> hasWebWidget = headerType -> dataTypes.stream().filter(dataType -> dataType.getID().equals(headerType.getDataType())).findAny().map(dataType -> {
			return webWidgets.stream().anyMatch(widget -> widget.isSupported(dataType));
		}).orElse(false);

		for (final MTAttributeType type : types) {
			if (!type.getDataType().equals("se.pelrabex.rich.text")) {
				if (hasWebWidget.test(type)) {
					result.add(type);
				}
			}
		}
		return result;
	}
}
