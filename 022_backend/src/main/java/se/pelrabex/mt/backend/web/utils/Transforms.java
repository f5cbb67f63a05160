/*
 * Converts loosely typed values, mostly Lists of Maps and Strings, into Jackson trees, String
 * arrays, grouped lists, DTOs, JSON text and Base64. Most helpers check the runtime type of their
 * input before casting. The language, bounds and symbol helpers skip elements that are not Maps,
 * copy only keys whose values have the expected type, and key each result by one string field. A
 * single ObjectMapper and XmlMapper are created in the interface and reused by every call. The XML
 * helpers read with XmlMapper and write with ObjectMapper, and base64Decode runs the private
 * syntax check before it decodes.
 */
package se.pelrabex.mt.backend.web.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;

public interface Transforms {

    /**
     * Used by transformToVersions both as the grouping key of each log item and as the key of each
     * output group.
     */
    public static final String VERSION_STRING = "version";

    static final ObjectMapper objectMapper = new ObjectMapper();
    static final XmlMapper xmlMapper = new XmlMapper();
    /**
     * Allows only standard-alphabet characters followed by at most two '=' at the end; it also
     * matches the empty string, so isValidBase64Syntax checks emptiness and length separately.
     */
    static final Pattern BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/]*={0,2}$");

    /**
     * Builds an object keyed by each entry's "uuid". Example: [{uuid:"a", title:"T", name:"x",
     * defaultLanguage:false, translated:true}] gives {"a":{"title":"T","translated":true}}. Input
     * that is not a List yields an empty object.
     */
    static ObjectNode transformLanguages(Object languages) {
        // Create a new ObjectNode to hold the final structure
        ObjectNode languageObject = objectMapper.createObjectNode();

        if (languages instanceof List<?>) {
            // Iterate through the list of languages
            List<?> languagesList = (List<?>) languages;

            for (Object lang : languagesList) {
                if (lang instanceof Map<?, ?>) {
                    Map<?, ?> langMap = (Map<?, ?>) lang;

                    // Create a new ObjectNode for each language entry
                    ObjectNode oneLanguage = objectMapper.createObjectNode();

                    // Extract relevant fields (ignore 'name', 'uuid', etc. that are not needed)
                    if (langMap.containsKey("title") && langMap.get("title") instanceof String) {
                        oneLanguage.put("title", (String) langMap.get("title"));
                    }
                    if (langMap.containsKey("text") && langMap.get("text") instanceof String) {
                        oneLanguage.put("text", (String) langMap.get("text"));
                    }
                    if (langMap.containsKey("rawTitle") && langMap.get("rawTitle") instanceof String) {
                        oneLanguage.put("rawTitle", (String) langMap.get("rawTitle"));
                    }
                    // "translated" is copied only when defaultLanguage is a Boolean and false, so
                    // default-language entries never get that key.
                    if (langMap.containsKey("defaultLanguage") && langMap.get("defaultLanguage") instanceof Boolean) {
                        if (!(boolean) langMap.get("defaultLanguage"))
                            oneLanguage.put("translated", (boolean) langMap.get("translated"));
                    }
                    if (langMap.containsKey("refinement") && langMap.get("refinement") instanceof String) {
                        oneLanguage.put("refinement", (String) langMap.get("refinement"));
                    }
                    // ObjectNode.set replaces an existing field, so a later entry with the same
                    // uuid overwrites an earlier one.
                    String uuid = (String) langMap.get("uuid");
                    languageObject.set(uuid, oneLanguage);
                }
            }

        }
        return languageObject;
    }

    /**
     * Same shape as transformLanguages, but the entry's uuid is also stored inside as
     * "languageUUID" and "value" takes the place of title and text. Only instanceof is used, so a
     * missing key is treated like a wrongly typed one.
     */
    static ObjectNode transformLanguagesForEdges(Object languages) {
        // Create a new ObjectNode to hold the final structure
        ObjectNode languageObject = objectMapper.createObjectNode();

        if (languages instanceof List<?>) {
            // Iterate through the list of languages
            List<?> languagesList = (List<?>) languages;

            for (Object lang : languagesList) {
                if (lang instanceof Map<?, ?>) {
                    Map<?, ?> langMap = (Map<?, ?>) lang;

                    // Create a new ObjectNode for each language entry
                    ObjectNode oneLanguage = objectMapper.createObjectNode();

                    // Extract relevant fields
                    if (langMap.get("uuid") instanceof String) {
                        oneLanguage.put("languageUUID", (String) langMap.get("uuid"));
                    }
                    if (langMap.get("value") instanceof String) {
                        oneLanguage.put("value", (String) langMap.get("value"));
                    }
                    if (langMap.get("value") instanceof String) {
                        oneLanguage.put("value", (String) langMap.get("value"));
                    }
                    if (langMap.get("rawTitle") instanceof String) {
                        oneLanguage.put("rawTitle", (String) langMap.get("rawTitle"));
                    }
                    if (langMap.get("defaultLanguage") instanceof Boolean) {
                        if (!(boolean) langMap.get("defaultLanguage"))
                            oneLanguage.put("translated", (boolean) langMap.get("translated"));
                    }
                    if (langMap.get("refinement") instanceof String) {
                        oneLanguage.put("refinement", (String) langMap.get("refinement"));
                    }
                    String uuid = (String) langMap.get("uuid");
                    languageObject.set(uuid, oneLanguage);
                }
            }

        }
        return languageObject;
    }

    /**
     * Groups relations by relationType into one object whose groups are lists of {uuid, strong,
     * position} sorted by position. Example: [{relationType:"R", plugin:"p2", strong:true,
     * position:2}, {relationType:"R", plugin:"p1", strong:false, position:1}] gives
     * [{"R":[{"uuid":"p1",…,"position":1},{"uuid":"p2",…,"position":2}]}]. The returned list
     * always holds exactly one object, which is empty for non-ArrayList input.
     */
    static List<ObjectNode> transformRelations(Object relations) {
        ObjectNode json = objectMapper.createObjectNode();
        List<ObjectNode> relationsList = new ArrayList<>();

        // The check is for ArrayList and each item must be a LinkedHashMap, so other List or Map
        // implementations are ignored.
        if (relations instanceof ArrayList<?>) {
            // Insertion order keeps relation types in first-seen order in the output object.
            LinkedHashMap<String, List<ObjectNode>> relationTypeMap = new LinkedHashMap<>();

            // Parse relations and collect data into the map
            for (Object relation : (ArrayList<?>) relations) {
                // A relation missing any of the four fields, or holding another type such as a
                // Long position, is dropped; "plugin" becomes the output "uuid".
                if (relation instanceof LinkedHashMap<?, ?> relationsMap) {
                    // Ensure all required fields are of the correct type
                    if (relationsMap.get("relationType") instanceof String relationType &&
                            relationsMap.get("plugin") instanceof String uuid &&
                            relationsMap.get("strong") instanceof Boolean strong &&
                            relationsMap.get("position") instanceof Integer position) {

                        // Create the relationship JSON object
                        ObjectNode relationJson = objectMapper.createObjectNode();
                        relationJson.put("uuid", uuid);
                        relationJson.put("strong", strong);
                        relationJson.put("position", position);

                        // Add the relationship JSON object to the corresponding relationType in the map
                        relationTypeMap.computeIfAbsent(relationType, k -> new ArrayList<>()).add(relationJson);
                    }
                }
            }

            // Sort each relationType's list by "position" and construct the final JSON
            relationTypeMap.forEach((relationType, relationList) -> {
                // Sort by "position" (ascending)
                relationList.sort(Comparator.comparingInt(r -> r.get("position").asInt()));

                // Add the sorted list to the JSON object under the relationType key
                json.set(relationType, objectMapper.valueToTree(relationList));
            });
        }

        relationsList.add(json);
        return relationsList;
    }

    /**
     * Keys each bounds node by the entry's "languageUUID" and copies only Integer x, y, height and
     * width, so Long or Double coordinates are left out.
     */
    static Object transformBounds(Object object) {

        ObjectNode boundsObject = objectMapper.createObjectNode();
        if (object instanceof List<?>) {
            List<?> boundsList = (List<?>) object;

            for (Object bound : boundsList) {
                if (bound instanceof Map<?, ?>) {
                    Map<?, ?> boundsMap = (Map<?, ?>) bound;
                    ObjectNode boundsNode = objectMapper.createObjectNode();
                    if (boundsMap.containsKey("x") && boundsMap.get("x") instanceof Integer) {
                        boundsNode.put("x", (int) boundsMap.get("x"));
                    }
                    if (boundsMap.containsKey("y") && boundsMap.get("y") instanceof Integer) {
                        boundsNode.put("y", (int) boundsMap.get("y"));
                    }
                    if (boundsMap.containsKey("height") && boundsMap.get("height") instanceof Integer) {
                        boundsNode.put("height", (int) boundsMap.get("height"));
                    }
                    if (boundsMap.containsKey("width") && boundsMap.get("width") instanceof Integer) {
                        boundsNode.put("width", (int) boundsMap.get("width"));
                    }
                    String uuid = (String) boundsMap.get("languageUUID");
                    boundsObject.set(uuid, boundsNode);
                }
            }
        }
        return boundsObject;
    }


    /**
     * Keys each node by the entry's own "symbol" value, copying symbol and version when they are
     * Strings.
     */
    static Object transformSymbol(Object object) {
        ObjectNode boundsObject = objectMapper.createObjectNode();
        if (object instanceof List<?>) {
            List<?> boundsList = (List<?>) object;

            for (Object bound : boundsList) {
                if (bound instanceof Map<?, ?>) {
                    Map<?, ?> boundsMap = (Map<?, ?>) bound;
                    ObjectNode boundsNode = objectMapper.createObjectNode();
                    if (boundsMap.containsKey("symbol") && boundsMap.get("symbol") instanceof String) {
                        boundsNode.put("symbol", (String) boundsMap.get("symbol"));
                    }
                    if (boundsMap.containsKey("version") && boundsMap.get("version") instanceof String) {
                        boundsNode.put("version", (String) boundsMap.get("version"));
                    }

                    String uuid = (String) boundsMap.get("symbol");
                    boundsObject.set(uuid, boundsNode);
                }
            }
        }
        return boundsObject;
    }


    /**
     * String.split treats the separator as a regular expression, so "." or "|" must be escaped,
     * and trailing empty strings are dropped: "a,b,," with "," gives ["a","b"]. null returns null;
     * any other non-String throws.
     */
    static String[] transformSeparatedString(Object string, String separator) {
        if (string instanceof String confirmedString) {
            return confirmedString.split(separator);
        } else if (string != null) {
            throw new IllegalArgumentException("Input is not a String");
        }
        return null;
    }


    /**
     * Each element is cast to LinkedHashMap without checking, so another element type throws
     * ClassCastException, and a non-String "uuid" makes toArray throw ArrayStoreException.
     * Non-ArrayList input returns null.
     */
    static String[] transformUuids(Object object) {
        if (object instanceof ArrayList<?>) {
            return ((ArrayList<?>) object).stream()
                    .map(m -> ((LinkedHashMap<?, ?>) m).get("uuid"))
                    .toArray(String[]::new);
        }
        return null;
    }


    /**
     * null falls back to the permission group entity's default id; non-String values use their
     * toString.
     */
    static String setDefaultGroup(Object object) {
        if (object == null) {
            return PermissionGroupEntity.getDefaultGroupId();
        }
        if (object instanceof String value) {
            return value;
        }
        return object.toString();
    }


    /**
     * Only an intValue of exactly 1 is true, so 0, 2 and -1 give false; intValue truncates, so a
     * Double 1.9 also gives true. null or any non-Number throws.
     */
    static Boolean transformIntegerToBoolean(Object object) {
        if (object instanceof Number numberObject) {
            return numberObject.intValue() == 1;
        } else {
            throw new RuntimeException("Unable to transform object to a boolean since expected an object of type Integer");
        }
    }


    /**
     * Casts without checking, so null input throws NullPointerException and non-Map elements throw
     * ClassCastException. Maps lacking the attribute add null entries, and an empty input list
     * returns null instead of an empty list.
     */
    static List collectAttributeValues(Object arrayListOfMaps, String attribute) {
        List attributes = new ArrayList();
        for (Object obj : (ArrayList<?>) arrayListOfMaps) {
            attributes.add(((Map<?, ?>) obj).get(attribute));
        }

        if (!attributes.isEmpty()) {
            return attributes;
        }
        return null;
    }


    /**
     * Groups log items by their "version" value and refills the caller's own list in place, so the
     * argument is changed too. Each element becomes {version, logItems}. groupingBy throws
     * NullPointerException for a null version, and group order follows its HashMap rather than
     * input order.
     */
    static List<LinkedHashMap<String, Object>> transformToVersions(Object object) {

        List<LinkedHashMap<String, Object>> linkedHashMaps = (List<LinkedHashMap<String, Object>>) object;
        Map<Object, List<LinkedHashMap<String, Object>>> groupedList = linkedHashMaps.stream().collect(Collectors.groupingBy(x -> x.get(VERSION_STRING)));
        // Clearing happens after collect has already copied every element into the grouped lists,
        // so those lists keep their items.
        linkedHashMaps.clear();

        Set<Object> versionKeys = groupedList.keySet();
        versionKeys.forEach(versionKey -> {
            // tempMap is a HashMap, so the LinkedHashMap built from it keeps HashMap iteration
            // order, not necessarily version first.
            Map<String, Object> tempMap = new HashMap<>();
            tempMap.put(VERSION_STRING, versionKey);
            tempMap.put("logItems", groupedList.get(versionKey));
            linkedHashMaps.add(new LinkedHashMap<>(tempMap));
        });
        return linkedHashMaps;
    }

    /**
     * Blank strings give null, any non-String including null throws IllegalArgumentException, and
     * parse failures are wrapped in RuntimeException.
     */
    static <T> T xmlToDto(Object xml, Class<T> dtoClass) {
        if (xml instanceof String confirmedString) {
            if (confirmedString.isBlank()) {
                return null;
            }
            try {
                return xmlMapper.readValue(confirmedString, dtoClass);
            } catch (
                    JsonProcessingException e) {
                throw new RuntimeException("Unable to parse XML", e);
            }
        } else {
            throw new IllegalArgumentException("Input is not a String");
        }
    }

    /**
     * The XML passes through dtoClass before being written as pretty-printed JSON, so only fields
     * the DTO maps appear in the output.
     */
    static <T> String xmlToJson(Object xml, Class<T> dtoClass) {
        if (xml instanceof String confirmedString) {
            if (confirmedString.isBlank()) {
                return null;
            }

            try {
                T dto = xmlMapper.readValue(confirmedString, dtoClass);
                return objectMapper.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(dto);
            } catch (
                    JsonProcessingException e) {
                throw new RuntimeException("Unable to parse XML", e);
            }
        } else {
            throw new IllegalArgumentException("Input is not a String");
        }
    }

    /**
     * null gives null, a byte[] gives padded standard Base64, and any other type throws with its
     * simple class name.
     */
    static String base64Encode(Object bytesObject) {
        if (bytesObject != null) {
            if (bytesObject instanceof byte[] bytes) {
                return Base64.getEncoder().encodeToString(bytes);
            } else {
                throw new IllegalArgumentException("Error while Base64 encoding: expected byte[] but got %s"
                        .formatted(bytesObject.getClass().getSimpleName()));
            }
        }
        return null;
    }

    /**
     * The bytes are read as UTF-8 text only for the syntax check; decoding uses the original
     * bytes. Example: "QQ==" passes and decodes to one byte, while "QQ=" fails the length check.
     */
    static byte[] base64Decode(byte[] base64EncodedBytes) {
        if (base64EncodedBytes == null) {
            throw new IllegalArgumentException("Invalid Base64: input is null");
        }
        var base64String = new String(base64EncodedBytes, StandardCharsets.UTF_8);
        if (!isValidBase64Syntax(base64String)) {
            throw new IllegalArgumentException("Invalid Base64 syntax");
        }
        return Base64.getDecoder().decode(base64EncodedBytes);
    }

    /**
     * Rejects the empty string, so base64Decode never returns an empty array. Line-wrapped input
     * fails the pattern, and "abc" fails because its length is not a multiple of four.
     */
    private static boolean isValidBase64Syntax(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return false;
        }
        if (!BASE64_PATTERN.matcher(base64).matches()) {
            return false;
        }
        if (base64.length() % 4 != 0) {
            return false;
        }
        return true;
    }

}
