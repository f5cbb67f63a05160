/*
 * Sends workflow notification mails through a mail session and reports any mail failure back to
 * the user who started the event. handleMails builds one message per email descriptor with
 * createMinimumMail, adds BCC recipients, subject and HTML body, and sends it. Each failure is
 * sorted by exception type or message text into a MailError, and informUser delivers it to the
 * originator with the unreachable receivers attached. A flag ensures that at most one warning goes
 * out per call, however many descriptors fail.
 */
package se.pelrabex.mt.web.beans.store.event;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.persistence.EntityManager;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import se.pelrabex.mt.web.beans.store.ClientCall;

public class MailEventHandler {

    private enum BadSettings {

        INVALID_FROM_ADDRESS
    }

    /**
     * mailService must be a mail Session, since it is cast to one before use. The event itself is
     * never modified: when draft accepters are needed, a new event returned by setDraftAccepters
     * takes its place.
     */
    public static void handleMails(WorkflowEvent event, Object mailService,
            EntityManager em, ClientCall cc, String eventInitiatorFullName) {

        // Draft accepters are looked up in the database only when the event targets that role, so
        // other events skip the query.
        if (event.getRoles().contains(WorkflowRole.DRAFT_ACCEPTER)) {
            event = event.setDraftAccepters(findDraftAccepterUsers(em));
        }

        // The session property mail.iso2lang is handed to the event to build the descriptors, so
        // the text language follows mail configuration rather than the caller.
        Set<EmailDescriptor> eds = event.getEmailDescriptors(((Session) mailService).
                getProperty("mail.iso2lang"), em, eventInitiatorFullName);

        // Shared across all descriptors: once any failure has been reported, later failures in
        // this call are not reported, so the originator gets a single warning rather than one per
        // descriptor.
        boolean infoSent = false;

        /* One email is sent per email descriptor */
        for (EmailDescriptor ed : eds) {
            Session session = ((Session) mailService);
            // A null result means the sender address could not be built; that holds for every
            // descriptor, so the whole call ends instead of skipping one.
            MimeMessage message = createMinimumMail(session, event.originator, ed.getGuaranteedFailingReceivers(), cc);
            if (message == null) {
                // the sender settings are unusable; the user has already been informed
                return;
            }
            String host = session.getProperty("mail.host");

            InternetAddress[] receivers = ed.getReceiversArray();

            // With no receivers nothing is sent, but the unreachable receivers below are still
            // reported.
            if (receivers != null && receivers.length != 0) {

                try {
                    // BCC keeps each receiver from seeing the other addresses in the same
                    // notification.
                    message.setRecipients(Message.RecipientType.BCC, receivers);
                    message.setSubject(ed.subject, "utf-8");
                    // The body is sent as HTML, so line breaks become br tags; for example "a\nb"
                    // is sent as "a<br>b".
                    message.setContent(ed.body.replace("\n", "<br>"), "text/html; charset=utf-8");
                } catch (MessagingException ex) {
                    if (!infoSent) {
                        handleUnknownMessagingException(ex, ed.getGuaranteedFailingReceivers(), event.originator, cc);
                        infoSent = true;
                    }
                }

                try {
                    // Sending is still attempted after a failure in the block above, and a send
                    // failure is reported only if no warning has been sent yet.
                    Transport.send(message);
                } catch (SendFailedException ex) {
                    if (!infoSent) {
                        handleSendError(ex, event.originator, ed.getGuaranteedFailingReceivers(), cc);
                        infoSent = true;
                    }
                } catch (MessagingException ex) {
                    if (!infoSent) {
                        handleUnknownSendExceptions(ex, event.originator, host, ed.getGuaranteedFailingReceivers(), cc);
                        infoSent = true;
                    }
                }
            }

            // Runs whether or not sending worked, but a send error already reported takes
            // precedence over the list of bad addresses.
            if (!ed.getGuaranteedFailingReceivers().isEmpty() && !infoSent) {
                handleAddressFailures(ed.getGuaranteedFailingReceivers(), event.originator, cc);
                infoSent = true;
            }

        }

    }

