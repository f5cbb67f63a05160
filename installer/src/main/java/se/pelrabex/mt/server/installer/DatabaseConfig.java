package se.pelrabex.mt.server.installer;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Installer settings for the server database: where it is, how to log in, and whether the
 * installer found an older database to update. The create script is resolved at construction.
 */
public class DatabaseConfig
{
  /**
   * Supported database servers, with their JDBC driver, data source and default port.
   */
  public enum Provider
  {
    SQL_SERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver",
        "com.microsoft.sqlserver.jdbc.SQLServerDataSource", 1433);

    private final String driverName;
    private final String dataSourceName;
    private final int defaultPort;

    private Provider(String driverName, String dataSourceName, int defaultPort)
    {
      this.driverName = driverName;
      this.dataSourceName = dataSourceName;
      this.defaultPort = defaultPort;
    }

    public String getDriverName()
    {
      return driverName;
    }

    public String getDataSourceName()
    {
      return dataSourceName;
    }

    public int getDefaultPort()
    {
      return defaultPort;
    }
  }

  private final Path createDatabaseScriptPath;
  private Provider provider = Provider.SQL_SERVER;
  private String host = "localhost";
  private int port = Provider.SQL_SERVER.getDefaultPort();
  private String instance = "";
  private String database = "mt_server";
  private String user = "sa";
  private String password = "";
  private boolean windowsAuthentication = false;
  private boolean update = false;

  /**
   * The create script is sql/ followed by Installer.SQL_SCRIPT_NAME, under the working directory.
   */
  public DatabaseConfig()
  {
    this(Paths.get(""));
  }

  /**
   * Same layout, resolved under debugRoot.
   */
  public DatabaseConfig(Path debugRoot)
  {
    this.createDatabaseScriptPath = debugRoot.resolve("sql").resolve(Installer.SQL_SCRIPT_NAME);
  }

  public Provider getProvider()
  {
    return provider;
  }

  public void setProvider(Provider provider)
  {
    this.provider = provider;
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  /**
   * The named SQL Server instance; empty for the default instance.
   */
  public String getInstance()
  {
    return instance;
  }

  public void setInstance(String instance)
  {
    this.instance = instance;
  }

  public String getDatabase()
  {
    return database;
  }

  public void setDatabase(String database)
  {
    this.database = database;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  /**
   * With Windows authentication the driver logs in as the Windows account running the process,
   * and the user and password are not used.
   */
  public boolean isWindowsAuthentication()
  {
    return windowsAuthentication;
  }

  public void setWindowsAuthentication(boolean windowsAuthentication)
  {
    this.windowsAuthentication = windowsAuthentication;
  }

  /**
   * True when DatabaseInstaller found a database older than Installer.LATEST_DB_VERSION; the
   * server updates it when it is deployed.
   */
  public boolean isUpdate()
  {
    return update;
  }

  public void setUpdate(boolean update)
  {
    this.update = update;
  }

  public String getDriverName()
  {
    return provider.getDriverName();
  }

  public Path getCreateDatabaseScriptPath()
  {
    return createDatabaseScriptPath;
  }

  /**
   * For example "jdbc:sqlserver://localhost:1433;databaseName=mt_server;trustServerCertificate=true".
   * The instance name is added when one is set; the driver then still connects to the port.
   */
  public String getConnectionString()
  {
    StringBuilder sb = new StringBuilder("jdbc:sqlserver://");
    sb.append(host).append(':').append(port);
    if (instance != null && !instance.isBlank())
    {
      sb.append(";instanceName=").append(instance.trim());
    }
    sb.append(";databaseName=").append(database);
    sb.append(";trustServerCertificate=true");
    if (windowsAuthentication)
    {
      sb.append(";integratedSecurity=true");
    }
    return sb.toString();
  }
}
