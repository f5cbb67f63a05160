/*
 * Checks, on Windows only, which processes listen on a set of ports and what command line a given
 * domain process was started with, then decides whether that command line points at a given domain
 * directory. inspect builds a PowerShell script and Base64-encodes it for execute. execute runs
 * the script with output redirected to a temporary file, waits for it, reads the file and hands
 * the text to parse, which turns the line records into a Snapshot. domainOwnership then classifies
 * a command line: windowsArguments splits it, and its instance-root option is compared with the
 * domain directory. Operations holds the file and process side effects and is passed into execute
 * as a parameter.
 */
package se.pelrabex.mt.server.installer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

final class WindowsPortInspector {
  private static final Logger LOG =
      Logger.getLogger(WindowsPortInspector.class.getName());

  /**
   * MATCH means the instance root is the same file as the domain directory. OTHER means the
   * process is not java/javaw, or its root is missing or different. UNKNOWN means the command line
   * is blank or unparseable, or the file comparison failed.
   */
  enum Ownership { MATCH, OTHER, UNKNOWN }

  /**
   * One listening socket: its local port and the process id that Windows reports as its owner.
   */
  record Listener(int port, long pid) {}

  /**
   * pid stays -1 and commandLine stays empty when no P record was produced, for example when
   * domainPid was not positive or the process had no command line.
   */
  record Snapshot(
      List<Listener> listeners, long pid, String commandLine,
      List<String> warnings) {
    Snapshot(List<Listener> listeners, long pid, String commandLine) {
      this(listeners, pid, commandLine, List.of());
    }
  }

  /**
   * A domainPid of zero or less makes the script skip the process lookup, so the Snapshot then
   * carries only listeners and warnings.
   */
  static Snapshot inspect(PayaraPorts ports, long domainPid)
      throws IOException {
    // os.name values such as "Windows 11" lowercase to a string starting with "windows"; any other
    // system fails before a file or process is created.
    if (!System.getProperty("os.name").toLowerCase(Locale.ROOT)
        .startsWith("windows")) {
      throw new IOException("Port availability must be checked by the installer running on Windows.");
    }
    // The joined numbers become a PowerShell array literal, so ports 8080 and 4848 give "$ports =
    // @(8080,4848)".
    String numbers =
        ports.values().stream().map(String::valueOf)
            .collect(Collectors.joining(","));
    // Output lines: L|port|pid for listeners, P|pid|base64 command line for
    // the domain process, W|base64 message for warnings, and a final OK.
    String script =
        "$ErrorActionPreference = 'Stop'; "
            + "$ProgressPreference = 'SilentlyContinue'; "
            + "[Console]::OutputEncoding = [System.Text.UTF8Encoding]::new($false); "
            + "$ports = @(" + numbers + "); "
            + "Get-NetTCPConnection -State Listen | Where-Object { $ports -contains $_.LocalPort } | ForEach-Object { 'L|' + $_.LocalPort + '|' + $_.OwningProcess }; "
            + "if (" + domainPid + " -gt 0) { "
            + "try { $p = Get-CimInstance Win32_Process -Filter 'ProcessId = "
            + domainPid + "'; "
            + "if ($null -ne $p -and $p.CommandLine) { 'P|' + $p.ProcessId + '|' + [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes($p.CommandLine)) } } catch { 'W|' + [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes('Could not inspect domain process details: ' + $_.Exception.Message)) } }; "
            + "'OK'";
    // The script sets $ErrorActionPreference to Stop, so an error ends it with a non-zero exit;
    // only the domain lookup is wrapped in try/catch and turns into a W record. -EncodedCommand
    // expects Base64 of UTF-16LE text, which also avoids quoting the script on the command line.
    String encoded = Base64.getEncoder()
        .encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
    // The executable is resolved from SystemRoot rather than found through PATH.
    return execute(powershellPath(System.getenv("SystemRoot")), encoded,
        new Operations());
  }

  /**
   * Path.of can throw an unchecked InvalidPathException for illegal characters, so that case is
   * rewrapped as IOException like the blank case.
   */
  static Path powershellPath(String systemRoot) throws IOException {
    if (systemRoot == null || systemRoot.isBlank()) {
      throw new IOException("Windows SystemRoot is unavailable.");
    }
    try {
      return Path.of(systemRoot, "System32", "WindowsPowerShell", "v1.0",
          "powershell.exe");
    } catch (RuntimeException ex) {
      throw new IOException("Could not resolve Windows PowerShell.", ex);
    }
  }

  static class Operations {
    Path createOutput() throws IOException {
      return Files.createTempFile("installer-port-check-", ".txt");
    }

