package se.pelrabex.mt.backend.ejb.beans.attributes;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;

import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.query.filter.option.attribute.ChecklistType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.option.attribute.OptionType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementElement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.RefinementTemplate;
import se.pelrabex.mt.backend.ejb.beans.query.filter.refinement.XMLRefinement;
import se.pelrabex.mt.backend.ejb.beans.query.filter.simple.attribute.NumberType;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.NativeQuery;

/**
 * Turns stored attribute (description) values of one repository into display text: option and
 * checklist keys become their option values in the value's language, a symbol attribute becomes
 * the title of the symbol in the search space, a number gets the unit of its refinement, and rich
 * text can lose its markup. Other values are shown as stored. The attribute types and languages
 * of the repository are read when the formatter is made.
 */
public class AttributeFormatter {

    private static final String RICH_TEXT = "se.pelrabex.rich.text";
    private static final String SYMBOL = "se.pelrabex.symbol.attribute";

    private static final Pattern UNIT = Pattern.compile("<unit-column>(.*?)</unit-column>", Pattern.DOTALL);

    /**
     * The symbol with the uuid among the vertices of the model context.
     */
    private static final String SQL_SYMBOL_TITLE_IN_CONTEXT = """
        select ls.title
        from symbol s, language_symbol ls, user_language l
        where ls.fk_symbol = s.id
        and ls.fk_language = l.id
        and s.uuid = ?
        and l.uuid = ?
        and s.id in (select v.fk_symbol from vertex v, model_context_entry ce
                     where v.fk_model = ce.fk_model and ce.fk_context = ?)
        """;

    /**
     * The symbol with the uuid in the workspace.
     */
    private static final String SQL_SYMBOL_TITLE_IN_WORKSPACE = """
        select ls.title
        from symbol s, language_symbol ls, user_language l, snapshot_symbol ss
        where ls.fk_symbol = s.id
        and ls.fk_language = l.id
        and ss.fk_symbol = s.id
        and s.uuid = ?
        and l.uuid = ?
        and ss.fk_snapshot = ?
        """;

    private final EntityManager em;
    private final Map<UUID, DescriptionTypeEntity> types = new LinkedHashMap<>();
    private final Map<UUID, LanguageEntity> languages = new HashMap<>();
    /**
     * Option key to option value, per attribute type and language, filled on first use.
     */
    private final Map<UUID, Map<UUID, Map<String, String>>> options = new HashMap<>();

    public AttributeFormatter(EntityManager em, long repositoryId) {
        this.em = em;
        RepositoryEntity repository = em.find(RepositoryEntity.class, repositoryId);
        if (repository != null) {
            for (DescriptionTypeEntity type : repository.getDescriptionTypes()) {
                types.put(UUID.fromString(type.getUuid()), type);
            }
            for (LanguageEntity language : repository.getLanguages()) {
                languages.put(UUID.fromString(language.getUuid()), language);
            }
        }
    }

    /**
     * @return the attribute types of the repository
     */
    public List<UUID> getTypeIds() {
        return new ArrayList<>(types.keySet());
    }

    /**
     * The value as display text, rich text kept as it is.
     */
    public String getStringValue(SearchSpace searchSpace, UUID typeId, UUID languageId, String rawValue) {
        return getStringValue(searchSpace, typeId, languageId, rawValue, false);
    }

    /**
     * @param searchSpace where a symbol named by a symbol attribute is looked up
     * @param typeId the attribute type of the value
     * @param languageId the language of the value
     * @param rawValue the stored value
     * @param stripHtml whether rich text is given as plain text
     * @return the value as display text; null only for a null value
     */
    public String getStringValue(SearchSpace searchSpace, UUID typeId, UUID languageId, String rawValue, boolean stripHtml) {
        if (rawValue == null) {
            return null;
        }
        DescriptionTypeEntity type = types.get(typeId);
        if (type == null || type.getDataType() == null || rawValue.isBlank()) {
            return rawValue;
        }
        switch (type.getDataType()) {
            case RICH_TEXT:
                return stripHtml ? Jsoup.parse(rawValue).body().text() : rawValue;
            case OptionType.ID: {
                // A single key; an unknown key is shown as it is.
                Map<String, String> values = options(typeId, languageId);
                return values.getOrDefault(rawValue, rawValue);
            }
            case ChecklistType.ID: {
                // Checked keys are stored as "|a|b|"; blank and unknown keys are left out.
                Map<String, String> values = options(typeId, languageId);
                return Arrays.stream(rawValue.split("\\|"))
                        .filter(key -> !key.isBlank())
                        .map(values::get)
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining(", "));
            }
            case SYMBOL:
                return symbolTitle(searchSpace, rawValue, languageId);
            case NumberType.ID: {
                String refinement = type.getRefinement(languages.get(languageId));
                if (refinement != null) {
                    Matcher unit = UNIT.matcher(refinement);
                    if (unit.find() && !unit.group(1).isBlank()) {
                        return rawValue + " " + unit.group(1).trim();
                    }
                }
                return rawValue;
            }
            default:
                return rawValue;
        }
    }

    private Map<String, String> options(UUID typeId, UUID languageId) {
        return options
                .computeIfAbsent(typeId, key -> new HashMap<>())
                .computeIfAbsent(languageId, key -> readOptions(types.get(typeId), languages.get(languageId)));
    }

    /**
     * Column 0 of the option element holds the key and column 1 the value.
     */
    private static Map<String, String> readOptions(DescriptionTypeEntity type, LanguageEntity language) {
        Map<String, String> result = new HashMap<>();
        if (language == null) {
            return result;
        }
        String refinement = type.getRefinement(language);
        if (refinement == null || refinement.isBlank()) {
            return result;
        }
        RefinementTemplate template;
        if (OptionType.ID.equals(type.getDataType())) {
            refinement = OptionType.convertIfOldFormat(refinement);
            template = OptionType.createOptionTemplate(refinement);
        } else {
            refinement = ChecklistType.convertIfOldFormat(refinement);
            template = ChecklistType.createChecklistTemplate(refinement);
        }
        List<RefinementElement> elements = new XMLRefinement(template, refinement).getElements();
        if (elements.isEmpty()) {
            return result;
        }
        RefinementElement element = elements.get(0);
        for (int row = 0; row < element.getRowSize(); row++) {
            result.put(element.getValueAt(row, 0), element.getValueAt(row, 1));
        }
        return result;
    }

    /**
     * The value is the UUID of a symbol. Its title in the model context, or else in the workspace
     * of the search space; an empty string when the symbol or its title is not found.
     */
    private String symbolTitle(SearchSpace searchSpace, String symbolUuid, UUID languageId) {
        JPQLResultSet rs;
        if (searchSpace.isModelContext()) {
            rs = new NativeQuery.Longs(em, SQL_SYMBOL_TITLE_IN_CONTEXT)
                    .setParam(1, symbolUuid)
                    .setParam(2, languageId.toString())
                    .setParam(3, searchSpace.getModelContextId())
                    .getResultSet();
        } else {
            rs = new NativeQuery.Longs(em, SQL_SYMBOL_TITLE_IN_WORKSPACE)
                    .setParam(1, symbolUuid)
                    .setParam(2, languageId.toString())
                    .setParam(3, searchSpace.getWorkspaceId())
                    .getResultSet();
        }
        if (rs.nextRow()) {
            String title = rs.nextString();
            return title == null ? "" : title;
        }
        return "";
    }
}
