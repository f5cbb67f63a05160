/*
 * Checks the sortLanguage parameter against the requested sort. For a title sort, it pins that
 * sort to one language by adding a sort restriction on the language UUID path. The language is
 * either the single UUID the client sent or, when none is sent, the repository's default language;
 * the repository UUID is read from the query's path restrictions. Each rejection it makes is a
 * failed RequestValidation with status 400; a missing repository restriction instead throws,
 * giving a 500.
 */
package se.pelrabex.mt.backend.web.resources;

import jakarta.persistence.NoResultException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.QuerySortRestriction;
import se.pelrabex.jpaqueryframework.ejb.QueryUtils;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Normalizes title-based sorting onto the nested {@code titles.title} relation and restricts it to
 * a single MTB language.
 */
final class LocalizedTitleSortSupport {
    /**
     * These are the default paths used by the three-argument overload; callers whose entities are
     * laid out differently pass their own pair.
     */
    static final String TITLE_SORT_PATH = "titles.title";
    static final String LANGUAGE_QUALIFIER_PATH = "titles.languageEntity.uuid";

    /**
     * Holds static helpers only and is never instantiated.
     */
    private LocalizedTitleSortSupport() {
    }

    static RequestValidation configure(
            List<String> sortLanguage,
            QueryDataBuilder queryDataBuilder,
            LanguageBean languageBean
    ) {
        return configure(sortLanguage, queryDataBuilder, languageBean, TITLE_SORT_PATH, 
                LANGUAGE_QUALIFIER_PATH);
    }

    static RequestValidation configure(
            List<String> sortLanguage,
            QueryDataBuilder queryDataBuilder,
            LanguageBean languageBean,
            String titleSortPath,
            String languageQualifierPath
    ) {
        // Only title-based sorting triggers the nested title sort support.
        if (!titleSortPath.equalsIgnoreCase(queryDataBuilder.getQueryData().getSortBy())) {
            // Outside a title sort, any sortLanguage value is an error: sortBy=name with one
            // sortLanguage value fails, while sortBy=name with none passes and leaves the builder
            // untouched.
            return sortLanguage.isEmpty() ? RequestValidation.ok()
                    : RequestValidation.failed(
                    Response.Status.BAD_REQUEST,
                    "sortLanguage requires sortBy=" + titleSortPath
            );
        }

        // Two or more values fail here; zero values fall through to the repository default below.
        if (sortLanguage.size() > 1) {
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST,
                    "sortLanguage must contain exactly one language UUID"
            );
        }

        // The repository value is looked up under the "repositories" path key; if it is absent,
        // that is treated as a server fault, not a client error.
        String repositoryValue = QueryUtils.findPathRestrictionValue(
                queryDataBuilder.getPathData().pathRestrictions(), "repositories"
        ).orElseThrow(() -> new InternalServerErrorException("Missing repository UUID in path"));

        UUID repositoryUuid;

        try {
            repositoryUuid = UUID.fromString(repositoryValue);
        } catch (IllegalArgumentException exception) {
            return RequestValidation.failed(
                    Response.Status.BAD_REQUEST,
                    "Path parameter 'repositoryId' must be a valid UUID"
            );
        }

        LanguageEntity languageEntity;

        if (sortLanguage.isEmpty()) {
            try {
                // A NoResultException from the default-language lookup is turned into a 400
                // instead of propagating.
                languageEntity = languageBean.getDefaultLanguageInRepository(repositoryUuid);
            } catch (NoResultException exception) {
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST,
                        "Repository does not have a default language"
                );
            }
        } else {
            UUID languageUuid;

            try {
                languageUuid = UUID.fromString(sortLanguage.getFirst());
            } catch (IllegalArgumentException exception) {
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST,
                        "sortLanguage must be a valid UUID"
                );
            }

            // A null result means the UUID did not resolve to a language for this repository,
            // which is reported as 400 below.
            languageEntity = languageBean.getLanguageByUuid(languageUuid, repositoryUuid);

            if (languageEntity == null) {
                return RequestValidation.failed(
                        Response.Status.BAD_REQUEST,
                        "sortLanguage does not belong to the requested repository"
                );
            }
        }

        // The restriction keeps only title rows whose language UUID is in a one-element list, so
        // each item is sorted by a single title.
        queryDataBuilder.withSortRestrictions(
                List.of(
                        QuerySortRestriction.in(
                                languageQualifierPath,
                                List.of(languageEntity.getUuid())
                        )
                )
        );

        return RequestValidation.ok();
    }
}
