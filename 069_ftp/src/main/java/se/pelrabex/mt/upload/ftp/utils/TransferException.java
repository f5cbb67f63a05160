/*
 * Defines the exception that transfer code throws: it carries a second, user-facing message beside
 * the usual message and cause. getLocalizedMessage joins that text with the cause's own localized
 * message, so the text a caller shows includes the lower-level reason.
 */
package se.pelrabex.mt.upload.ftp.utils;

import se.pelrabex.extensions.uploadservice.UploadException;

public class TransferException extends UploadException {

    private String localizedMessage = null;

    public TransferException(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }

    public TransferException(String message, String localizedMessage) {
        super(message);
        this.localizedMessage = localizedMessage;
    }

    public TransferException(String message, Throwable cause,
            String localizedMessage) {
        super(message, cause);
        this.localizedMessage = localizedMessage;
    }

    public TransferException(Throwable cause, String localizedMessage) {
        super(cause);
        this.localizedMessage = localizedMessage;
    }

    /**
     * Leaves localizedMessage null, so only the cause's localized message is reported.
     */
    public TransferException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getLocalizedMessage() {
        // Builds the result from up to two parts. For example, "Upload failed" with a cause whose
        // localized message is "timeout" gives "Upload failed\ntimeout". With neither part, the
        // result is an empty string, not null.
        StringBuilder sb = new StringBuilder();
        if (localizedMessage != null) {
            sb.append(localizedMessage).append("\n");
        }
        if (getCause() != null) {
            sb.append(getCause().getLocalizedMessage());
        }
        return sb.toString();

    }
}
