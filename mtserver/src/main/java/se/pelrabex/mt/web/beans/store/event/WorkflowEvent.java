package se.pelrabex.mt.web.beans.store.event;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.persistence.EntityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Fired when a model changes workflow state. After the transaction commits, MailEventHandler
 * turns it into emails to the users holding the roles the new state concerns:
 * UNDER_REVIEW goes to the reviewers, UNDER_APPROVAL to the approvers, UNDER_REVISION, APPROVED
 * and EDITABLE to the maintainers, and DRAFT to the draft accepters.
 * <p>
 * The mail text comes from the resource "/workflow-mail/&lt;state in lower case&gt;/&lt;iso2 language&gt;":
 * the first line is the subject, the rest the body. In both, {model}, {state}, {previousState},
 * {message} and {user} are replaced by the model title, the new and the old state, the message
 * given with the change and the full name of the user who made it.
 */
public class WorkflowEvent implements DBEvent {

    /** User id of the user who made the change */
    public final String originator;
    public final long repositoryID;
    public final long modelID;
    public final String modelTitle;
    public final String previousState;
    public final String newState;
    public final String message;
    private final Map<String, String> draftAccepters;

    public WorkflowEvent(String originator, long repositoryID, long modelID, String modelTitle,
            String previousState, String newState, String message) {
        this(originator, repositoryID, modelID, modelTitle, previousState, newState, message,
                Collections.emptyMap());
    }

    private WorkflowEvent(String originator, long repositoryID, long modelID, String modelTitle,
            String previousState, String newState, String message, Map<String, String> draftAccepters) {
        this.originator = originator;
        this.repositoryID = repositoryID;
        this.modelID = modelID;
        this.modelTitle = modelTitle;
        this.previousState = previousState;
        this.newState = newState;
        this.message = message;
        this.draftAccepters = new HashMap<>(draftAccepters);
    }

    /**
     * @return The roles whose holders are told about this change
     */
    public Set<WorkflowRole> getRoles() {
        if (newState == null) {
            return EnumSet.noneOf(WorkflowRole.class);
        }
        switch (newState) {
            case "UNDER_REVIEW":
                return EnumSet.of(WorkflowRole.REVIEWER);
            case "UNDER_APPROVAL":
                return EnumSet.of(WorkflowRole.APPROVER);
            case "UNDER_REVISION":
            case "APPROVED":
            case "EDITABLE":
                return EnumSet.of(WorkflowRole.MAINTAINER);
            case "DRAFT":
                return EnumSet.of(WorkflowRole.DRAFT_ACCEPTER);
            default:
                return EnumSet.noneOf(WorkflowRole.class);
        }
    }

    /**
     * @param accepters User id to email address of the users allowed to accept drafts
     * @return A copy of this event that also mails those users
     */
    public WorkflowEvent setDraftAccepters(Map<String, String> accepters) {
        return new WorkflowEvent(originator, repositoryID, modelID, modelTitle, previousState,
                newState, message, accepters);
    }

    /**
     * Builds the mail for this change in the given language. Receivers are the holders of
     * getRoles() except the originator; receivers without a usable address are listed as
     * guaranteed failures. No template, or no receiver at all, gives an empty set.
     *
     * @param iso2lang Language of the template, e.g. "en"
     * @param em Entity manager to look up the role holders
     * @param initiatorFullName Full name of the originator, used for {user}
     */
    public Set<EmailDescriptor> getEmailDescriptors(String iso2lang, EntityManager em, String initiatorFullName) {
        Map<String, String> receivers = findReceivers(em);
        receivers.remove(originator);
        if (receivers.isEmpty()) {
            return Collections.emptySet();
        }
        String[] template = loadTemplate(iso2lang);
        if (template == null) {
            return Collections.emptySet();
        }
        List<InternetAddress> addresses = new ArrayList<>();
        Map<String, String> failing = new HashMap<>();
        for (Map.Entry<String, String> receiver : receivers.entrySet()) {
            String address = receiver.getValue();
            try {
                if (address == null || address.isBlank()) {
                    throw new AddressException("No address");
                }
                InternetAddress ia = new InternetAddress(address, true);
                addresses.add(ia);
            } catch (AddressException ex) {
                failing.put(receiver.getKey(), address == null ? "" : address);
            }
        }
        Set<EmailDescriptor> result = new HashSet<>();
        result.add(new EmailDescriptor(addresses, failing, Long.toString(modelID),
                fill(template[0], initiatorFullName), fill(template[1], initiatorFullName)));
        return result;
    }

    // User id to address of the holders of this event's roles
    private Map<String, String> findReceivers(EntityManager em) {
        Map<String, String> result = new HashMap<>();
        Set<String> roleNames = new HashSet<>();
        for (WorkflowRole role : getRoles()) {
            if (role == WorkflowRole.DRAFT_ACCEPTER) {
                result.putAll(draftAccepters);
            } else {
                roleNames.add(role.name());
            }
        }
        if (!roleNames.isEmpty()) {
            List<?> rows = em.createNativeQuery(
                    "SELECT u.user_id, u.global_id, r.workflow_role FROM maintainers r, users u "
                    + "WHERE r.fk_user = u.user_id AND r.fk_model = ?1")
                    .setParameter(1, modelID)
                    .getResultList();
            for (Object row : rows) {
                Object[] cols = (Object[]) row;
                if (roleNames.contains(String.valueOf(cols[2]))) {
                    result.put((String) cols[0], (String) cols[1]);
                }
            }
        }
        return result;
    }

    // {subject, body}, or null when there is no template for the state and language
    private String[] loadTemplate(String iso2lang) {
        if (newState == null || iso2lang == null) {
            return null;
        }
        String path = "/workflow-mail/" + newState.toLowerCase(Locale.ROOT) + "/" + iso2lang;
        InputStream is = WorkflowEvent.class.getResourceAsStream(path);
        if (is == null) {
            return null;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String subject = br.readLine();
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(line);
            }
            return new String[]{subject == null ? "" : subject, body.toString()};
        } catch (IOException ex) {
            return null;
        }
    }

    private String fill(String text, String initiatorFullName) {
        return text.replace("{model}", modelTitle == null ? "" : modelTitle)
                .replace("{state}", newState == null ? "" : newState)
                .replace("{previousState}", previousState == null ? "" : previousState)
                .replace("{message}", message == null ? "" : message)
                .replace("{user}", initiatorFullName == null ? "" : initiatorFullName);
    }
}