    /**
     * Builds a message with sender, date and extra headers but no recipients or content. Returns
     * null only when an address cannot be formed. A failure while setting fields is reported, and
     * the partly built message is still returned.
     */
    private static MimeMessage createMinimumMail(Session mailService, String originator,
            Map<String, String> guaranteedFailing, ClientCall cc) {

        MimeMessage m = new MimeMessage(mailService);

        InternetAddress from;
        try {
            from = new InternetAddress("notify@workflow.example");
        } catch (AddressException ex) {
            Logger.getLogger(MailEventHandler.class.getName())
                    .log(Level.SEVERE, "The address 'notify@workflow.example' is not"
                            + " RFC822 compliant - should never happen", ex);
            return null;
        }

        InternetAddress sender;
        try {
            // The display name needs an encoding; if that fails, the plain mail.from address is
            // tried, and only a malformed address there aborts with a warning to the originator.
            sender = new InternetAddress(mailService.getProperty("mail.from"), "Model Review Notification");
        } catch (UnsupportedEncodingException ex) {
            try {
                sender = new InternetAddress(mailService.getProperty("mail.from"));
            } catch (AddressException addressEx) {
                handleBadFromAddress(originator, guaranteedFailing, cc);
                return null;
            }
        }
        try {
            // When mail.always.same.sender is true, the configured address is the From header.
            // Otherwise From is the fixed notification address and the configured address goes
            // into the Sender header. A missing property parses as false.
            boolean sameSender = Boolean.parseBoolean(mailService.getProperty("mail.always.same.sender"));

            if (sameSender) {
                m.setFrom(sender);
            } else {
                m.setFrom(from);
                m.setSender(sender);
            }
            m.setSentDate(new Date());

            Properties ps = mailService.getProperties();

            // Every other String-valued session property becomes a message header. Keys starting
            // with "mail." configure the session itself and are not copied.
            for (Map.Entry property : ps.entrySet()) {
                // Only String keys and values are copied; for example a property X-Priority=1
                // becomes the header X-Priority: 1.
                if (property.getKey() instanceof String && property.getValue() instanceof String) {
                    String key = (String) property.getKey();
                    String val = (String) property.getValue();

                    if (!(key.startsWith("mail.") || key.equals("mail.host") || key.equals("mail.smtp.class")
                            || key.equals("mail.store.protocol") || key.equals("mail.user")
                            || key.equals("mail.debug") || key.equals("mail.from")
                            || key.equals("mail.imap.class") || key.equals("mail.transport.protocol")
                            || key.equals("mail.always.same.sender"))) {
                        m.setHeader(key, val);
                    }
                }
            }
        } catch (MessagingException ex) {
            handleUnknownMessagingException(ex, guaranteedFailing, originator, cc);
        }

        return m;
    }

    /**
     * Maps each user_id to its global_id for every user whose privilege has bit 1 set. A later row
     * with the same user_id overwrites an earlier one.
     */
    private static Map<String, String> findDraftAccepterUsers(EntityManager em) {

        final List users = em.
                createNativeQuery("select user_id, global_id, privilege from users;").
                getResultList();

        Map<String, String> mailAddresses = new HashMap<>();

        for (int i = 0; i < users.size(); i++) {
            Object[] user = (Object[]) users.get(i);

            String username = (String) user[0];
            String email = (String) user[1];
            long priv = ((Number) user[2]).longValue();

            // Tests bit 1 (value 2): privilege 6 (binary 110) is included, privilege 5 (binary
            // 101) is not.
            if ((priv & (1 << 1)) != 0) {
                mailAddresses.put(username, email);
            }
        }

        return mailAddresses;
    }

