/*
 * Serializes an MtbMatrixDto to an XML string in the layout MatrixPluginDataXMLParser reads. The
 * root matrix element holds field-value elements, title elements, optional xColors and yColors
 * lists, and relation elements. A missing UUID is rejected. On XMLStreamException the method logs
 * and returns an empty string instead of throwing. Each repository language with its own icon gets
 * an icon-<language>_<country> attribute on the relation.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices;

import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixRelationDto;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class MatrixPluginDataXMLWriter {

    private static final Logger logger = Logger.getLogger(MatrixPluginDataXMLWriter.class.getName());

    private final Collection<LanguageEntity> languagesInRepo;



    public MatrixPluginDataXMLWriter(Collection<LanguageEntity> languagesInRepo) {
        this.languagesInRepo = languagesInRepo;
    }

    public String toXml(MtbMatrixDto dto) {
        StringWriter stringWriter = new StringWriter();
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = null;

        try {
            writer = xof.createXMLStreamWriter(stringWriter);
            writer.writeStartDocument("1.0");

            writer.writeStartElement("matrix");

            // UUID is mandatory
            if (dto.getUuid().isExplicitNull() || dto.getUuid().getValue() == null) {
                throw new IllegalArgumentException("Matrix UUID cannot be null for serialization.");
            }

            writeFieldValues(writer, dto);

            writeTitles(writer, dto.getTitles());

            writeColors(writer, "xColors", dto.getXColors());
            writeColors(writer, "yColors", dto.getYColors());

            writeRelations(writer, dto.getRelations());

            writer.writeEndElement();

            writer.writeEndDocument();
            writer.flush();

            return stringWriter.toString();

        } catch (XMLStreamException ex) {
            logger.log(Level.SEVERE, "Failed to serialize MtbMatrixDto to XML.", ex);
            return "";
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (XMLStreamException e) {
                    logger.log(Level.WARNING, "Failed to close XMLStreamWriter.", e);
                }
            }
        }
    }

    private void writeFieldValues(XMLStreamWriter writer, MtbMatrixDto dto) throws XMLStreamException {
        writeFieldValue(writer, "uuid", extractValue(dto.getUuid()));
        writeFieldValue(writer, "xList", extractValue(dto.getXList()));
        writeFieldValue(writer, "yList", extractValue(dto.getYList()));
        // A null grouping writes no element. On reading back, the parser then sets neither
        // grouping field.
        writeFieldValue(writer, "yQueryGrouping", dto.getYQueryGrouping().getValue () != null ? dto.getYQueryGrouping().getValue().name() : null);
        writeFieldValue(writer, "xQueryGrouping", dto.getXQueryGrouping().getValue() != null ? dto.getXQueryGrouping().getValue().name() : null);
        // hideEmpty is written even when unset, as "false", so reading back gives a provided
        // false.
        writeFieldValue(writer, "hideEmpty", dto.getHideEmpty().getValue() != null ? String.valueOf(dto.getHideEmpty().getValue()) : "false");
    }

    private String extractValue(InputField<?> field) {
        // A null field and a null value both give null, which writeFieldValue turns into no
        // element.
        return (field != null && field.getValue() != null) ? field.getValue().toString() : null;
    }

    private void writeFieldValue(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
        // No element is written for a null value, so an unset field is simply absent from the XML.
        if (value != null) {
            writer.writeEmptyElement("field-value");
            writer.writeAttribute("name", name);
            writer.writeAttribute("value", value);
        }
    }

    private void writeTitles(XMLStreamWriter writer, Map<UUID, String> titles) throws XMLStreamException {
        // Written in the map's iteration order. The parser drops any title whose language is not
        // in its repository list.
        if (titles == null) return;

        for (Map.Entry<UUID, String> entry : titles.entrySet()) {
            writer.writeEmptyElement("title");
            writer.writeAttribute("value", entry.getValue());
            writer.writeAttribute("language", entry.getKey().toString());
        }
    }


    private void writeColors(XMLStreamWriter writer, String listName, List<String> colors) throws XMLStreamException {
        // A null or empty list writes no wrapper element at all.
        if (colors == null || colors.isEmpty()) return;

        writer.writeStartElement(listName);
        for (String color : colors) {
            writer.writeStartElement("color");
            writer.writeCharacters(color);
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }


    private void writeRelations(XMLStreamWriter writer, List<MtbMatrixRelationDto> relations) throws XMLStreamException {
        if (relations == null || relations.isEmpty()) return;

        for (MtbMatrixRelationDto relation : relations) {
            // The parser always reads the plain icon attribute, so it is filled with the first map
            // value, or "" when the map is empty. Which value comes first depends on the map's
            // iteration order.
            String defaultIconValue = relation.getIconURLByLanguage().values().stream()
                    .findFirst()
                    .orElse("");

            // StAX attributes must follow the start of the element before any other content, so
            // all relation attributes, including the per-language icons, are written in this
            // block.
            writer.writeEmptyElement("relation");
            writer.writeAttribute("type", relation.getType().name());
            writer.writeAttribute("default-icon", String.valueOf(relation.isDefaultIcon()));

            if (relation.getList() != null) {
                writer.writeAttribute("relativeList", relation.getList().toString());
            }
            if (relation.getEdgeType() != null) {
                writer.writeAttribute("edgeType", relation.getEdgeType());
            }

            writer.writeAttribute("icon", defaultIconValue);

            // Only repository languages are written; map entries for other language UUIDs do not
            // reach the XML.
            for (LanguageEntity language : languagesInRepo) {
                UUID langUuid = UUID.fromString(language.getUuid());
                String iconUrl = relation.getIconURLByLanguage().get(langUuid);

                if (iconUrl != null) {
                    String attrName = getIconLanguageAttributeName(language);
                    writer.writeAttribute(attrName, iconUrl);
                }
            }
        }
    }

    private String getIconLanguageAttributeName(LanguageEntity language) {
        Locale locale = language.getLocale();
        // Must produce the same names as the parser, for example sv_SE gives "icon-sv_SE", or
        // per-language icons will not read back.
        String combinedISO = locale.getLanguage() + "_" + locale.getCountry();
        return String.format("icon-%s", combinedISO);
    }
}
