package se.pelrabex.mt.web.beans.store;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.web.WebSocketBean;
import se.pelrabex.mt.web.beans.store.event.WorkflowEvent;

/**
 * The store bean's handling of workflow events after a commit.
 */
class MTStorageBeanTest {

    @Test
    void aWorkflowEventOnAPooledInstanceThatServedNoCallCanStillWarnTheUser() {
        AtomicReference<ClientCall> handedOver = new AtomicReference<>();
        // The container may deliver the event to any pooled instance, here one that has served no call
        MTStorageBean bean = new MTStorageBean();
        bean.wsBean = new WebSocketBean();
        bean.mailBean = (MTMailLocal) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MTMailLocal.class}, (proxy, method, args) -> {
                    handedOver.set((ClientCall) args[3]);
                    return null;
                });

        bean.handleEvent(new WorkflowEvent("u1", 1, 2, "Model", "EDITABLE", "UNDER_REVIEW", "Please review"));

        assertNotNull(handedOver.get());
        assertDoesNotThrow(() -> handedOver.get().informUser("u1", ClientCall.Category.WARN, new HashMap<>()));
    }
}
