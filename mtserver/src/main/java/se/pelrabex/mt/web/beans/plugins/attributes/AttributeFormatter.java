package se.pelrabex.mt.web.beans.plugins.attributes;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.mt.rest.RestLocale;
import se.pelrabex.mt.server.StringEscapeUtils;

/**
 * Turns stored attribute (description) values of one repository into display text. Rich text
 * loses its markup; option and checklist values, which store option keys, show the option values
 * of the refinement in the value's language; other values are shown as stored. The description
 * types of the repository are read once, on first use.
 */
public class AttributeFormatter {

    private static final String RICH_TEXT = "se.pelrabex.rich.text";
    private static final String OPTION = "se.pelrabex.option.attribute";
    private static final String CHECKLIST = "se.pelrabex.checklist.attribute";

    private static final Pattern OPTION_ELEMENT = Pattern.compile("<option>(.*?)</option>", Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private static final String SQL_TYPES =
            "SELECT dt.id, dt.data_type_descr_xml, l.ikon, ldt.refinement "
            + "FROM description_type dt "
            + "LEFT JOIN language_description_type ldt ON ldt.fk_description_type = dt.id "
            + "LEFT JOIN user_language l ON ldt.fk_language = l.id "
            + "WHERE dt.fk_repository = ?1";

    private final EntityManager em;
    private final long repositoryId;

    private Map<Long, String> dataTypes;
    // type id -> locale name -> option key -> option value
    private Map<Long, Map<String, Map<String, String>>> options;

    public AttributeFormatter(EntityManager em, long repositoryId) {
        this.em = em;
        this.repositoryId = repositoryId;
    }

    /**
     * @param typeId Description type of the value
     * @param locale Language of the value
     * @param text The stored value
     * @return The value as display text
     */
    public String getStringValue(long typeId, RestLocale locale, String text) {
        if (text == null) {
            return "";
        }
        load();
        String dataType = dataTypes.get(typeId);
        if (dataType == null) {
            return text;
        }
        switch (dataType) {
            case RICH_TEXT:
                return StringEscapeUtils.unescapeHtml4(TAG.matcher(text.replaceAll("(?i)<br\\s*/?>|</p>", "\n"))
                        .replaceAll("")).trim();
            case OPTION:
            case CHECKLIST:
                Map<String, String> values = options.getOrDefault(typeId, Map.of())
                        .getOrDefault(locale.name(), Map.of());
                List<String> shown = new ArrayList<>();
                for (String key : splitValues(text)) {
                    shown.add(values.getOrDefault(key, key));
                }
                return String.join(", ", shown);
            default:
                return text;
        }
    }

    // Multiple values are stored as "|a|b|", a single one as it is
    private static List<String> splitValues(String text) {
        List<String> result = new ArrayList<>();
        if (text.startsWith("|") && text.endsWith("|") && text.length() > 1) {
            for (String part : text.substring(1, text.length() - 1).split("\\|")) {
                if (!part.isEmpty()) {
                    result.add(part);
                }
            }
        } else if (!text.isEmpty()) {
            result.add(text);
        }
        return result;
    }

    private void load() {
        if (dataTypes != null) {
            return;
        }
        dataTypes = new HashMap<>();
        options = new HashMap<>();
        List<?> rows = em.createNativeQuery(SQL_TYPES).setParameter(1, repositoryId).getResultList();
        for (Object row : rows) {
            Object[] cols = (Object[]) row;
            long id = ((Number) cols[0]).longValue();
            String dataType = cols[1] == null ? null : cols[1].toString();
            dataTypes.put(id, dataType);
            String locale = (String) cols[2];
            String refinement = cols[3] == null ? null : cols[3].toString();
            if (locale != null && refinement != null && (OPTION.equals(dataType) || CHECKLIST.equals(dataType))) {
                options.computeIfAbsent(id, k -> new HashMap<>()).put(locale, parseOptions(refinement));
            }
        }
    }

    private static Map<String, String> parseOptions(String refinement) {
        Map<String, String> result = new LinkedHashMap<>();
        Matcher m = OPTION_ELEMENT.matcher(refinement);
        while (m.find()) {
            String key = column(m.group(1), "key-column");
            String value = column(m.group(1), "value-column");
            if (key != null) {
                result.put(key, value != null ? value : key);
            }
        }
        return result;
    }

    private static String column(String content, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(content);
        return m.find() ? StringEscapeUtils.unescapeHtml4(m.group(1)) : null;
    }
}
