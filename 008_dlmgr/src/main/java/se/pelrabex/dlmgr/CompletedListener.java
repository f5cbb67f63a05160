/*
 * Callback that receives the event a download manager sends when its run ends.
 */
package se.pelrabex.dlmgr;

import java.util.EventListener;

public interface CompletedListener extends EventListener {
    public void completed(CompletedEvent event);
}
