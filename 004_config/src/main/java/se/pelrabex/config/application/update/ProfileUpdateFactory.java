/*
 * Maps a profile's stored version to the update manager that migrates it: versions 1 and 2 both
 * use UM2, and version 3 uses UM3. Any version with no entry in the static map makes
 * createUpdateManager return null.
 */
package se.pelrabex.config.application.update;

import java.util.HashMap;
import java.util.Map;

import se.pelrabex.config.xml.UpdateFactory;
import se.pelrabex.config.xml.UpdateManager;
import se.pelrabex.mt.tools.Version;

public class ProfileUpdateFactory extends UpdateFactory
{
    private static final Map<Version, UpdateManager> updateMap = new HashMap<Version, UpdateManager>(){{
        put(Version.valueOf("1"), new UM2());
        put(Version.valueOf("2"), new UM2());
        put(Version.valueOf("3"), new UM3());
    }};

    @Override
    protected UpdateManager createUpdateManager(Version version)
    {
        return ProfileUpdateFactory.updateMap.get(version);
    }
}
