/*
 * Lists the DOCX styles the report generator knows, each with its style name as used in the
 * document and its kind, paragraph or table. getStyle finds a constant by that exact name,
 * getHeading maps a heading level from 1 to 9 to its constant, and createDefaultStyle builds a
 * docx4j Style definition, which only INDEX_HEADING supports.
 */
package se.pelrabex.mt.report.output;

import java.math.BigInteger;

import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;

/**
 * Available style types for DOCX report generation
 *
 */
public enum DOCXStyle {
	TITLE("Title", "paragraph"),
	SUBTITLE("Subtitle", "paragraph"),
	NORMAL("Normal", "paragraph"),
	HEADING1("heading 1", "paragraph"),
	HEADING2("heading 2", "paragraph"),
	HEADING3("heading 3", "paragraph"),
	HEADING4("heading 4", "paragraph"),
	HEADING5("heading 5", "paragraph"),
	HEADING6("heading 6", "paragraph"),
	HEADING7("heading 7", "paragraph"),
	HEADING8("heading 8", "paragraph"),
	HEADING9("heading 9", "paragraph"),
	MEDIUM_LIST_1_ACCENT_1("Medium List 1 Accent 1", "table"),
	TABLE_GRID("Table Grid", "table"),
	INDEX_HEADING("index heading", "paragraph");



	


	/**
	 * Exact, case-sensitive lookup key for getStyle, so "heading 1" matches but "Heading 1" does
	 * not.
	 */
	private final String primaryName;
	private final String type;
	
	DOCXStyle(final String name, final String type) {
		primaryName = name;
		this.type = type;
	}

	
	public String getPrimaryName() {
		return primaryName;
	}
	
	
	public Style createDefaultStyle() {
		switch (this) {
		case INDEX_HEADING:
			return createIndexHeading();
		// Every constant except INDEX_HEADING ends here.
		default:
			throw new RuntimeException("not implemented");
		}
	}
	
	
	/**
	 * Linear scan over all constants; returns null when none matches, including for a null
	 * argument, since equals(null) is false.
	 */
	public static DOCXStyle getStyle(final String primaryName) {
		for (DOCXStyle style : values()) {
			if (style.getPrimaryName().equals(primaryName)) {
				return style;
			}
		}
		return null;
	}
	
	
	/**
	 * Level 3 returns HEADING3; levels outside 1 to 9, such as 0 or 10, throw
	 * IllegalArgumentException.
	 */
	public static DOCXStyle getHeading(final int level) {
		switch (level) {
		case 1: return HEADING1;
		case 2: return HEADING2;
		case 3: return HEADING3;
		case 4: return HEADING4;
		case 5: return HEADING5;
		case 6: return HEADING6;
		case 7: return HEADING7;
		case 8: return HEADING8;
		case 9: return HEADING9;
		default:
			throw new IllegalArgumentException("Invalid heading level: " + level);
		}
	}
	
	
	/**
	 * Builds a bold style, bold for complex-script text too, based on Normal, followed by Index1,
	 * with UI priority 99.
	 */
	private Style createIndexHeading() {
		Style.Name name = new Style.Name();
		name.setVal("index heading");
		
		Style.BasedOn basedOn = new Style.BasedOn();
		basedOn.setVal("Normal");
		
		Style.Next next = new org.docx4j.wml.Style.Next();
		next.setVal("Index1");
		
		org.docx4j.wml.Style.UiPriority prio = new org.docx4j.wml.Style.UiPriority();
		prio.setVal(BigInteger.valueOf(99));
		
		RPr runProps = new RPr();
		runProps.setB(new BooleanDefaultTrue());
		runProps.setBCs(new BooleanDefaultTrue());
		
		Style style = new Style();
		// The id has no space, while the name set above matches INDEX_HEADING's primaryName.
		style.setStyleId("IndexHeading");
		style.setName(name);
		style.setBasedOn(basedOn);
		style.setNext(next);
		style.setUiPriority(prio);
		style.setRPr(runProps);
		
		return style;
	}
}
