/*
 * Exposes chart models as a queryable resource whose results are scoped to one parent repository
 * entity. The constructor registers the client-visible attributes, some renamed and some passed
 * through result transformations, along with custom query parameters and a simple projection. Each
 * custom parameter handler turns the raw request values into entries in the restrictions map, into
 * restrictions on the query data, or into extra joins on the builder's path data. The security
 * methods build an OR of owner, everyone and group read conditions. Those conditions reference
 * paths that must line up with the "SECURITY_"-prefixed joins returned by getSecurityJoins.
 */
package se.pelrabex.mt.backend.web.resources;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.QueryRestriction;
import se.pelrabex.jpaqueryframework.ejb.QueryUtils;
import se.pelrabex.jpaqueryframework.ejb.QueryValidationResult;
import se.pelrabex.jpaqueryframework.ejb.QueryValidator;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourcePluralAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestrictionFactory;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLinkEntity_;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity_;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity;
import se.pelrabex.mt.backend.web.db.entities.ModelContextEntity_;
import se.pelrabex.mt.backend.web.db.entities.ModelLanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.UserEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Attribute set and query handlers for ChartModelEntity, built on the generic AbstractApiResource
 * query machinery.
 */
public final class ChartModelsResource extends AbstractApiResource<ChartModelEntity> {

    /**
     * Passed to the superclass as the relation to the parent repository entity.
     */
    private static final SingularAttribute<ChartModelEntity, ?> parentRelationAttribute = ChartModelEntity_.repositoryEntity;

    /**
     * Model UUID, marked mandatory and used as the identifying attribute in the super call;
     * deletedRestriction also builds its notIn exclusion on it.
     */
    private static final ResourceSingularAttribute<ChartModelEntity, String> modelUuidAttribute = AttributeFactory.create(
            ChartModelEntity_.uuid
    )
            .withMandatory(true)
            .build();

    /**
     * Instance field rather than an inline registration because customVersionVerification adds a
     * "true" restriction on it for "approved" requests; the stored integer is exposed under this
     * name as a boolean.
     */
    private final ResourceSingularAttribute<ChartModelEntity, Boolean> versionLocked = AttributeFactory.create(ChartModelEntity_.revisionLocked)
            .withName("versionLocked")
            .withResultTransformation(Transforms::transformIntegerToBoolean)
            .build();

    /**
     * Kept as a field so the version handler can restrict by it and add a maxEq restriction on it;
     * clients see it as "version", not revision.
     */
    private final ResourceSingularAttribute<ChartModelEntity, Integer> version = AttributeFactory.create(
            ChartModelEntity_.revision
    ).withName("version")
            .build();

    /**
     * Null until modelBean() first runs; the CDI lookup result is then cached here for the
     * instance.
     */
    private ModelBean modelBean;

