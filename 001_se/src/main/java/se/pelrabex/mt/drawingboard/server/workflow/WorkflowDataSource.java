/*
 * Supplies workflow data from a server store. It uses the lite repository, treats DRAFT as the
 * default state, returns dashboard models grouped by workflow state, and keeps the current user's
 * models split by role. reloadInternal queries the maintainer, reviewer and approver lists through
 * the worker, and stores them in myModels when the chain delivers its result. logoutInternal
 * clears that map. The three role getters read it and fall back to an empty list when a role key
 * is absent.
 */
package se.pelrabex.mt.drawingboard.server.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.drawingboard.server.ServerDrawingBoardDataSource;
import se.pelrabex.mt.tools.concurrent.WorkChain;

public class WorkflowDataSource extends ServerDrawingBoardDataSource {

    /**
     * Keys into myModels. They are used only inside this class to separate the three role lists.
     */
    private static final String ME_AS_APPROVER = "approver";
    private static final String ME_AS_REVIEWER = "reviewer";
    private static final String ME_AS_MAINTAINER = "maintainer";
    /**
     * Null until the first reload delivers, and null again after logout. The getters need it to be
     * set, since they call getOrDefault on it.
     */
    private Map<String, List<? extends ModelReference>> myModels;

    @Override
    protected MTRepository getRepository() {
        return getStore().getServer().findLiteRepository();
    }

    @Override
    protected WorkflowState getDefaultState() {
        return WorkflowState.DRAFT;
    }

    public WorkflowDataSource(MTConnectionFactory connectionFactory,
            MTImportService importService,
            MTExportService exportService,
            MTStore store,
            Supplier<List<ModelExtension>> modelExtensions) {
        super(connectionFactory,
                importService,
                exportService,
                store,
                modelExtensions);
    }

    public List<? extends ModelReference> getModelsAsApprover() {
        // A missing key yields a new empty list on each call, and that list is not stored. After a
        // reload all three keys are present, so a list the server returned as null is handed back
        // as null.
        return myModels.getOrDefault(ME_AS_APPROVER,
                new ArrayList<>());
    }

    public List<? extends ModelReference> getModelsAsReviewer() {
        return myModels.getOrDefault(ME_AS_REVIEWER,
                new ArrayList<>());
    }

    public List<? extends ModelReference> getModelsAsMaintainer() {
        return myModels.getOrDefault(ME_AS_MAINTAINER,
                new ArrayList<>());
    }

    @Override
    protected WorkChain reloadInternal() {
        // The task given to make builds a new map from three server queries. The callback given to
        // send then replaces myModels in one assignment, so the getters see either the old map or
        // the new one, never a mix.
        return getWorker().make(() -> {
            Map<String, List<? extends ModelReference>> myModelsMap = new HashMap<>();
            List<? extends ModelReference> maintainer = getStore()
                    .getServer()
                    .findModelsByMaintainer();
            List<? extends ModelReference> reviewer = getStore()
                    .getServer()
                    .findModelsByReviewer();
            List<? extends ModelReference> approver = getStore()
                    .getServer()
                    .findModelsByApprover();
            myModelsMap.put(ME_AS_APPROVER,
                    approver);
            myModelsMap.put(ME_AS_REVIEWER,
                    reviewer);
            myModelsMap.put(ME_AS_MAINTAINER,
                    maintainer);
            return myModelsMap;
        }
        ).send(
                (myModelMap) -> {
                    myModels = myModelMap;
                }
        );
    }

    @Override
    protected void logoutInternal() {
        myModels = null;
    }

    @Override
    protected Map<WorkflowState, List<? extends ModelReference>> loadContent() {
        // When not connected, no server call is made and callers get an empty map with no states.
        if (isConnected()) {
            return getStore().getServer().findDashboardModels();
        }

        return new HashMap<>();
    }
}