    /**
     * Any exception while notifying is only logged, so a failed warning cannot break the sending
     * loop. The receivers that will not get the mail are added under the key "unsent".
     */
    private static void informUser(String username, MailError error, Map<String, String> unsentList,
            ClientCall cc) {
        try {
            Map<String, Object> msg = error.asMap();
            msg.put("unsent", unsentList);
            cc.informUser(username, ClientCall.Category.WARN, msg);
        } catch (Exception ex) {
            Logger.getLogger(MailEventHandler.class.getName()).log(Level.SEVERE,
                    "", ex);
        }
    }

    /**
     * Each error carries a type, a reason key and a hint. The hint names the mail settings to
     * check, separated by semicolons, or is empty when no setting applies.
     */
    private static enum MailError {
        HOST_NOT_FOUND_ERROR("settings", "host_not_found", "mail.host"),
        AUTHENTICATION_ERROR("settings", "authentication_failed", "mail.user;mail.smtp.password"),
        CONNECT_ERROR("settings", "port_or_process", "mail.smtp.port;mail.host"),
        SSL_CERTIFICATE_ERROR("settings", "ssl_certificate", "mail.smtp.ssl.trust"),
        OFFICE_365_SOCKET_CLOSED_ERROR("settings", "office365", "mail.smtp.auth"),
        UNKNOWN_MESSAGING_EXCEPTION_ON_SEND("unknown", "unknown_messaging_on_send", ""),
        AUTH_POSSIBLY_FALSE_ERROR("settings", "authentication_mismatch", "mail.smtp.auth"),
        START_TLS_POSSIBLY_FALSE_ERROR("settings", "tls", "mail.smtp.starttls.enable"),
        NOT_ALLOWED_TO_SEND_WITH_THAT_USER_ERROR("server", "sender_not_allowed_by_user", "mail.always.same.sender"),
        UNKOWN_SEND_FAILED_EXCEPTION_ERROR("send", "unknown_send_failed_exception", ""),
        BAD_RECIPIENT_ADDRES_ERROR("send", "bad_recipients", ""),
        INVALID_FROM_ADDRESS_ERROR("settings", "invalid_from_address", "mail.from"),
        UNKNOWN_API_ERROR("internal", "unknown_api_error", "");

        private final String type;
        private final String reason;
        private final String hint;

        private MailError(final String TYPE, final String REASON, final String HINT) {
            type = TYPE;
            reason = REASON;
            hint = HINT;
        }

        /**
         * A new mutable map is built on every call, so informUser can add its "unsent" entry
         * without touching shared state.
         */
        public Map<String, Object> asMap() {
            Map<String, Object> result = new HashMap<>();
            result.put("type", type);
            result.put("reason", reason);
            result.put("hint", hint);

            return result;
        }

        @Override
        public String toString() {
            return "type : " + type + ", reason : " + reason
                    + ", hint : " + hint;
        }
    }

    /**
     * Sorts a general send failure mostly by its nested exception, in the order written. An
     * authentication failure is recognised by the exception's own type. Anything unmatched becomes
     * UNKNOWN_MESSAGING_EXCEPTION_ON_SEND.
     */
    private static void handleUnknownSendExceptions(MessagingException ex,
            String originator, String host, Map<String, String> guaranteedFailing,
            ClientCall cc) {

        Logger.getLogger(MailEventHandler.class.getName()).log(Level.WARNING, "", ex);
        if (ex.getNextException() instanceof UnknownHostException) {
            informUser(originator, MailError.HOST_NOT_FOUND_ERROR, guaranteedFailing, cc);
        } else if (ex instanceof AuthenticationFailedException) {
            informUser(originator, MailError.AUTHENTICATION_ERROR, guaranteedFailing, cc);
        } else if (ex.getNextException() instanceof ConnectException) {
            informUser(originator, MailError.CONNECT_ERROR, guaranteedFailing, cc);
        } else if (ex.getNextException() instanceof SSLHandshakeException) {
            informUser(originator, MailError.SSL_CERTIFICATE_ERROR, guaranteedFailing, cc);
        } else if ((ex.getNextException() instanceof SocketException)
                && (host.equals("smtp.office365.com")
                || ex.getNextException().getMessage().contains("closed by remote host"))) {
            // Reached only for a nested SocketException, and only when the host matches that name
            // or the socket message says it was closed by the remote host.
            informUser(originator, MailError.OFFICE_365_SOCKET_CLOSED_ERROR, guaranteedFailing, cc);
        } else {
            informUser(originator, MailError.UNKNOWN_MESSAGING_EXCEPTION_ON_SEND, guaranteedFailing, cc);
        }
    }

