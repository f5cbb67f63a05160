/*
 * Drains a database table of operation log rows on a fixed timer. At startup the interval is read
 * from a system property and a non-persistent interval timer is created. Each tick of processLogs
 * fetches up to 100 rows, lowest id first, logs each through processLogItem and then removes it.
 * Two atomic flags last across ticks: one skips overlapping ticks, and the other halts processing
 * after any failure until resumeContinuousProcessing clears it.
 */
package se.pelrabex.mt.backend.ejb.beans;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbException;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.web.db.entities.OperationLogEntity;

@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class LogProcessor {

    public static final String LOG_STATUS_PENDING = "PENDING";
    public static final String LOG_STATUS_FAILED = "FAILED";
    public static final String SYSTEM_USER = "SYSTEM";

    /**
     * Set while a tick runs, so a tick that fires before the previous one ends is skipped instead
     * of handling the same rows twice.
     */
    private final AtomicBoolean busyProcessing = new AtomicBoolean(false);
    /**
     * Once set by a failure, every later tick returns early without reading the table.
     */
    private final AtomicBoolean processingFailed = new AtomicBoolean(false);
    /**
     * Counts halted ticks so the SEVERE halt message is repeated about every ten minutes instead
     * of on every tick.
     */
    private static int processingFailedTicks = 0;

    @Inject
    private Logger LOG;

    public static final String LOG_PROCESSOR_SYNC_INTERVAL_PROPERTY = "mt.log.processor.interval.ms";
    public static final long LOG_PROCESSOR_SYNC_INTERVAL_MS = 5_000L;

    private long logProcessorSyncIntervalMs;

    @PersistenceContext(unitName = "mt-backend")
    EntityManager em;

    @Resource
    private TimerService timerService;
    

    @PostConstruct
    private void init() {
        logProcessorSyncIntervalMs = configuredSyncIntervalMs();
        // An initial delay of 0 runs the first tick at once. The false in TimerConfig keeps the
        // timer from persisting across restarts.
        timerService.createIntervalTimer(
                0, 
                logProcessorSyncIntervalMs, 
                new TimerConfig("Started log processing every " + logProcessorSyncIntervalMs + " milliseconds", false)); 
    }

    /**
     * Falls back to 5000 ms when the property is unset. For example, "2000" gives 2000, while "0"
     * or "abc" throw IllegalArgumentException, the latter wrapping the parse error.
     */
    static long configuredSyncIntervalMs() {
        String configuredValue = System.getProperty(LOG_PROCESSOR_SYNC_INTERVAL_PROPERTY);
        if (configuredValue == null) {
            return LOG_PROCESSOR_SYNC_INTERVAL_MS;
        }
        try {
            long interval = Long.parseLong(configuredValue);
            if (interval <= 0) {
                throw new IllegalArgumentException(
                        LOG_PROCESSOR_SYNC_INTERVAL_PROPERTY + " must be greater than zero");
            }
            return interval;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(
                    LOG_PROCESSOR_SYNC_INTERVAL_PROPERTY + " must be a positive integer",
                    exception);
        }
    }

    /**
     * Clears the halt flag so the next tick processes the table again; the halted-tick counter is
     * left unchanged.
     */
    public void resumeContinuousProcessing() {
        processingFailed.set(false);

    }

    @Timeout
    private void processLogs() {
        OperationLogEntity current = null;
        try {
            if (busyProcessing.compareAndSet(false, true) == false) {
                LOG.log(Level.WARNING, "Log processor already processing, skipping this beat.");
                return;
            }
            if (processingFailed.get()) {

                if (processingFailedTicks == 0) {
                    LOG.log(Level.SEVERE, "Log processor has failed and halted.");
                }

                processingFailedTicks += 1;
                // With the default 5000 ms interval the counter reaches 120, and 120 * 5000 =
                // 600000, so it resets and the halt message is logged again on the next tick.
                if (processingFailedTicks * logProcessorSyncIntervalMs >= 600_000 /*10 minutes*/) {
                    processingFailedTicks = 0;
                }

                return;
            }

            // The 100-row cap works off a backlog in batches over several ticks.
            String pendingLogItems = "SELECT e FROM OperationLogEntity e ORDER BY e.id ASC"; // ASC makes it a FIFO
            List<OperationLogEntity> logItems = em.createQuery(pendingLogItems, OperationLogEntity.class)
                    .setMaxResults(100)
                    .getResultList();

            for (OperationLogEntity logItem : logItems) {
                current = logItem;
                processLogItem(logItem);
                // A row is removed only after it was logged without an exception.
                em.remove(logItem);
            }

        } catch (Throwable t) {
            // Any failure, including a parse error from processLogItem, halts later ticks and
            // marks the row being handled as FAILED.
            LOG.log(Level.SEVERE, "Exception in log processor. Log processing will be halted until fixed.", t);
            processingFailed.set(true);

            if (current != null) {
                current.setStatus(LOG_STATUS_FAILED);
            }

        } finally {
            busyProcessing.set(false);
        }
    }

    private void processLogItem(OperationLogEntity logItem) throws Exception {
        try (Jsonb jsonb = JsonbBuilder.create()) {
            LoggingDto logObject = jsonb.fromJson(logItem.getOperation(), LoggingDto.class);
        
            // Rows with no recorded user are reported as performed by SYSTEM.
            String performedBy = logItem.getPerformedBy() == null ? SYSTEM_USER : logItem.getPerformedBy();
            // Writes one INFO line, for example "CREATE Order with id 42 performed by SYSTEM at"
            // followed by the row's timestamp.
            Logger.getLogger(getClass().getName()).log(Level.INFO, "%s %s with id %s performed by %s at %s.".formatted(
                    logObject.getOperationType(),
                    logObject.getTargetEntityType(),
                    logObject.getOperationData(),
                    performedBy,
                    logItem.getPerformedAt()));

        } catch (JsonbException e) {
            LOG.log(Level.SEVERE, "Failed to parse log operation JSON: " + logItem.getOperation(), e);
            // Rethrown as a checked exception so that processLogs catches it and halts.
            throw new Exception("Failed to parse log operation JSON", e);
        }

    }
}
