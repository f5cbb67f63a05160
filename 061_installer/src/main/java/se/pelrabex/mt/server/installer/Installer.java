/*
 * Constants shared across the installer: version labels of the deployed parts, the SQL script
 * name, the accepted range of database versions and the server root directory.
 */
package se.pelrabex.mt.server.installer;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Installer {
	public static final String APPROVE_VERSION = "approve-backend-2026.1.0";
	public static final String MT_SERVER_VERSION = "2026.1-u3";

	public static final String LIVE_VERSION = "2026.1.10";

	public static final String MT_BACKEND_VERSION = "2026.1-u4"; 

	public static final String SQL_SCRIPT_NAME = "mt_mssql_" + "2026.1" + ".sql";

	/**
	 * DatabaseInstaller.run updates any database below this version and rejects one above it.
	 */
	public static final int LATEST_DB_VERSION = 86;

	/**
	 * Older databases must be upgraded by hand before run accepts them.
	 */
	public static final int FIRST_OK_DB_VERSION = 40;

	public static final Path PAYARA_ROOT = Paths.get("payara6");

}
