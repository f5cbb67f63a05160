/*
 * Groups all layout settings of a report profile. load builds a page layout, a functions layout
 * and four InfoLayouts, one per LayoutTarget, and each reads from the first "layout" element of
 * the document. save appends a new "layout" element under the root and has each part write into it
 * in a fixed order. Every part is recreated on each load, so objects fetched before a reload are
 * no longer the ones this part holds. The getters return null until load has run.
 */
package se.pelrabex.mt.publish.report.settings.layout;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.settings.SettingsPart;

public class LayoutsPart implements SettingsPart {

    private final PaperSizeService pss;
    private final StoreHelper storeHelper;
    private final Collection<VertexFieldProvider> vfps;
    private final Collection<ReportImageProvider> rip;
    private final Collection<DocumentService> dss;

    private PageLayout pageLayout;
    private FunctionsLayout functionsLayout;
    private InfoLayouts modelsLayouts;
    private InfoLayouts symbolsLayouts;
    private InfoLayouts headerLayouts;
    private InfoLayouts footerLayouts;

    public LayoutsPart(
            PaperSizeService pss,
            StoreHelper storeHelper,
            Collection<VertexFieldProvider> vfps,
            Collection<DocumentService> dss,
            Collection<ReportImageProvider> rip) {
        this.pss = pss;
        this.storeHelper = storeHelper;
        this.vfps = vfps;
        this.dss = dss;
        this.rip = rip;
    }

    public PageLayout getPageLayout() {
        return pageLayout;
    }

    public InfoLayouts getModelsLayouts() {
        return modelsLayouts;
    }

    public InfoLayouts getSymbolsLayouts() {
        return symbolsLayouts;
    }

    public InfoLayouts getHeaderLayouts() {
        return headerLayouts;
    }

    public InfoLayouts getFooterLayouts() {
        return footerLayouts;
    }

    public FunctionsLayout getFunctionsLayout() {
        return functionsLayout;
    }

    @Override
    public void load(Document doc, Document defaultProfile) {
        // Every part reads from this one element; each InfoLayouts picks out only elements with
        // its own target's tag.
        Element layouts = (Element)doc.getElementsByTagName("layout").item(0);

        pageLayout = new PageLayout(pss, this);
        pageLayout.load(layouts);

        functionsLayout = new FunctionsLayout(this);
        functionsLayout.load(layouts);

        // All four InfoLayouts get the same store helper and provider collections; only the target
        // differs.
        modelsLayouts = new InfoLayouts(LayoutTarget.MODEL, storeHelper, vfps, dss,rip);
        modelsLayouts.load(layouts);

        symbolsLayouts = new InfoLayouts(LayoutTarget.SYMBOL, storeHelper, vfps, dss, rip);
        symbolsLayouts.load(layouts);

        headerLayouts = new InfoLayouts(LayoutTarget.HEADER, storeHelper, vfps, dss, rip);
        headerLayouts.load(layouts);

        footerLayouts = new InfoLayouts(LayoutTarget.FOOTER, storeHelper, vfps, dss, rip);
        footerLayouts.load(layouts);
    }

    @Override
    public void save(Document doc) {
        // No existing layout element is reused. The document must already have a root element to
        // hold the new one.
        Element layouts = doc.createElement("layout");
        doc.getDocumentElement().appendChild(layouts);

        // The call order here fixes the order of the child elements in the saved file.
        pageLayout.save(doc, layouts);
        functionsLayout.save(doc, layouts);
        modelsLayouts.save(doc, layouts);
        symbolsLayouts.save(doc, layouts);
        headerLayouts.save(doc, layouts);
        footerLayouts.save(doc, layouts);
    }
}
