/*
 * Checks whether the requested ports can be used before a domain is configured, collecting
 * blocking errors and non-blocking warnings into an unmodifiable Result. validate first compares
 * the request with the ports already in domain.xml and reads the domain PID file. It then takes a
 * Windows listener snapshot through the Inspector. For each port it either judges the existing
 * listeners by ownership or tries a test bind through the Binder. A failing step usually becomes a
 * warning, but a thread interruption is raised as InterruptedIOException.
 */
package se.pelrabex.mt.server.installer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class PortValidation
{
    public record Result(List<String> errors, List<String> warnings)
    {
        public Result
        {
            // List.copyOf makes both lists unmodifiable and throws on null elements.
            errors = List.copyOf(errors);
            warnings = List.copyOf(warnings);
        }

        public boolean canProceed()
        {
            return errors.isEmpty();
        }
    }

    interface Inspector
    {
        WindowsPortInspector.Snapshot inspect(PayaraPorts ports, long pid) throws IOException;
    }

    interface Binder
    {
        void check(int port) throws IOException;
    }

    private final Inspector inspector;
    private final Binder binder;

    public PortValidation()
    {
        // Default wiring. The package-private constructor accepts other Inspector and Binder
        // implementations.
        this(WindowsPortInspector::inspect, PortValidation::checkBind);
    }

    PortValidation(Inspector inspector, Binder binder)
    {
        this.inspector = inspector;
        this.binder = binder;
    }

    public Result validate(Path domainDir, PayaraPorts requested) throws InterruptedIOException
    {
        checkInterrupted();
        var errors = new ArrayList<String>();
        var warnings = new ArrayList<String>();
        boolean absent = false;
        try
        {
            // Set before the read, so it is known even if the read fails. A missing domain means
            // any listener found later belongs to something else.
            absent = Files.notExists(domainDir);
            var existing = PayaraPorts.read(domainDir);
            // A mismatch is the only error returned before ports are inspected. For example, an
            // existing admin port of 4848 against a requested 4849.
            if (existing.isPresent() && !existing.get().equals(requested))
            {
                errors.add("The existing domain uses " + existing.get().description() +
                        ". Use these ports when configuring this domain.");
                return new Result(errors, warnings);
            }
        } catch (IOException | RuntimeException ex)
        {
            warn(warnings, "Could not read existing domain ports", ex);
        }

        // Stays -1 when the domain is absent or the PID file is missing or invalid, which leaves
        // ownership UNKNOWN.
        long pid = -1L;
        if (!absent)
        {
            try
            {
                pid = readPid(domainDir);
            } catch (IOException | RuntimeException ex)
            {
                warn(warnings, "Could not read the domain process ID", ex);
            }
        }

        WindowsPortInspector.Snapshot snapshot;
        try
        {
            snapshot = inspector.inspect(requested, pid);
        } catch (IOException | RuntimeException ex)
        {
            warn(warnings, "Could not inspect Windows ports", ex);
            // Without a snapshot, no per-port check runs, including the bind test.
            return new Result(errors, warnings);
        }
        checkInterrupted();
        warnings.addAll(snapshot.warnings());

        var ownership = WindowsPortInspector.Ownership.UNKNOWN;
        // Ownership is looked up only when the snapshot reports the same process as the PID file.
        if (pid > 0 && snapshot.pid() == pid)
        {
            ownership = WindowsPortInspector.domainOwnership(snapshot.commandLine(), domainDir);
        }

        String[] names = {"Admin", "HTTP", "HTTPS"};
        for (int i = 0; i < requested.values().size(); i++)
        {
            checkInterrupted();
            int port = requested.values().get(i);
            var listeners = snapshot.listeners().stream().filter(l -> l.port() == port).toList();
            if (!listeners.isEmpty())
            {
                long domainPid = pid;
                boolean otherOwner = ownership == WindowsPortInspector.Ownership.MATCH &&
                        listeners.stream().anyMatch(l -> l.pid() != domainPid);
                boolean verifiedForeignProcess = ownership == WindowsPortInspector.Ownership.OTHER &&
                        listeners.stream().anyMatch(l -> l.pid() == domainPid);
                // A port in use is an error in three cases: no domain exists yet, the domain's
                // process shares the port with another PID, or the PID file's process is shown to
                // be something else. With MATCH and only domain listeners, the port is accepted
                // without comment.
                if (absent || otherOwner || verifiedForeignProcess)
                {
                    errors.add(names[i] + " port " + port +
                            " is already in use. Choose another port or stop the application using it.");
                }
                else if (ownership != WindowsPortInspector.Ownership.MATCH)
                {
                    warnings.add("Could not verify the owner of " + names[i] + " port " + port +
                            ". Continuing without verifying this port.");
                }
                // Ports that already have listeners skip the bind test.
                continue;
            }
            try
            {
                // Only a BindException counts as a conflict. Other failures mean the check itself
                // could not run.
                binder.check(port);
            } catch (BindException ex)
            {
                errors.add(names[i] + " port " + port + " is unavailable: " + ex.getMessage());
            } catch (IOException | RuntimeException ex)
            {
                warn(warnings, "Could not check " + names[i] + " port " + port, ex);
            }
        }

        checkInterrupted();
        return new Result(errors, warnings);
    }

    static void warn(List<String> warnings, String context, Exception ex) throws InterruptedIOException
    {
        checkInterrupted();
        // Interruptions propagate instead of being recorded as warnings.
        if (ex instanceof InterruptedIOException interrupted) throw interrupted;
        warnings.add(context + ": " + ex.getMessage() + ". Continuing without this check.");
    }

    static void checkInterrupted() throws InterruptedIOException
    {
        if (Thread.currentThread().isInterrupted())
        {
            throw new InterruptedIOException("Port validation was interrupted.");
        }
    }

    private static long readPid(Path domainDir) throws IOException
    {
        Path file = domainDir.resolve("config").resolve("pid");
        if (Files.notExists(file))
        {
            return -1L;
        }
        try
        {
            // Trimming removes a trailing newline. Zero or negative values are rejected the same
            // way as non-numbers.
            long pid = Long.parseLong(Files.readString(file).trim());
            if (pid <= 0)
            {
                throw new NumberFormatException();
            }
            return pid;
        } catch (NumberFormatException ex)
        {
            throw new IOException("The domain PID file does not contain a valid process ID.", ex);
        }
    }

    static void checkBind(int port) throws IOException
    {
        try (var socket = new ServerSocket())
        {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
        }
        try (var socket = new ServerSocket())
        {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        }
    }
}
