/*
 * Supplies actions that turn a selection of query results into a new query for related objects and
 * open it through the shell. getCompatible and getSidebarCompatible choose subclasses from the
 * query's result type. Document types lead to documents of those types and variables to documents
 * with those roots. Users lead to the models they maintain, review or approve, and models to their
 * symbols or a model subset. Each subclass fixes a title, icon, priority and description and
 * builds its query from the store's current workspace and the selected values; performAction only
 * opens that query.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.features.Features;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A "related objects" query action.
 *
 */
public abstract class RelatedQueryAction<T> extends AbstractQueryAction<T> {

  /**
   * Creates a list of compatible query actions.
   *
   * @param store MTStore from which to retrieve related content
   * @param shell Shell
   * @param widgetFactory WidgetFactory
   * @param support query action support
   * @param values values on which the resulting actions operate
   * @param configuration repository configuration
   * @param features enabled application features
   *
   */
  public static List<RelatedQueryAction> getCompatible(
      MTStore store,
      Shell shell,
      WidgetFactory widgetFactory,
      MTQueryActionProvider.Support support,
      List values,
      RepositoryConfiguration configuration,
      Features features) {
    // Several actions may be added for one type, in the order listed. Types without a case, or a
    // query with no result type, give an empty list. The raw values list is passed unchecked, so
    // its elements are taken to match the result type.
    var result = new ArrayList<RelatedQueryAction>();
    getResultType(support.getQuery()).ifPresent(type -> {
      switch (type) {
        case DOCUMENT_TYPE:
          result.add(new DocumentsWithType(store, shell, support, values));
          break;
        case VARIABLE:
          result.add(new DocumentsWithRoot(store, shell, support, values));
          break;
        case USER:
          result.add(new MaintainerOf(store, shell, support, values));
          result.add(new ReviewerOf(store, shell, support, values));
          result.add(new ApproverOf(store, shell, support, values));
          break;
        case MODEL:
          // ModelSubset is offered only when the browser feature is on, while ModelSymbols is
          // always offered for models.
          if (features.isBrowserEnabled()) {
            result.add(new ModelSubset(store, shell, support, values));
          }
          result.add(new ModelSymbols(store, shell, support, values));
          break;
      }
    });
    return result;
  }

  /**
   * Creates a list of compatible query actions.
   *
   * @param store MTStore from which to retrieve related content
   * @param shell Shell
   * @param widgetFactory WidgetFactory
   * @param support query action support
   * @param values values on which the resulting actions operate
   * @param configuration repository configuration
   *
   */
  public static List<RelatedQueryAction> getSidebarCompatible(
      MTStore store,
      Shell shell,
      WidgetFactory widgetFactory,
      MTQueryActionProvider.Support support,
      List values,
      RepositoryConfiguration configuration) {
    // Chooses the same actions as getCompatible, except that MODEL results get none here. The
    // sidebar therefore never offers ModelSubset or ModelSymbols and needs no Features argument.
    var result = new ArrayList<RelatedQueryAction>();
    getResultType(support.getQuery()).ifPresent(type -> {
      switch (type) {
        case DOCUMENT_TYPE:
          result.add(new DocumentsWithType(store, shell, support, values));
          break;
        case VARIABLE:
          result.add(new DocumentsWithRoot(store, shell, support, values));
          break;
        case USER:
          result.add(new MaintainerOf(store, shell, support, values));
          result.add(new ReviewerOf(store, shell, support, values));
          result.add(new ApproverOf(store, shell, support, values));
          break;
      }
    });
    return result;
  }

  /**
   * Built anew on each performAction from the current selection and the store's current workspace.
   */
  abstract MTQuery createQuery();

  abstract String getDescription();

  /**
   * Private, so only the nested subclasses below can extend this class.
   */
  private RelatedQueryAction(MTStore store, Shell shell, String name,
      Icon icon, MTQueryActionProvider.Support support, List<T> values) {
    super(shell, name, icon, support, values);
    this.store = store;
  }

  MTStore getStore() {
    return store;
  }

  private final MTStore store;

