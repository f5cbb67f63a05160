/*
 * Local view of the storage bean: typed calls that apply a function to a freshly built service,
 * name-based reflective calls carrying groups and a client call, an asynchronous variant, and the
 * after-commit workflow event hook.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.Local;

import java.util.Set;
import java.util.function.Function;

import se.pelrabex.mt.web.beans.store.event.WorkflowEvent;

@Local
public interface MTStorageLocal {

    <T extends AbstractDBService,U> U call(Class<T> service, Function<T,U> method);

    <T extends AbstractDBService,U> U callTx(Class<T> service, Function<T,U> method);

    Object call(Set<String> groups, ClientCall cc, String serviceName, String methodName, Object[] args) throws Exception;

    Object callTx(Set<String> groups, ClientCall cc, String serviceName, String methodName, Object[] args) throws Exception;

    void callAsync(Set<String> groups, ClientCall cc, String serviceName, String methodName, Object[] args) throws Exception;

    void handleEvent(WorkflowEvent event);
}
