package se.pelrabex.extensions.publish;

import java.io.File;
import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Hooks called at points of a publication run.
 */
public interface PublishActions {

    /**
     * Called before the write steps run, with the directory the output is written to.
     */
    void beforeWriteSteps(File outputDirectory);

    /**
     * Called after a model is written, with the vertices of it that are included.
     */
    void afterWriteModel(MTCompleteModel model, Collection<MTCompleteVertex> included);

    /**
     * Called when the output is complete, before it is uploaded.
     */
    void beforeUpload(UploadProfile profile, File outputDirectory);

    void uploadFinished(boolean notifySubscribers);
}
