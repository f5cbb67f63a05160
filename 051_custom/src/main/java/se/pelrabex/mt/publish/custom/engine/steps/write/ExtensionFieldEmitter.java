/*
 * Writes one extension-field XML element for a field provider and copies the pictures it needs to
 * disk. emitFieldContent makes a folder for the provider under the output's pages/extension-fields
 * and writes the provider's model types. It then renders each provider icon to a PNG in an icons
 * subfolder and writes one content element per FieldContent. Each content is checked against the
 * content interfaces with separate instanceof tests, so one that implements several gets each
 * matching block, in the order image link, link, text, table, DOM. Localized values become one
 * language child per language, in the iteration order of the given collection.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.DOMFieldContent;
import se.pelrabex.extensions.publish.FieldContent;
import se.pelrabex.extensions.publish.FieldProvider;
import se.pelrabex.extensions.publish.ImageLinkFieldContent;
import se.pelrabex.extensions.publish.LinkFieldContent;
import se.pelrabex.extensions.publish.TableFieldContent;
import se.pelrabex.extensions.publish.TextFieldContent;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Emit the field content for an additional element of type extension field. As
 * we don't know which type of data extensions may contain, we just use the
 * abstract API for writing generic data.
 */
final class ExtensionFieldEmitter {

    private static final Logger LOG = Logger.getLogger(
            ExtensionFieldEmitter.class.getName());

