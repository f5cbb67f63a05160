/*
 * Report paragraph whose fields are all final: the constructors fix the text plus either a style
 * or bold and italic flags, and the getters only read them back.
 */
package se.pelrabex.extensions.report.output;

/**
 * A paragraph of text in a report. A paragraph is either in a style or directly bold or italic.
 */
public class ReportParagraph implements ReportOutput {

    private final String text;
    /**
     * Taken from the caller only by the two-argument constructor; the constructor with bold and
     * italic flags always sets it to NORMAL.
     */
    private final ReportTextStyle style;
    private final boolean bold;
    private final boolean italic;

    /**
     * Gives a plain paragraph: NORMAL style, neither bold nor italic.
     */
    public ReportParagraph(String text) {
        this(text, ReportTextStyle.NORMAL);
    }

    public ReportParagraph(String text, ReportTextStyle style) {
        this.text = text;
        this.style = style;
        this.bold = false;
        this.italic = false;
    }

    public ReportParagraph(String text, boolean bold, boolean italic) {
        this.text = text;
        this.style = ReportTextStyle.NORMAL;
        this.bold = bold;
        this.italic = italic;
    }

    public String getText() {
        return text;
    }

    public ReportTextStyle getStyle() {
        return style;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }
}
