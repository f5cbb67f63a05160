/*
 * Describes each plugin release as major, minor and update numbers plus a separate data version,
 * picks the highest release as current, and derives a per-version scratch directory under the JVM
 * temp directory.
 */
package se.pelrabex.mt.infomodeling;

import java.io.File;

public enum PluginVersion {
	VERSION_1_0(1, 0, 0, 1);

	private int major, minor, update, dataVersion;

	/**
	 * Scans all constants and keeps the highest by major, then minor, then update. dataVersion
	 * plays no part, and an equal triple keeps the earlier constant. With only VERSION_1_0 defined
	 * it returns that constant.
	 */
	public static PluginVersion getCurrentVersion() {
		PluginVersion current = null;
		for (final PluginVersion version : PluginVersion.values()) {
			if (current == null)
				current = version;
			else if (version.getMajor() > current.getMajor())
				current = version;
			else if (version.getMajor() == current.getMajor())
				if (version.getMinor() > current.getMinor())
					current = version;
				else if (version.getMinor() == current.getMinor())
					if (version.getUpdate() > current.getUpdate())
						current = version;
		}

		return current;
	}

	PluginVersion(final int major, final int minor, final int update,
			final int dataVersion) {
		this.major = major;
		this.minor = minor;
		this.update = update;
		this.dataVersion = dataVersion;
	}

	public int getMajor() {
		return this.major;
	}

	public int getMinor() {
		return this.minor;
	}

	public int getUpdate() {
		return this.update;
	}

	public int getDataVersion() {
		return this.dataVersion;
	}

	public String getVersionName() {
		return this.major + "." + this.minor + "." + this.update;
	}

	public File getTempDirectory() {
		final File tmpRoot = new File(System.getProperty("java.io.tmpdir"));
		final File pluginTmpRoot = new File(tmpRoot, "info-modeling");
		final File tmpDir = new File(pluginTmpRoot, "version-"
				+ this.getVersionName());

		tmpDir.mkdirs();

		return tmpDir;
	}
}
