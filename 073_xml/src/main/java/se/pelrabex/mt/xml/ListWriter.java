/*
 * Writes an MTList as the element ListReader reads. The root carries uuid, last-modified, an
 * ignore-changes marker and a static flag as attributes. Then come history, ui-generated, script
 * and colon-joined columns as simple elements, followed by a language-data block with one title
 * per configured language.
 */
package se.pelrabex.mt.xml;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.xml.ElementInfo;

public class ListWriter extends AbstractEntityWriter<MTList>{

	public ListWriter(MTStore store, Map<String, Object> hints, List<MTLanguage> languages) {
		super(store, hints, languages);
	}

	@Override
	protected ElementInfo.EntityType getElementType() {
		return ElementInfo.EntityType.LIST;
	}

	@Override
	public void writeEntity(XMLStreamWriter w, MTList list) throws XMLStreamException {
		writeStartRoot(w);
		
			writeAttribute(w,"uuid",list.getUUID());
			// The last-modified time is written as epoch milliseconds via Date.getTime.
			writeAttribute(w,"last-modified",Long.toString(list.getLastModified().getTime()));
			writeIgnoreChanges(w, list.getLastModified());
			
			// The static flag is true only when the action object equals "STATIC"; null or any
			// other value gives false.
			boolean isStatic = "STATIC".equals(list.getActionObject());
			writeAttribute(w,"static", Boolean.toString(isStatic));		
			
			writeSimpleElement(w,"history",list.getHistory().getPath());
			writeSimpleElement(w,"ui-generated",Boolean.toString(list.isUIGenerated()));
			writeSimpleElement(w,"script",list.getScript());
			writeSimpleElement(w,"columns",columnsToString(list.getColumns()));
			
			writeLanguageData(w,list);
		
		writeEndElement(w);
	}

	public void writeLanguageData(XMLStreamWriter w, MTList list) throws XMLStreamException {
		
		writeStartElement(w, "language-data");
		
		for (MTLanguage language : getLanguages()) {
			writeSimpleElement(w, "title", list.getTitle(language), "language", language.getUUID());
		}
		
		w.writeEndElement();
		
	}
	
	/**
	 * Joins with ':' and puts no separator after the last element, so [a, b, c] gives "a:b:c". A
	 * null or empty list gives "". A column name containing ':' comes back from ListReader as two
	 * columns.
	 */
	public String columnsToString(List<String> columns) {
		
		StringBuilder sb = new StringBuilder();
		
		if(columns != null){
			
			for (int i = 0; i < columns.size(); i++) {
				sb.append(columns.get(i));
				
				if(i < columns.size() - 1)
					sb.append(":");
			}
			
		}
		
		return sb.toString();
		
	}

}