    Process start(List<String> command, Path output) throws IOException {
      // Merging stderr into the file puts PowerShell error text into the result, and that text is
      // shown in the non-zero-exit message. Writing to a file rather than a pipe means the child
      // cannot block on an unread buffer while waitFor runs.
      return new ProcessBuilder(command).redirectErrorStream(true)
          .redirectOutput(output.toFile()).start();
    }

    String read(Path output) throws IOException {
      // Leading and trailing line breaks are stripped, so the final "OK" is not followed by an
      // empty line.
      return Files.readString(output, StandardCharsets.UTF_8).strip();
    }

    void delete(Path output) throws IOException {
      Files.deleteIfExists(output);
    }
  }

  /**
   * The steps run in order: create the file, start the process, wait up to 20 seconds, read the
   * file, check the exit code, parse. Whatever happens, the finally block kills a still-running
   * process and deletes the file.
   */
  static Snapshot execute(Path powershell, String encoded,
      Operations operations) throws IOException {
    Path output = null;
    Process process = null;
    try {
      PortValidation.checkInterrupted();
      output = operations.createOutput();
      process =
          operations.start(List.of(powershell.toString(), "-NoLogo",
          "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded), output);
      // After a timeout the process is still alive; the finally block kills it.
      if (!process.waitFor(20, TimeUnit.SECONDS)) {
        throw new IOException("Windows port inspection timed out.");
      }
      String result = operations.read(output);
      if (process.exitValue() != 0) {
        throw new IOException("Windows could not inspect port ownership: "
            + result);
      }
      return parse(result);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Port inspection was interrupted.");
    } catch (RuntimeException ex) {
      throw new IOException("Could not execute Windows port inspection: "
          + ex.getMessage(), ex);
    } finally {
      try {
        // The process is only alive here after a timeout or an exception; a normal exit skips the
        // kill.
        if (process != null && process.isAlive()) {
          process.destroyForcibly();
          process.waitFor(5, TimeUnit.SECONDS);
        }
      } catch (InterruptedException ex) {
        // An interrupt during the kill wait is recorded again, and the temporary file is still
        // deleted below.
        Thread.currentThread().interrupt();
      } catch (RuntimeException ex) {
        LOG.log(Level.WARNING, "Could not terminate the port inspection process",
            ex);
      }
      if (output != null) {
        try {
          // A delete failure is only logged, so it cannot replace the returned Snapshot or the
          // exception already thrown.
          operations.delete(output);
        } catch (IOException | RuntimeException ex) {
          LOG.log(Level.WARNING,
              "Could not delete the port inspection temporary file", ex);
        }
      }
    }
  }

  /**
   * Records may come in any order, but an OK line must appear somewhere. Empty output splits into
   * one empty string and fails as unexpected output. Every number or Base64 error is an
   * IllegalArgumentException, so the single catch reports it as IOException.
   */
  static Snapshot parse(String output) throws IOException {
    List<Listener> listeners = new ArrayList<>();
    List<String> warnings = new ArrayList<>();
    long pid = -1;
    String commandLine = "";
    boolean complete = false;
    try {
      // \R matches any line break, including the CRLF pairs that PowerShell writes.
      for (String line : output.strip().split("\\R")) {
        if (line.equals("OK")) {
          complete = true;
        } else if (line.startsWith("L|")) {
          // Limit -1 keeps trailing empty fields, so "L|80|" gives three fields and then fails in
          // parseLong instead of being miscounted.
          String[] fields = line.split("\\|", -1);
          if (fields.length != 3) {
            throw new IllegalArgumentException("Invalid listener record");
          }
          int port = Integer.parseInt(fields[1]);
          long owner = Long.parseLong(fields[2]);
          // An owner of 0 is accepted; only negative ids are rejected.
          if (!PayaraPorts.valid(port) || owner < 0) {
            throw new IllegalArgumentException("Invalid listener port or process ID");
          }
          listeners.add(new Listener(port, owner));
        } else if (line.startsWith("W|")) {
          // The text after "W|" is decoded as Base64; an invalid payload throws
          // IllegalArgumentException.
          warnings.add(new String(Base64.getDecoder().decode(line.substring(2)),
              StandardCharsets.UTF_8));
        } else if (line.startsWith("P|")) {
          String[] fields = line.split("\\|", -1);
          if (fields.length != 3) {
            throw new IllegalArgumentException("Invalid process record");
          }
          // -1 marks that no P record has been seen, so a second record is rejected.
          if (pid != -1) {
            throw new IllegalArgumentException("Duplicate process record");
          }
          pid = Long.parseLong(fields[1]);
          // After this check a stored pid is always positive.
          if (pid <= 0) {
            throw new IllegalArgumentException("Invalid process ID");
          }
          commandLine =
              new String(Base64.getDecoder().decode(fields[2]),
              StandardCharsets.UTF_8);
        } else {
          throw new IllegalArgumentException("Unexpected Windows inspection output");
        }
      }
      if (!complete) {
        throw new IllegalArgumentException("Incomplete Windows inspection output");
      }
      // List.copyOf makes the Snapshot lists unmodifiable.
      return new Snapshot(List.copyOf(listeners), pid, commandLine,
          List.copyOf(warnings));
    } catch (IllegalArgumentException ex) {
      throw new IOException("Could not verify Windows port ownership: "
          + ex.getMessage(), ex);
    }
  }

  static boolean belongsToDomain(String commandLine, Path domainDir) {
    // UNKNOWN counts as not belonging.
    return domainOwnership(commandLine, domainDir) == Ownership.MATCH;
  }

  static Ownership domainOwnership(String commandLine, Path domainDir) {
    if (commandLine == null || commandLine.isBlank()) {
      return Ownership.UNKNOWN;
    }
    List<String> args = windowsArguments(commandLine);
    if (args.isEmpty()) {
      return Ownership.UNKNOWN;
    }
    // Backslashes are normalised and the text is lowercased, so "C:\Java\bin\JAVA.EXE" becomes
    // "c:/java/bin/java.exe" and matches "/java.exe".
    String executable = args.get(0).replace('\\', '/').toLowerCase(Locale.ROOT);
    if (!(executable.endsWith("/java.exe") || executable.endsWith("/javaw.exe")
        || executable.equals("java.exe") || executable.equals("javaw.exe"))) {
      return Ownership.OTHER;
    }
    String root = null;
    // Only JVM options before the main class or -jar are considered.
    for (int i = 1; i < args.size(); i++) {
      String arg = args.get(i);
      // A non-option stops the scan unless it is the value of a class or module path option. In
      // "java -cp a.jar -Dcom.sun.aas.instanceRoot=D Main", "a.jar" is skipped, the root D is
      // found, and the scan stops at Main.
      if (!arg.startsWith("-")) {
        if (i > 1 && List.of("-cp", "-classpath", "--class-path", "-p",
            "--module-path").contains(args.get(i - 1))) {
          continue;
        }
        break;
      }
      if (arg.equals("-jar")) {
        break;
      }
      if (arg.startsWith("-Dcom.sun.aas.instanceRoot=")) {
        // Later occurrences overwrite earlier ones, so the last instance-root option wins.
        root = arg.substring("-Dcom.sun.aas.instanceRoot=".length());
      }
    }
    // Path.of can throw for an illegal root, and isSameFile can throw when the files cannot be
    // accessed; both cases give UNKNOWN.
    try {
      if (root == null) {
        return Ownership.OTHER;
      }
      return Files.isSameFile(Path.of(root), domainDir) ? Ownership.MATCH
          : Ownership.OTHER;
    } catch (IOException | RuntimeException ex) {
      return Ownership.UNKNOWN;
    }
  }

  /**
   * Splits a command line following the Windows quoting rules for
   * backslashes and double quotes. Returns an empty list if a quote is left
   * open.
   */
  static List<String> windowsArguments(String commandLine) {
    List<String> result = new ArrayList<>();
    StringBuilder arg = new StringBuilder();
    boolean quoted = false;
    int i = 0;
    while (i < commandLine.length()) {
      char c = commandLine.charAt(i);
      // A run of backslashes matters only before a quote. 2n backslashes then a quote give n
      // backslashes and toggle quoting; 2n+1 give n backslashes and a literal quote. For example,
      // \\\" yields \". Elsewhere, as in C:\dir, the backslashes are kept as they are.
      if (c == '\\') {
        int start = i;
        while (i < commandLine.length() && commandLine.charAt(i) == '\\') {
          i++;
        }
        int count = i - start;
        if (i < commandLine.length() && commandLine.charAt(i) == '"') {
          arg.append("\\".repeat(count / 2));
          if (count % 2 == 0) {
            quoted = !quoted;
          } else {
            arg.append('"');
          }
          // Consumes the quote that followed the backslashes; i is already past the run, hence the
          // continue.
          i++;
        } else {
          arg.append("\\".repeat(count));
        }
        continue;
      }
      i++;
      // A plain quote only toggles quoting and is not copied into the argument.
      if (c == '"') {
        quoted = !quoted;
      } else if (Character.isWhitespace(c) && !quoted) {
        // Runs of unquoted whitespace create no empty arguments.
        if (!arg.isEmpty()) {
          result.add(arg.toString());
          arg.setLength(0);
        }
      } else {
        arg.append(c);
      }
    }
    if (quoted) {
      return List.of();
    }
    // Adds the final argument, which has no trailing whitespace to end it.
    if (!arg.isEmpty()) {
      result.add(arg.toString());
    }
    return result;
  }
}
