/*
 * Turns a published entity list into a table view whose rows reflect the current report's
 * inclusion rules. The constructor checks the list's result type and hands the list to one of four
 * nested builders, for symbols, models, documents or entity properties. Each builder does all of
 * its work in its constructor. It picks the result set, adds a bold header row of localized column
 * names, then adds one row per entity that passes its filter, with one cell per column. Rendering
 * only replays the finished table, and a result type that none of the builders handles renders
 * nothing.
 */
package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.generator.Content;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Publishes content of various entity list provided by the
 * {@link PublishListProvider}
 */
public class ListView implements IView {
  /**
   * The table builder picked by the constructor, or null when the list's result type is none of
   * the four handled types.
   */
  private IView view;
  private final MTLanguage lang;
  private final Content content;

  /**
   * Constructs list view.
   *
   * @param list provided content
   * @param filterOnActiveModel true if the content should be filtered only on
   * the specified model
   * @param activeModel model filtering id
   * @param lang content language
   * @param content publishing content
   * @param settings report settings
   * @param ah attribute helper
   */
  public ListView(PublishListProvider.PublishedList list,
    boolean filterOnActiveModel, long activeModel, MTLanguage lang, Content content,
    ReportSettings settings, AttributeHelper ah) {
    this.lang = lang;
    this.content = content;
    // Symbol and entity-property lists are both filtered with the content's symbol-inclusion test,
    // model lists with its model-inclusion test, and document lists get no filter at all.
    if (list.getResultType() == MTListHeader.ResultType.SYMBOL) {
      view = new SymbolListTableView(content, list, filterOnActiveModel,
        activeModel, lang, settings, content::isIncludedSymbol, ah);
    } else if (list.getResultType() == MTListHeader.ResultType.MODEL) {
      view = new ModelListTableView(list, lang, settings,
        content::isIncludedModel, ah);
    } else if (list.getResultType() == MTListHeader.ResultType.DOCUMENT) {
      view = new DocumentListTableView(content, list, filterOnActiveModel,
        activeModel, lang, settings);
    } else if (list.getResultType() == MTListHeader.ResultType.ENTITY_PROPERTY) {
      view = new EntityPropertyListTableView(content, list, lang, settings,
        content::isIncludedSymbol);
    }
  }

  @Override
  public void render(IViewRenderer renderer) throws Exception {
    // Guards the case where the constructor matched no result type, so such lists add nothing to
    // the output.
    if (view != null) {
      view.render(renderer);
    }
  }

  /**
   * Builds a table of symbols, optionally narrowed to one model, where attribute columns are
   * rendered through AttributeView according to their data type.
   */
  private static class SymbolListTableView implements IView {
    private final Content content;
    private final TableView tbl;
    private final ReportSettings settings;

    public SymbolListTableView(Content content,
      PublishListProvider.PublishedList list, boolean filterOnActiveModel,
      long activeModel, MTLanguage lang, ReportSettings settings,
      Predicate<Long> resultFilter, AttributeHelper ah) {
      this.content = content;
      this.settings = settings;
      tbl = new TableView(true);
      // With filterOnActiveModel set, the result is grouped by model context and only the part for
      // activeModel is used; otherwise the full result is used.
      PublishListProvider.ListResult result = filterOnActiveModel
        ? list.getResult(MTQuery.ResultContext.MODEL).getContextResult(
          activeModel)
        : list.getResult();

      // The header row is added before any data rows, so it is always the first row even when
      // every entity is filtered out.
      TableRowView header = new TableRowView();
      tbl.addRow(header);
      Map<String, String> headerStyle = new HashMap<>();
      headerStyle.put("font-weight", "bold");
      result.getColumns().forEach(c -> {
        addTextCell(header, result.getColumnName(c, lang), headerStyle);
      });

      // The loop index r stays the result's row index even when rows are skipped. For example,
      // with three result rows where row 1 is excluded, the table holds the header plus two rows,
      // and values are still read with r = 0 and r = 2.
      for (int r = 0; r < result.getRowCount(); r++) {
        // The result type is SYMBOL, so each entity is cast to MTSymbol; any other entity type
        // would throw ClassCastException here.
        MTSymbol symbol
          = (MTSymbol) result.getEntity(r);
        if (!resultFilter.test((symbol.getID()))) {
          continue;
        }
        TableRowView row = new TableRowView();
        tbl.addRow(row);
        for (String c : result.getColumns()) {
          // The title column ignores the result's stored value and is rebuilt from the symbol so
          // that the prefix setting can apply.
          if ("title".equals(c)) {
            addTitle(row, symbol, lang);
          } else if (c.startsWith("attr.")) {
            String dataTypeID = result.getDataTypeID(c);
            TableCellView cell = new TableCellView();
            BlockView block = new BlockView();
            if ("se.pelrabex.rich.text".equals(dataTypeID)) {
              addAttributeCell(row, getResultValue(result, r, c, lang,
                false), true, false);
            } else if ("se.pelrabex.relation.attribute".equals(dataTypeID)) {
              addAttributeCell(row, getResultValue(result, r, c, lang,
                false), false, true);
            } else {
              addAttributeCell(row, getResultValue(result, r, c, lang,
                true), false, false);
            }
          } else {
            // Columns that are neither the title nor an attribute are shown as plain text with
            // tags removed.
            addTextCell(row, getResultValue(result, r, c, lang, true), null);
          }
        }
      }
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
      tbl.render(renderer);
    }

