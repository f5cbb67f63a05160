/*
 * Holds a symbol filter's picked value, the attribute type it applies to and the view language,
 * and exposes them through the server filter interface. A null value is stored as the empty
 * string, which makes isFiltering false. When a value is set, getBooMExpression puts the attribute
 * type's UUID and that value into a query expression.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.option.filter;

import se.pelrabex.mt.backend.ejb.beans.query.filter.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttribute;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeServerFilter;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

/**
 * Filters symbol attributes by the picked symbol value. The empty string means nothing is picked
 * and the filter is inactive.
 */
public class SymbolFilter
implements MTAttributeServerFilter {

    private final SymbolFilterType        filterType;
    private final DescriptionTypeEntity   attributeType;
    private final String                  serialized;
    private final LanguageEntity          language;

    SymbolFilter( SymbolFilterType filterType,
                  DescriptionTypeEntity type,
                  String filterString,
                  LanguageEntity viewLanguage ) {
        this.filterType = filterType;
        this.attributeType = type;
        // Null becomes the empty string, so isFiltering and getBooMExpression never see null.
        this.serialized = filterString == null ? "" : filterString;
        this.language = viewLanguage;
    }

    @Override
    public MTAttributeFilterType getFilterType() {
        return this.filterType;
    }

    @Override
    public DescriptionTypeEntity getAttributeType() {
        return this.attributeType;
    }

    @Override
    public String getFilterString() {
        return this.serialized;
    }

    @Override
    public String getFilterRepresentation() {
        // The attribute type's title in the view language is shown here, not the picked value.
        return this.attributeType.getTitle( this.language );
    }

    @Override
    public boolean isFiltering() {
        return ! this.serialized.isEmpty();
    }

    @Override
    public boolean isEditorHideable() {
        // The custom editor is the only way to set a value, so it stays visible.
        return false;
    }

    @Override
    public boolean match( MTAttribute attr ) {
        // Every attribute passes this check, whatever value is picked.
        return true;
    }

    @Override
    public FilterEditorType getEditorType() {
        return FilterEditorType.CUSTOM;
    }

    @Override
    public String getBooMExpression() {
        // For UUID u and value v this yields "($u [v]=I)", with the value inserted as stored,
        // without escaping.
        return "($" + this.attributeType.getUuid() + " [" + this.serialized + "]=I)";
    }

}
