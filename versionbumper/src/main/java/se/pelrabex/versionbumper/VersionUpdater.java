package se.pelrabex.versionbumper;

import se.pelrabex.versionbumper.api.UpdatedFiles;

/**
 * A project's version update. The implementing class is named UpdateVersion and has a public
 * constructor taking the version properties and a VersionUpdaterLogger; the VersionUpdaterRunner
 * creates it and writes the files it changed.
 */
public interface VersionUpdater {

    /**
     * Registers the changes of the project's files.
     *
     * @param updatedFiles the files of the project, to read and change.
     */
    void update(UpdatedFiles updatedFiles);
}