    /**
     * Wraps one value in an AttributeView cell. When both flags are true, the rich-text setter
     * wins because it is checked first.
     */
    private void addAttributeCell(TableRowView row, String value, boolean isRichText,
      boolean isRelationField) {
      TableCellView cell = new TableCellView();
      AttributeView av = new AttributeView();
      if(isRichText){
        av.setPresentableValueForRichText(value);
      }else if(isRelationField){
        av.setPresentableValueForRelationFields(value);
      } else {
        av.setPresentableValueForOthers(value);
      }
      cell.addContent(av);
      row.addCell(cell);
    }

    /**
     * A null style gives an unstyled TextView; the header row passes the bold style map instead.
     */
    private void addTextCell(TableRowView row, String text,
      Map<String, String> style) {
      TableCellView cell = new TableCellView();
      BlockView block = new BlockView();
      block.addContent(style == null ? new TextView(text)
        : new TextView(text, style));
      cell.addContent(block);
      row.addCell(cell);
    }

    private void addTitle(TableRowView row, MTSymbol symbol, MTLanguage lang) {
      addTextCell(row, getTitle(symbol, lang, settings), null);
    }

    /**
     * When the functions layout enables object prefixes and the symbol has a non-blank prefix, the
     * trimmed prefix and the title are joined by one space. For example, prefix " 1.2 " and title
     * "Order" give "1.2 Order"; otherwise only the title is returned.
     */
    private String getTitle(MTSymbol symbol, MTLanguage lang,
      ReportSettings settings) {
      if (settings.getPart(LayoutsPart.class).
        getFunctionsLayout().isUseObjectPrefix()) {
        String prefix = symbol.getPrefix();
        if (prefix != null && !prefix.trim().isEmpty()) {
          return prefix.trim() + " " + symbol.getTitle(lang);
        }
      }
      return symbol.getTitle(lang);
    }

    /**
     * Reads one cell in the given language and removes tags only when stripHtml is true.
     */
    private String getResultValue(PublishListProvider.ListResult result,
      int row, String column, MTLanguage language, boolean stripHtml) {
      String value = result.getValue(row, column, language);
      return stripHtml ? StringUtil.removeTags(value) : value;
    }
  }

  /**
   * Builds a table of models from the full list result, with no active-model narrowing. It uses
   * the model-inclusion filter and the model-prefix layout option.
   */
  private static class ModelListTableView implements IView {
    private final TableView tbl;
    private ReportSettings settings;

