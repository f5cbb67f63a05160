/*
 * Holds a thread-safe, copy-on-write list of drawable factories that the renderer service adds to
 * and removes from.
 */
package se.pelrabex.mt.renderer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.drawable.DrawableFactory;

public class DrawableFactoryLookup
{

	private List<DrawableFactory> factories;

	public DrawableFactoryLookup()
	{
		factories = new CopyOnWriteArrayList<DrawableFactory>();
	}

	public void add( DrawableFactory factory )
	{
		factories.add( factory );
	}

	public void remove( DrawableFactory factory )
	{
		factories.remove( factory );
	}

	public List<DrawableFactory> getFactories()
	{
		// Read-only view of the live list, so later additions show through.
		return Collections.unmodifiableList( factories );
	}
}
