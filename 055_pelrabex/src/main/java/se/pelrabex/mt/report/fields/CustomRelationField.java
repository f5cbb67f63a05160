/*
 * Lists the items that a configured custom relation yields for an object or a model, under an
 * optional heading. The relation cache supplies both the results and the localized heading title.
 * When the data is of another type or the relation yields nothing, the shared immutable empty list
 * is returned without a page break.
 */
package se.pelrabex.mt.report.fields;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportList;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.report.RelationCache;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

public class CustomRelationField extends AbstractReportField {
    
    private final boolean showHeading;
    
    private final String relationId;
    
    public CustomRelationField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        
        relationId = settings.getString("relation");
        
        showHeading = settings.getBoolean("showHeading", true);
    }

    @Override
    public String getId() {
        return "customRelation";
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        MTLanguage language = context().getLanguage(context().getLocale());
        RelationCache relations = context().getRelationCache();
        
        // The loader stays null for anything other than an object or a model, which leads straight
        // to the empty result.
        Supplier<List<? extends RestData>> loader = null;
        if (data instanceof RestObject) {
            loader = () -> relations.getResults(relationId, (RestObject) data);
        } else if (data instanceof RestModel) {
            loader = () -> relations.getResults(relationId, (RestModel) data);
        }
        
        if (loader != null) {
            // The cache resolves relationId for this item; results keep the order the cache
            // returns and are not sorted here.
            List<? extends RestData> results = loader.get();
            if (!results.isEmpty()) {
                List<ReportOutput> output = super.getOutput(data);
                if (showHeading) {
                    // The heading text comes from the relation cache in the report language, not
                    // from a translation key.
                    output.add(new ReportHeading(relations.getTitle(relationId, language),
                            getLevel(getFieldSettings(), 3)));
                }
                // Each result goes through getTitle, which throws for data types it does not
                // handle.
                output.add(new ReportList(results.stream().map(this::getTitle).collect(Collectors.toList())));
                return output;
            }
        }
        
        return Collections.EMPTY_LIST;
    }
}
