/*
 * Publishes group subscriber records through the generic AbstractApiResource machinery. It
 * declares the subscriber uuid, a constant type of "group" and the group name as attributes, and
 * the models collection as the parent relation. The only custom logic is
 * customVersionVerification, registered for the version query parameter. It reads the repository
 * and model UUIDs from the request path, checks the model through a lazily looked-up ModelBean,
 * and adds restriction values on the linked models' revision, plus their locked flag in the
 * "approved" case.
 */
package se.pelrabex.mt.backend.web.resources;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.persistence.metamodel.CollectionAttribute;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.GroupSubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupSubscriberEntity_;
import se.pelrabex.web.java.rest.RequestValidation;

import static se.pelrabex.jpaqueryframework.ejb.AttributeFactory.create;
import static se.pelrabex.jpaqueryframework.ejb.AttributeFactory.createConstant;
import static se.pelrabex.jpaqueryframework.ejb.QueryUtils.findPathRestrictionValue;
import static se.pelrabex.web.java.rest.RequestValidation.failed;
import static se.pelrabex.web.java.rest.RequestValidation.ok;

public final class GroupSubscribersResource extends AbstractApiResource<GroupSubscriberEntity> {
    /**
     * Passed to the base constructor as the parent relation; the two model attributes below reach
     * the same collection through the "NODE_models" path.
     */
    private static final CollectionAttribute<GroupSubscriberEntity, ChartModelEntity> parentRelationAttribute = GroupSubscriberEntity_.models;
    /**
     * Mandatory uuid attribute, used both as the identifying attribute in the super call and as a
     * selectable output field.
     */
    private static final ResourceSingularAttribute<GroupSubscriberEntity, String> groupSubscriberUuidAttribute =
            create(GroupSubscriberEntity_.uuid).withMandatory(true).build();

    /**
     * Revision of the linked model, exposed under the name "version"; it is never passed to
     * addAttribute and only receives values from customVersionVerification.
     */
    private final ResourceSingularAttribute<ChartModelEntity, Integer> modelVersionAttribute =
            create(ChartModelEntity_.revision)
                    .withName("version")
                    .withPath(List.of("NODE_models"))
                    .build();
    /**
     * Locked flag of the linked model on the same path; it is only ever set, to "true", in the
     * "approved" branch.
     */
    private final ResourceSingularAttribute<ChartModelEntity, Boolean> modelVersionLockedAttribute =
            create(ChartModelEntity_.revisionLocked)
                    .withName("versionLocked")
                    .withPath(List.of("NODE_models"))
                    .build();

    /**
     * Stays null until the first modelBean() call fills it.
     */
    private ModelBean modelBean;

    public GroupSubscribersResource() {
        super(GroupSubscriberEntity.class, groupSubscriberUuidAttribute, parentRelationAttribute);
        addAttribute(groupSubscriberUuidAttribute);
        addAttribute(createConstant("type", "group", GroupSubscriberEntity.class, String.class).build());
        addAttribute(create(GroupSubscriberEntity_.groupName).withName("name").build());

        // The lambda forwards its three arguments unchanged, so the key "modelVersion|version" is
        // handled entirely by customVersionVerification.
        addCustomQueryParam("modelVersion|version", (versions, restrictions, dataBuilder) ->
                customVersionVerification(versions, restrictions, dataBuilder));
    }

    /**
     * Returns ok after adding at most two restriction values, or a BAD_REQUEST failure. Traces: []
     * adds the latest revision, e.g. "7"; ["Approved"] adds the newest locked revision plus
     * "true"; ["3"] adds "3"; ["-1"], ["x"] and ["1","2"] all fail.
     */
    public RequestValidation customVersionVerification(List<String> versions,
                                                       MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions,
                                                       QueryDataBuilder dataBuilder) {
        if (versions.size() > 1) {
            return failed(Response.Status.BAD_REQUEST, "Only one version can be specified.");
        }

        // A missing path segment raises IllegalStateException rather than returning a BAD_REQUEST
        // result, and a segment that is not a UUID makes UUID.fromString throw
        // IllegalArgumentException.
        final UUID repositoryUuid = UUID.fromString(findPathRestrictionValue(
                dataBuilder.getPathData().pathRestrictions(),
                "repositories")
                .orElseThrow(() -> new IllegalStateException("Missing repository UUID in path")));
        final UUID modelUuid = UUID.fromString(findPathRestrictionValue(
                dataBuilder.getPathData().pathRestrictions(),
                "models")
                .orElseThrow(() -> new IllegalStateException("Missing model UUID in path")));

        // Runs for every accepted list, including "approved" and numeric versions, although the
        // returned model is only read in the empty case below.
        final var latestModel = modelBean().validateAndGetModel(modelUuid, repositoryUuid);

        if (versions.isEmpty()) {
            restrictions.add(modelVersionAttribute, String.valueOf(latestModel.getRevision()));
            return ok();
        }

        if (versions.getFirst().equalsIgnoreCase("approved")) {
            return modelBean().findLatestLockedModelByUuidAndRepoUuid(modelUuid, repositoryUuid)
                    .map(latestLockedModel -> {
                        restrictions.add(modelVersionAttribute, String.valueOf(latestLockedModel.getRevision()));
                        restrictions.add(modelVersionLockedAttribute, "true");
                        return ok();
                    })
                    .orElseGet(() -> failed(Response.Status.BAD_REQUEST,
                                      "No approved model revision found for model %s in repository %s."
                                              .formatted(modelUuid, repositoryUuid)));
        }

        final var version = versions.getFirst();
        try {
            // The number is parsed only to validate it; the original text is what gets added, so
            // "007" is stored as "007". Values beyond int range throw NumberFormatException and
            // land in the catch.
            final int parsedVersion = Integer.parseInt(version);
            if (parsedVersion < 0) {
                return failed(Response.Status.BAD_REQUEST, "Version must be a non-negative integer or 'approved'.");
            }
        } catch (NumberFormatException e) {
            return failed(Response.Status.BAD_REQUEST, "Version must be a non-negative integer or 'approved'.");
        }
        restrictions.add(modelVersionAttribute, version);

        return ok();
    }

    /**
     * The first call fetches the bean from the current CDI container; later calls return the
     * cached instance.
     */
    private ModelBean modelBean() {
        if (modelBean == null) {
            modelBean = CDI.current().select(ModelBean.class).get();
        }
        return modelBean;
    }

}
