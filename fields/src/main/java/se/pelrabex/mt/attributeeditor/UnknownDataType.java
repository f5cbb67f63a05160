package se.pelrabex.mt.attributeeditor;

import java.util.Locale;
import java.util.Objects;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.Refinement;

/**
 * Stands for a data type ID of an attribute type that no installed AttributeDataType has, so the
 * editor can still show and keep it. It has no refinements and no input types.
 */
public class UnknownDataType implements AttributeDataType {

    private final String id;

    public UnknownDataType(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    /**
     * The ID itself, as there is no plug-in to name the type.
     */
    @Override
    public String getName(Locale locale) {
        return id;
    }

    @Override
    public LocalizationHint getLocalizationHint() {
        return LocalizationHint.NONE;
    }

    @Override
    public Refinement createDefaultRefinement() {
        return null;
    }

    @Override
    public Refinement createRefinement(String refinement) {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UnknownDataType && Objects.equals(id, ((UnknownDataType) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
