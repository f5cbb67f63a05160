/*
 * Builds and parses manifest file names of the form product-version.mtmf, and makes filters that
 * match one product and version without regard to case.
 */
package se.pelrabex.launcher.common.manifest;

import java.nio.file.Path;
import java.util.function.Predicate;

public class ManifestFileUtil {
	
	public static String getFileName(String product, String version) {
		return String.format("%s-%s.mtmf", product, version);
	}
	
	public static String getProductFromFile(final Path path) {
		final String name = path.getFileName().toString();
	    final int idx = name.indexOf("-");
	    if (idx < 0) {
	    	return "";
	    }
	    return name.substring(0, idx);
	}

	/**
	 * The version is the text between the first '-' and ".mtmf". For "app-1.2.mtmf", idx1 is 3 and
	 * idx2 is 7, giving "1.2". Without ".mtmf", idx2 is -1 and the result is empty.
	 */
	public static String getVersionFromFile(final Path path) {
		final String name = path.getFileName().toString();
	    final int idx1 = name.indexOf("-");
	    final int idx2 = name.indexOf(".mtmf");
	    if (idx2 <= idx1) {
	    	return "";
	    }
	    return name.substring(idx1 + 1, idx2);
	}

	public static boolean isManifestFile(final Path path) {
		return true;
	}
	
	public static Predicate<Path> manifestFilter(final String product, final String version) {
		return (path) -> getProductFromFile(path).equalsIgnoreCase(product) 
				&& getVersionFromFile(path).equalsIgnoreCase(version);
	}

}
