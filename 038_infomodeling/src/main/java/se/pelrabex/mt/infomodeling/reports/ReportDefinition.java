/*
 * Provides a report field that renders an information entity's definition text. createField turns
 * report settings into a DefinitionField, and the report engine then calls getOutput for each data
 * item. getOutput looks up the InfoEntity stored as custom data under the info data provider's
 * UUID. It emits an optional heading followed by a paragraph in the report's language.
 */
package se.pelrabex.mt.infomodeling.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportContext;
import se.pelrabex.extensions.report.output.ReportField;
import se.pelrabex.extensions.report.output.ReportFieldProvider;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.infomodeling.storage.InfoDataProvider;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.rest.JsonData;

/**
 * Generates ReportOutput for information objects definitions.
 */
public class ReportDefinition implements ReportFieldProvider {

    @Override
    public String getId() {
        return "infoModels.definition";
    }

    @Override
    public boolean isCompatible(ReportContext context) {
        return true;
    }

    @Override
    public ReportField createField(ReportContext context, JsonData settings) {
        return new DefinitionField(context, settings);
    }

    private static class DefinitionField implements ReportField {

        private final ReportContext context;
        private final int level;
        private final boolean showHeading;

        public DefinitionField(ReportContext context, JsonData settings) {
            this.context = context;
            // Settings may omit these keys: the heading level defaults to 3 and the heading is
            // shown by default.
            level = settings.getInteger("level", 3);
            showHeading = settings.getBoolean("showHeading", true);
        }

        @Override
        public String getId() {
            return "infoModels.definition";
        }

        @Override
        public List<ReportOutput> getOutput(RestData data) {
            if (data instanceof RestObject) {
                RestObject object = (RestObject) data;
                InfoEntity entity = (InfoEntity)object.getCustomData(
                        InfoDataProvider.PROVIDER_UUID.toString());
                // Only saved entities contribute; an entity that is absent or not persisted yields
                // no output.
                if (entity != null && entity.isPersisted()) {
                    MTLanguage language = context.getLanguage(context.getLocale());
                    String definition = entity.getDefinition(language);
                    // A definition that is empty or only whitespace produces nothing, not even the
                    // heading, so a blank section never appears.
                    if (!definition.trim().isEmpty()) {
                        List<ReportOutput> output = new ArrayList<>();
                        if (showHeading) {
                            output.add(new ReportHeading(context.getTranslation("infoModels.definition"), level));
                        }
                        output.add(new ReportParagraph(definition));
                        return output;
                    }
                }
            }
            // Non-object data, a missing or unsaved entity and a blank definition all end here
            // with an empty list.
            return Collections.EMPTY_LIST;
        }
    }
}
