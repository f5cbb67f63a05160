/*
 * Finds the Windows service named 2c8 and starts or stops it by running the sc command and reading
 * its text output. newInstance always returns the Windows implementation. find2c8ServerService
 * lists every service with sc queryex, maps each SERVICE_NAME line to the state on the STATE line
 * that follows it, and wraps that service's state in a WindowsService, or returns null when it is
 * not listed. WindowsService then runs sc start or sc stop and polls the same listing once per
 * second.
 */
package se.pelrabex.mt.server.installer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class ServiceFinder {

    private static final Logger LOG = Logger.getLogger(ServiceFinder.class.getName());

    public static ServiceFinder newInstance() {
        return new WindowsServiceFinder();
    }

    /**
     * Returns null when no service of that name appears in the sc output.
     */
    public abstract I2c8Service find2c8ServerService() throws Exception;

    public interface I2c8Service {

        void stop() throws Exception;
        
        void start() throws Exception;

        ServiceState getState();
    }

    public enum ServiceState {
        RUNNING,
        STOPPED,
        UNKNOWN;

        /**
         * Matches by substring, testing RUNNING first. Any other state text, such as START_PENDING
         * or STOP_PENDING, gives UNKNOWN.
         */
        public static ServiceState parse(String line) {
            if (line.contains("RUNNING")) {
                return RUNNING;
            }
            if (line.contains("STOPPED")) {
                return STOPPED;
            }
            return UNKNOWN;
        }
    }

    private static class WindowsServiceFinder extends ServiceFinder {

        public static final String SERVICE_NAME = "2c8";

        @Override
        public I2c8Service find2c8ServerService() throws Exception {
            ServiceState state = findState(SERVICE_NAME);
            return state != null ? new WindowsService(state) : null;
        }

        /**
         * Each failed attempt is retried with different spacing of the type= and state= arguments.
         * runCommand turns every failure into a RuntimeException, so these catches see all of
         * them, and a third failure propagates to the caller.
         */
        public static ServiceState findState(String service) throws Exception {
            
            List<String> lines;            
            try {
                lines = runCommand("cmd.exe", "/c", "sc", "queryex", "type=service", "state= all");
            }
            catch (RuntimeException ex) {
                
                // Try once more
                LOG.warning("Failed to run sc queryex, will try again with other spaces between arguments");
                try {
                    lines = runCommand("cmd.exe", "/c", "sc", "queryex", "type=service", "state=all");
                }
                catch (RuntimeException ex2) {
                    
                    // Try once more
                    LOG.warning("Failed to run sc queryex again, will try again with other spaces between arguments");
                    lines = runCommand("cmd.exe", "/c", "sc", "queryex", "type= service", "state= all");
                }
            }
            
            Map<String, ServiceState> servicesFound = new HashMap<>();
            String currentService = null;
            // A STATE line is stored under the most recent SERVICE_NAME. The 14 characters cut off
            // are exactly the SERVICE_NAME: prefix, and the map lookup compares names
            // case-sensitively.
            for (String line : lines) {
                if (line.startsWith("SERVICE_NAME: ")) {
                    String name = line.substring(14);
                    currentService = name;
                }
                if (line.trim().startsWith("STATE")) {
                    ServiceState state = ServiceState.parse(line);
                    servicesFound.put(currentService, state);
                }
            }
            return servicesFound.get(service);
        }

        /**
         * cmd is used only in error messages. A non-zero exit code throws with the stdout and
         * stderr text; the outer catch wraps that exception again, so callers receive it as the
         * cause.
         */
        public static List<String> runCommand(String... commands) throws Exception {
            String cmd = Arrays.stream(commands).collect(Collectors.joining(" "));
            try {
                ProcessBuilder builder = new ProcessBuilder(commands);
                Process process = builder.start();
                List<String> outputLines;
                try (BufferedReader processOutput = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    outputLines = processOutput.lines().collect(Collectors.toList());
                }
                String errorMessage = outputLines.stream().collect(Collectors.joining(" "));
                try (BufferedReader processErrors = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    errorMessage += processErrors.lines().collect(Collectors.joining("\n"));
                }
                if (process.waitFor() != 0) {
                    throw new RuntimeException("Failed to run command '" + cmd + "': " + errorMessage);
                }
                return outputLines;
            } catch (Exception ex) {
                throw new RuntimeException("Failed to run command '" + cmd + "'", ex);
            }
        }
    }

    private static class WindowsService implements I2c8Service {

        private final ServiceState state;

        public WindowsService(ServiceState state) {
            this.state = state;
        }

        /**
         * Runs sc directly, without cmd.exe, then polls once per second with no time limit until
         * the service is reported STOPPED or is no longer listed.
         */
        @Override
        public void stop() throws Exception {
            WindowsServiceFinder.runCommand("sc", "stop", WindowsServiceFinder.SERVICE_NAME);
            ServiceState current;
            while((current = WindowsServiceFinder.findState(WindowsServiceFinder.SERVICE_NAME)) != null
                    && current != ServiceState.STOPPED) {
                Thread.sleep(1000);
            }
        }

        @Override
        public void start() throws Exception {
            WindowsServiceFinder.runCommand("sc", "start", WindowsServiceFinder.SERVICE_NAME);
            ServiceState current;
            while((current = WindowsServiceFinder.findState(WindowsServiceFinder.SERVICE_NAME)) != ServiceState.RUNNING) {
                if (current == null || current == ServiceState.STOPPED) {
                    throw new IllegalStateException("Service " + WindowsServiceFinder.SERVICE_NAME
                            + " did not start, state: " + current);
                }
                Thread.sleep(1000);
            }
        }

        /**
         * Returns the state read when the service was found; start and stop do not refresh it.
         */
        @Override
        public ServiceState getState() {
            return state;
        }

    }

}
