/*
 * Provides a report field that lists an information entity's properties as a two-column table of
 * title and definition. createField turns report settings into a PropertiesField. getOutput,
 * called for each data item, reads the InfoEntity held as custom data under the info data
 * provider's UUID. For a persisted entity with at least one property it returns an optional
 * heading plus one table; otherwise it returns an empty list.
 */
package se.pelrabex.mt.infomodeling.reports;

import java.util.ArrayList;
import java.util.Arrays;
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
import se.pelrabex.extensions.report.output.ReportTable;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.infomodeling.storage.InfoDataProvider;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.rest.JsonData;

/**
 * Generates ReportOutput for information objects properties.
 */
public class ReportProperties implements ReportFieldProvider {

    @Override
    public String getId() {
        return "infoModels.properties";
    }

    @Override
    public boolean isCompatible(ReportContext context) {
        return true;
    }

    @Override
    public ReportField createField(ReportContext context, JsonData settings) {
        return new PropertiesField(context, settings);
    }

    private static class PropertiesField implements ReportField {

        private final ReportContext context;
        private final int level;
        private final boolean showHeading;

        public PropertiesField(ReportContext context, JsonData settings) {
            this.context = context;
            // When settings leave these keys out, the heading level defaults to 3 and the heading
            // is shown.
            level = settings.getInteger("level", 3);
            showHeading = settings.getBoolean("showHeading", true);
        }

        @Override
        public String getId() {
            return "infoModels.properties";
        }

        @Override
        public List<ReportOutput> getOutput(RestData data) {
            if (data instanceof RestObject) {
                RestObject object = (RestObject) data;
                InfoEntity entity = (InfoEntity)object.getCustomData(
                        InfoDataProvider.PROVIDER_UUID.toString());
                // An entity without properties is skipped entirely, so a heading is never emitted
                // above an empty table.
                if (entity != null && entity.isPersisted() &&
                        !entity.getInformationProperties().isEmpty()) {
                    List<ReportOutput> output = new ArrayList<>();
                    if (showHeading) {
                        output.add(new ReportHeading(
                                context.getTranslation("infoModels.properties"), level));
                    }
                    // The first row holds the translated column captions and each property then
                    // adds one row, so three properties give four rows of two cells.
                    List<List<ReportTable.ReportTableCell>> content = new ArrayList<>();
                    content.add(Arrays.asList(
                            new ReportTable.ReportTableCell(new ReportParagraph(
                                    context.getTranslation("infoModels.propertyTitle"))),
                            new ReportTable.ReportTableCell(new ReportParagraph(
                                    context.getTranslation("infoModels.propertyDefinition")))
                            ));
                    entity.getInformationProperties().forEach(property -> {
                        // The language is resolved again for every property from the context
                        // locale, and each title and definition is read in that language.
                        MTLanguage language = context.getLanguage(context.getLocale());
                        content.add(Arrays.asList(
                            new ReportTable.ReportTableCell(new ReportParagraph(
                                    property.getTitle(language))),
                            new ReportTable.ReportTableCell(new ReportParagraph(
                                    property.getDefinition(language)))
                            ));
                    });
                    // The true flag and the width 9460 are passed to ReportTable unchanged;
                    // ReportTableExample builds its table with the same values.
                    output.add(new ReportTable(content, true, 9460));
                    return output;
                }
            }
            return Collections.EMPTY_LIST;
        }
    }
}
