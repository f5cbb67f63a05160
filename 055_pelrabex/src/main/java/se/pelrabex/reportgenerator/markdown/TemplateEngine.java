/*
 * Renders a profile's FreeMarker template against report data. Each call converts the ReportData
 * to a nested map with Jackson, replaces every string equal to a CoreEdgeType or ObjectType
 * constant name with that constant's string representation, and passes the result to the template
 * the profile names. The lookup maps are static and filled once at class load; the template
 * configuration and mapper belong to each instance.
 */
package se.pelrabex.reportgenerator.markdown;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;
import se.pelrabex.mt.backend.dto.enums.CoreEdgeType;
import se.pelrabex.reportgenerator.api.ReportProfile;
import se.pelrabex.reportgenerator.api.data.ReportData;
import se.pelrabex.reportgenerator.exception.ReportDataSerializationException;
import se.pelrabex.reportgenerator.exception.ReportGenerationException;
import se.pelrabex.reportgenerator.exception.TemplateProcessingException;

public class TemplateEngine {

    private final Configuration config;
    private final ObjectMapper objectMapper;

    /**
     * Keyed by constant name(); filled only in the static block below and only read afterwards.
     */
    private static final Map<String, String> EDGE_TYPE_LOOKUP_MAP = new HashMap<>();
    private static final Map<String, String> OBJECT_TYPE_LOOKUP_MAP = new HashMap<>();

    static {
        for(CoreEdgeType type : CoreEdgeType.values()) {
            EDGE_TYPE_LOOKUP_MAP.put(type.name(), type.getStringRepresentation());
        }
        for(ObjectType type : ObjectType.values()) {
            OBJECT_TYPE_LOOKUP_MAP.put(type.name(), type.toStringRepresentation());
        }
    }

    public TemplateEngine(){
        this.config = new Configuration();
        // Names resolve under /templates/ on the classpath, so the default profile loads
        // /templates/default-profile.ftl.
        this.config.setClassForTemplateLoading(this.getClass(), "/templates/");
        this.config.setDefaultEncoding("UTF-8");

        this.objectMapper = new ObjectMapper();
        this.objectMapper.registerModule(new JavaTimeModule());
        // With failOnUnknownId off, a bean naming a filter id that is not registered here does not
        // make conversion fail.
        SimpleFilterProvider filterProvider = new SimpleFilterProvider().setFailOnUnknownId(false);
        this.objectMapper.setFilterProvider(filterProvider);
    }

    /**
     * The output is buffered in memory and returned whole; a missing template or a rendering error
     * becomes TemplateProcessingException naming the template.
     */
    public <T> String process(final ReportData<T> reportData, ReportProfile<T> profile) throws ReportGenerationException {
        try {
            Template template = config.getTemplate(profile.getTemplateName());
            StringWriter writer = new StringWriter();
            // Top-level keys come from ReportData's getters, so templates see reportUuid,
            // generatedBy, language, generatedAt and payload.
            Map<String, Object> data = preProcessData(getDataAsFreemarkerMap(reportData));
            template.process(data, writer);
            return writer.toString();
        } catch(IOException | TemplateException exception) {
            throw new TemplateProcessingException("Could not render template: " + profile.getTemplateName(), exception);
        }
    }

    private Map<String, Object> preProcessData(final Map<String, Object> data) {
        // A null result yields an empty immutable map.
        if (data == null) return Map.of();
        return scrubMap(data);
    }

    private Map<String, Object> scrubMap(final Map<String, Object> map) {
        final Map<String, Object> cleanMap = new HashMap<>();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            cleanMap.put(entry.getKey(), scrubValue(entry.getValue()));
        }
        return cleanMap;
    }

    @SuppressWarnings("unchecked")
    private Object scrubValue(final Object data) {
        // Maps and lists are rebuilt with scrubbed contents at any depth; a string naming a
        // constant in both enums takes the edge-type text, and anything else, null included, is
        // returned unchanged.
        if (data instanceof Map<?, ?> map) {
            return scrubMap((Map<String, Object>) map);
        } else if (data instanceof List<?> list) {
            return list.stream().map(this::scrubValue).collect(Collectors.toList());
        } else if (data instanceof String str) {
            if (EDGE_TYPE_LOOKUP_MAP.containsKey(str)) {
                return EDGE_TYPE_LOOKUP_MAP.get(str);
            } else if (OBJECT_TYPE_LOOKUP_MAP.containsKey(str)) {
                return OBJECT_TYPE_LOOKUP_MAP.get(str);
            }
        }
        return data;
    }

    public <T> Map<String, Object> getDataAsFreemarkerMap(final ReportData<T> reportData) throws ReportDataSerializationException {
        try {
            // convertValue reports failures as IllegalArgumentException, rewrapped here as
            // ReportDataSerializationException.
            return objectMapper.convertValue(reportData, new TypeReference<Map<String, Object>>() {});
        } catch(IllegalArgumentException exception) {
            throw new ReportDataSerializationException("Could not serialize report data for template rendering", exception);
        }
    }
}