    public ChartModelsResource() {
        // The key and parent-relation attributes must reach the superclass before any addAttribute
        // call that depends on them.
        super(ChartModelEntity.class, modelUuidAttribute, parentRelationAttribute);

        addAttribute(modelUuidAttribute);
        // Per-language rows are exposed as "titles", joined back through
        // ModelLanguageEntity.modelEntity and reshaped by transformLanguages; each row carries
        // title, translated, and its language's uuid and defaultLanguage flag, added by two
        // separate withAttributes calls.
        addAttribute(
                AttributeFactory.create(ChartModelEntity_.languages, ModelLanguageEntity_.modelEntity)
                        .withResultTransformation(Transforms::transformLanguages)
                        .withName("titles")
                        .withAttributes(
                                AttributeFactory.create(ModelLanguageEntity_.title).build(),
                                AttributeFactory.create(ModelLanguageEntity_.translated).build(),
                                AttributeFactory.create(ModelLanguageEntity_.languageEntity)
                                        .withAttributes(
                                                AttributeFactory.create(LanguageEntity_.uuid).build()
                                        )
                                        .withAttributes(
                                                AttributeFactory.create(LanguageEntity_.defaultLanguage).build()
                                        )
                                        .build())
                        .build()
        );
        // The plain attributes below are exposed under their entity names unless withName renames
        // them, as with referenceID becoming "alternativeId" and parentRevision becoming
        // "parentVersion".
        addAttribute(AttributeFactory.create(ChartModelEntity_.modelType).build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.referenceID).withName("alternativeId").build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.workflowState).build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.parentRevision).withName("parentVersion").build());
        addAttribute(version);
        addAttribute(versionLocked);
        addAttribute(AttributeFactory.create(ChartModelEntity_.prefix).build());
        // The prefix lock, like the permission and notify flags further down, is stored as an
        // integer and converted to a boolean only in the result.
        addAttribute(AttributeFactory.create(ChartModelEntity_.prefixLocked)
                .withResultTransformation(Transforms::transformIntegerToBoolean)
                .build());
        // External document links come back as "documents", ordered by their position column; only
        // sourceId and the docId renamed to "uuid" are included.
        addAttribute(
                AttributeFactory.create(ChartModelEntity_.externalDocLinks, ExternalDocLinkEntity_.modelEntity)
                        .withName("documents")
                        .withSortBy(ExternalDocLinkEntity_.position.getName())
                        .withAttributes(
                                AttributeFactory.create(ExternalDocLinkEntity_.sourceId).build(),
                                AttributeFactory.create(ExternalDocLinkEntity_.docId).withName("uuid").build())
                        .build()
        );
        // The owner relation is flattened so the result field "owner" holds just the user's
        // userId; createdBy and lastModifiedBy below follow the same pattern.
        addAttribute(
                AttributeFactory.create(ChartModelEntity_.owner)
                        .withAttributes(
                                AttributeFactory.create(UserEntity_.userId).withName("owner").build()
                        )
                        .build()
        );
        // The group relation yields only its uuid as "group", run through setDefaultGroup before
        // it is returned.
        addAttribute(
                AttributeFactory.create(ChartModelEntity_._group)
                        .withAttributes(
                                AttributeFactory.create(GroupEntity_.uuid)
                                        .withName("group")
                                        .withResultTransformation(Transforms::setDefaultGroup)
                                        .build()
                        )
                        .build()
        );
        // The six read/write flags for owner, group and all are also queried by
        // getSecurityRestrictions, which rebuilds them with explicit paths instead of reusing
        // these registrations.
        addAttribute(AttributeFactory.create(ChartModelEntity_.ownerRead)
                .withResultTransformation(Transforms::transformIntegerToBoolean)
                .build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.ownerWrite)
                .withResultTransformation(Transforms::transformIntegerToBoolean)
                .build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.groupRead)
                .withResultTransformation(Transforms::transformIntegerToBoolean)
                .build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.groupWrite)
                .withResultTransformation(Transforms::transformIntegerToBoolean)
                .build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.allRead)
                .withResultTransformation(Transforms::transformIntegerToBoolean)
                .build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.allWrite)
                .withResultTransformation(Transforms::transformIntegerToBoolean)
                .build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.notify)
                .withResultTransformation(Transforms::transformIntegerToBoolean)
                .build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.locked).build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.lockedBy).build());
        addAttribute(AttributeFactory.create(ChartModelEntity_.created).build());
        addAttribute(
                AttributeFactory.create(ChartModelEntity_.createdBy)
                        .withAttributes(
                                AttributeFactory.create(UserEntity_.userId).withName("createdBy").build()
                        )
                        .build()
        );
        addAttribute(AttributeFactory.create(ChartModelEntity_.lastModified).build());
        addAttribute(
                AttributeFactory.create(ChartModelEntity_.lastModifiedBy)
                        .withAttributes(
                                AttributeFactory.create(UserEntity_.userId).withName("lastModifiedBy").build()
                        )
                        .build()
        );
        addAttribute(AttributeFactory.create(ChartModelEntity_.historyEdited)
                .withResultTransformation(Transforms::transformIntegerToBoolean)
                .build());
        // The stored history path is split on ":" into its separate entries by
        // transformSeparatedString.
        addAttribute(AttributeFactory.create(ChartModelEntity_.historyPath)
                .withResultTransformation(historyPath -> Transforms.transformSeparatedString(historyPath, ":"))
                .build());

        // Allows filtering on the nested language uuid; the alias below lets clients write
        // language=<uuid> instead of the full dotted path.
        addCustomQueryParam("titles.languageEntity.uuid");
        addQueryAlias("language", "titles.languageEntity.uuid");
        // Version values registered under "modelVersion|version" are routed to
        // customVersionVerification, which receives the values, the restrictions map and the query
        // builder.
        addCustomQueryParam("modelVersion|version", (values,
                                                      restrictions,
                                                      dataBuilder) -> customVersionVerification(values, restrictions,
                dataBuilder));
        // modelContext and includeDeleted get their own handlers, each of which may add
        // restrictions or joins to the current query.
        addCustomQueryParam("modelContext", (values, restrictions, dataBuilder) -> modelContextRestriction(values, restrictions, dataBuilder));
        addCustomQueryParam("includeDeleted", (values, restrictions, dataBuilder) -> deletedRestriction(values, restrictions, dataBuilder));

        // The SIMPLE projection limits results to uuid and modelType.
        addProjection(Projection.SIMPLE, new Attribute[]{
                ChartModelEntity_.uuid,
                ChartModelEntity_.modelType
        });
    }

    /**
     * Example traces: [] adds only maxEq(version), giving the highest revision; ["Approved"] adds
     * maxEq plus versionLocked=true; ["3","5"] validates and adds each value. Any value failing
     * validation returns 400 at once, and values accepted before it stay in the restrictions map.
     * ["approved","3"] takes the else branch, so "approved" is validated as a version number.
     */
    public RequestValidation customVersionVerification(final List<String> version,
                                                       final MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions,
                                                       final QueryDataBuilder dataBuilder) {
        // No value or "approved" selects the latest version; "approved" additionally requires it to be locked
        if (version.isEmpty() || (version.size() == 1 && version.getFirst().equalsIgnoreCase("approved"))) {
            // Added to the query data rather than the restrictions map, because it picks the
            // maximum revision instead of comparing against a value.
            dataBuilder.getQueryData().getRestrictions().add(QueryRestriction.maxEq(this.version));
            if (!version.isEmpty()) {
                // Only the explicit "approved" case reaches here, since an empty list also enters
                // this branch but must not require a lock.
                restrictions.add(versionLocked, "true");
            }
        } else {
            for (String parameterValue : version) {
                final QueryValidationResult attributeValidation = validateRestrictionAttribute(this.version.getName(), parameterValue);
                if (attributeValidation.isSuccess()) {
                    // get returns null when no version restriction exists yet; the contains check
                    // stops repeated values such as ["2","2"] from being added twice.
                    if (restrictions.get(this.version) == null || !restrictions.get(this.version).contains(parameterValue)) {
                        restrictions.add(this.version, parameterValue);
                    }
                } else {
                    // Validation uses the attribute's public name "version", so messages refer to
                    // that name and not to revision.
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, QueryValidator.failedValidationToMessage(attributeValidation));
                }
            }
        }
        return RequestValidation.ok();
    }

    /**
     * With an empty list nothing is joined or restricted. Otherwise all ids are sent as one
     * comma-joined value, e.g. ["a","b"] becomes "a,b".
     */
    public RequestValidation modelContextRestriction(final List<String> modelContexts,
                                                     final MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions,
                                                     final QueryDataBuilder dataBuilder) {
        if (!modelContexts.isEmpty()) {
            // The join's path ends in "NODE_modelContexts", which is the same segment the id
            // attribute's path starts with, so the uuid restriction applies to the joined context
            // rows.
            final ResourcePluralAttribute<ChartModelEntity, ModelContextEntity> modelContextAttribute = AttributeFactory
                    .create(ChartModelEntity_.modelContexts, ModelContextEntity_.models)
                    .withPath(List.of("NODE_" + getName(), "NODE_" + ChartModelEntity_.modelContexts.getName()))
                    .build();
            final ResourceSingularAttribute<ModelContextEntity, String> modelContextIdAttribute = AttributeFactory
                    .create(ModelContextEntity_.uuid)
                    .withPath(List.of("NODE_" + ChartModelEntity_.modelContexts.getName(),
                                      ModelContextEntity_.uuid.getName()))
                    .build();
            restrictions.add(modelContextIdAttribute, String.join(",", modelContexts));
            // The join has to be registered on the path data; without it the id attribute's path
            // would point at an alias the query never creates.
            dataBuilder.getPathData().joins().add(modelContextAttribute);
        }
        return RequestValidation.ok();
    }

    /**
     * Accepted inputs are none, a single "false" (both exclude deleted models) or a single "true"
     * (no filter), all compared case-insensitively. Anything else, such as ["yes"] or
     * ["true","false"], is rejected with 400.
     */
    public RequestValidation deletedRestriction(final List<String> includeDeleted,
                                                final MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions,
                                                final QueryDataBuilder dataBuilder) {
        // Unless deleted models are explicitly requested, exclude those deleted in the repository
        if (includeDeleted.isEmpty() || (includeDeleted.size() == 1 && includeDeleted.getFirst().equalsIgnoreCase("false"))) {
            // The repository uuid comes from the "repositories" path restriction; if it is missing
            // the request fails with a server error. A value that is not a valid UUID makes
            // UUID.fromString throw IllegalArgumentException.
            final String repositoryUuid = QueryUtils.findPathRestrictionValue(dataBuilder.getPathData().pathRestrictions(), "repositories")
                    .orElseThrow(() -> new InternalServerErrorException("Missing repository UUID in path"));
            final List<String> deletedModelUuids = modelBean().getDeletedModelsIn(UUID.fromString(repositoryUuid));
            // The notIn restriction is skipped when the list of deleted models is empty, so no
            // restriction with an empty value list is added.
            if (!deletedModelUuids.isEmpty()) {
                dataBuilder.getQueryData().getRestrictions().add(QueryRestriction.notIn(modelUuidAttribute, deletedModelUuids));
            }
        } else if (includeDeleted.size() != 1 || !includeDeleted.getFirst().equalsIgnoreCase("true")) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                            "Parameter 'includeDeleted' must be a single value that is either 'false' or 'true'");
        }
        return RequestValidation.ok();
    }

    /**
     * Read access is the OR of up to three branches: the user owns the model and ownerRead is
     * true, allRead is true, or, only when groups is non-empty, the model's group is among the
     * given groups and groupRead is true.
     */
    @Override
    public SecurityRestriction getSecurityRestrictions(final String userId, final List<String> groups) {
        final List<SecurityRestriction> securityRestrictions = new ArrayList<>();
        // The owner check reaches userId through the "SECURITY_owner" segment, which only exists
        // in the query when getSecurityJoins has added the matching owner join.
        securityRestrictions.add(
                SecurityRestrictionFactory.create()
                        .and(
                                SecurityRestrictionFactory.create(AttributeFactory.create(UserEntity_.userId)
                                                                          .withPath(List.of("NODE_" + getName(),
                                                                                            "SECURITY_" + ChartModelEntity_.owner.getName(),
                                                                                            UserEntity_.userId.getName()))
                                                                          .build())
                                        .withValues(userId)
                                        .build(),
                                SecurityRestrictionFactory.create(AttributeFactory.create(ChartModelEntity_.ownerRead)
                                                                          .withPath(List.of("NODE_" + getName(),
                                                                                            ChartModelEntity_.ownerRead.getName()))
                                                                          .withResultTransformation(Transforms::transformIntegerToBoolean)
                                                                          .build())
                                        .withValues("true")
                                        .build()
                        )
                        .build()
        );
        securityRestrictions.add(
                SecurityRestrictionFactory.create(AttributeFactory.create(ChartModelEntity_.allRead)
                                                          .withPath(List.of("NODE_" + getName(), ChartModelEntity_.allRead.getName()))
                                                          .withResultTransformation(Transforms::transformIntegerToBoolean)
                                                          .build())
                        .withValues("true")
                        .build()
        );
        // With no groups the group branch is left out entirely, so no condition is built with an
        // empty value list.
        if (!groups.isEmpty()) {
            securityRestrictions.add(
                    SecurityRestrictionFactory.create()
                            .and(
                                    SecurityRestrictionFactory.create(AttributeFactory.create(GroupEntity_.uuid)
                                                                              .withPath(List.of("NODE_" + getName(),
                                                                                                "SECURITY_" + ChartModelEntity_._group.getName(),
                                                                                                GroupEntity_.uuid.getName()))
                                                                              .build())
                                            .withValues(groups)
                                            .build(),
                                    SecurityRestrictionFactory.create(AttributeFactory.create(ChartModelEntity_.groupRead)
                                                                              .withPath(List.of("NODE_" + getName(),
                                                                                                ChartModelEntity_.groupRead.getName()))
                                                                              .withResultTransformation(Transforms::transformIntegerToBoolean)
                                                                              .build())
                                            .withValues("true")
                                            .build()
                            )
                            .build()
            );
        }
        // The branches collected above are combined with OR into the single restriction that is
        // returned.
        return SecurityRestrictionFactory.create().or(securityRestrictions).build();
    }

    /**
     * Returns the joins that the security restriction paths depend on. The owner join is always
     * added; the group join only when useGroups is true, so the caller must pass true whenever
     * group restrictions are in use.
     */
    @Override
    public List<ResourceAttribute<?, ?>> getSecurityJoins(final boolean useGroups) {
        final List<ResourceAttribute<?, ?>> joins = new ArrayList<>();
        joins.add(AttributeFactory.create(ChartModelEntity_.owner)
                          .withPath(List.of("NODE_" + getName(), "SECURITY_" + ChartModelEntity_.owner.getName()))
                          .build());
        if (useGroups) {
            joins.add(AttributeFactory.create(ChartModelEntity_._group)
                              .withPath(List.of("NODE_" + getName(), "SECURITY_" + ChartModelEntity_._group.getName()))
                              .build());
        }
        return joins;
    }

    // Resolved lazily through CDI since this resource is not itself injected
    private ModelBean modelBean() {
        if (modelBean == null) {
            // Looked up through CDI.current() at runtime and stored so later calls on the same
            // instance skip the lookup.
            modelBean = CDI.current().select(ModelBean.class, new Annotation[0]).get();
        }
        return modelBean;
    }

}
