/*
 * Checks that an iterator from get() reads the services that existed when it began. A service
 * added during iteration is neither returned nor disturbs the iteration in progress.
 */
package se.pelrabex.mt.queries.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The registry of one type of service, read while services come and go.
 */
class ServiceHandlerTest {

    @Test
    void servicesBeingReadAreReadToTheEndWhenAnotherIsAdded() {
        ServiceHandler<String> handler = new ServiceHandler<>();
        handler.add("first");
        handler.add("second");

        List<String> read = new ArrayList<>();
        Iterator<String> services = handler.get().iterator();
        read.add(services.next());
        // Added after the first element was read. The iterator must still finish with "second"
        // alone.
        handler.add("third");
        services.forEachRemaining(read::add);

        assertEquals(List.of("first", "second"), read);
    }
}
