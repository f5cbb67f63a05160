/*
 * Builds the page footer from the footer layout of type ANY in the report settings. Each field of
 * that layout becomes one table row whose right cell holds a block with class Footer, filled by a
 * header/footer field visitor. The first row also gets a left cell that spans all rows and holds
 * an empty text. With no fields the footer stays empty, which isEmpty reports.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayout;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayouts;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;

public class FooterView implements IView {
    /**
     * Returns the first layout whose type is ANY, or null when there is none.
     */
    private static InfoLayout getLayout(ReportSettings settings) {
        InfoLayouts layouts = settings.getPart(LayoutsPart.class).getFooterLayouts();

        for (InfoLayout layout : layouts.getLayouts()) {
            if ("ANY".equals(layout.getType())) {
                return layout;
            }
        }
        return null;
    }

    private final List<IView> content = new ArrayList<>();
    
    public FooterView(MTCompleteModel model, ReportSettings settings,
            Date publishStarted, AttributeHelper attr, String documentTitle,
            MTLanguage language) throws Exception {
        InfoLayout layout = getLayout(settings);
        List<ReportField> fields = layout.getPanelLayout().getContent();

        // Returning early leaves content empty, so no table is added at all.
        if (fields.isEmpty()) {
            return;
        }

        TableView tbl = new TableView(false);

        for (int i = 0; i < fields.size(); i++) {
            ReportField field = fields.get(i);
            
            TableRowView row = new TableRowView();
            tbl.addRow(row);

            // Example: three fields give three rows; row 0 holds the spanning left cell plus a
            // right cell, while rows 1 and 2 hold only a right cell each.
            if (i == 0) {
                TableCellView leftCell = new TableCellView();
                leftCell.setRowSpan(fields.size());
                leftCell.addContent(new BlockView(new IView[]{new TextView("")}));
                row.addCell(leftCell);
            }

            TableCellView rightCell = new TableCellView();
            BlockView block = new BlockView(false, null, "Footer");
            // The visitor is given this block to fill, so the field's output lands in this row's
            // right cell.
            field.visit(new HeaderFooterFieldVisitor(model, block, language,
                    publishStarted, attr, documentTitle, settings));
            rightCell.addContent(block);
            
            row.addCell(rightCell);
        }

        addContent(tbl);
    }

    private void addContent(IView view) {
        content.add(view);
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
        for (IView view : content) {
            view.render(renderer);
        }
    }

    public boolean isEmpty() {
        return content.isEmpty();
    }
}
