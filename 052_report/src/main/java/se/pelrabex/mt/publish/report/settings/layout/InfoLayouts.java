/*
 * Keeps the per-type layouts for one LayoutTarget and builds the catalogue of fields each layout
 * may use. load creates one InfoLayout per matching XML element, each with its own freshly built
 * field list, and lets it read its type and panel. save writes one element per layout back in list
 * order. New layouts are made here only by copying an existing one. addLayout refuses a type
 * already present, and removeLayout refuses "ANY".
 */
package se.pelrabex.mt.publish.report.settings.layout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.settings.fields.BreaksDownField;
import se.pelrabex.mt.publish.report.settings.fields.DescriptionField;
import se.pelrabex.mt.publish.report.settings.fields.DocumentTitleField;
import se.pelrabex.mt.publish.report.settings.fields.DocumentsField;
import se.pelrabex.mt.publish.report.settings.fields.EndsWithField;
import se.pelrabex.mt.publish.report.settings.fields.ExtensionDocumentField;
import se.pelrabex.mt.publish.report.settings.fields.ExtensionImageField;
import se.pelrabex.mt.publish.report.settings.fields.LastModifiedByField;
import se.pelrabex.mt.publish.report.settings.fields.LastModifiedField;
import se.pelrabex.mt.publish.report.settings.fields.ListField;
import se.pelrabex.mt.publish.report.settings.fields.ModelContentsField;
import se.pelrabex.mt.publish.report.settings.fields.ModelCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.ModelImageField;
import se.pelrabex.mt.publish.report.settings.fields.OwnerField;
import se.pelrabex.mt.publish.report.settings.fields.PageNumberField;
import se.pelrabex.mt.publish.report.settings.fields.PublishedDateField;
import se.pelrabex.mt.publish.report.settings.fields.RelationsField;
import se.pelrabex.mt.publish.report.settings.fields.ReportField;
import se.pelrabex.mt.publish.report.settings.fields.RevisionField;
import se.pelrabex.mt.publish.report.settings.fields.StartsWithField;
import se.pelrabex.mt.publish.report.settings.fields.StaticTextField;
import se.pelrabex.mt.publish.report.settings.fields.SymbolCustomRelationField;
import se.pelrabex.mt.publish.report.settings.fields.TitleField;
import se.pelrabex.mt.publish.report.settings.fields.TitleWithHeadingField;
import se.pelrabex.mt.publish.report.settings.fields.UsedInField;
import se.pelrabex.mt.publish.report.settings.fields.VertexExtensionField;

public class InfoLayouts {

    /**
     * Insertion order: loaded layouts first in document order, then added ones at the end; save
     * keeps this order.
     */
    private final List<InfoLayout> layouts = new ArrayList<InfoLayout>();
    private final LayoutTarget target;
    private final StoreHelper storeHelper;
    private final Collection<VertexFieldProvider> vfps;
    private final Collection<ReportImageProvider> mfps;
    private final Collection<DocumentService> dss;

    public InfoLayouts(
            LayoutTarget target,
            StoreHelper storeHelper,
            Collection<VertexFieldProvider> vfps,
            Collection<DocumentService> dss,
            Collection<ReportImageProvider> rip) {
        this.target = target;
        this.storeHelper = storeHelper;
        this.vfps = vfps;
        this.dss = dss;
        this.mfps = rip;
    }

    public List<InfoLayout> getLayouts() {
        // Callers get a read-only view that still reflects later adds and removes, so changes must
        // go through addLayout and removeLayout.
        return Collections.unmodifiableList(layouts);
    }

    public LayoutTarget getTarget() {
        return target;
    }

    /**
     * Throws IllegalStateException if any layout already has this type. The new layout is built
     * from copies of copyFrom's fields and selection under the new type, and copyFrom must not be
     * null.
     */
    public InfoLayout addLayout(String type, InfoLayout copyFrom) {
        for (InfoLayout layout : layouts) {
            if (layout.getType().equals(type)) {
                throw new IllegalStateException("There is already a layout for this object type: "+type);
            }
        }
        InfoLayout newLayout = copyFrom.copy(type);
        layouts.add(newLayout);
        return newLayout;
    }

