/*
 * Callback contract for receiving ProgressEvent snapshots as a download progresses.
 */
package se.pelrabex.dlmgr;

import java.util.EventListener;

public interface ProgressListener extends EventListener
{
	void progressChanged( ProgressEvent pe );
}
