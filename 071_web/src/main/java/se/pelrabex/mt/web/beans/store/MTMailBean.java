/*
 * Sends plain-text mail and reads mail templates through a JavaMail session that is looked up by
 * JNDI name on every call, so an unbound name means mail is off rather than an error.
 * isMailEnabled reports whether that lookup succeeds. getMailTemplate turns a classpath resource
 * chosen by the session's language property into a subject and a body, and sendMail addresses and
 * sends one message. handleWorkflowMailsAsync hands a workflow event to a handler class loaded by
 * name on the managed executor and waits a bounded time for it. Every failure is logged and
 * swallowed, so callers never see an exception.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.Stateless;
import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.inject.Inject;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.persistence.EntityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.store.event.WorkflowEvent;

@Stateless
@RolesAllowed({"USER", "ADMIN"})
@DeclareRoles({"USER", "ADMIN"})
public class MTMailBean implements MTMailLocal {

    // All lookups share this JNDI name, so binding or removing a mail session under it turns mail
    // on or off with no code change.
    private static final String JNDI_NAME = "mail/workflow";

    @Resource
    private ManagedExecutorService executorService;

    @Inject
    private Logger LOG;

    @Override
    public boolean isMailEnabled() {
        try {
            InitialContext ictx = new InitialContext();
            Session mailService = (Session) ictx.lookup(JNDI_NAME);
            return mailService != null;
        } catch (NamingException ex) {
            return false;
        }
    }

    @Override
    public void sendMail(String recipient, String subject, String body) {
        try {
            InitialContext ictx = new InitialContext();
            Session mailService = (Session) ictx.lookup(JNDI_NAME);
            MimeMessage m = new MimeMessage(mailService);
            InternetAddress sender = new InternetAddress(mailService.getProperty("mail.from"), "2c8 Server");
            m.setFrom(sender);
            m.setSender(sender);

            // Session properties whose key does not begin with "mail." are copied onto the message
            // as headers, so a property X-Tag=abc becomes the header X-Tag: abc; no mail.* setting
            // ends up in the headers.
            Properties ps = mailService.getProperties();
            for (Map.Entry<Object, Object> property : ps.entrySet()) {
                if (property.getKey() instanceof String && property.getValue() instanceof String) {
                    String key = (String) property.getKey();
                    String val = (String) property.getValue();
                    if (!(key.startsWith("mail.") || key.equals("mail.host")
                            || key.equals("mail.smtp.class")
                            || key.equals("mail.store.protocol")
                            || key.equals("mail.user")
                            || key.equals("mail.debug")
                            || key.equals("mail.from")
                            || key.equals("mail.imap.class")
                            || key.equals("mail.transport.protocol")
                            || key.equals("mail.always.same.sender"))) {
                        m.setHeader(key, val);
                    }
                }
            }
            m.setRecipients(Message.RecipientType.TO, new InternetAddress[]{new InternetAddress(recipient)});
            m.setSubject(subject, "utf-8");
            m.setText(body, "utf-8", "plain");
            Transport.send(m);
        } catch (NamingException | UnsupportedEncodingException | MessagingException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public Optional<Map.Entry<String, String>> getMailTemplate(String path) {
        String language;
        try {
            InitialContext ictx = new InitialContext();
            Session mailService = (Session) ictx.lookup(JNDI_NAME);
            language = mailService.getProperty("mail.iso2lang");
        } catch (NamingException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
        InputStream is = WorkflowEvent.class.getResourceAsStream("/workflow-mail/" + path + "/" + language);
        if (is == null) {
            LOG.log(Level.WARNING, "Couldn't find the {0} translation file at {1} path.", new Object[]{language, path});
            return Optional.empty();
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder subject = new StringBuilder();
            StringBuilder body = new StringBuilder();
            // The first non-empty line becomes the subject and later lines are joined with
            // newlines into the body. A newline is only added once the body holds text, so leading
            // empty body lines are dropped: the lines "Hi", "", "Text" give subject "Hi" and body
            // "Text".
            br.lines().forEach(line -> {
                if (subject.toString().isEmpty()) {
                    subject.append(line);
                } else {
                    body.append(body.toString().isEmpty() ? "" : "\n").append(line);
                }
            });
            return Optional.of(new AbstractMap.SimpleEntry<>(subject.toString(), body.toString()));
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Error occurred while reading the {0} translation file at {1}", new Object[]{language, path});
            return Optional.empty();
        }
    }

    @Override
    @Asynchronous
    public void handleWorkflowMailsAsync(WorkflowEvent event, String userName, EntityManager em, ClientCall clientCall) {
        final Duration timeout = Duration.ofMinutes(15L);
        Future<?> mailFuture = executorService.submit(() -> {
            try {
                InitialContext ictx = new InitialContext();
                // A NamingException here means no mail session is bound, and it is treated as mail
                // being turned off, with only a warning.
                Object mailService = ictx.lookup(JNDI_NAME);
                // If the user is not found, the resulting NullPointerException ends the task and
                // reaches the catch-all around the wait below.
                UserEntity userEntity = em.find(UserEntity.class, userName);
                String eventInitiatorFullName = userEntity.getFirstName() + " " + userEntity.getLastName();
                // The handler is resolved by name at run time and invoked as a static method (null
                // target), with the session passed as a plain Object. A missing class or method is
                // logged, not thrown.
                Method m = Class.forName("se.pelrabex.mt.web.beans.store.event.MailEventHandler").getMethod("handleMails", WorkflowEvent.class,
                        Object.class, EntityManager.class, ClientCall.class, String.class);
                m.invoke(null, event, mailService, em, clientCall, eventInitiatorFullName);
            } catch (NamingException ex) {
                LOG.log(Level.WARNING, "Could not find the JavaMail mail session, assuming customer does not want mail notifications");
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
                LOG.log(Level.SEVERE, "Could not dispatch event to MailEventHandler", ex);
            }
        });
        try {
            // Waits at most 15 minutes, i.e. 900 seconds.
            mailFuture.get(timeout.getSeconds(), TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            LOG.log(Level.SEVERE, String.format("Mail transport timed out after %s minutes. Canceling.", timeout.toMinutes()), ex);
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "Workflow mail caught exception: ", ex);
        } finally {
            // Cancelling in finally interrupts a task that timed out or failed; for a task that
            // already finished it has no effect.
            mailFuture.cancel(true);
        }
    }

}
