/*
 * Replaces the certificate of one server domain on a background SwingWorker and shows its progress
 * in a read-only text area. initLayout starts the worker, passing println as the progress sink and
 * done as the completion callback; done clears the working flag and calls fireChange. The worker
 * first stops a running system service or a running domain. It then sets the domain's master
 * password to the certificate password, copies the key and chain into keystore.p12 and the
 * certificate into cacerts.p12, and restarts what it stopped. Every server command goes through
 * asadmin, which runs the batch script under the install root and fails on a non-zero exit code.
 */
package se.pelrabex.mt.server.installer.ui.update;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import se.pelrabex.mt.server.installer.ConfigFactory;
import se.pelrabex.mt.server.installer.Installer;
import se.pelrabex.mt.server.installer.PayaraInstaller;
import se.pelrabex.mt.server.installer.ServiceFinder;
import se.pelrabex.mt.server.installer.ui.install.InstallView;
import se.pelrabex.mt.server.installer.ui.install.LogView;
import se.pelrabex.sslcertificatechecker.Keymaker;

public class UpdateCertificateView extends LogView {

    private final static Logger LOG = Logger.getLogger(UpdateCertificateView.class.getName());

    private final InstallView previousView;
    private final Path domainDir;
    private final Path certificateFile;
    private final String alias;
    private final char[] password;

    private final JTextArea textArea = new JTextArea();
    private final JScrollPane scrollPane = new JScrollPane(textArea);
    /**
     * Starts true because the worker starts during construction; only done() sets it false, on
     * success or failure alike.
     */
    private boolean working = true;
    private final Path asadmin;
    private final ConfigFactory cf;

    public UpdateCertificateView(InstallView previousView, Path domainDir, Path certificateFile,
            String alias, char[] password, ConfigFactory cf) {
        this.previousView = previousView;
        this.domainDir = domainDir;
        this.certificateFile = certificateFile;
        this.alias = alias;
        this.password = password;
        this.cf = cf;
        // asadmin.bat under the server directory of the ConfigFactory root; the worker runs this
        // path for every command.
        asadmin = cf.getRoot().resolve(Installer.PAYARA_ROOT).resolve("bin/asadmin.bat");
        initLayout();
    }

    private void initLayout() {
        removeAll();
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        // The work begins as soon as the view is built; println and done are invoked on the event
        // dispatch thread, because SwingWorker runs process and done there.
        new UpdateCertWorker(this::println, domainDir, certificateFile, alias, password, this::done, asadmin).execute();
    }

    private void println(String line) {
        // Rewrites the whole text to append one line, then scrolls to the bottom so the newest
        // line stays visible.
        String current = textArea.getText();
        textArea.setText(current + line + "\n");
        scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
    }

    private void done() {
        working = false;
        fireChange();
    }

    @Override
    public String getTitle() {
        return "2c8 Server: Update certificate";
    }

    @Override
    public boolean isPreviousEnabled() {
        return true;
    }

    @Override
    public InstallView getPreviousView() {
        return previousView;
    }

    @Override
    public boolean isWorking() {
        return working;
    }

    /**
     * True only when a parsed status names exactly this domain and is marked running; another
     * running domain does not count, and a parse IOException propagates.
     */
    static boolean isDomainRunning(String output, String domainName) throws IOException {
        return PayaraInstaller.parseDomainStatuses(output).stream().
                anyMatch(status -> domainName.equals(status.domain) && status.running);
    }

    /**
     * specificDomainDir is the domain folder itself; asadmin receives its parent as --domaindir
     * and its file name as the domain name.
     */
    private static class UpdateCertWorker extends SwingWorker<Void, String> {

        private final Consumer<String> console;
        private final Path specificDomainDir;
        private final Path certificateFile;
        private final String alias;
        private final char[] password;
        private final Runnable completed;
        private final Path asadminPath;

        public UpdateCertWorker(Consumer<String> console, Path domainDir, Path certificateFile,
                String alias, char[] password, Runnable completed, Path asadminPath) {
            this.console = console;
            this.specificDomainDir = domainDir;
            this.certificateFile = certificateFile;
            this.alias = alias;
            this.password = password;
            this.completed = completed;
            this.asadminPath = asadminPath;
        }

        @Override
        protected Void doInBackground() throws Exception {
            publish("Checking for existing service...");
            // These flags record what was stopped, so that only that is restarted at the end.
            boolean runAsService = false;
            boolean restartService = false;
            boolean restartDomain = false;
            ServiceFinder.I2c8Service service = ServiceFinder.newInstance().find2c8ServerService();
            if (service != null) {
                runAsService = true;
                // A stopped service is left stopped and is not started afterwards.
                if (service.getState() == ServiceFinder.ServiceState.STOPPED) {
                    publish("Found service that is not running.");
                } else {
                    publish("Found running service, will stop service...");
                    service.stop();
                    publish("Service stopped");
                    restartService = true;
                }

            }
            // Checked even after a service was stopped; if both were stopped, only the service is
            // restarted at the end.
            if (isSelectedDomainRunning()) {
                publish("Domain " + specificDomainDir.getFileName()
                        + " is running. Domain must be stopped before updating certificate.");
                publish("Shutting down domain...");
                shutDownDomain();
                restartDomain = true;
            } else {
                publish("No domain running");
            }
            // The master password is changed first, so both stores below are written with the
            // password it has just been set to.
            publish("Changing master password...");
            changeMasterPassword();
            publish("Writing new certificates to keystore...");
            writeNewCertificateKeystore();
            publish("Writing new certificates to cacerts...");
            writeNewCertificateCacerts();
            publish("Certificate has been updated.");
            // Any exception before this point leaves doInBackground, so nothing stopped earlier is
            // restarted and done() reports the failure.
            if (restartService) {
                publish("Restarting service...");
                service.start();
            } else if (restartDomain) {
                publish("Restarting domain...");
                startDomain();
            }
            return null;
        }

