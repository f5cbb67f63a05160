/*
 * Provides a report field that renders an information entity's example table. The data provider
 * injected through setDataProvider is captured at createField time and passed into each
 * TableExampleField. getOutput takes the InfoEntity and, if present, the surrounding model from
 * the data item's custom data. It lets the example refresh itself against that model when the
 * model's data is an InfoModel, then lays out a header row of column titles and one row per
 * example row.
 */
package se.pelrabex.mt.infomodeling.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.report.output.ReportContext;
import se.pelrabex.extensions.report.output.ReportField;
import se.pelrabex.extensions.report.output.ReportFieldProvider;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.extensions.report.output.ReportTable;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.infomodeling.storage.InfoDataProvider;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.infomodeling.storage.InfoModel;
import se.pelrabex.mt.infomodeling.storage.TableExample;
import se.pelrabex.mt.rest.JsonData;

/**
 * Generates ReportOutput for logical example tables.
 *
 * @see TableExample
 */
public class ReportTableExample implements ReportFieldProvider {

    /**
     * Holds the injected data provider; the AtomicReference makes a later setDataProvider visible
     * to threads that call createField.
     */
    private final AtomicReference<MTDataProvider> dataProvider = new AtomicReference<>();

    @Override
    public String getId() {
        return "infoModels.tableExample";
    }

    @Override
    public boolean isCompatible(ReportContext context) {
        return true;
    }

    protected void setDataProvider(MTDataProvider dataProvider) {
        this.dataProvider.set(dataProvider);
    }

    @Override
    public ReportField createField(ReportContext context, JsonData settings) {
        // The provider is read once here, so each field keeps the provider that was current when
        // it was created; this is null if none was ever set.
        return new TableExampleField(context, dataProvider.get(), settings);
    }

    private static class TableExampleField implements ReportField {

        private final ReportContext context;
        private final int level;
        private final boolean showHeading;
        private final MTDataProvider dataProvider;

        public TableExampleField(ReportContext context, MTDataProvider dataProvider, JsonData settings) {
            this.context = context;
            this.dataProvider = dataProvider;
            level = settings.getInteger("level", 3);
            showHeading = settings.getBoolean("showHeading", true);
        }

        @Override
        public String getId() {
            return "infoModels.tableExample";
        }

        @Override
        public List<ReportOutput> getOutput(RestData data) {
            if (data instanceof RestObject) {
                RestObject object = (RestObject) data;
                // The model being reported, stored under report.modelContext; when it is missing,
                // modelData stays null.
                RestModel model = (RestModel) object.getCustomData("report.modelContext");
                String providerId = InfoDataProvider.PROVIDER_UUID.toString();
                InfoEntity entity = (InfoEntity)object.getCustomData(providerId);
                Object modelData = model == null? null : model.getCustomData(providerId);
                // Entities that are missing, unsaved or whose example has no rows produce nothing,
                // so an example with columns but no rows is not shown.
                if (entity != null && entity.isPersisted() && entity.getTableExample().getRowCount() > 0) {
                    List<ReportOutput> output = new ArrayList<>();
                    MTLanguage language = context.getLanguage(context.getLocale());
                    if (showHeading) {
                        output.add(new ReportHeading(context.getTranslation(
                                "infoModels.tableExample"), level));
                    }
                    TableExample example = entity.getTableExample();
                    // Refresh only runs when the model's custom data is an InfoModel; otherwise
                    // the example is printed as stored.
                    if (modelData instanceof InfoModel) {
                        example.refresh((InfoModel) modelData, dataProvider);
                    }
                    // The first list holds the column titles and each example row adds one more,
                    // so 2 example rows with 3 columns yield 3 lists of 3 cells.
                    List<List<ReportTable.ReportTableCell>> content = new ArrayList<>();
                    List<ReportTable.ReportTableCell> columns = new ArrayList<>();
                    for (int col = 0; col < example.getColumnCount(); col++) {
                        columns.add(new ReportTable.ReportTableCell(new ReportParagraph(
                                example.getColumnTitle(col, language))));
                    }
                    content.add(columns);
                    for (int row = 0; row < example.getRowCount(); row++) {
                        List<ReportTable.ReportTableCell> rowData = new ArrayList<>();
                        for (int col = 0; col < example.getColumnCount(); col++) {
                            rowData.add(new ReportTable.ReportTableCell(new ReportParagraph(
                                    example.getValue(language, row, col))));
                        }
                        content.add(rowData);
                    }
                    // Same table flag and width 9460 as the properties table.
                    output.add(new ReportTable(content, true, 9460));
                    return output;
                }
            }
            return Collections.EMPTY_LIST;
        }
    }
}