    /**
     * Matches SMTP status codes in the exception text, in the order written. The nested
     * exception's 550 5.7.1 is checked first, and 5.7.60 comes before the general "5.7." match so
     * that it is not absorbed by the TLS case.
     */
    private static void handleSendError(SendFailedException ex, String originator,
            Map<String, String> guaranteedFailingReceivers,
            ClientCall cc) {

        Logger.getLogger(MailEventHandler.class.getName()).log(Level.WARNING, "", ex);
        if (ex.getNextException() != null && ex.getNextException().getMessage().contains("550 5.7.1")) {
            informUser(originator, MailError.AUTH_POSSIBLY_FALSE_ERROR, guaranteedFailingReceivers, cc);
        } else if (ex.getMessage().contains("530 5.5.1")) {
            informUser(originator, MailError.AUTH_POSSIBLY_FALSE_ERROR, guaranteedFailingReceivers, cc);
        } else if (ex.getMessage().contains("5.7.60")) {
            informUser(originator, MailError.NOT_ALLOWED_TO_SEND_WITH_THAT_USER_ERROR, guaranteedFailingReceivers, cc);
        }
        else if(ex.getMessage().contains("530 5.7.0") || ex.getMessage().contains("5.7.")) {
            // Any other 5.7. code lands here; for example a message containing 5.7.3 reports the
            // TLS hint.
            informUser(originator, MailError.START_TLS_POSSIBLY_FALSE_ERROR, guaranteedFailingReceivers, cc);
        } else {
            // Unmatched failures report a copy of the unreachable receivers.
            Map<String, String> unsent = new HashMap<>(guaranteedFailingReceivers);
            informUser(originator, MailError.UNKOWN_SEND_FAILED_EXCEPTION_ERROR, unsent, cc);
        }
    }

    /**
     * Logs the receivers that cannot be reached and sends them to the originator under the bad
     * recipients reason.
     */
    private static void handleAddressFailures(Map<String, String> guaranteedFailingReceivers,
            String originator, ClientCall cc) {
        Logger.getLogger(MailEventHandler.class.getName()).log(Level.WARNING,
                "Notifications cannot be sent to the users: {0}", guaranteedFailingReceivers);
        informUser(originator, MailError.BAD_RECIPIENT_ADDRES_ERROR, guaranteedFailingReceivers, cc);
    }

    /**
     * Used when neither form of the mail.from address can be built, so no message is created at
     * all.
     */
    private static void handleBadFromAddress(String originator, Map<String, String> guaranteedFailingReceivers,
            ClientCall cc) {
        Logger.getLogger(MailEventHandler.class.getName()).log(Level.WARNING,
                "Notifications couldn't be sent because from address is malformed.");
        informUser(originator, MailError.INVALID_FROM_ADDRESS_ERROR,
                guaranteedFailingReceivers, cc);
    }

    /**
     * Covers failures in building the message before sending, reported as an internal API error.
     */
    private static void handleUnknownMessagingException(MessagingException e,
            Map<String, String> guaranteedFailingReceivers,
            String originator, ClientCall cc) {
        Logger.getLogger(MailEventHandler.class.getName()).log(Level.SEVERE,
                "Could not send mail due to unknown reason.", e);
        informUser(originator, MailError.UNKNOWN_API_ERROR, guaranteedFailingReceivers, cc);
    }
}
