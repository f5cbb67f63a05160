/*
 * Turns a list of model headers into one text row per non-null model, each row a block holding the
 * model's title in the given language, optionally prefixed. Rendering renders the rows in list
 * order.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;

public class ModelListView implements IView {

    private final List<IView> content = new ArrayList<>();

    public ModelListView(List<MTModelHeader> models, MTLanguage lang,
            PictureFactory pf,
            ReportSettings settings) {
        // Only the first non-null model gets a row built with firstRow true; a leading null entry
        // is skipped and does not use up the first-row flag.
        boolean first = true;
        for (MTModelHeader model : models) {
            if (model != null) {
                addContent(new ModelListRowView(pf, first, model, lang,
                        settings));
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

    static class ModelListRowView extends BlockView {

        public ModelListRowView(PictureFactory pf, boolean firstRow,
                MTModelHeader model,
                MTLanguage lang, ReportSettings settings) {
            super(!firstRow);
            addContent(new TextView(getTitle(model, lang,
                    settings)));
        }

        /**
         * With model prefixes enabled in the functions layout and a non-blank prefix, the trimmed
         * prefix and one space go before the title: prefix " 4.1 " and title "Order" give "4.1
         * Order". A null or whitespace-only prefix, or the setting turned off, leaves the plain
         * title.
         */
        private String getTitle(MTModelHeader model, MTLanguage lang,
                ReportSettings settings) {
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
