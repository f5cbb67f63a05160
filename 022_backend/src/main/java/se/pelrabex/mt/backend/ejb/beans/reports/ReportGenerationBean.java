/*
 * Builds a report file for a job in the background and records the outcome on the job row. The
 * caller gets control back at once. Generation marks the job PROCESSING, then collects the canvas,
 * model, language and optional logo through fetchData. It streams the exporter's output into a
 * scratch file named after the job and then records SUCCESS with the file path. A failure along
 * the way removes any partial file and marks the job FAILED. Each status change runs in its own
 * transaction in ReportJobStatusBean, so pollers see it while this bean, which runs outside any
 * transaction, is still working.
 */
package se.pelrabex.mt.backend.ejb.beans.reports;

import jakarta.ejb.Asynchronous;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.dto.MtbCanvasDto;
import se.pelrabex.mt.backend.dto.MtbModelDto;
import se.pelrabex.mt.backend.ejb.beans.CanvasBean;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.UserImageBean;
import se.pelrabex.mt.backend.ejb.beans.live.search.IndexingContext;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ReportJobEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.UserImageEntity;
import se.pelrabex.reportgenerator.api.DocumentExporter;
import se.pelrabex.reportgenerator.api.DocumentExporterFactory;
import se.pelrabex.reportgenerator.api.ExportFormat;
import se.pelrabex.reportgenerator.api.ReportProfile;
import se.pelrabex.reportgenerator.api.StyleProfile;
import se.pelrabex.reportgenerator.api.data.ReportData;
import se.pelrabex.reportgenerator.api.data.payloads.DefaultPayload;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ReportGenerationBean {

    @Inject
    private ReportJobStatusBean statusBean;

    @Inject
    private Logger logger;

    @Inject
    private CanvasBean canvasBean;

    @Inject
    private ModelBean modelBean;

    @Inject
    private UserImageBean userImageBean;

    @Inject
    private RepositoryBean repositoryBean;

    /**
     * Never throws to the caller: every exception ends in the outer catch, which logs it and tries
     * to set FAILED.
     */
    @Asynchronous
    public void generateReportAsync(
            String reportJobUuid,
            UUID languageUuid,
            ExportFormat format,
            ReportProfile<DefaultPayload> reportProfile,
            StyleProfile styleProfile,
            UUID repositoryUuid,
            UUID modelUuid,
            UUID imageUuid) {
        try {
            statusBean.updateStatusByUuid(reportJobUuid, ReportJobEntity.Status.PROCESSING);

            DocumentExporter<DefaultPayload> exporter = DocumentExporterFactory.getExporter(format, reportProfile, styleProfile);

            // Defaults to reports/scratch under the user's home directory unless the
            // report.storage.dir system property is set. The folder is created on first use.
            String storageDir = System.getProperty("report.storage.dir", System.getProperty("user.home") + "/reports/scratch");
            Path targetFolder = Paths.get(storageDir);

            if (!Files.exists(targetFolder)) {
                Files.createDirectories(targetFolder);
            }

            // Example: job "abc" with a format extension of "pdf" writes abc.pdf in the storage
            // folder. Opening it with default options truncates any earlier file of that name.
            Path reportFile = targetFolder.resolve(reportJobUuid + "." + format.getExtension());

            // Data is gathered before the file is opened, so a failed lookup leaves no file
            // behind.
            ReportData<DefaultPayload> data = fetchData(languageUuid, modelUuid, repositoryUuid, imageUuid);

            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(reportFile))) {
                exporter.export(data, out);
                out.flush();
            } catch (Exception e) {
                try {
                    Files.deleteIfExists(reportFile);
                } catch (IOException deleteEx) {
                    logger.log(Level.WARNING, "Failed to delete report file " + reportFile, deleteEx);
                }
                throw e;
            }

            // Reached only after try-with-resources has closed the stream, so the recorded file is
            // complete.
            statusBean.updateStatusSuccessByUuid(reportJobUuid, ReportJobEntity.Status.SUCCESS, reportFile.toString());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to generate report for job " + reportJobUuid, e);
            // If this update also fails, the job keeps whatever status it last had and the failure
            // is only logged.
            try {
                statusBean.updateStatusByUuid(reportJobUuid, ReportJobEntity.Status.FAILED);
            } catch (Exception statusEx) {
                logger.log(Level.SEVERE, "Could not set status to FAILED for job " + reportJobUuid, statusEx);
            }
        }
    }

    /**
     * Turns raw image bytes into a data URI. The mime type comes from comparing the first four
     * bytes with the signatures below, or from a "<svg" tag within the first 100 bytes read as
     * UTF-8. Anything else, including input shorter than four bytes, stays image/png.
     */
    private String imageByteToBase64(byte[] imageBytes) {

        String mimeType = "image/png";

        if (imageBytes.length >= 4) {
            if (imageBytes[0] == (byte) 0x89 && imageBytes[1] == (byte) 0x50
                    && imageBytes[2] == (byte) 0x4E
                    && imageBytes[3] == (byte) 0x47) {
                mimeType = "image/png";
            } else if (imageBytes[0] == (byte) 0xFF && imageBytes[1] == (byte) 0xD8
                    && imageBytes[2] == (byte) 0xFF
                    && (imageBytes[3] == (byte) 0xE0 || imageBytes[3] == (byte) 0xE1
                    || imageBytes[3] == (byte) 0xE2)) {
                mimeType = "image/jpeg"; // JPG / JFIF / EXIF
            } else if (imageBytes[0] == 'G' && imageBytes[1] == 'I'
                    && imageBytes[2] == 'F' && imageBytes[3] == '8') {
                mimeType = "image/gif";
            } else {
                String chunk = new String(imageBytes, 0, Math.min(imageBytes.length, 100),
                        StandardCharsets.UTF_8);
                if (chunk.contains("<svg")) {
                    mimeType = "image/svg+xml";
                }
            }
        }

        // Example: a 3-byte input skips every check and yields "data:image/png;base64," followed
        // by four Base64 characters.
        String base64Encoded = Base64.getEncoder().encodeToString(imageBytes);
        return "data:" + mimeType + ";base64," + base64Encoded;
    }

    private ReportData<DefaultPayload> fetchData(
            UUID languageUuid,
            UUID modelUuid,
            UUID repositoryUuid,
            UUID imageUuid) {
        // Started before any lookup and ended in finally, so the context is closed even when a
        // lookup throws.
        IndexingContext.startIndexing();

        try {
            MtbCanvasDto canvas = canvasBean.getCanvas(repositoryUuid, modelUuid);
            MtbModelDto model = modelBean.modelDtoFrom(modelBean.validateAndGetModel(modelUuid, repositoryUuid));
            // An unknown repository throws NoSuchElementException, which the async caller turns
            // into a FAILED job.
            RepositoryEntity repository = repositoryBean.getRepository(repositoryUuid).orElseThrow();

            String strLogo = null;
            // Without an image uuid the payload gets a null logo. With one, the image is looked up
            // under the repository's id.
            if (imageUuid != null) {
                UserImageEntity logo = userImageBean.getUserImageByUuid(repository.getId(), imageUuid);
                strLogo = imageByteToBase64(logo.getImageData());
            }

            DefaultPayload payload = new DefaultPayload(canvas, model, strLogo);

            LanguageEntity defaultLanguage = repository.getLanguageOrDefault(languageUuid);
            // The language's stored uuid string is parsed back into a UUID and its locale is
            // passed as text. Each call stamps the data with a fresh random id.
            ReportData.Language lang = new ReportData.Language(UUID.fromString(defaultLanguage.getUuid()), defaultLanguage.getLocale().toString());
            return new ReportData<>(
                    UUID.randomUUID(),
                    lang,
                    payload);

        } finally {
            IndexingContext.endIndexing();
        }
    }

}
