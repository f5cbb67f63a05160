/*
 * Lists documents as rows, one per non-null document, in the given order, rendered back to back
 * with no wrapper. Each row shows a title, optionally prefixed. That title is wrapped in an
 * external link when the document's content source is a URL or a file. Every row after the first
 * carries the keep-together flag.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;

public class DocumentListView implements IView {
    private final List<IView> content = new ArrayList<>();

    public DocumentListView(MTLanguage lang,
                            PictureFactory pf,
                            List<Document> documents, ReportSettings settings) {
        // Reset only after a row is added, so nulls at the head of the list do not take the
        // first-row slot.
        boolean first = true;
        for (Document doc : documents) {
            if (doc != null) {
                addContent(new DocumentListRowView(lang, pf, first, doc,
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

    private static class DocumentListRowView extends BlockView {
        public DocumentListRowView(MTLanguage lang,
                                   PictureFactory pf,
                                   boolean firstRow, Document doc,
                                   ReportSettings settings) {
            super(!firstRow);

            TextView content = new TextView(getTitle(doc, lang, settings));

            // For URL and FILE sources the link target is the document content for the language.
            // Any other source, including null, gets plain text.
            if ("URL".equals(DocumentBridge.getContentSource(doc))
                    || "FILE".equals(DocumentBridge.getContentSource(doc))) {
                addContent(new ExternalLinkView(DocumentBridge.getContent(doc, lang), content));
            } else {
                addContent(content);
            }
        }

        private String getTitle(Document doc, MTLanguage lang,
                ReportSettings settings) {
            // Only when the document-prefix layout option is on, a non-blank prefix is trimmed and
            // joined with one space before the title: "A3" and "Manual" give "A3 Manual".
            if (settings.getPart(LayoutsPart.class).getFunctionsLayout()
                    .isUseDocumentPrefix()) {
                String prefix = DocumentBridge.getPrefix(doc);
                if (prefix != null && !prefix.trim().isEmpty()) {
                    return prefix.trim() + " " + DocumentBridge.getTitle(doc, lang);
                }
            }
            return DocumentBridge.getTitle(doc, lang);
        }
    }
}
