/*
 * Receives a report's structure as calls: Template opens a document with enterDocument, has views
 * render into it, closes it with exitDocument and finally calls dispose. Each view kind has a
 * matching pair of enter and exit methods. The constants name the PNG and SVG MIME types.
 */
package se.pelrabex.mt.publish.report.generator.template.view;

import java.util.function.Supplier;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.publish.report.settings.ReportSettings;

public interface IViewRenderer {
    String PNG_MIME_TYPE = "image/png";
    String SVG_MIME_TYPE = "image/svg+xml";
    
    void enterDocument(ReportSettings settings, String title, String fileName, MTLanguage lang) throws Exception;
    /**
     * The supplier lets an implementation check, while closing, whether the run was aborted;
     * per-model documents are closed with one that always returns false.
     */
    void exitDocument(Supplier<Boolean> aborted) throws Exception;
    void enter(ITextView view) throws Exception;
    void exit(ITextView view) throws Exception;
    void enter(IHTMLTextView view) throws Exception;
    void exit(IHTMLTextView view) throws Exception;
    void enter(IBlockView view) throws Exception;
    void exit(IBlockView view) throws Exception;
    void enter(IHeadingView view) throws Exception;
    void exit(IHeadingView view) throws Exception;
    void enter(IPictureBlockView view) throws Exception;
    void exit(IPictureBlockView view) throws Exception;
    void enter(IPictureInlineView view) throws Exception;
    void exit(IPictureInlineView view) throws Exception;
    void enter(ISectionView view) throws Exception;
    void exit(ISectionView view) throws Exception;
    void enter(ITableView view) throws Exception;
    void exit(ITableView view) throws Exception;
    void enter(ITableRowView view) throws Exception;
    void exit(ITableRowView view) throws Exception;
    void enter(ITableCellView view) throws Exception;
    void exit(ITableCellView view) throws Exception;
    void enter(IDynamicValue view) throws Exception;
    void exit(IDynamicValue view) throws Exception;
    void enter(IExternalLinkView view) throws Exception;
    void exit(IExternalLinkView view) throws Exception;
    void dispose() throws Exception;
}
