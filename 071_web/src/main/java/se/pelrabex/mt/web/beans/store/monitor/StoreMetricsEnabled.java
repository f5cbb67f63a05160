/*
 * Collects per-thread timings for store methods and the operations they run, and reports them as
 * JSON. startMethod or startSql binds a MethodMetrics entry to the calling thread and opens a
 * method-level timing under the null operation key. startOp and endOp time nested operations
 * inside that method, and endMethod stops the method-level timing and unbinds the thread.
 * Aggregates live in MethodMetrics, keyed by method id, each holding OpMetrics keyed by operation
 * text, while the maps here track only what is in flight. Calls must be paired per thread:
 * startMethod or startSql, then any startOp/endOp pairs, then endMethod.
 */
package se.pelrabex.mt.web.beans.store.monitor;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static jakarta.json.Json.createArrayBuilder;
import static jakarta.json.Json.createObjectBuilder;
import static java.lang.System.currentTimeMillis;
import static java.time.format.DateTimeFormatter.ISO_DATE_TIME;

/**
 * Enabled metrics collection for tenantStore implementations.
 */
public class StoreMetricsEnabled implements StoreMetrics {
    
    private static final Logger LOG
        = Logger.getLogger( StoreMetricsEnabled.class.getName() );

    /**
     * Reset by clear, so reported totals cover only the period since then.
     */
    private Instant startTime;
    /**
     * Aggregated results keyed by method id, which is the bare method name or the name plus a hash
     * of the normalized SQL; entries are removed only by clear.
     */
    private Map<String, MethodMetrics> metrics = new HashMap<>();
    /**
     * Method currently running on each thread, keyed by thread id; startSql allows at most one per
     * thread.
     */
    private Map<Long, MethodMetrics> methodsInProgress = new HashMap<>();
    /**
     * Call id of the method-level timing opened by startSql for each thread, which endMethod needs
     * to stop it.
     */
    private Map<Long, Long> threadMethodOps = new HashMap<>();
    /**
     * In-flight timings keyed by call id, so endOp can find the OpMetrics from the handle alone;
     * ids are unique across all OpMetrics because the counter is static.
     */
    private Map<Long, OpMetrics> opsInProgress = new HashMap<>();

    public StoreMetricsEnabled() {
        this.startTime = Instant.now();
    }
    
    @Override
    public boolean isEnabled() {
        return true;
    }
    
    @Override
    public Instant getStartTime() {
        return startTime;
    }
    
    @Override
    public void clear() {
        // Clearing the in-progress maps too means any method or operation running now is not
        // recorded when it ends, since endMethod and endOp then find nothing.
        synchronized (this) {
            metrics.clear();
            methodsInProgress.clear();
            threadMethodOps.clear();
            opsInProgress.clear();
            startTime = Instant.now();
        }
    }
    
    @Override
    public synchronized void startMethod(String method) {
        // A null SQL makes the method id the bare method name and leaves the entry's sql null.
        startSql(method, null);
    }
    
    @Override
    public synchronized void startSql(String method, String sql) {
        long thread = Thread.currentThread().getId();
        // A nested start on the same thread is refused and logged; the running method keeps its
        // timing, and the nested call's later endMethod will stop the outer method instead.
        if (methodsInProgress.containsKey(thread)) {
            LOG.log(Level.SEVERE, "Cannot start metrics for " + method
                + ". Metrics are already running for "
                + methodsInProgress.get(thread).method + "!");
            return;
        }
        // Example: startSql("find", "SELECT * FROM t WHERE id IN (1,2)") normalizes to "SELECT *
        // FROM t WHERE id IN <id-list>" and keys the entry "find-" plus that string's hashCode, so
        // calls differing only in their id lists share one entry.
        String uniqueSql = sql == null ? null : fixSql(sql);
        String methodId = sql == null ? method : method + "-" + uniqueSql.hashCode();
        MethodMetrics mm = metrics.computeIfAbsent(methodId, key ->
            new MethodMetrics(methodId, uniqueSql));
        methodsInProgress.put(thread, mm);
        // Must follow the put above, because startOp looks up the thread's method and returns -1
        // without it; the null operation marks the method-level timing that invocations and
        // totalTime read.
        threadMethodOps.put(thread, startOp(null));
    }
    
    private String fixSql(String sql) {
        // Replaces every parenthesized group that contains no closing parenthesis, including
        // function argument lists, with a fixed marker.
        return sql.replaceAll("\\([^\\)]*\\)", "<id-list>");
    }
    
    @Override
    public synchronized void endMethod() {
        long thread = Thread.currentThread().getId();
        // An endMethod without a matching start, or after clear, does nothing.
        MethodMetrics mm = methodsInProgress.remove(thread);
        if (mm != null) {
            endOp(threadMethodOps.remove(thread));
        }
    }
    
    @Override
    public long startOp(String operation) {
        MethodMetrics mm;
        // The lock guards only the map read; stack walking and OpMetrics bookkeeping run outside
        // it and rely on their own locks.
        synchronized (this) {
            mm = methodsInProgress.get(Thread.currentThread().getId());
        }
        // Outside a started method nothing is recorded; -1 never matches a call id because ids
        // start at 1, so endOp ignores it.
        if (mm == null) {
            return -1l;
        }
        // Only named operations get the caller appended, so the same statement from two call sites
        // is counted separately, while the method-level null key stays unchanged.
        if (operation != null) {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            StackTraceElement st = null;
            String callingMethod = "unknown method";
            if (stack != null && stack.length >= 3) {
                // Index 0 is getStackTrace and 1 is this method, so 2 is the code that called
                // startOp.
                st = stack[2];
                callingMethod = st.getClassName() + "#" + st.getMethodName();
            }
            operation += " at " + callingMethod;
        }
        OpMetrics op = mm.op(operation);
        long callId = op.start();
        synchronized (this) {
            opsInProgress.put(callId, op);
        }
        return callId;
    }