    public ModelListTableView(PublishListProvider.PublishedList list,
      MTLanguage lang, ReportSettings settings, Predicate<Long> resultFilter,
      AttributeHelper ah) {
      this.settings = settings;
      tbl = new TableView(true);
      PublishListProvider.ListResult result = list.getResult();
      TableRowView header = new TableRowView();
      tbl.addRow(header);
      Map<String, String> headerStyle = new HashMap<>();
      headerStyle.put("font-weight", "bold");
      result.getColumns().forEach(c -> {
        addTextCell(header, result.getColumnName(c, lang), headerStyle);
      });

      // Rows whose model fails the inclusion test are skipped, while r keeps indexing the full
      // result for the value lookups below.
      for (int r = 0; r < result.getRowCount(); r++) {
        MTModel model
          = (MTModel) result.getEntity(r);
        if (!resultFilter.test(model.getID())) {
          continue;
        }
        TableRowView row = new TableRowView();
        tbl.addRow(row);
        for (String c : result.getColumns()) {
          if ("title".equals(c)) {
            addTitle(row, model, lang);
          } else if (c.startsWith("attr.")) {
            String dataTypeID = result.getDataTypeID(c);
            TableCellView cell = new TableCellView();
            BlockView block = new BlockView();
            if ("se.pelrabex.rich.text".equals(dataTypeID)) {
              // Rich text and relation values keep their markup. All other attribute values have
              // their tags removed before they reach AttributeView.
              addAttributeCell(row, result.getValue(r, c, lang), true, false);
            } else if ("se.pelrabex.relation.attribute".equals(dataTypeID)) {
              addAttributeCell(row, result.getValue(r, c, lang), false, true);
            } else {
              // Attribute values that are neither rich text nor relations go through
              // getResultValue, so their tags are removed.
              addAttributeCell(row, getResultValue(result, r, c, lang), false, false);
            }
          } else {
            // Non-attribute, non-title columns are always stripped of tags.
            addTextCell(row, getResultValue(result, r, c, lang), null);
          }
        }
      }
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
      tbl.render(renderer);
    }

    private void addAttributeCell(TableRowView row, String value, boolean isRichText,
      boolean isRelationField) {
      TableCellView cell = new TableCellView();
      AttributeView av = new AttributeView();
      if(isRichText){
        av.setPresentableValueForRichText(value);
      }else if(isRelationField){
        av.setPresentableValueForRelationFields(value);
      } else {
        av.setPresentableValueForOthers(value);
      }
      cell.addContent(av);
      row.addCell(cell);
    }

    private void addTextCell(TableRowView row, String text,
      Map<String, String> style) {
      TableCellView cell = new TableCellView();
      BlockView block = new BlockView();
      block.addContent(style == null ? new TextView(text)
        : new TextView(text, style));
      cell.addContent(block);
      row.addCell(cell);
    }

    private void addTitle(TableRowView row, MTModel model, MTLanguage lang) {
      addTextCell(row, getTitle(model, lang, settings), null);
    }

    /**
     * Works like the symbol title but is controlled by the model-prefix option. A blank or null
     * prefix falls back to the plain title.
     */
    private String getTitle(MTModel model, MTLanguage lang,
      ReportSettings settings) {
      if (settings.getPart(LayoutsPart.class).
        getFunctionsLayout().isUseModelPrefix()) {
        String prefix = model.getPrefix();
        if (prefix != null && !prefix.trim().isEmpty()) {
          return prefix.trim() + " " + model.getTitle(lang);
        }
      }
      return model.getTitle(lang);
    }

    /**
     * Unlike the symbol variant, this always removes tags; callers that need markup read the raw
     * value directly.
     */
    private String getResultValue(PublishListProvider.ListResult result,
      int row, String column, MTLanguage language) {
      return StringUtil.removeTags(result.getValue(row, column, language));
    }
  }

  /**
   * Builds a table of documents, optionally narrowed to the active model. Every document row is
   * kept, and every non-title column is plain text with tags removed.
   */
  private static class DocumentListTableView implements IView {
    private final Content content;
    private final TableView tbl;
    private final ReportSettings settings;

    public DocumentListTableView(Content content,
      PublishListProvider.PublishedList list, boolean filterOnActiveModel,
      long activeModel, MTLanguage lang, ReportSettings settings) {
      this.content = content;
      this.settings = settings;
      tbl = new TableView(true);
      PublishListProvider.ListResult result = filterOnActiveModel
        ? list.getResult(MTQuery.ResultContext.MODEL).getContextResult(
          activeModel)
        : list.getResult();

      TableRowView header = new TableRowView();
      tbl.addRow(header);
      Map<String, String> headerStyle = new HashMap<>();
      headerStyle.put("font-weight", "bold");
      result.getColumns().forEach(c -> {
        addTextCell(header, result.getColumnName(c, lang), headerStyle);
      });

      for (int r = 0; r < result.getRowCount(); r++) {
        // Each entity is cast to Document because the result type is DOCUMENT.
        Document document
          = (Document) result.getEntity(r);
        TableRowView row = new TableRowView();
        tbl.addRow(row);
        for (String c : result.getColumns()) {
          if ("title".equals(c)) {
            addTitle(row, document, lang);
          } else {
            addTextCell(row, getResultValue(result, r, c, lang), null);
          }
        }
      }
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
      tbl.render(renderer);
    }

