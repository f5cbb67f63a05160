/*
 * Supplies UpdateFactory with, for each listed document version, the UpdateManager that rewrites a
 * document at that version into the next one.
 */
package se.pelrabex.config.repository.update;

import java.util.HashMap;
import java.util.Map;

import se.pelrabex.config.xml.UpdateFactory;
import se.pelrabex.config.xml.UpdateManager;
import se.pelrabex.mt.tools.Version;

public class ConfigUpdateFactory extends UpdateFactory
{
	/**
	 * "1" and "1.0" each get their own UM1 so that either spelling finds it. Each manager's
	 * execute returns the next key, so the entries chain from 1 up to 11.
	 */
	private static final Map<Version, UpdateManager> updateMap =
		new HashMap<Version, UpdateManager> () {{
		put(Version.valueOf("1"), new UM1());
		put(Version.valueOf("1.0"), new UM1());
		put(Version.valueOf("2"), new UM2());
		put(Version.valueOf("3"), new UM3());
		put(Version.valueOf("4"), new UM4());
		put(Version.valueOf("5"), new UM5());
		put(Version.valueOf("6"), new UM6());
		put(Version.valueOf("7"), new UM7());
		put(Version.valueOf("8"), new UM8());
		put(Version.valueOf("9"), new UM9());
		put(Version.valueOf("10"), new UM10());
		put(Version.valueOf("11"), new UM11());
	}};

	@Override
	protected UpdateManager createUpdateManager(Version version)
	{
		// A version that is not in the map gives null from HashMap.get. This includes 12, which
		// UM11 returns.
		return updateMap.get(version);
	}

}
