package se.pelrabex.mt.activation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;

import se.pelrabex.mt.activation.impl.ActivationValidator;
import se.pelrabex.mt.activation.impl.Environment;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.slasclient.SLASClient;

/**
 * Reads product, version and conf dir from system properties; a missing 2c8.appdata.roaming makes
 * new File throw.
 */
public class ActivationContext {

	private static final Pattern ACTIVATION_FILE_PATTERN = Pattern.compile("^activation-(.*)\\.xml");

	private final ActivationValidator validator;
	private final String version;
	private final File confDir;
	private final List<String> defaultRootURL;
	private final String product;
	private File prevConfDir = null;

	public ActivationContext(Environment env, BundleContext ctx, List<String> defaultRootURL) {
		this.product = System.getProperty("2c8.product");
		this.version = System.getProperty("2c8.version");
		this.confDir = new File(System.getProperty("2c8.appdata.roaming"));
		this.validator = new ActivationValidator(env, ctx, product);
		this.defaultRootURL = defaultRootURL;
	}

	public void validate() throws ValidationException {
		validator.validate(version, confDir, new SLASClient(defaultRootURL));
	}

	public ActivationValidator getValidator() {
		return validator;
	}

	public String getVersion() {
		return version;
	}

	public File getConfDir() {
		return confDir;
	}

	public File getPrevConfDir() {
		// getPreviousConfDir never returns null, so the search runs once and its result is cached.
		return prevConfDir == null ? (prevConfDir = getPreviousConfDir(confDir)) : prevConfDir;
	}

	public List<String> getDefaultRootURL() {
		return defaultRootURL;
	}

	public String getProduct() {
		return product;
	}

	/**
	 * Search order: version-named siblings of the conf dir, then siblings of the 2c8.appdata.local
	 * dir, and finally ~/.2conciliate, which is returned whether or not it exists.
	 */
	private static File getPreviousConfDir(File currentConfDir) {
		File previousConfDir;

		// look for an earlier version with an activation next to the current conf dir
		previousConfDir = findPreviousConfDir(currentConfDir, currentConfDir.getParentFile());
		if (previousConfDir != null) {
			return previousConfDir;
		}

		// check for confs in old conf dir
		File oldConfDir = new File(System.getProperty("2c8.appdata.local"));
		previousConfDir = findPreviousConfDir(currentConfDir, oldConfDir.getParentFile());
		if (previousConfDir != null) {
			return previousConfDir;
		}

		// try to get an even older conf from the home directory
		return new File(System.getProperty("user.home"), ".2conciliate");
	}

	private static File findPreviousConfDir(final File currentConfDir, File rootDir) {
		List<File> previousDirectories = ActivationContext.findVersionDirectories(rootDir, Version.valueOf(currentConfDir.getName()));
		// Newest first, so the closest earlier version that holds an activation file wins.
		Collections.reverse(previousDirectories);

		for (File dir : previousDirectories) {
			for (File file : dir.listFiles()) {
				if (file.isFile()) {
					Matcher matcher = ACTIVATION_FILE_PATTERN.matcher(file.getName());
					if (matcher.find()) {
						return dir;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Finds all directories inside <i>base</i> that has a version number in its name that is less then
	 * <i>currentVersion</i> and returns them as a list
	 *
	 * @param base    The base directory to search under
	 * @param currentVersion The current version of this activation instance
	 * @return A list of all directories
	 */
	public static List<File> findVersionDirectories(File base, Version currentVersion) {

		List<File> result = new ArrayList<>();

		// listFiles returns null when base is not a readable directory, and the result is then
		// empty.
		File[] files = base.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					Version version = Version.valueOf(file.getName());
					if (version != null && version.compareTo(currentVersion) < 0) {
						result.add(file);
					}
				}
			}
		}

		// Ascending by version. valueOf is non-null here because the filter above only added
		// parsed names.
		result.sort((f1, f2) -> {
			Version v1 = Version.valueOf(f1.getName());
			Version v2 = Version.valueOf(f2.getName());
			return v1.compareTo(v2);
		});

		return result;
	}

}
