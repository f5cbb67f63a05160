/*
 * Exposes the user subscribers linked to chart models. Each row shows its uuid, a constant type of
 * "user" and its userId. A custom query parameter, registered as "modelVersion|version", restricts
 * the joined models to one revision. Its handler reads the repository and model UUIDs from the
 * request's path restrictions, checks the model through ModelBean, and then adds revision
 * restrictions. Without the parameter it uses the latest revision, with "approved" it uses the
 * latest locked revision, and otherwise it uses a given number. ModelBean is fetched from CDI on
 * first use and kept in a field.
 */
package se.pelrabex.mt.backend.web.resources;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.QueryUtils;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.UserSubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.UserSubscriberEntity_;
import se.pelrabex.web.java.rest.RequestValidation;

public final class UserSubscribersResource extends AbstractApiResource<UserSubscriberEntity> {

    /**
     * The parent relation is a collection, so a subscriber can be linked to many chart models.
     */
    private static final CollectionAttribute<UserSubscriberEntity, ChartModelEntity> parentRelationAttribute = UserSubscriberEntity_.models;

    private static final ResourceSingularAttribute<UserSubscriberEntity, String> userSubscriberUuidAttribute = AttributeFactory.create(
                    UserSubscriberEntity_.uuid)
            .withMandatory(true)
            .build();

    /**
     * Filters on the revision of the joined models under the name "version", through the
     * NODE_models path. It is used only as a restriction key in the handler and is not added as a
     * readable attribute.
     */
    private final ResourceSingularAttribute<ChartModelEntity, Integer> modelVersionAttribute = AttributeFactory.create(
                    ChartModelEntity_.revision)
            .withName("version")
            .withPath(List.of("NODE_models"))
            .build();

    /**
     * The locked flag of the joined models, named "versionLocked". It is restricted to "true" only
     * when an approved revision is asked for.
     */
    private final ResourceSingularAttribute<ChartModelEntity, Boolean> modelVersionLockedAttribute = AttributeFactory.create(
                    ChartModelEntity_.revisionLocked)
            .withName("versionLocked")
            .withPath(List.of("NODE_models"))
            .build();

    /**
     * Not injected. It is filled by modelBean() on first use.
     */
    private ModelBean modelBean;

    public UserSubscribersResource() {
        super(UserSubscriberEntity.class, userSubscriberUuidAttribute, parentRelationAttribute);
        addAttribute(userSubscriberUuidAttribute);
        // Every row reports type "user" from a constant, with no database column behind it.
        addAttribute(AttributeFactory.createConstant("type", "user",
                        UserSubscriberEntity.class, String.class)
                .build());
        addAttribute(AttributeFactory.create(UserSubscriberEntity_.userId).build());

        // The handler runs with the values given for this parameter, the restriction map it may
        // add to, and the query data holding the path.
        addCustomQueryParam("modelVersion|version", (versions, restrictions, dataBuilder) -> customVersionVerification(
                versions, restrictions, dataBuilder));
    }

    @SuppressWarnings("unchecked")
    public RequestValidation customVersionVerification(List<String> versions,
                                                       MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions,
                                                       QueryDataBuilder dataBuilder) {
        // Several values, for example ?version=1&version=2, are rejected with 400 before the path
        // is read.
        if (versions.size() > 1) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                    "Only one version can be specified.");
        }
        // The path must carry both a repositories and a models segment. A missing segment throws
        // IllegalStateException rather than returning a RequestValidation, and a malformed UUID
        // makes UUID.fromString throw.
        var repositoryUuid = UUID.fromString(QueryUtils.findPathRestrictionValue(dataBuilder.getPathData().pathRestrictions(), "repositories").orElseThrow(() -> new IllegalStateException("Missing repository UUID in path")));
        var modelUuid = UUID.fromString(QueryUtils.findPathRestrictionValue(dataBuilder.getPathData().pathRestrictions(), "models").orElseThrow(() -> new IllegalStateException("Missing model UUID in path")));
        // validate that the model exists in the repository
        var latestModel = modelBean().validateAndGetModel(modelUuid, repositoryUuid);

        // With no value, the latest revision is used: a model whose latest revision is 7 gets
        // version=7.
        if (versions.isEmpty()) {
            restrictions.add(modelVersionAttribute, String.valueOf(latestModel.getRevision()));
            return RequestValidation.ok();
        }

        // "approved" is matched without regard to case. It adds the latest locked revision
        // together with versionLocked=true, or returns 400 when no locked revision exists.
        if (versions.getFirst().equalsIgnoreCase("approved")) {
            return modelBean().findLatestLockedModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
                    .map(latestLockedModel -> {
                        restrictions.add(modelVersionAttribute, String.valueOf(latestLockedModel.getRevision()));
                        restrictions.add(modelVersionLockedAttribute, "true");
                        return RequestValidation.ok();
                    })
                    .orElseGet(() -> RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "No approved model revision found for model %s in repository %s."
                                    .formatted(modelUuid, repositoryUuid)));

        } else {
            var version = versions.getFirst();
            try {
                // The value must parse as an int of zero or more: "3" passes, while "-1" and "v3"
                // give 400. It is not checked against the revisions that exist.
                var parsedVersion = Integer.parseInt(version);
                if (parsedVersion < 0) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Version must be a non-negative integer or 'approved'.");
                }
            } catch (NumberFormatException e) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        "Version must be a non-negative integer or 'approved'.");
            }
        }

        // The original string is added, not the parsed number, so "03" passes the check and is
        // added as "03".
        restrictions.add(modelVersionAttribute, versions.getFirst());
        return RequestValidation.ok();
    }

    /**
     * Looks up ModelBean from the current CDI container the first time it is needed, and reuses it
     * afterward.
     */
    private ModelBean modelBean() {
        if (modelBean == null) {
            modelBean = CDI.current().select(ModelBean.class).get();
        }
        return modelBean;
    }
}