  /**
   * An empty selection yields the no-selection text. Otherwise the tooltip is the description, and
   * a null description gives an empty Optional.
   */
  @Override
  public Optional<String> getToolTip() {
    if (getValues().isEmpty()) {
      return Optional.of(Babel.getInstance()
          .getString("AbstractQueryAction.noSelection"));
    } else {
      return Optional.ofNullable(getDescription());
    }
  }

  @Override
  public boolean isEnabled() {
    // There is no type or ownership check here, so any non-empty selection enables the action.
    return !getValues().isEmpty();
  }

  @Override
  public void performAction(Component invoker, Point p,
      MTRemoteChangeHandler errorHandler) {
    // The built query is passed straight to the shell's edit together with the fixed string
    // "EDIT".
    getShell().edit(createQuery(), "EDIT");
  }

  /**
   * Leads from the selected document types to all documents having any of those types, ranked HIGH
   * like the user actions.
   */
  private static class DocumentsWithType
      extends RelatedQueryAction<MTDocumentType> {

    public DocumentsWithType(MTStore store, Shell shell,
        MTQueryActionProvider.Support support,
        List<MTDocumentType> values) {
      super(store, shell,
          Babel.getInstance().getString("RelatedQuery.documentsWithTypes"),
          new HiDpiIcon(URLS.createURL("icon:t24/document_empty.png")), support,
          values);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
      return MTQueryActionProvider.Priority.HIGH;
    }

    @Override
    String getDescription() {
      return Babel.getInstance()
          .getString("DocumentsWithType.description");
    }

    @Override
    MTQuery createQuery() {
      // toArray stores each selected value in an MTDocumentTypeHeader array, so every element must
      // be assignable to that type or an ArrayStoreException is thrown.
      return getStore()
          .getCurrentWorkspace()
          .createQuery()
          .documents()
          .selectAll()
          .withTypes(false, getValues().toArray(new MTDocumentTypeHeader[0]));
    }

  }

  /**
   * The selected variables become the document roots to match; the query is otherwise built like
   * DocumentsWithType's.
   */
  private static class DocumentsWithRoot
      extends RelatedQueryAction<MTVariable> {

    public DocumentsWithRoot(MTStore store, Shell shell,
        MTQueryActionProvider.Support support,
        List<MTVariable> values) {
      super(store, shell,
          Babel.getInstance().getString("RelatedQuery.documentsWithRoots"),
          new HiDpiIcon(URLS.createURL("icon:t24/document_empty.png")), support,
          values);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
      return MTQueryActionProvider.Priority.HIGH;
    }

    @Override
    String getDescription() {
      return Babel.getInstance()
          .getString("DocumentsWithRoot.description");
    }

    @Override
    MTQuery createQuery() {
      // As in DocumentsWithType, the workspace query selects all documents first and then narrows
      // them by the given roots.
      return getStore()
          .getCurrentWorkspace()
          .createQuery()
          .documents()
          .selectAll()
          .withDocumentRoots(false, getValues().toArray(new MTVariable[0]));
    }

  }

  /**
   * Selects models by the UUIDs of the selected models, ranked LOW, and is created only when the
   * browser feature is enabled.
   */
  private static class ModelSubset extends RelatedQueryAction<MTModel> {

    public ModelSubset(MTStore store, Shell shell,
        MTQueryActionProvider.Support support,
        List<MTModel> values) {
      super(store, shell,
          Babel.getInstance().getString("RelatedQueryAction.subset"),
          new HiDpiIcon(URLS.createURL("icon:t24/elements_tree.png")), support,
          values);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
      return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    String getDescription() {
      return Babel.getInstance()
          .getString("ModelSubset.description");
    }

    @Override
    MTQuery createQuery() {
      // UUIDs are read through MTHistoryEnabled::getUUID and collected into a list in selection
      // order, so a model selected twice contributes its UUID twice.
      return getStore()
          .getCurrentWorkspace()
          .createQuery()
          .models()
          .selectSubsetByUUID(
              getValues()
                  .stream()
                  .map(MTHistoryEnabled::getUUID)
                  .collect(Collectors.toList()),
              false);
    }

  }

