/*
 * Adds query-related entries to the modeling UI: a "show subset" action on vertices whose symbol
 * has breakdowns and on models, plus trash can and workflow query tools. Each action opens a query
 * in the shell obtained through the builder factory's context. Which actions appear depends on two
 * feature flags read in setFeatures, and for the workflow tool on whether the store is remote with
 * revisions enabled. Every other hook returns an empty list or no shortcut.
 */
package se.pelrabex.mt.queries.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.features.Features;
import se.pelrabex.mt.queries.builders.QueryBuilderFactoryImpl;
import se.pelrabex.mt.queries.storage.QueryDataProvider;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class QueryActionProvider implements ModelingActionProvider {

    private final AtomicReference<QueryDataProvider> dataProvider = new AtomicReference<>();

    private final AtomicReference<QueryBuilderFactoryImpl> builderFactory = new AtomicReference<>();

    /**
     * Plain fields set by setFeatures; until it is called, the model and tools actions are
     * withheld.
     */
    private boolean isBrowserEnabled = false;
    private boolean isListsEnabled = false;

    protected void setDataProvider(QueryDataProvider dataProvider) {
        this.dataProvider.set(dataProvider);
    }

    protected void setBuilderFactory(QueryBuilderFactory builderFactory) {
        this.builderFactory.set((QueryBuilderFactoryImpl)builderFactory);
    }

    protected void setFeatures(Features features) {
        this.isBrowserEnabled = features.isBrowserEnabled();
        this.isListsEnabled = features.isEditListsEnabled();
    }

    @Override
    public List<ModelingAction> getActionsForCompleteVertex(MTCompleteVertex vertex, Component invoker, Point p) {
        List<ModelingAction> actions = new ArrayList<>();
        // A vertex whose symbol has no breakdown UUIDs gets an empty list, not an empty group.
        if(!vertex.getSymbol().getBreakdownUUIDs().isEmpty()) {
            ModelingActionGroup group = new ModelingActionGroup(true);

            group.addModelingAction(new ModelingAction(new AbstractAction(Babel.getInstance().getString("QueryActionProvider.showSubset"),
                    new HiDpiIcon(URLS.createURL("icon:t24/elements_tree.png"))) {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        // The workspace is looked up when the action is clicked, so the query runs
                        // against whichever workspace is current then.
                        MTWorkspace ws = dataProvider.get().getSession().getStore().getCurrentWorkspace();

                        // The breakdown UUIDs are copied into a new list, which becomes the subset
                        // selection of a model query opened in the shell.
                        shell().edit(ws.createQuery().models()
                                .selectSubsetByUUID(new ArrayList<>(vertex.getSymbol().getBreakdownUUIDs()), false), null);
                    }
                }));

            actions.add(group);
        }

        return actions;
    }

    @Override
    public ModelingAction getShortcutActionForCompleteVertex(MTCompleteVertex vertex, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    @Override
    public List<ModelingAction> getActionsForSymbolHeader(MTSymbolHeader symbol) {
        return new ArrayList<>();
    }

    @Override
    public List<? extends ModelingAction> getActionsForModelType(ModelType modelType) {
        return new ArrayList<>();
    }

    @Override
    public List<? extends ModelingAction> getActionsForCompleteModel(MTCompleteModel model, Component invoker, Point p) {
        // A single group is returned even when the feature check fails, so with the browser
        // enabled and lists disabled the caller gets one empty group.
        ModelingActionGroup group = new ModelingActionGroup(true);

        // Both features must be enabled for the subset action to appear.
        if(isBrowserEnabled && isListsEnabled ) {
            group.addModelingAction(new ModelingAction(new AbstractAction(Babel.getInstance().getString("QueryActionProvider.showSubset"),
                new HiDpiIcon(URLS.createURL("icon:t24/elements_tree.png"))) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        MTWorkspace ws = dataProvider.get().getSession().getStore().getCurrentWorkspace();
                        // The subset holds just this model's UUID.
                        shell().edit(ws.createQuery().models()
                                .selectSubsetByUUID(Arrays.asList(model.getUUID()), false), null);
                    }
                }));
        }

        return Arrays.asList(group);
    }

    @Override
    public ModelingAction getShortcutActionForCompleteModel(MTCompleteModel model, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    @Override
    public List<? extends ModelingAction> getActionsForModelHeader(MTModelHeader model) {
        return new ArrayList<>();
    }

    @Override
    public List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, Component invoker, Point p) {
        return new ArrayList<>();
    }

    @Override
    public ModelingAction getShortcutActionForCompleteEdge(MTCompleteEdge edge, KeyStroke ks, boolean doubleClick, Component invoker, Point p) {
        return null;
    }

    @Override
    public List<ModelingAction> getActionsForEdgeHeader(MTEdgeHeader edge) {
        return new ArrayList<>();
    }

    @Override
    public List<ModelingAction> getToolsActions() {
        List<ModelingAction> actions = new ArrayList<>();

        if(isBrowserEnabled) {
            // The workflow entry needs the browser feature, a remote store and revisions enabled
            // in the repository configuration; the trash can entry, listed after it, needs only
            // the browser feature.
            if(dataProvider.get().getSession().getStore().isRemote() && configuration().isRevisionsEnabled()) {

                // The query is created when the list is built and shared by every click on this
                // entry; its title and size-24 icon label the action.
                final StoredQuery workflowQuery = dataProvider.get().createWorkflowQuery();


                actions.add(new ModelingAction(new AbstractAction(workflowQuery.getTitle(), workflowQuery.getIcon(24).get()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        shell().edit(workflowQuery, null);
                    }
                }));
            }

            final StoredQuery trashCanQuery = dataProvider.get().createTrashCanQuery();
            actions.add(new ModelingAction(new AbstractAction(trashCanQuery.getTitle(), trashCanQuery.getIcon(24).get()) {
                @Override
                public void actionPerformed(ActionEvent e) {

                    shell().edit(trashCanQuery, null);
                }
            }));
        }

        return actions;
    }

    private Shell shell() {
        // Both helpers read through the bound builder factory, so it must be set before any action
        // is built or clicked.
        return builderFactory.get().getContext().getShell();
    }

    private RepositoryConfiguration configuration() {
        return builderFactory.get().getContext().getConfiguration();
    }
}
