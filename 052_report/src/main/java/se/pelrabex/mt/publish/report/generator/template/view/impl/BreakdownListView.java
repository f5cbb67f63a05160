/*
 * Lists the breakdown models of a symbol, one row per model, each row showing the model title in
 * the content's language. Rows render in the order the model content returns them, back to back
 * with no enclosing block. Null entries are skipped, and every row after the first carries the
 * keep-together flag.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.publish.report.generator.Content;
import se.pelrabex.mt.publish.report.generator.ModelContent;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;

public class BreakdownListView implements IView {
    private final List<IView> content = new ArrayList<>();

    public BreakdownListView(MTCompleteSymbol symbol,
                             PictureFactory pf,
                             Content content, ModelContent modelContent,
                             ReportSettings settings) {
        List<MTModelHeader> breakdowns = modelContent.getBreakdowns(symbol);
        // Cleared only after a row is added, so a leading null model does not take the first-row
        // slot from the first real row.
        boolean first = true;
        for (MTModelHeader model : breakdowns) {
            if (model != null) {
                addContent(new BreakdownListRowView(pf, first, model,
                        content.getLanguage(), settings));
                first = false;
            }
        }
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
        for (IView view : content) {
            view.render(renderer);
        }
    }

    private IView addContent(IView view) {
        content.add(view);
        return view;
    }

    /**
     * One text line per model; the first row is the only one built without the keep-together flag.
     */
    private static class BreakdownListRowView extends BlockView {
        public BreakdownListRowView(PictureFactory pf, boolean firstRow,
                                    MTModelHeader model, MTLanguage lang,
                                    ReportSettings settings) {
            super(!firstRow);

            addContent(new TextView(getTitle(model, lang, settings)));
        }

        private String getTitle(MTModelHeader model, MTLanguage lang,
                ReportSettings settings) {
            // With the model-prefix layout option on, a non-blank prefix is trimmed and joined by
            // one space: prefix " 1.2 " and title "Sales" give "1.2 Sales". A blank or null prefix
            // gives the bare title.
            if (settings.getPart(LayoutsPart.class).getFunctionsLayout()
                    .isUseModelPrefix()) {
                String prefix = model.getPrefix();
                if (prefix != null && !prefix.trim().isEmpty()) {
                    return prefix.trim() + " " + model.getTitle(lang);
                }
            }
            return model.getTitle(lang);
        }
    }
}
