package se.pelrabex.mt.publish.report;

import se.pelrabex.extensions.publish.PublishService;

/**
 * The publish service for Word and PDF reports, as seen by the report profile editor.
 */
public interface PublishReportService extends PublishService {
}
