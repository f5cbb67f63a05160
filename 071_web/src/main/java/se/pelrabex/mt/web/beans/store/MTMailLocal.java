/*
 * Local business view of the mail bean: the enabled check, sending, template lookup and
 * asynchronous workflow dispatch that other beans call, implemented by MTMailBean.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.Local;
import jakarta.persistence.EntityManager;

import java.util.Map;
import java.util.Optional;

import se.pelrabex.mt.web.beans.store.event.WorkflowEvent;

@Local
public interface MTMailLocal {

    boolean isMailEnabled();

    void sendMail(String recipient, String subject, String body);

    Optional<Map.Entry<String, String>> getMailTemplate(String path);

    void handleWorkflowMailsAsync(WorkflowEvent event, String userName, EntityManager em, ClientCall clientCall);

}