    @Override
    public void endOp(long operation) {
        OpMetrics op;
        synchronized (this) {
            // Removing the handle makes a repeated endOp with the same id a no-op.
            op = opsInProgress.remove(operation);
        }
        if (op != null) {
            op.stop(operation);
        }
    }
    
    private static final DateTimeFormatter DF = ISO_DATE_TIME;
    
    @Override
    public synchronized JsonObject toJSON() {
        // Totals add up only method-level timings, so operation time inside a method is not
        // counted twice.
        long invocations = metrics.values().stream()
            .mapToLong(MethodMetrics::invocations).sum();
        long totalTime = metrics.values().stream()
            .mapToLong(MethodMetrics::totalTime).sum();
        // Integer milliseconds: 10 ms over 3 invocations averages 3.
        long avgTime = invocations == 0 ? 0 : totalTime / invocations;
        // The start time is written as a local date-time in the server's default zone, without an
        // offset.
        JsonObjectBuilder json = createObjectBuilder()
            .add("startTime", DF.format(
                LocalDateTime.ofInstant(startTime, ZoneId.systemDefault())))
            .add("invocations", invocations)
            .add("totalTime", totalTime)
            .add("averageTime", avgTime);
        JsonArrayBuilder metricsList = createArrayBuilder();
        // Methods are listed by total time, largest first.
        List<MethodMetrics> sortedMetrics = metrics.values().stream()
            .sorted(Comparator.comparingLong((MethodMetrics a) -> a.totalTime()).reversed())
            .collect(Collectors.toList());
        for (MethodMetrics m : sortedMetrics) {
            metricsList.add(m.toJSON());
        }
        json.add("methodMetrics", metricsList);
        return json.build();
    }
    
                
    /**
     * Keeps track of execution counts and time for a specific method (and its
     * operations)
     */
    private static class MethodMetrics {
        /**
         * Method id as built in startSql, not necessarily the bare method name.
         */
        private final String method;
        private final String sql;
        /**
         * Keyed by operation text; the null key holds the method's own timing and is left out of
         * the operations list in toJSON.
         */
        private final Map<String, OpMetrics> ops = new HashMap<>();

        MethodMetrics(String method, String sql) {
            this.method = method;
            this.sql = sql;
        }
        
        public OpMetrics op(String operation) {
            OpMetrics metrics;
            // Locks the map itself because threads running the same method share this instance
            // outside the outer class lock.
            synchronized (ops) {
                metrics = ops.computeIfAbsent(operation, key -> new OpMetrics(operation));
            }
            return metrics;
        }

        public long invocations() {
            OpMetrics om;
            synchronized (ops) {
                // Counts only completed calls: a method still running already has its entry but
                // adds nothing until endMethod stops it.
                om = ops.get(null);
            }
            return om == null ? 0 : om.invocations;
        }

        public long totalTime() {
            OpMetrics om;
            synchronized (ops) {
                om = ops.get(null);
            }
            return om == null ? 0 : om.totalTime;
        }
        
        public JsonObject toJSON() {
            long invocations = invocations();
            long totalTime = totalTime();
            long avgTime = invocations == 0 ? 0 : totalTime / invocations;
            JsonObjectBuilder json = createObjectBuilder()
                .add("methodName", method)
                .add("invocations", invocations)
                .add("totalTime", totalTime)
                .add("averageTime", avgTime)
                .add("sql", sql == null ? "" : sql);
            JsonArrayBuilder opsList = createArrayBuilder();
            List<OpMetrics> sortedMetrics;
            synchronized (ops) {
                sortedMetrics = ops.entrySet().stream()
                    .filter(e -> e.getKey() != null)
                    .map(Entry::getValue)
                    .sorted(Comparator.comparingLong((OpMetrics a) -> a.totalTime).reversed())
                    .collect(Collectors.toList());
            }
            for (OpMetrics o : sortedMetrics) {
                opsList.add(o.toJSON());
            }
            json.add("operations", opsList);
            return json.build();
        }
        
    }
    
    /**
     * Keeps track of a single operation.
     */
    private static class OpMetrics {
        /**
         * Shared by all instances and guarded by the class lock, giving handles that are unique
         * across every operation and method.
         */
        private static long nextCallId = 1l;
        
        private final String operation;
        private long invocations = 0;
        /**
         * Sum of completed call durations in milliseconds.
         */
        private long totalTime;
        
        /**
         * Start time per call id, so concurrent calls of the same operation are timed
         * independently.
         */
        private Map<Long, Long> inProgress = new HashMap<>();

        public OpMetrics(String operation) {
            this.operation = operation;
        }
        
        public long start() {
            long callId;
            synchronized (OpMetrics.class) {
                callId = nextCallId++;
            }
            synchronized (this) {
                inProgress.put(callId, currentTimeMillis());
            }
            return callId;
        }
        
        public void stop(long callId) {
            synchronized (this) {
                Long startTime = inProgress.remove(callId);
                // Unknown or already stopped ids are ignored, so invocations counts only completed
                // calls.
                if (startTime != null) {
                    invocations++;
                    totalTime += currentTimeMillis() - startTime;
                }
            }
        }
        
        public JsonObject toJSON() {
            return createObjectBuilder()
                .add("opName", operation)
                .add("invocations", invocations)
                .add("totalTime", totalTime)
                .add("averageTime", invocations == 0 ? 0 : totalTime / invocations)
                .build();
        }
    }
    
}