    private void addTextCell(TableRowView row, String text,
      Map<String, String> style) {
      TableCellView cell = new TableCellView();
      BlockView block = new BlockView();
      block.addContent(style == null ? new TextView(text)
        : new TextView(text, style));
      cell.addContent(block);
      row.addCell(cell);
    }

    private void addTitle(TableRowView row, Document document, MTLanguage lang) {
      addTextCell(row, getTitle(document, lang, settings), null);
    }

    /**
     * Titles and prefixes come from DocumentBridge, and the document-prefix option decides whether
     * a non-blank prefix is put in front of the title.
     */
    private String getTitle(Document doc, MTLanguage lang,
      ReportSettings settings) {
      if (settings.getPart(LayoutsPart.class).
        getFunctionsLayout().isUseDocumentPrefix()) {
        String prefix = DocumentBridge.getPrefix(doc);
        if (prefix != null && !prefix.trim().isEmpty()) {
          return prefix.trim() + " " + DocumentBridge.getTitle(doc, lang);
        }
      }
      return DocumentBridge.getTitle(doc, lang);
    }

    private String getResultValue(PublishListProvider.ListResult result,
      int row, String column, MTLanguage language) {
      return StringUtil.removeTags(result.getValue(row, column, language));
    }
  }

  /**
   * Builds a table of entity properties from the full list result. A row is kept only when the
   * symbol owning the property passes the symbol-inclusion filter.
   */
  private static class EntityPropertyListTableView implements IView {
    private final Content content;
    private final TableView tbl;
    private final ReportSettings settings;

    public EntityPropertyListTableView(Content content,
      PublishListProvider.PublishedList list, MTLanguage lang,
      ReportSettings settings, Predicate<Long> resultFilter) {
      this.content = content;
      this.settings = settings;
      tbl = new TableView(true);
      PublishListProvider.ListResult result = list.getResult();

      TableRowView header = new TableRowView();
      tbl.addRow(header);
      Map<String, String> headerStyle = new HashMap<>();
      headerStyle.put("font-weight", "bold");
      result.getColumns().forEach(c -> {
        addTextCell(header, result.getColumnName(c, lang), headerStyle);
      });

      for (int r = 0; r < result.getRowCount(); r++) {
        MTEntityProperty property
          = (MTEntityProperty) result.getEntity(r);
        // The test uses the owning symbol's id, not the property's, so a property appears only
        // when its symbol is included in the report.
        if (!resultFilter.test(property.getSymbol().getID())) {
          continue;
        }
        TableRowView row = new TableRowView();
        tbl.addRow(row);
        for (String c : result.getColumns()) {
          if ("title".equals(c)) {
            addTitle(row, property, lang);
          } else {
            addTextCell(row, getResultValue(result, r, c, lang), null);
          }
        }
      }
    }

    @Override
    public void render(IViewRenderer renderer) throws Exception {
      tbl.render(renderer);
    }

    private void addTextCell(TableRowView row, String text,
      Map<String, String> style) {
      TableCellView cell = new TableCellView();
      BlockView block = new BlockView();
      block.addContent(style == null ? new TextView(text)
        : new TextView(text, style));
      cell.addContent(block);
      row.addCell(cell);
    }

    private void addTitle(TableRowView row, MTEntityProperty property,
      MTLanguage lang) {
      // Property titles are used as they are, with no prefix option applied.
      addTextCell(row, property.getTitle(lang), null);
    }

    private String getResultValue(PublishListProvider.ListResult result,
      int row, String column, MTLanguage language) {
      return StringUtil.removeTags(result.getValue(row, column, language));
    }
  }

}
