package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.ModelLanguageEntity;
import se.pelrabex.mt.web.beans.entities.RevisionLogEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.store.event.WorkflowEvent;

/**
 * Database implementation of the model service.
 */
public class DBModelService extends AbstractDBService {

    public DBModelService(SessionContext ctx) {
        super(ctx);
    }

    /**
     * Full value maps of the models the user may read, in the order of ids. Unknown ids are left
     * out.
     */
    public List<ValueMap> getModels(List<Long> ids) {
        List<ValueMap> result = new ArrayList<>();
        for (Long id : ids) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            if (model != null && isReadable(ChartModelEntity.class, model.getRepositoryEntity().getId(), id)) {
                result.add(toValueMap(model));
            }
        }
        return result;
    }

    /**
     * Clears the edit locks the current user holds on the given models. Locks held by others are
     * left alone.
     */
    public void releaseLocksOnModels(Set<Long> modelsToUnlock) {
        for (Long id : modelsToUnlock) {
            ChartModelEntity model = em.find(ChartModelEntity.class, id);
            if (model != null && model.getLockedBy() != null
                    && model.getLockedBy().trim().equalsIgnoreCase(getUserId().trim())) {
                model.setLocked(null);
                model.setLockedBy(null);
            }
        }
    }

    /**
     * Moves a model to a new workflow state. The model and the given objects must not have been
     * changed by others since the client read them; the model is locked for the current user, the
     * change is written to the revision log with the message, and when notifyUser is set a
     * WorkflowEvent is fired so that the role holders are mailed after the commit.
     *
     * @param repositoryID Repository of the model
     * @param modelID The model
     * @param state The new workflow state
     * @param message Message written to the revision log and the mails
     * @param modelLastModified Last modification of the model the client knows
     * @param childrenLastModified Symbol id to the last modification the client knows
     * @param notifyUser Whether the role holders are told
     */
    public void updateWorkflowState(long repositoryID, long modelID, String state, String message,
            Date modelLastModified, Map<Long, Date> childrenLastModified, boolean notifyUser)
            throws LockException, OutOfDateException {
        ChartModelEntity model = em.find(ChartModelEntity.class, modelID);
        if (model == null || model.getRepositoryEntity().getId() != repositoryID) {
            throw new IllegalArgumentException("No model " + modelID + " in repository " + repositoryID);
        }
        if (!isWritable(ChartModelEntity.class, repositoryID, modelID)) {
            throw new AccessDeniedException("User cannot change the workflow state of this model");
        }
        lockModel(model, modelLastModified);
        if (childrenLastModified != null) {
            for (Map.Entry<Long, Date> child : childrenLastModified.entrySet()) {
                lockSymbol(child.getKey(), child.getValue());
            }
        }
        String previousState = model.getWorkflowState();
        UserEntity user = getUser();
        Date now = new Date();
        model.setWorkflowState(state);
        model.setLastModified(now);
        model.setLastModifiedBy(user);
        RevisionLogEntity log = new RevisionLogEntity(user, model, RevisionLogType.CHANGES_IN_REVISION, message);
        em.persist(log);
        model.getRevisionLog().add(log);
        updateRepositoryLastModified(repositoryID);
        if (notifyUser && eventProvider != null) {
            eventProvider.getEvent(WorkflowEvent.class).fire(new WorkflowEvent(getUserId(), repositoryID,
                    modelID, model.getDefaultTitle(), previousState, state, message));
        }
    }

    private ValueMap toValueMap(ChartModelEntity model) {
        ValueMap vm = new ValueMap(ValueMap.Type.FULL, "ChartModelEntity");
        vm.putLong(ModelService.Key.ID, model.getId());
        vm.putString(ModelService.Key.UUID, model.getUuid());
        vm.putString(ModelService.Key.MODEL_TYPE, model.getModelType());
        vm.putString(ModelService.Key.REFERENCE_ID, model.getReferenceID());
        vm.putString(ModelService.Key.PREFIX, model.getPrefix());
        vm.putBoolean(ModelService.Key.PREFIX_LOCKED, model.isPrefixLocked());
        vm.putLong(ModelService.Key.REPOSITORY_ID, model.getRepositoryEntity().getId());
        vm.putInteger(ModelService.Key.REVISION, model.getRevision());
        vm.putInteger(ModelService.Key.PARENT_REVISION, model.getParentRevision());
        vm.putBoolean(ModelService.Key.REV_LOCKED, model.isRevisionLocked());
        vm.putInteger(ModelService.Key.PERMISSIONS, model.getPermissions());
        vm.putDate(ModelService.Key.LAST_MODIFIED, model.getLastModified());
        vm.putDate(ModelService.Key.CREATED, model.getCreated());
        vm.putBoolean(ModelService.Key.LOCKED_FOR_EDITING, model.isLocked());
        vm.putBoolean(ModelService.Key.NOTIFY, model.isNotify());
        vm.putString(ModelService.Key.WORKFLOW_STATE, model.getWorkflowState());
        vm.putString(ModelService.Key.TITLE, model.getDefaultTitle());
        if (model.getOwner() != null) {
            vm.putString(ModelService.Key.OWNER, model.getOwner().getUserId());
            vm.putString(ModelService.Key.OWNER_NAME, model.getOwner().getFirstName() + " " + model.getOwner().getLastName());
        }
        if (model.getLastModifiedBy() != null) {
            vm.putString(ModelService.Key.LAST_MODIFIED_BY, model.getLastModifiedBy().getUserId());
            vm.putString(ModelService.Key.LAST_MODIFIED_BY_NAME,
                    model.getLastModifiedBy().getFirstName() + " " + model.getLastModifiedBy().getLastName());
        }
        if (model.getCreatedBy() != null) {
            vm.putString(ModelService.Key.CREATED_BY, model.getCreatedBy().getUserId());
        }
        if (model.getGroup() != null) {
            vm.putString(ModelService.Key.GROUP, model.getGroup().getUuid());
        }
        Map<Long, Map<String, Object>> languageMap = new HashMap<>();
        for (ModelLanguageEntity lang : model.getLanguages()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put(ModelService.Key.LANGUAGE_MAP_TITLE, lang.getTitle());
            entry.put(ModelService.Key.LANGUAGE_MAP_TRANSLATED, lang.isTranslated());
            languageMap.put(lang.getLanguageEntity().getId(), entry);
        }
        vm.putMap(ModelService.Key.LANGUAGE_MAP, languageMap);
        return vm;
    }
}
