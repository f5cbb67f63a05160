package se.pelrabex.mt.attributeeditor;

import java.awt.Point;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.ui.editors.EditSupport;

/**
 * The attribute type editor's answer for an object: it supports the object when it is an
 * attribute type, which it then holds wrapped for editing, together with where the editor should
 * open and what to do after a save.
 */
public class Support implements EditSupport {

    private final Object toEdit;
    private final String requestedContext;
    private MTAttributeType attributeType;
    private Point locationHint = new Point();
    /**
     * Raw Consumer. It stays null unless setOnSave is called.
     */
    private Consumer onSave;

    public Support(Object toEdit, String requestedContext) {
        this.toEdit = toEdit;
        this.requestedContext = requestedContext;
    }

    @Override
    public boolean isSupporting() {
        return attributeType != null;
    }

    @Override
    public EditSupport.SupportReason getReason() {
        return EditSupport.SupportReason.Class;
    }

    public MTAttributeType getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(MTAttributeType attributeType) {
        this.attributeType = attributeType;
    }

    public Point getLocationHint() {
        return locationHint;
    }

    public void setLocationHint(int x, int y) {
        locationHint = new Point(x, y);
    }

    @Override
    public void setOnSave(Consumer onSave) {
        this.onSave = onSave;
    }

    public Optional<Consumer> getOnSave() {
        return Optional.ofNullable(onSave);
    }

    /**
     * Supports are equal when they were asked for the same object in the same context; the
     * wrapped attribute type is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Support)) {
            return false;
        }
        Support other = (Support) obj;
        return Objects.equals(toEdit, other.toEdit) && Objects.equals(requestedContext, other.requestedContext);
    }

    @Override
    public int hashCode() {
        return Objects.hash(toEdit, requestedContext);
    }
}
