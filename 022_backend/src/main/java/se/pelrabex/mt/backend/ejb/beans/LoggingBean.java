/*
 * Records create, update and delete operations as PENDING rows in the operation log table, which
 * LogProcessor drains later. Each public method joins the caller's transaction, so the log row is
 * committed or rolled back together with the caller's change.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

import se.pelrabex.mt.backend.web.db.entities.OperationLogEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;

@Startup
@Singleton
public class LoggingBean {

    @PersistenceContext(unitName = "mt-backend")
    EntityManager em;

    @Inject
    private AccessBean accessBean;

    @Inject
    private UserBean userBean;

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void logCreate(String entityType, String entityId) {
        log("CREATE", entityType, entityId);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void logUpdate(String entityType, String entityId) {
        log("UPDATE", entityType, entityId);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void logDelete(String entityType, String entityId) {
        log("DELETE", entityType, entityId);
    }

    private void log(String operationType, String entityType, String entityId) {
        OperationLogEntity logItem = new OperationLogEntity();
        // Uses the same value as LogProcessor.LOG_STATUS_PENDING.
        logItem.setStatus("PENDING");

        // A null id from accessBean or an unknown user leaves performedBy null, which LogProcessor
        // reports as SYSTEM.
        String userId = Optional.ofNullable(accessBean.getUserId())
                .flatMap(userBean::getUserBy)
                .map(UserEntity::getUserId)
                .orElse(null);

            logItem.setPerformedBy(userId);

            String jsonOperation;
            // LogProcessor parses this JSON back into LoggingDto, so both sides depend on the same
            // property names.
            try (Jsonb jsonb = JsonbBuilder.create()) {
                LoggingDto loggingDto = new LoggingDto(operationType, entityType, entityId);
                jsonOperation = jsonb.toJson(loggingDto);
            } catch (Exception e) {
                // A serialization failure reaches the caller as an unchecked exception, and no row
                // is persisted.
                throw new RuntimeException("Failed to serialize logging data to JSON", e);
            }

            logItem.setOperation(jsonOperation);
            em.persist(logItem);
        }

    }