  /**
   * Lists all symbols belonging to the selected models, ranked LOW like ModelSubset.
   */
  private static class ModelSymbols extends RelatedQueryAction<MTModel> {

    public ModelSymbols(MTStore store, Shell shell,
        MTQueryActionProvider.Support support,
        List<MTModel> values) {
      super(store, shell,
          Babel.getInstance().getString("RelatedQueryAction.showSymbols"),
          new HiDpiIcon(URLS.createURL("icon:t24/objects.png")), support,
          values);
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
      return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    String getDescription() {
      return Babel.getInstance()
          .getString("ModelSymbols.description");
    }

    @Override
    MTQuery createQuery() {
      // The selected models are stored in an MTModelHeader array for selectByModels, so each must
      // be assignable to that type.
      return getStore()
          .getCurrentWorkspace()
          .createQuery()
          .symbols()
          .selectByModels(getValues().toArray(new MTModelHeader[0]));
    }

  }

  /**
   * MaintainerOf, ReviewerOf and ApproverOf share one pattern: all models in the workspace
   * filtered by the selected users in one role, ranked HIGH. They differ only in title, icon,
   * description key and the role filter used.
   */
  private static class MaintainerOf extends RelatedQueryAction<MTUser> {

    public MaintainerOf(MTStore store, Shell shell,
        MTQueryActionProvider.Support support,
        List<MTUser> values) {
      super(store, shell,
          Babel.getInstance().getString("RelatedQueryAction.modelerOf"),
          new HiDpiIcon(URLS.createURL("icon:t24/pencil.png")), support,
          values);
    }

    @Override
    String getDescription() {
      return Babel.getInstance()
          .getString("ModelerOf.description");
    }

    @Override
    MTQuery createQuery() {
      // Selected users go into an MTUserHeader array, so each must be storable as that type; the
      // same holds in the two sibling classes.
      return getStore()
          .getCurrentWorkspace()
          .createQuery()
          .models()
          .selectAll()
          .withMaintainers(false, getValues().toArray(new MTUserHeader[0]));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
      return MTQueryActionProvider.Priority.HIGH;
    }

  }

  /**
   * Role filter is withApprovers; otherwise identical to MaintainerOf.
   */
  private static class ApproverOf extends RelatedQueryAction<MTUser> {

    public ApproverOf(MTStore store, Shell shell,
        MTQueryActionProvider.Support support,
        List<MTUser> values) {
      super(store, shell,
          Babel.getInstance().getString("RelatedQueryAction.approverOf"),
          new HiDpiIcon(URLS.createURL("icon:t24/hand_thumb_up.png")), support,
          values);
    }

    @Override
    String getDescription() {
      return Babel.getInstance()
          .getString("ApproverOf.description");
    }

    @Override
    MTQuery createQuery() {
      return getStore()
          .getCurrentWorkspace()
          .createQuery()
          .models()
          .selectAll()
          .withApprovers(false, getValues().toArray(new MTUserHeader[0]));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
      return MTQueryActionProvider.Priority.HIGH;
    }

  }

  /**
   * Role filter is withReviewers; otherwise identical to MaintainerOf.
   */
  private static class ReviewerOf extends RelatedQueryAction<MTUser> {

    public ReviewerOf(MTStore store, Shell shell,
        MTQueryActionProvider.Support support,
        List<MTUser> values) {
      super(store, shell,
          Babel.getInstance().getString("RelatedQueryAction.reviewerOf"),
          new HiDpiIcon(URLS.createURL("icon:t24/eyeglasses.png")), support,
          values);
    }

    @Override
    String getDescription() {
      return Babel.getInstance()
          .getString("ReviewerOf.description");
    }

    @Override
    MTQuery createQuery() {
      return getStore()
          .getCurrentWorkspace()
          .createQuery()
          .models()
          .selectAll()
          .withReviewers(false, getValues().toArray(new MTUserHeader[0]));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
      return MTQueryActionProvider.Priority.HIGH;
    }

  }

}
