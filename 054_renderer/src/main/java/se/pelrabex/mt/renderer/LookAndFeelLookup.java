/*
 * Holds a thread-safe, copy-on-write list of modeling look-and-feels that the renderer service
 * adds to and removes from.
 */
package se.pelrabex.mt.renderer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

public class LookAndFeelLookup
{

	private List<ModelingLookAndFeel> lafs;

	public LookAndFeelLookup()
	{
		lafs = new CopyOnWriteArrayList<ModelingLookAndFeel>();
	}

	public void add( ModelingLookAndFeel laf )
	{
		lafs.add( laf );
	}

	public void remove( ModelingLookAndFeel laf )
	{
		lafs.remove( laf );
	}

	public List<ModelingLookAndFeel> getLookAndFeels()
	{
		// The read-only view tracks later changes, while any single iteration sees a snapshot.
		return Collections.unmodifiableList( lafs );
	}

}
