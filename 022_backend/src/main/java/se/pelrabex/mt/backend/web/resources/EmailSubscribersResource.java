/*
 * Exposes email subscribers of a model as a query resource built on AbstractApiResource,
 * identified by a mandatory uuid attribute and reached from the parent model through the models
 * relation. The constructor registers the attributes a subscriber exposes (uuid, email and a
 * constant type of "email") and hooks customVersionVerification to the version query parameter.
 * That hook turns the requested version into restrictions on the related model's revision, and for
 * "approved" also on its locked flag, so results are tied to one model revision. ModelBean is
 * looked up lazily through CDI instead of being injected.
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
import se.pelrabex.mt.backend.web.db.entities.EmailSubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.EmailSubscriberEntity_;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * API resource for subscribers that will be notified via email.
 *
 */
@SuppressWarnings("DuplicatedCode")
public final class EmailSubscribersResource extends AbstractApiResource<EmailSubscriberEntity> {
    /**
     * The collection on the subscriber that links it to its models; it is passed to the superclass
     * as the parent relation.
     */
    private static final CollectionAttribute<EmailSubscriberEntity, ChartModelEntity> parentRelationAttribute = EmailSubscriberEntity_.models;

    /**
     * Kept static because it is handed to super() in the constructor, where instance fields are
     * not yet initialized.
     */
    private static final ResourceSingularAttribute<EmailSubscriberEntity, String> emailSubscriberUuidAttribute = AttributeFactory
            .<EmailSubscriberEntity, String>create(EmailSubscriberEntity_.uuid)
            .withMandatory(true)
            .build();
    /**
     * Restriction key for the related model's revision, published under the name "version" and
     * reached through the "NODE_models" path; it is not registered with addAttribute and is used
     * only as a key in customVersionVerification.
     */
    private final ResourceSingularAttribute<ChartModelEntity, Integer> modelVersionAttribute =
            AttributeFactory.create(ChartModelEntity_.revision)
                    .withName("version")
                    .withPath(List.of("NODE_models"))
                    .build();
    /**
     * Companion key for the model's locked flag, used only when the caller asks for the approved
     * version.
     */
    private final ResourceSingularAttribute<ChartModelEntity, Boolean> modelVersionLockedAttribute =
            AttributeFactory.create(ChartModelEntity_.revisionLocked)
                    .withName("versionLocked")
                    .withPath(List.of("NODE_models"))
                    .build();
    /**
     * Filled on first use by modelBean(); always read through that method, never directly.
     */
    private ModelBean modelBean;

    public EmailSubscribersResource() {
        super(EmailSubscriberEntity.class, emailSubscriberUuidAttribute, parentRelationAttribute);

        // Registers the exposed attributes; type is a constant, so every subscriber reports
        // "email".
        addAttribute(emailSubscriberUuidAttribute);
        addAttribute(AttributeFactory.create(EmailSubscriberEntity_.email)
                             .build());
        addAttribute(AttributeFactory.<String>createConstant("type", "email", EmailSubscriberEntity.class, String.class)
                             .build());

        // Routes the version query parameter to customVersionVerification, which validates it and
        // adds the matching restrictions.
        addCustomQueryParam("modelVersion|version", this::customVersionVerification);
    }

    /**
     * Turns the version query values into restrictions on the related model: none selects the
     * latest revision, "approved" the newest locked revision, and a number that exact revision.
     */
    public RequestValidation customVersionVerification(List<String> versions,
                                                       MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions,
                                                       QueryDataBuilder dataBuilder) {
        // don't allow multiple versions to be specified
        if (versions.size() > 1) {
            // Two values, e.g. version=1 and version=2, are refused before any lookup is made.
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Only one version can be specified.");
        }

        // Both UUIDs come from the request path; a missing segment throws IllegalStateException,
        // and a malformed one makes UUID.fromString throw IllegalArgumentException.
        UUID repositoryUuid = UUID.fromString(
                QueryUtils.findPathRestrictionValue(dataBuilder.getPathData().pathRestrictions(), "repositories")
                        .orElseThrow(() -> new IllegalStateException("Missing repository UUID in path")));
        UUID modelUuid = UUID.fromString(
                QueryUtils.findPathRestrictionValue(dataBuilder.getPathData().pathRestrictions(), "models")
                        .orElseThrow(() -> new IllegalStateException("Missing model UUID in path")));

        // The returned model's revision becomes the default restriction when no version is given.
        ChartModelEntity latestModel = modelBean().validateAndGetModel(modelUuid, repositoryUuid);

        // With no version given, e.g. a latest revision of 7, the query is restricted to
        // version=7.
        if (versions.isEmpty()) {
            // latest model to be returned by default
            restrictions.add(modelVersionAttribute, String.valueOf(latestModel.getRevision()));
            return RequestValidation.ok();
        } else if (versions.getFirst().equalsIgnoreCase("approved")) {
            // approved model to be returned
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
            // Any other value must parse as a non-negative int: "3" passes, while "-1", "abc" and
            // " 3" are rejected with the same message.
            String version = versions.getFirst();
            // try to parse version
            try {
                int parsedVersion = Integer.parseInt(version);
                if (parsedVersion < 0) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Version must be a non-negative integer or 'approved'.");
                }
            } catch (NumberFormatException e) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST, "Version must be a non-negative integer or 'approved'.");
            }

            // The original string is stored as the restriction value, not the parsed number.
            restrictions.add(modelVersionAttribute, version);
            return RequestValidation.ok();
        }
    }

    /**
     * The first call resolves ModelBean from the current CDI container and caches it in the field;
     * later calls reuse that instance.
     */
    private ModelBean modelBean() {
        if (modelBean == null) {
            modelBean = CDI.current().select(ModelBean.class).get();
        }
        return modelBean;
    }
}
