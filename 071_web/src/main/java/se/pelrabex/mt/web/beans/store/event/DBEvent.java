package se.pelrabex.mt.web.beans.store.event;

import java.io.Serializable;

/**
 * A common interface for all event types, enabling common service methods
 * to handle them together.
 */
public interface DBEvent extends Serializable {
}