        private void writeNewCertificateCacerts() throws Exception {
            Path cacertFile = specificDomainDir.resolve("config/cacerts.p12");
            // Source and target use the same certificate password and the same alias.
            Keymaker.copyCertificate(certificateFile, password, alias, cacertFile, password, alias);
        }

        private void writeNewCertificateKeystore() throws Exception {
            Path targetKeyStore = specificDomainDir.resolve("config/keystore.p12");
            // Copies the key and chain into keystore.p12 under the fixed alias s1as, using the
            // certificate password for the source and for the target key and store.
            Keymaker.copyPrivateKeyAndCertChain(certificateFile, password, alias,
                    password, targetKeyStore, password, "s1as");
        }

        private void changeMasterPassword() throws IOException, InterruptedException {
            Path keystore = specificDomainDir.resolve("config/keystore.p12");
            // A missing write permission gives a clear message before asadmin runs;
            // Files.isWritable is also false when the file does not exist.
            if (!Files.isWritable(keystore)) {
                throw new IOException("This program does not have write permissions to "
                        + keystore.toAbsolutePath());
            }
            String domainDir = specificDomainDir.getParent().toAbsolutePath().toString();
            String domain = specificDomainDir.getFileName().toString();
            // asadmin reads both passwords from this temp file: the new one is the certificate
            // password and the old one a fixed value; the finally block deletes the file whether
            // or not the command succeeds.
            Path passwordFile = Files.createTempFile("asadmin", ".pwd");
            String content = "AS_ADMIN_NEWMASTERPASSWORD=" + new String(password);
            content += "\nAS_ADMIN_MASTERPASSWORD=changeit";
            Files.write(passwordFile, content.getBytes("UTF-8"), StandardOpenOption.WRITE);
            try {
                asadmin("change-master-password",
                        "--passwordfile", passwordFile.toString(),
                        "--savemasterpassword=true",
                        "--domaindir", domainDir,
                        domain);
            } finally {
                Files.delete(passwordFile);
            }
        }

        private boolean isSelectedDomainRunning() throws IOException, InterruptedException {
            String domainDir = specificDomainDir.getParent().toAbsolutePath().toString();
            // The --long listing is parsed by isDomainRunning and matched against this domain
            // folder's name.
            String result = asadmin("list-domains", "--long", "--domaindir", domainDir);
            return isDomainRunning(result, specificDomainDir.getFileName().toString());
        }

        private void startDomain() throws IOException, InterruptedException {
            String domainDir = specificDomainDir.getParent().toAbsolutePath().toString();
            String domain = specificDomainDir.getFileName().toString();
            asadmin("start-domain", "--domaindir", domainDir, domain);
        }

        private void shutDownDomain() throws IOException, InterruptedException {
            String domainDir = specificDomainDir.getParent().toAbsolutePath().toString();
            String domain = specificDomainDir.getFileName().toString();
            asadmin("stop-domain", "--domaindir", domainDir, domain);
        }

        /**
         * The command is the script path followed by the arguments; removing PATH and JAVA_HOME
         * keeps the child from inheriting the installer's values.
         */
        private String asadmin(String... commands) throws IOException, InterruptedException {
            List<String> parts = new ArrayList<>();
            parts.add(asadminPath.toAbsolutePath().toString());
            parts.addAll(Arrays.asList(commands));
            LOG.info("Running: " + parts.stream().collect(Collectors.joining(" ")));
            ProcessBuilder builder = new ProcessBuilder(parts);
            Map<String, String> env = builder.environment();
            env.remove("PATH");
            env.remove("JAVA_HOME");
            Process process = builder.start();
            String stdout;
            StringBuilder errors = new StringBuilder();
            // A second thread drains stderr so the child cannot block on a full error pipe while
            // stdout is read.
            Thread errorReader = new Thread(() -> {
                try (BufferedReader processErrors = new BufferedReader(new InputStreamReader(process.
                        getErrorStream()))) {
                    errors.append(processErrors.lines().collect(Collectors.joining("\n")));
                } catch (IOException ex) {
                    LOG.log(Level.WARNING, "Failed to read asadmin errors", ex);
                }
            });
            errorReader.start();
            try (BufferedReader processOutput = new BufferedReader(new InputStreamReader(process.
                    getInputStream()))) {
                // stderr is read on its own thread while stdout is read, and only then the exit
                // code is awaited.
                stdout = processOutput.lines().collect(Collectors.joining("\n"));
            }
            // Joining first ensures the reader thread has finished appending before errors is
            // read.
            errorReader.join();
            String stderr = errors.toString();
            if (process.waitFor() == 0) {
                return stdout;
            } else {
                // On failure the message carries both captured outputs, joined with no separator.
                throw new IOException("Asadmin command " + parts + " failed: " + stdout + stderr);
            }
        }

        @Override
        protected void process(List<String> chunks) {
            // Runs on the event dispatch thread with batches of published lines, each passed to
            // println in order.
            chunks.forEach(console);
        }

        @Override
        protected void done() {
            // get() rethrows a doInBackground failure wrapped in ExecutionException, whose message
            // includes the original exception's text.
            try {
                get();
                console.accept("Certificate updated");
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to update certificate", ex);
                console.accept("Failed to update certificate: " + ex.getMessage());
            } finally {
                // Running completed in finally makes the view leave the working state on success
                // and failure alike.
                completed.run();
            }
        }

    }
}
