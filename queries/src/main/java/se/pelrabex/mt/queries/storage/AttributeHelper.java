package se.pelrabex.mt.queries.storage;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;

/**
 * Keeps the attribute types of the current repository together with the attribute data types,
 * presenters, editors, web widgets and filter types that are bound, and finds the ones that fit
 * an attribute type. Listeners of "attributeTypes" and "attributeFilters" are told when those
 * change.
 */
public class AttributeHelper {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final List<MTAttributeType> attributeTypes = new CopyOnWriteArrayList<>();
    private final List<AttributeDataType> dataTypes = new CopyOnWriteArrayList<>();
    private final List<AttributePresenter> presenters = new CopyOnWriteArrayList<>();
    private final List<AttributeEditor> editors = new CopyOnWriteArrayList<>();
    private final List<AttributeWebWidget> webWidgets = new CopyOnWriteArrayList<>();
    private final List<MTAttributeFilterType> attributeFilters = new CopyOnWriteArrayList<>();

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(property, l);
    }

    /**
     * Replaces all attribute types.
     */
    public void setAttributeTypes(List<MTAttributeType> types) {
        attributeTypes.clear();
        attributeTypes.addAll(types);
        fireTypesChanged();
    }

    public void addAttributeType(MTAttributeType type) {
        attributeTypes.add(type);
        fireTypesChanged();
    }

    public void removeAttributeType(MTAttributeType type) {
        attributeTypes.removeIf(t -> t.getUUID().equals(type.getUUID()));
        fireTypesChanged();
    }

    /**
     * Replaces the type with the same UUID, or adds it when it is not known.
     */
    public void updateAttributeType(MTAttributeType type) {
        int index = indexOf(type.getUUID());
        if (index >= 0) {
            attributeTypes.set(index, type);
        } else {
            attributeTypes.add(type);
        }
        fireTypesChanged();
    }

    public List<MTAttributeType> getAttributeTypes() {
        return new ArrayList<>(attributeTypes);
    }

    /**
     * @param uuid the UUID of the type, in any case
     */
    public Optional<MTAttributeType> getAttributeType(String uuid) {
        return attributeTypes.stream().filter(t -> t.getUUID().equalsIgnoreCase(uuid)).findFirst();
    }

    /**
     * @return the attribute types connected to models, in their position on models
     */
    public List<MTAttributeType> getTypesForModels() {
        return attributeTypes.stream()
                .filter(MTAttributeType::isConnectedToModels)
                .sorted(Comparator.comparingInt(MTAttributeType::getConnectedToModelPosition))
                .collect(Collectors.toList());
    }

    public void addDataType(AttributeDataType type) {
        dataTypes.add(type);
    }

    public void removeDataType(AttributeDataType type) {
        dataTypes.remove(type);
    }

    public List<AttributeDataType> getDataTypes() {
        return new ArrayList<>(dataTypes);
    }

    /**
     * @return the bound data type whose ID is the data type of the attribute type
     */
    public Optional<AttributeDataType> getDataType(MTAttributeType type) {
        return dataTypes.stream().filter(dt -> Objects.equals(dt.getID(), type.getDataType())).findFirst();
    }

    public void addPresenter(AttributePresenter presenter) {
        presenters.add(presenter);
    }

    public void removePresenter(AttributePresenter presenter) {
        presenters.remove(presenter);
    }

    public List<AttributePresenter> getPresenters() {
        return new ArrayList<>(presenters);
    }

    /**
     * The presenter named by the type's input type is taken when it supports the data type,
     * otherwise the first presenter that does.
     */
    public Optional<AttributePresenter> getPresenter(MTAttributeType type) {
        return getDataType(type).flatMap(dataType -> presenters.stream()
                .filter(p -> p.isSupported(dataType))
                .sorted(Comparator.comparing(p -> !Objects.equals(p.getID(), type.getInputType())))
                .findFirst());
    }

    public void addEditor(AttributeEditor editor) {
        editors.add(editor);
    }

    public void removeEditor(AttributeEditor editor) {
        editors.remove(editor);
    }

    /**
     * The editor named by the type's input type is taken when it supports the data type,
     * otherwise the first editor that does.
     */
    public Optional<AttributeEditor> getEditor(MTAttributeType type) {
        return getDataType(type).flatMap(dataType -> editors.stream()
                .filter(e -> e.isSupported(dataType))
                .sorted(Comparator.comparing(e -> !Objects.equals(e.getID(), type.getInputType())))
                .findFirst());
    }

    public void addWebWidget(AttributeWebWidget widget) {
        webWidgets.add(widget);
    }

    public void removeWebWidget(AttributeWebWidget widget) {
        webWidgets.remove(widget);
    }

    public void addAttributeFilter(MTAttributeFilterType filter) {
        attributeFilters.add(filter);
        pcs.firePropertyChange("attributeFilters", null, getAttributeFilters());
    }

    public void removeAttributeFilter(MTAttributeFilterType filter) {
        attributeFilters.remove(filter);
        pcs.firePropertyChange("attributeFilters", null, getAttributeFilters());
    }

    public List<MTAttributeFilterType> getAttributeFilters() {
        return new ArrayList<>(attributeFilters);
    }

    /**
     * @param uuid     the UUID of the attribute type, in any case
     * @param language the language the values are compared in
     * @return the order the type's presenter gives prepared values; values of an unknown type, or
     *         one without presenter, are ordered by their stored value
     */
    @SuppressWarnings("unchecked")
    public Comparator<PreparedAttribute> getComparator(String uuid, MTLanguage language) {
        Comparator<PreparedAttribute> byValue = Comparator.comparing(PreparedAttribute::getValue,
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        return getAttributeType(uuid).flatMap(type -> getDataType(type).flatMap(dataType ->
                getPresenter(type).map(presenter ->
                        (Comparator<PreparedAttribute>) presenter.getComparator(type.getRefinement(language),
                                language, dataType))))
                .orElse(byValue);
    }

    private int indexOf(String uuid) {
        for (int i = 0; i < attributeTypes.size(); i++) {
            if (attributeTypes.get(i).getUUID().equals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    private void fireTypesChanged() {
        pcs.firePropertyChange("attributeTypes", null, getAttributeTypes());
    }
}
