/*
 * Represents a layer bound to a complete model, resolving its layer type and its vertices through
 * that model. Background layers report their own type, while other layers ask the model for its
 * matching layer type. getVertices scans the model's vertices and keeps those whose layer equals
 * this one.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.mt.server.ValueMap;

/**
 * Implementation of the <code>MTCompleteLayer</code>-interface.
 *
 */
public class MTCompleteLayerImpl extends MTLayerImpl
        implements MTCompleteLayer {

    /**
     * Final, so a layer never changes its model.
     */
    private final MTCompleteModelImpl model;

    MTCompleteLayerImpl(MTStoreImpl store, MTCompleteModelImpl model,
            MTLayerType copyLayer) {
        super(store, model, copyLayer);
        this.model = model;
    }

    MTCompleteLayerImpl(MTStoreImpl store, MTCompleteModelImpl model) {
        // Builds a layer from the model's ID and type.
        super(store, model.getID(), model.getType());
        this.model = model;
    }

    MTCompleteLayerImpl(MTStoreImpl store, MTCompleteModelImpl model,
            ValueMap vm) {
        super(store, vm);
        this.model = model;
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        ValueMap vm = super.getBulkSaveValueMap();
        vm.putString("modelUUID", model.getUUID());
        vm.putString("uuid", getUUID());
        return vm;
    }

    @Override
    public MTLayerType getLayerType() {
        // Background layers return the base type directly; other layers get the model's instance
        // matching the base type.
        if (isBackgroundLayer()) {
            return (MTLayerType) super.getLayerType();
        } else {
            return model.getLayerType(super.getLayerType());
        }
    }

    public Collection<MTCompleteVertex> getVertices() {
        // Collects the vertices of the complete model that lie on this layer
        List<MTCompleteVertex> result = new ArrayList<>();
        // Holds the model's monitor while scanning its vertices, and returns a new list that later
        // model changes do not alter.
        synchronized (model) {
            for (MTCompleteVertex vertex : model.getVertices()) {
                if (vertex.getLayer().equals(this)) {
                    result.add(vertex);
                }
            }
        }
        return result;
    }
}
