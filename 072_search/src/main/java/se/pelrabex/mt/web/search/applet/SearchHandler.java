/*
 * SAX handler that reads the entries of an index. An "e" element starts an entry and gives its
 * type attribute "t". The child elements k, v, t, m and d hold the title, ref, subtype, model ref
 * and display text. When an entry closes, the handler reports it to the collector if the
 * lowercased pattern appears in the lowercased title.
 */
package se.pelrabex.mt.web.search.applet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchHandler extends DefaultHandler {

	private ResultCollector result;

	private String pattern;
	private StringBuilder text;

	private String type;
	private String subType;
	private String title;
	private String ref;
	private String modelRef;
	private String display;

	public SearchHandler(ResultCollector result, String pattern) {
		this.result = result;
		// The pattern is lowercased once here, and compare() lowercases each title, so matching
		// ignores case: the pattern "Foo" matches the title "myFOO".
		this.pattern = pattern.toLowerCase();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// The buffer is reset at every start tag, so at an end tag it holds only the text since
		// the last start tag.
		text = new StringBuilder();

		// Fields are reset for each entry, so a missing child element leaves "" instead of the
		// previous entry's value.
		if (qName.equals("e")) {
			type = attributes.getValue("t");
			display = "";
			modelRef = "";
			ref = "";
			title = "";
			subType = "";
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// If it's the end of an entry, compare it and - if it matches -
		// report it. Otherwise store the element's text in the matching field.

		if (qName.equals("e")) {
			compare();
		} else if (qName.equals("k")) {
			title = text.toString();
		} else if (qName.equals("v")) {
			ref = text.toString();
		} else if (qName.equals("t")) {
			subType = text.toString();
		} else if (qName.equals("m")) {
			modelRef = text.toString();
		} else if (qName.equals("d")) {
			display = text.toString();
		}
	}

	/**
	 * If d is empty, the title is shown instead. Example: k="Pump", d="" reports "Pump"; k="Pump",
	 * d="Main pump" reports "Main pump".
	 */
	private void compare() {
		if (title.toLowerCase().contains(pattern)) {
			result.match(type, subType, display.isEmpty() ? title : display, ref, modelRef);
		}
	}
}
