/*
 * Supplies the document actions offered for query results, grouped for display. The protected
 * setters fill the shared ActionContext that every created action receives. getActions reads the
 * store through that context, so setStore must have been called first. Each action class's
 * getCompatible supplies the instances. Every group after the open-link one appears only while the
 * current workspace exists and is unlocked, and the last group also needs permissions enabled on
 * the current repository.
 */
package se.pelrabex.mt.documents.actions;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.documents.MTDocumentSource;

public class DocumentQueryActions implements MTQueryActionProvider {
  
  /**
   * One mutable context, filled by the protected setters, is handed to every action this provider
   * creates.
   */
  private final ActionContext context = new ActionContext();

  protected void setSource(MTDocumentSource source) {
    context.setSource(source);
  }

  protected void setStore(MTStore store) {
    context.setStore(store);
  }

  protected void setShell(Shell shell) {
    context.setShell(shell);
  }

  protected void setExportService(MTExportService exportService) {
    context.setExportService(exportService);
  }
  
  protected void setConfiguration(RepositoryConfiguration configuration) {
    context.setConfiguration(configuration);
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
   * A missing workspace counts as not editable, as does a locked one.
   */
  private boolean isWorkspaceEditable() {
    MTWorkspace ws = store().getCurrentWorkspace();
    return ws != null && !ws.isLocked();
  }
  
  private List<List<QueryAction>> createCompatibleActions(Support support, 
                                                  List<Object> values) {
    // Groups come in a fixed order: open-link, editing, link checking, permissions. Empty groups
    // are dropped, so fewer than four groups, or none, may be returned.
    List<List<QueryAction>> groups = new ArrayList<>();
    
    List<QueryAction> group = new ArrayList<>();
    group.addAll(OpenLinkAction.getCompatible(support, context, values));
    if(!group.isEmpty()) {
      groups.add(group);
    }
    
    group = new ArrayList<>();
    // Only the open-link group is offered in a locked workspace.
    if(isWorkspaceEditable()) {
      group.addAll(TypesAction.getCompatible(support, context, values));
      group.addAll(DocumentIconAction.getCompatible(support, context, values));
      group.addAll(DocumentRootAction.getCompatible(support, context, values));
      group.addAll(FindDuplicatesAction.getCompatible(support, context, values));
      group.addAll(CopyOnPublishAction.getCompatible(support, context, values));
      group.addAll(ShowInPanelAction.getCompatible(support, context, values));
    }
    if(!group.isEmpty()) {
      groups.add(group);
    }

    if(isWorkspaceEditable()) {
      group = new ArrayList<>();
      group.addAll(CheckLinksAction.getCompatible(support, context, values));
      group.addAll(MatchDocumentRootAction.getCompatible(support, context, values));
      if(!group.isEmpty()) {
        groups.add(group);
      }
    }

    group = new ArrayList<>();
    // Short-circuit evaluation means the repository is only queried when the workspace is
    // editable.
    if(isWorkspaceEditable() && store().getCurrentRepository().isEnablePermissions()) {
      group.addAll(GroupAction.getCompatible(support, context, values));
      group.addAll(PermissionsAction.getCompatible(support, context, values));
    }
    if(!group.isEmpty()) {
      groups.add(group);
    }
    
    return groups;
  }

  /**
   * Both checks have empty bodies, so the result is always an empty list.
   */
  private List<QueryAction> createCompatibleSidebarActions(Support support, 
                                                   List<Object> values) {
    List<QueryAction> result = new ArrayList<>();
    if(isWorkspaceEditable()) {
    }

    if(isWorkspaceEditable()) {
    }
    
    return result;
  }
  
  private MTStore store() {
    return context.getStore();
  }
  
  private RepositoryConfiguration configuration() {
    return context.getConfiguration();
  }

}
