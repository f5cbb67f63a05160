/*
 * Turns a REST path and its query parameters into Criteria queries and returns page or single-row
 * responses. The public methods parse the parameters into a Request and the path into segments.
 * query then either plans one simple resource, or plans each child of a compound resource and
 * merges their results in memory. A plan is built by plan and completed in order with selection,
 * sort and filter, because filter reads the selection; count and keys then apply the same plan to
 * queries of their own. Keys become entities through load and row maps through render and
 * renderAssociation, and finally pass through the resource's transforms.
 */
package se.pelrabex.jpaqueryframework.ejb;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceUnitUtil;
import jakarta.persistence.Tuple;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.From;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import se.pelrabex.jpaqueryframework.ejb.apitree.ApiTreeNode;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.PageDto;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Answers list and single requests for the resources of the API tree. A query path alternates
 * node names and ids, for example "repositories/{id}/models/{id}/vertices". The resource of the
 * last node is queried with the Criteria API: the ids in the path, query parameters, custom
 * parameters and the caller's security restriction become conditions; the response holds the
 * selected attributes of each row, paged and sorted as asked.
 */
public class QueryBean {

    /**
     * The session attribute with the caller's group ids, separated by commas.
     */
    static final String SESSION_USER_GROUPS = "user.groups";

    /**
     * Largest number of ids in one IN list when loading entities or collection elements; 1200 ids
     * take three queries of 500, 500 and 200.
     */
    private static final int LOAD_CHUNK = 500;

    private final EntityManager em;
    private final ApiResourceProvider apiResourceProvider;
    /**
     * Decides whether the caller has admin access, which skips the security restriction, and
     * supplies the user id before the security principal is asked.
     */
    private final AccessController accessController;

    public QueryBean(EntityManager em, ApiResourceProvider apiResourceProvider, AccessController accessController) {
        this.em = em;
        this.apiResourceProvider = apiResourceProvider;
        this.accessController = accessController;
    }

    /**
     * A page of the resources at the path, with the filter over all filterable fields.
     */
    public Response getResources(String path, String projection, String fields, String startAt, String maxResults,
                                 String sortBy, String ascending, String filter,
                                 UriInfo uriInfo, SecurityContext securityContext, HttpServletRequest httpRequest) {
        // Passes no filter fields, so a filter searches every selected text value.
        return getResources(path, projection, fields, startAt, maxResults, sortBy, ascending, filter, null,
                uriInfo, securityContext, httpRequest);
    }

    /**
     * A page of the resources at the path.
     */
    public Response getResources(String path, String projection, String fields, String startAt, String maxResults,
                                 String sortBy, String ascending, String filter, String filterFields,
                                 UriInfo uriInfo, SecurityContext securityContext, HttpServletRequest httpRequest) {
        // The Request constructor validates projection and ascending before the path is looked at,
        // so a bad parameter gives 400 even for an unknown resource.
        Request request = new Request(projection, fields, sortBy, ascending, filter, filterFields, uriInfo,
                securityContext, httpRequest);
        // startAt defaults to 0 and may not be negative; maxResults defaults to the page size and
        // must be at least 1, so "0" gives 400.
        request.startAt = parseInt(startAt, 0, 0, QueryParameters.START_AT);
        request.maxResults = parseInt(maxResults, QueryParameters.DEFAULT_PAGE_SIZE, 1, QueryParameters.MAX_RESULTS);
        List<QueryPlan.Segment> segments = parsePath(path);
        // A path ending in an id still answers with a page; that id becomes a restriction and sets
        // the single flag.
        Result result = query(segments, segments.getLast().id() != null, request, true);
        PageDto<Object> page = new PageDto<>();
        page.setStartAt(request.startAt);
        page.setMaxResults(request.maxResults);
        // The total counts every matching row, independent of startAt and maxResults.
        page.setTotal(result.total());
        page.setData(result.rows());
        return Response.ok(page).build();
    }

    /**
     * The resource at a path that ends with an id; 404 when no row matches.
     */
    public Response getSingleResource(String path, String projection, String fields, UriInfo uriInfo,
                                      SecurityContext securityContext, HttpServletRequest httpRequest) {
        // No sortBy means sort falls back to the resource's default sort attribute, and no filter
        // is applied.
        Request request = new Request(projection, fields, null, null, null, null, uriInfo, securityContext,
                httpRequest);
        List<QueryPlan.Segment> segments = parsePath(path);
        // A path that ends in a node name has no single row to return, so it is treated as not
        // found.
        if (segments.getLast().id() == null) {
            throw new NotFoundException("No id in query path " + path);
        }
        // Unpaged, so every matching key is fetched; only the first row is returned.
        Result result = query(segments, true, request, false);
        if (result.rows().isEmpty()) {
            // The 404 body names the full request URI when one is known, else the bare path.
            return ApiErrorResponse.notFound(uriInfo != null ? uriInfo.getRequestUri().toString() : path);
        }
        return Response.ok(result.rows().getFirst()).build();
    }

    // ---------------------------------------------------------------------------------------------
    // request

    /**
     * The parameters of one request.
     */
    private static final class Request {
        /**
         * Null when the request names no projection; selection then falls back to DEFAULT unless
         * fields are given.
         */
        final Projection projection;
        final String fields;
        final String sortBy;
        final boolean ascending;
        final String filter;
        final String filterFields;
        final MultivaluedMap<String, String> queryParameters;
        final SecurityContext securityContext;
        final HttpServletRequest httpRequest;
        int startAt;
        /**
         * Replaced by getResources; single requests keep this default, which unpaged queries
         * ignore.
         */
        int maxResults = QueryParameters.DEFAULT_PAGE_SIZE;

        Request(String projection, String fields, String sortBy, String ascending, String filter,
                String filterFields, UriInfo uriInfo, SecurityContext securityContext,
                HttpServletRequest httpRequest) {
            this.projection = projection == null ? null : parseProjection(projection);
            this.fields = blankToNull(fields);
            this.sortBy = blankToNull(sortBy);
            this.ascending = parseBoolean(ascending);
            // Unlike the other text parameters, the filter is not trimmed, so its spaces are part
            // of the pattern; only an empty string means no filter.
            this.filter = filter == null || filter.isEmpty() ? null : filter;
            this.filterFields = blankToNull(filterFields);
            // Without UriInfo there are no query parameters and thus no restrictions from them.
            this.queryParameters = uriInfo != null ? uriInfo.getQueryParameters() : new MultivaluedHashMap<>();
            this.securityContext = securityContext;
            this.httpRequest = httpRequest;
        }
    }

    /**
     * total counts all matching rows; rows holds only those of the requested page.
     */
    private record Result(long total, List<Object> rows) {
    }

    /**
     * Null and blank both become null; other values are trimmed.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Matches case-insensitively after trimming, so " simple " gives SIMPLE; unknown names give
     * 400 quoting the raw text.
     */
    private static Projection parseProjection(String name) {
        return Arrays.stream(Projection.values())
                .filter(value -> value.name().equalsIgnoreCase(name.trim()))
                .findFirst()
                .orElseThrow(() -> badRequest("Unknown projection '%s'.".formatted(name)));
    }

