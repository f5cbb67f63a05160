package se.pelrabex.mt.server.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.sslcertificatechecker.Keymaker;

/**
 * Sets up the Payara domain with asadmin: creates the domain (or keeps an existing one), installs
 * the user's TLS certificate, adds the JDBC driver, pool and resource, the custom resources and
 * the mail session the server looks up, stores the 2c8 Live API key, deploys the WAR files and
 * optionally runs the domain as a Windows service. Passwords reach asadmin through a temporary
 * password file, never on the command line.
 */
public class PayaraInstaller
{
  private static final Logger LOG = Logger.getLogger(PayaraInstaller.class.getName());

  /** The master password of a new domain; UpdateCertificateView assumes it too. */
  private static final String DEFAULT_MASTER_PASSWORD = "changeit";
  /** The alias of the server certificate in a Payara domain's keystore. */
  private static final String SERVER_CERTIFICATE_ALIAS = "s1as";
  private static final String POOL_NAME = "mt-server-pool";
  private static final String JDBC_RESOURCE = "jdbc/mt-server";
  private static final String DB_PASSWORD_ALIAS = "mt-server-db-password";
  private static final String MAIL_RESOURCE = "mail/workflow";
  private static final String CONFIG_ACCOUNTS_RESOURCE = "configAccounts";
  private static final String BACKEND_HOST_RESOURCE = "mtBackendHost";
  private static final String API_KEY_RESOURCE = "mtBackendApiKey";
  private static final String STRING_FACTORY = "org.glassfish.resources.custom.factory.PrimitivesAndStringFactory";

  private final PayaraConfig config;
  private final DatabaseConfig dbConfig;
  private final LogCallback log;
  private String masterPassword = DEFAULT_MASTER_PASSWORD;

  public PayaraInstaller(PayaraConfig config, DatabaseConfig dbConfig, LogCallback log)
  {
    this.config = config;
    this.dbConfig = dbConfig;
    this.log = log;
  }

  /**
   * One row of "asadmin list-domains --long".
   */
  public static final class DomainStatus
  {
    public final String domain;
    public final boolean running;

    public DomainStatus(String domain, boolean running)
    {
      this.domain = domain;
      this.running = running;
    }

    @Override
    public String toString()
    {
      return domain + (running ? " running" : " not running");
    }
  }

