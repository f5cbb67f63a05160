/*
 * Reads a matrix definition from a StAX event stream into a new MtbMatrixDto, in the layout
 * MatrixPluginDataXMLWriter produces. It consumes every remaining event of the reader.
 * field-value, title and relation elements are handled from their attributes alone. Colors come
 * from the text inside color elements and go to the x or y list, depending on the most recent
 * xColors or yColors tag. The repository languages given to the constructor decide which titles
 * are kept and which per-language icon attributes are read.
 */
package se.pelrabex.mt.backend.ejb.beans.matrices;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixDto;
import se.pelrabex.mt.backend.dto.matrices.MtbMatrixRelationDto;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

public class MatrixPluginDataXMLParser {

    private final Collection<LanguageEntity> languagesInRepo;

    public MatrixPluginDataXMLParser(Collection<LanguageEntity> languagesInRepo) {
        this.languagesInRepo = languagesInRepo;
    }

    public MtbMatrixDto createMatrixFromPluginDataXML(XMLEventReader reader) throws XMLStreamException {
        MtbMatrixDto matrix = new MtbMatrixDto();

        loadFromXML(matrix, reader);
        return matrix;
    }


    private void loadFromXML(MtbMatrixDto matrix, XMLEventReader reader) throws XMLStreamException {
        XMLEvent evt = null;
        // Colors go to the x axis until a yColors tag is seen. wasColor is true only between a
        // color start tag and the next end tag.
        boolean isXAxis = true;
        boolean wasColor = false;
        while (reader.hasNext()) {
            evt = reader.nextEvent();
            if (evt.isStartElement()) {
                switch (evt.asStartElement().getName().getLocalPart()) {
                    case ("field-value"):
                        createFieldValue(matrix, evt.asStartElement());
                        break;
                    case ("title"):
                        createTitle(matrix, evt.asStartElement());
                        break;
                    case ("relation"):
                        createRelation(matrix, evt.asStartElement());
                        break;

                    // Handle start element changes
                    case ("xColors"):
                        isXAxis = true;
                        break;
                    case ("yColors"):
                        isXAxis = false;
                        break;
                    case ("color"):
                        wasColor = true;
                        break;
                }
            } else if (evt.isCharacters() && wasColor) {
                addColor(matrix, evt.asCharacters(), isXAxis);
            } else if (evt.isEndElement()) {
                // Any end tag clears the flag, so text after </color> is not read as a color.
                wasColor = false;
            }
        }
    }

    private void createFieldValue(MtbMatrixDto matrix, StartElement element) {
        // The name attribute is required; without it getValue is called on null and throws
        // NullPointerException.
        String name = element.getAttributeByName(QName.valueOf("name")).getValue();
        Attribute valueAttr = element.getAttributeByName(QName.valueOf("value"));
        String value = valueAttr != null ? valueAttr.getValue() : null;

        // Names not listed below are ignored and leave the matrix unchanged.
        switch (name) {
            // A missing grouping value defaults to NONE
            case "yQueryGrouping" -> {
                // A value present but not a grouping constant name makes valueOf throw
                // IllegalArgumentException.
                MtbMatrixDto.MtbMatrixGrouping yGrouping = MtbMatrixDto.MtbMatrixGrouping.valueOf(Optional.ofNullable(value).orElse("NONE"));
                matrix.setYQueryGrouping(InputField.provided(yGrouping));
            }
            case "xList" -> {
                // Without a value, xList stays unset rather than provided as null. A malformed
                // UUID throws.
                if (value != null) {
                    matrix.setXList(InputField.provided(UUID.fromString(value)));
                }
            }
            case "yList" -> {
                if (value != null) {
                    matrix.setYList(InputField.provided(UUID.fromString(value)));
                }
            }
            // A missing value, or anything other than "true" in any letter case, gives false, and
            // the field is still marked provided.
            case "hideEmpty" -> matrix.setHideEmpty(InputField.provided("true".equalsIgnoreCase(value)));
            case "uuid" -> {
                if (value != null) {
                    matrix.setUuid(InputField.provided(UUID.fromString(value)));
                }
            }
            case "xQueryGrouping" -> {
                MtbMatrixDto.MtbMatrixGrouping xGrouping = MtbMatrixDto.MtbMatrixGrouping.valueOf(Optional.ofNullable(value).orElse("NONE"));
                matrix.setXQueryGrouping(InputField.provided(xGrouping));
            }
        }
    }

    private void createTitle(MtbMatrixDto matrix, StartElement element) {
        // Both value and language are required. A title in a language the repository lacks is
        // dropped silently.
        String title = element.getAttributeByName(QName.valueOf("value")).getValue();
        String languageUUID = element.getAttributeByName(QName.valueOf("language")).getValue();
        languagesInRepo.stream()
                .filter(language -> language.getUuid().equals(languageUUID))
                .findFirst()
                .ifPresent(language -> matrix.addTitle(UUID.fromString(language.getUuid()), title));
    }

    private void createRelation(MtbMatrixDto matrix, StartElement element) throws XMLStreamException {
        // type is required and must name a relation type constant exactly.
        MtbMatrixRelationDto.MatrixRelationType type = MtbMatrixRelationDto.MatrixRelationType.valueOf(element.getAttributeByName(QName.valueOf("type")).getValue());
        Map<UUID, String> iconURLByLanguage = readIcon(element);

        Attribute defValue = element.getAttributeByName(QName.valueOf("default-icon"));
        // Absent means true. A present value other than "true" (any case) gives false.
        boolean defaultIcon = defValue != null ? Boolean.parseBoolean(defValue.getValue()) : true;

        Attribute listUUID = element.getAttributeByName(QName.valueOf("relativeList"));

        Attribute edgeTypeID = element.getAttributeByName(QName.valueOf("edgeType"));

        matrix.addRelation(new MtbMatrixRelationDto(type, defaultIcon, iconURLByLanguage,
                (listUUID != null ? UUID.fromString(listUUID.getValue()) : null),
                (edgeTypeID != null ? edgeTypeID.getValue() : null)));
    }


    private Map<UUID, String> readIcon(StartElement element) throws XMLStreamException {
        // The plain icon attribute is required. It fills in for each repository language that has
        // no icon-<language>_<country> attribute, so the map gets an entry for each repository
        // language.
        String oldStyleIcon = element.getAttributeByName(QName.valueOf("icon")).getValue();
        Map<UUID, String> icons = new HashMap<>();
        for (LanguageEntity language : languagesInRepo) {
            QName attrName = getIconLanguageAttributeQName(language);
            Attribute iconByLangAttr = element.getAttributeByName(attrName);
            if (iconByLangAttr != null) {
                icons.put(UUID.fromString(language.getUuid()), iconByLangAttr.getValue());
            } else {
                icons.put(UUID.fromString(language.getUuid()), oldStyleIcon);
            }
        }
        return icons;
    }

    private QName getIconLanguageAttributeQName(LanguageEntity language) {
        return QName.valueOf(getIconLanguageAttributeName(language));
    }

    private String getIconLanguageAttributeName(LanguageEntity language) {
        // Locale en_US gives "icon-en_US". A locale with no country gives "icon-en_".
        String combinedISO = language.getLocale().getLanguage() + "_" + language.getLocale().getCountry();
        return String.format("icon-%s", combinedISO);
    }

    private void addColor(MtbMatrixDto matrix, Characters chars, boolean isXAxis) {
        if (isXAxis) {
            matrix.addXColor(chars.getData());
        } else {
            matrix.addYColor(chars.getData());
        }
    }
}
