package se.pelrabex.mt.publish.report.generator.template.view.impl;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.publish.report.AttributeHelper;
import se.pelrabex.mt.publish.report.generator.Content;
import se.pelrabex.mt.publish.report.generator.ModelContent;
import se.pelrabex.mt.publish.report.generator.PictureFactory;
import se.pelrabex.mt.publish.report.generator.template.view.IView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.InfoLayouts;

/**
 * View for model content that is composed of single entity views.
 * <code>VertexView</code> is used for rendering of the symbols on the model's
 * main line.
 */
public class ModelContentsView implements IView {
  /**
   * Child views in main-line order. render walks them in this same order.
   */
  private final List<IView> content = new ArrayList<>();

  /**
   * Constructs content view
   *
   * @param modelContent model content
   * @param selected symbol types for rendering
   * @param breakdownProcessIncluded true if breakdown processes are included
   * in the main line
   * @param showHeadingIcons true if heading icons should be shown
   * @param showEmpty true if empty symbols are rendered, if this
   * parameter is set to <code>false</code> the symbols without description or
   * other information are omitted.
   * @param symbolLayouts headers layout
   * @param pf picture factory
   * @param content render content
   * @param attr attribute helper
   * @param settings report settings
   */
  public ModelContentsView(ModelContent modelContent,
    List<SymbolType> selected, boolean breakdownProcessIncluded, boolean showHeadingIcons,
    boolean showEmpty, InfoLayouts symbolLayouts, PictureFactory pf, Content content, AttributeHelper attr,
    ReportSettings settings) throws Exception {
    // One view for each vertex on the model's main line, limited to the selected symbol types.
    // Breakdown processes appear only if breakdownProcessIncluded is true.
    for (MTCompleteVertex vertex : modelContent.getMainLine(selected,
      breakdownProcessIncluded)) {
      if (showEmpty) {
        addContent(new VertexView(vertex, showHeadingIcons, symbolLayouts, pf, content, modelContent, attr,
          settings));
      } else {
        // A null result means the vertex has nothing to show, and it is left out of the report.
        VertexView maybe = VertexView.createOnNonEmpty(vertex, showHeadingIcons, symbolLayouts, pf, content, modelContent, attr,
          settings);
        if (maybe != null) {
          addContent(maybe);
        }
      }
    }
  }

  @Override
  public void render(IViewRenderer renderer) throws Exception {
    for (IView iv : content) {
      iv.render(renderer);
    }
  }

  private IView addContent(IView view) {
    content.add(view);
    return view;
  }
}
