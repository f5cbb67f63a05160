/*
 * Compares the swimlane settings maps of two models. When accepted, it replaces the existing
 * model's settings with the new model's map. Both entities are cast to MTSwimlaneModel, so each
 * must implement that type or a ClassCastException is thrown.
 */
package se.pelrabex.mt.merge.diff;

import java.util.Map;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.mt.merge.Babel;

public class SwimlaneSettingsDifference extends BasicDifference<MTCompleteModel, Map> {

    public SwimlaneSettingsDifference(MTStore store, 
            MTCompleteModel existingEntity,
            MTCompleteModel newEntity) 
    {
        super(store, existingEntity, newEntity, 
                "SwimlaneSettingsDifference.description");
    }

    @Override
    public Map getExistingValue() {
        return ((MTSwimlaneModel) getExistingEntity()).getSwimlaneSettings();
    }

    @Override
    public Map getNewValue() {
        return ((MTSwimlaneModel) getNewEntity()).getSwimlaneSettings();
    }

    @Override
    public void updateExistingEntity() {
        ((MTSwimlaneModel) getExistingEntity()).setSwimlaneSettings(getNewValue());
    }
    
    @Override
    public String getStringForValue(Map value) {
        // The same localized label is returned for every value, null included, so both sides read
        // alike and only the settings themselves differ.
        return Babel.getInstance().getString("SwimlaneSettingsDifference.swimlaneSettings");
    }

}