    /**
     * Expects the writer to be at a point where an element may start, and leaves it there with
     * every element it opened closed again. XMLStreamException propagates, but picture write
     * failures are only logged, so the XML can name files that were never written.
     */
    static void emitFieldContent(XMLStreamWriter writer, 
            List<FieldContent> contentList, 
            FieldProvider provider, 
            Collection<MTLanguage> languages,
            File outputDir) throws XMLStreamException {
        File extensionsDir = new File(outputDir, 
                "pages/extension-fields");
        // The provider ID is used both as the provider attribute and as a folder name, so each
        // provider's icons and images stay apart, e.g. ID "x" gives
        // outputDir/pages/extension-fields/x.
        File providerDir = new File(extensionsDir, provider.getProviderID());
        // The boolean result of mkdirs is not checked; if the folder cannot be made, it shows up
        // only as logged write errors further down.
        if(!providerDir.exists()) {
            providerDir.mkdirs();
        }

        writer.writeStartElement("extension-field");
        writer.writeAttribute("provider", provider.getProviderID());
        // Tell for which kind of model types we get content 
        Set<String> modelTypes = provider.getModelTypes();
        // A null model type set produces no model-type children rather than an error.
        if(modelTypes != null) {
            for(String type : modelTypes) {
                writer.writeStartElement("model-type");
                writer.writeCharacters(type);
                writer.writeEndElement();
            }
        }
        // Copy all icons that might be referred to(!) in the content.
        Map<String, Icon> icons = provider.getContentIcons();
        // Each map key becomes the file name of its PNG inside the provider's icons folder.
        for(Map.Entry<String, Icon> e : icons.entrySet()) {
            // The icons folder is created inside the loop, so it only appears when the provider
            // has at least one icon.
            File iconDir = new File(providerDir, "icons");
            if(!iconDir.exists()) {
                iconDir.mkdirs();
            }
            File iconFile = new File(iconDir, e.getKey());
            // Just create the icon if it doesn't exist
            if(!iconFile.exists()) {
                Icon icon = e.getValue();
                // The buffer takes the icon's own size and an alpha channel, so transparency
                // survives, e.g. a 16 by 16 icon becomes a 16 by 16 PNG. A width or height of zero
                // makes the BufferedImage constructor throw, and that happens outside the try
                // below.
                BufferedImage img = new BufferedImage(icon.getIconWidth(), 
                        icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                icon.paintIcon(null, g, 0, 0);
                // The graphics context is released before encoding, once painting is complete.
                g.dispose();

                try {
                    // A failed write is logged at SEVERE and the loop continues, so one bad icon
                    // does not stop the rest.
                    ImageIO.write(img, "png", iconFile);
                } catch (Exception ex) {
                    Logger.getLogger(ExtensionFieldEmitter.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
            }
        }
        // The content.
        for(FieldContent content : contentList) {
            writer.writeStartElement("content");
            // The content ID goes into the type attribute; every block below writes its children
            // inside this element.
            writer.writeAttribute("type", content.getContentID());

            if(content instanceof ImageLinkFieldContent) {
                // The images folder is made only when image-link content exists, before any
                // per-language image is written into it.
                File imgDir = new File(providerDir, "images");
                if(!imgDir.exists()) {
                    imgDir.mkdirs();
                }
                ImageLinkFieldContent imgContent = 
                        (ImageLinkFieldContent) content;
                writer.writeStartElement("icon");
                writer.writeCharacters(imgContent.getIcon());
                writer.writeEndElement();

                writer.writeStartElement("newWindow");
                // Booleans are written as the text "true" or "false".
                writer.writeCharacters(Boolean.toString(
                        imgContent.openInNewWindow()));
                writer.writeEndElement();

                // Each language child has lang set to the language title and id set to its UUID.
                // The same pattern repeats for every localized value below.
                writer.writeStartElement("title");
                for(MTLanguage language : languages) {
                    writer.writeStartElement("language");
                    writer.writeAttribute("lang", language.getTitle());
                    writer.writeAttribute("id", language.getUUID());
                    writer.writeCharacters(imgContent.getTitle(language));
                    writer.writeEndElement();
                }
                writer.writeEndElement();

                writer.writeStartElement("image-name");
                // Each language writes both the XML name and a PNG file with exactly that name, so
                // the two always match. If two languages share a name, e.g. "a.png", the file is
                // written twice and the last language's image is the one kept.
                for(MTLanguage language : languages) {
                    writer.writeStartElement("language");
                    writer.writeAttribute("lang", language.getTitle());
                    writer.writeAttribute("id", language.getUUID());
                    writer.writeCharacters(imgContent.getImageName(language));
                    writer.writeEndElement();

                    // A failed image write is logged for that language only, and the name already
                    // written to the XML stays.
                    try {
                        File imgFile = new File(imgDir, 
                                imgContent.getImageName(language));
                        ImageIO.write(imgContent.getImage(language), "png", 
                                imgFile);
                    } catch (Exception ex) {
                        Logger.getLogger(ExtensionFieldEmitter.class.getName()).
                                log(Level.SEVERE, null, ex);
                    }
                }
                writer.writeEndElement();
            }
            if(content instanceof LinkFieldContent) {
                File imgDir = new File(providerDir, "images");
                if(!imgDir.exists()) {
                    imgDir.mkdirs();
                }
                LinkFieldContent linkContent = (LinkFieldContent) content;
                writer.writeStartElement("icon");
                writer.writeCharacters(linkContent.getIcon());
                writer.writeEndElement();

                writer.writeStartElement("newWindow");
                writer.writeCharacters(Boolean.toString(
                        linkContent.isOpenInNewWindow()));
                writer.writeEndElement();

                // openInTop is written in addition to newWindow; link content has both flags,
                // image-link content only the first.
                writer.writeStartElement("openInTop");
                writer.writeCharacters(Boolean.toString(
                        linkContent.isOpenInTop()));
                writer.writeEndElement();

                writer.writeStartElement("title");
                for(MTLanguage language : languages) {
                    writer.writeStartElement("language");
                    writer.writeAttribute("lang", language.getTitle());
                    writer.writeAttribute("id", language.getUUID());
                    writer.writeCharacters(linkContent.getTitle(language));
                    writer.writeEndElement();
                }
                writer.writeEndElement();

                writer.writeStartElement("url");
                for(MTLanguage language : languages) {
                    writer.writeStartElement("language");
                    writer.writeAttribute("lang", language.getTitle());
                    writer.writeAttribute("id", language.getUUID());
                    // The URL is written in its external string form, one per language.
                    writer.writeCharacters(
                            linkContent.getURL(language).toExternalForm());
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
            if(content instanceof TextFieldContent) {
                TextFieldContent textContent = 
                        (TextFieldContent)content;

                writer.writeStartElement("text");
                for(MTLanguage language : languages) {
                    writer.writeStartElement("language");
                    writer.writeAttribute("lang", language.getTitle());
                    writer.writeAttribute("id", language.getUUID());
                    writer.writeCharacters(textContent.getContent(language));
                    writer.writeEndElement(); 
                }
                writer.writeEndElement(); // text
            }
            if(content instanceof TableFieldContent) {
                TableFieldContent tableContent = (TableFieldContent) content;

                writer.writeStartElement("table");
                writer.writeStartElement("columns");
                // The column count is read again on each pass, and the header holds one column
                // element per index with a title for each language.
                for(int c = 0; c < tableContent.getColumnCount(); c++) {
                    writer.writeStartElement("column");
                    for(MTLanguage language : languages) {
                        writer.writeStartElement("language");
                        writer.writeAttribute("lang", language.getTitle());
                        writer.writeAttribute("id", language.getUUID());
                        writer.writeCharacters(
                                tableContent.getColumnTitle(language, c));
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }
                writer.writeEndElement();
                writer.writeStartElement("rows");
                // Rows are written row by row, e.g. 2 rows and 3 columns give 2 row elements with
                // 3 value elements each, and each value holds one language child per language.
                for(int r = 0; r < tableContent.getRowCount(); r++) {
                    writer.writeStartElement("row");
                    for(int c = 0; c < tableContent.getColumnCount(); c++) {
                        writer.writeStartElement("value");
                        for(MTLanguage language : languages) {
                            writer.writeStartElement("language");
                            writer.writeAttribute("lang", language.getTitle());
                            writer.writeAttribute("id", language.getUUID());
                            writer.writeCharacters(
                                    tableContent.getValueAt(language, r, c));
                            writer.writeEndElement();
                        }
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }
                writer.writeEndElement();
                // This second end closes table; the one before it closes rows.
                writer.writeEndElement();
            }
            if(content instanceof DOMFieldContent) {
                DOMFieldContent dom = (DOMFieldContent) content;
                // The element name comes straight from the content ID, so that ID must be a valid
                // XML name. The element is empty and carries only the function-name attribute.
                writer.writeStartElement(dom.getContentID());
                writer.writeAttribute("function-name", dom.getManipulatorFn());
                writer.writeEndElement();
            }

            // Closes the content element opened at the start of this iteration.
            writer.writeEndElement();
        }
        // Closes extension-field, after all content and model-type children.
        writer.writeEndElement();
    }
}
