/*
 * Supplies the actions for query results: lists of groups for the menu and a flat list for the
 * sidebar. Each action class has its own getCompatible factory, which inspects the support and the
 * values and returns zero or more actions. This provider decides which factories to ask, based on
 * whether the current workspace is editable, on repository configuration flags and on the current
 * user's privileges. Dependencies arrive through the protected setters and are read from atomic
 * references on each call. Every helper reaches its object through the builder factory's context.
 */
package se.pelrabex.mt.queries.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.features.Features;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.repository.session.RepositorySession;

public class DefaultQueryActions implements MTQueryActionProvider {

  /**
   * Filled after construction by the setters below. Both action methods need session and
   * builderFactory set; otherwise they throw NullPointerException on the first get().
   */
  private final AtomicReference<RepositorySession> session;
  private final AtomicReference<MTExportService> exportService;
  private final AtomicReference<QueryBuilderFactoryImpl> builderFactory;
  private final AtomicReference<Features> features;
  /**
   * Copy-on-write, so rules can be added or removed while the list is being iterated elsewhere.
   */
  private final List<ModelingRules> modelingRules;

  public DefaultQueryActions() {
    this.session = new AtomicReference<>();
    this.exportService = new AtomicReference<>();
    this.builderFactory = new AtomicReference<>();
    this.features = new AtomicReference<>();
    this.modelingRules = new CopyOnWriteArrayList<>();
  }

  protected void setSession(RepositorySession session) {
    this.session.set(session);
  }

  protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
    // Expects this module's QueryBuilderFactoryImpl; any other implementation throws
    // ClassCastException here.
    this.builderFactory.set((QueryBuilderFactoryImpl) builderFactory);
  }

  protected void setExportService(MTExportService exportService) {
    this.exportService.set(exportService);
  }

  protected void addModelingRules(ModelingRules rules) {
    modelingRules.add(rules);
  }

  protected void removeModelingRules(ModelingRules rules) {
    modelingRules.remove(rules);
  }

  protected void setFeatures(Features features) {
    this.features.set(features);
  }

  @Override
  public List<List<QueryAction>> getActions(Support support, List<Object> values) {
    return createCompatibleActions(support, values);
  }

  @Override
  public List<QueryAction> getSidebarActions(Support support, List<Object> selectedValues) {
    return createCompatibleSidebarActions(support, selectedValues);
  }

  /**
   * Maps revision operations to the symbols they belong to, and always returns a present Optional.
   */
  public static Optional<Map<MTRevisionOperation, MTSymbol>> getRevisionOperationMap(Set<MTSymbol> values) {
    // With several symbols, the keys come from the revision-locked models the symbols take part in
    // rather than from the symbols themselves.
    if (values.size() > 1) {
      Map<MTModelHeader, MTSymbol> lockedModelHeadersMap = new HashMap<>();
      for (MTSymbol symbol : values) {
        Set<MTModelHeader> lockedModelHeaders = (Set)
            symbol.findParticipatesInModels().keySet().stream()
                .filter(MTDataObject::isRevisionLocked).collect(Collectors.toSet());
        lockedModelHeaders.forEach(lockedModelHeader -> {
          // A model shared by several symbols keeps only the last symbol put. For example, if S1
          // and S2 are both in locked model M, M maps to whichever comes later in the set's
          // iteration order.
          lockedModelHeadersMap.put(lockedModelHeader, symbol);
        });
      }
      // Each locked model header is expanded, and a revision is created for it as the key.
      return Optional.of(lockedModelHeadersMap.entrySet().stream().collect(
          Collectors.toMap(entry -> entry.getKey().expand().createRevision(), Map.Entry::getValue)));
    } else {
      // With zero or one symbol, each symbol's own revision maps to that symbol; an empty set
      // gives an empty map. In both branches Collectors.toMap throws IllegalStateException if two
      // keys are equal.
      return Optional.of(values.stream().collect(Collectors.toMap(MTSymbol::createRevision,
          Function.identity())));
    }
  }

  private boolean isWorkspaceEditable() {
    // Reads the workspace again on each call; a missing workspace and a locked one both count as
    // not editable.
    MTWorkspace ws = this.session.get().getStore().getCurrentWorkspace();
    return ws != null && !ws.isLocked();
  }

  private boolean canEditApproved() {
    // Needs both the repository setting for editing locked revisions and the EDIT_APPROVED
    // privilege.
    return configuration().isEditLockedRevisionsEnabled()
        && session.get().getStore().getCurrentUser().hasPrivileges(
            new MTUserHeader.RepositoryPrivilege[] {MTUserHeader.RepositoryPrivilege.EDIT_APPROVED});
  }

  private List<List<QueryAction>> createCompatibleActions(Support support, List<Object> values) {
    // Groups are built in a fixed order, and each one is added only when it received at least one
    // action, so the menu never gets an empty section.
    List<List<QueryAction>> groups = new ArrayList<>();
    List<QueryAction> group = new ArrayList<>();

    // these actions should always be available, even if the workspace is locked
    group.addAll(OpenModelInWindowAction.getCompatible(session.get().getStore(),
        shell(), widgets(),
        support, values));
    if (isWorkspaceEditable()) {
      group.addAll(CreateAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values,
          providers(), configuration(), documentSources()));
    }
    // these are read-only, so we show them
    group.addAll(PropertiesAction.getCompatible(session.get().getStore(),
        shell(), widgets(),
        support, values));
    if (!group.isEmpty()) {
      groups.add(group);
    }

    // This group is offered whether or not the workspace is editable.
    group = new ArrayList<>();
    // these are read-only, too
    group.addAll(RevisionsAction.getCompatible(session.get().getStore(),
             shell(), widgets(), support, values));

    group.addAll(RelatedEntitiesAction.getCompatible(session.get().getStore(),
        shell(), widgets(),
        support, values));
    group.addAll(RelatedQueryAction.getCompatible(session.get().getStore(),
        shell(), widgets(),
        support, values, configuration(),
        features.get()));
    if (!group.isEmpty()) {
      groups.add(group);
    }

    // everything else works on my leased/exclusively locked workspace only
    group = new ArrayList<>();
    if (isWorkspaceEditable()) {
      group.addAll(AttributeValuesAction.getCompatible(
          session.get().getStore(), shell(), support,
          attributes(), values, canEditApproved()));
      group.addAll(TypeAction.getCompatible(session.get().getStore(),
          shell(), support, modelExtensions(), modelingRules,
          values, canEditApproved()));
    }
    // Read once here; the workflow actions below also need an editable workspace and revisions
    // enabled in the configuration.
    boolean hasWorkflowPrivilege = session.get().getStore()
        .getCurrentUser()
        .hasPrivileges(new MTUserHeader.RepositoryPrivilege[] {MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW});

    if (isWorkspaceEditable() && configuration().isRevisionsEnabled()
        && hasWorkflowPrivilege) {

      group.addAll(WorkflowRoleAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values));

      group.addAll(SubscriberAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values));

      group.addAll(SubscriberGroupAction.getCompatible(
          session.get().getStore(), shell(),
          support, values));

      group.addAll(SubscribeToAction.getCompatible(session.get().getStore(),
          shell(), support, values));
    }
    if (isWorkspaceEditable()) {
      // Both attribute actions get the same type list, with the models type first followed by the
      // sorted symbol types.
      group.addAll(ConnectAttributeAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, getConnectableTypesForAttributes(), values));

      group.addAll(AttributeOrderAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, getConnectableTypesForAttributes(), values));
    }
    if (isWorkspaceEditable() && configuration().isLanguagesEnabled()) {
      group.addAll(TranslationStatusAction.getCompatible(session.get().getStore(), shell(), widgets(),
          support, values));
    }
    if (!group.isEmpty()) {
      groups.add(group);
    }

    if (isWorkspaceEditable()) {
      group = new ArrayList<>();
      group.addAll(MergeAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values, canEditApproved()));
      group.addAll(SearchReplaceAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values, canEditApproved()));
      // can be zero if not one single symbol can be edited in the result
      if (!group.isEmpty()) {
        groups.add(group);
      }
    }

    group = new ArrayList<>();
    if (isWorkspaceEditable()) {
      group.addAll(LockPrefixAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values));
    }
    if (!group.isEmpty()) {
      groups.add(group);
    }

    group = new ArrayList<>();
    // Group actions also need permissions enabled on the current repository.
    if (isWorkspaceEditable()
        && session.get().getStore()
        .getCurrentRepository()
        .isEnablePermissions())
    {
      group.addAll(GroupAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values));
    }
    if (!group.isEmpty()) {
      groups.add(group);
    }

    group = new ArrayList<>();
    if (isWorkspaceEditable()) {
      group.addAll(RemoveAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values,
          providers(), documentSources()));
      group.addAll(RestoreAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values));
      
      group.addAll(AddFavoriteAction.getCompatible(session.get().getStore(),
          shell(), support, values));
      group.addAll(RemoveFavoriteAction.getCompatible(session.get().getStore(),
          shell(), support, values));
      
      group.addAll(ImportAction.getCompatible(
          session.get().getStore(), shell(), support, values));
    }
    // Export is offered even in a locked workspace, so this last group can be non-empty when
    // nothing else applies.
    group.addAll(ExportAction.getCompatible(session.get().getStore(),
        shell(), support, exportService.get(), values));
    if (!group.isEmpty()) {
      groups.add(group);
    }

    return groups;
  }

  private List<QueryAction> createCompatibleSidebarActions(Support support, List<Object> values) {
    List<QueryAction> result = new ArrayList<>();

    // Compares the query ID with two fixed IDs; an absent query ID counts as neither.
    boolean trashCan = support.getQueryID()
        .map(qid -> qid.equals("bc943311-9b09-4587-8b74-4bd405604b91"))
        .orElse(false);
    boolean workflow = support.getQueryID()
        .map(qid -> qid.equals("0bed2852-a2cf-4523-9c83-6c7a80b85956"))
        .orElse(false);

    // Create is hidden in the trash can and workflow queries as well as in a locked workspace.
    if (isWorkspaceEditable() && !workflow && !trashCan) {
      result.addAll(CreateAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values,
          providers(), configuration(), documentSources()));
    }

    // these are read-only
    result.addAll(RelatedQueryAction.getSidebarCompatible(
        session.get().getStore(),
        shell(), widgets(),
        support, values, configuration()));

    if (isWorkspaceEditable()) {
      // everything else works on my leased/exclusively locked workspace only
      if (!trashCan) {
        // Merge is left out of the trash can query.
        result.addAll(MergeAction.getCompatible(session.get().getStore(),
            shell(), widgets(),
            support, values, canEditApproved()));
      }

      result.addAll(ConnectAttributeAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, getConnectableTypesForAttributes(), values));

      result.addAll(AttributeOrderAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, getConnectableTypesForAttributes(), values));

      // Here these are gated by workspace editability, the workflow query ID and the
      // MANAGE_WORKFLOW privilege.
      if (workflow && session.get().getStore().getCurrentUser().hasPrivileges(
          new MTUserHeader.RepositoryPrivilege[] {MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW})) {
        result.addAll(WorkflowRoleAction.getCompatible(session.get().getStore(),
            shell(), widgets(),
            support, values));
        result.addAll(SubscriberAction.getCompatible(session.get().getStore(),
            shell(), widgets(),
            support, values));
      }
    }

    // The workflow query gets neither Properties nor Remove; Remove additionally needs an editable
    // workspace.
    if (!workflow) {
      // these are read-only, so we show them even if the workspace is locked
      result.addAll(PropertiesAction.getCompatible(session.get().getStore(),
          shell(), widgets(),
          support, values));

      if (isWorkspaceEditable()) {
        // Uses the sidebar variant of the Remove factory, unlike the menu, which uses
        // getCompatible.
        result.addAll(RemoveAction.getSidebarCompatible(session.get().getStore(),
            shell(), widgets(),
            support, values,
            providers(), documentSources()));
      }
    }

    return result;
  }

  private List<Type> getConnectableTypesForAttributes() {
    // Collects symbol types from all extensions and sorts them by name, ignoring case; for
    // example, "beta" and "Alpha" become "Alpha", "beta".
    List<Type> types = modelExtensions().stream()
        .flatMap((ext) -> ext.getSymbolTypes().stream())
        .sorted((a, b) -> a.getName().compareToIgnoreCase(b.getName()))
        .collect(Collectors.toList());

    // findAny takes one model type from any extension and inserts it at index 0, so it is listed
    // first. With no model types, only symbol types remain.
    modelExtensions().stream()
        .flatMap((ext) -> ext.getModelTypes().stream())
        .findAny()
        .ifPresent((modelType) -> types.add(0, modelType));
    return types;
  }

  private Context context() {
    // Each helper below fetches the context at call time, so a factory set later takes effect on
    // the next call.
    return builderFactory.get().getContext();
  }

  private Shell shell() {
    return context().getShell();
  }

  private WidgetFactory widgets() {
    return context().getWidgetFactory();
  }

  private ProviderHelper providers() {
    return context().getProviderHelper();
  }

  private AttributeHelper attributes() {
    return context().getAttributeHelper();
  }

  private List<ModelExtension> modelExtensions() {
    return context().getTypeHelper().getExtensions();
  }

  private RepositoryConfiguration configuration() {
    return context().getConfiguration();
  }

  private Collection<DocumentSource> documentSources() {
    return context().getDocumentSources();
  }
}