    private static boolean parseBoolean(String value) {
        // A missing or blank value counts as true, so ascending order is the default.
        if (value == null || value.isBlank() || value.trim().equalsIgnoreCase("true")) {
            return true;
        }
        if (value.trim().equalsIgnoreCase("false")) {
            return false;
        }
        throw badRequest("ascending must be true or false.");
    }

    private static int parseInt(String value, int defaultValue, int minimum, String name) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        // The range error thrown inside the try is not a NumberFormatException and passes the
        // catch: for START_AT, "-1" gives "at least 0". Text outside the int range fails parsing
        // and gets the "must be an integer" message.
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed < minimum) {
                throw badRequest("%s must be an integer of at least %d.".formatted(name, minimum));
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw badRequest("%s must be an integer.".formatted(name));
        }
    }

    /**
     * Returned rather than thrown, so callers write throw badRequest(...) and can pass it to
     * orElseThrow; the response carries the message with status 400.
     */
    private static RuntimeException badRequest(String message) {
        return new jakarta.ws.rs.WebApplicationException(message,
                RequestValidation.failed(Response.Status.BAD_REQUEST, message).response());
    }

    private static void check(RequestValidation validation) {
        validation.orThrow();
    }

    private List<QueryPlan.Segment> parsePath(String path) {
        // Leading and trailing slashes are dropped; even parts are node names and odd parts are
        // ids. "/repositories/3/models/" becomes repositories with id 3 and models with no id.
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        List<QueryPlan.Segment> segments = new ArrayList<>();
        ApiTreeNode node = null;
        for (int i = 0; i < parts.length; i += 2) {
            String name = parts[i];
            if (node == null) {
                try {
                    // The first name is looked up at the root; the provider's
                    // NoSuchElementException becomes 404.
                    node = apiResourceProvider.get(name);
                } catch (java.util.NoSuchElementException e) {
                    throw new NotFoundException("Unknown resource " + name);
                }
            } else {
                // Each later name must be a child of the previous node.
                node = node.getChildBy(name).orElseThrow(() -> new NotFoundException("Unknown resource " + name));
            }
            // An id is present only when a part follows the name.
            String id = i + 1 < parts.length ? parts[i + 1] : null;
            segments.add(new QueryPlan.Segment(name, id, node.getApiResource()));
        }
        return segments;
    }

    // ---------------------------------------------------------------------------------------------
    // caller

    private String userId(Request request) {
        // The principal's name is used only when the access controller has no user id.
        String userId = accessController.getUserId();
        if (userId == null && request.securityContext != null && request.securityContext.getUserPrincipal() != null) {
            userId = request.securityContext.getUserPrincipal().getName();
        }
        return userId;
    }

    private List<String> groups(Request request) {
        if (request.httpRequest == null) {
            return List.of();
        }
        // getSession(false) never creates a session just to read groups.
        HttpSession session = request.httpRequest.getSession(false);
        if (session == null || !(session.getAttribute(SESSION_USER_GROUPS) instanceof String groups)
                || groups.isBlank()) {
            return List.of();
        }
        // Only the whole value is trimmed and blank entries are dropped, so "a,,b" gives a and b.
        return Arrays.stream(groups.trim().split(",")).filter(group -> !group.isBlank()).toList();
    }

    // ---------------------------------------------------------------------------------------------
    // query

    private Result query(List<QueryPlan.Segment> segments, boolean single, Request request, boolean paged) {
        ApiResource target = segments.getLast().resource();
        SecurityRestriction security = null;
        List<ResourceAttribute<?, ?>> securityJoins = List.of();
        // Admin access skips security entirely. Otherwise the target may still give no
        // restriction, and security joins are fetched only when a restriction exists, told whether
        // the caller has groups.
        if (!accessController.isAdminAccess()) {
            List<String> groups = groups(request);
            security = target.getSecurityRestrictions(userId(request), groups);
            if (security != null) {
                securityJoins = target.getSecurityJoins(!groups.isEmpty());
            }
        }
        // Compound resources are merged from their children; any other target is cast to a simple
        // resource below.
        if (target instanceof AbstractCompoundApiResource compound) {
            return queryCompound(compound, segments, single, request, paged, security, securityJoins);
        }
        AbstractApiResource<?> resource = (AbstractApiResource<?>) target;
        QueryPlan plan = plan(resource, segments, single, request.sortBy, request.ascending, request.queryParameters,
                security, securityJoins, List.of(), new MultivaluedHashMap<>());
        // filter without filter fields reads plan.selection, so the selection must be set first.
        plan.selection = selection(resource, request.projection, request.fields);
        plan.sort = sort(plan, request.sortBy, request.ascending);
        filter(plan, request.filter, request.filterFields);

        // count and keys each build a fresh query from the same plan, so the total is independent
        // of the page.
        long total = count(plan);
        // An unpaged call passes -1, which keys takes as no limit.
        List<Key> keys = keys(plan, paged ? request.startAt : 0, paged ? request.maxResults : -1);
        List<Object> entities = load(resource.getEntityClass(), keys);
        // Rendering walks all first-level attributes and keeps those the selection includes; the
        // resource's transforms then run on the whole list.
        List<Object> rows = transform(resource, render(entities, resource.getAllFirstLevelAttributes(), plan.selection));
        return new Result(total, rows);
    }

    /**
     * Prepares the query of one simple resource: path restrictions, query parameters with custom
     * handlers and aliases, and the restriction modifiers.
     */
    private QueryPlan plan(AbstractApiResource<?> resource, List<QueryPlan.Segment> segments, boolean single,
                           String sortBy, boolean ascending, MultivaluedMap<String, String> parameters,
                           SecurityRestriction security, List<ResourceAttribute<?, ?>> securityJoins,
                           List<QuerySortRestriction> sortRestrictions,
                           MultivaluedMap<ResourceSingleAttribute<?, ?>, String> extraRestrictions) {
        // Each segment with an id restricts the id attribute of its resource, reached through the
        // node's alias. The last segment uses the queried resource, which is the child in compound
        // queries; earlier compound nodes use their main resource. For "repositories/3/models/5",
        // the repository id 3 and the model id 5 both become IN restrictions.
        List<QueryRestriction<String>> pathRestrictions = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            QueryPlan.Segment segment = segments.get(i);
            if (segment.id() == null) {
                continue;
            }
            SimpleApiResource<?> owner = i == segments.size() - 1
                    ? resource
                    : segment.resource() instanceof CompoundApiResource compound
                            ? compound.getMainResource()
                            : (SimpleApiResource<?>) segment.resource();
            ResourceSingularAttribute<?, ?> id = AttributeFactory.createCopyBuilder(owner.getIdAttribute())
                    .withPath(List.of(QueryPathData.nodeAlias(segment.name()),
                            owner.getIdAttribute().getAttribute().getName()))
                    .build();
            pathRestrictions.add(QueryRestriction.in(id, List.of(segment.id())));
        }
        // The join list starts empty and mutable; queryCompound appends the compound's joins
        // afterwards.
        QueryPathData pathData = new QueryPathData(resource, single, pathRestrictions, new ArrayList<>());
        QueryData data = new QueryData(pathData, sortBy);
        // Sort restrictions mapped from a compound are added before handlers and modifiers see the
        // data.
        data.getSortRestrictions().addAll(sortRestrictions);
        QueryDataBuilder builder = new QueryDataBuilder(data);
        MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions = new MultivaluedHashMap<>();
        // Copied into a new map, so values added for this resource stay out of the caller's map,
        // which queryCompound shares among children.
        extraRestrictions.forEach((attribute, values) -> restrictions.addAll(attribute, values));

        Map<String, List<String>> handlerValues = new LinkedHashMap<>();
        for (var parameter : parameters.entrySet()) {
            String name = parameter.getKey();
            if (QueryParameters.RESERVED_QUERY_PARAM_NAMES.contains(name)) {
                continue;
            }
            // Aliases match case-insensitively. A name registered as a custom parameter with a
            // handler only collects its values here, and its handler is called once later with all
            // of them.
            name = alias(resource.getQueryAliases(), name);
            String registered = resource.findCustomQueryParam(name);
            if (registered != null && resource.getCustomQueryParams().get(registered) != null) {
                handlerValues.computeIfAbsent(registered, key -> new ArrayList<>()).addAll(parameter.getValue());
                continue;
            }
            ResourceAttribute<?, ?> attribute = resource.getAttribute(name);
            // A plain name may be any attribute, but a dotted name is accepted only when
            // registered as a custom parameter without a handler. Either way it must be a simple
            // single attribute, else 400 quoting the name as sent.
            boolean accepted = attribute != null && (registered != null || !name.contains("."));
            if (!accepted || !(attribute instanceof ResourceSingleAttribute<?, ?> single1) || !attribute.isSimple()) {
                throw badRequest("Unknown query parameter '%s'.".formatted(parameter.getKey()));
            }
            // Each comma-separated part is validated, but the value is stored whole:
            // "status=OPEN,CLOSED" checks OPEN and CLOSED and adds "OPEN,CLOSED" as one value.
            for (String value : parameter.getValue()) {
                for (String part : value.split(",")) {
                    QueryValidationResult validation = Values.validate(single1, part.trim());
                    if (!validation.isSuccess()) {
                        throw badRequest(QueryValidator.failedValidationToMessage(validation));
                    }
                }
                restrictions.add(single1, value);
            }
        }
        // Every handler runs, with an empty list when its parameter was absent, and its returned
        // validation goes through check.
        for (var handler : resource.getCustomQueryParams().entrySet()) {
            if (handler.getValue() != null) {
                check(handler.getValue().apply(handlerValues.getOrDefault(handler.getKey(), new ArrayList<>()),
                        restrictions, builder));
            }
        }
        // Modifiers run after all handlers, in the resource's order.
        for (Function<QueryDataBuilder, RequestValidation> modifier : resource.getRestrictionModifiers()) {
            check(modifier.apply(builder));
        }
        QueryPlan plan = new QueryPlan(resource, segments, data, restrictions, security, securityJoins);
        // Only ascending is set here; the caller fills in selection, sort and the filter.
        plan.ascending = ascending;
        return plan;
    }

    /**
     * The first case-insensitive key match wins, in the map's iteration order; unmatched names
     * pass through.
     */
    private static String alias(Map<String, String> aliases, String name) {
        for (var alias : aliases.entrySet()) {
            if (alias.getKey().equalsIgnoreCase(name)) {
                return alias.getValue();
            }
        }
        return name;
    }

    private static Selection selection(AbstractApiResource<?> resource, Projection projection, String fields) {
        Selection selection = new Selection();
        // With neither projection nor fields the DEFAULT projection applies; fields alone select
        // only those fields.
        if (projection == null && fields == null) {
            projection = Projection.DEFAULT;
        }
        if (projection != null) {
            // validateProjection runs a second time only to build the message when it fails.
            check(resource.validateProjection(projection).isSuccess()
                    ? RequestValidation.ok()
                    : RequestValidation.failed(Response.Status.BAD_REQUEST,
                            QueryValidator.failedValidationToMessage(resource.validateProjection(projection))));
            // ALL, or a projection with no registered names, selects everything and returns at
            // once, so any fields are ignored.
            List<String> names = projection == Projection.ALL ? null : resource.getProjectionNames(projection);
            if (names == null) {
                return Selection.ALL;
            }
            for (String name : names) {
                // Projection names that do not resolve are skipped, whereas unknown fields give
                // 400 below.
                List<ResourceAttribute<?, ?>> chain = Attributes.chain(resource.getAllFirstLevelAttributes(), name);
                if (chain != null) {
                    selection.add(chain);
                }
            }
        }
        // Fields are added to the projection's names; " a, ,b " selects a and b.
        if (fields != null) {
            for (String field : fields.split(",")) {
                if (field.isBlank()) {
                    continue;
                }
                List<ResourceAttribute<?, ?>> chain = Attributes.chain(resource.getAllFirstLevelAttributes(), field.trim());
                if (chain == null) {
                    throw badRequest("Unknown field '%s'.".formatted(field.trim()));
                }
                selection.add(chain);
            }
        }
        return selection;
    }

    private static QueryPlan.Sort sort(QueryPlan plan, String sortBy, boolean ascending) {
        // An explicit sortBy wins over the resource's default; with neither there is no sort, and
        // keys orders by id only.
        String path = sortBy != null ? sortBy : plan.resource.getDefaultSortAttribute();
        if (path == null) {
            return null;
        }
        List<ResourceAttribute<?, ?>> chain = Attributes.chain(plan.resource.getAllFirstLevelAttributes(), path);
        // The sort target must be a simple single attribute; a chain that crosses more than one
        // collection is refused as well.
        if (chain == null || !(chain.getLast() instanceof ResourceSingleAttribute<?, ?>) || !chain.getLast().isSimple()) {
            throw badRequest("Cannot sort by '%s'.".formatted(path));
        }
        ResourcePluralAttribute<?, ?> collection = null;
        for (ResourceAttribute<?, ?> attribute : chain) {
            if (attribute instanceof ResourcePluralAttribute<?, ?> plural) {
                if (collection != null) {
                    throw badRequest("Cannot sort by '%s'.".formatted(path));
                }
                collection = plural;
            }
        }
        List<QuerySortRestriction> qualifiers = new ArrayList<>();
        // Sorting through a collection needs sort restrictions that pass through the same
        // collection and end at a single attribute, which pick the elements that count; keys takes
        // the greatest qualifying value. Without any such restriction the request gets 400.
        if (collection != null) {
            for (QuerySortRestriction restriction : plan.data.getSortRestrictions()) {
                List<ResourceAttribute<?, ?>> qualifier = Attributes.chain(plan.resource.getAllFirstLevelAttributes(),
                        restriction.path());
                if (qualifier != null && qualifier.contains(collection)
                        && qualifier.getLast() instanceof ResourceSingleAttribute<?, ?>) {
                    qualifiers.add(restriction);
                }
            }
            if (qualifiers.isEmpty()) {
                throw badRequest("Sorting by '%s' needs a qualifier for its collection.".formatted(path));
            }
        }
        return new QueryPlan.Sort(chain, collection, qualifiers, ascending);
    }

    private static void filter(QueryPlan plan, String filter, String filterFields) {
        if (filter == null) {
            return;
        }
        // The plan receives the lower-case LIKE pattern and, in filterLeaves, the text attributes
        // to search.
        plan.likePattern = likePattern(filter);
        List<ResourceAttribute<?, ?>> attributes = plan.resource.getAllFirstLevelAttributes();
        // Named filter fields search every text leaf below them, selected or not; without them
        // only selected attributes are searched.
        if (filterFields != null) {
            for (String field : filterFields.split(",")) {
                if (field.isBlank()) {
                    continue;
                }
                List<ResourceAttribute<?, ?>> chain = Attributes.chain(attributes, field.trim());
                if (chain == null) {
                    throw badRequest("Unknown filter field '%s'.".formatted(field.trim()));
                }
                textLeaves(chain.getLast(), Selection.ALL, plan.filterLeaves);
            }
        } else {
            for (ResourceAttribute<?, ?> attribute : attributes) {
                if (plan.selection.includes(attribute)) {
                    textLeaves(attribute, plan.selection.below(attribute), plan.filterLeaves);
                }
            }
        }
    }

    /**
     * Collects the stored text values at or below an attribute.
     */
    private static void textLeaves(ResourceAttribute<?, ?> attribute, Selection selection,
                                   List<ResourceSingleAttribute<?, ?>> leaves) {
        // A simple attribute is searched only when stored, meaning it has a JPA attribute or is a
        // cases attribute, and only when its value type is String; constants are not searched.
        if (attribute instanceof ResourceSingleAttribute<?, ?> single && attribute.isSimple()) {
            boolean stored = attribute.getAttribute() != null || attribute instanceof ResourceCasesAttribute<?, ?>;
            if (stored && Values.box(attribute.getValueType()) == String.class) {
                leaves.add(single);
            }
            return;
        }
        // Other attributes recurse into the children the selection includes.
        for (ResourceAttribute<?, ?> child : Attributes.children(attribute)) {
            if (selection.includes(child)) {
                textLeaves(child, selection.below(child), leaves);
            }
        }
    }

    /**
     * A LIKE pattern, lower case: '*' matches anything, "\*" is a literal asterisk, and LIKE's own
     * wildcards are escaped with a backslash.
     */
    static String likePattern(String filter) {
        // Filter "a*b\*c_%" becomes "a%b*c\_\%": the star is a wildcard, the escaped star is
        // literal, and LIKE's own wildcards are escaped. A backslash not followed by a star is
        // doubled.
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '\\' && i + 1 < filter.length() && filter.charAt(i + 1) == '*') {
                pattern.append('*');
                i++;
            } else if (c == '*') {
                pattern.append('%');
            } else if (c == '%' || c == '_' || c == '\\') {
                pattern.append('\\').append(c);
            } else {
                pattern.append(c);
            }
        }
        // Lower case with the root locale, whatever the server's locale.
        return pattern.toString().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------------------------------------
    // Criteria queries

    /**
     * The id of a row, with the value it is sorted by.
     */
    private record Key(Object id, Object sortValue) {
    }

    private SingularAttribute<?, ?> idAttribute(Class<?> entityClass) {
        // Null for a composite id; callers then select or count the root entity itself.
        EntityType<?> type = em.getMetamodel().entity(entityClass);
        if (!type.hasSingleIdAttribute()) {
            return null;
        }
        for (SingularAttribute<?, ?> attribute : type.getSingularAttributes()) {
            if (attribute.isId()) {
                return attribute;
            }
        }
        return null;
    }

    private long count(QueryPlan plan) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> query = cb.createQuery(Long.class);
        Root<?> root = query.from(plan.resource.getEntityClass());
        QueryScope scope = new QueryScope(cb, em.getMetamodel(), query, root);
        plan.apply(scope, query);
        SingularAttribute<?, ?> id = idAttribute(plan.resource.getEntityClass());
        // The id is counted when there is a single id attribute, else the root entity.
        Expression<?> counted = id != null ? root.get(id.getName()) : root;
        // A collection join repeats a row once per element, so the count is distinct then: a row
        // joined to three elements still counts once.
        query.select(scope.isPluralJoined() ? cb.countDistinct(counted) : cb.count(counted));
        return em.createQuery(query).getSingleResult();
    }

    /**
     * The ids of the rows in order, or the entities themselves when the entity has a composite id.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<Key> keys(QueryPlan plan, int startAt, int maxResults) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Tuple> query = cb.createTupleQuery();
        Root<?> root = query.from(plan.resource.getEntityClass());
        QueryScope scope = new QueryScope(cb, em.getMetamodel(), query, root);
        plan.apply(scope, query);
        // Whether plan.apply joined a collection, which repeats rows.
        boolean repeated = scope.isPluralJoined();
        SingularAttribute<?, ?> idAttribute = idAttribute(plan.resource.getEntityClass());
        Expression<?> id = idAttribute != null ? root.get(idAttribute.getName()) : root;

        Expression<?> sortValue = null;
        boolean aggregated = false;
        if (plan.sort != null) {
            // The sort attribute's expression within this query's joins.
            sortValue = scope.valueOf(plan.sort.attribute());
            if (plan.sort.collection() != null) {
                // Through a collection, the sort value is the greatest element value whose
                // qualifiers all hold; other elements give null and do not count. Grouping by id
                // then leaves one row and one sort value per owner. With a qualifier kind=primary,
                // only primary elements decide the order.
                List<jakarta.persistence.criteria.Predicate> picks = new ArrayList<>();
                for (QuerySortRestriction qualifier : plan.sort.qualifiers()) {
                    ResourceSingleAttribute<?, ?> attribute = (ResourceSingleAttribute<?, ?>) Attributes.find(
                            plan.resource.getAllFirstLevelAttributes(), qualifier.path());
                    picks.add(cb.in((Expression) scope.valueOf(attribute)).value(qualifier.values()));
                }
                sortValue = cb.greatest((Expression) cb.selectCase()
                        .when(cb.and(picks.toArray(jakarta.persistence.criteria.Predicate[]::new)), sortValue)
                        .otherwise(cb.nullLiteral(Values.box(plan.sort.attribute().getValueType()))));
                aggregated = true;
            }
        }
        if (idAttribute == null) {
            // With a composite id the entity itself is the key, and DISTINCT drops the repeats a
            // join makes.
            query.multiselect(sortValue != null ? List.of(root, sortValue) : List.of(root));
            query.distinct(repeated);
        } else if (sortValue != null) {
            query.multiselect(id, sortValue);
            if (aggregated) {
                query.groupBy(id);
            } else if (repeated) {
                // Here the sort value is one per root row, so grouping by id and value only
                // collapses the repeats the join made.
                query.groupBy(id, sortValue);
            }
        } else {
            query.multiselect(id);
            if (repeated) {
                query.groupBy(id);
            }
        }
        // Sort value first, then id as tie-breaker, so ties keep a fixed order across pages. The
        // id runs descending only when there is no sort value and descending order is asked; with
        // a sort value, ties stay in ascending id.
        List<Order> order = new ArrayList<>();
        if (sortValue != null) {
            order.add(plan.ascending ? cb.asc(sortValue) : cb.desc(sortValue));
        }
        if (idAttribute != null) {
            order.add(plan.ascending || sortValue != null ? cb.asc(id) : cb.desc(id));
        }
        query.orderBy(order);
        var typed = em.createQuery(query);
        // A maxResults of zero or less fetches every key.
        if (maxResults > 0) {
            typed.setFirstResult(startAt).setMaxResults(maxResults);
        }
        List<Key> keys = new ArrayList<>();
        for (Tuple tuple : typed.getResultList()) {
            // Position 0 holds the id or entity, position 1 the sort value when one is selected.
            keys.add(new Key(tuple.get(0), sortValue != null ? tuple.get(1) : null));
        }
        return keys;
    }

    /**
     * The entities of the keys, in key order.
     */
    private List<Object> load(Class<?> entityClass, List<Key> keys) {
        SingularAttribute<?, ?> idAttribute = idAttribute(entityClass);
        // Composite-id keys already are the entities.
        if (idAttribute == null) {
            return keys.stream().map(Key::id).toList();
        }
        Map<Object, Object> byId = new HashMap<>();
        List<Object> ids = keys.stream().map(Key::id).toList();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        PersistenceUnitUtil util = em.getEntityManagerFactory().getPersistenceUnitUtil();
        // Loaded in IN lists of at most LOAD_CHUNK ids and indexed by the identifier the
        // persistence unit reports.
        for (int from = 0; from < ids.size(); from += LOAD_CHUNK) {
            List<Object> chunk = ids.subList(from, Math.min(ids.size(), from + LOAD_CHUNK));
            CriteriaQuery<Object> query = cb.createQuery();
            Root<?> root = query.from(entityClass);
            query.select(root).where(root.get(idAttribute.getName()).in(chunk));
            for (Object entity : em.createQuery(query).getResultList()) {
                byId.put(util.getIdentifier(entity), entity);
            }
        }
        List<Object> entities = new ArrayList<>();
        // Entities are put back in key order; ids with no loaded entity are dropped, so the result
        // may be shorter than keys.
        for (Object id : ids) {
            Object entity = byId.get(id);
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }

    // ---------------------------------------------------------------------------------------------
    // rows

    /**
     * One row map per entity, holding the selected attributes.
     */
    private List<LinkedHashMap<String, Object>> render(List<?> entities, List<ResourceAttribute<?, ?>> attributes,
                                                       Selection selection) {
        // Rows are created up front, so each attribute pass fills the row at the same index as its
        // entity.
        List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            rows.add(new LinkedHashMap<>());
        }
        for (ResourceAttribute<?, ?> attribute : attributes) {
            if (!selection.includes(attribute)) {
                continue;
            }
            Selection below = selection.below(attribute);
            // The elements of all owners are rendered in one recursive call, then split back by
            // each owner's count: with 2, 0 and 3 elements, the owners get rendered[0..2), an
            // empty list and rendered[2..5).
            if (attribute instanceof ResourcePluralAttribute<?, ?> plural) {
                List<List<Object>> elements = elements(plural, entities);
                List<Object> all = new ArrayList<>();
                elements.forEach(all::addAll);
                List<LinkedHashMap<String, Object>> rendered = render(all, Attributes.children(plural), below);
                int next = 0;
                for (int i = 0; i < entities.size(); i++) {
                    List<Object> list = new ArrayList<>(rendered.subList(next, next + elements.get(i).size()));
                    next += elements.get(i).size();
                    // The list goes through the attribute's transform and is left out when that
                    // gives null and nulls are not included.
                    put(rows.get(i), plural, plural.transform(list));
                }
            } else if (attribute instanceof ResourceSingularAttribute<?, ?> singular && !singular.isSimple()) {
                renderAssociation(singular, entities, rows, below);
            } else if (attribute instanceof ResourceCasesAttribute<?, ?> cases) {
                for (int i = 0; i < entities.size(); i++) {
                    put(rows.get(i), cases, cases.transform(caseValue(cases, entities.get(i))));
                }
            } else if (attribute instanceof ResourceSingleAttribute<?, ?> single) {
                for (int i = 0; i < entities.size(); i++) {
                    put(rows.get(i), single, single.transform(value(single, entities.get(i))));
                }
            }
        }
        return rows;
    }

    private void renderAssociation(ResourceSingularAttribute<?, ?> association, List<?> entities,
                                   List<LinkedHashMap<String, Object>> rows, Selection selection) {
        // Only non-null targets are rendered, together in one call; positions records the row each
        // one belongs to.
        List<Object> targets = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            Object target = EntityAccess.read(entities.get(i), association.getAttribute().getName());
            if (target != null) {
                targets.add(target);
                positions.add(i);
            }
        }
        List<ResourceAttribute<?, ?>> children = Attributes.children(association);
        List<LinkedHashMap<String, Object>> rendered = render(targets, children, selection);
        int next = 0;
        for (int i = 0; i < entities.size(); i++) {
            LinkedHashMap<String, Object> row = rows.get(i);
            // positions is ascending, so one pointer walks it in step with the rows.
            if (next < positions.size() && positions.get(next) == i) {
                LinkedHashMap<String, Object> values = rendered.get(next++);
                // A flattened association puts its children's keys straight into the row,
                // overwriting any keys of the same name.
                if (association.isFlatten()) {
                    row.putAll(values);
                } else {
                    put(row, association, association.transform(values));
                }
            } else if (association.isIncludeNull()) {
                if (association.isFlatten()) {
                    row.putAll(renderAbsent(children, selection));
                } else {
                    row.put(association.getName(), association.transform(null));
                }
            }
        }
    }

    /**
     * The values of nested attributes when their association is null: null values, and empty lists
     * for collections.
     */
    private LinkedHashMap<String, Object> renderAbsent(List<ResourceAttribute<?, ?>> attributes, Selection selection) {
        // Mirrors render for a missing parent: collections become empty lists, nested associations
        // that include nulls recurse or give transform(null), and plain values give their constant
        // when they have no stored attribute, otherwise transform(null).
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        for (ResourceAttribute<?, ?> attribute : attributes) {
            if (!selection.includes(attribute)) {
                continue;
            }
            if (attribute instanceof ResourcePluralAttribute<?, ?> plural) {
                put(row, plural, plural.transform(new ArrayList<>()));
            } else if (attribute instanceof ResourceSingularAttribute<?, ?> singular && !singular.isSimple()) {
                if (singular.isIncludeNull()) {
                    if (singular.isFlatten()) {
                        row.putAll(renderAbsent(Attributes.children(singular), selection.below(singular)));
                    } else {
                        row.put(singular.getName(), singular.transform(null));
                    }
                }
            } else if (attribute instanceof ResourceSingleAttribute<?, ?> single) {
                put(row, single, single.getAttribute() == null && !(single instanceof ResourceCasesAttribute<?, ?>)
                        ? single.transform(single.getConstantValue())
                        : single.transform(null));
            }
        }
        return row;
    }

    private static void put(Map<String, Object> row, ResourceAttribute<?, ?> attribute, Object value) {
        // A null value is left out of the row unless the attribute includes nulls.
        if (value != null || attribute.isIncludeNull()) {
            row.put(attribute.getName(), value);
        }
    }

    private static Object value(ResourceSingleAttribute<?, ?> attribute, Object entity) {
        // An attribute without a JPA attribute is a constant.
        if (attribute.getAttribute() == null) {
            return attribute.getConstantValue();
        }
        Object value = EntityAccess.read(entity, attribute.getAttribute().getName());
        // A constant on a stored attribute replaces any non-null value and keeps null: stored 42
        // with constant "yes" gives "yes", stored null gives null.
        if (value != null && attribute.getConstantValue() != null) {
            return attribute.getConstantValue();
        }
        return value;
    }

    /**
     * The constant of the first case whose stored value, reached from the entity along the case's
     * path, is not null.
     */
    private static Object caseValue(ResourceCasesAttribute<?, ?> cases, Object entity) {
        // Cases are tried in the order given; a null anywhere on a path moves on to the next case.
        for (ResourceSingleAttribute<?, ?> single : cases.getCases()) {
            Object current = entity;
            for (String name : single.getPath()) {
                current = EntityAccess.read(current, name);
                if (current == null) {
                    break;
                }
            }
            if (current != null) {
                return single.getConstantValue();
            }
        }
        return null;
    }

    /**
     * The elements of a collection for each owner, loaded for all owners at once through the
     * back-reference when there is one, and ordered by the collection's sort attribute.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<List<Object>> elements(ResourcePluralAttribute<?, ?> plural, List<?> owners) {
        List<List<Object>> elements = new ArrayList<>();
        Attribute<?, ?> backReference = plural.getBackReference();
        // The owner id attribute comes from the first owner's class and is used for all owners.
        Class<?> ownerClass = owners.isEmpty() ? null : owners.getFirst().getClass();
        SingularAttribute<?, ?> ownerId = ownerClass == null ? null : idAttribute(ownerClass);
        // Without owners, a back-reference or a single owner id, each owner's collection is read
        // through its getter or field and sorted in memory, nulls first.
        if (owners.isEmpty() || backReference == null || ownerId == null) {
            for (Object owner : owners) {
                Object collection = EntityAccess.read(owner, plural.getAttribute().getName());
                // Anything that is not a Collection, null included, gives an empty list.
                List<Object> list = collection instanceof Collection<?> values ? new ArrayList<>(values) : new ArrayList<>();
                if (plural.getSortBy() != null) {
                    list.sort(Comparator.comparing(element -> (Comparable) EntityAccess.read(element, plural.getSortBy()),
                            Comparator.nullsFirst(Comparator.naturalOrder())));
                }
                elements.add(list);
            }
            return elements;
        }
        PersistenceUnitUtil util = em.getEntityManagerFactory().getPersistenceUnitUtil();
        List<Object> ids = new ArrayList<>();
        for (Object owner : owners) {
            ids.add(util.getIdentifier(owner));
        }
        Map<Object, List<Object>> byOwner = new HashMap<>();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        Class<?> elementClass = plural.getValueType();
        SingularAttribute<?, ?> elementId = idAttribute(elementClass);
        // Owners that repeat are queried once, yet each still gets its own copy of the list below.
        List<Object> distinctIds = ids.stream().distinct().toList();
        for (int from = 0; from < distinctIds.size(); from += LOAD_CHUNK) {
            List<Object> chunk = distinctIds.subList(from, Math.min(distinctIds.size(), from + LOAD_CHUNK));
            CriteriaQuery<Tuple> query = cb.createTupleQuery();
            Root<?> element = query.from(elementClass);
            // Each element is joined to its owner through the back-reference, and the owner id
            // comes back with it to group the elements.
            From<?, ?> owner = element.join(backReference.getName(), JoinType.INNER);
            Path<?> ownerKey = owner.get(ownerId.getName());
            query.multiselect(ownerKey, element).where(ownerKey.in(chunk));
            List<Order> order = new ArrayList<>();
            // Ascending by the sort attribute, then by element id when the element has a single
            // id.
            if (plural.getSortBy() != null) {
                order.add(cb.asc(element.get(plural.getSortBy())));
            }
            if (elementId != null) {
                order.add(cb.asc(element.get(elementId.getName())));
            }
            query.orderBy(order);
            for (Tuple tuple : em.createQuery(query).getResultList()) {
                byOwner.computeIfAbsent(tuple.get(0), key -> new ArrayList<>()).add(tuple.get(1));
            }
        }
        // Owners without elements get an empty list.
        for (Object id : ids) {
            elements.add(new ArrayList<>(byOwner.getOrDefault(id, List.of())));
        }
        return elements;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> transform(AbstractApiResource<?> resource, List<LinkedHashMap<String, Object>> rows) {
        // Transforms are chained over the whole list in order; a final result that is not a list
        // is wrapped in one, so a transform returning a count gives a one-element list.
        Object result = rows;
        for (Function<Object, ?> transform : resource.getTransforms()) {
            result = transform.apply(result);
        }
        return result instanceof List<?> list ? (List<Object>) list : new ArrayList<>(List.of(result));
    }

    // ---------------------------------------------------------------------------------------------
    // compound resources

    private record ChildPart(AbstractApiResource<?> resource, Map<String, String> mapping, QueryPlan plan) {
    }

    /**
     * position is the key's index in its child's own order and is the last tie-breaker when
     * merging.
     */
    private record Ranked(ChildPart part, Key key, int position) {
    }

    /**
     * Queries every child of a compound resource and merges their rows. Children sort in the
     * database; the merged order compares the sort values. The filter matches the rows as returned,
     * so with a filter all rows are built before the page is cut.
     */
    private Result queryCompound(AbstractCompoundApiResource compound, List<QueryPlan.Segment> segments,
                                 boolean single, Request request, boolean paged, SecurityRestriction security,
                                 List<ResourceAttribute<?, ?>> securityJoins) {
        // These path restrictions, against the compound's main resource, serve the compound's own
        // handlers; each child builds its own in plan.
        List<QueryRestriction<String>> pathRestrictions = new ArrayList<>();
        QueryPathData pathData = new QueryPathData(compound.getMainResource(), single, pathRestrictions,
                new ArrayList<>());
        for (int i = 0; i < segments.size(); i++) {
            QueryPlan.Segment segment = segments.get(i);
            if (segment.id() != null) {
                SimpleApiResource<?> owner = segment.resource() instanceof CompoundApiResource parent
                        ? parent.getMainResource()
                        : (SimpleApiResource<?>) segment.resource();
                pathRestrictions.add(QueryRestriction.in(AttributeFactory.createCopyBuilder(owner.getIdAttribute())
                        .withPath(List.of(QueryPathData.nodeAlias(segment.name()),
                                owner.getIdAttribute().getAttribute().getName()))
                        .build(), List.of(segment.id())));
            }
        }
        QueryData data = new QueryData(pathData, request.sortBy);
        QueryDataBuilder builder = new QueryDataBuilder(data);
        MultivaluedMap<ResourceSingleAttribute<?, ?>, String> compoundRestrictions = new MultivaluedHashMap<>();
        Map<String, List<String>> handlerValues = new LinkedHashMap<>();
        MultivaluedMap<String, String> forwarded = new MultivaluedHashMap<>();
        // Custom parameters of the compound go to its handlers whether or not a handler is set for
        // them; all others are forwarded to the children.
        for (var parameter : request.queryParameters.entrySet()) {
            if (QueryParameters.RESERVED_QUERY_PARAM_NAMES.contains(parameter.getKey())) {
                continue;
            }
            String name = alias(compound.getQueryAliases(), parameter.getKey());
            String registered = compound.findCustomQueryParam(name);
            if (registered != null) {
                handlerValues.computeIfAbsent(registered, key -> new ArrayList<>()).addAll(parameter.getValue());
            } else {
                forwarded.addAll(name, parameter.getValue());
            }
        }
        // Compound handlers run once, before any child is planned, writing into data and
        // compoundRestrictions, which every child then receives.
        for (var handler : compound.getCustomQueryParams().entrySet()) {
            check(handler.getValue().apply(handlerValues.getOrDefault(handler.getKey(), new ArrayList<>()),
                    compoundRestrictions, builder));
        }

        List<ChildPart> parts = new ArrayList<>();
        children:
        for (var child : compound.getChildResources().entrySet()) {
            AbstractApiResource<?> resource = (AbstractApiResource<?>) child.getKey();
            Map<String, String> mapping = child.getValue();
            MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
            // A forwarded name starting with a compound attribute is mapped to this child's path;
            // if the child has no such path the whole child is skipped, so none of its rows
            // appear. Other names pass unchanged and the child's own plan decides on them.
            for (var parameter : forwarded.entrySet()) {
                String first = parameter.getKey().split("\\.", 2)[0];
                if (compound.getAttributeWithCase(first) != null) {
                    String mapped = compound.mapPath(mapping, parameter.getKey());
                    if (mapped == null) {
                        continue children;
                    }
                    parameters.addAll(mapped, parameter.getValue());
                } else {
                    parameters.addAll(parameter.getKey(), parameter.getValue());
                }
            }
            String sortBy = null;
            // An explicit sort must map into every child, or the request gets 400.
            if (request.sortBy != null) {
                sortBy = compound.mapPath(mapping, request.sortBy);
                if (sortBy == null) {
                    throw badRequest("Cannot sort by '%s'.".formatted(request.sortBy));
                }
            }
            List<QuerySortRestriction> sortRestrictions = new ArrayList<>();
            for (QuerySortRestriction restriction : data.getSortRestrictions()) {
                // Sort restrictions that do not map to this child are dropped for it.
                String mapped = compound.mapPath(mapping, restriction.path());
                if (mapped != null) {
                    sortRestrictions.add(QuerySortRestriction.in(mapped, restriction.values()));
                }
            }
            QueryPlan plan = plan(resource, segments, single, sortBy, request.ascending, parameters, security,
                    securityJoins, sortRestrictions, compoundRestrictions);
            // The compound's joins and restrictions, set through its handlers, are added to the
            // child's plan.
            plan.data.getPathData().joins().addAll(pathData.joins());
            plan.data.getRestrictions().addAll(data.getRestrictions());
            plan.selection = compoundSelection(compound, resource, mapping, request.projection, request.fields);
            plan.sort = sort(plan, sortBy, request.ascending);
            parts.add(new ChildPart(resource, mapping, plan));
        }

        List<Ranked> ranked = new ArrayList<>();
        for (ChildPart part : parts) {
            // Every child's keys are fetched unpaged and merged here; the page is cut in memory.
            List<Key> keys = keys(part.plan(), 0, -1);
            for (int i = 0; i < keys.size(); i++) {
                ranked.add(new Ranked(part, keys.get(i), i));
            }
        }
        // Only the sort value comparison is reversed for descending order; ties then follow the
        // child order and each child's own order. Without sortBy the children are simply
        // concatenated in that order.
        Comparator<Ranked> order = Comparator.comparing((Ranked entry) -> entry.key().sortValue(),
                QueryBean::compareValues);
        if (!request.ascending) {
            order = order.reversed();
        }
        order = order.thenComparing(entry -> parts.indexOf(entry.part()))
                .thenComparing(Ranked::position);
        if (request.sortBy != null) {
            ranked.sort(order);
        }

        // Without a filter, only the rows of the page are loaded and built.
        if (request.filter == null) {
            List<Ranked> page = paged ? slice(ranked, request.startAt, request.maxResults) : ranked;
            return new Result(ranked.size(), rows(page));
        }
        // A filter is matched against built rows with a regex, not in the database, so every row
        // is built first and the total is the number that match.
        Pattern pattern = wildcardPattern(request.filter);
        List<String> filterPaths = request.filterFields == null ? null
                : Arrays.stream(request.filterFields.split(",")).map(String::trim).filter(path -> !path.isEmpty())
                        .toList();
        if (filterPaths != null) {
            for (String path : filterPaths) {
                // Filter fields must name compound attributes, else 400.
                check(compound.validateSelectionAttribute(path).isSuccess() ? RequestValidation.ok()
                        : RequestValidation.failed(Response.Status.BAD_REQUEST,
                                "Unknown filter field '%s'.".formatted(path)));
            }
        }
        List<Object> rows = rows(ranked);
        List<Object> matching = new ArrayList<>();
        // Each row is searched at the keys its child maps the filter fields to.
        for (int i = 0; i < rows.size(); i++) {
            ChildPart part = ranked.get(i).part();
            if (matches(rows.get(i), filterKeys(compound, part, filterPaths), pattern)) {
                matching.add(rows.get(i));
            }
        }
        List<Object> page = paged ? slice(matching, request.startAt, request.maxResults) : matching;
        return new Result(matching.size(), page);
    }

    /**
     * Builds the rows of ranked keys, each child's rows through that child's transforms, in the
     * ranked order.
     */
    private List<Object> rows(List<Ranked> ranked) {
        // Positions are grouped per child by identity, so each child loads and renders its rows in
        // one pass.
        Map<ChildPart, List<Integer>> positions = new IdentityHashMap<>();
        for (int i = 0; i < ranked.size(); i++) {
            positions.computeIfAbsent(ranked.get(i).part(), key -> new ArrayList<>()).add(i);
        }
        Object[] rows = new Object[ranked.size()];
        for (var entry : positions.entrySet()) {
            ChildPart part = entry.getKey();
            List<Key> keys = entry.getValue().stream().map(index -> ranked.get(index).key()).toList();
            List<Object> entities = load(part.resource().getEntityClass(), keys);
            List<Object> built = transform(part.resource(),
                    render(entities, part.resource().getAllFirstLevelAttributes(), part.plan().selection));
            // Built rows go back to their ranked positions; slots with no built row stay null and
            // are dropped at the end.
            for (int i = 0; i < built.size() && i < entry.getValue().size(); i++) {
                rows[entry.getValue().get(i)] = built.get(i);
            }
        }
        return Arrays.stream(rows).filter(Objects::nonNull).toList();
    }

    /**
     * A start past the end gives an empty page; otherwise at most maxResults rows from startAt, so
     * 7 rows with startAt 5 and maxResults 10 give rows 5 and 6.
     */
    private static <T> List<T> slice(List<T> list, int startAt, int maxResults) {
        if (startAt >= list.size()) {
            return List.of();
        }
        return list.subList(startAt, startAt + Math.min(list.size() - startAt, maxResults));
    }

    private static Selection compoundSelection(AbstractCompoundApiResource compound, AbstractApiResource<?> child,
                                               Map<String, String> mapping, Projection projection, String fields) {
        List<String> names = new ArrayList<>();
        // Defaults to DEFAULT as for simple resources. ALL or an unregistered projection lists
        // every compound attribute, and fields are added to these names rather than ignored.
        if (projection == null && fields == null) {
            projection = Projection.DEFAULT;
        }
        if (projection != null) {
            if (!compound.validateProjection(projection).isSuccess()) {
                throw badRequest(QueryValidator.failedValidationToMessage(compound.validateProjection(projection)));
            }
            List<String> registered = projection == Projection.ALL ? null : compound.getProjectionNames(projection);
            names.addAll(registered != null ? registered : compound.getAttributes());
        }
        if (fields != null) {
            for (String field : fields.split(",")) {
                if (field.isBlank()) {
                    continue;
                }
                if (!compound.validateSelectionAttribute(field.trim()).isSuccess()) {
                    throw badRequest("Unknown field '%s'.".formatted(field.trim()));
                }
                names.add(field.trim());
            }
        }
        Selection selection = new Selection();
        for (String name : names) {
            // Each compound name is mapped to this child; names the child lacks and chains that do
            // not resolve are skipped.
            String mapped = compound.mapPath(mapping, name);
            if (mapped == null) {
                continue;
            }
            List<ResourceAttribute<?, ?>> chain = Attributes.chain(child.getAllFirstLevelAttributes(), mapped);
            if (chain != null) {
                selection.add(chain);
            }
        }
        return selection;
    }

    /**
     * The row keys a filter searches for one child: those of the filter paths, or all keys.
     */
    private static List<String> filterKeys(AbstractCompoundApiResource compound, ChildPart part,
                                           List<String> filterPaths) {
        // Null means the whole row is searched.
        if (filterPaths == null) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        for (String path : filterPaths) {
            String mapped = compound.mapPath(part.mapping(), path);
            if (mapped == null) {
                continue;
            }
            List<ResourceAttribute<?, ?>> chain = Attributes.chain(part.resource().getAllFirstLevelAttributes(), mapped);
            if (chain != null) {
                // Only the chain's first attribute counts, since rows are searched by top-level
                // key; a nested filter path searches the whole value of its top-level key.
                outputKeys(chain.getFirst(), keys);
            }
        }
        return keys;
    }

    private static void outputKeys(ResourceAttribute<?, ?> attribute, List<String> keys) {
        // A flattened association leaves no key of its own; its children's keys, recursively,
        // appear in the row instead.
        if (attribute instanceof ResourceSingularAttribute<?, ?> singular && !singular.isSimple()
                && singular.isFlatten()) {
            for (ResourceAttribute<?, ?> child : Attributes.children(singular)) {
                outputKeys(child, keys);
            }
        } else {
            keys.add(attribute.getName());
        }
    }

    private static Pattern wildcardPattern(String filter) {
        // Same escape rules as likePattern, built as a regex: literal runs are quoted and each
        // star becomes .*. "ab*" matches "ABC" but not "xab", because the whole text must match. A
        // backslash not followed by a star stays a literal character.
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < filter.length(); i++) {
            char c = filter.charAt(i);
            if (c == '\\' && i + 1 < filter.length() && filter.charAt(i + 1) == '*') {
                literal.append('*');
                i++;
            } else if (c == '*') {
                regex.append(Pattern.quote(literal.toString())).append(".*");
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        regex.append(Pattern.quote(literal.toString()));
        // Case is ignored across Unicode, and DOTALL lets a star span line breaks.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    /**
     * True when a value at one of the keys, searched recursively through objects and lists,
     * matches; scalars other than text are matched by their text form.
     */
    private static boolean matches(Object row, List<String> keys, Pattern pattern) {
        if (!(row instanceof Map<?, ?> map)) {
            // A row that is not a map is searched as a single value.
            return matchesValue(row, pattern);
        }
        if (keys == null) {
            return map.values().stream().anyMatch(value -> matchesValue(value, pattern));
        }
        // A key missing from the row reads as null and never matches.
        return keys.stream().anyMatch(key -> matchesValue(map.get(key), pattern));
    }

    private static boolean matchesValue(Object value, Pattern pattern) {
        if (value == null) {
            return false;
        }
        if (value instanceof Map<?, ?> map) {
            return map.values().stream().anyMatch(element -> matchesValue(element, pattern));
        }
        if (value instanceof Collection<?> collection) {
            return collection.stream().anyMatch(element -> matchesValue(element, pattern));
        }
        if (value instanceof Object[] array) {
            return Arrays.stream(array).anyMatch(element -> matchesValue(element, pattern));
        }
        // Jackson container nodes are searched element by element; scalar nodes match by asText,
        // and JSON null never matches.
        if (value instanceof JsonNode node) {
            if (node.isContainerNode()) {
                for (JsonNode element : node) {
                    if (matchesValue(element, pattern)) {
                        return true;
                    }
                }
                return false;
            }
            return !node.isNull() && pattern.matcher(node.asText()).matches();
        }
        // Other scalars match by their text: 42 by "42", true by "true".
        return pattern.matcher(String.valueOf(value)).matches();
    }

    /**
     * Orders sort values as the database does: nulls first, text ignoring case.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort before any value.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String first && b instanceof String second) {
            return first.compareToIgnoreCase(second);
        }
        // Values of the same class use their natural order; mixed classes fall back to comparing
        // text, so Integer 7 against Long 12 compares "7" with "12" and puts 7 after 12.
        if (a instanceof Comparable comparable && a.getClass().isInstance(b)) {
            return comparable.compareTo(b);
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }
}
