// Sample of the server installer's Installer for the version tools; its package keeps it apart
// from the real class when the whole tree is compiled.
package se.pelrabex.versionbumper.samples.installer;

public class Installer {
	public static final String APPROVE_VERSION = "approve-backend-2025.4.0";
	public static final String MT_SERVER_VERSION = "2025.4-u2";

	public static final String LIVE_VERSION = "2025.4.3";

	public static final String MT_BACKEND_VERSION = "2025.4-u1";

	public static final String SQL_SCRIPT_NAME = "mt_mssql_" + "2025.4" + ".sql";

	public static final int LATEST_DB_VERSION = 85;

	public static final int FIRST_OK_DB_VERSION = 40;
}
