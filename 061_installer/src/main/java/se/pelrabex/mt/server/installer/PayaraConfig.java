/*
 * Holds the settings the installer collects for a Payara server: install and WAR paths, admin
 * account, ports, optional user keystore, config accounts, email settings and API key. The
 * constructors fix every path and fail fast through validatePaths. Everything else is mutable
 * state behind getters and setters. Port setters check the range through PayaraPorts.valid, and
 * the admin user name is checked for whitespace. Domain and service paths are derived from
 * rootDomainsDir, which must be set before they are asked for.
 */
package se.pelrabex.mt.server.installer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayaraConfig
{
  private final static Logger LOG = Logger.getLogger(PayaraConfig.class.getName());

  private static final String DOMAIN_NAME = "2c8";
  private static final String SERVICE_NAME = DOMAIN_NAME;
  private final Path payaraPath;
  private final Path mtServerWarPath;
  private final Path approveWarPath;
  private final Path liveWarPath;
  private final Path mtBackendWarPath;
  private final Path asAdminPath;
  private boolean createService = true;
  private String adminUser = "admin";
  private String adminPassword = "";
  /**
   * These defaults stay until a setter or PayaraPorts.applyTo replaces them. They are distinct
   * from each other, which PayaraPorts.from requires.
   */
  private Integer adminPort = 4848;
  private Integer httpPort = 8080;
  private Integer httpsPort = 8181;
  private boolean sllCertificate = false;
  private Path sslKeystoreFile = null;
  private char[] sslKeystorePassword = null;
  private String sslKeystoreAlias = null;
  private Date sslCertificateValidUntil = null;
  /**
   * Null until setRootDomainsDir is called. Before then, getDomainDir and getServicePath throw
   * NullPointerException.
   */
  private Path rootDomainsDir;
  /**
   * The field is final, so setConfigAccounts replaces the contents rather than the set, and any
   * set returned by getConfigAccounts stays live.
   */
  private final Set<String> configAccounts = new HashSet<>();
  private EmailConfig emailConfig = new EmailConfig();
  private ApiKey apiKey;

    /**
     * The WAR paths are relative, so they resolve against the process working directory's deploy
     * folder. asadmin.bat is taken from payaraPath's bin folder.
     */
    public PayaraConfig()
  {
    this.payaraPath = Installer.PAYARA_ROOT;
    this.mtServerWarPath = Paths.get(String.format("deploy/MTServer-WEB-%s.war", "2026.1-u3"));
    this.approveWarPath = Paths.get(String.format("deploy/%s.war", "approve-backend-2026.1.0"));
    this.liveWarPath = Paths.get(String.format("deploy/live-backend-%s.war", "2026.1.10"));
    this.mtBackendWarPath = Paths.get(String.format("deploy/mt-backend-%s.war", "2026.1-u4"));
    this.asAdminPath = this.payaraPath.resolve("bin/asadmin.bat");

    validatePaths();
  }

  /**
   * Uses the same layout as the default constructor, but every path, PAYARA_ROOT included, is
   * resolved under debugRoot. If PAYARA_ROOT is absolute, resolve returns it unchanged.
   */
  public PayaraConfig(Path debugRoot)
  {
    this.payaraPath = debugRoot.resolve(Installer.PAYARA_ROOT);
    this.mtServerWarPath = debugRoot.resolve(String.format("deploy/MTServer-WEB-%s.war", "2026.1-u3"));
    this.approveWarPath = debugRoot.resolve(String.format("deploy/%s.war", "approve-backend-2026.1.0"));
    this.liveWarPath = debugRoot.resolve(String.format("deploy/live-backend-%s.war", "2026.1.10"));
    this.mtBackendWarPath = debugRoot.resolve(String.format("deploy/mt-backend-%s.war", "2026.1-u4"));
    this.asAdminPath = this.payaraPath.resolve("bin/asadmin.bat");

    validatePaths();
  }

  /**
   * Checks only payaraPath (it must exist and be a directory), the MTServer WAR and asadmin. The
   * approve, live and mt-backend WARs are not checked. The first failure throws a RuntimeException
   * naming the path.
   */
  public void validatePaths()
  {
    if (!Files.exists(this.payaraPath))
    {
      throw new RuntimeException("payaraPath does not exist: " + payaraPath);
    }
    if (!Files.isDirectory(this.payaraPath))
    {
      throw new RuntimeException("payaraPath is not directory: " + payaraPath);
    }
    if (!Files.exists(this.mtServerWarPath))
    {
      throw new RuntimeException("warPath does not exist: " + mtServerWarPath);
    }
    if (!Files.exists(this.asAdminPath))
    {
      throw new RuntimeException("asAdminPath does not exist: " + asAdminPath);
    }
  }

  public ApiKey getApiKey()
  {
    return apiKey;
  }

  public void setApiKey(ApiKey apiKey)
  {
    this.apiKey = apiKey;
  }

  public Path getRootDomainsDir()
  {
    return rootDomainsDir;
  }

  public void setRootDomainsDir(Path domainDir)
  {
    this.rootDomainsDir = domainDir;
  }

  /**
   * Appends DOMAIN_NAME to rootDomainsDir. For example, a root of /opt/domains yields
   * /opt/domains/ followed by the domain name.
   */
  public Path getDomainDir()
  {
    return getRootDomainsDir().resolve(getDomainName());
  }

  public String getAdminUser()
  {
    return adminUser;
  }

  public String getAdminPassword()
  {
    return adminPassword;
  }

  public Integer getAdminPort()
  {
    return adminPort;
  }

  public Integer getHTTPPort()
  {
    return httpPort;
  }

  public Integer getHTTPSPort()
  {
    return httpsPort;
  }

  public String getDomainName()
  {
    return DOMAIN_NAME;
  }

  public boolean isCreateService()
  {
    return createService;
  }

  public String getServiceName()
  {
    return SERVICE_NAME;
  }

  public boolean isSSLCertificate()
  {
    return sllCertificate;
  }

  public void setSSLCertificate(boolean use)
  {
    this.sllCertificate = use;
  }

  /**
   * Returns the stored array itself, so a caller that clears it also changes this config.
   */
  public char[] getUserSuppliedKeyStorePassword()
  {
    return this.sslKeystorePassword;
  }

  public void setUserSuppliedKeyStorePassword(char[] passwd)
  {
    this.sslKeystorePassword = passwd;
  }

  public void setUserSuppliedKeystoreFile(Path path)
  {
    this.sslKeystoreFile = path;
  }

  public Path getUserSuppliedKeystoreFile()
  {
    return this.sslKeystoreFile;
  }

  public String getUserSuppliedKeyStoreAlias()
  {
    return this.sslKeystoreAlias;
  }

  public void setUserSuppliedKeyStoreAlias(String alias)
  {
    this.sslKeystoreAlias = alias;
  }

  public Date getSSLCertificateValidUntil()
  {
    return sslCertificateValidUntil;
  }

  public void setSSLCertificateValidUntil(Date date)
  {
    this.sslCertificateValidUntil = date;
  }

  public void setAdminUser(String username) throws IOException
  {
    // A null name throws NullPointerException at isEmpty. A name such as "my admin" fails the
    // whitespace check.
    if (username.isEmpty() || hasWhitespace(username))
    {
      throw new IllegalArgumentException("Invalid user name: " + username);
    }
    this.adminUser = username;
  }

  public void setAdminPassword(String password) throws IOException
  {
    this.adminPassword = password;
  }

  public void setAdminPort(int port) throws IOException
  {
    // Only the range 1 to 65535 is checked here. Distinct ports are enforced by the PayaraPorts
    // constructor.
    if (!PayaraPorts.valid(port))
    {
      throw new IllegalArgumentException("Admin port must be a valid port number, was: " + port);
    }
    this.adminPort = port;
  }

  public void setHTTPPort(int port) throws IOException
  {
    if (!PayaraPorts.valid(port))
    {
      throw new IllegalArgumentException("HTTP port must be a valid port number, was: " + port);
    }
    this.httpPort = port;
  }

  public void setHTTPSPort(int port) throws IOException
  {
    if (!PayaraPorts.valid(port))
    {
      throw new IllegalArgumentException("HTTPS port must be a valid port number, was: " + port);
    }
    this.httpsPort = port;
  }

  public Path getServicePath()
  {
    // The executable sits in the domain's bin folder, named SERVICE_NAME followed by Service.exe.
    return getDomainDir().resolve("bin/" + SERVICE_NAME + "Service.exe");
  }

  public Path getPayaraPath()
  {
    return payaraPath;
  }

  public Path getMTServerWarPath()
  {
    return mtServerWarPath;
  }

  public Path getApproveWarPath()
  {
    return approveWarPath;
  }

  public Path getLiveWarPath()
  {
    return liveWarPath;
  }

  public Path getMtBackendWarPath()
  {
    return mtBackendWarPath;
  }

  public Path getAsadminPath()
  {
    return asAdminPath;
  }

  public void setCreateService(boolean createService)
  {
    this.createService = createService;
  }

  public boolean hasWhitespace(String s)
  {
    Pattern pattern = Pattern.compile("\\s");
    Matcher matcher = pattern.matcher(s);
    // True if any single whitespace character appears anywhere, such as a tab or a trailing space.
    return matcher.find();
  }

  public boolean isEmpty(File directory)
  {
    final File[] files = directory.listFiles();
    // listFiles returns null for a missing path, a plain file or an I/O error, and each of these
    // counts as empty.
    return files == null || files.length == 0;
  }

  public boolean isWindows()
  {
    return System.getProperty("os.name").toLowerCase().contains("windows");
  }

  public Set<String> getConfigAccounts()
  {
    return configAccounts;
  }

  public void setConfigAccounts(Collection<String> accounts)
  {
    // Duplicates collapse because the target is a HashSet. A null argument throws at addAll after
    // the old accounts are already cleared.
    configAccounts.clear();
    configAccounts.addAll(accounts);
  }

  public EmailConfig getEmailConfig()
  {
    return emailConfig;
  }

  public void setEmailConfig(EmailConfig emailConfig)
  {
    this.emailConfig = emailConfig;
  }

  public String getBackendHost()
  {
    final var port = getHTTPPort();

    return port == 80 ? "http://localhost" : String.format("http://localhost:%d", port);
  }
}
