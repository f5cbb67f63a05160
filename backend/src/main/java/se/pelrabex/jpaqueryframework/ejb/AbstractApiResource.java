package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.metamodel.Attribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Base of the resources over one entity type. Subclasses register in their constructor the
 * attributes a client can select, filter and sort on, the projections, custom query parameters,
 * aliases, result transforms and restriction modifiers; {@link QueryBean} runs the queries.
 */
public abstract class AbstractApiResource<E> implements SimpleApiResource<E> {

    private final Class<E> entityClass;
    private final ResourceSingularAttribute<? super E, ?> idAttribute;
    private final Attribute<? super E, ?> parentRelationAttribute;
    private final List<ResourceAttribute<?, ?>> attributes = new ArrayList<>();
    private final Map<Projection, List<Object>> projections = new EnumMap<>(Projection.class);
    private final Map<String, CustomQueryParam> customQueryParams = new LinkedHashMap<>();
    private final Map<String, String> queryAliases = new LinkedHashMap<>();
    private final List<Function<Object, ?>> transforms = new ArrayList<>();
    private final List<Function<QueryDataBuilder, RequestValidation>> restrictionModifiers = new ArrayList<>();
    private String assignedName;

    protected AbstractApiResource(Class<E> entityClass, ResourceSingularAttribute<? super E, ?> idAttribute) {
        this(entityClass, idAttribute, null);
    }

    /**
     * @param parentRelationAttribute the attribute leading to the entity of the parent node
     */
    protected AbstractApiResource(Class<E> entityClass, ResourceSingularAttribute<? super E, ?> idAttribute,
                                  Attribute<? super E, ?> parentRelationAttribute) {
        this.entityClass = entityClass;
        this.idAttribute = idAttribute;
        this.parentRelationAttribute = parentRelationAttribute;
    }

    protected void addAttribute(ResourceAttribute<?, ?> attribute) {
        attributes.add(attribute);
    }

    /**
     * Registers a projection by the names of registered attributes.
     */
    protected void addProjection(Projection projection, String... attributeNames) {
        projections.put(projection, new ArrayList<>(Arrays.asList(attributeNames)));
    }

    /**
     * Registers a projection by entity attributes; each stands for the registered attribute built
     * on it.
     */
    protected void addProjection(Projection projection, Attribute<?, ?>... entityAttributes) {
        projections.put(projection, new ArrayList<>(Arrays.asList(entityAttributes)));
    }

    /**
     * Accepts a query parameter named by a dotted attribute path as a restriction on that
     * attribute. First-level attributes are accepted without registration.
     */
    protected void addCustomQueryParam(String name) {
        customQueryParams.put(name, null);
    }

    /**
     * Registers a handler for a query parameter. The name may list alternatives separated by '|'.
     */
    protected void addCustomQueryParam(String name, CustomQueryParam handler) {
        customQueryParams.put(name, handler);
    }

    /**
     * Lets clients use the alias as the name of a query parameter.
     */
    protected void addQueryAlias(String alias, String target) {
        queryAliases.put(alias, target);
    }

    /**
     * Adds a transform of the whole result, the list of row maps, applied after the rows are built.
     */
    protected void addTransform(Function<Object, ?> transform) {
        transforms.add(transform);
    }

    /**
     * Adds a step that may change the restrictions of every query before it runs.
     */
    protected void addRestrictionModifier(Function<QueryDataBuilder, RequestValidation> modifier) {
        restrictionModifiers.add(modifier);
    }

    @Override
    public String getName() {
        ApiNode node = getClass().getAnnotation(ApiNode.class);
        if (node != null) {
            return node.value();
        }
        return assignedName != null ? assignedName : getClass().getSimpleName();
    }

    /**
     * Names a resource without its own node, after the compound node it is part of.
     */
    void assignName(String name) {
        if (assignedName == null) {
            assignedName = name;
        }
    }

    @Override
    public Class<E> getEntityClass() {
        return entityClass;
    }

    @Override
    public ResourceSingularAttribute<? super E, ?> getIdAttribute() {
        return idAttribute;
    }

    @Override
    public Attribute<? super E, ?> getParentRelationAttribute() {
        return parentRelationAttribute;
    }

    @Override
    public List<ResourceAttribute<?, ?>> getAllFirstLevelAttributes() {
        return attributes;
    }

    @Override
    public ResourceAttribute<?, ?> getAttribute(String path) {
        return Attributes.find(attributes, path);
    }

    @Override
    public QueryValidationResult validateProjection(Projection projection) {
        if (projection == Projection.SIMPLE && !projections.containsKey(Projection.SIMPLE)) {
            return QueryValidationResult.failure("Projection SIMPLE is not supported by " + getName() + ".");
        }
        return QueryValidationResult.success();
    }

    @Override
    public QueryValidationResult validateSelectionAttribute(String path) {
        return getAttribute(path) != null
                ? QueryValidationResult.success()
                : QueryValidationResult.failure("Unknown field '%s'.".formatted(path));
    }

    @Override
    public QueryValidationResult validateRestrictionAttribute(String name, String value) {
        ResourceAttribute<?, ?> attribute = getAttribute(name);
        if (!(attribute instanceof ResourceSingleAttribute<?, ?> single) || !attribute.isSimple()) {
            return QueryValidationResult.failure("Cannot restrict on '%s'.".formatted(name));
        }
        return Values.validate(single, value);
    }

    @Override
    public boolean hasCustomQueryParam(String name) {
        return findCustomQueryParam(name) != null;
    }

    /**
     * The registered name that a parameter name matches, ignoring case and trying each
     * alternative of a name with '|'; null when none matches.
     */
    String findCustomQueryParam(String name) {
        for (String registered : customQueryParams.keySet()) {
            for (String alternative : registered.split("\\|")) {
                if (alternative.equalsIgnoreCase(name)) {
                    return registered;
                }
            }
        }
        return null;
    }

    Map<String, CustomQueryParam> getCustomQueryParams() {
        return customQueryParams;
    }

    Map<String, String> getQueryAliases() {
        return queryAliases;
    }

    List<Function<Object, ?>> getTransforms() {
        return transforms;
    }

    List<Function<QueryDataBuilder, RequestValidation>> getRestrictionModifiers() {
        return restrictionModifiers;
    }

    /**
     * The names of the first-level attributes of a registered projection; null when the resource
     * registers none for it.
     */
    List<String> getProjectionNames(Projection projection) {
        List<Object> entries = projections.get(projection);
        if (entries == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Object entry : entries) {
            if (entry instanceof String name) {
                names.add(name);
            } else if (entry instanceof Attribute<?, ?> entityAttribute) {
                for (ResourceAttribute<?, ?> attribute : attributes) {
                    Attribute<?, ?> own = attribute.getAttribute();
                    if (own != null && own.getName().equals(entityAttribute.getName())) {
                        names.add(attribute.getName());
                        break;
                    }
                }
            }
        }
        return names;
    }

    @Override
    public String getDefaultSortAttribute() {
        return null;
    }

    @Override
    public SecurityRestriction getSecurityRestrictions(String userId, List<String> groups) {
        return null;
    }

    @Override
    public List<ResourceAttribute<?, ?>> getSecurityJoins(boolean useGroups) {
        return List.of();
    }
}