    /**
     * Removes only the first layout with this type and reports whether one was found. "ANY" is
     * rejected before the search, so this method never removes that layout.
     */
    public boolean removeLayout(String type) {
        if (type.equals("ANY")) {
            throw new IllegalArgumentException("Cannot remove the 'ANY' layout");
        }
        for (Iterator<InfoLayout> it = layouts.iterator(); it.hasNext();) {
            InfoLayout layout = it.next();
            if (layout.getType().equals(type)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Finds elements with the target's tag, for example "symbol-layout" for SYMBOL, anywhere below
     * layoutsElement. The list is not cleared first, so each call appends. Each new layout starts
     * as "ANY" until its element's type attribute replaces it, and it gets its own freshly built
     * field list, so loaded layouts share no field objects.
     */
    public void load(Element layoutsElement) {
        NodeList nl = layoutsElement.getElementsByTagName(target.getTagName());
        for (int i=0; i<nl.getLength(); i++) {
            InfoLayout layout = new InfoLayout(this, "ANY", getAvailableFields(), storeHelper, vfps);
            layout.load((Element)nl.item(i));
            this.layouts.add(layout);
        }
    }

    public void save(Document doc, Element layoutsElement) {
        for (InfoLayout layout : layouts) {
            // Each element is appended before the layout fills it, so output order equals list
            // order.
            Element layoutElement = doc.createElement(target.getTagName());
            layoutsElement.appendChild(layoutElement);
            layout.save(doc, layoutElement);
        }
    }

    /**
     * Builds a new catalogue on every call, and list order becomes the order of the layout's
     * available fields. MODEL and SYMBOL draw on the store helper and the extension collections,
     * while HEADER and FOOTER get the same ten fields. A null target matches no branch and yields
     * an empty list.
     */
    private List<ReportField> getAvailableFields() {
        List<ReportField> fields = new ArrayList<ReportField>();
        if (target == LayoutTarget.MODEL) {
            fields.add(new TitleField(true));
            fields.add(new ModelImageField());
            fields.add(new DocumentsField(true));
            fields.add(new StartsWithField());
            fields.add(new EndsWithField());
            fields.add(new ModelContentsField(storeHelper.getAllSymbolTypes()));
            fields.add(new DescriptionField(false, storeHelper.getDescriptionTypes()));
            // Static-list and custom-relation fields are offered only when the store has at least
            // one such entry, so a store with no static lists gives a catalogue without a
            // ListField.
            if (!storeHelper.getStaticLists().isEmpty()) {
                fields.add(new ListField(storeHelper.getStaticLists()));
            }
            if (!storeHelper.getModelCustomRelations().isEmpty()) {
                fields.add(new ModelCustomRelationField(storeHelper.getModelCustomRelations()));
            }
            fields.add(new RevisionField());
            fields.add(new StaticTextField());
            // One field per document service and, below, per image provider, in collection order;
            // an empty collection adds none.
            for (DocumentService docService : dss) {
                ExtensionDocumentField extensionDocumentField = new ExtensionDocumentField(docService);
                fields.add(extensionDocumentField);
            }
            for (ReportImageProvider provider : mfps) {
                fields.add(new ExtensionImageField(provider, storeHelper.getLanguages(), storeHelper.getCurrentLanguage()));
            }
        } else if (target == LayoutTarget.SYMBOL) {
            fields.add(new TitleField(false));
            fields.add(new BreaksDownField());
            fields.add(new DocumentsField(false));
            // The true flag here and the false flag for models are the same values loadContent
            // pairs with the symbol-descriptions- and model-descriptions- prefixes.
            fields.add(new DescriptionField(true, storeHelper.getDescriptionTypes()));
            fields.add(new UsedInField());
            fields.add(new RelationsField(storeHelper.getAllEdgeTypes()));
            if (!storeHelper.getSymbolCustomRelations().isEmpty()) {
                fields.add(new SymbolCustomRelationField(storeHelper.getSymbolCustomRelations()));
            }
            if (!storeHelper.getStaticLists().isEmpty()) {
                fields.add(new ListField(storeHelper.getStaticLists()));
            }
            fields.add(new StaticTextField());
            for (DocumentService docService : dss) {
                ExtensionDocumentField extensionDocumentField = new ExtensionDocumentField(docService);
                fields.add(extensionDocumentField);
            }
            // Each vertex field provider becomes a field except those whose runtime class simple
            // name is "MatrixFieldProviderVertex". Because the match is by exact simple name, a
            // subclass with another name is still included.
            for (VertexFieldProvider provider : vfps) {
                if ("MatrixFieldProviderVertex".equals(provider.getClass().getSimpleName())) {
                    continue;
                }
                fields.add(new VertexExtensionField(provider));
            }
        } else if (target == LayoutTarget.HEADER) {
            // HEADER and FOOTER build identical lists, so a change meant for both must be made in
            // both branches.
            fields.add(new TitleWithHeadingField());
            fields.add(new RevisionField());
            fields.add(new LastModifiedField());
            fields.add(new LastModifiedByField());
            fields.add(new OwnerField());
            fields.add(new PageNumberField());
            fields.add(new StaticTextField());
            fields.add(new PublishedDateField());
            fields.add(new DescriptionField(false, storeHelper.getDescriptionTypes()));
            fields.add(new DocumentTitleField());
        } else if (target == LayoutTarget.FOOTER) {
            fields.add(new TitleWithHeadingField());
            fields.add(new RevisionField());
            fields.add(new LastModifiedField());
            fields.add(new LastModifiedByField());
            fields.add(new OwnerField());
            fields.add(new PageNumberField());
            fields.add(new StaticTextField());
            fields.add(new PublishedDateField());
            fields.add(new DescriptionField(false, storeHelper.getDescriptionTypes()));
            fields.add(new DocumentTitleField());
        }
        return fields;
    }
}
