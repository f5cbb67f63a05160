/*
 * Renders a published list as a report table under an optional heading, keeping only the rows
 * whose model or symbol is present in the data's REST context. The list is found by the UUID
 * configured in the field settings. Each time getOutput runs it evaluates either the whole list or
 * only the part for the active model, which comes from the model itself or from an object's
 * report.modelContext. Title cells are built from the entity and all other cells from the list
 * result, all in the report language.
 */
package se.pelrabex.mt.report.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.content.RestContext;
import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportHtml;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportParagraph;
import se.pelrabex.extensions.report.output.ReportTable;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.report.ReportSettings;
import se.pelrabex.mt.rest.JsonData;

public class ListField extends AbstractReportField {
    
    private final boolean showHeading;
    /**
     * When true, getOutput evaluates the list in model context for the active model only.
     */
    private final boolean filterOnActiveModel;
    private final boolean showTableHeader;
    
    private final String listId;
    
    public ListField(ReportSettings profile, JsonData settings) {
        super(profile, settings);
        
        showHeading = settings.getBoolean("showHeading", true);
        filterOnActiveModel = settings.getBoolean("filterOnActiveModel", false);
        showTableHeader = settings.getBoolean("showTableHeader", true);
        
        // When no list setting is present, a freshly generated random UUID is used as the id.
        listId = settings.getString("list", UUID.randomUUID().toString());
    }

    @Override
    public String getId() {
        return ListField.class.getSimpleName().replace("Field", "").toLowerCase();
    }

    @Override
    public List<ReportOutput> getOutput(RestData data) {
        PublishListProvider.PublishedList list = findList();
        if (list == null) {
            return Collections.EMPTY_LIST;
        }
        
        // For a model the active model is the model itself; an object uses the model stored under
        // report.modelContext, and in every other case it stays null.
        Long activeModel = null;
        if (data instanceof RestModel model) {
            activeModel = model.getId();
        } else if (data instanceof RestObject object) {
            RestModel model = (RestModel) object.getCustomData("report.modelContext");
            if (model != null) {
                activeModel = model.getId();
            }
        }

        MTLanguage language = context().getLanguage(context().getLocale());
        // With filterOnActiveModel the list is evaluated in model context and narrowed to the
        // active model's id; otherwise the full result is used.
        PublishListProvider.ListResult result = 
                filterOnActiveModel ? 
                    list.getResult(MTQuery.ResultContext.MODEL)
                        .getContextResult(activeModel)
                    : list.getResult();
                
        // Emptiness is checked on the raw row count, before the context filter below, so the table
        // can end up holding only the header row.
        if (result.getRowCount() == 0) {
            return Collections.EMPTY_LIST;
        } else {
            List<List<ReportTable.ReportTableCell>> tableData = new ArrayList<>();

            // One header cell per column, holding the column name in the report language.
            if (showTableHeader) {
                tableData.add(result.getColumns().stream()
                        .map(column -> result.getColumnName(column, language))
                        .map(column -> new ReportTable.ReportTableCell(new ReportParagraph(column, true, false)))
                        .collect(Collectors.toList()));
            }

            for (int row = 0; row < result.getRowCount(); row++) {
                Object entity = result.getEntity(row);
                // Model and symbol rows are dropped when the data's REST context does not know
                // their UUID; rows of any other kind are always kept.
                if (isIncluded(data.context(), entity)) {
                    List<ReportTable.ReportTableCell> rowData = new ArrayList<>();
                    for (String col : result.getColumns()) {
                        rowData.add(new ReportTable.ReportTableCell(getTableValue(result,
                            row, col, language)));
                    }
                    tableData.add(rowData);
                }
            }
            
            // The base output, possibly holding a page break, is fetched after the table is built
            // and receives the heading and then the table.
            List<ReportOutput> output = super.getOutput(data);
            if (showHeading) {
                output.add(new ReportHeading(list.getTitle(language), 
                        getLevel(getFieldSettings(), 3)));
            }
            
            output.add(new ReportTable(tableData, true, 9200));

            return output;
        }
    }
    
    /**
     * Matches lists by UUID and returns null when none matches.
     */
    private PublishListProvider.PublishedList findList() {
        // Searches every list the provider returns; if several share the id, findAny may return
        // any one of them.
        return context().getServices().getListProvider().findLists()
                .stream()
                .filter(p -> p.getUUID().equals(listId))
                .findAny().orElse(null);
    }

    /**
     * The title column is built from the entity itself, with a prefix for data objects; other
     * columns take the list result's own value for that cell.
     */
    private ReportOutput getTableValue(PublishListProvider.ListResult result,
            int row, String column, MTLanguage language) {
        Object entity = result.getEntity(row);
        if ("title".equals(column)) {
            return new ReportParagraph(getTitle(entity, language));
        }
        return new ReportParagraph(result.getValue(row, column, language));
    }

    private ReportOutput getAttributeValue(MTAttribute attribute, MTLanguage language) {
        String value = attribute.getData(language);
        String typeId = attribute.getType().getDataType();
        String refinement = attribute.getType().getRefinement(language);
        
        if (typeId.equals("se.pelrabex.rich.text")) {
            return new ReportHtml(value);
        } else {
            final ReportOutput[] output = new ReportOutput[] {new ReportParagraph("")};
            services().getDataType(typeId).ifPresent(dataType -> {
                services().getPresenter(dataType).ifPresent(presenter -> {
                    PreparedAttribute attr = presenter.prepare(value, refinement, dataType, null);
                    output[0] = new ReportParagraph(presenter.stringPresentation(attr));
                });
            });
            return output[0];
        }
    }
    
    /**
     * Named objects give their localized title, with a prefix only when they are also data
     * objects; anything else gives an empty string.
     */
    private String getTitle(Object entity, MTLanguage language) {
        if (entity instanceof MTNamedObject) {
            String title = ((MTNamedObject) entity).getTitle(language);
            if (entity instanceof MTDataObject) {
                return withPrefix(title, ((MTDataObject) entity).getPrefix());
            }
            return title;
        }
        return "";
    }
    
    /**
     * Looks up model and symbol entities by UUID in the given REST context.
     */
    private boolean isIncluded(RestContext content, Object entity) {
        if (entity instanceof MTModel) {
            return (content.model(((MTModel) entity).getUUID()) != null);
        } else if (entity instanceof MTSymbol) {
            return (content.object(((MTSymbol) entity).getUUID()) != null);
        } else {
            return true;
        }
    }
}
