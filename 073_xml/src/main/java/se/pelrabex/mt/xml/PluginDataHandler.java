/*
 * Collects plugin data entries and relations from XML events into Data and Relation objects. peek
 * creates a fresh entry or relation when its start tag is seen. read then fills fields from child
 * values and appends the finished object to a list when its own tag is reported. When the
 * subclass's root tag is reported, the collected lists are handed to the subclass, and pop is
 * called whether or not plugin data is being read.
 */
package se.pelrabex.mt.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.mt.tools.text.Base64;

abstract class PluginDataHandler implements XMLEventHandler {
	/**
	 * These two lists accumulate for the handler's whole lifetime, and the same list objects are
	 * passed to setPluginData and setPluginRelations.
	 */
	private List<MTPluginDataOperations.Data> pluginData = new ArrayList<>();
	private List<MTPluginDataOperations.Relation> pluginRelations = new ArrayList<>();
	/**
	 * Non-null only between an entry's peek and its completion in read; while it is null, entry
	 * child tags are ignored.
	 */
	private DataImpl currentData;
	private RelationImpl currentRelation;

	@Override
	public void peek(final String tagName, final Map<String, String> attributes) throws XMLStreamException {
		// When isReadPluginData is false nothing is created, so read also ignores every child tag.
		if (this.isReadPluginData()) {
			if ("plugin-data-entry".equals(tagName)) {
				this.currentData = new DataImpl();
				this.currentData.providerUUID = attributes.get("provider-uuid");
				this.currentData.uuid = attributes.get("uuid");
			}
			if ("plugin-data-relation".equals(tagName)) {
				this.currentRelation = new RelationImpl();
				this.currentRelation.parent = attributes.get("parent");
				this.currentRelation.child = attributes.get("child");
			}
		}
	}

	@Override
	public void read(final String tagName, final Map<String, String> attributes, final String value) throws XMLStreamException {
		if (this.isReadPluginData()) {
			// Entry fields are filled only while an entry is open, and relation fields only while
			// a relation is open, so a stray key or type tag outside them is dropped.
			if ("key".equals(tagName) && this.currentData != null)
				this.currentData.key = value;
			else if ("root".equals(tagName) && this.currentData != null)
				this.currentData.root = Boolean.parseBoolean(value);
			else if ("text-content".equals(tagName) && this.currentData != null)
				this.currentData.textContent = value;
			else if ("binary-content".equals(tagName) && this.currentData != null)
				this.currentData.binaryContent = Base64.decode(value);
			else if ("plugin-data-entry".equals(tagName) && this.currentData != null) {
				// The entry is kept exactly as filled, so any child that never appeared stays null
				// or false.
				this.pluginData.add(this.currentData);
				this.currentData = null;
			}
			else if ("type".equals(tagName) && this.currentRelation != null)
				this.currentRelation.type = value;
			else if ("position".equals(tagName) && this.currentRelation != null)
				this.currentRelation.position = Integer.parseInt(value);
			else if ("strong".equals(tagName) && this.currentRelation != null)
				this.currentRelation.strong = Boolean.parseBoolean(value);
			else if ("plugin-data-relation".equals(tagName) && this.currentRelation != null) {
				this.pluginRelations.add(this.currentRelation);
				this.currentRelation = null;
			}
		}
		// This check runs regardless of isReadPluginData, so the handler always pops itself when
		// its root tag is reported.
		if (this.getRootTagName().equals(tagName)) {
			if (this.isReadPluginData()) {
				this.setPluginData(this.pluginData);
				this.setPluginRelations(this.pluginRelations);
			}
			this.pop();
		}
	}
	
	protected abstract String getRootTagName();
	
	protected abstract void pop();

	protected abstract boolean isReadPluginData();
	
	protected abstract void setPluginData(final List<MTPluginDataOperations.Data> pluginData);
	
	protected abstract void setPluginRelations(final List<MTPluginDataOperations.Relation> relations);
	
	private class DataImpl implements MTPluginDataOperations.Data {
		String providerUUID;
		String uuid;
		String key;
		boolean root;
		String textContent;
		byte[] binaryContent;
		@Override
		public byte[] getBinaryContent() {
			return this.binaryContent;
		}

		@Override
		public String getKey() {
			return this.key;
		}

		@Override
		public String getProviderUUID() {
			return this.providerUUID;
		}

		@Override
		public String getTextContent() {
			return this.textContent;
		}

		@Override
		public String getUUID() {
			return this.uuid;
		}

		@Override
		public boolean isRoot() {
			return this.root;
		}
	}
	
	private class RelationImpl implements MTPluginDataOperations.Relation {
		String parent;
		String child;
		String type;
		int position;
		boolean strong;

		@Override
		public String getChildUUID() {
			return this.child;
		}

		@Override
		public String getParentUUID() {
			return this.parent;
		}

		@Override
		public int getPosition() {
			return this.position;
		}

		@Override
		public String getRelationType() {
			return this.type;
		}

		@Override
		public boolean isStrong() {
			return this.strong;
		}
	}
}
