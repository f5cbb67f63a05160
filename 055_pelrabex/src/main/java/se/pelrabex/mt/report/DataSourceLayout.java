/*
 * Builds the fields of one data source layout from its settings list, keyed by each entry's "id".
 * For each data item it picks the field to render by the item's kind. Fields are created through
 * ReportSettings.createField, which also records them so they can be disposed with the profile.
 */
package se.pelrabex.mt.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportField;
import se.pelrabex.mt.rest.JsonData;

public class DataSourceLayout {
    
    private Map<String, ReportField> content = new LinkedHashMap<>();
    
    public DataSourceLayout(ReportSettings settings, List<JsonData> fields) {
        fields.forEach((fieldSettings) -> {
            String id = fieldSettings.getString("id");
            ReportField field = settings.createField(fieldSettings);
            if (field != null) {
                // Settings whose id no builder knows give null and are skipped. A repeated id
                // replaces the earlier field, but the entry keeps its original insertion position.
                content.put(id, field);
            }
        });
    }    
    
    public ReportField getContent(RestData data) {
        // The model check runs first, so an item that is both a model and an object gets the
        // "model" field. Items of any other kind get null and are skipped by the generator.
        if (data instanceof RestModel) {
            return content.get("model");
        }
        if (data instanceof RestObject) {
            return content.get("object");
        }
        return null;
    }    
    
}
