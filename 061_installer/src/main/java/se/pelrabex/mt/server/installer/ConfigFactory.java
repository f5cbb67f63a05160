package se.pelrabex.mt.server.installer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.server.installer.ui.FindRootDialog;

/**
 * Tiny class for hard-coding some paths for debugging.
 * For normal use the files will be found in the same directory as the installer itself.
 */
public class ConfigFactory {
	private final Logger LOG = Logger.getLogger(ConfigFactory.class.getName());

	/**
	 * Debug paths, only non-null if -root or -findRoot option is used.
	 */
	private Path debugRoot = null;

	/**
	 * Only the first argument is inspected. "-root" needs a path as the second argument and throws
	 * unless it is an existing directory. "-findRoot" asks for a directory in a dialog and exits
	 * the process if none is chosen. Anything else keeps the default configuration.
	 */
	public ConfigFactory(String[] args) {

		if (args.length > 0) {
			if (args[0].equals("-root")) {
				debugRoot = Paths.get(args[1]);

				LOG.log(Level.INFO, "===========================================\n"
						+ "Running in debug mode with installation path " + debugRoot + "\n"
						+ "===========================================");
				if (!Files.exists(debugRoot)) {
					throw new RuntimeException("Directory does not exist: " + debugRoot);
				}

				if (!Files.isDirectory(debugRoot)) {
					throw new RuntimeException("Is not a directory: " + debugRoot);
				}

			} else if (args[0].equals("-findRoot")) {
				debugRoot = FindRootDialog.selectDirectory();

				if (debugRoot == null) {
					System.exit(0);
				}

				if (!Files.exists(debugRoot)) {
					throw new RuntimeException("Could not find " + debugRoot);
				}
			}
		}
	}

	public DatabaseConfig createDatabaseConfig() {
		return (debugRoot != null ? new DatabaseConfig(debugRoot) : new DatabaseConfig());
	}

	public PayaraConfig createPayaraConfig() {
		return (debugRoot != null ? new PayaraConfig(debugRoot) : new PayaraConfig());
	}

	/**
	 * Without a debug root the empty path is returned, which resolves against the current working
	 * directory.
	 */
	public Path getRoot() {
		return (debugRoot != null ? debugRoot : Paths.get(""));
	}
}
