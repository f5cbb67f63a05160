/*
 * Reads a stand-alone plugin-data element into a MutablePluginDataStructure. When peek sees
 * mt-plugin-data it pushes a PluginDataHandler that always reads plugin data and stores the
 * collected entries and relations on the entity. That handler pops back to this reader once
 * plugin-data is reported.
 */
package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.MutablePluginDataStructure;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

public class PluginDataReader extends AbstractEntityReader<MutablePluginDataStructure> {

	public PluginDataReader(final MTStore store, final Map<String, Object> hints, final Map<String, MTLanguage> languageMap,
			final ReferenceResolver referenceResolver, final TypeResolver typeResolver) {
		super(store, hints, languageMap, referenceResolver, typeResolver);
	}

	@Override
	ElementInfo.EntityType getElementType() {
		return ElementInfo.EntityType.PLUGIN_DATA;
	}
	
	@Override
	public void peek(String tagName, Map<String, String> attributes) throws XMLStreamException {
		if ("mt-plugin-data".equals(tagName)) {
			// The anonymous handler reaches this reader's entity and pop through
			// PluginDataReader.this.
			this.push(new PluginDataHandler() {
				@Override
				protected String getRootTagName() {
					return "plugin-data";
				}
				
				@Override
				protected void pop() {
					PluginDataReader.this.pop();
				}

				@Override
				protected boolean isReadPluginData() {
					return true;
				}

				@Override
				protected void setPluginData(List<MTPluginDataOperations.Data> pluginData) {
					PluginDataReader.this.getEntity().setData(pluginData);
				}

				@Override
				protected void setPluginRelations(List<MTPluginDataOperations.Relation> relations) {
					PluginDataReader.this.getEntity().setRelations(relations);
				}
			});
		}
	}

	/**
	 * Each call sets the entity root from the uuid attribute of whatever tag it receives, so the
	 * last such call decides the root.
	 */
	@Override
	public void read(String tagName, Map<String, String> attributes, String value) throws XMLStreamException {
		final String uuid = attributes.get("uuid");
		this.getEntity().setRoot(uuid);
	}
}
