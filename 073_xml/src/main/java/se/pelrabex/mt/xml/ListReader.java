/*
 * Reads one list element into an MTList. When peek sees language-data, it pushes a language
 * handler that sets per-language titles. The read method maps the history, ui-generated, script
 * and columns elements onto the entity, and ignores unknown tags.
 */
package se.pelrabex.mt.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.ReferenceResolver;
import se.pelrabex.extensions.xml.TypeResolver;

public class ListReader extends AbstractEntityReader<MTList>{

	public ListReader(MTStore store, Map<String, Object> hints, Map<String, MTLanguage> languageMap,
			ReferenceResolver referenceResolver, TypeResolver typeResolver) {
		super(store, hints, languageMap, referenceResolver, typeResolver);
	}
	
	@Override
	protected ElementInfo.EntityType getElementType() {
		return ElementInfo.EntityType.LIST;
	}
	
	@Override
	public void peek(String tagName, Map<String, String> attributes) {
		if ("language-data".equals(tagName)) {
			push(createLanguageHandler(new LanguageHandler() {
				
				@Override
				public void readDefaultLanguage(String entryType, String value) {
					// Default-language titles are applied only when the entity's ID is 0, and are
					// then copied into every current language of the store.
					if(getEntity().getID() == 0){
						for (MTLanguage language : getStore().getCurrentLanguages()) {
							if("title".equals(entryType)){
								getEntity().setTitle(language, value);
							}	
						}
					}	
				}
				
				@Override
				public void readEntry(MTLanguage language, String entryType, String value) {
					if("title".equals(entryType)){
						getEntity().setTitle(language, value);
					}
				}
			}));
		}
	}

	@Override
	public void read(String tagName, Map<String, String> attributes, String value) {
		
		switch (tagName) {
		case "history":
			getEntity().getHistory().update(value,false);
			break;
		case "ui-generated":
			// Boolean.parseBoolean returns true only for "true" in any letter case; null and any
			// other text give false.
			getEntity().setUIGenerated(Boolean.parseBoolean(value));
			break;
		case "script":
			getEntity().setScript(value);
			break;
		case "columns":
			getEntity().setColumns(stringToColumns(value));
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Splits on ':' and drops blank pieces, but keeps non-blank pieces untrimmed: " a::b " gives
	 * [" a", "b "]. A null input gives an empty list.
	 */
	private List<String> stringToColumns(String s) {
		
		List<String> columns = new ArrayList<>();
		
		if(s != null){
			for (String col : s.split(":")) {
				if(!col.trim().isEmpty()){
					columns.add(col);
				}
			}
		}
		
		return columns;
		
	}
	
}
