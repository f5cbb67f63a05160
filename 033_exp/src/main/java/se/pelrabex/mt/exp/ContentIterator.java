package se.pelrabex.mt.exp;

import java.util.Iterator;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.PluginDataStructure;

/**
 * Wrapper that wraps a regular MTIterator&lt;MTPluginData&gt; and pulls content
 * externally.
 */
public class ContentIterator implements MTIterator<PluginDataStructure>{
	/**
	 * Plugin content.
	 */
	private final PluginContent content;

	/**
	 * Delegate iterator.
	 */
	private final MTIterator<MTPluginData> selected;

	/**
	 * Constructor.
	 * @param content plugin content used to access plugin objects.
	 * @param iterator over the selected data.
	 */
	public ContentIterator(PluginContent content, MTIterator<MTPluginData> iterator) {
		this.content = content;
		this.selected = iterator;
	}

	@Override
	public boolean hasNext() {
		return selected.hasNext();
	}

	@Override
	public PluginDataStructure next() {
		MTPluginData data = selected.next();
		// Each element is converted through the plugin content only when next is called. Nothing
		// is loaded ahead.
		return content.createPluginStructure(data);
	}

	@Override
	public int getSize() {
		// Size and position come straight from the delegate, because each source element maps to
		// exactly one result.
		return selected.getSize();
	}

	@Override
	public int getPosition() {
		return selected.getPosition();
	}

	@Override
	public void dispose() {
		selected.dispose();
	}

	@Override
	public void remove() {
		selected.remove();
	}

	public Iterator<PluginDataStructure> iterator() {
		// Returns itself, so a for-each loop consumes the shared cursor. A second loop after
		// exhaustion sees no elements.
		return this;
	}
}