  /**
   * Reads the output of "asadmin list-domains", either the table of the --long form (columns
   * DOMAIN ... RUNNING ...) or the short lines "name running" and "name not running". Other lines,
   * such as "Command list-domains executed successfully.", are skipped.
   *
   * @throws IOException if a table row has fewer columns than its header.
   */
  public static List<DomainStatus> parseDomainStatuses(String output) throws IOException
  {
    List<DomainStatus> statuses = new ArrayList<>();
    int runningColumn = -1;
    for (String line : output.split("\\R"))
    {
      String trimmed = line.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("Command "))
      {
        continue;
      }
      String[] columns = trimmed.split("\\s+");
      if (columns[0].equals("DOMAIN"))
      {
        runningColumn = Arrays.asList(columns).indexOf("RUNNING");
        if (runningColumn < 0)
        {
          throw new IOException("No RUNNING column in: " + trimmed);
        }
      }
      else if (runningColumn >= 0)
      {
        if (columns.length <= runningColumn)
        {
          throw new IOException("Unexpected domain row: " + trimmed);
        }
        statuses.add(new DomainStatus(columns[0], Boolean.parseBoolean(columns[runningColumn])));
      }
      else if (trimmed.endsWith(" not running"))
      {
        statuses.add(new DomainStatus(columns[0], false));
      }
      else if (trimmed.endsWith(" running"))
      {
        statuses.add(new DomainStatus(columns[0], true));
      }
    }
    return statuses;
  }

  /**
   * Runs all steps. A failing step throws and the later steps are skipped.
   */
  public void install() throws Exception
  {
    Path passwordFile = Files.createTempFile("asadmin", ".pwd");
    try
    {
      writePasswordFile(passwordFile, null);
      if (Files.exists(config.getDomainDir()))
      {
        log.write("\nDomain " + config.getDomainName() + " exists in " + config.getRootDomainsDir() + ", keeping it.");
        if (isDomainRunning())
        {
          log.write("Stopping domain...");
          asadmin("stop-domain", "--domaindir", domainsDir(), config.getDomainName());
        }
      }
      else
      {
        createDomain(passwordFile);
      }
      if (config.isSSLCertificate())
      {
        installCertificate(passwordFile);
      }
      copyDriver();

      log.write("\nStarting domain...");
      asadmin("start-domain", "--domaindir", domainsDir(), config.getDomainName());

      configureTls(passwordFile);
      createJdbcResources(passwordFile);
      createConfigAccounts(passwordFile);
      createMailResource(passwordFile);
      createApiKey(passwordFile);
      deploy(passwordFile);

      if (config.isCreateService() && config.isWindows())
      {
        createService(passwordFile);
      }
      log.write("\nApplication server installed.");
    }
    finally
    {
      Files.deleteIfExists(passwordFile);
    }
  }

  private void createDomain(Path passwordFile) throws IOException, InterruptedException
  {
    log.write("\nCreating domain " + config.getDomainName() + " in " + config.getRootDomainsDir());
    log.write("--------------------------");
    asadmin("create-domain",
        "--user", config.getAdminUser(),
        "--passwordfile", passwordFile.toString(),
        "--nopassword=" + config.getAdminPassword().isEmpty(),
        "--savemasterpassword=true",
        "--adminport", Integer.toString(config.getAdminPort()),
        "--instanceport", Integer.toString(config.getHTTPPort()),
        "--domainproperties", "http.ssl.port=" + config.getHTTPSPort(),
        "--domaindir", domainsDir(),
        config.getDomainName());
  }

  /**
   * Makes the certificate password the master password, as UpdateCertificateView does, and
   * copies the private key and chain into keystore.p12 and the certificate into cacerts.p12.
   */
  private void installCertificate(Path passwordFile) throws Exception
  {
    log.write("\nInstalling certificate " + config.getUserSuppliedKeystoreFile());
    char[] password = config.getUserSuppliedKeyStorePassword();
    String alias = config.getUserSuppliedKeyStoreAlias();
    Path source = config.getUserSuppliedKeystoreFile();

    writePasswordFile(passwordFile, new String(password));
    asadmin("change-master-password",
        "--passwordfile", passwordFile.toString(),
        "--savemasterpassword=true",
        "--domaindir", domainsDir(),
        config.getDomainName());
    masterPassword = new String(password);
    writePasswordFile(passwordFile, null);

    Path configDir = config.getDomainDir().resolve("config");
    Date validUntil = Keymaker.copyPrivateKeyAndCertChain(source, password, alias, password,
        configDir.resolve("keystore.p12"), password, SERVER_CERTIFICATE_ALIAS);
    Keymaker.copyCertificate(source, password, alias, configDir.resolve("cacerts.p12"), password, alias);
    config.setSSLCertificateValidUntil(validUntil);
    log.write("Certificate installed, valid until " + validUntil);
  }

  /**
   * Copies the jar of the installer's own JDBC driver into the domain's lib folder, where the
   * domain's common class loader finds it.
   */
  private void copyDriver() throws Exception
  {
    Path driverJar = Path.of(Class.forName(dbConfig.getDriverName())
        .getProtectionDomain().getCodeSource().getLocation().toURI());
    if (!Files.isRegularFile(driverJar))
    {
      throw new IOException("The JDBC driver is not in a jar: " + driverJar);
    }
    Path lib = config.getDomainDir().resolve("lib");
    Files.createDirectories(lib);
    Files.copy(driverJar, lib.resolve(driverJar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    log.write("Copied JDBC driver " + driverJar.getFileName() + " to " + lib);
  }

  private void configureTls(Path passwordFile) throws IOException, InterruptedException
  {
    log.write("\nConfiguring TLS on HTTPS port " + config.getHTTPSPort());
    remote(passwordFile, "set", PayaraTlsPolicy.tls12Assignment());
    remote(passwordFile, "set", PayaraTlsPolicy.tls13Assignment());
    remote(passwordFile, "set", PayaraTlsPolicy.cipherSuitesAssignment());
  }

  /**
   * Creates the pool and jdbc/mt-server, replacing earlier ones, and pings the database through
   * it. The database password is kept as a password alias in the domain.
   */
  private void createJdbcResources(Path passwordFile) throws IOException, InterruptedException
  {
    log.write("\nCreating JDBC resource " + JDBC_RESOURCE);
    if (lines(remote(passwordFile, "list-jdbc-connection-pools")).contains(POOL_NAME))
    {
      remote(passwordFile, "delete-jdbc-connection-pool", "--cascade=true", POOL_NAME);
    }

    Map<String, String> properties = new LinkedHashMap<>();
    properties.put("serverName", dbConfig.getHost());
    properties.put("portNumber", Integer.toString(dbConfig.getPort()));
    if (dbConfig.getInstance() != null && !dbConfig.getInstance().isBlank())
    {
      properties.put("instanceName", dbConfig.getInstance().trim());
    }
    properties.put("databaseName", dbConfig.getDatabase());
    properties.put("trustServerCertificate", "true");
    if (dbConfig.isWindowsAuthentication())
    {
      properties.put("integratedSecurity", "true");
    }
    else
    {
      properties.put("user", dbConfig.getUser());
      String verb = lines(remote(passwordFile, "list-password-aliases")).contains(DB_PASSWORD_ALIAS)
          ? "update-password-alias" : "create-password-alias";
      remote(passwordFile, verb, DB_PASSWORD_ALIAS);
    }

    remote(passwordFile, "create-jdbc-connection-pool",
        "--datasourceclassname", dbConfig.getProvider().getDataSourceName(),
        "--restype", "javax.sql.DataSource",
        "--property", toPropertyOption(properties),
        POOL_NAME);
    if (!dbConfig.isWindowsAuthentication())
    {
      remote(passwordFile, "set", "resources.jdbc-connection-pool." + POOL_NAME
          + ".property.password=${ALIAS=" + DB_PASSWORD_ALIAS + "}");
    }
    remote(passwordFile, "create-jdbc-resource", "--connectionpoolid", POOL_NAME, JDBC_RESOURCE);
    remote(passwordFile, "ping-connection-pool", POOL_NAME);
  }

  /**
   * The accounts allowed to configure the server, comma separated, as BearerAuthenticationStore
   * reads them.
   */
  private void createConfigAccounts(Path passwordFile) throws IOException, InterruptedException
  {
    log.write("\nStoring configuration accounts");
    createStringResource(passwordFile, CONFIG_ACCOUNTS_RESOURCE, String.join(",", config.getConfigAccounts()), true);
  }

  /**
   * The server sends mail only when the mail session exists, so it is created only when mail is
   * enabled and removed otherwise.
   */
  private void createMailResource(Path passwordFile) throws IOException, InterruptedException
  {
    EmailConfig email = config.getEmailConfig();
    boolean exists = lines(remote(passwordFile, "list-javamail-resources")).contains(MAIL_RESOURCE);
    if (exists)
    {
      remote(passwordFile, "delete-javamail-resource", MAIL_RESOURCE);
    }
    if (!email.isEnabled())
    {
      log.write("\nOutgoing mail is disabled");
      return;
    }
    log.write("\nCreating mail session " + MAIL_RESOURCE);
    String user = email.getDefaultUser().isBlank() ? email.getDefaultSenderEmail() : email.getDefaultUser();
    remote(passwordFile, false, "create-javamail-resource",
        "--mailhost", email.getMailHost(),
        "--mailuser", user,
        "--fromaddress", email.getDefaultSenderEmail(),
        "--property", toPropertyOption(email.createProperties()),
        MAIL_RESOURCE);
  }

  /**
   * Replaces the "2c8 Live" API key in the database and gives the new key and the mt-backend
   * address to the domain.
   */
  private void createApiKey(Path passwordFile) throws Exception
  {
    log.write("\nCreating API key for 2c8 Live");
    ApiKey key = ApiKey.generate();
    try (DatabaseSession session = new DatabaseSession(dbConfig, log))
    {
      session.connect();
      ApiKeyStore.rotate(session.getConnection(), key);
    }
    config.setApiKey(key);
    createStringResource(passwordFile, BACKEND_HOST_RESOURCE, config.getBackendHost(), true);
    createStringResource(passwordFile, API_KEY_RESOURCE, key.plainTextApiKey(), false);
  }

  private void createStringResource(Path passwordFile, String name, String value, boolean logValue)
      throws IOException, InterruptedException
  {
    if (lines(remote(passwordFile, "list-custom-resources")).contains(name))
    {
      remote(passwordFile, "delete-custom-resource", name);
    }
    remote(passwordFile, logValue, "create-custom-resource",
        "--restype", "java.lang.String",
        "--factoryclass", STRING_FACTORY,
        "--property", toPropertyOption(Map.of("value", value)),
        name);
  }

  /**
   * Deploys each WAR under its name without the version, for example MTServer-WEB; WARs that are
   * not in the installation are skipped, except MTServer-WEB, which PayaraConfig requires.
   */
  private void deploy(Path passwordFile) throws IOException, InterruptedException
  {
    Map<String, Path> wars = new LinkedHashMap<>();
    wars.put("MTServer-WEB", config.getMTServerWarPath());
    wars.put("mt-backend", config.getMtBackendWarPath());
    wars.put("approve-backend", config.getApproveWarPath());
    wars.put("live-backend", config.getLiveWarPath());
    for (Map.Entry<String, Path> war : wars.entrySet())
    {
      if (!Files.exists(war.getValue()))
      {
        log.write("\n" + war.getValue() + " not found, " + war.getKey() + " is not deployed");
        continue;
      }
      log.write("\nDeploying " + war.getValue().getFileName());
      remote(passwordFile, "deploy", "--force=true",
          "--name", war.getKey(),
          "--contextroot", war.getKey(),
          war.getValue().toAbsolutePath().toString());
    }
  }

  /**
   * Creates the Windows service (unless it exists) and hands the running domain over to it.
   */
  private void createService(Path passwordFile) throws Exception
  {
    log.write("\nSetting up Windows service " + config.getServiceName());
    ServiceFinder.I2c8Service service = ServiceFinder.newInstance().find2c8ServerService();
    asadmin("stop-domain", "--domaindir", domainsDir(), config.getDomainName());
    if (service == null)
    {
      asadmin("create-service",
          "--name", config.getServiceName(),
          "--domaindir", domainsDir(),
          config.getDomainName());
      service = ServiceFinder.newInstance().find2c8ServerService();
      if (service == null)
      {
        throw new IOException("Service " + config.getServiceName() + " was not created");
      }
    }
    else
    {
      log.write("Service exists, keeping it");
    }
    log.write("Starting service...");
    service.start();
    log.write("Service started");
  }

  private boolean isDomainRunning() throws IOException, InterruptedException
  {
    String output = asadmin("list-domains", "--long", "--domaindir", domainsDir());
    return parseDomainStatuses(output).stream()
        .anyMatch(status -> config.getDomainName().equals(status.domain) && status.running);
  }

  /**
   * Writes the passwords that asadmin reads: the admin password, the current master password,
   * the new master password when one is given, and the database password for the alias.
   */
  private void writePasswordFile(Path passwordFile, String newMasterPassword) throws IOException
  {
    Properties passwords = new Properties();
    passwords.setProperty("AS_ADMIN_PASSWORD", config.getAdminPassword());
    passwords.setProperty("AS_ADMIN_MASTERPASSWORD", masterPassword);
    if (newMasterPassword != null)
    {
      passwords.setProperty("AS_ADMIN_NEWMASTERPASSWORD", newMasterPassword);
    }
    passwords.setProperty("AS_ADMIN_ALIASPASSWORD", dbConfig.getPassword() == null ? "" : dbConfig.getPassword());
    try (Writer writer = Files.newBufferedWriter(passwordFile, StandardCharsets.UTF_8))
    {
      passwords.store(writer, null);
    }
  }

  private String domainsDir()
  {
    return config.getRootDomainsDir().toAbsolutePath().toString();
  }

  /**
   * Runs a command against the running domain's admin port.
   */
  private String remote(Path passwordFile, String... command) throws IOException, InterruptedException
  {
    return remote(passwordFile, true, command);
  }

  private String remote(Path passwordFile, boolean logArguments, String... command)
      throws IOException, InterruptedException
  {
    List<String> parts = new ArrayList<>(List.of(
        "--user", config.getAdminUser(),
        "--passwordfile", passwordFile.toString(),
        "--port", Integer.toString(config.getAdminPort())));
    parts.addAll(Arrays.asList(command));
    return run(parts, logArguments ? String.join(" ", command) : command[0]);
  }

  private String asadmin(String... command) throws IOException, InterruptedException
  {
    return run(Arrays.asList(command), String.join(" ", command));
  }

  /**
   * Runs asadmin with PATH and JAVA_HOME removed from its environment, as UpdateCertificateView
   * does, and writes its output to the log.
   *
   * @return the output.
   * @throws IOException if asadmin exits with an error.
   */
  private String run(List<String> arguments, String description) throws IOException, InterruptedException
  {
    List<String> parts = new ArrayList<>();
    parts.add(config.getAsadminPath().toAbsolutePath().toString());
    parts.addAll(arguments);
    LOG.info("Running: asadmin " + description);
    ProcessBuilder builder = new ProcessBuilder(parts);
    builder.redirectErrorStream(true);
    Map<String, String> env = builder.environment();
    env.remove("PATH");
    env.remove("JAVA_HOME");
    Process process = builder.start();
    List<String> output = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
    {
      String line;
      while ((line = reader.readLine()) != null)
      {
        output.add(line);
        log.write(line);
      }
    }
    String text = output.stream().collect(Collectors.joining("\n"));
    if (process.waitFor() != 0)
    {
      throw new IOException("asadmin " + description + " failed: " + text);
    }
    return text;
  }

  private static List<String> lines(String output)
  {
    return output.lines().map(String::trim).collect(Collectors.toList());
  }

  /**
   * Joins name=value pairs with ':' as asadmin's --property option takes them, escaping '\', ':'
   * and '=' in names and values.
   */
  private static String toPropertyOption(Map<String, String> properties)
  {
    return properties.entrySet().stream()
        .map(e -> escape(e.getKey()) + "=" + escape(e.getValue()))
        .collect(Collectors.joining(":"));
  }

  private static String escape(String s)
  {
    return s.replace("\\", "\\\\").replace(":", "\\:").replace("=", "\\=");
  }
}
