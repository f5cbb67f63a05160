package se.pelrabex.extensions.publish.custom;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Runs custom publications described by a configuration archive.
 */
public interface CustomPublish {

    /**
     * Reads the configuration from the config.xml in the root of the given zip archive.
     */
    CustomPublishConfig readConfig(byte[] zipData) throws IOException, CustomPublishConfigException;

    CustomPublishConfigFactory createConfigFactory();

    /**
     * Runs the publication, telling subscribers about it if the upload profile says so.
     */
    default void run(CustomPublishConfig config,
            Collection<MTLanguage> languages,
            ProgressCallback progress,
            UploadProfile profile,
            BiFunction<Path, String, Boolean> removeExistingFilter,
            Map<String, String> transformParameters,
            MTColorScheme colorScheme,
            PublishResource... resources) throws CustomPublishException, IOException {
        run(config, languages, progress, profile, removeExistingFilter, transformParameters, colorScheme,
                profile.isNotifySubscribers(), resources);
    }

    /**
     * @param removeExistingFilter decides which files already at the target are removed
     * @param transformParameters parameters passed to the XSLT transformations
     */
    void run(CustomPublishConfig config,
            Collection<MTLanguage> languages,
            ProgressCallback progress,
            UploadProfile profile,
            BiFunction<Path, String, Boolean> removeExistingFilter,
            Map<String, String> transformParameters,
            MTColorScheme colorScheme,
            boolean notifySubscribers,
            PublishResource... resources) throws CustomPublishException, IOException;
}
