/*
 * Renders a list of symbols as rows sorted by title, each row showing an icon for the symbol's
 * variant, a space and the title with an optional prefix. One constructor takes symbol headers,
 * the other symbol summaries; both sort a copy, so the caller's collection keeps its order. Each
 * marks only the first row it adds as first. Rendering draws the rows in order.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.SymbolSummary;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;

public class SymbolListView implements IView {

    private final List<IView> content = new ArrayList<>();

    public SymbolListView(MTLanguage lang, PictureFactory pf,
            Collection<? extends MTSymbolHeader> symbols,
            ReportSettings settings) {
        boolean first = true;
        List<MTSymbolHeader> sorted = new ArrayList<>(symbols);
        // Nulls are removed before sorting because the comparator calls getTitle on every element.
        sorted.removeAll(Collections.singleton(null));
        // Titles are compared with String.compareTo, which is case-sensitive: "Zeta" sorts before
        // "alpha".
        Collections.sort(sorted, new Comparator<MTSymbolHeader>() {

            @Override
            public int compare(MTSymbolHeader o1, MTSymbolHeader o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        for (MTSymbolHeader symbol : sorted) {
            if (symbol != null) {
                addContent(new SymbolListRowView(lang, pf, first, symbol,
                        settings));
                first = false;
            }
        }
    }

    public SymbolListView(MTLanguage lang, PictureFactory pf,
            Collection<SymbolSummary> symbols,
            ReportSettings settings, boolean summary) {
        boolean first = true;
        List<SymbolSummary> sorted = new ArrayList<>(symbols);
        Collections.sort(sorted, new Comparator<SymbolSummary>() {

            @Override
            public int compare(SymbolSummary o1, SymbolSummary o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        for (SymbolSummary symbol : sorted) {
            if (symbol != null) {
                addContent(new SymbolListRowView(lang, pf, first, symbol,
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

    private static class SymbolListRowView extends BlockView {

        public SymbolListRowView(MTLanguage lang, PictureFactory pf,
                boolean firstRow,
                MTSymbolHeader symbol, ReportSettings settings) {
            // The superclass gets false for the first row and true for every later one.
            super(!firstRow);
            addContent(new IconInlineView(pf, symbol.getVariant()));
            addContent(new TextView(" "));
            addContent(new TextView(getTitle(symbol.getPrefix(), symbol.getTitle(
                    lang), settings)));
        }

        public SymbolListRowView(MTLanguage lang, PictureFactory pf,
                boolean firstRow,
                SymbolSummary symbol, ReportSettings settings) {
            super(!firstRow);
            addContent(new IconInlineView(pf, symbol.getVariant()));
            addContent(new TextView(" "));
            addContent(new TextView(getTitle(symbol.getPrefix(), symbol
                    .getTitle(),
                    settings)));
        }

        /**
         * Governed by the object-prefix setting, not the model-prefix one: with it on, prefix " A1
         * " and title "Pump" give "A1 Pump"; a null or blank prefix leaves the title unchanged.
         */
        private String getTitle(String prefix, String title,
                ReportSettings settings) {
            if (settings.getPart(LayoutsPart.class).getFunctionsLayout()
                    .isUseObjectPrefix()) {
                if (prefix != null && !prefix.trim().isEmpty()) {
                    return prefix.trim() + " " + title;
                }
            }
            return title;
        }
    }
}
