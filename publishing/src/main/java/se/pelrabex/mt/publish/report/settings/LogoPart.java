package se.pelrabex.mt.publish.report.settings;

import java.awt.image.BufferedImage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The logo shown in the report header. Without an image of its own the report uses the default
 * logo. The image itself travels beside the profile document, see {@link ReportSettings}.
 */
public class LogoPart implements SettingsPart {

    private BufferedImage logoImage;
    private String logoFileName;

    /**
     * @param logoImage the stored logo, or null for the default logo
     */
    public LogoPart(BufferedImage logoImage) {
        this.logoImage = logoImage;
    }

    public boolean isDefaultLogo() {
        return logoImage == null;
    }

    /**
     * @return the logo, or null when the default logo is used
     */
    public BufferedImage getLogoImage() {
        return logoImage;
    }

    public String getLogoFileName() {
        return logoFileName;
    }

    /**
     * Null for both returns to the default logo.
     */
    public void setLogo(BufferedImage image, String fileName) {
        this.logoImage = image;
        this.logoFileName = image != null ? fileName : null;
    }

    @Override
    public void load(Document doc, Document defaultProfile) {
        NodeList nl = doc.getElementsByTagName("logo");
        logoFileName = null;
        if (nl.getLength() > 0 && logoImage != null) {
            String name = ((Element) nl.item(0)).getAttribute("file-name");
            logoFileName = name.isEmpty() ? null : name;
        }
    }

    @Override
    public void save(Document doc) {
        Element e = doc.createElement("logo");
        if (logoImage != null && logoFileName != null) {
            e.setAttribute("file-name", logoFileName);
        }
        doc.getDocumentElement().appendChild(e);
    }
}
