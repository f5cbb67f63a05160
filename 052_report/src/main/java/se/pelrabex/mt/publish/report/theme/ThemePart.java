/*
 * Keeps the report theme settings: the per-role font settings held by ThemeText and a flag for
 * drawing shadows. load and save read and write both through one theme element, with the flag
 * stored as its drawing-shadows attribute.
 */
package se.pelrabex.mt.publish.report.theme;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.SettingsPart;

public class ThemePart implements SettingsPart {

	private final ReportSettings reportSettings;
	private final ThemeText themeText;
	private boolean drawingShadows;
	
	public ThemePart(ReportSettings htmlProfile) {
		this.reportSettings = htmlProfile;
		themeText = new ThemeText(this);
	}
	
	public ReportSettings getReportSettings() {
		return reportSettings;
	}
	
	public ThemeText getThemeText() {
		return themeText;
	}
	
    public boolean isDrawShadows() {
    	return drawingShadows;
    }

	public void setDrawingShadows(boolean shadow) {
		this.drawingShadows = shadow;
	}

	@Override
	public void load(Document doc, Document defaultProfile) {
		// Takes the first theme element anywhere in the document, which must exist or the next
		// line fails on null; a missing drawing-shadows attribute means shadows are drawn.
		Element theme = (Element)doc.getElementsByTagName("theme").item(0);
		themeText.load(theme);
		drawingShadows = theme.hasAttribute("drawing-shadows")? Boolean.parseBoolean(theme.getAttribute("drawing-shadows")):true;
	}

	@Override
	public void save(Document doc) {
		Element root = doc.getDocumentElement();
		Element theme = doc.createElement("theme");
		root.appendChild(theme);
		themeText.save(theme);
		theme.setAttribute("drawing-shadows", Boolean.toString(drawingShadows));
	}
}
